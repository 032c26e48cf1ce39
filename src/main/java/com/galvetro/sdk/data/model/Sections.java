/*
 * Maps a sections response: the section list under the data key plus a latest_at timestamp, each
 * returned as read and null if its key was missing.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Section;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Sections {
    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
    @SerializedName("data")
    private List<Section> section = null;


    public Long getLatestAt() {
        return latestAt;
    }

    public List<Section> getSection() {
        return section;
    }
}
