package scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wifi scanner.
 */
public class WifiScanner {

    /**
     * Default mode: timer-driven scanning at a fixed interval.
     */
    public static final int MODE_SINGLE = 1;
    /**
     * Timer-driven scanning, rescheduled when results change.
     */
    public static final int MODE_PERIODIC = 2;
    /**
     * No timer: scans only on {@link #requestScan()}.
     */
    public static final int MODE_ACTIVE = 3;
    /**
     * Период сканирования Wi-Fi по умолчанию.
     */
    private static final int DEFAULT_INTERVAL_MS = 5000;
    private static final boolean DEFAULT_TOGGLE_WIFI = false;
    /**
     * Whether to report all scans, not only distinct ones.
     */
    public static final boolean DEFAULT_REPORT_ALL = false;
    private static final int MODE_DEFAULT = MODE_SINGLE;
    /**
     * Интервал сканирования, не меньше 2 секунд.
     */
    private int scanIntervalMs = DEFAULT_INTERVAL_MS;
    private boolean toggleWifi = DEFAULT_TOGGLE_WIFI;
    private boolean reportAll = DEFAULT_REPORT_ALL;
    private int scanMode = MODE_DEFAULT;
    private Context context;
    /**
     * Waited upon object. Used for synchronization.
     */
    private final Object lock = new Object();
    /**
     * Scan could be in progress.
     */
    private boolean started = false;
    /**
     * Scan results receiver.
     */
    private ScanReceiver scanReceiver = null;
    private WifiScanListener listener;
    /**
     * Map<BSSID, lastSeenTimestamp> of the last scan. Used to compare.
     */
    private Map<String, Long> lastResults = new HashMap<>();
    private WifiManager wifiManager;
    private Handler handler;

    public WifiScanner(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Change interval between scans (at least 2 seconds).
     * Ignored while scanning is started.
     *
     * @param milliseconds millisecond interval between scans
     */
    public void setScanInterval(int milliseconds) {
        if (started) {
            return;
        }
        // Clamped to at least 2000 ms, so 500 becomes 2000. Changes are ignored once started.
        this.scanIntervalMs = Math.max(milliseconds, 2 * 1000);
    }

    /**
     * Start scanning.
     */
    public void startScan(Looper looper) {
        synchronized (lock) {
            if (started) {
                return;
            }
            started = true;
            // Clearing the previous map makes the first non-empty scan count as changed. An empty
            // first scan counts as unchanged.
            lastResults.clear();
            handler = new Handler(looper);
            // register
            scanReceiver = new ScanReceiver();
            // The timer starts before the receiver is registered, and in MODE_ACTIVE no timer
            // runs.
            scanReceiver.startTimer();
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Set scan mode.
     * No effect after scanning started.
     * By default, being {@link #MODE_DEFAULT} mode.
     *
     * @param mode {@link #MODE_SINGLE} / {@link #MODE_PERIODIC} / {@link #MODE_ACTIVE}
     */
    public void setScanMode(int mode) {
        if (started) {
            return;
        }
        this.scanMode = mode;
    }

    /**
     * Whether to report all scans.
     * Not only distinct ones. {@link #DEFAULT_REPORT_ALL}.
     * No effect after scanning started.
     *
     * @param enabled flag
     */
    public void setReportAll(boolean enabled) {
        if (started) {
            return;
        }
        this.reportAll = enabled;
    }

    @SuppressLint("MissingPermission")
    public boolean isScanThrottled() {
        // API 30+ asks WifiManager. API 29 reads the global setting and counts a missing setting
        // as throttled. API 28 is always throttled, and older versions are not.
        boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        if (ok) {
            return wifiManager.isScanThrottleEnabled();
        }
        ok = (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q);
        if (ok) {
            try {
                int flag = Settings.Global.getInt(context.getContentResolver(), "wifi_scan_throttle_enabled");
                return flag != 0;
            } catch (Exception ignore) {
                return true;
            }
        }
        ok = (Build.VERSION.SDK_INT == Build.VERSION_CODES.P);
        if (ok) {
            return true;
        }
        return false;
    }

    /**
     * Request a scan. Works only when started in {@link #MODE_ACTIVE}.
     */
    public void requestScan() {
        if (!started) {
            return;
        }
        // Explicit requests are honoured only in MODE_ACTIVE; timer modes ignore them.
        if (scanMode == MODE_ACTIVE) {
            wifiManager.startScan();
        }
    }

    /**
     * Stop scanning. Unregister receiver.
     */
    public void stopScan() {
        synchronized (lock) {
            if (!started) {
                return;
            }
            started = false;
            // Stopping first cancels the timer and marks the receiver stopped, so already-queued
            // posts do nothing.
            scanReceiver.stop();
            context.unregisterReceiver(scanReceiver);
        }
    }

    public int getScanInterval() {
        return scanIntervalMs;
    }

    public void setListener(WifiScanListener listener) {
        this.listener = listener;
    }

    public void setToggleWifi(boolean enabled) {
        this.toggleWifi = enabled;
    }

    public int getScanMode() {
        return this.scanMode;
    }

    public boolean isToggleWifi() {
        return this.toggleWifi;
    }

    public boolean isReportAll() {
        return this.reportAll;
    }

    /**
     * @see #startScan(Looper)
     */
    public void start() {
        startScan(Looper.getMainLooper());
    }

    /**
     * Receiver of Wi-Fi scan results.
     */
    private class ScanReceiver extends BroadcastReceiver {

        private boolean stopped = false;
        /**
         * Current timer.
         */
        private ScanTimer scanTimer;
        private long lastScanTime;
        /**
         * Minimal time since the last scan before the timer is rescheduled.
         */
        private int minScanDelayMs = Math.round(scanIntervalMs / 3);

        private void setWifiEnabled(boolean enable) {
            boolean active = wifiManager.isWifiEnabled();
            if (active != enable) {
                wifiManager.setWifiEnabled(enable);
            }
        }

        /**
         * Handles scan results; only changed results are reported unless report-all is set.
         */
        private void onScanResults(List<ScanResult> list, long envelopeTime) {
            // Drops results posted before stopScan but run after it.
            if (stopped) {
                return;
            }
            // compare to previous scan results
            boolean changed = false;
            // Duplicate BSSIDs collapse to the last entry, so the comparison is per access point.
            Map<String, Long> curMap = new HashMap<>();
            for (ScanResult res : list) {
                curMap.put(res.BSSID, res.timestamp);
            }
            // Changed if the count differs, any BSSID is new, or any per-BSSID timestamp moved.
            if (curMap.size() != lastResults.size()) {
                changed = true;
            } else {
                for (Map.Entry<String, Long> entry : curMap.entrySet()) {
                    String bssid = entry.getKey();
                    long ts = entry.getValue();
                    if (!lastResults.containsKey(bssid) || ts != lastResults.get(bssid)) {
                        changed = true;
                        break;
                    }
                }
            }
            // Updated even when no listener is set, so the next comparison is always against the
            // latest scan.
            lastResults = curMap;
            if (changed) {
                if (scanMode == MODE_PERIODIC) { // only for periodic scanning
                    // used to set minimum delay to next scan
                    long lastScan = scanTimer.getLastScanTime();
                    if (lastScan != -1) {
                        lastScanTime = lastScan;
                    }
                    long deltaMs = envelopeTime - lastScanTime;
                    // Restarting without an immediate scan puts the next scan one full interval
                    // after these results. It is skipped if a scan was requested less than
                    // minScanDelayMs ago.
                    if (deltaMs >= minScanDelayMs) {
                        // reschedule immediately
                        scanTimer.cancel();
                        scanTimer = new ScanTimer();
                        scanTimer.start(false);
                    }
                }
            }
            if (listener == null) {
                return;
            }
            // Runs only for an unchanged, non-empty scan. Wi-Fi is flipped and restored after 300
            // ms; setWifiEnabled() acts only if the state still differs.
            if (toggleWifi && !changed && lastResults.size() != 0) {
                // toggle Wi-Fi and restore it after 300 ms
                boolean current = wifiManager.isWifiEnabled();
                wifiManager.setWifiEnabled(!current);
                handler.postDelayed(() -> setWifiEnabled(current), 300);
            }
            if (changed || reportAll) {
                // give the results to client
                listener.onWifiScan(new WifiScanBatch(envelopeTime, list));
            }
        }

        private void startTimer() {
            if (stopped) {
                return;
            }
            if (scanMode == MODE_ACTIVE) {
                return;
            }
            scanTimer = new ScanTimer();
            lastScanTime = SystemClock.elapsedRealtime();
            scanTimer.start(true);
        }

        private void stop() {
            stopped = true;
            if (scanTimer != null) {
                scanTimer.cancel();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Time and results are captured on the broadcast thread. Processing is posted so
            // receiver and timer state are touched only on the handler's looper.
            long now = SystemClock.elapsedRealtime();
            List<ScanResult> list = wifiManager.getScanResults();
            // process on the handler's looper
            handler.post(() -> onScanResults(list, now));
        }
    }

    /**
     * Periodic scan timer. Not reusable once cancelled.
     */
    private class ScanTimer implements Runnable {

        private boolean cancelled = false;
        /**
         * Last Wi-Fi scan time. -1 if was not scanned yet.
         */
        private long lastScanTime = -1;

        /**
         * Start timer.
         *
         * @param first whether to scan immediately
         */
        private void start(boolean first) {
            if (cancelled) {
                return;
            }
            if (first) {
                lastScanTime = SystemClock.elapsedRealtime();
                wifiManager.startScan();
            }
            // The first run comes one interval after start, whether or not a scan was made now.
            handler.postDelayed(this, scanIntervalMs);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            lastScanTime = SystemClock.elapsedRealtime();
            wifiManager.startScan();
            // reschedule
            handler.postDelayed(this, scanIntervalMs);
        }

        /**
         * @return last scan time or -1 if not yet scanned.
         */
        private long getLastScanTime() {
            return lastScanTime;
        }

        private void cancel() {
            // Only sets a flag: the queued run still fires once, then returns without scanning or
            // rescheduling.
            cancelled = true;
        }
    }
}
