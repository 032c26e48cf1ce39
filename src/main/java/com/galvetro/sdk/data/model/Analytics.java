package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.TrackingItem;

import java.util.List;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Payload for analytics upload. Some JSON keys differ from field names: "build" holds osVersion,
 * "version" holds packageVersion, "ref_id" holds refUserId, "content" holds the tracking items.
 */
public class Analytics {
    @Exposed
    @SerializedName("packageName")
    public String packageName;

    @Exposed
    @SerializedName("os")
    public String os;

    @Exposed
    @SerializedName("build")
    public String osVersion;

    @Exposed
    @SerializedName("model")
    public String model;

    @Exposed
    @SerializedName("manufacturer")
    public String manufacturer;

    @Exposed
    @SerializedName("app_id")
    public String appId;

    @Exposed
    @SerializedName("version")
    public String packageVersion;

    @Exposed
    @SerializedName("ref_id")
    public String refUserId;

    @Exposed
    @SerializedName("sign_id")
    public String signageId;

    @Exposed
    @SerializedName("content")
    public List<TrackingItem> data;
}
