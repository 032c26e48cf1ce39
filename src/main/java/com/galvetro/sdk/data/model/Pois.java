/*
 * Maps a poi response holding a latest_at timestamp, a version and the poi list under data;
 * getters return the timestamp and the list as read, null when absent.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Poi;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Pois {
    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("data")
    private List<Poi> poi = null;


    public Long getLatestAt() {
        return latestAt;
    }

    public List<Poi> getPoi() {
        return poi;
    }
}
