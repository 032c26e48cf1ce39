/*
 * Maps a device-list response: a latest_at timestamp, a version and the devices list. Only the
 * list and the timestamp have getters; the version is read but not exposed outside the class.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.DeviceSlug;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class DeviceList {
    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("devices")
    private List<DeviceSlug> devices = null;


    public List<DeviceSlug> getDevices() {
        return devices;
    }

    public Long getLatestAt() {
        return latestAt;
    }
}
