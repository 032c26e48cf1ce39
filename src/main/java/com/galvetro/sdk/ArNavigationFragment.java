package com.galvetro.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.model.VenueLocation;
import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Limited to API level 24 (N), the first with java.util.concurrent.CompletableFuture, which
 * placeInstruction uses to wait for its renderables. The fragment is its own SensorEventListener:
 * onSensorChanged and onAccuracyChanged keep the latest orientation and magnetic accuracy in
 * fields that the poller and the info text read.
 */
@RequiresApi(api=Build.VERSION_CODES.N)
public class ArNavigationFragment extends Fragment implements SensorEventListener {
    private static final String TAG = "ARNavigationFragment";
    /**
     * Request code sent with the camera permission request in onResume and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 101;
    private static final int POLL_INTERVAL_MS = 300; // Poll 3 times a second
    private static final int SENSOR_UPDATE_INTERVAL_MS = 100; // 10 Hz
    /**
     * buildInstructions takes the first point of the next segment lying more than this far from
     * the reference point as the exit point when it grades the turn made after a level change.
     */
    private static final double NEAR_POINT_DISTANCE_M = 7.0;
    /**
     * On a segment that is not the last, being within this distance of its final instruction
     * selects that instruction directly, skipping the nearest-point search.
     */
    private static final double TURN_SNAP_DISTANCE_M = 8.0;
    /**
     * In an in-between segment, if the distances to its start and end points add up to more than
     * this, a new path is fetched instead of showing the level change.
     */
    private static final double ARRIVAL_DISTANCE_SUM_M = 30.0;
    /**
     * Largest start-to-end span, in meters, an intermediate segment may have for buildInstructions
     * to treat it as a level passed through on the way.
     */
    private static final double SAME_LEVEL_DISTANCE_M = 40.0;
    /**
     * Turn threshold in degrees for both buildSegment and the turn after a level change; a turn of
     * exactly 45 counts as Forward in both.
     */
    private static final double TURN_ANGLE_DEG = 45.0;
    /**
     * Only the turn after a level change is graded this far: beyond 133 degrees either way it
     * becomes a left or right U-turn.
     */
    private static final double U_TURN_ANGLE_DEG = 133.0;
    /**
     * Passed to registerListener as a sampling period in microseconds; events can still come
     * faster, so onSensorChanged also throttles with SENSOR_UPDATE_INTERVAL_MS.
     */
    private static final int ROTATION_SENSOR_DELAY_US = 100000; // 10 Hz
    /**
     * How long the figure-eight calibration prompt stays up before the poller starts giving
     * guidance.
     */
    private static final int CALIBRATE_DURATION_MS = 2500;
    /**
     * Pitch in degrees, from getOrientation on the remapped matrix, above which the phone counts
     * as not upright, unless a level change is on screen.
     */
    private static final double UPRIGHT_PITCH_DEG = 60.0;
    /**
     * When the user's heading differs from targetHeading by at least this many degrees, the left
     * or right bubble is shown.
     */
    private static final double TURN_HEADING_DEG = 60.0;
    /**
     * After a level change is shown, updateGuidance waits longer than this and until the altitude
     * source reports stable before it looks for instructions again.
     */
    private static final int LEVEL_CHANGE_TIMEOUT_MS = 4000;
    /**
     * Passed unchanged to buildNavigationPaths; a null value makes the poller stop on its first
     * run.
     */
    private final Object destination;
    /**
     * Passed unchanged to buildNavigationPaths with every fetch.
     */
    private final DataApi.MapOptions pathOptions;
    /**
     * True for the first requestInstall so ARCore may prompt for installation; cleared once a
     * prompt is shown, so later calls do not prompt again.
     */
    private boolean installRequested = true;
    private ArSceneView arSceneView;
    private Button closeButton;
    private ImageButton refreshButton;
    private TextView infoText;
    private ConstraintLayout changeLevelLayout;
    private TextView changeLevelText;
    private ImageView changeLevelImage;
    private ViewGroup guideLayout;
    private ImageView guideImage;
    private ImageView leftBubble;
    private TextView leftNextStep;
    private ImageView rightBubble;
    private TextView rightNextStep;
    private TextView guideText;
    private DataApi dataApi;
    /**
     * True only between a startTracking whose session resumed and the next onPause; the poller
     * ends its loop once it is false.
     */
    private boolean running = false;
    /**
     * sparsityDistanceMeter sets the spacing of generated points in buildSegment, the search
     * radius in updateGuidance and the offset of the next marker.
     */
    private ArNavigationConfiguration configuration = new ArNavigationConfiguration();
    private ParameterListener parameterListener;
    /**
     * Text and tint colors start from the constructor, are applied to the buttons in onCreateView
     * and reapplied by applyTint when the setters change them.
     */
    private int textColor;
    private int tintColor;
    /**
     * Resources for the language chosen through LocaleHelper, replaced by preferenceListener when
     * that language changes; all user-facing strings and drawables come from here.
     */
    private Resources resources;
    private SensorManager sensorManager = null;
    private Sensor rotationSensor;
    private Sensor magneticSensor;
    /**
     * elapsedRealtime value before which rotation events are dropped, which keeps orientation
     * updates to about 10 per second.
     */
    private long nextSensorTime = 0;
    /**
     * Copy of the last accepted rotation-vector values; null until the first event, and the poller
     * gives no guidance until it is set.
     */
    private float[] rotationVector = null;
    /**
     * Azimuth, pitch and roll in radians, filled by getOrientation in onSensorChanged and read by
     * the poller and the info text.
     */
    private float[] orientation = new float[3];
    /**
     * Last accuracy reported for the magnetic sensor; the initial -1 matches no case in
     * accuracyName and shows as Unknown.
     */
    private int magneticAccuracy = -1;
    /**
     * Source of the stable-or-changing altitude signal; stopped and replaced on each
     * startTracking, and stopped and cleared when a poller ends its loop.
     */
    private StabilityDetector altitudeSource;
    private String altitudeSourceName = "";
    private OnRequestClosingListener closingListener;
    /**
     * Null until updateCurrentLocation is first called; the poller waits for it before fetching or
     * guiding.
     */
    private VenueLocation currentLocation = null;
    /**
     * Per-level segments from the last successful fetch; null before it and after a failed fetch,
     * and replaced as a whole by buildInstructions.
     */
    private List<LevelSegment> segments = null;
    /**
     * False until the poller starts the first fetch after startTracking; while true, later moves
     * go to updateGuidance, which fetches again itself when it finds no match.
     */
    private boolean pathRequested = false;
    /**
     * Index of the segment and of the instruction in it that were last chosen, or -1 when none;
     * they make the search move only forward and tell a new segment or instruction from the
     * current one.
     */
    private int nearestSegmentIndex = -1;
    private int nearestInstructionIndex = -1;
    /**
     * Holds the last willReuse value; a true value makes the next consecutive instruction clear
     * and redraw, so reuse is never done twice in a row.
     */
    private boolean lastWasBetween = false;
    /**
     * The ChangeLevel instruction being shown and the first instruction of the next segment that
     * is not in-between; both are used to hold back path requests during a long level change.
     */
    private Instruction changeLevelStep = null;
    private Instruction nextLevelStep = null;
    /**
     * -1 when no level change is shown, otherwise the elapsedRealtime at which showLevelChange
     * ran; it pauses guidance and keeps the phone from being flagged as not upright.
     */
    private long levelChangeStartTime = -1;
    /**
     * True when the shown level change goes straight to the next segment, with no in-between
     * segment, and rises three or more levels.
     */
    private boolean longLevelChange = false;
    /**
     * Two slots holding the innermost node of the latest anchors; createAnchorNode writes them in
     * turn and detaches whatever was in the slot, so at most two anchors stay in the scene.
     */
    private Node[] anchorNodes = new Node[2];
    /**
     * Slot last written, or -1 after clearAnchors so that the next anchor goes to slot 0.
     */
    private int anchorIndex = -1;
    /**
     * Subscription that refreshes camera state and the info text every 100 ms; disposed and
     * cleared in onPause.
     */
    private Disposable pollSubscription = null;
    /**
     * The poller startTracking began last. Runs and fetched paths of any earlier one do nothing.
     */
    private GuidancePoller poller = null;
    /**
     * Camera world position and tracking state, refreshed by updateCameraState and read only by
     * updateInfoText.
     */
    private Vector3 cameraPosition = null;
    private TrackingState trackingState = null;
    /**
     * Set by the refresh button, setConfiguration, a language change and the phone returning
     * upright; when the location has not moved, the poller then resets the guidance state and
     * redraws.
     */
    private boolean needsRedraw = false;
    /**
     * -2 means the calibration prompt is still to be shown, a positive value is the time it was
     * shown, and -1 means it is done; onCreateView sets -2.
     */
    private long calibrateStartTime = -1;
    /**
     * Whether the phone counts as held upright; guidance runs only while it is true.
     */
    private boolean phoneUpright = true;
    /**
     * Bearing in degrees the user should face for the shown marker, or NaN when none; the poller
     * compares it with the azimuth to pick a side bubble.
     */
    private double targetHeading = Double.NaN;
    /**
     * Used by FragmentManager when it recreates the fragment. Without a destination the guidance
     * poller stops at its first run.
     */
    public ArNavigationFragment() {
        this(null, null, 0, 0);
    }
    /**
     * Only stores its arguments; the views these colors are applied to are found later in
     * onCreateView.
     */
    public ArNavigationFragment(Object destination, DataApi.MapOptions pathOptions, int textColor, int tintColor) {
        this.destination = destination;
        this.pathOptions = pathOptions;
        this.textColor = textColor;
        this.tintColor = tintColor;
    }
    /**
     * Turns a SensorManager accuracy constant into a label for the info text; any value not
     * listed, such as the initial -1, gives "Unknown".
     */
    private String accuracyName(int accuracy) {
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: return "High";
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: return "Medium";
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW: return "Low";
            case SensorManager.SENSOR_STATUS_UNRELIABLE: return "Unknown";
        }
        return "Unknown";
    }
    /**
     * Only the magnetic sensor's accuracy is kept; accuracy changes of the rotation-vector sensor
     * are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticAccuracy = accuracy;
        }
    }
    /**
     * Inflates the layout, finds and colors the views, hides every overlay, loads the data API and
     * localized strings, registers the language listener and marks the calibration prompt as
     * pending.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arnav, container, false);
        needsRedraw = false;
        closeButton = view.findViewById(R.id.btnCloseAr);
        closeButton.getBackground().setTint(tintColor);
        closeButton.setTextColor(textColor);
        closeButton.setOnClickListener(this::onCloseClick);
        refreshButton = view.findViewById(R.id.btnRefreshAr);
        refreshButton.getBackground().setTint(tintColor);
        refreshButton.getDrawable().setTint(textColor);
        refreshButton.setOnClickListener(this::onRefreshClick);
        infoText = view.findViewById(R.id.txtInfo);
        // A boolean resource decides whether the diagnostic text is visible; updateInfoText sets
        // it either way.
        if (getResources().getBoolean(R.bool.cpn_ar_show_stat)) {
            infoText.setVisibility(View.VISIBLE);
        }
        else {
            infoText.setVisibility(View.GONE);
        }
        arSceneView = view.findViewById(R.id.arsceneview);
        changeLevelLayout = view.findViewById(R.id.layoutAnnounceChangeLevel);
        changeLevelText = view.findViewById(R.id.txtArChangeLevelInstruction);
        changeLevelImage = view.findViewById(R.id.imgArChangeLevel);
        // Clears any level change left from an earlier view, so guidance is not paused and the
        // upright check is not held back.
        levelChangeStartTime = -1;
        changeLevelLayout.setVisibility(View.GONE);

        guideLayout = view.findViewById(R.id.layoutArGuideMessage);
        guideImage = view.findViewById(R.id.imgArGuideMessageImage);
        guideText = view.findViewById(R.id.txtArGuideMessageText);
        guideLayout.setVisibility(View.GONE);

        leftBubble = view.findViewById(R.id.imgArLeftBubble);
        leftNextStep = view.findViewById(R.id.txtArLeftNextStep);
        rightBubble = view.findViewById(R.id.imgArRightBubble);
        rightNextStep = view.findViewById(R.id.txtArRightNextStep);
        leftBubble.setVisibility(View.GONE);
        leftNextStep.setVisibility(View.GONE);
        rightBubble.setVisibility(View.GONE);
        rightNextStep.setVisibility(View.GONE);
        // Taken from the SDK singleton; fetchPath and the level-name lookups depend on it.
        this.dataApi = SDK.getInstance().getDataApi();
        // Localized resources rather than getResources, so strings follow the language preference;
        // preferenceListener reloads them on change.
        resources = LocaleHelper.getResources(getContext());
        leftNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
        rightNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
        // Unregistered in onDestroy.
        LocaleHelper.registerPreferenceChangeListener(getContext(), preferenceListener);
        // The first poller run that gets past the running check shows the figure-eight prompt.
        calibrateStartTime = -2;
        return view;
    }
    /**
     * Releases the AR scene view and unregisters the language listener set up in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        arSceneView.destroy();
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), preferenceListener);
    }
    /**
     * Undoes startTracking: sensor listeners were only registered when it succeeded, hence the
     * running check, and the camera-state feed is disposed.
     */
    public void onPause() {
        super.onPause();
        if (running) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager.unregisterListener(this, magneticSensor);
        }
        if (pollSubscription != null) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        // Clearing running makes the pending poller run stop the altitude source and not repost.
        running = false;
        arSceneView.pause();
    }
    /**
     * Starts tracking when the camera request is granted; only one permission is asked for, so the
     * first result decides.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA && permissions.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startTracking();
        }
    }
    /**
     * Resets the upright flag so guidance is not blocked by a state from before the pause, then
     * requests the camera permission or starts tracking.
     */
    @Override
    public void onResume() {
        super.onResume();
        phoneUpright = true;
        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CAMERA);
        }
        else {
            startTracking();
        }
    }
    /**
     * Only rotation-vector events are used; magnetic events are registered but only their
     * accuracy, through onAccuracyChanged, is read.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            long now = SystemClock.elapsedRealtime();
            // Drops events that arrive before the 100 ms throttle window ends.
            if (now < nextSensorTime) {
                return;
            }
            // The copy keeps the values stable after the callback returns, since the framework may
            // reuse the event.
            rotationVector = event.values.clone();
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
            float[] screenMatrix = new float[9];
            // Remapping with AXIS_X and AXIS_Z expresses the orientation for a phone held upright
            // with its camera facing forward, so azimuth is the heading the camera faces and pitch
            // measures tilt relative to upright.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, screenMatrix);
            SensorManager.getOrientation(screenMatrix, orientation);
            // The next event is accepted 100 ms after this one.
            nextSensorTime = now + SENSOR_UPDATE_INTERVAL_MS;
        }
    }
    /**
     * Asks ARCore to install if needed, then creates the session once and resumes it, registers
     * the sensors, replaces the altitude source and starts a new poller after 1 s and a 100 ms
     * camera-state feed. If requestInstall throws, it returns with running still false.
     */
    private void startTracking() {
        // The permission result arrives before onResume, which would start a second poller.
        if (running) return;
        boolean success = true;
        running = false;
        try {
            // requestInstall may return INSTALL_REQUESTED and show an install prompt; the flag is
            // then cleared so the resume after installation does not prompt again.
            ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance()
                    .requestInstall(this.getActivity(), this.installRequested);
            switch (installStatus) {
                case INSTALL_REQUESTED:
                    this.installRequested = false;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.getActivity(), "AR Core is not available", Toast.LENGTH_LONG).show();
            return;
        }
        // The session is created on the first call and only resumed afterwards.
        if (arSceneView.getSession() == null) {
            try {
                Session session = new Session(this.getActivity());
                Config config = new Config(session);
                // With this mode a session update returns at once with the latest camera image
                // rather than waiting for a new one.
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                session.configure(config);
                arSceneView.setupSession(session);
                arSceneView.resume();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this.getActivity(), "Unable to start AR camera", Toast.LENGTH_LONG)
                        .show();
                success = false;
            }
        }
        else {
            try {
                arSceneView.resume();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(this.getActivity(), "Unable to start AR camera", Toast.LENGTH_LONG)
                        .show();
                success = false;
            }
        }
        // Only a resumed session marks the fragment as running and continues to the sensors and
        // poller.
        running = success;
        if (success) {
            // The sensor manager and both sensors are looked up once and reused across resumes.
            if (sensorManager == null) {
                sensorManager = (SensorManager)getContext().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
            // Rotation events are asked for at about 10 Hz, magnetic ones at the normal rate,
            // which only feeds onAccuracyChanged.
            sensorManager.registerListener(this, rotationSensor, ROTATION_SENSOR_DELAY_US);
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // Everything has now been established, we can pass the location and start periodic updates
            pathRequested = false;
            // A poller that has not yet run since the pause leaves its source started.
            if (altitudeSource != null) {
                altitudeSource.stop();
            }
            // A pressure sensor is preferred for the altitude signal; otherwise a detector on the
            // AR scene view is used, and altitudeSourceName labels the choice in the info text.
            BarometerSensor barometer = new BarometerSensor(getContext());
            if (barometer.hasPressureSensor()) {
                altitudeSourceName = "Pressure";
                altitudeSource = barometer;
            }
            else {
                altitudeSourceName = "ArSceneView";
                altitudeSource = new SceneStabilityDetector(arSceneView);
            }
            altitudeSource.start();
            // Replacing the poller field turns any runs and fetch results of the earlier poller
            // into no-ops; the first run waits 1 s.
            poller = new GuidancePoller();
            arSceneView.postDelayed(poller, 1000);
            // Emits every 100 ms from time 0 and observes on the main thread, because
            // updateCameraState reads the scene and writes a view.
            pollSubscription = Observable.interval(0L,100L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateCameraState);
        }
    }
    // Guidance polling logic. "Polls" every 300 ms scheduled on the UI thread
    private class GuidancePoller implements Runnable {
        /**
         * Location this poller last acted on; null, as at start and after a failed fetch, makes
         * the next run treat the location as new.
         */
        private VenueLocation lastLocation = null;
        /**
         * Each run posts the next one through scheduleNextPoll, either directly or from
         * updateGuidance or updateForSegment. The fetch branch hands this over to onPathFetched.
         * Once running is false, the run stops the altitude source and does not repost, which ends
         * the loop startTracking began. A poller that a later startTracking replaced stops at once,
         * leaving the altitude source to the new one.
         */
        public void run() {
            // A run of a poller that a later startTracking replaced returns without reposting,
            // which ends that loop.
            if (poller != this) {
                return;
            }
            // Ends the loop without reposting and releases the altitude source; a null destination
            // also ends it here, before any fetch.
            if (!running || destination == null) {
                if (altitudeSource != null) {
                    altitudeSource.stop();
                    altitudeSource = null;
                }
                return;
            }
            // First pass after onCreateView: records the start and shows the calibration prompt.
            if (calibrateStartTime == -2) {
                calibrateStartTime = SystemClock.elapsedRealtime();
                guideLayout.setVisibility(View.VISIBLE);
                guideImage.setImageResource(R.drawable.cpn_ar_calibrate_illustration);
                guideText.setText(resources.getString(R.string.cpn_ar_calibrate_figure_eight));
                scheduleNextPoll();
                return;
            }
            else if (calibrateStartTime > 0){
                if (SystemClock.elapsedRealtime() - calibrateStartTime >= CALIBRATE_DURATION_MS) {
                    calibrateStartTime = -1;
                    guideLayout.setVisibility(View.GONE);
                }
                scheduleNextPoll();
                return;
            }
            // directTurn is 1 for right, -1 for left, 0 otherwise. The gap is wrapped into (-180,
            // 180]; for example target 30 and heading 300 give -270, wrapped to 90, which is 60 or
            // more, so the right bubble shows.
            int directTurn = 0;
            if (!Double.isNaN(targetHeading) && orientation != null) {
                double heading = Math.toDegrees(orientation[0]);
                double turnDelta = targetHeading - heading;
                if (turnDelta > 180.0) {
                    turnDelta -= 360.0;
                }
                if (turnDelta <= -180.0) {
                    turnDelta += 360.0;
                }
                if (turnDelta >= TURN_HEADING_DEG) {
                    directTurn = 1;
                }
                else if (turnDelta <= -TURN_HEADING_DEG) {
                    directTurn = -1;
                }
            }
            // Shows only the bubble on the side the user has to turn to; within 60 degrees of the
            // target, or with no target, both are hidden.
            if (directTurn == -1) {
                leftBubble.setVisibility(View.VISIBLE);
                leftNextStep.setVisibility(View.VISIBLE);
                rightBubble.setVisibility(View.GONE);
                rightNextStep.setVisibility(View.GONE);
            }
            else if (directTurn == 1) {
                leftBubble.setVisibility(View.GONE);
                leftNextStep.setVisibility(View.GONE);
                rightBubble.setVisibility(View.VISIBLE);
                rightNextStep.setVisibility(View.VISIBLE);
            }
            else {
                leftBubble.setVisibility(View.GONE);
                leftNextStep.setVisibility(View.GONE);
                rightBubble.setVisibility(View.GONE);
                rightNextStep.setVisibility(View.GONE);
            }
            if (orientation != null) {
                // The flag only changes on crossings: pitch at or below 60 sets upright, above 60
                // clears it only while no level change is shown.
                boolean newUpright = phoneUpright;
                double pitch = Math.toDegrees(orientation[1]);
                if (pitch <= UPRIGHT_PITCH_DEG) {
                    newUpright = true;
                }
                else if (pitch > UPRIGHT_PITCH_DEG && levelChangeStartTime == -1) {
                    newUpright = false;
                }
                if (newUpright != phoneUpright) {
                    phoneUpright = newUpright;
                    // Coming back upright hides the prompt and asks for a redraw, so markers are
                    // anchored again at the new pose.
                    if (phoneUpright) {
                        guideLayout.setVisibility(View.INVISIBLE);
                        needsRedraw = true;
                    } else {
                        guideLayout.setVisibility(View.VISIBLE);
                        guideImage.setImageResource(R.drawable.cpn_ar_hold_phone_vertical_illustration);
                        guideText.setText(resources.getString(R.string.cpn_ar_hold_phone_vertical));
                        // The target is dropped while the prompt shows, so no side bubble appears.
                        targetHeading = Double.NaN;
                    }
                }
            }
            // No guidance while the phone is not upright; the loop just keeps polling.
            if (!phoneUpright) {
                scheduleNextPoll();
                return;
            }

            // Guidance needs a tracked camera, since anchors are created from the frame's sensor
            // pose.
            Frame frame = arSceneView.getArFrame();
            if (frame == null || frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
                scheduleNextPoll();
                return;
            }
            // Anchors are rotated by the rotation vector, so guidance waits for the first event.
            if (currentLocation == null || rotationVector == null) {
                scheduleNextPoll();
                return;
            }
            // The location counts as new if level or zone differs or either coordinate moved by
            // 1E-9 degrees or more; the first run, with lastLocation null, always counts as new.
            if (lastLocation == null || currentLocation.level != lastLocation.level ||
                    !currentLocation.zone.equals(lastLocation.zone) ||
                    Math.abs(currentLocation.longitude - lastLocation.longitude) >= 1E-9 ||  // longitude
                    Math.abs(currentLocation.latitude - lastLocation.latitude) >= 1E-9) {  // latitude
                // A pending redraw is dropped, since this pass already handles the new location.
                needsRedraw = false;
                lastLocation = currentLocation;
                // The first new location after startTracking fetches a path; later ones are
                // checked against the segments already built.
                if (!pathRequested) {
                    pathRequested = true;
                    fetchPathInBackground();
                } else {
                    updateGuidance();
                }
            }
            else if (needsRedraw) {
                needsRedraw = false;
                // Reset the guidance state
                nearestSegmentIndex = -1;
                nearestInstructionIndex = -1;
                lastWasBetween = false;
                changeLevelStep = null;
                nextLevelStep = null;
                targetHeading = Double.NaN;
                updateGuidance();
            }
            else {
                // Nothing changed, so only the next run is posted.
                scheduleNextPoll();
            }
        }

        /**
         * Runs on an IO thread; the blocking call reads currentLocation at that moment, and its
         * result or exception goes back to the main thread through onPathFetched.
         */
        private void fetchPath() {
            Exception error;
            List<NavigationPath> path;
            try {
                path = dataApi.buildNavigationPaths(currentLocation, destination, pathOptions);
                error = null;
            } catch (Exception e) {
                path = null;
                error = e;
            }
            // Copies for the lambda, which can only capture effectively final locals.
            List<NavigationPath> fetchedPath = path;
            Exception fetchError = error;
            AndroidSchedulers.mainThread().scheduleDirect(() -> onPathFetched(fetchedPath, fetchError));
        }

        /**
         * The caller returns without posting another run, so polling pauses until onPathFetched
         * restarts it, and each poller has at most one fetch in flight.
         */
        private void fetchPathInBackground() {
            Schedulers.io().scheduleDirect(this::fetchPath);
        }

        /**
         * Posts through the scene view's handler, so each run happens on the UI thread 300 ms
         * later.
         */
        private void scheduleNextPoll() {
            // View is attached to UI so fire on UI thread
            arSceneView.postDelayed(this, POLL_INTERVAL_MS);
        }

        /**
         * Results for a replaced poller are discarded, which also keeps its loop from restarting.
         */
        private void onPathFetched(List<NavigationPath> path, Exception error) {
            if (poller != this) {
                return;
            }
            // On failure the segments are dropped and both flags reset, so the run 300 ms later
            // counts the location as new and fetches again.
            if (path == null || error != null) {
                segments = null;
                Log.e(TAG, "Path not found");
                if (error != null) {
                    error.printStackTrace();
                }
                // The next poll fetches again.
                pathRequested = false;
                lastLocation = null;
                scheduleNextPoll();
            }
            else {
                // On success the segments are rebuilt and guidance is updated at once;
                // updateGuidance then continues the loop.
                buildInstructions(path);
                updateGuidance();
            }
        }

        /**
         * Handles an in-between segment, whose two instructions are its start and end. The side
         * target is dropped, and the user is either sent to a fresh fetch or shown the level
         * change at its end.
         */
        private void updateForSegment(int index) {
            targetHeading = Double.NaN;
            LevelSegment segment = segments.get(index);
            // If we are not close to the from and to instruction, we have passed a level change point way too soon
            Point currentPoint = currentLocation.getTurfPoint();
            Point fromPoint = segment.instructions.get(0).point;
            Point toPoint = segment.instructions.get(1).point;
            // Example: 12 m to the start and 20 m to the end add up to 32 m, above 30, so a new
            // path is fetched.
            double distanceSum = TurfMeasurement.distance(currentPoint, fromPoint, "meters") +
                    TurfMeasurement.distance(currentPoint, toPoint, "meters");
            if (distanceSum > ARRIVAL_DISTANCE_SUM_M) {
                // A new path is needed from this new position
                fetchPathInBackground();
                return;
            }
            // Show level change hint
            clearAnchors();
            // The end instruction carries the target level, zone and turn that buildInstructions
            // copied from the segment it replaced.
            showLevelChange(segment.instructions.get(1));
            scheduleNextPoll();
        }

        /**
         * Finds the segment matching the current level and zone, from the last chosen one onwards,
         * then the best instruction in it, and places markers or a level-change hint. Each exit
         * either posts the next run or starts a fetch.
         */
        private void updateGuidance() {
            // We are showing instructions
            Frame frame = arSceneView.getArFrame();
            if (frame == null) {
                scheduleNextPoll();
                return;
            }
            if (frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
                // While a level change is shown, guidance waits until the altitude is stable and
                // more than 4000 ms have passed. Example: shown at 20000 and stable at 22000, it
                // still waits until after 24000.
                if (levelChangeStartTime != -1) {
                    if (!altitudeSource.isStable() || SystemClock.elapsedRealtime() - levelChangeStartTime <= LEVEL_CHANGE_TIMEOUT_MS) {
                        scheduleNextPoll();
                        return;
                    }
                }
            }
            else {
                scheduleNextPoll();
                return;
            }
            // The search starts at the last chosen segment, so guidance does not move back to
            // earlier segments; a match needs the same level and a zone listed in the segment.
            Point currentPoint = currentLocation.getTurfPoint();
            int totalSegments = segments.size();
            int segmentIndex;
            for (segmentIndex = (nearestSegmentIndex == -1) ? 0 : nearestSegmentIndex; segmentIndex < totalSegments; ++segmentIndex) {
                LevelSegment segment = segments.get(segmentIndex);
                if (segment.level == currentLocation.level) {
                    // Let's see if we are in the same zone
                    if (segment.zones.contains(currentLocation.zone)) {
                        break;
                    }
                }
            }
            // No segment matches: normally a new path is fetched, but during a long level change
            // the fetch is held back near either end.
            if (segmentIndex == totalSegments) {
                boolean pathRequestSuspended = false;
                // Example: changing from level 1 to 5 with the user on level 3 within 5 m of the
                // change point or of the next level's first point makes the poller wait instead of
                // fetching.
                if (changeLevelStep != null) {
                    //Check if we are between levels
                    if (longLevelChange && changeLevelStep.level <= currentLocation.level && nextLevelStep.level >= currentLocation.level) {
                        // User has climbed to the second segment of a long level change
                        double fromDistance = TurfMeasurement.distance(currentPoint, changeLevelStep.point, "meters");
                        double toDistance = TurfMeasurement.distance(currentPoint, nextLevelStep.point, "meters");
                        if (fromDistance <= 5.0 || toDistance <= 5.0) {
                            pathRequestSuspended = true;
                        }
                    }
                }
                if (pathRequestSuspended) {
                    scheduleNextPoll();
                }
                else {
                    fetchPathInBackground();
                }
                return;
            }
            // An in-between segment is shown as a level change, not as markers.
            if (segments.get(segmentIndex).isBetween) {
                // Are we just entered "between segment"?
                updateForSegment(segmentIndex);
            }
            else {
                // Within the same segment the search starts at the last chosen instruction, so it
                // only moves forward; a new segment starts at 0.
                int startIndexInSegment = (nearestInstructionIndex == -1) ? 0 : nearestInstructionIndex;
                if (segmentIndex != nearestSegmentIndex) {
                    startIndexInSegment = 0;
                }
                LevelSegment segment = segments.get(segmentIndex);
                List<Instruction> instructions = segment.instructions;
                Instruction lastInstruction = instructions.get(instructions.size() - 1);
                int instructionIndex = -1;
                // Close to the end of a segment that is not the last, its final instruction, a
                // level change, is chosen outright.
                if (segmentIndex < totalSegments - 1 &&
                        TurfMeasurement.distance(currentPoint, lastInstruction.point, "meters") <= TURN_SNAP_DISTANCE_M) {
                    // Special case for non-last segment if we are close to last instruction
                    instructionIndex = segment.instructions.size() - 1;
                } else {
                    // Distance and absolute turn of the best candidate so far, used for the
                    // comparison below.
                    double lastTurn = Double.NaN, lastDistance = Double.NaN;
                    for (int i = startIndexInSegment; i < segment.instructions.size(); ++i) {
                        // Find closest point. It shouldn't be a turn nor too far away. Also it should point to
                        // current heading.
                        double turn;
                        if (i + 1 < segment.instructions.size()) {
                            // Turn is the bearing from user to point minus the bearing from point
                            // to next, wrapped into (-180, 180]. Example: 10 - 350 = -340, wrapped
                            // to 20, so the point is kept. A magnitude of 90 or more skips the
                            // point. The last instruction has no next point and counts as turn 0.
                            turn = TurfMeasurement.bearing(currentPoint, segment.instructions.get(i).point) -
                                    TurfMeasurement.bearing(segment.instructions.get(i).point,
                                            segment.instructions.get(i + 1).point);
                            if (turn <= -180.0) {
                                turn += 360.0;
                            }
                            if (turn > 180.0) {
                                turn -= 360.0;
                            }
                        }
                        else {
                            turn = 0.0;
                        }
                        double absAngle = Math.abs(turn);
                        if (absAngle >= 90.0) {
                            // U-turn, not interested
                            continue;
                        }
                        double distance = TurfMeasurement.distance(currentPoint, segment.instructions.get(i).point, "meters");
                        if (distance < 1.0) {
                            // Points closer than 1 m won't be considered
                            continue;
                        }
                        // Points too far away won't be considered
                        if (distance > configuration.sparsityDistanceMeter * 1.7) {
                            continue;
                        }

                        // Is this point a better target?
                        boolean better = false;
                        // The nearest candidate wins; at equal distance the smaller turn wins, and
                        // on a full tie the earlier index stays.
                        if (instructionIndex == -1 || // first found is chosen
                                (instructionIndex != -1 && distance < lastDistance) || // Closer distance is better
                                (instructionIndex != -1 && distance == lastDistance && absAngle < lastTurn) /* Less turn is better when equal-distance */) {
                            better = true;
                        }
                        if (better) {
                            instructionIndex = i;
                            lastDistance = distance;
                            lastTurn = absAngle;
                        }
                    }
                }

                // No instruction fits from here, so the path is rebuilt from the current position.
                if (instructionIndex == -1) {
                    // No suitable instruction nearby, request a new path
                    fetchPathInBackground();
                    return;
                }
                else {
                    // Entering a segment: earlier markers are cleared and the chosen instruction
                    // is shown from scratch.
                    if (segmentIndex != nearestSegmentIndex) {
                        // Show current instruction
                        clearAnchors();
                        // Whole segment is new
                        Instruction instruction = segment.instructions.get(instructionIndex);
                        // A level change is shown as a hint, with no markers; the next real
                        // segment is found past any in-between ones.
                        if (instruction.type == Maneuver.ChangeLevel) {
                            changeLevelStep = instruction;
                            // Skip the in-between segments to find the next level
                            int nextSegmentIndex;
                            for (nextSegmentIndex = segmentIndex + 1;
                                 nextSegmentIndex < totalSegments && segments.get(nextSegmentIndex).isBetween;
                                 ++nextSegmentIndex) {
                            }
                            // The following loop has left nextSegmentIndex at the first segment
                            // after this one that is not in-between.
                            nextLevelStep = segments.get(nextSegmentIndex).instructions.get(0);
                            // Example: 1 to 4 with no in-between segment gives 3, a long change; 4
                            // to 1 is never long, as only upward differences are compared.
                            longLevelChange = nextSegmentIndex == segmentIndex + 1 &&
                                    nextLevelStep.level - changeLevelStep.level >= 3;
                            showLevelChange(instruction);
                        }
                        else {
                            // Leaving any level change: the pause is lifted and the stored steps
                            // cleared.
                            levelChangeStartTime = -1;
                            changeLevelLayout.setVisibility(View.GONE);
                            changeLevelStep = null;
                            nextLevelStep = null;
                            // Focus on creating display node
                            Node parent = createAnchorNode(frame);
                            // The marker sits along the instruction's previousBearing, at least
                            // 1.5 m out. Example: 4 m at bearing 90 gives x 4 and second offset
                            // about 0; at bearing 0 it gives x 0 and second offset -4.
                            double checkpointDistance = Math.max(1.5, TurfMeasurement.distance(currentPoint, instruction.point, "meters"));
                            double angle = Math.toRadians(instruction.previousBearing);
                            double posY = -checkpointDistance * Math.cos(angle);
                            double posX = checkpointDistance * Math.sin(angle);
                            targetHeading = instruction.previousBearing;
                            placeInstruction(instruction, posX, posY, parent);
                            // Show next instruction at some distance further away
                            if (instructionIndex + 1 < segment.instructions.size()) {
                                // The next instruction is placed one spacing further along its own
                                // previousBearing, starting from this marker's position; a level
                                // change next is not placed.
                                Instruction nextInstruction = segment.instructions.get(instructionIndex + 1);
                                if (nextInstruction.type != Maneuver.ChangeLevel) {
                                    double distance = configuration.sparsityDistanceMeter;
                                    angle = Math.toRadians(nextInstruction.previousBearing);
                                    posY -= distance * Math.cos(angle);
                                    posX += distance * Math.sin(angle);
                                    placeInstruction(nextInstruction, posX, posY, parent);
                                }
                            }
                        }
                    }
                    else if (instructionIndex != nearestInstructionIndex) {
                        // Focus on this new instruction
                        Instruction instruction = segment.instructions.get(instructionIndex);
                        // Same segment, newer instruction: a level change replaces all markers
                        // with the hint, anything else is shown as a waypoint.
                        if (instruction.type == Maneuver.ChangeLevel) {
                            clearAnchors();
                            changeLevelStep = instruction;
                            // Skip the in-between segments to find the next level
                            int nextSegmentIndex;
                            for (nextSegmentIndex = segmentIndex + 1;
                                 nextSegmentIndex < totalSegments && segments.get(nextSegmentIndex).isBetween;
                                 ++nextSegmentIndex) {
                            }
                            nextLevelStep = segments.get(nextSegmentIndex).instructions.get(0);
                            longLevelChange = nextSegmentIndex == segmentIndex + 1 &&
                                    nextLevelStep.level - changeLevelStep.level >= 3;
                            showLevelChange(instruction);
                        }
                        else {
                            levelChangeStartTime = -1;
                            changeLevelLayout.setVisibility(View.GONE);
                            changeLevelStep = null;
                            nextLevelStep = null;
                            // Normal waypoint instruction
                            boolean willReuse = (instructionIndex == nearestInstructionIndex + 1) &&
                                    (!lastWasBetween);
                            // Focus on creating display node
                            Node parent;
                            double checkpointDistance = Math.max(1.5, TurfMeasurement.distance(currentPoint, instruction.point, "meters"));
                            double angle = Math.toRadians(instruction.previousBearing);
                            double posY = -checkpointDistance * Math.cos(angle);
                            double posX = checkpointDistance * Math.sin(angle);
                            // willReuse holds when this is the instruction right after the last
                            // one and the last step did not reuse. Its marker was then placed as
                            // the next marker of the previous anchor, which stays, because
                            // createAnchorNode only detaches the older slot; the new anchor gets
                            // only the following marker.
                            if (willReuse) {
                                parent = createAnchorNode(frame);
                            }
                            else {
                                clearAnchors();
                                parent = createAnchorNode(frame);
                                targetHeading = instruction.previousBearing;
                                placeInstruction(instruction, posX, posY, parent);
                            }
                            // Show next instruction at some distance further away
                            if (instructionIndex + 1 < segment.instructions.size()) {
                                Instruction nextInstruction = segment.instructions.get(instructionIndex + 1);
                                if (nextInstruction.type != Maneuver.ChangeLevel) {
                                    double distance;
                                    if (willReuse) {
                                        // With reuse, the following marker is measured from this
                                        // instruction's position and not drawn here, so it goes
                                        // 1.5 spacings out; for example 6 m with a 4 m spacing.
                                        distance = configuration.sparsityDistanceMeter * 1.5;
                                    }
                                    else {
                                        distance = configuration.sparsityDistanceMeter;
                                    }
                                    angle = Math.toRadians(nextInstruction.previousBearing);
                                    posY -= distance * Math.cos(angle);
                                    posX += distance * Math.sin(angle);
                                    placeInstruction(nextInstruction, posX, posY, parent);
                                }
                            }
                            // Stored so the next consecutive step redraws fully.
                            lastWasBetween = willReuse;
                        }
                    }
                }
                // The chosen indices become the start of the next search and are reported to the
                // listener.
                nearestSegmentIndex = segmentIndex;
                nearestInstructionIndex = instructionIndex;
                if (parameterListener != null) {
                    parameterListener.onNearestAlarmIndexChange(nearestSegmentIndex, nearestInstructionIndex);
                }
                scheduleNextPoll();
            }
        }
    }
    /**
     * Called every 100 ms on the main thread; the tick count is not used. The camera position is
     * always refreshed, the tracking state only when a frame exists.
     */
    private void updateCameraState(Long tick) throws Exception {
        cameraPosition = arSceneView.getScene().getCamera().getWorldPosition();
        Frame frame = arSceneView.getArFrame();
        if (frame != null) {
            trackingState = frame.getCamera().getTrackingState();
        }
        updateInfoText();
    }
    /**
     * Builds up to four diagnostic lines from the orientation, magnetic accuracy, camera state and
     * altitude source.
     */
    private void updateInfoText() {
        StringBuilder builder = new StringBuilder();
        // Orientation is listed only after the first rotation event has been accepted.
        if (orientation != null && rotationVector != null) {
            Object[] values = new Object[4];
            values[0] = Math.toDegrees(orientation[0]);
            values[1] = Math.toDegrees(orientation[1]);
            values[2] = Math.toDegrees(orientation[2]);
            // values[4] of a rotation-vector event is the heading accuracy in radians, or -1 when
            // unavailable. Events may carry only 4 values.
            float headingAccuracy = rotationVector.length > 4 ? rotationVector[4] : -1.0f;
            values[3] = headingAccuracy == -1.0f ? "Unknown" : String.format("%.4f", Math.toDegrees(headingAccuracy));
            builder.append(String.format("Azimuth: %.4f, Pitch: %.4f, Roll: %.4f, Heading accuracy: %s\n", values));
        }
        builder.append("Magnetic field accuracy: " + accuracyName(magneticAccuracy) + "\n");
        builder.append(String.format("AR Camera (%s): ",
                trackingState == null ? "Tracking: N/A" : trackingState.toString()));
        if (cameraPosition != null) {
            builder.append(String.format("X=%.4f, Y=%.4f, Z=%.4f\n", cameraPosition.x, cameraPosition.y, cameraPosition.z));
        }
        else {
            builder.append("Unknown position\n");
        }
        // Null before the first startTracking and after a poller has ended its loop.
        if (altitudeSource == null) {
            builder.append("Altitude: Unknown");
        }
        else {
            builder.append(String.format("Altitude (%s): %s", altitudeSourceName,
                    altitudeSource.isStable() ? "Stable" : "Changing"));
        }
        infoText.setText(builder.toString());
    }
    /**
     * Safe to call before onCreateView only in that applyTint skips missing buttons; the stored
     * color is applied when the view is created.
     */
    void setTextColor(int color) {
        textColor = color;
        applyTint();
    }
    /**
     * Groups the fetched paths into one segment per run of the same level, marks segment ends as
     * ChangeLevel or Destination, grades the turn after each level change, copies announcements
     * one step back, and turns short intermediate segments into in-between segments. It then
     * installs the result, resets the guidance state and notifies the listener.
     */
    private void buildInstructions(List<NavigationPath> path) {
        List<LevelSegment> segments = new ArrayList<>();
        List<Point> secondPoints = new ArrayList<>();
        List<NavigationPath> currentSegmentPaths = new ArrayList<>(path.size());
        for (NavigationPath np : path) {
            // Consecutive paths on the same level share a segment even across zones. Example:
            // levels 1, 1, 2, 3, 3 give segments of two, one and two paths.
            int count = currentSegmentPaths.size();
            if (count > 0) {
                NavigationPath last = currentSegmentPaths.get(count - 1);
                if (last.level != np.level) {
                    // Level change
                    segments.add(buildSegment(currentSegmentPaths));
                    // Each segment's second raw coordinate is kept to measure the heading at the
                    // start of that segment.
                    secondPoints.add(findSecondPoint(currentSegmentPaths));
                    currentSegmentPaths.clear();
                }
            }
            currentSegmentPaths.add(np);
        }
        // The last run is closed after the loop; an empty path list gives no segments.
        if (currentSegmentPaths.size() != 0) {
            segments.add(buildSegment(currentSegmentPaths));
            secondPoints.add(findSecondPoint(currentSegmentPaths));
        }
        int count = segments.size();
        for (int index = 0; index < count; ++index) {
            LevelSegment segment = segments.get(index);
            List<Instruction> instructions = segment.instructions;
            Instruction lastInstruction = instructions.get(instructions.size() - 1);
            // Every segment but the last ends at a level change, which takes the next segment's
            // level and first zone as its target.
            if (index != count - 1) {
                // Not the last segment, so it ends with a level change
                LevelSegment nextSegment = segments.get(index + 1);
                lastInstruction.type = Maneuver.ChangeLevel;
                lastInstruction.targetLevel = nextSegment.level;
                lastInstruction.targetZone = nextSegment.zones.get(0);
                List<Instruction> nextInstructions = nextSegment.instructions;
                int pointCount = nextInstructions.size();
                Point anchor;
                Point reference;
                // The heading at the next level runs from that segment's first coordinate to its
                // second raw coordinate; without a second one, from this end point to that first
                // coordinate.
                if (secondPoints.get(index + 1) == null) {
                    anchor = lastInstruction.point;
                    reference = nextInstructions.get(0).previousPoint;
                }
                else {
                    anchor = nextInstructions.get(0).previousPoint;
                    reference = secondPoints.get(index + 1);
                }
                // Find the first point of the next segment far enough away to decide the turn at level change
                Point exitPoint = nextInstructions.get(pointCount - 1).point;
                for(int j = 1; j < pointCount; ++j){
                    Point testPoint = nextInstructions.get(j).point;
                    if (TurfMeasurement.distance(reference, testPoint, "meters") > NEAR_POINT_DISTANCE_M) {
                        exitPoint = testPoint;
                        break;
                    }
                }
                // Turn is the exit bearing minus the arriving bearing, wrapped into (-180, 180].
                // Example: arriving at 0, exit 100 gives TurnRight, exit 150 RightUTurn, exit -50
                // TurnLeft, exit 45 Forward.
                double turnAngle = TurfMeasurement.bearing(reference, exitPoint) -
                        TurfMeasurement.bearing(anchor, reference);
                lastInstruction.previousBearing = TurfMeasurement.bearing(anchor, reference);
                lastInstruction.nextBearing = TurfMeasurement.bearing(reference, exitPoint);
                while (turnAngle <= -180.0) {
                    turnAngle += 360.0;
                }
                while (turnAngle > 180.0) {
                    turnAngle -= 360.0;
                }
                if (turnAngle > U_TURN_ANGLE_DEG) {
                    lastInstruction.turn = Maneuver.RightUTurn;
                }
                else if (turnAngle > TURN_ANGLE_DEG) {
                    lastInstruction.turn = Maneuver.TurnRight;
                }
                else if (turnAngle < -U_TURN_ANGLE_DEG) {
                    lastInstruction.turn = Maneuver.LeftUTurn;
                }
                else if (turnAngle < -TURN_ANGLE_DEG) {
                    lastInstruction.turn = Maneuver.TurnLeft;
                }
                else {
                    lastInstruction.turn = Maneuver.Forward;
                }
            }
            else {
                lastInstruction.type = Maneuver.Destination;
            }
            // Each instruction before a level change or the destination takes that as its turn,
            // with the level target copied, so its label names what comes next.
            for (int i = 0; i < instructions.size() - 1; ++i) {
                Instruction current = instructions.get(i);
                Instruction next = instructions.get(i + 1);
                if (next.type == Maneuver.ChangeLevel) {
                    current.turn = Maneuver.ChangeLevel;
                    current.targetLevel = next.targetLevel;
                    current.targetZone = next.targetZone;
                }
                else if (next.type == Maneuver.Destination) {
                    current.turn = Maneuver.Destination;
                }
                // A Forward point right before a full turn announces that turn instead; a level
                // change or destination after it does not qualify, so it keeps the turn set above.
                if (current.type == Maneuver.Forward) {
                    if (next.type == Maneuver.TurnLeft || next.type == Maneuver.TurnRight) {
                        // Announce the upcoming full turn
                        current.turn = next.type;
                    }
                }
            }
        }
        // Scans runs of consecutive segments where each ends in the zone the next starts in, all
        // level changes go the same way and each segment after the first pair spans at most 40 m.
        // Example: levels 1, 2, 3, 4 in one zone, all short, give a run of four whose two middle
        // segments become in-between.
        for (int index = 0; index < count;) {
            int i;
            int direction = -2;
            for (i = index;;) {
                LevelSegment segment = segments.get(i);
                int currentLevel = segment.level;
                List<String> zones = segment.zones;
                String lastZone = zones.get(zones.size() - 1);
                // Reaching the end closes the run with i equal to count.
                if (++i >= count) {
                    break;
                }
                segment = segments.get(i);
                // A zone change between segments ends the run.
                if (!lastZone.equals(segment.zones.get(0))) {
                    break;
                }
                // We have same zones. Check if they form a level in-between
                int pairDirection = (segment.level > currentLevel)? 1 : -1;
                // Adjacent segments always differ in level, because grouping splits only on a
                // change, so the first pair only fixes the direction and skips the distance check.
                if (direction == -2) {
                    direction = pairDirection;
                    continue;
                }
                if (pairDirection != direction) {
                    break;
                }
                List<Instruction> instructions = segment.instructions;
                Point lastPoint = instructions.get(0).previousPoint;
                Point thisPoint = instructions.get(instructions.size() - 1).point;
                double distance = TurfMeasurement.distance(lastPoint, thisPoint, "meters");
                // i is left at the segment that broke the run, so the run's last segment is i - 1.
                if (distance > SAME_LEVEL_DISTANCE_M) {
                    break;
                }
            }
            for (int inner = index + 1; inner <= i - 2; ++inner) {
                // Those on the level in-between
                LevelSegment segment = segments.get(inner);
                // Only segments strictly between the run's first and last are candidates; the two
                // ends stay normal segments.
                List<Instruction> instructions = segment.instructions;
                Point firstPoint = instructions.get(0).previousPoint;
                Point lastPoint = instructions.get(instructions.size() - 1).point;
                double distance = TurfMeasurement.distance(firstPoint, lastPoint, "meters");
                // A short intermediate level is reduced to a start and an end LevelInBetween
                // instruction, the end one carrying the old last instruction's turn and the next
                // segment as its target.
                if (distance <= SAME_LEVEL_DISTANCE_M) {
                    Instruction startInstruction = new Instruction();
                    startInstruction.type = Maneuver.LevelInBetween;
                    startInstruction.point = firstPoint;
                    startInstruction.level = segment.level;
                    startInstruction.zone = segment.zones.get(0);
                    Instruction endInstruction = new Instruction();
                    endInstruction.type = Maneuver.LevelInBetween;
                    endInstruction.point = lastPoint;
                    endInstruction.level = segment.level;
                    endInstruction.zone = segment.zones.get(segment.zones.size() - 1);
                    endInstruction.turn = instructions.get(instructions.size() - 1).turn;
                    endInstruction.targetLevel = segments.get(inner + 1).level;
                    endInstruction.targetZone = segments.get(inner + 1).zones.get(0);
                    segment.isBetween = true;
                    segment.instructions = Arrays.asList(new Instruction[]{startInstruction,
                            endInstruction});
                }
            }

            // The next scan starts at the run's last segment, which can begin another run; a run
            // of one moves on by one.
            index = (i - 1 > index) ? i - 1 : index + 1;
        }
        // Debug log of every segment and its instruction types and turns.
        Log.d(TAG, "All instruction");
        for (LevelSegment segment : segments) {
            Log.d(TAG, String.format("At [%s]|%d (isBetween=%s)", TextUtils.join(" ", segment.zones), segment.level, segment.isBetween));
            for (int i = 0; i < segment.instructions.size(); ++i) {
                Log.d(TAG, String.format("  %s %s", segment.instructions.get(i).type, segment.instructions.get(i).turn));
            }
        }
        // Resetting the indices and level-change steps makes the next updateGuidance start from
        // the first segment and instruction.
        this.segments = segments;
        nearestSegmentIndex = -1;
        nearestInstructionIndex = -1;
        lastWasBetween = false;
        changeLevelStep = null;
        nextLevelStep = null;
        // The listener gets the new segment list after every build.
        if (parameterListener != null) {
            parameterListener.onNewArlarmCollection(segments);
        }
    }
    /**
     * The next poll handles the flag; with the location unchanged it resets guidance and redraws
     * the markers.
     */
    private void onRefreshClick(View view) {
        needsRedraw = true;
    }
    /**
     * Same pattern as setTextColor: stored, then applied if the buttons exist.
     */
    void setTintColor(int color) {
        tintColor = color;
        applyTint();
    }
    /**
     * Returns the second longitude-latitude pair counted across all paths in order, or null if
     * there are fewer than two. Example: pairs [a] then [b, c] give b.
     */
    private Point findSecondPoint(List<NavigationPath> path) {
        Point secondPoint = null;
        int counter = 0;
        for (NavigationPath np : path) {
            for (int i = 0; i < np.lnglats.length; i+=2) {
                // The break only leaves the inner loop, but the counter has passed 2, so later
                // pairs cannot match.
                if (++counter == 2) {
                    secondPoint = Point.fromLngLat(np.lnglats[i], np.lnglats[i + 1]);
                    break;
                }
            }
        }
        return secondPoint;
    }
    /**
     * Closing is left to the listener; without one the button does nothing.
     */
    private void onCloseClick(View view) {
        if (closingListener != null) {
            closingListener.onRequestClosing();
        }
    }
    /**
     * Shows the level-change banner with a direction, the target level's name, an icon and the
     * turn to take after arriving.
     */
    private void showLevelChange(Instruction instruction) {
        targetHeading = Double.NaN;
        // Starting the timer pauses updateGuidance and holds back the not-upright prompt until the
        // change is settled.
        levelChangeStartTime = SystemClock.elapsedRealtime();
        changeLevelLayout.setVisibility(View.VISIBLE);
        Level targetLevel = dataApi.getLevelByZoneAndIntLevel(instruction.targetZone, instruction.targetLevel);
        // A level missing from the data is named by its number.
        String levelName = targetLevel != null ? LocaleHelper.getName(getContext(), targetLevel.getName())
                : String.valueOf(instruction.targetLevel);
        int icon = stepIcon(instruction);
        Glide.with(getActivity()).load(icon).into(changeLevelImage);
        // A lower target reads as down; a higher or equal one reads as up.
        String message = ((instruction.targetLevel < instruction.level) ?
                resources.getString(R.string.cpn_ar_down_to) : resources.getString(R.string.cpn_ar_up_to)) +
                levelName;
        // No turn means no suffix; the turn comes from the grading in buildInstructions or from
        // the in-between end instruction.
        if (instruction.turn != null) {
            switch (instruction.turn) {
                case TurnLeft:
                    message += resources.getString(R.string.cpn_ar_and_go_left);
                    break;
                case TurnRight:
                    message += resources.getString(R.string.cpn_ar_and_go_right);
                    break;
                case LeftUTurn:
                    message += resources.getString(R.string.cpn_ar_and_left_u_turn);
                    break;
                case RightUTurn:
                    message += resources.getString(R.string.cpn_ar_and_right_u_turn);
                    break;
                // Forward and any other value, such as ChangeLevel, take the forward wording.
                default:
                    // Forward
                    message += resources.getString(R.string.cpn_ar_and_go_forward);
                    break;
            }
        }
        changeLevelText.setText(message);
    }
    /**
     * Only stores the location; the poller reads it on its next run and compares it with the last
     * one it acted on.
     */
    void updateCurrentLocation(VenueLocation newLocation) {
        Log.d(TAG, String.format("%s", "updateCurrentLocation"));
        currentLocation = newLocation;
    }
    /**
     * A null configuration is ignored. Segments already built keep their old spacing until the
     * next fetch; only the search radius and marker offsets change at the redraw.
     */
    void setConfiguration(ArNavigationConfiguration config) {
        if (config != null) {
            configuration = config;
            needsRedraw = true;
        }
    }
    /**
     * Densifies each path into coordinates every sparsityDistanceMeter, plus its start and end,
     * then gives each interior coordinate an instruction classified by its own turn and the small
     * turns after it. The final coordinate becomes an instruction whose type buildInstructions
     * sets.
     */
    private LevelSegment buildSegment(List<NavigationPath> path) {
        LevelSegment segment = new LevelSegment();
        segment.isBetween = false;
        segment.instructions = new ArrayList<>();
        segment.level = path.get(0).level;
        segment.zones = new ArrayList<>(path.size());
        // Coordinates of all paths in order; each path adds at least its first and last point.
        List<VenueLocation> coordinates = new ArrayList<>();
        for (NavigationPath np : path) {
            segment.zones.add(np.zone);
            List<Point> points = new ArrayList<>();
            for (int i = 0; i < np.lnglats.length; i+=2) {
                points.add(Point.fromLngLat(np.lnglats[i], np.lnglats[i + 1]));
            }
            LineString line = LineString.fromLngLats(points);
            double length = TurfMeasurement.length(line, "meters");
            // New points are introduced every sparsityDistanceMeter along the line
            coordinates.add(new VenueLocation(np.lnglats[1], np.lnglats[0], np.level, np.zone));
            // lnglats holds longitude, latitude pairs, as Point.fromLngLat above reads them;
            // VenueLocation is built latitude first, like the p.latitude(), p.longitude() call
            // below.
            double distance = configuration.sparsityDistanceMeter;
            // Example: length 10 m and spacing 3 m add points at 3 and 6; the point at 9 is
            // skipped because only 1 m, under half the spacing, would remain.
            while (distance < length) {
                Point p = TurfMeasurement.along(line, distance, "meters");
                coordinates.add(new VenueLocation(p.latitude(), p.longitude(), np.level, np.zone));
                distance += configuration.sparsityDistanceMeter;
                if (length - distance < configuration.sparsityDistanceMeter / 2.0) {
                    // Remaining tail shorter than half the spacing, ignore
                    break;
                }
            }
            coordinates.add(new VenueLocation(np.lnglats[np.lnglats.length - 1],
                    np.lnglats[np.lnglats.length - 2], np.level, np.zone));
        }
        // Each interior turn is the outgoing bearing minus the incoming one, wrapped into (-180,
        // 180]; the first and last entries stay 0.
        double[] turns = new double[coordinates.size()];
        for (int index = 1; index < turns.length - 1; ++index) {
            VenueLocation previous = coordinates.get(index - 1);
            VenueLocation current = coordinates.get(index);
            VenueLocation next = coordinates.get(index + 1);
            Point previousPoint = previous.getTurfPoint();
            Point currentPoint = current.getTurfPoint();
            Point nextPoint = next.getTurfPoint();
            turns[index] = TurfMeasurement.bearing(currentPoint, nextPoint) -
                    TurfMeasurement.bearing(previousPoint, currentPoint);
            if (turns[index] <= -180.0) {
                turns[index] += 360.0;
            }
            if (turns[index] > 180.0) {
                turns[index] -= 360.0;
            }
        }
        // The first coordinate gets no instruction of its own; it is the previousPoint of the
        // first instruction.
        for (int index = 1; index < coordinates.size() - 1; ++index) {
            VenueLocation current = coordinates.get(index);
            // Add the following small turns in the same direction to classify this point
            Instruction instruction = new Instruction();
            instruction.point = current.getTurfPoint();
            instruction.level = current.level;
            instruction.zone = current.zone;
            instruction.previousPoint = coordinates.get(index - 1).getTurfPoint();
            instruction.previousBearing = TurfMeasurement.bearing(coordinates.get(index - 1).getTurfPoint(),
                    current.getTurfPoint());
            instruction.nextBearing = TurfMeasurement.bearing(current.getTurfPoint(),
                    coordinates.get(index + 1).getTurfPoint());
            if (index == 0) {
                // Not applicable
                instruction.type = Maneuver.Forward;
                segment.instructions.add(instruction);
                continue;
            }
            // Small turns after this point are summed while they keep its sign and stay under 45.
            // Example: turns 20, 15, 12, 50 give 47, so the point becomes ForwardRight. A current
            // turn of 0 never stops on sign.
            double currentTurn = turns[index];
            double combinedTurn = currentTurn;
            if (index < coordinates.size() - 2) {
                for (int i = index + 1; i < coordinates.size() - 1; i++){
                    if (currentTurn * turns[i] < 0.0 || Math.abs(turns[i]) >= TURN_ANGLE_DEG) {
                        break;
                    }
                    // This turn is in the same direction AND it is small
                    combinedTurn += turns[i];
                }
            }

            // Exactly 45° falls through to Forward. A turn over 45° always passes the combinedTurn
            // test, because only same-sign or zero values are added to it.
            if (Math.abs(currentTurn) < TURN_ANGLE_DEG && combinedTurn > TURN_ANGLE_DEG) {
                // Current is small right turn, with more right turns coming
                instruction.type = Maneuver.ForwardRight;
            }
            else if (Math.abs(currentTurn) < TURN_ANGLE_DEG && combinedTurn < -TURN_ANGLE_DEG) {
                // Current is small left turn, with more left turns coming
                instruction.type = Maneuver.ForwardLeft;
            }
            else if (currentTurn > TURN_ANGLE_DEG && combinedTurn > TURN_ANGLE_DEG) {
                // Current is a right turn AND there are more right turns coming
                instruction.type = Maneuver.TurnRight;
            }
            else if (currentTurn < -TURN_ANGLE_DEG && combinedTurn < -TURN_ANGLE_DEG) {
                // Current is a left turn AND there are more left turns coming
                instruction.type = Maneuver.TurnLeft;
            }
            else {
                // Confusing signal, just go with forward
                instruction.type = Maneuver.Forward;
            }
            segment.instructions.add(instruction);
        }
        // Its type stays null until buildInstructions marks it ChangeLevel or Destination, and its
        // turn is only set for a ChangeLevel end.
        Instruction instruction = new Instruction();
        instruction.point = coordinates.get(coordinates.size() - 1).getTurfPoint();
        instruction.level = segment.level;
        instruction.zone = segment.zones.get(segment.zones.size() - 1);

        // The bearing in is taken from the second-to-last coordinate.
        if (coordinates.size() - 2 >= 0) {
            // There are at least 2 points
            instruction.previousPoint = coordinates.get(coordinates.size() - 2).getTurfPoint();
            instruction.previousBearing = TurfMeasurement.bearing(coordinates.get(coordinates.size() - 2).getTurfPoint(),
                    coordinates.get(coordinates.size() - 1).getTurfPoint());
        }
        else {
            // Only one point?
            instruction.previousPoint = coordinates.get(coordinates.size() - 1).getTurfPoint();
            instruction.previousBearing = TurfMeasurement.bearing(coordinates.get(coordinates.size() - 1).getTurfPoint(),
                    coordinates.get(coordinates.size() - 1).getTurfPoint());
        }

        // Bearings are in degrees; this point has no next point, so it gets 0.
        instruction.nextBearing = 0;
        segment.instructions.add(instruction);
        return segment;
    }
    /**
     * Removes both anchors and resets the slot counter so the next anchor goes to slot 0.
     */
    private void clearAnchors() {
        detachNode(anchorNodes[0]);
        detachNode(anchorNodes[1]);
        anchorNodes[0] = null;
        anchorNodes[1] = null;
        anchorIndex = -1;
    }
    /**
     * Places an arrow, and a label when there is text, under the given anchor node at offsets x
     * and y, then fills their renderables once both views are built. The nodes are attached at
     * once; they show nothing until onRenderablesReady runs.
     */
    private void placeInstruction(Instruction instruction,
                                  double x,
                                  double y,
                                  Node parent){
        int renderable;
        double angle;
        // Bearings are negated for the rotation about the Y axis; turn arrows are set a quarter
        // turn from the next bearing, to the right or the left.
        switch (instruction.type) {
            case Destination:
                angle = -instruction.previousBearing;
                renderable = R.drawable.cpn_ar_destination;
                break;
            case TurnRight:
                angle = -instruction.nextBearing - 90.0;
                renderable = R.drawable.cpn_ar_turnright;
                break;
            case TurnLeft:
                angle = -instruction.nextBearing + 90.0;
                renderable = R.drawable.cpn_ar_turnleft;
                break;
            case Forward:
            case ForwardLeft:
            case ForwardRight:
                angle = -instruction.nextBearing;
                renderable = R.drawable.cpn_ar_goforward;
                break;
            // Other types get no arrow drawable and no rotation.
            default:
                angle = 0;
                renderable = 0;
                break;
        }

        String message;
        int image;
        // The label text and side image follow the type; a Destination gets no text here, and as
        // the route's last instruction it has no turn, so it gets no label.
        switch (instruction.type) {
            case TurnLeft:
                message = resources.getString(R.string.cpn_ar_turn_left);
                image = R.drawable.cpn_ar_sign_turnleft;
                break;
            case TurnRight:
                message = resources.getString(R.string.cpn_ar_turn_right);
                image = R.drawable.cpn_ar_sign_turnright;
                break;
            case Forward:
                message = resources.getString(R.string.cpn_ar_this_way);
                image = R.drawable.cpn_ar_sign_forward;
                break;
            case ForwardLeft:
                message = resources.getString(R.string.cpn_ar_keep_to_the_left);
                image = R.drawable.cpn_ar_sign_forward_left;
                break;
            case ForwardRight:
                message = resources.getString(R.string.cpn_ar_keep_to_the_right);
                image = R.drawable.cpn_ar_sign_forward_right;
                break;
            default:
                message = "";
                image = -1;
                break;
        }
        // The turn adds a suffix naming what comes next; a level change also swaps the side image
        // for the stair, escalator or lift icon.
        if (instruction.turn != null) {
            switch (instruction.turn) {
                case TurnLeft:
                    message += resources.getString(R.string.cpn_ar_to_turn_left);
                    break;
                case TurnRight:
                    message += resources.getString(R.string.cpn_ar_to_turn_right);
                    break;
                // A level missing from the data is named by its number, as in showLevelChange.
                case ChangeLevel:
                    Level targetLevel = dataApi.getLevelByZoneAndIntLevel(instruction.targetZone, instruction.targetLevel);
                    String levelName = targetLevel != null ? LocaleHelper.getName(getContext(), targetLevel.getName())
                            : String.valueOf(instruction.targetLevel);
                    message += resources.getString(R.string.cpn_ar_to) + levelName;
                    image = stepIcon(instruction);
                    break;
                case Destination:
                    message += resources.getString(R.string.cpn_ar_to_destination);
                    break;
                default:
                    break;
            }
        }

        // Both renderables are built asynchronously from layouts.
        CompletableFuture<ViewRenderable> arrowFuture = ViewRenderable
                .builder()
                .setView(getContext(), R.layout.view_ar_arrow)
                .setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER)
                .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                .build();

        Node arrowNode = new Node();
        arrowNode.setParent(parent);
        // The destination marker sits higher than the other arrows; labels sit above both.
        if (instruction.type == Maneuver.Destination) {
            arrowNode.setLocalPosition(new Vector3((float) x, 0.2f, (float) y));
        } else {
            arrowNode.setLocalPosition(new Vector3((float) x, -0.6f, (float) y));
        }
        // The forward arrow is turned to its bearing and then tilted 85 degrees about X, so it
        // lies nearly flat.
        if (renderable == R.drawable.cpn_ar_goforward) {
            // Raises the arrow to show the "depth"
            arrowNode.setLocalRotation(Quaternion.multiply(
                    Quaternion.axisAngle(new Vector3(0f, 1f, 0f), (float) angle),
                    Quaternion.axisAngle(new Vector3(1f, 0f, 0f), -85.0f)));
        }
        else {
            arrowNode.setLocalRotation(Quaternion.axisAngle(new Vector3(0f, 1f, 0f), (float) angle));
        }
        Node textNode;
        CompletableFuture<ViewRenderable> textFuture;
        // An empty message means no label node and no second future.
        boolean hasText = (message.length() != 0);
        if (hasText) {
            textNode = new Node();
            textFuture = ViewRenderable
                    .builder()
                    .setView(getContext(), R.layout.view_ar_instruction)
                    .setHorizontalAlignment(ViewRenderable.HorizontalAlignment.CENTER)
                    .setVerticalAlignment(ViewRenderable.VerticalAlignment.CENTER)
                    .build();
            textNode.setParent(parent);
            textNode.setLocalPosition(new Vector3((float) x, 0.6f, (float) y));
            textNode.setLocalRotation(Quaternion.axisAngle(new Vector3(0f, 1f, 0f), (float) angle));
        }
        else {
            textNode = null;
            textFuture = null;
        }
        CompletableFuture<?>[] futures;
        if (hasText) {
            futures = new CompletableFuture[]{ arrowFuture, textFuture };
        }
        else {
            futures = new CompletableFuture[]{ arrowFuture };
        }
        int signImage = image;
        String signMessage = message;
        // onRenderablesReady runs once all futures finish, with the error if any of them failed.
        CompletableFuture.allOf(futures)
                .handle((notUsed, throwable)-> onRenderablesReady(arrowFuture, hasText, textFuture, renderable, arrowNode, signImage, signMessage, textNode, notUsed, throwable));
    }
    /**
     * On any failure it logs and leaves the nodes without renderables. Otherwise it puts the
     * chosen drawable into the arrow view and the text and side image into the label.
     */
    private Object onRenderablesReady(CompletableFuture<ViewRenderable> arrowFuture, boolean hasText, CompletableFuture<ViewRenderable> textFuture, int renderable, Node arrowNode, int image, String message, Node textNode, Void notUsed, Throwable throwable) {
        if (throwable != null) {
            Log.e(TAG, "Error loading future");
            throwable.printStackTrace();
            return null;
        }
        ViewRenderable arrowRenderable;
        ViewRenderable textRenderable;
        try {
            arrowRenderable = arrowFuture.get();
            if (hasText) {
                textRenderable = textFuture.get();
            }
            else {
                textRenderable = null;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error obtaining view renderable");
            e.printStackTrace();
            return null;
        }
        ((ImageView)(arrowRenderable.getView())).setImageDrawable(resources.getDrawable(renderable, null));
        // The arrow layout's root view is an ImageView, as this cast expects.
        arrowNode.setRenderable(arrowRenderable);
        if (hasText) {
            View labelView = textRenderable.getView();
            TextView textElement = labelView.findViewById(R.id.txtArInstruction);
            ImageView imageView = labelView.findViewById(R.id.imgArInstructionSideImage);
            imageView.setImageDrawable(resources.getDrawable(image, null));
            textElement.setText(message);
            textNode.setRenderable(textRenderable);
        }
        return null;
    }
    /**
     * Creates an ARCore anchor at the device's sensor pose and two child nodes under it, returning
     * the inner one; the new chain goes into the next anchor slot.
     */
    private Node createAnchorNode(Frame frame) {
        // The sensor pose rather than the camera pose, so the rotation vector applied below lines
        // up with it.
        Pose pose = frame.getAndroidSensorPose();
        Anchor anchor = arSceneView.getSession().createAnchor(pose);
        Node anchorNode = new AnchorNode(anchor);
        anchorNode.setParent(arSceneView.getScene());
        Node node = new Node();
        node.setParent(anchorNode);
        node.setLocalPosition(Vector3.zero());
        // The poller waits for a rotation-vector event, so rotationVector is set here. Values 0 to 3 hold the x, y, z and scalar parts of the device rotation. The child
        // gets the inverse of that rotation, so the bearings placeInstruction uses are laid out
        // against the sensor's frame rather than the camera's.
        node.setLocalRotation(new Quaternion(rotationVector[0], rotationVector[1], rotationVector[2], rotationVector[3]).inverted());
        Node rotateNode = new Node();
        rotateNode.setParent(node);
        rotateNode.setLocalPosition(Vector3.zero());
        // A quarter turn about X maps local y to the sensor frame's vertical z axis, so the x and
        // second offsets from placeInstruction lie in the horizontal x-y plane and marker heights
        // run vertically.
        rotateNode.setLocalRotation(Quaternion.axisAngle(new Vector3(1.0f, 0.0f, 0.0f), 90.0f).normalized());
        // Alternating slots keep the newest anchor and the one before it; the anchor from two
        // calls back is detached.
        anchorIndex = (anchorIndex + 1) % 2;
        detachNode(anchorNodes[anchorIndex]);
        anchorNodes[anchorIndex] = rotateNode;
        return rotateNode;
    }
    /**
     * The node is the innermost one from createAnchorNode, so its grandparent is the AnchorNode;
     * the anchor is detached and the middle node removed from it, which takes the markers out of
     * the scene.
     */
    private void detachNode(Node node) {
        if (node != null) {
            ((AnchorNode)node.getParent().getParent()).getAnchor().detach();
            node.getParent().setParent(null);
        }
    }
    /**
     * Picks the level-change icon. Example: level 2 to 5 in the same zone gives the lift, 5 to 2
     * the escalator down; a zone change gives stairs up or down.
     */
    private int stepIcon(Instruction instruction) {
        int icon;
        if (!instruction.zone.equals(instruction.targetZone)) {
            if (instruction.targetLevel < instruction.level) {
                icon = R.drawable.cpn_ar_stair_down;
            }
            else {
                icon = R.drawable.cpn_ar_stair_up;
            }
        }
        else {
            // Only rises of three or more levels in the same zone use the lift icon; drops of any
            // size use the escalator.
            if (instruction.targetLevel - instruction.level >= 3) {
                icon = R.drawable.cpn_ar_lift_up;
            }
            else {
                if (instruction.targetLevel < instruction.level) {
                    icon = R.drawable.cpn_ar_escalator_down;
                }
                else {
                    icon = R.drawable.cpn_ar_escalator_up;
                }
            }
        }
        return icon;
    }
    /**
     * Skips buttons not created yet, so the setters can be called before onCreateView.
     */
    private void applyTint() {
        if (closeButton != null) {
            closeButton.setTextColor(textColor);
            closeButton.getBackground().setTint(tintColor);
        }
        if (refreshButton != null) {
            refreshButton.getDrawable().setTint(textColor);
            refreshButton.getBackground().setTint(tintColor);
        }
    }
    /**
     * The listener is called from onCloseClick when the close button is tapped.
     */
    public void setOnRequestClosingListener(OnRequestClosingListener listener) {
        closingListener = listener;
    }
    /**
     * One run of the route on a single level. zones lists each path's zone in order and may
     * repeat; an in-between segment holds exactly a start and an end LevelInBetween instruction.
     */
    class LevelSegment {
        public int level;
        public List<String> zones;
        public boolean isBetween;
        public List<Instruction> instructions;
    }
    /**
     * A point on the route. type is the maneuver at this point and turn what its label announces
     * next; targetLevel and targetZone are set when either involves a level change.
     */
    class Instruction {
        public Maneuver type;
        public Point point;
        public Point previousPoint;
        /**
         * Bearings are Turf bearings in degrees, into this point from the one before and out of it
         * toward the next.
         */
        public double nextBearing;
        public double previousBearing;
        public int level;
        public String zone;
        public Maneuver turn;
        public int targetLevel;
        public String targetZone;
    }
    /**
     * Used both as an instruction's type and as its announced turn; LevelInBetween only marks the
     * two points of an in-between segment.
     */
    enum Maneuver {
        Forward, ForwardLeft, ForwardRight, TurnLeft, TurnRight, LeftUTurn, RightUTurn, ChangeLevel, Destination, LevelInBetween
    }
    /**
     * Implemented by the host to close the AR view when asked.
     */
    public interface OnRequestClosingListener {
        void onRequestClosing();
    }
    /**
     * On a language change it reloads the localized resources, relabels the side bubbles and asks
     * for a redraw so markers get the new text; other keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (LocaleHelper.KEY_LANGUAGE.equals(key)) {
                        resources = LocaleHelper.getResources(getContext());
                        leftNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
                        rightNextStep.setText(resources.getString(R.string.cpn_ar_next_step));
                        needsRedraw = true;
                    }
                }
            };
    /**
     * Optional; a null listener simply skips the notifications.
     */
    public void setParameterListener(ParameterListener listener) {
        parameterListener = listener;
    }
    /**
     * onNearestAlarmIndexChange runs each time updateGuidance settles on a segment and instruction
     * that are not in-between; onNewArlarmCollection runs after every successful build of
     * segments.
     */
    public interface ParameterListener {
        void onNearestAlarmIndexChange(int segmentIndex, int instructionIndex);
        void onNewArlarmCollection(List<LevelSegment> segments);
    }
}
