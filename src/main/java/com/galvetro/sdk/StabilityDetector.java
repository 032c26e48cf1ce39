/*
 * Contract for detectors that are started, polled for stability and stopped.
 */
package com.galvetro.sdk;

interface StabilityDetector {
    void start();
    boolean isStable();
    void stop();
}
