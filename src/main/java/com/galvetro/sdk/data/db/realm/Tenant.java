/*
 * Holds one tenant record as a Realm object that Gson fills from JSON, each exposed field taking
 * the key named in its @SerializedName. Most text fields are Translatable objects carrying several
 * language variants, while ids, codes and the lists of node numbers, images, shops and promotions
 * are plain strings or RealmLists. Reads go through getters, and only occupantCategories has a
 * setter. getLatLng turns the stored anchor pair into a map LatLng, and getPromotionList
 * substitutes an empty list for a missing one.
 */
package com.galvetro.sdk.data.db.realm;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tenant extends RealmObject {

    public static final String TYPE_HOTEL = "hotel";
    public static final String TYPE_SERVICE = "service";
    public static final String TYPE_OFFICE = "office";
    public static final String TYPE_SPECIAL = "special";
    public static final String TYPE_LANDMARK = "landmark";

    @Expose
    @SerializedName("display_address")
    Translatable displayAddress;

    @Expose
    @SerializedName("full_location")
    Translatable fullLocation;

    @Expose
    @SerializedName("name")
    Translatable name;

    @Expose
    @SerializedName("description")
    Translatable description;

    @Expose
    @SerializedName("category_name")
    Translatable categoryName;

    @Expose
    @SerializedName("level_name")
    Translatable levelName;

    @Expose
    @SerializedName("tel")
    Translatable phoneNumber;

    @Expose
    @SerializedName("office_hour")
    Translatable officeHours;

    /**
     * Realm primary key, so tenants sharing an _id map to one stored row; note the JSON key is
     * _id, not id.
     */
    @Expose
    @SerializedName("_id")
    @PrimaryKey
    String id;

    /**
     * Single node number read from node_id; the separate node_nums array lands in nodeNumList, and
     * getNode and getNodeList return them respectively.
     */
    @Expose
    @SerializedName("node_id")
    String nodeNum;

    @Expose
    @SerializedName("level")
    String level;

    @Expose
    @SerializedName("code")
    String code;

    @Expose
    @SerializedName("building_code")
    String buildingCode;

    @Expose
    @SerializedName("image_url")
    String imageUrl;

    @Expose
    @SerializedName("image")
    ImageInfo image;

    @Expose
    @SerializedName("logo")
    ImageInfo logo;

    /**
     * getLatLng reads index 1 as latitude and index 0 as longitude, so this list needs at least
     * two entries before that call.
     */
    @Expose
    @SerializedName("anchor")
    private RealmList<Double> coordinates; // [lng, lat]

    @Expose
    @SerializedName("fullAddress")
    String fullAddress;

    @Expose
    @SerializedName("node_nums")
    RealmList<String> nodeNumList;

    @Expose
    @SerializedName("imageList")
    RealmList<String> imageList;

    @Expose
    @SerializedName("occupant_categories")
    private RealmList<Category> occupantCategories;

    @Expose
    @SerializedName("ref_id2")
    String refId2;

    @Expose
    @SerializedName("promotion_list")
    private RealmList<String> promotionList;

    @Expose
    @SerializedName("master_code")
    String masterCode;

    @Expose
    @SerializedName("slug")
    String slug;

    @Expose
    @SerializedName("tenant_type")
    String type;

    /**
     * Primitive int, so a record whose JSON lacks sort_order reads back as 0 from getSortOrder
     * rather than null.
     */
    @Expose
    @SerializedName("sort_order")
    int sort_order;

    @Expose
    @SerializedName("ref_id")
    String refId;

    @Expose
    @SerializedName("shops")
    RealmList<String> shops;

    /**
     * Gson creates Tenant through this no-argument constructor and then sets only the keys present
     * in the JSON, so phoneNumber stays an empty Translatable when tel is omitted; an explicit
     * null for tel still replaces it with null.
     */
    public Tenant() {
        this.phoneNumber = new Translatable();
    }

    /**
     * Returns a new, unsaved ArrayList when the field is null, so callers can iterate without a
     * null check, but anything added to that substitute is not kept on the tenant.
     */
    public List<String> getPromotionList() {
        if (promotionList == null) {
            return new ArrayList<>();
        }
        return promotionList;
    }

    public String getBuildingCode() {
        return buildingCode;
    }

    public Translatable getCategoryName() {
        return categoryName;
    }

    public String getCode() {
        return code;
    }

    public Translatable getDescription() {
        return description;
    }

    public Translatable getDisplayAddress() {
        return displayAddress;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public Translatable getFullLocation() {
        return fullLocation;
    }

    public String getId() {
        return id;
    }

    public ImageInfo getImage() {
        return image;
    }

    /**
     * Unlike getPromotionList, this and the other list getters return null when the JSON had no
     * such array.
     */
    public RealmList<String> getImageList() {
        return imageList;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Swaps the stored order: an anchor of [114.17, 22.28] gives LatLng(22.28, 114.17). Fails if
     * the anchor is null or has fewer than two entries.
     */
    public LatLng getLatLng() {
        return new LatLng(coordinates.get(1), coordinates.get(0));
    }

    public String getLevel() {
        return level;
    }

    public Translatable getLevelName() {
        return levelName;
    }

    public ImageInfo getLogo() {
        return logo;
    }

    public String getMasterCode() {
        return masterCode;
    }

    public Translatable getName() {
        return name;
    }

    public String getNode() {
        return nodeNum;
    }

    public RealmList<String> getNodeList() {
        return nodeNumList;
    }

    public RealmList<Category> getOccupantCategories() {
        return occupantCategories;
    }

    public Translatable getOfficeHours() {
        return officeHours;
    }

    public Translatable getPhoneNumber() {
        return phoneNumber;
    }

    public String getRefId() {
        return refId;
    }

    public String getRefId2() {
        return refId2;
    }

    public RealmList<String> getShops() {
        return shops;
    }

    public String getSlug() {
        return slug;
    }

    public int getSortOrder() {
        return sort_order;
    }

    public String getType() {
        return type;
    }

    public void setOccupantCategories(RealmList<Category> occupantCategories) {
        this.occupantCategories = occupantCategories;
    }
}
