/*
 * Shows POIs grouped by category. Each row has a title and icon over a nested list of that group's
 * POIs, and tapping the row or its expander opens or closes the list. The filter runs each group
 * through PoiSearch.filterPois and keeps only groups with matches. It swaps those in as the shown
 * list and redraws everything. The open state lives on the CategoryGroup, so it survives row
 * recycling, and the last query decides which groups open on their own during binding.
 */
package com.galvetro.moko;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Context context;
    /**
     * The unfiltered groups; each filter pass starts from these.
     */
    private List<CategoryGroup> categories;
    /**
     * The groups on screen. Until the first filter result arrives, this is the same list object as
     * categories.
     */
    private List<CategoryGroup> filteredCategories;
    /**
     * Icon files keyed by category slug; a slug with no entry shows no header icon.
     */
    private Map<String, File> iconFiles;
    private PoiSearchFragment.OnPoiClickListener listener;
    private CategoryFilter filter;
    /**
     * The last filter text with all whitespace removed, so a query made only of spaces counts as
     * empty here.
     */
    private String searchQuery = "";
    /**
     * Both icons are loaded once in the constructor and shared by every row.
     */
    private Drawable expandIcon;
    private Drawable collapseIcon;

    public CategoryAdapter(Context context, List<CategoryGroup> categories, Map<String, File> iconFiles, PoiSearchFragment.OnPoiClickListener listener) {
        this.context = context;
        this.categories = categories;
        this.filteredCategories = categories;
        this.iconFiles = iconFiles;
        this.listener = listener;
        this.filter = new CategoryFilter();
        this.expandIcon = context.getResources().getDrawable(R.drawable.ic_expand);
        this.collapseIcon = context.getResources().getDrawable(R.drawable.ic_expand_less);
    }

    /**
     * Flips the group's open flag and updates this holder's list visibility and expander icon in
     * place. It doesn't notify the adapter, so only this row changes. The flag is kept on the
     * group, so a later bind of the same group shows the same state.
     */
    private void toggleOnRowClick(CategoryGroup categoryGroup, CategoryViewHolder holder, View v) {
        if (categoryGroup.expanded) {
            categoryGroup.expanded = false;
            holder.poiList.setVisibility(View.GONE);
            holder.expanderIcon.setImageDrawable(this.expandIcon);
        } else {
            categoryGroup.expanded = true;
            holder.poiList.setVisibility(View.VISIBLE);
            holder.expanderIcon.setImageDrawable(this.collapseIcon);
        }
    }

    /**
     * Does the same as toggleOnRowClick, for taps on the expander icon.
     */
    private void toggleOnIconClick(CategoryGroup categoryGroup, CategoryViewHolder holder, View v) {
        if (categoryGroup.expanded) {
            categoryGroup.expanded = false;
            holder.poiList.setVisibility(View.GONE);
            holder.expanderIcon.setImageDrawable(this.expandIcon);
        } else {
            categoryGroup.expanded = true;
            holder.poiList.setVisibility(View.VISIBLE);
            holder.expanderIcon.setImageDrawable(this.collapseIcon);
        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryGroup categoryGroup = this.filteredCategories.get(position);
        Category category = categoryGroup.category;
        List<Poi> pois = categoryGroup.pois;

        holder.titleText.setText(LocaleHelper.getName(this.context, category.getName()));

        // While a query is active, a group opens on its own when it has one match or is the only
        // group left. For example, if "gate" leaves three groups and one of them holds a single
        // POI, that one opens.
        if (TextUtils.isEmpty(this.searchQuery) == false &&
                (pois.size() == 1 || this.filteredCategories.size() == 1)) {
            categoryGroup.expanded = true;
        }

        if (categoryGroup.expanded) {
            holder.expanderIcon.setImageDrawable(this.collapseIcon);
        } else {
            holder.expanderIcon.setImageDrawable(this.expandIcon);
        }

        // Visibility and icon are set on every bind because a recycled holder still shows the
        // previous group's state.
        holder.poiList.setVisibility(categoryGroup.expanded ? View.VISIBLE : View.GONE);

        // Click handlers are replaced on each bind, so they act on this position's group and not
        // on one the holder showed before.
        holder.itemView.setOnClickListener(v -> {
            toggleOnRowClick(categoryGroup, holder, v);
        });

        holder.expanderIcon.setOnClickListener(v -> {
            toggleOnIconClick(categoryGroup, holder, v);
        });

        File iconFile = this.iconFiles.get(category.getSlug());
        if (iconFile != null) {
            Picasso
                    .get()
                    .load(iconFile)
                    .into(holder.headerIcon);
        } else {
            // A recycled row drops the icon, and any pending load, of the category it showed before.
            Picasso.get().cancelRequest(holder.headerIcon);
            holder.headerIcon.setImageDrawable(null);
        }

        // Each bind gives the nested list a fresh layout manager and a PoiListAdapter over this
        // group's POIs, so the inner list doesn't keep a previous group's items.
        holder.poiList.setLayoutManager(new LinearLayoutManager(this.context));
        // With nested scrolling off, the inner list moves with the outer list instead of scrolling
        // on its own.
        holder.poiList.setNestedScrollingEnabled(false);

        PoiListAdapter listAdapter = new PoiListAdapter(this.context, pois, this.listener);
        holder.poiList.setAdapter(listAdapter);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        return new CategoryViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // A null group list, as can be passed to the constructor, counts as zero rows.
        if (this.filteredCategories == null) return 0;
        return this.filteredCategories.size();
    }

    /**
     * Returns the one filter created in the constructor.
     */
    public Filter getFilter() {
        return this.filter;
    }

    public class CategoryFilter extends Filter {

        public CategoryFilter() {
            super();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The stripped text only drives auto-open in binding. Matching below uses the raw
            // constraint, so "coffee shop" matches either word while searchQuery becomes
            // "coffeeshop".
            CategoryAdapter.this.searchQuery = constraint.toString().replaceAll("\\s+", "");

            List<CategoryGroup> filteredCategories = new ArrayList<>();
            // Each source group is matched on its own, and groups with no matching POI are
            // dropped. Matching ones are copied into new CategoryGroup objects holding the
            // category and its matches, without the original's open flag. For example, "tea" over
            // A [Tea House, Gate 1] and B [Gate 2] yields only A with [Tea House].
            for (CategoryGroup cg : CategoryAdapter.this.categories) {
                List<Poi> filteredPois = PoiSearch.filterPois(constraint, cg.pois);
                if (filteredPois.size() != 0) {
                    CategoryGroup filteredCategoryGroup = new CategoryGroup();
                    filteredCategoryGroup.category = cg.category;
                    filteredCategoryGroup.pois = filteredPois;
                    filteredCategories.add(filteredCategoryGroup);
                }
            }

            results.values = filteredCategories;
            results.count = filteredCategories.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list and redraws every row, since groups can appear or vanish
            // anywhere.
            CategoryAdapter.this.filteredCategories = (List<CategoryGroup>)results.values;
            CategoryAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Finds the views of one item_search row; setTag lets code get the holder back from the row
     * view.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        ConstraintLayout headerLayout;
        ImageView headerIcon;
        ImageView expanderIcon;
        RecyclerView poiList;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.txtHeaderTitle);
            headerLayout = itemView.findViewById(R.id.layoutHeader);
            headerIcon = itemView.findViewById(R.id.imgHeaderIcon);
            expanderIcon = itemView.findViewById(R.id.imgHeaderExpander);
            poiList = itemView.findViewById(R.id.rvPois);

            itemView.setTag(this);
        }

    }
}
