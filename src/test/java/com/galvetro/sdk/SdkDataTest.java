package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.stubserver.VenueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Venue data sync, queries, path finding, analytics and the manual mock location, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SdkDataTest {

    private VenueServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        server = new VenueServer(0);
        baseUrl = server.start();
        SDK.setAllowReinitialization(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SDKConfig.Builder config() {
        return new SDKConfig.Builder().withBaseHostUrl(baseUrl).withVenueCode("demo")
                .withMockLocationMode(SDKConfig.MockLocationMode.Manual);
    }

    /** Initializes the SDK and waits for the first sync; returns "finished" or "failed". */
    private String sync(SDK[] sdk, SDKConfig config) throws InterruptedException {
        sdk[0] = SDK.initialize(RuntimeEnvironment.getApplication(), config);
        CountDownLatch done = new CountDownLatch(1);
        String[] result = new String[1];
        sdk[0].getDataApi().addDataUpdateCallback(new DataApi.DataUpdateCallback() {
            @Override
            public void onProgress(int progressInPercent) {
            }

            @Override
            public void onFinished() {
                result[0] = "finished";
                done.countDown();
            }

            @Override
            public void onFailed() {
                result[0] = "failed";
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return result[0];
    }

    private DataApi syncedApi() throws InterruptedException {
        SDK[] sdk = new SDK[1];
        assertEquals("finished", sync(sdk, config().build()));
        return sdk[0].getDataApi();
    }

    @Test
    public void syncStoresTheVenue() throws Exception {
        DataApi api = syncedApi();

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
        SDK[] sdk = new SDK[1];
        assertEquals("finished", sync(sdk, config().withOptionalApis(SDKConfig.OptionalApi.values()).build()));
        DataApi api = sdk[0].getDataApi();

        assertEquals(1, api.getOffices().size());
        assertEquals(1, api.getLandmarks().size());
        assertEquals(1, api.getHotels().size());
        assertEquals(1, api.getServices().size());
        assertEquals(1, api.getSpecials().size());
        assertEquals(1, api.getDeals().size());
        assertEquals(1, api.getDeviceList().size());
        assertEquals(2, api.getNotifications().size());
    }

    @Test
    public void routeBetweenLevelsTakesTheEscalator() throws Exception {
        DataApi api = syncedApi();

        List<NavigationPath> paths = api.getPoiToPoiPath(api.getPoiByCode("G01"), api.getPoiByCode("L101"));

        assertEquals(2, paths.size());
        assertEquals(0, paths.get(0).level);
        assertEquals(1, paths.get(1).level);
        assertEquals("escalator", paths.get(1).usedConveyorType);
    }

    @Test
    public void nearestAmenityToALocation() throws Exception {
        DataApi api = syncedApi();

        Poi nearest = api.findNearestAmenity(api.getPoiByCode("G05").getVenueLocation(), 100);

        assertEquals("G-WC", nearest.getCode());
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
    public void failedSyncKeepsTheEarlierData() throws Exception {
        syncedApi();
        server.setFailing(true);

        SDK[] sdk = new SDK[1];
        sync(sdk, config().build());

        assertEquals(DataApi.DataStatus.READY_NOTUPDATED, sdk[0].getDataApi().getDataStatus());
        assertEquals(14, sdk[0].getDataApi().getPois().size());
    }

    @Test
    public void firstSyncAgainstAFailingServerFails() throws Exception {
        server.setFailing(true);

        SDK[] sdk = new SDK[1];
        assertEquals("failed", sync(sdk, config().build()));
        assertEquals(DataApi.DataStatus.FAILED, sdk[0].getDataApi().getDataStatus());
    }

    @Test
    public void injectedMockLocationReachesTheEngine() throws Exception {
        SDK[] sdk = new SDK[1];
        sync(sdk, config().build());
        LocationEngine engine = sdk[0].getLocationEngine();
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

        VenueLocation injected = new VenueLocation(22.3001, 114.1700, 0, "A");
        engine.injectMockLocation(injected);

        assertEquals(1, received.size());
        assertSame(injected, received.get(0));
        assertNotNull(engine.getLastKnownLocation());
        assertSame(injected, engine.getLastKnownLocation());
    }
}
