/*
 * Tests CompassEngine under Robolectric by registering shadow sensors, feeding synthetic sensor
 * events through the shadow SensorManager, and recording every heading a CompassListener receives.
 * Each test registers its sensors first, then creates the engine and adds listeners, then sends
 * events. The tests cover three cases: a rotation vector sensor alone, listeners that remove
 * themselves during dispatch, and a magnetometer plus gravity pair when no rotation vector sensor
 * is present.
 */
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

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's real sensor service, so sensors added here and events sent here
     * reach whatever the engine registered with that service.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    private final List<Float> headings = new ArrayList<>();

    /**
     * Creates a sensor of the given type and registers it with the shadow manager, so the service
     * reports a sensor of that type from then on.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /**
     * Static so that it captures only the list passed in; accuracy changes are ignored because no
     * test checks them.
     */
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

    /**
     * SensorEvent timestamps are in nanoseconds, so milliseconds are scaled by one million, e.g.
     * 100 ms becomes 100,000,000 ns; the event goes to every listener registered with the shadow
     * manager.
     */
    private void send(Sensor sensor, float[] values, long millis) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(millis * 1_000_000L).build());
    }

    @Test
    public void rotationVectorEventsGiveTheHeading() {
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        CompassEngine engine = new CompassEngine(context);
        engine.addCompassListener(recorder(headings));

        // The device turned 90 degrees about its vertical axis: a quaternion (0, 0, sin 45, cos 45).
        float half = (float) Math.sin(Math.PI / 4);
        // Rotation vector values hold the quaternion's vector part times the sine of half the
        // angle, followed by the cosine of half the angle: half of 90 degrees is 45, and sin 45
        // equals cos 45.
        send(rotation, new float[]{0f, 0f, half, half}, 100);

        assertEquals(1, headings.size());
        // The counterclockwise turn is expected as -90 rather than 90, so this pins the sign
        // convention of the reported heading.
        assertEquals(-90f, headings.get(0), 0.01f);
        assertEquals(-90f, engine.getLastHeading(), 0.01f);
    }

    @Test
    public void aListenerMayRemoveItselfWhenItHearsTheHeading() {
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        CompassEngine engine = new CompassEngine(context);
        engine.addCompassListener(new CompassListener() {
            @Override
            public void onCompassChanged(float heading) {
                // Removal happens while the engine is still dispatching this heading to its
                // listeners.
                engine.removeCompassListener(this);
            }

            @Override
            public void onCompassAccuracyChange(int accuracy) {
            }
        });
        // Added after the self-removing listener, so it is dispatched to later in the same round.
        engine.addCompassListener(recorder(headings));

        // The identity quaternion, meaning no rotation; only the count of deliveries matters here.
        send(rotation, new float[]{0f, 0f, 0f, 1f}, 100);

        // The second listener still hears the heading exactly once, so removal during dispatch
        // neither throws nor skips the next listener.
        assertEquals(1, headings.size());
    }

    /** Without a rotation vector sensor the heading comes from the magnetometer and gravity. */
    @Test
    public void magneticHeadingStartsAfreshWhenAListenerComesBack() {
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = addSensor(Sensor.TYPE_GRAVITY);
        CompassEngine engine = new CompassEngine(context);
        CompassListener listener = recorder(headings);
        // Lying flat with the top edge to the north
        float[] down = {0f, 0f, 9.81f};
        // The horizontal part of the field lies along the device's +y axis, the top edge, so north
        // is straight ahead and the heading should be 0; the -40 is the field dipping into the
        // ground.
        float[] north = {0f, 20f, -40f};

        engine.addCompassListener(listener);
        // Two gravity and magnetic pairs, 40 ms apart, are sent while the listener is registered.
        for (long millis : new long[]{100, 140}) {
            send(gravity, down, millis);
            send(magnetic, north, millis);
        }
        // Removing and re-adding the same listener is the case under test.
        engine.removeCompassListener(listener);
        engine.addCompassListener(listener);
        // After re-adding, the magnetic reading comes before gravity, the reverse of the earlier
        // order.
        send(magnetic, north, 200);
        send(gravity, down, 200);

        // Two headings from the first two pairs plus exactly one after re-adding: three in all,
        // with the last near 0, i.e. north.
        assertEquals(3, headings.size());
        assertTrue(Math.abs(headings.get(2)) < 0.01f);
    }
}
