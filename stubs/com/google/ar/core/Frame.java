// Stand-in for ARCore (com.google.ar:core): one camera frame of a session.
package com.google.ar.core;

public class Frame {

    private final Camera camera;
    private final Pose androidSensorPose;

    Frame(Camera camera) {
        this.camera = camera;
        // The stand-in device's camera sits on the device sensor frame, so both poses are the same.
        this.androidSensorPose = camera.getPose();
    }

    public Camera getCamera() {
        return camera;
    }

    public Pose getAndroidSensorPose() {
        return androidSensorPose;
    }
}
