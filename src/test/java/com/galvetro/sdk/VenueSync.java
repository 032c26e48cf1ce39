package com.galvetro.sdk;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the SDK on the stub venue server and waits for its sync, for the tests. */
public final class VenueSync {

    private VenueSync() {
    }

    /** The sample venue on the server at baseUrl, with the manual mock location. */
    public static SDKConfig.Builder config(String baseUrl) {
        return new SDKConfig.Builder().withBaseHostUrl(baseUrl).withVenueCode("demo")
                .withMockLocationMode(SDKConfig.MockLocationMode.Manual);
    }

    /** Initializes the SDK anew with config. */
    public static SDK start(SDKConfig config) {
        SDK.setAllowReinitialization(true);
        return SDK.initialize(RuntimeEnvironment.getApplication(), config);
    }

    /** Waits for the end of the SDK's sync: "finished" or "failed". */
    public static String awaitSync(SDK sdk) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        String[] result = new String[1];
        sdk.getDataApi().addDataUpdateCallback(new DataApi.DataUpdateCallback() {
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
}
