// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): layer property builders.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * Each builder pairs the style property name with the value. A colour int becomes an
 * "rgba(r, g, b, a)" string.
 */
public class PropertyFactory {

    private PropertyFactory() {
    }

    /**
     * Each builder here returns a plain PropertyValue, whereas the SDK returns a
     * PaintPropertyValue or a LayoutPropertyValue according to the kind of property, so code that
     * tells paint from layout properties by type finds no difference here.
     */
    public static PropertyValue<Boolean> fillAntialias(Boolean value) {
        return new PropertyValue<>("fill-antialias", value);
    }

    public static PropertyValue<Expression> fillColor(Expression value) {
        return new PropertyValue<>("fill-color", value);
    }

    public static PropertyValue<Float> fillOpacity(Float value) {
        return new PropertyValue<>("fill-opacity", value);
    }

    public static PropertyValue<Expression> fillExtrusionBase(Expression value) {
        return new PropertyValue<>("fill-extrusion-base", value);
    }

    public static PropertyValue<Expression> fillExtrusionColor(Expression value) {
        return new PropertyValue<>("fill-extrusion-color", value);
    }

    public static PropertyValue<Expression> fillExtrusionHeight(Expression value) {
        return new PropertyValue<>("fill-extrusion-height", value);
    }

    public static PropertyValue<Float> fillExtrusionOpacity(Float value) {
        return new PropertyValue<>("fill-extrusion-opacity", value);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", "rgba(" + Color.red(value) + ", " + Color.green(value) + ", "
                + Color.blue(value) + ", " + Color.alpha(value) / 255f + ")");
    }

    public static PropertyValue<Expression> lineColor(Expression value) {
        return new PropertyValue<>("line-color", value);
    }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) {
        return new PropertyValue<>("line-dasharray", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Expression> lineWidth(Expression value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Expression> circleColor(Expression value) {
        return new PropertyValue<>("circle-color", value);
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Expression> iconAnchor(Expression value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconImage(Expression value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconOffset(Expression value) {
        return new PropertyValue<>("icon-offset", value);
    }

    public static PropertyValue<Expression> iconOpacity(Expression value) {
        return new PropertyValue<>("icon-opacity", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> iconSize(Expression value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> symbolSortKey(Expression value) {
        return new PropertyValue<>("symbol-sort-key", value);
    }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
        return new PropertyValue<>("text-allow-overlap", value);
    }

    public static PropertyValue<String> textAnchor(String value) {
        return new PropertyValue<>("text-anchor", value);
    }

    public static PropertyValue<Expression> textAnchor(Expression value) {
        return new PropertyValue<>("text-anchor", value);
    }

    public static PropertyValue<Expression> textColor(Expression value) {
        return new PropertyValue<>("text-color", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<Expression> textField(Expression value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<Expression> textHaloColor(Expression value) {
        return new PropertyValue<>("text-halo-color", value);
    }

    public static PropertyValue<Float> textHaloWidth(Float value) {
        return new PropertyValue<>("text-halo-width", value);
    }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
        return new PropertyValue<>("text-ignore-placement", value);
    }

    public static PropertyValue<Float[]> textOffset(Float[] value) {
        return new PropertyValue<>("text-offset", value);
    }

    public static PropertyValue<Expression> textOffset(Expression value) {
        return new PropertyValue<>("text-offset", value);
    }

    public static PropertyValue<Expression> textOpacity(Expression value) {
        return new PropertyValue<>("text-opacity", value);
    }

    public static PropertyValue<Expression> textSize(Expression value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<String> textTransform(String value) {
        return new PropertyValue<>("text-transform", value);
    }
}
