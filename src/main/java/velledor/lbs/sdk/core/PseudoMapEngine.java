/*
 * Simulates a moving user for MapEngine clients. start posts a PositionUpdater to a main-looper
 * Handler. Each tick either spawns the user at a random snapped point in a random area or advances
 * the position along a fixed velocity, then notifies location callbacks and reposts itself until
 * stop clears active. Site switches pause movement through the switching flag and drop the
 * location, so the next tick spawns on the new site's areas. Poi callbacks are accepted but never
 * called, and getUserPoi returns null.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import positioning.core.map.MapConfig;
import positioning.core.map.MapData;
import positioning.core.map.MapPoint;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

/**
 * A sample implementation of <b>MapEngine</b> for position simulation.
 * <p>The user can set the following options to this engine:
 * <p><b>showLog (Boolean)</b>: if true, logs the position changes to <b>logcat</b>. Default: false.</p>
 * <p><b>timeAtFloorSec (Double)</b>: the time (in seconds) simulating a user stays at a floor. If
 * the user stays long enough at a floor location, he will teleport to another random place at an
 * arbitrary floor. Default: 20.0 (20 seconds).</p>
 * <p><b>walkingSpeedMps (Double)</b>: the walking speed with unit meters per seconds. Default: 0.5.</p>
 */
class PseudoMapEngine implements Client.SiteSwitchListener, MapEngine {


    private static MapEngine instance = null;

    private boolean switching = false;
    private Handler handler;
    private Random random;
    private boolean active;

    private List<EngineStatusCallback> statusCallbacks = new LinkedList<>();
    private List<LocationUpdateCallback> locationCallbacks = new LinkedList<>();

    private Location userLocation = null;

    /**
     * Times here are SystemClock.elapsedRealtime milliseconds, which keep counting through deep
     * sleep and ignore wall-clock changes; -1 means no spawn has happened yet.
     */
    private long lastFixTime = -1;
    private int areaIndex = -1;
    private long segmentStartTime = -1;
    /**
     * Map units per millisecond. Both components are non-negative, so a simulated walk always
     * heads toward larger x and y.
     */
    private double velocityX = 0;
    private double velocityY = 0;

    /**
     * These initializers read static defaults that are already set when any instance is built, so
     * an absent or mistyped option keeps 20000 ms and 0.5 m/s.
     */
    private double timeAtFloorMs = defaultTimeAtFloorMs;
    private double walkingSpeedMps = defaultWalkingSpeedMps;
    private boolean showLog = false;

    private static int defaultTimeAtFloorMs = 20000;
    private static double defaultWalkingSpeedMps = 0.5;
    private static int updateIntervalMs = 3000;

    /**
     * Create an instance
     * @param context The application context.
     */
    private PseudoMapEngine(Context context, Map<String, Object> extraOptions) {
        handler = new Handler(context.getMainLooper());
        random = new Random();
        active = false;

        // An option is applied only when its value has the exact boxed type: timeAtFloorSec given
        // as Integer 30 is ignored, while Double 30.0 gives 30000 ms.
        if (extraOptions != null) {
            if (extraOptions.containsKey("showLog")) {
                Object value = extraOptions.get("showLog");
                if (value instanceof Boolean)
                    showLog = (Boolean)value;
            }
            if (extraOptions.containsKey("timeAtFloorSec")) {
                Object value = extraOptions.get("timeAtFloorSec");
                if (value instanceof Double)
                    timeAtFloorMs = (Double)value * 1000;
            }
            if (extraOptions.containsKey("walkingSpeedMps")) {
                Object value = extraOptions.get("walkingSpeedMps");
                if (value instanceof Double)
                    walkingSpeedMps = (Double) value;
            }
        }
        Log.d("PseudoMapEngine", String.format(
                "Configuration: showLog=%s timeAtFloorMs=%.2f walkingSpeed=%.2f",
                String.valueOf(showLog),
                timeAtFloorMs,
                walkingSpeedMps));

        Client.AttachSiteSwitchListener(this);
    }

    public static MapEngine Create(Context context, Map<String, Object> extraOptions) {
        if (instance == null) {
            // Once the single instance exists, options passed to later calls are ignored.
            instance = new PseudoMapEngine(context, extraOptions);
        }
        return instance;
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
        return null;
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean isActive() {
        synchronized (this) {
            return active;
        }
    }

    @Override
    public void onPostSiteSwitched(String siteName) {
        synchronized (this) {
            switching = false;
            // Clearing the location makes the next tick call spawnAtRandomPoint, which places the
            // user in an area of the new site.
            userLocation = null;
        }
    }

    @Override
    public void onPreSiteSwitch(String siteName) {
        synchronized (this) {
            // A tick that sees this flag only reposts itself, so updates go on after the switch.
            switching = true;
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            active = true;
            // The handler holds only updaters. Removing a pending one first keeps one loop running
            // when start, stop and start come within one interval.
            handler.removeCallbacksAndMessages(null);
            handler.post(new PositionUpdater());
        }
        for (EngineStatusCallback callback : statusCallbacks)
            callback.onEngineStarted();
    }

    @Override
    public void stop() {
        synchronized (this) {
            // An updater already queued still runs once and returns early, so no further location
            // update follows.
            active = false;
        }
        for (EngineStatusCallback callback : statusCallbacks)
            callback.onEngineStopped();
    }

    private void spawnAtRandomPoint() {
        // Picks the area uniformly from MapConfig.areaIds; an empty list makes nextInt throw.
        areaIndex = random.nextInt(MapConfig.areaIds.size());
        String areaId = MapConfig.areaIds.get(areaIndex);
        // The box starts inverted at plus and minus 1e6, so the first path point sets every bound.
        double minX = 1e6, maxX = -minX;
        double minY = 1e6, maxY = -minY;
        Iterator<List<MapPoint>> pointGroups = MapData.areaPaths.get(areaId).iterator();
        while (pointGroups.hasNext()) {
            Iterator<MapPoint> points = pointGroups.next().iterator();
            while (points.hasNext()) {
                MapPoint point = points.next();
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                minY = Math.min(minY, point.getY());
                maxY = Math.max(maxY, point.getY());
            }
        }
        // A uniform random point in the bounding box of all the area's paths goes through
        // MapData.snap, and the snapped point becomes the start.
        MapPoint startPoint = MapData.snap(new MapPoint(
                minX + random.nextDouble() * (maxX - minX),
                minY + random.nextDouble() * (maxY - minY),
                areaId
        ));

        userLocation = new Location(startPoint.getX(), startPoint.getY(), areaId);
        lastFixTime = SystemClock.elapsedRealtime();
        double unitsPerSecond = MapConfig.areaScales.get(areaId) * walkingSpeedMps;
        double unitsPerMs = unitsPerSecond / 1000;
        double squaredSpeed = unitsPerMs * unitsPerMs;
        // Splits a speed of unitsPerMs between the axes at random: with an area scale of 20 and
        // 0.5 m/s, unitsPerMs is 0.01; a draw of 0.36 gives velocityX = sqrt(0.36 × 0.0001) =
        // 0.006 and velocityY = sqrt(0.0001 − 0.000036) = 0.008, whose hypot is 0.01 again.
        velocityX = Math.sqrt(random.nextDouble() * squaredSpeed);
        velocityY = Math.sqrt(squaredSpeed - velocityX * velocityX);
        // Starting the segment clock at the spawn gives each area a full timeAtFloorMs before the
        // next jump.
        segmentStartTime = lastFixTime;
    }

    private class PositionUpdater implements Runnable {
        @Override
        public void run() {
            // Returns without reposting, which ends the loop.
            if (!active)
                return;
            if (switching) {
                handler.postDelayed(this, updateIntervalMs);
                return;
            }

            long time = SystemClock.elapsedRealtime();
            if (userLocation == null) {
                spawnAtRandomPoint();
            } else if (time - segmentStartTime > timeAtFloorMs) {
                spawnAtRandomPoint();
            } else {
                // Uses the real time since the last fix, so a late tick moves further: 0.006 units
                // per ms over 3000 ms adds 18 to x.
                double dx = velocityX * (time - lastFixTime);
                double dy = velocityY * (time - lastFixTime);
                MapPoint nextPoint = MapData.snap(new MapPoint(
                        userLocation.x + dx,
                        userLocation.y + dy,
                        userLocation.areaId
                ));
                userLocation = new Location(
                        nextPoint.getX(),
                        nextPoint.getY(),
                        userLocation.areaId
                );
                lastFixTime = time;
            }


            if (showLog) {
                Log.d("PseudoMapEngine",
                        String.format("Update: Position=%.2f,%.2f,%s",
                                userLocation.x, userLocation.y, userLocation.areaId
                        ));
            }

            // Callbacks run on the main thread, because the handler was built on the main looper.
            for (LocationUpdateCallback callback : locationCallbacks) {
                callback.onLocationUpdated(userLocation);
            }

            // Reschedules every 3000 ms on the main looper; the loop ends at the first tick that
            // sees inactive.
            handler.postDelayed(this, updateIntervalMs);
        }
    }
}
