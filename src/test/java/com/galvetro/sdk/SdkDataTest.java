/*
 * Runs the SDK under Robolectric against a stub VenueServer that each test starts fresh before it
 * runs and stops after it ends. Most tests build a config through VenueSync, which sets venue
 * "demo" and manual mock location, reinitialize the SDK, block until the sync callback fires, then
 * query the resulting DataApi. Some tests reach private state by reflection, such as DataApi's
 * realmConfig or the token interceptor's httpClient, to insert rows or inspect a connection pool.
 * Analytics are sent in the background, so those tests poll the server's received list.
 */
package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.stubserver.VenueServer;
import com.google.gson.Gson;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/** Venue data sync, queries, path finding, analytics, the token client and the manual mock location, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SdkDataTest {

    /**
     * Replaced for every test; baseUrl is whatever start() returns, and config() points the SDK at
     * it.
     */
    private VenueServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        server = new VenueServer(0);
        baseUrl = server.start();
    }

    @After
    public void stopServer() {
        // Stopping here keeps each test's requests on its own server even when a test fails.
        server.stop();
    }

    /**
     * Tests add optional APIs or other options on top of this builder before building it.
     */
    private SDKConfig.Builder config() {
        return VenueSync.config(baseUrl);
    }

    private DataApi syncedApi() throws InterruptedException {
        return syncedApi(config());
    }

    /**
     * start() allows reinitialization, so every call gets a newly initialized SDK. awaitSync waits
     * up to 60 s. Asserting "finished" makes a failed sync fail the test here rather than in the
     * queries that follow.
     */
    private DataApi syncedApi(SDKConfig.Builder config) throws InterruptedException {
        SDK sdk = VenueSync.start(config.build());
        assertEquals("finished", VenueSync.awaitSync(sdk));
        return sdk.getDataApi();
    }

    @Test
    public void syncStoresTheVenue() throws Exception {
        DataApi api = syncedApi();

        // Without optional APIs no offices are requested, so the list is empty; the counts are
        // those of the sample venue the server serves.
        assertEquals(DataApi.DataStatus.READY_UPDATED, api.getDataStatus());
        assertEquals(14, api.getPois().size());
        assertEquals(2, api.getLevels().size());
        assertEquals(1, api.getSections().size());
        assertEquals("Jade Fashion", api.getPoiByCode("G01").getName().getEn());
        assertTrue(api.getOffices().isEmpty());
        assertTrue(api.getGeoJson().contains("FeatureCollection"));
    }

    @Test
    public void optionalApisStoreWhatEachServes() throws Exception {
        // values() requests every optional API, so each of the lists below is filled from its own
        // endpoint.
        DataApi api = syncedApi(config().withOptionalApis(SDKConfig.OptionalApi.values()));

        assertEquals(1, api.getOffices().size());
        assertEquals(1, api.getLandmarks().size());
        assertEquals(1, api.getHotels().size());
        assertEquals(1, api.getServices().size());
        assertEquals(1, api.getSpecials().size());
        assertEquals(1, api.getDeals().size());
        assertEquals(1, api.getDeviceList().size());
        assertEquals(2, api.getNotifications().size());
        assertEquals("T-LANDMARK-1", api.findNearestTenant(api.getPoiByCode("G02").getVenueLocation(), 100).getCode());
    }

    @Test
    public void syncedTenantsHighlightOnTheMap() throws Exception {
        DataApi api = syncedApi(config().withOptionalApis(SDKConfig.OptionalApi.values()));
        // The default location engine is off, and commitNow attaches the fragment synchronously,
        // so its view exists on the next line.
        CustomMapFragment fragment = new CustomMapFragment();
        fragment.setDefaultLocationEngineEnabled(false);
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        CustomMapFragmentTest.waitUntil(() -> fragment.getLevelInView() != null);
        // A one-element array lets the async callback hand the map back out of the lambda.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) fragment.getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Idling the main looper runs the getMapAsync callback, so map[0] is set before it is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        fragment.displayMapAtLevel(1);

        // A tenant with shops lights up its shop's unit; one without (none came in its JSON) is a point of its own.
        fragment.addHighlight(api.getSpecials().get(0));
        // querySourceFeatures(null) returns every feature in the source; the first carries the
        // highlighted unit's POI as a JSON property.
        List<Feature> highlight = ((GeoJsonSource) map[0].getStyle().getSource("highlight-source")).querySourceFeatures(null);
        assertEquals("L103", highlight.get(0).getProperty("poi").getAsJsonObject().get("code").getAsString());
        fragment.addHighlight(api.getLandmarks().get(0));
        // Exactly one feature shows the landmark was drawn as its own point in the origin source,
        // not in the highlight source.
        List<Feature> origin = ((GeoJsonSource) map[0].getStyle().getSource("origin-geojson-source")).querySourceFeatures(null);
        assertEquals(1, origin.size());
        assertEquals("Clock Sculpture", origin.get(0).getProperty("name").getAsJsonObject().get("en").getAsString());
    }

    @Test
    public void syncLeavesNoIconFileOpen() throws Exception {
        syncedApi();

        // Each entry in /proc/self/fd is a link to an open file; getCanonicalPath resolves it, so
        // an icon file under the app's data dir left open after sync fails the test with its path
        // as the message.
        String dataDir = RuntimeEnvironment.getApplication().getDataDir().getCanonicalPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            // Casting the iterator method reference to Iterable lets the stream be walked with
            // for-each.
            for (Path fd : (Iterable<Path>) fds::iterator) {
                String file = fd.toFile().getCanonicalPath();
                assertFalse(file, file.startsWith(dataDir) && file.contains("_icon_"));
            }
        }
    }

    @Test
    public void routeBetweenLevelsTakesTheEscalator() throws Exception {
        DataApi api = syncedApi();

        // One NavigationPath per level crossed: level 0 first, then level 1, which is reached by
        // escalator.
        List<NavigationPath> paths = api.getPoiToPoiPath(api.getPoiByCode("G01"), api.getPoiByCode("L101"));

        assertEquals(2, paths.size());
        assertEquals(0, paths.get(0).level);
        assertEquals(1, paths.get(1).level);
        assertEquals("escalator", paths.get(1).usedConveyorType);
    }

    @Test
    public void nearestAmenityToALocation() throws Exception {
        DataApi api = syncedApi();

        // The search radius is 100; the nearest amenity to G05's location must be the toilet POI
        // G-WC.
        Poi nearest = api.findNearestAmenity(api.getPoiByCode("G05").getVenueLocation(), 100);

        assertEquals("G-WC", nearest.getCode());
    }

    /** Stores row in api's Realm, for data the sample venue lacks. */
    private static void store(DataApi api, RealmModel row) throws Exception {
        // The api's private Realm configuration is read so the row lands in the same database its
        // queries read; insertOrUpdate replaces any row with the same primary key.
        Field config = DataApi.class.getDeclaredField("realmConfig");
        config.setAccessible(true);
        try (Realm realm = Realm.getInstance((RealmConfiguration) config.get(api))) {
            realm.beginTransaction();
            realm.insertOrUpdate(row);
            realm.commitTransaction();
        }
    }

    @Test
    public void nearestSearchesKeepToKnownLevels() throws Exception {
        DataApi api = syncedApi(config().withOptionalApis(SDKConfig.OptionalApi.values()));
        // A level-10 node ("A|10") right at a level-1 location, about 1 m from the level's node n11.
        NodeInPath upstairs = new NodeInPath();
        upstairs.setId("n110");
        upstairs.setSection("A|10");
        upstairs.setLatitude(22.30003);
        upstairs.setLongitude(114.16986);
        store(api, upstairs);
        // A tenant on a level with no Level row.
        store(api, new Gson().fromJson("{\"_id\":\"t-9\",\"code\":\"T-9\",\"level\":\"A_L9\",\"node_id\":\"n2\","
                + "\"building_code\":\"A\"}", Tenant.class));

        // Same coordinates as n110 but on level 1: within radius 5 only n11 may come back, and the
        // tenant on the level with no Level row must not replace the landmark as the nearest
        // tenant.
        VenueLocation level1 = new VenueLocation(22.30003, 114.16986, 1, "A");
        assertEquals("n11", api.findNearestNodeNum(level1, 5));
        assertEquals(List.of("n11"), api.findAllNearestNodes(level1, 5));
        assertEquals("T-LANDMARK-1", api.findNearestTenant(api.getPoiByCode("G02").getVenueLocation(), 100).getCode());
    }

    @Test
    public void analyticsEventReachesTheServer() throws Exception {
        DataApi api = syncedApi();

        api.reportSearchPoiEvent("noodles");
        // The event is stored in the background: report until it has gone out.
        for (int i = 0; i < 100 && server.getReceivedAnalytics().isEmpty(); i++) {
            api.aggregateReport(true);
            Thread.sleep(100);
        }

        assertFalse(server.getReceivedAnalytics().isEmpty());
        assertTrue(server.getReceivedAnalytics().get(0).contains("noodles"));
    }

    @Test
    public void trackedLocationKeepsDecimalPointsInAnyLocale() throws Exception {
        DataApi api = syncedApi();
        // German formatting uses a comma as the decimal separator; the old default is put back in
        // finally so later tests keep theirs even if this one fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // As the location engine reports each position it computes.
            api.reportLocation(new VenueLocation(22.3001, 114.17, 0, "A"));
            // Loops until any received body mentions "latlng", bounded like the search-event loop.
            for (int i = 0; i < 100 && !String.join("", server.getReceivedAnalytics()).contains("latlng"); i++) {
                api.aggregateReport(true);
                Thread.sleep(100);
            }
        } finally {
            Locale.setDefault(locale);
        }

        // Eight decimal places with a point, joined by "|": 22.3001 gives "22.30010000" and 114.17
        // gives "114.17000000"; German formatting would produce "22,30010000" and fail the
        // assertion.
        assertTrue(String.join("", server.getReceivedAnalytics()).contains("22.30010000|114.17000000"));
    }

    @Test
    public void refusedTokenReleasesItsConnectionAndATokenWithoutExpiryIsUsed() throws Exception {
        // Port 0 makes the JDK HttpServer bind a free loopback port, which is read back for the
        // URL.
        HttpServer auth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger tokenRequests = new AtomicInteger();
        // A concurrent set, because the handler runs on the server's threads while the test thread
        // reads the set.
        Set<String> authorizations = ConcurrentHashMap.newKeySet();
        auth.createContext("/", exchange -> {
            boolean token = exchange.getRequestURI().getPath().equals("/auth/token");
            // String.valueOf turns a missing Authorization header into "null", so a request sent
            // without a token would show up in the set.
            if (!token) authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // The first token request is refused; the next grants a token with no expires_in.
            boolean refused = token && tokenRequests.getAndIncrement() == 0;
            byte[] body = (refused ? "denied" : "{\"access_token\":\"abc\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(refused ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        auth.start();
        try {
            String url = "http://127.0.0.1:" + auth.getAddress().getPort() + "/";
            // The client's first interceptor keeps its own OkHttpClient for token requests in a
            // field named httpClient; reflection reads that client's pool.
            OkHttpClient client = ApiClient.getHttpClient(url, "id", "secret", "user", "pw", 10, 10, 10);
            Field tokenClient = client.interceptors().get(0).getClass().getDeclaredField("httpClient");
            tokenClient.setAccessible(true);
            Request venue = new Request.Builder().url(url + "venue").build();

            // The refused token makes execute throw; one idle connection in the token client's
            // pool shows the 401 response was closed and its connection returned.
            assertThrows(RuntimeException.class, () -> client.newCall(venue).execute());
            assertEquals(1, ((OkHttpClient) tokenClient.get(client.interceptors().get(0))).connectionPool().idleConnectionCount());
            // The token without expires_in is still used: the only header the venue endpoint ever
            // saw is the bearer token, so no request went out unauthenticated.
            client.newCall(venue).execute().close();
            assertEquals(Set.of("Bearer abc"), authorizations);
        } finally {
            auth.stop(0);
        }
    }

    @Test
    public void failedSyncKeepsTheEarlierData() throws Exception {
        // A first successful sync stores data; the second SDK then syncs against a server that
        // fails every request.
        syncedApi();
        server.setFailing(true);

        SDK sdk = VenueSync.start(config().build());
        VenueSync.awaitSync(sdk);

        assertEquals(DataApi.DataStatus.READY_NOTUPDATED, sdk.getDataApi().getDataStatus());
        assertEquals(14, sdk.getDataApi().getPois().size());
    }

    @Test
    public void readersSeeOnlyCommittedDataWhileAResyncFails() throws Exception {
        // A temporary copy, so deleting and rewriting files does not touch the default data other
        // tests serve.
        Path data = VenueSync.copyOfSampleVenue();
        VenueServer venue = new VenueServer(0, data.toFile());
        try {
            SDK sdk = VenueSync.start(VenueSync.config(venue.start()).build());
            assertEquals("finished", VenueSync.awaitSync(sdk));
            DataApi api = sdk.getDataApi();
            // A new geodata version clears the tables in the sync's transaction; its sections then fail.
            Files.writeString(data.resolve("info.json"), "{\"geodata_version\": \"2\", \"dataset\": \"default\"}",
                    StandardCharsets.UTF_8);
            Files.delete(data.resolve("sections.json"));
            Set<Integer> counts = ConcurrentHashMap.newKeySet();
            AtomicInteger reads = new AtomicInteger();
            AtomicBoolean syncing = new AtomicBoolean(true);
            // Polls the POI count every 5 ms during the resync and records each distinct value.
            Thread reader = new Thread(() -> {
                while (syncing.get()) {
                    counts.add(api.getPois().size());
                    reads.incrementAndGet();
                    SystemClock.sleep(5);
                }
            });
            reader.start();

            SDK resync = VenueSync.start(VenueSync.config(venue.getBaseUrl()).build());
            VenueSync.awaitSync(resync);
            // The reader is stopped only after the sync ends and joined, so counts is complete
            // before it is checked.
            syncing.set(false);
            reader.join();

            assertEquals(DataApi.DataStatus.READY_NOTUPDATED, resync.getDataApi().getDataStatus());
            // More than 10 reads shows the reader overlapped the sync; a set of exactly {14} shows
            // no reader saw the cleared tables.
            assertTrue(reads.get() > 10);
            assertEquals(Set.of(14), counts);
            assertEquals(14, resync.getDataApi().getPois().size());
        } finally {
            venue.stop();
        }
    }

    @Test
    public void firstSyncAgainstAFailingServerFails() throws Exception {
        // No earlier data exists, so the failure leaves status FAILED and no category icon files.
        server.setFailing(true);

        SDK sdk = VenueSync.start(config().build());
        assertEquals("failed", VenueSync.awaitSync(sdk));
        assertEquals(DataApi.DataStatus.FAILED, sdk.getDataApi().getDataStatus());
        assertTrue(sdk.getDataApi().getAllCategoryIconFile().isEmpty());
    }

    @Test
    public void injectedMockLocationReachesTheEngine() throws Exception {
        SDK sdk = VenueSync.start(config().build());
        VenueSync.awaitSync(sdk);
        LocationEngine engine = sdk.getLocationEngine();
        List<VenueLocation> received = new ArrayList<>();
        engine.addEngineStatusCallback(new LocationEngine.EngineCallback() {
            @Override
            public void onInitializationDone(boolean success) {
            }

            @Override
            public void onLocationUpdated(VenueLocation location) {
                received.add(location);
            }
        });

        // The manual mock location mode set by VenueSync.config lets a location be injected
        // directly.
        VenueLocation injected = new VenueLocation(22.3001, 114.1700, 0, "A");
        engine.injectMockLocation(injected);

        // Checked right after the call, so delivery is synchronous on this thread; assertSame
        // shows the callback and getLastKnownLocation both hold the injected object itself.
        assertEquals(1, received.size());
        assertSame(injected, received.get(0));
        assertNotNull(engine.getLastKnownLocation());
        assertSame(injected, engine.getLastKnownLocation());
    }
}
