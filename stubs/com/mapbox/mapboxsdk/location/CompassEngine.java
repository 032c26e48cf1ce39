// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): heading source.
package com.mapbox.mapboxsdk.location;

import androidx.annotation.NonNull;

public interface CompassEngine {

    void addCompassListener(@NonNull CompassListener compassListener);

    void removeCompassListener(@NonNull CompassListener compassListener);

    float getLastHeading();

    int getLastAccuracySensorStatus();
}
