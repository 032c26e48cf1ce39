/*
 * Shows the points of interest for one tab, grouped under their categories. newInstance stores the
 * tab's PoiCategory in the arguments. onCreateView reads it back, has groupPoisByCategory filter
 * and group the data API's POIs, and hands the sorted groups to a CategoryAdapter whose item
 * clicks go to the host's listener. An EmptyStateObserver shows the not-found text in place of the
 * list when the adapter has no items. The host context must implement
 * SearchResultItemClickedListener, and getFilter works only once onCreateView has created the
 * adapter.
 */
package com.galvetro.moko;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TabSearchFragment extends Fragment implements Filterable {
    /**
     * Tab filter carried in the arguments; each value picks one membership rule in
     * groupPoisByCategory.
     */
    public enum PoiCategory {
        ALL,
        SHOPPING,
        DINING,
        FACILITIES
    }

    private DataApi dataApi;
    private Unbinder unbinder;
    private CategoryAdapter adapter;

    /**
     * Set by TabSearchFragment_ViewBinding during onCreateView and reset to null in onDestroyView,
     * so these views are usable only while the view exists.
     */
    RecyclerView recyclerView;
    TextView notFoundTextview;

    private SearchResultItemClickedListener listener;

    public interface SearchResultItemClickedListener {
        void onSearchResultClicked(Poi poi);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once, not when a
        // result is first clicked.
        if (context instanceof SearchResultItemClickedListener) {
            listener = (SearchResultItemClickedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SearchResultItemClickedListener");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        dataApi = SDK.getInstance().getDataApi();
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        unbinder = ButterKnife.bind(this, v);

        notFoundTextview.setText(LocaleHelper.getResources(getContext())
                .getString(R.string.poi_not_found));

        // Relies on newInstance having stored the category; a null value would make the switch in
        // groupPoisByCategory throw.
        PoiCategory category = (PoiCategory) getArguments().getSerializable("poiCategory");
        List<CategoryGroup> groups = groupPoisByCategory(category);
        Map<String, File> categoryIcons = dataApi.getAllCategoryIconFile();
        // The method reference captures the listener held at this moment, which onAttach has
        // already set.
        adapter = new CategoryAdapter(getContext(), groups, categoryIcons, listener::onSearchResultClicked);
        // Registered before the notifyDataSetChanged below, so that call reaches onChanged and
        // sets the initial list or not-found visibility.
        adapter.registerAdapterDataObserver(new EmptyStateObserver());

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Builds one group per category slug. A POI joins every category in its list, so one POI can
     * appear in several groups; an occupant shop with two occupant categories, for example, is
     * added to both lists. Groups come back sorted by English category name, and the POIs inside
     * each by PoiNameComparator.
     */
    private List<CategoryGroup> groupPoisByCategory(PoiCategory selectedCategory) {
        Map<String, Category> categories = new HashMap<>();
        Map<String, List<Poi>> categorizedPoi = new HashMap<>();

        for (Poi poi : dataApi.getPois()) {
            String mainCategory = poi.getCategory();
            String type = poi.getType();

            //Check if poi belongs to the active category
            boolean belongToActiveCategory = false;
            switch (selectedCategory) {
                case ALL:
                    belongToActiveCategory = true;
                    break;
                case SHOPPING:
                    belongToActiveCategory = "shopping".equalsIgnoreCase(mainCategory);
                    break;
                case DINING:
                    belongToActiveCategory = "restaurant".equalsIgnoreCase(mainCategory);
                    break;
                case FACILITIES:
                    // Facilities are amenity-type POIs other than stairs, escalators and
                    // elevators; the type check is case-sensitive while the category checks ignore
                    // case.
                    belongToActiveCategory =
                            "amenity".equals(type)
                                    && !"stairs".equalsIgnoreCase(mainCategory)
                                    && !"escalator".equalsIgnoreCase(mainCategory)
                                    && !"elevator".equalsIgnoreCase(mainCategory);
                    break;
                default:
                    break;
            }

            if (!belongToActiveCategory) {
                continue;
            }

            List<Category> justifiedCategories;
            // Occupants are grouped by their occupant categories; every other type, amenities
            // included, by amenity categories.
            if ("occupant".equals(type)) {
                justifiedCategories = poi.getOccupantCategories();
            } else {
                justifiedCategories = poi.getAmenityCategories();
            }

            for (Category category : justifiedCategories) {
                String slug = category.getSlug();

                // The first Category object seen for a slug supplies the group's name; later ones
                // with the same slug only add POIs.
                if (!categories.containsKey(slug)) {
                    categories.put(slug, category);
                }

                if (!categorizedPoi.containsKey(slug)) {
                    categorizedPoi.put(slug, new ArrayList<>());
                }
                categorizedPoi.get(slug).add(poi);
            }
        }

        List<CategoryGroup> groups = new ArrayList<>();
        Set<Map.Entry<String, List<Poi>>> entries = categorizedPoi.entrySet();
        for (Map.Entry<String, List<Poi>> entry : entries) {
            CategoryGroup group = new CategoryGroup();
            group.category = categories.get(entry.getKey());
            group.pois = entry.getValue();
            Collections.sort(group.pois, new PoiNameComparator());
            groups.add(group);
        }
        Collections.sort(groups, new Comparator<CategoryGroup>() {
            @Override
            public int compare(CategoryGroup category1, CategoryGroup category2) {
                // String.compareTo orders by character code, so capitals sort before lower case,
                // e.g. Zoo before apple.
                return category1.category.getName().getEn().compareTo(category2.category.getName().getEn());
            }
        });

        return groups;
    }

    // Shows the not-found text instead of the list while the adapter is empty.
    private class EmptyStateObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        /**
         * Only onChanged is overridden, so item-range notifications leave the visibility as it
         * was.
         */
        private void updateEmptyState() {
            boolean emptyState = adapter.getItemCount() == 0;
            notFoundTextview.setVisibility(emptyState ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(emptyState ? View.GONE : View.VISIBLE);
        }
    }

    public static final TabSearchFragment newInstance(PoiCategory category) {
        Bundle args = new Bundle();
        // Same key that onCreateView reads back.
        args.putSerializable("poiCategory", category);

        TabSearchFragment fragment = new TabSearchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Filter getFilter() {
        // The adapter is null until onCreateView runs, so filtering before then throws.
        return adapter.getFilter();
    }
}
