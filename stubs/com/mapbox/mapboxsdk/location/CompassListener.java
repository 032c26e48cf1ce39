// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): compass callbacks.
package com.mapbox.mapboxsdk.location;

public interface CompassListener {

    /**
     * The new heading in degrees.
     */
    void onCompassChanged(float userHeading);

    /**
     * A new SensorManager.SENSOR_STATUS_* accuracy.
     */
    void onCompassAccuracyChange(int compassStatus);
}
