package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.LocationMapping;

import java.util.List;

import serialization.Exposed;
import serialization.SerializedName;

/**
 * Holds the location mappings delivered under the "scope" key.
 */
@SuppressWarnings("unused")
public class MappingConfigResponse {
    @Exposed
    @SerializedName("scope")
    private List<LocationMapping> scope;

    public List<LocationMapping> getScope() {
        return scope;
    }
}
