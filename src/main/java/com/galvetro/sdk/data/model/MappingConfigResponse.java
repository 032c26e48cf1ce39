/*
 * Wraps the location mappings read from the scope key; getScope returns that list as read, or null
 * when the key is absent.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.LocationMapping;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MappingConfigResponse {
    @Expose
    @SerializedName("scope")
    private List<LocationMapping> scope;

    public List<LocationMapping> getScope() {
        return scope;
    }
}
