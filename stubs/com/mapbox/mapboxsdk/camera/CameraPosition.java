// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): camera position value.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Camera target, zoom, tilt (degrees), bearing (degrees clockwise from north) and padding
 * (left, top, right, bottom, in pixels). A position made by a Builder leaves the values that were
 * not set as null target/padding and -1 zoom/tilt/bearing: applying it keeps the map's current
 * values for those.
 */
public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    public static final class Builder {

        private LatLng target = null;
        private double zoom = -1;
        private double tilt = -1;
        private double bearing = -1;
        private double[] padding = null;

        public Builder() {
        }

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(double bearing) {
            this.bearing = (bearing % 360 + 360) % 360;
            return this;
        }

        public Builder padding(double[] padding) {
            this.padding = padding;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing, padding);
        }
    }
}
