/*
 * Adapts a Locator.Session to the MapEngine interface as a process-wide singleton. The constructor
 * checks runtime permissions and reads options. initialize creates the session and registers this
 * object, plus an optional inspector, as result listener; start and stop drive the session and
 * notify status callbacks. Each result reaches onGotResult, which turns it into a Location,
 * matches it to the first containing Poi and notifies location and Poi callbacks on change. Site
 * switches release the session before the switch and rebuild it after, restarting it if the engine
 * was active.
 */
package velledor.lbs.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import positioning.core.engine.Locator;
import positioning.core.map.MapPoint;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

class JaMapEngine implements Locator.ResultListener, Client.SiteSwitchListener, MapEngine {
    private static String TAG = JaMapEngine.class.getSimpleName();
    /**
     * Shared by every Create call; once it is set, the options passed to later calls are ignored.
     */
    private static MapEngine instance = null;

    private Locator.Session engine;
    private Context context;
    private boolean active;
    private boolean initialized;
    private List<EngineStatusCallback> statusCallbacks = new LinkedList<>();
    private List<LocationUpdateCallback>  locationCallbacks = new LinkedList<>();
    private List<PoiChangeCallback> poiCallbacks = new LinkedList<>();

    private Location userLocation = null;
    private Poi userPoi = null;

    private Locator.ResultListener inspector = null;
    /**
     * -1 means no period was given, so createEngine uses the session's default constructor.
     */
    private int requestPeriod = -1;

    private JaMapEngine(Context context, Map<String, Object> extraOptions) {
        this.context = context;
        active = false;
        initialized = false;

        // Check for permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missingPermissions = new LinkedList<>();
            String[] requiredPermissions = {
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // Every missing permission is collected, so the single SecurityException names all of
            // them, comma-separated.
            for (String permission : requiredPermissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }

            if (!missingPermissions.isEmpty())
                throw new SecurityException(
                        "Missing permissions: " + TextUtils.join(",", missingPermissions)
                );
        }

        // Runs only after the permission check passes, so a failed construction registers no
        // listener and leaves instance null, letting a later Create try again.
        Client.AttachSiteSwitchListener(this);

        if (extraOptions.containsKey("Inspector")) {
            // A value of any other type makes this cast throw ClassCastException out of the
            // constructor.
            inspector = (Locator.ResultListener)extraOptions.get("Inspector");
        }
        requestPeriod = -1;
        if (extraOptions.containsKey("requestPeriod")) {
            Object value = extraOptions.get("requestPeriod");
            // Only an Integer is taken; a Long or String value leaves the period at -1.
            if (value instanceof Integer)
                requestPeriod = (Integer)value;
        }
    }

    public static MapEngine Create(Context context, Map<String, Object> extraOptions) {
        if (instance == null) {
            instance = new JaMapEngine(context, extraOptions);
        }
        return instance;
    }
    /**
     * Builds a new session on each call; used by initialize and after every site switch.
     */
    private Locator.Session createEngine() {
        return requestPeriod == -1 ? new Locator.Session(context) : new Locator.Session(context, requestPeriod);
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        statusCallbacks.add(callback);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        locationCallbacks.add(callback);
    }
    @Override
    public void attachPoiChangeCallback(PoiChangeCallback callback) {
        poiCallbacks.add(callback);
    }

    @Override
    public void finalize() {
        Client.DettachSiteSwitchListener(this);
    }

    @Override
    public Location getUserLocation() {
        return userLocation;
    }

    @Override
    public Poi getUserPoi() {
        return userPoi;
    }

    @Override
    public void initialize() {
        // The flag makes repeat calls do nothing, so one session and one set of listeners exist.
        // start and stop need this to have run, because engine is null before it.
        if (!initialized) {
            engine = createEngine();
            engine.addListener(this);
            if (inspector != null)
                engine.addListener(inspector);
            initialized = true;
        }
    }

    @Override
    public boolean isActive() {
        synchronized (this) {
            return active;
        }
    }

    @Override
    public void onGotResult(Map<String, List<MapPoint>> map, Map<String, List<MapPoint>> map1, MapPoint point, double accuracy) {
        if (point.isInvalid()) {
            // Clears and notifies only on the change from a known location to none, so a run of
            // invalid results gives each callback one null notification.
            if (userLocation != null) {
                userLocation = null;
                userPoi = null;

                for (LocationUpdateCallback callback : locationCallbacks) {
                    callback.onLocationUpdated(userLocation);
                }
                for (PoiChangeCallback callback : poiCallbacks) {
                    callback.onPoiUpdated(userPoi);
                }
            }
        } else {
            String areaId = point.getAreaId();
            Location newLocation = new Location(point.getX(), point.getY(), areaId, accuracy);
            // Callbacks fire only on an area change or a move of more than 1e-6 map units. A
            // change in accuracy alone is not reported.
            if (userLocation == null || !userLocation.areaId.equals(newLocation.areaId)
                    || Math.hypot(newLocation.x - userLocation.x, newLocation.y - userLocation.y) > 1e-6) {
                userLocation = newLocation;
                for (LocationUpdateCallback callback : locationCallbacks) {
                    callback.onLocationUpdated(userLocation);
                }

                Poi newPoi = null;
                // Takes the first Poi in the area whose circular region contains the point, edge
                // included: a region centred at (10, 10) with radius 5 contains (13, 14), since
                // hypot(3, 4) = 5.
                for(Poi poi : Poi.findAll("area_id", userLocation.areaId)) {
                    if (Math.hypot(poi.getRegion().x - userLocation.x, poi.getRegion().y - userLocation.y) <= poi.getRegion().radius) {
                        newPoi = poi;
                        break;
                    }
                }
                // Poi objects are compared by reference. While userPoi is null this fires on every
                // reported move, even when newPoi is also null.
                if (userPoi == null || newPoi != userPoi) {
                    userPoi = newPoi;
                    for (PoiChangeCallback callback : poiCallbacks) {
                        callback.onPoiUpdated(userPoi);
                    }
                }
            }
        }
    }

    @Override
    public void onPostSiteSwitched(String siteName) {
        synchronized (this) {
            // Runs whether or not initialize has run, and leaves the initialized flag as it was.
            engine = createEngine();
            engine.addListener(this);
            if (inspector != null)
                engine.addListener(inspector);
            // Restores the running state that onPreSiteSwitch interrupted; active was not cleared
            // there.
            if (active)
                engine.start();
        }
    }

    @Override
    public void onPreSiteSwitch(String siteName) {
        synchronized (this) {
            // The null check lets a switch happen before initialize, or two pre-switch calls in a
            // row.
            if (engine != null) {
                engine.stop();
                engine.release();
                engine = null;
            }
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            // Needs a session: before initialize, or between the pre- and post-switch calls,
            // engine is null and this throws NullPointerException.
            engine.start();
            active = true;
        }
        // Callbacks run after the lock is released, on the thread that called start.
        for (EngineStatusCallback callback : statusCallbacks)
            callback.onEngineStarted();
    }

    @Override
    public void stop() {
        synchronized (this) {
            engine.stop();
            active = false;
        }
        for (EngineStatusCallback callback : statusCallbacks)
            callback.onEngineStopped();
    }
}
