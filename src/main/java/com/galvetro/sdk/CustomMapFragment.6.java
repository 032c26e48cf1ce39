package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Section;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import turf.TurfJoins;
import turf.TurfMeasurement;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {
    // Shared empty collection used to create the sources that start with no features.
    private static final FeatureCollection EMPTY_COLLECTION = FeatureCollection.fromFeatures(new Feature[0]);
    private static final Float[] LINE_DASH_ARRAY = {0.2F, 3.0F};

    // View references
    private TextView distanceText;
    private Button actionButton;
    private View overlayView;

    // Mapbox references
    private Style mapStyle;
    private MapboxMap mapboxMap;

    // Expressions
    private Expression labelExpression;
    private Expression defaultTextSizeExpression;
    private Expression symbolTextSizeExpression;
    private Expression alternateExpression;

    // Data
    private DataApi dataApi;
    private final String primaryTag;
    private final String secondaryTag;
    private Map<String, Section> sectionsByZone;
    private Map<String, Polygon> polygonsByZone;
    private Map<String, List<Level>> levelsByZone;

    // Marker data
    private FeatureCollection markersCollection;
    private FeatureCollection customMarkers;

    // Controllers
    private ArViewPlugin arButtonController;

    // User-input parameters
    private int borderMode;
    private int renderMapIn3D;
    private double minTilt;
    private double maxTilt;
    private double minZoom;
    private double maxZoom;
    private double initialZoom;
    private double initialBearing;
    private double initialTilt;
    private double initialLatitude;
    private double initialLongitude;
    private Section currentSection;
    private Level currentLevel;
    private LatLngBounds cameraBounds;
    private float markerScale;
    private String labelDisplayMode;

    /**
     * Computes the initial camera position and the initial section and level,
     * then moves the camera there
     */
    private void applyInitialCameraPosition() {
        Resources resources = getResources();
        BaseBundle args = getArguments();

        CameraPosition.Builder positionBuilder = new CameraPosition.Builder();

        // Initial bearing
        if (Double.isNaN(initialBearing)) {
            // NaN marks a value the caller has not set. Then the arguments bundle is checked, and
            // the resource default is used last.
            if (args.containsKey("initialCameraBearing")) {
                initialBearing = args.getDouble("initialCameraBearing");
            } else {
                initialBearing = this.dimensionFromResource(resources,
                        R.dimen.cpn_mapview_camera_initial_bearing);
            }
        }
        positionBuilder.a(initialBearing);

        // Initial Tilt
        String tiltName;
        // Tilt is never read from the arguments bundle. The name fed into the error messages tells
        // which source gave the bad value.
        if (Double.isNaN(initialTilt)) {
            initialTilt = this.dimensionFromResource(resources,
                    R.dimen.cpn_mapview_camera_initial_tilt);
            tiltName = "cpn_mapview_camera_initial_Tilt";
        } else {
            tiltName = "initialTilt";
        }
        // Checked twice: first by validateTilt, then against the minTilt..maxTilt range. Either
        // check failing stops the whole setup.
        String tiltErrorMessage = this.validateTilt(initialTilt, tiltName);
        if (tiltErrorMessage != null) {
            throw new IllegalArgumentException(tiltErrorMessage);
        }
        if (initialTilt < minTilt || initialTilt > maxTilt) {
            throw new IllegalArgumentException(String.format("%s must be between within the range defined by %s and %s",
                    tiltName, minTilt, maxTilt));
        }
        positionBuilder.f(initialTilt);

        // Initial Zoom
        String zoomName;
        if (Double.isNaN(initialZoom)) {
            if (args.containsKey("initialCameraZoom")) {
                initialZoom = args.getDouble("initialCameraZoom");
                zoomName = "BUNDLE_KEY_INITIAL_CAMERA_ZOOM";
            } else {
                // The resource default is an integer, so without a bundle value the initial zoom
                // is a whole number.
                initialZoom = resources.getInteger(R.integer.cpn_mapview_camera_initial_zoom);
                zoomName = "cpn_mapview_camera_initial_zoom";
            }
        } else {
            zoomName = "initialZoom";
        }
        String zoomErrorMessage = this.validateRange(initialZoom, zoomName);
        if (zoomErrorMessage != null) {
            throw new IllegalArgumentException(zoomErrorMessage);
        }
        // The bounds are inclusive, so a zoom equal to minZoom or maxZoom is accepted.
        if (initialZoom < minZoom || initialZoom > maxZoom) {
            throw new IllegalArgumentException(String.format("%s must be between within the range defined by %s and %s",
                    zoomName, minZoom, maxZoom));
        }
        positionBuilder.g(initialZoom);

        // Initial Latitude & Longitude
        if (Double.isNaN(initialLatitude)
                && args.containsKey("initialCameraLatitude")) {
            initialLatitude = args.getDouble("initialCameraLatitude");

            if (Double.isNaN(initialLatitude) || initialLatitude < -90 || initialLatitude > 90) {
                throw new IllegalArgumentException(
                        "BUNDLE_KEY_INITIAL_CAMERA_LATITUDE must be between -90 and 90 degree");
            }
        }

        if (Double.isNaN(initialLongitude)
                && args.containsKey("initialCameraLongitude")) {
            initialLongitude = args.getDouble("initialCameraLongitude");

            if (Double.isNaN(initialLongitude) || initialLongitude < -180
                    || initialLongitude > 180) {
                throw new IllegalArgumentException(
                        "BUNDLE_KEY_INITIAL_CAMERA_LONGITUDE must be between -180 and 180 degree");
            }
        }

        // Coordinates are used only when both latitude and longitude are known. One alone is
        // ignored.
        Point initialCoordinates = (!Double.isNaN(initialLatitude) && !Double.isNaN(initialLongitude)) ?
                Point.fromLngLat(initialLongitude, initialLatitude) : null;

        // First try the default level given by the venue info
        String defaultLevelCode;
        Section section = null;
        Polygon sectionShape = null;
        Level level = null;
        Info info = dataApi.getInfo();
        // The slug is read and tested for null in one step. A missing venue info or a missing slug
        // both skip the default-level path.
        if (info != null && (defaultLevelCode = info.getDefaultLevelSlug()) != null) {
            level = dataApi.getLevelByCode(defaultLevelCode);
        }

        // Default Level exists
        if (level != null) {
            Log.d("CustomMapFragment", "Initial display: Attempt with default level");
            section = sectionsByZone.get(level.getZoneCode());
            sectionShape = polygonsByZone.get(level.getZoneCode());

            // Given coordinates are kept only when they fall inside the default level's section
            // shape. Otherwise the camera is centred on that section.
            if (initialCoordinates == null
                    || section == null
                    || sectionShape == null
                    || !TurfJoins.inside(initialCoordinates, sectionShape)) {
                // Falls back to the centre of the section's bounding box, whose order is [west,
                // south, east, north]. For example, [114.10, 22.30, 114.12, 22.32] gives (114.11,
                // 22.31).
                double[] extent = TurfMeasurement.bbox(sectionShape);
                initialCoordinates = Point.fromLngLat((extent[0] + extent[2]) / 2,
                        (extent[1] + extent[3]) / 2);
            }
        }

        // Default Level doesn't exists
        if (section == null || level == null || initialCoordinates == null) {
            Log.d("CustomMapFragment", "Initial display: Attempt with default method");

            if (initialCoordinates == null) {
                LatLng latLng = cameraBounds.j();
                initialCoordinates = Point.fromLngLat(latLng.d(), latLng.c());
            }

            // Starting distance in meters, 1e9 m, is far above any distance on Earth (about 2e7
            // m), so the first non-negative level always passes the distance test.
            double minDistance = 1000000000;
            level = null;
            section = null;

            // Pick the lowest non-negative level, the nearest section on a tie
            for (Map.Entry<String, Section> sectionEntry : sectionsByZone.entrySet()) {
                Section tempSection = sectionEntry.getValue();
                double[] extent = TurfMeasurement.bbox(polygonsByZone.get(tempSection.getZoneCode()));

                Point center = Point.fromLngLat((extent[0] + extent[2]) / 2,
                        (extent[1] + extent[3]) / 2);

                double distance = TurfMeasurement.distance(initialCoordinates, center, "meters");

                for (Level tempLevel : levelsByZone.get(sectionEntry.getKey())) {
                    // A level is taken only when it is non-negative and either nothing is chosen
                    // yet, it is lower than the chosen level, or it is the same level and its
                    // section centre is strictly nearer. For example, level 0 at 500 m, then level
                    // 0 at 200 m, replaces the first, but level 1 at 50 m never replaces level 0.
                    // A lower level resets minDistance to its own distance, even if it is farther.
                    if (tempLevel.getLevel() < 0
                            || (level != null && tempLevel.getLevel() >= level.getLevel()
                            && (initialCoordinates == null
                            || tempLevel.getLevel() != level.getLevel()
                            || !(distance < minDistance)))) {
                        continue;
                    }

                    section = tempSection;
                    minDistance = distance;
                    level = tempLevel;
                }
            }

            // Reached only when every level is negative or no section has levels. Needs at least
            // one section and one level for it, and then takes the last level in its list.
            if (section == null || level == null) {
                Log.d("CustomMapFragment", "Initial display: Just pick first-given values");
                section = (Section) dataApi.getSections().get(0);

                List<Level> levels = levelsByZone.get(section.getZoneCode());

                // Pick the last level of the list
                level = levels.get(levels.size() - 1);
            }
        }

        this.currentSection = section;
        this.currentLevel = level;

        // Prepare the Location Engine
        this.prepareLocationEngine();

        // Point holds longitude first and LatLng takes latitude first, so the order is swapped
        // here.
        positionBuilder.target(new LatLng(initialCoordinates.latitude(), initialCoordinates.longitude()));

        // Apply camera position based on given parameter
        mapboxMap.setCameraPosition(positionBuilder.b());
    }

    /**
     * Method that prepares the sources and layers of the map
     */
    private void setupMapLayers() {
        String floormapGeoJson = dataApi.getGeoJson();

        Expression floorFontSize = parseFontSizeExpression(floormapGeoJson);

        // The font-size expression in the floor map GeoJSON wins over the string resource.
        defaultTextSizeExpression = floorFontSize != null ?
                floorFontSize : Expression.Converter.convert(getResources().getString(
                R.string.cpn_text_size_expression));

        // A text size already set on the field is kept. Only when it is unset does it follow the
        // default size.
        symbolTextSizeExpression = (symbolTextSizeExpression == null  ?
                defaultTextSizeExpression  : symbolTextSizeExpression);

        labelExpression = buildLabelExpression();

        // Prepare Source data
        GeoJsonSource floormapSource = new GeoJsonSource("origin-geojson-source", floormapGeoJson);
        addSource(floormapSource);

        GeoJsonSource navLineSouce = new GeoJsonSource("nav-line-source", EMPTY_COLLECTION);
        addSource(navLineSouce);

        GeoJsonSource animatedLineSouce = new GeoJsonSource("animated-line-source", EMPTY_COLLECTION);
        addSource(animatedLineSouce);

        GeoJsonSource instructionSource = new GeoJsonSource("navigation-instruction-source", EMPTY_COLLECTION);
        addSource(instructionSource);

        GeoJsonSource markersSource = new GeoJsonSource("markers-source", markersCollection);
        addSource(markersSource);

        GeoJsonSource customSource = new GeoJsonSource("customer-markers-source", customMarkers);
        addSource(customSource);

        GeoJsonSource highlightSource = new GeoJsonSource("highlight-source", EMPTY_COLLECTION);
        addSource(highlightSource);

        GeoJsonSource autoNavSource = new GeoJsonSource("auto-navigation", EMPTY_COLLECTION);
        addSource(autoNavSource);

        // Properties shared by the border layers, line width follows the zoom
        Resources res = getResources();
        float opacityValue = this.dimensionFromResource(res,
                R.dimen.cpn_walkway_layer_opacity);
        // One property array is shared by all three border line layers, so changing it changes
        // every border.
        PropertyValue[] borderProperties = {
                PropertyFactory.N1(Expression.c0("fill")),
                PropertyFactory.o2(
                        Expression.y0(
                                Expression.H0(),
                                Expression.w2(),
                                Expression.Y1(1, 0.5),
                                Expression.Y1(17, 1),
                                Expression.Y1(21, 2),
                                Expression.Y1(25, 3))
                )
        };
        // Level base layer for 3D map view
        FillExtrusionLayer extrudedFloorLayer = new FillExtrusionLayer("levelbase-layer",
                "origin-geojson-source");
        extrudedFloorLayer.setProperties(
                PropertyFactory.P(Expression.c0("fill")),
                PropertyFactory.R(Expression.c0("height")),
                PropertyFactory.M(Expression.c0("base_height")),
                PropertyFactory.U(opacityValue)
        );

        // For 2D map view
        FillLayer floorLayer = new FillLayer("levelbase-layer", "origin-geojson-source");
        floorLayer.setProperties(
                PropertyFactory.K(Expression.c0("fill")),
                PropertyFactory.I(true),
                PropertyFactory.e0(opacityValue)
        );
        LineLayer floorLayerBorder = new LineLayer("levelbase-layer-border", "origin-geojson-source");
        floorLayerBorder.setProperties(borderProperties);

        // Prepare walkwayLayer for 3D map view
        FillExtrusionLayer extrudedWalkwayLayer = new FillExtrusionLayer("walkway-layer",
                "origin-geojson-source");
        extrudedWalkwayLayer.setProperties(
                PropertyFactory.P(Expression.c0("fill")),
                PropertyFactory.R(Expression.c0("height")),
                PropertyFactory.M(Expression.c0("base_height")),
                PropertyFactory.U(opacityValue)
        );

        // For 2D map view
        FillLayer walkwayLayer = new FillLayer("walkway-layer", "origin-geojson-source");
        walkwayLayer.setProperties(
                PropertyFactory.K(Expression.c0("fill")),
                PropertyFactory.I(true),
                PropertyFactory.e0(opacityValue)
        );
        LineLayer walkwayLayerBorder = new LineLayer("walkway-layer-border", "origin-geojson-source");
        walkwayLayerBorder.setProperties(borderProperties);

        // Create navigation line layer
        LineLayer navLineLayer = new LineLayer("nav-line-layer", "nav-line-source");
        navLineLayer.setProperties(
                PropertyFactory.L1("round"),
                PropertyFactory.X1("round")
        );

        // Create animated line Layer
        LineLayer animatedLineLayer = new LineLayer("animated-line-layer", "animated-line-source");
        animatedLineLayer.setProperties(
                PropertyFactory.Q1(LINE_DASH_ARRAY),
                PropertyFactory.L1("round"),
                PropertyFactory.X1("round"));

        // Only the full layer uses this opacity. The floor and walkway layers both use the walkway
        // opacity.
        float opacityFillLayer = this.dimensionFromResource(res,
                R.dimen.cpn_full_layer_opacity);

        // Create full floor layer
        FillExtrusionLayer extrudedFullLayer = new FillExtrusionLayer("full-layer",
                "origin-geojson-source");
        extrudedFullLayer.setProperties(
                PropertyFactory.P(Expression.c0("fill")),
                PropertyFactory.R(Expression.c0("height")),
                PropertyFactory.M(Expression.c0("base_height")),
                PropertyFactory.U(opacityFillLayer)
        );
        FillLayer fullLayer = new FillLayer("full-layer", "origin-geojson-source");
        fullLayer.setProperties(
                PropertyFactory.K(Expression.c0("fill")),
                PropertyFactory.I(true),
                PropertyFactory.e0(opacityFillLayer)

        );
        LineLayer fullLayerBorderLayer = new LineLayer("full-layer-border", "origin-geojson-source");
        fullLayerBorderLayer.setProperties(borderProperties);

        // Create Navigation instruction layer
        SymbolLayer instructionLayer = new SymbolLayer("navigation-instruction-layer", "navigation-instruction-source");
        instructionLayer.withProperties(
                PropertyFactory.i3(0.7f),
                PropertyFactory.T2("top"),
                PropertyFactory.k3(false),
                PropertyFactory.R2(false),
                PropertyFactory.f3(Expression.x(res.getColor(android.R.color.white))),
                PropertyFactory.T0("center"),
                PropertyFactory.f1(false),
                PropertyFactory.R0(false)
        );

        // Create POI icons layer
        SymbolLayer poiIconsLayer = new SymbolLayer("poi-clickable-layer", "origin-geojson-source");
        Expression[] poiIconImplStack = {
                Expression.K(
                        Expression.c0("icon_format"),
                        Expression.K0("text")
                ),
                Expression.K0(""),
                Expression.q0("primary_icon"),
                Expression.c0("primary_icon"),
                Expression.c0("primary_category_code")
        };

        poiIconsLayer.withProperties(
                PropertyFactory.g1(Expression.g2(poiIconImplStack)),
                PropertyFactory.Q3(labelDisplayMode),
                PropertyFactory.V2(Expression.d0("color", Expression.d0("style", Expression.c0("poi")))),
                PropertyFactory.f3(Expression.x(res.getColor(android.R.color.white))),
                PropertyFactory.i3(0.7f)
        );

        // Create Markers Icon layer
        SymbolLayer markersIconLayer = new SymbolLayer("markers-style-layer", "markers-source");
        markersIconLayer.withProperties(
                PropertyFactory.R0(true),
                PropertyFactory.f1(true),
                PropertyFactory.T0("bottom"),
                PropertyFactory.g1(Expression.c0("image_name")),
                PropertyFactory.y1(Expression.c0("image_scale"))
        );

        SymbolLayer customMarkersIconLayer = new SymbolLayer("custom-markers-style-layer", "customer-markers-source");
        customMarkersIconLayer.withProperties(
                PropertyFactory.R0(false),
                PropertyFactory.f1(false),
                PropertyFactory.T0("bottom"),
                PropertyFactory.g1(Expression.c0("image_name")),
                PropertyFactory.y1(Expression.c0("image_scale")),
                PropertyFactory.K2(Expression.c0("image_z_order"))
        );

        // For creating the highlighted POI
        final String lango = LocaleHelper.getLanguageCode(getContext(), true);
        SymbolLayer highlightLayer = new SymbolLayer("highlight-poi-layer", "highlight-source");
        highlightLayer.withProperties(
                PropertyFactory.T2("top"),
                PropertyFactory.y3(new Float[] {0f, 0.5f}),
                PropertyFactory.i3(0.7f),
                PropertyFactory.V2(Expression.K0("#FF0000")),
                PropertyFactory.R2(true),
                PropertyFactory.f3(Expression.x(res.getColor(android.R.color.white))),
                PropertyFactory.X2(Expression.g2(
                        Expression.q0("poi"),
                        Expression.d0(lango, Expression.d0("name", Expression.c0("poi"))),
                        Expression.d0(lango, Expression.c0("name")))
                ),
                PropertyFactory.N3(defaultTextSizeExpression),
                PropertyFactory.T0("center"),
                PropertyFactory.h1("highlight-image"),
                PropertyFactory.z1(markerScale),
                PropertyFactory.R0(true),
                PropertyFactory.f1(true)
        );

        // For creating the auto navigation POI
        SymbolLayer autoNavLayer = new SymbolLayer("auto-navigation-layer", "auto-navigation");
        autoNavLayer.withProperties(
                PropertyFactory.R0(true),
                PropertyFactory.f1(true),
                PropertyFactory.T0("center"),
                PropertyFactory.h1("auto-navigation-layer"),
                PropertyFactory.z1(markerScale)
        );

        // Find the first and the last location layers to place the level layers around them
        String firstLayerId = null;
        String farLayerId = null;
        // Only layers whose id starts with "mapbox-location" count. With none, both ids stay null
        // and the layers go on top.
        for (Layer layer : mapStyle.E()) {
            String id = layer.c();

            // First occurrence of layer in the list
            if (id.startsWith("mapbox-location")  && firstLayerId == null) {
                firstLayerId = id;
                farLayerId = firstLayerId;
            } else if (id.startsWith("mapbox-location")) {
                farLayerId = id;
            }
        }

        List<Layer> layersToAddBelow = new ArrayList<>();
        List<Layer> layersToAddAbove = new ArrayList<>();

        // Pin below the layers. Use different position if user has 3D map mode
        if (renderMapIn3D != 1) {
            layersToAddBelow.add(floorLayer);
            if (borderMode == 1) {
                layersToAddBelow.add(floorLayerBorder);
            }
            layersToAddBelow.add(walkwayLayer);
            if (borderMode == 1) {
                layersToAddBelow.add(walkwayLayerBorder);
            }
        } else {
            layersToAddBelow.add(extrudedFloorLayer);
            layersToAddBelow.add(extrudedWalkwayLayer);
        }

        layersToAddBelow.add(navLineLayer);
        layersToAddBelow.add(animatedLineLayer);

        // The full layer sits above the navigation lines, so where they overlap it draws over
        // them.
        if (renderMapIn3D != 1) {
            layersToAddBelow.add(fullLayer);
            if (borderMode == 1) {
                layersToAddBelow.add(fullLayerBorderLayer);
            }
        } else {
            layersToAddBelow.add(extrudedFullLayer);
        }

        layersToAddBelow.add(poiIconsLayer);
        layersToAddBelow.add(highlightLayer);

        // Pin above the layers
        layersToAddAbove.add(markersIconLayer);
        layersToAddAbove.add(customMarkersIconLayer);
        layersToAddAbove.add(instructionLayer);
        layersToAddAbove.add(autoNavLayer);

        // Place the layers relative to the location layers
        if (firstLayerId == null ) {
            // No location layer, place them on the top
            for (final Layer aLayersToAdd : layersToAddBelow) {
                addLayer(aLayersToAdd, null, 0);
            }

            for (final Layer aLayersToAdd : layersToAddAbove) {
                addLayer(aLayersToAdd, null, 0);
            }
        } else {
            // Added in list order, each just below the first location layer, so the floor ends
            // lowest and the highlight sits nearest the location layers.
            for (final Layer aLayersToAdd : layersToAddBelow) {
                addLayer(aLayersToAdd, firstLayerId, -1);
            }

            // Added in reverse so that, with each one placed just above the same anchor, the final
            // stack keeps the list order: markers lowest, auto-navigation on top.
            for (int i = layersToAddAbove.size() - 1; i >= 0; i--) {
                addLayer(layersToAddAbove.get(i), farLayerId, 1);
            }
        }

        // Called only after every layer has been added.
        arButtonController.onLayersReady();
    }

}
