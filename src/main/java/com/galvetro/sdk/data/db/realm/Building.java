/*
 * A Realm-stored building record filled from JSON by Gson under the given key names.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Building extends RealmObject {
    @SerializedName("building_types")
    @Expose
    private RealmList<String> buildingTypes;
    @SerializedName("building_code")
    @Expose
    private String buildingCode = "";
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("zone_name")
    @Expose
    private Translatable zoneName;

    public List<String> getBuildingTypes() {
        // A missing list comes back as a new empty list that is not stored, so adding to it
        // changes nothing on the record.
        return buildingTypes == null ? new ArrayList<String>() : buildingTypes;
    }

    /**
     * Starts as an empty string, not null, while no value is set.
     */
    public String getBuildingCode() {
        return buildingCode;
    }

    public String getCode() {
        return code;
    }

    public Translatable getZoneName() {
        return zoneName;
    }
}
