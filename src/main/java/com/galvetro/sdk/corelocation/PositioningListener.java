package com.galvetro.sdk.corelocation;

/**
 * Receives the fixes of a PositioningEngine; it may be called on any thread.
 */
public interface PositioningListener {
    void onLocationUpdated(VenueAwareLocation location);
}
