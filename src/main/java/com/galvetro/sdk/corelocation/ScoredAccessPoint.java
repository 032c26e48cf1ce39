/*
 * Pairs a reference point with the score it got against a Wi-Fi scan.
 */
package com.galvetro.sdk.corelocation;

public class ScoredAccessPoint {
    public final double score;
    public final AccessPoint accessPoint;

    public ScoredAccessPoint(double score, AccessPoint accessPoint) {
        this.score = score;
        this.accessPoint = accessPoint;
    }
}
