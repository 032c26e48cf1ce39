/*
 * Turns Android sensor events into named readings and samples for a chosen set of sensors,
 * identified by the string keys of SENSOR_TYPES. Setup runs in order: setRequestedSensors()
 * filters the names, createListeners() resolves each one to a device sensor and builds a
 * SensorEventAdapter for every sensor it finds, and start() registers those adapters on a Handler
 * for the given looper. Each adapter uses its per-sensor period if one is set, or the default
 * otherwise. Each event goes to the reading listener as a SensorReading and to the sample listener
 * as a SensorSample tagged with the adapter's last accuracy label. stop() mutes and unregisters
 * the adapters but keeps them, so a later start() reuses them.
 */
package scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Provee información de eventos cuando sensores de interés cambian.
  * <p>
  * No produce ninguna información hasta que llama al método `start()`.
  */
public class SensorHub {

    /** Tipos de sensores que soporta.
      */
    public static final List<String> SUPPORTED_SENSORS;

    /** Mapeo de nombres de sensores válidos (ver SUPPORTED_SENSORS)
      * y los valores que representa en Android (ie Sensor.TYPE_ACCELEROMETER)
      */
    public static final Map<String, Integer> SENSOR_TYPES;

    /** Nivel de precisión `low`
      */
    public static final String ACCURACY_LOW = "low";

    /** Nivel de precisión `high`
      */
    public static final String ACCURACY_HIGH = "high";

    /** Nivel de precisión `medium`
      */
    public static final String ACCURACY_MEDIUM = "medium";

    /** Nivel de precisión `unreliable`
      */
    public static final String ACCURACY_UNRELIABLE = "unreliable";

    /** Nivel de precisión `nocontact`
      */
    public static final String ACCURACY_NO_CONTACT = "nocontact";

    /** Valor de delay por defecto, en microsegundos
      */
    public static final int DEFAULT_DELAY_US = 10000;

    /** Aceleración sin incluir la aceleración de la gravedad
      */
    public static final String SENSOR_LINEAR_ACCELERATION = "linearAcceleration";

    /** Velocidad de rotación
      */
    public static final String SENSOR_GYROSCOPE = "gyroscope";

    /** Vector de gravedad
      */
    public static final String SENSOR_GRAVITY = "gravity";

    /** Campo magnético en micro-Tesla (uT)
      */
    public static final String SENSOR_MAGNETIC = "magnetic";

    /** Componentes de orientación del equipo
      */
    public static final String SENSOR_ROTATION_VECTOR = "rotationVector";

    /** Componentes de orientación del equipo
      * <p>No usa el componente magnético
      */
    public static final String SENSOR_GAME_ROTATION_VECTOR = "gameRotationVector";

    /** Componentes de orientación del equipo
      * <p>Utiliza principalmente el componente magnético
      */
    public static final String SENSOR_GEOMAGNETIC_ROTATION_VECTOR = "geomagneticRotationVector";

    /** Sensor de presión de aire ambiente
      */
    public static final String SENSOR_PRESSURE = "pressure";

    /** Cantidad de pasos dados desde el reinicio del equipo
      */
    public static final String SENSOR_STEP_COUNTER = "stepCounter";

    /** Detección de cada paso dado
      */
    public static final String SENSOR_STEP_DETECTOR = "stepDetector";

    /** Aceleración
      * <p>
      * Incluye la gravedad.
      */
    public static final String SENSOR_ACCELERATION = "acceleration";

    static {

        SENSOR_TYPES = new HashMap<>();
        SENSOR_TYPES.put(SENSOR_ACCELERATION, Sensor.TYPE_ACCELEROMETER);
        SENSOR_TYPES.put(SENSOR_LINEAR_ACCELERATION, Sensor.TYPE_LINEAR_ACCELERATION);
        SENSOR_TYPES.put(SENSOR_GYROSCOPE, Sensor.TYPE_GYROSCOPE);
        SENSOR_TYPES.put(SENSOR_GRAVITY, Sensor.TYPE_GRAVITY);
        SENSOR_TYPES.put(SENSOR_MAGNETIC, Sensor.TYPE_MAGNETIC_FIELD);
        SENSOR_TYPES.put(SENSOR_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR);
        SENSOR_TYPES.put(SENSOR_GAME_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR);
        SENSOR_TYPES.put(SENSOR_GEOMAGNETIC_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        SENSOR_TYPES.put(SENSOR_PRESSURE, Sensor.TYPE_PRESSURE);
        SENSOR_TYPES.put(SENSOR_STEP_COUNTER, Sensor.TYPE_STEP_COUNTER);
        SENSOR_TYPES.put(SENSOR_STEP_DETECTOR, Sensor.TYPE_STEP_DETECTOR);

        // Built from a HashMap key set, so the list order is unspecified; it holds exactly the
        // keys of SENSOR_TYPES and cannot be modified.
        SUPPORTED_SENSORS = Collections.unmodifiableList(new ArrayList<>(SENSOR_TYPES.keySet()));

    }

    /**
     * Returns -1 for null or unsupported names, otherwise the per-sensor override if one was set,
     * else the shared default in microseconds. Example: with no override and the default of 10000,
     * "gyroscope" yields 10000 and "foo" yields -1.
     */
    public int getDelayFor(String sensorName) {
        if (sensorName == null) {
            return -1;
        }

        if (SUPPORTED_SENSORS.contains(sensorName) == false) {
            return -1;
        }

        if (sensorDelays.containsKey(sensorName) == true) {
            return sensorDelays.get(sensorName);
        }

        return delay;
    }

    public class SensorEventAdapter implements SensorEventListener {

        /**
         * Latest accuracy label for this sensor; it starts at high until the system reports
         * otherwise and is copied into every SensorSample.
         */
        public String accuracy;
        public Sensor sensor;
        public String sensorName;
        /**
         * Set by stop() and cleared by start(); callbacks still queued after unregistering are
         * dropped while it is true.
         */
        public boolean stopped;

        public SensorEventAdapter(Sensor sensor, String name) {

            this.sensor = sensor;
            sensorName = name;
            stopped = false;
            accuracy = ACCURACY_HIGH;

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int nAccuracy) {

            if (stopped == true) {
                return;
            }

            // Maps the SensorManager status constants to string labels; any other value falls
            // through to nocontact.
            if (nAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                accuracy = ACCURACY_HIGH;

            } else if (nAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                accuracy = ACCURACY_MEDIUM;

            } else if (nAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                accuracy = ACCURACY_LOW;

            } else if (nAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                accuracy = ACCURACY_UNRELIABLE;

            } else {
                accuracy = ACCURACY_NO_CONTACT;
            }

            if (readingListener != null) {
                readingListener.onAccuracyChanged(sensorName, accuracy);
            }

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (stopped == true) {
                return;
            }

            // Events produced before start() are ignored
            if (event.timestamp < startNanos) {
                return;
            }

            if (readingListener != null) {
                // The two listeners are independent and either may be null; each event builds a
                // separate object per listener, with its own copy of the values array.
                readingListener.onSensorReading(sensorName, new SensorReading(event));
            }

            if (sampleListener != null) {
                sampleListener.onSample(new SensorSample(sensorName, event, accuracy));
            }

        }

        public void stop() {

            stopped = true;

        }

    }

    public List<String> requestedSensors;
    public List<String> availableSensors;
    public List<String> unavailableSensors;
    public List<SensorEventAdapter> listeners;
    public SensorReadingListener readingListener;
    public SensorSampleListener sampleListener;
    public SensorManager sensorManager;
    /**
     * Per-sensor sampling periods in microseconds that override delay; kept across stop() and
     * start().
     */
    public Map<String, Integer> sensorDelays;
    /**
     * SystemClock.elapsedRealtimeNanos() captured by start(); event timestamps below it are
     * discarded so readings from before the current run never reach the listeners.
     */
    public long startNanos;
    public boolean started;
    public int delay;
    public Handler handler;

    public SensorHub(Context context) {

        started = false;
        requestedSensors = new ArrayList<>();
        delay = DEFAULT_DELAY_US;
        sensorDelays = new HashMap<>();
        availableSensors = new ArrayList<>();
        unavailableSensors = new ArrayList<>();
        listeners = new ArrayList<>();
        startNanos = 0;

        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

    }

    public int getDelay() {
        return delay;
    }

    /**
     * Not guarded by started; a new value reaches the adapters only at the next start().
     */
    public void setDelay(int microseconds) {
        delay = microseconds;
    }

    public void setSampleListener(SensorSampleListener listener) {
        sampleListener = listener;
    }

    public void setReadingListener(SensorReadingListener listener) {
        readingListener = listener;
    }

    /**
     * Ignored while started. Names not in SENSOR_TYPES and repeats are dropped, keeping first-seen
     * order; null just empties the list.
     */
    public void setRequestedSensors(List<String> sensors) {

        if (started == true) {
            return;
        }

        requestedSensors.clear();

        if (sensors == null) {
            return;
        }

        for (String name : sensors) {

            if (SENSOR_TYPES.containsKey(name) == false) {
                continue;
            }

            if (requestedSensors.contains(name) == true) {
                continue;
            }

            requestedSensors.add(name);

        }

    }

    /**
     * Returns a copy, so edits to it do not change the request.
     */
    public List<String> getRequestedSensors() {
        return new ArrayList<>(requestedSensors);
    }

    /**
     * Removing an override makes that sensor fall back to delay at the next start().
     */
    public void clearSensorDelay(String name) {

        if (name == null) {
            return;
        }

        sensorDelays.remove(name);

    }

    public void clearSensorDelays() {

        sensorDelays.clear();

    }

    /**
     * Returns the live list, which createListeners() clears and refills.
     */
    public List<String> getAvailableSensors() {

        return availableSensors;

    }

    public List<String> getUnavailableSensors() {

        return unavailableSensors;

    }

    public boolean isStarted() {

        return started;

    }

    /**
     * Must run after setRequestedSensors() and before start(), otherwise start() has no adapters
     * to register. Calling it again while stopped rebuilds all three lists from the current
     * request.
     */
    public void createListeners() {

        if (started == true) {
            return;
        }

        availableSensors.clear();
        unavailableSensors.clear();
        listeners.clear();

        for (String name : requestedSensors) {

            // get() cannot return null here because setRequestedSensors() only admits keys of
            // SENSOR_TYPES.
            int type = SENSOR_TYPES.get(name);

            // The wake-up variant is tried first and the non-wake-up one is the fallback; a sensor
            // with neither goes into unavailableSensors.
            Sensor sensor = sensorManager.getDefaultSensor(type, true);

            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(type, false);
            }

            if (sensor == null) {

                unavailableSensors.add(name);

            } else {

                availableSensors.add(name);

                listeners.add(new SensorEventAdapter(sensor, name));

            }

        }

    }

    public void startOnMainThread() {

        start(Looper.getMainLooper());

    }

    public void start(Looper looper) {

        if (started == true) {
            return;
        }

        started = true;
        // Events for every adapter are delivered on this looper's thread.
        handler = new Handler(looper);
        startNanos = SystemClock.elapsedRealtimeNanos();

        for (SensorEventAdapter listener : listeners) {

            // A per-sensor override wins over the shared delay; for example, a gyroscope override
            // of 20000 with a default of 10000 registers at 20000 µs.
            int microseconds = delay;

            if (sensorDelays.containsKey(listener.sensorName) == true) {
                microseconds = sensorDelays.get(listener.sensorName);
            }

            // Unmuted again after an earlier stop(). Events are delivered on the given looper
            // through this handler.
            listener.stopped = false;
            sensorManager.registerListener(listener, listener.sensor, microseconds, handler);

        }

    }

    /**
     * Null and unsupported names are ignored; the value is the sampling period in microseconds
     * that start() passes to registerListener.
     */
    public void setSensorDelay(String name, int microseconds) {

        if (name == null) {
            return;
        }

        if (SUPPORTED_SENSORS.contains(name) == false) {
            return;
        }

        sensorDelays.put(name, microseconds);

    }

    public void stop() {

        if (started == false) {
            return;
        }

        started = false;
        handler = null;

        for (SensorEventAdapter listener : listeners) {

            // Marking each adapter stopped before unregistering keeps events already queued on the
            // handler from reaching the listeners.
            listener.stop();
            sensorManager.unregisterListener(listener, listener.sensor);

        }

    }

}
