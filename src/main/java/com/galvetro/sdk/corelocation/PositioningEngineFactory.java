package com.galvetro.sdk.corelocation;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Creates the PositioningEngine for the downloaded location data: a zip holding BEACONS_FILE (the
 * beacon manifest, GeoJSON) and FINGERPRINTS_FILE (a VenueModel.VenueFile: floors, Wi-Fi
 * reference points and the settings of both sources).
 */
public class PositioningEngineFactory {
    public static final String BEACONS_FILE = "beacons.geojson";
    public static final String FINGERPRINTS_FILE = "fingerprints.json";

    public static class Options {
        // Location engine data downloaded by DataApi; null when none was downloaded
        public File fingerprintFile;
        // Whether BLE beacons are used (SDKConfig's useBleForLocationEngine)
        public boolean bleBeaconEnabled;
        // Set in MockLocationMode.Random: the engine walks between these points instead of locating
        public List<VenueAwareLocation> randomWalkPoints;
    }

    public static PositioningEngine createEngine(Context context, Options options) throws Exception {
        if (options.randomWalkPoints != null) {
            return new RandomWalkEngine(options.randomWalkPoints);
        }
        if (options.fingerprintFile == null) {
            throw new Exception("No location data downloaded");
        }
        try (ZipFile zip = new ZipFile(options.fingerprintFile)) {
            // The manifest loader reads files, so the manifest is copied out of the zip first
            File beaconsFile = new File(context.getCacheDir(), BEACONS_FILE);
            try (InputStream in = zip.getInputStream(zip.getEntry(BEACONS_FILE));
                 okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(beaconsFile))) {
                sink.writeAll(okio.Okio.source(in));
            }
            BeaconManifest manifest = new BeaconManifest.BeaconManifestLoader(beaconsFile).load();
            VenueModel model;
            try (InputStream in = zip.getInputStream(zip.getEntry(FINGERPRINTS_FILE))) {
                model = VenueModel.load(in);
            }
            return new VenuePositioningEngine(context, model, manifest, options.bleBeaconEnabled);
        }
    }
}
