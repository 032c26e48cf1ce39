/*
 * Drives a mock walk on the main looper. start picks a random starting point, then the step
 * runnable reposts itself every STEP_MILLIS, moves toward a target chosen by nextTarget and
 * reports each position. Position, level and target persist across stop and start, so a restart
 * continues from where the walk stopped. The level is set only once, from the first point, and
 * targets come from that level alone, so the walk never leaves it.
 */
package com.galvetro.sdk.corelocation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The mock location of SDKConfig.MockLocationMode.Random: walks at walking pace from a random
 * venue point to another random point of the same level, and so on, reporting every second.
 */
class RandomWalkEngine implements PositioningEngine {
    private static final long STEP_MILLIS = 1000;
    private static final double SPEED_METERS_PER_SEC = 1.2;
    private static final double ACCURACY_METERS = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final List<VenueAwareLocation> points;
    private PositioningListener listener;
    private boolean walking = false;
    // Where the walk is now and where it heads; both are among points, or between them
    private double latitude;
    private double longitude;
    private String floorId;
    private VenueAwareLocation target;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (target == null) {
                target = nextTarget();
            }
            if (target != null) {
                double distance = BeaconUtils.toLocation(longitude, latitude)
                        .distanceTo(BeaconUtils.toLocation(target.longitude, target.latitude));
                // Moves 1.2 per step. A target 6 away gives 1.2 / 6 = 0.2 of the way; a target 1
                // away gives 1.2, which is capped to 1 and lands on it. A zero distance gives
                // Infinity, which is also capped to 1.
                double fraction = Math.min(1, SPEED_METERS_PER_SEC * STEP_MILLIS / 1000 / distance);
                latitude += (target.latitude - latitude) * fraction;
                longitude += (target.longitude - longitude) * fraction;
                // Reaching the target clears it, so the next step picks a new one.
                if (fraction == 1) {
                    target = null;
                }
            }
            VenueAwareLocation location = new VenueAwareLocation();
            location.latitude = latitude;
            location.longitude = longitude;
            location.horizontalAccuracy = ACCURACY_METERS;
            location.elapsedTimestamp = SystemClock.elapsedRealtime();
            location.floor = new VenueAwareLocation.Floor();
            location.floor.id = floorId;
            // The listener is read once, so one cleared between the check and the call is never
            // invoked as null.
            PositioningListener l = listener;
            if (l != null) {
                l.onLocationUpdated(location);
            }
            // With no target, such as on a level with one point, the walk stands still but keeps
            // reporting.
            handler.postDelayed(this, STEP_MILLIS);
        }
    };

    RandomWalkEngine(List<VenueAwareLocation> points) {
        this.points = points;
    }

    @Override
    public void setPositioningListener(PositioningListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        handler.post(() -> {
            // The walking flag stops a repeated start from creating a second chain of steps; with
            // an empty list the walk never starts.
            if (walking || points.isEmpty()) {
                return;
            }
            walking = true;
            // floorId is null only before the first start, so later starts resume from the last
            // position.
            if (floorId == null) {
                VenueAwareLocation first = points.get(random.nextInt(points.size()));
                latitude = first.latitude;
                longitude = first.longitude;
                floorId = first.floor.id;
            }
            step.run();
        });
    }

    @Override
    public void stop() {
        handler.post(() -> {
            walking = false;
            // Posted to the main looper like step, so it cannot interleave with a running step;
            // target is kept for the next start.
            handler.removeCallbacks(step);
        });
    }

    /**
     * A random other point of the current level, or null when it has none.
     */
    private VenueAwareLocation nextTarget() {
        List<VenueAwareLocation> candidates = new ArrayList<>();
        for (VenueAwareLocation point : points) {
            // The exact comparison leaves out the point the walk is standing on.
            if (point.floor.id.equals(floorId) && (point.latitude != latitude || point.longitude != longitude)) {
                candidates.add(point);
            }
        }
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }
}
