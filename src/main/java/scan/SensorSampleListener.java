/*
 * Receives each sensor event as a SensorSample that carries its name and accuracy.
 */
package scan;

public interface SensorSampleListener {

    void onSample(SensorSample sample);

}
