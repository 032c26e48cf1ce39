package com.galvetro.sdk;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.galvetro.sdk.CompassEngine;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fragment to display the map and interact with it
 */
@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {
    // This has the same string value as AUTO_NAV_LAYER_NAME; one is used as a layer ID, the other
    // as an image ID.
    static final String AUTO_NAV_LAYER_ID = "auto-navigation-layer";

    static final String LEVEL_FULL_LAYER_ID = "full-layer-border";
    private static final String AUTO_NAV_LAYER_NAME = "auto-navigation-layer";

    private static final int MAX_POI_COUNT = 100;
    static final String ORIGIN_SOURCE_ID = "origin-geojson-source";
    // This single empty collection is shared for clearing GeoJSON sources.
    private static final FeatureCollection EMPTY_COLLECTION = FeatureCollection.fromFeatures(new Feature[]{});
    private static final Float LINE_DASH_ARRAY[] = {0.2f, 3f};
    // Feature categories listed here go to the walkway layers; the full layers exclude them.
    private static final String[] outdoorTypes = {"walkway", "walkway.outdoor", "footbridge", "opentobelow", "lobby", "elevator.lobby", "playground", "parking", "garden", "outdoor.terrace", "square"};

    private MapView mapView;
    ViewGroup bottomPanel;
    private TextView titleText;
    private CustomSpinner levelSpinner;
    private LevelAdapter levelAdapter;
    private ImageButton locateButton;
    private TextView distanceText, durationText;
    private TextView distanceLabel, levelNameText, distanceText2;
    private TextView floorLabelView, distanceText3;
    private ViewGroup bottomPanel2;
    private Button actionButton;
    //region Overlay properties
    private View overlayView;
    //endregion

    private ArViewPlugin arButtonController;

    private final String levelKey, imageIdKey, imageNameKey, imageScaleKey, imageZOrderKey;

    private PathInstructionVoice pathInstructionVoice;

    private LocationComponent locationComponent;

    private MapboxMap mapboxMap;
    private Style mapStyle;
    private DefaultLocationEngineController levelPicker;

    private DataApi dataApi;
    private OnMapInitializationDoneListener mapInitListener;
    private OnSectionInViewChangeListener sectionChangeListener;
    private OnLevelChangeListener levelChangeListener;

    private double minimumZoomToShowIcon;
    private double minimumZoomToShowText;
    private boolean scrollGestureEnabled;
    private int compassGravity;
    private boolean zoneLabelEnabled;
    private boolean floorSelectorEnabled;
    private boolean defaultLocationEngineEnabled;

    private RouteStatus navigationState;

    private Map<String, Object> configMap;

    private Map<String, Section> sectionsByZone;
    private Map<String, Polygon> polygonsByZone;
    private Map<String, List<Level>> levelsByZone;
    Map<String, Map<Integer, Level>> levelsByZoneAndId;
    private Section currentSection;
    private Level currentLevel;

    private double minTilt;

    private FeatureCollection markersCollection;

    private Expression labelExpression;
    private Expression defaultTextOffsetExpression;

    private Drawable markerDrawable;
    private int displayPoiFormat;
    private String poiTextAnchor;
    private int symbolIconIgnorePlacement;
    private int symbolIconAllowOverlap;
    private Expression symbolIconSizeExpression;
    private Expression symbolIconOffsetExpression;
    private int symbolTextIgnorePlacement;
    private int symbolTextAllowOverlap;
    private Expression symbolTextOffsetExpression;
    private Expression symbolTextSizeExpression;

    private int navigationLineBackgroundColor, navigationLineForegroundColor;
    private Expression highlightExpression, navigationLineForegroundWidthExpression;
    private Expression navigationInstructionTextSizeExpression;
    private int navigationInstructionTextColor;
    private int navigationInstructionOverlayStyle;
    private String pendingVenueName;
    private Expression captionExpression;
    private double arrivalDistance;
    private int regainFollowDuringNavigationPeriodMsec;

    private NavigationMode navigationMode;
    private Object navigationOrigin;
    private Translatable demoStart, demoEnd;
    Object navigationDestination;
    Translatable arrivalMessage;
    private Translatable currentEnd;
    private NodeInPath currentNode;
    private VenueLocation destinationLocation;
    private boolean isRouteRecalculated;
    private AtomicReference<VenueData> pendingUpdate;
    private AtomicReference<LinkedList<PolygonPoints>> pendingCallbacks;
    private Disposable loadSubscription;
    private PoiOrLocation selectedPoi;

    double bearing;

    private List<NavigationPath> navigationPaths;

    private final SDK.NavigationResetListener sdkCallback;

    private boolean dataLoaded;
    // Bumped per load request; DataLoadCallback compares its generation against it to drop stale
    // results.
    private int currentRequestId;
    private final int connectTimeoutMs, iconHeight;

    private enum NavigationMode {
        None, Demonstration, FromCurLocBegin, FromCurLocContinue
    }

    private enum RouteStatus {
        NOT_STARTED, ONGOING, SUCCESS, FAILED
    }

    // Forwards data-load results tagged with the generation that was current when the callback was
    // created.
    private class DataLoadCallback implements DataApi.DataUpdateCallback {
        final int generation;

        DataLoadCallback(int generation) {
            this.generation = generation;
        }

        @Override
        public void onProgress(int i) { }

        @Override
        public void onFailed() {
            AndroidSchedulers.c().f(this::onFailedUpdate);
        }

        private void onFailedUpdate() {
            // Ignore results from an older load: only the callback whose generation still equals
            // currentRequestId may change the loading state.
            if(generation != currentRequestId) {
                return;
            }

            markFailed();
        }

        @Override
        public void onFinished() {
            AndroidSchedulers.c().f(this::markLoaded);
        }

        private void markLoaded() {
            // A stale completion must not set dataLoaded, or a newer request could finish before
            // its own data has arrived.
            if(generation != currentRequestId) {
                return;
            }

            dataLoaded = true;
            finishIfReady();
        }
    }

    /**
     * Interface to capture the map initialization done event
     */
    public interface OnMapInitializationDoneListener {
        /**
         * Listener function for a successful map initialization
         */
        void onSuccess();

        /**
         * Listener function for a failed map initialization
         */
        void onFailed();
    }

    /**
     * Interface to capture map section change
     */
    public interface OnSectionInViewChangeListener {
        /**
         * Listener function for section change
         *
         * @param section section found at center of map view port
         */
        void onSectionInViewChange(Section section);
    }

    /**
     * Interface to capture level change
     */
    public interface OnLevelChangeListener {
        /**
         * Listener function for level change
         *
         * @param levelNumber level number
         */
        void onLevelChange(int levelNumber);
    }

    @SuppressLint("MissingPermission")
    private void applyLevelFilters(int levelNumber) {
        // Layer filters only make sense once the map is fully initialized; before that, calls are
        // dropped and nothing is applied.
        if (navigationState != RouteStatus.SUCCESS) {
            return;
        }
        Expression filterLevel = Expression.v0(Expression.c0("level"), Expression.J0(new int[]{levelNumber, -999999}));
        Expression filterLevelLine = Expression.g(filterLevel, Expression.K(Expression.c0("type"), Expression.K0("level")));
        setLayerFilterById("levelbase-layer", filterLevelLine);
        setLayerFilterById("levelbase-layer-border", filterLevelLine);
        // The walkway and full filters share the level and type tests and differ only in the
        // category and below_path test built from outdoorTypes.
        Expression filterLevelWalkway = Expression.g(filterLevel, Expression.m1(Expression.c0("type"), Expression.K0("level")), Expression.h(Expression.v0(Expression.c0("category"), Expression.M0(outdoorTypes)), Expression.K(Expression.c0("below_path"), Expression.I0(1))));
        setLayerFilterById("walkway-layer", filterLevelWalkway);
        setLayerFilterById("walkway-layer-border", filterLevelWalkway);
        Expression filterLevelFull = Expression.g(filterLevel, Expression.m1(Expression.c0("type"), Expression.K0("level")), Expression.s1(Expression.v0(Expression.c0("category"), Expression.M0(outdoorTypes))), Expression.m1(Expression.c0("below_path"), Expression.I0(1)));
        setLayerFilterById("full-layer", filterLevelFull);
        setLayerFilterById(LEVEL_FULL_LAYER_ID, filterLevelFull);
        Layer layerPoiClickable = findLayerById("poi-clickable-layer");
        setLayerFilter(layerPoiClickable, filterLevel);
        setLayerProperties(layerPoiClickable, PropertyFactory.y1(symbolIconSizeExpression),
                PropertyFactory.R0(symbolIconAllowOverlap == 1),
                PropertyFactory.f1(symbolIconIgnorePlacement == 1),
                PropertyFactory.S0(Expression.f1(Expression.c0("icon_format"), Expression.K0("icon_text"), Expression.K0("center"), Expression.K0("center"))),
                PropertyFactory.k1(Expression.f1(Expression.c0("icon_format"), Expression.K0("icon_text"), Expression.J0(new float[]{0f, 0f}), symbolIconOffsetExpression)),
                PropertyFactory.m1(Expression.Q1(Expression.w2(),
                        Expression.I0(0),
                        Expression.Y1(Expression.I0(minimumZoomToShowIcon), Expression.I0(1))
                        )),
                PropertyFactory.N3(symbolTextSizeExpression),
                PropertyFactory.R2(symbolTextAllowOverlap == 1),
                PropertyFactory.k3(symbolTextIgnorePlacement == 1),
                PropertyFactory.X2(labelExpression),
                PropertyFactory.S2(Expression.f1(Expression.c0("icon_format"), Expression.K0("icon_text"), Expression.K0("top"), Expression.K0(poiTextAnchor))),
                PropertyFactory.x3(Expression.f1(Expression.c0("icon_format"), Expression.K0("icon_text"), defaultTextOffsetExpression, symbolTextOffsetExpression)),
                PropertyFactory.z3(Expression.Q1(Expression.w2(),
                        Expression.I0(0),
                        Expression.Y1(Expression.I0(minimumZoomToShowText), Expression.I0(1))
                ))
        );

        Layer layerNavLine = findLayerById("nav-line-layer");
        setLayerFilter(layerNavLine, filterLevel);
        setLayerProperties(layerNavLine, PropertyFactory.M1(navigationLineBackgroundColor), PropertyFactory.o2(highlightExpression));
        setLayerProperties(findLayerById("animated-line-layer"), PropertyFactory.M1(navigationLineForegroundColor),
                PropertyFactory.o2(navigationLineForegroundWidthExpression));

        Layer layerNavInstruction = findLayerById("navigation-instruction-layer");
        setLayerFilter(layerNavInstruction, filterLevel);
        // Styles outside 0 to 3 leave the instruction layer's icon and text properties as they
        // were.
        switch (navigationInstructionOverlayStyle) {
            case 0:
                setLayerProperties(layerNavInstruction, PropertyFactory.Z2(""), PropertyFactory.h1(""));
                break;
            case 1:
            case 2:
                setLayerProperties(layerNavInstruction, PropertyFactory.X2(Expression.c0("text")), PropertyFactory.h1(""),
                        PropertyFactory.V2(Expression.x(navigationInstructionTextColor)),
                        PropertyFactory.N3(navigationInstructionTextSizeExpression));
                break;
            case 3:
                // Style 3 uses pendingVenueName as the icon image name and falls back to
                // "next-step-image", which loadMarkerImages registers.
                setLayerProperties(layerNavInstruction, PropertyFactory.Z2(""),
                        PropertyFactory.h1(TextUtils.isEmpty(pendingVenueName) ? "next-step-image" : pendingVenueName),
                        PropertyFactory.y1(captionExpression));
                break;
        }
        setLayerFilterById("highlight-poi-layer", filterLevel);
        setLayerFilterById("markers-style-layer", filterLevel);
        setLayerFilterById("custom-markers-style-layer", filterLevel);
        setLayerFilterById(AUTO_NAV_LAYER_ID, filterLevel);
        // arButtonController must already be set; it is dereferenced without a null check.
        arButtonController.filterAlarmLevel(levelNumber);
    }

    private void buildLevelLines(int level) {
        VenueData data = pendingUpdate.get();
        if (data == null)
            return;

        // The previous subscription is released before loadSubscription is overwritten below.
        disposeRouteSubscription();

        LinkedList<PolygonPoints> pendingPoints = new LinkedList<>();
        for (Feature routeFeature : data.features.features()) {
            // Every feature must carry a numeric level property, or this line throws.
            if (routeFeature.getNumberProperty("level").intValue() != level)
                continue;
            // Every feature geometry must be a LineString; any other geometry throws
            // ClassCastException.
            LineString geo = (LineString) routeFeature.geometry();
            PolygonPoints polygonPoints = new PolygonPoints();
            double lineLength = f2.f_2.E(geo, "meters");
            polygonPoints.route = new ArrayList<>();
            // Samples are taken at whole-number distances below the rounded length. For example, a
            // lineLength of 3.4 rounds to 3 and samples 0, 1 and 2, while a length under 0.5
            // rounds to 0 and yields no samples.
            for (double distance = 0; distance < Math.round(lineLength); ++distance) {
                polygonPoints.route.add(f2.f_2.a(geo, distance, "meters"));
            }
            // Lines too short to yield a sample are dropped rather than animated with an empty
            // route.
            if (polygonPoints.route.size() == 0)
                continue;
            polygonPoints.index = 0;
            polygonPoints.boundary = new ArrayList<>();
            pendingPoints.add(polygonPoints);
        }
        // With nothing on this level, pending callbacks are cleared and no new subscription is
        // started.
        if (pendingPoints.size() == 0) {
            pendingCallbacks.set(null);
            return;
        }
        pendingCallbacks.set(pendingPoints);
        loadSubscription = io.reactivex.b0_2.f3(100L, TimeUnit.MILLISECONDS)
                .A6()
                .a4(AndroidSchedulers.c())
                .R1(this::clearAnimatedLine)
                .D5(this::updateAnimatedLine);
    }

    @SuppressLint({"MissingPermission", "ResourceType"})
    private void finishInitialization(final int generation) {
        buildZoneData();
        applyMapOptions();
        loadMarkerImages();
        setupMapLayers();
        selectedPoi = null;
        arButtonController.setupButtonListener();
        // The generation is passed along so the icon result can be matched against the request
        // that started it.
        loadIconsAsync(generation);

        applyInitialCameraPosition();

        // This must come before applyLevelFilters, which returns early unless navigationState is
        // SUCCESS; swapping the two lines would leave every layer unfiltered.
        navigationState = RouteStatus.SUCCESS;
        // currentLevel must be non-null by this point; there is no guard here, unlike
        // refreshLevelLayers.
        applyLevelFilters(currentLevel.getLevel());

        if (mapInitListener != null) mapInitListener.onSuccess();
        if (defaultLocationEngineEnabled) {
            // The controller is created once and reused; initialize runs on every successful
            // initialization.
            if (levelPicker == null) {
                levelPicker = new DefaultLocationEngineController();
            }
            levelPicker.initialize();
        }
    }

    private void loadIconsAsync(final int generation) {
        io.reactivex.b0_2.J2(() -> loadIcons(generation))
                .I5(Schedulers.d())
                .a4(AndroidSchedulers.c())
                .D5(images -> updateIconImages(generation, images));
    }

    // Initialization waits for three things: an ONGOING load, a style and data API, and loaded
    // data. Whichever arrives last triggers it. Because finishInitialization sets SUCCESS, later
    // calls return early, so it runs once per ONGOING period.
    private void finishIfReady() {
        if (navigationState != RouteStatus.ONGOING) {
            return;
        }
        if (mapStyle == null || dataApi == null) {
            return;
        }
        if (!dataLoaded) {
            return;
        }
        finishInitialization(currentRequestId);
    }

    // Only an ONGOING load can fail, so onFailed is reported at most once and never after
    // onSuccess.
    private void markFailed() {
        if (navigationState != RouteStatus.ONGOING) {
            return;
        }
        navigationState = RouteStatus.FAILED;
        if (mapInitListener != null) {
            mapInitListener.onFailed();
        }
    }

    // Returns NaN when there is no location component or compass; callers must test with
    // Float.isNaN, since NaN fails every comparison.
    private float currentHeading() {
        if (locationComponent == null) {
            return Float.NaN;
        }
        CompassEngine compass = locationComponent.R();
        if (compass == null) {
            return Float.NaN;
        }
        return compass.getLastHeading();
    }

    private void updateNearestSection() {
        // With zero or one section there is nothing to switch between.
        if (sectionsByZone == null || sectionsByZone.size() <= 1)
            return;

        if (navigationState != RouteStatus.SUCCESS)
            return;

        LatLng centerCamera = mapboxMap.S().target;
        Point centerPoint = Point.fromLngLat(centerCamera.d(), centerCamera.c());
        if (f2.e_2.c(centerPoint, polygonsByZone.get(currentSection.getZoneCode())))
            return;

        // Only zones closer than this starting bound can be chosen.
        double minSquaredDistance = 9e+09;
        Section section = null;
        Set<Map.Entry<String, Polygon>> collectionPolygonByZone = polygonsByZone.entrySet();

        for (Map.Entry<String, Polygon> group : collectionPolygonByZone) {
            Polygon polygonZoneRepresent = group.getValue();
            double currentDistance = GeometryUtil.distanceToPolygon(centerPoint, polygonZoneRepresent);
            if (currentDistance < minSquaredDistance) {
                section = sectionsByZone.get(group.getKey());
                minSquaredDistance = currentDistance;
                // The scan stops at the first zone at distance 0; later zones are not compared.
                if (minSquaredDistance == 0.0) break;
            }
        }

        boolean needNotifyLevelChange = false;
        // The level number is kept across zones when the new zone has it. Otherwise currentLevel
        // stays the previous zone's level and no level change is reported.
        Level level = levelsByZoneAndId.get(section.getZoneCode()).get(currentLevel.getLevel());
        if (level != null) {
            // The flag is set even when the number is unchanged, so the listener can receive the
            // same level number again.
            needNotifyLevelChange = true;
            currentLevel = level;
        }

        // This must be assigned before refreshTitle, which reads currentSection.
        this.currentSection = section;
        refreshTitle();

        if (sectionChangeListener != null) {
            sectionChangeListener.onSectionInViewChange(section);
        }

        if (needNotifyLevelChange && levelChangeListener != null) {
            levelChangeListener.onLevelChange(currentLevel.getLevel());
        }
    }

    private void clearAnimatedLine() throws Exception {
        setGeoJsonSourceData("animated-line-source", EMPTY_COLLECTION);
    }

    private void moveToSelectedPoi() {
        goToPosition(selectedPoi.getVenueLocation(), 19D, null, null, null);
    }

    private void refreshTitle() {
        // With no section the title is blanked; the level adapter is notified in both cases.
        if (currentSection == null) {
            titleText.setText("");
        } else {
            titleText.setText(
                    LocaleHelper.getName(getContext(), currentSection.getName()));
        }
        levelAdapter.notifyDataSetChanged();
    }

    private void refreshLevelLayers() {
        if (currentLevel == null) {
            return;
        }
        applyLevelFilters(currentLevel.getLevel());
    }

    private void resetNavigation() {
        setNavigationControlsVisible(false);
        // UI and markers are reset first, then the route state. Clearing pendingUpdate and
        // pendingCallbacks before disposal means a later buildLevelLines finds no route data.
        removeMarkers(2, true);
        startAutoNavigation();

        navigationMode = NavigationMode.None;
        navigationOrigin = null;
        navigationDestination = null;
        currentNode = null;
        destinationLocation = null;
        isRouteRecalculated = false;
        navigationPaths = null;
        pendingUpdate.set(null);
        pendingCallbacks.set(null);
        FeatureCollection fc = EMPTY_COLLECTION;
        setGeoJsonSourceData("nav-line-source", fc);
        setGeoJsonSourceData("navigation-instruction-source", fc);
        disposeRouteSubscription();
        restartTimer(true);
        arButtonController.stopAr();
    }

    private void applyArConfiguration() {
        try {
            // Unchecked cast. A non-map value, or a null configMap, throws and is logged below. A
            // missing key passes null to applyConfiguration.
            Map<String, Object> arConfigMap = (Map<String, Object>) configMap.get("ar_navigation");
            if (arButtonController != null) {
                arButtonController.applyConfiguration(arConfigMap);
            }
        } catch (Exception e) {
            Log.e("CustomMapFragment", String.format("%s. Fail to set ar_navigation configuration", "setConfigFromMapObjForArViewPlugin"), e);
        }

    }

    private void updateNavigationLabels() {
        Context appContext = getContext().getApplicationContext();
        Resources localizedResources = LocaleHelper.getResources(getContext());
        floorLabelView.setText(localizedResources.getText(R.string.cpn_navigation_origin_label));
        distanceLabel.setText(localizedResources.getText(R.string.cpn_navigation_destination_label));

        // In None mode these two fields keep whatever text they last had.
        if (navigationMode == NavigationMode.FromCurLocBegin || navigationMode == NavigationMode.FromCurLocContinue) {
            distanceText.setText(localizedResources.getString(R.string.cpn_my_current_location));
            durationText.setText("");
        } else if (navigationMode == NavigationMode.Demonstration) {
            distanceText.setText(LocaleHelper.getName(appContext, demoStart));
            durationText.setText(LocaleHelper.getName(appContext, demoEnd));
        }

        // Destination labels are only refreshed when a destination is set.
        if (navigationDestination != null) {
            levelNameText.setText(LocaleHelper.getName(appContext, arrivalMessage));
            distanceText2.setText(LocaleHelper.getName(appContext, currentEnd));
        }
        actionButton.setText(localizedResources.getString(R.string.cpn_end_navigation));

        arButtonController.updateDestinationLabel();
    }

    private void restoreRouteSource() {
        VenueData venueData = buildRouteFeatures(navigationPaths);
        // The route data is stored so buildLevelLines can read it back later.
        pendingUpdate.set(venueData);
        setGeoJsonSourceData("nav-line-source", venueData.features);
        setGeoJsonSourceData("navigation-instruction-source", venueData.areas);
    }

    private void loadMarkerImages() {
        Resources resources = getResources();
        // The marker drawable is loaded once and cached; the other images are reloaded on every
        // call.
        if (markerDrawable == null) {
            markerDrawable = getResources().getDrawable(R.drawable.cpn_ic_poimarker, null);
        }
        // These image IDs are referenced by name from layer properties, so they must be registered
        // before those layers render.
        mapStyle.e(MARKER_IMAGE_ID, markerDrawable);
        mapStyle.e("highlight-image", resources.getDrawable(R.drawable.bg_circle, null));
        mapStyle.e("next-step-image", resources.getDrawable(R.drawable.next_step, null));
        mapStyle.e(AUTO_NAV_LAYER_NAME, resources.getDrawable(R.drawable.bg_auto_nav_dot, null));
    }

    private static final String MARKER_IMAGE_ID = "marker-image";
}
