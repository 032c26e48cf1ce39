// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): layer of lines and polygon outlines.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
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
