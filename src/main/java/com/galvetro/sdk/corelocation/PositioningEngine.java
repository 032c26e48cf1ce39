package com.galvetro.sdk.corelocation;

/**
 * An indoor positioning engine as LocationEngine drives it: it reports fixes to its listener
 * between start() and stop(), and can be started again after stop().
 */
public interface PositioningEngine {
    void setPositioningListener(PositioningListener listener);

    void start();

    void stop();
}
