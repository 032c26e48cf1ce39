/*
 * Watches barometric pressure to decide whether the device's altitude has held steady over the
 * last few seconds. The sensor callback smooths each raw value against the previous smoothed one
 * and appends it to a deque, dropping readings older than five seconds. isStable converts the
 * oldest and newest kept values to altitudes and compares their difference with a threshold. The
 * deque is shared between the sensor thread and callers, so all access to it goes through the
 * lock. start and stop do nothing without a pressure sensor, and repeated calls are ignored until
 * the state changes.
 */
package com.galvetro.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayDeque;

class BarometerSensor implements StabilityDetector {

    /**
     * Weight of the newest raw value in the smoothing: with a previous smoothed value of 1000.0
     * and a raw 1010.0, the stored value is 1000.4.
     */
    private static final float SMOOTHING_FACTOR = 0.04f;
    /**
     * Five seconds, in nanoseconds.
     */
    private static final long MAX_SAMPLE_AGE_NANOS = 5_000_000_000L;
    /**
     * Altitude change in metres below which the readings count as stable; the comparison is
     * strict.
     */
    private static final float STABLE_ALTITUDE_M = 0.45f;

    private class PressureReading {
        public long timestampNanos;
        public float pressure;
    }

    private final boolean available;

    private SensorManager sensorManager;
    private Sensor pressureSensor;
    private ArrayDeque<PressureReading> readings;
    private boolean started = false;
    private final Object lock = new Object();

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            synchronized (lock) {
                float pressure = sensorEvent.values[0];
                // The first reading after start has nothing to smooth against and is stored raw.
                if (!readings.isEmpty()) {
                    float previousPressure = readings.peekLast().pressure;
                    pressure = (pressure - previousPressure) * SMOOTHING_FACTOR + previousPressure;
                }
                // Old readings are dropped before the new one is appended, so the newest reading
                // always survives.
                while (!readings.isEmpty() && elapsedRealtimeNanos - readings.peekFirst().timestampNanos > MAX_SAMPLE_AGE_NANOS) {
                    readings.pollFirst();
                }
                PressureReading reading = new PressureReading();
                reading.timestampNanos = sensorEvent.timestamp;
                reading.pressure = pressure;
                readings.addLast(reading);
            }
        }

    };

    /**
     * Availability is decided once here; without a pressure sensor, start and stop return early
     * and hasPressureSensor reports false.
     */
    public BarometerSensor(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor == null) {
            available = false;
            return;
        }
        available = true;
    }

    @Override
    public void start() {
        if (!available) {
            return;
        }
        if (started) {
            return;
        }
        synchronized (lock) {
            if (readings == null) {
                readings = new ArrayDeque<>();
            }
            // Clearing on each start keeps readings from an earlier session out of the window.
            readings.clear();
        }
        started = true;
        sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void stop() {
        if (!available) {
            return;
        }
        if (!started) {
            return;
        }
        started = false;
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public boolean isStable() {
        synchronized (lock) {
            // Before start, or with fewer than two readings, no change can be measured, so the
            // sensor counts as stable.
            if (readings == null || readings.size() < 2) {
                return true;
            }
            float oldestPressure = readings.peekFirst().pressure;
            float newestPressure = readings.peekLast().pressure;
            float seaLevelPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
            // Both pressures are turned into altitudes against standard sea-level pressure, and
            // only their difference is compared.
            float deltaAltitude = SensorManager.getAltitude(seaLevelPressure, newestPressure) - SensorManager.getAltitude(seaLevelPressure, oldestPressure);
            return Math.abs(deltaAltitude) < STABLE_ALTITUDE_M;
        }
    }

    public boolean hasPressureSensor() {
        return available;
    }

}
