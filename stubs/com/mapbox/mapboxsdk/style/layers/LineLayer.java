// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): layer of lines and polygon outlines.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    @SuppressWarnings("unchecked")
    public PropertyValue<String> getLineColor() {
        return (PropertyValue<String>) getPropertyValue("line-color");
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
