// Stand-in for ARCore (com.google.ar:core): an AR session on the stand-in device.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

public class Session {

    private final Camera camera = new Camera();
    private Config config;

    /**
     * Only device support is checked, so a supported device without ARCore installed, or with an
     * outdated ARCore, still gets a session, where ARCore throws its not-installed or APK-too-old
     * exception.
     */
    public Session(Context context) throws UnavailableDeviceNotCompatibleException {
        if (!ArCoreApk.getInstance().checkAvailability(context).isSupported()) {
            throw new UnavailableDeviceNotCompatibleException();
        }
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void resume() {
        camera.trackingState = TrackingState.TRACKING;
    }

    public void pause() {
        camera.trackingState = TrackingState.PAUSED;
    }

    public void close() {
        camera.trackingState = TrackingState.STOPPED;
    }

    /** Gives the frame for the camera's current pose. */
    public Frame update() {
        // Returns at once, even while paused and in any update mode, where ARCore throws when the
        // session is paused and in BLOCKING mode waits for the next camera frame.
        return new Frame(camera);
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
