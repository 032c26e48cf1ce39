// Stand-in for ARCore (com.google.ar:core): the device camera of a session, with its pose and tracking state.
package com.google.ar.core;

public class Camera {

    private Pose pose = Pose.IDENTITY;
    TrackingState trackingState = TrackingState.PAUSED;

    Camera() {
    }

    public Pose getPose() {
        return pose;
    }

    /** Stand-in only: moves the device camera in world space (for tests and hosts). */
    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }
}
