/*
 * Maps a levels response: the level list under the data key and a latest_at timestamp, both
 * returned as read and null when the key is missing.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Level;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Levels {
    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
    @SerializedName("data")
    private List<Level> levels = null;


    public Long getLatestAt() {
        return latestAt;
    }

    public List<Level> getLevels() {
        return levels;
    }
}
