package com.galvetro.sdk.corelocation;

/**
 * Tuning of one positioning source, read from the fingerprint file: BeaconPositionApprox reads the
 * BLE fields, LocationEstimator the Wi-Fi ones. Times are ms on the elapsed real time clock.
 */
public class ScanSettings2 {
    // BLE: samples weaker than this (dBm) are dropped
    public int minRssi;
    // BLE: samples older than this before the newest one are dropped. Both: how long a fix stays current
    public long windowMillis;
    // BLE: a longer gap between two samples drops the older one
    public long gapMillis;
    // BLE: weight of each new sample in the smoothed RSSI, 0..1
    public double smoothing;
    // BLE: samples a group needs for an estimate, and a group of one beacon
    public int minSamples;
    public int minSamplesSingleGroup;
    // BLE: lowest smoothed RSSI (dBm) of an estimate. Wi-Fi: lowest similarity (0..1) of a result
    public double minScore;
    // BLE: beacons of one level within this distance (m) form a group. Both: the accuracy (m) of a fix
    public double maxDistance;
    // Wi-Fi: most results kept per scan
    public int maxResults;
    // Wi-Fi: readings older than this before the scan are dropped
    public long maxAge;
    // Wi-Fi: drop readings of the 5 GHz band
    public boolean skip5GHz;
    // Wi-Fi: factor applied to every signal before comparing
    public double scale;
    // Wi-Fi: fingerprint entries weaker than this (dBm) that the scan misses are not held against it
    public int noiseFloorDbm;
}
