package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.mapbox.mapboxsdk.location.CompassListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassEngineTest {

    @Test
    public void rotationVectorEventsGiveTheHeading() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);

        CompassEngine engine = new CompassEngine(context);
        List<Float> headings = new ArrayList<>();
        engine.addCompassListener(recorder(headings));

        // The device turned 90 degrees about its vertical axis: a quaternion (0, 0, sin 45, cos 45).
        float half = (float) Math.sin(Math.PI / 4);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, half, half}).setTimestamp(100_000_000L).build());

        assertEquals(1, headings.size());
        assertEquals(-90f, headings.get(0), 0.01f);
        assertEquals(-90f, engine.getLastHeading(), 0.01f);
    }

    private static CompassListener recorder(List<Float> headings) {
        return new CompassListener() {
            @Override
            public void onCompassChanged(float heading) {
                headings.add(heading);
            }

            @Override
            public void onCompassAccuracyChange(int accuracy) {
            }
        };
    }

    private static void send(ShadowSensorManager sensors, Sensor sensor, float[] values, long millis) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(millis * 1_000_000L).build());
    }

    @Test
    public void aListenerMayRemoveItselfWhenItHearsTheHeading() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        CompassEngine engine = new CompassEngine(context);
        List<Float> headings = new ArrayList<>();
        engine.addCompassListener(new CompassListener() {
            @Override
            public void onCompassChanged(float heading) {
                engine.removeCompassListener(this);
            }

            @Override
            public void onCompassAccuracyChange(int accuracy) {
            }
        });
        engine.addCompassListener(recorder(headings));

        send(sensors, rotation, new float[]{0f, 0f, 0f, 1f}, 100);

        assertEquals(1, headings.size());
    }

    /** Without a rotation vector sensor the heading comes from the magnetometer and gravity. */
    @Test
    public void magneticHeadingStartsAfreshWhenAListenerComesBack() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensors.addSensor(magnetic);
        sensors.addSensor(gravity);
        CompassEngine engine = new CompassEngine(context);
        List<Float> headings = new ArrayList<>();
        CompassListener listener = recorder(headings);
        // Lying flat with the top edge to the north
        float[] down = {0f, 0f, 9.81f};
        float[] north = {0f, 20f, -40f};

        engine.addCompassListener(listener);
        for (long millis : new long[]{100, 140}) {
            send(sensors, gravity, down, millis);
            send(sensors, magnetic, north, millis);
        }
        engine.removeCompassListener(listener);
        engine.addCompassListener(listener);
        send(sensors, magnetic, north, 200);
        send(sensors, gravity, down, 200);

        assertEquals(3, headings.size());
        assertTrue(Math.abs(headings.get(2)) < 0.01f);
    }
}
