/*
 * Wraps a single Device under the device key with its latest_at timestamp and version; only the
 * device and the timestamp have getters, each null when absent.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Devices {
    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("device")
    private Device device;


    public Device getDevice() {
        return device;
    }

    public Long getLatestAt() {
        return latestAt;
    }
}
