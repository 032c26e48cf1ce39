package com.galvetro.sdk.corelocation;

/**
 * A fix from a PositioningEngine. elapsedTimestamp is in ms on the SystemClock.elapsedRealtime()
 * clock. floor is null when the engine does not know the level.
 */
public class VenueAwareLocation {
    public double latitude;
    public double longitude;
    public double horizontalAccuracy;
    public long elapsedTimestamp;
    public Floor floor;

    public static class Floor {
        // Level code, as DataApi.getLevelByCode takes it
        public String id;
    }
}
