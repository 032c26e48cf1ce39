package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.DeviceSlug;

import java.util.List;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Device slug list response. Version is read but has no getter here.
 */
@SuppressWarnings("unused")
public class DeviceList {
    @Exposed
    @SerializedName("latest_at")
    private Long latestAt;

    @Exposed
    @SerializedName("version")
    private String version;

    @Exposed
    @SerializedName("devices")
    private List<DeviceSlug> devices = null;


    public List<DeviceSlug> getDevices() {
        return devices;
    }

    public Long getLatestAt() {
        return latestAt;
    }
}
