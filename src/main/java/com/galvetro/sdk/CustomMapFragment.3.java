package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import annotation.NonNull;
import annotation.Nullable;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fragment that shows the venue map and runs route navigation. Per-view state is reset in
 * onCreateView and torn down in onDestroyView, so one instance can outlive several views.
 */
@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {

    private float mapScale;
    private enum PendingStatus {
        Waiting,
        Discarded
    }


    // Accessed under navigationLock. Emptied and its sessions marked Discarded when the view is
    // destroyed.
    private final LinkedList<NavigationSession> pendingTasks;

    private CompassEngine compassEngine;

    private final SDK.NavigationResetListener sdkCallback;

    private enum NavigationMode
    {
        None,
        Demonstration,
        FromCurLocBegin,
        FromCurLocContinue
    }

    private enum RouteStatus
    {
        NOT_STARTED,
        ONGOING,
        SUCCESS,
        FAILED
    }

    /**
     * Listener notified when the auto-follow state changes.
     */
    public interface OnAutoFollowStateChangeListener {
        void onAutoFollowChange(boolean isAutoFollow);
    }

    // -1 means "not set"; onCreate resolves it to 0 or 1.
    private int renderMapIn3D;


    private Style mapStyle;
    private NavigationMode navigationMode;
    private Object navigationOrigin;
    Object navigationDestination;
    private RouteStatus navigationState;
    private VenueLocation destinationLocation;
    private VenueLocation venueLocation;
    private boolean isRouteRecalculated;
    private List<NavigationPath> navigationPaths;
    private AtomicReference<PendingUpdate> pendingUpdate;
    private AtomicReference<LinkedList<PendingCallback>> pendingCallbacks;
    private int compassGravity;
    private boolean compassEnabled;
    private boolean displayOptionEnabled;
    private boolean floorSelectorEnabled;
    private boolean cameraBoundaryLimitEnabled;

    private MapboxMap mapboxMap;

    private DefaultLocationEngineController levelPicker;
    private boolean defaultLocationEngineEnabled;

    // ids of the custom images added to the map style
    private List<String> customImageIds;

    private FeatureCollection customMarkers;

    private final String firstFixedText;
    private final String secondFixedText;
    private final String thirdFixedText;
    private final String fourthFixedText;
    private final int firstFixedValue;
    private final int secondFixedValue;

    private boolean cameraPending;

    // marker
    private MarkerViewManager markerViewManager;
    private MarkerView markerView;

    private int focusOnBlueDotAtStart;

    // NaN means "not set"; onCreate fills it from resources, and arguments may override it.
    double reachDestinationThresholdMeter;
    private double renavigateDistanceMeter;

    private boolean autoFollowEnabled;

    private ArViewPlugin arButtonController;

    private final Object navigationLock;

    // Only ever incremented; compared by DataLoadCallback to detect stale results.
    private int currentRequestId;
    private boolean dataLoaded;
    private DataApi dataApi;
    private DataLoadCallback dataUpdateCallback;

    private OnMapInitializationDoneListener mapInitListener;
    private OnSectionInViewChangeListener sectionChangeListener;
    private OnLevelChangeListener levelChangeListener;
    private OnPoiClickListener poiClickListener;
    private OnMapClickListener mapClickListener;
    private OnAutoFollowStateChangeListener autoFollowListener;
    private NavigationDemonstrationCallback demonstrationCallback;
    private NavigationCallback navigationCallback;

    private String styleUrl;
    private String styleJson;

    private int displayPoiFormat;
    private String poiTextAnchor;

    private int symbolIconIgnorePlacement;
    private int symbolIconAllowOverlap;
    private int symbolTextIgnorePlacement;
    private int symbolTextAllowOverlap;
    private Expression labelExpression;
    private Expression defaultTextOffsetExpression;
    private Expression defaultIconSizeExpression;
    private Expression markerExpression;
    private Expression symbolTextOffsetExpression;
    private Expression symbolIconSizeExpression;
    private Expression symbolIconOffsetExpression;

    private int navigationLineBackgroundColor;
    private int navigationLineForegroundColor;
    private Expression highlightExpression;
    private Expression navigationLineForegroundWidthExpression;
    private int navigationInstructionOverlayStyle;
    private Expression navigationInstructionTextSizeExpression;
    private Expression nextStepImageSizeExpression;

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Returns the distance that triggers a new calculation of a navigation route in meters.
     */
    public double getDistanceTriggerNavigationUpdateMeter() {
        // NaN means "not configured". The fallback order is field, then resource, then 5 meters.
        if (!Double.isNaN(renavigateDistanceMeter)) {
            return renavigateDistanceMeter;
        }

        if (getResources() != null) {
            return getResources().getInteger(R.integer.cpn_distance_trigger_renavigate_meter);
        }
        return 5.0;
    }

    /**
     * Returns the rendered map features at the given location, optionally limited to the given layers.
     */
    public List<Feature> getFeaturesFromLatLng(LatLng latLng,
                                               @Nullable String... layerIds) {
        if (mapboxMap == null) {
            return new ArrayList<>();
        }

        PointF point = mapboxMap.m0().s(latLng);
        return mapboxMap.O0(point, layerIds);
    }

    /**
     * Returns a NavigationInfo object that contains all the information of an ongoing navigation
     * demonstration.
     *
     * @return Null if there is no ongoing navigation demonstration;
     * Otherwise, an object that contains all the information of an ongoing navigation that ends at
     * designated destination.
     */
    @Nullable
    public NavigationInfo getOngoingNavigationDemonstrationInfo() {
        // Only a demonstration fills origin. Current-location navigation reports
        // latestUserLocation instead.
        if (navigationMode != NavigationMode.Demonstration) {
            return null;
        }
        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.origin = navigationOrigin;
        navigationInfo.destination = navigationDestination;
        // The caller gets the fragment's own list reference.
        navigationInfo.navigationPaths = navigationPaths;
        navigationInfo.distanceToDestination = pathLength(navigationPaths);
        return navigationInfo;
    }

    /**
     * Returns a NavigationInfo object that contains all the information of an ongoing navigation
     * that begins from the current location.
     *
     * @return Null if there is no ongoing navigation from the current location;
     * Otherwise, an object that contains all the information of an ongoing navigation that ends at
     * designated destination.
     */
    @Nullable
    public NavigationInfo getOngoingNavigationFromCurrentLocationInfo() {
        // Both the begin and continue modes count as an ongoing navigation from the current
        // location.
        if (navigationMode != NavigationMode.FromCurLocBegin && navigationMode != NavigationMode.FromCurLocContinue) {
            return null;
        }
        // The field is read once into a local so the null check and the use see the same
        // reference.
        VenueLocation venueLocationCopy = venueLocation;
        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.latestUserLocation = venueLocationCopy != null ? new VenueLocation(venueLocationCopy) : null;
        navigationInfo.destination = navigationDestination;
        navigationInfo.navigationPaths = navigationPaths;
        navigationInfo.distanceToDestination = pathLength(navigationPaths);
        return navigationInfo;
    }

    /**
     * Returns distance in meters that triggers the app when it recognizes that user is near his/her destination
     *
     * @return double value of distance in meters
     */
    public double getReachDestinationThresholdMeter() {
        // Same fallback order as the renavigation distance, with 12 meters as the last resort.
        if (!Double.isNaN(reachDestinationThresholdMeter)) {
            return reachDestinationThresholdMeter;
        }

        if (getResources() != null) {
            return getResources().getInteger(R.integer.cpn_reach_destination_threshold_meter);
        }
        return 12.0;
    }

    /**
     * Animate camera to specified location on the level and section currently in view
     *
     * @param latitude     latitude; if it or longitude is null, camera stays at original location
     * @param longitude    longitude; if it or latitude is null, camera stays at original location
     * @param zoomLevel    zoom level; if null, camera stays on the zoom level at original location
     * @param tiltAngle    angle of incidence of camera; if null, camera does not adjust
     * @param bearingAngle bearing angle of camera on top of the map; if null, camera does not adjust
     * @param padding      camera padding
     * @param duration     duration in milliseconds of the camera animation
     */
    public void goToPosition(@Nullable Double latitude, @Nullable Double longitude, @Nullable Double zoomLevel
            , @Nullable Double tiltAngle, @Nullable Double bearingAngle
            , @Nullable double[] padding, int duration)
    {
        // A location is built only when both latitude and longitude are given. Level and section
        // come from what is currently in view.
        goToPosition(latitude != null && longitude != null
                ? new VenueLocation(latitude.doubleValue(), longitude.doubleValue(), getLevelInView().intValue(),
                getSectionInView().getZoneCode()) : null, zoomLevel, tiltAngle, bearingAngle, padding, duration);
    }

    /**
     * input street level location directly
     *
     * @param location is a VenueLocation object that contains location information such as lat, lon, level and building
     */
    public void injectLocation(VenueLocation location) {
        if (location == null) {
            Log.d("CustomMapFragment", String.format("%s. Null location, thus skip", "injectLocation"));
            return;
        }
        // The location is applied later on the main thread, so this may be called from any thread
        // and returns before the location is handled.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            handleInjectedLocation(location);
        });
    }

    /**
     * Starts a navigation from the current location to the given destination.
     *
     * @param destination A poi, tenant, location, path node or a string.
     * @param options         Additional options to use
     */
    public void navigateFromCurrentLocation(Object destination
            , Map<String, Object> options) {
        // Only one navigation may run at a time. Any mode other than None makes this throw.
        if (navigationMode != NavigationMode.None) {

            throw new RuntimeException("You need to cancel ongoing navigation first");
        }

        // A null destination fails every instanceof test, so it also throws ClassCastException,
        // before anything is queued.
        if (!(destination instanceof Poi)
                && !(destination instanceof Tenant)
                && !(destination instanceof VenueLocation)
                && !(destination instanceof NodeInPath)
                && !(destination instanceof String)) {
            throw new ClassCastException("Unsupported type of destination");
        }
        // The origin is null because the route starts from the user's current location.
        enqueueNavigation(null, destination, NavigationMode.FromCurLocBegin, new DataApi.MapOptions(options));
    }

    private Map<String, Object> configMap;

    private int subViewTextColor;
    private int subViewBackgroundColor;

    private ImageButton locateButton;
    private CustomSpinner levelSpinner;
    private LevelAdapter levelAdapter;
    private TextView titleText;
    private MapView mapView;
    ViewGroup bottomPanel;
    private ViewGroup bottomPanel2;
    private View overlayView;

    private Button actionButton;

    private TextView statusText;
    private TextView floorLabelView;
    private TextView distanceText;
    private TextView durationText;
    private TextView distanceLabel;
    private TextView levelNameText;
    private TextView distanceText2;
    private TextView distanceText3;

    /**
     * Reads configuration from resources and from the fragment arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i("CustomMapFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Mapbox must be initialised before the layout holding the MapView is inflated in
        // onCreateView.
        Mapbox.getInstance(getActivity(), getString(R.string.cpn_mapbox_api_key));
        WindowManager windowManager =
                (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // For example 2.0 on an xhdpi screen. This feeds the default icon size expression below,
        // so it must be read first.
        mapScale = displayMetrics.density;
        Resources res = getResources();
        // -1 means "not set". A value given before onCreate wins over the resource. The resource
        // flag is inverted: use_2d true gives 0.
        if (renderMapIn3D == -1) {
            renderMapIn3D = res.getBoolean(R.bool.cpn_mapview_use_2d) ? 0 : 1;
        }

        // The default style URL is used only when neither a URL nor a JSON style was supplied.
        if (TextUtils.isEmpty(styleUrl) && TextUtils.isEmpty(styleJson)) {
            styleUrl = res.getString(R.string.cpn_mapbox_streetstyle);
        }
        if (symbolIconIgnorePlacement == -1) {
            symbolIconIgnorePlacement = res.getBoolean(R.bool.cpn_symbol_layer_icon_ignore_placement) ? 1 : 0;
        }
        if (symbolIconAllowOverlap == -1) {
            symbolIconAllowOverlap = res.getBoolean(R.bool.cpn_symbol_layer_icon_allow_overlap) ? 1 : 0;
        }
        if (symbolTextIgnorePlacement == -1) {
            symbolTextIgnorePlacement = res.getBoolean(R.bool.cpn_symbol_layer_text_ignore_placement) ? 1 : 0;
        }
        if (symbolTextAllowOverlap == -1) {
            symbolTextAllowOverlap = res.getBoolean(R.bool.cpn_symbol_layer_text_allow_overlap) ? 1 : 0;
        }
        // The default is always rebuilt from the resource, while a previously supplied offset
        // expression is kept.
        defaultTextOffsetExpression = Expression.b_2.d(res.getString(R.string.cpn_text_offset_expression));
        if (symbolTextOffsetExpression == null) {
            // initialize with default value
            symbolTextOffsetExpression = defaultTextOffsetExpression;
        }

        // Built from mapScale, so it depends on the density read above.
        defaultIconSizeExpression = Expression.F0(
                Expression.K0("screenDensity")
                , Expression.I0(mapScale)
                , Expression.b_2.d(res.getString(R.string.cpn_icon_size_expression)));
        if (symbolIconSizeExpression == null) {
            // initialize with default value
            symbolIconSizeExpression = defaultIconSizeExpression;
        }
        markerExpression = Expression.b_2.d(res.getString(R.string.cpn_icon_offset_expression));
        if (symbolIconOffsetExpression == null) {
            // initialize with default value
            symbolIconOffsetExpression = markerExpression;
        }
        if (highlightExpression == null) {
            highlightExpression = expressionFromResource(R.string.cpn_navigation_line_background_width_expression);
        }
        if (navigationLineForegroundWidthExpression == null) {
            navigationLineForegroundWidthExpression = expressionFromResource(R.string.cpn_navigation_line_foreground_width_expression);
        }

        // Precedence: a next-step button on the map gives 3, otherwise up/down text gives 1,
        // otherwise 2.
        if (navigationInstructionOverlayStyle == -1) {
            // initialize with default value
            if (res.getBoolean(R.bool.cpn_next_step_btn_on_map)) {
                navigationInstructionOverlayStyle = 3;
            } else if (res.getBoolean(R.bool.cpn_use_updown_navigation_instruction_text)) {
                navigationInstructionOverlayStyle = 1;
            } else {
                navigationInstructionOverlayStyle = 2;
            }
        }

        if (navigationInstructionTextSizeExpression == null) {
            navigationInstructionTextSizeExpression
                    = expressionFromResource(R.string.cpn_navigation_instruction_text_size_expression);
        }
        if (nextStepImageSizeExpression == null) {
            nextStepImageSizeExpression
                    = expressionFromResource(R.string.cpn_navigation_instruction_next_step_image_size_expression);
        }

        if (Double.isNaN(reachDestinationThresholdMeter)) {
            reachDestinationThresholdMeter = res.getInteger(R.integer.cpn_reach_destination_threshold_meter);
        }

        if (Double.isNaN(renavigateDistanceMeter)) {
            renavigateDistanceMeter = res.getInteger(R.integer.cpn_distance_trigger_renavigate_meter);
        }

        // The fragment must have an arguments bundle; without one the containsKey calls below
        // would throw.
        Bundle arguments = getArguments();
        // This argument overrides both the resource and any earlier set value.
        if (arguments.containsKey("reachDestinationThresholdMeter")) {
            reachDestinationThresholdMeter = arguments.getDouble("reachDestinationThresholdMeter");
        }
        if (arguments.containsKey("displayPoiFormat")) {
            displayPoiFormat = arguments.getInt("displayPoiFormat");
        }
        if (arguments.containsKey("poiTextAnchor")) {
            poiTextAnchor = arguments.getString("poiTextAnchor");
        }
        // Unlike the other arguments, this one applies only while no value was set before
        // onCreate.
        if (focusOnBlueDotAtStart == -1 && arguments.containsKey("focusOnBlueDotAtStart")) {
            focusOnBlueDotAtStart = arguments.getBoolean("focusOnBlueDotAtStart", true) ? 1 : 0;
        }
    }

    /**
     * Inflates the layout with the map view and all the other UI components.
     *
     * @return the view for the fragment's UI
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container
            , @Nullable Bundle savedInstanceState) {
        Log.d("CustomMapFragment", String.format("%s", "onCreateView"));
        // A recreated view must not inherit camera, route or map state from the previous view.
        cameraPending = true;
        venueLocation = null;
        navigationOrigin = null;
        navigationDestination = null;
        destinationLocation = null;
        isRouteRecalculated = false;
        navigationPaths = null;
        // Fresh holders drop any update or callback queued against the previous view.
        pendingUpdate = new AtomicReference<>();
        pendingCallbacks = new AtomicReference<>();
        mapboxMap = null;
        mapStyle = null;
        compassEngine = new CompassEngine(getContext());

        View myView = inflater.inflate(R.layout.mapfragment, container, false);
        arButtonController = new ArViewPlugin(this, myView);

        locateButton = (ImageButton) myView.findViewById(R.id.btnToggleLocation);
        locateButton.setOnClickListener(this::onFollowButtonClick);
        levelSpinner = (CustomSpinner) myView.findViewById(R.id.spinnerLevel);
        levelAdapter = new LevelAdapter(getContext());
        levelSpinner.setAdapter(levelAdapter);
        titleText = (TextView) myView.findViewById(R.id.txtZone);
        mapView = (MapView) myView.findViewById(R.id.mapView);
        bottomPanel2 = (ViewGroup) myView.findViewById(R.id.navigationFrameBottomBand);
        actionButton = (Button) myView.findViewById(R.id.btnEndNavigation);
        bottomPanel = (ViewGroup) myView.findViewById(R.id.navigationFrameTopBand);
        floorLabelView = (TextView) myView.findViewById(R.id.txtNavigationFrom);
        distanceText = (TextView) myView.findViewById(R.id.txtNavigationOriginName);
        durationText = (TextView) myView.findViewById(R.id.txtNavigationOriginAddress);
        distanceLabel = (TextView) myView.findViewById(R.id.txtNavigationTo);
        levelNameText = (TextView) myView.findViewById(R.id.txtNavigationTxtDestinationName);
        distanceText2 = (TextView) myView.findViewById(R.id.txtNavigationDestinationAddress);
        distanceText3 = (TextView) myView.findViewById(R.id.txtNavDistanceToDestination);
        overlayView = myView.findViewById(R.id.linlayoutLocateAndLevelButtons);
        statusText = (TextView) myView.findViewById(R.id.textview_instructions);
        Bundle arguments = getArguments();

        Resources res = getResources();

        // -1 means "not set": the resource value is used, and the arguments below may still
        // override it.
        if (subViewTextColor == -1) {
            subViewTextColor = res.getColor(R.color.cpn_default_view_text_color);
        }
        if (subViewBackgroundColor == -1) {
            subViewBackgroundColor = res.getColor(R.color.cpn_default_view_background);
        }

        // set color for navigation line
        if (navigationLineBackgroundColor == -1) {
            navigationLineBackgroundColor = res.getColor(R.color.cpn_navigation_lines_background);
        }

        if (navigationLineForegroundColor == -1) {
            navigationLineForegroundColor = res.getColor(R.color.cpn_navigation_lines_foreground);
        }
        // override with values from the arguments
        if (arguments.containsKey("defaultViewTextColor")) {
            subViewTextColor = arguments.getInt("defaultViewTextColor");
        }
        if (arguments.containsKey("defaultViewBackgroundColor")) {
            subViewBackgroundColor = arguments.getInt("defaultViewBackgroundColor");
        }
        if (arguments.containsKey("navigationLineBackgroundColor")) {
            navigationLineBackgroundColor = arguments.getInt("navigationLineBackgroundColor");
        }
        if (arguments.containsKey("navigationLineForegroundColor")) {
            navigationLineForegroundColor = arguments.getInt("navigationLineForegroundColor");
        }
        if (arguments.containsKey("navigationLineWidth")) {
            // A fixed width from the arguments replaces the background line width expression.
            highlightExpression
                    = Expression.I0(arguments.getFloat("navigationLineWidth"));
        }

        arButtonController.initViews(subViewTextColor, subViewBackgroundColor);

        refreshViews();
        titleText.setTextColor(subViewTextColor);
        titleText.setBackgroundColor(subViewBackgroundColor);

        locateButton.getDrawable().setTint(subViewTextColor);
        locateButton.getBackground().setTint(subViewBackgroundColor);

        levelSpinner.getBackground().setTint(subViewBackgroundColor);
        levelSpinner.getPopupBackground().setTint(subViewBackgroundColor);

        // hide the zone text and the locate and level buttons
        titleText.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        // hide the navigation panels
        bottomPanel.setVisibility(View.GONE);
        bottomPanel2.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the map's layout size while it is hidden.
        mapView.setVisibility(View.INVISIBLE);
        mapView.A(mapboxMap -> {
            setupMap(res, mapboxMap);
        });

        // start loading venue data
        if (SDK.getCurrentConfig() != null) {
            // Each view starts a new request number. DataLoadCallback compares its own number with
            // currentRequestId and ignores results from a load started by an earlier view.
            final int thisRequestId = ++currentRequestId;
            dataLoaded = false;
            dataApi = SDK.getInstance().getDataApi();
            navigationState = RouteStatus.ONGOING;


            cameraPending = true;
            dataUpdateCallback = new DataLoadCallback(thisRequestId);
            dataApi.addDataUpdateCallback(dataUpdateCallback);

            // initialize location engine
            if (defaultLocationEngineEnabled) {
                // Any earlier controller is destroyed first so two location engines never run
                // together.
                if (levelPicker != null) {
                    levelPicker.destroy();
                }
                levelPicker = new DefaultLocationEngineController();
                levelPicker.initialize();
            }
        }

        // Registered here and unregistered in onDestroyView; the two calls must stay paired.
        SDK.addNavigationResetListener(sdkCallback);
        LocaleHelper.registerPreferenceChangeListener(getContext(), preferenceListener);

        return myView;
    }

    /**
     * Callback for venue data updates. Results that belong to an outdated request are ignored.
     */
    private class DataLoadCallback implements DataApi.DataUpdateCallback {
        final int generation;

        DataLoadCallback(int requestId) {
            generation = requestId;
        }

        /**
         * Handles a failed data update if it belongs to the current request.
         */
        private void onFailedUpdate() {
            // This runs on the main thread, as does the increment in onCreateView, so the
            // comparison reads the current request number without a race.
            if (generation != currentRequestId) {
                return;
            }
            handleDataFailure();
        }

        /**
         * Marks the data as loaded if the update belongs to the current request.
         */
        private void markLoaded() {
            if (generation != currentRequestId) {
                return;
            }
            dataLoaded = true;
            onDataReady();
        }

        @Override
        public void onFailed() {
            // Data callbacks may arrive on any thread, so the handling is moved to the main thread
            // before it touches fragment state.
            AndroidSchedulers.mainThread().scheduleDirect(this::onFailedUpdate);
        }

        @Override
        public void onProgress(int progress) {
            // no-op
        }

        @Override
        public void onFinished() {
            AndroidSchedulers.mainThread().scheduleDirect(this::markLoaded);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("CustomMapFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("CustomMapFragment", "onDestroyView");
        super.onDestroyView();
        mapView.K();
        SDK.removeNavigationResetListener(sdkCallback);
        arButtonController.setHostVisible(false);
        if (dataApi != null) {
            dataApi.aggregateReport(true);
            dataApi.removeDataUpdateCallback(dataUpdateCallback);
        }

        if (levelPicker != null) {
            levelPicker.destroy();
        }

        // Listeners are dropped with the view, so none is called or kept after it is gone; callers
        // must set them again for a new view.
        levelPicker = null;
        poiClickListener = null;
        mapClickListener = null;
        demonstrationCallback = null;
        navigationCallback = null;
        mapInitListener = null;
        sectionChangeListener = null;
        levelChangeListener = null;
        autoFollowListener = null;

        // Queued sessions are marked Discarded rather than only dropped, so code still holding a
        // session can tell it must not go on. The queue is only touched under navigationLock.
        synchronized (navigationLock) {
            while (pendingTasks.size() != 0) {
                NavigationSession navigationSession = pendingTasks.pollLast();
                navigationSession.status = PendingStatus.Discarded;
            }
        }

        navigationState = RouteStatus.NOT_STARTED;
        disposeRouteSubscription();
        restartTimer(true);
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), preferenceListener);
    }

    @Override
    public void onPause() {
        Log.d("CustomMapFragment", "onPause");
        super.onPause();
        mapView.M();
        // The location engine is paused or resumed only when it is both enabled and created.
        if (defaultLocationEngineEnabled && levelPicker != null) {
            levelPicker.pause();
        }
    }

    @Override
    public void onResume() {
        Log.d("CustomMapFragment", "onResume");
        super.onResume();
        mapView.N();
        if (defaultLocationEngineEnabled && levelPicker != null) {
            levelPicker.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.O(outState);
    }

    @Override
    public void onStart() {
        Log.d("CustomMapFragment", "onStart");
        super.onStart();
        mapView.P();
    }

    @Override
    public void onStop() {
        Log.d("CustomMapFragment", "onStop");

        super.onStop();
        mapView.Q();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d("CustomMapFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        mapView.J(savedInstanceState);
    }


    /**
     * Removes the specified custom image from the map.
     * <p>
     * Returns false and does nothing if the style is not loaded, the id is empty or the image
     * was not added.
     * </p>
     */
    public boolean removeImage(String imageName)
    {
        // Only ids recorded in customImageIds can be removed. The id leaves that list before it is
        // removed from the style.
        if(isStyleLoaded() && !TextUtils.isEmpty(imageName) && customImageIds.contains(imageName))
        {
            customImageIds.remove(imageName);
            mapStyle.O(imageName);
            return true;
        }
        return false;
    }

    /**
     * Removes a single custom marker from the map.
     * <p>
     * This method will  do nothing if you pass in a non-existing id, so make sure this id exists.
     * </p>
     *
     * @param id the value corresponding to the image_id property of GeoJson source
     */
    public boolean removeCustomMarker(int id)
    {
        // Only the first feature whose image_id matches is removed; duplicates stay. Every feature
        // needs a numeric image_id property.
        boolean removed = false;

        // locate the GeoJson feature with input id
        for (Iterator<Feature> iterator = customMarkers.features().iterator();
             iterator.hasNext(); )
        {
            Feature feature = iterator.next();
            if (feature.getNumberProperty("image_id").intValue() == id)
            {
                removed = true;
                iterator.remove();
                break;
            }
        }

        if (removed)
        {
            // The feature list was changed in place, so the source is reloaded from customMarkers,
            // and only when something was removed.
            setGeoJsonSourceData("customer-markers-source", customMarkers);
        }
        return removed;
    }

    /**
     * Removes the most recently shown marker view from map.
     */
    public void removeMarkerView()
    {
        // markerView is not cleared after removal, so repeated calls pass the same view again.
        if (markerView != null)
        {
            markerViewManager.c(markerView);
        }
    }

    /**
     * set Zoom, Rotate, Scroll and Tilt gesture to true or false
     *
     * @param isEnabled enable gesture when set to true, disable gesture otherwise
     */
    public void setAllGestureEnable(boolean isEnabled)
    {
        setZoomGestureEnabled(isEnabled);
        setRotateGestureEnabled(isEnabled);
        setScrollGestureEnabled(isEnabled);
        setTiltGestureEnabled(isEnabled);
    }

    /**
     * Sets auto-follow state (for example when user pressed the "locate" button.
     *
     * @param isAutoFollow if true, turn auto-follow state on
     */
    public void setAutoFollowState(boolean isAutoFollow) {
        // Returning early on an unchanged state means the listener fires only on a real change.
        if (isAutoFollow == autoFollowEnabled) {
            return;
        }

        autoFollowEnabled = isAutoFollow;
        if (autoFollowListener != null) {
            autoFollowListener.onAutoFollowChange(autoFollowEnabled);
        }
        // Swapping the two colours marks the locate button as active.
        if (autoFollowEnabled) {
            // use subview text color as button background color
            locateButton.getDrawable().setTint(subViewBackgroundColor);
            // use subview background as button text color
            locateButton.getBackground().setTint(subViewTextColor);
            recenterOnVenue(false, true);
        } else {
            locateButton.getDrawable().setTint(subViewTextColor);
            locateButton.getBackground().setTint(subViewBackgroundColor);
        }
    }

    /**
     * Enables or disables limiting the camera to the boundary of the venue.
     *
     * @param enable if true, the camera is limited to the venue
     */
    public void setCameraBoundaryLimitToVenueEnabled(final boolean enable) {
        cameraBoundaryLimitEnabled = enable;
        // The flag changes at once; the camera boundary is updated later on the main thread.
        AndroidSchedulers.mainThread().scheduleDirect(this::checkAndUpdateMapCameraBoundary);
    }

    /**
     * displays compass when set to true
     *
     * @param displayCompass if true, display compass; otherwise, hide compass
     */
    public void setCompassEnabled(boolean displayCompass) {
        // While the map is null, only the field changes.
        if (displayCompass == compassEnabled) {
            return;
        }
        compassEnabled = displayCompass;
        if (mapboxMap != null) {
            mapboxMap.r0().r0(displayCompass);
        }
    }

    /**
     * set position of compass on map
     *
     * @param gravity with following options [Top][Bottom]+ or [Left][Right]+
     */
    public void setCompassGravity(int gravity) {
        if (gravity == compassGravity) {
            return;
        }

        compassGravity = gravity;
        if (mapboxMap != null) {
            mapboxMap.r0().t0(gravity);
        }
    }

    public void setConfigurationFromMapObject(Map<String, Object> configMap) {
        if (configMap == null) {
            Log.d("CustomMapFragment", String.format("%s. Input is null, thus skip", "setConfigurationFromMapObject"));
            return;
        }
        // The caller's map is kept by reference, not copied.
        this.configMap = configMap;
        refreshViews();
    }

    /**
     * Sets the format for displaying POI labels. Accepted values are 1, 2 and 3.
     *
     * @param format format code of POI
     */
    public void setDisplayPoiFormat(int format) {
        // Only 1, 2 and 3 are accepted; anything else is logged and ignored.
        if (!Arrays.asList(1, 2, 3).contains(format)) {
            Log.e("CustomMapFragment", "The input format is not accepted for setDisplayPoiFormat");
            return;
        }

        if (displayPoiFormat == format) {
            return;
        }

        displayPoiFormat = format;
        // The label expression is rebuilt before the POI layers are refreshed so they pick up the
        // new format.
        labelExpression = buildLabelExpression();
        refreshPoiLayers();
    }

    /**
     * Sets the distance in meters that triggers the app to detect that the distance between
     * blue dot location and the closest location of navigation path has exceeded a threshold.
     *
     * @param distanceThresholdMeter The distance in meters that triggers the app; ignored unless finite and positive.
     */
    public void setDistanceTriggerNavigationUpdateMeter(double distanceThresholdMeter) {
        // NaN, infinities, zero and negatives are ignored and the old value stays. NaN is the
        // unset marker, so passing it cannot reset to the default.
        if (Double.isNaN(distanceThresholdMeter) || Double.isInfinite(distanceThresholdMeter) || distanceThresholdMeter <= 0) {
            return;
        }
        this.renavigateDistanceMeter = distanceThresholdMeter;
    }

    /**
     * display or enable floor selector
     *
     * @param isEnable true if enabled, otherwise false
     */
    public void setFloorSelectorEnabled(boolean isEnable) {
        if (floorSelectorEnabled == isEnable) {
            return;
        }

        floorSelectorEnabled = isEnable;
        // The spinner is shown or hidden at once only after a successful route; otherwise only the
        // flag is stored.
        if (navigationState == RouteStatus.SUCCESS) {
            levelSpinner.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
