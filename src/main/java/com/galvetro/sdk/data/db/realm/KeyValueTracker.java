package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One stored value per key, such as the name of a cached file or the chosen device code.
 */
public class KeyValueTracker extends RealmObject {

    @PrimaryKey
    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
