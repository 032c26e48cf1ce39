/*
 * Keeps a list of POIs for a RecyclerView and counts rows from that list. A static helper narrows
 * a POI list to shopping, dining, facilities or all. The name filter sorts its result by the
 * string form of each name, hands it back through setPois and redraws. The counted list and the
 * list filters start from are kept apart: pois is replaced by setPois, while allPois stays as the
 * constructor's copy.
 */
package com.galvetro.moko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.PoiViewHolder> implements Filterable {

    Context context;
    /**
     * A read-only view of the list that getItemCount counts.
     */
    List<Poi> pois;
    /**
     * A copy of the constructor's list; every filter made by getFilter works from it, whatever
     * setPois later sets.
     */
    List<Poi> allPois;
    Map<String, Category> categoryMap;
    io.reactivex.functions.Consumer<Poi> clickRelay;

    /**
     * The kinds that filterByCategory can select; ALL keeps everything.
     */
    public enum PoiFilter {
        SHOPPING,
        DINING,
        FACILITIES,
        ALL;
    }
    /**
     * Starts as ALL in the constructor.
     */
    PoiFilter filterType;

    public SearchResultAdapter(Context context, List<Poi> pois, io.reactivex.functions.Consumer<Poi> clickRelay) {
        this.context = context;
        // The counted list is a read-only view of the caller's list, so later changes to that list
        // show through; allPois is a separate copy that doesn't change with it.
        this.pois = Collections.unmodifiableList(pois);
        this.allPois = new ArrayList<>(pois);
        this.filterType = PoiFilter.ALL;
        this.clickRelay = clickRelay;
    }

    /**
     * Builds a new list and leaves source unchanged. Category and type checks ignore case, so
     * "Restaurant" counts as dining. A null filterType throws NullPointerException from the
     * switch.
     */
    public static List<Poi> filterByCategory(final List<Poi> source, final PoiFilter filterType) {
        List<Poi> results = new ArrayList<>();
        switch (filterType) {
            case ALL:
                results = new ArrayList<>(source);
                break;
            case SHOPPING:
                for (final Poi p : source) {
                    if ("shopping".equalsIgnoreCase(p.getCategory())) {
                        results.add(p);
                    }
                }
                break;
            case DINING:
                for (final Poi p : source) {
                    if ("restaurant".equalsIgnoreCase(p.getCategory())) {
                        results.add(p);
                    }
                }
                break;
            // Facilities are POIs of type "amenity" other than stairs, escalators and elevators.
            // For example, an amenity with category "Elevator" is skipped, one with category
            // "toilet" is kept, and a POI of any other type is skipped.
            case FACILITIES:
                for (final Poi p : source) {
                    if (!"amenity".equalsIgnoreCase(p.getType())) continue;
                    if ("stairs".equalsIgnoreCase(p.getCategory())
                            || "escalator".equalsIgnoreCase(p.getCategory())
                            || "elevator".equalsIgnoreCase(p.getCategory())) continue;
                    results.add(p);
                }
                break;
        }

        return results;
    }

    @NonNull
    @Override
    public PoiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
        return new PoiViewHolder(itemView);
    }

    private void bindPoiItem(PoiViewHolder holder, final Poi poi, int position) {
    }

    @Override
    public void onBindViewHolder(@NonNull PoiViewHolder holder, int position) {
    }

    public void setCategories(List<Category> categories) {
        this.categoryMap = new HashMap<>();
    }

    /**
     * Replaces the counted list with a read-only view but doesn't notify the adapter, so callers
     * must redraw themselves, as publishResults does.
     */
    public void setPois(List<Poi> pois) {
        this.pois = Collections.unmodifiableList(pois);
    }

    @Override
    public int getItemCount() {
        return pois.size();
    }

    /**
     * Each call builds a new filter over allPois, so results never depend on an earlier filter
     * pass.
     */
    @Override
    public Filter getFilter() {
        return new PoiNameFilter(context, this, allPois);
    }

    /**
     * A filter tied to one adapter; its source list is wrapped read-only when it is created.
     */
    public class PoiNameFilter extends Filter {

        List<Poi> pois;
        SearchResultAdapter adapter;
        Context context;

        public PoiNameFilter(Context context, SearchResultAdapter adapter, List<Poi> pois) {
            super();
            this.adapter = adapter;
            this.pois = Collections.unmodifiableList(pois);
            this.context = context;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Poi> poiList = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            filterResults.values = poiList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null result, or null values, leaves the current list as it is.
            if (results != null && results.values != null) {
                List<Poi> resultList = (List<Poi>) results.values;
                // Sorts the result list in place by comparing the string form of each POI's name,
                // before it becomes the counted list.
                Collections.sort(resultList, (lhs, rhs) -> lhs.getName().toString().compareTo(rhs.getName().toString()));
                adapter.setPois(resultList);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Finds the views of one search_result_item row; setTag lets code get the holder back from the
     * row view.
     */
    public class PoiViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView addressText;
        Poi poi;
        TextView headerTitle;
        ConstraintLayout headerLayout;
        ConstraintLayout detailLayout;
        ImageView headerIcon;
        ImageView headerExpander;

        public PoiViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.poi_name);
            addressText = itemView.findViewById(R.id.poi_address);

            headerTitle = itemView.findViewById(R.id.txtHeaderTitle);
            headerLayout = itemView.findViewById(R.id.layoutHeader);
            headerIcon = itemView.findViewById(R.id.imgHeaderIcon);
            headerExpander = itemView.findViewById(R.id.imgHeaderExpander);

            detailLayout = itemView.findViewById(R.id.cl_poi_detail);
            itemView.setTag(this);
        }
    }
}
