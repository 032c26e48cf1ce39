package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Section;

import java.util.List;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Section sync response. The list stays null until the "data" key is read.
 */
@SuppressWarnings("unused")
public class Sections {
    @Exposed
    @SerializedName("latest_at")
    private Long latestAt;

    @Exposed
    @SerializedName("data")
    private List<Section> section = null;


    public Long getLatestAt() {
        return latestAt;
    }

    public List<Section> getSection() {
        return section;
    }
}
