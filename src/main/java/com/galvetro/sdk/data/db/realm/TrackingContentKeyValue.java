/*
 * Stores one key/value pair of a tracking event's content as a Realm object; addToList builds such
 * pairs and appends them to a caller's list.
 */
package com.galvetro.sdk.data.db.realm;

import android.text.TextUtils;

import io.realm.RealmObject;

import java.util.List;

public class TrackingContentKeyValue extends RealmObject {

    public String key;
    public String value;

    /**
     * Does nothing for a null list or a null or empty name; a null or empty value is stored as "",
     * so pairs built here never hold a null key or value.
     */
    public static void addToList(List<TrackingContentKeyValue> list, String name, String value) {
        if (!TextUtils.isEmpty(name) && list != null) {
            TrackingContentKeyValue keyValue = new TrackingContentKeyValue();
            keyValue.key = name;
            keyValue.value = TextUtils.isEmpty(value) ? "" : value;
            list.add(keyValue);
        }
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
