package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Host and venue the location-engine data was prepared for. There is one row only: the key is
 * always 1, so storing a new one replaces the old one.
 */
public class LocationEngineInfo extends RealmObject {

    @PrimaryKey
    private int id = 1;

    private String venueCode;

    private String baseHostUrl;

    public String getVenueCode() {
        return venueCode;
    }

    public String getBaseHostUrl() {
        return baseHostUrl;
    }

    public void setVenueCode(String venueCode) {
        this.venueCode = venueCode;
    }

    public void setBaseHostUrl(String baseHostUrl) {
        this.baseHostUrl = baseHostUrl;
    }
}
