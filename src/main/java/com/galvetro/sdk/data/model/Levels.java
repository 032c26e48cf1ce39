package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Level;

import java.util.List;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Level sync response. The list stays null until the "data" key is read.
 */
@SuppressWarnings("unused")
public class Levels {
    @Exposed
    @SerializedName("latest_at")
    private Long latestAt;

    @Exposed
    @SerializedName("data")
    private List<Level> levels = null;


    public Long getLatestAt() {
        return latestAt;
    }

    public List<Level> getLevels() {
        return levels;
    }
}
