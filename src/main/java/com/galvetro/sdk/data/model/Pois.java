package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Poi;

import java.util.List;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * POI sync response. Version has no getter, and the list stays null until "data" is read.
 */
@SuppressWarnings("unused")
public class Pois {
    @Exposed
    @SerializedName("latest_at")
    private Long latestAt;

    @Exposed
    @SerializedName("version")
    private String version;

    @Exposed
    @SerializedName("data")
    private List<Poi> poi = null;


    public Long getLatestAt() {
        return latestAt;
    }

    public List<Poi> getPoi() {
        return poi;
    }
}
