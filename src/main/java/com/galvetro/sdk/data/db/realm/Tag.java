/*
 * Maps a read-only tag between JSON and Realm, keyed by slug, with a type and a translatable name;
 * no field has @Expose.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Tag extends RealmObject {

    @PrimaryKey
    @SerializedName("slug")
    private String slug;

    public String getSlug() {
        return slug;
    }

    @SerializedName("tag_type")
    private String type;

    public String getType() {
        return type;
    }

    @SerializedName("name")
    private Translatable name;

    public Translatable getName() {
        return name;
    }
}
