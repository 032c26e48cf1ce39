/*
 * Lists nearby POIs, each with a localized name and address and a map button whose tap hands that
 * POI to the listener. The list starts empty. setPois swaps in the caller's list itself, not a
 * copy, and redraws every row.
 */
package com.galvetro.moko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.data.db.realm.Poi;

import java.util.ArrayList;
import java.util.List;

public class NearbyAmenityAdapter extends RecyclerView.Adapter<NearbyAmenityAdapter.AmenityViewHolder> {
    private Context context;
    private List<Poi> pois;
    private OnPoiClickListener listener;
    private String mapLabel;

    public NearbyAmenityAdapter(Context context, OnPoiClickListener listener) {
        this.context = context;
        this.pois = new ArrayList<>();
        this.listener = listener;
        // The map label is read once through LocaleHelper's resources when the adapter is built,
        // then reused for every row.
        this.mapLabel = LocaleHelper.getResources(context).getString(R.string.map);
    }

    /**
     * With a null listener, the button does nothing.
     */
    private void onMapButtonClick(Poi poi, View v) {
        if (this.listener != null) {
            this.listener.onPoiClick(poi);
        }
    }

    @Override
    public void onBindViewHolder(AmenityViewHolder holder, int position) {
        Poi poi = pois.get(position);
        holder.nameText.setText(LocaleHelper.getName(context, poi.getName()));
        holder.addressText.setText(LocaleHelper.getName(context, poi.getDisplayAddress()));
        holder.mapButton.setText(mapLabel);
        // The click handler is reset on each bind, so a recycled row reports its current POI and
        // not the one it showed before.
        holder.mapButton.setOnClickListener(v -> onMapButtonClick(poi, v));
    }

    @Override
    public AmenityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_amenity, parent, false);
        return new AmenityViewHolder(itemView);
    }

    public void setPois(List<Poi> pois) {
        this.pois = pois;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.pois.size();
    }

    /**
     * Callback for the map button; it receives the POI of the tapped row.
     */
    public interface OnPoiClickListener {
        void onPoiClick(Poi poi);
    }

    /**
     * Finds the name, address and button views of one item_nearby_amenity row.
     */
    public class AmenityViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView addressText;
        Button mapButton;

        public AmenityViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txtPoiName);
            addressText = itemView.findViewById(R.id.txtPoiAddress);
            mapButton = itemView.findViewById(R.id.btnShowPoiOnMap);
        }
    }

}
