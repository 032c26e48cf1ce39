// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): map style.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the sources by id, the layers in drawing order (first = bottom) and the images by name.
 * The style URI or JSON is kept as given; nothing is fetched or parsed from it.
 */
public class Style {

    private final Builder builder;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    boolean fullyLoaded;

    Style(Builder builder) {
        this.builder = builder;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        return (T) sources.get(sourceId);
    }

    public boolean removeSource(String sourceId) {
        return sources.remove(sourceId) != null;
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /**
     * Draws the layer just under the named one, or on top when there is no such layer.
     */
    public void addLayerBelow(Layer layer, String below) {
        int index = indexOfLayer(below);
        layers.add(index < 0 ? layers.size() : index, layer);
    }

    /**
     * Draws the layer just over the named one, or on top when there is no such layer.
     */
    public void addLayerAbove(Layer layer, String above) {
        int index = indexOfLayer(above);
        layers.add(index < 0 ? layers.size() : index + 1, layer);
    }

    public Layer getLayer(String id) {
        int index = indexOfLayer(id);
        return index < 0 ? null : layers.get(index);
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String layerId) {
        return (T) getLayer(layerId);
    }

    /**
     * The layers from bottom to top.
     */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String layerId) {
        int index = indexOfLayer(layerId);
        if (index < 0) {
            return false;
        }
        layers.remove(index);
        return true;
    }

    private int indexOfLayer(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addImage(String name, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            addImage(name, ((BitmapDrawable) drawable).getBitmap());
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        addImage(name, bitmap);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public interface OnStyleLoaded {

        void onStyleLoaded(Style style);
    }

    /**
     * Names the style by URI or by its JSON text.
     */
    public static class Builder {

        String styleUri;
        String styleJson;

        public Builder() {
        }

        public Builder fromUri(String url) {
            this.styleUri = url;
            return this;
        }

        public Builder fromJson(String styleJson) {
            this.styleJson = styleJson;
            return this;
        }
    }
}
