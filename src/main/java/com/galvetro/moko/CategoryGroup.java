/*
 * Holds one category, the points of interest filed under it, and whether its group is expanded,
 * which starts false.
 */
package com.galvetro.moko;

import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;

import java.util.List;

public class CategoryGroup {
    public Category category;
    public List<Poi> pois;
    public boolean expanded;

    public CategoryGroup() {
        expanded = false;
    }
}
