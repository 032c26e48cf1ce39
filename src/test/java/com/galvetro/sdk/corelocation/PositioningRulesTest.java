/*
 * Unit-tests the positioning rules below the engine. BeaconPositionApprox is built on a
 * three-beacon manifest and fed synthetic BLE samples. LocationEstimator is run against hand-built
 * VenueModel fingerprints, and InterpolatingBuffer and SensorHub are run under Robolectric's
 * sensor shadow. Each test builds its own settings and model; only the beacon UUID is shared.
 */
package com.galvetro.sdk.corelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.LongSparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scan.BleBeacon;
import scan.SensorHub;
import scan.SensorSample;

/** The rules under the engine: beacon smoothing and group choice, the Wi-Fi noise floor. */
@RunWith(RobolectricTestRunner.class)
public class PositioningRulesTest {
    /**
     * Every test beacon has this UUID and major 1, so the minor alone tells them apart in the
     * manifest and in samples.
     */
    private static final String UUID = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";

    /**
     * Only the two sample-count thresholds vary between tests; smoothing 0.3 is the factor the
     * score test traces.
     */
    private static ScanSettings2 beaconSettings(int minSamples, int minSamplesSingleGroup) {
        ScanSettings2 settings = new ScanSettings2();
        settings.minRssi = -100;
        settings.windowMillis = 10000;
        settings.gapMillis = 5000;
        settings.smoothing = 0.3;
        settings.minSamples = minSamples;
        settings.minSamplesSingleGroup = minSamplesSingleGroup;
        settings.minScore = -90;
        settings.maxDistance = 5;
        return settings;
    }

    /** Beacons A and B 3 m apart form one group; C, 20 m away, forms its own. */
    private static BeaconPositionApprox approx(ScanSettings2 settings) {
        BeaconManifest manifest = new BeaconManifest();
        // The arguments are UUID, major, minor, "A", 0, longitude, then latitude: B sits 0.00003°
        // east of A and C 0.0002° east.
        for (Beacon beacon : Arrays.asList(new Beacon(UUID, 1, 1, "A", 0, 114.17000, 22.30000),
                new Beacon(UUID, 1, 2, "A", 0, 114.17003, 22.30000),
                new Beacon(UUID, 1, 3, "A", 0, 114.17020, 22.30000))) {
            // Keyed by the same beaconKey of UUID, major and minor that sample lookups use, so a
            // minor missing here matches nothing.
            manifest.beacons.put(BeaconUtils.beaconKey(beacon.uuid, beacon.major, beacon.minor), beacon);
        }
        return new BeaconPositionApprox(manifest, settings);
    }

    private static BleBeacon sample(int minor, int rssi, long millis) {
        // ScanResult's timestamp is in nanoseconds, hence millis × 1,000,000; the device and scan
        // record are left null.
        return new BleBeacon(UUID, 1, minor, new ScanResult(null, null, rssi, millis * 1000000L));
    }

    @Test
    public void beaconScoreIsTheExponentiallySmoothedRssi() {
        BeaconPositionApprox approx = approx(beaconSettings(1, 1));

        approx.addSample(sample(3, -70, 1000));
        approx.addSample(sample(3, -60, 1500));

        // The first sample gives -70, then 0.3·(-60) + 0.7·(-70) = -18 - 49 = -67.
        assertEquals(-67, approx.getEstimate().score, 1e-9);
    }

    @Test
    public void strongestQualifiedGroupIsChosen() {
        // At least 2 samples per group and 3 for a single-beacon group: A and B together have 2
        // after the first two samples, and C has 2 after the next two.
        BeaconPositionApprox approx = approx(beaconSettings(2, 3));
        approx.addSample(sample(1, -80, 1000));
        approx.addSample(sample(2, -80, 1100));
        approx.addSample(sample(3, -60, 1200));
        approx.addSample(sample(3, -60, 1300));

        // C is stronger, but a group of one beacon needs 3 samples: the group of A and B wins
        assertEquals(2, approx.getEstimate().beaconKeys.size());
        // C's third sample meets the single-group threshold, so its stronger score now wins and
        // the estimate holds only C's key.
        approx.addSample(sample(3, -60, 1400));

        assertEquals(Arrays.asList(BeaconUtils.beaconKey(UUID, 1, 3)), approx.getEstimate().beaconKeys);
    }

    @Test
    public void beaconNotInTheManifestIsIgnored() {
        BeaconPositionApprox approx = approx(beaconSettings(1, 1));

        // Minor 99 is not in the manifest, so the sample is dropped and no estimate exists.
        approx.addSample(sample(99, -50, 1000));

        assertNull(approx.getEstimate());
    }

    @Test
    public void missedFingerprintSignalsCountOnlyAboveTheNoiseFloor() {
        ScanSettings2 wifiSettings = new ScanSettings2();
        wifiSettings.scale = 1;
        wifiSettings.noiseFloorDbm = -85;
        VenueModel model = new VenueModel();
        model.scanSettings = wifiSettings;
        LocationEstimator estimator = new LocationEstimator(model);
        // The scan holds only the first access point, at -50 dBm.
        LongSparseArray<Double> scan = signals(-50, null);

        // The scan misses the second access point: at -90 dBm it is under the floor, at -70 it is not
        assertEquals(1.0, estimator.cosineSimilarity(scan, signals(-50, -90)), 1e-9);
        // The scan is the vector (50, 0) and the fingerprint (50, 30), so the cosine is 50/√(50² +
        // 30²) ≈ 0.857; with -90 under the floor the fingerprint is just (50) and the cosine is 1.
        assertEquals(50 / Math.sqrt(50 * 50 + 30 * 30), estimator.cosineSimilarity(scan, signals(-50, -70)), 1e-9);
    }

    @Test
    public void accessPointsThatShareNoSignalWithTheScanSortLastWithoutBreakingTheSort() {
        ScanSettings2 wifiSettings = new ScanSettings2();
        wifiSettings.scale = 1;
        wifiSettings.noiseFloorDbm = -85;
        wifiSettings.maxAge = 10000;
        // maxResults 1 keeps only the best match, whose score is checked below.
        wifiSettings.maxResults = 1;
        VenueModel model = new VenueModel();
        model.scanSettings = wifiSettings;
        Floor floor = new Floor();
        model.floors.add(floor);
        // Every other reference point holds only a weak signal that the scan misses, so its
        // fingerprint magnitude is zero and its score NaN
        AccessPoint[] accessPoints = new AccessPoint[32];
        for (int i = 0; i < accessPoints.length; i++) {
            accessPoints[i] = new AccessPoint();
            accessPoints[i].reading = new AccessPoint.Reading();
            // Odd entries hold (50, 40) against a scan of (0, 40): 40/√(50² + 40²) ≈ 0.625, which
            // must stay the best score despite the NaN scores of half the 32 entries.
            accessPoints[i].fingerprint = i % 2 == 0 ? signals(-90, null) : signals(-50, -60);
        }
        model.accessPoints.put(floor, accessPoints);
        // The MAC here is the same address that parseMac("020000000002") keys in signals(), so the
        // reading meets the second access point.
        List<scan.WifiScanResult> readings = Arrays.asList(new scan.WifiScanResult("02:00:00:00:00:02", 2412, -60, 1000, 1000));

        LocationResult2 result = new LocationEstimator(model).locate(new scan.WifiScanBatch(1000, 1000, readings));

        assertEquals(40 / Math.sqrt(50 * 50 + 40 * 40), result.bestScore, 1e-9);
    }

    @Test
    public void venueWithoutFingerprintsGivesNoWifiResult() {
        VenueModel model = new VenueModel();
        model.scanSettings = new ScanSettings2();
        model.scanSettings.maxAge = 10000;
        Floor floor = new Floor();
        model.floors.add(floor);
        // A floor with an empty fingerprint array: locate must return a result with no access
        // points instead of failing.
        model.accessPoints.put(floor, new AccessPoint[0]);
        List<scan.WifiScanResult> readings = Arrays.asList(new scan.WifiScanResult("02:00:00:00:00:01", 2412, -60, 1000, 1000));

        LocationResult2 result = new LocationEstimator(model).locate(new scan.WifiScanBatch(1000, 1000, readings));

        assertEquals(0, result.accessPoints.size());
    }

    private static LongSparseArray<Double> signals(int first, Integer second) {
        LongSparseArray<Double> signals = new LongSparseArray<>();
        // Both access points are keyed by the long that parseMac gives and hold toSignal's value
        // for the dBm reading, not the dBm itself.
        signals.put(SignalUtils.parseMac("020000000001"), SignalUtils.toSignal(first));
        if (second != null) {
            signals.put(SignalUtils.parseMac("020000000002"), SignalUtils.toSignal(second));
        }
        return signals;
    }

    @Test
    public void interpolatingBufferKeepsItsSamplesWholeAndClearsItsResult() {
        // The samples are 1 at time 100 and 3 at time 200.
        InterpolatingBuffer buffer = new InterpolatingBuffer();
        buffer.addSample(100, new float[]{1f});
        buffer.addSample(200, new float[]{3f});

        // An exact match, then two targets between the same samples
        buffer.setTargetTime(100);
        assertEquals(1f, buffer.getResult()[0], 1e-6f);
        buffer.setTargetTime(150);
        buffer.setTargetTime(180);
        // Only the last target counts: 1 + (180 - 100)/(200 - 100)·(3 - 1) = 2.6, so a second
        // target between the same samples recomputes the result.
        assertEquals(2.6f, buffer.getResult()[0], 1e-6f);

        buffer.clear();
        assertNull(buffer.getResult());
    }

    @Test
    public void sensorHubDeliversMillisecondSamplesAfterARestart() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The shadow manager has no pressure sensor until one is added here, so the hub can find
        // and register one.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        SensorHub hub = new SensorHub(context);
        List<SensorSample> samples = new ArrayList<>();
        hub.setSampleListener(samples::add);
        hub.setRequestedSensors(Arrays.asList(SensorHub.SENSOR_PRESSURE));
        hub.createListeners();
        // Start, stop, start again runs the restart path; startNanos is read after the second
        // start.
        hub.startOnMainThread();
        hub.stop();
        hub.startOnMainThread();

        // The event is stamped 5 ms after the hub started; the sample must carry the same instant
        // in milliseconds, eventNanos / 1,000,000 with integer division.
        long eventNanos = hub.startNanos + 5000000L;
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE))
                .setValues(new float[]{1013f}).setTimestamp(eventNanos).build();
        shadowOf(sensorManager).sendSensorEventToListeners(event);
        // Idling the main looper runs any work posted there before the samples are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, samples.size());
        assertEquals(eventNanos / 1000000L, samples.get(0).timestampMillis);
    }
}
