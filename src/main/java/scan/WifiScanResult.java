/*
 * Copies one Android Wi-Fi ScanResult into an immutable value with timestamps on both clocks, or
 * builds placeholder or partial entries. Fields that need API 23 or later, and any field a partial
 * constructor does not take, get -1 for numbers and an empty string for text.
 */
package scan;

import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;

/**
 * Result of Wi-Fi scanning (one Wi-Fi access point).
 */
public class WifiScanResult {

    /**
     * MAC.
     */
    public final String bssid;

    /**
     * SSID.
     */
    public final String ssid;

    /**
     * Capabilities.
     */
    public final String capabilities;

    /**
     * Frequency, MHz.
     */
    public final int frequency;

    /**
     * RSSI, dBm.
     */
    public final int level;

    /**
     * Timestamp (Unix time), ms.
     */
    public final long wallTimeMillis;

    /**
     * Timestamp (elapsed real time), ms.
     */
    public final long timestampMillis;

    // API-23

    /**
     * Center frequency, MHz.
     */
    public final int centerFreq0;

    /**
     * Center frequency, MHz.
     */
    public final int centerFreq1;

    /**
     * Channel width code.
     */
    public final int channelWidth;

    /**
     * Venue name.
     */
    public final String venueName;

    /**
     * Operator name.
     */
    public final String operatorFriendlyName;
    /**
     * Encoded as 1 for true, 0 for false and -1 when the value is unknown.
     */
    public final int is80211mcResponder;
    public final int isPasspointNetwork;

    /**
     * Placeholder entry: level is 0 while the other numeric fields use -1.
     */
    public WifiScanResult() {
        this.bssid = "";
        this.ssid = "";
        this.capabilities = "";
        this.frequency = -1;
        this.level = 0;
        this.wallTimeMillis = -1;
        this.timestampMillis = -1;
        this.centerFreq0 = -1;
        this.centerFreq1 = -1;
        this.channelWidth = -1;
        this.venueName = "";
        this.operatorFriendlyName = "";
        this.is80211mcResponder = -1;
        this.isPasspointNetwork = -1;
    }

    /**
     * Partial entry with only address, frequency, signal and times; the rest uses the same
     * defaults as the placeholder.
     */
    public WifiScanResult(String bssid, int frequency, int level, long timestampMillis, long wallTimeMillis) {
        this.bssid = bssid;
        this.frequency = frequency;
        this.level = level;
        this.timestampMillis = timestampMillis;
        this.wallTimeMillis = wallTimeMillis;
        this.ssid = "";
        this.capabilities = "";
        this.centerFreq0 = -1;
        this.centerFreq1 = -1;
        this.channelWidth = -1;
        this.venueName = "";
        this.operatorFriendlyName = "";
        this.is80211mcResponder = -1;
        this.isPasspointNetwork = -1;
    }

    public WifiScanResult(ScanResult result) {
        this.bssid = result.BSSID;
        this.ssid = result.SSID;
        this.capabilities = result.capabilities;
        this.frequency = result.frequency;
        this.level = result.level;
        // ScanResult.timestamp counts microseconds since boot, so 12,345,678 becomes 12,345 ms on
        // the elapsedRealtime clock.
        this.timestampMillis = result.timestamp / 1000L;
        // Adds the wall-minus-elapsed clock offset read at construction, so an object built well
        // after the scan still carries the scan's own wall time.
        this.wallTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime() + this.timestampMillis;
        // API-23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // These ScanResult members exist only from API 23, hence the version check around
            // them.
            this.centerFreq0 = result.centerFreq0;
            this.centerFreq1 = result.centerFreq1;
            this.channelWidth = result.channelWidth;
            // venueName and operatorFriendlyName are CharSequences that may be null; null maps to
            // an empty string.
            this.venueName = result.venueName != null ? result.venueName.toString() : "";
            this.operatorFriendlyName = result.operatorFriendlyName != null ? result.operatorFriendlyName.toString() : "";
            // Boolean results become 1 or 0 so that -1 can mark the pre-API-23 case below.
            this.is80211mcResponder = result.is80211mcResponder() ? 1 : 0;
            this.isPasspointNetwork = result.isPasspointNetwork() ? 1 : 0;
        } else {
            this.centerFreq0 = -1;
            this.centerFreq1 = -1;
            this.channelWidth = -1;
            this.venueName = "";
            this.operatorFriendlyName = "";
            this.is80211mcResponder = -1;
            this.isPasspointNetwork = -1;
        }
    }
}
