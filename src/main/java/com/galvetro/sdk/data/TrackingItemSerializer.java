/*
 * Turns a stored tracking event into a flat Gson JSON object whose key names are chosen here
 * rather than taken from the field names. It reads each value through a getter on the item. It
 * adds a nested "content" object only when there are key/value pairs. It fixes the "os" value to
 * "android".
 */
package com.galvetro.sdk.data;

import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;


import java.lang.reflect.Type;

public class TrackingItemSerializer implements JsonSerializer<TrackingItem> {
    @Override
    public JsonElement serialize(TrackingItem src, Type type, JsonSerializationContext context) {
        JsonObject trackingObject = new JsonObject();
        trackingObject.addProperty("event_id", src.getId());
        trackingObject.addProperty("tracked_time", src.getCreatedAtEpochMs());
        // Holds the same instant in seconds as a fractional number, so 1500 ms becomes 1.5.
        trackingObject.addProperty("tracked_at", src.getCreatedAtEpochMs() / 1000.0);
        trackingObject.addProperty("event_type", src.getEventName());

        // A null or empty content list leaves out the "content" key entirely rather than writing
        // an empty object.
        if (src.getContent() != null && src.getContent().size() > 0) {
            JsonObject contentObject = new JsonObject();
            for (TrackingContentKeyValue t : src.getContent()) {
                // A key that appears twice keeps its last value, because addProperty replaces an
                // existing member.
                contentObject.addProperty(t.getKey(), t.getValue());
            }
            trackingObject.add("content", contentObject);
        }

        trackingObject.addProperty("tracked_elapsed_time", src.getCreatedAtElapsedMs());
        trackingObject.addProperty("os", "android");
        trackingObject.addProperty("os_version", src.getOsVersion());
        trackingObject.addProperty("os_sdk_version", src.getSdkVersion());
        trackingObject.addProperty("device_manufacturer", src.getDeviceManufacturer());
        trackingObject.addProperty("device_model", src.getDeviceModel());
        trackingObject.addProperty("app_package_id", src.getPackageName());
        trackingObject.addProperty("app_package_version", src.getPackageVersion());
        trackingObject.addProperty("cpn_sdk_version", src.getCpnSdkVersion());
        trackingObject.addProperty("app_id", src.getAppId());
        trackingObject.addProperty("sign_id", src.getSignageId());
        trackingObject.addProperty("ref_user_id", src.getRefUserId());

        return trackingObject;
    }
}
