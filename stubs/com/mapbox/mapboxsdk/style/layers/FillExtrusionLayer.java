// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): layer of extruded (3D) polygons.
package com.mapbox.mapboxsdk.style.layers;

public class FillExtrusionLayer extends Layer {

    public FillExtrusionLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public FillExtrusionLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
