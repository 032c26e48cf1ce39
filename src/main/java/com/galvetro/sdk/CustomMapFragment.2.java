package com.galvetro.sdk;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import annotation.NonNull;
import annotation.Nullable;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {

    private static final String FULL_LAYER_ID = "full-layer";
    private static final String WALKWAY_LAYER_ID = "walkway-layer";
    private static final String NAVIGATION_INSTRUCTION_LAYER_ID = "navigation-instruction-layer";

    private static final String NEXT_STEP_IMAGE = "next-step-image";
    private static final String AUTO_NAVIGATION_LAYER = "auto-navigation-layer";

    private static final String MARKER_IMAGE = "marker-image";

    private static final String HIGHLIGHT_IMAGE = "highlight-image";
    private static final String HIGHLIGHT_SOURCE = "highlight-source";
    private static final String CUSTOMER_MARKERS_SOURCE = "customer-markers-source";
    private static final String ORIGIN_SOURCE = "origin-geojson-source";

    private static final String PROPERTY_LEVEL = "level";

    private static final String PROPERTY_VALUE_NONE = "none";
    private static final String PROPERTY_VALUE_TOP = "top";

    private static final String PREF_DISPLAYED_LANGUAGE = "com.galvetro.sdk.displayedLanguage";

    private final String imageIdKey = "image_id";
    private final String imageNameKey = "image_name";
    private final String imageScaleKey = "image_scale";
    private final String imageZOrderKey = "image_z_order";
    private final String levelKey = "level";

    private final int connectTimeoutMs = 1;
    private final int iconHeight = 2;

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

    private MapView mapView;
    private MapboxMap mapboxMap = null;
    private Style mapStyle = null;

    // Ids are recorded so a reload can clear exactly what this fragment added.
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

    private DefaultLocationEngineController levelPicker;

    private DataApi dataApi;
    private DataUpdateCallback dataUpdateCallback;

    private TextView titleText;
    private TextView instructionText;
    private TextView instructionDetailText;
    private TextView distanceText;
    private TextView levelNameText;
    private View overlayView;
    ViewGroup bottomPanel;
    private ViewGroup bottomPanel2;

    private ValueAnimator animator;

    private OnMapInitializationDoneListener mapInitListener = null;
    private OnSectionInViewChangeListener sectionChangeListener = null;

    private OnLevelChangeListener levelChangeListener = null;

    private OnPoiClickListener poiClickListener = null;

    private OnMapClickListener mapClickListener = null;

    private OnLocationUpdatedListener locationUpdateListener = null;

    private OnAutoFollowStateChangeListener autoFollowListener = null;

    private NavigationDemonstrationCallback demonstrationCallback = null;

    private NavigationCallback navigationCallback = null;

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
    private int compassGravity = GravityCompat.START | Gravity.BOTTOM;
    private boolean zoneLabelEnabled = true;
    private boolean toggleLocationButtonEnabled = true;
    private boolean floorSelectorEnabled = true;
    private int locationButtonGroupGravity = GravityCompat.END | Gravity.TOP; // default is at the far end, top
    private int zoneLabelGravity = GravityCompat.START | Gravity.TOP;
    private Drawable markerDrawable = null;
    private float markerScale = 1.0f;
    private int displayPoiFormat = 2;
    private String poiTextAnchor = PROPERTY_VALUE_TOP;
    private String labelDisplayMode = PROPERTY_VALUE_NONE;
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
    private int navigationInstructionTextColor = 0xFFFF0000;
    private int navigationInstructionOverlayStyle = -1;
    private int navigationInstructionLevelNameStyle = 0;
    private String pendingVenueName = null;
    private Expression captionExpression = null;
    private Expression labelExpression;
    private Expression markerExpression;
    private boolean autoFollowEnabled = false;
    private boolean realignUserHeadingWhenAutoFollow = false;
    private int autoFollowAnimationDurationMsec = 500;

    double cameraTargetBearing = Double.NaN;
    private double arrivalDistance = Double.NaN;
    private int subViewTextColor = 0xFFFFFFFF;
    private int subViewBackgroundColor = 0xFFFFFFFF;
    boolean navigationBannerEnabled = true;
    private boolean arrivedDestinationEnabled = true;
    private int regainFollowDuringNavigationPeriodMsec = 7000;
    private boolean allowMapClickDuringNavigation = false;
    private boolean mapClickEnabled = true;
    private boolean automaticallyMoveCameraToFocus = true;
    // Guards pendingTasks and the status of each queued session.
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
    private CustomMapFragment.PoiOrLocation selectedPoi = null;
    // Starts from a mutable ArrayList; markers are appended to features() in place.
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

    private final ActivityResultLauncher<String[]> multiplePermissionsLauncher;
    private final ActivityResultLauncher<Intent> activityLauncher;
    private final ActivityResultLauncher<String> permissionLauncher;
    private final SDK.ReloadListener sdkReloadListener;
    private final Style.OnStyleLoaded styleLoadedListener;
    private final MapboxMap.e_2 cameraChangeListener;
    private final View.OnClickListener clickListener;
    private final MapboxMap.OnMoveListener moveListener;
    private final MapboxMap.OnMapClickListener mapClickHandler;

    public CustomMapFragment() {
        super();
        // registerForActivityResult has to be called before the fragment is created, so all three
        // launchers are registered in the constructor.
        multiplePermissionsLauncher = registerForActivityResult(new contract.ResultContracts.MultiplePermissionsRequest(),
                result -> handlePermissionsResult(result));
        activityLauncher = registerForActivityResult(new contract.ResultContracts.ActivityForResult(),
                result -> handleActivityResult(result));
        permissionLauncher = registerForActivityResult(new contract.ResultContracts.PermissionRequest(),
                granted -> handlePermissionResult(granted));
        sdkReloadListener = new SDK.ReloadListener() {
            private void reload() {
                // Navigation is ended first so every queued session is marked Discarded before the
                // origin, destination and paths below are reset.
                CustomMapFragment.this.endNavigation();
                CustomMapFragment.this.titleText.setVisibility(View.GONE);
                CustomMapFragment.this.overlayView.setVisibility(View.GONE);
                CustomMapFragment.this.bottomPanel.setVisibility(View.GONE);
                CustomMapFragment.this.bottomPanel2.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the map view's space in the layout while data
                // reloads.
                CustomMapFragment.this.mapView.setVisibility(View.INVISIBLE);
                // Style cleanup only runs when the style is loaded; otherwise the recorded source
                // and layer ids are kept for a later pass. customLayerIds is never cleared here.
                if (CustomMapFragment.this.isStyleLoaded()) {
                    for (String id : CustomMapFragment.this.addedSourceIds) {
                        CustomMapFragment.this.mapStyle.Q(id);
                    }
                    CustomMapFragment.this.addedSourceIds.clear();
                    for (String id : CustomMapFragment.this.addedLayerIds) {
                        CustomMapFragment.this.mapStyle.T(id);
                    }
                    CustomMapFragment.this.addedLayerIds.clear();
                    for (String id : CustomMapFragment.this.customLayerIds) {
                        CustomMapFragment.this.mapStyle.O(id);
                    }
                    CustomMapFragment.this.mapStyle.O(MARKER_IMAGE);
                    CustomMapFragment.this.mapStyle.O(HIGHLIGHT_IMAGE);
                    CustomMapFragment.this.mapStyle.O(NEXT_STEP_IMAGE);
                    CustomMapFragment.this.mapStyle.O(AUTO_NAVIGATION_LAYER);
                }
                // The old callback must be removed through the old dataApi before that field is
                // replaced from SDK.getInstance(); reversing the order would leave the previous
                // callback registered on the previous instance.
                if (CustomMapFragment.this.dataApi != null) {
                    CustomMapFragment.this.dataApi.aggregateReport(true);
                    CustomMapFragment.this.dataApi.removeDataUpdateCallback(CustomMapFragment.this.dataUpdateCallback);
                }
                // The running controller is stopped before the reference is dropped; a new one is
                // created and started only when defaultLocationEngineEnabled is set.
                if (CustomMapFragment.this.levelPicker != null) {
                    CustomMapFragment.this.levelPicker.stop();
                }
                CustomMapFragment.this.levelPicker = null;
                CustomMapFragment.this.cameraPending = true;
                CustomMapFragment.this.venueLocation = null;
                CustomMapFragment.this.navigationOrigin = null;
                CustomMapFragment.this.navigationDestination = null;
                CustomMapFragment.this.destinationLocation = null;
                CustomMapFragment.this.isRouteRecalculated = false;
                CustomMapFragment.this.navigationPaths = null;
                CustomMapFragment.this.pendingUpdate.set(null);
                CustomMapFragment.this.pendingCallbacks.set(null);
                // Each reload gets a fresh request id, and the new DataUpdateCallback is built
                // with it, so callbacks registered before the reload carry an older id than the
                // current one.
                ++CustomMapFragment.this.currentRequestId;
                CustomMapFragment.this.dataLoaded = false;
                SDK instance = SDK.getInstance();
                CustomMapFragment.this.dataApi = instance.getDataApi();
                // After a reload the state is ONGOING, so map clicks, move gestures and language
                // changes, which all require SUCCESS, are ignored until the state changes again.
                CustomMapFragment.this.navigationState = RouteStatus.ONGOING;
                CustomMapFragment.this.dataUpdateCallback = new DataUpdateCallback(CustomMapFragment.this.currentRequestId);
                CustomMapFragment.this.dataApi.addDataUpdateCallback(CustomMapFragment.this.dataUpdateCallback);
                if (CustomMapFragment.this.defaultLocationEngineEnabled) {
                    CustomMapFragment.this.levelPicker = new DefaultLocationEngineController();
                    CustomMapFragment.this.levelPicker.start();
                }
            }

            @Override
            public void onReload() {
                // the map has to be rebuilt on the main thread
                AndroidSchedulers.c().f(() -> reload());
            }
        };
        styleLoadedListener = style -> handleStyleLoaded(style);
        cameraChangeListener = () -> handleCameraChange();
        clickListener = view -> handleViewClick(view);
        moveListener = new MapboxMap.OnMoveListener() {
            @Override
            public void onMoveBegin(MoveGestureDetector detector) {
                // A move gesture turns auto-follow off only while the state is SUCCESS.
                if (CustomMapFragment.this.navigationState == RouteStatus.SUCCESS) {
                    CustomMapFragment.this.setAutoFollowState(false);
                }
            }

            @Override
            public void onMove(MoveGestureDetector detector) {}

            @Override
            public void onMoveEnd(MoveGestureDetector detector) {}
        };
        mapClickHandler = new MapboxMap.OnMapClickListener() {
            @Override
            public boolean onMapClick(@NonNull LatLng point) {
                // Returning false leaves the click unconsumed whenever the state is not SUCCESS or
                // map clicks are disabled.
                if (CustomMapFragment.this.navigationState != RouteStatus.SUCCESS) {
                    return false;
                }
                if (!CustomMapFragment.this.mapClickEnabled) {
                    return false;
                }
                PointF screenPoint = CustomMapFragment.this.mapboxMap.m0().s(point);
                // While navigating, unless map clicks are allowed during navigation, a tap on an
                // instruction label moves the camera and returns false; the click listener and POI
                // selection are then skipped.
                if (CustomMapFragment.this.navigationMode != NavigationMode.None
                        && !CustomMapFragment.this.allowMapClickDuringNavigation) {
                    List<Feature> instructionFeatures = CustomMapFragment.this.mapboxMap.queryRenderedFeatures(screenPoint,
                            NAVIGATION_INSTRUCTION_LAYER_ID);
                    if (instructionFeatures.size() != 0) {
                        // tapping an instruction moves the camera to the next step
                        Feature feature = instructionFeatures.get(0);
                        double nextLng = feature.getNumberProperty("nextLng").doubleValue();
                        double nextLat = feature.getNumberProperty("nextLat").doubleValue();
                        String nextZone = feature.getStringProperty("nextZone");
                        int nextLevel = feature.getNumberProperty("nextLevel").intValue();
                        CustomMapFragment.this.goToPosition(new VenueLocation(nextLat, nextLng, nextLevel, nextZone),
                                null, null, null, null);
                        return false;
                    }
                }
                List<Feature> features = CustomMapFragment.this.mapboxMap.queryRenderedFeatures(screenPoint,
                        FULL_LAYER_ID, WALKWAY_LAYER_ID);
                // Both loops below walk the features in the reverse of the query order, so the
                // first POI that resolves by code in that order wins, and the same order decides
                // the zone.
                Collections.reverse(features);
                Poi clickedPoi = null;
                for (Feature feature : features) {
                    JsonElement poiProperty = feature.getProperty("poi");
                    // Features without a "poi" property are skipped; one whose code does not
                    // resolve is skipped too, and the search continues.
                    if (poiProperty == null) {
                        continue;
                    }
                    String code = poiProperty.getAsJsonObject().get("code").getAsString();
                    clickedPoi = CustomMapFragment.this.dataApi.getPoiByCode(code);
                    if (clickedPoi != null) {
                        break;
                    }
                }
                boolean handled;
                if (CustomMapFragment.this.mapClickListener != null) {
                    // currentLevel is only read when a click listener is set. The zone defaults to
                    // the current level's zone and is replaced by the first feature whose zone is
                    // non-empty, whose level equals the current level and for which findLevel
                    // finds a level.
                    int level = CustomMapFragment.this.currentLevel.getLevel();
                    String clickedZone = CustomMapFragment.this.currentLevel.getZoneCode();
                    for (Feature feature : features) {
                        String featureZone = feature.getStringProperty("zone_code");
                        Number featureLevel = feature.getNumberProperty("level");
                        if (!TextUtils.isEmpty(featureZone) && featureLevel != null
                                && featureLevel.intValue() == level
                                && CustomMapFragment.this.findLevel(featureZone, level) != null) {
                            clickedZone = featureZone;
                            break;
                        }
                    }
                    handled = CustomMapFragment.this.mapClickListener.onMapClick(new VenueLocation(point.c(), point.d(),
                            level, clickedZone), clickedPoi);
                } else {
                    handled = false;
                }
                // During navigation the listener's result is returned as is and the selection
                // never changes.
                if (CustomMapFragment.this.navigationMode != NavigationMode.None) {
                    return handled;
                }
                if (handled) {
                    return handled;
                }
                // Selection changes only when the listener did not handle the click; a click on no
                // POI clears it.
                CustomMapFragment.this.setSelectedPoi(clickedPoi != null ? new CustomMapFragment.PoiOrLocation(clickedPoi) : null);
                return false;
            }
        };
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                // Language changes are ignored unless the state is SUCCESS.
                if (CustomMapFragment.this.navigationState != RouteStatus.SUCCESS) {
                    return;
                }
                switch (key) {
                    case PREF_DISPLAYED_LANGUAGE:
                        CustomMapFragment.this.applyDisplayedLanguage();
                        // Instructions and banner are rebuilt only while navigating.
                        if (CustomMapFragment.this.navigationMode != NavigationMode.None) {
                            CustomMapFragment.this.updateNavigationInstructions();
                            CustomMapFragment.this.updateNavigationBanner();
                        }
                        // The label expression is rebuilt before the layers are refreshed so they
                        // pick up the new language.
                        CustomMapFragment.this.labelExpression = CustomMapFragment.this.buildLabelExpression();
                        CustomMapFragment.this.refreshLabelLayers();
                        break;
                }
            }
        };
        // An empty Bundle is set at construction so the fragment starts with non-null arguments.
        Bundle b = new Bundle();
        setArguments(b);
    }

    /**
     * Adds a custom image to this map, this image can be used in place of markers
     * @param customImage A drawable object containing your custom image
     * @param imageName A name for your image so that you can specify which custom image<br>
     *                  to use when adding a custom marker to the map. If a resource with that id<br>
     *                  has already been added to this map or the map has not been initialized yet, this method will return false;<br>
     * @return true if the image was added to the map, false if not
     */
    public boolean addImage(Drawable customImage, String imageName) {
        // Fails when the style is not loaded, the drawable is null, the name is empty, or the name
        // was already added through this method.
        if (!isStyleLoaded() || customImage == null || TextUtils.isEmpty(imageName)) {
            return false;
        }
        if (customImageIds.contains(imageName)) {
            return false;
        }
        mapStyle.e(imageName, customImage);
        // The name is recorded only after the style call, so a throwing call leaves it
        // unregistered.
        customImageIds.add(imageName);
        return true;
    }

    /**
     * Add a marker to the map at the location of the node with the corresponding code
     * @param nodeInPathCode the  node code you want to add a marker to
     */
    public void addMarkerToNode(String nodeInPathCode) {
        // Empty or unknown node codes are ignored silently.
        if (TextUtils.isEmpty(nodeInPathCode)) {
            return;
        }
        VenueLocation loc = this.dataApi.getVenueLocationByNodeId(nodeInPathCode);
        if (loc == null) {
            return;
        }
        addMarkerToLocation(loc);
    }

    /**
     * Add a marker to the map corresponding to the location of the POI with the corresponding code
     * @param poiCode the POI code you want to add a marker to
     */
    public void addMarkerToPoi(String poiCode) {
        if (TextUtils.isEmpty(poiCode)) {
            return;
        }
        Poi p = this.dataApi.getPoiByCode(poiCode);
        if (p == null) {
            return;
        }
        // The POI is marked by replacing the current selection, so only one such marker exists at
        // a time.
        setSelectedPoi(new CustomMapFragment.PoiOrLocation(p));
    }

    public int addCustomMarker(VenueLocation markerLocation, String imageName, float scale, int zIndex, @Nullable JSONObject customProperties) {
        // An unknown image name is only logged; the marker is still added.
        if (!customImageIds.contains(imageName)) {
            Log.d("CustomMapFragment", String.format("No image with image name %s has been added.", imageName));
        }
        // Ids are pre-incremented from defaultStyleId, which starts at 1, so the first marker gets
        // 2, the next 3; ids are never reused for this fragment.
        int imageId = ++defaultStyleId;
        Feature feature = Feature.fromGeometry(Point.fromLngLat(markerLocation.longitude, markerLocation.latitude));
        feature.addNumberProperty(imageIdKey, imageId);
        feature.addStringProperty(imageNameKey, imageName);
        feature.addNumberProperty(imageScaleKey, scale);
        feature.addNumberProperty(imageZOrderKey, zIndex);
        feature.addNumberProperty(PROPERTY_LEVEL, markerLocation.level);
        // Custom properties are written after the built-in ones, so a key such as "image_id" or
        // "level" replaces the built-in value.
        if (customProperties != null) {
            Iterator<String> keys = customProperties.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                try {
                    Object object = customProperties.get(k);
                    // Only string, number and boolean values are copied; nested objects, arrays
                    // and JSONObject.NULL are dropped without notice.
                    if (object instanceof String) {
                        feature.addStringProperty(k, (String)object);
                    } else if (object instanceof Number) {
                        feature.addNumberProperty(k, (Number) object);
                    } else if (object instanceof Boolean) {
                        feature.addBooleanProperty(k, (Boolean) object);
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                }
            }
        }
        // The whole collection is sent again on every call, so the cost grows with the number of
        // markers.
        customMarkers.features().add(feature);
        setGeoJsonSourceData(CUSTOMER_MARKERS_SOURCE, customMarkers);
        return imageId;
    }

    /**
     * Tells the map to display the location of the given tenant
     * @param tenant The tenant to display the highlight area for
     */
    public void addHighlight(Tenant tenant) {
        // Tenants with shops highlight the first feature of the full layer rendered at the first
        // shop's POI; if none is rendered there, the highlight source is left unchanged.
        if (tenant.getShops().size() > 0) {
            Poi poi = this.dataApi.getPoiByCode((String) tenant.getShops().get(0));
            PointF point = mapboxMap.m0().s(poi.getLatLng());
            List<Feature> list = mapboxMap.queryRenderedFeatures(point, FULL_LAYER_ID);
            if (list.size() > 0) {
                Feature selectedLayer = list.get(0);
                List<Feature> selectedFeature = new ArrayList<>();
                selectedFeature.add(selectedLayer);
                FeatureCollection collection = FeatureCollection.fromFeatures(selectedFeature);
                setGeoJsonSourceData(HIGHLIGHT_SOURCE, collection);
            }
            // The node-based point below is used only for tenants without shops.
            return;
        }
        // For tenants without shops a single point with the tenant name and level is written to
        // the origin source, not the highlight source.
        LatLng latlng = this.dataApi.getLatLngOfNodeId(tenant.getNode());
        Level level = this.dataApi.getLevelByCode(tenant.getLevel());
        List<Feature> list = new ArrayList<>();
        final Feature highlight = Feature.fromGeometry(Point.fromLngLat(latlng.d(), latlng.c()));
        highlight.addProperty("name", new GsonBuilder().d().G(tenant.getName()));
        highlight.addNumberProperty(PROPERTY_LEVEL, level.getLevel());
        list.add(highlight);
        setGeoJsonSourceData(ORIGIN_SOURCE, FeatureCollection.fromFeatures(list));
    }

    /**
     * Restarts the auto navigation animation from its first step
     */
    public void animateAutoNavigation() {
        // Any running animator is cancelled first so two animations never drive the step counter;
        // the step then restarts at 0.
        ValueAnimator animator = this.animator;
        if (animator != null) {
            animator.cancel();
            this.animator = null;
        }
        autoNavigationRoute = null;
        autoNavigationStep = 0;
        animateAutoNavigationStep(0, 0);
    }

    /**
     * Asks the map to demonstrate a navigation between start and end.
     * @param start Optional, the origin of the route, can be null
     * @param end Mandatory, the destination of the route
     * @param customData A map containing your data
     */
    public void demonstrateNavigation(Object start, Object end, Map<String, Object> customData) {
        // Throws while any navigation mode is active; endNavigation has to be called first.
        if (navigationMode != NavigationMode.None) {
            throw new RuntimeException("You need to cancel ongoing navigation first");
        }
        // The origin may be null or a Poi, Tenant, VenueLocation, NodeInPath or String.
        if (!(start instanceof Poi) && !(start instanceof Tenant) && !(start instanceof VenueLocation) && !(start instanceof NodeInPath) && !(start instanceof String) && start != null) {
            throw new ClassCastException("Unsupported type of origin");
        }
        // A null destination fails every instanceof check and throws ClassCastException.
        if (!(end instanceof Poi) && !(end instanceof Tenant) && !(end instanceof VenueLocation) && !(end instanceof NodeInPath) && !(end instanceof String)) {
            throw new ClassCastException("Unsupported type of destination");
        }
        enqueueNavigation(start, end, NavigationMode.Demonstration, new DataApi.MapOptions(customData));
    }

    /**
     * Set the current map level to the given level
     * @param level the level to display the map at
     */
    public void displayMapAtLevel(int level) {
        // No-op until a section and level are known; a level equal to the current one is also a
        // no-op. The current section's zone is kept.
        if (currentSection == null || levelsByZoneAndId == null || currentLevel == null) {
            return;
        }
        if (level != currentLevel.getLevel()) {
            setLevelInMap(currentSection.getZoneCode(), level);
        }
    }

    /**
     * Requests the map to cancel the current navigation if any
     */
    public void endNavigation() {
        // Pending sessions are marked Discarded under the lock rather than removed; stopNavigation
        // runs outside the lock.
        synchronized (navigationLock) {
            for (NavigationSession ns : pendingTasks) {
                ns.status = PendingStatus.Discarded;
            }
        }
        stopNavigation();
    }

    /**
     * Fits the camera in the given bounding box
     * @param definition A list containing the map boundaries
     * @param callback a callback to get informed when the view has actually moved
     */
    public void fitCameraInBoundingBox(List<Double> definition, MapboxMap.a_2 callback) {
        fitCameraInBoundingBox(definition, 100, callback);
    }

    /**
     * Returns a copy of the last location of the user
     * @return the current user location in the referential of the venue, or null
     */
    public VenueLocation getCurrentLocation() {
        // A new instance is returned, so the caller never holds the stored field; null before the
        // first location.
        return this.venueLocation == null? null : new VenueLocation(this.venueLocation);
    }

    /**
     * Returns the features built for the given navigation paths
     * @return the feature collection, or null if no paths are given
     */
    public FeatureCollection getCurrentNavFeatureCollection(List<NavigationPath> paths) {
        // Null paths give null; an empty list is still passed on to buildRouteFeatures.
        return paths == null? null : buildRouteFeatures(paths).featureCollection;
    }
}
