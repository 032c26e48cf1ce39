// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): location puck render modes.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    /**
     * The puck shows the compass heading.
     */
    public static final int COMPASS = 0x00000004;

    /**
     * The plain puck, the mode a new component starts in.
     */
    public static final int NORMAL = 0x00000012;

    private RenderMode() {
    }
}
