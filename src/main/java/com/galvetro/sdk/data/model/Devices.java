package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Device;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Single-device response. The device sits under the singular "device" key, and version has no
 * getter.
 */
@SuppressWarnings("unused")
public class Devices {
    @Exposed
    @SerializedName("latest_at")
    private Long latestAt;

    @Exposed
    @SerializedName("version")
    private String version;

    @Exposed
    @SerializedName("device")
    private Device device;


    public Device getDevice() {
        return device;
    }

    public Long getLatestAt() {
        return latestAt;
    }
}
