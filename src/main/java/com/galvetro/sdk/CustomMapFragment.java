package com.galvetro.sdk;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.b0_2;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {

    public interface OnMapClickListener {
        boolean onMapClick(VenueLocation p0, Poi p1);
    }

    // None means no navigation. The two FromCurLoc values separate the first leg started from the
    // current location from a leg that continues one.
    private enum NavigationMode {
        None,
        Demonstration,
        FromCurLocBegin,
        FromCurLocContinue
    }

    // Lifecycle of a route request: it starts at NOT_STARTED and ends at either SUCCESS or FAILED.
    private enum RouteStatus {
        NOT_STARTED,
        ONGOING,
        SUCCESS,
        FAILED
    }

    /**
     * Data update callback tied to one load request; results of a request that has since been
     * superseded are ignored.
     */
    private class DataLoadCallback implements DataApi.DataUpdateCallback {
        final int requestId;

        DataLoadCallback(int requestId) {
            this.requestId = requestId;
        }

        private void handleFailure() {
            // A callback whose request has been superseded by a newer one is dropped here, so a
            // slow, stale load can never report failure for the current one.
            if (requestId != CustomMapFragment.this.currentRequestId) {
                return;
            }
            CustomMapFragment.this.onDataLoadFailed();
        }

        private void handleFinished() {
            // Same staleness check as for failure: only the callback of the most recent request
            // may mark data as loaded.
            if (requestId != CustomMapFragment.this.currentRequestId) {
                return;
            }
            // The flag is set before onDataLoaded runs, so that code and anything it calls already
            // see the data as loaded.
            CustomMapFragment.this.dataLoaded = true;
            CustomMapFragment.this.onDataLoaded();
        }

        @Override
        public void onFailed() {
            // The request id is compared inside the posted task, not here, so it is checked
            // against currentRequestId as it stands when the task runs.
            io.reactivex.android.schedulers.a_2.c().f(() -> handleFailure());
        }

        @Override
        public void onFinished() {
            io.reactivex.android.schedulers.a_2.c().f(() -> handleFinished());
        }

        @Override
        public void onProgress(int progress) {}
    }

    public interface OnMapInitializationDoneListener {
        void onFailed();

        void onSuccess();
    }

    public interface OnSectionInViewChangeListener {
        void onSectionInViewChange(Section p0);
    }

    public interface OnLevelChangeListener {
        void onLevelChange(int p0);
    }

    public interface OnPoiClickListener {
        void onPoiClick(Poi p0);

        void onPoiUnclick();
    }

    public interface OnLocationUpdatedListener {
        void onLocationUpdated(VenueLocation p0);
    }

    public interface OnAutoFollowStateChangeListener {
        void onAutoFollowChange(boolean p0);
    }

    public interface NavigationDemonstrationCallback {
        void onEnd();

        void onFailed();

        void onStart(Object p0, Object p1);
    }

    public interface NavigationCallback {
        void onArrive();

        void onEnd();

        void onFailed();

        void onProgress(double p0, boolean p1, boolean p2);

        void onStart(Object p0);
    }

    // One queued navigation request. state starts as Waiting, and start and destination stay null
    // until they are assigned.
    private static class NavigationSession {
        NavigationMode mode;
        DataApi.MapOptions options;
        SessionState state = SessionState.Waiting;
        Object start = null;
        Object destination = null;
    }

    // These string values are bundle keys, so renaming one means arguments stored under the old
    // key are no longer found.
    @Deprecated
    public static final String BUNDLE_KEY_CAMERA_MAX_ZOOM = "cameraMaxZoom";
    @Deprecated
    public static final String BUNDLE_KEY_CAMERA_MIN_ZOOM = "cameraMinZoom";
    @Deprecated
    public static final String BUNDLE_KEY_DEFAULT_VIEW_BACKGROUND_COLOR = "defaultViewBackgroundColor";
    @Deprecated
    public static final String BUNDLE_KEY_DEFAULT_VIEW_TEXT_COLOR = "defaultViewTextColor";
    @Deprecated
    public static final String BUNDLE_KEY_DISPLAY_POI_FORMAT = "displayPoiFormat";
    @Deprecated
    public static final String BUNDLE_KEY_FOCUS_BLUEDOT_ATSTART = "focusOnBlueDotAtStart";
    @Deprecated
    public static final String BUNDLE_KEY_INITIAL_CAMERA_BEARING = "initialCameraBearing";
    @Deprecated
    public static final String BUNDLE_KEY_INITIAL_CAMERA_LATITUDE = "initialCameraLatitude";
    @Deprecated
    public static final String BUNDLE_KEY_INITIAL_CAMERA_LONGITUDE = "initialCameraLongitude";
    @Deprecated
    public static final String BUNDLE_KEY_INITIAL_CAMERA_TILT = "initialCameraTilt";
    @Deprecated
    public static final String BUNDLE_KEY_INITIAL_CAMERA_ZOOM = "initialCameraZoom";
    @Deprecated
    public static final String BUNDLE_KEY_NAVIGATION_LINE_BACKGROUND_COLOR = "navigationLineBackgroundColor";
    @Deprecated
    public static final String BUNDLE_KEY_NAVIGATION_LINE_FOREGROUND_COLOR = "navigationLineForegroundColor";
    @Deprecated
    public static final String BUNDLE_KEY_NAVIGATION_LINE_WIDTH = "navigationLineWidth";
    @Deprecated
    public static final String BUNDLE_KEY_POI_TEXT_ANCHOR = "poiTextAnchor";
    @Deprecated
    public static final String BUNDLE_KEY_POI_TEXT_TRANSFORM = "poiTextTransform";
    @Deprecated
    public static final String BUNDLE_KEY_REACH_DESTINATION_THRESHOLD_METER = "reachDestinationThresholdMeter";
    // Source and layer ids must be unique within one map style, because a style cannot hold two
    // sources or two layers with the same id.
    static final String markersSourceId = "markers-source";
    // The id string and the field name differ; code and styles that match on the id depend on the
    // exact text.
    static final String customMarkersSourceId = "customer-markers-source";
    static final String highlightSourceId = "highlight-source";
    static final String autoNavigationId = "auto-navigation";
    static final String levelBaseLayerId = "levelbase-layer";
    static final String levelBaseBorderLayerId = "levelbase-layer-border";
    static final String walkwayLayerId = "walkway-layer";
    static final String walkwayBorderLayerId = "walkway-layer-border";
    static final String fullLayerId = "full-layer";
    static final String fullBorderLayerId = "full-layer-border";
    static final String navLineLayerId = "nav-line-layer";
    static final String animatedLineLayerId = "animated-line-layer";
    static final String navInstructionLayerId = "navigation-instruction-layer";
    static final String poiClickableLayerId = "poi-clickable-layer";
    // Level format values: 0 for the long name, 1 for the short name.
    public static final int NAVIGATION_INSTRUCTION_LEVEL_LONG_NAME = 0;
    public static final int NAVIGATION_INSTRUCTION_LEVEL_SHORT_NAME = 1;
    // Overlay values run from 0 (none) to 3. They are plain ints, not flags.
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_NEXT_STEP_BUTTON = 3;
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_NONE = 0;
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_TEXT_GOTO = 2;
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_TEXT_UPDOWN = 1;
    // Key under which this navigation option is looked up; the text must match exactly.
    public static final String NAV_OPTION_KEEP_NAVIGATION_FROM_CURRENT_LOCATION_WHEN_ERROR = "keepNavigationFromCurrentLocationWhenError";
    static final String highlightPoiLayerId = "highlight-poi-layer";
    static final String markersStyleLayerId = "markers-style-layer";
    // 3 equals POI_DISPLAY_ID_ONLY | POI_DISPLAY_NAME_ONLY (1 | 2), so the three values also read
    // as bit combinations.
    public static final int POI_DISPLAY_ID_AND_NAME = 3;
    public static final int POI_DISPLAY_ID_ONLY = 1;
    public static final int POI_DISPLAY_NAME_ONLY = 2;
    static final String customMarkersStyleLayerId = "custom-markers-style-layer";
    static final String autoNavigationLayerId = "auto-navigation-layer";
    private static final String markerImageId = "marker-image";
    private static final String nextStepImageId = "next-step-image";
    private static final String highlightImageId = "highlight-image";
    // This is the same text as autoNavigationLayerId, so both names refer to one id string.
    private static final String autoNavigationLayerName = "auto-navigation-layer";
    // Upper bound of 100 on the POI count.
    private static final int maxPoiCount = 100;
    // 0.7 is the default opacity and 1 is fully opaque.
    private static final float defaultOpacity = 0.7f;
    private static final float fullOpacity = 1f;
    private static final String logTag = "CustomMapFragment";
    static final String originSourceId = "origin-geojson-source";
    static final String navLineSourceId = "nav-line-source";
    static final String animatedLineSourceId = "animated-line-source";
    static final String navInstructionSourceId = "navigation-instruction-source";
    // A single static collection is shared by every fragment instance, so changing its contents
    // would change it for all of them.
    private static final FeatureCollection EMPTY_COLLECTION = FeatureCollection.fromFeatures(new Feature[]{});
    // Mapbox line dash arrays are measured in multiples of the line width: a 0.2-width dash
    // followed by a 3.0-width gap, which draws as a dotted line.
    private static final Float[] LINE_DASH_ARRAY = new Float[]{0.2f, 3.0f};
    // Unit type names that are grouped as outdoor. Entries have to match the type strings in the
    // data exactly, including the dots.
    private static final String[] outdoorTypes = new String[]{"walkway", "walkway.outdoor", "footbridge", "opentobelow", "lobby", "elevator.lobby", "playground", "parking", "garden", "outdoor.terrace", "square"};
    private MapUpdater mapUpdater;
    private com.mapbox.mapboxsdk.location.k_2 locationComponent;
    private DefaultLocationEngineController locationEngineController;
    private ValueAnimator animator;
    private com.mapbox.mapboxsdk.style.expressions.a_2 labelExpression;
    private PathInstructionVoice pathInstructionVoice;
    private ImageButton locateButton;
    private CustomSpinner levelSpinner;
    private TextView floorLabelView;
    private MapView mapView;
    private com.mapbox.mapboxsdk.style.expressions.a_2 captionExpression;
    private CompassEngine compassEngine;
    ViewGroup bottomPanel;
    private com.mapbox.mapboxsdk.style.expressions.a_2 markerExpression;
    private TextView titleText;
    private com.mapbox.mapboxsdk.style.expressions.a_2 highlightExpression;
    private TextView locationText;
    private com.mapbox.mapboxsdk.style.expressions.a_2 defaultTextSizeExpression;
    private TextView distanceText;
    private TextView durationText;
    private TextView statusText;
    private TextView lineText;
    private TextView distanceLabel;
    private ViewGroup navigationPanel;
    private Button actionButton;
    private View overlayView;
    private float screenDensity;
    private TextView arrivalText;
    private DataApi dataApi;
    private DataLoadCallback dataUpdateCallback;
    private final String imageIdKey;
    private final String imageNameKey;
    private final String imageScaleKey;
    private final String imageZOrderKey;
    private final String levelKey;
    private final int iconWidth;
    private final int iconHeight;
    // Incremented per load request. DataLoadCallback compares its own requestId against this value
    // to decide whether its result still applies.
    private int currentRequestId;
    // Set only by the callback of the current request, and only once that request has finished.
    private boolean dataLoaded;
    private Map<String, Object> configMap;
    private Map<String, Section> sectionsByZone;
    private Map<String, Polygon> polygonsByZone;
    private Map<String, List<Level>> levelsByZone;
    Map<String, Map<Integer, Level>> levelsByZoneAndId;
    private boolean mapReady;
    private LatLngBounds cameraBounds;
    private LatLngBounds venueBounds;
    private com.mapbox.mapboxsdk.maps.o_2 mapboxMap;
    private b0_2 mapStyle;
    // Layer and source ids added at runtime are recorded in these lists, so they can be told apart
    // from the style's own layers and sources.
    private final List<String> addedLayerIds;
    private final List<String> addedSourceIds;
    private com.mapbox.mapboxsdk.plugins.markerview.c_2 markerView;
    private com.mapbox.mapboxsdk.plugins.markerview.b_2 markerViewManager;
    private List<String> customLayerIds;
    private RouteStatus navigationState;
    private Section currentSection;
    private Level currentLevel;
    private LevelAdapter levelAdapter;
    private boolean autoFollow;
    private boolean autoFollowEnabled;
    private boolean mapClickEnabled;
    private VenueLocation venueLocation;
    private OnMapInitializationDoneListener mapInitListener;
    private OnSectionInViewChangeListener sectionChangeListener;
    private OnLevelChangeListener levelChangeListener;
    private OnPoiClickListener poiClickListener;
    private OnMapClickListener mapClickListener;
    private OnLocationUpdatedListener locationUpdateListener;
    private OnAutoFollowStateChangeListener autoFollowListener;
    private NavigationDemonstrationCallback demonstrationCallback;
    private NavigationCallback callback;
    private int defaultViewTextColor;
    private int defaultViewBackgroundColor;
    private int poiDisplayFormat;
    private String poiTextAnchor;
    private String poiTextTransform;
    private double initialLatitude;
    private double initialLongitude;
    private double initialZoom;
    private double initialBearing;
    private double initialTilt;
    private double minZoom;
    private double maxZoom;
    private double navigationLineWidth;
    private double arrivalDistance;
    private double mapScale;
    private double navigationCameraZoom;
    private boolean compassEnabled;
    private boolean focusOnBlueDotAtStart;
    private boolean tiltGestureEnabled;
    private boolean rotateGestureEnabled;
    private boolean zoomGestureEnabled;
    private int compassGravity;
    private boolean scrollGestureEnabled;
    private boolean toggleLocationButtonEnabled;
    private boolean showEmptyUnitInMap;
    private int markerWidth;
    private int markerHeight;
    private Drawable markerDrawable;
    private float markerScale;
    private int defaultStyleId;
    private String markerImageKey;
    private String nextStepButtonImageKey;
    private boolean arrivedDestinationEnabled;
    private int navigationLineBackgroundColor;
    private int navigationLineForegroundColor;
    private com.mapbox.mapboxsdk.style.expressions.a_2 navigationLineForegroundWidthExpression;
    private com.mapbox.mapboxsdk.style.expressions.a_2 navigationLineBackgroundWidthExpression;
    private int navigationInstructionTextColor;
    private int navigationInstructionHaloColor;
    private com.mapbox.mapboxsdk.style.expressions.a_2 navigationInstructionTextSizeExpression;
    private com.mapbox.mapboxsdk.style.expressions.a_2 navigationInstructionIconSizeExpression;
    private int poiTextColor;
    private int poiTextHaloColor;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolTextSizeExpression;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolTextOffsetExpression;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolIconSizeExpression;
    private int navigationInstructionLevelFormat;
    private int navigationInstructionOverlay;
    private int highlightColor;
    private String pendingVenueName;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolIconOffsetExpression;
    private boolean realignUserHeadingWhenAutoFollow;
    private boolean autoNavigationDebugging;
    private int autoNavigationStep;
    // The camera's target bearing, in degrees.
    double cameraTargetBearing;
    private double localAutoNavigationBearing;
    private int animationSessionId;
    private int animationStepIndex;
    boolean navigationBannerEnabled;
    private boolean cameraIdleZoomChanged;
    private int retryCount;
    private boolean isRouteRecalculated;
    private boolean arrivalNotified;
    private boolean offRoute;
    // Lock object for navigation state. It is final, so every synchronized block always locks the
    // same object.
    private final Object navigationLock;
    // Queue of waiting navigation sessions, kept in the order they were added.
    private final LinkedList<NavigationSession> pendingTasks;
    private NavigationMode navigationMode;
    private Object navigationTarget;
    private Translatable navigationOrigin;
    private Translatable navigationDestinationName;
    Object navigationDestination;
    Translatable arrivalMessage;
    Translatable departureMessage;
    private Translatable currentMiddle;
    private NodeInPath currentNode;
    private VenueLocation destinationLocation;
    DataApi.MapOptions mapOptions;
    private VenueLocation previousLocation;
    private boolean routeRequested;
    // Remaining distance to the destination while navigation is running.
    double distanceToDestination;
    private List<NavigationPath> navigationPaths;
    // The data and the segments are each held in an AtomicReference, so a replacement is published
    // as a whole reference and never as a partly written one.
    private AtomicReference<NavigationLineData> navigationLineData;
    private AtomicReference<LinkedList<NavigationLineSegment>> pendingSegments;
    private io.reactivex.disposables.c_2 loadSubscription;
    private io.reactivex.disposables.c_2 demonstrationDisposable;
    private NavigationProgress navigationProgress;
    private FeatureCollection markersCollection;
    private List<String> customImageIds;
    private FeatureCollection customMarkers;
    private int animationDuration;
    private int animationStep;
    private final int animationDurationUnit;
    private final int maxAnimationSteps;
    private final int connectTimeoutMs;
    private final int maxRetries;
    int animationStepCount;
    private final ActivityResultLauncher<String[]> permissionsLauncher;
    private final ActivityResultLauncher<Intent> intentLauncher;
    private final ActivityResultLauncher<String> permissionLauncher;
    private final SDK.NavigationResetListener sdkCallback;
    private final b0_2.d_2 styleListener;
    private final com.mapbox.mapboxsdk.maps.o_2.e_2 cameraIdleListener;
    private final View.OnClickListener clickListener;
    private final com.mapbox.mapboxsdk.maps.o_2.r_2 moveListener;
    private final com.mapbox.mapboxsdk.maps.o_2.o_3 mapClickHandler;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
}
