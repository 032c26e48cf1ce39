// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): SDK entry point.
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Holds the application context and access token the SDK was started with.
 */
public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
