/*
 * Shows points of interest grouped by category, narrowed by a CategoryFilter passed in the
 * fragment arguments. newInstance stores the filter, and onCreateView reads it back, builds the
 * groups from the data API's POIs and hands them to CategoryAdapter with the category icon files
 * and the click listener taken from the host in onAttach. An observer on the adapter switches
 * between the list and a not-found message whenever the adapter reports a change. getFilter
 * delegates to the adapter, so it works only after onCreateView has run.
 */
package com.galvetro.moko;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.FragmentSearchBinding;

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

public class PoiSearchFragment extends Fragment implements Filterable {

    private static final String TAG = "PoiSearchFragment";
    /**
     * Key under which newInstance stores the filter and onCreateView reads it back.
     */
    public static final String ARG_POI_CATEGORY = "poiCategory";

    /**
     * Set in onCreateView and nulled in onDestroyView; the empty-state observer checks it for null
     * before touching any view.
     */
    private FragmentSearchBinding binding;

    /**
     * Created in onCreateView, so it is null before then and getFilter cannot be used earlier.
     */
    private CategoryAdapter adapter;
    private DataApi dataApi;

    /**
     * The host activity, set in onAttach and cleared in onDetach; onCreateView passes it to the
     * adapter so row clicks reach the host.
     */
    private OnPoiClickListener listener;

    /**
     * The enum is Serializable, so it survives in the Bundle and onCreateView can cast it back to
     * CategoryFilter.
     */
    public static final PoiSearchFragment newInstance(CategoryFilter poiCategory) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_POI_CATEGORY, poiCategory);
        PoiSearchFragment fragment = new PoiSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Groups the POIs that pass the filter by category slug. A POI is added to every category in
     * its list, so a POI with two categories shows up in both groups, and a POI with an empty list
     * appears nowhere. The result is sorted by English category name, with each group's POIs
     * sorted by PoiNameComparator.
     */
    private List<CategoryGroup> buildCategoryItems(CategoryFilter filter) {
        Map<String, Category> categoryMap = new HashMap<>();
        Map<String, List<Poi>> poiGroups = new HashMap<>();
        for (Poi mallPoi : dataApi.getPois()) {
            String mallPoiType = mallPoi.getType();
            String mallPoiCategory = mallPoi.getCategory();

            boolean show = false;
            // The filter must not be null, because switching on a null enum throws
            // NullPointerException.
            switch (filter) {
                case ALL:
                    show = true;
                    break;
                case DINING:
                    // DINING and SHOPPING compare the category text without regard to case, so
                    // "Restaurant" also matches.
                    if ("restaurant".equalsIgnoreCase(mallPoiCategory)) show = true;
                    break;
                case SHOPPING:
                    if ("shopping".equalsIgnoreCase(mallPoiCategory)) show = true;
                    break;
                case FACILITIES:
                    // The type must be exactly "amenity", while the excluded categories ignore
                    // case: an amenity with category "Elevator" is dropped and any other amenity
                    // is kept.
                    if ("amenity".equals(mallPoiType) &&
                            !("stairs".equalsIgnoreCase(mallPoiCategory) ||
                              "escalator".equalsIgnoreCase(mallPoiCategory) ||
                              "elevator".equalsIgnoreCase(mallPoiCategory))) show = true;
                    break;
            }

            if (!show) continue;

            List<Category> mallPoiCategories;
            // Only type "occupant" reads occupant categories; every other type, amenities
            // included, reads amenity categories.
            if ("occupant".equals(mallPoiType)) {
                mallPoiCategories = mallPoi.getOccupantCategories();
            } else {
                mallPoiCategories = mallPoi.getAmenityCategories();
            }

            for (Category cat : mallPoiCategories) {
                String catSlug = cat.getSlug();
                // The first Category object seen for a slug is the one shown for the group; later
                // objects with the same slug are ignored.
                if (!categoryMap.containsKey(catSlug))
                    categoryMap.put(catSlug, cat);
                if (!poiGroups.containsKey(catSlug))
                    poiGroups.put(catSlug, new ArrayList<>());
                poiGroups.get(catSlug).add(mallPoi);
            }
        }

        List<CategoryGroup> subItems = new ArrayList<>();
        // HashMap iteration order is unspecified, so the order is set by the sort that follows.
        for (Map.Entry<String, List<Poi>> e : poiGroups.entrySet()) {
            CategoryGroup sub = new CategoryGroup();
            sub.category = categoryMap.get(e.getKey());
            List<Poi> pois = e.getValue();
            // Sorts the group's list in place, and that same list becomes the group's pois.
            Collections.sort(pois, new PoiNameComparator());
            sub.pois = pois;
            subItems.add(sub);
        }

        // Orders groups by English name with case-sensitive compareTo, so uppercase names sort
        // before lowercase ones; each category needs a non-null name with English text.
        Collections.sort(subItems, new Comparator<CategoryGroup>() {
            @Override
            public int compare(CategoryGroup lhs, CategoryGroup rhs) {
                String lhsName = lhs.category.getName().getEn();
                String rhsName = rhs.category.getName().getEn();
                return lhsName.compareTo(rhsName);
            }
        });

        return subItems;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws right away, so a missing
        // click handler shows up as soon as the fragment is attached.
        if (context instanceof OnPoiClickListener) {
            listener = (OnPoiClickListener)context;
        } else throw new RuntimeException(context.toString()
                + " must implement OnPoiClickListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before buildCategoryItems below, which reads POIs from it.
        dataApi = SDK.getInstance().getDataApi();

        binding = FragmentSearchBinding.inflate(inflater, container, false);

        binding.notFoundText.setText(
                LocaleHelper.getResources(getContext()).getString(R.string.poi_not_found)
        );

        // Arguments must come from newInstance; without them getArguments returns null and this
        // line fails.
        List<CategoryGroup> items = buildCategoryItems((CategoryFilter) getArguments().getSerializable(ARG_POI_CATEGORY));

        Map<String, File> categoryIconFiles = dataApi.getAllCategoryIconFile();
        adapter = new CategoryAdapter(
                getContext(),
                items,
                categoryIconFiles,
                listener
        );

        // Keep the empty view in sync with the adapter contents
        adapter.registerAdapterDataObserver(new EmptyStateObserver());

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.recyclerView.setHasFixedSize(true);
        // The observer reacts only to notifications, so the notifyDataSetChanged call after this
        // is what first sets the list or not-found visibility.
        binding.recyclerView.setAdapter(adapter);

        // Refresh the list
        adapter.notifyDataSetChanged();

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references once the view is gone; later adapter notifications then hit
        // the null check in the observer and do nothing.
        binding = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Filter getFilter() {
        // Valid only after onCreateView, since adapter is null until then.
        return adapter.getFilter();
    }

    /**
     * Handles only full changes, inserts and removals, the events that can change the item count
     * that decides between the list and the not-found text.
     */
    private class EmptyStateObserver extends RecyclerView.AdapterDataObserver {

        private void updateEmptyView() {

            if (binding == null) return;

            // When the filter matches nothing the count is 0, so the not-found text shows and the
            // list is hidden.
            boolean isEmpty = adapter.getItemCount() == 0;
            binding.notFoundText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            binding.recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int itemStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int itemStart, int itemCount) {
            updateEmptyView();
        }
    }

    public enum CategoryFilter {
        ALL,
        SHOPPING,
        DINING,
        FACILITIES
    }

    /**
     * Implemented by the host activity, which onAttach checks.
     */
    public interface OnPoiClickListener {
        void onPoiClick(Poi poi);
    }

}
