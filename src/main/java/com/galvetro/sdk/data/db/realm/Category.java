/*
 * A Realm-stored category keyed by its "_id" and filled from JSON by Gson. Its getters turn
 * missing values into fallbacks: the alternate name falls back to the name, and the orders fall
 * back to zero. The bookmark action falls back to "all", and the images yield their URL or null.
 */
package com.galvetro.sdk.data.db.realm;

import androidx.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import com.google.gson.annotations.SerializedName;

public class Category extends RealmObject {
    @SerializedName("_id")
    @PrimaryKey
    @NonNull
    private String id;

    @SerializedName("name")
    private Translatable name;

    @SerializedName("alt")
    private Translatable altName;

    @SerializedName("slug")
    private String slug;

    private String type;

    @SerializedName("logo")
    private ImageInfo logo;

    @SerializedName("image")
    private ImageInfo image;

    @SerializedName("parent")
    private String parentId;

    @SerializedName("geoCategory")
    private String geoCategory;

    @SerializedName("master_code")
    private String masterCode;

    @SerializedName("isFavorite")
    private boolean favourite;

    /**
     * The two orders are boxed so that a missing value stays null; their getters then turn that
     * null into 0.
     */
    @SerializedName("bookmark_order")
    private Integer bookmarkOrder;

    @SerializedName("bookmark_action")
    private String bookmarkAction;

    @SerializedName("sort_order")
    private Integer sortOrder;

    @NonNull
    public String getId() {
        return id;
    }

    public Translatable getName() {
        return name;
    }

    public Translatable getAltName() {
        // Without an alternate name, the main name is returned, so this is null only when both are
        // null.
        return altName == null ? name : altName;
    }

    public String getSlug() {
        return slug;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns only the URL of the image info, or null when no image is set.
     */
    public String getImage() {
        return image == null ? null : image.getUrl();
    }

    public String getLogoUrl() {
        return logo == null ? null : logo.getUrl();
    }

    public String getParentId() {
        return parentId;
    }

    public String getGeoCategory() {
        return geoCategory;
    }

    public String getMasterCode() {
        return masterCode;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public int getBookmarkOrder() {
        return bookmarkOrder == null ? 0 : bookmarkOrder;
    }

    public String getBookmarkAction() {
        // Without a stored action, this defaults to "all".
        return bookmarkAction == null ? "all" : bookmarkAction;
    }

    public int getSortOrder() {
        return sortOrder == null ? 0 : sortOrder;
    }

    /**
     * These three setters are the only ones, so every other field changes only through parsing or
     * Realm.
     */
    public void setName(Translatable name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setType(String type) {
        this.type = type;
    }
}
