/*
 * Maps a point of interest between JSON, through Gson's field annotations, and a Realm record
 * whose primary key is code. Getters turn nullable Realm fields into ready values: empty lists or
 * zero in place of null, the first icon URL, the nickname split into lines, and latitude and
 * longitude read from fixed indexes of the coordinates list. getParentPoi resolves parentId
 * through the SDK data API. getResizedImageUrl builds a relative path from type, code and
 * localDBUpdatedAt. The constructor sets sortOrder to 0 and localDBUpdatedAt to -1 until real
 * values are stored.
 */
package com.galvetro.sdk.data.db.realm;

import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class Poi extends RealmObject {

    /**
     * Image tag strings; any of them can be passed as the imageTag segment of getResizedImageUrl.
     */
    public static String IMAGE_TYPE_ICON = "icon";
    public static String IMAGE_TYPE_LOGO = "logo";
    public static String IMAGE_TYPE_IMAGE = "image";
    public static String IMAGE_TYPE_IMAGE_URL = "image_url";
    public static String IMAGE_TYPE_IMAGE_2 = "image2";
    public static String IMAGE_TYPE_IMAGE_3 = "image3";

    /**
     * Names for two type values; setType and the JSON mapping accept any string and never check it
     * against these.
     */
    public static final String TYPE_AMENITY = "amenity";
    public static final String TYPE_OCCUPANT = "occupant";

    /**
     * Realm primary key, so at most one stored Poi exists per code; it is also a path segment in
     * getResizedImageUrl and the lookup key other records use in getParentPoi.
     */
    @SerializedName("code")
    @Expose
    @PrimaryKey
    private String code;

    @SerializedName("node")
    @Expose
    private String node;

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("occupant_categories")
    @Expose
    private RealmList<Category> occupantCategories;

    @SerializedName("amenity_categories")
    @Expose
    private RealmList<Category> amenityCategories;

    @SerializedName("area")
    private String area;

    @SerializedName("name")
    @Expose
    private Translatable name;

    @SerializedName("nickname")
    @Expose
    private String nickname;

    @SerializedName("description")
    @Expose
    private Translatable description;

    @SerializedName("website")
    @Expose
    private Translatable website;

    @SerializedName("tel")
    @Expose
    private Translatable phoneNumber;

    @SerializedName("full_location")
    @Expose
    private Translatable fullLocation;

    @SerializedName("display_address")
    @Expose
    private Translatable displayAddress;

    @SerializedName("zone_code")
    @Expose
    private String zoneCode;

    @SerializedName("alias")
    @Expose
    private RealmList<String> alias;

    @SerializedName("image_url")
    @Expose
    private String imageUrl;

    @SerializedName("office_hour")
    @Expose
    private Translatable officeHours;

    /**
     * A primitive, so JSON without is_parent leaves it false.
     */
    @SerializedName("is_parent")
    @Expose
    private boolean isParent;

    @SerializedName("ref_id")
    @Expose
    private String refId;

    @SerializedName("ref_id2")
    @Expose
    private String refId2;

    @SerializedName("parent")
    @Expose
    private String parentId;

    /**
     * Read as longitude at index 0 and latitude at index 1; getLatitude, getLongitude, getLatLng
     * and getVenueLocation throw if the list is null or has fewer than two entries.
     */
    @SerializedName("coordinates")
    @Expose
    private RealmList<Double> coordinates;

    @SerializedName("level")
    @Expose
    private Integer level;

    @SerializedName("image")
    @Expose
    private ImageInfo image;

    /**
     * Filled from the JSON key "logo"; getLogoUrl reads it and setLogo writes it.
     */
    @SerializedName("logo")
    @Expose
    private ImageInfo imageInfo;

    /**
     * Only the first entry is used, by getMapIconUrl.
     */
    @SerializedName("icons")
    @Expose
    private RealmList<ImageInfo> mapIcons;

    @SerializedName("images")
    @Expose
    private RealmList<String> images;

    @SerializedName("imageList")
    @Expose
    private RealmList<String> imageList;

    @SerializedName("isBrandNew")
    @Expose
    private boolean isBrandNew;

    /**
     * A missing bookmark_order counts as 0.
     */
    public int getBookmarkOrder() {
        return bookmarkOrder == null ? 0 : bookmarkOrder;
    }

    @SerializedName("bookmark_order")
    @Expose
    private Integer bookmarkOrder;

    @SerializedName("promotion_list")
    @Expose
    private RealmList<String> promotionList;

    @SerializedName("schedule")
    @Expose
    private Translatable schedule;

    @SerializedName("tags")
    private RealmList<Tag> tagList;

    @SerializedName("sort_order")
    private Integer sortOrder;

    private Tenant tenant;

    /**
     * Appended to every resized image URL, so changing it changes the URL; -1 from the constructor
     * means not yet set.
     */
    private long localDBUpdatedAt;

    public String getImage() {

        return image == null ? null : image.getUrl();
    }

    /**
     * Copies into a new ArrayList, so callers can edit the result without touching the Realm list;
     * null gives an empty list.
     */
    public List<String> getImageList() {
        return imageList == null ? new ArrayList<>() : new ArrayList<>(imageList);
    }

    public List<String> getImages() {
        return images == null ? new ArrayList<>() : new ArrayList<>(images);
    }

    public String getLogoUrl() {

        return imageInfo == null ? null : imageInfo.getUrl();
    }

    /**
     * Returns null both when icons is absent and when it is empty; otherwise the URL of the first
     * icon.
     */
    public String getMapIconUrl() {
        if (mapIcons == null) {

            return null;
        } else if (mapIcons.size() == 0) {

            return null;
        } else {

            return mapIcons.get(0).getUrl();
        }
    }

    /**
     * Splits only on CRLF: "A\r\nB" gives ["A", "B"], while "A\nB" stays one element and an empty
     * nickname gives [""].
     */
    public String[] getNickname() {
        if (nickname == null) {

            return new String[0];
        } else {

            return nickname.split("\r\n");
        }
    }

    /**
     * Runs a lookup on every call rather than caching, and returns whatever getPoiByCode gives for
     * parentId, or null when parentId is null.
     */
    public Poi getParentPoi() {

        return parentId == null ? null : SDK.getInstance().getDataApi().getPoiByCode(parentId);
    }

    /**
     * Unlike getImages, a non-null list is returned as the live Realm list, not a copy.
     */
    public List<String> getPromotionList() {

        return promotionList == null ? new ArrayList<>() : promotionList;
    }

    /**
     * Nothing is URL-encoded, and a null type or code appears as "null"; for example, occupant,
     * code A1, tag logo, 200 by 100 and update time 5 give
     * "/api/site/base64/occupant/A1/logo?resize=200,100&data_format=image&cpnsdk_last_update_at=5".
     */
    public String getResizedImageUrl(int width, int height, String imageTag) {
        StringBuilder sb = new StringBuilder("/api/site/base64/");
        sb.append(getType());
        sb.append("/");
        sb.append(getCode());
        sb.append("/");
        sb.append(imageTag);
        sb.append("?resize=");
        sb.append(width);
        sb.append(",");
        sb.append(height);
        sb.append("&data_format=image");
        sb.append("&").append("cpnsdk_last_update_at").append("=").append(getLocalDBUpdatedAt());
        return sb.toString();
    }

    /**
     * Returns the live Realm list when present, with an empty list for null.
     */
    public List<Tag> getTagList() {

        return tagList == null ? new ArrayList<>() : tagList;
    }

    /**
     * Latitude comes from index 1 and longitude from index 0; level and zoneCode are passed
     * through and may be null.
     */
    public VenueLocation getVenueLocation() {

        return new VenueLocation(coordinates.get(1), coordinates.get(0), level, zoneCode);
    }

    /**
     * Returns the Realm list as is, which may be null.
     */
    public List<String> getAlias() {
        return alias;
    }

    public RealmList<Category> getAmenityCategories() {
        return amenityCategories;
    }

    public String getArea() {
        return area;
    }

    public String getCategory() {
        return category;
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

    public Translatable getFullLocation() {
        return fullLocation;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Built from index 1 as latitude and index 0 as longitude.
     */
    public LatLng getLatLng() {
        return new LatLng(getLatitude(), getLongitude());
    }

    public double getLatitude() {
        return coordinates.get(1);
    }

    public Integer getLevel() {
        return level;
    }

    public long getLocalDBUpdatedAt() {
        return localDBUpdatedAt;
    }

    public double getLongitude() {
        return coordinates.get(0);
    }

    public Translatable getName() {
        return name;
    }

    public String getNode() {
        return node;
    }

    public RealmList<Category> getOccupantCategories() {
        return occupantCategories;
    }

    public Translatable getOfficeHours() {
        return officeHours;
    }

    public String getParentId() {
        return parentId;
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

    public Translatable getSchedule() {
        return schedule;
    }

    /**
     * A missing sort_order counts as 0.
     */
    public int getSortOrder() {
        return sortOrder == null ? 0 : sortOrder;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public String getType() {
        return type;
    }

    public Translatable getWebsite() {
        return website;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public boolean isBrandNew() {
        return isBrandNew;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setAmenityCategories(RealmList<Category> amenityCategories) {
        this.amenityCategories = amenityCategories;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(Translatable description) {
        this.description = description;
    }

    public void setDisplayAddress(Translatable displayAddress) {
        this.displayAddress = displayAddress;
    }

    public void setImage(ImageInfo image) {
        this.image = image;
    }

    public void setImageList(RealmList<String> imageList) {
        this.imageList = imageList;
    }

    /**
     * The list must hold longitude first and latitude second, the order every coordinate getter
     * reads.
     */
    public void setLatLng(RealmList<Double> latLng) {
        this.coordinates = latLng;
    }

    public void setLocalDBUpdatedAt(long localDBUpdatedAt) {
        this.localDBUpdatedAt = localDBUpdatedAt;
    }

    public void setLogo(ImageInfo logo) {
        this.imageInfo = logo;
    }

    public void setName(Translatable name) {
        this.name = name;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void setOccupantCategories(RealmList<Category> occupantCategories) {
        this.occupantCategories = occupantCategories;
    }

    public void setOfficeHours(Translatable officeHours) {
        this.officeHours = officeHours;
    }

    public void setPhoneNumber(Translatable phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The argument is cast, so anything other than a RealmList, such as an ArrayList, throws
     * ClassCastException.
     */
    public void setPromotionList(List<String> promotionList) {
        this.promotionList = (RealmList<String>) promotionList;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setRefId2(String refId2) {
        this.refId2 = refId2;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * These defaults apply to every new instance, including ones Gson creates through this no-arg
     * constructor, so values absent from the JSON keep them.
     */
    public Poi() {

        this.sortOrder = 0;
        setLocalDBUpdatedAt(-1);

    }

    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }
}
