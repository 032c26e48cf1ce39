package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * An image reference. The JSON gives either the URL as a string or {"url": ...}; ImageInfoAdapter
 * reads both.
 */
public class ImageInfo extends RealmObject {

    @SerializedName("url")
    @Expose
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
