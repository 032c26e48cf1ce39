/*
 * Shows one category's POIs as rows of localized name and address, and tapping a row passes its
 * POI to the listener, if one is set. The list is fixed at construction. CategoryAdapter makes a
 * new instance for each group it binds and passes its own listener through.
 */
package com.galvetro.moko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.data.db.realm.Poi;

import java.util.List;

public class PoiListAdapter extends RecyclerView.Adapter<PoiListAdapter.PoiItemViewHolder> {

    private Context context;
    private List<Poi> pois;
    private PoiSearchFragment.OnPoiClickListener listener;

    public PoiListAdapter(Context context, List<Poi> pois, PoiSearchFragment.OnPoiClickListener listener) {
        this.context = context;
        this.pois = pois;
        this.listener = listener;
    }

    /**
     * With a null listener, taps are ignored.
     */
    private void notifyPoiClicked(Poi poi, View v) {
        if (this.listener != null) {
            this.listener.onPoiClick(poi);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PoiItemViewHolder holder, int position) {
        Poi poi = pois.get(position);
        holder.nameText.setText(LocaleHelper.getName(this.context, poi.getName()));
        holder.addressText.setText(LocaleHelper.getName(this.context, poi.getDisplayAddress()));

        // Replaced on each bind, so a recycled row reports the POI now at its position.
        holder.itemView.setOnClickListener(v -> {
            notifyPoiClicked(poi, v);
        });
    }

    @Override
    public PoiItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
        return new PoiItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.pois.size();
    }

    /**
     * Finds the name and address views of one item_search_result row; setTag lets code get the
     * holder back from the row view.
     */
    public class PoiItemViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView addressText;

        public PoiItemViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.poi_name);
            addressText = itemView.findViewById(R.id.poi_address);

            itemView.setTag(this);
        }
    }
}
