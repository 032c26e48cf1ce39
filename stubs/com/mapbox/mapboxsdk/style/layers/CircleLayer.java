// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): layer of circles at points.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public CircleLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
