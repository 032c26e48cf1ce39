/*
 * Drives CustomMapFragment inside a Robolectric FragmentActivity against a VenueServer stub whose
 * venue data is first synced through VenueSync. Setup runs in a fixed order: start the server,
 * finish the sync, add the fragment, attach the recording listeners, wait for the initialisation
 * event, then obtain the MapboxMap. Tests then inspect Mapbox style sources and layers by id, send
 * synthetic taps through MotionEvents, inject positions, and compare the ordered events list that
 * every listener appends to. Because Robolectric's main looper is paused, each step advances its
 * clock explicitly, while background work gets real time through short sleeps.
 */
package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.stubserver.VenueServer;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The venue map (jobs 2, 3, 6, 7, 22) through CustomMapFragment in an activity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CustomMapFragmentTest {

    private VenueServer server;
    private ActivityController<FragmentActivity> activity;
    private CustomMapFragment fragment;
    private DataApi api;
    private MapView mapView;
    /**
     * Set asynchronously by the getMapAsync callback during setup; null until the main looper has
     * run that callback.
     */
    private MapboxMap map;
    /** What the fragment's listeners and callbacks reported, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * Locations passed to the map click listener, kept apart from events so that their coordinates
     * can be checked.
     */
    private final List<VenueLocation> clickedLocations = new ArrayList<>();

    @Before
    public void showMap() throws Exception {
        server = new VenueServer(0);
        // start returns the base URL that the SDK syncs from.
        String baseUrl = server.start();
        SDK sdk = VenueSync.start(VenueSync.config(baseUrl).build());
        // The sync must finish before the fragment is created, so the map is built from the stub
        // venue; "finished" is the status awaitSync reports on success.
        assertEquals("finished", VenueSync.awaitSync(sdk));
        api = sdk.getDataApi();

        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new CustomMapFragment();
        // With the default engine off, positions come only from injectLocation calls in the tests.
        fragment.setDefaultLocationEngineEnabled(false);
        fragment.setOnMapInitializationDoneListener(new CustomMapFragment.OnMapInitializationDoneListener() {
            @Override
            public void onFailed() {
                events.add("init failed");
            }

            @Override
            public void onSuccess() {
                events.add("init done");
            }
        });
        // commitNow runs the transaction synchronously, so the fragment's view exists as soon as
        // this returns.
        activity.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Also called after the view is recreated in aRecreatedViewLeavesNoNavigationBehind, so
        // the listeners are set again on the new view.
        listen();
        // Waits for either initialisation outcome; initialisationPutsTheVenueOnTheMap checks that
        // it was "init done".
        waitUntil(() -> !events.isEmpty());
        mapView = fragment.getView().findViewById(R.id.mapView);
        mapView.getMapAsync(m -> map = m);
        // Runs the main looper so the getMapAsync callback can set map before any test uses it.
        idle();
    }

    @After
    public void closeMap() {
        // Takes the activity through pause, stop and destroy before the server goes away.
        activity.pause().stop().destroy();
        server.stop();
    }

    private void listen() {
        fragment.setOnPoiClickListener(new CustomMapFragment.OnPoiClickListener() {
            @Override
            public void onPoiClick(Poi poi) {
                events.add("poi " + poi.getCode());
            }

            @Override
            public void onPoiUnclick() {
                events.add("poi unclick");
            }
        });
        fragment.setOnMapClickListener((location, poi) -> {
            clickedLocations.add(location);
            // Records "-" for a click on empty space, otherwise the code of the POI under the tap.
            events.add("map click " + (poi == null ? "-" : poi.getCode()));
            // Returning false leaves the click unconsumed; clickOnAUnitSelectsItsPoi expects the
            // fragment's own POI selection to follow, as "poi G02" after "map click G02".
            return false;
        });
        fragment.setNavigationFromCurrentLocationCallback(new CustomMapFragment.NavigationCallback() {
            @Override
            public void onStart(Object destination) {
                // The tests always navigate to Poi objects, so the destination is cast back to
                // read its code.
                events.add("nav start " + ((Poi) destination).getCode());
            }

            @Override
            public void onProgress(double distance, boolean begun, boolean arrived) {
                // Only the begun flag is recorded; the navigation test expects both "nav progress
                // false" and "nav progress true".
                events.add("nav progress " + begun);
            }

            @Override
            public void onArrive() {
                events.add("nav arrive");
            }

            @Override
            public void onFailed() {
                events.add("nav failed");
            }

            @Override
            public void onEnd() {
                events.add("nav end");
            }
        });
        fragment.setNavigationDemonstrationCallback(new CustomMapFragment.NavigationDemonstrationCallback() {
            @Override
            public void onStart(Object start, Object destination) {
                events.add("demo start " + ((Poi) start).getCode() + " " + ((Poi) destination).getCode());
            }

            @Override
            public void onFailed() {
                events.add("demo failed");
            }

            @Override
            public void onEnd() {
                events.add("demo end");
            }
        });
    }

    /** Runs the main looper, 10 ms of its clock at a time, until the condition holds (or fails after 10 s). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms of looper clock give 10 s; the real sleep lets background
        // threads, such as network and routing, make progress between rounds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checks once more, so the test fails if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Advances the looper clock by 100 ms, enough for work the fragment posts with short
        // delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Style style() {
        return map.getStyle();
    }

    private List<Feature> sourceFeatures(String sourceId) {
        // A null filter returns every feature in the source.
        return ((GeoJsonSource) style().getSource(sourceId)).querySourceFeatures(null);
    }

    /** The POI code of the unit drawn by the full layer at the location, or null. */
    private String unitShownAt(double lat, double lng) {
        // Converts the coordinate to a screen pixel and asks which features of the "full-layer"
        // layer are rendered there.
        PointF point = map.getProjection().toScreenLocation(new LatLng(lat, lng));
        List<Feature> units = map.queryRenderedFeatures(point, "full-layer");
        // The first rendered feature's "poi" property is a JSON object, and its "code" field is
        // returned; the result is null if nothing is drawn there or the unit carries no POI.
        return units.isEmpty() || !units.get(0).hasProperty("poi") ? null
                : units.get(0).getProperty("poi").getAsJsonObject().get("code").getAsString();
    }

    /** A finger tap on the map view at the location. */
    private void tap(double lat, double lng) {
        PointF point = map.getProjection().toScreenLocation(new LatLng(lat, lng));
        long time = SystemClock.uptimeMillis();
        // Down and up at the same pixel 50 ms apart form a single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Past the double-tap timeout, so that a next tap is a tap of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void inject(double lat, double lng, int level) {
        // Zone "A" matches the sample venue's zone; idle lets the fragment process the new
        // position.
        fragment.injectLocation(new VenueLocation(lat, lng, level, "A"));
        idle();
    }

    /** The levels of the route lines drawn on the map. */
    private List<Integer> routeLevels() {
        List<Integer> levels = new ArrayList<>();
        // Each route line carries its level, so the list reads the route's levels in source order,
        // e.g. [0, 1] for a route from level 0 up to level 1.
        for (Feature line : sourceFeatures("nav-line-source")) {
            levels.add(line.getNumberProperty("level").intValue());
        }
        return levels;
    }

    @Test
    public void initialisationPutsTheVenueOnTheMap() {
        assertEquals("init done", events.get(0));
        assertNotNull(style());
        List<Feature> venue = sourceFeatures("origin-geojson-source");
        // The sample venue yields 20 features in this source, and the first belongs to zone "A".
        assertEquals(20, venue.size());
        assertEquals("A", venue.get(0).getStringProperty("zone_code"));
        // The map opens on level 0.
        assertEquals(Integer.valueOf(0), fragment.getLevelInView());
        // This coordinate lies inside unit G01 on level 0.
        assertEquals("G01", unitShownAt(22.30009, 114.16985));
    }

    @Test
    public void switchingLevelChangesWhatTheLayersShow() {
        List<Integer> levels = new ArrayList<>();
        fragment.setOnLevelChangeListener(levels::add);

        // The listener must hear level 1 exactly once, and the same coordinate must now show L101
        // instead of G01.
        fragment.displayMapAtLevel(1);

        assertEquals(List.of(1), levels);
        assertEquals("L101", unitShownAt(22.30009, 114.16985));
        // Querying the source with the full layer's own filter proves the filter passes only level
        // 1 units.
        for (Feature unit : ((GeoJsonSource) style().getSource("origin-geojson-source"))
                .querySourceFeatures(((FillLayer) style().getLayer("full-layer")).getFilter())) {
            assertEquals(1, unit.getNumberProperty("level").intValue());
        }
    }

    @Test
    public void markerOnAPoiReportsItAndShowsIt() {
        // The marker also selects the POI, reported as the second event after "init done", and
        // brings its level into view.
        fragment.addMarkerToPoi("L101");
        idle();

        assertEquals("poi L101", events.get(1));
        assertEquals("L101", fragment.getClickedPoi().getCode());
        assertEquals(1, sourceFeatures("markers-source").size());
        assertEquals(Integer.valueOf(1), fragment.getLevelInView());
        // Expects the camera to be zoomed to exactly 19 on the marked POI.
        assertEquals(19, map.getCameraPosition().zoom, 1e-9);
    }

    @Test
    public void clickOnAUnitSelectsItsPoi() {
        // This point lies inside unit G02; the expected order shows the map click listener runs
        // before the POI click listener.
        tap(22.30009, 114.16995);

        assertEquals(List.of("init done", "map click G02", "poi G02"), events);
        assertEquals("G02", fragment.getClickedPoi().getCode());
    }

    @Test
    public void clickOnEmptySpaceReportsTheLocation() {
        // A point outside every unit: the listener gets the tapped coordinate with the level in
        // view (0) and zone "A", and nothing is selected.
        tap(22.30000, 114.16990);

        assertEquals(List.of("init done", "map click -"), events);
        VenueLocation location = clickedLocations.get(0);
        assertEquals(22.30000, location.latitude, 1e-6);
        assertEquals(114.16990, location.longitude, 1e-6);
        assertEquals(0, location.level);
        assertEquals("A", location.zone);
        assertNull(fragment.getClickedPoi());
    }

    @Test
    public void navigationFromTheCurrentLocationArrives() throws Exception {
        // The start is on level 0 and L103 is on level 1, so the route runs over levels 0 then 1.
        inject(22.29999, 114.16985, 0);
        fragment.navigateFromCurrentLocation(api.getPoiByCode("L103"), null);
        waitUntil(() -> events.contains("nav start L103"));
        assertEquals(List.of(0, 1), routeLevels());
        // The top band that shows navigation details becomes visible when navigation starts.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.navigationFrameTopBand).getVisibility());
        TextView distance = fragment.getView().findViewById(R.id.txtNavDistanceToDestination);
        String distanceAtStart = distance.getText().toString();

        // 18 m further along the route: progress, a new distance, and the route computed again from here.
        inject(22.29998, 114.17003, 0);
        // Waits for the progress report with begun true; one with begun false must have come
        // before it.
        waitUntil(() -> events.contains("nav progress true"));
        assertTrue(events.contains("nav progress false"));
        // The distance is shown as whole metres followed by "m", such as "42m".
        assertTrue(distance.getText().toString().matches("\\d+m"));
        assertNotEquals(distanceAtStart, distance.getText().toString());

        // A position on level 1 at the destination ends the navigation.
        inject(22.30003, 114.17005, 1);
        waitUntil(() -> events.contains("nav arrive"));
        assertFalse(fragment.isNavigationOngoing());
        // Arrival clears the route lines and announces the arrival in a dialog.
        assertTrue(routeLevels().isEmpty());
        TextView announcement = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(announcement.getText().toString().startsWith("You have reached"));
    }

    @Test
    public void demonstrationDrawsTheRouteAndEnds() throws Exception {
        // G01 is on level 0 and L102 on level 1, so the demonstrated route runs over levels 0 then
        // 1.
        fragment.demonstrateNavigation(api.getPoiByCode("G01"), api.getPoiByCode("L102"), null);
        waitUntil(() -> events.contains("demo start G01 L102"));
        assertEquals(List.of(0, 1), routeLevels());

        // The assertions that follow run without idling, so the end callback and the removal of
        // the lines must happen within this call.
        fragment.endNavigation();

        assertTrue(events.contains("demo end"));
        assertTrue(routeLevels().isEmpty());
        assertFalse(fragment.isNavigationOngoing());
        // Nothing of the ended demonstration is left to hold up the next one.
        fragment.demonstrateNavigation(api.getPoiByCode("L102"), api.getPoiByCode("G05"), null);
        waitUntil(() -> events.contains("demo start L102 G05"));
        // From L102 on level 1 to G05 on level 0, the route levels are reversed.
        assertEquals(List.of(1, 0), routeLevels());
    }

    @Test
    public void aRecreatedViewLeavesNoNavigationBehind() throws Exception {
        fragment.demonstrateNavigation(api.getPoiByCode("G01"), api.getPoiByCode("L102"), null);
        waitUntil(() -> events.contains("demo start G01 L102"));

        // The view is destroyed and made again, as on a rotation; its route goes with it.
        activity.get().getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.get().getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        listen();

        assertFalse(fragment.isNavigationOngoing());
        // No demonstration info survives the view recreation.
        assertNull(fragment.getOngoingNavigationDemonstrationInfo());
        // A new demonstration must still start after the recreated view.
        fragment.demonstrateNavigation(api.getPoiByCode("L102"), api.getPoiByCode("G05"), null);
        waitUntil(() -> events.contains("demo start L102 G05"));
    }

    @Test
    public void aDefaultLevelInAZoneWithoutASectionFallsBackToAVenueLevel() throws Exception {
        Path data = VenueSync.copyOfSampleVenue();
        // Sets the default level to "B_G", which exists only in zone B.
        Files.writeString(data.resolve("info.json"),
                "{\"geodata_version\": \"2\", \"dataset\": \"default\", \"default_level_slug\": \"B_G\"}");
        // Appends a B_G level entry to the levels list by inserting it before the "]}" that closes
        // the list.
        Files.writeString(data.resolve("levels.json"), Files.readString(data.resolve("levels.json")).replace("]}",
                ", {\"code\": \"B_G\", \"zone_code\": \"B\", \"level\": 0, \"ordinal\": 0}]}"));
        VenueServer venue = new VenueServer(0, data.toFile());
        try {
            // A second server and sync serve the altered copy, so this fragment loads that venue.
            assertEquals("finished", VenueSync.awaitSync(VenueSync.start(VenueSync.config(venue.start()).build())));
            CustomMapFragment other = new CustomMapFragment();
            other.setDefaultLocationEngineEnabled(false);
            activity.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, other).commitNow();
            // This fragment has no initialisation listener, so the test waits until it shows a
            // level.
            waitUntil(() -> other.getLevelInView() != null);

            // Expects the fallback to level 0 of zone A, since zone B has no section.
            assertEquals(Integer.valueOf(0), other.getLevelInView());
            assertEquals("A", other.getSectionInView().getZoneCode());
        } finally {
            venue.stop();
        }
    }

    @Test
    public void navigationLineColoursReachTheLayers() {
        fragment.setNavigationLineBackgroundColor(Color.RED);
        fragment.setNavigationLineForegroundColor(Color.GREEN);

        // The background colour goes to the route line layer and the foreground colour to the
        // animated line layer, each written as an rgba string, e.g. Color.RED becomes "rgba(255,
        // 0, 0, 1.0)".
        assertEquals("rgba(255, 0, 0, 1.0)", ((LineLayer) style().getLayer("nav-line-layer")).getLineColor().value);
        assertEquals("rgba(0, 255, 0, 1.0)", ((LineLayer) style().getLayer("animated-line-layer")).getLineColor().value);
    }
}
