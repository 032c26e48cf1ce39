/*
 * Judges whether the AR camera's height has held steady. After start, a task on the main looper
 * samples the scene camera's world y every 100 ms while ARCore is tracking, and keeps only the
 * last 5 s of samples. isStable compares the oldest and newest kept heights and calls a difference
 * under 0.45 stable. All access to the sample queue goes through one lock, and stop only clears
 * the flag that the running task checks before it reschedules.
 */
package com.galvetro.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ar.core.Frame;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.math.Vector3;

import java.util.ArrayDeque;

class SceneStabilityDetector implements StabilityDetector {

    private static final int HISTORY_WINDOW_MS = 5000;
    private static final int SAMPLE_INTERVAL_MS = 100;
    private static final float MAX_HEIGHT_SPREAD = 0.45f;

    private boolean started = false;
    private ArSceneView arSceneView;
    private Handler handler;
    private int sampleCounter = 0;
    private ArrayDeque<HeightSample> samples;
    private final Object lock = new Object();

    public SceneStabilityDetector(ArSceneView arSceneView) {
        this.arSceneView = arSceneView;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void start() {
        // A second start while running does nothing; each real start drops the old history.
        if (started) return;
        synchronized (lock) {
            if (samples == null) {
                samples = new ArrayDeque<>();
            }
            samples.clear();
        }
        started = true;
        // Each start gets a new id, so a task left from an earlier start that is still queued
        // returns when its id no longer matches, and only one sampling loop runs.
        sampleCounter = (sampleCounter + 1) % SAMPLE_INTERVAL_MS;
        handler.post(new SampleTask(sampleCounter));
    }

    @Override
    public boolean isStable() {
        synchronized (lock) {
            // With fewer than two samples, including before and right after start(), the scene
            // counts as stable.
            if (samples == null || samples.size() < 2) return true;
            // Only the two end samples are compared, so heights 1.2, 2.0, 1.5 give a difference of
            // 0.3 and count as stable.
            float oldestHeight = samples.peekFirst().height;
            float newestHeight = samples.peekLast().height;
            return Math.abs(newestHeight - oldestHeight) < MAX_HEIGHT_SPREAD;
        }
    }

    @Override
    public void stop() {
        // Samples are kept, so isStable still answers from the last window after stopping.
        started = false;
    }

    private class HeightSample {
        public long timestampMs;
        public float height;
    }

    private class SampleTask implements Runnable {
        private int sampleId;

        public SampleTask(int capturedCounter) {
            sampleId = capturedCounter;
        }

        @Override
        public void run() {
            if (!started) return;
            if (sampleId != sampleCounter) return;

            Frame frame = arSceneView.getArFrame();
            // Frames without tracking add no sample, but the loop goes on.
            if (frame != null && frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
                Vector3 pos = arSceneView.getScene().getCamera().getWorldPosition();
                long now = SystemClock.elapsedRealtime();
                HeightSample sample = new HeightSample();
                sample.timestampMs = now;
                sample.height = pos.y;
                synchronized (lock) {
                    // Drops samples more than 5000 ms older than the new one; one exactly 5000 ms
                    // old stays.
                    while (!samples.isEmpty()
                            && now - samples.peekFirst().timestampMs > HISTORY_WINDOW_MS) {
                        samples.pollFirst();
                    }
                    samples.addLast(sample);
                }
            }
            // Reposts this same instance, so the task keeps its id across runs.
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    }
}
