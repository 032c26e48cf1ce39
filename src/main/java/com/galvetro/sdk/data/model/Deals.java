/*
 * Maps a deals response carrying a latest_at timestamp, a version string and the deal list under
 * the data key; getters return those values as read, null where a key was absent.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Deal;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Deals {
    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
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
