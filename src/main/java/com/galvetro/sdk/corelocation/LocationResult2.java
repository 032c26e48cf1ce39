package com.galvetro.sdk.corelocation;

import java.util.List;

/**
 * The reference points that match a Wi-Fi scan, best first, at the scan's time.
 */
public class LocationResult2 {
    public final long elapsedMillis;
    public final long wallTimeMillis;
    public final List<ScoredAccessPoint> accessPoints;
    public final double bestScore;

    public LocationResult2(long elapsedMillis, long wallTimeMillis, List<ScoredAccessPoint> accessPoints, double bestScore) {
        this.elapsedMillis = elapsedMillis;
        this.wallTimeMillis = wallTimeMillis;
        this.accessPoints = accessPoints;
        this.bestScore = bestScore;
    }
}
