/*
 * Holds one Wi-Fi scan's access points as WifiScanResult objects, together with the scan time on
 * both the elapsed-realtime and Unix clocks.
 */
package scan;

import android.net.wifi.ScanResult;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collection of Wi-Fi scan results.
 */
public class WifiScanBatch {

    /**
     * Discovery timestamp (elapsed real time).
     */
    public final long elapsedMillis;

    /**
     * Discovery timestamp as Unix time.
     */
    public final long wallTimeMillis;

    /**
     * Scanning results.
     */
    public final List<WifiScanResult> results;

    public WifiScanBatch() {
        this.elapsedMillis = -1;
        this.wallTimeMillis = -1;
        this.results = new ArrayList<>();
    }

    /**
     * Wraps the given list in a read-only view without copying it, so later changes the caller
     * makes to list show through.
     */
    public WifiScanBatch(long envelopeTime, long wallTime, List<WifiScanResult> list) {
        this.elapsedMillis = envelopeTime;
        this.wallTimeMillis = wallTime;
        this.results = Collections.unmodifiableList(list);
    }

    public WifiScanBatch(long envelopeTime, List<ScanResult> list) {
        this.elapsedMillis = envelopeTime;
        // Shifts the elapsed time onto the wall clock: with elapsed now 60,000, wall now W and
        // envelopeTime 59,800, the result is W - 200.
        this.wallTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime() + envelopeTime;
        // convert to WifiScanResults
        List<WifiScanResult> aps = new ArrayList<>(list.size());
        for (ScanResult r : list) {
            aps.add(new WifiScanResult(r));
        }
        this.results = Collections.unmodifiableList(aps);
    }
}
