/*
 * Receives each sensor reading and each change of accuracy label, keyed by sensor name.
 */
package scan;

public interface SensorReadingListener {

    void onSensorReading(String sensor, SensorReading reading);
    void onAccuracyChanged(String sensor, String newValue);

}
