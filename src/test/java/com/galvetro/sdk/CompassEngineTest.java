package com.galvetro.sdk;

import static org.junit.Assert.assertEquals;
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
        engine.addCompassListener(new CompassListener() {
            @Override
            public void onCompassChanged(float heading) {
                headings.add(heading);
            }

            @Override
            public void onCompassAccuracyChange(int accuracy) {
            }
        });

        // The device turned 90 degrees about its vertical axis: a quaternion (0, 0, sin 45, cos 45).
        float half = (float) Math.sin(Math.PI / 4);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, half, half}).setTimestamp(100_000_000L).build());

        assertEquals(1, headings.size());
        assertEquals(-90f, headings.get(0), 0.01f);
        assertEquals(-90f, engine.getLastHeading(), 0.01f);
    }
}
