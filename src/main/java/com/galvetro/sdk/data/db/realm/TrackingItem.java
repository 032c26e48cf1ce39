/*
 * Keeps one tracking event as a Realm object: its id and event name, app and device details, two
 * creation times, a list of key/value content pairs, and upload state made of an in-progress flag
 * and a retry count. Fields are public and also reachable through getters and setters, and Gson
 * writes the object through TrackingItemSerializer. contentEquals compares the content lists of
 * two events entry by entry.
 */
package com.galvetro.sdk.data.db.realm;

import com.galvetro.sdk.data.TrackingItemSerializer;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import com.google.gson.annotations.JsonAdapter;

/**
 * Gson hands this type to TrackingItemSerializer instead of reflecting over its public fields.
 */
@JsonAdapter(TrackingItemSerializer.class)
public class TrackingItem extends RealmObject {

    /**
     * Realm primary key; nothing in this class assigns it, so it stays null until setId or a
     * direct write sets it.
     */
    @PrimaryKey
    public String id;
    public String eventName;
    public int sdkVersion;
    public String cpnSdkVersion;
    public String packageName;
    public String packageVersion;
    public String appId;
    public String signageId;
    public String refUserId;
    public String osVersion;
    public String deviceManufacturer;
    public String deviceModel;
    public long createdAtEpochMs;
    public long createdAtElapsedMs;
    public RealmList<TrackingContentKeyValue> content;
    /**
     * isUploading has a setter but no getter here, while uploadRetryCount has both.
     */
    public boolean isUploading;
    public int uploadRetryCount;

    /**
     * Starts content as an empty unmanaged RealmList so TrackingContentKeyValue.addToList can
     * append to getContent() and contentEquals can iterate it without a null check.
     */
    public TrackingItem() {
        content = new RealmList<>();
        isUploading = false;
        uploadRetryCount = 0;
    }

    // True only if every entry of the other item's content is present here; false when the other content is empty
    public boolean contentEquals(TrackingItem other) {
        // Starts false, and only becomes true once at least one entry of other has been matched.
        boolean result = false;

        // The test is one-directional: with this holding {a=1, b=2} and other holding {a=1}, the
        // result is true, but swapping the two gives false because b=2 is not found in {a=1}.
        for (TrackingContentKeyValue kv : other.content) {

            boolean match = false;

            for (TrackingContentKeyValue mykv : content) {

                // Key and value must both match one entry; a duplicated pair in other matches the
                // same entry each time, and a null key in other throws here.
                if (kv.key.equals(mykv.key) && kv.value.equals(mykv.value)) {
                    match = true;
                    break;
                }

            }

            // Stops at the first entry of other with no match, so later entries are never checked.
            if (!match) {
                return match;
            }

            result = match;
        }

        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getCpnSdkVersion() {
        return cpnSdkVersion;
    }

    public void setCpnSdkVersion(String cpnSdkVersion) {
        this.cpnSdkVersion = cpnSdkVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSignageId() {
        return signageId;
    }

    public void setSignageId(String signageId) {
        this.signageId = signageId;
    }

    public String getRefUserId() {
        return refUserId;
    }

    public void setRefUserId(String refUserId) {
        this.refUserId = refUserId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public long getCreatedAtEpochMs() {
        return createdAtEpochMs;
    }

    public void setCreatedAtEpochMs(long createdAtEpochMs) {
        this.createdAtEpochMs = createdAtEpochMs;
    }

    public long getCreatedAtElapsedMs() {
        return createdAtElapsedMs;
    }

    public void setCreatedAtElapsedMs(long createdAtElapsedMs) {
        this.createdAtElapsedMs = createdAtElapsedMs;
    }

    public RealmList<TrackingContentKeyValue> getContent() {
        return content;
    }

    public void setIsUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    public int getUploadRetryCount() {
        return uploadRetryCount;
    }

    public void setUploadRetryCount(int uploadRetryCount) {
        this.uploadRetryCount = uploadRetryCount;
    }
}
