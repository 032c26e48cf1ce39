/*
 * Robolectric tests that drive CustomMapFragment's AR guidance against a local VenueServer. setUp
 * installs a global Rx error handler, starts the server, grants CAMERA, registers shadow
 * rotation-vector and pressure sensors, and blocks until the venue sync finishes. Each test then
 * shows the map, injects positions, starts a route, opens AR and advances the main looper's clock
 * while pushing sensor events. It checks the map's GeoJSON waypoint features, view visibility, the
 * scene's rendered nodes and the looper's queued polls. tearDown stops the server and fails the
 * test if any Rx error was collected in rxErrors along the way.
 */
package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.stubserver.VenueServer;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.NodeParent;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The AR button, the AR view's guidance along a two-level route (G01 on the ground floor to L101 on
 * level 1, by the escalator n7 to n17) and the barometer, on the ARCore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArNavigationTest {

    /**
     * Starting pressure in hPa; the climbs below ramp linearly from here to UPSTAIRS_HPA, a 0.5
     * hPa drop.
     */
    private static final float SEA_LEVEL_HPA = 1013.25f;
    // About 4 m higher than SEA_LEVEL_HPA.
    private static final float UPSTAIRS_HPA = 1012.75f;

    /**
     * Started fresh in each setUp and stopped in tearDown, so no venue state carries over between
     * tests.
     */
    private VenueServer server;
    private Application application;
    /**
     * Shadow of the application's SensorManager, used to register sensors, push events straight to
     * listeners and count registrations.
     */
    private ShadowSensorManager sensors;
    private Sensor rotation;
    private Sensor pressure;
    // Errors an Rx subscriber left unhandled (on a device they end the app).
    private final List<Throwable> rxErrors = new CopyOnWriteArrayList<>();

    /**
     * Order matters: the Rx handler goes in first so errors from the sync itself are caught, and
     * the sync must end before any test shows the map.
     */
    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        server = new VenueServer(0);
        String baseUrl = server.start();
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        sensors = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        // Robolectric's SensorManager starts with no sensors, so both are created and added here
        // for the app code to find.
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(rotation);
        sensors.addSensor(pressure);

        // Blocks until the sync ends; any result other than "finished" fails every test here in
        // setUp.
        assertEquals("finished", VenueSync.awaitSync(VenueSync.start(VenueSync.config(baseUrl).build())));
    }

    @After
    public void tearDown() {
        // The handler is reset before asserting, so a failing assertion cannot leave it installed
        // for later tests; the list's toString becomes the failure message.
        server.stop();
        RxJavaPlugins.reset();
        assertTrue(rxErrors.toString(), rxErrors.isEmpty());
    }

    /** Runs the main looper, letting background work post back, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of idle plus a 50 ms real sleep, about 10 s in total. The sleep lets
        // network replies on other threads post back before the next idle. If the condition still
        // fails, the final assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Advances the main looper's clock; the AR view polls every 300 ms of it. */
    private static void runFor(int millis) throws InterruptedException {
        // Advances in 100 ms steps with a short real sleep between them for background threads.
        // runFor(600) takes 6 steps and spans two 300 ms polls. A value that is not a multiple of
        // 100 rounds up: runFor(250) runs 3 steps, 300 ms.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Shows the map in an activity, with locations injected by the test, and waits for the venue. */
    private CustomMapFragment showMap() throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomMapFragment map = new CustomMapFragment();
        // Turned off before the fragment is attached; the tests place the user through
        // injectLocation instead.
        map.setDefaultLocationEngineEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        // commitNow attaches the fragment synchronously, so getView() is usable as soon as this
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        // A one-element array, because the anonymous listener cannot assign a local variable but
        // can write into the array.
        boolean[] ready = new boolean[1];
        map.setOnMapInitializationDoneListener(new CustomMapFragment.OnMapInitializationDoneListener() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onSuccess() {
                ready[0] = true;
            }
        });
        waitFor(() -> ready[0]);
        return map;
    }

    private static void moveTo(CustomMapFragment map, double latitude, double longitude, int level) {
        // The idle runs whatever handling the injection posted to the main looper before the
        // caller looks at the result.
        map.injectLocation(new VenueLocation(latitude, longitude, level, "A"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From shop G01 (node n1) on the ground floor to L101 on level 1. */
    private static void startRoute(CustomMapFragment map) throws InterruptedException {
        moveTo(map, 22.30003, 114.16985, 0);
        map.navigateFromCurrentLocation("L101", null);
        // The route comes back from the server asynchronously; the ongoing-navigation info turning
        // non-null marks it as started.
        waitFor(() -> map.getOngoingNavigationFromCurrentLocationInfo() != null);
    }

    /** Opens the AR view on the route, holds the phone upright and waits for its first guidance. */
    private CustomMapFragment openArOnRoute() throws Exception {
        // Set before the map is shown, so the fragment finds AR available and offers the button.
        ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        CustomMapFragment map = showMap();
        startRoute(map);
        map.getView().findViewById(R.id.btnOpenAr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Upright: turned 90 degrees about the device's x axis.
        float half = (float) Math.sin(Math.PI / 4);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{half, 0f, 0f, half}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), rotation);
        // 1 s to the first poll and 2.5 s of compass calibration prompt; then the path is fetched.
        runFor(4000);
        // runFor only advances the clock, and the path fetch finishes on another thread, so
        // waitFor polls until waypoints appear on the map.
        waitFor(() -> !arParametersOnMap(map).isEmpty());
        return map;
    }

    /** The map's loaded style. */
    private static Style style(CustomMapFragment map) {
        // getMapAsync answers through a callback; the idle runs it, and the array carries the
        // style out of the lambda.
        Style[] style = new Style[1];
        ((MapView) map.getView().findViewById(R.id.mapView)).getMapAsync(m -> style[0] = m.getStyle());
        shadowOf(Looper.getMainLooper()).idle();
        return style[0];
    }

    /** The AR waypoints drawn on the map. */
    private static List<Feature> arParametersOnMap(CustomMapFragment map) {
        // A null filter returns every feature in the source, on every level, whatever the layer
        // currently shows.
        return style(map).<GeoJsonSource>getSourceAs("ar-alarm-visualization-source").querySourceFeatures(null);
    }

    /** The waypoint the AR view currently guides to, as flagged on the map. */
    private static Feature nearestAlarm(CustomMapFragment map) {
        // Only "alarm" features whose isNearest flag exists and is true match; returns null when
        // none does.
        for (Feature feature : arParametersOnMap(map)) {
            if ("alarm".equals(feature.getStringProperty("type")) && feature.hasProperty("isNearest")
                    && feature.getBooleanProperty("isNearest")) {
                return feature;
            }
        }
        return null;
    }

    /**
     * Depth-first count of nodes that have a renderable; nodes without one still have their
     * children searched. A rendered parent with two rendered children counts 3.
     */
    private static int renderedNodes(NodeParent parent) {
        int count = 0;
        for (Node node : parent.getChildren()) {
            count += (node.getRenderable() != null ? 1 : 0) + renderedNodes(node);
        }
        return count;
    }

    private static int arrowsAndLabels(CustomMapFragment map) {
        return renderedNodes(((ArSceneView) map.getView().findViewById(R.id.arsceneview)).getScene());
    }

    private static View view(CustomMapFragment map, int id) {
        return map.getView().findViewById(id);
    }

    /** The AR view's guidance polls waiting on the main looper. */
    private static int pendingPolls() {
        // Counts occurrences of "GuidancePoller" in the dump of the main message queue. split with
        // limit -1 keeps trailing empty parts, so two mentions give 3 parts and a count of 2, even
        // when the text ends with the word.
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        return queue.toString().split("GuidancePoller", -1).length - 1;
    }

    private void sendPressure(float hPa) {
        // Timestamps come from SystemClock, which follows the looper clock that idleFor advances,
        // so the readings are spaced like real time.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                .setValues(new float[]{hPa}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), pressure);
    }

    @Test
    public void mapShowsTheArButtonWhenArIsAvailable() throws Exception {
        ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);

        CustomMapFragment map = showMap();
        startRoute(map);

        // The availability check and the button must agree.
        assertTrue(ArAvailability.isAvailable(application));
        assertTrue(view(map, R.id.btnOpenAr).isShown());
    }

    @Test
    public void mapHidesTheArButtonWhenArIsUnavailable() throws Exception {
        ArCoreApk.setAvailability(ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE);

        CustomMapFragment map = showMap();
        startRoute(map);

        assertFalse(ArAvailability.isAvailable(application));
        // GONE rather than INVISIBLE, so the button takes no space on the band.
        assertEquals(View.GONE, view(map, R.id.btnOpenAr).getVisibility());
    }

    @Test
    public void arDuringARouteShowsTheLevelChangeAtTheEscalator() throws Exception {
        CustomMapFragment map = openArOnRoute();

        // Instructions on both levels; the ground floor's end at the escalator changes level.
        Set<Double> levels = new HashSet<>();
        Set<String> instructions = new HashSet<>();
        for (Feature feature : arParametersOnMap(map)) {
            levels.add(feature.getNumberProperty("level").doubleValue());
            instructions.add(feature.getStringProperty("instruction"));
        }
        // Exactly two distinct levels, the ground floor and level 1, take part in the route.
        assertEquals(2, levels.size());
        assertTrue(instructions.contains("ChangeLevel"));
        // The map shows the ground floor, and its waypoint layer only the ground floor's waypoints.
        List<Feature> shown = style(map).<GeoJsonSource>getSourceAs("ar-alarm-visualization-source")
                .querySourceFeatures(style(map).<CircleLayer>getLayerAs("ar-alarm-position-layer").getFilter());
        assertFalse(shown.isEmpty());
        for (Feature feature : shown) {
            assertEquals(0.0, feature.getNumberProperty("level").doubleValue(), 0.0);
        }
        assertTrue(((TextView) view(map, R.id.txtNavigationTxtDestinationNameBottomBand)).getText().toString()
                .startsWith("Lantern Toys"));
        // At the start the nearest waypoint says go straight on, arrows and labels are rendered
        // and no level-change prompt shows.
        assertEquals("Forward", nearestAlarm(map).getStringProperty("instruction"));
        assertTrue(arrowsAndLabels(map) > 0);
        assertEquals(View.GONE, view(map, R.id.layoutAnnounceChangeLevel).getVisibility());

        // The corner 3 m before the escalator (node n7).
        moveTo(map, 22.3, 114.17003, 0);
        // Two 300 ms polls, so the AR view picks up the new position.
        runFor(600);

        assertEquals(View.VISIBLE, view(map, R.id.layoutAnnounceChangeLevel).getVisibility());
        assertTrue(((TextView) view(map, R.id.txtArChangeLevelInstruction)).getText().toString()
                .startsWith("Go up to Level 1"));
        assertEquals("ChangeLevel", nearestAlarm(map).getStringProperty("instruction"));
        // While the level change is announced, no arrow or label has a renderable.
        assertEquals(0, arrowsAndLabels(map));
    }

    @Test
    public void guidanceGoesOnUpstairsOnceTheAltitudeIsStable() throws Exception {
        CustomMapFragment map = openArOnRoute();
        moveTo(map, 22.3, 114.17003, 0);
        runFor(600);

        // Off the escalator (node n17) while the pressure still falls.
        moveTo(map, 22.29997, 114.17007, 1);
        // 50 steps of 100 ms, 5 s in all. The pressure falls linearly for the first 20 steps (i =
        // 10 gives 1013.00 hPa), then holds at UPSTAIRS_HPA for the last 3 s, which is still too
        // short to settle.
        for (int i = 0; i < 50; i++) {
            sendPressure(SEA_LEVEL_HPA - (SEA_LEVEL_HPA - UPSTAIRS_HPA) * Math.min(i, 20) / 20f);
            runFor(100);
        }
        // Each check injects a slightly different position, a fraction of a metre from the last,
        // then waits two polls.
        moveTo(map, 22.299974, 114.17007, 1);
        runFor(600);
        assertEquals(View.VISIBLE, view(map, R.id.layoutAnnounceChangeLevel).getVisibility());

        // Ten seconds at the same altitude.
        for (int i = 0; i < 100; i++) {
            // 100 steps of 100 ms hold the pressure constant for 10 s.
            sendPressure(UPSTAIRS_HPA);
            runFor(100);
        }
        moveTo(map, 22.2999745, 114.17007, 1);
        runFor(600);

        assertEquals(View.GONE, view(map, R.id.layoutAnnounceChangeLevel).getVisibility());
        // Guidance has moved on to a waypoint on level 1 and arrows are drawn again.
        assertEquals(1.0, nearestAlarm(map).getNumberProperty("level").doubleValue(), 0.0);
        assertTrue(arrowsAndLabels(map) > 0);
    }

    @Test
    public void pauseAndResumeBeforeTheNextPollLeaveOnePollerAndOneBarometer() throws Exception {
        CustomMapFragment map = openArOnRoute();
        FragmentManager fragments = map.getChildFragmentManager();
        // The AR view's fragment is a child fragment in framelayout_ar.
        Fragment ar = fragments.findFragmentById(R.id.framelayout_ar);

        // Capping at STARTED pauses the fragment and raising the cap to RESUMED resumes it, both
        // before the next scheduled poll fires.
        fragments.beginTransaction().setMaxLifecycle(ar, Lifecycle.State.STARTED).commitNow();
        fragments.beginTransaction().setMaxLifecycle(ar, Lifecycle.State.RESUMED).commitNow();
        // The new poller's first run fetches the path again.
        runFor(2000);
        waitFor(() -> pendingPolls() == 1);
        // Three more poll periods; the count must stay at one, so no second chain of polls
        // survives the pause.
        runFor(900);

        assertEquals(1, pendingPolls());
        // Exactly one listener is registered for the pressure sensor; a barometer left registered
        // from before the pause would make it 2.
        assertEquals(1, sensors.getListeners().stream().filter(l -> sensors.hasListener(l, pressure)).count());
    }

    @Test
    public void configurationTakesWholeNumbers() {
        // An Integer and a Long in the map must both come out as doubles.
        ArNavigationConfiguration configuration = ArNavigationConfiguration.createFromMapObject(
                Map.of("sparsity_dist_meter", 3, "reach_destination_threshold_meter", 5L));

        assertEquals(3.0, configuration.sparsityDistanceMeter, 0.0);
        assertEquals(5.0, configuration.reachDestinationThresholdMeter, 0.0);
    }

    @Test
    public void closingArGivesTheMapBack() throws Exception {
        CustomMapFragment map = openArOnRoute();

        view(map, R.id.btnCloseAr).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Closing removes the scene view from the layout, shows the AR button again and empties
        // the waypoint source.
        assertNull(view(map, R.id.arsceneview));
        assertTrue(view(map, R.id.btnOpenAr).isShown());
        assertTrue(arParametersOnMap(map).isEmpty());
    }

    @Test
    public void barometerIsStableOnlyAfterTheAltitudeSettles() {
        BarometerSensor barometer = new BarometerSensor(application);
        // With no readings yet, the barometer reports stable.
        assertTrue(barometer.isStable());
        barometer.start();

        // Riding up: the pressure falls by 0.5 hPa within two seconds.
        for (int i = 0; i <= 40; i++) {
            // 41 readings 50 ms apart span about 2 s; the pressure reaches UPSTAIRS_HPA at i = 20,
            // halfway through.
            sendPressure(SEA_LEVEL_HPA - (SEA_LEVEL_HPA - UPSTAIRS_HPA) * Math.min(i, 20) / 20f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertFalse(barometer.isStable());

        // Standing still for another 15 s lets the smoothed altitude settle.
        for (int i = 0; i < 300; i++) {
            sendPressure(UPSTAIRS_HPA);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(barometer.isStable());
        barometer.stop();
    }

    @Test
    public void sceneIsStableOnlyAfterTheCameraHeightSettles() throws Exception {
        ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        ArSceneView sceneView = new ArSceneView(application);
        Session session = new Session(application);
        // The session is set up and the view resumed before the detector starts, so the detector
        // sees camera poses from the first step on.
        sceneView.setupSession(session);
        sceneView.resume();
        SceneStabilityDetector detector = new SceneStabilityDetector(sceneView);
        assertTrue(detector.isStable());
        detector.start();

        // Riding up 4 m within two seconds.
        for (int i = 0; i <= 20; i++) {
            // Each step sets the camera pose of the session's current frame; the height grows 0.2
            // m per 100 ms, so i = 10 gives 2 m and i = 20 gives 4 m.
            session.update().getCamera().setPose(new Pose(new float[]{0f, 4f * i / 20, 0f}, new float[]{0f, 0f, 0f, 1f}));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(detector.isStable());

        // Six seconds with no new pose let the height settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(detector.isStable());
        detector.stop();
    }
}
