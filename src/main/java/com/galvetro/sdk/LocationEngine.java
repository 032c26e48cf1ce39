package com.galvetro.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.galvetro.sdk.corelocation.PositioningEngine;
import com.galvetro.sdk.corelocation.PositioningEngineFactory;
import com.galvetro.sdk.corelocation.PositioningListener;
import com.galvetro.sdk.corelocation.VenueAwareLocation;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.model.VenueLocation;

import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Location retrieval engine facade
 */
public class LocationEngine {
    private static final String TAG = "LocationEngine";
    // The period of time (in sec) that location engine keep running after all consumers has stopped
    private int cachePeriodSec;
    // The duration of the time window. Location should have been reported within the window
    // for it to be used
    private static final int CACHE_TIMEOUT_MS = 60000;

    private boolean bleBeaconEnabled = false;
    private final Object stateLock = new Object();
    private State state = State.FIRST_INIT;
    private int dataUpdateCount = 0;
    /**
     * Registered consumers. Changes happen under stateLock, and each change rebuilds
     * callbacksSnapshot so dispatch loops iterate a copy rather than the live list.
     */
    private final List<EngineCallback> callbacks = Collections.synchronizedList(new LinkedList<>());
    private List<EngineCallback> callbacksSnapshot = new LinkedList<>();
    private final Object availabilityLock = new Object();
    private final List<LocationAvailableListener> availabilityListeners = new ArrayList<>();
    private File fingerprintFile = null;
    private boolean stopScheduled = false;
    /**
     * Number of pending stop requests. Each extra request while a StopTask is scheduled delays the
     * stop by another cachePeriodSec instead of scheduling a second task.
     */
    private int stopCountdown = 0;
    private Context appContext;
    /**
     * Stays -1 until the positioning engine reports a location. It is compared against
     * SystemClock.elapsedRealtime(), so reported timestamps must use that clock.
     */
    private long lastLocationTimestamp = -1;
    private VenueLocation lastLocation = null;
    private SDKConfig.MockLocationMode mockLocationMode;
    private DataApi dataApi;

    static public void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

    LocationEngine(Context context, DataApi dataApi, boolean bleBeaconEnabled, SDKConfig.MockLocationMode mockLocationMode) {
        appContext = context.getApplicationContext();
        this.bleBeaconEnabled = bleBeaconEnabled;
        this.mockLocationMode = mockLocationMode;
        this.dataApi = dataApi;
        cachePeriodSec = context.getResources().getInteger(R.integer.cpn_location_engine_cache_period_sec);
    }

    /**
     * Registers a consumer, and the first one starts or creates the engine. Null and already
     * registered callbacks are ignored, so a callback is not notified twice per event.
     */
    public void addEngineStatusCallback(@Nullable EngineCallback cb) {
        if (cb == null)
            return;

        if (callbacks.contains(cb))
            return;

        initialize();

        // In Manual mode no positioning engine exists. initialize() has already set RUNNING, so
        // the new callback is answered at once and later fed by injectMockLocation().
        if (mockLocationMode == SDKConfig.MockLocationMode.Manual) {
            cb.onInitializationDone(true);
            VenueLocation lastLocation = getLastKnownLocation();
            if (lastLocation != null)
                cb.onLocationUpdated(this.lastLocation);

            synchronized (stateLock) {
                callbacks.add(cb);
                callbacksSnapshot = new LinkedList<>(callbacks);
            }
        } else {
            Log.d(TAG, String.format("%s", "addEngineStatusCallback"));

            synchronized (stateLock) {
                // Only the move from zero consumers starts anything. In UPDATING or
                // CREATING_ENGINE the callback is only queued and gets onInitializationDone when
                // that work finishes. The add below happens under the same lock, so it cannot miss
                // that call.
                if (callbacks.size() == 0) {
                    switch (state) {
                        case IDLE:
                            startLocating();
                            break;

                        case DATA_AVAILABLE:
                            createEngineAsync();
                            break;
                    }
                }

                // Here the engine is already RUNNING, including the IDLE case just started above,
                // so no later onInitializationDone will come. Report success and the last location
                // now.
                if (state == State.RUNNING) {
                    cb.onInitializationDone(true);
                    VenueLocation lastLocation = getLastKnownLocation();
                    if (lastLocation != null)
                        cb.onLocationUpdated(this.lastLocation);
                }
                callbacks.add(cb);
                callbacksSnapshot = new LinkedList<>(callbacks);
            }
        }
    }

    /**
     * Returns null when nothing was reported yet, or when the engine is stopped and the location
     * is older than CACHE_TIMEOUT_MS.
     */
    public VenueLocation getLastKnownLocation() {
        // The location can be used only if the engine is running
        if (state == State.RUNNING)
            return this.lastLocation;

        // If the engine is not running, the location can be used only if it's not too old
        long now = SystemClock.elapsedRealtime();
        // A timestamp of -1 never expires, which covers locations set only by
        // injectMockLocation(). Example: a location reported at 10000 ms and checked at 75000 ms
        // while idle gives 65000 > 60000, so null.
        if (lastLocationTimestamp != -1 && (now - lastLocationTimestamp) > CACHE_TIMEOUT_MS) {
            return null;
        }

        return this.lastLocation;
    }

    /**
     * Has no effect while data is loading or the engine exists. Only FIRST_INIT, DATA_UNAVAILABLE
     * and ENGINE_FAILED restart the data update, which makes this the retry path after a failure.
     */
    public void initialize() {
        synchronized (stateLock) {
            if (mockLocationMode == SDKConfig.MockLocationMode.Manual) {
                Log.d(TAG, String.format("%s. MockLocationMode=Manual", "initialize"));

                if (state == State.FIRST_INIT) {
                    state = State.RUNNING;
                }
            } else {
                if (state == State.FIRST_INIT || state == State.DATA_UNAVAILABLE || state == State.ENGINE_FAILED) {
                    Log.d(TAG, String.format("%s", "initialize"));
                    state = State.UPDATING;
                    // Two callbacks are registered below, and each counts once in
                    // onDataUpdateFinished().
                    dataUpdateCount = 0;
                    dataApi.startBackgroundPrepare();
                    dataApi.addSingleCallback(dataReadyCallback);
                    dataApi.initialize();
                    dataApi.addDataUpdateCallback(dataUpdateCallback);
                }
            }
        }
    }

    /**
     * Has an effect only in Manual mode. The location is stored without a timestamp and goes to
     * current EngineCallbacks only, not to availability listeners.
     */
    public synchronized void injectMockLocation(VenueLocation location) {
        if (mockLocationMode != SDKConfig.MockLocationMode.Manual)
            return;
        if (location == null)
            return;

        this.lastLocation = location;

        for (EngineCallback cb : callbacksSnapshot) {
            cb.onLocationUpdated(this.lastLocation);
        }
    }

    public SDKConfig.MockLocationMode getMockLocationMode() {
        return this.mockLocationMode;
    }

    public boolean isBleBeaconSupportEnabled() {
        return this.bleBeaconEnabled;
    }

    /**
     * Returns true if the engine has been created and is either running or idle.
     */
    public boolean isReady() {
        synchronized (stateLock) {
            return state == State.RUNNING || state == State.IDLE;
        }
    }

    /**
     * One-shot listener. It fires at once when a usable location exists. Otherwise it is queued
     * until the first location arrives, and the engine is started with a delayed stop so it does
     * not keep running when no EngineCallback is registered. Manual mode has no engine, so there
     * it is only queued.
     */
    public void listenWhenLocationAvailable(LocationAvailableListener listener) {
        if (listener == null)
            return;

        VenueLocation lastKnownLocation = getLastKnownLocation();
        // Check if the engine is running. If so then all recent locations and whatever it is returning
        // are valid. Otherwise we check the timestamp of the last known location so we don't fire with
        // too-old cached locations
        boolean locationAvailable = lastKnownLocation != null;

        synchronized (availabilityLock) {
            if (availabilityListeners.contains(listener))
                return;

            // Queued only when it will not be called right away, so each listener fires at most
            // once.
            if (!locationAvailable)
                availabilityListeners.add(listener);
        }

        if (locationAvailable) {
            listener.onLocationAvailable(lastKnownLocation);
        } else {
            // Starts the data update from FIRST_INIT, DATA_UNAVAILABLE or ENGINE_FAILED, as
            // addEngineStatusCallback does.
            initialize();
            synchronized (stateLock) {
                // In Manual mode no positioning engine exists, so there is nothing to start or
                // stop.
                if (mockLocationMode == SDKConfig.MockLocationMode.Manual)
                    return;

                switch (state) {
                    case IDLE:
                        startLocating();
                        break;

                    case DATA_AVAILABLE:
                        createEngineAsync();
                        break;
                }

                // Counts toward the delayed stop. StopTask does nothing while any EngineCallback
                // is registered.
                ++stopCountdown;
                if (!stopScheduled) {
                    stopScheduled = true;
                    io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(new StopTask(), cachePeriodSec, TimeUnit.SECONDS);
                }
            }
        }
    }

    public void removeEngineStatusCallback(@Nullable EngineCallback cb) {
        if (cb == null)
            return;

        if (!callbacks.contains(cb))
            return;

        Log.d(TAG, String.format("%s", "removeEngineStatusCallback"));

        synchronized (stateLock) {
            callbacks.remove(cb);
            callbacksSnapshot = new LinkedList<>(callbacks);

            if (mockLocationMode == SDKConfig.MockLocationMode.Manual)
                return;

            if (callbacks.size() == 0) {
                if (state == State.RUNNING) {
                    dataApi.aggregateReport(true);

                    // The engine isn't stopped immediately: it stops in cachePeriodSec seconds
                    // if there are still no callbacks registered after that timeout
                    ++stopCountdown;
                    if (!stopScheduled) {
                        Log.i(TAG, "Schedule stop");
                        stopScheduled = true;
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(new StopTask(), cachePeriodSec, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    private enum State {
        FIRST_INIT,
        UPDATING,
        DATA_AVAILABLE,
        DATA_UNAVAILABLE,
        CREATING_ENGINE,
        IDLE,
        RUNNING,
        ENGINE_FAILED
    }

    public interface EngineCallback {
        void onInitializationDone(boolean success);

        void onLocationUpdated(VenueLocation location);
    }

    public interface LocationAvailableListener {
        void onLocationAvailable(VenueLocation location);
    }

    private final DataApi.DataUpdateCallback dataReadyCallback = new DataApi.DataUpdateCallback() {
        @Override
        public void onProgress(int percent) {

        }

        @Override
        public void onFinished() {
            synchronized (stateLock) {
                dataApi.removeSingleCallback(dataReadyCallback);
                onDataUpdateFinished();
            }
        }

        @Override
        public void onFailed() {
            synchronized (stateLock) {
                dataApi.removeSingleCallback(dataReadyCallback);
                onDataUnavailable();
            }
        }
    };

    /**
     * Runs under stateLock from both data callbacks. It is ignored outside UPDATING, so a success
     * arriving after the other update failed does not revive the engine.
     */
    private void onDataUpdateFinished() {
        if (state != State.UPDATING)
            return;

        ++dataUpdateCount;
        // Two updates are started on initialize, wait for both of them to finish and only then create the engine
        if (dataUpdateCount < 2)
            return;

        fingerprintFile = dataApi.getFingerprintDataFile();
        state = State.DATA_AVAILABLE;
        // Without consumers the state stays DATA_AVAILABLE. The engine is then created by the
        // first addEngineStatusCallback or listenWhenLocationAvailable.
        if (callbacks.size() > 0 || isListenerWaiting())
            createEngineAsync();
    }

    private boolean isListenerWaiting() {
        synchronized (availabilityLock) {
            return !availabilityListeners.isEmpty();
        }
    }

    /**
     * Callers hold stateLock. The state changes first so that no other caller starts a second
     * creation while this one is pending.
     */
    private void createEngineAsync() {
        state = State.CREATING_ENGINE;
        Single.fromCallable(this::createEngineOrThrow)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::onEngineCreated);
    }

    /**
     * Exceptions become false. onEngineCreated() reports that as failure and sets ENGINE_FAILED,
     * which is the state initialize() retries from.
     */
    private boolean createPositioningEngine() {
        try {
            Log.i(TAG, "Attempt to create");

            PositioningEngineFactory.Options options = new PositioningEngineFactory.Options();
            options.fingerprintFile = fingerprintFile;
            options.bleBeaconEnabled = bleBeaconEnabled;
            if (mockLocationMode == SDKConfig.MockLocationMode.Random)
                options.randomWalkPoints = getVenuePoints();

            positioningEngine = PositioningEngineFactory.createEngine(appContext, options);
            positioningEngine.setPositioningListener(positioningListener);
        } catch (Exception e) {
            Log.e(TAG, "Create fail due to exception");
            e.printStackTrace();
            return false;
        }

        Log.i(TAG, "Create done");
        return true;
    }

    /**
     * Every path node of the venue, with its level code, for the Random mode's walk.
     */
    private List<VenueAwareLocation> getVenuePoints() {
        List<VenueAwareLocation> points = new ArrayList<>();
        for (Level level : dataApi.getLevels()) {
            // No search radius limit, so every node of the level is found
            VenueLocation anywhere = new VenueLocation(0, 0, level.getLevel(), level.getZoneCode());
            for (String nodeId : dataApi.findAllNearestNodes(anywhere, Double.POSITIVE_INFINITY)) {
                VenueLocation node = dataApi.getVenueLocationByNodeId(nodeId);
                if (node.level != level.getLevel())
                    continue;
                VenueAwareLocation point = new VenueAwareLocation();
                point.latitude = node.latitude;
                point.longitude = node.longitude;
                point.floor = new VenueAwareLocation.Floor();
                point.floor.id = level.getCode();
                points.add(point);
            }
        }
        return points;
    }

    private Boolean createEngineOrThrow() throws Exception {
        return createPositioningEngine();
    }

    /**
     * Requires positioningEngine to exist. It is reached only from IDLE or after a successful
     * creation.
     */
    private void startLocating() {
        Log.i(TAG, "Start");
        state = State.RUNNING;
        startEngine();
    }

    private void startEngine() {
        positioningEngine.start();
    }

    private PositioningEngine positioningEngine;

    /**
     * Delayed stop. It gives up and clears the schedule when a consumer is registered, the engine
     * is no longer RUNNING, or the count was reset. Otherwise it waits one more cachePeriodSec per
     * outstanding request. Example: two requests before the first run stop the engine 2 x
     * cachePeriodSec after the first was scheduled.
     */
    private class StopTask implements Runnable {
        @Override
        public void run() {
            synchronized (stateLock) {
                if (callbacks.size() != 0 || state != State.RUNNING || stopCountdown == 0) {
                    stopCountdown = 0;
                    stopScheduled = false;
                    return;
                }
                --stopCountdown;
                if (stopCountdown > 0) {
                    io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(this, cachePeriodSec, TimeUnit.SECONDS);
                    return;
                }
                Log.i(TAG, "Stop");
                stopAndIdle();
                stopScheduled = false;
            }
        }
    }

    /**
     * The engine object is kept, so startLocating() can restart it from IDLE without creating a
     * new one.
     */
    private void stopAndIdle() {
        stopEngine();
        state = State.IDLE;
    }

    private void stopEngine() {
        positioningEngine.stop();
    }

    // Stops the engine right away if it is running
    void stopImmediately() {
        if (mockLocationMode == SDKConfig.MockLocationMode.Manual)
            return;

        synchronized (stateLock) {
            if (state == State.RUNNING) {
                Log.i(TAG, "Stop immediately");
                stopAndIdle();
            }
        }
    }

    /**
     * Success with no consumers left parks the engine in IDLE. Resetting stopCountdown makes any
     * StopTask still scheduled give up on its next run. With only availability listeners waiting
     * the engine starts with a delayed stop.
     */
    private void onEngineCreated(Boolean success) throws Exception {
        synchronized (stateLock) {
            if (success) {
                if (callbacks.size() != 0) {
                    for (EngineCallback cb : callbacksSnapshot)
                        cb.onInitializationDone(true);
                    startLocating();
                } else if (isListenerWaiting()) {
                    startLocating();
                    // The StopTask of listenWhenLocationAvailable may have given up while the
                    // engine was being created
                    if (!stopScheduled) {
                        ++stopCountdown;
                        stopScheduled = true;
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(new StopTask(), cachePeriodSec, TimeUnit.SECONDS);
                    }
                    return;
                } else {
                    state = State.IDLE;
                }
                stopCountdown = 0;
            } else {
                for (EngineCallback cb : callbacksSnapshot)
                    cb.onInitializationDone(false);
                state = State.ENGINE_FAILED;
            }
        }
    }

    /**
     * Every registered callback hears failure. The state stays DATA_UNAVAILABLE until initialize()
     * is called again.
     */
    private void onDataUnavailable() {
        if (state != State.UPDATING)
            return;

        state = State.DATA_UNAVAILABLE;
        for (EngineCallback cb : callbacksSnapshot)
            cb.onInitializationDone(false);
    }

    private void onLocationReceived(VenueLocation location, long timestamp) {
        List<LocationAvailableListener> locationListeners = null;

        synchronized (availabilityLock) {
            // Listeners are queued only while no usable location exists, so every queued listener
            // is taken and cleared by the next location, even when a stale location counts as
            // usable again because the engine restarted. Later updates reach only EngineCallbacks.
            if (!availabilityListeners.isEmpty()) {
                locationListeners = new ArrayList<>(availabilityListeners);
                availabilityListeners.clear();
            }
        }

        lastLocationTimestamp = timestamp;
        lastLocation = location;

        if (locationListeners != null && locationListeners.size() != 0) {
            for (LocationAvailableListener listener : locationListeners) {
                listener.onLocationAvailable(lastLocation);
            }
        }

        for (EngineCallback cb : callbacksSnapshot)
            cb.onLocationUpdated(lastLocation);

        dataApi.reportLocation(new VenueLocation(lastLocation));
    }

    private final DataApi.DataUpdateCallback dataUpdateCallback = new DataApi.DataUpdateCallback() {
        @Override
        public void onProgress(int percent) {

        }

        @Override
        public void onFinished() {
            synchronized (stateLock) {
                // Only the first data update is of interest
                dataApi.removeDataUpdateCallback(dataUpdateCallback);
                onDataUpdateFinished();
            }
        }

        @Override
        public void onFailed() {
            synchronized (stateLock) {
                // Only the first data update is of interest
                dataApi.removeDataUpdateCallback(dataUpdateCallback);
                onDataUnavailable();
            }
        }
    };

    private final PositioningListener positioningListener = new PositioningListener() {
        @Override
        public void onLocationUpdated(VenueAwareLocation location) {
            io.reactivex.schedulers.Schedulers.io().scheduleDirect(
                    () -> publishLocation(location)
            );
        }

        private void publishLocation(VenueAwareLocation vaLocation) {

            // Updates arriving after a stop are dropped.
            if (state != State.RUNNING)
                return;

            int floor;
            String zone;
            // With no floor, or a floor code that dataApi does not know, floor is UNKNOWN_LEVEL and
            // zone is UNKNOWN_ZONE. Consumers cannot tell these two cases apart.
            if (vaLocation.floor != null) {
                Level level = dataApi.getLevelByCode(vaLocation.floor.id);
                if (level != null) {
                    floor = level.getLevel();
                    zone = level.getZoneCode();

                } else {
                    floor = VenueLocation.UNKNOWN_LEVEL;
                    zone = VenueLocation.UNKNOWN_ZONE;
                }
            } else {
                floor = VenueLocation.UNKNOWN_LEVEL;
                zone = VenueLocation.UNKNOWN_ZONE;
            }
            VenueLocation loc = new VenueLocation(vaLocation.latitude, vaLocation.longitude, floor,
                    zone, (float) vaLocation.horizontalAccuracy);

            onLocationReceived(loc, vaLocation.elapsedTimestamp);
        }
    };
}
