/*
 * Requests fused location updates from Google Play services at one or two priorities and forwards
 * batches, single fixes and availability changes to one PositionListener. mode decides which of
 * the two FusedCallback instances start() registers: high accuracy, balanced power, or both. Each
 * callback stamps the fixes it reports with its own provider tag, so the listener can tell the two
 * streams apart. Both callbacks share the outer available flag, so the listener hears only real
 * transitions, whichever stream reported them. stop() mutes the callbacks, removes them and drops
 * them; the next start() builds fresh ones.
 */
package scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProvider {

    /**
     * start() passes intervalSeconds * 1000 as the interval in ms, so 2 gives 2000.
     */
    public static final int INTERVAL_SECONDS = 2;
    public static final float MIN_DISTANCE = 0.5F;

    /**
     * Mode values for setMode; any other int makes start() register neither request.
     */
    public static final int MODE_HIGH_ACCURACY = 1;
    public static final int MODE_BALANCED = 2;
    public static final int MODE_BOTH = 3;

    public int intervalSeconds;
    public float minDistance;
    public int mode;
    public PositionListener listener;
    public boolean started;
    public com.google.android.gms.location.FusedLocationProviderClient fusedClient;
    public FusedCallback highAccuracyCallback;
    public FusedCallback balancedCallback;
    /**
     * Last availability reported to the listener; reset to true on each start(), so only a report
     * of unavailable triggers the first notification.
     */
    public boolean available;

    public class FusedCallback extends LocationCallback {

        public String providerTag;
        /**
         * Set by stop() so results already queued on the looper after removal are ignored.
         */
        public boolean stopped;

        public FusedCallback(String providerTag) {

            stopped = false;
            this.providerTag = providerTag;

        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {

            if (stopped == true) {
                return;
            }

            boolean isLocationAvailable = availability.isLocationAvailable();

            // With both modes on, each callback may report the same state, and comparing with the
            // shared flag suppresses the repeat. Example: high accuracy reports false (true to
            // false, notify), then balanced reports false (no change, silent).
            if (isLocationAvailable != available) {

                available = isLocationAvailable;

                if (listener != null) {
                    listener.onAvailabilityChanged(available);
                }

            }

        }

        @Override
        public void onLocationResult(LocationResult result) {

            if (stopped == true) {
                return;
            }

            List<Location> locations = result.getLocations();
            ArrayList<LocationFix> list = new ArrayList<>(locations.size());

            for (Location location : locations) {

                // Overwrites the provider name on each Location in the result, so the tag replaces
                // whatever name the service set.
                location.setProvider(providerTag);
                list.add(new LocationFix(location));

            }

            // fix stays null when the result has no last location, and the listener then receives
            // null.
            LocationFix fix = null;
            Location location = result.getLastLocation();

            if (location != null) {

                location.setProvider(providerTag);
                fix = new LocationFix(result.getLastLocation());

            }

            if (listener != null) {

                // The batch is delivered before the single latest fix.
                listener.onLocationsChanged(list);
                listener.onLocationChanged(fix);

            }

        }

        public void stop() {

            stopped = true;

        }

    }

    public FusedLocationProvider(Context context) {

        started = false;

        intervalSeconds = INTERVAL_SECONDS;
        minDistance = MIN_DISTANCE;
        mode = MODE_BOTH;
        highAccuracyCallback = null;
        balancedCallback = null;
        available = true;
        fusedClient = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());

    }

    public int getMode() {

        return mode;

    }

    public boolean isStarted() {

        return started;

    }

    public void setListener(PositionListener listener) {

      this.listener = listener;

    }

    /**
     * Ignored while started because the mode read at start() also decides which callbacks stop()
     * removes.
     */
    public void setMode(int mode) {

        if (started == true) {
            return;
        }

        this.mode = mode;

    }

    public void startOnMainThread() {

        start(Looper.getMainLooper());

    }

    @SuppressLint("MissingPermission")
    public void start(Looper looper) {

        if (started == true) {
            return;
        }

        started = true;

        LocationRequest highAccuracyRequest = new LocationRequest();

        highAccuracyRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Both requests use the same millisecond interval; setSmallestDisplacement takes metres.
        highAccuracyRequest.setInterval(intervalSeconds * 1000);
        highAccuracyRequest.setSmallestDisplacement(minDistance);

        LocationRequest balancedRequest = new LocationRequest();

        balancedRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        balancedRequest.setInterval(intervalSeconds * 1000);
        balancedRequest.setSmallestDisplacement(minDistance);

        // Both callbacks are created even when only one is requested, so stop() can call stop() on
        // each without null checks.
        highAccuracyCallback = new FusedCallback( "fusedHighAccuracy" );
        balancedCallback = new FusedCallback( "fusedBalancedAccuracy" );
        available = true;

        if (mode == MODE_HIGH_ACCURACY || mode == MODE_BOTH) {
            fusedClient.requestLocationUpdates(highAccuracyRequest, highAccuracyCallback, looper);
        }

        if (mode == MODE_BALANCED || mode == MODE_BOTH) {
            fusedClient.requestLocationUpdates(balancedRequest, balancedCallback, looper);
        }

    }

    public void stop() {

        if (started == false) {
            return;
        }

        started = false;

        highAccuracyCallback.stop();
        balancedCallback.stop();

        if (mode == MODE_HIGH_ACCURACY || mode == MODE_BOTH) {
            fusedClient.removeLocationUpdates(highAccuracyCallback);
        }

        if (mode == MODE_BALANCED || mode == MODE_BOTH) {
            fusedClient.removeLocationUpdates(balancedCallback);
        }

        highAccuracyCallback = null;
        balancedCallback = null;

    }

}
