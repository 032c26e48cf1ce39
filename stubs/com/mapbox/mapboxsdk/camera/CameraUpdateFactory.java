// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): camera change factory.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return mapboxMap -> cameraPosition;
    }

    /**
     * Fits the bounds inside the map view less the given padding, in pixels.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
                                               int paddingRight, int paddingBottom) {
        return mapboxMap -> mapboxMap.getCameraForLatLngBounds(bounds,
                new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom});
    }
}
