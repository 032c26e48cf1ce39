package com.galvetro.sdk;
import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Map fragment for venue maps. Most setters store the value first and push it to the map, views or
 * layers only once the relevant state allows it. Otherwise they only record the value.
 */
@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {

    // SUCCESS and FAILED are terminal outcomes that a late-registered init listener is told about.
    // NOT_STARTED and ONGOING report nothing.
    private enum RouteStatus {
        NOT_STARTED, ONGOING, SUCCESS, FAILED,
    }

    private VenueLocation venueLocation;
    private DataLoadCallback dataUpdateCallback;

    private boolean dataLoaded;

    private RouteStatus navigationState;

    private boolean zoneLabelEnabled;
    private boolean toggleLocationButtonEnabled;

    private TextView titleText;
    private ImageButton locateButton;
    private View overlayView;

    private TextView primaryText;
    private TextView secondaryText;
    private TextView tertiaryText;

    public void setToggleLocationButtonEnabled(boolean enabled) {
        if (enabled == this.toggleLocationButtonEnabled) return;
        this.toggleLocationButtonEnabled = enabled;

        // Until the state is SUCCESS, only the flag changes and the button is left untouched.
        if (navigationState != RouteStatus.SUCCESS) return;

        locateButton.setVisibility(this.toggleLocationButtonEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    private int locationButtonGroupGravity;

    public void setZoneLabelEnabled(boolean enabled) {
        if (enabled == this.zoneLabelEnabled) return;
        this.zoneLabelEnabled = enabled;

        // Until the state is SUCCESS, only the flag changes and the title view is left untouched.
        if (navigationState != RouteStatus.SUCCESS) return;

        titleText.setVisibility(this.zoneLabelEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    private int zoneLabelGravity;

    public void setZoneLabelGravity(int newGravity) {
        if (zoneLabelGravity == newGravity) return;
        zoneLabelGravity = newGravity;

        // Before SUCCESS, the gravity is only stored.
        if (navigationState != RouteStatus.SUCCESS) return;

        setViewGravity(zoneLabelGravity, titleText, zoneLabelGravity);
    }

    public void setLocationButtonGroupGravity(int newGravity) {
        if (locationButtonGroupGravity == newGravity) return;
        locationButtonGroupGravity = newGravity;

        // Before SUCCESS, the gravity is only stored.
        if (navigationState != RouteStatus.SUCCESS) return;

        setViewGravity(locationButtonGroupGravity, overlayView, locationButtonGroupGravity);
    }

    private MapboxMap mapboxMap;
    private Style mapStyle;
    private String styleUrl;
    private String currentStepId;
    private com.mapbox.mapboxsdk.location.k_2 locationComponent;

    private double minZoom, maxZoom, minTilt, maxTilt, initialLatitude, initialLongitude;

    private double minimumZoomToShowText, minimumZoomToShowIcon;
    private ArViewPlugin arButtonController;

    private boolean tiltGestureEnabled, rotateGestureEnabled, zoomGestureEnabled, scrollGestureEnabled;

    private Expression labelExpression;

    private String poiTextAnchor;
    private String labelDisplayMode;
    private boolean showEmptyUnitInMap;

    private final String imageIdKey;
    private final String imageNameKey;
    private final String imageScaleKey;
    private final String imageZOrderKey;

    private final String levelKey;
    // Package-visible so other classes in this package can reach the navigation instruction source
    // by the same id.
    static final String navInstructionSourceId = "navigation-instruction-source";

    Map<String, Map<Integer, Level>> levelsByZoneAndId;
    private Map<String, Section> sectionsByZone;

    private Section currentSection;
    private Level currentLevel;

    private Expression defaultIconSizeExpression;

    private int symbolIconIgnorePlacement, symbolIconAllowOverlap;
    private Expression symbolIconSizeExpression, symbolIconOffsetExpression;

    private Expression defaultTextOffsetExpression;

    private int symbolTextIgnorePlacement, symbolTextAllowOverlap;
    private Expression symbolTextOffsetExpression;

    private Expression defaultTextSizeExpression, symbolTextSizeExpression;

    private int navigationLineBackgroundColor, navigationLineForegroundColor;
    private Expression highlightExpression, navigationLineForegroundWidthExpression;

    private Expression navigationInstructionTextSizeExpression;
    private int navigationInstructionTextColor;
    private int navigationInstructionOverlayStyle, navigationInstructionLevelNameStyle;

    double cameraTargetBearing;

    private int subViewTextColor, subViewBackgroundColor;

    private int regainFollowDuringNavigationPeriodMsec;
    private boolean allowMapClickDuringNavigation;

    boolean navigationBannerEnabled;

    /* Level Change */

    public interface OnLevelChangeListener {
        void onLevelChange(int newLevel);
    }

    public interface OnSectionInViewChangeListener {
        void onSectionInViewChange(Section newSection);
    }

    private OnLevelChangeListener levelChangeListener;
    private OnSectionInViewChangeListener sectionChangeListener;

    private OnMapInitializationDoneListener mapInitListener;
    public interface OnMapInitializationDoneListener {
        void onSuccess();
        void onFailed();
    }

    public void setOnMapInitializationDoneListener(OnMapInitializationDoneListener listener) {
        // Registering the same listener again returns here, so it is not called a second time.
        if (listener == this.mapInitListener) return;
        this.mapInitListener = listener;

        if (listener == null) return;

        // A listener set after initialization has finished is told the outcome at once. One set
        // earlier gets nothing here.
        if (navigationState == RouteStatus.SUCCESS) {
            listener.onSuccess();
        }
        else if (navigationState == RouteStatus.FAILED) {
            listener.onFailed();
        }
    }

    public void setInitialCoordinate(double latitude, double longitude) {

        // NaN must be tested explicitly because every comparison with NaN is false, so it would
        // pass the range checks. Bounds are inclusive.
        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90) {
            Log.e("CustomMapFragment", "Invalid initialLatitude");
            return;
        }

        // A bad longitude rejects the whole call, so the latitude is not stored either.
        if (Double.isNaN(longitude) || longitude < -180 || longitude > 180) {
            Log.e("CustomMapFragment", "Invalid initialLongitude");
            return;
        }

        initialLatitude = latitude;
        initialLongitude = longitude;
    }

    /**
     * Switches the map to the given level of the given zone.
     *
     * @param zoneCode    zone code of the section to show
     * @param levelNumber level number to show
     */
    @SuppressLint("MissingPermission")
    public void setLevelInMap(String zoneCode, int levelNumber) {
        // Only works once sections and a current section and level exist. Before that the call is
        // silently ignored.
        if (sectionsByZone == null || currentSection == null || currentLevel == null) return;

        Section section = sectionsByZone.get(zoneCode);
        if (section == null) return;

        Level level = levelsByZoneAndId.get(zoneCode).get(levelNumber);
        // If the zone has no level with this number but the current level does, the current level
        // is kept, even if it belongs to another zone.
        if (level == null && levelNumber == currentLevel.getLevel().intValue()) {
            level = currentLevel;
        }

        // fall back to the first zone that has a level with this number
        if (level == null) {
            // Zones are tried in the map's iteration order, and the first one with a matching
            // level number wins.
            Iterator<Map<Integer, Level>> iterator = levelsByZoneAndId.values().iterator();
            while (level == null && iterator.hasNext()) {
                level = iterator.next().get(levelNumber);
            }
        }

        if (level == null) return;

        boolean sectionChanged = !section.getZoneCode().equals(currentSection.getZoneCode());
        boolean levelChanged = !level.getCode().equals(currentLevel.getCode());
        boolean levelNumberChanged = level.getLevel() != currentLevel.getLevel();

        // State is updated before any callback so listeners see the new section and level.
        currentSection = section;
        currentLevel = level;

        if (sectionChanged || levelChanged) onViewedLevelChanged();

        // Section listener runs before the level listener when both change.
        if (sectionChanged && sectionChangeListener != null) {
            sectionChangeListener.onSectionInViewChange(currentSection);
        }

        if (levelChanged && levelChangeListener != null) {
            levelChangeListener.onLevelChange(currentLevel.getLevel());
        }

        if (levelNumberChanged) {
            VenueLocation location = venueLocation;
            // Auto-follow is turned off when the user's reported level differs from the level now
            // shown.
            if (location != null && location.level != currentLevel.getLevel().intValue()) {
                setAutoFollowState(false);
            }
            onLevelShown(currentLevel.getLevel().intValue());
            onLevelRequested(levelNumber);
            locationComponent.w0(currentLevel != null && isLocationOnLevel(currentLevel.getLevel().intValue(), location));
        }
    }

    /**
     * @param markerResourceId Resource ID of a Drawable
     */
    public void setPoiMarker(int markerResourceId, float scale) {
        // Passing a null theme loads the drawable without theme attributes.
        setPoiMarker(getResources().getDrawable(markerResourceId, null), scale);
    }

    /**
     * anchor of the text placed next to the POI icon
     *
     * @param anchor string, valid values are: bottom, bottom-left, bottom-right, center, left,
     *               right, top, top-left, top-right
     */
    public void setPoiTextAnchor(String anchor) {

        final List<String> VALID_ANCHOR =
                Arrays.asList("bottom", "bottom-left", "bottom-right", "center", "left", "right", "top", "top-left", "top-right");

        // Null and unknown anchors are rejected here, with a log entry, because contains never
        // matches them.
        if (!VALID_ANCHOR.contains(anchor)) {
            Log.e("CustomMapFragment", "The input anchor is not accepted for setPoiTextAnchor");
            return;
        }

        // This is a reference comparison. An equal but distinct string still reaches
        // updateMapLayers.
        if (anchor == poiTextAnchor) return;
        poiTextAnchor = anchor;
        updateMapLayers();
    }

    /**
     * set the text transform to the text next to the POI icon
     *
     * @param displayMode string, valid values are: none uppercase lowercase
     */
    public void setPoiTextTransform(String displayMode) {

        final List<String> VALID_MODE =
                Arrays.asList("none", "uppercase", "lowercase");

        if (!VALID_MODE.contains(displayMode)) {
            Log.e("CustomMapFragment", "The input transform is not accepted for setPoiTextTransform");
            return;
        }

        // This is a reference comparison, as with the anchor.
        if (displayMode == labelDisplayMode) return;
        labelDisplayMode = displayMode;
        updateMapLayers();
    }

    /**
     * set the min zoom level at which the text next to the POI icons become visible
     *
     * @param minimumZoom a fractional number
     */
    public void setMinimumZoomToShowText(double minimumZoom) {
        // Only NaN is rejected. Negative and infinite values are accepted, and layers refresh even
        // when the value is unchanged.
        if (Double.isNaN(minimumZoom)) {
            Log.e("CustomMapFragment", "The input is NaN");
            return;
        }
        minimumZoomToShowText = minimumZoom;
        updateMapLayers();

    }

    /**
     * set the min zoom level at which the POI icons become visible
     *
     * @param minimumZoom a fractional number
     */
    public void setMinimumZoomToShowIcon(double minimumZoom) {
        // Same rule as for text: only NaN is rejected, and layers always refresh.
        if (Double.isNaN(minimumZoom)) {
            Log.e("CustomMapFragment", "The input is NaN");
            return;
        }

        minimumZoomToShowIcon = minimumZoom;
        updateMapLayers();

    }

    /**
     * configure whether the POI label will show **empty** unit data node
     *
     * @param need showed in the map
     */
    public void setShowEmptyUnitInMap(boolean need) {
        if (showEmptyUnitInMap == need) return;
        showEmptyUnitInMap = need;
        // recreate labelExpression
        labelExpression = createLabelExpression();
        updateMapLayers();
    }

    /**
     * set Mapbox styles from a style URL
     *
     * @param url style URL
     */
    public void setMapboxStreetStyleUrl(String url) {
        // URL and style string are mutually exclusive. Setting one clears the other.
        this.styleUrl = url;
        currentStepId = null;
    }

    /**
     * set Mapbox styles from a style string
     *
     * @param styleString style JSON string
     */
    public void setMapboxStyleString(String styleString) {
        this.currentStepId = styleString;
        this.styleUrl = null;
    }

    /**
     * @param view     View that will be drawn on the map
     * @param position Location at which the view will be anchored
     */
    public void setMarkerView(View view, LatLng position) {
        setMarkerView(view, position, null);
    }

    public void setMapZoomLevel(double zoomLevel) {
        // Exact double comparison. An unchanged zoom starts no animation.
        if (getMapZoomLevel() == zoomLevel) return;

        // Clamps into the range from b0() to Z(). For example, with 15 and 20, a request of 22
        // becomes 20 and a request of 10 becomes 15.
        double atLeastMin = Math.max(mapboxMap.b0(), zoomLevel);
        double clampedZoom = Math.min(mapboxMap.Z(), atLeastMin);

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.g(clampedZoom);
        mapboxMap.t(CameraUpdateFactory.newCameraPosition(builder.b()), 500);
    }

    public void setMaxTilt(double maxTilt) {
        // Only this value is checked. Unlike setTiltRange, it is not compared with minTilt.
        String errorMessage = checkTilt(maxTilt, "maxTilt");
        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        this.maxTilt = maxTilt;
        if (mapboxMap != null) mapboxMap.v1(maxTilt);
    }

    public void setMaxZoom(double maxZoom) {
        // Only this value is checked. Unlike setZoomRange, it is not compared with minZoom.
        String errorMessage = checkZoom(maxZoom, "maxZoom");
        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        this.maxZoom = maxZoom;
        // With no map yet, only the field is set.
        if (mapboxMap != null) mapboxMap.w1(maxZoom);
    }

    /**
     * set the minimum tilt of the camera
     */
    public void setMinTilt(double minTilt) {
        String errorMessage = checkTilt(minTilt, "minTilt");
        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        this.minTilt = minTilt;
        if (mapboxMap != null) mapboxMap.x1(minTilt);
    }

    public void setMinZoom(double minZoom) {
        String errorMessage = checkZoom(minZoom, "minZoom");
        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        this.minZoom = minZoom;
        if (mapboxMap != null) mapboxMap.y1(minZoom);
    }

    public void setNavigationBannerEnabled(boolean enabled) {
        // Not short-circuited, so the banner refreshes on every call while navigating.
        navigationBannerEnabled = enabled;

        if (navigationMode != NavigationMode.None) updateNavigationBanner(true);
    }

    public void setNavigationInstructionLevelNameStyle(int style) {

        // Only 0 and 1 are accepted. Anything else is logged and ignored.
        if (!Arrays.asList(0, 1).contains(style)) {
            Log.e("CustomMapFragment", "The input number is not accepted for setNavigationInstructionLevelNameStyle");
            return;
        }

        int current = navigationInstructionLevelNameStyle;
        if (style == current) return;

        navigationInstructionLevelNameStyle = style;

        // Outside navigation the style is only stored. During navigation, instructions are rebuilt
        // before layers are refreshed so the layers show the new instructions.
        if (navigationMode != NavigationMode.None) {
            rebuildNavigationInstructions();
            updateMapLayers();
        }
    }

    public void setNavigationInstructionOverlayStyle(int style) {

        // Only 0 to 3 are accepted.
        if (!Arrays.asList(0, 1, 2, 3).contains(style)) {
            Log.e("CustomMapFragment", "The input number is not accepted for setNavigationInstructionOverlayStyle");
            return;
        }

        int current = navigationInstructionOverlayStyle;
        if (style == current) return;

        navigationInstructionOverlayStyle = style;

        if (navigationMode != NavigationMode.None) {
            rebuildNavigationInstructions();
            updateMapLayers();
        }
    }

    public void setNavigationInstructionTextColor(int color) {
        if (color == navigationInstructionTextColor) return;
        navigationInstructionTextColor = color;

        updateMapLayers();
    }

    /**
     * @param expression **null** used to reset the style to default
     */
    public void setNavigationInstructionTextSizeExpression(Expression expression) {
        // Null restores the default from resources.
        if (expression == null) {
            expression = loadExpression(R.string.cpn_navigation_instruction_text_size_expression);
        }
        navigationInstructionTextSizeExpression = expression;

        updateMapLayers();
    }

    public void setNavigationInstructionTextSizeExpressionString(String expressionString) {
        // Null or empty text means reset to the resource default. Any other text is parsed and
        // replaces the expression.
        if (TextUtils.isEmpty(expressionString)) {
            setNavigationInstructionTextSizeExpression(null);
        }
        else {
            navigationInstructionTextSizeExpression = Expression.b_2.d(expressionString);
            updateMapLayers();
        }
    }

    public void setNavigationLineBackgroundColor(int color) {
        int current = navigationLineBackgroundColor;
        if (color == current) return;
        navigationLineBackgroundColor = color;

        updateMapLayers();
    }

    /**
     * @param expression **null** used to reset the style to default
     */
    public void setNavigationLineBackgroundWidthExpression(Expression expression) {
        if (expression == null) {
            expression = loadExpression(R.string.cpn_navigation_line_background_width_expression);
        }
        // The background width is kept in highlightExpression.
        highlightExpression = expression;

        updateMapLayers();
    }

    public void setNavigationLineBackgroundWidthExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setNavigationLineBackgroundWidthExpression(null);
        }
        else {
            highlightExpression = Expression.b_2.d(expressionString);
            updateMapLayers();
        }
    }

    public void setNavigationLineForegroundColor(int color) {
        int current = navigationLineForegroundColor;
        if (color == current) return;
        navigationLineForegroundColor = color;

        updateMapLayers();
    }

    /**
     * @param expression **null** used to reset the style to default
     */
    public void setNavigationLineForegroundWidthExpression(Expression expression) {
        if (expression == null) {
            expression = loadExpression(R.string.cpn_navigation_line_foreground_width_expression);
        }
        navigationLineForegroundWidthExpression = expression;

        updateMapLayers();
    }

    public void setNavigationLineForegroundWidthExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setNavigationLineForegroundWidthExpression(null);
        }
        else {
            navigationLineForegroundWidthExpression = Expression.b_2.d(expressionString);
            updateMapLayers();
        }
    }

    public void setReachDestinationThresholdMeter(double thresholdMeter) {
        // NaN, infinite, zero and negative values are dropped silently, without a log entry. The
        // value is stored in cameraTargetBearing.
        if (Double.isNaN(thresholdMeter) || Double.isInfinite(thresholdMeter) || thresholdMeter <= 0) {
            return;
        }

        cameraTargetBearing = thresholdMeter;
    }

    public void setRealignUserHeadingWhenAutoFollow(boolean enabled) {
        if (enabled == realignUserHeadingWhenAutoFollow) return;
        realignUserHeadingWhenAutoFollow = enabled;

        // Takes effect immediately only when turning the option on while auto-follow is active.
        if (!realignUserHeadingWhenAutoFollow || !autoFollowEnabled) return;

        float userHeading = getUserHeading();
        goToPosition(null, null, null,
                Float.isNaN(userHeading) ? null : (double) userHeading, null, autoFollowAnimationDurationMsec);
    }

    public void setRegainFollowDuringNavigationPeriodMsec(int periodMsec) {

        int savePeriod = periodMsec;
        // Negative periods are clamped to 0 before the equality check. For example, -5 while the
        // period is already 0 does nothing.
        if (savePeriod < 0) savePeriod = 0;

        if (savePeriod == regainFollowDuringNavigationPeriodMsec) return;
        regainFollowDuringNavigationPeriodMsec = savePeriod;

        // Regain-follow is rescheduled only during navigation.
        if (navigationMode != NavigationMode.None) scheduleRegainFollow(false);
    }

    public void setRotateGestureEnabled(boolean enabled) {
        if (enabled == rotateGestureEnabled) return;
        rotateGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.r0().J0(rotateGestureEnabled);
    }

    public void setScrollGestureEnabled(boolean enabled) {
        if (enabled == scrollGestureEnabled) return;
        scrollGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.r0().M0(scrollGestureEnabled);
    }

    public void setShowArButton(boolean show) {
        // Without a controller the request is dropped and not remembered.
        if (arButtonController != null) arButtonController.setButtonVisible(show);
    }

    public void setSubViewBackgroundColor(int color) {
        if (subViewBackgroundColor == color) return;
        subViewBackgroundColor = color;

        updateSubViewColors();

    }

    public void setSubViewTextColor(int color) {
        if (subViewTextColor == color) return;
        subViewTextColor = color;

        updateSubViewColors();
    }

    public void setSymbolIconAllowOverlap(boolean allowOverlap) {
        // Stored as 1 or 0 rather than boolean.
        int value = allowOverlap ? 1 : 0;
        if (symbolIconAllowOverlap == value) return;
        symbolIconAllowOverlap = value;

        updateMapLayers();
    }

    public void setSymbolIconIgnorePlacement(boolean ignorePlacement) {
        int value = ignorePlacement ? 1 : 0;
        if (symbolIconIgnorePlacement == value) return;
        symbolIconIgnorePlacement = value;

        updateMapLayers();
    }

    public void setSymbolIconOffsetExpression(Expression expression) {
        // Null is ignored here and does not reset to a default, unlike the size setters. An empty
        // string in the String variant therefore changes nothing.
        if (expression == null) return;
        symbolIconOffsetExpression = expression;

        updateMapLayers();
    }

    public void setSymbolIconOffsetExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolIconOffsetExpression(null);
        }
        else {
            symbolIconOffsetExpression = Expression.b_2.d(expressionString);

            updateMapLayers();
        }

    }

    public void setSymbolIconSizeExpression(Expression expression) {
        if (expression == null) {
            // Null restores the stored default icon size.
            expression = defaultIconSizeExpression;
        }
        symbolIconSizeExpression = expression;

        updateMapLayers();
    }

    public void setSymbolIconSizeExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolIconSizeExpression(null);
        }
        else {
            symbolIconSizeExpression = Expression.b_2.d(expressionString);
            updateMapLayers();
        }
    }

    public void setSymbolTextAllowOverlap(boolean allowOverlap) {
        int value = allowOverlap ? 1 : 0;
        if (symbolTextAllowOverlap == value) return;
        symbolTextAllowOverlap = value;

        updateMapLayers();
    }

    public void setSymbolTextIgnorePlacement(boolean ignorePlacement) {
        int value = ignorePlacement ? 1 : 0;
        if (symbolTextIgnorePlacement == value) return;
        symbolTextIgnorePlacement = value;

        updateMapLayers();
    }

    public void setSymbolTextOffsetExpression(Expression expression) {
        // Null restores the stored default offset without refreshing layers.
        if (expression == null) {
            symbolTextOffsetExpression = defaultTextOffsetExpression;
        }
        else {
            symbolTextOffsetExpression = expression;
            updateMapLayers();
        }

    }

    public void setSymbolTextOffsetExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolTextOffsetExpression(null);
        }
        else {
            symbolTextOffsetExpression = Expression.b_2.d(expressionString);
            updateMapLayers();
        }
    }

    public void setSymbolTextSizeExpression(Expression expression) {
        if (expression == null) {
            // Null restores the stored default text size.
            expression = defaultTextSizeExpression;
        }
        symbolTextSizeExpression = expression;

        updateMapLayers();
    }

    public void setSymbolTextSizeExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolTextSizeExpression(null);
        }
        else {
            symbolTextSizeExpression = Expression.b_2.d(expressionString);
            updateMapLayers();
        }
    }

    public void setTiltGestureEnabled(boolean enabled) {
        if (enabled == tiltGestureEnabled) return;
        tiltGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.r0().N0(tiltGestureEnabled);
    }

    public void setTiltRange(double min, double max) {
        // Both bounds are validated before either is assigned, so a rejected call never leaves a
        // half-updated range. Equal bounds are allowed.
        String errorMessage = checkTilt(min, "minTilt");
        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        errorMessage = checkTilt(max, "maxTilt");
        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        if (min > max) {
            Log.e("CustomMapFragment", "minTilt must not be larger than maxTilt");
            return;
        }

        minTilt = min;
        maxTilt = max;

        if (mapboxMap != null) {
            // Min is applied before max, mirroring the field assignments.
            mapboxMap.x1(minTilt);
            mapboxMap.v1(maxTilt);
        }

    }

    public void setZoomGestureEnabled(boolean enabled) {
        if (enabled == zoomGestureEnabled) return;
        zoomGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.r0().Q0(zoomGestureEnabled);
    }

    public void setZoomRange(double min, double max) {
        // Both bounds are validated before either is assigned. Equal bounds are allowed.
        String errorMessage = checkZoom(min, "minZoom");
        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        errorMessage = checkZoom(max, "maxZoom");

        if (errorMessage != null) {
            Log.e("CustomMapFragment", errorMessage);
            return;
        }

        if (min > max) {
            Log.e("CustomMapFragment", "minZoom must not be larger than maxZoom");
            return;
        }

        minZoom = min;
        maxZoom = max;

        if (mapboxMap != null) {
            mapboxMap.y1(minZoom);
            mapboxMap.w1(maxZoom);
        }
    }

    // Returns false and logs when the style is null or when M() is false.
    private boolean isStyleLoaded() {

        if (this.mapStyle == null) {
            Log.e("CustomMapFragment", "mapboxStyle is null");
            return false;
        }
        else {
            if (!mapStyle.M()) {
                Log.e("CustomMapFragment", "mapboxStyle is not fully loaded");
                return false;
            }
        }

        return true;
    }

    //Navigation
    private NavigationMode navigationMode;

    // None means no navigation. Several setters only store their value in that mode and skip
    // rebuilding instructions or banners.
    private enum NavigationMode {
        None, Demonstration, FromCurLocBegin, FromCurLocContinue,
    }

    private boolean autoFollowEnabled, realignUserHeadingWhenAutoFollow;
    private int autoFollowAnimationDurationMsec;

    private final int animationDurationUnit;
}
