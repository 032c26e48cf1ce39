/*
 * Gson serializer that writes a Realm list of tracking key/value entries as one flat JSON object,
 * each entry becoming a property named by its key.
 */
package com.galvetro.sdk.data;

import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.RealmList;

import java.lang.reflect.Type;

public class TrackingContentSerializer implements JsonSerializer<RealmList<TrackingContentKeyValue>> {

    @Override
    public JsonElement serialize(RealmList<TrackingContentKeyValue> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        for (TrackingContentKeyValue keyValue : src) {
            // A key that repeats keeps the value of its last entry.
            jsonObject.addProperty(keyValue.getKey(), keyValue.getValue());
        }

        return jsonObject;
    }
}
