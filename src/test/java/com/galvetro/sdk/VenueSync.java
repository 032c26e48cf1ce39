package com.galvetro.sdk;

import static org.junit.Assert.assertTrue;

import com.galvetro.stubserver.VenueServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Starts the SDK on the stub venue server and waits for its sync, for the tests. */
public final class VenueSync {

    private VenueSync() {
    }

    /** The sample venue on the server at baseUrl, with the manual mock location. */
    public static SDKConfig.Builder config(String baseUrl) {
        return new SDKConfig.Builder().withBaseHostUrl(baseUrl).withVenueCode("demo")
                .withMockLocationMode(SDKConfig.MockLocationMode.Manual);
    }

    /** A copy of the sample venue's data, for a test that changes it. */
    public static Path copyOfSampleVenue() throws IOException {
        Path source = Path.of(VenueServer.DEFAULT_DATA_DIR);
        Path data = Files.createTempDirectory("venue");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data;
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
