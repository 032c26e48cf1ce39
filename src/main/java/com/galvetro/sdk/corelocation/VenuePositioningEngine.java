/*
 * Combines three scanners into one stream of fixes: the constructor wires a listener to each, and
 * each listener stores its source's latest fix before deciding whether to report it. A fix is
 * current while its age is within windowMillis of its source's settings. A current beacon fix
 * holds back Wi-Fi reports, and either current fix holds back GPS. start and stop post their work
 * to the main looper, where the sources also deliver, so the stored fixes are read and written on
 * one thread.
 */
package com.galvetro.sdk.corelocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import scan.AndroidLocationProvider;
import scan.BleBeacon;
import scan.BleBeaconListener;
import scan.BleBeaconScanner;
import scan.BluetoothUtils;
import scan.LocationFix;
import scan.ScanResultListener;
import scan.WifiScanBatch;
import scan.WifiScanListener;
import scan.WifiScanner;

/**
 * Locates the device in the venue: by the nearest beacon group when BLE is enabled, else by the
 * best matching Wi-Fi fingerprint, else by GPS/network (without a level) while neither of the
 * others has a current fix. Sources deliver on the main looper, where start and stop also run.
 */
class VenuePositioningEngine implements PositioningEngine {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final VenueModel model;
    private final BeaconManifest manifest;
    private final BeaconPositionApprox beaconApprox;
    private final LocationEstimator estimator;
    // Null when BLE is not enabled
    private final BleBeaconScanner bleScanner;
    private final WifiScanner wifiScanner;
    private final AndroidLocationProvider gpsProvider;
    private PositioningListener listener;
    /**
     * Latest beacon and Wi-Fi fixes. They are kept even when not reported, so they can hold back
     * the lower sources, and stop clears them.
     */
    private VenueAwareLocation lastBeaconFix;
    private VenueAwareLocation lastWifiFix;

    private final BleBeaconListener beaconListener = new BleBeaconListener() {
        @Override
        public void onBeacon(BleBeacon beacon) {
            beaconApprox.addSample(beacon);
            BeaconPositionApprox.Candidate candidate = beaconApprox.getEstimate();
            // Without an estimate, the previous beacon fix stays in place and nothing is reported.
            if (candidate == null) {
                return;
            }
            lastBeaconFix = locationOf(candidate);
            // The fix carries the candidate's latest sample time, so an estimate built on old
            // samples is stored but not reported.
            if (isCurrent(lastBeaconFix, model.getBeaconSettings())) {
                report(lastBeaconFix);
            }
        }
    };

    private final WifiScanListener wifiListener = new WifiScanListener() {
        @Override
        public void onWifiScan(WifiScanBatch batch) {
            LocationResult2 result = estimator.locate(batch);
            if (result.accessPoints.isEmpty()) {
                return;
            }
            // The list is best first, so index 0 is the top match; its reference point's position
            // and floor become the fix.
            AccessPoint best = result.accessPoints.get(0).accessPoint;
            // The accuracy is the Wi-Fi settings' maxDistance, and the time is the scan's time,
            // not the reporting time.
            lastWifiFix = location(best.reading.latitude, best.reading.longitude, best.floor,
                    model.getScanSettings().maxDistance, result.elapsedMillis);
            // With windowMillis 5000, a beacon fix timed at 100000 still blocks Wi-Fi at 104000
            // but no longer at 106000.
            if (!isCurrent(lastBeaconFix, model.getBeaconSettings())) {
                report(lastWifiFix);
            }
        }
    };

    private final ScanResultListener gpsListener = new ScanResultListener() {
        @Override
        public void onResult(LocationFix fix) {
            if (isCurrent(lastBeaconFix, model.getBeaconSettings()) || isCurrent(lastWifiFix, model.getScanSettings())) {
                return;
            }
            // GPS fixes carry no floor, so the reported location has a null floor.
            report(location(fix.latitude, fix.longitude, null, fix.accuracy, fix.elapsedRealtimeMillis));
        }

        @Override
        public void onNamesResult(List<String> names) {
        }
    };

    VenuePositioningEngine(Context context, VenueModel model, BeaconManifest manifest, boolean bleEnabled) {
        this.context = context.getApplicationContext();
        this.model = model;
        this.manifest = manifest;
        beaconApprox = new BeaconPositionApprox(manifest, model.getBeaconSettings());
        estimator = new LocationEstimator(model);
        bleScanner = bleEnabled ? new BleBeaconScanner(context) : null;
        wifiScanner = new WifiScanner(context);
        gpsProvider = new AndroidLocationProvider(context);
        // Listeners are set once here, and start and stop only start and stop scanning, so the
        // engine can run again after stop.
        if (bleScanner != null) {
            bleScanner.setListener(beaconListener);
        }
        wifiScanner.setListener(wifiListener);
        gpsProvider.setListener(gpsListener);
    }

    @Override
    public void setPositioningListener(PositioningListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        handler.post(() -> {
            if (bleScanner != null) {
                bleScanner.start();
            }
            wifiScanner.start();
            // LocationManager refuses updates without the location permission
            if (BluetoothUtils.getMissingLocationPermission(context, false) == null) {
                gpsProvider.startOnMainThread();
            }
        });
    }

    @Override
    public void stop() {
        handler.post(() -> {
            if (bleScanner != null) {
                bleScanner.stopScan();
            }
            wifiScanner.stopScan();
            gpsProvider.stop();
            // Clearing the estimator and both fixes keeps samples and fixes from before stop out
            // of the next run.
            beaconApprox.reset();
            lastBeaconFix = null;
            lastWifiFix = null;
        });
    }

    /**
     * The middle of the candidate's beacon group, on the group's level.
     */
    private VenueAwareLocation locationOf(BeaconPositionApprox.Candidate candidate) {
        double latitude = 0;
        double longitude = 0;
        Beacon beacon = null;
        for (String key : candidate.beaconKeys) {
            beacon = manifest.findBeaconByKey(key);
            // Each beacon adds its share of the mean: beacons at latitudes 10 and 12 give 5 + 6 =
            // 11.
            latitude += beacon.latitude / candidate.beaconKeys.size();
            longitude += beacon.longitude / candidate.beaconKeys.size();
        }
        // The floor is looked up from the last beacon in the loop; if findFloor returns null, the
        // fix has no level.
        return location(latitude, longitude, model.findFloor(beacon.zoneCode, beacon.level),
                model.getBeaconSettings().maxDistance, candidate.latestTime);
    }

    private static VenueAwareLocation location(double latitude, double longitude, Floor floor, double accuracy, long elapsedMillis) {
        VenueAwareLocation location = new VenueAwareLocation();
        location.latitude = latitude;
        location.longitude = longitude;
        location.horizontalAccuracy = accuracy;
        location.elapsedTimestamp = elapsedMillis;
        // A null floor leaves location.floor null, which marks the level as unknown.
        if (floor != null) {
            location.floor = new VenueAwareLocation.Floor();
            location.floor.id = floor.id;
        }
        return location;
    }

    private static boolean isCurrent(VenueAwareLocation fix, ScanSettings2 settings) {
        return fix != null && SystemClock.elapsedRealtime() - fix.elapsedTimestamp <= settings.windowMillis;
    }

    private void report(VenueAwareLocation location) {
        // The listener is read once, so one cleared between the check and the call is never
        // invoked as null.
        PositioningListener l = listener;
        if (l != null) {
            l.onLocationUpdated(location);
        }
    }
}
