/*
 * Contract shared by the simulated and positioning-backed engines: clients attach status, location
 * and Poi callbacks, call initialize, then start and stop, and can read the latest location or Poi
 * at any time.
 */
package velledor.lbs.sdk.core;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

public interface MapEngine {

    public interface EngineStatusCallback {
        public void onEngineStarted();
        public void onEngineStopped();
    }

    public interface LocationUpdateCallback {
        public void onLocationUpdated(Location location);
    }
    public interface PoiChangeCallback {
        public void onPoiUpdated(Poi poi);
    }

    public void attachEngineStatusCallback(EngineStatusCallback callback);
    public void attachLocationUpdateCallback(LocationUpdateCallback callback);
    public void attachPoiChangeCallback(PoiChangeCallback callback);

    public Location getUserLocation();
    public Poi getUserPoi();
    public void initialize();
    public boolean isActive();
    public void start();
    public void stop();
}
