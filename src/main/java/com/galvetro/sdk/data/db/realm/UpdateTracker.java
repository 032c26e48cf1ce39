/*
 * Stores, per API call, the version and latest_at values that Gson reads from JSON, as a Realm
 * object. Its primary key, apiCallDescription, carries no @Expose or JSON name, so it is set only
 * through setApiCallDescription.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateTracker extends RealmObject {

    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("latest_at")
    private long latestAt;

    /**
     * Realm primary key, so each apiCallDescription has at most one stored row and holds the
     * latest version and latestAt saved for it.
     */
    @PrimaryKey
    private String apiCallDescription;

    public String getApiCallDescription() {
        return apiCallDescription;
    }

    public long getLatestAt() {
        return latestAt;
    }

    public String getVersion() {
        return version;
    }

    public void setApiCallDescription(String apiCallDescription) {
        this.apiCallDescription = apiCallDescription;
    }

    public void setLatestAt(long latestAt) {
        this.latestAt = latestAt;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
