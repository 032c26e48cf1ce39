// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): layer of circles at points.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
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

    public CircleLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
