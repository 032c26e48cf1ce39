package com.galvetro.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.Instruction;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.b0_2;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {

    private static final String TAG = "CustomMapFragment";

    private enum RouteStatus { NOT_STARTED, ONGOING, SUCCESS, FAILED }
    private RouteStatus navigationState;
    private enum NavigationMode { None, Demonstration, FromCurLocBegin, FromCurLocContinue }
    private NavigationMode navigationMode;
    private CustomMapFragment.PoiOrLocation selectedPoi;
    private ValueAnimator animator;
    private int autoNavigationStep;
    private final int animationDurationUnit;

    private static class PointEvaluator implements TypeEvaluator<Point> {
        @Override
        public Point evaluate(float fraction, Point startValue, Point
                              endValue) {
            // This interpolates linearly in longitude and latitude. A fraction of 0.5 gives the
            // midpoint of the two coordinates.
            return Point.fromLngLat (
                    startValue.longitude() + (fraction * (endValue.longitude() - startValue.longitude())),
                    startValue.latitude() + (fraction * (endValue.latitude() - startValue.latitude())));
        }
    }

    private void applyDialogButtonColor(androidx.appcompat.app.d_2 dialog, DialogInterface dialogInterface) {
        dialog.m(-1).setTextColor(subViewTextColor);
    }

    private void onArrivalDialogClick(DialogInterface dialogInterface, int i) {
        startAutoNavigation();
    }

    int animationStepCount;

    @SuppressLint("MissingPermission")
    private void animateRouteSegment(final int routeIndex, final int pointIndex) {
        if (navigationPaths == null) {
            Log.e(TAG, "Not in navigation mode");
            return;
        }

        // This is created before the first animator starts, because onRouteAnimationUpdate reads
        // it on every frame without a null check.
        if(pathInstructionVoice == null) {
            pathInstructionVoice = new PathInstructionVoice(getContext(), navigationPaths);
            pathInstructionVoice.initTextToSpeech(status -> onTextToSpeechInit(status));
        }

        this.locationComponent.w0(false);

        // Past the last segment the walk is over. The arrival dialog's button calls
        // startAutoNavigation again.
        if (routeIndex >= navigationPaths.size()) {
            // ends here
            showTranslatableDialog(arrivalMessage, this::onArrivalDialogClick);
            return;
        }

        final NavigationPath segment = navigationPaths.get(routeIndex);
        // lnglats is a flat array of alternating longitude and latitude, so a point takes two
        // slots and pointIndex always moves in steps of 2. A step needs slots pointIndex to
        // pointIndex+3. With 6 values (3 points), steps start at 0 and 2, and pointIndex 4 moves
        // on to the next segment. A segment with fewer than two points is skipped the same way.
        if (pointIndex+2 >= segment.lnglats.length) {
            animateRouteSegment(routeIndex+1, 0);
            return;
        }

        Point point1 = Point.fromLngLat(segment.lnglats[pointIndex], segment.lnglats[pointIndex+1]);
        Point point2 = Point.fromLngLat(segment.lnglats[pointIndex+2], segment.lnglats[pointIndex+3]);

        animator = ValueAnimator.ofObject(new PointEvaluator(), point1, point2);

        // The result is treated as centimetres. The duration gives a constant speed of 700 cm per
        // second. For example, 1400 cm takes 2000 ms.
        double distanceInCms = f2.f_2.C(point1, point2, "centimeters");
        long duration = (long)(distanceInCms / 700.0  * 1000.0);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(animation -> {onRouteAnimationUpdate(segment, routeIndex, pointIndex, animation);});
        animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Each finished step adds 2, and the next step is chained only once the count
                    // reaches 3. When an instruction is spoken, the update handler resets the
                    // count to 0, so that step's end alone (2) does not chain. The walk then stops
                    // here, and routeIndex and pointIndex go to the speech listener.
                    animationStepCount+=2;
                    if(animationStepCount>=3) {
                        animateRouteSegment(routeIndex, pointIndex + 2);
                    }
                }
            });
        animator.start();
    }

    private void onRouteAnimationUpdate(NavigationPath segment, int routeIndex, int pointIndex, ValueAnimator animation) {
        Point animatedPoint = (Point) animation.getAnimatedValue();

        // Instructions are consumed strictly in list order. Only the one at autoNavigationStep is
        // tested, so a later instruction can never fire before an earlier one.
        if (autoNavigationStep < pathInstructionVoice.getInstructionList().size()) {
            Instruction instruction = pathInstructionVoice.getInstructionList().get(autoNavigationStep);
            if (segment.level == instruction.getLevel()) {
                if(segment.zone.equals(instruction.getSectionCode())) {
                    // Origin coordinates are read as longitude first, then latitude.
                    Point coord0 = Point.fromLngLat(instruction.getOriginCoordinates().get(0), instruction.getOriginCoordinates().get(1));
                    double distanceMeters = f2.f_2.C(animatedPoint, coord0, "meters");
                    // An instruction fires once the animated point is within 5 m of its origin on
                    // the same level and zone. Advancing autoNavigationStep afterwards stops the
                    // same instruction being spoken again on the next frames.
                    if(distanceMeters<=5) {
                        animationStepCount=0;
                        pathInstructionVoice.speakInstruction(autoNavigationStep, false,                         new TtsProgressListener(routeIndex, pointIndex));
                        statusText.setText(LocaleHelper.getName(getContext(), pathInstructionVoice.getInstructionList().get(autoNavigationStep).getMessage()));
                        autoNavigationStep++;
                    }
                }
            }
        }

        Feature f = Feature.fromGeometry(animatedPoint);
        f.addNumberProperty("level", segment.level);
        setGeoJsonSourceData("auto-navigation", f);

        goToPosition(new VenueLocation(animatedPoint.latitude(), animatedPoint.longitude(), segment.level, segment.zone),null, null, null, null, 0);
    }

    private boolean isSameLevel(int level, VenueLocation location) {
        if (location == null) {
            return false;
        }

        // -999999 on the location acts as a wildcard that matches any level. A null location never
        // matches.
        if(location.level == -999999) {
            return true;
        }

        return level==location.level;
    }

    public interface OnPoiClickListener {
        public void onPoiClick(Poi poi);
        public void onPoiUnclick();
    };

    // One shared empty collection is used to clear a GeoJSON source.
    private static final FeatureCollection EMPTY_COLLECTION = FeatureCollection.fromFeatures(new Feature[] {});
    private CustomSpinner levelSpinner;
    private DataApi dataApi;
    private DefaultLocationEngineController locationEngineController;
    private TextView titleText;
    private TextView floorLabelView;
    private ArButtonController arButtonController;
    private final String sourceId;
    private final String layerId;
    private final String imageId;
    private final String styleId;
    private final int layerIndex;
    private Map<String, Section> sectionsByCode;
    private Level currentLevel;
    private Section currentSection;
    private com.mapbox.mapboxsdk.maps.o_2 mapboxMap;
    private com.mapbox.mapboxsdk.location.k_2 locationComponent;
    private boolean cameraBoundaryLimitToVenueEnabled;
    private VenueCompassEngine compassEngine;
    private String mapboxStreetStyleUrl;
    private String mapboxStyleString;
    private double maxTilt;
    private double minTilt;
    private double maxZoom;
    private double minZoom;
    private double initialZoom;
    private double initialBearing;
    private double initialLongitude;
    private double initialLatitude;
    private double initialTilt;
    private boolean compassEnabled;
    private boolean tiltGestureEnabled;
    private boolean rotateGestureEnabled;
    private boolean zoomGestureEnabled;
    private boolean scrollGestureEnabled;
    private int compassGravity;
    private boolean zoneLabelEnabled;
    private ImageButton locateButton;
    private int locationButtonGroupGravity;
    private int zoneLabelGravity;
    private boolean defaultLocationEngineEnabled;
    private boolean outdoorLocationUsageEnabled;
    private boolean toggleLocationButtonEnabled;
    private VenueLocation venueLocation;
    private boolean floorSelectorEnabled;
    private int displayPoiFormat;
    private double minimumZoomToShowText;
    private String poiTextAnchor;
    private double minimumZoomToShowIcon;
    private boolean showEmptyUnitInMap;
    private boolean mapClickEnabled;
    private int symbolIconIgnorePlacement;
    private int symbolIconAllowOverlap;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolIconSizeExpression;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolIconOffsetExpression;
    private int symbolTextIgnorePlacement;
    private int symbolTextAllowOverlap;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolTextOffsetExpression;
    private com.mapbox.mapboxsdk.style.expressions.a_2 symbolTextSizeExpression;
    private int navigationLineBackgroundColor;
    private int navigationLineForegroundColor;
    private com.mapbox.mapboxsdk.style.expressions.a_2 navigationLineForegroundWidthExpression;
    private com.mapbox.mapboxsdk.style.expressions.a_2 navigationLineBackgroundWidthExpression;
    private int navigationInstructionTextColor;
    private com.mapbox.mapboxsdk.style.expressions.a_2 navigationInstructionTextSizeExpression;
    private int navigationInstructionLevelNameStyle;
    private int navigationInstructionOverlayStyle;
    private boolean autoFollowEnabled;
    private boolean realignUserHeadingWhenAutoFollow;
    private int autoFollowAnimationDurationMsec;
    private double arrivalDistance;
    private PathInstructionVoice pathInstructionVoice;
    private com.mapbox.mapboxsdk.style.expressions.a_2 labelExpression;
    private int subViewTextColor;
    private int subViewBackgroundColor;
    boolean navigationBannerEnabled;
    private TextView statusText;
    private TextView distanceText;
    private boolean arrivedDestinationEnabled;
    private int regainFollowDuringNavigationPeriodMsec;
    private int renderMapIn3D;
    private int borderMode;
    private boolean allowMapClickDuringNavigation;
    private boolean automaticallyMoveCameraToFocus;
    private List<NavigationPath> navigationPaths;
    private final com.mapbox.mapboxsdk.maps.o_2.r_2 mapListener;

    private int focusOnBlueDotAtStart;

    Translatable arrivalMessage;

    private OnPoiClickListener poiClickListener;

    // Clearing an already empty selection, or choosing a marker whose code matches the current
    // one, changes nothing and fires no callbacks.
    private void setSelectedPoi(PoiOrLocation newValue) {
        PoiOrLocation oldValue = selectedPoi;

        // Don't notify if it wasn't different
        if (oldValue==null && newValue==null) {
            return;
        }

        // Don't notify if there was no change
        if (oldValue!=null&newValue!=null) {
            String oldCode = oldValue.getCode();
            String newCode = newValue.getCode();
            // Bare locations have an empty code. Two of them are treated as different even if
            // their coordinates are equal, so the marker always moves.
            if (oldCode.isEmpty() && newCode.isEmpty()) {
                // POI doesn't have code, and we are comparing locations, so they are different
            } else if (oldCode.equals(newCode)) {
                // Same marker
                return;
            }
        }

        selectedPoi = newValue;
        if (selectedPoi == null) {
            removeMarker();
            // Unclick is sent only when the previous selection was a real POI, never for a bare
            // location.
            if (poiClickListener != null && oldValue.poi != null) {
                poiClickListener.onPoiUnclick();
            }
        } else {
            // Selecting something turns auto-follow off, so the camera is not pulled back to the
            // user while the selection is shown.
            setAutoFollowState(false);
            addMarker(selectedPoi.getLatLng(), selectedPoi.getLevel());
            if(automaticallyMoveCameraToFocus) {
                io.reactivex.android.schedulers.a_2.c().g(this::moveCameraToSelectedPoi, 50, TimeUnit.MILLISECONDS);
            }
            if (poiClickListener != null && selectedPoi.poi != null) {
                poiClickListener.onPoiClick(selectedPoi.poi);
            }
            // The view event is reported only for POIs, not for tapped locations.
            if (selectedPoi.poi != null) {
                dataApi.reportViewPoiEvent(selectedPoi.poi);
            }
        }
    }

    // This reads {"font_expression": [type, ..., stops]} and returns null on any failure, so
    // callers fall back to their default. Other top-level keys are skipped until font_expression
    // is found.
    private com.mapbox.mapboxsdk.style.expressions.a_2 parseFontSizeExpression(String expression) {
        boolean readingSuccessful = false;
        String type = "";
        List<Double> stopInputs = new ArrayList<>();
        List<Double> stopOutputs = new ArrayList<>();
        List<Double> params = new ArrayList<Double>();
        double fallbackValue = 0;

        try (JsonReader jsonReader = new JsonReader(new StringReader(expression))) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                if (jsonReader.nextName().equals("font_expression")) {
                    readingSuccessful = true;
                    break;
                }
                jsonReader.skipValue();
            }

            if (!readingSuccessful) {
                Log.d(TAG, "Font-size expression not found. Fallback to default");
                return null;
            }

            jsonReader.beginArray();
            type = jsonReader.nextString();

            String interpolationType = "";
            // For "interpolate", the second element is an array of the interpolation name and its
            // numeric parameters. For example, ["exponential", 1.5] gives params [1.5].
            if (type.equals("interpolate")) {
                jsonReader.beginArray();
                interpolationType = jsonReader.nextString();
                while (jsonReader.hasNext()) {
                    params.add(jsonReader.nextDouble());
                }
                jsonReader.endArray();
            }

            // This element is skipped whatever it holds, and a fixed input is used when the
            // expression is built.
            jsonReader.skipValue();

            // Only "step" has a fallback output before the stops.
            if (type.equals("step")) {
                fallbackValue = jsonReader.nextDouble();
            }

            // Stops are read as input/output pairs. An odd count throws when the missing output is
            // read, and the whole parse returns null.
            while (jsonReader.hasNext()) {
                stopInputs.add(jsonReader.nextDouble());
                stopOutputs.add(jsonReader.nextDouble());
            }
            jsonReader.endArray();

            com.mapbox.mapboxsdk.style.expressions.a_2.k_2[] fontSizeStops =
                    new com.mapbox.mapboxsdk.style.expressions.a_2.k_2[stopInputs.size()];
            for (int i=0; i<stopInputs.size(); i++) {
                fontSizeStops[i] =
                        com.mapbox.mapboxsdk.style.expressions.a_2.Y1(stopInputs.get(i), stopOutputs.get(i));
            }

            if (type.equals("step")) {
                return com.mapbox.mapboxsdk.style.expressions.a_2.S1(
                        com.mapbox.mapboxsdk.style.expressions.a_2.w2(),
                        fallbackValue,
                        fontSizeStops
                );
            }

            if (type.equals("interpolate")) {
                com.mapbox.mapboxsdk.style.expressions.a_2.h_2 interpolator;

                if (interpolationType.equals("linear")) {
                    interpolator = com.mapbox.mapboxsdk.style.expressions.a_2.H0();
                } else if (interpolationType.equals("exponential") && params.size() == 1) {
                    interpolator = com.mapbox.mapboxsdk.style.expressions.a_2.R(params.get(0));
                } else if (interpolationType.equals("cubic-bezier") && params.size() == 4) {
                    interpolator = com.mapbox.mapboxsdk.style.expressions.a_2.D(params.get(0), params.get(1), params.get(2), params.get(3));
                } else {
                    Log.d(TAG, String.format(
                            "Unsupported font-size expression type: interpolationType=%s params.length=%d. Fallback to default",
                            interpolationType, params.size()));
                    return null;
                }

                return com.mapbox.mapboxsdk.style.expressions.a_2.y0(
                        interpolator,
                        com.mapbox.mapboxsdk.style.expressions.a_2.w2(),
                        fontSizeStops
                );
            }

            Log.e(TAG, String.format("Unsupported font-size expression type: %s. Fallback to default", type));
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error reading font-size expression from server. Fallback to default");
            e.printStackTrace();
            return null;
        }
    }

    private float readFloatResource(Resources resources, int id) {
        TypedValue tv = new TypedValue();
        // Resource references are resolved so that an alias to a float resource still yields the
        // float.
        resources.getValue(id, tv, true);
        return tv.getFloat();
    }

    // This returns an error message for an out-of-range tilt, or null if the value is valid.
    private String validateTilt(double tilt, String name) {
        // NaN is tested explicitly because every comparison with NaN is false and would otherwise
        // let it pass. The range is 0 to 60 inclusive.
        if(Double.isNaN(tilt)||tilt<0||tilt>60) {
            final float minTiltDefault =  0.0f;
            final float maxTiltDefault = 60.0f;
            return String.format("%s must be between %.1f and %.1f", name, minTiltDefault, maxTiltDefault);
        } else {
            return null;
        }
    }

    // This does nothing unless navigationState is SUCCESS.
    private void applyColorTheme() {

        if(navigationState!=RouteStatus.SUCCESS) {
            return;
        }

        titleText.setTextColor(subViewTextColor);
        titleText.setBackgroundColor(subViewBackgroundColor);
        // With auto-follow on, the locate button swaps its icon and background colours to show the
        // active state.
        if(autoFollowEnabled) {
            locateButton.getDrawable().setTint(subViewBackgroundColor);
            locateButton.getBackground().setTint(subViewTextColor);
        } else {
            locateButton.getDrawable().setTint(subViewTextColor);
            locateButton.getBackground().setTint(subViewBackgroundColor);
        }
        levelSpinner.getBackground().setTint(subViewBackgroundColor);
        levelSpinner.getPopupBackground().setTint(subViewBackgroundColor);

        if(arButtonController!=null) {
            arButtonController.setTextColor(subViewTextColor);
            arButtonController.setBackgroundColor(subViewBackgroundColor);
        }
    }

    private com.mapbox.mapboxsdk.style.expressions.a_2 expressionFromResource(int resId) {
        // Fragment.getResources throws when the fragment is not attached, so null is returned in
        // that case.
        if(getActivity()==null) {
            return null;
        }
        return com.mapbox.mapboxsdk.style.expressions.a_2.b_2.d(getResources().getString(resId));
    }

    private void addDestinationMarker(Object destinationPOI, NodeInPath destinationNodeInPath) {
        LatLng destinationLatLng = null;
        // -1000000 marks the level as unknown when neither the POI nor the node supplies one.
        int destinationLevelNumber = -1000000;
        if (destinationPOI != null) {
            // Only Poi and VenueLocation are understood. Any other object falls through to the
            // path node.
            if (destinationPOI instanceof Poi) {
                Poi poi = (Poi)destinationPOI;
                destinationLatLng = poi.getLatLng();
                destinationLevelNumber = poi.getLevel();
            } else if (destinationPOI instanceof VenueLocation) {
                VenueLocation venueLocation = (VenueLocation)destinationPOI;
                destinationLatLng = new LatLng(venueLocation.latitude, venueLocation.longitude);
                destinationLevelNumber = venueLocation.level;
            }
        }
        if (destinationLatLng == null && destinationNodeInPath != null) {
            destinationLatLng = new LatLng(destinationNodeInPath.realmGet$latitude(), destinationNodeInPath.realmGet$longitude());
            // The node section is split on "|" and its second field is the level. For example,
            // "A|2" gives level 2. A missing or non-numeric field leaves the level unknown.
            String[] sectionSplit = (destinationNodeInPath.realmGet$section() != null) ? destinationNodeInPath.realmGet$section().split("\\|") : null;
            if (sectionSplit != null && sectionSplit.length >= 2) {
                try {
                    destinationLevelNumber = Integer.parseInt(sectionSplit[1]);
                } catch (Exception e) {
                    // Cannot determine level of the marker
                    Log.d(TAG, "addNavDestinationMarker: Cannot parse level number");
                }
            }
        }
        if (destinationLatLng == null) {
            return;
        }
        // Type 2 is the destination marker, kept apart from the type 1 selection marker.
        addMarkerOfType(destinationLatLng, destinationLevelNumber, 2);
    }

    private void recenterOnVenue(boolean forceFollow, boolean withHeadingAlignment) {
        if (venueLocation == null) {
            return;
        }
        // If following is forced while it is off, enabling follow does the move instead of a
        // one-off camera jump.
        if (forceFollow && !autoFollowEnabled) {
            setAutoFollowState(true);
        } else {
            Double userHeading = Double.valueOf(getUserHeading());
            // The heading is applied only when alignment is requested and the heading is a number.
            // Otherwise null leaves the bearing unchanged.
            goToPosition(venueLocation, null, null,
                    (withHeadingAlignment&!userHeading.isNaN()) ? userHeading: null, null, autoFollowAnimationDurationMsec);
        }
    }

    private void onMapDataChanged(Map map) {
        // The three permission callbacks drive the controller through steps 0, 1 and 2 in that
        // order.
        if (locationEngineController != null) {
            locationEngineController.requestPermissionStep(0, false);
        }
    }

    private void onPermissionResult(androidx.activity.result.a_2 activityResult) {
        if (locationEngineController != null) {
            locationEngineController.requestPermissionStep(1, false);
        }
    }

    private void onLocationPermissionChanged(Boolean hasPermission) {
        if (locationEngineController != null) {
            locationEngineController.requestPermissionStep(2, false);
        }
    }

    private b0_2 mapStyle;

    private void onStyleLoaded(b0_2 style) {
        // The style is stored before the activation options are built, because those options take
        // it.
        mapStyle = style;
        com.mapbox.mapboxsdk.location.p_2 options = com.mapbox.mapboxsdk.location.p_2
                .t(getActivity())
                .i(true)
                .x(false)
                .u();

            com.mapbox.mapboxsdk.location.l_2 activationOptions = com.mapbox.mapboxsdk.location.l_2
                .a(getContext(), mapStyle)
                .b(options)
                .c(null)
                .a();
        locationComponent = mapboxMap.W();
        locationComponent.B(activationOptions);
        locationComponent.t0(compassEngine);
        locationComponent.A0(4);
        locationComponent.x0(null);
        initLocationTracking();
    }

    private void onLevelSelected(View view) {
        Object tag = view.getTag();
        Level level = null;
        if (tag!=null && tag instanceof Level) {
            level = (Level)tag;
        }
        // The map switches only when a different level code is picked. Re-picking the current
        // level, or a view without a Level tag, just closes the popup.
        if (level != null && currentLevel != null && !level.getCode().equals(currentLevel.getCode())) {
            setLevelInMap(level.getZoneCode(), level.getLevel());
        }
        levelSpinner.onDetachedFromWindow(); //This hides the popup when spinner item is clicked
    }

    public void addMarker(LatLng tappedPoint, int level) {
        addMarkerOfType(tappedPoint, level, 1);
    }

    public void addMarkerToLocation(VenueLocation location) {
        if (location == null) {
            return;
        }
        setSelectedPoi(new PoiOrLocation(location));
    }

    public void setAllowMapClickDuringNavigation(boolean allowMapClickDuringNavigation) {
        this.allowMapClickDuringNavigation=allowMapClickDuringNavigation;
    }

    public boolean getAllowMapClickDuringNavigation() {
        return allowMapClickDuringNavigation;
    }

    public boolean getAutoFollowState() {
        return autoFollowEnabled;
    }

    public int getAutoFollowAnimationDurationMsec() {
        return autoFollowAnimationDurationMsec;
    }

    public Poi getClickedPoi() {
        return (this.selectedPoi == null)? null : this.selectedPoi.poi;
    }

    public int getCompassGravity() {
        return compassGravity;
    }

    public LatLng getCurrentCameraPosition() {
        LatLng centerCoordinates = mapboxMap.S().target;
        return centerCoordinates;
    }

    public int getDisplayPoiFormat() {
        return displayPoiFormat;
    }

    public boolean getEnhancedSmoothPolygonEdgeEnabled() {
        return (borderMode==1);
    }

    public boolean getFocusOnBlueDotAtStart() {
        return focusOnBlueDotAtStart==1;
    }

    public double getInitialBearing() {
        return initialBearing;
    }

    public double getInitialLatitude() {
        return initialLatitude;
    }

    public double getInitialLongitude() {
        return initialLongitude;
    }

    public double getInitialTilt() {
        return initialTilt;
    }

    public double getInitialZoom() {
        return initialZoom;
    }

    public Integer getLevelInView() {
        return currentLevel==null ? null : currentLevel.getLevel();
    }

    public int getLocationButtonGroupGravity() {
        return locationButtonGroupGravity;
    }

    public boolean getMapClickEnabled() {
        return mapClickEnabled;
    }

    public double getMapZoomLevel() {
        return mapboxMap.S().zoom;
    }

    public String getMapboxStreetStyleUrl() {
        return mapboxStreetStyleUrl;
    }

    public String getMapboxStyleString() {
        return mapboxStyleString;
    }

    public double getMaxTilt() {
        return maxTilt;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public double getMinTilt() {
        return minTilt;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMinimumZoomToShowIcon() {
        return minimumZoomToShowIcon;
    }

    public double getMinimumZoomToShowText() {
        return minimumZoomToShowText;
    }

    public int getNavigationInstructionLevelNameStyle() {
        return navigationInstructionLevelNameStyle;
    }

    public int getNavigationInstructionOverlayStyle() {
        // -1 in the stored value maps to style 1.
        return navigationInstructionOverlayStyle==-1 ? 1
                : navigationInstructionOverlayStyle;
    }

    public int getNavigationInstructionTextColor() {
        return navigationInstructionTextColor;
    }

    public com.mapbox.mapboxsdk.style.expressions.a_2 getNavigationInstructionTextSizeExpression() {
        return navigationInstructionTextSizeExpression;
    }

    public int getNavigationLineBackgroundColor() {
        return navigationLineBackgroundColor;
    }

    public com.mapbox.mapboxsdk.style.expressions.a_2 getNavigationLineBackgroundWidthExpression() {
        return navigationLineBackgroundWidthExpression;
    }

    public int getNavigationLineForegroundColor() {
        return navigationLineForegroundColor;
    }

    public com.mapbox.mapboxsdk.style.expressions.a_2 getNavigationLineForegroundWidthExpression() {
        return navigationLineForegroundWidthExpression;
    }

    public String getPoiTextAnchor() {
        return poiTextAnchor;
    }

    public String getPoiTextTransform() {
        return poiTextAnchor;
    }

    public int getRegainFollowDuringNavigationPeriodMsec() {
        return regainFollowDuringNavigationPeriodMsec;
    }

    public boolean getRenderMapIn3D() {
        return (renderMapIn3D == 1);
    }

    public Section getSectionInView() {
        return currentSection;
    }

    public int getSubViewBackgroundColor() {
        return subViewBackgroundColor;
    }

    public int getSubViewTextColor() {
        return subViewTextColor;
    }

    public boolean getSymbolIconAllowOverlap() {
        return symbolIconAllowOverlap==1 ? true : false;
    }

    public boolean getSymbolIconIgnorePlacement() {
        return symbolIconIgnorePlacement==1 ? true : false;
    }

    public com.mapbox.mapboxsdk.style.expressions.a_2 getSymbolIconOffsetExpression() {
        return symbolIconOffsetExpression;
    }

    public com.mapbox.mapboxsdk.style.expressions.a_2 getSymbolIconSizeExpression() {
        return symbolIconSizeExpression;
    }

    public boolean getSymbolTextAllowOverlap() {
        return symbolTextAllowOverlap==1 ? true : false;
    }

    public boolean getSymbolTextIgnorePlacement() {
        return symbolTextIgnorePlacement==1 ? true : false;
    }

    public com.mapbox.mapboxsdk.style.expressions.a_2 getSymbolTextOffsetExpression() {
        return symbolTextOffsetExpression;
    }

    public com.mapbox.mapboxsdk.style.expressions.a_2 getSymbolTextSizeExpression() {
        return symbolTextSizeExpression;
    }

    public int getZoneLabelGravity() {
        return zoneLabelGravity;
    }

    public boolean isArrivedDestinationEnabled() {
        return arrivedDestinationEnabled;
    }

    public boolean isCameraBoundaryLimitToVenueEnabled() {
        return cameraBoundaryLimitToVenueEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public boolean isDefaultLocationEngineEnabled() {
        return defaultLocationEngineEnabled;
    }

    public boolean isFloorSelectorEnabled() {
        return floorSelectorEnabled;
    }

    public boolean isNavigationBannerEnabled() {
        return navigationBannerEnabled;
    }

    public boolean isNavigationOngoing() {
        // Any mode other than None, including demonstration, counts as ongoing navigation.
        return (navigationMode!=NavigationMode.None);
    }

    public boolean isOutdoorLocationUsageEnabled() {
        return outdoorLocationUsageEnabled;
    }

    public boolean isRealignUserHeadingWhenAutoFollow() {
        return realignUserHeadingWhenAutoFollow;
    }

    public boolean isRotateGestureEnabled() {
        return rotateGestureEnabled;
    }

    public boolean isScrollGestureEnabled() {
        return scrollGestureEnabled;
    }

    public boolean isShowEmptyUnitInMap() {
        return showEmptyUnitInMap;
    }

    public boolean isTiltGestureEnabled() {
        return tiltGestureEnabled;
    }

    public boolean isToggleLocationButtonEnabled() {
        return toggleLocationButtonEnabled;
    }

    public boolean isZoneLabelEnabled() {
        return zoneLabelEnabled;
    }

    public boolean isZoomGestureEnabled() {
        return zoomGestureEnabled;
    }

    public void removeCurrentPoiMarker() {
        setSelectedPoi((PoiOrLocation)null);
    }

    public void removeHighlight() {
        setGeoJsonSourceData("highlight-source", EMPTY_COLLECTION);
    }

    public void removeMarker() {
        removeMarkerOfType(1, true);
    }

}
