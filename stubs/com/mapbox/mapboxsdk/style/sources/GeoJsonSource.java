// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): GeoJSON source.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.gson.GeometryGeoJson;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the features of the GeoJSON last given to it. A collection's feature list is copied when
 * given, so later changes to that list reach the source only through another setGeoJson call.
 */
public class GeoJsonSource extends Source {

    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(Feature feature) {
        features = Collections.singletonList(feature);
    }

    public void setGeoJson(Geometry geometry) {
        features = Collections.singletonList(Feature.fromGeometry(geometry));
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection.features() == null
                ? Collections.emptyList() : new ArrayList<>(featureCollection.features());
    }

    /**
     * Takes a FeatureCollection, a Feature or a bare geometry in GeoJSON text.
     */
    public void setGeoJson(String json) {
        String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
        if (type.equals("FeatureCollection")) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else if (type.equals("Feature")) {
            setGeoJson(Feature.fromJson(json));
        } else {
            setGeoJson(GeometryGeoJson.fromJson(json));
        }
    }

    /**
     * The source's features that pass the filter (all of them for a null filter). Filters may use
     * all, any, !, ==, !=, has, in, match, case, get, literal and to-boolean.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            // Each stored feature is checked whole and at most once; the real querySourceFeatures
            // returns only features in loaded tiles, which can come back clipped or repeated
            // across tile edges.
            if (filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature))) {
                result.add(feature);
            }
        }
        return result;
    }

    private static Object evaluate(Object node, Feature feature) {
        if (!(node instanceof Object[])) {
            return node;
        }
        Object[] e = (Object[]) node;
        String operator = (String) e[0];
        switch (operator) {
            case "literal":
                return e[1];
            case "get": {
                String key = (String) evaluate(e[1], feature);
                if (e.length > 2) {
                    Object object = evaluate(e[2], feature);
                    return object instanceof Map ? ((Map<?, ?>) object).get(key) : null;
                }
                return feature.properties() == null ? null : toValue(feature.properties().get(key));
            }
            case "has":
                return feature.properties() != null && feature.properties().has((String) evaluate(e[1], feature));
            case "==":
                return isEqual(evaluate(e[1], feature), evaluate(e[2], feature));
            case "!=":
                return !isEqual(evaluate(e[1], feature), evaluate(e[2], feature));
            case "!":
                return !Boolean.TRUE.equals(evaluate(e[1], feature));
            case "all":
                for (int i = 1; i < e.length; i++) {
                    if (!Boolean.TRUE.equals(evaluate(e[i], feature))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (int i = 1; i < e.length; i++) {
                    if (Boolean.TRUE.equals(evaluate(e[i], feature))) {
                        return true;
                    }
                }
                return false;
            case "in": {
                Object needle = evaluate(e[1], feature);
                Object haystack = evaluate(e[2], feature);
                if (haystack instanceof String) {
                    return needle instanceof String && ((String) haystack).contains((String) needle);
                }
                return haystack instanceof Object[] && contains((Object[]) haystack, needle);
            }
            case "match": {
                Object input = evaluate(e[1], feature);
                for (int i = 2; i + 1 < e.length; i += 2) {
                    Object label = evaluate(e[i], feature);
                    if (label instanceof Object[] ? contains((Object[]) label, input) : isEqual(label, input)) {
                        return evaluate(e[i + 1], feature);
                    }
                }
                return evaluate(e[e.length - 1], feature);
            }
            case "case":
                for (int i = 1; i + 1 < e.length; i += 2) {
                    if (Boolean.TRUE.equals(evaluate(e[i], feature))) {
                        return evaluate(e[i + 1], feature);
                    }
                }
                return evaluate(e[e.length - 1], feature);
            case "to-boolean": {
                Object value = evaluate(e[1], feature);
                return !(value == null || Boolean.FALSE.equals(value) || "".equals(value)
                        || (value instanceof Number && (((Number) value).doubleValue() == 0
                        || Double.isNaN(((Number) value).doubleValue()))));
            }
            default:
                // Any operator outside the set handled above throws here, while the real SDK's
                // expression language accepts many more.
                throw new IllegalArgumentException("Unsupported operator in a filter: " + operator);
        }
    }

    private static boolean contains(Object[] values, Object value) {
        for (Object candidate : values) {
            if (isEqual(candidate, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers compare by value whatever their Java type; other values by equals.
     */
    private static boolean isEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        return Objects.equals(a, b);
    }

    private static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            Object[] values = new Object[array.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toValue(array.get(i));
            }
            return values;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }
}
