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

import turf.TurfDistance;

@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    private static final String LOG_TAG = "DataApi";
    private static final String ANALYTIC_EVENT_TAG = "AnalyticEvent";
    private static final String REALM_FILE_NAME = "cpnVenueData.realm";

    private static final String USER_ID_KEY = "com.galvetro.sdk.userId";
    // These request keys are also the keys of KeyValueTracker rows, as the lookups of
    // CATEGORY_ICONS_REQUEST_KEY and DEVICE_REQUEST_KEY below show. Changing a value stops
    // existing cached rows from being found.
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
    private static final String HTML_FORMAT = "html";
    private static final String TEXT_FORMAT = "text";
    private static final String LOCATION_MAPPING_REQUEST_KEY = "GET_LOCATION_MAPPING";
    private static final String FINGERPRINT_VERSION_REQUEST_KEY = "GET_FINGERPRINT_VERSION";
    private static final String FINGERPRINT_DATA_REQUEST_KEY = "GET_FINGERPRINT_DATA";
    private static final String ALL_FILTER = "all";

    private static final String PREFS_NAME = "com.galvetro.sdk.prefs";
    public static final String FIND_OPTIONS_BLACKLIST = "FIND_OPTIONS_BLACKLIST";
    static final double DEFAULT_SEARCH_RADIUS_METERS = 10.0;
    private static final int SIXTY_FOUR = 64;
    
    public static final String NAV_OPTION_NODE_SEARCH_RADIUS_METER = "nodeSearchRadiusMeter";
    public static final String NAV_OPTION_USE_PARENT = "useParent";
    public static final String NAV_OPTION_DISABLED_PATH = "disabledPath";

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

    // onProgress receives a whole-number percentage from the same formula used in
    // addDataUpdateCallback.
    public interface DataUpdateCallback {
        void onProgress(int progressInPercent);

        void onFinished();

        void onFailed();
    }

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

    private VenueApi apiService;
    private VenueAssetApi fingerprintService;
    private RealmConfiguration realmConfig;

    // Status starts as FIRST_LOADED, which addDataUpdateCallback reports to no one.
    private DataStatus status = DataStatus.FIRST_LOADED;
    private int pendingTasks = 0;
    private int finishedTasks = 0;
    private int finishedDownload = 0;
    private int completedExpectedTasks = 0;

    private AtomicInteger pendingDownloads = new AtomicInteger(0);
    private int lastProgressPercentage = 0;
    private AtomicInteger subtaskFinished = new AtomicInteger(0);

    private String userId = null;
    private String statusText = null;
    private String messageText = null;
    private String detailText = null;
    private String refUserId = null;

    private final List<DataUpdateCallback> callbacks = new ArrayList<>();
    private List<DataUpdateCallback> listCallbacks = new ArrayList<>();

    private final Object initLock = new Object();
    private DataStatus initStatus = DataStatus.FIRST_LOADED;
    private int initProgress = 0;
    private final List<DataUpdateCallback> initCallbacks = new ArrayList<>();
    private List<DataUpdateCallback> listInitCallbacks = new ArrayList<>();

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
    private String apiHost = "";
    private final String apiKey;

    private String venueCode = "";
    private String customStyle = null;
    private Context context;
    private File cacheDir;
    private Set<SDKConfig.OptionalApi> optionalApis;

    // Report item config
    private final int METRIC_PENDING_UPLOAD_THRESHOLD;
    private final int METRIC_UPLOAD_BATCH_SIZE;
    private final int METRIC_MAX_RETRY;
    private final int METRIC_EXPIRED_PERIOD_SEC;
    private final int METRIC_CLEANING_MIN_PERIOD_SEC;
    private final int METRIC_UPLOAD_BATCH_INTERVAL_SEC;

    // Retry config
    private final int maxRetryCount;
    private final int retryWaitFixedSeconds;
    private final int retryWaitRandomeSeconds;
    private Random random = new Random();

    private final Object lock = new Object();

    /**
     * Initialize DataApi
     *
     * @param context The activity context
     * @param config  Configuration for DataApi
     */
    DataApi(Context context, SDKConfig config) {
        // The application context is kept instead of the context passed in, so this instance does
        // not hold on to an activity.
        this.context = context.getApplicationContext();

        venueCode = config.getVenueCode();
        apiHost = config.getBaseHostUrl();
        customStyle = config.getCustomStyle();
        optionalApis = config.getEnabledOptionalApis();

        // The private directory name is derived from apiHost and venueCode. The Realm file is
        // stored in it, so the cache is tied to that host and venue pair.
        cacheDir = this.context.getDir(generateNameUuid(apiHost, venueCode), Context.MODE_PRIVATE);

        Resources res = this.context.getResources();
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
        maxRetryCount = Math.max(res.getInteger(R.integer.cpn_venue_data_max_retry), 1);
        // Math.max sets a floor on each resource value, for example a configured 0 becomes 1
        // second of fixed wait. The random part may stay 0, which leaves only the fixed wait
        // between retries.
        retryWaitFixedSeconds = Math.max(res.getInteger(R.integer.cpn_venue_data_fixed_wait_between_retry_sec), 1);
        retryWaitRandomeSeconds = Math.max(res.getInteger(R.integer.cpn_venue_data_random_wait_between_retry_sec), 0);

        SDKConfig.ServerCredential serverCredential = config.getServerCredential();

        // Create service for venue data API
        int connectionTimeout = res.getInteger(R.integer.cpn_venue_data_connection_timeout_sec);
        int readTimeout = res.getInteger(R.integer.cpn_venue_data_read_timeout_sec);
        int writeTimeout = res.getInteger(R.integer.cpn_venue_data_write_timeout_sec);

        apiService = ApiClient.getClient(apiHost, serverCredential.clientId, serverCredential.clientSecret, serverCredential.username, serverCredential.password,
                connectionTimeout, readTimeout, writeTimeout).create(VenueApi.class);

        // The fingerprint service uses the same host and credentials as the venue data service but
        // its own timeouts.
        int fingerprintConnectTimeout = res.getInteger(R.integer.cpn_location_data_connection_timeout_sec);
        int fingerprintReadTimeout = res.getInteger(R.integer.cpn_location_data_read_timeout_sec);
        int fingerprintWriteTimeout = res.getInteger(R.integer.cpn_location_data_write_timeout_sec);

        fingerprintService = ApiClient.getClient(apiHost, serverCredential.clientId, serverCredential.clientSecret, serverCredential.username, serverCredential.password,
                fingerprintConnectTimeout, fingerprintReadTimeout, fingerprintWriteTimeout).create(VenueAssetApi.class);

        // Configure Realm
        Realm.init(context);
        // Realm.init must run before the builder is used. deleteRealmIfMigrationNeeded discards
        // the cached file on a schema mismatch instead of migrating it, so all venue data has to
        // be downloaded again.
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
        // Locks are taken in the order callbacks then lock. Any other path that holds both should
        // take them in the same order so the two cannot wait on each other.
        synchronized (callbacks) {
            if (callback == null) return;

            // Check duplicate callback
            int duplicate = callbacks.indexOf(callback);
            // Registering the same callback again is ignored, and it gets no second status report.
            if (duplicate != -1) {
                return;
            }

            // Report the current status to the new callback
            synchronized (lock) {
                // A new callback is told the current state at once. FIRST_LOADED falls through
                // with no call, so it only hears about later updates.
                switch (status) {
                    case UPDATING:
                        // Progress is the share of finished downloads plus finished tasks over
                        // pending tasks. For example, 3 downloads and 5 tasks done out of 16
                        // pending gives (3 + 5) / 16 * 100 = 50.
                        callback.onProgress((int)((double)(finishedDownload + finishedTasks)/pendingTasks * 100));
                        break;
                    case READY_UPDATED:
                    case READY_NOTUPDATED:
                        callback.onFinished();
                        break;
                    case FAILED:
                        callback.onFailed();
                        break;
                }
            }

            callbacks.add(callback);
            // listCallbacks is replaced with a fresh copy rather than edited in place. A list
            // handed out earlier keeps its old contents while being iterated.
            listCallbacks = new ArrayList<>(callbacks);
        }
    }

    /**
     * Find the ids of all nodes within the radius of the specified location on the same zone and level
     */
    public List<String> findAllNearestNodes(VenueLocation l, double searchRadius) {
        List<String> idResult = new ArrayList<>();
        // The prefix is zone and level joined by "|". For example, zone "A" and level 1 give
        // "A|1", which is compared against the start of each node's section.
        String webMapZonalCode = l.zone + "|" + l.level;
        Point locationPt = l.getTurfPoint();

        try (Realm realm = this.openRealm()) {
            List<NodeInPath> nodeInPaths = realm.where(NodeInPath.class).findAll();
            for (NodeInPath nodeInPath : nodeInPaths) {
                if (nodeInPath.realmGet$section().startsWith(webMapZonalCode)) {
                    // Point.fromLngLat takes longitude first, and distance is asked for in metres
                    // so it can be compared directly with searchRadius.
                    double distance = TurfDistance.distance(Point.fromLngLat(nodeInPath.realmGet$longitude(), nodeInPath.realmGet$latitude()), locationPt, "meters");
                    if (distance <= searchRadius) {
                        idResult.add(nodeInPath.realmGet$id());
                    }
                }
            }
        }

        return idResult;
    }

    // Delegates to the overload that takes a third argument, passing null.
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
        // A null option map returns null without searching. An empty map also returns null,
        // because only the FIND_* keys that are present enable a category.
        if (findOptions == null) return null;

        boolean matchZone, matchLevel;
        Object toReturn = null;

        // Category slug filtering
        List<String> categorySlugWhitelists = new ArrayList<>();
        List<String> categorySlugBlacklist = new ArrayList<>();

        // A missing whitelist or blacklist stays an empty list, so the category checks below never
        // see null from here.
        if (findOptions.containsKey(FindOptions.WHITELIST_CATEGORY)) {
            categorySlugWhitelists = (List<String>)findOptions.get(FindOptions.WHITELIST_CATEGORY);
        }

        if (findOptions.containsKey(FindOptions.BLACKLIST_CATEGORY)) {
            categorySlugBlacklist = (List<String>)findOptions.get(FindOptions.BLACKLIST_CATEGORY);
        }

        // Location filtering
        if (findOptions.containsKey(FindOptions.MATCH_AREA)) {
            // MATCH_AREA sets both level and zone matching and overrides MATCH_LEVEL and
            // MATCH_SECTION. Without it, each check defaults to true when its key is absent.
            matchZone = matchLevel = (boolean)findOptions.get(FindOptions.MATCH_AREA);
        } else {
            matchLevel = findOptions.containsKey(FindOptions.MATCH_LEVEL) ? (boolean)findOptions.get(FindOptions.MATCH_LEVEL) : true;
            matchZone = findOptions.containsKey(FindOptions.MATCH_SECTION) ? (boolean)findOptions.get(FindOptions.MATCH_SECTION) : true;
        }

        try (Realm realm = this.openRealm()) {
            // 1E9 means nothing has been found yet. Occupants, amenities, tenants and devices all
            // compete for one nearest result. The strict "<" keeps the earlier match on a tie, in
            // that category order.
            double distanceFromLastFoundItem = 1E9;

            if (findOptions.containsKey(FindOptions.FIND_OCCUPANT)) {
                List<Poi> occupantList = getOccupants();

                for (Poi occupant : occupantList) {
                    if (matchesLevel(matchLevel, location, occupant.getLevel())
                            && matchesZone(matchZone, location, occupant.getZoneCode())
                            && matchesCategorySlugs(categorySlugWhitelists, occupant.getOccupantCategories())
                            && !matchesAnyCategory(categorySlugBlacklist, occupant.getOccupantCategories())) {

                        // An occupant with no node is skipped, because distance is measured from
                        // its node and not from the POI itself.
                        NodeInPath occupantNode = findNodeForPoi(occupant, realm, "");
                        if (occupantNode != null) {
                            double distance = GeometryUtil.distance(
                                    location.getTurfPoint(),
                                    location.level,
                                    Point.fromLngLat(occupantNode.realmGet$longitude(), occupantNode.realmGet$latitude()),
                                    occupantNode.getLevel()
                            );

                            // The radius is inclusive, so an item exactly searchRadius metres away
                            // still counts.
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
                                    Point.fromLngLat(amenityNode.realmGet$longitude(), amenityNode.realmGet$latitude()),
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
                    // a Level lookup in its own Realm to get the number to compare.
                    if (matchesLevel(matchLevel, location, getLevelByCode(tenant.getLevel()).getLevel())
                            && matchesZone(matchZone, location, tenant.getBuildingCode())
                            && matchesCategorySlugs(categorySlugWhitelists, tenant.getOccupantCategories())
                            && !matchesAnyCategory(categorySlugBlacklist, tenant.getOccupantCategories())) {

                        NodeInPath tenantNode = findNodeById(tenant.getNode(), realm);
                        if (tenantNode != null) {
                            double distance = GeometryUtil.distance(
                                    location.getTurfPoint(),
                                    location.level,
                                    Point.fromLngLat(tenantNode.realmGet$longitude(), tenantNode.realmGet$latitude()),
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
                    // Devices are filtered by level and zone only; the category whitelist and
                    // blacklist are not applied. The node must exist before the level and zone
                    // checks can read it.
                    NodeInPath deviceNode = getNodeFromNodeId(device.getNode());
                    if ((deviceNode != null)
                            && matchesLevel(matchLevel, location, deviceNode.getLevel())
                            && matchesZone(matchZone, location, deviceNode.getSection())) {
                        double distance = GeometryUtil.distance(
                                location.getTurfPoint(),
                                location.level,
                                Point.fromLngLat(deviceNode.realmGet$longitude(), deviceNode.realmGet$latitude()),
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
            // Any exception raised while finding the node or reading its id returns null instead
            // of propagating.
            return this.findNearestNode(location, searchRadius, realm).realmGet$id();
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

    public LatLng getLatLngOfNodeId(final String nodeId) {
        try (Realm realm = this.openRealm()) {
            NodeInPath nodeInPath = this.findNodeById(nodeId, realm);
            // LatLng takes latitude first, the reverse of Point.fromLngLat used elsewhere in this
            // class.
            return new LatLng(nodeInPath.realmGet$latitude(), nodeInPath.realmGet$longitude());
        }
    }

    public List<Category> getCategories() {
        try (Realm realm = this.openRealm()) {
            final RealmResults<Category> categories = realm.where(Category.class).findAll();
            // copyFromRealm detaches the results. Managed Realm objects become unusable once
            // try-with-resources closes the Realm, so returning them directly would hand callers
            // dead objects.
            return realm.copyFromRealm(categories);
        }
    }

    public Level getLevelByCode(String levelCode) {
        try (Realm realm = this.openRealm()) {
            final Level level = realm.where(Level.class).equalTo("code",levelCode).findFirst();
            // An unknown level code returns null rather than throwing.
            if(level==null) return null;
            return realm.copyFromRealm(level);
        }
    }

    public Level getLevelByZoneAndIntLevel(String zoneCode, int level) {
        try (Realm realm = this.openRealm()) {
            // Both zoneCode and the integer level must match, and only the first such Level is
            // returned.
            final Level levelRealm = realm.where(Level.class).equalTo("zoneCode",zoneCode).equalTo("level",level).findFirst();
            if(levelRealm==null) return null;
            return realm.copyFromRealm(levelRealm);
        }
    }

    public Map<String, File> getAllCategoryIconFile() {
        try (Realm realm = this.openRealm()) {

            final KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", CATEGORY_ICONS_REQUEST_KEY).findFirst();
            // The tracker value names a folder under cacheDir that holds one icon file per
            // category slug. The map is built from slugs, and a listed File may not exist on disk.
            File categoryIconFile =  new File(cacheDir, keyValueTracker.getValue());

            Map<String, File> map = new HashMap<>();

            List<Category> categories = realm.where(Category.class).findAll();
            for (Category category : categories) {
                map.put(category.getSlug(), new File(categoryIconFile, category.getSlug()));
            }
            return map;
        }
    }

    public Device getDevice() {
        try (Realm realm = this.openRealm()) {
            final KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", DEVICE_REQUEST_KEY).findFirst();
            // If no device code has been tracked, or the tracked code has no Device row, the
            // result is null.
            if(keyValueTracker == null) return null;
            final Device data = realm.where(Device.class).equalTo("code", keyValueTracker.getValue()).findFirst();
            if(data == null) return null;
            return realm.copyFromRealm(data);
        }
    }

    public List<Poi> getAmenities() {
        try (Realm realm = this.openRealm()) {
            // Only rows whose type is exactly "amenity" are returned, so the stored type string
            // must match this literal.
            final RealmResults<Poi> pois = realm.where(Poi.class).equalTo("type", "amenity").findAll();
            return realm.copyFromRealm(pois);
        }
    }

    public List<Tenant> getLandmarks() {
        try (Realm realm = this.openRealm()) {
            // Landmarks and hotels are both Tenant rows told apart only by their type field.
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
}
