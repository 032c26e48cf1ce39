// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): map-ready callback.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
