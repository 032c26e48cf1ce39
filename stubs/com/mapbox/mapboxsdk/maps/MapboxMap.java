// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): the map controller.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the camera, its limits, the style and the listeners of one map view. Camera changes
 * (animated or not) are applied at once and reported to the camera-move listeners.
 * queryRenderedFeatures hit-tests the GeoJSON sources' features in screen space: fill layers
 * by polygon area, line layers within a few pixels of lines and polygon outlines, circle and
 * symbol layers within a few pixels of points.
 */
public final class MapboxMap {

    private static final float HIT_TOLERANCE_DP = 8;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[4]);
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private double minPitch = 0;
    private double maxPitch = 60;
    private LatLngBounds targetBounds;
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
    }

    /**
     * Loads the style on the next main-loop turn; a later setStyle call before then wins.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) {
            style.fullyLoaded = false;
        }
        final Style loading = new Style(builder);
        style = loading;
        handler.post(() -> {
            if (style != loading) {
                return;
            }
            loading.fullyLoaded = true;
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
        });
    }

    /**
     * The map's style once it is fully loaded, else null.
     */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        jumpTo(cameraPosition);
    }

    /**
     * All three animateCamera overloads set the camera at once and fire the camera-move listeners
     * before returning, whereas Mapbox animates over a duration and reports moves while the
     * animation runs.
     */
    public void animateCamera(CameraUpdate update) {
        jumpTo(update.getCameraPosition(this));
    }

    /**
     * The duration is ignored.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        jumpTo(update.getCameraPosition(this));
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // onFinish runs before this method returns and onCancel is never called, whereas Mapbox
        // calls onFinish when the animation ends and onCancel when another camera change
        // interrupts it.
        jumpTo(update.getCameraPosition(this));
        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * The camera, at the current bearing and tilt, that fits the bounds inside the map view less
     * the padding (left, top, right, bottom, in pixels).
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double base = projection.worldSize(0);
        double west = Projection.mercatorX(bounds.getLonWest(), base);
        double east = Projection.mercatorX(bounds.getLonEast(), base);
        double north = Projection.mercatorY(bounds.getLatNorth(), base);
        double south = Projection.mercatorY(bounds.getLatSouth(), base);
        double centerX = (west + east) / 2;
        double centerY = (north + south) / 2;
        double angle = Math.toRadians(-camera.bearing);
        double minX = 0, maxX = 0, minY = 0, maxY = 0;
        for (double[] corner : new double[][] {{west, north}, {east, north}, {east, south}, {west, south}}) {
            double dx = corner[0] - centerX;
            double dy = corner[1] - centerY;
            double x = dx * Math.cos(angle) - dy * Math.sin(angle);
            double y = dx * Math.sin(angle) + dy * Math.cos(angle);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double zoom = Math.log(Math.min(width / (maxX - minX), height / (maxY - minY))) / Math.log(2);
        if (!(zoom <= maxZoom)) {
            zoom = maxZoom;
        }
        zoom = Math.max(minZoom, zoom);

        // The bounds' centre goes to the middle of the padded area, which lies (ox, oy) pixels
        // from the camera's own centre.
        double scale = Math.pow(2, zoom);
        double[] cameraPadding = camera.padding == null ? new double[4] : camera.padding;
        double ox = (padding[0] - padding[2] - cameraPadding[0] + cameraPadding[2]) / 2.0;
        double oy = (padding[1] - padding[3] - cameraPadding[1] + cameraPadding[3]) / 2.0;
        double back = Math.toRadians(camera.bearing);
        double targetX = centerX * scale - (ox * Math.cos(back) - oy * Math.sin(back));
        double targetY = centerY * scale - (ox * Math.sin(back) + oy * Math.cos(back));
        double world = base * scale;
        LatLng target = new LatLng(Projection.latitudeOf(targetY, world), Projection.longitudeOf(targetX, world));
        return new CameraPosition(target, zoom, camera.tilt, camera.bearing, camera.padding);
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        jumpTo(camera);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        jumpTo(camera);
    }

    public void setMinPitchPreference(double minPitch) {
        this.minPitch = minPitch;
        jumpTo(camera);
    }

    public void setMaxPitchPreference(double maxPitch) {
        this.maxPitch = maxPitch;
        jumpTo(camera);
    }

    /**
     * Keeps the camera target inside the bounds; null lifts the limit.
     */
    public void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) {
        this.targetBounds = latLngBounds;
        jumpTo(camera);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    /**
     * Features of the named layers (all layers when none are named) drawn at the screen point,
     * topmost layer first, each passing its layer's filter.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        // Only GeoJsonSource features are tested, by their geometry against a fixed pixel
        // tolerance, so other sources give nothing and a symbol counts as hit near its point
        // whatever its icon or text size, while Mapbox queries what the renderer actually drew.
        List<Feature> result = new ArrayList<>();
        if (style == null) {
            return result;
        }
        Set<String> wanted = layerIds == null || layerIds.length == 0 ? null : new HashSet<>(Arrays.asList(layerIds));
        float tolerance = HIT_TOLERANCE_DP * mapView.getResources().getDisplayMetrics().density;
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (wanted != null && !wanted.contains(layer.getId())) {
                continue;
            }
            String sourceId;
            Expression filter;
            if (layer instanceof FillLayer) {
                sourceId = ((FillLayer) layer).getSourceId();
                filter = ((FillLayer) layer).getFilter();
            } else if (layer instanceof FillExtrusionLayer) {
                sourceId = ((FillExtrusionLayer) layer).getSourceId();
                filter = ((FillExtrusionLayer) layer).getFilter();
            } else if (layer instanceof LineLayer) {
                sourceId = ((LineLayer) layer).getSourceId();
                filter = ((LineLayer) layer).getFilter();
            } else if (layer instanceof SymbolLayer) {
                sourceId = ((SymbolLayer) layer).getSourceId();
                filter = ((SymbolLayer) layer).getFilter();
            } else if (layer instanceof CircleLayer) {
                sourceId = ((CircleLayer) layer).getSourceId();
                filter = ((CircleLayer) layer).getFilter();
            } else {
                continue;
            }
            Source source = style.getSource(sourceId);
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            List<Feature> features = ((GeoJsonSource) source).querySourceFeatures(filter);
            for (int j = features.size() - 1; j >= 0; j--) {
                if (hits(layer, features.get(j).geometry(), coordinates, tolerance)) {
                    result.add(features.get(j));
                }
            }
        }
        return result;
    }

    private boolean hits(Layer layer, Geometry geometry, PointF p, float tolerance) {
        if (geometry instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) geometry).geometries()) {
                if (hits(layer, part, p, tolerance)) {
                    return true;
                }
            }
            return false;
        }
        List<List<List<Point>>> polygons = new ArrayList<>();
        if (geometry instanceof Polygon) {
            polygons.add(((Polygon) geometry).coordinates());
        } else if (geometry instanceof MultiPolygon) {
            polygons.addAll(((MultiPolygon) geometry).coordinates());
        }
        if (layer instanceof FillLayer || layer instanceof FillExtrusionLayer) {
            for (List<List<Point>> polygon : polygons) {
                // Even-odd over all rings, so holes are left out.
                boolean inside = false;
                for (List<Point> ring : polygon) {
                    List<PointF> screen = toScreen(ring);
                    for (int i = 0, j = screen.size() - 1; i < screen.size(); j = i++) {
                        PointF a = screen.get(i);
                        PointF b = screen.get(j);
                        if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                            inside = !inside;
                        }
                    }
                }
                if (inside) {
                    return true;
                }
            }
            return false;
        }
        if (layer instanceof LineLayer) {
            List<List<Point>> lines = new ArrayList<>();
            if (geometry instanceof LineString) {
                lines.add(((LineString) geometry).coordinates());
            } else if (geometry instanceof MultiLineString) {
                lines.addAll(((MultiLineString) geometry).coordinates());
            }
            for (List<List<Point>> polygon : polygons) {
                lines.addAll(polygon);
            }
            for (List<Point> line : lines) {
                List<PointF> screen = toScreen(line);
                for (int i = 1; i < screen.size(); i++) {
                    if (segmentDistance(p, screen.get(i - 1), screen.get(i)) <= tolerance) {
                        return true;
                    }
                }
            }
            return false;
        }
        List<Point> points = new ArrayList<>();
        if (geometry instanceof Point) {
            points.add((Point) geometry);
        } else if (geometry instanceof MultiPoint) {
            points.addAll(((MultiPoint) geometry).coordinates());
        }
        for (PointF point : toScreen(points)) {
            if (Math.hypot(point.x - p.x, point.y - p.y) <= tolerance) {
                return true;
            }
        }
        return false;
    }

    private List<PointF> toScreen(List<Point> points) {
        List<PointF> screen = new ArrayList<>();
        for (Point point : points) {
            screen.add(projection.toScreenLocation(new LatLng(point.latitude(), point.longitude())));
        }
        return screen;
    }

    private static double segmentDistance(PointF p, PointF a, PointF b) {
        double lengthSquared = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
        double t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / lengthSquared));
        return Math.hypot(p.x - (a.x + t * (b.x - a.x)), p.y - (a.y + t * (b.y - a.y)));
    }

    /**
     * Applies a camera position: values it leaves unset (null target/padding, negative zoom, tilt
     * or bearing) keep the current ones, then the limits are applied. Listeners hear of a change.
     */
    private void jumpTo(CameraPosition update) {
        LatLng target = update.target != null ? update.target : camera.target;
        if (targetBounds != null) {
            target = new LatLng(
                    Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
        }
        double zoom = Math.max(minZoom, Math.min(maxZoom, update.zoom >= 0 ? update.zoom : camera.zoom));
        double tilt = Math.max(minPitch, Math.min(maxPitch, update.tilt >= 0 ? update.tilt : camera.tilt));
        double bearing = (update.bearing >= 0 ? update.bearing : camera.bearing) % 360;
        double[] padding = update.padding != null ? update.padding.clone() : camera.padding;
        CameraPosition previous = camera;
        camera = new CameraPosition(target, zoom, tilt, bearing, padding);
        if (!target.equals(previous.target) || zoom != previous.zoom || tilt != previous.tilt
                || bearing != previous.bearing || !Arrays.equals(padding, previous.padding)) {
            for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
                listener.onCameraMove();
            }
        }
    }

    boolean onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(latLng)) {
                return true;
            }
        }
        return false;
    }

    void onMoveBegin(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveBegin(detector);
        }
    }

    /**
     * Pans so that the map follows the finger; the distances are the last position less the new
     * one, in pixels.
     */
    void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        PointF center = projection.toScreenLocation(camera.target);
        jumpTo(new CameraPosition(projection.fromScreenLocation(new PointF(center.x + distanceX, center.y + distanceY)),
                -1, -1, -1, null));
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMove(detector);
        }
    }

    void onMoveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveEnd(detector);
        }
    }

    void onStart() {
        locationComponent.onStart();
    }

    void onStop() {
        locationComponent.onStop();
    }

    public interface CancelableCallback {

        void onCancel();

        void onFinish();
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    public interface OnMoveListener {

        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnMapClickListener {

        boolean onMapClick(LatLng point);
    }
}
