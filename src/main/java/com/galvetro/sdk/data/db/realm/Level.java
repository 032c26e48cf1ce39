package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A floor of a zone, filled from JSON by Gson and keyed by its code. level is the floor number
 * used in locations; ordinal orders the floors.
 */
public class Level extends RealmObject {

    @SerializedName("code")
    @Expose
    @PrimaryKey
    private String code;

    @SerializedName("zone_code")
    @Expose
    private String zoneCode;

    @SerializedName("level")
    @Expose
    private Integer level;

    @SerializedName("ordinal")
    @Expose
    private Integer ordinal;

    @SerializedName("name")
    @Expose
    private Translatable name;

    @SerializedName("short_name")
    @Expose
    private Translatable shortName;

    public String getCode() {
        return code;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public Integer getLevel() {
        return level;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public Translatable getName() {
        return name;
    }

    public Translatable getShortName() {
        return shortName;
    }
}
