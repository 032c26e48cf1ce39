// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): markerview plugin's marker.
package com.mapbox.mapboxsdk.plugins.markerview;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

/**
 * A view pinned to a map position: its top-left corner goes to the position's screen point, as
 * adjusted by the position-update listener when one is set.
 */
public class MarkerView {

    private final LatLng latLng;
    private final View view;
    private OnPositionUpdateListener onPositionUpdateListener;

    public MarkerView(LatLng latLng, View view) {
        this.latLng = latLng;
        this.view = view;
    }

    public void setOnPositionUpdateListener(OnPositionUpdateListener onPositionUpdateListener) {
        this.onPositionUpdateListener = onPositionUpdateListener;
    }

    View getView() {
        return view;
    }

    void update(Projection projection) {
        PointF point = projection.toScreenLocation(latLng);
        if (onPositionUpdateListener != null) {
            point = onPositionUpdateListener.onUpdate(point);
        }
        view.setX(point.x);
        view.setY(point.y);
    }

    public interface OnPositionUpdateListener {

        PointF onUpdate(PointF pointF);
    }
}
