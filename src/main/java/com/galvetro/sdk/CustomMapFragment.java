/*
 * Shows an indoor venue on a Mapbox MapView. It loads venue data through DataApi, groups sections,
 * polygons and sorted levels by zone, adds its own GeoJSON sources and layers to the style, and
 * filters them to the level in view. Initialization finishes only when the style has loaded and
 * the data callback has reported for the latest request id, whichever comes last. Locations come
 * from a permission-gated default engine or from injectLocation, and they drive the blue dot,
 * auto-follow, the camera bounds and rerouting. Navigation requests are queued under a lock,
 * resolved and routed on a computation thread, then applied on the main thread, where route lines,
 * the animated line, instruction labels, the banner and callbacks are updated.
 */
package com.galvetro.sdk;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvetro.sdk.data.db.realm.Bounding;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.Instruction;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfJoins;
import com.mapbox.turf.TurfMeasurement;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.Timed;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing an indoor venue map on Mapbox, with its levels, POIs and navigation routes.
 */
@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {
    // Argument keys for the Bundle passed to the constructor. The camera zoom limits are read
    // through these constants and several other keys by their literal strings. Precedence differs
    // by key: for zoom and tilt limits a value set by a setter wins over the argument, while the
    // reach threshold, POI format and anchor arguments override whatever onCreate had.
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
    // Chooses the level name used in instruction labels built by buildRouteFeatures: 0 appends the
    // target level's long name, 1 its short name. setNavigationInstructionLevelNameStyle accepts
    // only these two values.
    public static final int NAVIGATION_INSTRUCTION_LEVEL_LONG_NAME = 0;
    public static final int NAVIGATION_INSTRUCTION_LEVEL_SHORT_NAME = 1;
    // Overlay styles for the instruction layer, applied in applyLevelFilters. 0 shows nothing. 1
    // and 2 show the label text; with 1, buildRouteFeatures picks up or down wording by comparing
    // level numbers, and with 2 it uses the go-to wording. 3 shows an icon instead of text.
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_NEXT_STEP_BUTTON = 3;
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_NONE = 0;
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_TEXT_GOTO = 2;
    public static final int NAVIGATION_INSTRUCTION_OVERLAY_TEXT_UPDOWN = 1;
    // Name of the navigation option that keeps a navigation from the current location running when
    // routing fails. The code itself reads the parsed flag from DataApi.MapOptions, not this
    // string.
    public static final String NAV_OPTION_KEEP_NAVIGATION_FROM_CURRENT_LOCATION_WHEN_ERROR = "keepNavigationFromCurrentLocationWhenError";

    // Label formats used by buildLabelExpression for occupant POIs: 1 shows the area_name, 2 the
    // localized name, 3 the name and the area_name on two lines. setDisplayPoiFormat rejects other
    // values, but a value from the arguments is stored as is and then falls back to the name.
    public static final int POI_DISPLAY_ID_AND_NAME = 3;
    public static final int POI_DISPLAY_ID_ONLY = 1;
    public static final int POI_DISPLAY_NAME_ONLY = 2;
    // One empty collection shared by every source reset and by the route data built for null
    // paths. Nothing in this class adds features to it.
    private static final FeatureCollection EMPTY_COLLECTION = FeatureCollection.fromFeatures(new Feature[]{});
    // Dash pattern of the animated route line, in multiples of the line width as Mapbox
    // line-dasharray defines it.
    private static final Float[] LINE_DASH_ARRAY = new Float[]{0.2f, 3.0f};
    // Feature categories drawn by the walkway layers instead of the full layer. applyLevelFilters
    // splits non-level features on this list and on below_path.
    private static final String[] outdoorTypes = new String[]{"walkway", "walkway.outdoor", "footbridge", "opentobelow", "lobby", "elevator.lobby", "playground", "parking", "garden", "outdoor.terrace", "square"};

    // Layer and source ids shared by setupMapLayers, applyLevelFilters, the click handler and
    // reload. The 2D and 3D variants of a layer share one id, so a style can hold only one of
    // them.
    private static final String FULL_LAYER_ID = "full-layer";
    private static final String HIGHLIGHT_SOURCE = "highlight-source";
    private static final String CUSTOMER_MARKERS_SOURCE = "customer-markers-source";
    private static final String ORIGIN_SOURCE = "origin-geojson-source";

    private static final String PROPERTY_LEVEL = "level";

    static final String AUTO_NAV_LAYER_ID = "auto-navigation-layer";

    static final String LEVEL_FULL_LAYER_ID = "full-layer-border";
    private static final String AUTO_NAV_LAYER_NAME = "auto-navigation-layer";
    private static final String MARKER_IMAGE_ID = "marker-image";
    private static final String TAG = "CustomMapFragment";
    private static final String SOURCE_AUTO_NAVIGATION = "auto-navigation";

    // None when idle. Demonstration is a route between two given endpoints. FromCurLocBegin holds
    // after the first route from the user's position is applied, and FromCurLocContinue after a
    // reroute result is applied. Public setters that redraw navigation only test for None.
    private enum NavigationMode {
        None,
        Demonstration, // 挙動デモ
        FromCurLocBegin, // 現在地からのナビゲーションを開始
        FromCurLocContinue,
    }

    // Feeds the level spinner from fragment state rather than from the ArrayAdapter's own list.
    // The items are the levels of currentSection's zone, already sorted highest first by
    // buildZoneData, and notifyDataSetChanged in refreshTitle makes the spinner read them again.
    private class LevelAdapter extends ArrayAdapter<Level> {
        public LevelAdapter(@NonNull Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // Zero until both a section is chosen and the levels are grouped, so the spinner stays
            // empty before initialization.
            if (currentSection != null && levelsByZone != null)
                return levelsByZone.get(currentSection.getZoneCode()).size();
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when the spinner passes one back; only the text, colour, tag and
            // listener are bound again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_item, null);
            }

            TextView labelText = convertView.findViewById(android.R.id.text1);
            labelText.setTextColor(subViewTextColor);

            // A position outside the zone's list gives an empty label and a null tag.
            Level level = null;
            if (currentSection != null && levelsByZone != null) {
                List<Level> levels = levelsByZone.get(currentSection.getZoneCode());
                if (position < levels.size())
                    level = levels.get(position);
            }

            labelText.setText(level == null ? ""
                : LocaleHelper.getName(getContext(), level.getShortName()));

            // The tag carries the Level to onLevelSelected, because row clicks are handled here
            // rather than through spinner selection. A null tag makes the click do nothing except
            // close the popup.
            convertView.setTag(level);
            convertView.setOnClickListener(levelClickListener);
            return convertView;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_selected_item, parent, false);
            }

            TextView labelText = convertView.findViewById(android.R.id.text1);
            labelText.setTextColor(subViewTextColor);
            labelText.setText(currentLevel == null ? "" : LocaleHelper.getName(getContext(), currentLevel.getShortName()));
            return convertView;
        }
    }

    public interface OnAutoFollowStateChangeListener {
        void onAutoFollowChange(boolean following);
    }

    public interface OnLevelChangeListener {
        void onLevelChange(int level);
    }

    public interface OnLocationUpdatedListener {
        void onLocationUpdated(VenueLocation position);
    }

    // Returning true keeps the fragment from selecting the tapped POI when no navigation is
    // active. During navigation the return value is only handed back to Mapbox by the click
    // handler.
    public interface OnMapClickListener {
        boolean onMapClick(VenueLocation location, Poi poi);
    }

    // Called when loading ends. setOnMapInitializationDoneListener also calls it at once when
    // loading had already ended.
    public interface OnMapInitializationDoneListener {
        void onFailed();

        void onSuccess();
    }

    // onStart and onFailed are delivered on the main thread. onStart comes after the route is
    // drawn and the camera moved, onFailed on any resolution or routing error. onEnd comes from
    // stopNavigation.
    public interface NavigationDemonstrationCallback {
        void onStart(Object start, Object destination);

        void onFailed();

        void onEnd();
    }

    // onProgress receives the remaining distance as computed by distanceBetween together with two
    // flags. performLocationUpdate's path passes false and true; a reroute result passes true and
    // the last on-route test.
    public interface NavigationCallback {

        void onStart(Object destination);

        void onProgress(double distance, boolean begun, boolean arrived);

        void onArrive();

        void onFailed();

        void onEnd();
    }

    // onPoiClick fires for each newly selected POI. onPoiUnclick fires only when a selected POI,
    // not a plain location, is cleared.
    public interface OnPoiClickListener {
        void onPoiClick(Poi poi);

        void onPoiUnclick();
    }

    public interface OnSectionInViewChangeListener {
        void onSectionInViewChange(Section section);
    }

    // Used as loadState, the progress of loading the map. NOT_STARTED holds before a load and
    // after the view is destroyed, ONGOING while waiting for both style and data, SUCCESS once
    // finishInitialization set it, and FAILED when the data load failed while ongoing.
    private enum RouteStatus {
        NOT_STARTED,
        ONGOING,
        SUCCESS,
        FAILED,
    }

    // A Waiting session is run and then removed by finishSession. A Discarded session's result is
    // dropped when it arrives, and the newest queued session, if any, is started in its place.
    private enum PendingStatus {
        Waiting,
        Discarded,
    }

    // Translatable texts for the banner, built by toDisplayInfo from whatever kind of endpoint was
    // given. Any field may stay null.
    private static class DisplayInfo {
        Translatable name;
        Translatable address;
        Translatable description;
    }

    // Load listener tied to one request id. Results are posted to the main thread and ignored
    // unless the id still equals currentRequestId, so a load started before a reload or a view
    // recreation cannot finish or fail the newer one.
    private class DataLoadCallback implements DataApi.DataUpdateCallback {
        final int generation;

        DataLoadCallback(int generation) {
            this.generation = generation;
        }

        @Override
        public void onProgress(int i) { }

        @Override
        public void onFailed() {
            AndroidSchedulers.mainThread().scheduleDirect(this::onFailedUpdate);
        }

        private void onFailedUpdate() {
            if(generation != currentRequestId) {
                return;
            }

            markFailed();
        }

        @Override
        public void onFinished() {
            AndroidSchedulers.mainThread().scheduleDirect(this::markLoaded);
        }

        private void markLoaded() {
            if(generation != currentRequestId) {
                return;
            }

            // Data alone does not finish initialization. finishIfReady also waits for the map
            // style, so whichever of the two arrives last runs finishInitialization.
            dataLoaded = true;
            finishIfReady();
        }
    }

    // One navigation request as queued by enqueueNavigation. status is written under
    // navigationLock and read by finishSession when the background task posts its result.
    private static class NavigationSession {
        NavigationMode mode;
        DataApi.MapOptions options;
        PendingStatus status = PendingStatus.Waiting;
        Object origin = null;
        Object destination = null;
    }

    /**
     * What the ongoing navigation is about. origin is set only for a demonstration,
     * latestUserLocation only for a navigation from the current location.
     */
    public static class NavigationInfo {
        public Object origin;
        public Object destination;
        public VenueLocation latestUserLocation;
        public List<NavigationPath> navigationPaths;
        public double distanceToDestination;
    }

    // Selection target. Each constructor fills one field and nulls the other. The selection marker
    // and camera use its position, and setSelectedPoi compares selections through getCode.
    private static class PoiOrLocation {
        final Poi poi;
        final VenueLocation venueLocation;

        PoiOrLocation(Poi poi) {
            this.poi = poi;
            this.venueLocation = null;

        }

        PoiOrLocation(VenueLocation venueLocation) {
            this.venueLocation = venueLocation;
            this.poi = null;
        }

        LatLng getLatLng() {
            if (poi != null)
                return poi.getLatLng();
            if (venueLocation != null)
                return venueLocation.getLatLng();
            return null;
        }

        Integer getLevel() {
            if (poi != null)
                return poi.getLevel();
            if (venueLocation != null)
                return venueLocation.level;
            return -100000;
        }

        /**
         * Locations and POIs without a code both give an empty string. setSelectedPoi treats two
         * empty codes as different, so selecting a location again still moves the marker.
         */
        String getCode() {
            if (poi != null) {
                String code = poi.getCode();
                return code == null ? "" : code;
            }
            return "";
        }

        /**
         * For a POI this is the POI's own venue location; for a plain location it is that
         * location.
         */
        VenueLocation getVenueLocation() {
            if (poi != null)
                return poi.getVenueLocation();
            return venueLocation;
        }
    }

    // Linear interpolation of longitude and latitude for ValueAnimator. For example, fraction 0.25
    // from (10, 20) to (14, 28) gives (11, 22).
    private static class PointEvaluator implements TypeEvaluator<Point> {

        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            double lng = startValue.longitude() + fraction * (endValue.longitude() - startValue.longitude());
            double lat = startValue.latitude() + fraction * (endValue.latitude() - startValue.latitude());
            return Point.fromLngLat(lng, lat);
        }
    }

    // Drives the default location engine through a fixed chain: location permission, then
    // Bluetooth enabled (only when the engine uses BLE beacons), then Bluetooth scan permission,
    // then engine start. Each check first asks the system. The result launcher runs the same step
    // again with requesting off, which either moves on or shows an attention dialog. Locations are
    // passed on only after the engine reports successful initialization.
    private class DefaultLocationEngineController {
        final String logPrefix = "defaultLocEng_";

        /**
         * Idle lasts until initialize. InitEngine holds while the permission chain runs,
         * Initialized after initEngine registered the callback, BluetoothChecked once the engine
         * reported success. Destroyed is terminal: every later step returns early.
         */
        final int stateIdle = 0;
        final int stateInitEngine = 1;
        final int stateInitialized = 2;
        final int stateBluetoothChecked = 3;
        final int stateDestroyed = 4;

        private int state = stateIdle;

        private LocationEngine locationEngine;

        private AlertDialog attentionDialog = null;

        /**
         * Registers again the engine callback that pause removed, but only once the chain has
         * reached initEngine. In earlier states, initEngine registers it itself.
         */
        void resume() {
            Log.d(TAG, logPrefix + "resume");
            if (state == stateInitialized || state == stateBluetoothChecked) {
                if (locationEngine != null)
                    locationEngine.addEngineStatusCallback(engineCallback);
            }
        }

        /**
         * Returns true only when fine location is granted. With requestPermissions true it
         * launches the system request and returns false. The result handler runs step 0 again with
         * false, which either proceeds or shows the attention dialog; in that case the chain stays
         * in InitEngine.
         */
        private boolean checkAndRequestLocationPermission(boolean requestPermissions) {
            Activity activity = getActivityOrNull("checkAndRequestLocationPermissions");
            if (activity == null)
                return false;

            boolean hasLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasLocationPermission) {
                return true;
            }

            if (requestPermissions) {
                locationPermissionsLauncher.launch(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,

                });
            } else {
                dismissDialog();

                Resources res = LocaleHelper.getResources(activity);
                attentionDialog = new AlertDialog.Builder(activity)
                        .setTitle(res.getString(R.string.cpn_dialog_title_attention))
                        .setMessage("Indoor location is not available because location permission is not granted")
                        .setPositiveButton(res.getString(R.string.cpn_dialog_button_cancel), null)
                        .create();

                attentionDialog.show();
            }
            return false;
        }

        private void proceedToBluetoothEnableCheck() {
            requestPermissionStep(1, true);
        }

        private void proceedToBluetoothScanCheck() {
            requestPermissionStep(2, true);
        }

        private void proceedToInitEngine() {
            requestPermissionStep(3, true);
        }

        /**
         * Idempotent. Unregisters from the engine and closes any attention dialog. The controller
         * is not reused afterwards; callers create a new one.
         */
        void destroy() {
            if (state == stateDestroyed) {
                return;
            }
            state = stateDestroyed;

            String methodName = "destroy";
            Log.d(TAG, String.format("%s%s", logPrefix, methodName));

            if (locationEngine != null)
                locationEngine.removeEngineStatusCallback(engineCallback);
            locationEngine = null;

            dismissDialog();
        }

        /**
         * Starts the chain only from Idle and only once SDK configuration exists. A controller
         * whose engine failed to initialize returns to Idle, so calling this again restarts from
         * step 0.
         */
        void initialize() {
            if (state != stateIdle) {
                return;
            }
            if (SDK.getCurrentConfig() == null) {
                String methodName = "initialize";
                Log.d(TAG, String.format("%s%s. SDK not initialized, thus skip", logPrefix, methodName));
                return;
            }

            locationEngine = SDK.getInstance().getLocationEngine();
            Log.d(TAG, String.format("%sinitialize", logPrefix));

            state = stateInitEngine;
            requestPermissionStep(0, true);
        }

        void pause() {
            Log.d(TAG, logPrefix + "pause");
            if (locationEngine != null)
                locationEngine.removeEngineStatusCallback(engineCallback);
        }

        /**
         * Step 0 checks location permission, 1 Bluetooth enabled, 2 Bluetooth scan permission, and
         * 3 starts the engine. Any step is ignored unless the state is InitEngine, so permission
         * results that arrive after destroy or after engine start are dropped. A failing check
         * breaks out without scheduling the next step.
         */
        private void requestPermissionStep(int step, boolean requestPermissions) {
            if (state != stateInitEngine) {
                String methodName = "requestPermission";
                Log.d(TAG, String.format("%s%s. Wrong state, thus skip. State=%d", logPrefix, methodName, state));
                return;
            }
            String methodName = "requestPermission";
            Log.d(TAG, String.format("%s%s. Step=%d. RequestIfMissing=%s", logPrefix, methodName, step, requestPermissions));

            switch (step) {
                case 0:
                    if (!checkAndRequestLocationPermission(requestPermissions))
                        break;

                    // The next step is scheduled 100 ms later on the main thread rather than
                    // called directly.
                    AndroidSchedulers.mainThread().scheduleDirect(this::proceedToBluetoothEnableCheck, 100, TimeUnit.MILLISECONDS);

                    break;
                case 1:
                    // Without BLE beacon support the Bluetooth-enabled check is skipped, but the
                    // scan-permission step still runs.
                    if (locationEngine.isBleBeaconSupportEnabled()) {
                        if (!checkAndEnableBluetooth(requestPermissions)) {
                            break;
                        }
                    }

                    AndroidSchedulers.mainThread().scheduleDirect(this::proceedToBluetoothScanCheck, 100, TimeUnit.MILLISECONDS);
                    break;
                case 2:
                    if (!checkAndRequestBluetoothScanPermission(requestPermissions)) {
                        break;
                    }

                    AndroidSchedulers.mainThread().scheduleDirect(this::proceedToInitEngine, 100, TimeUnit.MILLISECONDS);
                    break;
                case 3:
                    initEngine();
                    break;
            }
        }

        /**
         * Same pattern as the location check. When the permission is still missing after the
         * request, dismissing the attention dialog continues the chain at step 3, so the engine
         * still starts.
         */
        private boolean checkAndRequestBluetoothScanPermission(boolean requestIfMissing) {
            Activity activity = getActivityOrNull("checkAndRequestBluetoothScanPermission");
            if (activity == null)
                return false;

            // BLUETOOTH_SCAN is a runtime permission only from Android 12 (API 31), so earlier
            // versions pass this step.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true;
            }

            boolean hasBluetoothScanPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasBluetoothScanPermission) {
                return true;
            }

            if (requestIfMissing) {
                // Request permission
                bluetoothScanPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
            } else {
                dismissDialog();

                Resources res = LocaleHelper.getResources(activity);
                attentionDialog = new AlertDialog.Builder(activity)
                        .setTitle(res.getString(R.string.cpn_dialog_title_attention))
                        .setMessage("The location engine uses Bluetooth beacons to enhancing positioning accuracy. Please consider granting Nearby Device Access permission to allow app to scan Bluetooth beacons")
                        .setPositiveButton(res.getString(R.string.cpn_dialog_button_cancel), null)
                        .setOnDismissListener(this::onBleScanDialogDismissed)
                        .create();

                attentionDialog.show();
            }
            return false;
        }

        /**
         * Moves to Initialized and registers for engine status only while the fragment is resumed;
         * otherwise the resume call from onResume registers it. The initialization result and
         * locations then arrive through engineCallback.
         */
        private void initEngine() {
            if (state != stateInitEngine) {
                String methodName = "initEngine";
                Log.d(TAG, String.format("%s%s. Invalid previous state, thus skip. PrevState=%d", logPrefix, methodName, state));
                return;
            }
            state = stateInitialized;

            String methodName = "initEngine";
            Log.d(TAG, String.format("%s%s", logPrefix, methodName));

            if (CustomMapFragment.this.isResumed()) {
                locationEngine.addEngineStatusCallback(engineCallback);
            }
        }

        /**
         * When Bluetooth is still off after the enable request, dismissing the attention dialog
         * moves on to step 2.
         */
        private boolean checkAndEnableBluetooth(boolean requestIfMissing) {
            Activity activity = getActivityOrNull("checkAndEnableBluetooth");
            if (activity == null)
                return false;

            if (BluetoothHelper.isBluetoothEnabled(activity)) {
                return true;
            }

            if (requestIfMissing) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                enableBluetoothLauncher.launch(enableBtIntent);
            } else {
                dismissDialog();

                Resources res = LocaleHelper.getResources(activity);
                attentionDialog = new AlertDialog.Builder(activity)
                        .setTitle(res.getString(R.string.cpn_dialog_title_attention))
                        .setMessage("Bluetooth is off. Therefore, the accuracy of indoor positioning can be reduced. Please consider turning on Bluetooth to increase the accuracy")
                        .setPositiveButton(res.getString(R.string.cpn_dialog_button_cancel), null)
                        .setOnDismissListener(this::onBluetoothEnableDialogDismissed)
                        .create();

                attentionDialog.show();
            }
            return false;
        }

        private void onBleScanDialogDismissed(DialogInterface dialog) {
            requestPermissionStep(3, true);
        }

        private void onBluetoothEnableDialogDismissed(DialogInterface dialog) {
            requestPermissionStep(2, true);
        }

        /**
         * Both engine events are posted to the main thread before they read or change the
         * controller state or the map.
         */
        private final LocationEngine.EngineCallback engineCallback = new LocationEngine.EngineCallback() {
            @Override
            public void onInitializationDone(boolean success) {
                AndroidSchedulers.mainThread().scheduleDirect(() -> handleInitEngineDone(success));
            }

            @Override
            public void onLocationUpdated(VenueLocation position) {
                AndroidSchedulers.mainThread().scheduleDirect(() -> handleLocationUpdated(position));
            }

            private void handleInitEngineDone(boolean success) {
                String methodName = "initEngineDone";
                Log.d(TAG, String.format("%s%s. Success=%s", logPrefix, methodName, success));
                if (state != stateInitialized) {
                    Log.d(TAG, String.format("%s%s. Invalid previous state, thus skip. PrevState=%d", logPrefix, methodName, state));
                    return;
                }

                // On failure the callback is unregistered and the state returns to Idle, which
                // lets initialize run the whole chain again.
                if (success) {
                    state = stateBluetoothChecked;
                } else {
                    locationEngine.removeEngineStatusCallback(engineCallback);
                    state = stateIdle;
                }
            }

            // Locations that arrive before a successful engine initialization are dropped.
            private void handleLocationUpdated(VenueLocation position) {
                String methodName = "locationUpdated";
                if (state != stateBluetoothChecked) {
                    Log.d(TAG, String.format("%s%s. Invalid previous state, thus skip. PrevState=%d", logPrefix, methodName, state));
                    return;
                }

                performLocationUpdate(position);
            }
        };

        /**
         * At most one attention dialog is kept; each new one first dismisses the previous.
         */
        private void dismissDialog() {
            if (attentionDialog != null) {
                attentionDialog.dismiss();
                attentionDialog = null;
            }
        }

        /**
         * Permission and dialog steps need a host activity. Without one the step reports failure
         * and the chain stops there.
         */
        private Activity getActivityOrNull(String methodName) {
            FragmentActivity activity = CustomMapFragment.this.getActivity();
            if (activity == null) {
                Log.d(TAG, String.format("%s%s. Activity is null", logPrefix, methodName));
                return null;
            }
            return activity;
        }
    }

    // Property names written into custom and internal marker features. The marker layers' icon
    // expressions and the remove methods read them back.
    private final String imageIdKey = "image_id";
    private final String imageNameKey = "image_name";
    private final String imageScaleKey = "image_scale";
    private final String imageZOrderKey = "image_z_order";

    private MapView mapView;
    ViewGroup navigationTopBand;
    private ImageButton locateButton;
    private ViewGroup navigationBottomBand;
    private TextView zoneText;
    private TextView instructionsText;
    private View locateAndLevelButtons;
    private TextView originNameText;
    private TextView originAddressText;
    private TextView destinationAddressText;
    private TextView distanceToDestinationText;
    private DefaultLocationEngineController locationEngineController;

    // Set when a load starts. It stays null if the SDK had no configuration when the view was
    // created, and that keeps finishIfReady from finishing.
    private DataApi dataApi;
    private DataLoadCallback dataUpdateCallback;

    // Generation counter for loads. Each new load increments it, and DataLoadCallback and
    // loadIcons compare against it to drop results of earlier loads. It starts at 1, so the first
    // load from onCreateView uses 2.
    private int currentRequestId = 1;
    // Set by the data callback. finishIfReady needs it together with a loaded style.
    private boolean dataLoaded = false;

    // Configuration given to setConfigurationFromMapObject. Only its ar_navigation entry is read
    // here.
    private Map<String, Object> configMap = null;
    // Per-zone lookups rebuilt by buildZoneData: sections and their polygons by zone code, each
    // zone's levels sorted highest first, and the same levels keyed by level number.
    private Map<String, Section> sectionsByZone = new HashMap<>();
    private Map<String, Polygon> polygonsByZone = new HashMap<>();
    private Map<String, List<Level>> levelsByZone = new HashMap<>();
    Map<String, Map<Integer, Level>> levelsByZoneAndId = new HashMap<>();
    private boolean cameraBoundaryLimitToVenueEnabled = true;

    // cameraBounds is the venue rectangle while the boundary limit is on. appliedBounds is the
    // value last handed to Mapbox, compared by reference so the same value is not sent twice.
    private LatLngBounds cameraBounds = null;
    private LatLngBounds appliedBounds = null;

    private MapboxMap mapboxMap = null;
    private Style mapStyle = null;
    // Ids of everything this fragment added to the style, so that reload removes exactly those
    // before a new load.
    private final List<String> addedLayerIds = new ArrayList<>();
    private final List<String> addedSourceIds = new ArrayList<>();
    private MarkerViewManager markerViewManager = null;
    private MarkerView markerView = null;
    // Names of the category and POI icons added by onImagesLoaded; reload removes them from the
    // style.
    private List<String> iconImageIds = new ArrayList<>();
    // Shared progress of the map load. Most setters and handlers act on the map only when it is
    // SUCCESS.
    private RouteStatus loadState = RouteStatus.NOT_STARTED;
    // Section and level in view. Both are null until applyInitialCameraPosition picks them.
    // setLevelInMap, updateNearestSection and goToPosition change them.
    private Section currentSection = null;
    private Level currentLevel = null;
    private LevelAdapter levelAdapter = null;

    private boolean defaultLocationEngineEnabled = true;
    private boolean outdoorLocationUsageEnabled = false;
    // True until the first location update after view creation or reload that passes the SUCCESS
    // gate. That update enables the blue dot and, if configured, turns auto-follow on.
    private boolean cameraPending = true;
    // Latest accepted user location. performLocationUpdate writes it on the main thread, and the
    // background navigation task reads it.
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
    // Tri-state ints: -1 means not configured, 0 false, 1 true. Where onCreate reads a resource
    // for the value, -1 is replaced there. borderMode stays -1 unless set, and only 1 adds border
    // layers.
    private int renderMapIn3D = -1;
    private int borderMode = -1;
    private String styleUrl = null;
    private String styleJson = null;
    // NaN means unset. Zoom and tilt limits and initial camera values are filled from arguments or
    // resources the first time initialization reads them, and they stay set for later loads.
    private double minZoom = Double.NaN;
    private double maxZoom = Double.NaN;
    private double minTilt = Double.NaN;
    private double maxTilt = Double.NaN;
    private double initialZoom = Double.NaN;
    private double initialTilt = Double.NaN;
    private double initialBearing = Double.NaN;
    private double initialLatitude = Double.NaN;
    private double initialLongitude = Double.NaN;
    // Zoom from which POI text and icons become opaque. With 0 they show at every zoom.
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
    // The drawable reaches the style only through loadMarkerImages during initialization. The
    // scale is written into each new marker feature and into the highlight and auto-navigation
    // layers when they are built.
    private Drawable markerDrawable = null;
    private float markerScale = 1.0f;
    private int displayPoiFormat = POI_DISPLAY_NAME_ONLY;
    private String poiTextAnchor = "top";
    private String poiTextTransform = "none";
    private boolean showEmptyUnitInMap = false;
    private int symbolIconIgnorePlacement = -1;
    private int symbolIconAllowOverlap = -1;
    private Expression symbolIconSizeExpression = null;
    private Expression symbolIconOffsetExpression = null;
    private int symbolTextIgnorePlacement = -1;
    private int symbolTextAllowOverlap = -1;
    private Expression symbolTextOffsetExpression = null;
    private Expression symbolTextSizeExpression = null;
    // Navigation line colours. -1 counts as unset and is replaced by resource colours in
    // onCreateView.
    private int navigationLineBackgroundColor = -1;
    private int navigationLineForegroundColor = -1;
    private Expression navigationLineBackgroundWidthExpression = null;
    private Expression navigationLineForegroundWidthExpression = null;
    private Expression navigationInstructionTextSizeExpression = null;
    private int navigationInstructionTextColor = Color.RED;
    // -1 until onCreate picks a default from resources. getNavigationInstructionOverlayStyle
    // reports it as 1 while it is unset.
    private int navigationInstructionOverlayStyle = -1;
    private int navigationInstructionLevelNameStyle = NAVIGATION_INSTRUCTION_LEVEL_LONG_NAME;
    private String nextStepImageName = null;
    private Expression labelExpression;
    private boolean autoFollowEnabled = false;
    private boolean realignUserHeadingWhenAutoFollow = false;
    private int autoFollowAnimationDurationMsec = 500;
    // Both default to Color.WHITE, whose int value is -1, so onCreateView treats them as unset and
    // loads the resource colours.
    private int subViewTextColor = Color.WHITE;
    private int subViewBackgroundColor = Color.WHITE;
    boolean navigationBannerEnabled = true;
    private boolean arrivedDestinationEnabled = true;
    // Period of the timer that turns auto-follow back on during navigation from the current
    // location. 0 stops that timer.
    private int regainFollowDuringNavigationPeriodMsec = 7000;
    private boolean allowMapClickDuringNavigation = false;
    private boolean mapClickEnabled = true;
    private boolean automaticallyMoveCameraToFocus = true;
    // Guards pendingTasks and the status of sessions across the threads that enqueue, finish and
    // discard requests.
    private final Object navigationLock = new Object();
    // Holds at most one session, because enqueueNavigation removes and discards the last entry
    // before adding. That entry is either being computed, or waiting for a discarded computation
    // to finish, which then starts it.
    private final LinkedList<NavigationSession> pendingTasks = new LinkedList<>();
    private NavigationMode navigationMode = NavigationMode.None;
    private Object navigationOrigin = null;
    private Translatable originName = null;
    private Translatable originAddress = null;
    // Destination reported to callbacks. For a route, it is the data object returned with the
    // resolved destination node.
    Object navigationDestination = null;
    Translatable destinationName = null;
    Translatable destinationDescription = null;
    private Translatable destinationAddress = null;
    // Resolved destination node of a navigation from the current location. Every reroute targets
    // it.
    private NodeInPath currentNode = null;
    // Position of that node, used for the remaining-distance check on each location update.
    private VenueLocation destinationLocation = null;
    DataApi.MapOptions navigationOptions = null;
    // Start location of the last applied route result. The next reroute is measured against it.
    private VenueLocation lastRoutedLocation = null;
    private boolean isRouteRecalculated = false;
    // Remaining distance shown in the banner. NaN blanks the text.
    double distanceToDestination = Double.NaN;
    private List<NavigationPath> navigationPaths = null;
    // Route lines for the current paths, shared through AtomicReference with the animated-line
    // timer. onCreateView creates both holders anew, so they are null before the first view.
    private AtomicReference<VenueData> routeFeatures = null;
    private AtomicReference<LinkedList<PolygonPoints>> animatedLines = null;
    // Timer subscriptions. Each is disposed before it is replaced, so at most one of each runs.
    private Disposable animatedLineSubscription = null;
    private Disposable regainFollowTimer = null;
    private PoiOrLocation selectedPoi = null;
    // Feature collections kept in memory and pushed whole to their sources on each change.
    // Internal markers use id 1 for the selection and 2 for the destination; custom markers get
    // increasing ids.
    private FeatureCollection markersCollection = FeatureCollection.fromFeatures(new ArrayList<>());
    private List<String> customImageIds = new ArrayList<>();
    private FeatureCollection customMarkers = FeatureCollection.fromFeatures(new ArrayList<>());
    private int lastCustomMarkerId = 1;
    // Index of the next instruction to speak during the auto-navigation walk.
    private int autoNavigationStep = 0;
    // Counter checked at the end of each walk step; animateRouteSegment shows how it gates the
    // next step.
    int animationStepCount = 0;

    private TextView destinationNameText;
    private ValueAnimator animator;
    private Expression defaultIconOffsetExpression;
    private float screenDensity;
    private CompassEngine compassEngine;
    // NaN until onCreate fills them from resources. Their setters accept only finite positive
    // values.
    double reachDestinationThresholdMeter = Double.NaN;
    private double renavigateDistanceMeter = Double.NaN;
    private ArViewPlugin arViewPlugin;
    private Expression defaultTextOffsetExpression;
    private Expression defaultIconSizeExpression;
    private Expression nextStepImageSizeExpression;
    private CustomSpinner levelSpinner;
    private Button endNavigationButton;
    private TextView fromLabel;
    private TextView toLabel;
    private LocationComponent locationComponent;
    private Expression defaultTextSizeExpression;
    private PathInstructionVoice pathInstructionVoice;
    private LatLngBounds displayBounds;
    // Result of the last on-route test in updateFromCurrentLocation, sent with the next reroute
    // progress report.
    private boolean isOnRoute;

    // Installs an empty Bundle, so getArguments is non-null in onCreate and onCreateView even when
    // no arguments are given.
    public CustomMapFragment() {
        super();
        setArguments(new Bundle());
    }


    /**
     * Creates the fragment and sets {@code args} as its arguments when they are given.
     *
     * @param args Key/value pairs used to initialize the fragment.
     */
    public CustomMapFragment(Bundle args) {
        this();
        if (args != null) {
            setArguments(args);
        }
    }

    // Reacts only once data has loaded (SUCCESS). A change of the displayed-language
    // preference refreshes map labels, redraws any active route and its banner in the new
    // language, and rebuilds and reapplies the label expression. Other keys, and the null key of
    // cleared preferences, are ignored.
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (loadState != RouteStatus.SUCCESS) {
                    return;
                }
                if (LocaleHelper.KEY_LANGUAGE.equals(key)) {
                    refreshTitle();
                    if (navigationMode != NavigationMode.None) {
                        clearRoute();
                        drawRoute();
                        updateNavigationLabels();
                    }
                    labelExpression = buildLabelExpression();
                    refreshLevelLayers();
                }
            }
        };

    // Builds fresh wrap-content params on each call, which drops any earlier constraints, and ties
    // the view to the map view's edges named in gravity. For example, TOP | END constrains top and
    // end to the map view, with the margin on all sides; an axis with no matching bits stays
    // unconstrained.
    private void applyGravityLayout(int gravity, View child, int margin) {
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            params.topToTop = R.id.mapView;
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            params.bottomToBottom = R.id.mapView;
        }
        if ((gravity & Gravity.START) == Gravity.START) {
            params.startToStart = R.id.mapView;
        }
        if ((gravity & Gravity.END) == Gravity.END) {
            params.endToEnd = R.id.mapView;
        }
        child.setLayoutParams(params);
    }

    /**
     * Marks the newest queued navigation request as discarded and queues this one; the request is
     * started right away when the queue was empty.
     */
    private void enqueueNavigation(Object origin, Object destination, NavigationMode mode, DataApi.MapOptions options) {
        NavigationSession session = new NavigationSession();
        session.mode = mode;
        session.origin = origin;
        session.destination = destination;
        session.options = options;
        // Example: A is computing and queued. Enqueuing B removes and discards A and queues B
        // without starting it. When A's result arrives, finishSession starts B. Enqueuing C before
        // then discards B the same way, so only the newest request gets computed. With an empty
        // queue the new session starts at once.
        synchronized (navigationLock) {
            int size = pendingTasks.size();
            if (size != 0) {
                pendingTasks.pollLast().status = PendingStatus.Discarded;
            }
            pendingTasks.add(session);
            if (size == 0) {
                if (session.mode == NavigationMode.Demonstration) {
                    runDemonstrationInBackground(session);
                } else {
                    runNavigationInBackground(session);
                }
            }
        }
    }

    /**
     * Returns true if the session was discarded, starting the newest queued session instead;
     * otherwise removes the session from the queue and returns false.
     */
    private boolean finishSession(NavigationSession session) {
        // Runs on the main thread with each result. For a discarded session, the session now in
        // the queue, which was not started, is launched, and true tells the caller to drop its own
        // result. Otherwise the finished session, which is the queue head, is removed.
        synchronized (navigationLock) {
            boolean discarded;
            if (session.status == PendingStatus.Discarded) {
                if (pendingTasks.size() != 0) {
                    NavigationSession last = pendingTasks.getLast();
                    if (last.mode == NavigationMode.Demonstration) {
                        runDemonstrationInBackground(last);
                    } else {
                        runNavigationInBackground(last);
                    }
                }
                discarded = true;
            } else {
                pendingTasks.removeFirst();
                discarded = false;
            }
            return discarded;
        }
    }

    // Applies a demonstration result on the main thread. destination here is the data object
    // returned with the resolved destination node. reportedDestination is the resolved endpoint
    // object, which reportNavigationStart receives.
    private void onDemonstrationPathResult(NavigationSession session, Exception error, List paths, Object origin,
            Object destination, NodeInPath destinationNode, NodeInPath startNode, Object reportedDestination) {
        if (finishSession(session)) {
            return;
        }
        if (error != null) {
            Log.e(TAG, "Navigation demonstration error: " + error.getMessage());
            error.printStackTrace();
            // Errors and missing paths only notify the callback; no navigation state has been set
            // yet, so nothing needs resetting.
            NavigationDemonstrationCallback callback = demonstrationCallback;
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        if (paths == null) {
            Log.e(TAG, "Navigation demonstration error: Path not found");
            NavigationDemonstrationCallback callback = demonstrationCallback;
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        // State is set before the UI work below, because prepareNavigation and drawRoute read
        // these fields.
        navigationMode = NavigationMode.Demonstration;
        navigationOrigin = origin;
        navigationDestination = destination;
        navigationOptions = session.options;
        isRouteRecalculated = false;
        // pathLength measures the straight line from the route's first point to its last point,
        // not the length along the path.
        distanceToDestination = pathLength(paths);
        navigationPaths = paths;
        prepareNavigation();
        clearRoute();
        restoreRouteSource();
        setSelectedPoi(null);
        // The destination marker replaces any marker with id 2. setSelectedPoi(null) just before
        // removes the selection marker, id 1.
        addDestinationMarker(destination, destinationNode);
        drawRoute();
        setNavigationControlsVisible(true);
        Level level = currentLevel;
        if (level != null) {
            buildLevelLines(level.getLevel().intValue());
        }
        // goToPosition also switches the map to the start node's zone and level.
        if (automaticallyMoveCameraToFocus) {
            goToPosition(startNode.getVenueLocation(), null, null, null, null);
        }
        dataApi.reportNavigationStart(origin, reportedDestination, navigationOptions);
        NavigationDemonstrationCallback callback = demonstrationCallback;
        if (callback != null) {
            callback.onStart(navigationOrigin, navigationDestination);
        }
    }

    // Applies a route result for navigation from the current location. destination is the data
    // object from the destination lookup. startNode and destinationNode both receive the resolved
    // destination node, so destinationLocation is the destination's position.
    private void onLocationPathResult(NavigationSession session, Exception error, List paths, Object destination,
            NodeInPath startNode, double distance, NodeInPath destinationNode, VenueLocation location) {
        if (finishSession(session)) {
            return;
        }
        if (error != null) {
            Log.e(TAG, "Navigation from location error: " + error.getMessage());
            error.printStackTrace();
            // With keepNavigationFromCurrentLocationWhenError set, an error or a null path list does not end navigation.
            // Processing continues, and any path list already held is kept.
            if (!session.options.keepNavigationFromCurrentLocationWhenError) {
                // Without the keep flag, failure resets any running navigation before notifying,
                // so the map does not keep an old route.
                resetNavigation();
                notifyNavigationFailed(session);
                return;
            }
        }
        if (paths == null) {
            Log.e(TAG, "Navigation from location error: Path not found");
            if (!session.options.keepNavigationFromCurrentLocationWhenError) {
                resetNavigation();
                notifyNavigationFailed(session);
                return;
            }
        }
        // The assignment stores the session mode, so after the first reroute the state becomes
        // FromCurLocContinue. The begin branch sets everything up. A reroute only swaps in new
        // paths and distance, and keeps the old ones when routing returned none.
        if ((navigationMode = session.mode) == NavigationMode.FromCurLocBegin) {
            navigationOrigin = null;
            navigationDestination = destination;
            // currentNode keeps the destination node, the target of every later reroute.
            currentNode = startNode;
            destinationLocation = startNode.getVenueLocation();
            navigationOptions = session.options;
            isRouteRecalculated = false;
            distanceToDestination = distance;
            navigationPaths = paths;
            prepareNavigation();
            clearRoute();
            setNavigationControlsVisible(true);
            addDestinationMarker(destination, destinationNode);
            setSelectedPoi(null);
            // Turns auto-follow on and starts the timer that regains it, so the camera tracks the
            // user during this navigation.
            recenterOnVenue(true, true);
            restartTimer(false);
            dataApi.reportNavigationStart(null, destination, navigationOptions);
            NavigationCallback callback = navigationCallback;
            if (callback != null) {
                callback.onStart(navigationDestination);
            }
        } else {
            if (paths != null) {
                navigationPaths = paths;
                distanceToDestination = distance;
            }
            NavigationCallback callback = navigationCallback;
            if (callback != null) {
                callback.onProgress(distanceToDestination, true, isOnRoute);
            }
        }
        // Both branches draw the route again and restart the line animation for the level in view.
        // They record the start location so that the next reroute is measured from it.
        lastRoutedLocation = location;
        drawRoute();
        restoreRouteSource();
        Level level = currentLevel;
        if (level != null) {
            buildLevelLines(level.getLevel().intValue());
        }
    }

    // Shows the reached-destination dialog, posted to the main thread, with no extra action on OK.
    private void showArrivalMessage(Translatable destination) {
        showTranslatableDialog(destination, null);
    }

    // The message is the localized reached text followed by the localized destination name, or
    // nothing when the name is null. The OK button runs listener and then dismisses.
    private void showArrivalDialog(Translatable destination, DialogInterface.OnClickListener listener) {
        Resources resources = LocaleHelper.getResources(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.CpnAppCompatAlertDialogStyle);
        builder.setMessage(String.format("%s %s", resources.getString(R.string.cpn_destination_reached_popup_message),
                destination == null ? "" : LocaleHelper.getName(getContext(), destination)))
                .setPositiveButton(resources.getText(R.string.cpn_ok), (dialog, which) -> runDialogClick(listener, dialog, which));
        AlertDialog alertDialog = builder.create();
        // The button is coloured once the dialog is shown, because AlertDialog.getButton returns a
        // button only after show.
        alertDialog.setOnShowListener(shownDialog -> applyDialogButtonColor(alertDialog, shownDialog));
        alertDialog.show();
    }

    private static void runDialogClick(DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(dialog, which);
        }
        dialog.dismiss();
    }

    // Launchers are registered in field initializers, during construction, because
    // registerForActivityResult must be called before the fragment is created. Each result runs
    // its permission step again with requesting turned off.
    private final ActivityResultLauncher<String[]> locationPermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onLocationPermissionsResult);

    private final ActivityResultLauncher<Intent> enableBluetoothLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEnableBluetoothResult);

    private final ActivityResultLauncher<String> bluetoothScanPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onBluetoothScanPermissionResult);

    // Reacts to SDK re-initialization. It tears down everything this fragment added and starts a
    // new load under a new request id. The style object is kept, so finishIfReady can finish as
    // soon as the new data arrives.
    private final SDK.NavigationResetListener sdkCallback = new SDK.NavigationResetListener() {
        private void reload() {
            // Runs on the main thread, posted from onInitialized, because it touches views and
            // map style state. Navigation is ended and the views hidden before anything is torn
            // down.
            endNavigation();
            zoneText.setVisibility(View.GONE);
            locateAndLevelButtons.setVisibility(View.GONE);
            navigationTopBand.setVisibility(View.GONE);
            navigationBottomBand.setVisibility(View.GONE);
            mapView.setVisibility(View.INVISIBLE);

            // Layers are removed before the sources they read from, then the images this fragment
            // added. Custom images added through addImage stay.
            if (isStyleLoaded()) {
                for (String id : addedLayerIds) {
                    mapStyle.removeLayer(id);
                }
                addedLayerIds.clear();
                for (String id : addedSourceIds) {
                    mapStyle.removeSource(id);
                }
                addedSourceIds.clear();
                for (String id : iconImageIds) {
                    mapStyle.removeImage(id);
                }
                mapStyle.removeImage(MARKER_IMAGE_ID);
                mapStyle.removeImage("highlight-image");
                mapStyle.removeImage("next-step-image");
                mapStyle.removeImage(AUTO_NAV_LAYER_NAME);
            }

            // The old data listener is removed before dataApi is replaced. Its generation also
            // stops matching after the increment below.
            if (dataApi != null) {
                dataApi.aggregateReport(true);
                dataApi.removeDataUpdateCallback(dataUpdateCallback);
            }

            if (locationEngineController != null) locationEngineController.destroy();

            locationEngineController = null;

            cameraPending = true;
            venueLocation = null;
            navigationOrigin = null;
            navigationDestination = null;
            destinationLocation = null;
            isRouteRecalculated = false;
            navigationPaths = null;
            // routeFeatures and animatedLines must be non-null here, or this throws.
            routeFeatures.set(null);
            animatedLines.set(null);
            // The increment makes callbacks and icon loads from the previous request stale.
            currentRequestId++;
            dataLoaded = false;

            SDK sdk = SDK.getInstance();
            dataApi = sdk.getDataApi();
            loadState = RouteStatus.ONGOING;

            dataUpdateCallback = new DataLoadCallback(currentRequestId);
            dataApi.addDataUpdateCallback(dataUpdateCallback);

            if (defaultLocationEngineEnabled) {
                locationEngineController = new DefaultLocationEngineController();
                locationEngineController.initialize();
            }
        }

        @Override
        public void onInitialized() {
            AndroidSchedulers.mainThread().scheduleDirect(() -> reload());
        }
    };

    // Method references kept in fields so that each registration uses the same instance.
    private final Style.OnStyleLoaded styleListener = this::onStyleLoaded;

    // Each camera move may switch the section in view to the nearest one.
    private final MapboxMap.OnCameraMoveListener cameraMoveListener = this::updateNearestSection;

    // Dropdown rows call this directly when tapped.
    private final View.OnClickListener levelClickListener = this::onLevelSelected;

    // Any pan after loading turns auto-follow off, so the view stays where the user moved it.
    // During navigation the regain timer turns it back on.
    private final MapboxMap.OnMoveListener moveListener = new MapboxMap.OnMoveListener() {
        @Override
        public void onMoveBegin(MoveGestureDetector detector) {
            if (loadState == RouteStatus.SUCCESS) {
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

    // Tap handling order. Taps are ignored before loading or when clicks are disabled. During
    // navigation a tapped instruction label jumps to its next segment. Otherwise the POI under the
    // tap is looked up, the app listener answers first, and then the POI, or nothing, becomes the
    // selection.
    private final MapboxMap.OnMapClickListener mapClickHandler = new MapboxMap.OnMapClickListener() {
        @Override
        public boolean onMapClick(@NonNull LatLng point) {

            if (loadState != RouteStatus.SUCCESS) return false;
            if (!mapClickEnabled) return false;

            boolean deferred = false;
            // Rendered-feature queries work in screen pixels, so the tapped coordinate is
            // projected first.
            PointF screenPoint = mapboxMap.getProjection().toScreenLocation(point);
            Poi poi = null;

            // Instruction labels carry the coordinates, zone and level of the first point of the
            // following path, written by buildRouteFeatures. The camera jumps there, and the floor
            // changes with it.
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

            // Only the full and walkway layers are searched. The first feature with a poi property
            // whose code DataApi knows gives the POI. The list is reversed first, so the search
            // runs from the end of Mapbox's result order.
            List<Feature> features = mapboxMap.queryRenderedFeatures(screenPoint, FULL_LAYER_ID, "walkway-layer");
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

            // currentLevel is set once loading has succeeded, which the guard at the top requires.
            // The zone reported is that of the first tapped feature whose non-empty zone_code has
            // a level with the current level number. Taps on a neighbouring section therefore
            // report that section; otherwise the current level's zone is used.
            if (mapClickListener != null) {
                int level = currentLevel.getLevel();
                String zoneCode = currentLevel.getZoneCode();

                for (Feature f : features) {

                    String featureZoneCode = f.getStringProperty("zone_code");
                    Number featureLevel = f.getNumberProperty(PROPERTY_LEVEL);
                    if (!TextUtils.isEmpty(featureZoneCode)
                            && featureLevel != null
                            && featureLevel.intValue() == level
                            && findLevel(featureZoneCode, level) != null) {
                        zoneCode = featureZoneCode;
                        break;
                    }
                }
                double lat = point.getLatitude();
                double lng = point.getLongitude();
                VenueLocation location = new VenueLocation(lat, lng, level, zoneCode);
                deferred = mapClickListener.onMapClick(location, poi);
            }

            // During navigation the selection is left unchanged and the listener's answer is
            // returned. Otherwise true from the listener keeps the selection, and false selects
            // the POI, or clears the selection when no POI was hit.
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
     * Adds a custom image to this map, this image can be used in place of markers
     * @param customImage A drawable object containing your custom image
     * @param imageName A name for your image so that you can specify which custom image<br>
     *                  to use when adding a custom marker to the map. If a resource with that id<br>
     *                  has already been added to this map or the map has not been initialized yet, this method will return false;<br>
     * @return true if the image was added to the map, false if not
     */
    public boolean addImage(Drawable customImage, String imageName) {
        // Images are kept in the style under imageName. A name already added here is refused
        // rather than replaced; removeImage frees it.
        if (!isStyleLoaded() || customImage == null || TextUtils.isEmpty(imageName)) {
            return false;
        }
        if (customImageIds.contains(imageName)) {
            return false;
        }
        mapStyle.addImage(imageName, customImage);
        customImageIds.add(imageName);
        return true;
    }

    /**
     * Add a marker to the map at the location of the node with the corresponding code
     * @param nodeInPathCode the  node code you want to add a marker to
     */
    public void addMarkerToNode(String nodeInPathCode) {
        // Goes through the selection: the node's location becomes the selected location. This
        // replaces the previous selection marker, turns auto-follow off and, when automatic focus
        // is on, moves the camera there.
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
        Poi poi = this.dataApi.getPoiByCode(poiCode);
        if (poi == null) {
            return;
        }
        // The POI becomes the selection, which also notifies the POI click listener and reports a
        // view event.
        setSelectedPoi(new CustomMapFragment.PoiOrLocation(poi));
    }

    // Markers are drawn by the custom-markers layer, filtered to the level in view, with the image
    // named imageName and sorted by zIndex. An unknown image name is only logged; the marker is
    // still added and its id returned.
    public int addCustomMarker(VenueLocation markerLocation, String imageName, float scale, int zIndex, @Nullable JSONObject customProperties) {
        if (!customImageIds.contains(imageName)) {
            Log.d(TAG, String.format("No image with image name %s has been added.", imageName));
        }
        // Ids are pre-incremented from lastCustomMarkerId, which starts at 1, so the first marker
        // gets 2, the next 3; ids are never reused for this fragment.
        int imageId = ++lastCustomMarkerId;
        Feature feature = Feature.fromGeometry(Point.fromLngLat(markerLocation.longitude, markerLocation.latitude));
        feature.addNumberProperty(imageIdKey, imageId);
        feature.addStringProperty(imageNameKey, imageName);
        feature.addNumberProperty(imageScaleKey, scale);
        feature.addNumberProperty(imageZOrderKey, zIndex);
        feature.addNumberProperty(PROPERTY_LEVEL, markerLocation.level);
        // Only string, number and boolean values are copied; nested objects, arrays and JSON null
        // are skipped. A custom key equal to a reserved property such as image_id replaces it,
        // since custom properties are added after the reserved ones.
        if (customProperties != null) {
            Iterator<String> keys = customProperties.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                try {
                    Object object = customProperties.get(k);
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
        // The whole collection is pushed to the source again on every change.
        customMarkers.features().add(feature);
        setGeoJsonSourceData(CUSTOMER_MARKERS_SOURCE, customMarkers);
        return imageId;
    }

    /**
     * Tells the map to display the location of the given tenant
     * @param tenant The tenant to display the highlight area for
     */
    public void addHighlight(Tenant tenant) {
        // For a tenant with shops, the full-layer feature rendered under the first shop's POI is
        // copied into the highlight source. The lookup uses rendered features, so it finds
        // something only where that shop is currently drawn.
        if (tenant.getShops().size() > 0) {
            Poi poi = this.dataApi.getPoiByCode(tenant.getShops().get(0));
            PointF point = mapboxMap.getProjection().toScreenLocation(poi.getLatLng());
            List<Feature> list = mapboxMap.queryRenderedFeatures(point, FULL_LAYER_ID);
            if (list.size() > 0) {
                Feature selectedLayer = list.get(0);
                List<Feature> selectedFeature = new ArrayList<>();
                selectedFeature.add(selectedLayer);
                FeatureCollection collection = FeatureCollection.fromFeatures(selectedFeature);
                setGeoJsonSourceData(HIGHLIGHT_SOURCE, collection);
            }
            return;
        }
        // A tenant without shops is turned into a point at its node, carrying the tenant name as
        // JSON and its level number.
        LatLng latlng = this.dataApi.getLatLngOfNodeId(tenant.getNode());
        Level level = this.dataApi.getLevelByCode(tenant.getLevel());
        List<Feature> list = new ArrayList<>();
        final Feature highlight = Feature.fromGeometry(Point.fromLngLat(latlng.getLongitude(), latlng.getLatitude()));
        highlight.addProperty("name", new GsonBuilder().create().toJsonTree(tenant.getName()));
        highlight.addNumberProperty(PROPERTY_LEVEL, level.getLevel());
        list.add(highlight);
        setGeoJsonSourceData(ORIGIN_SOURCE, FeatureCollection.fromFeatures(list));
    }

    /**
     * Restarts the auto navigation animation from its first step
     */
    public void animateAutoNavigation() {
        // Stops the current walk and its speech before restarting, so only one animator and one
        // voice exist. animateRouteSegment creates a new voice.
        ValueAnimator animator = this.animator;
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            this.animator = null;
        }
        if (pathInstructionVoice != null) {
            pathInstructionVoice.stopTextToSpeech();
            pathInstructionVoice = null;
        }
        autoNavigationStep = 0;
        animateRouteSegment(0, 0);
    }

    /**
     * Asks the map to demonstrate a navigation between start and end.
     * @param start Optional, the origin of the route, can be null
     * @param end Mandatory, the destination of the route
     * @param customData A map containing your data
     */
    public void demonstrateNavigation(Object start, Object end, Map<String, Object> customData) {
        // Accepted endpoint types are Poi, Tenant, VenueLocation, NodeInPath and String; only the
        // origin may be null. The check runs before queueing, so a wrong type fails on the
        // caller's thread.
        if (navigationMode != NavigationMode.None) {
            throw new RuntimeException("You need to cancel ongoing navigation first");
        }
        if (!(start instanceof Poi) && !(start instanceof Tenant) && !(start instanceof VenueLocation) && !(start instanceof NodeInPath) && !(start instanceof String) && start != null) {
            throw new ClassCastException("Unsupported type of origin");
        }
        if (!(end instanceof Poi) && !(end instanceof Tenant) && !(end instanceof VenueLocation) && !(end instanceof NodeInPath) && !(end instanceof String)) {
            throw new ClassCastException("Unsupported type of destination");
        }
        // Keeps the current section and resolves the level number through setLevelInMap, which may
        // fall back to another zone with that number.
        enqueueNavigation(start, end, NavigationMode.Demonstration, new DataApi.MapOptions(customData));
    }

    /**
     * Set the current map level to the given level
     * @param level the level to display the map at
     */
    public void displayMapAtLevel(int level) {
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
        // Pending sessions are taken off the queue and marked Discarded under the lock, so none of
        // them is started again; stopNavigation runs outside the lock.
        synchronized (navigationLock) {
            while (pendingTasks.size() != 0) {
                pendingTasks.pollLast().status = PendingStatus.Discarded;
            }
        }
        stopNavigation();
    }

    /**
     * Fits the camera in the given bounding box
     * @param definition A list containing the map boundaries
     * @param callback a callback to get informed when the view has actually moved
     */
    public void fitCameraInBoundingBox(List<Double> definition, MapboxMap.CancelableCallback callback) {
        // Uses a padding of 100 pixels on all four sides.
        fitCameraInBoundingBox(definition, 100, callback);
    }

    /**
     * Returns a copy of the last location of the user
     * @return the current user location in the referential of the venue, or null
     */
    public VenueLocation getCurrentLocation() {
        // A copy, so the caller cannot change the fragment's location.
        return this.venueLocation == null? null : new VenueLocation(this.venueLocation);
    }

    /**
     * Returns the features built for the given navigation paths
     * @return the feature collection, or null if no paths are given
     */
    public FeatureCollection getCurrentNavFeatureCollection(List<NavigationPath> paths) {
        return paths == null? null : buildRouteFeatures(paths).features;
    }

    /**
     * Returns the distance that triggers a new calculation of a navigation route in meters.
     */
    public double getDistanceTriggerNavigationUpdateMeter() {
        // The configured value when set; otherwise the resource value. The constant 5 is used only
        // when no resources are returned.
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
        // Empty before the map is ready. Otherwise it queries what is rendered at the projected
        // screen point, so off-screen coordinates find nothing.
        if (mapboxMap == null) {
            return new ArrayList<>();
        }

        PointF point = mapboxMap.getProjection().toScreenLocation(latLng);
        return mapboxMap.queryRenderedFeatures(point, layerIds);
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
        if (navigationMode != NavigationMode.Demonstration) {
            return null;
        }
        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.origin = navigationOrigin;
        navigationInfo.destination = navigationDestination;
        navigationInfo.navigationPaths = navigationPaths;
        // Distance is computed again as the straight line between the route's first and last
        // points, not taken from the banner field.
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
        if (navigationMode != NavigationMode.FromCurLocBegin && navigationMode != NavigationMode.FromCurLocContinue) {
            return null;
        }
        // The location is copied so later updates do not change the returned info.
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
        // Builds the target from the current level and section, so the floor stays the same; both
        // must be set when coordinates are given. Without both coordinates only zoom, tilt and
        // bearing are applied.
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
            Log.d(TAG, String.format("%s. Null location, thus skip", "injectLocation"));
            return;
        }
        // Handled on the main thread. The location is used only when the default engine is
        // disabled.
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
        if (navigationMode != NavigationMode.None) {

            throw new RuntimeException("You need to cancel ongoing navigation first");
        }

        if (!(destination instanceof Poi)
                && !(destination instanceof Tenant)
                && !(destination instanceof VenueLocation)
                && !(destination instanceof NodeInPath)
                && !(destination instanceof String)) {
            throw new ClassCastException("Unsupported type of destination");
        }
        // The origin is left null. startNavigationFromLocation takes the latest user location when
        // the request runs.
        enqueueNavigation(null, destination, NavigationMode.FromCurLocBegin, new DataApi.MapOptions(options));
    }

    /**
     * Reads configuration from resources and from the fragment arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Mapbox must be initialized with the access token before onCreateView inflates the map
        // view.
        Mapbox.getInstance(getActivity(), getString(R.string.cpn_mapbox_api_key));
        WindowManager windowManager =
                (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Screen density feeds the default icon size expression built below.
        screenDensity = displayMetrics.density;
        Resources res = getResources();
        // Values given through setters before onCreate are kept; only unset ones take the resource
        // default.
        if (renderMapIn3D == -1) {
            renderMapIn3D = res.getBoolean(R.bool.cpn_mapview_use_2d) ? 0 : 1;
        }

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
        defaultTextOffsetExpression = Expression.Converter.convert(res.getString(R.string.cpn_text_offset_expression));
        if (symbolTextOffsetExpression == null) {
            // initialize with default value
            symbolTextOffsetExpression = defaultTextOffsetExpression;
        }

        // Built from screenDensity, so it depends on the density read above.
        defaultIconSizeExpression = Expression.let(
                Expression.literal("screenDensity")
                , Expression.literal(screenDensity)
                , Expression.Converter.convert(res.getString(R.string.cpn_icon_size_expression)));
        if (symbolIconSizeExpression == null) {
            // initialize with default value
            symbolIconSizeExpression = defaultIconSizeExpression;
        }
        defaultIconOffsetExpression = Expression.Converter.convert(res.getString(R.string.cpn_icon_offset_expression));
        if (symbolIconOffsetExpression == null) {
            // initialize with default value
            symbolIconOffsetExpression = defaultIconOffsetExpression;
        }
        if (navigationLineBackgroundWidthExpression == null) {
            navigationLineBackgroundWidthExpression = expressionFromResource(R.string.cpn_navigation_line_background_width_expression);
        }
        if (navigationLineForegroundWidthExpression == null) {
            navigationLineForegroundWidthExpression = expressionFromResource(R.string.cpn_navigation_line_foreground_width_expression);
        }

        // Resource flags choose the default overlay: the next-step button wins, then up/down text,
        // otherwise go-to text.
        if (navigationInstructionOverlayStyle == -1) {
            // initialize with default value
            if (res.getBoolean(R.bool.cpn_next_step_btn_on_map)) {
                navigationInstructionOverlayStyle = NAVIGATION_INSTRUCTION_OVERLAY_NEXT_STEP_BUTTON;
            } else if (res.getBoolean(R.bool.cpn_use_updown_navigation_instruction_text)) {
                navigationInstructionOverlayStyle = NAVIGATION_INSTRUCTION_OVERLAY_TEXT_UPDOWN;
            } else {
                navigationInstructionOverlayStyle = NAVIGATION_INSTRUCTION_OVERLAY_TEXT_GOTO;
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

        // Arguments are read after the resource defaults and override them, including a threshold
        // set through the setter before onCreate.
        Bundle arguments = getArguments();
        if (arguments.containsKey("reachDestinationThresholdMeter")) {
            reachDestinationThresholdMeter = arguments.getDouble("reachDestinationThresholdMeter");
        }
        if (arguments.containsKey("displayPoiFormat")) {
            displayPoiFormat = arguments.getInt("displayPoiFormat");
        }
        if (arguments.containsKey("poiTextAnchor")) {
            poiTextAnchor = arguments.getString("poiTextAnchor");
        }
        // The argument counts only when no setter has chosen a value. A key present with a
        // non-boolean value reads as the default true.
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
        // Resets route and location state for the new view, inflates the layout, styles its
        // controls, and starts the map. When the SDK is configured it also starts a data load. Map
        // and data finish independently, and finishIfReady joins them.
        Log.d(TAG, String.format("%s", "onCreateView"));
        cameraPending = true;
        venueLocation = null;
        navigationOrigin = null;
        navigationDestination = null;
        destinationLocation = null;
        isRouteRecalculated = false;
        navigationPaths = null;
        // Fresh holders drop any route or animated line kept for the previous view.
        routeFeatures = new AtomicReference<>();
        animatedLines = new AtomicReference<>();
        mapboxMap = null;
        mapStyle = null;
        compassEngine = new CompassEngine(getContext());

        View myView = inflater.inflate(R.layout.mapfragment, container, false);
        // The AR plugin is built on this view and must exist before applyLevelFilters and
        // setupMapLayers, which use it without a null check.
        arViewPlugin = new ArViewPlugin(this, myView);

        locateButton = myView.findViewById(R.id.btnToggleLocation);
        locateButton.setOnClickListener(this::onFollowButtonClick);
        levelSpinner = myView.findViewById(R.id.spinnerLevel);
        levelAdapter = new LevelAdapter(getContext());
        levelSpinner.setAdapter(levelAdapter);
        zoneText = myView.findViewById(R.id.txtZone);
        mapView = myView.findViewById(R.id.mapView);
        navigationBottomBand = myView.findViewById(R.id.navigationFrameBottomBand);
        endNavigationButton = myView.findViewById(R.id.btnEndNavigation);
        navigationTopBand = myView.findViewById(R.id.navigationFrameTopBand);
        fromLabel = myView.findViewById(R.id.txtNavigationFrom);
        originNameText = myView.findViewById(R.id.txtNavigationOriginName);
        originAddressText = myView.findViewById(R.id.txtNavigationOriginAddress);
        toLabel = myView.findViewById(R.id.txtNavigationTo);
        destinationNameText = myView.findViewById(R.id.txtNavigationTxtDestinationName);
        destinationAddressText = myView.findViewById(R.id.txtNavigationDestinationAddress);
        distanceToDestinationText = myView.findViewById(R.id.txtNavDistanceToDestination);
        locateAndLevelButtons = myView.findViewById(R.id.linlayoutLocateAndLevelButtons);
        instructionsText = myView.findViewById(R.id.textview_instructions);
        Bundle arguments = getArguments();

        Resources res = getResources();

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
            navigationLineBackgroundWidthExpression
                    = Expression.literal(arguments.getFloat("navigationLineWidth"));
        }

        // The AR views take the same resolved colours as the other sub views.
        arViewPlugin.initViews(subViewTextColor, subViewBackgroundColor);

        applyArConfiguration();
        zoneText.setTextColor(subViewTextColor);
        zoneText.setBackgroundColor(subViewBackgroundColor);

        locateButton.getDrawable().setTint(subViewTextColor);
        locateButton.getBackground().setTint(subViewBackgroundColor);

        levelSpinner.getBackground().setTint(subViewBackgroundColor);
        levelSpinner.getPopupBackground().setTint(subViewBackgroundColor);

        // hide the zone text and the locate and level buttons
        zoneText.setVisibility(View.GONE);
        locateAndLevelButtons.setVisibility(View.GONE);
        // hide the navigation panels
        navigationTopBand.setVisibility(View.GONE);
        navigationBottomBand.setVisibility(View.GONE);

        // The map stays invisible and the controls hidden until applyMapOptions shows them after a
        // successful load.
        mapView.setVisibility(View.INVISIBLE);
        mapView.getMapAsync(mapboxMap -> {
            setupMap(res, mapboxMap);
        });

        // start loading venue data
        if (SDK.getCurrentConfig() != null) {
            // The pre-increment gives this load a new generation and makes any earlier load's
            // callbacks stale.
            final int thisRequestId = ++currentRequestId;
            dataLoaded = false;
            dataApi = SDK.getInstance().getDataApi();
            loadState = RouteStatus.ONGOING;


            cameraPending = true;
            dataUpdateCallback = new DataLoadCallback(thisRequestId);
            dataApi.addDataUpdateCallback(dataUpdateCallback);

            // initialize location engine
            if (defaultLocationEngineEnabled) {
                // A controller left from a previous view is destroyed first, so only one drives
                // the engine.
                if (locationEngineController != null) {
                    locationEngineController.destroy();
                }
                locationEngineController = new DefaultLocationEngineController();
                locationEngineController.initialize();
            }
        }

        // Without SDK configuration no load starts here; the SDK listener starts one through
        // reload when the SDK initializes.
        SDK.registerInitListener(sdkCallback);
        LocaleHelper.registerPreferenceChangeListener(getContext(), preferenceListener);

        return myView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Tears down what onCreateView set up: map, SDK listener, data listener, engine
        // controller, listeners, queued navigations, timers and the preference listener. A
        // computation still running finds its session discarded, and its result is dropped.
        mapView.onDestroy();
        SDK.unregisterInitListener(sdkCallback);
        arViewPlugin.setHostVisible(false);
        if (dataApi != null) {
            dataApi.aggregateReport(true);
            dataApi.removeDataUpdateCallback(dataUpdateCallback);
        }

        if (locationEngineController != null) {
            locationEngineController.destroy();
        }

        locationEngineController = null;
        poiClickListener = null;
        mapClickListener = null;
        demonstrationCallback = null;
        navigationCallback = null;
        mapInitListener = null;
        sectionChangeListener = null;
        levelChangeListener = null;
        autoFollowListener = null;

        synchronized (navigationLock) {
            while (pendingTasks.size() != 0) {
                NavigationSession navigationSession = pendingTasks.pollLast();
                navigationSession.status = PendingStatus.Discarded;
            }
        }

        loadState = RouteStatus.NOT_STARTED;
        // The route subscription goes with the view and the new view drops the paths, so the
        // navigation ends here too.
        navigationMode = NavigationMode.None;
        disposeRouteSubscription();
        restartTimer(true);
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), preferenceListener);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        mapView.onPause();
        // Engine callbacks are removed while paused and added back in onResume, so no engine
        // events are received in between.
        if (defaultLocationEngineEnabled && locationEngineController != null) {
            locationEngineController.pause();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        mapView.onResume();
        if (defaultLocationEngineEnabled && locationEngineController != null) {
            locationEngineController.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
        mapView.onStop();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // MapView lifecycle calls follow the fragment's. onCreate receives the saved state that
        // onSaveInstanceState stored.
        mapView.onCreate(savedInstanceState);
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
        if(isStyleLoaded() && !TextUtils.isEmpty(imageName) && customImageIds.contains(imageName))
        {
            customImageIds.remove(imageName);
            mapStyle.removeImage(imageName);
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
        // Removes the first feature with that image_id. Ids are unique within this fragment, so
        // there is at most one.
        boolean removed = false;

        // locate the GeoJson feature with input id
        for (Iterator<Feature> iterator = customMarkers.features().iterator();
             iterator.hasNext(); )
        {
            Feature feature = iterator.next();
            if (feature.getNumberProperty(imageIdKey).intValue() == id)
            {
                removed = true;
                iterator.remove();
                break;
            }
        }

        if (removed)
        {
            setGeoJsonSourceData(CUSTOMER_MARKERS_SOURCE, customMarkers);
        }
        return removed;
    }

    /**
     * Removes the most recently shown marker view from map.
     */
    public void removeMarkerView()
    {
        // markerView is null until setMarkerView runs with the marker-view resource flag on.
        if (markerView != null)
        {
            markerViewManager.removeMarker(markerView);
        }
    }

    /**
     * set Zoom, Rotate, Scroll and Tilt gesture to true or false
     *
     * @param isEnabled enable gesture when set to true, disable gesture otherwise
     */
    public void setAllGestureEnable(boolean isEnabled)
    {
        // Each setter skips an unchanged value and reaches the map only when it exists.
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
        // Does nothing when the state is unchanged, so the listener fires only on real changes.
        // Turning follow on swaps the button's tint colours and centres on the user; turning it
        // off only restores the colours.
        if (isAutoFollow == autoFollowEnabled) {
            return;
        }

        autoFollowEnabled = isAutoFollow;
        if (autoFollowListener != null) {
            autoFollowListener.onAutoFollowChange(autoFollowEnabled);
        }
        if (autoFollowEnabled) {
            // use subview text color as button background color
            locateButton.getDrawable().setTint(subViewBackgroundColor);
            // use subview background as button text color
            locateButton.getBackground().setTint(subViewTextColor);
            recenterOnVenue(false, realignUserHeadingWhenAutoFollow);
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
        cameraBoundaryLimitToVenueEnabled = enable;
        // The boundary is computed again on the main thread, where the other updates of it also
        // run.
        AndroidSchedulers.mainThread().scheduleDirect(this::checkAndUpdateMapCameraBoundary);
    }

    /**
     * displays compass when set to true
     *
     * @param displayCompass if true, display compass; otherwise, hide compass
     */
    public void setCompassEnabled(boolean displayCompass) {
        // Stored even before the map exists; applyMapOptions applies the stored value during
        // initialization.
        if (displayCompass == compassEnabled) {
            return;
        }
        compassEnabled = displayCompass;
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setCompassEnabled(displayCompass);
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
            mapboxMap.getUiSettings().setCompassGravity(gravity);
        }
    }

    // Only the AR part of this map is applied here.
    public void setConfigurationFromMapObject(Map<String, Object> configMap) {
        if (configMap == null) {
            Log.d(TAG, String.format("%s. Input is null, thus skip", "setConfigurationFromMapObject"));
            return;
        }
        this.configMap = configMap;
        applyArConfiguration();
    }

    /**
     * Sets the format for displaying POI labels. Accepted values are 1, 2 and 3.
     *
     * @param format format code of POI
     */
    public void setDisplayPoiFormat(int format) {
        // The label expression is rebuilt because the format is built into it, then applied
        // through the level filters.
        if (!Arrays.asList(POI_DISPLAY_ID_ONLY, POI_DISPLAY_NAME_ONLY, POI_DISPLAY_ID_AND_NAME).contains(format)) {
            Log.e(TAG, "The input format is not accepted for setDisplayPoiFormat");
            return;
        }

        if (displayPoiFormat == format) {
            return;
        }

        displayPoiFormat = format;
        labelExpression = buildLabelExpression();
        refreshLevelLayers();
    }

    /**
     * Sets the distance in meters that triggers the app to detect that the distance between
     * blue dot location and the closest location of navigation path has exceeded a threshold.
     *
     * @param distanceThresholdMeter The distance in meters that triggers the app; ignored unless finite and positive.
     */
    public void setDistanceTriggerNavigationUpdateMeter(double distanceThresholdMeter) {
        // Rejects NaN, infinite, zero and negative values without logging.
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

        // The value is also read by applyMapOptions during initialization.
        floorSelectorEnabled = isEnable;
        // The spinner is shown or hidden at once only after a successful load; otherwise only the
        // flag is stored.
        if (loadState == RouteStatus.SUCCESS) {
            levelSpinner.setVisibility(isEnable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Same pattern for the button, zone label and gravities. The flag is stored and applied to
    // views at once only after a successful load; otherwise applyMapOptions applies it during
    // initialization.
    public void setToggleLocationButtonEnabled(boolean enabled) {
        if (enabled == this.toggleLocationButtonEnabled) return;
        this.toggleLocationButtonEnabled = enabled;

        if (loadState != RouteStatus.SUCCESS) return;

        locateButton.setVisibility(this.toggleLocationButtonEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setZoneLabelEnabled(boolean enabled) {
        if (enabled == this.zoneLabelEnabled) return;
        this.zoneLabelEnabled = enabled;

        // Until the state is SUCCESS, only the flag changes and the zone label is left untouched.
        if (loadState != RouteStatus.SUCCESS) return;

        zoneText.setVisibility(this.zoneLabelEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setZoneLabelGravity(int newGravity) {
        if (zoneLabelGravity == newGravity) return;
        zoneLabelGravity = newGravity;

        if (loadState != RouteStatus.SUCCESS) return;

        applyGravityLayout(zoneLabelGravity, zoneText, getResources().getDimensionPixelSize(R.dimen.cpn_txtzone_margin));
    }

    public void setLocationButtonGroupGravity(int newGravity) {
        if (locationButtonGroupGravity == newGravity) return;
        locationButtonGroupGravity = newGravity;

        if (loadState != RouteStatus.SUCCESS) return;

        applyGravityLayout(locationButtonGroupGravity, locateAndLevelButtons, getResources().getDimensionPixelSize(R.dimen.cpn_buttons_column_margin));
    }

    // A listener set after loading ended is called at once with the outcome, so late registration
    // still hears it. Setting the same instance again does nothing.
    public void setOnMapInitializationDoneListener(OnMapInitializationDoneListener listener) {
        if (listener == this.mapInitListener) return;
        this.mapInitListener = listener;

        if (listener == null) return;

        if (loadState == RouteStatus.SUCCESS) {
            listener.onSuccess();
        }
        else if (loadState == RouteStatus.FAILED) {
            listener.onFailed();
        }
    }

    // Only stored. applyInitialCameraPosition uses it on the next initialization, where it wins
    // over the argument keys. Either value failing the check leaves both fields unchanged.
    public void setInitialCoordinate(double latitude, double longitude) {

        if (Double.isNaN(latitude) || latitude < -90 || latitude > 90) {
            Log.e(TAG, "Invalid initialLatitude");
            return;
        }

        if (Double.isNaN(longitude) || longitude < -180 || longitude > 180) {
            Log.e(TAG, "Invalid initialLongitude");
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
        // Resolves the level in three tries: the zone's own level with that number, then the
        // current level when its number matches, then any zone with that number in map iteration
        // order. The section still switches to zoneCode even when the level came from another
        // zone.
        if (sectionsByZone == null || currentSection == null || currentLevel == null) return;

        Section section = sectionsByZone.get(zoneCode);
        if (section == null) return;

        Level level = levelsByZoneAndId.get(zoneCode).get(levelNumber);
        if (level == null && levelNumber == currentLevel.getLevel().intValue()) {
            level = currentLevel;
        }

        // fall back to the first zone that has a level with this number
        if (level == null) {
            Iterator<Map<Integer, Level>> iterator = levelsByZoneAndId.values().iterator();
            while (level == null && iterator.hasNext()) {
                level = iterator.next().get(levelNumber);
            }
        }

        if (level == null) return;

        // Changes are detected separately by zone code, level code and level number. The title
        // refreshes on a section or level code change, each listener fires for its own change, and
        // filters, animated lines and the blue dot update only when the number differs.
        boolean sectionChanged = !section.getZoneCode().equals(currentSection.getZoneCode());
        boolean levelChanged = !level.getCode().equals(currentLevel.getCode());
        boolean levelNumberChanged = !level.getLevel().equals(currentLevel.getLevel());

        currentSection = section;
        currentLevel = level;

        if (sectionChanged || levelChanged) refreshTitle();

        if (sectionChanged && sectionChangeListener != null) {
            sectionChangeListener.onSectionInViewChange(currentSection);
        }

        if (levelChanged && levelChangeListener != null) {
            levelChangeListener.onLevelChange(currentLevel.getLevel());
        }

        if (levelNumberChanged) {
            VenueLocation location = venueLocation;
            // Showing a different floor from the user's turns auto-follow off, so following does
            // not jump back.
            if (location != null && location.level != currentLevel.getLevel().intValue()) {
                setAutoFollowState(false);
            }
            applyLevelFilters(currentLevel.getLevel().intValue());
            buildLevelLines(levelNumber);
            // The blue dot shows only when the user is on the shown level or at the unknown level.
            locationComponent.setLocationComponentEnabled(currentLevel != null && isSameLevel(currentLevel.getLevel().intValue(), location));
        }
    }

    /**
     * @param markerResourceId Resource ID of a Drawable
     */
    public void setPoiMarker(int markerResourceId, float scale) {
        // The drawable is looked up now but reaches the style only at the next initialization.
        setPoiMarker(getResources().getDrawable(markerResourceId, null), scale);
    }

    /**
     * anchor of the text placed next to the POI icon
     *
     * @param anchor string, valid values are: bottom, bottom-left, bottom-right, center, left,
     *               right, top, top-left, top-right
     */
    public void setPoiTextAnchor(String anchor) {

        // The text anchors accepted by Mapbox for a symbol's text.
        final List<String> VALID_ANCHOR =
                Arrays.asList("bottom", "bottom-left", "bottom-right", "center", "left", "right", "top", "top-left", "top-right");

        if (!VALID_ANCHOR.contains(anchor)) {
            Log.e(TAG, "The input anchor is not accepted for setPoiTextAnchor");
            return;
        }

        // This is a reference comparison. An equal but distinct string still reaches
        // refreshLevelLayers.
        if (anchor == poiTextAnchor) return;
        poiTextAnchor = anchor;
        refreshLevelLayers();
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
            Log.e(TAG, "The input transform is not accepted for setPoiTextTransform");
            return;
        }

        // Like setPoiTextAnchor, this compares references.
        if (displayMode == poiTextTransform) return;
        poiTextTransform = displayMode;
        refreshLevelLayers();
    }

    /**
     * set the min zoom level at which the text next to the POI icons become visible
     *
     * @param minimumZoom a fractional number
     */
    public void setMinimumZoomToShowText(double minimumZoom) {
        // NaN is rejected; any other value, including a negative one, is applied.
        if (Double.isNaN(minimumZoom)) {
            Log.e(TAG, "The input is NaN");
            return;
        }
        minimumZoomToShowText = minimumZoom;
        refreshLevelLayers();

    }

    /**
     * set the min zoom level at which the POI icons become visible
     *
     * @param minimumZoom a fractional number
     */
    public void setMinimumZoomToShowIcon(double minimumZoom) {
        if (Double.isNaN(minimumZoom)) {
            Log.e(TAG, "The input is NaN");
            return;
        }

        minimumZoomToShowIcon = minimumZoom;
        refreshLevelLayers();

    }

    /**
     * configure whether the POI label will show **empty** unit data node
     *
     * @param need showed in the map
     */
    public void setShowEmptyUnitInMap(boolean need) {
        // The unit case is built into the label expression, so the expression is rebuilt.
        if (showEmptyUnitInMap == need) return;
        showEmptyUnitInMap = need;
        // recreate labelExpression
        labelExpression = buildLabelExpression();
        refreshLevelLayers();
    }

    /**
     * set Mapbox styles from a style URL
     *
     * @param url style URL
     */
    public void setMapboxStreetStyleUrl(String url) {
        // Takes effect when setupMap next loads a style. The URL and the style string exclude each
        // other.
        this.styleUrl = url;
        styleJson = null;
    }

    /**
     * set Mapbox styles from a style string
     *
     * @param styleString style JSON string
     */
    public void setMapboxStyleString(String styleString) {
        this.styleJson = styleString;
        this.styleUrl = null;
    }

    /**
     * @param view     View that will be drawn on the map
     * @param position Location at which the view will be anchored
     */
    public void setMarkerView(View view, LatLng position) {
        // No position-update listener is attached.
        setMarkerView(view, position, null);
    }

    public void setMapZoomLevel(double zoomLevel) {
        if (getMapZoomLevel() == zoomLevel) return;

        // Clamps into the range from getMinZoomLevel() to getMaxZoomLevel(). For example, with 15 and 20, a request of 22
        // becomes 20 and a request of 10 becomes 15.
        double atLeastMin = Math.max(mapboxMap.getMinZoomLevel(), zoomLevel);
        double clampedZoom = Math.min(mapboxMap.getMaxZoomLevel(), atLeastMin);

        // Only the zoom is set in the update, and it animates for 500 ms.
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom(clampedZoom);
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 500);
    }

    // Stored even before the map exists. applyMapOptions uses the stored value instead of the
    // resource and checks it against the other limit.
    public void setMaxTilt(double maxTilt) {
        String errorMessage = validateTilt(maxTilt, "maxTilt");
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        this.maxTilt = maxTilt;
        if (mapboxMap != null) mapboxMap.setMaxPitchPreference(maxTilt);
    }

    public void setMaxZoom(double maxZoom) {
        String errorMessage = validateRange(maxZoom, "maxZoom");
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        this.maxZoom = maxZoom;
        if (mapboxMap != null) mapboxMap.setMaxZoomPreference(maxZoom);
    }

    /**
     * set the minimum tilt of the camera
     */
    public void setMinTilt(double minTilt) {
        String errorMessage = validateTilt(minTilt, "minTilt");
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        this.minTilt = minTilt;
        if (mapboxMap != null) mapboxMap.setMinPitchPreference(minTilt);
    }

    public void setMinZoom(double minZoom) {
        String errorMessage = validateRange(minZoom, "minZoom");
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        this.minZoom = minZoom;
        if (mapboxMap != null) mapboxMap.setMinZoomPreference(minZoom);
    }

    // With navigation active the banner is shown or hidden at once; setNavigationControlsVisible
    // hides it when disabled.
    public void setNavigationBannerEnabled(boolean enabled) {
        navigationBannerEnabled = enabled;

        if (navigationMode != NavigationMode.None) setNavigationControlsVisible(true);
    }

    public void setNavigationInstructionLevelNameStyle(int style) {

        if (!Arrays.asList(NAVIGATION_INSTRUCTION_LEVEL_LONG_NAME, NAVIGATION_INSTRUCTION_LEVEL_SHORT_NAME).contains(style)) {
            Log.e(TAG, "The input number is not accepted for setNavigationInstructionLevelNameStyle");
            return;
        }

        if (style == navigationInstructionLevelNameStyle) return;

        navigationInstructionLevelNameStyle = style;

        // Instruction labels are built according to this style, so they are rebuilt from the
        // current paths and the layer properties applied again.
        if (navigationMode != NavigationMode.None) {
            restoreRouteSource();
            refreshLevelLayers();
        }
    }

    public void setNavigationInstructionOverlayStyle(int style) {

        if (!Arrays.asList(NAVIGATION_INSTRUCTION_OVERLAY_NONE, NAVIGATION_INSTRUCTION_OVERLAY_TEXT_UPDOWN,
                NAVIGATION_INSTRUCTION_OVERLAY_TEXT_GOTO, NAVIGATION_INSTRUCTION_OVERLAY_NEXT_STEP_BUTTON).contains(style)) {
            Log.e(TAG, "The input number is not accepted for setNavigationInstructionOverlayStyle");
            return;
        }

        if (style == navigationInstructionOverlayStyle) return;

        navigationInstructionOverlayStyle = style;

        if (navigationMode != NavigationMode.None) {
            restoreRouteSource();
            refreshLevelLayers();
        }
    }

    // Applied to the instruction text when the level filters run.
    public void setNavigationInstructionTextColor(int color) {
        if (color == navigationInstructionTextColor) return;
        navigationInstructionTextColor = color;

        refreshLevelLayers();
    }

    /**
     * @param expression **null** used to reset the style to default
     */
    public void setNavigationInstructionTextSizeExpression(Expression expression) {
        // Null restores the resource expression; expressionFromResource gives null when the
        // fragment is detached.
        if (expression == null) {
            expression = expressionFromResource(R.string.cpn_navigation_instruction_text_size_expression);
        }
        navigationInstructionTextSizeExpression = expression;

        refreshLevelLayers();
    }

    // An empty string resets to the resource expression; otherwise the string is parsed as a
    // Mapbox expression.
    public void setNavigationInstructionTextSizeExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setNavigationInstructionTextSizeExpression(null);
        }
        else {
            navigationInstructionTextSizeExpression = Expression.Converter.convert(expressionString);
            refreshLevelLayers();
        }
    }

    public void setNavigationLineBackgroundColor(int color) {
        if (color == navigationLineBackgroundColor) return;
        navigationLineBackgroundColor = color;

        refreshLevelLayers();
    }

    /**
     * @param expression **null** used to reset the style to default
     */
    public void setNavigationLineBackgroundWidthExpression(Expression expression) {
        if (expression == null) {
            expression = expressionFromResource(R.string.cpn_navigation_line_background_width_expression);
        }
        navigationLineBackgroundWidthExpression = expression;

        refreshLevelLayers();
    }

    public void setNavigationLineBackgroundWidthExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setNavigationLineBackgroundWidthExpression(null);
        }
        else {
            navigationLineBackgroundWidthExpression = Expression.Converter.convert(expressionString);
            refreshLevelLayers();
        }
    }

    public void setNavigationLineForegroundColor(int color) {
        if (color == navigationLineForegroundColor) return;
        navigationLineForegroundColor = color;

        refreshLevelLayers();
    }

    /**
     * @param expression **null** used to reset the style to default
     */
    public void setNavigationLineForegroundWidthExpression(Expression expression) {
        if (expression == null) {
            expression = expressionFromResource(R.string.cpn_navigation_line_foreground_width_expression);
        }
        navigationLineForegroundWidthExpression = expression;

        refreshLevelLayers();
    }

    public void setNavigationLineForegroundWidthExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setNavigationLineForegroundWidthExpression(null);
        }
        else {
            navigationLineForegroundWidthExpression = Expression.Converter.convert(expressionString);
            refreshLevelLayers();
        }
    }

    public void setReachDestinationThresholdMeter(double thresholdMeter) {
        // NaN, infinite, zero and negative values are dropped silently, without a log entry. The
        // value is stored in reachDestinationThresholdMeter.
        if (Double.isNaN(thresholdMeter) || Double.isInfinite(thresholdMeter) || thresholdMeter <= 0) {
            return;
        }

        reachDestinationThresholdMeter = thresholdMeter;
    }

    // Enabling while following turns the camera to the current heading at once, or sets no bearing
    // when the heading is unknown. Disabling keeps the current bearing.
    public void setRealignUserHeadingWhenAutoFollow(boolean enabled) {
        if (enabled == realignUserHeadingWhenAutoFollow) return;
        realignUserHeadingWhenAutoFollow = enabled;

        if (!realignUserHeadingWhenAutoFollow || !autoFollowEnabled) return;

        float userHeading = currentHeading();
        goToPosition(null, null, null,
                Float.isNaN(userHeading) ? null : (double) userHeading, null, autoFollowAnimationDurationMsec);
    }

    // Negative periods are clamped to 0, which stops the timer. A running navigation restarts the
    // timer with the new period.
    public void setRegainFollowDuringNavigationPeriodMsec(int periodMsec) {

        int savePeriod = periodMsec;
        if (savePeriod < 0) savePeriod = 0;

        if (savePeriod == regainFollowDuringNavigationPeriodMsec) return;
        regainFollowDuringNavigationPeriodMsec = savePeriod;

        if (navigationMode != NavigationMode.None) restartTimer(false);
    }

    public void setRotateGestureEnabled(boolean enabled) {
        if (enabled == rotateGestureEnabled) return;
        rotateGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.getUiSettings().setRotateGesturesEnabled(rotateGestureEnabled);
    }

    public void setScrollGestureEnabled(boolean enabled) {
        if (enabled == scrollGestureEnabled) return;
        scrollGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.getUiSettings().setScrollGesturesEnabled(scrollGestureEnabled);
    }

    public void setShowArButton(boolean show) {
        if (arViewPlugin != null) arViewPlugin.setButtonVisible(show);
    }

    // Colours reach the views through applyColorTheme only after a successful load.
    public void setSubViewBackgroundColor(int color) {
        if (subViewBackgroundColor == color) return;
        subViewBackgroundColor = color;

        applyColorTheme();

    }

    public void setSubViewTextColor(int color) {
        if (subViewTextColor == color) return;
        subViewTextColor = color;

        applyColorTheme();
    }

    // Booleans are stored as 1 or 0 in the tri-state field.
    public void setSymbolIconAllowOverlap(boolean allowOverlap) {
        int value = allowOverlap ? 1 : 0;
        if (symbolIconAllowOverlap == value) return;
        symbolIconAllowOverlap = value;

        refreshLevelLayers();
    }

    public void setSymbolIconIgnorePlacement(boolean ignorePlacement) {
        int value = ignorePlacement ? 1 : 0;
        if (symbolIconIgnorePlacement == value) return;
        symbolIconIgnorePlacement = value;

        refreshLevelLayers();
    }

    // Null is ignored, so the empty-string variant below keeps the current offset.
    public void setSymbolIconOffsetExpression(Expression expression) {
        if (expression == null) return;
        symbolIconOffsetExpression = expression;

        refreshLevelLayers();
    }

    public void setSymbolIconOffsetExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolIconOffsetExpression(null);
        }
        else {
            symbolIconOffsetExpression = Expression.Converter.convert(expressionString);

            refreshLevelLayers();
        }

    }

    // Null restores the screen-density default built in onCreate.
    public void setSymbolIconSizeExpression(Expression expression) {
        if (expression == null) {
            expression = defaultIconSizeExpression;
        }
        symbolIconSizeExpression = expression;

        refreshLevelLayers();
    }

    public void setSymbolIconSizeExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolIconSizeExpression(null);
        }
        else {
            symbolIconSizeExpression = Expression.Converter.convert(expressionString);
            refreshLevelLayers();
        }
    }

    public void setSymbolTextAllowOverlap(boolean allowOverlap) {
        int value = allowOverlap ? 1 : 0;
        if (symbolTextAllowOverlap == value) return;
        symbolTextAllowOverlap = value;

        refreshLevelLayers();
    }

    public void setSymbolTextIgnorePlacement(boolean ignorePlacement) {
        int value = ignorePlacement ? 1 : 0;
        if (symbolTextIgnorePlacement == value) return;
        symbolTextIgnorePlacement = value;

        refreshLevelLayers();
    }

    // Null restores the default offset without applying the layer properties again, so the map
    // shows it after the next refresh.
    public void setSymbolTextOffsetExpression(Expression expression) {
        if (expression == null) {
            symbolTextOffsetExpression = defaultTextOffsetExpression;
        }
        else {
            symbolTextOffsetExpression = expression;
            refreshLevelLayers();
        }

    }

    public void setSymbolTextOffsetExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolTextOffsetExpression(null);
        }
        else {
            symbolTextOffsetExpression = Expression.Converter.convert(expressionString);
            refreshLevelLayers();
        }
    }

    // Null restores the default text size, which setupMapLayers takes from the venue GeoJSON when
    // present.
    public void setSymbolTextSizeExpression(Expression expression) {
        if (expression == null) {
            expression = defaultTextSizeExpression;
        }
        symbolTextSizeExpression = expression;

        refreshLevelLayers();
    }

    public void setSymbolTextSizeExpressionString(String expressionString) {
        if (TextUtils.isEmpty(expressionString)) {
            setSymbolTextSizeExpression(null);
        }
        else {
            symbolTextSizeExpression = Expression.Converter.convert(expressionString);
            refreshLevelLayers();
        }
    }

    public void setTiltGestureEnabled(boolean enabled) {
        if (enabled == tiltGestureEnabled) return;
        tiltGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.getUiSettings().setTiltGesturesEnabled(tiltGestureEnabled);
    }

    // Both bounds are checked before either is stored, and min must not exceed max. setMinTilt and
    // setMaxTilt alone do not check their order.
    public void setTiltRange(double min, double max) {
        String errorMessage = validateTilt(min, "minTilt");
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        errorMessage = validateTilt(max, "maxTilt");
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        if (min > max) {
            Log.e(TAG, "minTilt must not be larger than maxTilt");
            return;
        }

        minTilt = min;
        maxTilt = max;

        if (mapboxMap != null) {
            mapboxMap.setMinPitchPreference(minTilt);
            mapboxMap.setMaxPitchPreference(maxTilt);
        }

    }

    public void setZoomGestureEnabled(boolean enabled) {
        if (enabled == zoomGestureEnabled) return;
        zoomGestureEnabled = enabled;

        if (mapboxMap != null) mapboxMap.getUiSettings().setZoomGesturesEnabled(zoomGestureEnabled);
    }

    // Same rules as setTiltRange, with the 0 to 25.5 zoom range.
    public void setZoomRange(double min, double max) {
        String errorMessage = validateRange(min, "minZoom");
        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        errorMessage = validateRange(max, "maxZoom");

        if (errorMessage != null) {
            Log.e(TAG, errorMessage);
            return;
        }

        if (min > max) {
            Log.e(TAG, "minZoom must not be larger than maxZoom");
            return;
        }

        minZoom = min;
        maxZoom = max;

        if (mapboxMap != null) {
            mapboxMap.setMinZoomPreference(minZoom);
            mapboxMap.setMaxZoomPreference(maxZoom);
        }
    }

    // Returns false and logs when the style is null or when isFullyLoaded() is false.
    private boolean isStyleLoaded() {

        if (this.mapStyle == null) {
            Log.e(TAG, "mapboxStyle is null");
            return false;
        }
        else {
            if (!mapStyle.isFullyLoaded()) {
                Log.e(TAG, "mapboxStyle is not fully loaded");
                return false;
            }
        }

        return true;
    }

    // Narrows every fragment layer to one level and applies all style-dependent properties again;
    // the setters reach the map through refreshLevelLayers and this method. Features whose level
    // property is the unknown level show on every floor.
    @SuppressLint("MissingPermission")
    private void applyLevelFilters(int levelNumber) {
        if (loadState != RouteStatus.SUCCESS) {
            return;
        }
        Expression filterLevel = Expression.in(Expression.get(PROPERTY_LEVEL), Expression.literal(new int[]{levelNumber, VenueLocation.UNKNOWN_LEVEL}));
        Expression filterLevelLine = Expression.all(filterLevel, Expression.eq(Expression.get("type"), Expression.literal("level")));
        setLayerFilter("levelbase-layer", filterLevelLine);
        setLayerFilter("levelbase-layer-border", filterLevelLine);
        // Non-level features are split between the walkway and full layers by the same test:
        // outdoor categories or below_path 1 go to the walkway layers, the rest to the full
        // layers.
        Expression filterLevelWalkway = Expression.all(filterLevel, Expression.neq(Expression.get("type"), Expression.literal("level")), Expression.any(Expression.in(Expression.get("category"), Expression.literal(outdoorTypes)), Expression.eq(Expression.get("below_path"), Expression.literal(1))));
        setLayerFilter("walkway-layer", filterLevelWalkway);
        setLayerFilter("walkway-layer-border", filterLevelWalkway);
        Expression filterLevelFull = Expression.all(filterLevel, Expression.neq(Expression.get("type"), Expression.literal("level")), Expression.not(Expression.in(Expression.get("category"), Expression.literal(outdoorTypes))), Expression.neq(Expression.get("below_path"), Expression.literal(1)));
        setLayerFilter(FULL_LAYER_ID, filterLevelFull);
        setLayerFilter(LEVEL_FULL_LAYER_ID, filterLevelFull);
        Layer layerPoiClickable = findLayerById("poi-clickable-layer");
        setLayerFilter(layerPoiClickable, filterLevel);
        // POIs with icon_format icon_text keep a centred icon without offset and text anchored at
        // its top with the default offset; other POIs use the configured offsets and anchor. The
        // step expressions hide icons and text below their minimum zoom, so with 17 they show from
        // zoom 17.
        setLayerProperties(layerPoiClickable, PropertyFactory.iconSize(symbolIconSizeExpression),
                PropertyFactory.iconAllowOverlap(symbolIconAllowOverlap == 1),
                PropertyFactory.iconIgnorePlacement(symbolIconIgnorePlacement == 1),
                PropertyFactory.iconAnchor(Expression.match(Expression.get("icon_format"), Expression.literal("icon_text"), Expression.literal("center"), Expression.literal("center"))),
                PropertyFactory.iconOffset(Expression.match(Expression.get("icon_format"), Expression.literal("icon_text"), Expression.literal(new float[]{0f, 0f}), symbolIconOffsetExpression)),
                PropertyFactory.iconOpacity(Expression.step(Expression.zoom(),
                        Expression.literal(0),
                        Expression.stop(Expression.literal(minimumZoomToShowIcon), Expression.literal(1))
                        )),
                PropertyFactory.textSize(symbolTextSizeExpression),
                PropertyFactory.textAllowOverlap(symbolTextAllowOverlap == 1),
                PropertyFactory.textIgnorePlacement(symbolTextIgnorePlacement == 1),
                PropertyFactory.textField(labelExpression),
                PropertyFactory.textTransform(poiTextTransform),
                PropertyFactory.textAnchor(Expression.match(Expression.get("icon_format"), Expression.literal("icon_text"), Expression.literal("top"), Expression.literal(poiTextAnchor))),
                PropertyFactory.textOffset(Expression.match(Expression.get("icon_format"), Expression.literal("icon_text"), defaultTextOffsetExpression, symbolTextOffsetExpression)),
                PropertyFactory.textOpacity(Expression.step(Expression.zoom(),
                        Expression.literal(0),
                        Expression.stop(Expression.literal(minimumZoomToShowText), Expression.literal(1))
                ))
        );

        // Background colour and width go to the full route line, foreground ones to the animated
        // line drawn above it.
        Layer layerNavLine = findLayerById("nav-line-layer");
        setLayerFilter(layerNavLine, filterLevel);
        setLayerProperties(layerNavLine, PropertyFactory.lineColor(navigationLineBackgroundColor), PropertyFactory.lineWidth(navigationLineBackgroundWidthExpression));
        setLayerProperties(findLayerById("animated-line-layer"), PropertyFactory.lineColor(navigationLineForegroundColor),
                PropertyFactory.lineWidth(navigationLineForegroundWidthExpression));

        Layer layerNavInstruction = findLayerById("navigation-instruction-layer");
        setLayerFilter(layerNavInstruction, filterLevel);
        // An unknown style value leaves the layer's previous text and icon as they were.
        switch (navigationInstructionOverlayStyle) {
            case NAVIGATION_INSTRUCTION_OVERLAY_NONE:
                setLayerProperties(layerNavInstruction, PropertyFactory.textField(""), PropertyFactory.iconImage(""));
                break;
            case NAVIGATION_INSTRUCTION_OVERLAY_TEXT_UPDOWN:
            case NAVIGATION_INSTRUCTION_OVERLAY_TEXT_GOTO:
                setLayerProperties(layerNavInstruction, PropertyFactory.textField(Expression.get("text")), PropertyFactory.iconImage(""),
                        PropertyFactory.textColor(Expression.color(navigationInstructionTextColor)),
                        PropertyFactory.textSize(navigationInstructionTextSizeExpression));
                break;
            case NAVIGATION_INSTRUCTION_OVERLAY_NEXT_STEP_BUTTON:
                // Style 3 uses nextStepImageName as the icon image name and falls back to
                // "next-step-image", which loadMarkerImages registers.
                setLayerProperties(layerNavInstruction, PropertyFactory.textField(""),
                        PropertyFactory.iconImage(TextUtils.isEmpty(nextStepImageName) ? "next-step-image" : nextStepImageName),
                        PropertyFactory.iconSize(nextStepImageSizeExpression));
                break;
        }
        setLayerFilter("highlight-poi-layer", filterLevel);
        setLayerFilter("markers-style-layer", filterLevel);
        setLayerFilter("custom-markers-style-layer", filterLevel);
        setLayerFilter(AUTO_NAV_LAYER_ID, filterLevel);
        // arViewPlugin must already be set; it is dereferenced without a null check.
        arViewPlugin.filterAlarmLevel(levelNumber);
    }

    // Turns the route lines on one level into point sequences for the 100 ms animation timer,
    // replacing any previous animation.
    private void buildLevelLines(int level) {
        VenueData data = routeFeatures.get();
        if (data == null)
            return;

        // The previous subscription is released before animatedLineSubscription is overwritten
        // below.
        disposeRouteSubscription();

        LinkedList<PolygonPoints> lines = new LinkedList<>();
        for (Feature routeFeature : data.features.features()) {
            if (routeFeature.getNumberProperty(PROPERTY_LEVEL).intValue() != level)
                continue;
            LineString geo = (LineString) routeFeature.geometry();
            PolygonPoints line = new PolygonPoints();
            double lineLength = TurfMeasurement.length(geo, "meters");
            line.route = new ArrayList<>();
            // Points are taken every metre along the line, up to the rounded length. A 3.6 m line
            // gives points at 0, 1, 2 and 3 m; a line under 0.5 m gives none and is skipped.
            for (double distance = 0; distance < Math.round(lineLength); ++distance) {
                line.route.add(TurfMeasurement.along(geo, distance, "meters"));
            }
            if (line.route.size() == 0)
                continue;
            line.index = 0;
            line.shownPoints = new ArrayList<>();
            lines.add(line);
        }
        // With nothing on this level, the animated lines are cleared and no new subscription is
        // started.
        if (lines.size() == 0) {
            animatedLines.set(null);
            return;
        }
        animatedLines.set(lines);
        // Every 100 ms updateAnimatedLine adds one point per line. Disposing runs
        // clearAnimatedLine, which empties the animated source.
        animatedLineSubscription = Observable.interval(100L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(this::clearAnimatedLine)
                .subscribe(this::updateAnimatedLine);
    }

    @SuppressLint({"MissingPermission", "ResourceType"})
    private void finishInitialization(final int generation) {
        buildZoneData();
        applyMapOptions();
        loadMarkerImages();
        setupMapLayers();
        selectedPoi = null;
        arViewPlugin.setupButtonListener();
        loadIconsAsync(generation);

        applyInitialCameraPosition();

        // This must come before applyLevelFilters, which returns early unless loadState is
        // SUCCESS; swapping the two lines would leave every layer unfiltered.
        loadState = RouteStatus.SUCCESS;
        applyLevelFilters(currentLevel.getLevel());

        if (mapInitListener != null) mapInitListener.onSuccess();
        if (defaultLocationEngineEnabled) {
            if (locationEngineController == null) {
                locationEngineController = new DefaultLocationEngineController();
            }
            locationEngineController.initialize();
        }
    }

    // Icon files are decoded on the io scheduler, and the result is applied on the main thread
    // only if the request is still current.
    private void loadIconsAsync(final int generation) {
        Observable.fromCallable(() -> loadIcons(generation))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(images -> onImagesLoaded(generation, images));
    }

    // Runs from both the data callback and the style callback. Once finishInitialization has set
    // SUCCESS, the ONGOING check stops further runs for that load.
    private void finishIfReady() {
        if (loadState != RouteStatus.ONGOING) {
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

    // Only an ongoing load can fail, so a late failure does not overwrite SUCCESS.
    private void markFailed() {
        if (loadState != RouteStatus.ONGOING) {
            return;
        }
        loadState = RouteStatus.FAILED;
        if (mapInitListener != null) {
            mapInitListener.onFailed();
        }
    }

    // Heading from the location component's compass engine; NaN before the style has loaded or
    // without a compass.
    private float currentHeading() {
        if (locationComponent == null) {
            return Float.NaN;
        }
        com.mapbox.mapboxsdk.location.CompassEngine compass = locationComponent.getCompassEngine();
        if (compass == null) {
            return Float.NaN;
        }
        return compass.getLastHeading();
    }

    // With one section or none there is nothing to switch. When the camera centre leaves the
    // current section's polygon, the section with the nearest polygon becomes current, and the
    // search stops early at distance 0.
    private void updateNearestSection() {
        if (sectionsByZone == null || sectionsByZone.size() <= 1)
            return;

        if (loadState != RouteStatus.SUCCESS)
            return;

        LatLng centerCamera = mapboxMap.getCameraPosition().target;
        Point centerPoint = Point.fromLngLat(centerCamera.getLongitude(), centerCamera.getLatitude());
        if (TurfJoins.inside(centerPoint, polygonsByZone.get(currentSection.getZoneCode())))
            return;

        double minDistance = 9e+09;
        Section section = null;

        for (Map.Entry<String, Polygon> group : polygonsByZone.entrySet()) {
            Polygon polygonZoneRepresent = group.getValue();
            double currentDistance = GeometryUtil.distanceToPolygon(centerPoint, polygonZoneRepresent);
            if (currentDistance < minDistance) {
                section = sectionsByZone.get(group.getKey());
                minDistance = currentDistance;
                if (minDistance == 0.0) break;
            }
        }

        boolean needNotifyLevelChange = false;
        // The level number carries over when the new zone has it. Otherwise the previous Level
        // object stays current, even though its zone differs.
        Level level = levelsByZoneAndId.get(section.getZoneCode()).get(currentLevel.getLevel());
        if (level != null) {
            needNotifyLevelChange = true;
            currentLevel = level;
        }

        this.currentSection = section;
        refreshTitle();

        // The section listener is called even when the nearest section is the current one.
        if (sectionChangeListener != null) {
            sectionChangeListener.onSectionInViewChange(section);
        }

        if (needNotifyLevelChange && levelChangeListener != null) {
            levelChangeListener.onLevelChange(currentLevel.getLevel());
        }
    }

    private void clearAnimatedLine() throws Exception {
        // Runs when the animation subscription is disposed.
        setGeoJsonSourceData("animated-line-source", EMPTY_COLLECTION);
    }

    // Runs 50 ms after the selection; a route started meanwhile may have cleared it.
    private void moveToSelectedPoi() {
        if (selectedPoi != null) {
            goToPosition(selectedPoi.getVenueLocation(), 19D, null, null, null);
        }
    }

    // Also refreshes the level spinner, whose items depend on the section.
    private void refreshTitle() {
        if (currentSection == null) {
            zoneText.setText("");
        } else {
            zoneText.setText(
                    LocaleHelper.getName(getContext(), currentSection.getName()));
        }
        levelAdapter.notifyDataSetChanged();
    }

    // Does nothing before a level is chosen; applyLevelFilters also waits for SUCCESS.
    private void refreshLevelLayers() {
        if (currentLevel == null) {
            return;
        }
        applyLevelFilters(currentLevel.getLevel());
    }

    private void resetNavigation() {
        setNavigationControlsVisible(false);
        // UI and markers are reset first, then the route state. Clearing routeFeatures and
        // animatedLines before disposal means a later buildLevelLines finds no route data.
        removeMarkerOfType(2, true);
        stopAutoNavigation();
        // The spoken instructions belong to this route, so they are stopped and dropped with it.
        if (pathInstructionVoice != null) {
            pathInstructionVoice.stopTextToSpeech();
            pathInstructionVoice = null;
        }
        // Navigation is over, so a route request still queued or running for it is dropped rather
        // than restarting it when its result comes in.
        synchronized (navigationLock) {
            while (pendingTasks.size() != 0) {
                pendingTasks.pollLast().status = PendingStatus.Discarded;
            }
        }

        navigationMode = NavigationMode.None;
        navigationOrigin = null;
        navigationDestination = null;
        currentNode = null;
        destinationLocation = null;
        isRouteRecalculated = false;
        navigationPaths = null;
        routeFeatures.set(null);
        animatedLines.set(null);
        setGeoJsonSourceData("nav-line-source", EMPTY_COLLECTION);
        setGeoJsonSourceData("navigation-instruction-source", EMPTY_COLLECTION);
        disposeRouteSubscription();
        restartTimer(true);
        arViewPlugin.stopAr();
    }

    // Any exception, such as an ar_navigation value that is not a map, is caught and logged, so
    // applying it never interrupts view creation or configuration.
    private void applyArConfiguration() {
        try {
            Map<String, Object> arConfigMap = (Map<String, Object>) configMap.get("ar_navigation");
            if (arViewPlugin != null) {
                arViewPlugin.applyConfiguration(arConfigMap);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("%s. Fail to set ar_navigation configuration", "setConfigFromMapObjForArViewPlugin"), e);
        }

    }

    // The origin shows the current-location text when navigating from the user's position, and the
    // origin's name and address in a demonstration.
    private void updateNavigationLabels() {
        Context appContext = getContext().getApplicationContext();
        Resources localizedResources = LocaleHelper.getResources(getContext());
        fromLabel.setText(localizedResources.getText(R.string.cpn_navigation_origin_label));
        toLabel.setText(localizedResources.getText(R.string.cpn_navigation_destination_label));

        if (navigationMode == NavigationMode.FromCurLocBegin || navigationMode == NavigationMode.FromCurLocContinue) {
            originNameText.setText(localizedResources.getString(R.string.cpn_my_current_location));
            originAddressText.setText("");
        } else if (navigationMode == NavigationMode.Demonstration) {
            originNameText.setText(LocaleHelper.getName(appContext, originName));
            originAddressText.setText(LocaleHelper.getName(appContext, originAddress));
        }

        if (navigationDestination != null) {
            destinationNameText.setText(LocaleHelper.getName(appContext, destinationName));
            destinationAddressText.setText(LocaleHelper.getName(appContext, destinationAddress));
        }
        endNavigationButton.setText(localizedResources.getString(R.string.cpn_end_navigation));

        arViewPlugin.updateDestinationLabel();
    }

    // routeFeatures must be set before buildLevelLines runs, because the animation reads the lines
    // from it.
    private void restoreRouteSource() {
        VenueData venueData = buildRouteFeatures(navigationPaths);
        routeFeatures.set(venueData);
        setGeoJsonSourceData("nav-line-source", venueData.features);
        setGeoJsonSourceData("navigation-instruction-source", venueData.areas);
    }

    // The selection marker uses the drawable from setPoiMarker if set; the other three images are
    // fixed resources.
    private void loadMarkerImages() {
        Resources resources = getResources();
        if (markerDrawable == null) {
            markerDrawable = getResources().getDrawable(R.drawable.cpn_ic_poimarker, null);
        }
        mapStyle.addImage(MARKER_IMAGE_ID, markerDrawable);
        mapStyle.addImage("highlight-image", resources.getDrawable(R.drawable.bg_circle, null));
        mapStyle.addImage("next-step-image", resources.getDrawable(R.drawable.next_step, null));
        mapStyle.addImage(AUTO_NAV_LAYER_NAME, resources.getDrawable(R.drawable.bg_auto_nav_dot, null));
    }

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
            if (args.containsKey("initialCameraBearing")) {
                initialBearing = args.getDouble("initialCameraBearing");
            } else {
                initialBearing = this.readFloatResource(resources,
                        R.dimen.cpn_mapview_camera_initial_bearing);
            }
        }
        // Bearing order is setter value, then argument, then resource. Tilt has no argument key.
        positionBuilder.bearing(initialBearing);

        // Initial Tilt
        String tiltName;
        if (Double.isNaN(initialTilt)) {
            initialTilt = this.readFloatResource(resources,
                    R.dimen.cpn_mapview_camera_initial_tilt);
            tiltName = "cpn_mapview_camera_initial_Tilt";
        } else {
            tiltName = "initialTilt";
        }
        String tiltErrorMessage = this.validateTilt(initialTilt, tiltName);
        if (tiltErrorMessage != null) {
            throw new IllegalArgumentException(tiltErrorMessage);
        }
        // minTilt and maxTilt were set by applyMapOptions, which runs first. An initial tilt
        // outside them throws.
        if (initialTilt < minTilt || initialTilt > maxTilt) {
            throw new IllegalArgumentException(String.format("%s must be between within the range defined by %s and %s",
                    tiltName, minTilt, maxTilt));
        }
        positionBuilder.tilt(initialTilt);

        // Initial Zoom
        String zoomName;
        if (Double.isNaN(initialZoom)) {
            if (args.containsKey("initialCameraZoom")) {
                initialZoom = args.getDouble("initialCameraZoom");
                zoomName = "BUNDLE_KEY_INITIAL_CAMERA_ZOOM";
            } else {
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
        // Same check for zoom against the limits resolved in applyMapOptions.
        if (initialZoom < minZoom || initialZoom > maxZoom) {
            throw new IllegalArgumentException(String.format("%s must be between within the range defined by %s and %s",
                    zoomName, minZoom, maxZoom));
        }
        positionBuilder.zoom(initialZoom);

        // Initial Latitude & Longitude
        if (Double.isNaN(initialLatitude)
                && args.containsKey("initialCameraLatitude")) {
            // Argument coordinates are read only when setInitialCoordinate was not used, and an
            // out-of-range value throws.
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

        Point initialCoordinates = (!Double.isNaN(initialLatitude) && !Double.isNaN(initialLongitude)) ?
                Point.fromLngLat(initialLongitude, initialLatitude) : null;

        // First try the default level given by the venue info
        String defaultLevelCode;
        Section section = null;
        Polygon sectionShape = null;
        Level level = null;
        Info info = dataApi.getInfo();
        // The venue's default level, looked up by its slug, is tried first.
        if (info != null && (defaultLevelCode = info.getDefaultLevelSlug()) != null) {
            level = dataApi.getLevelByCode(defaultLevelCode);
        }

        // Default Level exists
        if (level != null) {
            Log.d(TAG, "Initial display: Attempt with default level");
            section = sectionsByZone.get(level.getZoneCode());
            sectionShape = polygonsByZone.get(level.getZoneCode());

            // Given coordinates are kept only when they fall inside the default level's section
            // shape. Otherwise the camera is centred on that section. A zone without a section has
            // no shape either; the default method below then picks the section.
            if (sectionShape != null && (initialCoordinates == null
                    || section == null
                    || !TurfJoins.inside(initialCoordinates, sectionShape))) {
                // The given coordinates are replaced by the section's box centre. For example,
                // west 10.0, south 20.0, east 10.2, north 20.4 gives (10.1, 20.2).
                double[] extent = TurfMeasurement.bbox(sectionShape);
                initialCoordinates = Point.fromLngLat((extent[0] + extent[2]) / 2,
                        (extent[1] + extent[3]) / 2);
            }
        }

        // Default Level doesn't exists
        if (section == null || level == null || initialCoordinates == null) {
            Log.d(TAG, "Initial display: Attempt with default method");

            // Without given coordinates the centre of the whole venue bounds is used, so the
            // search below has a point.
            if (initialCoordinates == null) {
                LatLng latLng = displayBounds.getCenter();
                initialCoordinates = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
            }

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

                // A level is accepted when nothing is chosen yet, when it is lower than the chosen
                // level, or when it is equal and its section centre is strictly closer; negative
                // levels never qualify. Example: zone A 50 m away with levels 1 and 0, zone B 20 m
                // away with level 0: A's 1 and then 0 are taken, then B's 0 wins as closer.
                for (Level tempLevel : levelsByZone.get(sectionEntry.getKey())) {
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

            if (section == null || level == null) {
                Log.d(TAG, "Initial display: Just pick first-given values");
                // Reached only when no zone has a non-negative level. The first section is taken
                // with the last, and lowest, entry of its level list.
                section = dataApi.getSections().get(0);

                List<Level> levels = levelsByZone.get(section.getZoneCode());

                // Pick the last level of the list
                level = levels.get(levels.size() - 1);
            }
        }

        this.currentSection = section;
        this.currentLevel = level;

        // Prepare the Location Engine
        this.prepareLocationEngine();

        // The camera jumps without animation. finishInitialization applies the filters for the
        // chosen level afterwards.
        positionBuilder.target(new LatLng(initialCoordinates.latitude(), initialCoordinates.longitude()));

        // Apply camera position based on given parameter
        mapboxMap.setCameraPosition(positionBuilder.build());
    }

    /**
     * Method that prepares the sources and layers of the map
     */
    private void setupMapLayers() {
        // Reads the venue GeoJSON once, both for the font-size expression at its top level and for
        // the floor-map source.
        String floormapGeoJson = dataApi.getGeoJson();

        Expression floorFontSize = parseFontSizeExpression(floormapGeoJson);

        // Text size priority: a value set through a setter, then the venue's font_expression, then
        // the resource expression.
        defaultTextSizeExpression = floorFontSize != null ?
                floorFontSize : Expression.Converter.convert(getResources().getString(
                R.string.cpn_text_size_expression));

        symbolTextSizeExpression = (symbolTextSizeExpression == null  ?
                defaultTextSizeExpression  : symbolTextSizeExpression);

        labelExpression = buildLabelExpression();

        // Prepare Source data
        GeoJsonSource floormapSource = new GeoJsonSource(ORIGIN_SOURCE, floormapGeoJson);
        // Each source goes through addSource, which records its id for reload and refuses
        // duplicates.
        addSource(floormapSource);

        GeoJsonSource navLineSource = new GeoJsonSource("nav-line-source", EMPTY_COLLECTION);
        addSource(navLineSource);

        GeoJsonSource animatedLineSource = new GeoJsonSource("animated-line-source", EMPTY_COLLECTION);
        addSource(animatedLineSource);

        GeoJsonSource instructionSource = new GeoJsonSource("navigation-instruction-source", EMPTY_COLLECTION);
        addSource(instructionSource);

        GeoJsonSource markersSource = new GeoJsonSource("markers-source", markersCollection);
        addSource(markersSource);

        GeoJsonSource customSource = new GeoJsonSource(CUSTOMER_MARKERS_SOURCE, customMarkers);
        addSource(customSource);

        GeoJsonSource highlightSource = new GeoJsonSource(HIGHLIGHT_SOURCE, EMPTY_COLLECTION);
        addSource(highlightSource);

        GeoJsonSource autoNavSource = new GeoJsonSource(SOURCE_AUTO_NAVIGATION, EMPTY_COLLECTION);
        addSource(autoNavSource);

        // Properties shared by the border layers, line width follows the zoom
        Resources res = getResources();
        float opacityValue = this.readFloatResource(res,
                R.dimen.cpn_walkway_layer_opacity);
        // Border width follows zoom linearly between stops; at zoom 19, halfway from 17 to 21, it
        // is 1.5.
        PropertyValue[] borderProperties = {
                PropertyFactory.lineColor(Expression.get("fill")),
                PropertyFactory.lineWidth(
                        Expression.interpolate(
                                Expression.linear(),
                                Expression.zoom(),
                                Expression.stop(1, 0.5),
                                Expression.stop(17, 1),
                                Expression.stop(21, 2),
                                Expression.stop(25, 3))
                )
        };
        // Level base layer for 3D map view
        FillExtrusionLayer extrudedFloorLayer = new FillExtrusionLayer("levelbase-layer",
                ORIGIN_SOURCE);
        extrudedFloorLayer.setProperties(
                PropertyFactory.fillExtrusionColor(Expression.get("fill")),
                PropertyFactory.fillExtrusionHeight(Expression.get("height")),
                PropertyFactory.fillExtrusionBase(Expression.get("base_height")),
                PropertyFactory.fillExtrusionOpacity(opacityValue)
        );

        // For 2D map view
        FillLayer floorLayer = new FillLayer("levelbase-layer", ORIGIN_SOURCE);
        floorLayer.setProperties(
                PropertyFactory.fillColor(Expression.get("fill")),
                PropertyFactory.fillAntialias(true),
                PropertyFactory.fillOpacity(opacityValue)
        );
        LineLayer floorLayerBorder = new LineLayer("levelbase-layer-border", ORIGIN_SOURCE);
        floorLayerBorder.setProperties(borderProperties);

        // Prepare walkwayLayer for 3D map view
        FillExtrusionLayer extrudedWalkwayLayer = new FillExtrusionLayer("walkway-layer",
                ORIGIN_SOURCE);
        extrudedWalkwayLayer.setProperties(
                PropertyFactory.fillExtrusionColor(Expression.get("fill")),
                PropertyFactory.fillExtrusionHeight(Expression.get("height")),
                PropertyFactory.fillExtrusionBase(Expression.get("base_height")),
                PropertyFactory.fillExtrusionOpacity(opacityValue)
        );

        // For 2D map view
        FillLayer walkwayLayer = new FillLayer("walkway-layer", ORIGIN_SOURCE);
        walkwayLayer.setProperties(
                PropertyFactory.fillColor(Expression.get("fill")),
                PropertyFactory.fillAntialias(true),
                PropertyFactory.fillOpacity(opacityValue)
        );
        LineLayer walkwayLayerBorder = new LineLayer("walkway-layer-border", ORIGIN_SOURCE);
        walkwayLayerBorder.setProperties(borderProperties);

        // Create navigation line layer
        LineLayer navLineLayer = new LineLayer("nav-line-layer", "nav-line-source");
        navLineLayer.setProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
        );

        // Create animated line Layer
        LineLayer animatedLineLayer = new LineLayer("animated-line-layer", "animated-line-source");
        animatedLineLayer.setProperties(
                PropertyFactory.lineDasharray(LINE_DASH_ARRAY),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"));

        float opacityFillLayer = this.readFloatResource(res,
                R.dimen.cpn_full_layer_opacity);

        // Create full floor layer
        FillExtrusionLayer extrudedFullLayer = new FillExtrusionLayer(FULL_LAYER_ID,
                ORIGIN_SOURCE);
        extrudedFullLayer.setProperties(
                PropertyFactory.fillExtrusionColor(Expression.get("fill")),
                PropertyFactory.fillExtrusionHeight(Expression.get("height")),
                PropertyFactory.fillExtrusionBase(Expression.get("base_height")),
                PropertyFactory.fillExtrusionOpacity(opacityFillLayer)
        );
        FillLayer fullLayer = new FillLayer(FULL_LAYER_ID, ORIGIN_SOURCE);
        fullLayer.setProperties(
                PropertyFactory.fillColor(Expression.get("fill")),
                PropertyFactory.fillAntialias(true),
                PropertyFactory.fillOpacity(opacityFillLayer)

        );
        LineLayer fullLayerBorderLayer = new LineLayer(LEVEL_FULL_LAYER_ID, ORIGIN_SOURCE);
        fullLayerBorderLayer.setProperties(borderProperties);

        // Create Navigation instruction layer
        SymbolLayer instructionLayer = new SymbolLayer("navigation-instruction-layer", "navigation-instruction-source");
        instructionLayer.withProperties(
                PropertyFactory.textHaloWidth(0.7f),
                PropertyFactory.textAnchor("top"),
                PropertyFactory.textIgnorePlacement(false),
                PropertyFactory.textAllowOverlap(false),
                PropertyFactory.textHaloColor(Expression.color(res.getColor(android.R.color.white))),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.iconIgnorePlacement(false),
                PropertyFactory.iconAllowOverlap(false)
        );

        // Create POI icons layer
        SymbolLayer poiIconsLayer = new SymbolLayer("poi-clickable-layer", ORIGIN_SOURCE);
        // Icon choice: none for text-only POIs, the POI's own icon when it has one, otherwise the
        // icon named by its primary category code.
        Expression[] poiIconImplStack = {
                Expression.eq(
                        Expression.get("icon_format"),
                        Expression.literal("text")
                ),
                Expression.literal(""),
                Expression.has("primary_icon"),
                Expression.get("primary_icon"),
                Expression.get("primary_category_code")
        };

        poiIconsLayer.withProperties(
                PropertyFactory.iconImage(Expression.switchCase(poiIconImplStack)),
                PropertyFactory.textTransform(poiTextTransform),
                PropertyFactory.textColor(Expression.get("color", Expression.get("style", Expression.get("poi")))),
                PropertyFactory.textHaloColor(Expression.color(res.getColor(android.R.color.white))),
                PropertyFactory.textHaloWidth(0.7f)
        );

        // Create Markers Icon layer
        SymbolLayer markersIconLayer = new SymbolLayer("markers-style-layer", "markers-source");
        // Internal markers ignore collisions. Custom markers take part in collision and are
        // ordered by their z-order property.
        markersIconLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("bottom"),
                PropertyFactory.iconImage(Expression.get(imageNameKey)),
                PropertyFactory.iconSize(Expression.get(imageScaleKey))
        );

        SymbolLayer customMarkersIconLayer = new SymbolLayer("custom-markers-style-layer", CUSTOMER_MARKERS_SOURCE);
        customMarkersIconLayer.withProperties(
                PropertyFactory.iconAllowOverlap(false),
                PropertyFactory.iconIgnorePlacement(false),
                PropertyFactory.iconAnchor("bottom"),
                PropertyFactory.iconImage(Expression.get(imageNameKey)),
                PropertyFactory.iconSize(Expression.get(imageScaleKey)),
                PropertyFactory.symbolSortKey(Expression.get(imageZOrderKey))
        );

        // For creating the highlighted POI
        final String lang = LocaleHelper.getLanguageCode(getContext(), true);
        // The highlight label uses the language at layer creation. Unlike POI labels, it is not
        // rebuilt when the language preference changes.
        SymbolLayer highlightLayer = new SymbolLayer("highlight-poi-layer", HIGHLIGHT_SOURCE);
        highlightLayer.withProperties(
                PropertyFactory.textAnchor("top"),
                PropertyFactory.textOffset(new Float[] {0f, 0.5f}),
                PropertyFactory.textHaloWidth(0.7f),
                PropertyFactory.textColor(Expression.literal("#FF0000")),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textHaloColor(Expression.color(res.getColor(android.R.color.white))),
                PropertyFactory.textField(Expression.switchCase(
                        Expression.has("poi"),
                        Expression.get(lang, Expression.get("name", Expression.get("poi"))),
                        Expression.get(lang, Expression.get("name")))
                ),
                PropertyFactory.textSize(defaultTextSizeExpression),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.iconImage("highlight-image"),
                PropertyFactory.iconSize(markerScale),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)
        );

        // For creating the auto navigation POI
        SymbolLayer autoNavLayer = new SymbolLayer(AUTO_NAV_LAYER_ID, SOURCE_AUTO_NAVIGATION);
        autoNavLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center"),
                PropertyFactory.iconImage(AUTO_NAV_LAYER_NAME),
                PropertyFactory.iconSize(markerScale)
        );

        // Find the first and the last location layers to place the level layers around them
        String firstLayerId = null;
        String lastLayerId = null;
        // The location component's layers, whose ids start with mapbox-location, split the stack.
        // Venue layers go below the first of them and marker and instruction layers above the
        // last, so the blue dot sits between.
        for (Layer layer : mapStyle.getLayers()) {
            String id = layer.getId();

            // First occurrence of layer in the list
            if (id.startsWith("mapbox-location")  && firstLayerId == null) {
                firstLayerId = id;
                lastLayerId = firstLayerId;
            } else if (id.startsWith("mapbox-location")) {
                lastLayerId = id;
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
            for (final Layer layer : layersToAddBelow) {
                addLayer(layer, null, 0);
            }

            for (final Layer layer : layersToAddAbove) {
                addLayer(layer, null, 0);
            }
        } else {
            // Each layer goes directly below the first location layer, so later ones stack above
            // earlier ones and the final order is the list order.
            for (final Layer layer : layersToAddBelow) {
                addLayer(layer, firstLayerId, -1);
            }

            // Each addLayerAbove inserts right above the last location layer, so adding in reverse
            // leaves the list order from bottom to top: markers, custom markers, instructions,
            // then the auto-navigation dot.
            for (int i = layersToAddAbove.size() - 1; i >= 0; i--) {
                addLayer(layersToAddAbove.get(i), lastLayerId, 1);
            }
        }

        arViewPlugin.addMapLayers();
    }

	@SuppressLint("DefaultLocale")
	private void applyMapOptions() {
		// Shows the controls hidden since onCreateView, applies UI settings, and resolves and
		// checks the tilt and zoom limits. An invalid or inverted limit throws
		// IllegalArgumentException during initialization.
		Resources r = getResources();
		Bundle args = getArguments();
        if (zoneLabelEnabled) {
            zoneText.setVisibility(View.VISIBLE);
        } else {
            zoneText.setVisibility(View.INVISIBLE);
        }
        applyGravityLayout(zoneLabelGravity, zoneText, r.getDimensionPixelSize(R.dimen.cpn_txtzone_margin));

        if (floorSelectorEnabled) {
            levelSpinner.setVisibility(View.VISIBLE);
        } else {
            levelSpinner.setVisibility(View.INVISIBLE);
        }

        mapView.setVisibility(View.VISIBLE);
		locateAndLevelButtons.setVisibility(View.VISIBLE);
		applyGravityLayout(locationButtonGroupGravity, locateAndLevelButtons, r.getDimensionPixelSize(R.dimen.cpn_buttons_column_margin));

		if (toggleLocationButtonEnabled) {
			locateButton.setVisibility(View.VISIBLE);
		} else {
			locateButton.setVisibility(View.INVISIBLE);
		}


		UiSettings uiSettings = mapboxMap.getUiSettings();
		uiSettings.setLogoEnabled(false);
		uiSettings.setAttributionEnabled(false);
		uiSettings.setCompassEnabled(compassEnabled);

		uiSettings.setCompassGravity(compassGravity);
		uiSettings.setTiltGesturesEnabled(tiltGestureEnabled);
		uiSettings.setRotateGesturesEnabled(rotateGestureEnabled);
		uiSettings.setZoomGesturesEnabled(zoomGestureEnabled);
		uiSettings.setScrollGesturesEnabled(scrollGestureEnabled);

		// The camera is confined to the venue bounds only while the boundary limit is enabled; null
		// lifts the limit.
		if (cameraBoundaryLimitToVenueEnabled) {
			cameraBounds = displayBounds;
		} else {
			cameraBounds = null;
		}
		mapboxMap.setLatLngBoundsForCameraTarget(cameraBounds);


		// Tilt limits come from the setters or resources; unlike zoom there is no argument key.
		String minTiltFieldName;
		if (Double.isNaN(minTilt)) {
			minTiltFieldName = "cpn_mapview_camera_min_tilt";
			minTilt = readFloatResource(r, R.dimen.cpn_mapview_camera_min_tilt);
		} else {
			minTiltFieldName = "minTiltPreference";
		}
		// validate value
		String errMsg = validateTilt(minTilt, minTiltFieldName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}


		String maxTiltFieldName;
		if (Double.isNaN(maxTilt)) {
			maxTiltFieldName = "cpn_mapview_camera_max_tilt";
			maxTilt = readFloatResource(r, R.dimen.cpn_mapview_camera_max_tilt);
		} else {
			maxTiltFieldName = "maxTiltPreference";
		}

		// validate value
		errMsg = validateTilt(maxTilt, maxTiltFieldName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}

		if (minTilt > maxTilt) {
			throw new IllegalArgumentException(String
					.format("%s must not be larger than %s", minTiltFieldName, maxTiltFieldName));
		}

		mapboxMap.setMinPitchPreference(minTilt);
		mapboxMap.setMaxPitchPreference(maxTilt);

		// Read camera zoom limits: preference, then bundle argument, then resource

		String minZoomFieldName;
		// Zoom limits come from the setter value, then the argument key, then the resource. The
		// field name in the error message tells which source was bad.
		if (Double.isNaN(minZoom)) {
			if (args.containsKey(BUNDLE_KEY_CAMERA_MIN_ZOOM)) {
				minZoom = args.getDouble(BUNDLE_KEY_CAMERA_MIN_ZOOM);
				minZoomFieldName = "BUNDLE_KEY_CAMERA_MIN_ZOOM";
			} else {
				minZoom = r.getInteger(R.integer.cpn_mapview_camera_min_zoom);
				minZoomFieldName = "cpn_mapview_camera_min_zoom";
			}
		} else {
			minZoomFieldName = "minZoomPreference";
		}

		// validate value
		errMsg = validateRange(minZoom, minZoomFieldName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}


		String maxZoomFieldName;
		if (Double.isNaN(maxZoom)) {
			if (args.containsKey(BUNDLE_KEY_CAMERA_MAX_ZOOM)) {
				maxZoom = args.getDouble(BUNDLE_KEY_CAMERA_MAX_ZOOM);
				maxZoomFieldName = "BUNDLE_KEY_CAMERA_MAX_ZOOM";
			} else {
				maxZoom = r.getInteger(R.integer.cpn_mapview_camera_max_zoom);
				maxZoomFieldName = "cpn_mapview_camera_max_zoom";
			}
		} else {
			maxZoomFieldName = "maxZoomPreference";
		}

		errMsg = validateRange(maxZoom, maxZoomFieldName);
		if (errMsg != null) {
			throw new IllegalArgumentException(errMsg);
		}

		if (minZoom > maxZoom) {
			throw new IllegalArgumentException(String
					.format("%s must not be larger than %s", minZoomFieldName, maxZoomFieldName));
		}

		mapboxMap.setMinZoomPreference(minZoom);

		mapboxMap.setMaxZoomPreference(maxZoom);

	}

	/**
	 * Split data into respective zones
	 */

	@SuppressLint("ClickableViewAccessibility")
	private void buildZoneData() {
		// Build Sections
	    List<Section> sections = dataApi.getSections();
		// The maps are cleared and refilled, so data from a previous load does not remain.
		sectionsByZone.clear();
		polygonsByZone.clear();
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
		for (Section section : sections) {
			List<List<Point>> polygons = new ArrayList<List<Point>>();
			boolean useBounding = true;
			try {
				Bounding bounding = section.getBounding();
				if (bounding.getType().equals("Polygon")) {
					List<Point> polygon = new ArrayList<Point>();
					// Bounding coordinates are a flat list of longitude, latitude pairs: [10.0,
					// 20.0, 10.1, 20.0, ...] gives points (10.0, 20.0), (10.1, 20.0) and so on. A
					// malformed list throws here and falls back to the box.
					for (int i = 0; i < bounding.getCoordinates().size(); i = i+2) {
						Double lng = bounding.getCoordinates().get(i);
						Double lat = bounding.getCoordinates().get(i+1);
						polygon.add(Point.fromLngLat(lng, lat));
					}
					polygons.add(polygon);
					useBounding = true;
				} else {
					useBounding = false;
					Log.e(TAG, String.format(
							"Section %s: Cannot use polygon bounding because bounding.type is not 'Polygon'. Fallback to WSEN",
							section.getZoneCode()));
				}
			} catch (Exception ex) {
				useBounding = false;
				Log.e(TAG, String.format(
						"Section %s: Cannot use polygon bounding due to corrupted processing. Fallback to WSEN",
						section.getZoneCode()));
				ex.printStackTrace();
			}

			// The WSEN box is read for every section. It is the fallback polygon, closed by
			// repeating its first corner, and the venue bounds are built from these boxes only,
			// not from the polygons.
			Double left = section.getWsen().get(0);
			Double bottom = section.getWsen().get(1);
			Double right = section.getWsen().get(2);
			Double top = section.getWsen().get(3);
			Point leftTop = Point.fromLngLat(left, top);
			Point rightTop = Point.fromLngLat(right, top);
			Point rightBottom = Point.fromLngLat(right, bottom);
			Point leftBottom = Point.fromLngLat(left, bottom);
			if (!useBounding) {
				polygons = new ArrayList<List<Point>>();
				polygons.add(Arrays.asList(leftTop, rightTop, rightBottom, leftBottom, leftTop));
			}

			this.sectionsByZone.put(section.getZoneCode(), section);
			this.polygonsByZone.put(section.getZoneCode(), Polygon.fromLngLats(polygons));
			latLngBoundsBuilder.include(new LatLng(leftTop.latitude(), leftTop.longitude()));
			latLngBoundsBuilder.include(new LatLng(rightBottom.latitude(), rightBottom.longitude()));
		}
		displayBounds = latLngBoundsBuilder.build();


		levelsByZone.clear();
		levelsByZoneAndId.clear();

		for (Level level : dataApi.getLevels()) {
			String zoneId = level.getZoneCode();
			if (!levelsByZone.containsKey(zoneId)) {
				levelsByZone.put(zoneId, new ArrayList<>());
				levelsByZoneAndId.put(zoneId, new HashMap<>());
			}
			levelsByZone.get(zoneId).add(level);
			levelsByZoneAndId.get(zoneId).put(level.getLevel(), level);
		}

		// Levels are sorted highest first. The spinner shows them in this order, and the last
		// entry is the lowest level.
		for (List<Level> levels : levelsByZone.values()) {
			Collections.sort(levels, (level1, level2) -> {
				return compareLevels(level1, level2);
			});
		}
	}

    /**
     *Update distance text UI and notify AR view if available.
     */
    private void updateDistanceText() {
        // The value shown is distanceToDestination rounded to whole meters, for example 12.5
        // becomes "13m". NaN or infinity blanks the text instead of showing "NaNm".
        if (Double.isNaN(distanceToDestination) || Double.isInfinite(distanceToDestination)) {
            distanceToDestinationText.setText("");
        } else {
            long dist = Math.round(distanceToDestination);
            distanceToDestinationText.setText(dist + "m");
        }
        if (arViewPlugin != null) {
            arViewPlugin.updateDestinationLabel();
        }
    }

	// Padding is in screen pixels on all four sides. Coordinates are a flat list of longitude,
	// latitude pairs.
	public void fitCameraInBoundingBox(List<Double> coordinates, int padding, MapboxMap.CancelableCallback callback) {
		fitCameraInBoundingBox(coordinates, padding, padding, padding, padding, callback);
	}

	public void fitCameraInBoundingBox(List<Double> coordinates, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, MapboxMap.CancelableCallback callback) {
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
		for (int i = 0; i < coordinates.size(); i = i + 2) {
			double lng = coordinates.get(i);
			double lat = coordinates.get(i + 1);
			latLngBoundsBuilder.include(new LatLng(lat, lng));
		}
		LatLngBounds latLngBounds = latLngBoundsBuilder.build();
		mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, paddingLeft, paddingTop, paddingRight, paddingBottom), callback);
	}

	// Does nothing unless the marker-view resource flag is on, which is also the condition for
	// setupMap creating the manager. A new marker view replaces the previous one.
	public void setMarkerView(View view, LatLng position, MarkerView.OnPositionUpdateListener positionUpdateListener) {
		if (getContext().getResources().getBoolean(R.bool.cpn_enable_marker_view)) {
			if (markerView != null) {
				markerViewManager.removeMarker(markerView);
			}
			markerView = new MarkerView(position, view);
			if (positionUpdateListener != null) {
				markerView.setOnPositionUpdateListener(positionUpdateListener);
			}
			markerViewManager.addMarker(markerView);
		}
	}

	// Only stored. The drawable reaches the style in loadMarkerImages at the next initialization;
	// the scale applies to markers added from now on and to layers built later.
	public void setPoiMarker(Drawable drawable, float scale) {
		this.markerDrawable = drawable;
		this.markerScale = scale;
	}

	@Deprecated
	public void navigateFromCurrentLocation(Poi poi) {
		navigateFromCurrentLocation(poi, false);
	}

	@Deprecated
	public void navigateFromCurrentLocation(Poi poi, boolean disabledPath) {
		Map<String, Object> options = new HashMap<>();
		options.put("disabledPath", disabledPath);
		navigateFromCurrentLocation(poi, options);
	}

	// Route resolution and path building run on the computation scheduler; results are posted back
	// to the main thread.
	private void runNavigationInBackground(NavigationSession session) {
		Schedulers.computation().scheduleDirect(() ->
				startNavigationFromLocation(session)
		);
	}

	// The failure goes to the callback that matches the session's mode.
	private void notifyNavigationFailed(NavigationSession session) {
		if (session.mode == NavigationMode.Demonstration) {
			if (demonstrationCallback != null) {
				demonstrationCallback.onFailed();
			}
			return;
		}
		if (navigationCallback != null) {
			navigationCallback.onFailed();
		}
	}

	private void disposeRouteSubscription() {
		if (animatedLineSubscription != null) {
			animatedLineSubscription.dispose();
		}
		animatedLineSubscription = null;
	}

	// Unlike the id variant, this removes every marker that uses the image name.
	public boolean removeCustomMarker(String imageName) {
		boolean removed = false;
		if (TextUtils.isEmpty(imageName)) {
			return false;
		}
		Iterator<Feature> iterator = customMarkers.features().iterator();
		while (iterator.hasNext()) {
			if (imageName.equals(iterator.next().getStringProperty(imageNameKey))) {
				iterator.remove();
				removed = true;
			}
		}
		if (removed) {
			setGeoJsonSourceData(CUSTOMER_MARKERS_SOURCE, customMarkers);
		}
		return removed;
	}

	@Deprecated
	public void demonstrateNavigation(Poi from, Poi to) {
		Map<String, Object> options = new HashMap<>();
		options.put("disabledPath", false);
		demonstrateNavigation(from, to, options);
	}

	// Like the options variant, but the check for an ongoing navigation happens here before the
	// options map is built.
	@Deprecated
	public void demonstrateNavigation(Poi from, Poi to, boolean disabledPath) {
		if (navigationMode != NavigationMode.None) {
			throw new RuntimeException("You need to cancel ongoing navigation first");
		}
		Map<String, Object> options = new HashMap<>();
		options.put("disabledPath", disabledPath);
		demonstrateNavigation(from, to, options);
	}

	private void runDemonstrationInBackground(NavigationSession session) {
		Schedulers.computation().scheduleDirect(() ->
				startDemonstration(session)
		);
	}

	private void onFollowButtonClick(View v) {
		// Auto-follow toggles only once loading has succeeded. Clicks during NOT_STARTED, ONGOING
		// or FAILED are ignored.
		if (loadState == RouteStatus.SUCCESS) {
			setAutoFollowState(!autoFollowEnabled);
		}
	}

	private Map<String, Bitmap> loadIcons(int generation) throws Exception {
		Map<String, Bitmap> result = new HashMap<>();
		// && binds tighter than ||, so icons load only when the generation still matches the latest
		// request and the load is ONGOING or SUCCESS. Otherwise an empty map is returned, for
		// example for request id 3 when currentRequestId is 4.
		if (currentRequestId != generation || loadState != RouteStatus.SUCCESS && loadState != RouteStatus.ONGOING) {
			return result;
		}

		// Runs on the io scheduler. Category and POI icons share one map, so a POI icon with the
		// same key replaces the category icon. Files that fail to decode are logged and left out.
		for (Map.Entry<String, File> image : dataApi.getAllCategoryIconFile().entrySet()) {
			Bitmap bitmap = BitmapFactory.decodeFile(image.getValue().getPath());
			if (bitmap != null) {
				result.put(image.getKey(), bitmap);
			} else {
				Log.e(TAG, "Failed to load category icon " + image.getKey());
			}
		}

		for (Map.Entry<String, File> image : dataApi.getPoiIconFiles().entrySet()) {
			Bitmap bitmap = BitmapFactory.decodeFile(image.getValue().getPath());
			if (bitmap != null) {
				result.put(image.getKey(), bitmap);
			} else {
				Log.e(TAG, "Failed to load POI icon " + image.getKey());
			}
		}
		return result;
	}

	@Deprecated
	public void goToPosition(VenueLocation venue, int bearing, int durationInMs) {
		goToPosition(venue, null, null, Double.valueOf(bearing), null, durationInMs);
	}


	/**
	 * Move the camera with the default animation.
	 */
	public void goToPosition(@Nullable VenueLocation venue, @Nullable Double zoom, @Nullable  Double tilt,  @Nullable Double bearing, @Nullable double[] padding) {
		// The default animation is requested with a negative duration.
		goToPosition(venue, zoom, tilt, bearing, padding, -1);
	}

	/**
	 * Move the camera. A negative duration uses the default animation, zero moves without animation.
	 */
	public void goToPosition(@Nullable VenueLocation venue, @Nullable Double zoom, @Nullable  Double tilt,  @Nullable Double bearing, @Nullable double[] padding, int duration) {
		CameraPosition.Builder builder = new CameraPosition.Builder();
		if (venue != null) builder.target(venue.getLatLng());
		// A null or negative zoom or tilt leaves the current value unchanged, while bearing is
		// applied whenever it is given. Null padding resets to zero on all sides instead of
		// keeping the current padding.
		if (zoom != null && zoom >= 0) builder.zoom(zoom);
		if (tilt != null && tilt >= 0) builder.tilt(tilt);
		if (bearing != null) builder.bearing(bearing);
		if (padding != null) builder.padding(padding);
		else builder.padding(new double[] {0, 0, 0, 0});

		// A negative duration animates with Mapbox's default duration, zero jumps, and a positive
		// value animates for that many milliseconds.
		if (duration < 0) {
			mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
		} else if (duration == 0) {
			mapboxMap.setCameraPosition(builder.build());
		} else {
			mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), duration);
		}

		// With a target location the map also switches to its zone and level, so camera and floor
		// move together.
		if (venue != null) {
			setLevelInMap(venue.zone, venue.level);
		}
	}

	// Null before the style has loaded or when no layer has that id.
	Layer findLayerById(String layerId) {
		return mapStyle == null ? null : mapStyle.getLayer(layerId);
	}

	/**
	 * Build data for route to render
	 * @param routes
	 */
	private VenueData buildRouteFeatures(List<NavigationPath> routes) {
	    // Turns paths into line features, one per run of consecutive paths on the same level
	    // number, plus instruction points where the level changes. Example: paths on levels 1, 1,
	    // 2 give two lines and one label at the last point of the level 1 line, reading up-to or
	    // go-to plus level 2's name. The map records the first location of each zone and level.
	    if (routes == null) {
	        return new VenueData(EMPTY_COLLECTION, EMPTY_COLLECTION, new HashMap<>());
        }

        final Resources r = LocaleHelper.getResources(getContext());

        final boolean detailedGuide = this.navigationInstructionOverlayStyle == NAVIGATION_INSTRUCTION_OVERLAY_TEXT_UPDOWN;

        Map<String, VenueLocation>firstLocationByLevel = new HashMap<>(); // first location on each zone and level
        LinkedList<Feature> features = new LinkedList<>();
        LinkedList<Feature> labels = new LinkedList<>();
        NavigationPath lastPath = null;
        List<Point> lastPoints = null;
        for (NavigationPath path: routes) {
            List<Point> points = new ArrayList<>();

            // lnglats is a flat array alternating longitude and latitude; the first pair gives the
            // path's first location.
            for (int index = 0; index < path.lnglats.length; index += 2) {
                double lng = path.lnglats[index];
                double lat = path.lnglats[index + 1];
                points.add(Point.fromLngLat(lng, lat));
            }

            String key = path.zone + "|" + path.level;
            if (!firstLocationByLevel.containsKey(key)) {
                firstLocationByLevel.put(key, new VenueLocation(path.lnglats[1], path.lnglats[0], path.level, path.zone));
            }

            if (lastPath == null) {
                Feature routeSegment = Feature.fromGeometry(LineString.fromLngLats(points));
                routeSegment.addNumberProperty(PROPERTY_LEVEL, path.level);
                features.add(routeSegment);
                lastPoints = points;
            } else if (lastPath.level == path.level) {
                // If last path.level is as same as current path level,
                // merge the two lines to get a smooth line
                List<Point> combinedPoints = new ArrayList<>();
                combinedPoints.addAll(lastPoints);
                combinedPoints.addAll(points);
                Feature routeSegment = Feature.fromGeometry(LineString.fromLngLats(combinedPoints));
                routeSegment.addNumberProperty(PROPERTY_LEVEL, path.level);
                // Remove last segment because now lastPath.level == path.level
                features.removeLast();
                features.add(routeSegment);
                lastPoints = combinedPoints;

            } else {
                Feature routeSegment = Feature.fromGeometry(LineString.fromLngLats(points));
                routeSegment.addNumberProperty(PROPERTY_LEVEL, path.level);
                features.add(routeSegment);
                // The label sits at the end of the previous line and points to the start of this
                // path.
                Feature fromFeature = Feature.fromGeometry(lastPoints.get(lastPoints.size() - 1));
                fromFeature.addNumberProperty(PROPERTY_LEVEL, lastPath.level);
				// Both levels must exist in levelsByZoneAndId for the paths' zones and levels.
				Level fromLevel = levelsByZoneAndId.get(lastPath.zone).get(lastPath.level);
                Level toLevel = levelsByZoneAndId.get(path.zone).get(path.level);
                // Up or down wording is used only with overlay style 1 and depends on comparing
                // the two levels' numbers; other styles use the go-to wording.
                String text = detailedGuide ? toLevel.getLevel() > fromLevel.getLevel() ?
                        r.getString(R.string.cpn_up_to) : r.getString(R.string.cpn_down_to) : r.getString(R.string.cpn_go_to);
                fromFeature.addStringProperty("text",
                        navigationInstructionLevelNameStyle == NAVIGATION_INSTRUCTION_LEVEL_LONG_NAME ?
								( text + LocaleHelper.getName(getContext(), toLevel.getName()))
						        :( text + LocaleHelper.getName(getContext(), toLevel.getShortName()))
						);
                fromFeature.addNumberProperty("nextLng", points.get(0).longitude());
                fromFeature.addNumberProperty("nextLat", points.get(0).latitude());
                fromFeature.addStringProperty("nextZone", path.zone);
                fromFeature.addNumberProperty("nextLevel", path.level);

                labels.add(fromFeature);
                lastPoints = points;
            }
            lastPath = path;
        }

        return new VenueData(FeatureCollection.fromFeatures(features), FeatureCollection.fromFeatures(labels), firstLocationByLevel);
	}

    // Origin texts are kept only for demonstrations. Navigation from the current location shows a
    // fixed text in updateNavigationLabels.
    private void updateSelectedTranslatables() {
        DisplayInfo info;
        if (this.navigationMode == NavigationMode.Demonstration) {
            info = this.toDisplayInfo(this.navigationOrigin);
            this.originName = info.name;
            this.originAddress = info.address;
        } else {
            this.originName = null;
            this.originAddress = null;
        }

        info = this.toDisplayInfo(this.navigationDestination);
        this.destinationName = info.name;
        this.destinationAddress = info.address;
        this.destinationDescription = info.description;
    }

	private void setupMap(Resources r, MapboxMap map) {
		// Registers the camera, pan and click listeners, creates the marker-view manager only when
		// the resource flag is on, and starts loading the style. onStyleLoaded continues from
		// there.
		this.mapboxMap = map;
		map.addOnCameraMoveListener(cameraMoveListener);
		this.mapboxMap.addOnMoveListener(moveListener);
		this.mapboxMap.addOnMapClickListener(mapClickHandler);
		if (getResources().getBoolean(R.bool.cpn_enable_marker_view)) {
			this.markerViewManager = new MarkerViewManager(mapView, this.mapboxMap);
		}

		// A style string in styleJson wins over the URL. The default style resource is used
		// only when both are empty, and it is stored in styleUrl.
		if (!TextUtils.isEmpty(styleJson)) {
			Log.d(TAG,  String.format("%s. Load style from style string", "onCreateView"));
			map.setStyle(
					new Style.Builder().fromJson(this.styleJson),
					styleListener);
		} else {
			// Fall back to the default style URL
			if (TextUtils.isEmpty(styleUrl)) {
				styleUrl = r.getString(R.string.cpn_mapbox_streetstyle);
			}

			Log.d(TAG,  String.format("%s. Load style from style URL", "onCreateView"));
			map.setStyle(
					new Style.Builder().fromUri(this.styleUrl),
					styleListener);
		}
	}

	// The end button's listener is attached only while the banner is visible.
	private void setNavigationControlsVisible(boolean flag) {

		if (flag && navigationBannerEnabled) {
			this.navigationTopBand.setVisibility(View.VISIBLE);
			navigationBottomBand.setVisibility(View.VISIBLE);
			endNavigationButton.setOnClickListener(v -> onEndButtonClicked(v));
		}  else {
			this.navigationTopBand.setVisibility(View.GONE);
			navigationBottomBand.setVisibility(View.GONE);
			endNavigationButton.setOnClickListener(null);
		}
	}

    private void checkAndUpdateMapCameraBoundary() {
        if (mapboxMap == null) {
            Log.d(TAG, String.format("%s. MapboxMap is null, thus cancel", "checkAndUpdateMapCameraBoundary"));
            return;
        }

        // Restrict the camera to the venue only while the user is inside it
        LatLngBounds bounds;
        boolean limitToVenue = this.cameraBoundaryLimitToVenueEnabled &&
                this.cameraBounds != null && this.loadState == RouteStatus.SUCCESS && this.venueLocation != null;
        if (limitToVenue && this.cameraBounds.contains(this.venueLocation.getLatLng())){
            bounds = this.cameraBounds;
        } else {
            bounds = null;
        }

        // Reference comparison: the same bounds object, or null twice in a row, is not sent again.
        if (bounds == this.appliedBounds) {
            return;
        }

        Log.d(TAG, String.format("%s. Update boundary. UseVenueBoundary=%s", "checkAndUpdateMapCameraBoundary", bounds != null));
        this.appliedBounds = bounds;
        mapboxMap.setLatLngBoundsForCameraTarget(bounds);
    }

    private void onEndButtonClicked(View v) {
        endNavigation();
    }

    // A failure posted for a discarded session only starts the newest session; the current
    // navigation is untouched.
    private void handleNavigationFailure(NavigationSession session) {
        // When finishSession returns true, navigation is neither cleared nor reported as
        // failed.
        if (finishSession(session)) return;

        resetNavigation();
        notifyNavigationFailed(session);
    }

    // Requires instructionsText and locationComponent to be set. The animator is cancelled and dropped
    // so a later start creates a fresh one.
    @SuppressLint("MissingPermission")
    private void stopAutoNavigation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        instructionsText.setVisibility(View.GONE);

        setGeoJsonSourceData(SOURCE_AUTO_NAVIGATION, EMPTY_COLLECTION);
        locationComponent.setLocationComponentEnabled(true);
    }

    // Runs on the computation scheduler. It resolves the user's location and the destination to
    // path nodes, checks for arrival, builds paths and posts the outcome to onLocationPathResult.
    // With keepNavigationFromCurrentLocationWhenError, a missing location or origin node lets it
    // continue with origin null, so no paths are built.
    private void startNavigationFromLocation(NavigationSession session) {
        NodeInPath origin = null;

        // venueLocation is read once, so the whole computation uses one position.
        VenueLocation start = venueLocation;

        if (start == null) {
            Log.e(TAG, "Navigation from location error: Location not available");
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
        // Continuing reuses the stored currentNode with no lookup. Only a new request resolves
        // the destination, and a failure there always fails the request, whatever the keep flag
        // says.
        if (session.mode == NavigationMode.FromCurLocContinue) {
            destination = currentNode;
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

        // Without a start position there is no distance and no arrival check.
        double dist = Double.NaN;
        if (start != null) {
            dist = distanceBetween(start, destination.getVenueLocation());
            if (arViewPlugin.isWithinReachDistance(dist)) {
                // Already at the destination
                final Object arrivedData = routeData;
                // Already close enough: the session leaves the queue, arrival is reported and no
                // path is built.
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    if (!finishSession(session)) {
                        onNavigationArrive(arrivedData);
                    }
                });
                return;
            }
        }

        // Paths are built only with a known origin; otherwise the result carries null paths and,
        // when there was no exception, no error.
        List<NavigationPath> navigationPaths = null;
        Exception exception = null;
        try {
            if (origin != null) {
                navigationPaths = dataApi.buildNavigationPaths(origin, destination, session.options);
            }
        } catch (Exception e) {
            exception = e;
        }

        final List<NavigationPath> navigationPathsFinal = navigationPaths;
        final Object routeDataFinal = routeData;
        final NodeInPath destinationFinal = destination;
        final double distFinal = dist;
        final Exception exceptionFinal = exception;
        AndroidSchedulers.mainThread().scheduleDirect(() ->
                onLocationPathResult(
                        session,
                        exceptionFinal, navigationPathsFinal,
                        routeDataFinal, destinationFinal, distFinal, destinationFinal, start));
    }

    // Injected locations are ignored while the default engine runs, so the two sources never mix.
    private void handleInjectedLocation(VenueLocation location) {
        if (this.defaultLocationEngineEnabled) {
            Log.d(TAG, String.format("%s. Default location engine is enabled, thus skip", "injectLocation"));
            return;
        }

        performLocationUpdate(location);
    }

    // Switching tears down any controller, hides the blue dot and forgets the last location, then
    // starts a new controller when enabling.
    private void applyDefaultLocationEngineEnabled(boolean enabled) {
        if (enabled == this.defaultLocationEngineEnabled) {
            return;
        }
        Log.d(TAG, String.format("%s. Enabled=%s", "setDefaultLocationEngineEnabled", enabled));

        this.defaultLocationEngineEnabled = enabled;

        if (locationEngineController != null) {
            locationEngineController.destroy();
        }

        locationEngineController = null;

        if (locationComponent != null) {
            locationComponent.setLocationComponentEnabled(false);
        }

        this.venueLocation = null;

        if (!enabled) {
            return;
        }

        locationEngineController = new DefaultLocationEngineController();
        locationEngineController.initialize();
    }

    // Does nothing before the style is fully loaded or when the id already exists; only added ids
    // are recorded for reload.
    void addSource(Source source) {
        if (!isStyleLoaded()) {
            return;
        }

        if (mapStyle.getSource(source.getId()) != null) {
            Log.e(TAG, String.format("sourceId '%s' already exists", source.getId()));
            return;
        }

        addedSourceIds.add(source.getId());
        mapStyle.addSource(source);
    }

    // A non-zero position places the layer relative to the reference layer, by its sign
    void addLayer(Layer layer, String referenceLayerId, int position) {
        if (!isStyleLoaded()) {
            return;
        }

        if (mapStyle.getLayer(layer.getId()) != null) {
            Log.e(TAG, String.format("layerId '%s' already exists", layer.getId()));
            return;
        }

        // With 0, referenceLayerId is ignored. Otherwise the reference layer must exist, or the
        // layer is neither added nor recorded.
        if (position == 0) {
            addedLayerIds.add(layer.getId());
            mapStyle.addLayer(layer);
        } else {
            if (mapStyle.getLayer(referenceLayerId) == null) {
                Log.e(TAG, String.format("referenceLayerId '%s' does not exist", referenceLayerId));
                return;
            }
            addedLayerIds.add(layer.getId());
            if (position < 0) {
                mapStyle.addLayerBelow(layer, referenceLayerId);
            } else {
                mapStyle.addLayerAbove(layer, referenceLayerId);
            }
        }
    }

    // The arrival dialog is queued for the main thread; then navigation is reset and the arrival
    // callback called.
    private void onNavigationArrive(Object arriveObject) {
        if (arrivedDestinationEnabled) {
            showArrivalMessage(toDisplayInfo(arriveObject).name);
        }

        resetNavigation();

        if (navigationCallback != null) {
            navigationCallback.onArrive();
        }
    }

    // Runs for each accepted location while navigating from the current location. It updates the
    // distance, ends navigation on arrival, reports progress, and asks for a new route when the
    // user moved far enough or changed floor.
    private void updateFromCurrentLocation() {
        if (navigationMode != NavigationMode.FromCurLocBegin && navigationMode != NavigationMode.FromCurLocContinue) {
            return;
        }

        final VenueLocation start = venueLocation;
        final List<NavigationPath> currentNavigationPaths = navigationPaths;

        // Calculate distance to the destination
        distanceToDestination = distanceBetween(start, destinationLocation);
        updateDistanceText();

        // Arrival uses the AR plugin's reach test on the remaining distance. Here the dialog comes
        // first, then the callback, then the reset.
        if (arViewPlugin.isWithinReachDistance(distanceToDestination)) {
            if (arrivedDestinationEnabled) {
                showArrivalMessage(destinationName);
            }

            if (navigationCallback != null) {
                navigationCallback.onArrive();
            }

            resetNavigation();
            return;
        }

        // Progress is reported only while a route exists.
        if (navigationPaths != null) {
            if (navigationCallback != null) {
                navigationCallback.onProgress(distanceToDestination, false, true);
            }
        }

        // Route again once the user changed floor or zone, or moved far enough since the last route
        final VenueLocation lastLocation = lastRoutedLocation;
        // A null lastRoutedLocation forces the first route. A change of level or zone reroutes at
        // once, whatever the distance. Only within the same level and zone does the distance in
        // meters have to reach getDistanceTriggerNavigationUpdateMeter().
        boolean movedAway = lastLocation == null || lastLocation.level != start.level
                || !lastLocation.zone.equals(start.zone)
                || TurfMeasurement.distance(start.getTurfPoint(), lastRoutedLocation.getTurfPoint(), "meters") >= getDistanceTriggerNavigationUpdateMeter();

        if (movedAway) {
            boolean onRoute;
            if (currentNavigationPaths != null && currentNavigationPaths.size() > 0) {
                final NavigationPath firstPath = currentNavigationPaths.get(0);
                // Check vicinity from current path
                final double vicinity = getResources().getInteger(R.integer.cpn_navigation_vicinity_from_path_meter);
                // Shortest distance from the user to a segment of the path
                double vdMin = 9E9;
                // The loop visits consecutive point pairs of the first path only: six numbers, or
                // three points, give two segments. A path with a single point has no segment, so
                // vdMin stays 9E9 and the user counts as off route.
                for (int i = 0; i < firstPath.lnglats.length - 2; i += 2) {
                    final Point userPoint = start.getTurfPoint();
                    final Point segmentStart = Point.fromLngLat(firstPath.lnglats[i], firstPath.lnglats[i + 1]);
                    final Point segmentEnd = Point.fromLngLat(firstPath.lnglats[i + 2], firstPath.lnglats[i + 2 + 1]);
                    final double vd = GeometryUtil.distancePointToSegment(userPoint, segmentStart, segmentEnd);
                    if (vd < vdMin) {
                        vdMin = vd;
                    }
                }
                // Being within the resource vicinity of any segment counts as on route.
                onRoute = !(vdMin > vicinity);
            } else {
                onRoute = true;
            }

            isOnRoute = onRoute;

            // The route is requested again whether or not the user is on route; onRoute is
            // recorded in isOnRoute and reported with the progress.
            enqueueNavigation(null, currentNode, NavigationMode.FromCurLocContinue, navigationOptions);
        }
    }

    // Accepts a Feature, Geometry, FeatureCollection or GeoJSON string. Nothing happens before the
    // style is loaded or when the source was not added.
    void setGeoJsonSourceData(String sourceId, Object geometry) {
        if (!isStyleLoaded()) {
            return;
        }

        GeoJsonSource source = mapStyle.getSourceAs(sourceId);
        if (source == null) {
            Log.e(TAG, String.format("%s is null", sourceId));
            return;
        }

        if (geometry instanceof Feature) {
            source.setGeoJson((Feature) geometry);
        } else if (geometry instanceof Geometry) {
            source.setGeoJson((Geometry) geometry);
        } else if (geometry instanceof FeatureCollection) {
            source.setGeoJson((FeatureCollection) geometry);
        } else if (geometry instanceof String) {
            source.setGeoJson((String) geometry);
        } else {
            Log.e(TAG, String.format("Passed geoJson is %s type and is incorrect object type", geometry.getClass().toString()));
            return;
        }
    }

    // Background tasks report failure through this, so handling runs on the main thread.
    private void postNavigationFailure(NavigationSession session) {
        AndroidSchedulers.mainThread().scheduleDirect(() -> handleNavigationFailure(session));
    }

    @SuppressLint("MissingPermission")
    private void performLocationUpdate(VenueLocation value) {
        // Level -999999 marks a location outside the venue
        if (!this.outdoorLocationUsageEnabled && value.level == VenueLocation.UNKNOWN_LEVEL) {
            Log.d(TAG, String.format("%s. Skipped. OutdoorLocationUsage disabled", "performLocationUpdate"));
            return;
        }

        // The location is stored and the camera boundary updated even before loading succeeds; the
        // blue dot, following and navigation need SUCCESS.
        this.venueLocation = value;
        this.arViewPlugin.updateLocation(value);

        checkAndUpdateMapCameraBoundary();

        if (this.loadState != RouteStatus.SUCCESS) {
            return;
        }

        // The location component has no engine, so each position is pushed to it. An unknown
        // accuracy is shown as 5 metres.
        final Location location = new Location("");
        location.setLatitude(value.latitude);
        location.setLongitude(value.longitude);
        location.setAccuracy(Float.isNaN(value.accuracy) ? 5.0f : value.accuracy);

        this.locationComponent.forceLocationUpdate(location);

        // The first update after view creation or reload enables the blue dot. Later ones either
        // recentre while following, or show the dot only on the user's level.
        if (cameraPending) {
            cameraPending = false;
            this.locationComponent.setLocationComponentEnabled(true);
            if (focusOnBlueDotAtStart == 1) {
                setAutoFollowState(true);
            }
        } else if (autoFollowEnabled) {
            recenterOnVenue(false, realignUserHeadingWhenAutoFollow);
        } else {
            this.locationComponent.setLocationComponentEnabled(((currentLevel != null) && isSameLevel(currentLevel.getLevel().intValue(), value)));
        }

        final OnLocationUpdatedListener listener = locationUpdateListener;
        if (listener != null) {
            listener.onLocationUpdated(value);
        }

        updateFromCurrentLocation();
    }

    // Each supported layer class is handled through its own cast; null and other layer kinds are
    // ignored.
    void setLayerFilter(Layer layer, Expression expression) {
        if (layer == null) {
            return;
        }

        if (layer instanceof FillLayer) {
            ((FillLayer) layer).setFilter(expression);
        } else if (layer instanceof FillExtrusionLayer) {
            ((FillExtrusionLayer) layer).setFilter(expression);
        } else if (layer instanceof LineLayer) {
            ((LineLayer) layer).setFilter(expression);
        } else if (layer instanceof SymbolLayer) {
            ((SymbolLayer) layer).setFilter(expression);
        } else if (layer instanceof CircleLayer) {
            ((CircleLayer) layer).setFilter(expression);
        }
    }

    void setLayerFilter(String layerId, Expression expression) {
        setLayerFilter(findLayerById(layerId), expression);
    }

    void setLayerProperties(Layer layer, PropertyValue<?>... properties) {
        if (layer == null) {
            return;
        }

        if (layer instanceof FillLayer) {
            ((FillLayer) layer).withProperties(properties);
        } else if (layer instanceof FillExtrusionLayer) {
            ((FillExtrusionLayer) layer).withProperties(properties);
        } else if (layer instanceof LineLayer) {
            ((LineLayer) layer).withProperties(properties);
        } else if (layer instanceof SymbolLayer) {
            ((SymbolLayer) layer).withProperties(properties);
        } else if (layer instanceof CircleLayer) {
            ((CircleLayer) layer).withProperties(properties);
        }
    }

    // Dialogs are shown on the main thread whatever thread asked for them.
    private void showTranslatableDialog(Translatable translatable, DialogInterface.OnClickListener onClickListener) {
        AndroidSchedulers.mainThread().scheduleDirect(() -> showArrivalDialog(translatable, onClickListener));
    }

    // Label text chosen by poi type; any other type gets an empty label
    private Expression buildLabelExpression() {
        // Localized label for the POI layer. Amenities show their display name, occupants the
        // format chosen by displayPoiFormat, units the same only when showEmptyUnitInMap is on,
        // and anything else nothing. The language is fixed into the expression, so it is rebuilt
        // when the language changes.
        String lang = getContext()!=null?LocaleHelper.getLanguageCode(getContext(),true):"en";
        Expression name = Expression.get(lang, Expression.get("name", Expression.get("poi")));
        Expression longName = Expression.get(lang, Expression.get("display_name", Expression.get("poi")));

        Expression occupant = Expression.get("area_name", Expression.get("poi"));

        Expression title = name;
        switch (displayPoiFormat) {
            case POI_DISPLAY_ID_ONLY:
                title = occupant;
                break;
            case POI_DISPLAY_ID_AND_NAME:
                title = Expression.format(Expression.formatEntry(name), Expression.formatEntry("\n"), Expression.formatEntry(occupant));
                break;
            default:
                break;
        }
        List<Expression> expression = new ArrayList<>(Arrays.asList(
                Expression.eq(Expression.get("type", Expression.get("poi")), Expression.literal("amenity")), longName,
                Expression.eq(Expression.get("type", Expression.get("poi")), Expression.literal("occupant")), title));

        if (showEmptyUnitInMap) {
            expression.addAll(Arrays.asList(
                    Expression.eq(Expression.get("type", Expression.get("poi")), Expression.literal("unit")), title));
        }

        expression.add(Expression.literal(""));

        Expression[] ex = new Expression[expression.size()];
        expression.toArray(ex);
        return Expression.switchCase(ex);
    }

    // Null when the zone or the level number is not known.
    Level findLevel(String zone, int level) {
        if (levelsByZone == null) {
            return null;
        }
        Map<Integer, Level> levels = levelsByZoneAndId.get(zone);
        if (levels == null) {
            return null;
        }
        return levels.get(level);
    }

    // Returns NaN unless both locations are given. When both levels are known and have ordinals,
    // the ordinals replace the level numbers as the vertical value passed to GeometryUtil.
    double distanceBetween(VenueLocation start, VenueLocation destination) {
        if (start == null || destination == null) {
            return Double.NaN;
        }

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

    // Runs on the computation scheduler. It resolves origin and destination objects and their path
    // nodes, builds paths and posts the result. Failures before path building are posted as
    // navigation failures; a path-building exception goes to the result handler.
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
        AndroidSchedulers.mainThread().scheduleDirect(() ->
                onDemonstrationPathResult(session, exceptionFinal, pathsFinal, origin, routeDataFinal,
                        endFinal, startFinal, destination));
    }

    // Straight-line distance from the first point of the first path to the last point of the last
    // path; null gives NaN and an empty list 0. The last pair of lnglats is longitude then
    // latitude, so latitude is the final element.
    double pathLength(List<NavigationPath> navigationPaths) {
        if (navigationPaths == null) {
            return Double.NaN;
        }

        if (navigationPaths.size() == 0) {
            return 0;
        }

        NavigationPath firstPath = navigationPaths.get(0);
        VenueLocation start = new VenueLocation(firstPath.lnglats[1], firstPath.lnglats[0], firstPath.level, firstPath.zone);

        NavigationPath lastPath = navigationPaths.get(navigationPaths.size() - 1);
        VenueLocation destination = new VenueLocation(lastPath.lnglats[lastPath.lnglats.length - 1], lastPath.lnglats[lastPath.lnglats.length - 2],
                lastPath.level, lastPath.zone);

        return distanceBetween(start, destination);
    }

    // Orders levels from the highest to the lowest
    private static int compareLevels(Level level1, Level level2) {
        return -level1.getLevel().compareTo(level2.getLevel());
    }

    // Adds the loaded images to the style if they belong to the current request
    private void onImagesLoaded(int requestId, Map<String, Bitmap> images) throws Exception {
        if (currentRequestId == requestId) {
            RouteStatus state = loadState;
            if (state == RouteStatus.SUCCESS || state == RouteStatus.ONGOING) {
                iconImageIds.clear();
                iconImageIds.addAll(images.keySet());
                for (Map.Entry<String, Bitmap> entry : images.entrySet()) {
                    mapStyle.addImage(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private void updateAnimatedLine(Timed<Long> periodicUpdateTime) throws Exception {
        LinkedList<PolygonPoints> lines = animatedLines.get();
        if (lines == null) {
            return;
        }

        // Each line grows by one point per tick and restarts once its route is exhausted
        List<List<Point>> currentList = new LinkedList<>();
        for (PolygonPoints line: lines) {
            if (line.index == line.route.size()) {
                line.shownPoints.clear();
                line.index = 0;
            }

            line.shownPoints.add(0, line.route.get(line.index));
            // The same shownPoints list is handed over on every tick, so it keeps growing until it is
            // reset.
            currentList.add(line.shownPoints);
            line.index ++;
        }

        setGeoJsonSourceData("animated-line-source",
                MultiLineString.fromLngLats(currentList));
    }

    // Zoom must be between 0 and 25.5 inclusive, and NaN fails. A message or null is returned, so
    // callers choose whether to log or throw.
    private String validateRange(double value, String propertyName) {
        if (Double.isNaN(value) || value < 0 || value > 25.5) {
            return String.format("%s must be between %.1f and %.1f", propertyName, 0f, 25.5f);
        }
        return null;
    }

    // The mode is read before resetNavigation clears it, so the matching end callback fires.
    private void stopNavigation() {
        NavigationMode mode = navigationMode;
        if (mode == NavigationMode.None) {
            return;
        }

        resetNavigation();

        if (mode == NavigationMode.Demonstration) {
            // 触发演示回调
            if (demonstrationCallback != null) {
                demonstrationCallback.onEnd();
            }
        } else {
            // 触发导航回调
            if (navigationCallback != null) {
                navigationCallback.onEnd();
            }
        }
    }

    // Disposes the running timer in every case. With cancel false and a positive period it starts
    // a new one that recentres and turns follow back on every period, every 7 s by default.
    private void restartTimer(boolean cancel) {

        if (regainFollowTimer != null) {
            regainFollowTimer.dispose();
        }
        regainFollowTimer = null;
        if (cancel){
            return;
        }

        if (regainFollowDuringNavigationPeriodMsec > 0) {
            regainFollowTimer = Observable.interval(regainFollowDuringNavigationPeriodMsec, TimeUnit.MILLISECONDS)
                    .timeInterval()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onRefreshTick);
        }
    }

    // Each type id holds one marker. The old feature with this id is removed first, then the new
    // one is added and the collection pushed to markers-source.
    private void addMarkerOfType(LatLng position, int level, int id) {
        // 先移除已有的 marker
        removeMarkerOfType(id, false);
        Feature feature = Feature.fromGeometry(Point.fromLngLat(position.getLongitude(), position.getLatitude()));
        feature.addNumberProperty(PROPERTY_LEVEL, level);
        feature.addStringProperty(imageNameKey, MARKER_IMAGE_ID);
        feature.addNumberProperty(imageScaleKey, markerScale);
        feature.addNumberProperty(imageIdKey, id);
        markersCollection.features().add(feature);
        setGeoJsonSourceData("markers-source", markersCollection);
    }

    private void onRefreshTick(Timed<Long> ticker) throws Exception {
        recenterOnVenue(true, realignUserHeadingWhenAutoFollow);
    }

    // Called when text-to-speech initialization finishes, whatever its status. It speaks and shows
    // the first instruction.
    private void speakFirstInstruction(int status) {
        pathInstructionVoice.speakInstruction(0, true, null);
        instructionsText.setVisibility(View.VISIBLE);
        instructionsText.setText(LocaleHelper.getName(getContext(), pathInstructionVoice.getInstructionList().get(0).getMessage()));
    }

    // With notify false the caller pushes the collection itself afterwards, as addMarkerOfType
    // does.
    private void removeMarkerOfType(int id, boolean notify) {
        Iterator<Feature> iterator = markersCollection.features().iterator();
        while (iterator.hasNext()) {
            Feature feature = iterator.next();
            // Only the first match is removed, which relies on addMarkerOfType keeping ids unique.
            if (feature.getNumberProperty(imageIdKey).intValue() == id) {
                iterator.remove();
                break;
            }
        }

        if (notify) {
            setGeoJsonSourceData("markers-source", markersCollection);
        }
    }
    // Fills name, address and description by endpoint type. POIs and tenants prefer the full
    // location as address when it has English text. Locations and nodes are named by their
    // coordinates to seven decimals in the default locale, such as (1.2345678, 2.3456789), and
    // described by their level's name. Other types give empty info.
    private DisplayInfo toDisplayInfo(Object place){
        DisplayInfo info = new DisplayInfo();
        if (place instanceof Poi) {
            Poi poi = (Poi) place;
            Translatable location = poi.getDisplayAddress();
            Translatable fullLocation = poi.getFullLocation();
            info.name = poi.getName();
            if (fullLocation != null && !TextUtils.isEmpty(fullLocation.getEn())) {
                info.address = fullLocation;
            } else {
                info.address = location;
            }
            String zone = poi.getZoneCode();
            int level = poi.getLevel();
            if (!TextUtils.isEmpty(zone)) {
                Level realLevel = dataApi.getLevelByZoneAndIntLevel(zone, level);
                if (realLevel != null) {
                    info.description = realLevel.getName();
                }
            }
        } else if (place instanceof Tenant) {
            Tenant tenant = (Tenant) place;
            Translatable location = tenant.getDisplayAddress();
            Translatable fullLocation = tenant.getFullLocation();
            info.name = tenant.getName();
            if (fullLocation != null && !TextUtils.isEmpty(fullLocation.getEn())) {
                info.address = fullLocation;
            } else {
                info.address = location;
            }
            Translatable description = new Translatable();
            description.setEn("");
            info.description = description;
        } else if (place instanceof VenueLocation) {
            VenueLocation location = (VenueLocation) place;
            Translatable name = new Translatable();
            name.setEn(String.format("(%.7f, %.7f)", location.latitude, location.longitude));
            info.name = name;
            String zone = location.zone;
            int level = location.level;
            if (!TextUtils.isEmpty(zone)) {
                Level realLevel = dataApi.getLevelByZoneAndIntLevel(zone, level);
                if (realLevel != null) {
                    info.address = realLevel.getName();
                    info.description = realLevel.getName();
                }
            }
        } else if (place instanceof NodeInPath) {
            NodeInPath node = (NodeInPath) place;
            Translatable name = new Translatable();
            name.setEn(String.format("(%.7f, %.7f)", node.getLatitude(), node.getLongitude()));
            info.name = name;
            if (!TextUtils.isEmpty(node.getSection())) {
                // Section is "zone|level"
                String section = node.getSection();
                // A section that does not split into a zone and a numeric level leaves address and
                // description null.
                String[] sectionParts = section.split("\\|");
                if (sectionParts.length >= 2) {
                    try {
                        String zone = sectionParts[0];
                        int level = Integer.parseInt(sectionParts[1]);
                        Level realLevel = dataApi.getLevelByZoneAndIntLevel(zone, level);
                        if (realLevel != null) {
                            info.address = realLevel.getName();
                            info.description = realLevel.getName();
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        return info;
    }

    private void applyDialogButtonColor(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(subViewTextColor);
    }

    private void onArrivalDialogClick(DialogInterface dialogInterface, int which) {
        animateAutoNavigation();
    }

    @SuppressLint("MissingPermission")
    void animateRouteSegment(final int routeIndex, final int pointIndex) {
        if (navigationPaths == null) {
            Log.e(TAG, "Not in navigation mode");
            return;
        }

        // The voice is created once per walk; the first instruction is spoken when its
        // initialization completes.
        if(pathInstructionVoice == null) {
            pathInstructionVoice = new PathInstructionVoice(getContext(), navigationPaths);
            pathInstructionVoice.initTextToSpeech(status -> speakFirstInstruction(status));
        }

        // The blue dot is hidden during the walk; stopAutoNavigation shows it again.
        this.locationComponent.setLocationComponentEnabled(false);

        // Past the last segment the walk is over. The arrival dialog's button calls
        // animateAutoNavigation again.
        if (routeIndex >= navigationPaths.size()) {
            // ends here
            showTranslatableDialog(destinationName, this::onArrivalDialogClick);
            return;
        }

        final NavigationPath segment = navigationPaths.get(routeIndex);
        if (pointIndex+2 >= segment.lnglats.length) {
            animateRouteSegment(routeIndex+1, 0);
            return;
        }

        Point point1 = Point.fromLngLat(segment.lnglats[pointIndex], segment.lnglats[pointIndex+1]);
        Point point2 = Point.fromLngLat(segment.lnglats[pointIndex+2], segment.lnglats[pointIndex+3]);

        animator = ValueAnimator.ofObject(new PointEvaluator(), point1, point2);

        // Duration assumes 7 m/s: 14 m is 1400 cm, giving 2000 ms.
        double distanceInCms = TurfMeasurement.distance(point1, point2, "centimeters");
        long duration = (long)(distanceInCms / 700.0  * 1000.0);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(animation -> {onRouteAnimationUpdate(segment, routeIndex, pointIndex, animation);});
        // animationStepCount gates the next step. Each end adds 2 and starts the next pair only
        // when the total is 3 or more, so from 0 an end gives 2 and the walk does not continue
        // here, while from 2 it gives 4 and continues.
        animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animationStepCount+=2;
                    if(animationStepCount>=3) {
                        animateRouteSegment(routeIndex, pointIndex + 2);
                    }
                }
            });
        animator.start();
    }

    // For each animation frame it speaks the next instruction when the moving point is within 5 m
    // of that instruction's origin on the same level and zone. It then moves the dot and jumps the
    // camera to it without animation, switching floors as the path does.
    private void onRouteAnimationUpdate(NavigationPath segment, int routeIndex, int pointIndex, ValueAnimator animation) {
        Point animatedPoint = (Point) animation.getAnimatedValue();

        if (autoNavigationStep < pathInstructionVoice.getInstructionList().size()) {
            Instruction instruction = pathInstructionVoice.getInstructionList().get(autoNavigationStep);
            if (segment.level == instruction.getLevel()) {
                if(segment.zone.equals(instruction.getSectionCode())) {
                    Point instructionOrigin = Point.fromLngLat(instruction.getOriginCoordinates().get(0), instruction.getOriginCoordinates().get(1));
                    double distanceMeters = TurfMeasurement.distance(animatedPoint, instructionOrigin, "meters");
                    if(distanceMeters<=5) {
                        animationStepCount=0;
                        pathInstructionVoice.speakInstruction(autoNavigationStep, false,                         new TtsProgressListener(this, routeIndex, pointIndex));
                        instructionsText.setText(LocaleHelper.getName(getContext(), pathInstructionVoice.getInstructionList().get(autoNavigationStep).getMessage()));
                        autoNavigationStep++;
                    }
                }
            }
        }

        Feature f = Feature.fromGeometry(animatedPoint);
        f.addNumberProperty(PROPERTY_LEVEL, segment.level);
        setGeoJsonSourceData(SOURCE_AUTO_NAVIGATION, f);

        goToPosition(new VenueLocation(animatedPoint.latitude(), animatedPoint.longitude(), segment.level, segment.zone),null, null, null, null, 0);
    }

    // An unknown user level counts as every level, so the dot shows on any floor.
    private boolean isSameLevel(int level, VenueLocation location) {
        if (location == null) {
            return false;
        }

        if(location.level == VenueLocation.UNKNOWN_LEVEL) {
            return true;
        }

        return level==location.level;
    }

    // Selecting turns auto-follow off, places marker 1, focuses after 50 ms when enabled, notifies
    // the POI listener and reports a view for POIs. Clearing removes the marker and calls
    // onPoiUnclick only when a POI was selected; oldValue cannot be null there, since two nulls
    // return at the top.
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
            if (poiClickListener != null && oldValue.poi != null) {
                poiClickListener.onPoiUnclick();
            }
        } else {
            setAutoFollowState(false);
            addMarker(selectedPoi.getLatLng(), selectedPoi.getLevel());
            if(automaticallyMoveCameraToFocus) {
                AndroidSchedulers.mainThread().scheduleDirect(this::moveToSelectedPoi, 50, TimeUnit.MILLISECONDS);
            }
            if (poiClickListener != null && selectedPoi.poi != null) {
                poiClickListener.onPoiClick(selectedPoi.poi);
            }
            if (selectedPoi.poi != null) {
                dataApi.reportViewPoiEvent(selectedPoi.poi);
            }
        }
    }

    // Reads only the top-level font_expression of the venue GeoJSON. Accepted shapes are [step,
    // [zoom], base, z1, s1, ...] and [interpolate, [type, params], [zoom], z1, s1, ...] with
    // linear, exponential with one base, or cubic-bezier with four values. For example [step,
    // [zoom], 10, 15, 12] gives 10 below zoom 15 and 12 from it. Anything else returns null.
    private Expression parseFontSizeExpression(String expression) {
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
            if (type.equals("interpolate")) {
                jsonReader.beginArray();
                interpolationType = jsonReader.nextString();
                while (jsonReader.hasNext()) {
                    params.add(jsonReader.nextDouble());
                }
                jsonReader.endArray();
            }

            jsonReader.skipValue();

            if (type.equals("step")) {
                fallbackValue = jsonReader.nextDouble();
            }

            // Stops are read as input, output pairs; an odd count makes nextDouble throw, and the
            // catch returns null.
            while (jsonReader.hasNext()) {
                stopInputs.add(jsonReader.nextDouble());
                stopOutputs.add(jsonReader.nextDouble());
            }
            jsonReader.endArray();

            Expression.Stop[] fontSizeStops =
                    new Expression.Stop[stopInputs.size()];
            for (int i=0; i<stopInputs.size(); i++) {
                fontSizeStops[i] =
                        Expression.stop(stopInputs.get(i), stopOutputs.get(i));
            }

            if (type.equals("step")) {
                return Expression.step(
                        Expression.zoom(),
                        fallbackValue,
                        fontSizeStops
                );
            }

            if (type.equals("interpolate")) {
                Expression.Interpolator interpolator;

                if (interpolationType.equals("linear")) {
                    interpolator = Expression.linear();
                } else if (interpolationType.equals("exponential") && params.size() == 1) {
                    interpolator = Expression.exponential(params.get(0));
                } else if (interpolationType.equals("cubic-bezier") && params.size() == 4) {
                    interpolator = Expression.cubicBezier(params.get(0), params.get(1), params.get(2), params.get(3));
                } else {
                    Log.d(TAG, String.format(
                            "Unsupported font-size expression type: interpolationType=%s params.length=%d. Fallback to default",
                            interpolationType, params.size()));
                    return null;
                }

                return Expression.interpolate(
                        interpolator,
                        Expression.zoom(),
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

    // Reads the resource value as a float through TypedValue, without the density scaling
    // getDimension would apply.
    private float readFloatResource(Resources resources, int id) {
        TypedValue tv = new TypedValue();
        resources.getValue(id, tv, true);
        return tv.getFloat();
    }

    // Tilt must be between 0 and 60 degrees inclusive, and NaN fails.
    private String validateTilt(double tilt, String name) {
        if(Double.isNaN(tilt)||tilt<0||tilt>60) {
            final float minTiltDefault =  0.0f;
            final float maxTiltDefault = 60.0f;
            return String.format("%s must be between %.1f and %.1f", name, minTiltDefault, maxTiltDefault);
        } else {
            return null;
        }
    }

    // This does nothing unless loadState is SUCCESS.
    private void applyColorTheme() {

        if(loadState!=RouteStatus.SUCCESS) {
            return;
        }

        zoneText.setTextColor(subViewTextColor);
        zoneText.setBackgroundColor(subViewBackgroundColor);
        if(autoFollowEnabled) {
            locateButton.getDrawable().setTint(subViewBackgroundColor);
            locateButton.getBackground().setTint(subViewTextColor);
        } else {
            locateButton.getDrawable().setTint(subViewTextColor);
            locateButton.getBackground().setTint(subViewBackgroundColor);
        }
        levelSpinner.getBackground().setTint(subViewBackgroundColor);
        levelSpinner.getPopupBackground().setTint(subViewBackgroundColor);

        if(arViewPlugin!=null) {
            arViewPlugin.setTextColor(subViewTextColor);
            arViewPlugin.setBackgroundTint(subViewBackgroundColor);
        }
    }

    // Null when the fragment has no activity; callers that store it keep null.
    private Expression expressionFromResource(int resId) {
        if(getActivity()==null) {
            return null;
        }
        return Expression.Converter.convert(getResources().getString(resId));
    }

    // Poi and VenueLocation destinations give the marker position directly. Other types fall back
    // to the resolved node, whose zone|level section gives the level. An unparsable level keeps
    // the default number, and nothing is drawn without a position.
    private void addDestinationMarker(Object destination, NodeInPath destinationNodeInPath) {
        LatLng destinationLatLng = null;
        int destinationLevelNumber = -1000000;
        if (destination != null) {
            if (destination instanceof Poi) {
                Poi poi = (Poi)destination;
                destinationLatLng = poi.getLatLng();
                destinationLevelNumber = poi.getLevel();
            } else if (destination instanceof VenueLocation) {
                VenueLocation venueLocation = (VenueLocation)destination;
                destinationLatLng = new LatLng(venueLocation.latitude, venueLocation.longitude);
                destinationLevelNumber = venueLocation.level;
            }
        }
        if (destinationLatLng == null && destinationNodeInPath != null) {
            destinationLatLng = new LatLng(destinationNodeInPath.getLatitude(), destinationNodeInPath.getLongitude());
            String[] sectionSplit = (destinationNodeInPath.getSection() != null) ? destinationNodeInPath.getSection().split("\\|") : null;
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
        addMarkerOfType(destinationLatLng, destinationLevelNumber, 2);
    }

    // Does nothing without a user location. When forced and not following, turning follow on does
    // the recentring. Otherwise the camera moves to the user, keeping zoom and tilt, with the
    // heading as bearing only when alignment is asked for and a heading is known.
    private void recenterOnVenue(boolean forceFollow, boolean withHeadingAlignment) {
        if (venueLocation == null) {
            return;
        }
        if (forceFollow && !autoFollowEnabled) {
            setAutoFollowState(true);
        } else {
            Double userHeading = Double.valueOf(currentHeading());
            goToPosition(venueLocation, null, null,
                    (withHeadingAlignment&!userHeading.isNaN()) ? userHeading: null, null, autoFollowAnimationDurationMsec);
        }
    }

    // Result handlers run the same step again with requesting off, so a still-missing permission
    // shows the attention dialog instead of asking again.
    private void onLocationPermissionsResult(Map map) {
        if (locationEngineController != null) {
            locationEngineController.requestPermissionStep(0, false);
        }
    }

    private void onEnableBluetoothResult(ActivityResult activityResult) {
        if (locationEngineController != null) {
            locationEngineController.requestPermissionStep(1, false);
        }
    }

    private void onBluetoothScanPermissionResult(Boolean hasPermission) {
        if (locationEngineController != null) {
            locationEngineController.requestPermissionStep(2, false);
        }
    }

    // The location component is activated without an engine. Positions are pushed by
    // performLocationUpdate and the heading comes from the fragment's compass engine.
    // Initialization then finishes if the data has already loaded.
    private void onStyleLoaded(Style style) {
        mapStyle = style;
        LocationComponentOptions options = LocationComponentOptions
                .builder(getActivity())
                .accuracyAnimationEnabled(true)
                .enableStaleState(false)
                .build();

            LocationComponentActivationOptions activationOptions = LocationComponentActivationOptions
                .builder(getContext(), mapStyle)
                .locationComponentOptions(options)
                .locationEngine(null)
                .build();
        locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(activationOptions);
        locationComponent.setCompassEngine(compassEngine);
        locationComponent.setRenderMode(RenderMode.COMPASS);
        locationComponent.setLocationEngine(null);
        finishIfReady();
    }

    // The map switches only for a different level code; the popup is closed in every case.
    private void onLevelSelected(View view) {
        Object tag = view.getTag();
        Level level = null;
        if (tag!=null && tag instanceof Level) {
            level = (Level)tag;
        }
        if (level != null && currentLevel != null && !level.getCode().equals(currentLevel.getCode())) {
            setLevelInMap(level.getZoneCode(), level.getLevel());
        }
        levelSpinner.onDetachedFromWindow(); //This hides the popup when spinner item is clicked
    }

    // Selection markers use id 1. Placing one replaces the previous selection marker but does not
    // change selectedPoi.
    public void addMarker(LatLng tappedPoint, int level) {
        addMarkerOfType(tappedPoint, level, 1);
    }

    // Goes through setSelectedPoi, so it also turns follow off and may move the camera.
    public void addMarkerToLocation(VenueLocation location) {
        if (location == null) {
            return;
        }
        setSelectedPoi(new PoiOrLocation(location));
    }

    // While navigation runs and this is false, taps on instruction labels jump along the route;
    // the selection is not changed by taps during navigation either way.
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
        return mapboxMap.getCameraPosition().target;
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
        return mapboxMap.getCameraPosition().zoom;
    }

    public String getMapboxStreetStyleUrl() {
        return styleUrl;
    }

    public String getMapboxStyleString() {
        return styleJson;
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
        // An unset style reads as 1, the up/down text style.
        return navigationInstructionOverlayStyle==-1 ? NAVIGATION_INSTRUCTION_OVERLAY_TEXT_UPDOWN
                : navigationInstructionOverlayStyle;
    }

    public int getNavigationInstructionTextColor() {
        return navigationInstructionTextColor;
    }

    public Expression getNavigationInstructionTextSizeExpression() {
        return navigationInstructionTextSizeExpression;
    }

    public int getNavigationLineBackgroundColor() {
        return navigationLineBackgroundColor;
    }

    public Expression getNavigationLineBackgroundWidthExpression() {
        return navigationLineBackgroundWidthExpression;
    }

    public int getNavigationLineForegroundColor() {
        return navigationLineForegroundColor;
    }

    public Expression getNavigationLineForegroundWidthExpression() {
        return navigationLineForegroundWidthExpression;
    }

    public String getPoiTextAnchor() {
        return poiTextAnchor;
    }

    public String getPoiTextTransform() {
        return poiTextTransform;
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
        return symbolIconAllowOverlap==1;
    }

    public boolean getSymbolIconIgnorePlacement() {
        return symbolIconIgnorePlacement==1;
    }

    public Expression getSymbolIconOffsetExpression() {
        return symbolIconOffsetExpression;
    }

    public Expression getSymbolIconSizeExpression() {
        return symbolIconSizeExpression;
    }

    public boolean getSymbolTextAllowOverlap() {
        return symbolTextAllowOverlap==1;
    }

    public boolean getSymbolTextIgnorePlacement() {
        return symbolTextIgnorePlacement==1;
    }

    public Expression getSymbolTextOffsetExpression() {
        return symbolTextOffsetExpression;
    }

    public Expression getSymbolTextSizeExpression() {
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
        setSelectedPoi(null);
    }

    public void removeHighlight() {
        setGeoJsonSourceData(HIGHLIGHT_SOURCE, EMPTY_COLLECTION);
    }

    public void removeMarker() {
        removeMarkerOfType(1, true);
    }


    public void setArrivedDestinationEnabled(boolean enabled) {
        arrivedDestinationEnabled = enabled;
    }

    // Negative durations become 0, which makes follow moves jump instead of animate.
    public void setAutoFollowAnimationDurationMsec(int durationMsec) {
        autoFollowAnimationDurationMsec = Math.max(durationMsec, 0);
    }

    public void setAutomaticallyMoveCameraToFocus(boolean enabled) {
        automaticallyMoveCameraToFocus = enabled;
    }

    @SuppressLint("MissingPermission")
    public void setDefaultLocationEngineEnabled(boolean enabled) {
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            applyDefaultLocationEngineEnabled(enabled);
        });
    }

    // Read only when layers are built, so it affects the next initialization.
    public void setEnhancedSmoothPolygonEdgeEnabled(boolean enabled) {
        borderMode = enabled ? 1 : 0;
    }

    // Read on the first location update after the view is created or reloaded.
    public void setFocusOnBlueDotAtStart(boolean enabled) {
        focusOnBlueDotAtStart = enabled ? 1 : 0;
    }

    // Read by applyInitialCameraPosition at the next initialization. Bearing is not checked; an
    // invalid tilt or zoom throws there.
    public void setInitialBearing(double initialBearing) {
        this.initialBearing = initialBearing;
    }

    public void setInitialTilt(double initialTilt) {
        this.initialTilt = initialTilt;
    }

    public void setInitialZoom(double initialZoom) {
        this.initialZoom = initialZoom;
    }

    public void setMapClickEnabled(boolean enabled) {
        mapClickEnabled = enabled;
    }

    public void setNavigationDemonstrationCallback(NavigationDemonstrationCallback callback) {
        this.demonstrationCallback = callback;
    }

    public void setNavigationFromCurrentLocationCallback(NavigationCallback navigationCallback) {
        this.navigationCallback = navigationCallback;
    }

    public void setOnAutoFollowStateChangeListener(OnAutoFollowStateChangeListener autoFollowListener) {
        this.autoFollowListener = autoFollowListener;
    }

    public void setOnLevelChangeListener(OnLevelChangeListener levelChangeListener) {
        this.levelChangeListener = levelChangeListener;
    }

    public void setOnLocationUpdatedListener(OnLocationUpdatedListener locationUpdateListener) {
        this.locationUpdateListener = locationUpdateListener;
    }

    public void setOnMapClickListener(OnMapClickListener mapClickListener) {
        this.mapClickListener = mapClickListener;
    }

    public void setOnPoiClickListener(OnPoiClickListener poiClickListener) {
        this.poiClickListener = poiClickListener;
    }

    public void setOnSectionInViewChangeListener(OnSectionInViewChangeListener sectionChangeListener) {
        this.sectionChangeListener = sectionChangeListener;
    }

    // Decides whether locations at the unknown level pass performLocationUpdate; the stored
    // location is not changed.
    public void setOutdoorLocationUsageEnabled(boolean enabled) {
        this.outdoorLocationUsageEnabled = enabled;
    }

    // Read only when layers are built, so it affects the next initialization.
    public void setRenderMapIn3D(boolean enabled) {
        renderMapIn3D = enabled ? 1 : 0;
    }

    // Empties the route line and the instruction labels and stops the animated line, so the next
    // route starts from a clean map.
    private void clearRoute() {
        routeFeatures.set(null);
        animatedLines.set(null);
        setGeoJsonSourceData("nav-line-source", EMPTY_COLLECTION);
        setGeoJsonSourceData("navigation-instruction-source", EMPTY_COLLECTION);
        disposeRouteSubscription();
    }

    // Draws navigationPaths, with the labels in the displayed language, and animates the part on
    // the level in view.
    private void drawRoute() {
        restoreRouteSource();
        if (currentLevel != null) {
            buildLevelLines(currentLevel.getLevel());
        }
    }

    // Fills the origin, destination and distance texts of the banner for the route just set.
    private void prepareNavigation() {
        updateSelectedTranslatables();
        updateNavigationLabels();
        updateDistanceText();
    }

    // Runs once the initial section and level are chosen: shows the zone name and its levels.
    // Locations themselves are handled by performLocationUpdate.
    private void prepareLocationEngine() {
        refreshTitle();
    }
}
