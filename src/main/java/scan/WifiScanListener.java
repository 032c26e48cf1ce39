package scan;

/**
 * Receives batches on the scanner's looper; only changed scans unless report-all is set.
 */
public interface WifiScanListener {

    /**
     * Wi-Fi scan listener.
     *
     * @param batch scanned access points
     */
    void onWifiScan(WifiScanBatch batch);
}
