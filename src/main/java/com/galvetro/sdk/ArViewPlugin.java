/*
 * Adds an augmented-reality navigation panel to a CustomMapFragment and, when a boolean resource
 * allows it, draws the AR fragment's alarm data on the map. initViews finds the views and starts
 * an ARCore availability check, retried while the answer is transient, whose result shows or hides
 * the open button. A click opens an ArNavigationFragment in a child container by moving a
 * guideline, then forwards locations, colors and configuration to it until stopAr removes it. The
 * parameter listener turns each alarm collection into point, instruction and bearing-line features
 * in one GeoJSON source that three layers share, and filterAlarmLevel splits those features
 * between the layers by level and type.
 */
package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import androidx.annotation.RequiresApi;

import com.galvetro.sdk.data.model.VenueLocation;
import com.google.ar.core.ArCoreApk;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.N)
class ArViewPlugin extends FragmentPlugin {

    private static final String TAG = "ArViewPlgn";
    /**
     * One source feeds all three layers; the "type" property of each feature decides which layer
     * shows it.
     */
    private static final String ALARM_SOURCE_ID = "ar-alarm-visualization-source";
    private static final String BEARING_LAYER_ID = "ar-alarm-bearing-layer";
    private static final String INSTRUCTION_LAYER_ID = "ar-alarm-instruction-layer";
    private static final String POSITION_LAYER_ID = "ar-alarm-position-layer";

    // -1 means not checked yet, 1 means supported, 0 means not supported.
    private int arSupportState = -1;
    /**
     * checkArSupport returns early while this is false, so initViews sets it before starting the
     * check.
     */
    private boolean hostVisible = false;

    /**
     * Cached with backgroundTint so the setters can skip unchanged colors; both are 0 until
     * initViews.
     */
    private int textColor;
    private int backgroundTint;
    private Button openArButton;
    /**
     * Moved to the divider dimension when AR opens and back to 0 when it closes.
     */
    private Guideline divideGuideline;

    /**
     * Set after the fragment opens and cleared in stopAr; it blocks a second open and picks which
     * reach threshold applies.
     */
    private boolean arActive = false;
    /**
     * Null whenever AR is closed; updateLocation, applyColors and applyConfiguration check it
     * before forwarding.
     */
    private ArNavigationFragment arFragment = null;
    private TextView instructionView;
    private TextView destinationView;

    /**
     * Starts as the default configuration, is replaced by applyConfiguration and is handed to each
     * new AR fragment.
     */
    private ArNavigationConfiguration arConfiguration = new ArNavigationConfiguration();

    /**
     * Read once here; every map method in this class returns at once when it is false.
     */
    private boolean visualizeOnMap;

    ArViewPlugin(CustomMapFragment fragment, View view) {
        super(fragment, view);

        visualizeOnMap = fragment.getResources().getBoolean(R.bool.cpn_ar_visualize_param_on_map);
    }

    @Override
    void addMapLayers() {
        // The layers must be added after the source they name, so the empty source goes in first.
        if (!visualizeOnMap) return;
        fragment.addSource(new GeoJsonSource(ALARM_SOURCE_ID, FeatureCollection.fromFeatures(new Feature[0])));

        LineLayer bearingLayer = new LineLayer(BEARING_LAYER_ID, ALARM_SOURCE_ID);
        fragment.addLayer(bearingLayer, "navigation-instruction-layer", -1);
        // Bearing lines with isBearingFrom true, the incoming direction, are blue and outgoing
        // ones red.
        bearingLayer.withProperties(
                PropertyFactory.lineColor(
                        Expression.switchCase(
                                Expression.eq(Expression.get("isBearingFrom"), Expression.literal(true)),
                                Expression.color(Color.BLUE),
                                Expression.color(Color.RED)
                        )
                ),
                PropertyFactory.lineWidth(5f)
        );

        CircleLayer pointLayer = new CircleLayer(POSITION_LAYER_ID, ALARM_SOURCE_ID);
        fragment.addLayer(pointLayer, "navigation-instruction-layer", -1);
        // Points and labels turn blue only for the instruction that onNearestAlarmIndexChange
        // flags with isNearest.
        pointLayer.withProperties(
                PropertyFactory.circleColor(
                        Expression.switchCase(
                                Expression.toBool(Expression.get("isNearest")),
                                Expression.color(Color.BLUE),
                                Expression.color(Color.RED)
                        )
                ),
                PropertyFactory.circleRadius(10f)
        );

        SymbolLayer instructionLayer = new SymbolLayer(INSTRUCTION_LAYER_ID, ALARM_SOURCE_ID);
        fragment.addLayer(instructionLayer, "navigation-instruction-layer", -1);
        instructionLayer.withProperties(
                PropertyFactory.textField(
                        Expression.get("instruction")
                ),
                PropertyFactory.textColor(
                        Expression.switchCase(
                                Expression.toBool(Expression.get("isNearest")),
                                Expression.color(Color.BLUE),
                                Expression.color(Color.RED)
                        )
                ),
                PropertyFactory.textSize(10f)
        );
    }

    @Override
    void filterAlarmLevel(Integer level) {
        if (!visualizeOnMap) return;

        // Shared by all three filters, so only features whose "level" equals the given level are
        // shown.
        Expression byLevel = Expression.eq(
                Expression.get("level"),
                Expression.literal(level)
        );

        fragment.setLayerFilter(
                BEARING_LAYER_ID,
                Expression.all(
                    byLevel,
                    Expression.eq(Expression.get("type"), Expression.literal("bearing"))
                )
        );

        fragment.setLayerFilter(
                POSITION_LAYER_ID,
                Expression.all(
                        byLevel,
                        Expression.neq(Expression.get("type"), Expression.literal("bearing"))
                )
        );

        // Points and labels both take the non-bearing features, which are the "alarm" features the
        // listener creates.
        fragment.setLayerFilter(
                INSTRUCTION_LAYER_ID,
                Expression.all(
                        byLevel,
                        Expression.neq(Expression.get("type"), Expression.literal("bearing"))
                )
        );
    }

    /**
     * Receives alarm data from the AR fragment; the list below is kept between callbacks so a
     * nearest-alarm change can re-flag the same features and send them again.
     */
    private final ArNavigationFragment.ParameterListener parameterListener =
            new ArNavigationFragment.ParameterListener() {

        private ArrayList<Feature> features = new ArrayList<>();

        @Override
        public void onNewArlarmCollection(List<ArNavigationFragment.LevelSegment> results) {

            if (!visualizeOnMap) return;
            // Cleared so a new collection replaces the old one instead of adding to it.
            features.clear();

            // The pair (collectionIndex, alarmIndex) tags all three features of one instruction;
            // the second instruction of the first segment gets (0, 1).
            int collectionIndex = 0;
            for (ArNavigationFragment.LevelSegment result : results) {
                int alarmIndex = 0;
                for (ArNavigationFragment.Instruction instruction : result.instructions) {
                    Feature feature = Feature.fromGeometry(instruction.point);
                    feature.addStringProperty("type", "alarm");
                    feature.addNumberProperty("level", instruction.level);
                    feature.addStringProperty("instruction", instruction.type.name());
                    feature.addNumberProperty("collectionIndex", collectionIndex);
                    feature.addNumberProperty("alarmIndex", alarmIndex);
                    features.add(feature);

                    // The incoming line starts 1.5 m back along the reversed bearing and ends at
                    // the point; a previousBearing of 90 starts it 1.5 m toward 270 degrees, so it
                    // runs eastward into the point.
                    Feature previousBearing = Feature.fromGeometry(LineString.fromLngLats(Arrays.asList(
                            offsetPoint(instruction.point, 1.5, instruction.previousBearing + 180),
                            instruction.point
                    )));
                    previousBearing.addStringProperty("type", "bearing");
                    previousBearing.addNumberProperty("level", instruction.level);
                    previousBearing.addBooleanProperty("isBearingFrom", true);
                    previousBearing.addNumberProperty("collectionIndex", collectionIndex);
                    previousBearing.addNumberProperty("alarmIndex", alarmIndex);
                    features.add(previousBearing);

                    // The outgoing line runs 2 m from the point along nextBearing.
                    Feature nextBearing = Feature.fromGeometry(LineString.fromLngLats(Arrays.asList(
                            instruction.point,
                            offsetPoint(instruction.point, 2, instruction.nextBearing)
                    )));
                    nextBearing.addStringProperty("type", "bearing");
                    nextBearing.addNumberProperty("level", instruction.level);
                    nextBearing.addBooleanProperty("isBearingFrom", false);
                    nextBearing.addNumberProperty("collectionIndex", collectionIndex);
                    nextBearing.addNumberProperty("alarmIndex", alarmIndex);
                    features.add(nextBearing);
                    alarmIndex++;
                }
                collectionIndex++;
            }

            fragment.setGeoJsonSourceData(
                    ALARM_SOURCE_ID,
                    FeatureCollection.fromFeatures(features)
            );
        }

        @Override
        public void onNearestAlarmIndexChange(int collectionIndex, int alarmIndex) {
            if (!visualizeOnMap) return;

            // Every feature, bearing lines included, gets the flag, true only for the three
            // features of the matching pair; features from a newer collection have no flag until
            // this runs again.
            for (Feature feature : features) {
                int c = feature.getNumberProperty("collectionIndex").intValue();
                int p = feature.getNumberProperty("alarmIndex").intValue();
                if (c == collectionIndex && p == alarmIndex) {
                    feature.addBooleanProperty("isNearest", true);
                } else {
                    feature.addBooleanProperty("isNearest", false);
                }
            }

            fragment.setGeoJsonSourceData(
                    ALARM_SOURCE_ID,
                    FeatureCollection.fromFeatures(features)
            );
        }
    };

    // Rhumb-line destination point from origin, given a distance in meters and a bearing in degrees.
    private Point offsetPoint(Point origin, double distanceMeters, double bearing) {
        // Used to turn the distance into an angle; 2 m gives about 3.14e-7 radians.
        final double EARTH_RADIUS = 6371009;
        double angularDist = distanceMeters / EARTH_RADIUS;
        double λ1 = Math.toRadians(origin.longitude());
        double φ1 = Math.toRadians(origin.latitude());
        double θ = Math.toRadians(bearing);

        // Latitude changes by the north-south share of the angular distance.
        double φ2 = φ1 + angularDist * Math.cos(θ);
        // A result past a pole is reflected back, so 1.6 radians becomes pi minus 1.6, about 1.54.
        if (Math.abs(φ2) > Math.PI / 2) {
            double β = Math.signum(φ2) * Math.PI;
            φ2 = β - φ2;
        }
        // cos of the start latitude serves as the scale factor for east-west moves, where the
        // projected latitude difference is about zero and dividing by it would blow up.
        double assignedCos = Math.cos(φ1);
        double dΨ = Math.log(
                Math.tan(φ2 / 2 + Math.PI / 4)
                        / Math.tan(φ1 / 2 + Math.PI / 4)
        );
        // Otherwise the factor is the ratio of the true latitude change to the Mercator-projected
        // one from the log term.
        if (Math.abs(dΨ) > 1e-11) {
            assignedCos = angularDist * Math.cos(θ) / dΨ;
        }
        double dλ = angularDist * Math.sin(θ) / assignedCos;

        // Normalizes to -180 up to 180; 190 becomes (190 + 540) % 360 - 180 = -170.
        double lng2 = (Math.toDegrees(λ1 + dλ) + 540) % 360 - 180;

        return Point.fromLngLat(lng2, Math.toDegrees(φ2));
    }

    /**
     * Returns without work when the color is unchanged, otherwise pushes it to the button and any
     * open AR fragment.
     */
    @Override
    void setTextColor(int color) {
        if (color == textColor) {
            return;
        }
        textColor = color;
        applyColors();
    }

    @Override
    void setBackgroundTint(int color) {
        if (color == backgroundTint) {
            return;
        }
        backgroundTint = color;
        applyColors();
    }

    /**
     * Must run before setupButtonListener, setButtonVisible and updateDestinationLabel, which use
     * the views found here. A support state known from an earlier check is applied at once;
     * otherwise the check starts at attempt 0.
     */
    @Override
    void initViews(int textColor, int tintColor) {
        this.textColor = textColor;
        this.backgroundTint = tintColor;
        openArButton = view.findViewById(R.id.btnOpenAr);
        openArButton.setVisibility(View.GONE);
        hostVisible = true;
        if (arSupportState == 1) {
            openArButton.setVisibility(View.VISIBLE);
        } else if (arSupportState == 0) {
            openArButton.setVisibility(View.GONE);
        } else {
            // openArButton is already assigned above, which the check needs to show or hide it.
            checkArSupport(0);
        }
        this.divideGuideline = view.findViewById(R.id.guidelineDivideArAndMap);
        this.instructionView = view.findViewById(R.id.txtNavigationToBottomBand);
        this.destinationView = view.findViewById(R.id.txtNavigationTxtDestinationNameBottomBand);
        this.instructionView.setVisibility(View.GONE);
        this.destinationView.setVisibility(View.GONE);
        openArButton.getBackground().setTint(tintColor);
        openArButton.setTextColor(textColor);
    }

    /**
     * Moves the guideline to make room, creates the AR fragment with the current destination,
     * options and colors, and commits it into the AR container. The configuration is set before
     * the commit, the last known location is passed if there is one, and the close request is
     * routed to stopAr.
     */
    @SuppressLint("NewApi")
    private void openArFragment() {
        ConstraintLayout cl = (ConstraintLayout) fragment.getView();
        ConstraintSet set = new ConstraintSet();
        set.clone(cl);
        int dividerPosition = fragment.getResources().getDimensionPixelSize(R.dimen.cpn_ar_divider_constraint_end);
        set.setGuidelineBegin(R.id.guidelineDivideArAndMap, dividerPosition);
        set.applyTo(cl);
        arFragment = new ArNavigationFragment(
                fragment.navigationDestination,
                fragment.navigationOptions,
                textColor,
                backgroundTint
        );
        arFragment.setConfiguration(arConfiguration);
        fragment.getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.framelayout_ar, arFragment, FRAGMENT_TAG)
                .commit();

        VenueLocation loc = fragment.getCurrentLocation();
        if (loc != null) {
            arFragment.updateCurrentLocation(loc);
        }
        arFragment.setOnRequestClosingListener(this::onCloseRequested);
        arFragment.setParameterListener(parameterListener);
    }

    /**
     * Does nothing when no fragment is open; otherwise removes it and collapses the guideline back
     * to 0.
     */
    private void closeArFragment() {
        if (arFragment == null) return;
        fragment.getChildFragmentManager().beginTransaction().remove(arFragment).commit();
        divideGuideline.setGuidelineBegin(0);
        arFragment = null;
    }

    @Override
    void updateLocation(VenueLocation location) {
        // Locations that arrive while AR is closed are dropped; openArFragment supplies the
        // current one when it opens.
        if (arFragment == null) return;
        arFragment.updateCurrentLocation(location);
    }

    @Override
    void setHostVisible(boolean visible) {
        // Only stores the flag; a pending retry ends at its next attempt when this is false, and
        // setting it true again does not restart the check.
        hostVisible = visible;
    }

    @SuppressLint("NewApi")
    private void applyColors() {
        // The button is null before initViews.
        if (openArButton != null) {
            openArButton.setTextColor(textColor);
            openArButton.getBackground().setTint(backgroundTint);
        }
        if (arFragment != null) {
            arFragment.setTextColor(textColor);
            arFragment.setTintColor(backgroundTint);
        }
    }

    @Override
    boolean isWithinReachDistance(double distanceMeters) {
        if (arActive) {
            // While AR is shown, the value is compared with the AR configuration's reach threshold
            // in metres. Otherwise it is compared with the fragment's reach threshold.
            return distanceMeters <= arConfiguration.reachDestinationThresholdMeter;
        } else {
            // The comparison is inclusive, so a distance equal to the threshold counts as reached.
            return distanceMeters <= fragment.reachDestinationThresholdMeter;
        }
    }

    @Override
    void setButtonVisible(boolean visible) {
        // Ignores the AR support state and needs initViews to have run.
        openArButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    void updateDestinationLabel() {
        Context context = fragment.getContext();
        Resources res = LocaleHelper.getResources(context);
        // The instruction view shows only the fixed localized destination label.
        instructionView.setText(res.getText(R.string.cpn_navigation_destination_label));
        String destName = LocaleHelper.getName(context, fragment.destinationName);
        String description = LocaleHelper.getName(context, fragment.destinationDescription);
        double remainingDistance = fragment.distanceToDestination;
        // The label stays empty when there is no destination name. For example, a remaining
        // distance of 12.4 gives "Hall - Gate 3 (12m)", and NaN leaves out the bracket.
        String labelText = "";
        if (!TextUtils.isEmpty(destName)) {
            labelText += destName;
            if (!TextUtils.isEmpty(description)) {
                labelText += " - " + description;
            }
            if (!Double.isNaN(remainingDistance)) {
                // Math.round returns a long, which %d formats; 12.5 becomes 13.
                labelText += String.format(" (%dm)", Math.round(remainingDistance));
            }
        }

        destinationView.setText(labelText);
    }

    @Override
    void setupButtonListener() {
        Log.d(TAG, String.format("%s. arEnabled=%s", "setupAfterLoadMapboxAndData", true));

        openArButton.setOnClickListener(this::onOpenArClicked);
    }

    /**
     * Opens AR only when support is confirmed, a navigation from the current location exists and
     * is ongoing, and AR is not already open. The button becomes INVISIBLE rather than GONE, so it
     * keeps its space in the layout.
     */
    private void onOpenArClicked(View v) {
        if (arSupportState != 1) return;
        if (fragment.getOngoingNavigationFromCurrentLocationInfo() == null) {
            return;
        }
        if (!fragment.isNavigationOngoing()) {
            return;
        }
        if (arActive) {
            return;
        }

        fragment.navigationTopBand.setVisibility(View.GONE);
        instructionView.setVisibility(View.VISIBLE);
        destinationView.setVisibility(View.VISIBLE);
        openArButton.setVisibility(View.INVISIBLE);

        openArFragment();
        arActive = true;
    }

    private void retryArCheck(final int attempt) {
        checkArSupport(attempt + 1);
    }

    /**
     * Asks ARCore whether AR is available; a transient answer is retried every 200 ms through
     * retryArCheck. The check gives up at attempt 20, about 4 s of retries, leaving the state at
     * -1 so the next initViews starts again from 0.
     */
    private void checkArSupport(final int attempt) {
        Log.d(TAG, String.format("%s. CntAttempt=%d", "checkArSupportedAndEnable", attempt));
        if (!hostVisible) {
            return;
        }
        if (attempt == 20) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            arSupportState = 0;
            openArButton.setVisibility(View.GONE);
        } else {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(fragment.getContext());
            if (availability.isTransient()) {
                new Handler().postDelayed(() -> retryArCheck(attempt), 200);
                return;
            }
            if (availability.isSupported()) {
                arSupportState = 1;
                openArButton.setVisibility(View.VISIBLE);
            } else {
                arSupportState = 0;
                openArButton.setVisibility(View.GONE);
            }
        }
        Log.d(TAG, String.format("%s. isArSupported=%d", "checkArSupportedAndEnable", arSupportState));
    }

    @Override
    void stopAr() {
        if (arSupportState != 1) return;
        if (arActive) {
            // The top band comes back only when navigation is still ongoing and its banner is
            // enabled.
            if (fragment.isNavigationOngoing() && fragment.navigationBannerEnabled) {
                fragment.navigationTopBand.setVisibility(View.VISIBLE);
                instructionView.setVisibility(View.GONE);
                destinationView.setVisibility(View.GONE);
            }
            openArButton.setVisibility(View.VISIBLE);
            closeArFragment();

            // Empties the source so alarm markers from the closed session vanish from the map.
            if (visualizeOnMap)
            fragment.setGeoJsonSourceData(
                    ALARM_SOURCE_ID,
                    FeatureCollection.fromFeatures(new Feature[0])
            );

            arActive = false;
        }
    }

    private void onCloseRequested() {
        // A close request from the AR fragment takes the same path as an external stop.
        stopAr();
    }

    @Override
    void applyConfiguration(Map<String, Object> config) {
        // A null map keeps the previous configuration.
        if (config == null) {
            Log.d(TAG, String.format("%s. Input is null, thus skip", "setConfigurationFromMapObject"));
            return;
        }
        arConfiguration = ArNavigationConfiguration.createFromMapObject(config);
        // Later opens and isWithinReachDistance also use the new configuration.
        if (arFragment != null) {
            arFragment.setConfiguration(arConfiguration);
        }
    }
}
