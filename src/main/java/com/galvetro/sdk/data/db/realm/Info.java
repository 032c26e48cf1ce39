package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Venue info from the info API, stored with the host and venue it was fetched for. There is one
 * row only: the key is always 1, so storing a newer Info replaces the old one.
 */
public class Info extends RealmObject {

    @PrimaryKey
    private int id = 1;

    @SerializedName("geodata_version")
    @Expose
    private String geodataVersion;

    @SerializedName("dataset")
    @Expose
    private String dataset;

    @SerializedName("default_level_slug")
    @Expose
    private String defaultLevelSlug;

    private String baseHostUrl;

    private String venueCode;

    public String getGeodataVersion() {
        return geodataVersion;
    }

    public String getDataset() {
        return dataset;
    }

    public String getDefaultLevelSlug() {
        return defaultLevelSlug;
    }

    public String getBaseHostUrl() {
        return baseHostUrl;
    }

    public String getVenueCode() {
        return venueCode;
    }

    public void setBaseHostUrl(String baseHostUrl) {
        this.baseHostUrl = baseHostUrl;
    }

    public void setVenueCode(String venueCode) {
        this.venueCode = venueCode;
    }
}
