/*
 * A Realm-stored deal filled from JSON by Gson, with plain getters. Its start and end dates are
 * kept as raw strings and are not parsed. Two extra fields, the image URL and the occupant id, are
 * the only ones with setters.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

import com.google.gson.annotations.SerializedName;

public class Deal extends RealmObject {

    @SerializedName("_id")
    private String id;
    @SerializedName("name")
    private Translatable title;
    @SerializedName("slug")
    private String slug;
    @SerializedName("excerpt")
    private Translatable description;
    @SerializedName("status")
    private String status;
    @SerializedName("start")
    private String start;
    @SerializedName("end")
    private String end;
    @SerializedName("dealType")
    private String dealType;
    @SerializedName("campaign_type")
    private String campaignType;
    /**
     * Unlike Building, getDevice returns this list as is, so callers must handle null.
     */
    @SerializedName("devices")
    private RealmList<String> device;
    @SerializedName("details_url")
    private String url;
    private String imageUrl;
    private String occupandId;

    /**
     * Realm needs a public no-argument constructor on its model classes.
     */
    public Deal() {
    }

    public String getId() {
        return id;
    }

    public Translatable getTitle() {
        return title;
    }

    public String getSlug() {
        return slug;
    }

    public Translatable getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getDealType() {
        return dealType;
    }

    public String getCampaignType() {
        return campaignType;
    }

    public RealmList<String> getDevice() {
        return device;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getOccupandId() {
        return occupandId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setOccupandId(String occupandId) {
        this.occupandId = occupandId;
    }
}
