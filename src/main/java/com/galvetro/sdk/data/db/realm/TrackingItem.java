package com.galvetro.sdk.data.db.realm;

import com.galvetro.sdk.data.TrackingItemSerializer;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import z1.UsesSerializer;

/**
 * Instances are serialized through TrackingItemSerializer.
 */
@UsesSerializer(TrackingItemSerializer.class)
public class TrackingItem extends RealmObject {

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
    public boolean isUploading;
    public int uploadRetryCount;

    /**
     * A new item starts with empty content, is not marked as uploading, and has zero upload
     * retries.
     */
    public TrackingItem() {
        content = new RealmList<>();
        isUploading = false;
        uploadRetryCount = 0;
    }

    // True only if every entry of the other item's content is present here; false when the other content is empty
    public boolean contentEquals(TrackingItem other) {
        boolean result = false;

        // The check runs one way only: extra entries in this item's content do not make the result
        // false. Calling a.contentEquals(b) can differ from b.contentEquals(a).
        for (TrackingContentKeyValue kv : other.content) {

            boolean match = false;

            for (TrackingContentKeyValue mykv : content) {

                // An entry in other with a null key or a null value throws here. A null on this
                // side just fails to match.
                if (kv.key.equals(mykv.key) && kv.value.equals(mykv.value)) {
                    match = true;
                    break;
                }

            }

            if (!match) {
                return match;
            }

            result = match;
        }

        return result;
    }
}
