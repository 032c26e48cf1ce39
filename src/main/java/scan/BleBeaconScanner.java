/*
 * Turns BLE advertisements that carry Apple manufacturer data in the iBeacon layout into BleBeacon
 * objects and posts them to a listener on a chosen looper. startScan sets the scanning flag,
 * creates the Handler and starts the permission checker. The checker's listener starts the LE scan
 * and registers the Bluetooth state monitor once permissions are present. The monitor's listener
 * then starts or stops the LE scan as the adapter turns on or off. Two flags under one lock,
 * scanning for the session and bleScanning for the running LE scan, keep each from being started
 * or stopped twice; stopScan stops the LE scan, the checker and the monitor.
 */
package scan;

import android.annotation.SuppressLint;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scanner for BLE beacon (iBeacon frame).
 */
public class BleBeaconScanner {

    /**
     * Log tag.
     */
    private static final String TAG = "BLEBcnScn";
    /**
     * Apple Company Identifier (LE)
     */
    private static final int MANUFACTURER_ID = 0x004C;
    /**
     * Bytes needed after the company ID: two leading bytes, a 16-byte UUID at offsets 2..17, major
     * at 18..19, minor at 20..21 and one final byte at 22; shorter payloads are dropped.
     */
    private static final int IBEACON_DATA_LENGTH = 23;

    private Context context;
    /**
     * Guards only the check-and-set of scanning and bleScanning; the Android calls after each
     * check run outside it.
     */
    private final Object lock = new Object();
    private boolean scanning = false;
    private Handler handler;
    private BleBeaconListener listener;
    // BLE

    private boolean bleScanning = false;
    /**
     * Scanner that startScan was called on, kept so stopBleScanner stops the same instance with
     * the same callback.
     */
    private BluetoothLeScanner leScanner;
    /**
     * Периодические проверки разрешений.
     */
    private PollingTimer permissionChecker;
    /**
     * Permission checking listener.
     */
    private final PollingTimer.PollingListener permissionListener = new PollingTimer.PollingListener() {

        @Override
        public boolean isActive() {
            // The false argument skips the background-location check, so only fine location and
            // the Bluetooth permissions decide the result.
            String missing = BluetoothUtils.checkMissingPermission(context, false);
            if (!TextUtils.isEmpty(missing)) {
                Log.d(TAG, String.format("%s. Missing permission: %s", "checkPermission", missing));
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onStateChanged(boolean active) {
            Log.d(TAG, String.format("%s. Allowed=%s", "onAllowedStatusChanged", active));
            // A grant starts the LE scan and begins watching the adapter state; a revocation stops
            // both, so Bluetooth events cannot restart a scan without permission.
            if (active) {
                startBleScanner();
                bluetoothMonitor.register();
            } else {
                stopBleScanner();
                bluetoothMonitor.unregister();
            }
        }
    };
    /**
     * Мониторинг статуса Bluetooth.
     */
    private BluetoothStateMonitor bluetoothMonitor;
    /**
     * Мониторинг статуса Bluetooth: listener.
     */
    private final BluetoothStateMonitor.BluetoothStateListener stateListener = new BluetoothStateMonitor.BluetoothStateListener() {

        @Override
        public void onBluetoothStateChanged(boolean on) {
            Log.d(TAG, String.format("%s. BluetoothIsOn=%s", "onBluetoothStateChanged", on));
            // startBleScanner re-checks the adapter state and the scanner itself, so an outdated
            // on event only leads to a skip.
            if (on) {
                startBleScanner();
            } else {
                stopBleScanner();
            }
        }
    };
    /**
     * BLE scan callback.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        private void notifyListener(BleBeacon beacon) {
            // Runs on the handler's looper; re-reading scanning here drops beacons that were
            // posted just before stopScan.
            if (listener != null && scanning) {
                listener.onBeacon(beacon);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, String.format("%s. ErrorCode=%d", "onScanFailed", errorCode));
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord record = result.getScanRecord();
            if (record == null) {
                return;
            }
            // The returned bytes exclude the two-byte company ID, which is why the UUID starts at
            // offset 2.
            byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
            if (data == null || data.length < IBEACON_DATA_LENGTH) {
                return;
            }
            String uuid = formatUuid(data, 2);
            // Big-endian: bytes 0x01 0x02 at offsets 18 and 19 give (1 << 8) + 2 = 258.
            int major = HexUtils.bytesToInt(data, 18, 2, true);
            int minor = HexUtils.bytesToInt(data, 20, 2, true);
            final BleBeacon beacon = new BleBeacon(uuid, major, minor, result);
            // Deliver on the handler's looper.
            handler.post(() -> notifyListener(beacon));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Only the per-advertisement onScanResult path produces beacons; batched deliveries
            // are not parsed.
            super.onBatchScanResults(results);
        }
    };

    public BleBeaconScanner(Context context) {
        this.context = context.getApplicationContext();
        // Checker interval of 5000 ms; its listener is what drives startBleScanner and the monitor
        // registration.
        this.permissionChecker = new PollingTimer(5000L);
        this.permissionChecker.setListener(permissionListener);
        this.bluetoothMonitor = new BluetoothStateMonitor(context);
        this.bluetoothMonitor.setListener(stateListener);
    }

    /**
     * Takes 16 bytes from offset and prints them as 8-4-4-4-12 hex groups, e.g. bytes 0x00..0x0F
     * give 00010203-0405-0607-0809-0A0B0C0D0E0F.
     */
    private String formatUuid(byte[] data, int offset) {
        return String.format("%s-%s-%s-%s-%s",
                // 8-4-4-4-12
                HexUtils.bytesToHex(data, offset, 4),
                HexUtils.bytesToHex(data, offset + 4, 2),
                HexUtils.bytesToHex(data, offset + 6, 2),
                HexUtils.bytesToHex(data, offset + 8, 2),
                HexUtils.bytesToHex(data, offset + 10, 6)
        );
    }

    private List<ScanFilter> createScanFilters() {
        List<ScanFilter> list = new ArrayList<>();
        // Data and mask are both zero-filled, and a zero mask bit leaves that data bit uncompared,
        // so the filter selects by manufacturer ID and onScanResult does the length check.
        byte[] data = new byte[IBEACON_DATA_LENGTH];
        byte[] mask = new byte[data.length];
        Arrays.fill(data, (byte) 0);
        Arrays.fill(mask, (byte) 0);
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(MANUFACTURER_ID, data, mask)
                .build();
        list.add(filter);
        return list;
    }

    /**
     * Check permissions and Bluetooth status (on/off), then start scanning.
     *
     * @param looper listener looper
     */
    public void startScan(Looper looper) {
        synchronized (lock) {
            // A second call while a session is active returns early without replacing the handler.
            if (scanning) {
                return;
            }
            scanning = true;
        }
        Log.d(TAG, String.format("%s", "startScan"));
        // The flag stays set even when BLE is unavailable, so isScanning reports true and a later
        // stopScan still runs its teardown.
        if (!BluetoothUtils.hasBleFeature(context)) {
            Log.d(TAG, String.format("%s. BLE feature not available", "startScan"));
            return;
        }
        // The handler must exist before the checker starts, since its listener can start the LE
        // scan whose callback posts to it.
        handler = new Handler(looper);
        permissionChecker.start();
    }

    private ScanSettings createScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        // API-23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for a callback on every matching advertisement rather than only first-match or
            // match-lost events.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        return builder.build();
    }

    @SuppressLint("MissingPermission")
    private void startBleScanner() {
        // Both preconditions are checked before the flag is taken, so a skip leaves bleScanning
        // false and a later permission or Bluetooth-on event can try again.
        if (!bluetoothMonitor.isBluetoothOn()) {
            Log.d(TAG, String.format("%s. Bluetooth off, thus skip", "startBleScanner"));
            return;
        }
        BluetoothLeScanner scanner = BluetoothUtils.getLeScanner(context);
        if (scanner == null) {
            Log.d(TAG, String.format("%s. BLE scanner unavailable, thus skip", "startBleScanner"));
            return;
        }
        synchronized (lock) {
            if (bleScanning) {
                return;
            }
            bleScanning = true;
        }
        Log.d(TAG, String.format("%s. Start", "startBleScanner"));
        leScanner = scanner;
        List<ScanFilter> filters = createScanFilters();
        ScanSettings settings = createScanSettings();
        try {
            scanner.startScan(filters, settings, scanCallback);
        } catch (Exception e) {
            Log.e(TAG, String.format("%s. Fail", "startBleScanner"), e);
        }
    }

    @SuppressLint("MissingPermission")
    private void stopBleScanner() {
        synchronized (lock) {
            if (!bleScanning) {
                return;
            }
            bleScanning = false;
        }
        Log.d(TAG, String.format("%s. Stop", "stopBleScanner"));
        try {
            // Any exception is logged, not rethrown, so the rest of stopScan's teardown still
            // runs.
            leScanner.stopScan(scanCallback);
        } catch (Exception e) {
            Log.e(TAG, String.format("%s. Fail", "stopBleScanner"), e);
        }
    }

    /**
     * Stop scanning and monitoring.
     */
    public void stopScan() {
        synchronized (lock) {
            if (!scanning) {
                return;
            }
            // Cleared before teardown so results already posted to the handler are dropped by
            // notifyListener.
            scanning = false;
        }
        Log.d(TAG, String.format("%s", "stopScan"));
        stopBleScanner();
        permissionChecker.stop();
        bluetoothMonitor.unregister();
    }

    /**
     * Set beacon listener.
     *
     * @param listener listener
     */
    public void setListener(BleBeaconListener listener) {
        this.listener = listener;
    }

    /**
     * Whether beacon detection started.
     *
     * @return flag
     */
    public boolean isScanning() {
        // Read without the lock, so a caller on another thread may see a value that is about to
        // change.
        return scanning;
    }

    /**
     * @see #startScan(Looper)
     */
    public void start() {
        // Delivers beacons on the main thread.
        startScan(Looper.getMainLooper());
    }
}
