/*
 * Holds a copy of one sensor event's values, with its timestamp in microseconds and an estimated
 * wall-clock time.
 */
package scan;

import android.hardware.SensorEvent;
import android.os.SystemClock;

public class SensorReading {
    public final long timestampMicros;
    public final long wallClockMicros;
    public final float[] values;

    public SensorReading(SensorEvent event) {
        timestampMicros = event.timestamp / 1000;
        // Adds the boot-time wall-clock offset, in µs, to the event time. Example: an offset of
        // 1,000,000 ms and a timestamp of 5,000,000,000 ns give 5,000,000 µs and 1,005,000,000 µs.
        wallClockMicros = ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000) + timestampMicros;
        values = new float[event.values.length];

        System.arraycopy(event.values, 0, values, 0, event.values.length);
    }

    public SensorReading(long nTimestampMicros, long nWallClockMicros, float[] nValues) {
        timestampMicros = nTimestampMicros;
        wallClockMicros = nWallClockMicros;
        values = new float[nValues.length];

        System.arraycopy(nValues, 0, values, 0, nValues.length);
    }
}
