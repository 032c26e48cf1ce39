// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): geographic bounding box.
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A north/east/south/west box in degrees, compared by value. Edges are inclusive.
 */
public class LatLngBounds {

    private final double latitudeNorth;
    private final double longitudeEast;
    private final double latitudeSouth;
    private final double longitudeWest;

    private LatLngBounds(double north, double east, double south, double west) {
        this.latitudeNorth = north;
        this.longitudeEast = east;
        this.latitudeSouth = south;
        this.longitudeWest = west;
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLonWest() {
        return longitudeWest;
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public boolean contains(LatLng latLng) {
        double lat = latLng.getLatitude();
        double lng = latLng.getLongitude();
        return lat >= latitudeSouth && lat <= latitudeNorth && lng >= longitudeWest && lng <= longitudeEast;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return Double.compare(latitudeNorth, other.latitudeNorth) == 0
                && Double.compare(longitudeEast, other.longitudeEast) == 0
                && Double.compare(latitudeSouth, other.latitudeSouth) == 0
                && Double.compare(longitudeWest, other.longitudeWest) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(latitudeNorth);
        result = 31 * result + Double.hashCode(longitudeEast);
        result = 31 * result + Double.hashCode(latitudeSouth);
        return 31 * result + Double.hashCode(longitudeWest);
    }

    /**
     * Collects points; build() returns the smallest box holding all of them.
     */
    public static final class Builder {

        private final List<LatLng> latLngList = new ArrayList<>();

        public Builder() {
        }

        public Builder include(LatLng latLng) {
            latLngList.add(latLng);
            return this;
        }

        public LatLngBounds build() {
            // One point is enough here and gives a box of zero size around it, whereas Mapbox's
            // build throws InvalidLatLngBoundsException when it holds fewer than two points.
            if (latLngList.isEmpty()) {
                throw new IllegalStateException("Cannot create a LatLngBounds from no points");
            }
            double north = -90;
            double south = 90;
            double east = -180;
            double west = 180;
            for (LatLng latLng : latLngList) {
                north = Math.max(north, latLng.getLatitude());
                south = Math.min(south, latLng.getLatitude());
                east = Math.max(east, latLng.getLongitude());
                west = Math.min(west, latLng.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
