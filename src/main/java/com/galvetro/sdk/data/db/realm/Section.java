/*
 * Maps a named section of a zone between JSON and Realm, holding its code, category, translatable
 * name and bounds both as the numeric wsen list and as a Bounding object. It has no primary key,
 * so Realm does not merge records that share a code. Every member is a plain getter or setter
 * apart from the constructor.
 */
package com.galvetro.sdk.data.db.realm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Section extends RealmObject {

    @SerializedName("zone_code")
    @Expose
    private String zoneCode;

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("name")
    @Expose
    private Translatable name;

    @SerializedName("wsen")
    @Expose
    private RealmList<Double> wsen;

    @SerializedName("bounding")
    @Expose
    private Bounding bounding;

    public Bounding getBounding() {

        return bounding;
    }

    public String getCategory() {

        return category;
    }

    public String getCode() {

        return code;
    }

    public Translatable getName() {

        return name;
    }

    public RealmList<Double> getWsen() {

        return wsen;
    }

    public String getZoneCode() {

        return zoneCode;
    }

    /**
     * wsen starts null, so getWsen returns null until JSON or setWsen fills it.
     */
    public Section() {
        setWsen(null);
    }

    public void setBounding(Bounding bounding) {

        this.bounding = bounding;
    }

    public void setCategory(String category) {

        this.category = category;
    }

    public void setCode(String code) {

        this.code = code;
    }

    public void setName(Translatable name) {

        this.name = name;
    }

    public void setWsen(RealmList<Double> wsen) {

        this.wsen = wsen;
    }

    public void setZoneCode(String zoneCode) {

        this.zoneCode = zoneCode;
    }
}
