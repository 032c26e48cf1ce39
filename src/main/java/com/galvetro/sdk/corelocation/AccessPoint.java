package com.galvetro.sdk.corelocation;

import android.util.LongSparseArray;

/**
 * A fingerprint reference point: the place a Wi-Fi reading was taken and the signal of every
 * access point seen there.
 */
public class AccessPoint {
    public static class Reading {
        public double latitude;
        public double longitude;
        public int level;
    }

    public Floor floor;
    public Reading reading;
    // SignalUtils.parseMac(BSSID) to SignalUtils.toSignal(dBm)
    public LongSparseArray<Double> fingerprint;
}
