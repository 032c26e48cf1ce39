// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): screen/geographic projection.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Web Mercator at the camera's zoom (a 512 dp world at zoom 0), rotated by the camera's bearing,
 * with the camera target at the middle of the map view less the camera padding. Tilt is not
 * drawn.
 */
public class Projection {

    static final double MAX_LATITUDE = 85.051128779806604;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /**
     * The camera's tilt never enters this math, so with a pitched camera the points returned here
     * differ from those of Mapbox, whose projection follows the pitch.
     */
    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double dx = mercatorX(location.getLongitude(), worldSize) - mercatorX(camera.target.getLongitude(), worldSize);
        double dy = mercatorY(location.getLatitude(), worldSize) - mercatorY(camera.target.getLatitude(), worldSize);
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        PointF center = center(camera);
        return new PointF((float) (center.x + x), (float) (center.y + y));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        PointF center = center(camera);
        double x = point.x - center.x;
        double y = point.y - center.y;
        double angle = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(angle) - y * Math.sin(angle);
        double dy = x * Math.sin(angle) + y * Math.cos(angle);
        return new LatLng(
                latitudeOf(mercatorY(camera.target.getLatitude(), worldSize) + dy, worldSize),
                longitudeOf(mercatorX(camera.target.getLongitude(), worldSize) + dx, worldSize));
    }

    private PointF center(CameraPosition camera) {
        double[] padding = camera.padding == null ? new double[4] : camera.padding;
        return new PointF((float) ((padding[0] + mapView.getWidth() - padding[2]) / 2),
                (float) ((padding[1] + mapView.getHeight() - padding[3]) / 2));
    }

    double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
    }

    static double mercatorX(double longitude, double worldSize) {
        return (longitude + 180) / 360 * worldSize;
    }

    static double mercatorY(double latitude, double worldSize) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI) / 2 * worldSize;
    }

    static double longitudeOf(double x, double worldSize) {
        return x / worldSize * 360 - 180;
    }

    static double latitudeOf(double y, double worldSize) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * y / worldSize))) - Math.PI / 2);
    }
}
