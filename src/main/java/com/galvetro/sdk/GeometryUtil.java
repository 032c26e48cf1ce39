/*
 * Measures distances in meters between map points, using Turf for ground distance and adding a
 * fixed height for each floor between levels. distancePointToSegment projects the point onto the
 * segment in raw longitude and latitude degrees, then measures the ground distance to that
 * projection. distanceToPolygon returns 0 inside the polygon and otherwise the smallest distance
 * to any ring edge.
 */
package com.galvetro.sdk;

import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;

import com.mapbox.turf.TurfJoins;
import com.mapbox.turf.TurfMeasurement;

import java.util.List;

public class GeometryUtil {

    /**
     * Added for each level of difference: levels 1 and 3 add 26 meters.
     */
    private static final int FLOOR_HEIGHT_METERS = 13;

    private static double dotProduct(double x1, double y1, double x2, double y2) {
        return x1*x2 + y1*y2;
    }

    public static double distance(double lng1, double lat1, int level1, double lng2, double lat2, int level2) {
        return distance(
                Point.fromLngLat(lng1, lat1),
                level1,
                Point.fromLngLat(lng2, lat2),
                level2
        );
    }

    /**
     * Calculate the distance between a point and a line segment.
     */
    public static double distancePointToSegment(Point p, Point a, Point b) {
        double x = p.longitude();
        double y = p.latitude();
        double x1 = a.longitude();
        double y1 = a.latitude();
        double x2 = b.longitude();
        double y2 = b.latitude();

        double A = x - x1;
        double B = y - y1;
        double C = x2 - x1;
        double D = y2 - y1;

        double dot = dotProduct(A, B, C, D);
        double lenSq = dotProduct(C, D, C, D);
        double param = -1;
        double xx, yy;

        // Clamps the projection to the segment: for a=(0,0), b=(2,0), p=(1,1), dot is 2 and lenSq
        // is 4, so param 0.5 gives (1,0). When a equals b, dot is 0 and a is used.
        if (dot <= 0) { // a is closest to p
            xx = x1;
            yy = y1;
        }
        else if (lenSq <= dot) { // b is closest to p
            xx = x2;
            yy = y2;
        }
        else {
            param = dot / lenSq;
            xx = x1 + param * C;
            yy = y1 + param * D;
        }

        return TurfMeasurement.distance(p, Point.fromLngLat(xx, yy), "meters");
    }

    /**
     * Returns positive infinity when no ring has two usable points.
     */
    static double distanceToPolygon(Point p, Polygon polygon) {
        if (TurfJoins.inside(p, polygon)) {
            return 0;
        }

        double minDist = Double.POSITIVE_INFINITY;
        for (List<Point> points : polygon.coordinates()) {
            Point lastPoint = null;
            for (Point point : points) {
                // Edges join consecutive points and null points are skipped; GeoJSON rings repeat
                // their first point at the end, so the last pair covers the closing edge.
                if (lastPoint != null && point != null) {
                    minDist = Math.min(
                            minDist,
                            distancePointToSegment(p, lastPoint, point)
                    );
                }

                lastPoint = point;
            }
        }

        return minDist;
    }

    public static double distance(Point pl, int levelL, Point pr, int levelR) {

        // Deal with the -999999 placeholder level by making it 0
        levelL = getActualLevel(levelL);
        levelR = getActualLevel(levelR);

        // Points 10 meters apart on levels 0 and 2 give 10 + 2 * 13 = 36 meters.
        return (
                TurfMeasurement.distance(pl, pr, "meters")
                + (Math.abs(levelL - levelR) * FLOOR_HEIGHT_METERS)
        );
    }

    public static int getActualLevel(int level) {
        if (level == VenueLocation.UNKNOWN_LEVEL) {
            return 0;
        } else {
            return level;
        }
    }
}
