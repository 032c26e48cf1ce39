package scan;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

/** Representa una unica ubicación del usuario.
  * <p>
  * Una LocationFix inválida tiene latitud y longitud igual a LocationFix.INVALID_VALUE
  */
public class LocationFix {
    /**
     * Latitude and longitude of an invalid fix. It lies outside the valid degree range, so no real
     * position matches it.
     */
    public static final float INVALID_VALUE = -1000;

    /** Momento en el que se detectó la ubicación, según la unidad monotónica de medida de tiempo del equipo
      */
    public final long elapsedRealtimeMillis;

    /** Momento en el que se detectó la ubicación, según el reloj del equipo.
      * <br> Es igual a `System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedRealtimeMillis`
      */
    public final long timeMillis;

    /** Radio de precisión en metros.
      */
    public final float accuracy;

    /** Altitud en metros
      */
    public final double altitude;

    /** Ángulo de movimiento en grados.
      */
    public final float bearing;

    /** Latitud en grados
      */
    public final double latitude;

    /** Longitud en grados
      */
    public final double longitude;

    /** Proveedor de la ubicación
      */
    public final String provider;

    /** Velocidad en metros/segundos
      */
    public final float speed;

    /** Precisión de bearing, en grados. Solo para API>=26.
      */
    public final float bearingAccuracy;

    /** Precisión de speed, en metros/segundo. Solo para API>=26.
      */
    public final float speedAccuracy;

    /** Precisión de la altitud, en metros. Solo para API>=26.
      */
    public final float verticalAccuracy;

    /** Crea un LocationFix inválida
      */
    public LocationFix() {

        // Test validity with latitude and longitude against INVALID_VALUE. The -1 timestamps only
        // accompany that.
        elapsedRealtimeMillis = -1;
        timeMillis = -1;
        accuracy = 0;
        altitude = 0;
        bearing = 0;
        latitude = INVALID_VALUE;
        longitude = INVALID_VALUE;
        provider = "";
        speed = 0;
        bearingAccuracy = 0;
        speedAccuracy = 0;
        verticalAccuracy = 0;

    }

    /** Crea una nueva LocationFix
      */
    public LocationFix(
        long nElapsedRealtimeMillis,
        long nTimeMillis,
        float nAccuracy,
        float nBearing,
        float nLatitude,
        float nLongitude,
        String nProvider,
        float nSpeed
    ) {

        // Altitude and the API 26 accuracies are not taken here and stay 0.
        elapsedRealtimeMillis = nElapsedRealtimeMillis;
        timeMillis = nTimeMillis;
        accuracy = nAccuracy;
        altitude = 0;
        bearing = nBearing;
        latitude = nLatitude;
        longitude = nLongitude;
        provider = nProvider;
        speed = nSpeed;
        bearingAccuracy = 0;
        speedAccuracy = 0;
        verticalAccuracy = 0;

    }

    public LocationFix(Location location) {

        // Nanoseconds to milliseconds, so 1500000000 ns gives 1500 ms.
        elapsedRealtimeMillis = location.getElapsedRealtimeNanos() / 1000000;
        // Moves monotonic time onto the wall clock. With a wall time of 1000000 ms and 50000 ms
        // since boot, a fix at 49000 gives 999000.
        timeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedRealtimeMillis;
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        bearing = location.getBearing();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        provider = location.getProvider();
        speed = location.getSpeed();

        // These getters exist only from API 26. Older devices get 0, which looks the same as a
        // real zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
            bearingAccuracy = location.getBearingAccuracyDegrees();
            verticalAccuracy = location.getVerticalAccuracyMeters();

        } else {

            speedAccuracy = 0;
            bearingAccuracy = 0;
            verticalAccuracy = 0;

        }

    }

}
