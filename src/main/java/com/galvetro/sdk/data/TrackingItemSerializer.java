package com.galvetro.sdk.data;

import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.RealmList;

import java.lang.reflect.Type;

/**
 * Gson serializer that writes a TrackingItem as one flat JSON object with snake_case keys.
 */
public class TrackingItemSerializer implements JsonSerializer<TrackingItem> {
    @Override
    public JsonElement serialize(TrackingItem src, Type type, JsonSerializationContext context) {
        JsonObject trackingObject = new JsonObject();
        trackingObject.addProperty("event_id", src.realmGet$id());
        trackingObject.addProperty("tracked_time", src.realmGet$createdAtEpochMs());
        // The same creation time in seconds with a fraction; for example, 1500 ms becomes 1.5.
        trackingObject.addProperty("tracked_at", src.realmGet$createdAtEpochMs() / 1000.0);
        trackingObject.addProperty("event_type", src.realmGet$eventName());

        // With no content entries, the "content" key is left out rather than sent as an empty
        // object.
        if (src.realmGet$content() != null && src.realmGet$content().size() > 0) {
            JsonObject contentObject = new JsonObject();
            for (TrackingContentKeyValue t : (RealmList<TrackingContentKeyValue>) src.realmGet$content()) {
                // Each entry becomes a string property; a repeated key keeps its last value.
                contentObject.addProperty(t.realmGet$key(), t.realmGet$value());
            }
            trackingObject.add("content", contentObject);
        }

        trackingObject.addProperty("tracked_elapsed_time", src.realmGet$createdAtElapsedMs());
        // Always "android"; this value is not read from the item.
        trackingObject.addProperty("os", "android");
        trackingObject.addProperty("os_version", src.realmGet$osVersion());
        trackingObject.addProperty("os_sdk_version", src.realmGet$sdkVersion());
        trackingObject.addProperty("device_manufacturer", src.realmGet$deviceManufacturer());
        trackingObject.addProperty("device_model", src.realmGet$deviceModel());
        trackingObject.addProperty("app_package_id", src.realmGet$packageName());
        trackingObject.addProperty("app_package_version", src.realmGet$packageVersion());
        trackingObject.addProperty("cpn_sdk_version", src.realmGet$cpnSdkVersion());
        trackingObject.addProperty("app_id", src.realmGet$appId());
        trackingObject.addProperty("sign_id", src.realmGet$signageId());
        trackingObject.addProperty("ref_user_id", src.realmGet$refUserId());

        return trackingObject;
    }
}
