package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A signage device of the venue, from the device list API. node is the routing node it stands at.
 */
public class DeviceSlug extends RealmObject {

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("slug")
    @Expose
    private String slug;

    @SerializedName("node")
    @Expose
    private String node;

    public String getNode() {
        return node;
    }
}
