package com.galvetro.sdk;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fragment showing an indoor venue map on Mapbox, with its levels, POIs and navigation routes.
 */
@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {
    private final String imageIdKey = "image_id";
    private final String imageNameKey = "image_name";
    private final String imageScaleKey = "image_scale";
    private final String imageZOrderKey = "image_z_order";
    private final String levelKey = "level";
    private final int connectTimeoutMs = 1;
    private final int iconHeight = 2;

    private MapView mapView;
    ViewGroup bottomPanel;
    private ImageButton locateButton;
    private ViewGroup bottomPanel2;
    private TextView titleText;
    private TextView statusText;
    private View overlayView;
    private TextView distanceText;
    private TextView durationText;
    private TextView distanceText2;
    private TextView distanceText3;
    private DefaultLocationEngineController levelPicker;

    private DataApi dataApi;
    private DataLoadCallback dataUpdateCallback;

    private int currentRequestId = 1;
    private boolean dataLoaded = false;

    private Map<String, Object> configMap = null;
    private Map<String, Section> sectionsByZone = new HashMap<>();
    private Map<String, Polygon> polygonsByZone = new HashMap<>();
    private Map<String, List<Level>> levelsByZone = new HashMap<>();
    Map<String, Map<Integer, Level>> levelsByZoneAndId = new HashMap<>();
    private boolean autoFollow = true;

    private LatLngBounds cameraBounds = null;
    private LatLngBounds appliedBounds = null;

    private MapboxMap mapboxMap = null;
    private Style mapStyle = null;
    private final List<String> addedLayerIds = new ArrayList<>();
    private final List<String> addedSourceIds = new ArrayList<>();
    private com.mapbox.mapboxsdk.plugins.markerview.c_2 markerViewManager = null;
    private com.mapbox.mapboxsdk.plugins.markerview.b_2 markerView = null;
    private List<String> customLayerIds = new ArrayList<>();
    private RouteStatus navigationState = RouteStatus.NOT_STARTED;
    private Section currentSection = null;
    private Level currentLevel = null;
    private LevelAdapter levelAdapter = null;

    private boolean defaultLocationEngineEnabled = true;
    private boolean outdoorLocationUsageEnabled = false;
    private boolean cameraPending = true;
    private VenueLocation venueLocation = null;

    // Listeners
    private OnMapInitializationDoneListener mapInitListener = null;
    private OnSectionInViewChangeListener sectionChangeListener = null;
    private OnLevelChangeListener levelChangeListener = null;
    private OnPoiClickListener poiClickListener = null;
    private OnMapClickListener mapClickListener = null;
    private OnLocationUpdatedListener locationUpdateListener = null;
    private OnAutoFollowStateChangeListener autoFollowListener = null;
    private NavigationDemonstrationCallback demonstrationCallback = null;
    private NavigationCallback navigationCallback = null;

    // UI configuration values
    private int focusOnBlueDotAtStart = -1;
    private int renderMapIn3D = -1;
    private int borderMode = -1;
    private String styleUrl = null;
    private String currentStepId = null;
    private double minZoom = Double.NaN;
    private double maxZoom = Double.NaN;
    private double minTilt = Double.NaN;
    private double maxTilt = Double.NaN;
    private double initialZoom = Double.NaN;
    private double initialTilt = Double.NaN;
    private double initialBearing = Double.NaN;
    private double initialLatitude = Double.NaN;
    private double initialLongitude = Double.NaN;
    private double minimumZoomToShowText = 0;
    private double minimumZoomToShowIcon = 0;
    private boolean compassEnabled = false;
    private boolean tiltGestureEnabled = true;
    private boolean rotateGestureEnabled = true;
    private boolean zoomGestureEnabled = true;
    private boolean scrollGestureEnabled = true;
    private int compassGravity = Gravity.BOTTOM | Gravity.START;
    private boolean zoneLabelEnabled = true;
    private boolean toggleLocationButtonEnabled = true;
    private boolean floorSelectorEnabled = true;
    private int locationButtonGroupGravity = Gravity.TOP | Gravity.END;
    private int zoneLabelGravity = Gravity.TOP | Gravity.START;
    private Drawable markerDrawable = null;
    private float markerScale = 1.0f;
    private int displayPoiFormat = 2;
    private String poiTextAnchor = "top";
    private String labelDisplayMode = "none";
    private boolean showEmptyUnitInMap = false;
    private int symbolIconIgnorePlacement = -1;
    private int symbolIconAllowOverlap = -1;
    private Expression symbolIconSizeExpression = null;
    private Expression symbolIconOffsetExpression = null;
    private int symbolTextIgnorePlacement = -1;
    private int symbolTextAllowOverlap = -1;
    private Expression symbolTextOffsetExpression = null;
    private Expression symbolTextSizeExpression = null;
    private int navigationLineBackgroundColor = -1;
    private int navigationLineForegroundColor = -1;
    private Expression highlightExpression = null;
    private Expression navigationLineForegroundWidthExpression = null;
    private Expression navigationInstructionTextSizeExpression = null;
    private int navigationInstructionTextColor = Color.RED;
    private int navigationInstructionOverlayStyle = -1;
    private int navigationInstructionLevelNameStyle = Typeface.NORMAL;
    private String pendingVenueName = null;
    private Expression captionExpression = null;
    private Expression labelExpression;
    private boolean autoFollowEnabled = false;
    private boolean realignUserHeadingWhenAutoFollow = false;
    private int autoFollowAnimationDurationMsec = 500;
    double cameraTargetBearing = Double.NaN;
    private double arrivalDistance = Double.NaN;
    private int subViewTextColor = Color.WHITE;
    private int subViewBackgroundColor = Color.WHITE;
    boolean navigationBannerEnabled = true;
    private boolean arrivedDestinationEnabled = true;
    private int regainFollowDuringNavigationPeriodMsec = 7000;
    private boolean allowMapClickDuringNavigation = false;
    private boolean mapClickEnabled = true;
    private boolean automaticallyMoveCameraToFocus = true;
    private final Object navigationLock = new Object();
    private final LinkedList<NavigationSession> pendingTasks = new LinkedList<>();
    private NavigationMode navigationMode = NavigationMode.None;
    private Object navigationOrigin = null;
    private Translatable demoStart = null;
    private Translatable demoEnd = null;
    Object navigationDestination = null;
    Translatable arrivalMessage = null;
    Translatable currentMiddle = null;
    private Translatable currentEnd = null;
    private NodeInPath currentNode = null;
    private VenueLocation destinationLocation = null;
    DataApi.MapOptions dataRequest = null;
    private VenueLocation destinationLocation2 = null;
    private boolean isRouteRecalculated = false;
    double bearing = Double.NaN;
    private List<NavigationPath> navigationPaths = null;
    private AtomicReference<VenueData> pendingUpdate = null;
    private AtomicReference<LinkedList<PolygonPoints>> pendingCallbacks = null;
    private io.reactivex.disposables.c_2 loadSubscription = null;
    private io.reactivex.disposables.c_2 demonstrationDisposable = null;
    private PoiOrLocation selectedPoi = null;
    private FeatureCollection markersCollection = FeatureCollection.fromFeatures(new ArrayList<>());
    private List<String> customImageIds = new ArrayList<>();
    private FeatureCollection customMarkers = FeatureCollection.fromFeatures(new ArrayList<>());
    private int defaultStyleId = 1;
    private int autoNavigationStep = 0;
    private final int maxRetries = 0;
    private final int markerWidth = 1;
    private final int markerHeight = 2;
    private final int animationDurationUnit = 3;
    int animationStepCount = 0;

    /**
     * Creates the fragment and sets {@code args} as its arguments when they are given.
     *
     * @param args Key/value pairs used to initialize the fragment.
     */
    public CustomMapFragment(Bundle args) {
        // Reacts only once data has loaded (SUCCESS). A change of the displayed-language
        // preference refreshes map labels, redraws any active route in the new language, and
        // rebuilds and reapplies the label expression. Other keys are ignored.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (navigationState != RouteStatus.SUCCESS) {
                    return;
                }
                if (key.equals("com.galvetro.sdk.displayedLanguage")) {
                    refreshMapLabels();
                    if (navigationMode != NavigationMode.None) {
                        clearRoute();
                        drawRoute();
                    }
                    labelExpression = buildLabelExpression();
                    applyLabelExpression();
                }
            }
        };
        if (args != null) {
            setArguments(args);
        }
    }

    // Each gravity flag is tested on its own, so TOP|BOTTOM or START|END pins the child to both
    // opposite edges of the map view. A gravity with none of the four flags sets no constraint.
    // The same margin is used on all four sides.
    private void applyGravityLayout(int gravity, View child, int margin) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            params.i = R.id.mapView;
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            params.l = R.id.mapView;
        }
        if ((gravity & Gravity.START) == Gravity.START) {
            params.t = R.id.mapView;
        }
        if ((gravity & Gravity.END) == Gravity.END) {
            params.v = R.id.mapView;
        }
        child.setLayoutParams(params);
    }

    private final ActivityResultLauncher<String[]> permissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onMapDataChanged);

    private final ActivityResultLauncher<Intent> intentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPermissionResult);

    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onLocationPermissionChanged);

    private final SDK.NavigationResetListener sdkCallback = new SDK.NavigationResetListener() {
        private void resetNavigation() {
            // Runs on the main thread, posted from onNavigationReset, because it touches views and
            // map style state. Navigation is ended and the views hidden before anything is torn
            // down.
            endNavigation();
            titleText.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            bottomPanel2.setVisibility(View.GONE);
            mapView.setVisibility(View.INVISIBLE);

            // The style can only be changed while it is loaded. When it is not, the id lists are
            // left as they are and nothing is handed to the style.
            if (isStyleLoaded()) {
                for (String id : addedSourceIds) {
                    mapStyle.Q(id);
                }
                addedSourceIds.clear();
                for (String id : addedLayerIds) {
                    mapStyle.T(id);
                }
                addedLayerIds.clear();
                for (String id : customLayerIds) {
                    mapStyle.O(id);
                }
                mapStyle.O("marker-image");
                mapStyle.O("highlight-image");
                mapStyle.O("next-step-image");
                mapStyle.O("auto-navigation-layer");
            }

            // The old callback is unregistered before dataApi is replaced below. Otherwise it
            // would stay attached to the previous data source.
            if (dataApi != null) {
                dataApi.aggregateReport(true);
                dataApi.removeDataUpdateCallback(dataUpdateCallback);
            }

            if (levelPicker != null) levelPicker.destroy();

            levelPicker = null;

            cameraPending = true;
            venueLocation = null;
            navigationOrigin = null;
            navigationDestination = null;
            destinationLocation = null;
            isRouteRecalculated = false;
            navigationPaths = null;
            // pendingUpdate and pendingCallbacks must be non-null here, or this throws.
            pendingUpdate.set(null);
            pendingCallbacks.set(null);
            // The new DataLoadCallback below is created with the bumped id, so its id differs from
            // the one given to every earlier callback. This lets data from a request made before
            // the reset be told apart.
            currentRequestId++;
            dataLoaded = false;

            SDK sdk = SDK.getInstance();
            dataApi = sdk.getDataApi();
            // State goes back to ONGOING until data loads again. Preference changes, map moves and
            // map clicks are all ignored until the state is SUCCESS.
            navigationState = RouteStatus.ONGOING;

            dataUpdateCallback = new DataLoadCallback(currentRequestId);
            dataApi.addDataUpdateCallback(dataUpdateCallback);

            if (defaultLocationEngineEnabled) {
                levelPicker = new DefaultLocationEngineController();
                levelPicker.initialize();
            }
        }

        @Override
        public void onNavigationReset() {
            SDK.NavigationResetListener listener = this;
            // The SDK may call this off the main thread, so the reset is scheduled on it.
            AndroidSchedulers.mainThread().scheduleDirect(() -> listener.resetNavigation());
        }
    };

    private final Style.OnStyleLoaded styleLoadedCallback = this::onStyleLoaded;

    private final MapboxMap.e_2 cameraIdleListener = this::onCameraIdle;

    private final View.OnClickListener clickListener = this::onLevelSelected;

    private final MapboxMap.OnMoveListener moveListener = new MapboxMap.OnMoveListener() {
        @Override
        public void onMoveBegin(MoveGestureDetector detector) {
            // A user pan turns auto-follow off only after data has loaded. Moves before that leave
            // the follow state untouched.
            if (navigationState == RouteStatus.SUCCESS) {
                setAutoFollowState(false);
            }
        }

        @Override
        public void onMove(MoveGestureDetector detector) {

        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {

        }
    };

    private final MapboxMap.OnMapClickListener mapClickHandler = new MapboxMap.OnMapClickListener() {
        @Override
        public boolean onMapClick(@NonNull LatLng point) {

            // Returning false leaves the click unconsumed for other map listeners.
            if (navigationState != RouteStatus.SUCCESS) return false;
            if (!mapClickEnabled) return false;

            boolean deferred = false;
            PointF screenPoint = mapboxMap.m0().toScreenLocation(point);
            Poi poi = null;

            // During navigation, unless map clicks are allowed then, a tap on a next-step
            // instruction only moves the camera to that step's location. It skips POI selection
            // and the map click listener.
            if (navigationMode != NavigationMode.None && !allowMapClickDuringNavigation) {
                List<Feature> nextStepFeatures = mapboxMap.queryRenderedFeatures(screenPoint, "navigation-instruction-layer");
                if (nextStepFeatures.size() != 0) {
                    Feature nextStepFeature = nextStepFeatures.get(0);
                    double lng = nextStepFeature.getNumberProperty("nextLng").doubleValue();
                    double lat = nextStepFeature.getNumberProperty("nextLat").doubleValue();
                    String zoneCode = nextStepFeature.getStringProperty("nextZone");
                    int level = nextStepFeature.getNumberProperty("nextLevel").intValue();

                    goToPosition(
                            new VenueLocation(lat, lng, level, zoneCode),
                            null, null, null, null);

                    return false;
                }
            }

            // The query result is walked in reverse order. The first feature whose "poi" code
            // resolves through dataApi wins. poi stays null when no code resolves.
            List<Feature> features = mapboxMap.queryRenderedFeatures(screenPoint, "full-layer", "walkway-layer");
            Collections.reverse(features);
            for (Feature f : features) {
                JsonElement propsPoi = f.getProperty("poi");
                if (propsPoi != null) {
                    JsonObject objectPoi = propsPoi.getAsJsonObject();
                    String value = objectPoi.get("code").getAsString();
                    poi = dataApi.getPoiByCode(value);
                    if (poi != null) break;
                }
            }

            if (mapClickListener != null) {
                // The zone defaults to the current level's zone. It is replaced by the first
                // feature on the same level number whose zone actually has that level.
                // currentLevel must be non-null when a listener is set.
                int level = currentLevel.getLevel();
                String zoneCode = currentLevel.getZoneCode();

                for (Feature f : features) {

                    String featureZoneCode = f.getStringProperty("zone_code");
                    Number featureLevel = f.getNumberProperty("level");
                    if (!TextUtils.isEmpty(featureZoneCode)
                            && featureLevel != null
                            && featureLevel.intValue() == level
                            && findLevel(featureZoneCode, level) != null) {
                        zoneCode = featureZoneCode;
                        break;
                    }
                }
                double lat = point.c();
                double lng = point.d();
                VenueLocation location = new VenueLocation(lat, lng, level, zoneCode);
                deferred = mapClickListener.onMapClick(location, poi);
            }

            // While navigating, the listener's result is returned and the selection is never
            // changed. Otherwise a true result from the listener skips selection. A click with no
            // POI clears the selection.
            if (navigationMode != NavigationMode.None) {
                return deferred;
            } else {
                if (deferred) return deferred;
                setSelectedPoi(poi == null ? null : new PoiOrLocation(poi));
                return false;
            }
        }
    };

    /**
     * Marks the newest queued navigation request as discarded and queues this one; the request is
     * started right away when the queue was empty.
     */
    private void enqueueNavigation(Object firstArg, Object destination, NavigationMode mode, DataApi.MapOptions options) {
        // Newest-wins queue guarded by navigationLock. The head is the session currently running.
        NavigationSession session = new NavigationSession();
        session.mode = mode;
        session.firstArg = firstArg;
        session.destination = destination;
        session.fetchResult = options;
        synchronized (navigationLock) {
            int size = pendingTasks.size();
            // The previous newest entry is removed and marked Discarded, so at most one request
            // waits behind the running one. If it was the running one, it is removed too. It still
            // completes, and finishSession then starts the new one.
            if (size != 0) {
                pendingTasks.pollLast().status = PendingStatus.Discarded;
            }
            pendingTasks.add(session);
            // Starts only when nothing was queued. Otherwise the new session waits until
            // finishSession of the running one.
            if (size == 0) {
                if (session.mode == NavigationMode.Demonstration) {
                    startDemonstration(session);
                } else {
                    startNavigationSession(session);
                }
            }
        }
    }

    /**
     * Returns true if the session was discarded, starting the newest queued session instead;
     * otherwise removes the session from the queue and returns false.
     */
    private boolean finishSession(NavigationSession session) {
        synchronized (navigationLock) {
            boolean discarded;
            // A discarded session was already taken off the queue by enqueueNavigation, so nothing
            // is removed here. The newest session is started in its place. Callers must drop the
            // discarded session's result when this returns true.
            if (session.status == PendingStatus.Discarded) {
                if (pendingTasks.size() != 0) {
                    NavigationSession last = pendingTasks.getLast();
                    if (last.mode == NavigationMode.Demonstration) {
                        startDemonstration(last);
                    } else {
                        startNavigationSession(last);
                    }
                }
                discarded = true;
            } else {
                // Only a non-discarded session is still at the head, so the head is the one
                // removed.
                pendingTasks.removeFirst();
                discarded = false;
            }
            return discarded;
        }
    }

    private void onDemonstrationPathResult(NavigationSession session, Exception error, List paths, Object origin,
            Object destination, NodeInPath destinationNode, NodeInPath startNode, Object reportedDestination) {
        // Results of a superseded request are dropped. finishSession has already started the newer
        // one.
        if (finishSession(session)) {
            return;
        }
        if (error != null) {
            Log.e("CustomMapFragment", "Navigation demonstration error: " + error.getMessage());
            error.printStackTrace();
            NavigationDemonstrationCallback callback = demonstrationCallback;
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        // A null path list fails the demonstration just like an error does. Nothing is drawn or
        // reported.
        if (paths == null) {
            Log.e("CustomMapFragment", "Navigation demonstration error: Path not found");
            NavigationDemonstrationCallback callback = demonstrationCallback;
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        navigationMode = NavigationMode.Demonstration;
        navigationOrigin = origin;
        navigationDestination = destination;
        dataRequest = session.fetchResult;
        isRouteRecalculated = false;
        // bearing holds the remaining distance of the whole path list, not a map bearing.
        bearing = computeRemainingDistance(paths);
        navigationPaths = paths;
        prepareNavigation();
        // The old route is cleared before the new destination marker and route are drawn, so both
        // routes never show together.
        clearRoute();
        updateNavigationInstructions();
        setSelectedPoi((PoiOrLocation) null);
        setDestinationMarker(destination, destinationNode);
        drawRoute();
        setNavigationViewsVisible(true);
        Level level = currentLevel;
        if (level != null) {
            updateLevelDisplay(level.getLevel().intValue());
        }
        if (automaticallyMoveCameraToFocus) {
            // The camera goes to the first node of the path, not to the origin object.
            goToPosition(startNode.getVenueLocation(), null, null, null, null);
        }
        dataApi.reportNavigationStart(origin, reportedDestination, dataRequest);
        NavigationDemonstrationCallback callback = demonstrationCallback;
        if (callback != null) {
            callback.onStart(navigationOrigin, navigationDestination);
        }
    }

    private void onLocationPathResult(NavigationSession session, Exception error, List paths, Object destination,
            NodeInPath startNode, double distance, NodeInPath destinationNode, VenueLocation location) {
        if (finishSession(session)) {
            return;
        }
        if (error != null) {
            Log.e("CustomMapFragment", "Navigation from location error: " + error.getMessage());
            error.printStackTrace();
            // With toleratePathErrors set, an error or a null path list does not end navigation.
            // Processing continues, and any path list already held is kept.
            if (!session.fetchResult.toleratePathErrors) {
                clearNavigation();
                notifyNavigationFailed(session);
                return;
            }
        }
        if (paths == null) {
            Log.e("CustomMapFragment", "Navigation from location error: Path not found");
            if (!session.fetchResult.toleratePathErrors) {
                clearNavigation();
                notifyNavigationFailed(session);
                return;
            }
        }
        // navigationMode is assigned here for both branches. Only FromCurLocBegin sets up a new
        // navigation. Any other mode is treated as a recalculation of the running one.
        if ((navigationMode = session.mode) == NavigationMode.FromCurLocBegin) {
            navigationOrigin = null;
            navigationDestination = destination;
            currentNode = startNode;
            // destinationLocation is taken from the start node, not the destination node.
            destinationLocation = startNode.getVenueLocation();
            dataRequest = session.fetchResult;
            isRouteRecalculated = false;
            bearing = distance;
            navigationPaths = paths;
            prepareNavigation();
            clearRoute();
            setNavigationViewsVisible(true);
            setDestinationMarker(destination, destinationNode);
            setSelectedPoi((PoiOrLocation) null);
            applyFollowState(true, true);
            updateControls(false);
            dataApi.reportNavigationStart(null, destination, dataRequest);
            NavigationCallback callback = navigationCallback;
            if (callback != null) {
                callback.onStart(navigationDestination);
            }
        } else {
            // A null path list from a tolerated error keeps the previous paths and distance.
            // onProgress then reports those old values.
            if (paths != null) {
                navigationPaths = paths;
                bearing = distance;
            }
            NavigationCallback callback = navigationCallback;
            if (callback != null) {
                callback.onProgress(bearing, true, isRouteRecalculated);
            }
        }
        // Set for every accepted result, in both the begin and the recalculation case, before the
        // route is redrawn.
        destinationLocation2 = location;
        drawRoute();
        updateNavigationInstructions();
        Level level = currentLevel;
        if (level != null) {
            updateLevelDisplay(level.getLevel().intValue());
        }
    }

    private void showArrivalMessage(Translatable destination) {
        postArrivalDialog(destination, null);
    }

    private void showArrivalDialog(Translatable destination, DialogInterface.OnClickListener listener) {
        // Uses LocaleHelper resources, so the text follows the SDK's displayed language rather
        // than the system locale.
        Resources resources = LocaleHelper.getResources(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.CpnAppCompatAlertDialogStyle);
        // Message is "<reached text> <destination name>". A null destination leaves only the
        // reached text followed by a space.
        builder.n(String.format("%s %s", resources.getString(R.string.cpn_destination_reached_popup_message),
                destination == null ? "" : LocaleHelper.getName(getContext(), destination)))
                .C(resources.getText(R.string.cpn_ok), (dialog, which) -> runDialogClick(listener, dialog, which));
        AlertDialog alertDialog = builder.a();
        alertDialog.setOnShowListener(shownDialog -> onArrivalDialogShown(alertDialog, shownDialog));
        alertDialog.show();
    }

    private static void runDialogClick(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        // The listener is optional. The dialog is dismissed after it runs, or right away when
        // there is none.
        if (listener != null) {
            listener.onClick(dialog, which);
        }
        dialog.dismiss();
    }
}
