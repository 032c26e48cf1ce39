// Stand-in for ARCore (com.google.ar:core): session configuration.
package com.google.ar.core;

public class Config {

    private UpdateMode updateMode = UpdateMode.BLOCKING;

    /**
     * The session argument is ignored here, whereas ARCore builds the config for that session with
     * default settings.
     */
    public Config(Session session) {
    }

    public Config setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
        return this;
    }

    public enum UpdateMode {
        BLOCKING,
        LATEST_CAMERA_IMAGE
    }
}
