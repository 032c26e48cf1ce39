// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): base of style layers.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the layer's id, source id, filter and properties (by name; a later value replaces an
 * earlier one).
 */
public abstract class Layer {

    private final String id;
    private final String sourceId;
    private Expression filter;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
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

    PropertyValue<?> getPropertyValue(String name) {
        PropertyValue<?> value = properties.get(name);
        return value != null ? value : new PropertyValue<>(name, null);
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }
}
