package com.galvetro.sdk.corelocation;

import android.content.Context;

import java.io.File;

/**
 * Creates the PositioningEngine for the downloaded location data. No engine is built in yet, so
 * createEngine reports that; LocationEngine then moves to ENGINE_FAILED.
 */
public class PositioningEngineFactory {
    public static class Options {
        // Location engine data downloaded by DataApi; null when none was downloaded
        public File fingerprintFile;
    }

    public static PositioningEngine createEngine(Context context, Options options) throws Exception {
        throw new Exception("No positioning engine available");
    }
}
