// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): a layer property value.
package com.mapbox.mapboxsdk.style.layers;

/**
 * A style property name (for example "line-color") with its value: a constant or an Expression.
 */
public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
