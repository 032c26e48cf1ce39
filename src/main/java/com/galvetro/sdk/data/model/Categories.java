/*
 * Maps a categories response: a latest_at timestamp and a nested data object split into amenity
 * and occupant category lists. Getters return the lists and the boxed timestamp as Gson set them,
 * so any may be null when its key is missing.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.data.db.realm.Category;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Categories {
    @Expose
    @SerializedName("latest_at")
    private Long latestAt;

    @Expose
    @SerializedName("data")
    private Data data;


    public Data getData() {
        return data;
    }

    public Long getLatestAt() {
        return latestAt;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing Categories object.
     */
    public class Data {
        @Expose
        @SerializedName("amenity_categories")
        private List<Category> amenityCategories;

        @Expose
        @SerializedName("occupant_categories")
        private List<Category> occupantCategories;


        public List<Category> getAmenityCategories() {
            return amenityCategories;
        }

        public List<Category> getOccupantCategories() {
            return occupantCategories;
        }
    }
}
