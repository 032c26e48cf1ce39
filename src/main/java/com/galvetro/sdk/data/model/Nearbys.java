/*
 * Maps a nearby response with a version and a list of Nearby entries under data; only the list has
 * a getter.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Nearby;

import java.util.List;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Nearbys {
    @SerializedName("version")
    private String version;

    @SerializedName("data")
    private List<Nearby> nearby = null;

    public List<Nearby> getNearby() {
        return nearby;
    }
}
