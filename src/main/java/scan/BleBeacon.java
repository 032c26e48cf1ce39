package scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

/**
 * Beacon detection.
 */
public class BleBeacon {

    /**
     * Beacon "UUID" field (hex string).
     */
    public final String uuid;

    /**
     * Beacon "major" field.
     */
    public final int major;

    /**
     * Beacon "minor" field.
     */
    public final int minor;

    /**
     * Observed signal power level (dBm).
     */
    public final int rssi;

    /**
     * Bluetooth address. Can be empty.
     */
    public final String address;

    /**
     * Observation timestamp (elapsed real time), ms.
     */
    public final long timestampMillis;

    /**
     * Observation timestamp (Unix time), ms.
     */
    public final long wallTimeMillis;

    /**
     * The UUID is stored upper-cased, so beacons compare equal regardless of the input case.
     */
    public BleBeacon(String uuid, int major, int minor, ScanResult result) {
        this.uuid = uuid.toUpperCase();
        this.major = major;
        this.minor = minor;
        this.rssi = result.getRssi();
        BluetoothDevice device = result.getDevice();
        // Address is "" rather than null when the result carries no device.
        this.address = device != null ? device.getAddress() : "";
        // Scan timestamps are nanoseconds of elapsed real time since boot, so dividing by 10^6
        // gives ms on the same clock as SystemClock.elapsedRealtime().
        this.timestampMillis = result.getTimestampNanos() / 1000000L;
        long currentTimeMillis = System.currentTimeMillis();
        // Shifts the boot-relative time onto the wall clock. For example, seen at 99000 ms,
        // elapsed now 100000 ms and wall time W gives W - 1000.
        this.wallTimeMillis = timestampMillis - SystemClock.elapsedRealtime() + currentTimeMillis;
    }
}
