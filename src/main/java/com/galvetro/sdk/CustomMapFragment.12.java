package com.galvetro.sdk;

import android.Manifest;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.d_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import annotation.NonNull;
import annotation.Nullable;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.model.VenueLocation;
import com.galvetro.sdk.views.CustomSpinner;
import com.galvetro.sdk.voice.PathInstructionVoice;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.b0_2;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint({"NewApi", "CheckResult", "DefaultLocale"})
public class CustomMapFragment extends Fragment {
    private enum NavigationMode {
        None,
        Demonstration, // 挙動デモ
        FromCurLocBegin, // 現在地からのナビゲーションを開始
        FromCurLocContinue,
    }

    private boolean automaticallyMoveCameraToFocus;
    private final ActivityResultLauncher<String[]> permissionsLauncher;

    private final ActivityResultLauncher<Intent> intentLauncher;

    private final ActivityResultLauncher<String> permissionLauncher;
    // The level list comes from levelsByZone for the zone of currentSection. There are no rows
    // until both are set.
    private class LevelAdapter extends ArrayAdapter<Level> {
        public LevelAdapter(@NonNull Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            if (currentSection != null && levelsByZone != null)
                return levelsByZone.get(currentSection.getZoneCode()).size();
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_item, null);
            }

            TextView labelText = convertView.findViewById(android.R.id.text1);
            labelText.setTextColor(subViewTextColor);

            Level level = null;
            if (currentSection != null && levelsByZone != null) {
                List<Level> levels = levelsByZone.get(currentSection.getZoneCode());
                // A position past the end of the zone's list gives an empty label and a null tag.
                if (position < levels.size())
                    level = levels.get(position);
            }

            labelText.setText(level == null ? ""
                : LocaleHelper.getName(getContext(), level.getShortName()));

            // The clicked Level travels in the view tag to the shared click listener. A null tag
            // means no level.
            convertView.setTag(level);
            convertView.setOnClickListener(clickListener);
            return convertView;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_selected_item, parent, false);
            }

            TextView labelText = convertView.findViewById(android.R.id.text1);
            labelText.setTextColor(subViewTextColor);
            // The closed spinner always shows currentLevel, whatever position is passed in.
            labelText.setText(currentLevel == null ? "" : LocaleHelper.getName(getContext(), currentLevel.getShortName()));
            return convertView;
        }
    }

    private ImageButton locateButton;
    private CustomSpinner levelSpinner;

    private TextView titleText;
    private TextView distanceText;
    private TextView distanceText3;

    private DataApi dataApi;

    // Load results arrive off the main thread and are posted to it. Each callback carries the
    // request id it was created for, so a late answer from an older request is dropped instead of
    // overwriting a newer load.
    private class DataLoadCallback implements DataApi.DataUpdateCallback {
        final int generation;

        DataLoadCallback(int generation) {
            this.generation = generation;
        }

        @Override
        public void onFailed() {
            AndroidSchedulers.mainThread().scheduleDirect(this::onFailedUpdate);
        }

        private void onFailedUpdate() {
            // Stale callback: a newer request has replaced this one, so its failure is not shown.
            if (generation != currentRequestId)
                return;

            showDataLoadError();
        }

        @Override
        public void onFinished() {
            AndroidSchedulers.mainThread().scheduleDirect(this::markLoaded);
        }

        private void markLoaded() {
            // Only the callback of the latest request may set dataLoaded and run onDataLoaded.
            if (generation != currentRequestId)
                return;

            dataLoaded = true;
            onDataLoaded();
        }

        @Override
        public void onProgress(int progress) {

        }
    }

    private int currentRequestId;
    private boolean dataLoaded;

    private Map<String, Section> sectionsByZone;
    private Map<String, List<Level>> levelsByZone;
    private b0_2 mapStyle;
    private Section currentSection;
    private Level currentLevel;

    private DataLoadCallback dataUpdateCallback;
    private boolean outdoorLocationUsageEnabled;

    private OnSectionInViewChangeListener sectionChangeListener;
    private OnLevelChangeListener levelChangeListener;
    private OnPoiClickListener poiClickListener;
    private OnMapClickListener mapClickListener;
    private OnLocationUpdatedListener locationUpdateListener;
    private OnAutoFollowStateChangeListener autoFollowListener;
    private NavigationDemonstrationCallback demonstrationCallback;
    private NavigationCallback navigationCallback;

    private int focusOnBlueDotAtStart;
    private int renderMapIn3D;
    // 0: sharpMode, 1: smoothMode
    private int borderMode;

    private double initialZoom;
    private double initialTilt;
    private double initialBearing;

    private int symbolTextAllowOverlap;
    private Expression symbolTextOffsetExpression;

    private int navigationLineForegroundColor;
    private Expression highlightExpression;
    private Expression navigationLineForegroundWidthExpression;
    private Expression navigationInstructionTextSizeExpression;

    private int autoFollowAnimationDurationMsec;
    private int subViewTextColor;
    private boolean arrivedDestinationEnabled;
    private boolean mapClickEnabled;

    private PathInstructionVoice pathInstructionVoice;

    private final String imageScaleKey;
    private final String imageIdKey;
    private final String imageNameKey;
    private final String imageZOrderKey;
    private final String levelKey;

    private final int connectTimeoutMs;

    private final int iconHeight;

    private Expression labelExpression;

    private final View.OnClickListener clickListener;


    public void setArrivedDestinationEnabled(boolean enabled) {
        arrivedDestinationEnabled = enabled;
    }

    public void setAutoFollowAnimationDurationMsec(int durationMsec) {
        // Negative durations are clamped to 0, which gives no animation.
        autoFollowAnimationDurationMsec = Math.max(durationMsec, 0);
    }

    public void setAutomaticallyMoveCameraToFocus(boolean enabled) {
        automaticallyMoveCameraToFocus = enabled;
    }

    @SuppressLint("MissingPermission")
    public void setDefaultLocationEngineEnabled(boolean enabled) {
        // The change is always applied on the main thread, whichever thread calls it.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            setDefaultLocationEngineEnabled2(enabled);
        });
    }

    public void setEnhancedSmoothPolygonEdgeEnabled(boolean enabled) {
        // Stored as an int flag: 1 is smooth edges, 0 is sharp.
        borderMode = enabled ? 1 : 0;
    }

    public void setFocusOnBlueDotAtStart(boolean enabled) {
        // Stored as 1 or 0 rather than a boolean, like renderMapIn3D.
        focusOnBlueDotAtStart = enabled ? 1 : 0;
    }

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

    public void setOutdoorLocationUsageEnabled(boolean enabled) {
        this.outdoorLocationUsageEnabled = enabled;
    }

    public void setRenderMapIn3D(boolean enabled) {
        renderMapIn3D = enabled ? 1 : 0;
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

    public interface OnMapClickListener {
        boolean onMapClick(VenueLocation location, Poi poi);
    }

    public interface OnMapInitializationDoneListener {
        void onFailed();

        void onSuccess();
    }

    public interface NavigationDemonstrationCallback {
        void onStart(Object start, Object destination);

        void onFailed();

        void onEnd();
    }

    public interface NavigationCallback {

        void onStart(Object destination);

        void onProgress(double distance, boolean begun, boolean arrived);

        void onArrive();

        void onFailed();

        void onEnd();
    }

    public interface OnPoiClickListener {
        void onPoiClick(Poi poi);

        void onPoiUnclick();
    }

    public interface OnSectionInViewChangeListener {
        void onSectionInViewChange(Section section);
    }

    private enum RouteStatus {
        NOT_STARTED,
        ONGOING,
        SUCCESS,
        FAILED,
    }

    private enum PendingStatus {
        Waiting,
        Discarded,
    }

    private static class DisplayInfo {
        Translatable name;
        Translatable address;
        Translatable description;
    }

    private static class NavigationSession {
        NavigationMode mode;
        DataApi.MapOptions fetchResult;
        /**
         * A new session starts as Waiting. Discarded marks one whose pending result should no
         * longer be used.
         */
        PendingStatus status = PendingStatus.Waiting;
        Object firstArg = null;
        Object destination = null;
    }

    // Holds either a POI or a plain location, never both. The POI takes priority in every getter.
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
            // Sentinel for "no level" when neither value is set. It is far outside any real floor
            // number.
            return -100000;
        }

        String getCode() {
            if (poi != null) {
                String code = poi.getCode();
                // A missing code is returned as an empty string, never null.
                return code == null ? "" : code;
            }
            return "";
        }

        VenueLocation getVenueLocation() {
            // For a POI this is the POI's own venue location, not the field, which is null in that
            // case.
            if (poi != null)
                return poi.getVenueLocation();
            return venueLocation;
        }
    }

    // Straight linear interpolation of longitude and latitude for animating a point. For example,
    // fraction 0.25 from (114.0, 22.0) to (114.4, 22.4) gives (114.1, 22.1).
    private static class PointEvaluator implements TypeEvaluator<Point> {

        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            double lng = startValue.longitude() + fraction * (endValue.longitude() - startValue.longitude());
            double lat = startValue.latitude() + fraction * (endValue.latitude() - startValue.latitude());
            return Point.fromLngLat(lng, lat);
        }
    }

    // Drives the default location engine through a fixed order: location permission, Bluetooth on,
    // Bluetooth scan permission, then engine start. State only moves idle -> initEngine ->
    // initialized -> bluetoothChecked. Destroyed is final, and a failed start returns to idle.
    private class DefaultLocationEngineController {
        final String logPrefix = "defaultLocEng_";

        final int stateIdle = 0;
        final int stateInitEngine = 1;
        final int stateInitialized = 2;
        final int stateBluetoothChecked = 3;
        final int stateDestroyed = 4;

        private int state = stateIdle;

        private LocationEngine locationEngine;

        private AlertDialog attentionDialog = null;

        void resume() {
            Log.d("CustomMapFragment", logPrefix + "resume");
            // The callback is added only once the engine has been started. Before that,
            // initEngine() adds it itself.
            if (state == stateInitialized || state == stateBluetoothChecked) {
                if (locationEngine != null)
                    locationEngine.addEngineStatusCallback(engineCallback);
            }
        }

        private boolean checkAndRequestLocationPermission(boolean requestPermissions) {
            Activity activity = getActivityOrNull("checkAndRequestLocationPermissions");
            // Without an activity no check can run. Returning false ends the chain at this step.
            if (activity == null)
                return false;

            boolean hasLocationPermission = d_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasLocationPermission) {
                return true;
            }

            // With requestPermissions true the system prompt is launched. With false an attention
            // dialog is shown instead. This dialog has no dismiss listener, so the chain does not
            // go on without location permission.
            if (requestPermissions) {
                permissionsLauncher.launch(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,

                });
            } else {
                // Only one attention dialog is kept. Any earlier one is closed before it is
                // replaced.
                dismissDialog();

                Resources res = LocaleHelper.getResources(activity);
                attentionDialog = new AlertDialog.Builder(activity)
                        .K(res.getString(R.string.cpn_dialog_title_attention))
                        .n("Indoor location is not available because location permission is not granted")
                        .C(res.getString(R.string.cpn_dialog_button_cancel), null)
                        .a();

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

        void destroy() {
            // Safe to call more than once. After this no step, resume or engine event can act,
            // because every path checks the state.
            if (state == stateDestroyed) {
                return;
            }
            state = stateDestroyed;

            String methodName = "destroy";
            Log.d("CustomMapFragment", String.format("%s%s", logPrefix, methodName));

            if (locationEngine != null)
                locationEngine.removeEngineStatusCallback(engineCallback);
            locationEngine = null;

            dismissDialog();
        }

        void initialize() {
            // Runs only from idle. A chain that is in progress or finished is not restarted.
            if (state != stateIdle) {
                return;
            }
            // Without an SDK config the state stays idle, so a later call can still initialize.
            if (SDK.getCurrentConfig() == null) {
                String methodName = "initialize";
                Log.d("CustomMapFragment", String.format("%s%s. SDK not initialized, thus skip", logPrefix, methodName));
                return;
            }

            locationEngine = SDK.getInstance().getLocationEngine();
            Log.d("CustomMapFragment", String.format("%sinitialize", logPrefix));

            state = stateInitEngine;
            requestPermissionStep(0, true);
        }

        /**
         * Removes the callback in every state. This is harmless if it was never added.
         */
        void pause() {
            Log.d("CustomMapFragment", logPrefix + "pause");
            if (locationEngine != null)
                locationEngine.removeEngineStatusCallback(engineCallback);
        }

        /**
         * Every step, including delayed and dialog-driven re-entries, is ignored unless the state
         * is still initEngine. A step that arrives after destroy() or after the engine has started
         * does nothing.
         */
        private void requestPermissionStep(int step, boolean requestPermissions) {
            if (state != stateInitEngine) {
                String methodName = "requestPermission";
                Log.d("CustomMapFragment", String.format("%s%s. Wrong state, thus skip. State=%d", logPrefix, methodName, state));
                return;
            }
            String methodName = "requestPermission";
            Log.d("CustomMapFragment", String.format("%s%s. Step=%d. RequestIfMissing=%s", logPrefix, methodName, step, requestPermissions));

            // Each step that passes posts the next one 100 ms later on the main thread. A step
            // that fails stops the chain until a permission result or a dialog dismissal calls
            // back in.
            switch (step) {
                case 0:
                    if (!checkAndRequestLocationPermission(requestPermissions))
                        break;

                    AndroidSchedulers.mainThread().scheduleDirect(this::proceedToBluetoothEnableCheck, 100, TimeUnit.MILLISECONDS);

                    break;
                case 1:
                    // The Bluetooth-on check only applies when BLE beacon support is enabled.
                    // Otherwise the chain goes straight to the scan permission step.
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

        private boolean checkAndRequestBluetoothScanPermission(boolean requestIfMissing) {
            Activity activity = getActivityOrNull("checkAndRequestBluetoothScanPermission");
            if (activity == null)
                return false;

            // Before Android 12 (API 31) BLUETOOTH_SCAN is not a runtime permission, so it counts
            // as granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true;
            }

            boolean hasBluetoothScanPermission = d_2.a(activity, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
            if (hasBluetoothScanPermission) {
                return true;
            }

            if (requestIfMissing) {
                // Request permission
                permissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
            } else {
                dismissDialog();

                Resources res = LocaleHelper.getResources(activity);
                attentionDialog = new AlertDialog.Builder(activity)
                        .K(res.getString(R.string.cpn_dialog_title_attention))
                        .n("The location engine uses Bluetooth beacons to enhancing positioning accuracy. Please consider granting Nearby Device Access permission to allow app to scan Bluetooth beacons")
                        .C(res.getString(R.string.cpn_dialog_button_cancel), null)
                        .y(this::onBleScanDialogDismissed)
                        .a();

                attentionDialog.show();
            }
            return false;
        }

        private void initEngine() {
            if (state != stateInitEngine) {
                String methodName = "initEngine";
                Log.d("CustomMapFragment", String.format("%s%s. Invalid previous state, thus skip. PrevState=%d", logPrefix, methodName, state));
                return;
            }
            state = stateInitialized;

            String methodName = "initEngine";
            Log.d("CustomMapFragment", String.format("%s%s", logPrefix, methodName));

            // The status callback is registered only while the fragment is resumed. Otherwise
            // resume() registers it later, because the state is already initialized.
            if (CustomMapFragment.this.isResumed()) {
                locationEngine.addEngineStatusCallback(engineCallback);
            }
        }

        private boolean checkAndEnableBluetooth(boolean requestIfMissing) {
            Activity activity = getActivityOrNull("checkAndEnableBluetooth");
            if (activity == null)
                return false;

            if (BluetoothHelper.isBluetoothEnabled(activity)) {
                return true;
            }

            if (requestIfMissing) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                intentLauncher.launch(enableBtIntent);
            } else {
                dismissDialog();

                Resources res = LocaleHelper.getResources(activity);
                attentionDialog = new AlertDialog.Builder(activity)
                        .K(res.getString(R.string.cpn_dialog_title_attention))
                        .n("Bluetooth is off. Therefore, the accuracy of indoor positioning can be reduced. Please consider turning on Bluetooth to increase the accuracy")
                        .C(res.getString(R.string.cpn_dialog_button_cancel), null)
                        .y(this::onBluetoothEnableDialogDismissed)
                        .a();

                attentionDialog.show();
            }
            return false;
        }

        /**
         * Closing the scan permission notice skips to engine start. The engine runs without beacon
         * scanning rather than stopping.
         */
        private void onBleScanDialogDismissed(DialogInterface dialog) {
            requestPermissionStep(3, true);
        }

        /**
         * Closing the Bluetooth-off notice goes on to the scan permission step, with Bluetooth
         * left off.
         */
        private void onBluetoothEnableDialogDismissed(DialogInterface dialog) {
            requestPermissionStep(2, true);
        }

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
                Log.d("CustomMapFragment", String.format("%s%s. Success=%s", logPrefix, methodName, success));
                if (state != stateInitialized) {
                    Log.d("CustomMapFragment", String.format("%s%s. Invalid previous state, thus skip. PrevState=%d", logPrefix, methodName, state));
                    return;
                }

                // On failure the callback is removed and the state goes back to idle, so a later
                // initialize() can start the whole chain again.
                if (success) {
                    state = stateBluetoothChecked;
                } else {
                    locationEngine.removeEngineStatusCallback(engineCallback);
                    state = stateIdle;
                }
            }

            private void handleLocationUpdated(VenueLocation position) {
                String methodName = "locationUpdated";
                // Positions that arrive before a successful engine start, or after destroy, are
                // discarded.
                if (state != stateBluetoothChecked) {
                    Log.d("CustomMapFragment", String.format("%s%s. Invalid previous state, thus skip. PrevState=%d", logPrefix, methodName, state));
                    return;
                }

                performLocationUpdate(position);
            }
        };

        /**
         * Clears the reference so that a later dismiss does not touch a dialog that is already
         * gone.
         */
        private void dismissDialog() {
            if (attentionDialog != null) {
                attentionDialog.dismiss();
                attentionDialog = null;
            }
        }

        private Activity getActivityOrNull(String methodName) {
            FragmentActivity activity = CustomMapFragment.this.getActivity();
            if (activity == null) {
                Log.d("CustomMapFragment", String.format("%s%s. Activity is null", logPrefix, methodName));
                return null;
            }
            return activity;
        }
    }
}
