package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Deal;

import java.util.List;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Deal sync response with its latest timestamp and version string.
 */
@SuppressWarnings("unused")
public class Deals {
    @Exposed
    @SerializedName("latest_at")
    private Long latestAt;

    @Exposed
    @SerializedName("version")
    private String version;

    @SerializedName("data")
    private List<Deal> dealList = null;


    public List<Deal> getDealList() {
        return dealList;
    }

    public Long getLatestAt() {
        return latestAt;
    }

    public String getVersion() {
        return version;
    }
}
