package com.galvetro.sdk;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {

    private static final FeatureCollection EMPTY_COLLECTION = FeatureCollection.fromFeatures(new Feature[]{});

    private static final String TAG = "CustomMapFragment";
    private static final String SOURCE_AUTO_NAVIGATION = "auto-navigation";

    private DefaultLocationEngineController locationEngineController;
    private LocationComponent locationComponent;
    private ValueAnimator animator;
    private Expression labelExpression;
    private PathInstructionVoice pathInstructionVoice;
    private ImageButton locateButton;
    private ArViewPlugin arButtonController;
    private TextView distanceLabel;
    private TextView statusText;
    private DataApi dataApi;
    private DataLoadCallback dataUpdateCallback;
    private final String mapCode;
    private final String navLineSourceId;
    private final String navLineLayerId;
    private final String navLineArrowLayerId;
    private final String levelLayerId;
    private final int animationDurationUnit;
    private int currentRequestId;
    private boolean isLoading;
    private Map<String, List<Level>> levelsByZone;
    Map<String, Map<Integer, Level>> levelsByZoneAndId;
    private boolean autoFollow;
    private LatLngBounds cameraBounds;
    private LatLngBounds appliedBounds;
    private MapboxMap mapboxMap;
    private Style mapStyle;
    private final List<String> addedSourceIds;
    private final List<String> addedLayerIds;
    private List<String> addedImageIds;
    private LoadState loadState;
    private Level currentLevel;
    private boolean defaultLocationEngineEnabled;
    private boolean outdoorLocationUsageEnabled;
    private boolean cameraPending;
    private VenueLocation venueLocation;
    private OnLocationUpdatedListener onLocationUpdatedListener;
    private NavigationCallback navigationCallback;
    private int focusOnBlueDotAtStart;
    private int displayPoiFormat;
    private boolean showEmptyUnitInMap;
    private int initialLevel;
    private Expression styleExpression;
    private boolean navigationCameraEnabled;
    private boolean navigationCameraAnimated;
    private double rerouteDistance;
    private boolean arrivedDestinationEnabled;
    private NavigationMode navigationMode;
    Translatable arrivalMessage;
    private NodeInPath destinationNode;
    private VenueLocation destinationLocation;
    DataApi.MapOptions navigationOptions;
    private VenueLocation lastRoutedLocation;
    private boolean isOnRoute;
    double distanceToDestination;
    private List<NavigationPath> navigationPaths;
    private int autoNavigationStep;
    private final int pathColor;
    private final SDK.NavigationResetListener sdkCallback;

    // FromCurLocContinue reuses the stored destination node, while Demonstration starts from the
    // session origin instead of the current location.
    private enum NavigationMode {
        None,
        Demonstration,
        FromCurLocBegin,
        FromCurLocContinue
    }

    private enum LoadState {
        NOT_STARTED,
        ONGOING,
        SUCCESS,
        FAILED
    }

    public interface OnLocationUpdatedListener {
        void onLocationUpdated(VenueLocation location);
    }

    public interface NavigationCallback {

        void onArrive();

        void onEnd();

        void onFailed();

        void onProgress(double distanceMeter, boolean recalculated, boolean onRoute);

        void onStart(Object destination);
    }

    // A session starts in Waiting. Origin is read only by a demonstration; navigating from the
    // current location uses venueLocation instead.
    private static class NavigationSession {
        NavigationMode mode;
        DataApi.MapOptions options;
        PendingStatus status = PendingStatus.Waiting;
        Object origin = null;
        Object destination = null;
    }

    private void checkAndUpdateMapCameraBoundary() {
        if (mapboxMap == null) {
            Log.d(TAG, String.format("%s. MapboxMap is null, thus cancel", "checkAndUpdateMapCameraBoundary"));
            return;
        }

        // Restrict the camera to the venue only while the user is inside it
        LatLngBounds f;
        boolean autoFollowAndNavigation = this.autoFollow &&
                this.cameraBounds != null && this.loadState == LoadState.SUCCESS && this.venueLocation != null;
        if (autoFollowAndNavigation && this.cameraBounds.c(this.venueLocation.getLatLng())){
            f = this.cameraBounds;
        } else {
            f = null;
        }

        // The bounds chosen above are either cameraBounds itself or null, so an identity check is
        // enough to skip reapplying the same value; assigning a new cameraBounds object makes it
        // apply again.
        if (f == this.appliedBounds) {
            return;
        }

        Log.d(TAG, String.format("%s. Update boundary. UseVenueBoundary=%s", "checkAndUpdateMapCameraBoundary", f != null));
        this.appliedBounds = f;
        mapboxMap.u1(f);
    }

    private void onEndButtonClicked(View v) {
        endNavigation();
    }

    private void handleNavigationFailure(NavigationSession session) {
        // When finishQueuedRequest returns true, navigation is neither cleared nor reported as
        // failed.
        if (finishQueuedRequest(session)) return;

        clearNavigation();
        notifyNavigationFailed(session);
    }

    // Requires statusText and locationComponent to be set. The animator is cancelled and dropped
    // so a later start creates a fresh one.
    @SuppressLint("MissingPermission")
    private void stopAutoNavigation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        statusText.setVisibility(View.GONE);

        // The shared empty collection clears what the auto-navigation source shows.
        setGeoJsonSourceData(SOURCE_AUTO_NAVIGATION, EMPTY_COLLECTION);
        locationComponent.w0(true);
    }

    private void startNavigationFromLocation(NavigationSession session) {
        NodeInPath origin = null;

        VenueLocation start = venueLocation;

        if (start == null) {
            Log.e(TAG, "Navigation from location error: Location not available");
            // When keepNavigationFromCurrentLocationWhenError is set, a missing location or
            // unresolved origin does not stop the request. The origin stays null, no paths are
            // built below, and the result is still delivered.
            if (!session.options.keepNavigationFromCurrentLocationWhenError) {
                postNavigationFailure(session);
                return;
            }
        } else {
            try {
                origin = dataApi.resolveEndpoint(
                        start,
                        true, null, false, session.options.nodeSearchRadiusMeter,
                        null).node;
            } catch (Exception e) {
                Log.e(TAG, "Navigation from location error: " + e.getMessage());
                e.printStackTrace();
                if (!session.options.keepNavigationFromCurrentLocationWhenError) {
                    postNavigationFailure(session);
                    return;
                }
            }

            if (origin == null) {
                Log.e(TAG, "Navigation from location error: Unknown origin node");
                if (!session.options.keepNavigationFromCurrentLocationWhenError) {
                    postNavigationFailure(session);
                    return;
                }
            }
        }

        NodeInPath destination = null;
        Object routeData = null;
        // Continuing reuses the stored destinationNode with no lookup. Only a new request resolves
        // the destination, and a failure there always fails the request, whatever the keep flag
        // says.
        if (session.mode == NavigationMode.FromCurLocContinue) {
            destination = destinationNode;
        } else {
            Object destinationTarget = dataApi.findRealmObject(session.destination);
            if (destinationTarget == null) {
                postNavigationFailure(session);
                return;
            }

            try {
                DataApi.PathNodeEntry pathNodeEntry = dataApi.resolveEndpoint(
                        destinationTarget,
                        false,
                        origin, session.options.useParent,
                        session.options.nodeSearchRadiusMeter,
                        start);
                destination = pathNodeEntry.node;
                routeData = pathNodeEntry.data;
            } catch (Exception e) {
                Log.e(TAG, "Navigation from location error: " + e.getMessage());
                e.printStackTrace();
                postNavigationFailure(session);
                return;
            }

            if (destination == null) {
                Log.e(TAG, "Navigation from location error: Unknown destination node");
                postNavigationFailure(session);
                return;
            }
        }

        // The distance stays NaN without a location, so the arrival check is skipped in that case.
        double dist = Double.NaN;
        if (start != null) {
            dist = distanceBetween(start, destination.getVenueLocation());
            if (arButtonController.isArrived(dist)) {
                // Already at the destination
                final Object arrivedData = routeData;
                // Already close enough: arrival is reported and no path is built.
                AndroidSchedulers.c().f(() -> onNavigationArrive(arrivedData));
                return;
            }
        }

        List<NavigationPath> navigationPaths = null;
        Exception exception = null;
        try {
            if (origin != null) {
                navigationPaths = dataApi.buildNavigationPaths(origin, destination, session.options);
            }
        } catch (Exception e) {
            exception = e;
        }

        // The lambda needs effectively final copies of the values computed above.
        final List<NavigationPath> navigationPathsFinal = navigationPaths;
        final Object routeDataFinal = routeData;
        final NodeInPath destinationFinal = destination;
        final double distFinal = dist;
        final Exception exceptionFinal = exception;
        AndroidSchedulers.c().f(() ->
                onNavigationFromLocationResult(
                        session,
                        exceptionFinal, navigationPathsFinal,
                        routeDataFinal, destinationFinal, distFinal, destinationFinal, start));
    }

    private void injectLocation(VenueLocation location) {
        // External locations are dropped while the default engine is running, so the two sources
        // never interleave.
        if (this.defaultLocationEngineEnabled) {
            Log.d(TAG, String.format("%s. Default location engine is enabled, thus skip", "injectLocation"));
            return;
        }

        performLocationUpdate(location);
    }

    // A change of source always tears down the current controller and clears venueLocation. A
    // location from the previous source is therefore never reused. Setting the same value again
    // does nothing.
    private void setDefaultLocationEngineEnabled(boolean enabled) {
        if (enabled == this.defaultLocationEngineEnabled) {
            return;
        }
        Log.d(TAG, String.format("%s. Enabled=%s", "setDefaultLocationEngineEnabled", enabled));

        this.defaultLocationEngineEnabled = enabled;

        if (locationEngineController != null) {
            locationEngineController.deactivate();
        }

        locationEngineController = null;

        if (locationComponent != null) {
            locationComponent.w0(false);
        }

        this.venueLocation = null;

        if (!enabled) {
            return;
        }

        locationEngineController = new DefaultLocationEngineController();
        locationEngineController.activate();
    }

    void addSource(Source source) {
        if (!isStyleLoaded()) {
            return;
        }

        // A duplicate id is logged and skipped. Only sources added here are recorded in
        // addedSourceIds, and nothing happens before the style is loaded.
        if (mapStyle.G(source.getId()) != null) {
            Log.e(TAG, String.format("sourceId '%s' already exists", source.getId()));
            return;
        }

        addedSourceIds.add(source.getId());
        mapStyle.y(source);
    }

    // A non-zero position places the layer relative to the reference layer, by its sign
    void addLayer(Layer layer, String layerId, int arg) {
        if (!isStyleLoaded()) {
            return;
        }

        if (mapStyle.C(layer.c()) != null) {
            Log.e(TAG, String.format("layerId '%s' already exists", layer.c()));
            return;
        }

        // With 0, layerId is ignored. Otherwise the reference layer must exist, or the layer is
        // neither added nor recorded.
        if (arg == 0) {
            addedLayerIds.add(layer.c());
            mapStyle.u(layer);
        } else {
            if (mapStyle.C(layerId) == null) {
                Log.e(TAG, String.format("referenceLayerId '%s' does not exist", layerId));
                return;
            }
            addedLayerIds.add(layer.c());
            if (arg < 0) {
                mapStyle.x(layer, layerId);
            } else {
                mapStyle.v(layer, layerId);
            }
        }
    }

    private void onNavigationArrive(Object arriveObject) {
        if (arrivedDestinationEnabled) {
            showDestinationReached(resolveArrivalInfo(arriveObject).message);
        }

        // Here the callback runs after navigation is cleared. The arrival message is resolved from
        // arriveObject before that.
        clearNavigation();

        if (navigationCallback != null) {
            navigationCallback.onArrive();
        }
    }

    private void updateFromCurrentLocation() {
        if (navigationMode != NavigationMode.FromCurLocBegin && navigationMode != NavigationMode.FromCurLocContinue) {
            return;
        }

        final VenueLocation start = venueLocation;
        final List<NavigationPath> currentNavigationPaths = navigationPaths;

        // Calculate distance to the destination
        distanceToDestination = distanceBetween(start, destinationLocation);
        updateDistanceText();

        // On arrival the callback runs before navigation is cleared, and nothing else in this
        // update runs.
        if (arButtonController.isArrived(distanceToDestination)) {
            if (arrivedDestinationEnabled) {
                showDestinationReached(arrivalMessage);
            }

            if (navigationCallback != null) {
                navigationCallback.onArrive();
            }

            clearNavigation();
            return;
        }

        if (navigationPaths != null) {
            // Progress is reported only once paths exist, always with recalculated false and
            // onRoute true.
            if (navigationCallback != null) {
                navigationCallback.onProgress(distanceToDestination, false, true);
            }
        }

        // Route again once the user changed floor or zone, or moved far enough since the last route
        final VenueLocation lastLocation = lastRoutedLocation;
        // A null lastRoutedLocation forces the first route. A change of level or zone reroutes at
        // once, whatever the distance. Only within the same level and zone does the distance in
        // meters have to reach rerouteDistance.
        boolean movedAway = lastLocation == null || lastLocation.level != start.level
                || !lastLocation.zone.equals(start.zone)
                || f2.f_2.C(start.getTurfPoint(), lastRoutedLocation.getTurfPoint(), "meters") >= rerouteDistance;

        if (movedAway) {
            boolean onRoute;
            if (currentNavigationPaths != null && currentNavigationPaths.size() > 0) {
                final NavigationPath startInfo = currentNavigationPaths.get(0);
                // Check vicinity from current path
                final double vicinity = getResources().getInteger(R.integer.cpn_navigation_vicinity_from_path_meter);
                // Shortest distance from the user to a segment of the path
                double vdMin = 9E9;
                // lnglats holds flat lng,lat pairs, so each step reads one segment. Six values
                // give i = 0 and 2, which means two segments. With fewer than two points no
                // segment is read and vdMin stays at 9E9.
                for (int i = 0; i < startInfo.lnglats.length - 2; i += 2) {
                    final Point pathPoint1 = start.getTurfPoint();
                    final Point pathPoint2 = Point.fromLngLat(startInfo.lnglats[i], startInfo.lnglats[i + 1]);
                    final Point pathPoint3 = Point.fromLngLat(startInfo.lnglats[i + 2], startInfo.lnglats[i + 2 + 1]);
                    final double vd = GeometryUtil.distancePointToSegment(pathPoint1, pathPoint2, pathPoint3);
                    if (vd < vdMin) {
                        vdMin = vd;
                    }
                }
                // A distance exactly equal to the vicinity still counts as on route. Only a
                // strictly larger one is off route.
                onRoute = !(vdMin > vicinity);
            } else {
                // With no path yet the user is treated as on route.
                onRoute = true;
            }

            isOnRoute = onRoute;

            // The route is requested again whether or not the user is on route; onRoute is only
            // recorded in isOnRoute.
            requestNavigation(null, destinationNode, NavigationMode.FromCurLocContinue, navigationOptions);
        }
    }

    void setGeoJsonSourceData(String sourceId, Object geometry) {
        if (!isStyleLoaded()) {
            return;
        }

        // The source under sourceId must be a GeoJsonSource, or this cast throws.
        GeoJsonSource source = (GeoJsonSource) mapStyle.H(sourceId);
        if (source == null) {
            Log.e(TAG, String.format("%s is null", sourceId));
            return;
        }

        // Accepts a Feature, Geometry, FeatureCollection or String. Any other type is logged and
        // ignored.
        if (geometry instanceof Feature) {
            source.g((Feature) geometry);
        } else if (geometry instanceof Geometry) {
            source.i((Geometry) geometry);
        } else if (geometry instanceof FeatureCollection) {
            source.h((FeatureCollection) geometry);
        } else if (geometry instanceof String) {
            source.j((String) geometry);
        } else {
            Log.e(TAG, String.format("Passed geoJson is %s type and is incorrect object type", geometry.getClass().toString()));
            return;
        }
    }

    private void postNavigationFailure(NavigationSession session) {
        AndroidSchedulers.c().f(() -> handleNavigationFailure(session));
    }

    @SuppressLint("MissingPermission")
    private void performLocationUpdate(VenueLocation value) {
        // Level -999999 marks a location outside the venue
        if (!this.outdoorLocationUsageEnabled && value.level == -999999) {
            Log.d(TAG, String.format("%s. Skipped. OutdoorLocationUsage disabled", "performLocationUpdate"));
            return;
        }

        // The location is stored, passed to the AR controller and used for the camera boundary
        // even before loading succeeds. Only the map update below waits for SUCCESS.
        this.venueLocation = value;
        this.arButtonController.updateLocation(value);

        checkAndUpdateMapCameraBoundary();

        if (this.loadState != LoadState.SUCCESS) {
            return;
        }

        final Location location = new Location("");
        location.setLatitude(value.latitude);
        location.setLongitude(value.longitude);
        // A NaN accuracy is replaced by 5 meters.
        location.setAccuracy(Float.isNaN(value.accuracy) ? 5.0f : value.accuracy);

        this.locationComponent.O(location);

        // The first location after cameraPending is set only turns on the component and optionally
        // starts auto-follow. The navigation camera takes over from the next location onward.
        if (cameraPending) {
            cameraPending = false;
            this.locationComponent.w0(true);
            if (focusOnBlueDotAtStart == 1) {
                setAutoFollowState(true);
            }
        } else if (navigationCameraEnabled) {
            updateNavigationCamera(false, navigationCameraAnimated);
        } else {
            this.locationComponent.w0(((currentLevel != null) && isSameLevel(currentLevel.getLevel().intValue(), value)));
        }

        final OnLocationUpdatedListener listener = onLocationUpdatedListener;
        if (listener != null) {
            listener.onLocationUpdated(value);
        }

        // Navigation progress is handled last, after the listener has seen the new location.
        updateFromCurrentLocation();
    }

    void applyPropertyExpression(Layer layer, Expression expression) {
        if (layer == null) {
            return;
        }

        // A null layer or any other layer type is ignored without notice.
        if (layer instanceof FillLayer) {
            ((FillLayer) layer).J(expression);
        } else if (layer instanceof FillExtrusionLayer) {
            ((FillExtrusionLayer) layer).K(expression);
        } else if (layer instanceof LineLayer) {
            ((LineLayer) layer).Q(expression);
        } else if (layer instanceof SymbolLayer) {
            ((SymbolLayer) layer).I0(expression);
        } else if (layer instanceof CircleLayer) {
            ((CircleLayer) layer).T(expression);
        }
    }

    void applyPropertyExpressionById(String layerId, Expression expression) {
        applyPropertyExpression(findLayerById(layerId), expression);
    }

    void setLayerProperties(Layer layer, PropertyValue<?>... properties) {
        if (layer == null) {
            return;
        }

        // A null layer or any other layer type is ignored without notice.
        if (layer instanceof FillLayer) {
            ((FillLayer) layer).M(properties);
        } else if (layer instanceof FillExtrusionLayer) {
            ((FillExtrusionLayer) layer).N(properties);
        } else if (layer instanceof LineLayer) {
            ((LineLayer) layer).c0(properties);
        } else if (layer instanceof SymbolLayer) {
            ((SymbolLayer) layer).X0(properties);
        } else if (layer instanceof CircleLayer) {
            ((CircleLayer) layer).W(properties);
        }
    }

    private void showTranslatableDialog(Translatable translatable, DialogInterface.OnClickListener onClickListener) {
        AndroidSchedulers.c().f(() -> showDestinationReachedDialog(translatable, onClickListener));
    }

    // Label text chosen by poi type; any other type gets an empty label
    private Expression buildLabelExpression() {
        // Falls back to "en" when the fragment has no context.
        String lang = getContext()!=null?LocaleHelper.getLanguageCode(getContext(),true):"en";
        Expression name = Expression.d0(lang, Expression.d0("name", Expression.c0("poi")));
        Expression longName = Expression.d0(lang, Expression.d0("display_name", Expression.c0("poi")));

        Expression occupant = Expression.d0("area_name", Expression.c0("poi"));

        Expression title = name;
        // Format 1 shows the occupant, format 3 shows the name and occupant on two lines, and any
        // other value shows the name.
        switch (displayPoiFormat) {
            case 1:
                title = occupant;
                break;
            case 3:
                title = Expression.U(Expression.V(name), Expression.X("\n"), Expression.V(occupant));
                break;
            default:
                break;
        }
        // Entries alternate condition and label and are tested in order. Amenities use
        // display_name. New entries must go in as pairs before the final fallback.
        List<Expression> expression = new ArrayList<>(Arrays.asList(
                Expression.K(Expression.d0("type", Expression.c0("poi")), Expression.K0("amenity")), longName,
                Expression.K(Expression.d0("type", Expression.c0("poi")), Expression.K0("occupant")), title));

        // Units get a label only when showEmptyUnitInMap is set.
        if (showEmptyUnitInMap) {
            expression.addAll(Arrays.asList(
                    Expression.K(Expression.d0("type", Expression.c0("poi")), Expression.K0("unit")), title));
        }

        expression.add(Expression.K0(""));

        Expression[] ex = new Expression[expression.size()];
        expression.toArray(ex);
        return Expression.g2(ex);
    }

    Level findLevel(String zone, int level) {
        if (levelsByZone == null) {
            return null;
        }
        // Returns null for an unknown zone or level.
        Map<Integer, Level> levels = levelsByZoneAndId.get(zone);
        if (levels == null) {
            return null;
        }
        return levels.get(level);
    }

    double distanceBetween(VenueLocation start, VenueLocation destination) {
        // Returns NaN when either end is missing, so callers must expect NaN rather than a
        // distance.
        if (start == null || destination == null) {
            return Double.NaN;
        }

        // Raw level numbers are used unless both levels are found with an ordinal. Ordinals from
        // one end are never mixed with a level number from the other.
        int startZ = start.level, endZ = destination.level;
        // Use floor ordinals instead of level numbers when both levels are known
        Level startLevel = findLevel(start.zone, start.level);
        Level endLevel = findLevel(destination.zone, destination.level);
        if (startLevel != null && startLevel.getOrdinal() != null && endLevel != null && endLevel.getOrdinal() != null) {
            startZ = startLevel.getOrdinal();
            endZ = endLevel.getOrdinal();
        }
        return GeometryUtil.distance(
                start.longitude, start.latitude, startZ,
                destination.longitude, destination.latitude,endZ);
    }

    // Every lookup or resolve failure here fails the request. An error while building paths is
    // instead passed on to the result handler.
    private void startDemonstration(NavigationSession session) {
        final Object origin = dataApi.findRealmObject(session.origin);
        if (origin == null) {
            Log.e(TAG, "Navigation demonstration error: Unknown origin");
            postNavigationFailure(session);
            return;
        }

        NodeInPath start;
        try {
            start = dataApi.resolveEndpoint(origin, true, null, false, session.options.nodeSearchRadiusMeter, null).node;
        } catch (Exception e) {
            Log.e(TAG, "Navigation demonstration error: " + e.getMessage());
            e.printStackTrace();
            postNavigationFailure(session);
            return;
        }

        if (start == null) {
            Log.e(TAG, "Navigation demonstration error: Unknown origin node");
            postNavigationFailure(session);
            return;
        }

        final Object destination = dataApi.findRealmObject(session.destination);
        if (destination == null) {
            postNavigationFailure(session);
            return;
        }

        NodeInPath end;
        Object routeData;
        try {
            DataApi.PathNodeEntry pathNodeEntry = dataApi.resolveEndpoint(
                    destination, false, start, session.options.useParent,
                    session.options.nodeSearchRadiusMeter, null);
            end = pathNodeEntry.node;
            routeData = pathNodeEntry.data;
        } catch (Exception e) {
            Log.e(TAG, "Navigation demonstration error: " + e.getMessage());
            e.printStackTrace();
            postNavigationFailure(session);
            return;
        }

        if (end == null) {
            Log.e(TAG, "Navigation demonstration error: Unknown destination node");
            postNavigationFailure(session);
            return;
        }

        Exception exception;
        List<NavigationPath> paths;
        try {
            paths = dataApi.buildNavigationPaths(start, end, session.options);
            exception = null;
        } catch (Exception e) {
            paths = null;
            exception = e;
        }

        final Exception exceptionFinal = exception;
        final List<NavigationPath> pathsFinal = paths;
        final Object routeDataFinal = routeData;
        final NodeInPath endFinal = end;
        final NodeInPath startFinal = start;
        AndroidSchedulers.c().f(() ->
                onDemonstrationResult(session, exceptionFinal, pathsFinal, origin, routeDataFinal,
                        endFinal, startFinal, destination));
    }

    // Measures the distance from the first point of the first path to the last point of the last
    // path, not the length along the path. Returns NaN for null and 0 for an empty list.
    double pathLength(List<NavigationPath> navigationPaths) {
        if (navigationPaths == null) {
            return Double.NaN;
        }

        if (navigationPaths.size() == 0) {
            return 0;
        }

        NavigationPath firstPath = navigationPaths.get(0);
        // lnglats stores longitude first, so index 1 is the latitude and index 0 the longitude.
        VenueLocation start = new VenueLocation(firstPath.lnglats[1], firstPath.lnglats[0], firstPath.level, firstPath.zone);

        NavigationPath lastPath = navigationPaths.get(navigationPaths.size() - 1);
        // The last pair of lnglats is lng,lat, so latitude comes from the final index and
        // longitude from the one before it.
        VenueLocation destination = new VenueLocation(lastPath.lnglats[lastPath.lnglats.length - 1], lastPath.lnglats[lastPath.lnglats.length - 2],
                lastPath.level, lastPath.zone);

        return distanceBetween(start, destination);
    }

    // Orders levels from the highest to the lowest
    private static int compareLevels(Level level1, Level level2) {
        return -level1.getLevel().compareTo(level2.getLevel());
    }

    // Adds the loaded images to the style if they belong to the current request
    private void onImagesLoaded(int requestId, Map images) throws Exception {
        // Results for an older request are ignored. Images are kept only while loading is ongoing
        // or has succeeded.
        if (currentRequestId == requestId) {
            LoadState state = loadState;
            if (state == LoadState.SUCCESS || state == LoadState.ONGOING) {
                // The recorded image ids are replaced, not appended to.
                addedImageIds.clear();
                addedImageIds.addAll(images.keySet());
                for (Map.Entry entry : (Set<Map.Entry>) images.entrySet()) {
                    mapStyle.a((String) entry.getKey(), (Bitmap) entry.getValue());
                }
            }
        }
    }
}
