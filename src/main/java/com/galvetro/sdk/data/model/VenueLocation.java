/*
 * Immutable position inside a venue made of latitude, longitude, an integer level, a zone string
 * and an accuracy. Constructors accept raw coordinates with or without accuracy, a copy of another
 * location, or a Mapbox Point, and the getters convert back to Mapbox LatLng or Point.
 */
package com.galvetro.sdk.data.model;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class VenueLocation {
    public static final String UNKNOWN_ZONE = "";
    public static final int UNKNOWN_LEVEL = -999999;
    public final double latitude;
    public final double longitude;
    public final int level;
    public final String zone;
    /**
     * NaN when not supplied; test it with Float.isNaN, since NaN never equals itself.
     */
    public final float accuracy;

    public VenueLocation(double latitude, double longitude, int level, String zone) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.level = level;
        this.zone = zone;
        this.accuracy = Float.NaN;
    }

    /**
     * Copies every field; since all are final and either primitive or String, the copy shares no
     * mutable state with the source.
     */
    public VenueLocation(VenueLocation venueLocation) {
        this.latitude = venueLocation.latitude;
        this.longitude = venueLocation.longitude;
        this.level = venueLocation.level;
        this.zone = venueLocation.zone;
        this.accuracy = venueLocation.accuracy;
    }

    public VenueLocation(double latitude, double longitude, int level, String zone, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.level = level;
        this.zone = zone;
        this.accuracy = accuracy;
    }

    /**
     * Point keeps longitude first, so latitude() and longitude() are read by name rather than by
     * position.
     */
    public VenueLocation(Point turfPoint, int level, String zone) {
        this.latitude = turfPoint.latitude();
        this.longitude = turfPoint.longitude();
        this.level = level;
        this.zone = zone;
        this.accuracy = Float.NaN;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * fromLngLat takes longitude before latitude, the reverse of the LatLng order used in
     * getLatLng.
     */
    public Point getTurfPoint() {
        return Point.fromLngLat(this.longitude, this.latitude);
    }
}
