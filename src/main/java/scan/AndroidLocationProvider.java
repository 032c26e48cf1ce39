/*
 * Wraps the platform LocationManager to stream position fixes, and the set of enabled providers,
 * to a single ScanResultListener. Settings stay fixed between start() and stop() because the
 * setters return early while started. start() registers the shared locationListener either for the
 * passive provider alone or for each entry of PROVIDERS, and stop() removes it from all of them at
 * once. Provider on/off callbacks keep providerStates current and republish the enabled names.
 * Fixes that arrive after stop() are dropped by the started check.
 */
package scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AndroidLocationProvider {

    public static final float MIN_DISTANCE = 0.5F;
    public static final int INTERVAL_SECONDS = 2;
    public static final boolean PASSIVE_ONLY = false;

    /**
     * Providers registered when passiveOnly is false; the constructor seeds providerStates with
     * their enabled flags.
     */
    public static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    public float minDistance;
    public int intervalSeconds;
    public boolean passiveOnly;
    public ScanResultListener listener;
    public LocationManager locationManager;
    /**
     * Maps a provider name to its last known enabled flag; it can also gain names reported by
     * onProviderEnabled or onProviderDisabled that are not in PROVIDERS.
     */
    public Map<String, Boolean> providerStates;
    public boolean started;

    public final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // Updates already queued on the looper can still arrive after stop(); this check
            // discards them.
            if (started == false) {
                return;
            }

            LocationFix fix = new LocationFix(location);

            if (listener != null) {
                listener.onResult(fix);
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Records the change, then republishes the whole enabled set, not just this provider.
            providerStates.put(provider, true);
            notifyEnabledProviders();
        }

        @Override
        public void onProviderDisabled(String provider) {
            providerStates.put(provider, false);
            notifyEnabledProviders();
        }

    };

    public AndroidLocationProvider(Context context) {

        started = false;
        minDistance = MIN_DISTANCE;
        intervalSeconds = INTERVAL_SECONDS;
        passiveOnly = PASSIVE_ONLY;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        providerStates = new HashMap<>();

        for (String provider : PROVIDERS) {
            providerStates.put(provider, locationManager.isProviderEnabled(provider));
        }

    }

    public boolean isStarted() {

        return started;

    }

    public float getMinDistance() {

        return minDistance;

    }

    public int getIntervalSeconds() {

        return intervalSeconds;

    }

    public boolean isPassiveOnly() {

        return passiveOnly;

    }

    public void setIntervalSeconds(int intervalSeconds) {

        // Changes made while started would not reach the active requests, so they are ignored;
        // call stop() first.
        if (started == true) {
            return;
        }

        this.intervalSeconds = intervalSeconds;

    }

    public void setMinDistance(float minDistance) {

        if (started == true) {
            return;
        }

        this.minDistance = minDistance;

    }

    public void setPassiveOnly(boolean passiveOnly) {

        if (started == true) {
            return;
        }

        this.passiveOnly = passiveOnly;

    }

    public void setListener(ScanResultListener listener) {

        this.listener = listener;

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

        // Passive mode does not refresh providerStates, so the names reported at the end of
        // start() come from the last recorded states.
        if (passiveOnly) {

            // The interval is given in milliseconds, so the default of 2 seconds becomes 2000;
            // minDistance is in metres.
            locationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                intervalSeconds * 1000,
                minDistance,
                locationListener,
                looper
            );

        } else {

            for (String provider : PROVIDERS) {

                // Refreshed here because the listener is unregistered while stopped, so a provider
                // toggled in that time left no record.
                providerStates.put(provider, locationManager.isProviderEnabled(provider));

                locationManager.requestLocationUpdates(
                    provider,
                    intervalSeconds * 1000,
                    minDistance,
                    locationListener,
                    looper
                );

            }

        }

        // Sent once at start so the listener learns the initial enabled set before any toggle.
        notifyEnabledProviders();

    }

    public void stop() {

        if (started == false) {
            return;
        }

        started = false;

        // One call unregisters the listener from every provider it was requested on.
        locationManager.removeUpdates(locationListener);

    }

    public final void notifyEnabledProviders() {

        if (listener != null) {

            ArrayList<String> names = new ArrayList<>();

            // HashMap iteration order is unspecified, so the names come in no fixed order; an
            // empty list means no provider is marked enabled.
            for (Map.Entry<String, Boolean> entry : providerStates.entrySet()) {

                if (entry.getValue() == true) {
                    names.add(entry.getKey());
                }

            }

            listener.onNamesResult(names);

        }

    }

}
