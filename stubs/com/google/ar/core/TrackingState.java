// Stand-in for ARCore (com.google.ar:core): tracking state of the camera.
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
