/*
 * Exercises the LocationEngine of a freshly initialised SDK for each test against the stub
 * server's venue "demo". Setup allows the SDK to be reinitialised, empties the SDK's static list
 * of init listeners through reflection, and grants the location and Bluetooth permissions.
 * Positions are produced from iBeacon scan results sent to the shadow BLE scanner's callbacks,
 * from Wi-Fi scan results followed by a scan broadcast, or from the random and manual mock modes.
 * Every update lands in received, and the wait helpers advance the main looper's clock while
 * sleeping in real time so background work can finish.
 */
package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.stubserver.VenueServer;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The indoor positioning engine behind LocationEngine, against the stub server's location data. */
@RunWith(RobolectricTestRunner.class)
public class PositioningEngineTest {
    /**
     * Proximity UUID written into every advertisement that iBeacon builds.
     */
    private static final String BEACON_UUID = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A list that can be read safely while another thread adds to it.
     */
    private final List<VenueLocation> received = new CopyOnWriteArrayList<>();
    private VenueServer server;
    private String baseUrl;
    /**
     * Set by the tests that create an engine, so that tearDown can stop it.
     */
    private LocationEngine engine;

    @Before
    public void setUp() throws Exception {
        server = new VenueServer(0);
        baseUrl = server.start();
        // Each test initialises a new SDK, which needs reinitialisation to be allowed.
        SDK.setAllowReinitialization(true);
        // Maps that other test classes left open would follow the new SDK and keep its engine running.
        Field initListeners = SDK.class.getDeclaredField("initListeners");
        initListeners.setAccessible(true);
        ((List<?>) initListeners.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() {
        if (engine != null) {
            // Stops the engine right away, then idles the looper so the work the stop posted runs
            // before the next test.
            engine.stopImmediately();
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    /** Starts the engine for one consumer and waits until it runs, with its sources started. */
    /** The location engine of a new SDK on the stub server's venue. */
    private LocationEngine engineFor(SDKConfig.Builder config) {
        // Each call builds a new SDK on the stub server and returns its engine.
        return SDK.initialize(app, config.withBaseHostUrl(baseUrl).withVenueCode("demo").build()).getLocationEngine();
    }

    private void startEngine(SDKConfig.Builder config) throws InterruptedException {
        engine = engineFor(config);
        // Every update is recorded; the initialisation result is ignored because the readiness
        // loop below checks it.
        engine.addEngineStatusCallback(new LocationEngine.EngineCallback() {
            @Override
            public void onInitializationDone(boolean success) {
            }

            @Override
            public void onLocationUpdated(VenueLocation location) {
                received.add(location);
            }
        });
        // Polls for up to 600 × 50 ms, i.e. 30 s of real time.
        for (int i = 0; i < 600 && !engine.isReady(); i++) {
            Thread.sleep(50);
        }
        assertTrue(engine.isReady());
        // Runs the work that starting the sources posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for the given time until more than count locations have arrived. */
    private VenueLocation awaitLocationAfter(int count, Duration step) throws InterruptedException {
        // Up to 300 rounds of step looper time plus 20 ms of real time; e.g. a count of 0 waits
        // for the first location, and the newest one is returned.
        for (int i = 0; i < 300 && received.size() <= count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
        assertTrue(received.size() > count);
        return received.get(received.size() - 1);
    }

    /** An iBeacon advertisement: Apple's manufacturer data 02 15, UUID, major, minor, power. */
    private static ScanResult iBeacon(int major, int minor, int rssi) {
        // Nine header bytes, sixteen UUID bytes, two shorts and one power byte fill the 30 bytes
        // exactly.
        ByteBuffer ad = ByteBuffer.allocate(30);
        ad.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        // The UUID without dashes has 32 hex digits, read two at a time into 16 bytes.
        for (int i = 0; i < 32; i += 2) {
            ad.put((byte) Integer.parseInt(BEACON_UUID.replace("-", "").substring(i, i + 2), 16));
        }
        // ByteBuffer writes big-endian by default, so major 1 and minor 11 become 00 01 and 00 0B;
        // -59 is the advertised power byte.
        ad.putShort((short) major).putShort((short) minor).put((byte) -59);
        // No device is attached; the timestamp is the current elapsed real time.
        return new ScanResult(null, ScanRecord.parseFromBytes(ad.array()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void beaconInRangeGivesItsPlaceAndLevel() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With BLE declared and the adapter on, the engine can register scan callbacks.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        startEngine(new SDKConfig.Builder().withBleForLocationEngineEnabled(true));

        // Three readings 300 ms apart, each delivered to every callback the engine registered.
        for (int i = 0; i < 3; i++) {
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(1, iBeacon(1, 11, -65));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        VenueLocation location = awaitLocationAfter(0, Duration.ofMillis(10));

        // Beacon major 1, minor 11 is expected at this point, on level 1 of zone A.
        assertEquals(114.17005, location.longitude, 1e-9);
        assertEquals(22.30003, location.latitude, 1e-9);
        assertEquals(1, location.level);
        assertEquals("A", location.zone);
    }

    @Test
    public void wifiScanMatchingAFingerprintGivesItsReferencePoint() throws Exception {
        // Default config, with BLE not enabled, so the Wi-Fi scan below is the source.
        startEngine(new SDKConfig.Builder());

        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                wifi("02:00:00:00:00:01", -58), wifi("02:00:00:00:00:02", -70),
                wifi("02:00:00:00:00:03", -50), wifi("02:00:00:00:00:04", -84)));
        // The broadcast tells receivers that the shadow manager's scan results are ready.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        VenueLocation location = awaitLocationAfter(0, Duration.ofMillis(10));

        // The four readings should match the fingerprint of the reference point at this coordinate
        // on level 0.
        assertEquals(114.16995, location.longitude, 1e-9);
        assertEquals(22.29997, location.latitude, 1e-9);
        assertEquals(0, location.level);
    }

    private static android.net.wifi.ScanResult wifi(String bssid, int level) {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.BSSID = bssid;
        result.SSID = "Demo Mall";
        result.level = level;
        result.frequency = 2412;
        // ScanResult.timestamp counts microseconds since boot, so elapsed milliseconds are
        // multiplied by 1000.
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    @Test
    public void randomModeMovesTheLocationWithinTheVenue() throws Exception {
        startEngine(new SDKConfig.Builder().withMockLocationMode(SDKConfig.MockLocationMode.Random));

        VenueLocation first = awaitLocationAfter(0, Duration.ofMillis(500));
        // Needs more than size + 2 updates, i.e. at least three new ones; e.g. with one received,
        // it waits for the fourth.
        VenueLocation later = awaitLocationAfter(received.size() + 2, Duration.ofMillis(500));

        assertNotEquals(first.longitude + "," + first.latitude, later.longitude + "," + later.latitude);
        for (VenueLocation location : Arrays.asList(first, later)) {
            // Both positions must stay inside the venue's bounding box and in zone "A".
            assertTrue(location.longitude >= 114.1698 && location.longitude <= 114.1702);
            assertTrue(location.latitude >= 22.29985 && location.latitude <= 22.30015);
            assertEquals("A", location.zone);
        }
        assertEquals(first.level, later.level);
    }

    @Test
    public void availabilityListenerAloneStartsTheEngine() throws Exception {
        // No startEngine call: only the availability listener makes the engine run.
        engine = engineFor(new SDKConfig.Builder().withMockLocationMode(SDKConfig.MockLocationMode.Random));

        engine.listenWhenLocationAvailable(received::add);

        awaitAvailable(received);
    }

    /** Lets the main looper run until the availability listener that adds to heard has fired once. */
    private static void awaitAvailable(List<VenueLocation> heard) throws InterruptedException {
        // idle runs only the tasks already due, without moving the clock; up to 30 s of real time.
        for (int i = 0; i < 600 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The listener must fire exactly once, not once per update.
        assertEquals(1, heard.size());
    }

    @Test
    public void availabilityListenerHearsTheNextLocationAfterTheLastWentStale() throws Exception {
        engine = engineFor(new SDKConfig.Builder().withMockLocationMode(SDKConfig.MockLocationMode.Random));
        engine.listenWhenLocationAvailable(received::add);
        awaitAvailable(received);

        // The delayed stop parks the engine, and a minute later its location is too old to use
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // Expects no last known location once the old one has gone stale.
        assertNull(engine.getLastKnownLocation());
        List<VenueLocation> later = new CopyOnWriteArrayList<>();
        engine.listenWhenLocationAvailable(later::add);

        // A listener added after the stale period must still hear the next fresh location.
        awaitAvailable(later);
    }

    @Test
    public void availabilityListenerInManualModeSchedulesNoStop() throws Exception {
        engine = engineFor(new SDKConfig.Builder().withMockLocationMode(SDKConfig.MockLocationMode.Manual));
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Errors that RxJava cannot deliver go to this global handler, so any error from a
        // scheduled stop would be collected here.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            engine.listenWhenLocationAvailable(received::add);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        } finally {
            // Restores the default handler so later tests are unaffected.
            RxJavaPlugins.setErrorHandler(null);
        }

        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void blueDotOnTheMapFollowsTheEngine() throws Exception {
        startEngine(new SDKConfig.Builder().withMockLocationMode(SDKConfig.MockLocationMode.Random));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The default location engine stays enabled here, so the map follows the running engine.
        CustomMapFragment fragment = new CustomMapFragment();
        boolean[] ready = new boolean[1];
        fragment.setOnMapInitializationDoneListener(new CustomMapFragment.OnMapInitializationDoneListener() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess() {
                ready[0] = true;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) fragment.getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);

        // Up to 300 rounds of 100 ms of looper time and 20 ms of real time for the map to finish
        // initialising.
        for (int i = 0; i < 300 && !ready[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(ready[0]);

        for (int step = 0; step < 2; step++) {
            // Waits for at least two new updates, then idles so the map processes the latest one.
            VenueLocation location = awaitLocationAfter(received.size() + 1, Duration.ofMillis(500));
            shadowOf(Looper.getMainLooper()).idle();
            // The location component's last location is the blue dot, and it must match the
            // engine's newest position in each of the two rounds.
            android.location.Location dot = map[0].getLocationComponent().getLastKnownLocation();
            assertEquals(location.latitude, dot.getLatitude(), 1e-9);
            assertEquals(location.longitude, dot.getLongitude(), 1e-9);
        }
    }
}
