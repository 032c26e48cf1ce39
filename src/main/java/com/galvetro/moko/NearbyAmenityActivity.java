/*
 * Builds a picker of venue amenities: it loads them from the SDK, orders them by name and then,
 * when the caller gives a position, by distance from it, and makes one tab for each category found
 * on them. The selected tab and the search text live in two fields, and each change to either goes
 * through showAmenities, which narrows the ordered list by category and then by text before
 * handing it to the adapter. Tapping a row ends the activity with the amenity's code as its
 * result.
 */
package com.galvetro.moko;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.databinding.NearbyAmenityBinding;

import com.galvetro.sdk.GeometryUtil;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the venue's amenities by category tab and search text, nearest first when the caller
 * passes "latitude", "longitude" and "level". A chosen amenity is returned as "poiCode".
 */
public class NearbyAmenityActivity extends AppCompatActivity implements NearbyAmenityAdapter.OnPoiClickListener {

    private NearbyAmenityBinding binding;

    private NearbyAmenityAdapter adapter;

    /**
     * Ordered once in onCreate and not changed afterwards; showAmenities filters it into a new
     * list on each call.
     */
    private List<Poi> amenities;

    /**
     * Holds the categories in tab order: the category at index i belongs to tab i + 1, because tab
     * 0 is the all tab.
     */
    private final List<Category> categories = new ArrayList<>();

    /**
     * null shows every category.
     */
    private String selectedCategorySlug = null;

    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = NearbyAmenityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Resources resources = LocaleHelper.getResources(this);

        amenities = SDK.getInstance().getDataApi().getAmenities();
        // Collections.sort is stable, so the distance sort below keeps name order among amenities
        // at equal distance.
        Collections.sort(amenities, new PoiNameComparator());
        Intent intent = getIntent();
        // Sorts by distance only when all three extras are present; otherwise the list stays in
        // name order.
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude") && intent.hasExtra("level")) {
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);
            int level = intent.getIntExtra("level", 0);
            Collections.sort(amenities, new Comparator<Poi>() {
                @Override
                public int compare(Poi lhs, Poi rhs) {
                    // The arguments go longitude first, then latitude and level, for both the
                    // caller's point and each amenity.
                    return Double.compare(
                            GeometryUtil.distance(longitude, latitude, level, lhs.getLongitude(), lhs.getLatitude(), lhs.getLevel()),
                            GeometryUtil.distance(longitude, latitude, level, rhs.getLongitude(), rhs.getLatitude(), rhs.getLevel()));
                }
            });
        }

        // One tab for all amenities, then one per amenity category in order of appearance.
        binding.tabBarAmenityCategory.addTab(binding.tabBarAmenityCategory.newTab()
                .setText(resources.getStringArray(R.array.tab_names)[0]));
        for (Poi amenity : amenities) {
            if (amenity.getAmenityCategories() == null) continue;
            for (Category category : amenity.getAmenityCategories()) {
                // Categories are told apart by slug, so a category shared by several amenities
                // gets one tab, placed where it first appears in the sorted list.
                if (findCategory(category.getSlug()) == null) {
                    categories.add(category);
                    binding.tabBarAmenityCategory.addTab(binding.tabBarAmenityCategory.newTab()
                            .setText(LocaleHelper.getName(this, category.getName())));
                }
            }
        }
        binding.tabBarAmenityCategory.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 clears the filter; position 3, for example, selects
                // categories.get(2).
                selectedCategorySlug = tab.getPosition() == 0 ? null : categories.get(tab.getPosition() - 1).getSlug();
                showAmenities();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Nothing.
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Nothing.
            }
        });

        binding.searchbar.setQueryHint(resources.getString(R.string.search_hint));
        binding.searchbar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves the submit to the SearchView's default handling; the list
                // already follows each keystroke through onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;
                showAmenities();
                return true;
            }
        });

        adapter = new NearbyAmenityAdapter(this, this);
        binding.recycleViewAmenity.setLayoutManager(new LinearLayoutManager(this));
        binding.recycleViewAmenity.setAdapter(adapter);
        // Uses adapter, so it runs after adapter is set; the first call shows every amenity with
        // an empty query.
        showAmenities();
    }

    private Category findCategory(String slug) {
        for (Category category : categories) {
            if (category.getSlug().equals(slug)) {
                return category;
            }
        }
        return null;
    }

    private void showAmenities() {
        List<Poi> shown = new ArrayList<>();
        for (Poi amenity : amenities) {
            // An amenity without categories appears only under the all tab.
            if (selectedCategorySlug == null) {
                shown.add(amenity);
            } else if (amenity.getAmenityCategories() != null) {
                for (Category category : amenity.getAmenityCategories()) {
                    if (selectedCategorySlug.equals(category.getSlug())) {
                        shown.add(amenity);
                        // The break keeps an amenity with several matching entries from being
                        // added twice.
                        break;
                    }
                }
            }
        }
        // The category pass keeps the amenities' order, and the text filter is applied to that
        // result.
        adapter.setPois(PoiSearch.filterPois(query, shown));
    }

    @Override
    public void onPoiClick(Poi poi) {
        // The caller reads the chosen amenity from the "poiCode" extra.
        setResult(RESULT_OK, new Intent().putExtra("poiCode", poi.getCode()));
        finish();
    }
}
