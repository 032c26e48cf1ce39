package scan;

import android.hardware.SensorEvent;
import android.os.SystemClock;

/** Representa un muestreo de un sensor
  * <p>
  * Tiene la misma información que {@link scan.SensorReading} pero agrega los valores `sensorName` y `accuracy`
  */
public class SensorSample {
    /**
     * Not final, unlike the other fields. It holds the accuracy label current when the event
     * arrived.
     */
    public String accuracy;
    public final String sensorName;
    public final long timestampMillis;
    public final long wallClockMillis;
    public final float[] values;

    public SensorSample(String nSensorName, SensorEvent event, String nAccuracy) {
        sensorName = nSensorName;
        // event.timestamp is in nanoseconds, so 5,000,000 becomes 5 ms.
        timestampMillis = event.timestamp / 1000000;
        wallClockMillis = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) + timestampMillis;
        values = new float[event.values.length];

        // Copied so the sample keeps its own values apart from the event's array.
        System.arraycopy(event.values, 0, values, 0, event.values.length);

        accuracy = nAccuracy;
    }

    /**
     * The input array is copied, not kept.
     */
    public SensorSample(String nSensorName, long nTimestampMillis, long nWallclockMillis, float[] nValues, String nAccuracy) {
        sensorName = nSensorName;
        timestampMillis = nTimestampMillis;
        wallClockMillis = nWallclockMillis;
        values = new float[nValues.length];

        System.arraycopy(nValues, 0, values, 0, nValues.length);

        accuracy = nAccuracy;
    }

    public SensorReading toReading() {
        return new SensorReading(timestampMillis * 1000, wallClockMillis * 1000, values);
    }
}
