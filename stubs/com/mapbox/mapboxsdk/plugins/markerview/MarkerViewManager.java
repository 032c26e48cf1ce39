// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): markerview plugin's manager.
package com.mapbox.mapboxsdk.plugins.markerview;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the markers' views to the map view and moves them with the camera.
 */
public class MarkerViewManager {

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<MarkerView> markers = new ArrayList<>();

    public MarkerViewManager(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnCameraMoveListener(() -> {
            for (MarkerView marker : markers) {
                marker.update(mapboxMap.getProjection());
            }
        });
    }

    public void addMarker(MarkerView markerView) {
        markers.add(markerView);
        mapView.addView(markerView.getView());
        markerView.update(mapboxMap.getProjection());
    }

    public void removeMarker(MarkerView markerView) {
        if (markers.remove(markerView)) {
            mapView.removeView(markerView.getView());
        }
    }
}
