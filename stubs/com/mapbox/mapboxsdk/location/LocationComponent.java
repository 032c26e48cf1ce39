// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): the user-location puck.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.mapboxsdk.location.modes.RenderMode;

/**
 * Keeps the puck's state: activation options, enabled flag, render mode, engines and the last
 * location forced on it. While it is activated, enabled, started (with its map view) and in
 * COMPASS render mode, it listens to its compass engine for the puck's heading.
 */
public final class LocationComponent {

    private final CompassListener compassListener = new CompassListener() {
        @Override
        public void onCompassChanged(float userHeading) {
            puckHeading = userHeading;
        }

        @Override
        public void onCompassAccuracyChange(int compassStatus) {
        }
    };

    private LocationComponentActivationOptions activationOptions;
    private boolean enabled;
    private boolean started;
    private int renderMode = RenderMode.NORMAL;
    private CompassEngine compassEngine;
    private LocationEngine locationEngine;
    private Location lastLocation;
    private boolean listeningToCompass;
    private float puckHeading;

    public LocationComponent() {
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.activationOptions = options;
        this.locationEngine = options.locationEngine;
        updateCompassListening();
    }

    /**
     * These setters and getters work here before activateLocationComponent is called, while
     * Mapbox's versions throw LocationComponentNotInitializedException until the component is
     * activated.
     */
    public void setLocationComponentEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
        updateCompassListening();
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        updateCompassListening();
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setCompassEngine(CompassEngine compassEngine) {
        if (listeningToCompass) {
            this.compassEngine.removeCompassListener(compassListener);
            listeningToCompass = false;
        }
        this.compassEngine = compassEngine;
        updateCompassListening();
    }

    public CompassEngine getCompassEngine() {
        return compassEngine;
    }

    /**
     * The engine is only stored and no location updates are requested from it, and
     * forceLocationUpdate only records the location for getLastKnownLocation, where Mapbox moves
     * the puck to it.
     */
    public void setLocationEngine(LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
    }

    public void forceLocationUpdate(Location location) {
        this.lastLocation = location;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void onStart() {
        started = true;
        updateCompassListening();
    }

    public void onStop() {
        started = false;
        updateCompassListening();
    }

    private void updateCompassListening() {
        boolean listen = activationOptions != null && enabled && started
                && renderMode == RenderMode.COMPASS && compassEngine != null;
        if (listen && !listeningToCompass) {
            compassEngine.addCompassListener(compassListener);
        } else if (!listen && listeningToCompass) {
            compassEngine.removeCompassListener(compassListener);
        }
        listeningToCompass = listen;
    }
}
