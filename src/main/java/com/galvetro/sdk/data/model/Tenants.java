/*
 * Maps a tenants response: the tenant list under data, two building lists under buildings and
 * poi_buildings, a latest_at timestamp and a version. Getters return each list and the timestamp
 * as Gson set them, null when a key is absent; the version has no getter.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Building;
import com.galvetro.sdk.data.db.realm.Tenant;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Tenants {
    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("data")
    private List<Tenant> tenants = null;

    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
    @SerializedName("buildings")
    private List<Building> buildings = null;

    @Expose
    @SerializedName("poi_buildings")
    private List<Building> poiBuildings = null;


    public List<Building> getBuildings() {
        return buildings;
    }

    public Long getLatestAt() {
        return latestAt;
    }

    public List<Building> getPoiBuildings() {
        return poiBuildings;
    }

    public List<Tenant> getTenants() {
        return tenants;
    }
}
