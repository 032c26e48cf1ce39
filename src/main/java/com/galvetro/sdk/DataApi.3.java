package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.Log;
import com.galvetro.sdk.data.db.realm.Building;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Device;
import com.galvetro.sdk.data.db.realm.DeviceSlug;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.KeyValueTracker;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.LocationEngineInfo;
import com.galvetro.sdk.data.db.realm.LocationMapping;
import com.galvetro.sdk.data.db.realm.NodeConvey;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.NodeToNodeRoute;
import com.galvetro.sdk.data.db.realm.Notification;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.db.realm.UpdateTracker;
import com.galvetro.sdk.data.model.VenueLocation;

import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    // Key of the tracker whose value names the cached GeoJson file under cacheDir.
    private static final String KEY_GEO_JSON = "GET_GEO_JSON";

    private String venueCode = "";
    private final String apiKey;
    private final int connectTimeout;
    private String baseHostUrl = "";
    private String customStyle = null;
    private Set<SDKConfig.OptionalApi> optionalApis;
    private final int pageSize;
    private final List<DataUpdateCallback> callbacks;
    private List<DataUpdateCallback> callbackSnapshot;
    private final Object callbackLock;
    private final List<DataUpdateCallback> initCallbackLock;
    private List<DataUpdateCallback> initCallbacks;
    private boolean initialized = false;
    private DataStatus status;
    private DataStatus initialStatus;
    private int completedTasks;
    private int initCount;
    private int activeCount = 0;
    private final int cacheSize;
    private final int batchSize;
    private final int batchSize2;
    private final int retryDelay;
    private long lastUploadTime = -1;
    private long lastCheckedMillis = -1;
    private final Object lock = new Object();
    private Context context;
    private VenueApi apiService;
    private VenueAssetApi fingerprintService;
    private String categoryIconDir;
    private String fingerprintFile;
    private String cachedVersion;
    private File cacheDir;
    private RealmConfiguration realmConfig;

    public enum DataStatus {
        FIRST_LOADED, UPDATING, READY_UPDATED, READY_NOTUPDATED, FAILED
    }

    public enum FindOptions {
        FIND_OCCUPANT, FIND_AMENITY, FIND_TENANT, FIND_DEVICE, BLACKLIST_CATEGORY, WHITELIST_CATEGORY, MATCH_AREA, MATCH_LEVEL, MATCH_SECTION
    }

    public interface DataUpdateCallback {
        void onProgress(int completedTasks);

        void onFailed();

        void onFinished();
    }

    public interface SingleDataUpdateCallback {
        void onFailed();

        void onFinished();
    }

    private class DataUpdateThread extends HandlerThread {
        Realm realm;
        Handler handler;
        boolean cancelled = false;

        public DataUpdateThread() {
            super("DataUpdateTransaction");
        }

        /**
         * This is checked again at run time because actions queued before quitSafely() are still
         * delivered; after cancellation they become no-ops.
         */
        private void runAction(RealmAction action) {
            if (cancelled) {
                return;
            }
            action.execute(realm);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // Realm instances are bound to the thread that opened them, so the Realm is opened
            // here on the looper thread. It is ready before any posted action runs.
            realm = openRealm();
        }

        @Override
        public boolean quitSafely() {
            cancelled = true;
            return super.quitSafely();
        }

        @Override
        public void start() {
            super.start();
            // getLooper() blocks until the thread's looper exists, so the handler can be built
            // right after start().
            handler = new Handler(getLooper());
        }

        public void post(RealmAction action) {
            if (!cancelled) {
                handler.post(() -> runAction(action));
            }
        }
    }

    // Runs only from FIRST_LOADED or FAILED, so a call made while an update is in progress or
    // after data is ready is ignored. The whole check-and-start sequence holds lock, so two
    // concurrent calls cannot both start an update.
    public void initialize() {
        synchronized (lock) {
            if (status != DataStatus.FIRST_LOADED && status != DataStatus.FAILED) {
                return;
            }
            status = DataStatus.UPDATING;
            completedTasks = 0;
            cachedVersion = null;
            categoryIconDir = null;
            fingerprintFile = null;
            Info oldInfo;
            try (Realm realm = openRealm()) {
                final Info info = realm.where(Info.class).findFirst();
                // The Realm closes at the end of this block, so the Info is copied out; a managed
                // object could not be read after close.
                oldInfo = info != null ? realm.copyFromRealm(info) : null;
            } catch (Exception e) {
                // Leaving the status FAILED lets a later initialize() call try again.
                status = DataStatus.FAILED;
                return;
            }
            if (oldInfo == null) {
                startUpdate(null);
            } else if (!oldInfo.getBaseHostUrl().equals(baseHostUrl) || !oldInfo.getVenueCode().equals(venueCode)) {
                Log.i("DataApi", "Old data is irrelevant. Trigger complete removal");
                try (Realm realm = openRealm()) {
                    final KeyValueTracker geoJsonKeyTracker = realm.where(KeyValueTracker.class).equalTo("key", KEY_GEO_JSON).findFirst();
                    if (geoJsonKeyTracker != null) {
                        // Tracker values are file names relative to cacheDir.
                        deleteFiles(new File[]{new File(cacheDir, geoJsonKeyTracker.getValue())});
                    }
                    final KeyValueTracker categoryIconKeyTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_CATEGORY_ICONS").findFirst();
                    if (categoryIconKeyTracker != null) {
                        deleteFiles(new File[]{new File(cacheDir, categoryIconKeyTracker.getValue())});
                    }
                    final KeyValueTracker poiIconKeyTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_POI_ICONS").findFirst();
                    if (poiIconKeyTracker != null) {
                        deleteFiles(new File[]{new File(cacheDir, poiIconKeyTracker.getValue())});
                    }
                } catch (Exception e) {
                    // A failed file deletion is only logged; the table wipe below still runs.
                    Log.e("DataApi", "Error in executing complete removal of old data");
                    e.printStackTrace();
                }
                // All content tables are cleared in one transaction. Location engine tables are
                // handled separately in prepareLocationEngine.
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
                // Same host and venue: the old Info goes along so each fetch can ask for changes
                // since its last update time.
                startUpdate(oldInfo);
            }
        }
    }

    // Null is ignored. callbackSnapshot is rebuilt after each change, so iteration over it is
    // unaffected by later add/remove.
    public void removeDataUpdateCallback(DataUpdateCallback callback) {
        synchronized (callbacks) {
            if (callback == null) {
                return;
            }
            callbacks.remove(callback);
            callbackSnapshot = new ArrayList<>(callbacks);
        }
    }

    public void reportCustomEvent(String eventAction, Map<String, String> content) {
        reportCustomEvent(eventAction, content, null, null, -1);
    }

    /**
     * Report POI view event for metric
     */
    public void reportViewPoiEvent(Poi poi) {
        final TrackingItem item = createTrackingItem("view");
        TrackingContentKeyValue.addtoList(item.realmGet$content(), "object_type", "poi");
        // object_slug and poi_code both carry the POI code.
        TrackingContentKeyValue.addtoList(item.realmGet$content(), "object_slug", poi.getCode());
        TrackingContentKeyValue.addtoList(item.realmGet$content(), "object_name_en", poi.getName().getEn());
        TrackingContentKeyValue.addtoList(item.realmGet$content(), "poi_code", poi.getCode());
        // The item is built on the caller's thread; storing it happens on the scheduler.
        Schedulers.d().f(() -> trackItem(item));
    }

    // Each call starts its own update thread. An exception while starting or posting is reported
    // through onFailed.
    public void setDevice(String apiKey, SingleDataUpdateCallback callback) {
        try {
            final DataUpdateThread transaction = new DataUpdateThread();
            transaction.start();
            transaction.post((realm) -> storeDeviceKey(apiKey, transaction, callback, realm));
        } catch (Exception e) {
            callback.onFailed();
        }
    }

    // The data step is marked finished even on error, so initial loading still completes.
    private void onFingerprintVersionError(Throwable throwable) throws Exception {
        Log.e("DataApi", "Fingerprint data version API: Error getting version");
        throwable.printStackTrace();
        onInitialLoadFinished("GET_FINGERPRINT_DATA");
    }

    // Returns how many requests were started: 0 when the Device optional API is disabled, 1
    // otherwise. The retry count passes to the error handler.
    private int startDeviceListFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        if (!optionalApis.contains(SDKConfig.OptionalApi.Device)) {
            Log.i("DataApi", "Device List API: Disabled");
            return 0;
        }

        Log.i("DataApi", String.format("Device List API: Trigger, retry=%d", retryCount));
        apiService.fetchSignageDevices(venueCode, "all", getLatestUpdateTime("GET_DEVICE_LIST", oldInfo), 1)
                .I5(Schedulers.d())
                .E5(list -> syncDeviceList(transaction, list),
                        e -> onDeviceListError(retryCount, transaction, oldInfo, e));
        return 1;
    }

    private int startGeoJsonFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        Log.i("DataApi", String.format("GeoJson API: Trigger, retry=%d", retryCount));
        apiService.fetchVenueGeo(venueCode, customStyle, "all", getLatestUpdateTime(KEY_GEO_JSON, oldInfo))
                .I5(Schedulers.d())
                .E5(response -> saveGeoJson(oldInfo, transaction, response),
                        e -> onGeoJsonError(retryCount, oldInfo, transaction, e));
        return 1;
    }

    private void startInfoFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        Log.i("DataApi", String.format("Info API: Trigger, retry=%d", retryCount));
        apiService.fetchVenueInfo(venueCode)
                .I5(Schedulers.d())
                .E5(info -> queueUpdate(transaction, oldInfo, info),
                        e -> onInfoError(retryCount, oldInfo, transaction, e));
    }

    private int startLevelFetch(DataUpdateThread transaction, Info oldInfo, int retryCount) {
        Log.i("DataApi", String.format("Level API: Trigger, retry=%d", retryCount));
        apiService.fetchLevels(venueCode, "all", getLatestUpdateTime("GET_LEVELS", oldInfo))
                .I5(Schedulers.d())
                .E5(levels -> syncLevels(transaction, levels),
                        e -> onLevelError(retryCount, oldInfo, transaction, e));
        return 1;
    }

    // Runs once from FIRST_LOADED or FAILED, guarded by callbackLock. It always returns true, so
    // its result carries no outcome.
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
            // If no record exists, or the record is for another host or venue, the mapping data,
            // the fingerprint version tracker, and the fingerprint file with its tracker are
            // removed. Then the current venue and host are recorded so the next run keeps the
            // data.
            if (locationEngineInfo == null || !locationEngineInfo.getBaseHostUrl().equals(baseHostUrl) || !locationEngineInfo.getVenueCode().equals(venueCode)) {
                Log.i("DataApi", "Current location engine data is unavailable or irrelevant. Trigger complete removal");
                realm.delete(LocationMapping.class);
                realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_VERSION").findAll().deleteAllFromRealm();
                KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").findFirst();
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
        // The mapping step is reported as finished without fetching, then the fingerprint version
        // check starts.
        skipLocationMappingFetch();
        startFingerprintVersionFetch();
        return true;
    }

    // Throttled; removes analytic items that are too old or have used up their upload retries
    private void cleanupExpiredTrackingItems() {
        long elapsedMillis = SystemClock.elapsedRealtime();
        // Cleanup runs at most once every batchSize2 seconds; with batchSize2 = 60, calls within
        // 60000 ms of the last run return at once. -1 means it has never run. elapsedRealtime is
        // used because wall-clock changes do not affect it.
        if (lastCheckedMillis != -1 && elapsedMillis - lastCheckedMillis < (long) batchSize2 * 1000) {
            return;
        }
        lastCheckedMillis = elapsedMillis;

        try (Realm realm = openRealm()) {
            realm.beginTransaction();
            // Cutoff in epoch ms, matching createdAtEpochMs. With cacheSize = 86400, items created
            // more than one day ago expire.
            long expiredEpochMs = Calendar.getInstance().getTimeInMillis() - (long) cacheSize * 1000;
            // Items currently marked as uploading are never removed. Others go if they are past
            // the cutoff or have reached pageSize upload retries.
            RealmResults<TrackingItem> expired = realm.where(TrackingItem.class)
                    .equalTo("isUploading", false)
                    .beginGroup()
                    .lessThan("createdAtEpochMs", expiredEpochMs)
                    .or().greaterThanOrEqualTo("uploadRetryCount", pageSize)
                    .endGroup()
                    .findAll();
            int count = expired.size();
            expired.deleteAllFromRealm();
            realm.commitTransaction();
            if (count != 0) {
                Log.d("DataApi", String.format("%s: Remove %d expired analytic items", "AnalyticEvent", count));
            }
        }
    }

    // Clears every isUploading flag; flagged items are otherwise excluded from expiry cleanup.
    private void resetUploadingItems2() {
        try (Realm realm = openRealm()) {
            realm.beginTransaction();
            RealmResults<TrackingItem> results = realm.where(TrackingItem.class).equalTo("isUploading", true).findAll();
            int count = results.size();
            for (TrackingItem item : results) {
                item.realmSet$isUploading(false);
            }
            realm.commitTransaction();
            if (count != 0) {
                Log.d("DataApi", String.format("%s: Reset %d analytic items marked as uploading", "AnalyticEvent", count));
            }
        }
    }

    void removeSingleCallback(DataUpdateCallback callback) {
        synchronized (initCallbackLock) {
            if (callback == null) {
                return;
            }
            initCallbackLock.remove(callback);
            initCallbacks = new ArrayList<>(initCallbackLock);
        }
    }

    // Null when no fingerprint data file has been recorded.
    File getFingerprintDataFile() {
        try (Realm realm = openRealm()) {
            final KeyValueTracker fingerprintDataTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").findFirst();

            if (fingerprintDataTracker != null) {
                return new File(cacheDir, fingerprintDataTracker.getValue());
            }
        }
        return null;
    }

    // Any failure, including a missing GeoJson tracker, yields an empty string. Bytes are decoded
    // with the platform default charset.
    String readGeoJsonText() {
        try (Realm realm = openRealm()) {
            String geoJsonFilename = realm.where(KeyValueTracker.class).equalTo("key", KEY_GEO_JSON).findFirst().getValue();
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

    // Reads bounding.coordinates from the cached GeoJson and flattens the pairs. For example,
    // [[1.0,2.0],[3.0,4.0]] becomes [1.0,2.0,3.0,4.0]. Returns null if the tracker is missing, the
    // file cannot be parsed, or the key is absent.
    ArrayList<Double> getBoundingCoordinates() {
        String geoJsonFilename;
        try (Realm realm = openRealm()) {
            geoJsonFilename = realm.where(KeyValueTracker.class)
                    .equalTo("key", KEY_GEO_JSON)
                    .findFirst()
                    .getValue();
        } catch (Exception e) {
            Log.e("DataApi", "Error getting GeoJson filename");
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
                                // Each inner array must hold exactly two numbers; a longer one
                                // makes endArray() throw and the result is null.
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
            Log.e("DataApi", "Error parsing boundary information from GeoJson file");
            e.printStackTrace();
        }

        return null;
    }

    // A null map is replaced. The find flag is added only if absent, so a caller-supplied value is
    // kept. A non-null caller map is modified in place.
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

    // Returns a detached copy, usable after the Realm closes; null when nothing is stored.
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
        options.put("disabledPath", disabledPath);
        return getNavigationPath(origin, destination, options);
    }

    List<LocationMapping> getLocationMappings() {
        try (Realm realm = openRealm()) {
            RealmResults<LocationMapping> results = realm.where(LocationMapping.class).findAll();
            if (results != null) {
                return realm.copyFromRealm(results);
            }
            return null;
        }
    }

    void startBackgroundPrepare() {
        io.reactivex.k0_2.j0(this::prepareLocationEngine).e1(Schedulers.d()).Z0();
    }

    void startFingerprintVersionFetch() {
        Log.i("DataApi", "Fingerprint data version API: Trigger");
        fingerprintService.fetchOfflineVersion(venueCode)
                .I5(Schedulers.d())
                .E5(offlineFingerprint -> checkFingerprintVersion(offlineFingerprint),
                        e -> onFingerprintVersionError(e));
    }

    void skipLocationMappingFetch() {
        Log.i("DataApi", "Location Mapping API: Skip");
        onInitialLoadFinished("GET_LOCATION_MAPPING");
    }

    public void reportCustomEvent(String eventAction, Map<String, String> content, String category, String label, int value) {
        Schedulers.d().f(() -> addTrackingEvent(eventAction, category, label, value, content));
    }

    // Null and already registered callbacks are ignored. If initial loading already finished or
    // failed, the callback is invoked at once, while both locks are held, and still registered.
    // Locks are taken in the order initCallbackLock, then callbackLock.
    void addSingleCallback(DataUpdateCallback callback) {
        synchronized (initCallbackLock) {
            if (callback == null || initCallbackLock.indexOf(callback) != -1) {
                return;
            }
            synchronized (callbackLock) {
                switch (initialStatus) {
                    case READY_NOTUPDATED:
                    case READY_UPDATED:
                        callback.onFinished();
                        break;
                    case FAILED:
                        callback.onFailed();
                        break;
                }
            }
            initCallbackLock.add(callback);
            initCallbacks = new ArrayList<>(initCallbackLock);
        }
    }

    // Every call returns an instance the caller must close; each use here closes it through
    // try-with-resources or finally.
    private Realm openRealm() {
        return Realm.getInstance(realmConfig);
    }
}
