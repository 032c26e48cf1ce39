/*
 * Feeds compass headings to map location listeners, running the sensors only while at least one
 * listener is registered: the first add starts them and removing the last one stops them. It
 * prefers the rotation vector sensor and falls back to the magnetic field plus gravity pair. Each
 * sample goes into a per-sensor buffer that linearly interpolates values at target times advancing
 * in 20 ms steps, so headings come out on a fixed time grid. In the fallback path one shared sync
 * time drives both buffers, so the two vectors are read at the same instant. Each heading is the
 * azimuth minus the latest screen orientation, wrapped into (-180, 180].
 */
package com.galvetro.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.location.CompassListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

class CompassEngine implements com.mapbox.mapboxsdk.location.CompassEngine {

    private static final String TAG = "CpnCompassEngine";
    /**
     * Requested sampling period in microseconds, passed straight to registerListener, which asks
     * for about 100 events per second.
     */
    private static final int SENSOR_DELAY_US = 10000;
    /**
     * Step between interpolation targets, in milliseconds, because buffered samples keep their
     * times in milliseconds.
     */
    private static final int FRAME_INTERVAL_MS = 20;

    private final List<CompassListener> compassListeners = new ArrayList<>();

    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Sensor magneticSensor;
    private Sensor gravitySensor;
    private OrientationListener orientationListener;
    private Context context;
    /**
     * Last heading in degrees sent to listeners; it is 0 until the first heading after each start.
     */
    private double heading = 0.0;
    /**
     * startSensors sets it back to this on every start.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    /**
     * Latest known screen orientation in degrees, written by OrientationListener and subtracted
     * from each azimuth.
     */
    private int orientationDegrees = 0;

    private final SensorSampleBuffer rotationBuffer = new SensorSampleBuffer();
    /**
     * Next target time in milliseconds, shared by the gravity and magnetic buffers; -1 means it
     * has not yet been seeded for this session.
     */
    private long syncTimestamp = -1;

    private final SensorSampleBuffer gravityBuffer = new SensorSampleBuffer();
    private final SensorSampleBuffer magneticBuffer = new SensorSampleBuffer();

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Only rotation vector and magnetic field accuracy is reported; accuracy changes of
            // the gravity sensor are ignored.
            if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ||
                    sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                CompassEngine.this.accuracy = accuracy;
                for (CompassListener listener : copyOfListeners()) {
                    listener.onCompassAccuracyChange(CompassEngine.this.accuracy);
                }
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                    onRotationChanged(event);
                    break;
                case Sensor.TYPE_GRAVITY:
                    onGravityChanged(event);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    onMagneticChanged(event);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wraps an angle into (-180, 180] by whole turns: -190 becomes 170, and 540 becomes 180
     * because 180 itself is kept.
     */
    private double normalizeAngle(double angle) {
        while (angle <= -180.0) {
            angle += 360.0;
        }
        while (angle > 180.0) {
            angle -= 360.0;
        }
        return angle;
    }

    private void stopSensors() {
        Log.d(TAG, "Stop");

        // Uses the same preference order as startSensors, so the sensors that were registered are
        // the ones unregistered.
        if (rotationSensor != null) {
            sensorManager.unregisterListener(sensorListener, rotationSensor);
        } else if (magneticSensor != null && gravitySensor != null) {
            sensorManager.unregisterListener(sensorListener, magneticSensor);
            sensorManager.unregisterListener(sensorListener, gravitySensor);
        }

        orientationListener.disable();
    }

    private void startSensors() {
        // Clears heading, accuracy, orientation and all buffers so a new session never
        // interpolates against samples left over from the previous one.
        heading = 0;
        accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        orientationDegrees = 0;

        rotationBuffer.reset();
        syncTimestamp = -1;

        magneticBuffer.reset();
        gravityBuffer.reset();

        if (rotationSensor != null) {
            Log.d(TAG, "Start. Use Rotation vector sensor");
            sensorManager.registerListener(sensorListener, rotationSensor, SENSOR_DELAY_US);
        } else if (magneticSensor != null && gravitySensor != null) {
            Log.d(TAG, "Start. Use magnetic field + gravity sensor");
            sensorManager.registerListener(sensorListener, magneticSensor, SENSOR_DELAY_US);
            sensorManager.registerListener(sensorListener, gravitySensor, SENSOR_DELAY_US);
        } else {
            Log.d(TAG, "Compass not supported");
        }

        // The orientation listener is enabled even when no compass sensor exists, and stopSensors
        // disables it the same way.
        orientationListener.enable();
    }

    CompassEngine(Context context) {
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orientationListener = new OrientationListener(this.context);
    }

    @Override
    public void addCompassListener(@NonNull CompassListener compassListener) {
        synchronized (compassListeners) {
            // Null and duplicate listeners are ignored. Sensors start only when the list goes from
            // empty to one entry, and doing this under the lock keeps concurrent adds from
            // starting them twice.
            if (compassListener == null) {
                return;
            }
            if (compassListeners.contains(compassListener)) {
                return;
            }

            compassListeners.add(compassListener);
            if (compassListeners.size() == 1) {
                startSensors();
            }
        }
    }

    @Override
    public void removeCompassListener(@NonNull CompassListener compassListener) {
        synchronized (compassListeners) {
            if (compassListener == null) {
                return;
            }
            // indexOf matches by equals; sensors stop only when the last listener is removed.
            int index = compassListeners.indexOf(compassListener);
            if (index == -1) {
                return;
            }
            compassListeners.remove(index);
            if (compassListeners.size() == 0) {
                stopSensors();
            }
        }
    }

    private void onGravityChanged(SensorEvent event) {
        gravityBuffer.add(event);
        updateHeading();
    }

    /**
     * Advances the fallback path by at most one 20 ms frame per incoming gravity or magnetic
     * event, and emits a heading when both buffers can interpolate at the current sync time.
     */
    private void updateHeading() {
        // Start from the earliest sample available in either buffer
        long magneticSampleTime = magneticBuffer.getFirstSampleTime();
        long gravitySampleTime = gravityBuffer.getFirstSampleTime();
        // If the magnetic buffer is empty, the gravity time moves into its place and is cleared,
        // so baseTimestamp becomes whichever first sample exists. With both present, the earlier
        // one wins: magnetic 1000 and gravity 995 give 995.
        if (magneticSampleTime == -1) {
            magneticSampleTime = gravitySampleTime;
            gravitySampleTime = -1;
        }
        long baseTimestamp = magneticSampleTime;
        if (gravitySampleTime != -1) {
            if (magneticSampleTime == -1 || gravitySampleTime < magneticSampleTime) {
                baseTimestamp = gravitySampleTime;
            }
        }
        // The sync time is seeded once per session from that base and afterwards only moves
        // forward.
        if (syncTimestamp == -1) {
            syncTimestamp = baseTimestamp;
            magneticBuffer.setTargetTimestamp(syncTimestamp);
            gravityBuffer.setTargetTimestamp(syncTimestamp);
        }
        int magneticState = magneticBuffer.getState();
        int gravityState = gravityBuffer.getState();
        // A waiting buffer needs a later sample before it can interpolate, so the same target is
        // retried on the next event without advancing.
        if (magneticState == SensorSampleBuffer.STATE_WAITING || gravityState == SensorSampleBuffer.STATE_WAITING) {
            return;
        }
        // If either buffer is empty, meaning the target lies before its first sample, this frame
        // yields no heading but the target still advances: with sync 995 and the first magnetic
        // sample at 1000, the next try is at 1015.
        if (magneticState == SensorSampleBuffer.STATE_READY && gravityState == SensorSampleBuffer.STATE_READY) {
            float[] magneticValues = magneticBuffer.getInterpolatedValues();
            float[] gravityValues = gravityBuffer.getInterpolatedValues();
            double heading = computeMagneticHeading(gravityValues, magneticValues, orientationDegrees);
            notifyHeading(heading, syncTimestamp);
        }

        // Both buffers move to the next frame together, keeping their targets equal.
        syncTimestamp += FRAME_INTERVAL_MS;
        magneticBuffer.setTargetTimestamp(syncTimestamp);
        gravityBuffer.setTargetTimestamp(syncTimestamp);
    }

    /**
     * Uses the same frame stepping as updateHeading, but with a single buffer whose target is
     * seeded from its own first sample.
     */
    private void onRotationChanged(SensorEvent event) {
        rotationBuffer.add(event);
        if (rotationBuffer.getTargetTimestamp() == -1) {
            rotationBuffer.setTargetTimestamp(rotationBuffer.getFirstSampleTime());
        }
        long targetTimestamp = rotationBuffer.getTargetTimestamp();
        int state = rotationBuffer.getState();
        if (state == SensorSampleBuffer.STATE_WAITING) {
            return;
        }
        if (state == SensorSampleBuffer.STATE_READY) {
            float[] values = rotationBuffer.getInterpolatedValues();
            double heading = computeRotationHeading(values, orientationDegrees);
            notifyHeading(heading, targetTimestamp);
        }
        // Reached after a ready or empty state; the heading above used the target read before this
        // advance.
        rotationBuffer.setTargetTimestamp(targetTimestamp + FRAME_INTERVAL_MS);
    }

    private void onMagneticChanged(SensorEvent event) {
        magneticBuffer.add(event);
        updateHeading();
    }

    /**
     * A copy taken under the lock, so a listener may add or remove listeners from its callback,
     * and other threads may do so meanwhile.
     */
    private List<CompassListener> copyOfListeners() {
        synchronized (compassListeners) {
            return new ArrayList<>(compassListeners);
        }
    }

    /**
     * Stores the heading for getLastHeading, then notifies each listener, using a copy of the
     * list, with the value cast to float.
     */
    private void notifyHeading(double heading, long targetTimestamp) {
        this.heading = heading;
        for (CompassListener listener : copyOfListeners()) {
            listener.onCompassChanged((float) this.heading);
        }
    }

    /**
     * Builds a rotation matrix from the rotation vector and takes its first orientation angle, the
     * azimuth in radians. An azimuth of 30 degrees with an orientation of 90 gives -60. Null
     * values or an unknown orientation give NaN.
     */
    private double computeRotationHeading(float[] values, int orientation) {
        if (values == null || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return Double.NaN;
        }
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
        float[] orientationVals = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientationVals);
        return normalizeAngle(Math.toDegrees(orientationVals[0]) - orientation);
    }

    /**
     * Works like computeRotationHeading, but the rotation matrix comes from the gravity and
     * magnetic vectors, and no inclination matrix is requested.
     */
    private double computeMagneticHeading(float[] gravityValues, float[] magneticValues, int orientation) {
        if (gravityValues == null || magneticValues == null || orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return Double.NaN;
        }
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues);
        float[] orientationVals = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientationVals);
        return normalizeAngle(Math.toDegrees(orientationVals[0]) - orientation);
    }

    @Override
    public int getLastAccuracySensorStatus() {
        // Last accuracy reported for the rotation vector or magnetic sensor, or high after a start
        // with no report yet.
        return accuracy;
    }

    @Override
    public float getLastHeading() {
        return (float) heading;
    }

    /**
     * Holds time-ordered samples of one sensor and produces values linearly interpolated at a
     * target time that only moves forward. Empty means the target precedes every kept sample,
     * waiting means no sample lies after the target yet, and ready means values for the target are
     * available. A new buffer starts out waiting.
     */
    private static class SensorSampleBuffer {
        public static final int STATE_EMPTY = 0;
        public static final int STATE_WAITING = 1;
        public static final int STATE_READY = 2;

        /**
         * This is only the initial capacity; interpolate drops samples older than the one just
         * before the target.
         */
        private final ArrayDeque<SensorSample> samples = new ArrayDeque<>(1000);
        private long targetTimestamp = -1;
        private float[] interpolatedValues = null;
        private int state = STATE_WAITING;
        /**
         * Set when the target moves; while it is set, each added sample retries the interpolation.
         */
        private boolean pendingInterpolation = false;

        public void setTargetTimestamp(long timestamp) {
            // Earlier or equal targets are ignored, so seeding twice with -1 or repeating a frame
            // has no effect.
            if (timestamp <= targetTimestamp) {
                return;
            }
            targetTimestamp = timestamp;
            pendingInterpolation = true;
            interpolate();
        }

        /**
         * Returns a copy, so callers can't change the buffered result, or null unless the state is
         * ready.
         */
        public float[] getInterpolatedValues() {
            if (state == STATE_READY) {
                float[] result = new float[interpolatedValues.length];
                System.arraycopy(interpolatedValues, 0, result, 0, interpolatedValues.length);
                return result;
            }
            return null;
        }

        public void reset() {
            samples.clear();
            targetTimestamp = -1;
            interpolatedValues = null;
            state = STATE_WAITING;
            pendingInterpolation = false;
        }

        public void add(SensorEvent event) {
            if (event == null) {
                return;
            }
            SensorSample sample = new SensorSample(event);
            // A sample is kept only if it is strictly later in milliseconds than the newest one,
            // so timestamps stay strictly increasing: events at 1000.4 and 1000.9 ms both truncate
            // to 1000, and the second is dropped.
            if (samples.isEmpty() || (!samples.isEmpty() && samples.peekLast().timestampMs < sample.timestampMs)) {
                samples.addLast(sample);
            }
            interpolate();
        }

        // Linearly interpolates the sample values at the target timestamp
        private void interpolate() {
            if (samples.isEmpty()) {
                return;
            }
            if (!pendingInterpolation) {
                return;
            }
            SensorSample before = null;
            SensorSample after = null;
            {
                int index = 0;
                // Finds the last sample at or before the target and the first one after it.
                for (SensorSample sample : samples) {
                    if (sample.timestampMs > targetTimestamp) {
                        after = sample;
                        break;
                    }
                    ++index;
                    before = sample;
                }
                // Drops every sample older than before, so before becomes the head: with samples
                // at 980, 990, 1000 and 1010 and target 1005, index reaches 3 and two samples are
                // removed, leaving 1000 first.
                while (index > 1) {
                    samples.pollFirst();
                    --index;
                }
            }
            // The target precedes all samples. Clearing the pending flag stops later adds from
            // retrying until the target moves again.
            if (before == null) {
                pendingInterpolation = false;
                state = STATE_EMPTY;
                return;
            }
            long startMs = before.timestampMs;
            long endMs = targetTimestamp;
            // An exact match needs no neighbour and is copied as is.
            if (before.timestampMs == targetTimestamp) {
                state = STATE_READY;
                interpolatedValues = before.values.clone();
                return;
            }
            // No sample lies after the target yet; the pending flag stays set, so the next add
            // tries again.
            if (after == null) {
                state = STATE_WAITING;
                return;
            }
            pendingInterpolation = false;
            state = STATE_READY;
            // Timestamps are strictly increasing, so the denominator is positive. With before at
            // 1000, after at 1010 and target 1005, the ratio is 0.5 and each value lands halfway.
            float ratio =  (endMs - startMs) * 1.f / (after.timestampMs - startMs);
            // The result array is allocated once, sized from the first sample used, and
            // overwritten afterwards.
            if (interpolatedValues == null) {
                interpolatedValues = new float[before.values.length];
            }
            for (int n = 0; n < interpolatedValues.length; ++n) {
                interpolatedValues[n] = before.values[n] + (after.values[n] - before.values[n]) * ratio;
            }
        }

        public long getFirstSampleTime() {
            return samples.isEmpty() ? -1 : samples.peekFirst().timestampMs;
        }

        public long getTargetTimestamp() {
            return targetTimestamp;
        }

        public int getState() {
            return state;
        }

        public int getSampleCount() {
            return samples.size();
        }

    }

    private static class SensorSample {
        public final long timestampMs;
        public final float[] values;

        SensorSample(SensorEvent event) {
            // Converts nanoseconds to milliseconds by integer division, dropping the
            // sub-millisecond part.
            this.timestampMs = event.timestamp / 1000000;
            float[] values = event.values;
            // Copies the values so the stored sample does not share the event's array.
            this.values = new float[values.length];
            System.arraycopy(values, 0, this.values, 0, values.length);
        }
    }

    private class OrientationListener extends OrientationEventListener {
        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings, as when the device lies flat, are skipped, so the last known
            // orientation stays in use.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }
            orientationDegrees = orientation;
        }
    }

}
