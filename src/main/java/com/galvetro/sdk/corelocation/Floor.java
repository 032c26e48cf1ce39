package com.galvetro.sdk.corelocation;

import com.squareup.moshi.Json;

/**
 * A level of the venue as the fingerprint file lists it. id is the level code DataApi knows
 * (e.g. "A_G"); beacons name their level by zone code and level number.
 */
public class Floor {
    public String id;

    @Json(name = "zone_code")
    public String zoneCode;

    public int level;
}
