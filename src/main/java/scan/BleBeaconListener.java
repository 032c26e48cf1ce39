package scan;

/**
 * Receives beacons on the looper given to BleBeaconScanner.startScan, only while scanning.
 */
public interface BleBeaconListener {

    /**
     * BLE beacon listener.
     *
     * @param beacon detected beacon
     */
    void onBeacon(BleBeacon beacon);
}
