/*
 * Keeps a venue's map, POI, tenant, routing and device data in a Realm file under a private
 * directory, and answers lookups, nearest-item searches and route building from it. initialize
 * starts an update on a DataUpdateThread, whose single Realm holds one write transaction open for
 * the whole update. Each fetch issued from syncGeodata and fetchCategories adds its task count to
 * pendingTasks. Each result is posted back to that thread and counted by finishTaskCounted, which
 * commits and notifies callbacks once the counts reach pendingTasks; failUpdate rolls the
 * transaction back instead. Separately, analytics events are stored as TrackingItem rows and
 * uploaded in batches, and a two-step location-engine load (location mapping plus fingerprint
 * file) reports to its own callback list.
 */
package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Deal;
import com.galvetro.sdk.data.db.realm.Device;
import com.galvetro.sdk.data.db.realm.DeviceSlug;
import com.galvetro.sdk.data.db.realm.KeyValueTracker;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import com.galvetro.sdk.data.db.realm.Bounding;
import com.galvetro.sdk.data.db.realm.Building;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.LocationEngineInfo;
import com.galvetro.sdk.data.db.realm.LocationMapping;
import com.galvetro.sdk.data.db.realm.Nearby;
import com.galvetro.sdk.data.db.realm.NodeConvey;
import com.galvetro.sdk.data.db.realm.NodeToNodeRoute;
import com.galvetro.sdk.data.db.realm.Notification;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.db.realm.UpdateTracker;
import com.galvetro.sdk.data.model.Analytics;
import com.galvetro.sdk.data.model.Categories;
import com.galvetro.sdk.data.model.Deals;
import com.galvetro.sdk.data.model.DeviceList;
import com.galvetro.sdk.data.model.Devices;
import com.galvetro.sdk.data.model.Levels;
import com.galvetro.sdk.data.model.Nearbys;
import com.galvetro.sdk.data.model.PoiRelationship;
import com.galvetro.sdk.data.model.Pois;
import com.galvetro.sdk.data.model.SyncResponse;
import com.galvetro.sdk.data.model.Tenants;
import io.reactivex.schedulers.Schedulers;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.Sort;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import okhttp3.ResponseBody;
import com.mapbox.turf.TurfMeasurement;

/**
 * CheckResult is suppressed because the Rx subscribe calls below drop the Disposable they return,
 * and LogNotTimber because android.util.Log is called directly.
 */
@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    private static final String LOG_TAG = "DataApi";
    private static final String ANALYTIC_EVENT_TAG = "AnalyticEvent";
    private static final String REALM_FILE_NAME = "cpnVenueData.realm";

    // SharedPreferences key under PREFS_NAME where getUniqueID persists the generated per-install
    // id.
    private static final String USER_ID_KEY = "com.galvetro.sdk.userId";
    // The GET_* keys have two uses. They are the apiCallDescription of UpdateTracker rows written
    // by saveUpdateTracker and read by getLatestUpdateTime, and they label tasks in the
    // finishTaskCounted log. GEO_JSON_KEY, CATEGORY_ICONS_REQUEST_KEY, POI_ICONS_REQUEST_KEY,
    // DEVICE_REQUEST_KEY and the fingerprint keys also key KeyValueTracker rows that name a file,
    // a directory or a device code.
    private static final String POIS_REQUEST_KEY = "GET_POIS";
    private static final String LEVELS_REQUEST_KEY = "GET_LEVELS";
    private static final String SECTIONS_REQUEST_KEY = "GET_SECTIONS";
    private static final String CATEGORIES_REQUEST_KEY = "GET_CATEGORIES";
    private static final String CATEGORY_ICONS_REQUEST_KEY = "GET_CATEGORY_ICONS";
    private static final String POI_ICONS_REQUEST_KEY = "GET_POI_ICONS";
    private static final String GEO_JSON_KEY = "GET_GEO_JSON";
    private static final String PATH_DATA_REQUEST_KEY = "GET_PATH_DATA";
    private static final String NOTIFICATION_REQUEST_KEY = "GET_NOTIFICATION";
    private static final String DEVICE_REQUEST_KEY = "GET_DEVICE";
    private static final String DEVICE_LIST_REQUEST_KEY = "GET_DEVICE_LIST";
    private static final String LANDMARK_REQUEST_KEY = "GET_LANDMARK";
    private static final String OFFICE_REQUEST_KEY = "GET_OFFICE";
    private static final String HOTEL_REQUEST_KEY = "GET_HOTEL";
    private static final String SERVICE_REQUEST_KEY = "GET_SERVICE";
    private static final String SPECIAL_REQUEST_KEY = "GET_SPECIAL";
    private static final String DEAL_REQUEST_KEY = "GET_DEAL";
    // Format argument for the tenant fetch: offices request HTML_FORMAT, services TEXT_FORMAT, and
    // the other tenant types pass null.
    private static final String HTML_FORMAT = "html";
    private static final String TEXT_FORMAT = "text";
    private static final String LOCATION_MAPPING_REQUEST_KEY = "GET_LOCATION_MAPPING";
    private static final String FINGERPRINT_VERSION_REQUEST_KEY = "GET_FINGERPRINT_VERSION";
    private static final String FINGERPRINT_DATA_REQUEST_KEY = "GET_FINGERPRINT_DATA";
    // Passed as the filter argument of every venue data fetch in this class.
    private static final String ALL_FILTER = "all";

    private static final String PREFS_NAME = "com.galvetro.sdk.prefs";
    public static final String FIND_OPTIONS_BLACKLIST = "FIND_OPTIONS_BLACKLIST";
    // Node search radius used by MapOptions when no radius option is given or the given value is
    // NaN or infinite.
    static final double DEFAULT_SEARCH_RADIUS_METERS = 10.0;
    // Target length, in pixels, of the shorter side of a category icon after saveCategoryIcon
    // rescales it.
    private static final int CATEGORY_ICON_SIDE_PX = 64;
    
    // Option keys read by the MapOptions constructor from the map given to getNavigationPath.
    public static final String NAV_OPTION_NODE_SEARCH_RADIUS_METER = "nodeSearchRadiusMeter";
    public static final String NAV_OPTION_USE_PARENT = "useParent";
    public static final String NAV_OPTION_DISABLED_PATH = "disabledPath";

    // The same enum tracks two separate processes: status for the venue data update and
    // initialStatus for the location-engine load. initialize only starts an update from
    // FIRST_LOADED or FAILED. finishTaskCounted sets READY_UPDATED. failUpdate sets
    // READY_NOTUPDATED when an older Info existed and FAILED otherwise.
    public enum DataStatus {
        /**
         * Data status that load for the first time
         */
        FIRST_LOADED,
        /**
         * Data status that data is being updated
         */
        UPDATING,

        /**
         * All data is updated successfully
         */
        READY_UPDATED,
        /**
         * No data is updated
         */
        READY_NOTUPDATED,
        /**
         * Updating data failed
         */
        FAILED,
    }

    // Callbacks are invoked from the update thread while the callbacks list is locked. onProgress
    // gets an integer percentage of finished tasks out of pendingTasks.
    public interface DataUpdateCallback {
        void onProgress(int progressInPercent);

        void onFinished();

        void onFailed();
    }

    // FIND_OCCUPANT, FIND_AMENITY, FIND_TENANT and FIND_DEVICE work by key presence only, and
    // their map value may be null. The whitelist and blacklist entries must hold a List of
    // category slugs. The MATCH_* entries must hold a Boolean, or the cast in findNearestItem
    // fails.
    public enum FindOptions {
        /**
         * include occupants in the search
         */
        FIND_OCCUPANT,
        /**
         * include amenities in the search
         */
        FIND_AMENITY,
        /**
         * include tenants in the search
         */
        FIND_TENANT,
        /**
         * include devices in the search
         */
        FIND_DEVICE,

        /**
         * category slugs that will be excluded from the search result
         */
        BLACKLIST_CATEGORY,
        /**
         * category slugs that will be included in search result
         */
        WHITELIST_CATEGORY,

        /**
         * ensure the resulting poi is on the same level and zone as the location
         */
        MATCH_AREA,
        /**
         * ensure the resulting poi is on the same level as the location
         */
        MATCH_LEVEL,
        /**
         * ensure the resulting poi is in the same zone as the location
         */
        MATCH_SECTION,
    }

    // Both services are built from the same host and credentials and differ only in timeouts.
    // apiService serves venue data, analytics and icon downloads; fingerprintService serves the
    // fingerprint version and data files.
    private VenueApi apiService;
    private VenueAssetApi fingerprintService;
    // Shared by every openRealm call, so all readers and the update thread use the same file in
    // cacheDir.
    private RealmConfiguration realmConfig;

    // Read and written under lock by the update path; getDataStatus reads it without locking.
    private DataStatus status = DataStatus.FIRST_LOADED;
    // pendingTasks is the total expected for one update. completedTasks counts steps finished
    // through finishTask, and completedCount counts those finished through finishTaskCounted with
    // isDownloadTask true. Both are reset in syncGeodata and compared against pendingTasks after
    // each step.
    private int pendingTasks = 0;
    private int completedTasks = 0;
    private int completedCount = 0;
    private int completedExpectedTasks = 0;

    // Counts finished category icon downloads, successes and failures alike, against
    // expectedDownloads. It is atomic because the icon callbacks arrive on io threads.
    private AtomicInteger downloadCounter = new AtomicInteger(0);
    private int lastProgressPercentage = 0;
    // Counts finished POI icon downloads against expectedPoiIconDownloads, the same way
    // downloadCounter does for category icons.
    private AtomicInteger poiIconDownloadCounter = new AtomicInteger(0);

    // Cached copy of the persisted install id; filled lazily by getUniqueID.
    private String userId = null;
    private String packageName = null;
    private String appVersion = null;
    private String refUserId = null;

    // callbacks is the guarded master list; callbackSnapshot is the copy iterated when notifying,
    // replaced whenever the list changes.
    private final List<DataUpdateCallback> callbacks = new ArrayList<>();
    private List<DataUpdateCallback> callbackSnapshot = new ArrayList<>();

    // Guards initialStatus and initCount of the location-engine load, and is taken before
    // initCallbacks wherever both are held.
    private final Object callbackLock = new Object();
    private DataStatus initialStatus = DataStatus.FIRST_LOADED;
    // Number of location-engine steps finished so far; onInitialLoadFinished acts once it reaches
    // 2.
    private int initCount = 0;
    private final List<DataUpdateCallback> initCallbacks = new ArrayList<>();
    private List<DataUpdateCallback> initCallbackSnapshot = new ArrayList<>();

    private String currentZoneCode = null;
    private String currentLevelCode = null;
    private String CurrentVenueCode = "";
    private String CurrentMapVersion = "";
    private String exceptionDetail = "";

    private boolean dataReady = false;
    private int exceptionCount = 0;
    private long CurrentVenueId = -1L;
    private long CurrentSnapId = -1L;

    // Data config
    private String baseHostUrl = "";
    // Resource string passed as the first argument of uploadAnalytics.
    private final String apiKey;

    private String venueCode = "";
    private String customStyle = null;
    private Context context;
    private File cacheDir;
    // Decides which optional fetches run. Each disabled one returns 0 tasks, and fetchCategories
    // leaves its task out of the count.
    private Set<SDKConfig.OptionalApi> optionalApis;

    // Report item config
    private final int METRIC_PENDING_UPLOAD_THRESHOLD;
    private final int METRIC_UPLOAD_BATCH_SIZE;
    private final int METRIC_MAX_RETRY;
    private final int METRIC_EXPIRED_PERIOD_SEC;
    private final int METRIC_CLEANING_MIN_PERIOD_SEC;
    private final int METRIC_UPLOAD_BATCH_INTERVAL_SEC;

    // Retry config
    private final int maxRetry;
    // Retry waits are fixedRetryWaitSeconds plus 0..randomRetryWaitSeconds seconds, both clamped
    // in the constructor to at least 1 and 0.
    private final int fixedRetryWaitSeconds;
    private final int randomRetryWaitSeconds;
    private Random random = new Random();

    // Guards status and the update counters. Every step posted to the update thread that touches
    // data takes it, and addDataUpdateCallback takes it before callbacks.
    private final Object lock = new Object();
    // Copied into each TrackingItem and each Analytics upload; set through setSignId.
    private String signageId;
    // True from the moment a batch is marked for upload until clearUploadingItems or
    // resetUploadingItems runs, so a second upload cannot start meanwhile.
    private boolean uploading = false;
    private int uploadAttempts = 0;
    // elapsedRealtime of the last finished upload attempt, or -1 before the first. It spaces
    // uploads by METRIC_UPLOAD_BATCH_INTERVAL_SEC.
    private long lastUploadTime = -1L;
    private long lastCheckedMillis = -1L;
    // Number of distinct category icon URLs in the current update; set in applyCategories before
    // the downloads start.
    private int expectedDownloads;
    private int expectedPoiIconDownloads;
    // New icon directory names created by the running update; failUpdate deletes them. The old*
    // fields hold the directories they replace, which finishTaskCounted deletes after a successful
    // commit.
    private String categoryIconDir;
    private String oldCategoryIconDir;
    private String poiIconDir;
    // GeoJSON file to delete once the update ends. It holds either the previous file replaced by a
    // new one, or the freshly downloaded file when the server reports the old one still valid.
    private String staleGeoJsonFile;
    // GeoJSON file written by the running update; removed if that update fails
    private String newGeoJsonFile;
    private String oldPoiIconDir;

    /**
     * Initialize DataApi
     *
     * @param context The activity context
     * @param config  Configuration for DataApi
     */
    DataApi(Context context, SDKConfig config) {
        // Only the application context is stored, so the instance does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();

        // Host, venue and style are fixed for the life of this instance. Changing venue needs a
        // new DataApi, which also gets a different cache directory.
        venueCode = config.getVenueCode();
        baseHostUrl = config.getBaseHostUrl();
        customStyle = config.getCustomStyle();
        optionalApis = config.getEnabledOptionalApis();

        // The private directory name is derived from baseHostUrl and venueCode. The Realm file is
        // stored in it, so the cache is tied to that host and venue pair.
        cacheDir = this.context.getDir(generateNameUuid(baseHostUrl, venueCode), Context.MODE_PRIVATE);

        Resources res = this.context.getResources();
        // Loaded from resources rather than SDKConfig.
        apiKey = res.getString(R.string.cpn_sync_api_path);

        // Pending report items before uploading
        METRIC_PENDING_UPLOAD_THRESHOLD = Math.max(res.getInteger(R.integer.cpn_report_item_pending_upload_threshold), 10);
        // Report items per upload batch
        METRIC_UPLOAD_BATCH_SIZE = Math.max(res.getInteger(R.integer.cpn_report_item_upload_batch_size), 2);
        // Max retry when uploading fail
        METRIC_MAX_RETRY = Math.max(res.getInteger(R.integer.cpn_report_item_max_upload_retry), 1);
        // Expired period
        METRIC_EXPIRED_PERIOD_SEC = Math.max(res.getInteger(R.integer.cpn_report_item_expired_sec), 10);
        // Interval to check and remove the expired items
        METRIC_CLEANING_MIN_PERIOD_SEC = Math.max(res.getInteger(R.integer.cpn_report_item_cleanup_expired_period_sec), 10);
        // Interval between uploading batch
        METRIC_UPLOAD_BATCH_INTERVAL_SEC = Math.max(res.getInteger(R.integer.cpn_report_item_wait_between_upload_sec), 0);

        // Parameter for retrying HTTP request
        maxRetry = Math.max(res.getInteger(R.integer.cpn_venue_data_max_retry), 1);
        // For example, a fixed wait of 5 and a random wait of 3 give retry delays of 5 to 8
        // seconds through nextRetryDelay.
        fixedRetryWaitSeconds = Math.max(res.getInteger(R.integer.cpn_venue_data_fixed_wait_between_retry_sec), 1);
        randomRetryWaitSeconds = Math.max(res.getInteger(R.integer.cpn_venue_data_random_wait_between_retry_sec), 0);

        SDKConfig.ServerCredential serverCredential = config.getServerCredential();

        // Create service for venue data API
        int connectionTimeout = res.getInteger(R.integer.cpn_venue_data_connection_timeout_sec);
        int readTimeout = res.getInteger(R.integer.cpn_venue_data_read_timeout_sec);
        int writeTimeout = res.getInteger(R.integer.cpn_venue_data_write_timeout_sec);

        // Venue data client using the venue data timeouts read just above.
        apiService = ApiClient.getClient(baseHostUrl, serverCredential.clientId, serverCredential.clientSecret, serverCredential.username, serverCredential.password,
                connectionTimeout, readTimeout, writeTimeout).create(VenueApi.class);

        int fingerprintConnectTimeout = res.getInteger(R.integer.cpn_location_data_connection_timeout_sec);
        int fingerprintReadTimeout = res.getInteger(R.integer.cpn_location_data_read_timeout_sec);
        int fingerprintWriteTimeout = res.getInteger(R.integer.cpn_location_data_write_timeout_sec);

        // Same credentials as apiService, but with the location data timeouts.
        fingerprintService = ApiClient.getClient(baseHostUrl, serverCredential.clientId, serverCredential.clientSecret, serverCredential.username, serverCredential.password,
                fingerprintConnectTimeout, fingerprintReadTimeout, fingerprintWriteTimeout).create(VenueAssetApi.class);

        // Configure Realm
        Realm.init(context);
        // Schema version 1 with deleteRealmIfMigrationNeeded: a schema change wipes the cached
        // file instead of migrating it, and the next initialize downloads everything again.
        realmConfig = new RealmConfiguration.Builder()
                .directory(cacheDir)
                .name(REALM_FILE_NAME)
                .schemaVersion(1L)
                .deleteRealmIfMigrationNeeded()
                .build();
    }

    /**
     * Add callback for data update process.
     *
     * @param callback Callback to bound
     */
    public void addDataUpdateCallback(DataUpdateCallback callback) {
        // Locks are taken in the order lock then callbacks, the order of finishTaskCounted, whose
        // callers hold lock. Any other path that holds both should take them in the same order so
        // the two cannot wait on each other.
        synchronized (lock) {
            synchronized (callbacks) {
                // The null check sits inside both locks; a null callback just leaves without
                // registering.
                if (callback == null) return;

                // Check duplicate callback
                int duplicate = callbacks.indexOf(callback);
                if (duplicate != -1) {
                    return;
                }

                // Report the current status to the new callback
                // A new callback is told the current state at once. FIRST_LOADED falls through
                // with no call, so it only hears about later updates.
                switch (status) {
                    case UPDATING:
                        // Percent of finished tasks, e.g. 3 done of 8 pending gives (int)(0.375 *
                        // 100) = 37.
                        callback.onProgress((int)((double)(completedCount + completedTasks)/pendingTasks * 100));
                        break;
                    case READY_UPDATED:
                    case READY_NOTUPDATED:
                        callback.onFinished();
                        break;
                    case FAILED:
                        callback.onFailed();
                        break;
                }

                // Registration happens after the immediate status report, so the callback also
                // receives every later notification.
                callbacks.add(callback);
                // callbackSnapshot is replaced with a fresh copy rather than edited in place. A list
                // handed out earlier keeps its old contents while being iterated.
                callbackSnapshot = new ArrayList<>(callbacks);
            }
        }
    }

    /**
     * Find the ids of all nodes within the radius of the specified location on the same zone and level
     */
    public List<String> findAllNearestNodes(VenueLocation location, double searchRadius) {
        List<String> idResult = new ArrayList<>();
        // The section is zone and level joined by "|". For example, zone "A" and level 1 give
        // "A|1", which must equal the node's section, so level 10's "A|10" is not taken.
        String webMapZonalCode = location.zone + "|" + location.level;
        Point locationPt = location.getTurfPoint();

        try (Realm realm = this.openRealm()) {
            // All nodes are loaded and filtered in memory, so the cost grows with the whole node
            // table rather than the matching section.
            List<NodeInPath> nodeInPaths = realm.where(NodeInPath.class).findAll();
            for (NodeInPath nodeInPath : nodeInPaths) {
                if (nodeInPath.getSection().equals(webMapZonalCode)) {
                    // Turf great-circle distance in meters between the node and the location; the
                    // bound is inclusive, so a node exactly at searchRadius is kept.
                    double distance = TurfMeasurement.distance(Point.fromLngLat(nodeInPath.getLongitude(), nodeInPath.getLatitude()), locationPt, "meters");
                    if (distance <= searchRadius) {
                        idResult.add(nodeInPath.getId());
                    }
                }
            }
        }

        return idResult;
    }

    public Poi findNearestAmenity(VenueLocation location, double searchRadius) {
        return findNearestAmenity(location, searchRadius, null);
    }

    public DeviceSlug findNearestDevice(VenueLocation location, double searchRadius) {
        return findNearestDevice(location, searchRadius, null);
    }

    /**
     * Find the nearest occupant, amenity, tenant or device within the radius, filtered by the given options
     */
    public Object findNearestItem(VenueLocation location, double searchRadius, Map<FindOptions, Object> findOptions) {
        // A null map returns null at once; the findNearest* wrappers always pass a non-null map
        // holding their own FIND_* key.
        if (findOptions == null) return null;

        boolean matchZone, matchLevel;
        Object toReturn = null;

        // Category slug filtering
        List<String> categorySlugWhitelists = new ArrayList<>();
        List<String> categorySlugBlacklist = new ArrayList<>();

        // The cast is unchecked, so a value that is not a List of strings fails only when a slug
        // is compared.
        if (findOptions.containsKey(FindOptions.WHITELIST_CATEGORY)) {
            categorySlugWhitelists = (List<String>)findOptions.get(FindOptions.WHITELIST_CATEGORY);
        }

        if (findOptions.containsKey(FindOptions.BLACKLIST_CATEGORY)) {
            categorySlugBlacklist = (List<String>)findOptions.get(FindOptions.BLACKLIST_CATEGORY);
        }

        // Location filtering
        if (findOptions.containsKey(FindOptions.MATCH_AREA)) {
            // MATCH_AREA, when present, sets both flags and overrides MATCH_LEVEL and
            // MATCH_SECTION. Without it, each flag defaults to true when its key is absent.
            matchZone = matchLevel = (boolean)findOptions.get(FindOptions.MATCH_AREA);
        } else {
            matchLevel = findOptions.containsKey(FindOptions.MATCH_LEVEL) ? (boolean)findOptions.get(FindOptions.MATCH_LEVEL) : true;
            matchZone = findOptions.containsKey(FindOptions.MATCH_SECTION) ? (boolean)findOptions.get(FindOptions.MATCH_SECTION) : true;
        }

        try (Realm realm = this.openRealm()) {
            // One running minimum is shared by all four kinds, so the result is the nearest item
            // of any requested kind. The comparison is strict, so on a tie the earlier kind wins:
            // occupants, then amenities, tenants and devices.
            double distanceFromLastFoundItem = 1E9;

            if (findOptions.containsKey(FindOptions.FIND_OCCUPANT)) {
                // getOccupants opens and closes its own Realm and returns detached copies; only
                // the node lookups below use this method's Realm.
                List<Poi> occupantList = getOccupants();

                for (Poi occupant : occupantList) {
                    if (matchesLevel(matchLevel, location, occupant.getLevel())
                            && matchesZone(matchZone, location, occupant.getZoneCode())
                            && matchesCategorySlugs(categorySlugWhitelists, occupant.getOccupantCategories())
                            && !matchesAnyCategory(categorySlugBlacklist, occupant.getOccupantCategories())) {

                        // findNodeForPoi re-reads the occupant by code and throws
                        // IllegalArgumentException if no POI with that code is stored. An occupant
                        // without a matching node is skipped.
                        NodeInPath occupantNode = findNodeForPoi(occupant, realm, "");
                        if (occupantNode != null) {
                            // Distance comes from GeometryUtil and takes both levels, so it is not
                            // the plain Turf distance used by findAllNearestNodes.
                            double distance = GeometryUtil.distance(
                                    location.getTurfPoint(),
                                    location.level,
                                    Point.fromLngLat(occupantNode.getLongitude(), occupantNode.getLatitude()),
                                    occupantNode.getLevel()
                            );

                            // An item must be within searchRadius and strictly closer than the
                            // best so far.
                            if (distance <= searchRadius && distance < distanceFromLastFoundItem) {
                                distanceFromLastFoundItem = distance;
                                toReturn = occupant;
                            }
                        }
                    }
                }
            }

            if (findOptions.containsKey(FindOptions.FIND_AMENITY)) {
                List<Poi> amenityList = getAmenities();

                for (Poi amenity : amenityList) {
                    if (matchesLevel(matchLevel, location, amenity.getLevel())
                            && matchesZone(matchZone, location, amenity.getZoneCode())
                            && matchesCategorySlugs(categorySlugWhitelists, amenity.getAmenityCategories())
                            && !matchesAnyCategory(categorySlugBlacklist, amenity.getAmenityCategories())) {

                        NodeInPath amenityNode = findNodeForPoi(amenity, realm, "");

                        if (amenityNode != null) {
                            double distance = GeometryUtil.distance(
                                    location.getTurfPoint(),
                                    location.level,
                                    Point.fromLngLat(amenityNode.getLongitude(), amenityNode.getLatitude()),
                                    amenityNode.getLevel()
                            );

                            if (distance <= searchRadius && distance < distanceFromLastFoundItem) {
                                distanceFromLastFoundItem = distance;
                                toReturn = amenity;
                            }
                        }
                    }
                }
            }

            if (findOptions.containsKey(FindOptions.FIND_TENANT)) {
                List<Tenant> tenantList = getTenants();

                for (Tenant tenant : tenantList) {
                    // A tenant stores a level code rather than an int level. Each tenant triggers
                    // a Level lookup in its own Realm to get the number to compare. A code with no
                    // Level row matches only when the level is not matched.
                    Level tenantLevel = getLevelByCode(tenant.getLevel());
                    if ((tenantLevel == null ? !matchLevel : matchesLevel(matchLevel, location, tenantLevel.getLevel()))
                            && matchesZone(matchZone, location, tenant.getBuildingCode())
                            && matchesCategorySlugs(categorySlugWhitelists, tenant.getOccupantCategories())
                            && !matchesAnyCategory(categorySlugBlacklist, tenant.getOccupantCategories())) {

                        // findNodeById throws NullPointerException when the tenant has no node id,
                        // so such a tenant aborts the whole search instead of being skipped.
                        NodeInPath tenantNode = findNodeById(tenant.getNode(), realm);
                        if (tenantNode != null) {
                            double distance = GeometryUtil.distance(
                                    location.getTurfPoint(),
                                    location.level,
                                    Point.fromLngLat(tenantNode.getLongitude(), tenantNode.getLatitude()),
                                    tenantNode.getLevel()
                            );

                            if (distance <= searchRadius && distance < distanceFromLastFoundItem) {
                                distanceFromLastFoundItem = distance;
                                toReturn = tenant;
                            }
                        }
                    }
                }
            }

            if (findOptions.containsKey(FindOptions.FIND_DEVICE)) {
                List<DeviceSlug> deviceList = getDeviceList();

                for (DeviceSlug device : deviceList) {
                    // Each device costs one more Realm open through getNodeFromNodeId. Its level
                    // and zone come from the node, because only the node is checked for the area
                    // filters.
                    NodeInPath deviceNode = getNodeFromNodeId(device.getNode());
                    if ((deviceNode != null)
                            && matchesLevel(matchLevel, location, deviceNode.getLevel())
                            && matchesZone(matchZone, location, deviceNode.getSection().split("\\|")[0])) {
                        double distance = GeometryUtil.distance(
                                location.getTurfPoint(),
                                location.level,
                                Point.fromLngLat(deviceNode.getLongitude(), deviceNode.getLatitude()),
                                deviceNode.getLevel()
                        );
                        if (distance <= searchRadius && distance < distanceFromLastFoundItem) {
                            distanceFromLastFoundItem = distance;
                            toReturn = device;
                        }
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Returns the id of the nearest node within the radius, or null if none is found
     */
    public String findNearestNodeNum(VenueLocation location, double searchRadius) {
        try (Realm realm = this.openRealm()) {
            // findNearestNode returns null when no node in the location's section is in range. The
            // getId call then throws, and the catch turns that into a null result.
            return this.findNearestNode(location, searchRadius, realm).getId();
        } catch (Exception e) {
            return null;
        }
    }

    public Poi findNearestOccupant(VenueLocation location, double searchRadius) {
        return findNearestOccupant(location, searchRadius, null);
    }

    public Tenant findNearestTenant(VenueLocation location, double searchRadius) {
        return findNearestTenant(location, searchRadius, null);
    }

    // Throws when nodeId is null (findNodeById) or unknown (the node is null), instead of
    // returning null.
    public LatLng getLatLngOfNodeId(final String nodeId) {
        try (Realm realm = this.openRealm()) {
            NodeInPath nodeInPath = this.findNodeById(nodeId, realm);
            return new LatLng(nodeInPath.getLatitude(), nodeInPath.getLongitude());
        }
    }

    // copyFromRealm detaches the results, so they stay readable after the Realm is closed by the
    // try block; managed objects would not.
    public List<Category> getCategories() {
        try (Realm realm = this.openRealm()) {
            final RealmResults<Category> categories = realm.where(Category.class).findAll();
            return realm.copyFromRealm(categories);
        }
    }

    public Level getLevelByCode(String levelCode) {
        try (Realm realm = this.openRealm()) {
            final Level level = realm.where(Level.class).equalTo("code",levelCode).findFirst();
            if(level==null) return null;
            return realm.copyFromRealm(level);
        }
    }

    public Level getLevelByZoneAndIntLevel(String zoneCode, int level) {
        try (Realm realm = this.openRealm()) {
            final Level levelRealm = realm.where(Level.class).equalTo("zoneCode",zoneCode).equalTo("level",level).findFirst();
            if(levelRealm==null) return null;
            return realm.copyFromRealm(levelRealm);
        }
    }

    // Maps each category slug to the file path its icon would have in the current icon directory.
    // No file is checked, so an entry can point at an icon whose download failed.
    public Map<String, File> getAllCategoryIconFile() {
        try (Realm realm = this.openRealm()) {

            final KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", CATEGORY_ICONS_REQUEST_KEY).findFirst();
            // No icons were downloaded yet, so there are none to list.
            if (keyValueTracker == null) return new HashMap<>();
            File categoryIconFile =  new File(cacheDir, keyValueTracker.getValue());

            Map<String, File> map = new HashMap<>();

            List<Category> categories = realm.where(Category.class).findAll();
            for (Category category : categories) {
                map.put(category.getSlug(), new File(categoryIconFile, category.getSlug()));
            }
            return map;
        }
    }

    // The device code is the one stored by setDevice under DEVICE_REQUEST_KEY. Null when no code
    // was set or no Device row with that code exists.
    public Device getDevice() {
        try (Realm realm = this.openRealm()) {
            final KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", DEVICE_REQUEST_KEY).findFirst();
            if(keyValueTracker == null) return null;
            final Device data = realm.where(Device.class).equalTo("code", keyValueTracker.getValue()).findFirst();
            if(data == null) return null;
            return realm.copyFromRealm(data);
        }
    }

    public List<Poi> getAmenities() {
        try (Realm realm = this.openRealm()) {
            final RealmResults<Poi> pois = realm.where(Poi.class).equalTo("type", "amenity").findAll();
            return realm.copyFromRealm(pois);
        }
    }

    public List<Tenant> getLandmarks() {
        try (Realm realm = this.openRealm()) {
            final RealmResults<Tenant> tenants = realm.where(Tenant.class).equalTo("type", "landmark").findAll();
            return realm.copyFromRealm(tenants);
        }
    }

    public List<DeviceSlug> getDeviceList() {
        try (Realm realm = this.openRealm()) {
            return realm.copyFromRealm(realm.where(DeviceSlug.class).findAll());
        }
    }

    public List<Tenant> getHotels() {
        try (Realm realm = this.openRealm()) {
            final RealmResults<Tenant> tenants = realm.where(Tenant.class).equalTo("type", "hotel").findAll();
            return realm.copyFromRealm(tenants);
        }
    }

    public List<Deal> getDeals() {
        try (Realm realm = this.openRealm()) {
            final RealmResults<Deal> data = realm.where(Deal.class).findAll();
            return realm.copyFromRealm(data);
        }
    }

    // This try/catch/close sequence does the same as try-with-resources: the Realm is closed on
    // both paths, and a close failure is attached to the original error as suppressed.
    public List<Level> getLevels() {
        Realm realm = this.openRealm();
        List<Level> levels;
        try {
            levels = realm.copyFromRealm(realm.where(Level.class).findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return levels;
    }

    public List<Level> getLevelsByZone(String zoneCode) {
        Realm realm = this.openRealm();
        List<Level> levels;
        try {
            levels = realm.copyFromRealm(realm.where(Level.class).equalTo("zoneCode", zoneCode).findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return levels;
    }

    // The radius is used only as the node search radius; the other options keep their MapOptions
    // defaults.
    public List<NavigationPath> getLocationToPoiPath(VenueLocation startLocation, Poi goalPoi, double escalatorRadius) {
        Map<String, Object> map = new HashMap<>();
        map.put(NAV_OPTION_NODE_SEARCH_RADIUS_METER, escalatorRadius);
        return getNavigationPath(startLocation, goalPoi, map);
    }

    // A null options map gives the defaults useParent true, disabledPath false and a 10 m node
    // search radius.
    public List<NavigationPath> getNavigationPath(Object startLocation, Object goalPoi, Map<String, Object> options) {
        return buildNavigationPaths(startLocation, goalPoi, new MapOptions(options));
    }

    // The geo argument is "latitude|longitude". getLevelByZoneAndIntLevel returns null when no
    // level matches the location, and getCode then throws before any request is sent. The callback
    // runs on an io thread.
    public void getNearby(VenueLocation userLocation, String ids, NearbyCallback callback) {
        String geo = String.format("%s|%s", userLocation.latitude, userLocation.longitude);
        Level level = getLevelByZoneAndIntLevel(userLocation.zone, userLocation.level);
        apiService.fetchNearbyPeople("user", geo, ids, level.getCode())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(
                nearby -> notifyNearbyResult(callback, nearby),
                throwable -> notifyNearbyError(callback, throwable)
            );
    }

    // Unlike the other getters, any failure, including opening the Realm, returns null instead of
    // throwing.
    public List<NodeConvey> getNodeConveyors() {
        try {
            Realm realm = this.openRealm();
            List<NodeConvey> conveyors;
            try {
                conveyors = realm.copyFromRealm(realm.where(NodeConvey.class).findAll());
            } catch (Throwable th) {
                try {
                    realm.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            realm.close();
            return conveyors;
        } catch (Exception e) {
            return null;
        }
    }

    // findNodeById throws on a null id.
    public NodeInPath getNodeFromNodeId(String nodeId) {
        Realm realm = this.openRealm();
        NodeInPath copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(findNodeById(nodeId, realm));
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return copyFromRealm;
    }

    // Builds a route greedily. While the current node is not in the destination's section and
    // part, it follows the NodeConvey record registered for that node and the destination section.
    // Once inside, it jumps to the destination only if a stored route links the two nodes in
    // either direction. The walked nodes are then turned into one NavigationPath per continuous
    // stretch.
    public List<NavigationPath> getNodeToNodePath(NodeInPath fromNode, NodeInPath toNode, boolean fromNodeDisableMode) {
        if (fromNode == null || toNode == null) {
            return null;
        }
        try (Realm realm = this.openRealm()) {
            // Same start and end gives an empty list, while an unreachable destination gives null,
            // so callers can tell the two apart.
            if (fromNode.getId().equals(toNode.getId())) {
                return new ArrayList<>();
            }
            ArrayList<NodeInPath> walkNodes = new ArrayList<>();
            // Holds, for each node in walkNodes at the same index, the conveyor type of the step
            // that reached it. The entry is "" when no conveyor type applies.
            ArrayList<String> walkConveyorTypes = new ArrayList<>();
            // The destination section is the "zone|level" string, and part subdivides it. A node
            // counts as arrived only when both match.
            String destSection = toNode.getSection();
            int destPart = toNode.getPart();
            String conveyorType = "";
            NodeInPath currentNode = fromNode;
            int steps = 0;
            // Walk from node to node, via conveyors between sections, until the destination is reached
            while (true) {
                steps++;
                if (currentNode == null) {
                    break;
                }
                walkNodes.add(currentNode);
                walkConveyorTypes.add(conveyorType);
                if (currentNode.getId().equals(toNode.getId())) {
                    break;
                }
                // After 1000 iterations the walk gives up with a null node, which turns the result
                // into null. This stops a cycle of conveyor records from looping forever.
                if (steps > 1000) {
                    currentNode = null;
                    break;
                }
                if (currentNode.getSection().equals(destSection) && currentNode.getPart().intValue() == destPart) {
                    RealmQuery<NodeToNodeRoute> query = realm.where(NodeToNodeRoute.class);
                    String[] routeKeys = new String[]{
                            currentNode.getId() + "|" + toNode.getId(),
                            toNode.getId() + "|" + currentNode.getId()};
                    // Route keys are "from|to" node ids. Both orders are checked because a route
                    // may be stored only one way; with neither, the walk ends and the method
                    // returns null.
                    currentNode = query.in("nodeToNode", routeKeys).count() != 0L ? toNode : null;
                } else {
                    NodeConvey nodeConvey = null;
                    // In disabled mode, a record whose section key ends in "#D" is tried first;
                    // the plain record for the same node is the fallback.
                    if (fromNodeDisableMode) {
                        nodeConvey = realm.where(NodeConvey.class).equalTo("node", currentNode.getId()).equalTo("sectionPart", destSection + "#D").findFirst();
                    }
                    if (nodeConvey == null) {
                        nodeConvey = realm.where(NodeConvey.class).equalTo("node", currentNode.getId()).equalTo("sectionPart", destSection).findFirst();
                    }
                    if (nodeConvey != null) {
                        String inNode = nodeConvey.getInNode();
                        String outNode = nodeConvey.getOutNode();
                        // Standing on the conveyor's in node moves to its out node and records the
                        // conveyor type. Standing elsewhere moves to the in node with an empty
                        // type, so the next iteration can take the conveyor from there.
                        if (inNode.equals(currentNode.getId())) {
                            currentNode = realm.where(NodeInPath.class).equalTo("id", outNode).findFirst();
                            conveyorType = nodeConvey.getConveyorType();
                        } else {
                            currentNode = realm.where(NodeInPath.class).equalTo("id", inNode).findFirst();
                            conveyorType = "";
                        }
                        // continue skips the reset below, so the recorded conveyor type is added
                        // next to the node it led to at the start of the next iteration.
                        continue;
                    }
                    currentNode = null;
                }
                conveyorType = "";
            }
            // currentNode is non-null here only when the walk stopped on toNode.
            if (currentNode != null) {
                ArrayList<Double> lnglats = new ArrayList<>();
                ArrayList<NodeInPath> pathNodes = new ArrayList<>();
                ArrayList<String> pathConveyorTypes = new ArrayList<>();
                ArrayList<NavigationPath> paths = new ArrayList<>();
                // Read in step with walkNodes, because both lists were filled together, one entry
                // per walked node.
                Iterator<String> conveyorTypeIterator = walkConveyorTypes.iterator();
                for (NodeInPath node : walkNodes) {
                    if (pathNodes.size() == 0) {
                        pathNodes.add(node);
                        pathConveyorTypes.add(conveyorTypeIterator.next());
                    } else {
                        String stepConveyorType = conveyorTypeIterator.next();
                        NodeInPath previousNode = pathNodes.get(pathNodes.size() - 1);
                        NodeToNodeRoute nodeToNodeRoute = realm.where(NodeToNodeRoute.class).equalTo("nodeToNode", previousNode.getId() + "|" + node.getId()).findFirst();
                        boolean reversed = false;
                        if (nodeToNodeRoute == null) {
                            nodeToNodeRoute = realm.where(NodeToNodeRoute.class).equalTo("nodeToNode", node.getId() + "|" + previousNode.getId()).findFirst();
                            if (nodeToNodeRoute != null) {
                                reversed = true;
                            }
                        }
                        // A step stays in the current path when a stored route joins the two nodes
                        // or the step's conveyor type is "interpart". An interpart step with no
                        // route is drawn as a straight line between the nodes.
                        if (nodeToNodeRoute != null || (stepConveyorType.equals("interpart"))) {
                            pathNodes.add(node);
                            pathConveyorTypes.add(stepConveyorType);
                            List<Double> segment;
                            if (nodeToNodeRoute == null) {
                                // Two lng/lat pairs: previous node, then current node.
                                segment = Arrays.asList(previousNode.getLongitude(), previousNode.getLatitude(), node.getLongitude(), node.getLatitude());
                            } else if (reversed) {
                                // Route stored in the opposite direction: reverse the lng/lat pairs
                                segment = new ArrayList<>(Collections.nCopies(nodeToNodeRoute.getLnglats().size(), 0.0d));
                                int index = 0;
                                for (Double d : nodeToNodeRoute.getLnglats()) {
                                    if (index % 2 == 0) {
                                        segment.set((segment.size() - index) - 2, d);
                                    } else {
                                        segment.set(segment.size() - index, d);
                                    }
                                    index++;
                                }
                            } else {
                                segment = nodeToNodeRoute.getLnglats();
                            }
                            // When the two nodes sit within 1e-8 degrees of each other and
                            // coordinates were already added, the segment's first lng/lat pair is
                            // dropped.
                            if (lnglats.size() != 0 && Math.abs(previousNode.getLatitude() - node.getLatitude()) < 1.0E-8d && Math.abs(previousNode.getLongitude() - node.getLongitude()) < 1.0E-8d) {
                                segment = segment.subList(2, segment.size());
                            }
                            lnglats.addAll(segment);
                        } else {
                            // No route and not interpart, e.g. a conveyor between levels. The
                            // current path is closed with the zone and level of its last node, and
                            // a new path starts at this node. Trace: A in "Z|1" takes an escalator
                            // to B in "Z|2", which has route B|C to C. This gives a path on level
                            // 1 holding only A's point, then a level-2 path from B to C typed
                            // "escalator".
                            String[] sectionParts = previousNode.getSection().split("\\|");
                            String zone = sectionParts[0];
                            int level = Integer.parseInt(sectionParts[1]);
                            // A path with a single node gets that node's point, so its coordinate
                            // list is never empty.
                            if (pathNodes.size() == 1) {
                                lnglats.add(Double.valueOf(pathNodes.get(0).getLongitude()));
                                lnglats.add(Double.valueOf(pathNodes.get(0).getLatitude()));
                            }
                            // A path is labelled with the conveyor type of its first node, i.e.
                            // the conveyor used to enter it; "" for the starting path.
                            paths.add(new NavigationPath(zone, level, lnglats, false, pathConveyorTypes.get(0)));
                            lnglats.clear();
                            pathNodes.clear();
                            pathConveyorTypes.clear();
                            pathNodes.add(node);
                            pathConveyorTypes.add(stepConveyorType);
                        }
                    }
                }
                // Closes the last stretch the same way as the loop does.
                String[] lastSectionParts = pathNodes.get(pathNodes.size() - 1).getSection().split("\\|");
                String lastZone = lastSectionParts[0];
                int lastLevel = Integer.parseInt(lastSectionParts[1]);
                if (pathNodes.size() == 1) {
                    lnglats.add(Double.valueOf(pathNodes.get(0).getLongitude()));
                    lnglats.add(Double.valueOf(pathNodes.get(0).getLatitude()));
                }
                paths.add(new NavigationPath(lastZone, lastLevel, lnglats, false, pathConveyorTypes.get(0)));
                return paths;
            }
            return null;
        }
    }

    // avoidStairPath maps to the disabledPath option.
    @Deprecated
    public List<NavigationPath> getNodeToPoiPath(String startNodeId, Poi goalPoi, boolean avoidStairPath) {
        Map<String, Object> map = new HashMap<>();
        map.put(NAV_OPTION_DISABLED_PATH, avoidStairPath);
        return getNavigationPath(startNodeId, goalPoi, map);
    }

    public List<Notification> getNotifications() {
        Realm realm = this.openRealm();
        List<Notification> notifications;
        try {
            notifications = realm.copyFromRealm(realm.where(Notification.class).findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return notifications;
    }

    public List<Poi> getOccupants() {
        Realm realm = this.openRealm();
        List<Poi> occupants;
        try {
            occupants = realm.copyFromRealm(realm.where(Poi.class).equalTo("type", "occupant").findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return occupants;
    }

    public List<Tenant> getOffices() {
        Realm realm = this.openRealm();
        List<Tenant> offices;
        try {
            offices = realm.copyFromRealm(realm.where(Tenant.class).equalTo("type", "office").findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return offices;
    }

    public List<Building> getOfficesBuildings() {
        Realm realm = this.openRealm();
        List<Building> buildings;
        try {
            buildings = realm.copyFromRealm(realm.where(Building.class).findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return buildings;
    }

    // Unlike the list getters, a missing code returns null instead of an empty result.
    public Poi getPoiByCode(String occCode) {
        Realm realm = this.openRealm();
        try {
            Poi poi = realm.where(Poi.class).equalTo("code", occCode).findFirst();
            if (poi != null) {
                Poi copyFromRealm = realm.copyFromRealm(poi);
                realm.close();
                return copyFromRealm;
            }
            realm.close();
            return null;
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
    }

    // Rebuilds every relationship on each call and returns the first whose list contains the POI;
    // null when none does.
    public PoiRelationship getPoiRelationshipFromPoi(Poi poi) {
        for (PoiRelationship poiRelation : getPoiRelationships()) {
            if (poiRelation.containsPoi(poi)) {
                return poiRelation;
            }
        }
        return null;
    }

    // Groups every POI that has a parentId under its parent id, each child added as a secondary
    // POI. The list comes from a HashMap, so its order is unspecified.
    public List<PoiRelationship> getPoiRelationships() {
        Realm realm = this.openRealm();
        ArrayList<PoiRelationship> relationships;
        try {
            HashMap<String, PoiRelationship> relationshipsByParent = new HashMap<>();
            for (Poi poi : realm.copyFromRealm(realm.where(Poi.class).isNotNull("parentId").findAll())) {
                String parentId = poi.getParentId();
                // The first child seen for a parent creates the relationship; later children reuse
                // it.
                PoiRelationship poiRelationship = (!relationshipsByParent.containsKey(parentId)) ? new PoiRelationship(parentId) : relationshipsByParent.get(parentId);
                relationshipsByParent.put(parentId, poiRelationship);
                poiRelationship.appendToSecondaryPoiList(poi);
            }
            relationships = new ArrayList<>(relationshipsByParent.values());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return relationships;
    }

    @Deprecated
    public List<NavigationPath> getPoiToPoiPath(Poi fromPoi, Poi goalPoi) {
        // No options map, so MapOptions defaults apply: parent POIs are used and disabled mode is
        // off.
        return buildNavigationPaths(fromPoi, goalPoi, new MapOptions(null));
    }

    public List<Poi> getPois() {
        Realm realm = this.openRealm();
        List<Poi> pois;
        try {
            pois = realm.copyFromRealm(realm.where(Poi.class).findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return pois;
    }

    // The code is matched against the zoneCode field, not the section's own code.
    public Section getSectionByCode(String sectionCode) {
        Realm realm = this.openRealm();
        try {
            Section section = realm.where(Section.class).equalTo("zoneCode", sectionCode).findFirst();
            if (section != null) {
                Section copyFromRealm = realm.copyFromRealm(section);
                realm.close();
                return copyFromRealm;
            }
            realm.close();
            return null;
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
    }

    public List<Section> getSections() {
        Realm realm = this.openRealm();
        List<Section> sections;
        try {
            sections = realm.copyFromRealm(realm.where(Section.class).findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return sections;
    }

    public List<Tenant> getServices() {
        Realm realm = this.openRealm();
        List<Tenant> services;
        try {
            services = realm.copyFromRealm(realm.where(Tenant.class).equalTo("type", "service").findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return services;
    }

    public List<Tenant> getSpecials() {
        Realm realm = this.openRealm();
        List<Tenant> specials;
        try {
            specials = realm.copyFromRealm(realm.where(Tenant.class).equalTo("type", "special").findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return specials;
    }

    public Tenant getTenantByCode(String tenantCode) {
        Realm realm = this.openRealm();
        try {
            Tenant tenant = realm.where(Tenant.class).equalTo("code", tenantCode).findFirst();
            if (tenant != null) {
                Tenant copyFromRealm = realm.copyFromRealm(tenant);
                realm.close();
                return copyFromRealm;
            }
            realm.close();
            return null;
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
    }

    public List<Tenant> getTenants() {
        Realm realm = this.openRealm();
        List<Tenant> tenants;
        try {
            tenants = realm.copyFromRealm(realm.where(Tenant.class).findAll());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return tenants;
    }

    // synchronized so two first calls cannot generate two ids. commit writes synchronously, so the
    // id is on disk before it is returned and is reused on later launches.
    public synchronized String getUniqueID() {
        if (TextUtils.isEmpty(this.userId)) {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            this.userId = sharedPreferences.getString(USER_ID_KEY, null);
            if (TextUtils.isEmpty(this.userId)) {
                this.userId = UUID.randomUUID().toString();
                sharedPreferences.edit().putString(USER_ID_KEY, this.userId).commit();
            }
        }
        return this.userId;
    }

    // A node section such as "A|3" becomes zone "A" and level 3; a non-numeric level part throws
    // NumberFormatException.
    public VenueLocation getVenueLocationByNodeId(String nodeId) {
        try (Realm realm = this.openRealm()) {
            NodeInPath node = this.findNodeById(nodeId, realm);
            if (node == null) {
                return null;
            }
            String[] sectionParts = node.getSection().split("\\|");
            return new VenueLocation(node.getLatitude(), node.getLongitude(), Integer.parseInt(sectionParts[1]), sectionParts[0]);
        }
    }

    // An update can start only from FIRST_LOADED or FAILED. A call while updating, or after an
    // update ended with READY_UPDATED or READY_NOTUPDATED, returns at once. The whole decision
    // runs under lock, and the update itself continues on the thread that startUpdate creates.
    public void initialize() {
        synchronized (lock) {
            if (status != DataStatus.FIRST_LOADED && status != DataStatus.FAILED) {
                return;
            }
            status = DataStatus.UPDATING;
            // The file and directory names from an earlier run are cleared, so a failure of this
            // run deletes only what this run creates.
            completedTasks = 0;
            staleGeoJsonFile = null;
            newGeoJsonFile = null;
            categoryIconDir = null;
            poiIconDir = null;
            Info oldInfo;
            // The old Info is copied out so it can be used after this Realm closes. If the Realm
            // cannot be opened, the status becomes FAILED and no callback is notified.
            try (Realm realm = openRealm()) {
                final Info info = realm.where(Info.class).findFirst();
                oldInfo = info != null ? realm.copyFromRealm(info) : null;
            } catch (Exception e) {
                status = DataStatus.FAILED;
                return;
            }
            // No stored Info means a fresh full download; getLatestUpdateTime then sends 0 for
            // every request.
            if (oldInfo == null) {
                startUpdate(null);
            } else if (!oldInfo.getBaseHostUrl().equals(baseHostUrl) || !oldInfo.getVenueCode().equals(venueCode)) {
                Log.i(LOG_TAG, "Old data is irrelevant. Trigger complete removal");
                try (Realm realm = openRealm()) {
                    final KeyValueTracker geoJsonKeyTracker = realm.where(KeyValueTracker.class).equalTo("key", GEO_JSON_KEY).findFirst();
                    if (geoJsonKeyTracker != null) {
                        deleteFiles(new File[]{new File(cacheDir, geoJsonKeyTracker.getValue())});
                    }
                    final KeyValueTracker categoryIconKeyTracker = realm.where(KeyValueTracker.class).equalTo("key", CATEGORY_ICONS_REQUEST_KEY).findFirst();
                    if (categoryIconKeyTracker != null) {
                        deleteFiles(new File[]{new File(cacheDir, categoryIconKeyTracker.getValue())});
                    }
                    final KeyValueTracker poiIconKeyTracker = realm.where(KeyValueTracker.class).equalTo("key", POI_ICONS_REQUEST_KEY).findFirst();
                    if (poiIconKeyTracker != null) {
                        deleteFiles(new File[]{new File(cacheDir, poiIconKeyTracker.getValue())});
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error in executing complete removal of old data");
                    e.printStackTrace();
                }
                try (Realm realm = openRealm()) {
                    realm.beginTransaction();
                    realm.delete(Info.class);
                    realm.delete(Level.class);
                    realm.delete(Section.class);
                    realm.delete(Category.class);
                    realm.delete(Poi.class);
                    realm.delete(NodeInPath.class);
                    realm.delete(NodeConvey.class);
                    realm.delete(NodeToNodeRoute.class);
                    realm.delete(UpdateTracker.class);
                    realm.delete(Notification.class);
                    realm.delete(Device.class);
                    realm.delete(DeviceSlug.class);
                    realm.delete(Tenant.class);
                    realm.delete(Building.class);
                    realm.commitTransaction();
                }
                startUpdate(null);
            } else {
                // Same host and venue: the old Info is passed on, so each request sends its stored
                // timestamp.
                startUpdate(oldInfo);
            }
        }
    }

    // Takes only the callbacks lock, so it can run while the update thread holds lock.
    public void removeDataUpdateCallback(DataUpdateCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }
            callbacks.remove(callback);
            callbackSnapshot = new ArrayList<>(callbacks);
        }
    }

    // -1 for the value, and null category and label, mean none of the three are stored.
    public void reportCustomEvent(String eventAction, Map<String, String> content) {
        reportCustomEvent(eventAction, content, null, null, -1);
    }

    /**
     * Report POI view event for metric
     */
    public void reportViewPoiEvent(Poi poi) {
        // The item, with its timestamps, is built on the caller's thread; only the duplicate check
        // and the write run later on an io thread.
        final TrackingItem item = createTrackingItem("view");
        TrackingContentKeyValue.addToList(item.getContent(), "object_type", "poi");
        TrackingContentKeyValue.addToList(item.getContent(), "object_slug", poi.getCode());
        TrackingContentKeyValue.addToList(item.getContent(), "object_name_en", poi.getName().getEn());
        TrackingContentKeyValue.addToList(item.getContent(), "poi_code", poi.getCode());
        Schedulers.io().scheduleDirect(() -> trackItem(item));
    }

    /**
     * Report POI search event for metric
     */
    public void reportSearchPoiEvent(String keyword) {
        final TrackingItem item = createTrackingItem("search");
        TrackingContentKeyValue.addToList(item.getContent(), "keyword", keyword);
        Schedulers.io().scheduleDirect(() -> trackItem(item));
    }

    // A short-lived DataUpdateThread just writes the device code; storeDeviceKey closes that
    // thread's Realm and quits it. The code takes effect at the next update, when syncGeodata
    // finds it and fetches the device. The catch only covers starting the thread, not the write
    // itself.
    public void setDevice(String apiKey, SingleDataUpdateCallback callback) {
        try {
            final DataUpdateThread transaction = new DataUpdateThread();
            transaction.start();
            transaction.post((realm) -> storeDeviceKey(apiKey, transaction, callback, realm));
        } catch (Exception e) {
            callback.onFailed();
        }
    }

    // A version error still counts as finishing the fingerprint step, so initCount can reach 2.
    // onInitialLoadFinished then decides success by whether any fingerprint file is stored.
    private void onFingerprintVersionError(Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Fingerprint data version API: Error getting version");
        throwable.printStackTrace();
        onInitialLoadFinished(FINGERPRINT_DATA_REQUEST_KEY);
    }

    // Returns the number of tasks it adds to pendingTasks: 0 when the Device API is disabled, 1
    // otherwise.
    private int startDeviceListFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        if (!optionalApis.contains(SDKConfig.OptionalApi.Device)) {
            Log.i(LOG_TAG, "Device List API: Disabled");
            return 0;
        }

        Log.i(LOG_TAG, String.format("Device List API: Trigger, retry=%d", retryCount));
        apiService.fetchSignageDevices(venueCode, ALL_FILTER, getLatestUpdateTime(DEVICE_LIST_REQUEST_KEY, oldInfo), 1)
                .subscribeOn(Schedulers.io())
                .subscribe(list -> syncDeviceList(transaction, list),
                        e -> onDeviceListError(retryCount, transaction, oldInfo, e));
        return 1;
    }

    // Always counts as 1 task; the response is written to a file by saveGeoJson on an io thread.
    private int startGeoJsonFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        Log.i(LOG_TAG, String.format("GeoJson API: Trigger, retry=%d", retryCount));
        apiService.fetchVenueGeo(venueCode, customStyle, ALL_FILTER, getLatestUpdateTime(GEO_JSON_KEY, oldInfo))
                .subscribeOn(Schedulers.io())
                .subscribe(response -> saveGeoJson(oldInfo, transaction, response),
                        e -> onGeoJsonError(retryCount, oldInfo, transaction, e));
        return 1;
    }

    // Not counted in pendingTasks. Its success posts syncGeodata, which resets the counters and
    // issues every counted fetch.
    private void startInfoFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        Log.i(LOG_TAG, String.format("Info API: Trigger, retry=%d", retryCount));
        apiService.fetchVenueInfo(venueCode)
                .subscribeOn(Schedulers.io())
                .subscribe(info -> queueUpdate(transaction, oldInfo, info),
                        e -> onInfoError(retryCount, oldInfo, transaction, e));
    }

    // Counts as 1 task; the response is applied by applyLevels on the update thread.
    private int startLevelFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        Log.i(LOG_TAG, String.format("Level API: Trigger, retry=%d", retryCount));
        apiService.fetchLevels(venueCode, ALL_FILTER, getLatestUpdateTime(LEVELS_REQUEST_KEY, oldInfo))
                .subscribeOn(Schedulers.io())
                .subscribe(levels -> syncLevels(transaction, levels),
                        e -> onLevelError(retryCount, oldInfo, transaction, e));
        return 1;
    }

    // Runs once on an io thread through startBackgroundPrepare, or again after a FAILED result. It
    // clears location-engine data stored for another host or venue, then starts the two steps that
    // onInitialLoadFinished waits for. The Boolean return exists only to fit Single.fromCallable.
    private Boolean prepareLocationEngine() throws Exception {
        synchronized (callbackLock) {
            if (initialStatus != DataStatus.FIRST_LOADED && initialStatus != DataStatus.FAILED) {
                return true;
            }
            initialStatus = DataStatus.UPDATING;
            initCount = 0;
        }
        //Retrieve old info
        Realm realm = null;
        try {
            realm = openRealm();
            realm.beginTransaction();
            LocationEngineInfo locationEngineInfo = realm.where(LocationEngineInfo.class).findFirst();
            // Missing info, or info from a different host or venue, wipes the location mappings,
            // the stored fingerprint version and the fingerprint file. The new host and venue are
            // recorded in the same transaction.
            if (locationEngineInfo == null || !locationEngineInfo.getBaseHostUrl().equals(baseHostUrl) || !locationEngineInfo.getVenueCode().equals(venueCode)) {
                Log.i(LOG_TAG, "Current location engine data is unavailable or irrelevant. Trigger complete removal");
                realm.delete(LocationMapping.class);
                realm.where(KeyValueTracker.class).equalTo("key", FINGERPRINT_VERSION_REQUEST_KEY).findAll().deleteAllFromRealm();
                KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", FINGERPRINT_DATA_REQUEST_KEY).findFirst();
                if (keyValueTracker != null) {
                    deleteFiles(new File[]{new File(cacheDir, keyValueTracker.getValue())});
                    keyValueTracker.deleteFromRealm();
                }
                realm.delete(LocationMapping.class);
                locationEngineInfo = new LocationEngineInfo();
                locationEngineInfo.setVenueCode(venueCode);
                locationEngineInfo.setBaseHostUrl(baseHostUrl);
                realm.insertOrUpdate(locationEngineInfo);
            }
            realm.commitTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        // The location mapping step is counted as done without a request, so only the fingerprint
        // step remains outstanding.
        skipLocationMappingFetch();
        startFingerprintVersionFetch();
        return true;
    }

    // Throttled; removes analytic items that are too old or have used up their upload retries
    private void cleanupExpiredTrackingItems() {
        long elapsedMillis = SystemClock.elapsedRealtime();
        // Cleanup runs at most once every METRIC_CLEANING_MIN_PERIOD_SEC seconds; with METRIC_CLEANING_MIN_PERIOD_SEC = 60, calls within
        // 60000 ms of the last run return at once. -1 means it has never run. elapsedRealtime is
        // used because wall-clock changes do not affect it.
        if (lastCheckedMillis != -1 && elapsedMillis - lastCheckedMillis < (long) METRIC_CLEANING_MIN_PERIOD_SEC * 1000) {
            return;
        }
        lastCheckedMillis = elapsedMillis;

        try (Realm realm = openRealm()) {
            realm.beginTransaction();
            // Cutoff in epoch ms, matching createdAtEpochMs. With METRIC_EXPIRED_PERIOD_SEC = 86400, items created
            // more than one day ago expire.
            long expiredEpochMs = Calendar.getInstance().getTimeInMillis() - (long) METRIC_EXPIRED_PERIOD_SEC * 1000;
            // Items currently marked as uploading are never removed. Others go if they are past
            // the cutoff or have reached METRIC_MAX_RETRY upload retries.
            RealmResults<TrackingItem> expired = realm.where(TrackingItem.class)
                    .equalTo("isUploading", false)
                    .beginGroup()
                    .lessThan("createdAtEpochMs", expiredEpochMs)
                    .or().greaterThanOrEqualTo("uploadRetryCount", METRIC_MAX_RETRY)
                    .endGroup()
                    .findAll();
            // Counted before deletion, since the results are empty once deleted.
            int count = expired.size();
            expired.deleteAllFromRealm();
            realm.commitTransaction();
            if (count != 0) {
                Log.d(LOG_TAG, String.format("%s: Remove %d expired analytic items", ANALYTIC_EVENT_TAG, count));
            }
        }
    }

    // Run before the first upload of this instance. Items still flagged by an earlier process
    // would otherwise never be chosen by uploadTrackingItems, whose selection takes only unflagged
    // items, nor removed by cleanup, which also skips flagged items.
    private void resetUploadingFlags() {
        try (Realm realm = openRealm()) {
            realm.beginTransaction();
            RealmResults<TrackingItem> results = realm.where(TrackingItem.class).equalTo("isUploading", true).findAll();
            int count = results.size();
            for (TrackingItem item : results) {
                item.setIsUploading(false);
            }
            realm.commitTransaction();
            if (count != 0) {
                Log.d(LOG_TAG, String.format("%s: Reset %d analytic items marked as uploading", ANALYTIC_EVENT_TAG, count));
            }
        }
    }

    // Takes only initCallbacks, not callbackLock.
    void removeSingleCallback(DataUpdateCallback callback) {
        synchronized (initCallbacks) {
            if (callback == null) {
                return;
            }
            initCallbacks.remove(callback);
            initCallbackSnapshot = new ArrayList<>(initCallbacks);
        }
    }

    // Null until saveFingerprint has stored a file name; the returned file is not checked for
    // existence.
    File getFingerprintDataFile() {
        try (Realm realm = openRealm()) {
            final KeyValueTracker fingerprintDataTracker = realm.where(KeyValueTracker.class).equalTo("key", FINGERPRINT_DATA_REQUEST_KEY).findFirst();

            if (fingerprintDataTracker != null) {
                return new File(cacheDir, fingerprintDataTracker.getValue());
            }
        }
        return null;
    }

    // Reads the whole GeoJSON file into one string using the platform charset. A missing tracker
    // row throws inside the try, so it gives "" just like a missing or unreadable file.
    String getGeoJson() {
        try (Realm realm = openRealm()) {
            String geoJsonFilename = realm.where(KeyValueTracker.class).equalTo("key", GEO_JSON_KEY).findFirst().getValue();
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            FileInputStream input = new FileInputStream(new File(cacheDir, geoJsonFilename));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                baOut.write(buffer, 0, len);
            }
            input.close();
            return baOut.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Streams the GeoJSON file and returns the coordinates array of the top-level "bounding"
    // object flattened into one list, e.g. [[1,2],[3,4]] becomes [1,2,3,4]. Null when the tracker,
    // the object or the array is missing, or the file cannot be parsed.
    ArrayList<Double> getBoundingCoordinates() {
        String geoJsonFilename;
        try (Realm realm = openRealm()) {
            geoJsonFilename = realm.where(KeyValueTracker.class)
                    .equalTo("key", GEO_JSON_KEY)
                    .findFirst()
                    .getValue();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting GeoJson filename");
            e.printStackTrace();
            return null;
        }

        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(new File(cacheDir, geoJsonFilename))))) {
            reader.beginObject();

            while (reader.hasNext()) {
                if (reader.nextName().equals("bounding")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("coordinates")) {
                            ArrayList<Double> coordinates = new ArrayList<>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginArray();
                                coordinates.add(reader.nextDouble());
                                coordinates.add(reader.nextDouble());
                                reader.endArray();
                            }
                            reader.endArray();
                            return coordinates;
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error parsing boundary information from GeoJson file");
            e.printStackTrace();
        }

        return null;
    }

    // The FIND_AMENITY key is added with a null value, since only its presence matters. A map
    // passed in by the caller is modified in place.
    public Poi findNearestAmenity(VenueLocation location, double radius, Map<FindOptions, Object> options) {
        if (options == null) {
            options = new HashMap<>();
        }
        if (!options.containsKey(FindOptions.FIND_AMENITY)) {
            options.put(FindOptions.FIND_AMENITY, null);
        }
        return (Poi) findNearestItem(location, radius, options);
    }

    public DeviceSlug findNearestDevice(VenueLocation location, double radius, Map<FindOptions, Object> options) {
        if (options == null) {
            options = new HashMap<>();
        }
        if (!options.containsKey(FindOptions.FIND_DEVICE)) {
            options.put(FindOptions.FIND_DEVICE, null);
        }
        return (DeviceSlug) findNearestItem(location, radius, options);
    }

    public Poi findNearestOccupant(VenueLocation location, double radius, Map<FindOptions, Object> options) {
        if (options == null) {
            options = new HashMap<>();
        }
        if (!options.containsKey(FindOptions.FIND_OCCUPANT)) {
            options.put(FindOptions.FIND_OCCUPANT, null);
        }
        return (Poi) findNearestItem(location, radius, options);
    }

    public Tenant findNearestTenant(VenueLocation location, double radius, Map<FindOptions, Object> options) {
        if (options == null) {
            options = new HashMap<>();
        }
        if (!options.containsKey(FindOptions.FIND_TENANT)) {
            options.put(FindOptions.FIND_TENANT, null);
        }
        return (Tenant) findNearestItem(location, radius, options);
    }

    // Detached copy of the single stored Info, or null before the first successful update.
    Info getInfo() {
        try (Realm realm = openRealm()) {
            Info result = realm.where(Info.class).findFirst();
            if (result != null) {
                return realm.copyFromRealm(result);
            }
            return null;
        }
    }

    @Deprecated
    public List<NavigationPath> getPoiToPoiPath(Poi origin, Poi destination, boolean disabledPath) {
        Map<String, Object> options = new HashMap<>();
        options.put(NAV_OPTION_DISABLED_PATH, disabledPath);
        return getNavigationPath(origin, destination, options);
    }

    // Detached list of all stored location mappings.
    List<LocationMapping> getLocationMappings() {
        try (Realm realm = openRealm()) {
            RealmResults<LocationMapping> results = realm.where(LocationMapping.class).findAll();
            if (results != null) {
                return realm.copyFromRealm(results);
            }
            return null;
        }
    }

    // The Single's result is discarded; its work is the side effects of prepareLocationEngine.
    void startBackgroundPrepare() {
        io.reactivex.Single.fromCallable(this::prepareLocationEngine).subscribeOn(Schedulers.io()).subscribe();
    }

    // Success goes to checkFingerprintVersion, which either finishes the step or downloads new
    // data. Errors finish the step at once.
    void startFingerprintVersionFetch() {
        Log.i(LOG_TAG, "Fingerprint data version API: Trigger");
        fingerprintService.fetchOfflineVersion(venueCode)
                .subscribeOn(Schedulers.io())
                .subscribe(offlineFingerprint -> checkFingerprintVersion(offlineFingerprint),
                        e -> onFingerprintVersionError(e));
    }

    // Counts the location mapping step as done without any request.
    void skipLocationMappingFetch() {
        Log.i(LOG_TAG, "Location Mapping API: Skip");
        onInitialLoadFinished(LOCATION_MAPPING_REQUEST_KEY);
    }

    // The item is built and stored on an io thread, so the caller never blocks on Realm.
    public void reportCustomEvent(String eventAction, Map<String, String> content, String category, String label, int value) {
        Schedulers.io().scheduleDirect(() -> trackEvent(eventAction, category, label, value, content));
    }

    // Null and already registered callbacks are ignored. If initial loading already finished or
    // failed, the callback is invoked at once, while both locks are held, and still registered.
    // Locks are taken in the order callbackLock, then initCallbacks, as in onInitialLoadFinished.
    void addSingleCallback(DataUpdateCallback callback) {
        synchronized (callbackLock) {
            synchronized (initCallbacks) {
                if (callback == null || initCallbacks.indexOf(callback) != -1) {
                    return;
                }
                switch (initialStatus) {
                    case READY_NOTUPDATED:
                    case READY_UPDATED:
                        callback.onFinished();
                        break;
                    case FAILED:
                        callback.onFailed();
                        break;
                }
                initCallbacks.add(callback);
                // The snapshot is replaced, so a notification loop already iterating an older
                // snapshot is not affected.
                initCallbackSnapshot = new ArrayList<>(initCallbacks);
            }
        }
    }

    // Each call returns a Realm for the calling thread that the caller must close. Realm instances
    // are thread-confined, which is why every method here opens its own.
    private Realm openRealm() {
        return Realm.getInstance(realmConfig);
    }

    private int fetchNotifications(DataUpdateThread dataUpdateThread, Info info, int retry) {
        if (!optionalApis.contains(SDKConfig.OptionalApi.Notification)) {
            Log.i(LOG_TAG, "Notifications API: Disabled");
            return 0;
        } else {
            Log.i(LOG_TAG, String.format("Notifications API: Trigger, retry=%d", retry));
            // Returns 1 as soon as the request is issued, and the outcome arrives later through
            // onNotificationsResponse or onNotificationsError. A return of 0 means the API is disabled and no
            // callback will fire.
            apiService.fetchNotifications(venueCode, ALL_FILTER, getLatestUpdateTime(NOTIFICATION_REQUEST_KEY, info))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (response) -> onNotificationsResponse(info, dataUpdateThread, response),
                            (ex) -> onNotificationsError(retry, info, dataUpdateThread, ex)
                    );
            return 1;
        }
    }

    // pathQuery maps to the disabledPath option, and the radius to the node search radius.
    public List<NavigationPath> getLocationToPoiPath(VenueLocation fromLocation, Poi toPoi, boolean pathQuery, double nodeSearchRadiusMeter) {
        Map<String, Object> routePathParams = new HashMap<>();
        routePathParams.put(NAV_OPTION_NODE_SEARCH_RADIUS_METER, nodeSearchRadiusMeter);
        routePathParams.put(NAV_OPTION_DISABLED_PATH, pathQuery);
        return getNavigationPath(fromLocation, toPoi, routePathParams);
    }

    // dataVersion is stored with the file in saveFingerprint, so the next checkFingerprintVersion
    // can skip an unchanged version.
    void fetchFingerprint(String dataVersion) {
        Log.i(LOG_TAG, "Fingerprint data API: Trigger");
        fingerprintService.fetchOfflineData(venueCode)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (source) -> saveFingerprint(dataVersion, source),
                        (throwable) -> onFingerprintError(throwable)
                );
    }

    // A download error also counts the fingerprint step as done.
    private void onFingerprintError(Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Fingerprint data API: Error getting data");
        throwable.printStackTrace();
        onInitialLoadFinished(FINGERPRINT_DATA_REQUEST_KEY);
    }

    // Retry wrappers like this drop the returned count, since the task was already counted in
    // pendingTasks on the first attempt.
    private void retrySections(DataUpdateThread transaction, Info info, int retry) {
        fetchSections(transaction, info, retry);
    }

    // Returns 1 when enabled, though fetchCategories already counts the Office task; syncGeodata
    // never adds this return value.
    private int fetchOffices(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Office)) {
            Log.i(LOG_TAG, "Office API: Disabled");
            return 0;
        } else {
            Log.i(LOG_TAG, String.format("Office API: Trigger, retry=%d", retry));
            apiService.fetchTenants(this.venueCode, "office", HTML_FORMAT, ALL_FILTER, this.getLatestUpdateTime(OFFICE_REQUEST_KEY, info))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (tenants) -> updateOfficeTenants(dataUpdateThread, categories, tenants),
                            (ex) -> onOfficeError(retry, info, dataUpdateThread, categories, ex)
                    );
            return 1;
        }
    }

    private int fetchSpecials(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Special)) {
            Log.i(LOG_TAG, "Special API: Disabled");
            return 0;
        } else {
            Log.i(LOG_TAG, String.format("Special API: Trigger, retry=%d", retry));
            apiService.fetchTenants(this.venueCode, "special", null, ALL_FILTER, this.getLatestUpdateTime(SPECIAL_REQUEST_KEY, info))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (tenants) -> processSpecials(dataUpdateThread, categories, tenants),
                            (ex) -> onSpecialError(retry, info, dataUpdateThread, categories, ex)
                    );
            return 1;
        }
    }

    private int fetchLandmarks(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Landmark)) {
            Log.i(LOG_TAG, "Landmark API: Disabled");
            return 0;
        } else {
            Log.i(LOG_TAG, String.format("Landmark API: Trigger, retry=%d", retry));
            apiService.fetchTenants(this.venueCode, "landmark", null, ALL_FILTER, this.getLatestUpdateTime(LANDMARK_REQUEST_KEY, info))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (tenants) -> updateLandmarkTenants(dataUpdateThread, categories, tenants),
                            (ex) -> onLandmarkError(retry, info, dataUpdateThread, categories, ex)
                    );
            return 1;
        }
    }

    // fixed plus nextInt(random + 1), e.g. fixed 3 and random 2 give 3, 4 or 5 seconds.
    private int nextRetryDelay() {
        return fixedRetryWaitSeconds + this.random.nextInt(randomRetryWaitSeconds + 1);
    }

    private int fetchServices(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Service)) {
            Log.i(LOG_TAG, "Service API: Disabled");
            return 0;
        } else {
            Log.i(LOG_TAG, String.format("Service API: Trigger, retry=%d", retry));
            apiService.fetchTenants(this.venueCode, "service", TEXT_FORMAT, ALL_FILTER, this.getLatestUpdateTime(SERVICE_REQUEST_KEY, info))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (tenants) -> processServices(dataUpdateThread, categories, tenants),
                            (ex) -> onServiceError(retry, info, dataUpdateThread, categories, ex)
                    );
            return 1;
        }
    }

    /**
     * 埋点 路径查询
     *
     * @param fromLocation     起点
     * @param toPoi            终点
     */
    void reportNavigationStart(Object fromLocation, Object toPoi, MapOptions mapOptions) {
        // Runs on an io thread so building and storing the item stays off the caller.
        Schedulers.io().scheduleDirect(() -> storePath(fromLocation, toPoi, mapOptions));
    }

    // Location events are left out of the log; others print as AnalyticEvent: name -> {"key":
    // "value", ...}.
    private void logEvent(TrackingItem item) {
        if (!"location".equals(item.getEventName())) {
            StringBuilder builder = new StringBuilder();
            builder.append(ANALYTIC_EVENT_TAG).append(": ").append(item.getEventName()).append(" -> {");
            boolean hasPrevious = false;
            Iterator<TrackingContentKeyValue> iterator = item.getContent().iterator();

            while (iterator.hasNext()) {
                TrackingContentKeyValue keyValue = iterator.next();
                if (hasPrevious) {
                    builder.append(", ");
                }

                builder.append("\"").append(keyValue.getKey()).append("\": \"").append(keyValue.getValue()).append("\"");
                hasPrevious = true;
            }

            builder.append("}");
            Log.d(LOG_TAG, builder.toString());
        }
    }

    /**
     * 埋点，位置追踪
     *
     * @param location 位置信息
     */
    void reportLocation(VenueLocation location) {
        // The Level lookup and the write in trackLocation happen on an io thread.
        Schedulers.io().scheduleDirect(() -> this.trackLocation(location));
    }

    private void trackItem(TrackingItem trackingItem) {
        persistTrackingItem(trackingItem);
    }

    /**
     * 保存埋点数据
     *
     * @param trackingItem 埋点数据
     */
    private void persistTrackingItem(TrackingItem trackingItem) {
        // A duplicate is dropped without logging the event. A stored item then schedules an upload
        // check that uploads only when enough items are pending, since force is false.
        if (!this.isDuplicateEvent(trackingItem)) {
            logEvent(trackingItem);
            Realm realm = this.openRealm();

            try {
                realm.beginTransaction();
                realm.insertOrUpdate(trackingItem);
                realm.commitTransaction();
            } catch (Throwable throwable) {
                if (realm != null) {
                    try {
                        realm.close();
                    } catch (Throwable suppressed) {
                        throwable.addSuppressed(suppressed);
                    }
                }

                throw throwable;
            }

            realm.close();
            this.aggregateReport(false);
        }
    }

    // The origin and destination are described from the objects as passed, before any route is
    // computed.
    private void storePath(Object fromLocation, Object toPoi, MapOptions mapOptions) {
        TrackingItem trackingItem = createTrackingItem("pathing");
        fillTrackingContent(trackingItem, fromLocation, true);
        fillTrackingContent(trackingItem, toPoi, false);
        addDisabledPathOption(trackingItem, mapOptions);
        persistTrackingItem(trackingItem);
    }

    // Counted as a download task, finished through finishTaskCounted with isDownloadTask true.
    private int fetchDeals(DataUpdateThread dataUpdateThread, Info info, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Deal)) {
            Log.i(LOG_TAG, "Deal API: Disabled");
            return 0;
        }

        Log.i(LOG_TAG, String.format("Deal API: Trigger, retry=%d", retry));
        apiService.fetchDeals(venueCode, ALL_FILTER, getLatestUpdateTime(DEAL_REQUEST_KEY, info))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (response) -> syncDeals(dataUpdateThread, response),
                        (ex) -> onDealError(retry, info, dataUpdateThread, ex)
                );
        return 1;
    }

    // Cached as "versionName (versionCode)", e.g. "2.3 (45)". On failure it stays null and is
    // looked up again on the next call.
    private String getAppVersion() {
        if (TextUtils.isEmpty(appVersion)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = String.format("%s (%d)", info.versionName, info.versionCode);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Fail to get app package version", e);
            }
        }
        return appVersion;
    }

    private void retryLevels(DataUpdateThread transaction, Info info, int retry) {
        startLevelFetch(transaction, info, retry);
    }

    // Reads "data_version" from the response map. Missing means the step is finished without new
    // data. A stored version that compares greater than or equal as a string also finishes the
    // step; otherwise the file is downloaded. The comparison is by characters, e.g. stored "3"
    // against new "2" is >= 0, so nothing is downloaded.
    private void checkFingerprintVersion(Map versionInfo) throws Exception {
        String version = null;
        Iterator iterator = versionInfo.entrySet().iterator();
        while (true) {
            if (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((String) entry.getKey()).equals("data_version")) {
                    version = (String) entry.getValue();
                    break;
                }
            } else {
                break;
            }
        }
        if (version == null) {
            Log.e(LOG_TAG, "Fingerprint data version API: Error obtaining version from response");
            onInitialLoadFinished(FINGERPRINT_DATA_REQUEST_KEY);
        } else {
            String currVersion = null;

            Realm realm = this.openRealm();

            try {
                KeyValueTracker tracker = realm.where(KeyValueTracker.class)
                        .equalTo("key", FINGERPRINT_VERSION_REQUEST_KEY)
                        .findFirst();
                if (tracker != null) {
                    currVersion = tracker.getValue();
                }
            } catch (Throwable throwable) {
                if (realm != null) {
                    try {
                        realm.close();
                    } catch (Throwable suppressed) {
                        throwable.addSuppressed(suppressed);
                    }
                }
                throw throwable;
            }

            realm.close();
            if (currVersion != null && currVersion.compareTo(version) >= 0) {
                Log.i(LOG_TAG, "Fingerprint data version API: Current data is already up-to-date");
                onInitialLoadFinished(FINGERPRINT_DATA_REQUEST_KEY);
            } else {
                fetchFingerprint(version);
            }
        }
    }

    /**
     * 清空所有正在上传的埋点数据
     */
    private void clearUploadingItems() {
        Realm realm = openRealm();
        try {
            realm.beginTransaction();
            realm.where(TrackingItem.class).equalTo("isUploading", true)
                    .findAll()
                    .deleteAllFromRealm();
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm != null) {
                try {
                    realm.close();
                } catch (Throwable suppressed) {
                    throwable.addSuppressed(suppressed);
                }
            }
            throw throwable;
        }
        realm.close();
        lastUploadTime = SystemClock.elapsedRealtime();
        uploading = false;
    }

    // Exhausted retries fail the whole update; each retry waits nextRetryDelay seconds.
    private void onNotificationsError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e(LOG_TAG, "Notifications API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Notifications API: Reach maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i(LOG_TAG, String.format("Notifications API: Retry in %d second", delay));
            // The retry re-enters through fetchNotifications with the incremented count, on the
            // scheduler after the delay.
            Schedulers.io().scheduleDirect(() -> fetchNotifications(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    // Cached after the first call.
    private String getPackageName() {
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    private void retryInfo(DataUpdateThread dataUpdateThread, Info info, int retry) {
        this.startInfoFetch(dataUpdateThread, info, retry);
    }

    // The 4 fixed tasks are categories, category icons, POIs and POI icons, all finished later in
    // applyCategories and applyPois. Each enabled optional tenant type adds one task, because
    // applyCategories triggers those fetches. For example, Office and Hotel enabled gives 6.
    private int fetchCategories(DataUpdateThread dataUpdateThread, Info info, String code, int retry) {
        int taskCount = 4
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Office) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Landmark) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Service) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Hotel) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Special) ? 1 : 0);
        Log.i(LOG_TAG, String.format("Category API: Trigger, retry=%d", retry));
        apiService.fetchCategories(this.venueCode, ALL_FILTER, this.getLatestUpdateTime(CATEGORIES_REQUEST_KEY, info))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (categories) -> syncCategories(dataUpdateThread, info, code, categories),
                        (ex) -> onCategoriesError(retry, info, dataUpdateThread, code, ex)
                );
        return taskCount;
    }

    // Maps each POI code with a map icon URL to its file in the current POI icon directory; the
    // file may be missing if its download failed. A missing tracker row throws.
    Map<String, File> getPoiIconFiles() {
        Realm realm = this.openRealm();

        Map<String, File> iconFiles;

        try {
            KeyValueTracker tracker = realm.where(KeyValueTracker.class)
                    .equalTo("key", POI_ICONS_REQUEST_KEY)
                    .findFirst();
            String code = tracker.getValue();
            File dirFile = new File(cacheDir, code);
            iconFiles = new HashMap<>();
            Iterator<Poi> iterator = realm.where(Poi.class).findAll().iterator();
            while (iterator.hasNext()) {
                Poi poi = iterator.next();
                String url = poi.getMapIconUrl();
                code = poi.getCode();
                if (url != null) {
                    iconFiles.put(code, new File(dirFile, code));
                }
            }

        } catch (Throwable throwable) {
            if (realm != null) {
                try {
                    realm.close();
                } catch (Throwable suppressed) {
                    throwable.addSuppressed(suppressed);
                }
            }
            throw throwable;
        }

        realm.close();
        return iconFiles;
    }

    // code is the device code stored by setDevice. The result is counted as a download task by
    // applyDevices.
    private int fetchDevices(DataUpdateThread dataUpdateThread, Info info, String code, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Device)) {
            Log.i(LOG_TAG, "Device API: Disabled");
            return 0;
        } else {
            Log.i(LOG_TAG, String.format("Device API: Trigger, retry=%d", retry));
            apiService.fetchDevice(code, ALL_FILTER, this.getLatestUpdateTime(DEVICE_REQUEST_KEY, info))
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (devices) -> syncDevices(dataUpdateThread, devices),
                            (ex) -> onDeviceError(retry, info, dataUpdateThread, code, ex)
                    );
            return 1;
        }
    }

    // An empty whitelist accepts everything; otherwise at least one of the categories must have a
    // listed slug.
    private boolean matchesCategorySlugs(List<String> slugs, List<Category> categories) {
        if (slugs.isEmpty()) {
            return true;
        } else {
            Iterator<Category> iterator = categories.iterator();
            while (true) {
                Category category;
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }
                    category = iterator.next();
                } while (!slugs.contains(category.getSlug()));
                return true;
            }
        }
    }

    // The dataset code from the new Info is sent with the request, as for the category fetch.
    private int fetchPois(DataUpdateThread transaction, Info info, String code, Map<String, Category> categories, int retry) {
        Log.i(LOG_TAG, String.format("POI API: Trigger, retry=%d", retry));
        apiService.fetchPois(venueCode, ALL_FILTER, getLatestUpdateTime(POIS_REQUEST_KEY, info), code)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (pois) -> syncPois(transaction, categories, pois),
                        (ex) -> onPoiError(retry, info, transaction, code, categories, ex)
                );
        return 1;
    }

    private void onLevelError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e(LOG_TAG, "Level API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Level API: Reaches maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i(LOG_TAG, String.format("Level API: Retry in %d second", delay));
            Schedulers.io().scheduleDirect(() -> retryLevels(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    // Applying is posted to the update thread so the write joins the open transaction.
    private void processSpecials(DataUpdateThread dataUpdateThread, Map<String, Category> categories, Tenants tenants) throws Exception {
        dataUpdateThread.post((realm) -> applySpecials(tenants, categories, dataUpdateThread, realm));
    }

    /**
     * 保存指纹数据到本地
     */
    private void saveFingerprint(String dataVersion, ResponseBody response) throws Exception {
        String fileName = "fingerprint_" + Calendar.getInstance().getTimeInMillis();
        try {
            writeStreamToFile(response.byteStream(), new File(cacheDir, fileName));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Fingerprint data API: Error saving new fingerprint");
            e.printStackTrace();
            onInitialLoadFinished(FINGERPRINT_DATA_REQUEST_KEY);
            return;
        }
        Realm realm = openRealm();
        try {
            realm.beginTransaction();
            KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", FINGERPRINT_DATA_REQUEST_KEY).findFirst();
            if (keyValueTracker != null) {
                deleteFiles(new File[]{new File(cacheDir, keyValueTracker.getValue())});
            }
            KeyValueTracker tracker = new KeyValueTracker();
            tracker.setKey(FINGERPRINT_DATA_REQUEST_KEY);
            tracker.setValue(fileName);
            realm.insertOrUpdate(tracker);
            tracker = new KeyValueTracker();
            tracker.setKey(FINGERPRINT_VERSION_REQUEST_KEY);
            tracker.setValue(dataVersion);
            realm.insertOrUpdate(tracker);
            realm.commitTransaction();
        } catch (Throwable throwable) {
            if (realm != null) {
                try {
                    realm.close();
                } catch (Throwable suppressed) {
                    throwable.addSuppressed(suppressed);
                }
            }
            throw throwable;
        }
        realm.close();
        onInitialLoadFinished(FINGERPRINT_DATA_REQUEST_KEY);
    }

    // Under lock on the update thread. A null latestAt means a full data set: specials are
    // replaced and their categories relinked. A timestamp means nothing changed, and only the
    // tracker is updated. Both paths count the task, and work is skipped once the update has
    // stopped.
    private void applySpecials(Tenants tenants, Map<String, Category> categories, DataUpdateThread dataUpdateThread, Realm realm) {
        synchronized (lock) {
            if (this.status != DataStatus.UPDATING) {
                return;
            }

            if (tenants.getLatestAt() == null) {
                this.saveUpdateTracker(SPECIAL_REQUEST_KEY, -1L, realm);
                realm.where(Tenant.class)
                        .equalTo("type", "special")
                        .findAll()
                        .deleteAllFromRealm();
                List<Tenant> specialTenants = tenants.getTenants();
                this.linkCategoriesToTenants(specialTenants, categories);
                realm.insertOrUpdate(specialTenants);
            } else {
                this.saveUpdateTracker(SPECIAL_REQUEST_KEY, tenants.getLatestAt().longValue(), realm);
            }

            this.finishTask(SPECIAL_REQUEST_KEY, realm, dataUpdateThread);
        }
    }

    private void onSectionError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e(LOG_TAG, "Section API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Section API: Reaches maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i(LOG_TAG, String.format("Section API: Retry in %d second", delay));
            Schedulers.io().scheduleDirect(() -> retrySections(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    // Success and failure both end in finishIfAllDone, so one bad icon cannot stall the update.
    private void downloadPoiIcon(String code, String url, File dir, DataUpdateThread dataUpdateThread) {
        Log.i(LOG_TAG, String.format("POI icon: Download code=%s", code));
        apiService.fetchFromUrl(url)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (response) -> savePoiIcon(dir, code, dataUpdateThread, response),
                        (ex) -> onIconDownloadError(code, dataUpdateThread, ex)
                );
    }

    private void onInfoError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e(LOG_TAG, "Info API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Info API: Reach maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i(LOG_TAG, String.format("Info API: Retry in %d second", delay));
            Schedulers.io().scheduleDirect(() -> retryInfo(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    // Once the update has stopped, the download is not counted. A stream that does not decode to a
    // bitmap is counted as finished, like an error. Icons are saved as PNG named after the POI
    // code.
    private void savePoiIcon(File dir, String code, DataUpdateThread dataUpdateThread, ResponseBody response) throws Exception {
        try {
            synchronized (lock) {
                if (status != DataStatus.UPDATING) {
                    return;
                }
            }
            Bitmap bitmap = BitmapFactory.decodeStream(response.byteStream());
            if (bitmap == null) {
                throw new RuntimeException();
            } else {
                try (FileOutputStream out = new FileOutputStream(new File(dir, code))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                finishIfAllDone(true, dataUpdateThread);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("POI icon: Error downloading code=%s", code));
            e.printStackTrace();
            finishIfAllDone(false, dataUpdateThread);
        }
    }

    private void onSectionsResponse(Info info, DataUpdateThread dataUpdateThread, ResponseBody response) throws Exception {
        parseSectionsResponse(response, info, dataUpdateThread);
    }

    // Parsing happens on the io thread in parseSectionsResponse; only the write is posted.
    private int fetchSections(DataUpdateThread dataUpdateThread, Info info, int retry) {
        Log.i(LOG_TAG, String.format("Section API: Trigger, retry=%d", retry));
        apiService.fetchSections(venueCode, ALL_FILTER, getLatestUpdateTime(SECTIONS_REQUEST_KEY, info))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (response) -> onSectionsResponse(info, dataUpdateThread, response),
                        (e) -> onSectionError(retry, info, dataUpdateThread, e)
                );
        return 1;
    }

    private void processServices(DataUpdateThread dataUpdateThread, Map<String, Category> categories, Tenants tenants) throws Exception {
        dataUpdateThread.post((realm) -> applyServices(tenants, categories, dataUpdateThread, realm));
    }

    // Same full-versus-incremental rule as applySpecials, for tenants of type service.
    private void applyServices(Tenants tenants, Map<String, Category> categories, DataUpdateThread dataUpdateThread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (tenants.getLatestAt() == null) {
                saveUpdateTracker(SERVICE_REQUEST_KEY, -1L, realm);
                realm.where(Tenant.class).equalTo("type", "service").findAll().deleteAllFromRealm();
                List<Tenant> serviceTenants = tenants.getTenants();
                linkCategoriesToTenants(serviceTenants, categories);
                realm.insertOrUpdate(serviceTenants);
            } else {
                saveUpdateTracker(SERVICE_REQUEST_KEY, tenants.getLatestAt().longValue(), realm);
            }
            finishTask(SERVICE_REQUEST_KEY, realm, dataUpdateThread);
        }
    }

    // The dataset from the new Info is sent as the last request argument. The response is parsed
    // on the io thread before its writes are posted.
    private int triggerPathApi(DataUpdateThread thread, Info info, String fingerprint, int retryCount) {
        Log.i(LOG_TAG, String.format("Path API: Trigger, retry=%d", retryCount));
        apiService.fetchPaths(this.venueCode, ALL_FILTER, getLatestUpdateTime(PATH_DATA_REQUEST_KEY, info), fingerprint)
            .subscribeOn(Schedulers.io())
            .subscribe(
                response -> this.onPathResponse(info, thread, response),
                throwable -> this.onPathError(retryCount, info, thread, fingerprint, throwable)
            );
        return 1;
    }

    private void runGeoJsonTrigger(DataUpdateThread thread, Info info, int currentRetry) {
        startGeoJsonFetch(thread, info, currentRetry);
    }

    // Parsing runs on the io thread that delivered the response.
    private void onPathResponse(Info info, DataUpdateThread thread, ResponseBody responseBody) throws Exception {
        this.parsePathJson(responseBody, info, thread);
    }

    private void onPathError(int currentRetry, Info info, DataUpdateThread thread, String fingerprint, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Path API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e(LOG_TAG, "Path API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Path API: Retry in %d second", currentRetryDelay));
        Schedulers.io().scheduleDirect(
            () -> this.runPathTrigger(thread, info, fingerprint, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void onSpecialError(int currentRetry, Info info, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Special API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e(LOG_TAG, "Special API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Special API: Retry in %d second", currentRetryDelay));
        Schedulers.io().scheduleDirect(
                () -> this.runSpecialTrigger(thread, info, categoryMap, currentRetry + 1),
                currentRetryDelay, TimeUnit.SECONDS
        );
    }


    // Returns 0 when Hotel is disabled; when enabled, the task was already counted by
    // fetchCategories.
    private int triggerHotelApi(DataUpdateThread thread, Info info, Map<String, Category> categoryMap, int retryCount) {
        if (!optionalApis.contains(SDKConfig.OptionalApi.Hotel)) {
            Log.i(LOG_TAG, "Hotel API: Disabled");
            return 0;  // Not called
        }
        Log.i(LOG_TAG, String.format("Hotel API: Trigger, retry=%d", retryCount));
        apiService.fetchTenants(this.venueCode, "hotel", null, ALL_FILTER, getLatestUpdateTime(HOTEL_REQUEST_KEY, info))
            .subscribeOn(Schedulers.io())
            .subscribe(
                response -> this.syncHotels(thread, categoryMap, response),
                throwable -> this.onHotelError(retryCount, info, thread, categoryMap, throwable)
            );
        return 1;
    }

    // A failed download still counts toward expectedPoiIconDownloads.
    private void onIconDownloadError(String code, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, String.format("POI icon: Error downloading code=%s", code));
        throwable.printStackTrace();
        finishIfAllDone(false, thread);
    }

    private void onGeoJsonError(int currentRetry, Info info, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "GeoJson API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e(LOG_TAG, "GeoJSON API: Reaches maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("GeoJSON API: Retry in %d second", currentRetryDelay));
        Schedulers.io().scheduleDirect(
            () -> this.runGeoJsonTrigger(thread, info, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    // Drops the returned count, like the other retry wrappers.
    private void runPathTrigger(DataUpdateThread thread, Info info, String fingerprint, int currentRetry) {
        triggerPathApi(thread, info, fingerprint, currentRetry);
    }

    // Counted as a download task, so an exhausted device list retry does not block completion.
    private void finishDeviceList(DataUpdateThread thread, Realm realm) {
        finishTaskCounted(DEVICE_LIST_REQUEST_KEY, realm, thread, true);
    }

    // Posted to the update thread so the writes join the open transaction.
    private void updateOfficeTenants(DataUpdateThread thread, Map<String, Category> categoryMap, Tenants tenants) throws Exception {
        thread.post(realm -> saveOfficeTenants(tenants, categoryMap, thread, realm));
    }

    private void onServiceError(int currentRetry, Info info, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Service API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e(LOG_TAG, "Service API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Service API: Retry in %d second", currentRetryDelay));
        Schedulers.io().scheduleDirect(
            () -> this.runServiceTrigger(thread, info, categoryMap, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runSpecialTrigger(DataUpdateThread thread, Info info, Map<String, Category> categoryMap, int currentRetry) {
        fetchSpecials(thread, info, categoryMap, currentRetry);
    }

    // A full office response also replaces every Building row, then inserts the buildings and the
    // POI buildings from the response.
    private void saveOfficeTenants(Tenants tenants, Map<String, Category> categoryMap, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            // No "latest at" in the response means the data set is sent in full
            if (tenants.getLatestAt() == null) {
                saveUpdateTracker(OFFICE_REQUEST_KEY, -1L, realm);
                realm.where(Tenant.class).equalTo("type", "office").findAll().deleteAllFromRealm();
                realm.delete(Building.class);
                List<Tenant> tenantList = tenants.getTenants();
                linkCategoriesToTenants(tenantList, categoryMap);
                realm.insertOrUpdate(tenantList);
                realm.insertOrUpdate(tenants.getBuildings());
                realm.insertOrUpdate(tenants.getPoiBuildings());
            } else {
                saveUpdateTracker(OFFICE_REQUEST_KEY, tenants.getLatestAt().longValue(), realm);
            }
            finishTask(OFFICE_REQUEST_KEY, realm, thread);
        }
    }

    // level_code and level_slug both get the Level's code. Both are added only when a Level
    // matches the location's zone and level number.
    private void trackLocation(VenueLocation location) {
        TrackingItem item = createTrackingItem("location");
        TrackingContentKeyValue.addToList(item.getContent(), "lat", String.valueOf(location.latitude));
        TrackingContentKeyValue.addToList(item.getContent(), "lng", String.valueOf(location.longitude));
        TrackingContentKeyValue.addToList(item.getContent(), "latlng",
                String.format(Locale.US, "%.8f|%.8f", location.latitude, location.longitude));
        if (!TextUtils.isEmpty(location.zone)) {
            TrackingContentKeyValue.addToList(item.getContent(), "zone_code", location.zone);
            TrackingContentKeyValue.addToList(item.getContent(), "level", String.valueOf(location.level));
            Realm realm = openRealm();
            try {
                Level level = realm.where(Level.class).equalTo("zoneCode", location.zone)
                        .equalTo("level", Integer.valueOf(location.level)).findFirst();
                if (level != null) {
                    String code = level.getCode();
                    TrackingContentKeyValue.addToList(item.getContent(), "level_code", code);
                    TrackingContentKeyValue.addToList(item.getContent(), "level_slug", code);
                }
            } finally {
                realm.close();
            }
        }
        persistTrackingItem(item);
    }

    private void onNotificationsResponse(Info info, DataUpdateThread thread, ResponseBody responseBody) throws Exception {
        parseNotifications(responseBody, info, thread);
    }


    private void onDeviceError(int currentRetry, Info info, DataUpdateThread thread, String key, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Device API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e(LOG_TAG, "Device API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Device API: Retry in %d second", currentRetryDelay));
        Schedulers.io().scheduleDirect(
            () -> this.runDeviceTrigger(thread, info, key, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runServiceTrigger(DataUpdateThread thread, Info info, Map<String, Category> categoryMap, int currentRetry) {
        fetchServices(thread, info, categoryMap, currentRetry);
    }

    // Writes the final batch of routes, smaller than 1000, from parseRoutes.
    private void saveRemainingRoutes(List<NodeToNodeRoute> routes, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            realm.insertOrUpdate(routes);
        }
    }

    private void runDeviceTrigger(DataUpdateThread thread, Info info, String key, int currentRetry) {
        fetchDevices(thread, info, key, currentRetry);
    }

    private void updateLandmarkTenants(DataUpdateThread thread, Map<String, Category> categoryMap, Tenants tenants) throws Exception {
        thread.post(realm -> saveLandmarkTenants(tenants, categoryMap, thread, realm));
    }

    private void saveLandmarkTenants(Tenants tenants, Map<String, Category> categoryMap, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            // No "latest at" in the response means the data set is sent in full
            if (tenants.getLatestAt() == null) {
                saveUpdateTracker(LANDMARK_REQUEST_KEY, -1L, realm);
                realm.where(Tenant.class).equalTo("type", "landmark").findAll().deleteAllFromRealm();
                List<Tenant> tenantList = tenants.getTenants();
                linkCategoriesToTenants(tenantList, categoryMap);
                realm.insertOrUpdate(tenantList);
            } else {
                saveUpdateTracker(LANDMARK_REQUEST_KEY, tenants.getLatestAt().longValue(), realm);
            }
            finishTask(LANDMARK_REQUEST_KEY, realm, thread);
        }
    }

    private void onOfficeError(int currentRetry, Info info, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Office API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e(LOG_TAG, "Office API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Office API: Retry in %d second", currentRetryDelay));
        Schedulers.io().scheduleDirect(
            () -> this.runOfficeTrigger(thread, info, categoryMap, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runOfficeTrigger(DataUpdateThread thread, Info info, Map<String, Category> categoryMap, int currentRetry) {
        fetchOffices(thread, info, categoryMap, currentRetry);
    }

    // The route table is cleared by a post queued before any batch, so on the update thread the
    // delete runs before the inserts. Each entry maps a "from|to" key to a list of [lng,lat]
    // points, flattened into one list. Batching by 1000 bounds how many parsed routes are held at
    // once.
    private void parseRoutes(JsonReader reader, DataUpdateThread thread) throws Exception {
        thread.post(realm -> clearNodeRoutes(realm));  // Reset all route
        reader.beginObject();
        List<NodeToNodeRoute> routes = new LinkedList<>();
        while (reader.hasNext()) {
            NodeToNodeRoute route = new NodeToNodeRoute();
            route.setNodeToNode(reader.nextName());
            reader.beginObject();
            while (reader.hasNext()) {
                String subName = reader.nextName();
                if (subName.equals("routes")) {
                    route.setLnglats(new RealmList<>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginArray();
                        route.getLnglats().add(reader.nextDouble());  // Longitude order
                        route.getLnglats().add(reader.nextDouble());  // Latitude order
                        reader.endArray();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            routes.add(route);

            // Save the routes in batches of 1000
            if (routes.size() == 1000) {
                List<NodeToNodeRoute> finalRoutes = routes;
                thread.post(realm -> saveRoutes(finalRoutes, realm));
                routes = new LinkedList<>();
            }
        }
        reader.endObject();

        if (routes.size() != 0) {
            List<NodeToNodeRoute> remainingRoutes = routes;
            thread.post(realm -> saveRemainingRoutes(remainingRoutes, realm));
        }
    }

    // Extras are added after the fixed fields and can repeat their keys.
    private void trackEvent(String eventName, String category, String label, int value, Map<String, String> extras) {
        // A value of -1 means "no value", and no value is stored then; null category or label are not stored.
        TrackingItem item = createTrackingItem(eventName);
        if (category != null) TrackingContentKeyValue.addToList(item.getContent(), "category", category);
        if (label != null) TrackingContentKeyValue.addToList(item.getContent(), "label", label);
        if (value != -1) TrackingContentKeyValue.addToList(item.getContent(), "value", String.valueOf(value));
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                TrackingContentKeyValue.addToList(item.getContent(), entry.getKey(), entry.getValue());
            }
        }
        persistTrackingItem(item);
    }

    private void onLandmarkError(int currentRetry, Info info, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Landmark API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e(LOG_TAG, "Landmark API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Landmark API: Retry in %d second", currentRetryDelay));
        Schedulers.io().scheduleDirect(
            () -> this.runLandmarkTrigger(thread, info, categoryMap, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    // An event is a duplicate when the latest stored event of the same name
    // is at most 5 seconds older and has the same content
    private boolean isDuplicateEvent(TrackingItem item) {
        Realm realm = openRealm();
        TrackingItem lastItem;
        try {
            TrackingItem latest = realm.where(TrackingItem.class)
                    .equalTo("eventName", item.getEventName()).sort("createdAtEpochMs", Sort.DESCENDING)
                    .findFirst();
            if (latest != null) {
                lastItem = realm.copyFromRealm(latest);
            } else {
                lastItem = null;
            }
        } finally {
            realm.close();
        }
        if (lastItem == null) {
            return false;
        }
        if (item.getCreatedAtEpochMs() - lastItem.getCreatedAtEpochMs() <= 5000L && item.contentEquals(lastItem)) {
            Log.e(LOG_TAG, String.format("%s. Event %s is duplicated", ANALYTIC_EVENT_TAG, item.getEventName()));
            return true;
        }
        return false;
    }

    private void runLandmarkTrigger(DataUpdateThread thread, Info info, Map<String, Category> categoryMap, int currentRetry) {
        fetchLandmarks(thread, info, categoryMap, currentRetry);
    }

    // Reads nodes, conveyors and routes in one pass, posting each part's write as soon as it is
    // parsed, and stops at the first latest_at. Parts before a latest_at are already posted and
    // replace their tables. A parse error fails the update; otherwise the tracker write is posted
    // after all the parts.
    private void parsePathJson(ResponseBody responseBody, Info info, DataUpdateThread thread) {
        long last = -1;
        // Create a JsonReader from the ResponseBody's input stream
        JsonReader reader = new JsonReader(new InputStreamReader(responseBody.byteStream()));
        Exception exception = null;

        try {
            // Start reading the JSON object
            reader.beginObject();

            // Loop until latest_at is discovered
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "latest_at":
                        last = reader.nextLong();
                        break;
                    case "nodeGrid":
                        parseNodes(reader, thread);
                        break;
                    case "nodeConveys":
                        parseConveyors(reader, thread);
                        break;
                    case "data":
                        parseRoutes(reader, thread);
                        break;
                    default:
                        // Skip other fields
                        reader.skipValue();
                        break;
                }
                if (last != -1) break;
            }
        } catch (Exception e) {
            exception = e;
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {}
        }

        if (exception != null) {
            Log.e(LOG_TAG, "Path API: Error processing data");
            exception.printStackTrace();
            failUpdateOnThread(info, thread);
        } else {
            if (last != -1) {
                Log.i(LOG_TAG, "Path API: Old data is still valid");
            }
            long finalLast = last;
            thread.post(realm -> updatePathData(finalLast, thread, realm));
        }
    }

    // Runs on Schedulers.single through aggregateReport, so calls do not overlap. The uploading
    // flag also spans the asynchronous response until it is handled.
    private void uploadTrackingItems(boolean force) {
        // The function is not reentrant
        if (this.uploading) {
            return;
        }

        if (this.lastUploadTime != -1) {
            long dt = SystemClock.elapsedRealtime() - this.lastUploadTime;
            // METRIC_UPLOAD_BATCH_INTERVAL_SEC is in seconds and elapsedRealtime is in ms. For example, METRIC_UPLOAD_BATCH_INTERVAL_SEC 30
            // blocks uploads for 30000 ms after the last one.
            if (dt < this.METRIC_UPLOAD_BATCH_INTERVAL_SEC * 1000L) {
                return;
            }
        }

        this.uploading = true;
        // uploadAttempts only ever increases here, so resetUploadingFlags runs only on the first
        // call.
        if (this.uploadAttempts == 0) {
            resetUploadingFlags();
        }
        // Incremented on every attempt that passes the checks above.
        this.uploadAttempts += 1;

        cleanupExpiredTrackingItems();

        List<TrackingItem> data;
        boolean shouldUpload;
        Realm realm = openRealm();
        try {
            realm.beginTransaction();

            // Selects at most METRIC_UPLOAD_BATCH_SIZE items that are not already being uploaded.
            RealmResults<TrackingItem> selections = realm.where(TrackingItem.class)
                .equalTo("isUploading", false)
                .limit(this.METRIC_UPLOAD_BATCH_SIZE)
                .findAll();
            data = realm.copyFromRealm(selections);
            // Nothing is sent when no unflagged item exists. Otherwise it needs a full threshold
            // or a forced call: with batch size 20 and threshold 10, 12 pending items upload, but
            // 5 wait for a forced call.
            if (data.size() == 0) {
                shouldUpload = false;
            } else if (data.size() >= this.METRIC_PENDING_UPLOAD_THRESHOLD || force) {
                shouldUpload = true;
            } else {
                shouldUpload = false;
            }
            // Items are flagged in the same transaction that selected them, so a later selection
            // cannot pick them again while this upload is in flight.
            if (shouldUpload) {
                for (TrackingItem item : selections) {
                    item.setIsUploading(true);
                }
            }

            realm.commitTransaction();
        } finally {
            realm.close();
        }
        if (!shouldUpload) {
            this.uploading = false;
            return;
        }

        // Device and app details go once per batch, alongside the items, which carry their own
        // copies.
        Analytics analytics = new Analytics();
        analytics.os = "android";
        analytics.osVersion = Build.VERSION.RELEASE;
        analytics.manufacturer = Build.MANUFACTURER;
        analytics.model = Build.MODEL;
        analytics.packageName = this.getPackageName();
        analytics.packageVersion = this.getAppVersion();
        analytics.appId = this.getUniqueID();
        analytics.signageId = this.signageId;
        analytics.refUserId = this.refUserId;
        analytics.data = data;
        Log.d(LOG_TAG, String.format("%s: Upload %d events", ANALYTIC_EVENT_TAG, data.size()));
        // The result decides what happens to the flagged items: success deletes them, while a
        // non-success result or an error unflags them and counts a retry.
        this.apiService.uploadAnalytics(this.apiKey, analytics)
            .subscribe(
                this::handleUploadResponse,
                this::handleUploadFailure
            );
    }

    // Writes a full batch of 1000 routes; dropped once the update has stopped.
    private void saveRoutes(List<NodeToNodeRoute> routes, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            realm.insertOrUpdate(routes);
        }
    }

    // Each key is a node id. Its "anchor" is read as latitude then longitude, the reverse of the
    // route arrays. All nodes are posted as one write that replaces the table.
    private void parseNodes(JsonReader reader, DataUpdateThread thread) throws Exception {
        reader.beginObject();
        List<NodeInPath> nodes = new LinkedList<>();
        while (reader.hasNext()) {
            NodeInPath node = new NodeInPath();
            node.setId(reader.nextName());
            reader.beginObject();
            while (reader.hasNext()) {
                String subName = reader.nextName();
                switch (subName) {
                    case "anchor":
                        reader.beginArray();
                        node.setLatitude(reader.nextDouble());
                        node.setLongitude(reader.nextDouble());
                        reader.endArray();
                        break;
                    case "part":
                        node.setPart(reader.nextInt());
                        break;
                    case "section_id":
                        node.setSection(reader.nextString());
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            nodes.add(node);
        }
        reader.endObject();

        thread.post(realm -> saveNodePaths(nodes, realm));
    }

    // Parses the whole response on the io thread and stops at the first latest_at. "wsen" must
    // hold exactly four numbers. The rings of a bounding polygon are flattened into one list of
    // alternating coordinates, so ring boundaries are not kept.
    private void parseSectionsResponse(ResponseBody response, Info info, DataUpdateThread thread) {
        JsonReader reader = new JsonReader(new InputStreamReader(response.byteStream()));
        Exception ex = null;
        long latestUpdatedAt = -1;
        List<Section> sections = new LinkedList<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "latest_at":
                        latestUpdatedAt = reader.nextLong();
                        break;
                    case "data":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Section section = new Section();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "code":
                                        section.setCode(reader.nextString());
                                        break;
                                    case "zone_code":
                                        section.setZoneCode(reader.nextString());
                                        break;
                                    case "wsen":
                                        RealmList<Double> wsen = new RealmList<>();
                                        reader.beginArray();
                                        wsen.add(reader.nextDouble());
                                        wsen.add(reader.nextDouble());
                                        wsen.add(reader.nextDouble());
                                        wsen.add(reader.nextDouble());
                                        reader.endArray();
                                        section.setWsen(wsen);
                                        break;
                                    case "category":
                                        section.setCategory(reader.nextString());
                                        break;
                                    case "name":
                                        section.setName(this.parseTranslatable(reader));
                                        break;
                                    case "bounding":
                                        Bounding bounding = new Bounding();
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            switch (reader.nextName()) {
                                                case "type":
                                                    bounding.setType(reader.nextString());
                                                    break;
                                                case "coordinates":
                                                    RealmList<Double> coordinates = new RealmList<>();
                                                    reader.beginArray();
                                                    while (reader.hasNext()) {
                                                        reader.beginArray();
                                                        while (reader.hasNext()) {
                                                            reader.beginArray();
                                                            coordinates.add(reader.nextDouble());
                                                            coordinates.add(reader.nextDouble());
                                                            reader.endArray();
                                                        }
                                                        reader.endArray();

                                                    }
                                                    bounding.setCoordinates(coordinates);
                                                    reader.endArray();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                                    break;
                                            }
                                        }
                                        reader.endObject();
                                        section.setBounding(bounding);
                                        break;
                                    default:
                                        reader.skipValue();
                                        break;
                                }
                            }
                            reader.endObject();
                            sections.add(section);
                        }
                        reader.endArray();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }

                if (latestUpdatedAt != -1) {
                    break;
                }
            }
        } catch (Exception e) {
            ex = e;
        }

        try {
            reader.close();

        } catch (Exception ignored) {}
        if (ex != null) {
            Log.e(LOG_TAG, "Section API: Error processing data");
            ex.printStackTrace();
            failUpdateOnThread(info, thread);
        } else {
            if (latestUpdatedAt != -1) {
                Log.i(LOG_TAG, "Section API: Old data is still valid");
            }
            final long finalLatestUpdatedAt = latestUpdatedAt;
            thread.post((normalRealm -> saveSections(finalLatestUpdatedAt, sections, thread, normalRealm)));
        }
    }

    // Replaces the node table completely; dropped once the update has stopped.
    private void saveNodePaths(List<NodeInPath> nodePaths, Realm normalRealm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
            } else {
                normalRealm.delete(NodeInPath.class);
                normalRealm.insertOrUpdate(nodePaths);
            }
        }
    }

    // A latestAt of -1 replaces every Section; otherwise only the tracker is refreshed. Either way
    // the task is counted.
    private void saveSections(long latestUpdatedAt, List<Section> sections, DataUpdateThread thread, Realm normalRealm) {
        synchronized (lock) {
            saveUpdateTracker(SECTIONS_REQUEST_KEY, latestUpdatedAt, normalRealm);
            if (latestUpdatedAt == -1) {
                normalRealm.delete(Section.class);
                normalRealm.insertOrUpdate(sections);
            }
            finishTask(SECTIONS_REQUEST_KEY, normalRealm, thread);
        }
    }

    private void finishIfAllDone(boolean isSuccessful, DataUpdateThread thread) {
        // The counter reaches expectedPoiIconDownloads once, so the icon step is posted a single
        // time. Calls after that do not post it again.
        int finishCount = poiIconDownloadCounter.incrementAndGet();
        if (finishCount == expectedPoiIconDownloads) {
            thread.post(normalRealm -> onPoiIconsSynced(thread, normalRealm));
        }
    }

    // Any result other than "success" is treated as a failure: items are unflagged and their retry
    // counts go up.
    private void handleUploadResponse(SyncResponse res) throws Exception {
        if (!"success".equals(res.getResult())) {
            Log.e(LOG_TAG, String.format("%s: Error uploading. Server not return success status", ANALYTIC_EVENT_TAG));
            this.resetUploadingItems();
        } else {
            Log.d(LOG_TAG, String.format("%s: Upload succeeded", ANALYTIC_EVENT_TAG));
            this.clearUploadingItems();
        }
    }

    private void onPoiIconsSynced(DataUpdateThread thread, Realm normalRealm) {
        synchronized (lock) {
            finishTask(POI_ICONS_REQUEST_KEY, normalRealm, thread);
        }
    }

    // With all package arguments null, buildTrackingItem fills package name and version from this
    // app.
    private TrackingItem createTrackingItem(String action) {
        return this.buildTrackingItem(action, null, null, null);
    }

    private void handleUploadFailure(Throwable e) throws Exception {
        Log.e(LOG_TAG, String.format("%s: Fail to upload", ANALYTIC_EVENT_TAG), e);
        this.resetUploadingItems();
    }

    // Adds keys prefixed "origin." or "destination." plus a summary under "org" or "dest". A null
    // origin becomes "current-location", and a null destination adds only an empty "dest". For a
    // tenant, the keys are object_type, object_id, object_slug and object_name_en, and the summary
    // is its code.
    private void fillTrackingContent(TrackingItem item, Object objInPath, boolean isStart) {
        String summaryValue = "";
        Map<String, String> objectFields = new HashMap<String, String>();
        if (objInPath == null && isStart) {
            summaryValue = "current-location";
            objectFields.put("object_type", "current-location");
        } else if (objInPath instanceof Poi) {
            Poi poi = (Poi) objInPath;
            objectFields.put("object_type", "poi");
            objectFields.put("object_slug", poi.getCode());
            objectFields.put("object_name_en", LocaleHelper.getNameByLanguage(poi.getName(), "en"));
            summaryValue = poi.getCode();
        } else if (objInPath instanceof Tenant) {
            Tenant tenant = (Tenant) objInPath;
            objectFields.put("object_type", "tenant");
            objectFields.put("object_id", tenant.getId());
            objectFields.put("object_slug", tenant.getSlug());
            objectFields.put("object_name_en", LocaleHelper.getNameByLanguage(tenant.getName(), "en"));
            summaryValue = tenant.getCode();
        } else if (objInPath instanceof NodeInPath) {
            NodeInPath node = (NodeInPath) objInPath;
            objectFields.put("object_type", "node");
            objectFields.put("object_num", node.getId());
            summaryValue = node.getId();
        }

        String prefix = isStart ? "origin." : "destination.";
        for (Map.Entry<String, String> entry : objectFields.entrySet()) {
            TrackingContentKeyValue.addToList(item.getContent(), prefix + entry.getKey(), entry.getValue());
        }
        String summaryKey = isStart ? "org" : "dest";
        TrackingContentKeyValue.addToList(item.getContent(), summaryKey, summaryValue);
    }

    // Nothing is added when no options were given.
    private void addDisabledPathOption(
        TrackingItem item,
        MapOptions mapOptions
    ) {
        if (mapOptions == null) return;
        TrackingContentKeyValue.addToList(
            item.getContent(),
            "options.disabled_path",
            String.valueOf(mapOptions.disabledPath)
        );
    }

    // Unflags every in-flight item and adds one retry each; cleanupExpiredTrackingItems later
    // removes items that reach METRIC_MAX_RETRY.
    private void resetUploadingItems() {
        RealmResults<TrackingItem> trackings;
        try (Realm realm = this.openRealm()) {
            realm.beginTransaction();
            trackings = realm
                .where(TrackingItem.class)
                .equalTo("isUploading", true)
                .findAll();

            for (TrackingItem tracking : trackings) {
                tracking.setIsUploading(false);
                tracking.setUploadRetryCount(tracking.getUploadRetryCount() + 1);
            }
            realm.commitTransaction();
        }
        this.lastUploadTime = SystemClock.elapsedRealtime();
        // Clearing uploading and stamping lastUploadTime with the elapsed-realtime clock happen
        // after every failed upload.
        this.uploading = false;
    }

    // The start is resolved first. Its node's location is then passed when resolving the
    // destination, so a tenant with several nodes picks the one nearest the start. Any resolution
    // or routing exception is logged and gives null; only null arguments throw.
    List<NavigationPath> buildNavigationPaths(
        Object srcObj, Object dstObj, final MapOptions mapOptions
    ) {
        if (srcObj == null) {
            throw new IllegalArgumentException("origin must not be null");
        }
        if (dstObj == null) {
            throw new IllegalArgumentException("destination must not be null");
        }
        try {
            PathNodeEntry startEntry = resolveEndpoint(srcObj, true, null, mapOptions.useParent, mapOptions.nodeSearchRadiusMeter, null);
            NodeInPath startPath = startEntry.node;
            // The start node's section "zone|level" supplies the level and zone of that location.
            String[] sectionParts = startPath.getSection().split("\\|");
            String startZone = sectionParts[0];
            int startLevel = Integer.parseInt(sectionParts[1]);
            VenueLocation startLocation = new VenueLocation(startPath.getLatitude(), startPath.getLongitude(), startLevel, startZone);
            PathNodeEntry endEntry = resolveEndpoint(dstObj, false, startPath, mapOptions.useParent, mapOptions.nodeSearchRadiusMeter, startLocation);
            return getNodeToNodePath(startPath, endEntry.node, mapOptions.disabledPath);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getNavigationPath: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    // A string key is tried as a POI code, then a tenant slug, then a node id, and the first hit
    // is returned as a detached copy. Other object types, and unmatched strings, give null.
    Object findRealmObject(Object srcObj) {
        Object srcRlm = null;
        if (srcObj instanceof Poi || srcObj instanceof Tenant || srcObj instanceof VenueLocation || srcObj instanceof NodeInPath) {
            srcRlm = srcObj;
        } else if (srcObj instanceof String) {
            String key = (String) srcObj;
            Poi poi = null;
            Tenant tenant = null;
            NodeInPath node = null;
            try (Realm realm = openRealm()) {
                poi = realm.where(Poi.class).equalTo("code", key).findFirst();
                if (poi != null) {
                    srcRlm = realm.copyFromRealm(poi);
                } else {
                    tenant = realm.where(Tenant.class).equalTo("slug", key).findFirst();
                    if (tenant != null) {
                        srcRlm = realm.copyFromRealm(tenant);
                    } else {
                        node = realm.where(NodeInPath.class).equalTo("id", key).findFirst();
                        if (node != null) {
                            srcRlm = realm.copyFromRealm(node);
                        }
                    }
                }
            }
        }
        return srcRlm;
    }

    // Turns the endpoint into a node plus the object it came from. A POI uses its node, or its
    // parent's when useParent is set and its zone differs from the start's. A tenant uses its
    // first node as origin, or its nodes nearest srcLoc as destination. A location uses the
    // nearest node in its section within the radius, and a node is used as is.
    PathNodeEntry resolveEndpoint(Object srcObj, boolean isStart, NodeInPath srcPath, boolean useParent, double nodeSearchRadiusMeter, VenueLocation srcLoc) throws Exception {
        Object srcRlm = this.findRealmObject(srcObj);
        String endpointLabel = this.describeEndpoint(srcRlm, isStart);
        NodeInPath srcNode = null;
        if (srcRlm == null) {
            throw new Exception("Unknown " + (isStart ? "origin" : "destination"));
        }
        try (Realm realm = openRealm()) {
            if (srcRlm instanceof Poi) {
                Poi srcPoi = (Poi) srcRlm;
                boolean parentUsed = false;
                // Route to the parent POI when the POI lies outside the zone of the start node
                if (useParent && srcPoi.getParentId() != null) {
                    String startZoneCode = "";
                    if (srcPath != null && srcPath.getSection() != null) {
                        String[] startSectionParts = srcPath.getSection().split("\\|");
                        if (startSectionParts.length > 0) {
                            startZoneCode = startSectionParts[0];
                        }
                    }
                    String endZoneCode = srcPoi.getZoneCode();
                    if (!startZoneCode.equals(endZoneCode)) {
                        Poi parentPoi = realm.where(Poi.class).equalTo("code", srcPoi.getParentId()).findFirst();
                        if (parentPoi != null) {
                            parentUsed = true;
                            srcPoi = parentPoi;
                        }
                    }
                }
                String srcNodeId = srcPoi.getNode();
                if (srcNodeId == null) {
                    throw new Exception(endpointLabel + " is not associated with any node");
                }
                srcNode = realm.where(NodeInPath.class).equalTo("id", srcNodeId).findFirst();
                if (srcNode == null) {
                    throw new Exception(endpointLabel + " is not associated with any node");
                }
                // When the parent was used, the returned data is a detached copy of the parent POI
                // instead of the POI passed in.
                return new PathNodeEntry(realm.copyFromRealm(srcNode), parentUsed ? realm.copyFromRealm(srcPoi) : srcPoi);
            } else if (srcRlm instanceof Tenant) {
                Tenant srcTenant = (Tenant) srcRlm;
                // srcLoc is null when resolving the origin. The first entry of the node list is
                // preferred, and the single node field is the fallback.
                if (srcLoc == null) {
                    String srcNodeId = null;
                    List<String> srcNodeList = srcTenant.getNodeList();
                    if (srcNodeList != null && srcNodeList.size() > 0) {
                        srcNodeId = srcNodeList.get(0);
                    }
                    if (srcNodeId == null && srcTenant.getNode() != null) {
                        srcNodeId = srcTenant.getNode();
                    }
                    if (srcNodeId == null) {
                        throw new Exception(endpointLabel + " is not associated with any node");
                    }
                    srcNode = realm.where(NodeInPath.class).equalTo("id", srcNodeId).findFirst();
                } else {
                    // find node nearest to the start position
                    double minDistance = 0;
                    List<String> srcNodeList = new ArrayList<>();
                    if (srcTenant.getNodeList() != null) {
                        srcNodeList.addAll(srcTenant.getNodeList());
                    }
                    if (srcTenant.getNode() != null) {
                        srcNodeList.add(srcTenant.getNode());
                    }
                    for (String srcNodeId : srcNodeList) {
                        NodeInPath nodeInPath = realm.where(NodeInPath.class).equalTo("id", srcNodeId).findFirst();
                        if (nodeInPath == null || nodeInPath.getSection() == null) {
                        } else {
                            String[] sectionParts = nodeInPath.getSection().split("\\|");
                            if (sectionParts.length >= 2) {
                                int actualLevel = 0;
                                try {
                                    actualLevel = Integer.parseInt(sectionParts[1]);
                                } catch (Exception e) {
                                    continue;
                                }
                                double dist = GeometryUtil.distance(srcLoc.longitude, srcLoc.latitude, srcLoc.level, nodeInPath.getLongitude(), nodeInPath.getLatitude(), actualLevel);
                                // The srcNode null check seeds the minimum with the first usable
                                // candidate, since minDistance starts at 0.
                                if (srcNode == null || dist < minDistance) {
                                    minDistance = dist;
                                    srcNode = nodeInPath;
                                }
                            }
                        }
                    }
                }
                if (srcNode == null) {
                    throw new Exception(endpointLabel + " is not associated with any node");
                }
                return new PathNodeEntry(realm.copyFromRealm(srcNode), srcTenant);
            } else if (srcRlm instanceof VenueLocation) {
                VenueLocation srcL = (VenueLocation) srcRlm;
                Point srcPoint = srcL.getTurfPoint();
                int actualLevel = GeometryUtil.getActualLevel(srcL.level);
                double minDistance = -1;
                NodeInPath nearestNode = null;
                // Only nodes of the location's zone and level are considered.
                // Nodes farther than nodeSearchRadiusMeter are ignored, so nearestNode stays null
                // when none is in range.
                for (NodeInPath candidateNode : realm.where(NodeInPath.class).equalTo("section", srcL.zone + "|" + actualLevel).findAll()) {
                    Point nodePoint = Point.fromLngLat(candidateNode.getLongitude(), candidateNode.getLatitude());
                    double distance = TurfMeasurement.distance(srcPoint, nodePoint, "meters");
                    if (distance > nodeSearchRadiusMeter) continue;
                    if (!(nearestNode == null || distance < minDistance)) continue;
                    minDistance = distance;
                    nearestNode = candidateNode;
                }
                return new PathNodeEntry(realm.copyFromRealm(nearestNode), srcRlm);
            } else if (srcRlm instanceof NodeInPath) {
                NodeInPath srcN = (NodeInPath) srcRlm;
                // A NodeInPath is passed through as given, without a copy or database check.
                return new PathNodeEntry(srcN, srcRlm);
            }
        }
        return null;
    }

    // Builds the label used in error messages, e.g. "destination tenant".
    private String describeEndpoint(Object srcRlm, boolean isStart) {
        String endpointLabel = isStart ? "origin" : "destination";
        if (srcRlm instanceof Poi) {
            endpointLabel += " POI";
        } else if (srcRlm instanceof Tenant) {
            endpointLabel += " tenant";
        } else if (srcRlm instanceof NodeInPath) {
            endpointLabel += " node";
        } else if (srcRlm instanceof VenueLocation) {
            endpointLabel += " location";
        }
        return endpointLabel;
    }

    // Runs on the short-lived thread from setDevice. It closes that thread's Realm and quits the
    // thread itself, so the callback is invoked on that thread after the write has committed.
    private static void storeDeviceKey(String deviceKey, DataUpdateThread thread, SingleDataUpdateCallback callback, Realm normalRealm) {
        KeyValueTracker tracker = new KeyValueTracker();
        tracker.setKey(DEVICE_REQUEST_KEY);
        tracker.setValue(deviceKey);
        normalRealm.beginTransaction();
        normalRealm.insertOrUpdate(tracker);
        normalRealm.commitTransaction();
        normalRealm.close();
        thread.quitSafely();
        callback.onFinished();
    }

    // A disabled flag accepts any level.
    private boolean matchesLevel(boolean hasLevel, VenueLocation position, int actualLevel) {
        if (!hasLevel) return true;
        return position.level == actualLevel;
    }

    // A disabled flag accepts any zone.
    private boolean matchesZone(boolean hasZone, VenueLocation position, String zoneCode) {
        if (!hasZone) return true;
        return position.zone.equals(zoneCode);
    }

    // An empty blacklist excludes nothing.
    private boolean matchesAnyCategory(List<String> slugs, List<Category> categories) {
        if (slugs.isEmpty()) return false;
        for (Category category : categories) {
            if (slugs.contains(category.getSlug())) {
                return true;
            }
        }
        return false;
    }

    // A new thread for every update; the first posted step opens the transaction.
    private void startUpdate(Info oldInfo) {
        DataUpdateThread thread = new DataUpdateThread();
        thread.start();
        thread.post((normalRealm -> this.beginUpdateTransaction(thread, oldInfo, normalRealm)));
    }

    // The transaction opened here stays open on this thread's Realm across every posted step,
    // until finishTaskCounted commits it or failUpdate cancels it. All writes of one update
    // therefore land together or not at all. The Info fetch starts only after the transaction is
    // open.
    private void beginUpdateTransaction(DataUpdateThread thread, Info oldInfo, Realm normalRealm) {
        boolean transactionBegan = false;
        try {
            normalRealm.beginTransaction();
            transactionBegan = true;
        } catch (Exception ex) {
            transactionBegan = false;
        }
        if (!transactionBegan) {
            this.failUpdateOnThread(oldInfo, thread);
            return;
        }
        this.startInfoFetch(thread, oldInfo, 0);
    }

    // Posted so the Info comparison and every write happen on the update thread.
    private void queueUpdate(DataUpdateThread thread, Info oldInfo, Info newInfo) throws Exception {
        thread.post((normalRealm -> this.syncGeodata(oldInfo, newInfo, thread, normalRealm)));
    }

    private void syncGeodata(final Info oldInfo, final Info newInfo, final DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }

            // A changed geodata version resets everything, as does a dataset that appears,
            // disappears or changes. For example, old dataset "a" and new "b" reset, while both
            // null do not.
            String oldGeodataVersion = oldInfo == null ? null : oldInfo.getGeodataVersion();
            String newGeodataVersion = newInfo.getGeodataVersion();

            String oldDataset = oldInfo == null ? null : oldInfo.getDataset();
            String newDataset = newInfo.getDataset();

            // A changed geodata version or dataset invalidates all stored data
            boolean isReset = oldInfo == null ||
                    !oldGeodataVersion.equals(newGeodataVersion) ||
                    (((oldDataset == null && newDataset != null) ||
                            (oldDataset != null && newDataset == null)) ||
                            (oldDataset != null && newDataset != null && !oldDataset.equals(newDataset)));

            if (isReset) {
                realm.delete(Info.class);
                realm.delete(Level.class);
                realm.delete(Section.class);
                realm.delete(Category.class);
                realm.delete(Poi.class);
                realm.delete(NodeInPath.class);
                realm.delete(NodeConvey.class);
                realm.delete(NodeToNodeRoute.class);
                realm.delete(UpdateTracker.class);
                realm.delete(Notification.class);
                realm.delete(Device.class);
                realm.delete(DeviceSlug.class);
                realm.delete(Tenant.class);
                realm.delete(Building.class);
            }

            // Host and venue are stamped on the new Info so the next initialize can detect a
            // change of either.
            newInfo.setBaseHostUrl(baseHostUrl);
            newInfo.setVenueCode(venueCode);
            realm.insertOrUpdate(newInfo);
        }

        // This runs on the update thread, and every response is posted back to it. No response can
        // therefore be counted before this block has summed pendingTasks. With no optional APIs
        // and no device code the total is 1+1+4+1+1 = 8.
        synchronized (lock) {
            pendingTasks = 0;
            completedTasks = 0;
            completedCount = 0;
            pendingTasks += startGeoJsonFetch(thread, oldInfo, 0);
            pendingTasks += startLevelFetch(thread, oldInfo, 0);
            pendingTasks += fetchCategories(thread, oldInfo, newInfo.getDataset(), 0);
            pendingTasks += fetchSections(thread, oldInfo, 0);
            pendingTasks += triggerPathApi(thread, oldInfo, newInfo.getDataset(), 0);
            pendingTasks += fetchNotifications(thread, oldInfo, 0);
            pendingTasks += startDeviceListFetch(thread, oldInfo, 0);

            // Devices are fetched only when a device tracker is stored
            KeyValueTracker lastDevice = realm.where(KeyValueTracker.class)
                    .equalTo("key", DEVICE_REQUEST_KEY).findFirst();
            if (lastDevice != null) {
                pendingTasks += fetchDevices(thread, oldInfo, lastDevice.getValue(), 0);
            }

            // Trigger deals API
            pendingTasks += fetchDeals(thread, oldInfo, 0);
        }
    }

    private void syncCategories(final DataUpdateThread thread, final Info info, String dataset, Categories response) throws Exception {
        thread.post((Realm realm) -> applyCategories(response, thread, info, dataset, realm));
    }

    // Under lock: stores categories, starts icon downloads and counts the category task. After the
    // lock it triggers the POI and tenant fetches with a map of the managed categories. Those
    // objects belong to this thread's Realm and are used only in steps posted back to it.
    private void applyCategories(Categories response, final DataUpdateThread thread, final Info info, final String dataset, Realm realm) {
        Map<String, Category> categoryMap = new HashMap<>();
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            // A null latestAt deletes all categories first. A timestamped response keeps existing
            // rows, but any data it carries is still written below.
            if (response.getLatestAt() == null) {
                saveUpdateTracker(CATEGORIES_REQUEST_KEY, -1, realm);
                realm.delete(Category.class);
            } else {
                saveUpdateTracker(CATEGORIES_REQUEST_KEY, response.getLatestAt(), realm);
            }
            Categories.Data data = response.getData();
            if (data != null) {
                // A fresh timestamped directory per update. The previous one is deleted only after
                // a successful commit, and this one by failUpdate.
                categoryIconDir = "category_icon_" + Calendar.getInstance().getTimeInMillis();
                File saveDir = new File(cacheDir, categoryIconDir);
                saveDir.mkdir();

                // The previous directory name is read before the tracker below is overwritten, so
                // it is still known afterwards.
                KeyValueTracker oldIconTracker = realm.where(KeyValueTracker.class)
                        .equalTo("key", CATEGORY_ICONS_REQUEST_KEY).findFirst();
                if (oldIconTracker != null) {
                    oldCategoryIconDir = oldIconTracker.getValue();
                }

                KeyValueTracker newIconTracker = new KeyValueTracker();
                newIconTracker.setKey(CATEGORY_ICONS_REQUEST_KEY);
                newIconTracker.setValue(categoryIconDir);
                realm.insertOrUpdate(newIconTracker);

                List<Category> allCategories = new LinkedList<>();
                Map<String, String> iconUrlMap = new HashMap<>();
                expectedDownloads = 0;

                if (data.getAmenityCategories() != null) {
                    for (Category category: data.getAmenityCategories()) {
                        category.setType("amenity");
                        allCategories.add(category);
                        String slug = category.getSlug();
                        String url = category.getLogoUrl();
                        if (url != null) {
                            iconUrlMap.put(slug, url);
                        }

                    }
                }
                if (data.getOccupantCategories() != null) {
                    for (Category category: data.getOccupantCategories()) {
                        category.setType("occupant");
                        allCategories.add(category);
                        String slug = category.getSlug();
                        String url = category.getLogoUrl();
                        if (url != null) {
                            iconUrlMap.put(slug, url);
                        }
                    }
                }

                // The map is keyed by slug, so an amenity and an occupant category with the same
                // slug yield one download, the later URL winning.
                expectedDownloads = iconUrlMap.size();
                if (expectedDownloads == 0) {
                    // No icon URLs: the icon task is finished now, since no download callback
                    // would ever count it.
                    finishTask(CATEGORY_ICONS_REQUEST_KEY, realm, thread);
                } else {
                    // Reset before any download starts, so counts from an earlier update cannot
                    // reach the target early.
                    downloadCounter.set(0);
                    for (Map.Entry<String, String> entry: iconUrlMap.entrySet()) {
                        downloadCategoryIcon(entry.getKey(), entry.getValue(), saveDir, thread);
                    }
                }


                // copyToRealmOrUpdate returns managed objects, so the POIs and tenants linked to
                // them later point at the stored rows.
                for (Category category: realm.copyToRealmOrUpdate(allCategories)) {
                    categoryMap.put(category.getSlug(), category);
                }
            } else {
                // No data in the response: the icon task is finished at once, and the existing
                // stored categories are used for linking.
                finishTask(CATEGORY_ICONS_REQUEST_KEY, realm, thread);
                Iterator<Category> iterator = realm.where(Category.class).findAll().iterator();
                while (iterator.hasNext()) {
                    Category existingCategory = iterator.next();
                    categoryMap.put(existingCategory.getSlug(), existingCategory);
                }
            }

            finishTask(CATEGORIES_REQUEST_KEY, realm, thread);
        }

        // Issued on every update, incremental or not; their tasks were counted when
        // fetchCategories ran.
        fetchPois(thread, info, dataset, categoryMap, 0);
        fetchLandmarks(thread, info, categoryMap, 0);
        fetchOffices(thread, info, categoryMap, 0);
        triggerHotelApi(thread, info, categoryMap, 0);
        fetchServices(thread, info, categoryMap, 0);
        fetchSpecials(thread, info, categoryMap, 0);
    }

    // Exhausted retries fail the whole update.
    private void onCategoriesError(final int retryCount, final Info info, final DataUpdateThread thread, final String dataset, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Category API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Category API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }
        int delayTime = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Category API: Retry in %d second", delayTime));
        Schedulers.io()
                .scheduleDirect(() -> resumeCategories(thread, info, dataset, nextRetry), delayTime, TimeUnit.SECONDS);
    }

    private void resumeCategories(DataUpdateThread thread, Info info, String dataset, int retryCount) {
        fetchCategories(thread, info, dataset, retryCount);
    }

    // Success and failure both reach onDownloadCompleted, so every URL counts exactly once toward
    // expectedDownloads.
    private void downloadCategoryIcon(final String slug, final String url, final File saveDir, final DataUpdateThread thread) {
        Log.i(LOG_TAG, String.format("Category icon: Download slug=%s", slug));
        apiService.fetchFromUrl(url)
                .subscribeOn(Schedulers.io())
                .subscribe(
                    (ResponseBody response) -> saveCategoryIcon(saveDir, slug, thread, response),
                    (Throwable throwable) -> onCategoryIconError(slug, thread, throwable));
    }

    // Decodes, rescales and saves the icon as PNG named after the slug. Once the update has
    // stopped, it returns without counting. An undecodable stream counts as a finished download,
    // like an error.
    private void saveCategoryIcon(File saveDir, String slug, DataUpdateThread thread, ResponseBody response) throws Exception {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
        }

        try {
            Bitmap originalBitmap = BitmapFactory.decodeStream(response.byteStream());
            if (originalBitmap == null) {
                throw new RuntimeException();
            }
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            Bitmap resizedBitmap;
            // The shorter side is scaled to 64 px, keeping the aspect ratio
            int targetSide = CATEGORY_ICON_SIDE_PX;
            int newWidth;
            int newHeight;
            // For 128x256, the width is smaller, so the width becomes 64 and the height 256 * (64
            // / 128) = 128.
            if (width < height) {
                newWidth = targetSide;
                newHeight = (int) (originalBitmap.getHeight() * ((float) targetSide / (float) originalBitmap.getWidth()));
            } else {
                newHeight = targetSide;
                newWidth = (int) (originalBitmap.getWidth() * ((float) targetSide / (float) originalBitmap.getHeight()));
            }


            resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            // The file is named after the slug.
            try (FileOutputStream out = new FileOutputStream(new File(saveDir, slug))) {
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            onDownloadCompleted(true, thread);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Category icon: Error downloading slug=%s", slug));
            e.printStackTrace();
            onDownloadCompleted(false, thread);
        }
    }

    private void onCategoryIconError(String slug, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, String.format("Category icon: Error downloading slug=%s", slug));
        throwable.printStackTrace();
        onDownloadCompleted(false, thread);
    }

    private void syncLevels(DataUpdateThread thread, Levels response) throws Exception {
        thread.post((Realm realm) -> applyLevels(response, thread, realm));
    }

    // A full response replaces every Level; a timestamped one only refreshes the tracker.
    private void applyLevels(Levels response, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }

            if (response.getLatestAt() == null) {
                saveUpdateTracker(LEVELS_REQUEST_KEY, -1, realm);
                realm.delete(Level.class);
                realm.insertOrUpdate(response.getLevels());
            } else {
                saveUpdateTracker(LEVELS_REQUEST_KEY, response.getLatestAt(), realm);
            }

            finishTask(LEVELS_REQUEST_KEY, realm, thread);
        }
    }

    private void syncPois(final DataUpdateThread thread, final Map<String, Category> categoryMap, final Pois pois) throws Exception {
        thread.post((Realm realm) -> applyPois(pois, categoryMap, thread, realm));
    }

    // A full response replaces all POIs. Each one's category lists are rebuilt from categoryMap,
    // dropping slugs that are unknown or null, and its map icons are downloaded into a new
    // directory. A timestamped response only refreshes the tracker and counts the POI icon task as
    // done.
    private void applyPois(Pois pois, final Map<String, Category> categoryMap, final DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (pois.getLatestAt() == null) {
                saveUpdateTracker(POIS_REQUEST_KEY, -1, realm);
                realm.delete(Poi.class);

                for (Poi poi: pois.getPoi()) {
                    RealmList<Category> occupantCategories = new RealmList<>();
                    RealmList<Category> amenityCategories = new RealmList<>();
                    RealmList<Category> poiOccupantCategories = poi.getOccupantCategories();
                    RealmList<Category> poiAmenityCategories = poi.getAmenityCategories();

                    if (poiOccupantCategories != null) {
                        for (Category category : poiOccupantCategories) {
                            String slug = category.getSlug();
                            if (slug != null && categoryMap.containsKey(slug)) {
                                occupantCategories.add(categoryMap.get(slug));
                            }
                        }
                    }

                    if (poiAmenityCategories != null) {
                        for (Category category : poiAmenityCategories) {
                            String slug = category.getSlug();
                            if (slug != null && categoryMap.containsKey(slug)) {
                                amenityCategories.add(categoryMap.get(slug));
                            }
                        }
                    }

                    // Stamped with the device clock at the moment the POI is stored.
                    poi.setLocalDBUpdatedAt(System.currentTimeMillis());
                    poi.setOccupantCategories(occupantCategories);
                    poi.setAmenityCategories(amenityCategories);
                }

                realm.insertOrUpdate(pois.getPoi());

                // Same directory scheme as category icons: a new timestamped directory, with the
                // previous one remembered in oldPoiIconDir.
                poiIconDir = "poi_icon_" + Calendar.getInstance().getTimeInMillis();
                File saveDir = new File(this.cacheDir, poiIconDir);
                saveDir.mkdir();

                KeyValueTracker oldIconTracker = realm.where(KeyValueTracker.class)
                        .equalTo("key", POI_ICONS_REQUEST_KEY).findFirst();
                if (oldIconTracker != null) {
                    oldPoiIconDir = oldIconTracker.getValue();
                }

                KeyValueTracker newIconTracker = new KeyValueTracker();
                newIconTracker.setKey(POI_ICONS_REQUEST_KEY);
                newIconTracker.setValue(poiIconDir);
                realm.insertOrUpdate(newIconTracker);

                Map<String, String> iconUrlMap = new HashMap<>();

                for (Poi poi: pois.getPoi()) {
                    String url = poi.getMapIconUrl();
                    if (url != null) {
                        iconUrlMap.put(poi.getCode(), url);
                    }
                }

                // POI icons are keyed by POI code, so a duplicate code keeps its last URL.
                // expectedPoiIconDownloads and poiIconDownloadCounter play the same role as
                // expectedDownloads and downloadCounter do for categories.
                expectedPoiIconDownloads = iconUrlMap.size();
                if (expectedPoiIconDownloads == 0) {
                    finishTask(POI_ICONS_REQUEST_KEY, realm, thread);
                } else {
                    poiIconDownloadCounter.set(0);
                    for (Map.Entry<String, String> entry: iconUrlMap.entrySet()) {
                        downloadPoiIcon(entry.getKey(), entry.getValue(), saveDir, thread);
                    }
                }
            } else {
                saveUpdateTracker(POIS_REQUEST_KEY, pois.getLatestAt(), realm);
                finishTask(POI_ICONS_REQUEST_KEY, realm, thread);
            }

            finishTask(POIS_REQUEST_KEY, realm, thread);
        }
    }

    private void onPoiError(final int retryCount, final Info info, final DataUpdateThread thread, final String dataset, final Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "POI API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "POI API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }
        int delayTime = nextRetryDelay();
        Log.i(LOG_TAG, String.format("POI API: Retry in %d second", delayTime));
        Schedulers.io()
                .scheduleDirect(() -> resumePois(thread, info, dataset, categoryMap, nextRetry), delayTime, TimeUnit.SECONDS);
    }

    private void resumePois(DataUpdateThread thread, Info info, String dataset, Map<String, Category> categoryMap, int retryCount) {
        fetchPois(thread, info, dataset, categoryMap, retryCount);
    }

    // The body is written to a timestamped file on the io thread before processGeoJson reads it.
    // Any failure, writing or reading, fails the whole update.
    private void saveGeoJson(final Info info, final DataUpdateThread thread, ResponseBody response) throws Exception {
        String fileName = "current_geojson_" + Calendar.getInstance().getTimeInMillis();
        try {
            writeStreamToFile(response.byteStream(), new File(cacheDir, fileName));
            processGeoJson(fileName, info, thread);
        } catch (Exception e) {
            failUpdateOnThread(info, thread);
        }
    }

    private void syncDeviceList(DataUpdateThread thread, DeviceList deviceList) throws Exception {
        thread.post((Realm realm) -> applyDeviceList(deviceList, thread, realm));
    }

    // A full response replaces every DeviceSlug row. The task counts as a download task.
    private void applyDeviceList(DeviceList deviceList, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (deviceList.getLatestAt() == null) {
                saveUpdateTracker(DEVICE_LIST_REQUEST_KEY, -1, realm);
                realm.delete(DeviceSlug.class);
                realm.insertOrUpdate(deviceList.getDevices());
            } else {
                saveUpdateTracker(DEVICE_LIST_REQUEST_KEY, deviceList.getLatestAt(), realm);
            }

            finishTask(DEVICE_LIST_REQUEST_KEY, realm, thread);
        }
    }

    // Unlike the other fetches, exhausted retries count the task as finished instead of failing
    // the update.
    private void onDeviceListError(int retryCount, DataUpdateThread thread, Info info, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Device List API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Device List API: Reaches maximum retry. Abort");
            thread.post((Realm r) -> finishDeviceList(thread, r));
            return;
        }
        int delay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Device List API: Retry in %d second", delay));
        Schedulers.io()
                .scheduleDirect(() -> startDeviceListFetch(thread, info, nextRetry), delay, TimeUnit.SECONDS);
    }

    private void syncDevices(DataUpdateThread thread, Devices response) throws Exception {
        thread.post((Realm realm) -> applyDevices(response, thread, realm));
    }

    // Replaces the Device rows on a full response; counted as a download task.
    private void applyDevices(Devices response, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (response.getLatestAt() == null) {
                saveUpdateTracker(DEVICE_REQUEST_KEY, -1, realm);
                realm.delete(Device.class);
                realm.insertOrUpdate(response.getDevice());
            } else {
                saveUpdateTracker(DEVICE_REQUEST_KEY, response.getLatestAt(), realm);
            }

            finishTaskCounted(DEVICE_REQUEST_KEY, realm, thread, true);
        }
    }

    private void syncHotels(final DataUpdateThread thread, final Map<String, Category> categories, Tenants tenants) throws Exception {
        thread.post((Realm realm) -> applyHotels(tenants, categories, thread, realm));
    }

    // Replaces hotel tenants only, leaving other tenant types untouched, and relinks their
    // categories to the managed ones.
    private void applyHotels(Tenants response, Map<String, Category> categories, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (response.getLatestAt() == null) {
                saveUpdateTracker(HOTEL_REQUEST_KEY, -1, realm);
                realm.where(Tenant.class)
                        .equalTo("type", "hotel")
                        .findAll()
                        .deleteAllFromRealm();

                List<Tenant> allTenants = response.getTenants();

                linkCategoriesToTenants(allTenants, categories);

                realm.insertOrUpdate(allTenants);
            } else {
                saveUpdateTracker(HOTEL_REQUEST_KEY, response.getLatestAt(), realm);
            }

            finishTask(HOTEL_REQUEST_KEY, realm, thread);
        }
    }

    private void onHotelError(final int retryCount, final Info info, final DataUpdateThread thread, final Map<String, Category> categories, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Hotel API: Cannot trigger");
        throwable.printStackTrace();

        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Hotel API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int delayTime = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Hotel API: Retry in %d second", delayTime));
        Schedulers.io()
                .scheduleDirect(() -> resumeHotels(thread, info, categories, nextRetry), delayTime, TimeUnit.SECONDS);
    }

    private void resumeHotels(DataUpdateThread thread, Info info, Map<String, Category> categories, int retryCount) {
        triggerHotelApi(thread, info, categories, retryCount);
    }

    // Each tenant's categories are swapped for the managed instances with the same slug; unknown
    // or null slugs are dropped, and tenants with no category list are left unchanged.
    private void linkCategoriesToTenants(List<Tenant> tenants, Map<String, Category> categories) {
        for (Tenant tenant: tenants) {
            if (tenant.getOccupantCategories() == null) continue;

            RealmList<Category> tenantCategories = new RealmList<>();
            for (Category category: tenant.getOccupantCategories()) {
                String slug = category.getSlug();
                if (slug != null && categories.containsKey(slug)) {
                    tenantCategories.add(categories.get(slug));
                }
            }
            tenant.setOccupantCategories(tenantCategories);
        }
    }

    private void syncDeals(DataUpdateThread thread, Deals deals) throws Exception {
        thread.post((Realm r) -> applyDeals(deals, thread, r));
    }

    // Replaces every Deal on a full response; counted as a download task.
    private void applyDeals(Deals deals, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (deals.getLatestAt() == null) {
                saveUpdateTracker(DEAL_REQUEST_KEY, -1, realm);
                realm.delete(Deal.class);
                realm.insertOrUpdate(deals.getDealList());
            } else {
                saveUpdateTracker(DEAL_REQUEST_KEY, deals.getLatestAt(), realm);
            }

            finishTaskCounted(DEAL_REQUEST_KEY, realm, thread, true);
        }
    }

    private void onDealError(int retryCount, Info info, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Deal API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e(LOG_TAG, "Deal API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }
        int delay = nextRetryDelay();
        Log.i(LOG_TAG, String.format("Deal API: Retry in %d second", delay));
        Schedulers.io()
                .scheduleDirect(() -> resumeDeals(thread, info, nextRetry), delay, TimeUnit.SECONDS);
    }

    private void resumeDeals(DataUpdateThread thread, Info info, int retryCount) {
        fetchDeals(thread, info, retryCount);
    }

    // Scans only top-level keys and stops at the first latest_at, leaving the file on disk either
    // way. On a parse error the file is marked stale and the update fails. Otherwise updateGeoJson
    // decides whether the file replaces the stored one. The return value is not used by
    // saveGeoJson.
    private int processGeoJson(String fileName, final Info info, DataUpdateThread thread) {
        Log.i(LOG_TAG, "GeoJSON API: Process data");
        JsonReader reader = null;
        long latestAt = -1;
        Exception error = null;
        try {
            reader = new JsonReader(new FileReader(new File(this.cacheDir, fileName)));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("latest_at")) {
                    latestAt = reader.nextLong();
                    break;
                } else {
                    reader.skipValue();
                }
            }
            reader.close();
        } catch (Exception e) {
            error = e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        if (error != null) {
            Log.e(LOG_TAG, "GeoJSON API: Error processing data");
            error.printStackTrace();
            staleGeoJsonFile = fileName;
            failUpdateOnThread(info, thread);
            return 0;
        } else {
            final long finalLatestAt = latestAt;
            thread.post((Realm r) -> updateGeoJson(finalLatestAt, fileName, thread, r));
            return 1;
        }
    }


    // Under lock. The tracker is written first and the task counted last, after the key has been
    // repointed or the new file marked stale.
    private void updateGeoJson(long latestAt, String fileName,
                               DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            saveUpdateTracker(GEO_JSON_KEY, latestAt, realm);

            KeyValueTracker kvt = realm.where(KeyValueTracker.class)
                    .equalTo("key", GEO_JSON_KEY).findFirst();
            // -1 means a new GeoJSON version: the previous file name is kept in staleGeoJsonFile
            // so that file under cacheDir is deleted once the update ends, and the key is
            // repointed to the new version.
            if (latestAt == -1L) {
                Log.i(LOG_TAG, "GeoJson API: New file available");
                if (kvt != null) {
                    staleGeoJsonFile = kvt.getValue();
                }
                newGeoJsonFile = fileName;
                kvt = new KeyValueTracker();
                kvt.setKey(GEO_JSON_KEY);
                kvt.setValue(fileName);
                realm.insertOrUpdate(kvt);
            } else {
                staleGeoJsonFile = fileName;
                Log.i(LOG_TAG, String.format("GeoJson API: Old file (%s) is still valid. No update needed",
                        kvt.getValue()));
            }

            finishTask(GEO_JSON_KEY, realm, thread);
        }
    }

    // The node, conveyor and route writes were posted earlier by parsePathJson, so they have
    // already run by the time this records the tracker and counts the task.
    private void updatePathData(long latestAt, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            saveUpdateTracker(PATH_DATA_REQUEST_KEY, latestAt, realm);

            finishTask(PATH_DATA_REQUEST_KEY, realm, thread);
        }
    }

    // 使用命名規則轉換UUID（UUID有許多版本，其中version 3/5的UUID就是基於名稱的版本，並且version 3/5
    // 是deterministic，就是如果原始資料都相同，那得出的UUID就會是同一個值
    private String generateNameUuid(String name, String namespace) {
        final String data = String.format("%s@%s", namespace, name);
        return UUID.nameUUIDFromBytes(data.getBytes()).toString();
    }

    // The shape is node id, then section key, then {in_node, out_node, type}, giving one
    // NodeConvey per node and section key. A missing or empty type is stored as "", which
    // getNodeToNodePath relies on when comparing types.
    private void parseConveyors(JsonReader jr, DataUpdateThread thread) throws Exception {
        jr.beginObject();

        List<NodeConvey> result = new LinkedList<>();
        while (jr.hasNext()) {
            NodeConvey conveyor;
            String innerNode = jr.nextName();
            jr.beginObject();
            while (jr.hasNext()) {
                conveyor = new NodeConvey();
                conveyor.setNode(innerNode);
                conveyor.setSectionPart(jr.nextName());

                jr.beginObject();
                while (jr.hasNext()) {
                    switch (jr.nextName()) {
                        case "in_node":
                            conveyor.setInNode(jr.nextString());
                            break;
                        case "out_node":
                            conveyor.setOutNode(jr.nextString());
                            break;
                        case "type":
                            conveyor.setConveyorType(jr.nextString());
                            break;
                        default:
                            jr.skipValue();
                    }
                }

                if (TextUtils.isEmpty(conveyor.getConveyorType())) {
                    conveyor.setConveyorType("");
                }

                result.add(conveyor);
                jr.endObject();
            }
            jr.endObject();
        }

        jr.endObject();
        thread.post(realm -> saveConveyors(result, realm));
    }

    // Replaces the whole conveyor table; dropped once the update has stopped.
    private void saveConveyors(List<NodeConvey> result, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING)
                return;
            realm.delete(NodeConvey.class);
            realm.insertOrUpdate(result);
        }
    }

    // Posted before any route batch, so the table is emptied before the new routes are inserted.
    private void clearNodeRoutes(Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING)
                return;
            realm.delete(NodeToNodeRoute.class);
        }
    }

    // Parses on the io thread and stops after the first latest_at. "anchor" holds one pair and
    // "coordinates" a list of pairs, both flattened. A parse error fails the update; otherwise the
    // write is posted.
    private void parseNotifications(ResponseBody response, Info info, DataUpdateThread thread) {
        JsonReader jr = new JsonReader(new InputStreamReader(response.byteStream()));
        List<Notification> result = new LinkedList<>();
        long latestAt = -1L;
        Throwable error = null;

        try {
            jr.beginObject();

            do {
                if (!jr.hasNext())
                    break;
                switch (jr.nextName()) {
                    case "latest_at":
                        latestAt = jr.nextLong();
                        break;
                    case "data":
                        jr.beginArray();
                        while (jr.hasNext()) {
                            Notification notification = new Notification();
                            jr.beginObject();
                            while (jr.hasNext()) {
                                switch (jr.nextName()) {
                                    case "title":
                                        notification.setTitle(parseTranslatable(jr));
                                        break;
                                    case "content":
                                        notification.setMessage(parseTranslatable(jr));
                                        break;
                                    case "level":
                                        notification.setLevel(jr.nextInt());
                                        break;
                                    case "eventType":
                                        notification.setEventType(jr.nextString());
                                        break;
                                    case "crontab_time":
                                        notification.setShowNotificationTime(jr.nextString());
                                        break;
                                    case "related_occupant":
                                        notification.setRelatedOccupant(jr.nextString());
                                        break;
                                    case "anchor":
                                        RealmList<Double> anchor = new RealmList<>();
                                        jr.beginArray();
                                        anchor.add(jr.nextDouble());
                                        anchor.add(jr.nextDouble());
                                        jr.endArray();
                                        notification.setAnchor(anchor);
                                        break;
                                    case "coordinates":
                                        RealmList<Double> coordinates = new RealmList<>();
                                        jr.beginArray();
                                        while (jr.hasNext()) {
                                            jr.beginArray();
                                            coordinates.add(jr.nextDouble());
                                            coordinates.add(jr.nextDouble());
                                            jr.endArray();
                                        }
                                        jr.endArray();
                                        notification.setCoordinates(coordinates);
                                        break;
                                    default:
                                        jr.skipValue();
                                }
                            }
                            jr.endObject();
                            result.add(notification);
                        }
                        jr.endArray();
                        break;
                    default:
                        jr.skipValue();
                }
            } while (latestAt == -1L);
        } catch (Exception e) {
            error = e;
        }

        try {
            jr.close();
        } catch (Exception ignored) {
        }
        if (error != null) {
            Log.e(LOG_TAG, "Error processing notification data");
            error.printStackTrace();
            failUpdateOnThread(info, thread);
        } else {
            if (latestAt != -1L)
                Log.i(LOG_TAG, "Notifications API: Old data is still valid");
            long finalLatestAt = latestAt;
            thread.post(realm -> saveNotifications(finalLatestAt, result, thread, realm));
        }
    }

    // Replaces every notification on a full response; counted as a download task.
    private void saveNotifications(long latestAt, List<Notification> result,
                                   DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            saveUpdateTracker(NOTIFICATION_REQUEST_KEY, latestAt, realm);
            if (latestAt == -1L) {
                realm.delete(Notification.class);
                realm.insertOrUpdate(result);
            }
            finishTaskCounted(NOTIFICATION_REQUEST_KEY, realm, thread, true);
        }
    }

    // Reads an object of language strings. A JSON null gives null instead of an empty
    // Translatable, and only "en", "zh_tw" and "zh_cn" are kept.
    private Translatable parseTranslatable(JsonReader jr) throws IOException {
        // A null text, a null value or an unknown key is skipped instead of failing the whole sync.
        if (jr.peek() == JsonToken.NULL) {
            jr.nextNull();
            return null;
        }
        Translatable translatable = new Translatable();
        jr.beginObject();
        while (jr.hasNext()) {
            String key = jr.nextName();
            if (jr.peek() == JsonToken.NULL) {
                jr.skipValue();
                continue;
            }
            switch (key) {
                case "en":
                    translatable.setEn(jr.nextString());
                    break;
                case "zh_tw":
                    translatable.setZhTw(jr.nextString());
                    break;
                case "zh_cn":
                    translatable.setZhCn(jr.nextString());
                    break;
                default:
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();
        return translatable;
    }

    // A full download (-1) stores the current device time instead of a server value, so the next
    // request for that key sends the time of this update.
    private void saveUpdateTracker(String description, long latestAt, Realm realm) {
        UpdateTracker tracker = new UpdateTracker();
        tracker.setApiCallDescription(description);
        if (latestAt == -1L) {
            tracker.setLatestAt(Calendar.getInstance().getTimeInMillis());
        } else {
            tracker.setLatestAt(latestAt);
        }
        tracker.setVersion("");
        realm.insertOrUpdate(tracker);
    }

    // Every outcome counts. Only the call that reaches expectedDownloads posts the finish step, so
    // it runs once per update.
    private void onDownloadCompleted(boolean isSuccessful, DataUpdateThread thread) {
        if (downloadCounter.incrementAndGet() == expectedDownloads) {
            thread.post(realm -> updateCategoryIcons(thread, realm));
        }
    }

    // Posted to the update thread so the finish runs under lock in the transaction's thread.
    private void updateCategoryIcons(DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            finishTask(CATEGORY_ICONS_REQUEST_KEY, realm, thread);
        }
    }

    // Counts into completedTasks; the separate completedCount is used by finishTaskCounted for
    // download tasks.
    private void finishTask(String task, Realm realm, DataUpdateThread thread) {
        finishTaskCounted(task, realm, thread, false);
    }

    // Callers hold lock and run on the update thread. When the sum reaches pendingTasks, the
    // transaction is committed and the thread stopped. The replaced files are then deleted, a
    // forced analytics upload queued and onFinished sent. Otherwise every callback gets the new
    // percentage.
    private void finishTaskCounted(String task, Realm realm, DataUpdateThread thread,
                                   boolean isDownloadTask) {
        if (isDownloadTask)
            ++completedCount;
        else
            ++completedTasks;
        Log.i(LOG_TAG, String.format("Finish %s %d/%d", task, completedTasks + completedCount, pendingTasks));
        if (completedTasks + completedCount == pendingTasks) {
            Log.i(LOG_TAG, "Update success");
            realm.commitTransaction();
            realm.close();
            thread.quitSafely();
            status = DataStatus.READY_UPDATED;

            if (staleGeoJsonFile != null)
                deleteFiles(new File(cacheDir, staleGeoJsonFile));
            if (oldCategoryIconDir != null)
                deleteFiles(new File(cacheDir, oldCategoryIconDir));
            if (oldPoiIconDir != null)
                deleteFiles(new File(cacheDir, oldPoiIconDir));

            aggregateReport(true);

            synchronized (callbacks) {
                for (DataUpdateCallback callback : callbackSnapshot) {
                    callback.onFinished();
                }
            }
        } else {
            int progress = (int) (((double) (completedTasks + completedCount)) / pendingTasks * 100);
            synchronized (callbacks) {
                for (DataUpdateCallback callback : callbackSnapshot) {
                    callback.onProgress(progress);
                }
            }
        }
    }

    // Posts the failure to the update thread, which owns the transaction. Once that thread has
    // quit, the post is dropped, so a late failure after a successful commit changes nothing.
    private void failUpdateOnThread(Info info, DataUpdateThread thread) {
        if (thread != null)
            thread.post(realm -> failUpdateInRealm(info, thread, realm));
        else
            failUpdate(info, null);
    }

    // Quits the thread after the rollback, so later posts from still-running fetches are ignored.
    private void failUpdateInRealm(Info info, DataUpdateThread thread, Realm realm) {
        failUpdate(info, realm);
        thread.quitSafely();
    }

    // An older Info means the update ends as READY_NOTUPDATED and callbacks get onFinished;
    // without one it ends as FAILED and they get onFailed. A call after FAILED returns at once.
    private void failUpdate(Info info, Realm realm) {
        synchronized (lock) {
            if (status == DataStatus.FAILED)
                return;
            Log.e(LOG_TAG, "Total download failed");

            if (info != null) {
                status = DataStatus.READY_NOTUPDATED;
            } else {
                status = DataStatus.FAILED;
            }

            if (realm != null) {
                try {
                    // Rolls back every write made since beginUpdateTransaction, including cleared
                    // tables and repointed file trackers.
                    realm.cancelTransaction();
                } catch (Exception e) {
                    status = DataStatus.FAILED;
                    Log.e(LOG_TAG, "Update failed, unable to cancel Realm transaction");
                    e.printStackTrace();
                } finally {
                    realm.close();
                }
            }
        }
        // Cache cleanup runs outside lock; only the directory names set during this update are
        // removed. The rollback keeps the tracker on the old GeoJSON file, so a new one goes.
        if (newGeoJsonFile != null)
            deleteFiles(new File(cacheDir, newGeoJsonFile));
        else if (staleGeoJsonFile != null)
            deleteFiles(new File(cacheDir, staleGeoJsonFile));
        if (categoryIconDir != null)
            deleteFiles(new File(cacheDir, categoryIconDir));
        if (poiIconDir != null)
            deleteFiles(new File(cacheDir, poiIconDir));

        synchronized (callbacks) {
            if (status == DataStatus.READY_NOTUPDATED) {
                for (DataUpdateCallback callback : callbackSnapshot) {
                    callback.onFinished();
                }
            } else {
                for (DataUpdateCallback callback : callbackSnapshot) {
                    callback.onFailed();
                }
            }
        }
    }

    // Counts the two location-engine steps. On the second, success is whether any fingerprint file
    // tracker exists, which includes one from an earlier run. For example, a version error with an
    // older file still stored ends as READY_UPDATED.
    private void onInitialLoadFinished(String task) {
        synchronized (callbackLock) {
            Log.i(LOG_TAG, String.format("Finish %s %d/%d", task, ++initCount, 2));

            if (initCount < 2) return;

            try (Realm realm = openRealm()) {
                boolean updated = realm.
                        where(KeyValueTracker.class).equalTo("key", FINGERPRINT_DATA_REQUEST_KEY).count() != 0;
                if (updated) {
                    initialStatus = DataStatus.READY_UPDATED;
                } else {
                    initialStatus = DataStatus.FAILED;
                }

                synchronized (initCallbacks) {
                    for (DataUpdateCallback callback : initCallbackSnapshot) {
                        if (updated) {
                            callback.onFinished();
                        } else {
                            callback.onFailed();
                        }
                    }
                }
            }
        }
    }

    // Same section match as findAllNearestNodes, keeping the single closest node within
    // rangeInMeter, with the bound inclusive. Null when none qualifies.
    private NodeInPath findNearestNode(final VenueLocation loc,
                                       final double rangeInMeter, Realm db) {
        // Nodes are matched by their whole section "zone|level", e.g. zone "A" and level "1" give
        // "A|1".
        final String nodePrefix = loc.zone + "|" + loc.level;
        final Point point = loc.getTurfPoint();
        NodeInPath result = null;
        double minDistance = 1000000000;

        for (NodeInPath nip : db.where(NodeInPath.class).findAll()) {
            if (!nip.getSection().equals(nodePrefix))
                continue;
            double distance = TurfMeasurement.distance(
                    Point.fromLngLat(nip.getLongitude(), nip.getLatitude()),
                    point, "meters");
            if (distance > rangeInMeter)
                continue;
            if (result == null || distance < minDistance) {
                result = nip;
                minDistance = distance;
            }
        }

        return result;
    }

    // The POI is re-read from the database by code, so its node id is the stored one rather than
    // the caller's copy's.
    private NodeInPath findNodeForPoi(Poi poi, Realm db, final String argumentName) {
        if (poi == null)
            throw new NullPointerException(argumentName + " is null");

        String code = poi.getCode();
        if (code == null)
            throw new IllegalArgumentException(argumentName + ".getCode() returns null");
        Poi storedPoi = db.where(Poi.class).equalTo("code", code).findFirst();
        if (storedPoi == null) {
            throw new IllegalArgumentException(
                    String.format("POI %s (code=%s) does not exist in database", argumentName, code));
        }
        return db.where(NodeInPath.class).equalTo("id", storedPoi.getNode()).findFirst();
    }

    // A null id throws; an unknown id returns null.
    private NodeInPath findNodeById(String id, Realm db) {
        if (id == null)
            throw new NullPointerException(id + " is null");
        return db.where(NodeInPath.class).equalTo("id", id).findFirst();
    }

    // Success passes a null exception and the list; the error path passes the exception and a null
    // list.
    private static void notifyNearbyResult(NearbyCallback callback, Nearbys nearbys) throws Exception {
        callback.onFinished(null, nearbys.getNearby());
    }

    private static void notifyNearbyError(NearbyCallback callback, Throwable throwable) throws Exception {
        Log.e(LOG_TAG, "Nearby API error");
        throwable.printStackTrace();
        callback.onFinished((Exception) throwable, null);
    }

    // Within this class it is only called with all three package arguments null, so package name
    // and version always come from this app. Each item gets a random UUID id, and both an
    // elapsed-realtime and an epoch timestamp.
    private TrackingItem buildTrackingItem(String eventName, String packageName, String packageVersion,
                                           String packageVersionCode) {
        boolean packageAllArgsNotNull = packageName != null && packageVersion != null && packageVersionCode != null;
        String pkgVerStr = packageAllArgsNotNull ?
                String.format("%s (%s)", packageVersion, packageVersionCode) : null;

        TrackingItem item = new TrackingItem();
        item.setId(UUID.randomUUID().toString());
        item.setCreatedAtElapsedMs(SystemClock.elapsedRealtime());
        item.setCreatedAtEpochMs(Calendar.getInstance().getTimeInMillis());
        item.setOsVersion(Build.VERSION.RELEASE);
        item.setSdkVersion(Build.VERSION.SDK_INT);
        item.setDeviceManufacturer(Build.MANUFACTURER);
        item.setDeviceModel(Build.MODEL);
        item.setPackageName(packageAllArgsNotNull ? packageName : getPackageName());
        item.setPackageVersion(packageAllArgsNotNull ? pkgVerStr : getAppVersion());
        item.setCpnSdkVersion(String.format("%s (%d)", "1.15.2", Long.valueOf(63L)));
        item.setAppId(getUniqueID());
        item.setSignageId(signageId);
        item.setRefUserId(refUserId);
        item.setEventName(eventName);
        return item;
    }

    // No old Info, or no tracker row for the key, gives 0; the missing row's NullPointerException
    // is caught here.
    private long getLatestUpdateTime(String path, Info info) {
        if (info == null)
            return 0L;
        try (Realm db = openRealm()) {
            return db.where(UpdateTracker.class)
                    .equalTo("apiCallDescription", path).findFirst().getLatestAt();
        } catch (Exception e) {
            return 0L;
        }
    }

    // Copies in 1 KB chunks; only the output stream is closed here, not the input.
    private void writeStreamToFile(InputStream is, File target) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) != -1) {
                fos.write(buffer, 0, n);
            }
        }
    }

    // Deletes depth first: listFiles returns null for a plain file, which ends the recursion.
    // Errors are ignored, so a file that cannot be removed is left in place.
    private void deleteFiles(File... files) {
        if (files == null)
            return;
        for (File file : files) {
            try {
                if (file.exists()) {
                    deleteFiles(file.listFiles());
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // One update runs per thread. Its Realm is opened on the looper thread in onLooperPrepared,
    // which runs before any message. start builds the handler through getLooper, which waits for
    // the looper, so post works right after start.
    private class DataUpdateThread extends HandlerThread {
        Handler handler;
        Realm realm;
        boolean cancelled = false;

        public DataUpdateThread() {
            super("DataUpdateTransaction");
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            realm = openRealm();
        }

        /**
         * Setting cancelled makes runTask skip messages already queued, and post ignore new ones.
         */
        @Override
        public boolean quitSafely() {
            cancelled = true;
            return super.quitSafely();
        }

        @Override
        public void start() {
            super.start();
            handler = new Handler(getLooper());
        }

        private void runTask(RealmAction action) {
            if (cancelled)
                return;
            action.execute(realm);
        }

        public void post(RealmAction action) {
            if (!cancelled) {
                handler.post(() -> runTask(action));
            }
        }
    }

    // Runs uploadTrackingItems on the single scheduler; isEntry true forces an upload whatever the
    // pending count.
    public void aggregateReport(boolean isEntry) {
        Schedulers.single().scheduleDirect(() -> uploadTrackingItems(isEntry));
    }

    // Read without lock, so it may lag a change made on the update thread.
    public DataStatus getDataStatus() {
        return status;
    }

    public void setRefUserId(String refUserId) {
        this.refUserId = refUserId;
    }

    public void setSignId(String signId) {
        this.signageId = signId;
    }

    public interface SingleDataUpdateCallback {
        void onFinished();

        void onFailed();
    }

    public interface NearbyCallback {
        void onFinished(Exception e, List<Nearby> result);
    }

    // Options for building a route; values of the wrong type are ignored and the default kept.
    static class MapOptions {
        boolean useParent = true;
        boolean disabledPath = false;
        boolean keepNavigationFromCurrentLocationWhenError = false;
        double nodeSearchRadiusMeter = DEFAULT_SEARCH_RADIUS_METERS;

        MapOptions(Map<String, Object> map) {
            if (map == null)
                return;

            Object useParent = map.get(NAV_OPTION_USE_PARENT);
            if (useParent != null && useParent instanceof Boolean) {
                this.useParent = (boolean) useParent;
            }

            Object disabledPath = map.get(NAV_OPTION_DISABLED_PATH);
            if (disabledPath != null && disabledPath instanceof Boolean) {
                this.disabledPath = (boolean) disabledPath;
            }

            Object nodeSearchRadiusMeter = map.get(NAV_OPTION_NODE_SEARCH_RADIUS_METER);
            if (nodeSearchRadiusMeter != null && nodeSearchRadiusMeter instanceof Number) {
                this.nodeSearchRadiusMeter = ((Number) nodeSearchRadiusMeter).doubleValue();
                // NaN and infinite radii fall back to the 10 m default; negative finite values are
                // kept as given.
                if (Double.isNaN(this.nodeSearchRadiusMeter) || this.nodeSearchRadiusMeter == Double.NEGATIVE_INFINITY
                        || this.nodeSearchRadiusMeter == Double.POSITIVE_INFINITY) this.nodeSearchRadiusMeter = DEFAULT_SEARCH_RADIUS_METERS;
            }

            Object keepFlag = map.get("keepNavigationFromCurrentLocationWhenError");
            if (keepFlag != null && keepFlag instanceof Boolean) {
                this.keepNavigationFromCurrentLocationWhenError = (boolean) keepFlag;
            }
        }
    }

    // Pairs the resolved node with the object it came from: a POI or its parent, a tenant, a
    // location or a node.
    static class PathNodeEntry {
        final NodeInPath node;
        final Object data;

        PathNodeEntry(NodeInPath node, Object data) {
            this.node = node;
            this.data = data;
        }
    }

    // A unit of work run on the update thread with that thread's Realm.
    private interface RealmAction {
        void execute(Realm realm);
    }
}
