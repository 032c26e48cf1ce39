/*
 * Carries app and device identity strings plus a list of tracking items as one Gson-mapped object,
 * where each public field is read and written under the JSON key named in its SerializedName.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.TrackingItem;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Analytics {
    @Expose
    @SerializedName("packageName")
    public String packageName;

    @Expose
    @SerializedName("os")
    public String os;

    /**
     * Written under the key build, so the Java name and the JSON key differ here, as they also do
     * for version, ref_id, sign_id and content.
     */
    @Expose
    @SerializedName("build")
    public String osVersion;

    @Expose
    @SerializedName("model")
    public String model;

    @Expose
    @SerializedName("manufacturer")
    public String manufacturer;

    @Expose
    @SerializedName("app_id")
    public String appId;

    @Expose
    @SerializedName("version")
    public String packageVersion;

    @Expose
    @SerializedName("ref_id")
    public String refUserId;

    @Expose
    @SerializedName("sign_id")
    public String signageId;

    @Expose
    @SerializedName("content")
    public List<TrackingItem> data;
}
