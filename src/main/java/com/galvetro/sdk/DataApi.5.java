package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;
import com.galvetro.sdk.data.db.realm.Building;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.NodeToNodeRoute;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.model.Analytics;
import com.galvetro.sdk.data.model.Tenants;
import com.galvetro.sdk.data.model.VenueLocation;

import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    public enum DataStatus {
        FIRST_LOADED,
        UPDATING,
        READY_UPDATED,
        READY_NOTUPDATED,
        FAILED
    }

    // Runs every Realm write of one update on its own looper thread. The Realm opened here belongs
    // to this thread, so all Realm work for the update must go through post().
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
            // The Realm is opened on the new thread, so it is never touched from the caller's
            // thread.
            realm = openRealm();
        }

        @Override
        public void start() {
            super.start();
            // getLooper() waits until the looper is prepared, so the handler exists before any
            // post() call can use it.
            handler = new Handler(getLooper());
        }

        @Override
        public boolean quitSafely() {
            // Set before quitting so later post() calls are dropped, and tasks already queued do
            // nothing when they run.
            cancelled = true;
            return super.quitSafely();
        }

        private void runTask(RealmAction action) {
            // Checked again at run time because a task may have been queued before quitSafely()
            // was called.
            if (cancelled) return;
            action.execute(realm);
        }

        public void post(RealmAction action) {
            if (!cancelled) {
                handler.post(() -> runTask(action));
            }
        }
    }

    private DataStatus status;
    private String venueCode = "";
    private String baseHostUrl = "";
    private File cacheDir;
    private Context context;
    private final String apiKey;
    private String signageId;
    private String refUserId;
    private Set<SDKConfig.OptionalApi> optionalApis;
    private VenueApi apiService;

    private String customStyle = null;
    private boolean initialized = false;
    private int activeCount = 0;
    private final int connectTimeout;
    private final int batchSize;
    private long lastUploadTime = -1L;
    private final int maxRetry;
    private final int retryDelay;
    private long lastCheckedMillis = -1L;
    private final int cacheSize;
    private final int pageSize;
    private final int batchSize2;

    private final Object lock = new Object();

    // Returns 1 to signal that a request was started. The response is parsed by parsePathJson;
    // errors go to onPathError with the same fingerprint for the retry.
    private int triggerPathApi(DataUpdateThread thread, Info pathInfo, String fingerprint, int retryCount) {
        Log.i("DataApi", String.format("Path API: Trigger, retry=%d", retryCount));
        apiService.fetchPaths(this.venueCode, "all", getLatestUpdateTime("GET_PATH_DATA", pathInfo), fingerprint)
            .I5(Schedulers.d())
            .E5(
                response -> this.onPathResponse(pathInfo, thread, response),
                throwable -> this.onPathError(retryCount, pathInfo, thread, fingerprint, throwable)
            );
        return 1;
    }

    private void runGeoJsonTrigger(DataUpdateThread thread, Info pathInfo, int currentRetry) {
        triggerGeoJsonApi(thread, pathInfo, currentRetry);
    }

    private void onPathResponse(Info pathInfo, DataUpdateThread thread, ResponseBody responseBody) throws Exception {
        this.parsePathJson(responseBody, pathInfo, thread);
    }

    private void onPathError(int currentRetry, Info pathInfo, DataUpdateThread thread, String fingerprint, Throwable throwable) throws Exception {
        Log.e("DataApi", "Path API: Cannot trigger");
        throwable.printStackTrace();

        // A failure at retryCount == maxRetry aborts the update. For example, with maxRetry 3 the
        // retries are numbered 1 to 3, and a failure of retry 3 aborts.
        if (currentRetry + 1 > maxRetry) {
            Log.e("DataApi", "Path API: Reach maximum retry. Abort");
            failUpdateOnThread(pathInfo, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i("DataApi", String.format("Path API: Retry in %d second", currentRetryDelay));
        // The retry starts from the scheduler after the delay, not from the update thread.
        Schedulers.d().scheduleDirect(
            () -> this.runPathTrigger(thread, pathInfo, fingerprint, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void onSpecialError(int currentRetry, Info pathInfo, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e("DataApi", "Special API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e("DataApi", "Special API: Reach maximum retry. Abort");
            failUpdateOnThread(pathInfo, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i("DataApi", String.format("Special API: Retry in %d second", currentRetryDelay));
        Schedulers.d().scheduleDirect(
                () -> this.runSpecialTrigger(thread, pathInfo, categoryMap, currentRetry + 1),
                currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runSyncStep(DataUpdateThread thread, Info pathInfo, int currentRetry) {
        triggerSyncStep(thread, pathInfo, currentRetry);
    }

    // Returns 0 when the Hotel API is not enabled in optionalApis and no request is sent, and 1
    // when one is started.
    private int triggerHotelApi(DataUpdateThread thread, Info pathInfo, Map<String, Category> categoryMap, int retryCount) {
        if (!optionalApis.contains(SDKConfig.OptionalApi.Hotel)) {
            Log.i("DataApi", "Hotel API: Disabled");
            return 0;  // Not called
        }
        Log.i("DataApi", String.format("Hotel API: Trigger, retry=%d", retryCount));
        apiService.fetchTenants(this.venueCode, "hotel", null, "all", getLatestUpdateTime("GET_HOTEL", pathInfo))
            .I5(Schedulers.d())
            .E5(
                response -> this.syncTenants(thread, categoryMap, response),
                throwable -> this.onHotelError(retryCount, pathInfo, thread, categoryMap, throwable)
            );
        return 1;
    }

    private void onIconDownloadError(String code, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e("DataApi", String.format("POI icon: Error downloading code=%s", code));
        throwable.printStackTrace();
        finishIconDownload(false, thread);
    }

    private void onGeoJsonError(int currentRetry, Info pathInfo, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e("DataApi", "GeoJson API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e("DataApi", "GeoJSON API: Reaches maximum retry. Abort");
            failUpdateOnThread(pathInfo, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i("DataApi", String.format("GeoJSON API: Retry in %d second", currentRetryDelay));
        Schedulers.d().scheduleDirect(
            () -> this.runGeoJsonTrigger(thread, pathInfo, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runPathTrigger(DataUpdateThread thread, Info pathInfo, String fingerprint, int currentRetry) {
        triggerPathApi(thread, pathInfo, fingerprint, currentRetry);
    }

    private void finishDeviceList(DataUpdateThread thread, Realm realm) {
        finishTaskCounted("GET_DEVICE_LIST", realm, thread, true);
    }

    private void updateOfficeTenants(DataUpdateThread thread, Map<String, Category> categoryMap, Tenants tenants) throws Exception {
        thread.post(realm -> saveOfficeTenants(tenants, categoryMap, thread, realm));
    }

    private void onServiceError(int currentRetry, Info pathInfo, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e("DataApi", "Service API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e("DataApi", "Service API: Reach maximum retry. Abort");
            failUpdateOnThread(pathInfo, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i("DataApi", String.format("Service API: Retry in %d second", currentRetryDelay));
        Schedulers.d().scheduleDirect(
            () -> this.runServiceTrigger(thread, pathInfo, categoryMap, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runSpecialTrigger(DataUpdateThread thread, Info pathInfo, Map<String, Category> categoryMap, int currentRetry) {
        triggerSpecialApi(thread, pathInfo, categoryMap, currentRetry);
    }

    private void saveOfficeTenants(Tenants tenants, Map<String, Category> categoryMap, DataUpdateThread thread, Realm realm) {
        // Results are applied only while the update is in progress, so a response that arrives
        // after the update failed is dropped.
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            // No "latest at" in the response means the data set is sent in full
            if (tenants.getLatestAt() == null) {
                // A full set replaces all office tenants and every Building, so the tracker time
                // is reset to -1.
                saveUpdateTracker("GET_OFFICE", -1L, realm);
                realm.where(Tenant.class).equalTo("type", "office").findAll().deleteAllFromRealm();
                realm.delete(Building.class);
                List<Tenant> tenantList = tenants.getTenants();
                applyCategories(tenantList, categoryMap);
                realm.insertOrUpdate(tenantList);
                realm.insertOrUpdate(tenants.getBuildings());
                realm.insertOrUpdate(tenants.getPoiBuildings());
            } else {
                // With a "latest at" value the stored data stays as is, and only the tracker time
                // is updated.
                saveUpdateTracker("GET_OFFICE", tenants.getLatestAt().longValue(), realm);
            }
            // Runs in both branches, so the task is always counted as finished while UPDATING.
            finishTask("GET_OFFICE", realm, thread);
        }
    }

    private void trackLocation(VenueLocation location) {
        TrackingItem item = createTrackingItem("location");
        TrackingContentKeyValue.addtoList(item.realmGet$content(), "lat", String.valueOf(location.latitude));
        TrackingContentKeyValue.addtoList(item.realmGet$content(), "lng", String.valueOf(location.longitude));
        // Both coordinates use 8 decimals with a "|" between them, e.g. 22.3 and 114.2 give
        // "22.30000000|114.20000000".
        TrackingContentKeyValue.addtoList(item.realmGet$content(), "latlng",
                String.format("%.8f|%.8f", location.latitude, location.longitude));
        if (!TextUtils.isEmpty(location.zone)) {
            TrackingContentKeyValue.addtoList(item.realmGet$content(), "zone_code", location.zone);
            TrackingContentKeyValue.addtoList(item.realmGet$content(), "level", String.valueOf(location.level));
            // A separate Realm is opened here because this runs outside the update thread. It is
            // closed in the finally block even if the query throws.
            Realm realm = openRealm();
            try {
                Level level = realm.where(Level.class).equalTo("zoneCode", location.zone)
                        .equalTo("level", Integer.valueOf(location.level)).findFirst();
                if (level != null) {
                    String code = level.getCode();
                    // level_code and level_slug both carry the same level code.
                    TrackingContentKeyValue.addtoList(item.realmGet$content(), "level_code", code);
                    TrackingContentKeyValue.addtoList(item.realmGet$content(), "level_slug", code);
                }
            } finally {
                realm.close();
            }
        }
        saveTrackingItem(item);
    }

    private void onResponseBody(Info pathInfo, DataUpdateThread thread, ResponseBody responseBody) throws Exception {
        processResponseBody(responseBody, pathInfo, thread);
    }

    private void runInfoStep(DataUpdateThread thread, Info pathInfo, int currentRetry) {
        triggerInfoStep(thread, pathInfo, currentRetry);
    }

    private void onDeviceError(int currentRetry, Info deviceInfo, DataUpdateThread thread, String key, Throwable throwable) throws Exception {
        Log.e("DataApi", "Device API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e("DataApi", "Device API: Reach maximum retry. Abort");
            failUpdateOnThread(deviceInfo, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i("DataApi", String.format("Device API: Retry in %d second", currentRetryDelay));
        Schedulers.d().scheduleDirect(
            () -> this.runDeviceTrigger(thread, deviceInfo, key, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runServiceTrigger(DataUpdateThread thread, Info pathInfo, Map<String, Category> categoryMap, int currentRetry) {
        triggerServiceApi(thread, pathInfo, categoryMap, currentRetry);
    }

    // Same rule as saveRoutes. This saves the last part of the route list, which has fewer than
    // 1000 entries.
    private void saveRemainingRoutes(List<NodeToNodeRoute> routes, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            realm.insertOrUpdate(routes);
        }
    }

    private void runDeviceTrigger(DataUpdateThread thread, Info deviceInfo, String key, int currentRetry) {
        triggerDeviceApi(thread, deviceInfo, key, currentRetry);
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
                saveUpdateTracker("GET_LANDMARK", -1L, realm);
                // Only tenants of type "landmark" are replaced. Buildings are left unchanged,
                // unlike the office case.
                realm.where(Tenant.class).equalTo("type", "landmark").findAll().deleteAllFromRealm();
                List<Tenant> tenantList = tenants.getTenants();
                applyCategories(tenantList, categoryMap);
                realm.insertOrUpdate(tenantList);
            } else {
                saveUpdateTracker("GET_LANDMARK", tenants.getLatestAt().longValue(), realm);
            }
            finishTask("GET_LANDMARK", realm, thread);
        }
    }

    private void onOfficeError(int currentRetry, Info pathInfo, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e("DataApi", "Office API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e("DataApi", "Office API: Reach maximum retry. Abort");
            failUpdateOnThread(pathInfo, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i("DataApi", String.format("Office API: Retry in %d second", currentRetryDelay));
        Schedulers.d().scheduleDirect(
            () -> this.runOfficeTrigger(thread, pathInfo, categoryMap, currentRetry + 1),
            currentRetryDelay, TimeUnit.SECONDS
        );
    }

    private void runOfficeTrigger(DataUpdateThread thread, Info pathInfo, Map<String, Category> categoryMap, int currentRetry) {
        triggerOfficeApi(thread, pathInfo, categoryMap, currentRetry);
    }

    private void parseRoutes(JsonReader reader, DataUpdateThread thread) throws Exception {
        // Posted before any batch. The thread runs tasks in the order they are posted, so the old
        // routes are cleared before new ones are saved.
        thread.post(realm -> clearNodeRoutes(realm));  // Reset all route
        reader.beginObject();
        List<NodeToNodeRoute> routes = new LinkedList<>();
        while (reader.hasNext()) {
            NodeToNodeRoute r = new NodeToNodeRoute();
            r.realmSet$nodeToNode(reader.nextName());
            reader.beginObject();
            while (reader.hasNext()) {
                String subName = reader.nextName();
                if (subName.equals("routes")) {
                    r.realmSet$lnglats(new RealmList<>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginArray();
                        // Each point is added as longitude, then latitude, so lnglats holds pairs:
                        // index 2k is a longitude and index 2k+1 is a latitude.
                        r.realmGet$lnglats().add(reader.nextDouble());  // Longitude order
                        r.realmGet$lnglats().add(reader.nextDouble());  // Latitude order
                        reader.endArray();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            routes.add(r);

            // Save the routes in batches of 1000
            if (routes.size() == 1000) {
                // The full list is handed to the posted task and parsing continues in a new list,
                // so the queued batch is not changed afterwards.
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

    private void trackEvent(String eventName, String category, String label, int value, Map<String, String> extras) {
        // A value of -1 means "no value", and null is stored instead.
        TrackingItem item = createEventItem(eventName, category, label, value != -1 ? String.valueOf(value) : null);
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                TrackingContentKeyValue.addtoList(item.realmGet$content(), entry.getKey(), entry.getValue());
            }
        }
        saveTrackingItem(item);
    }

    private void onLandmarkError(int currentRetry, Info pathInfo, DataUpdateThread thread, Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e("DataApi", "Landmark API: Cannot trigger");
        throwable.printStackTrace();

        if (currentRetry + 1 > maxRetry) {
            Log.e("DataApi", "Landmark API: Reach maximum retry. Abort");
            failUpdateOnThread(pathInfo, thread);
            return;
        }

        int currentRetryDelay = nextRetryDelay();
        Log.i("DataApi", String.format("Landmark API: Retry in %d second", currentRetryDelay));
        Schedulers.d().scheduleDirect(
            () -> this.runLandmarkTrigger(thread, pathInfo, categoryMap, currentRetry + 1),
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
                    .equalTo("eventName", item.realmGet$eventName()).sort("createdAtEpochMs", Sort.DESCENDING)
                    .findFirst();
            if (latest != null) {
                // Copied out of the Realm because managed objects cannot be read after
                // realm.close().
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
        // The difference is the new item's time minus the stored item's time, in ms. For example,
        // stored 10000 and new 14999 gives 4999, which is a duplicate if the content matches. New
        // 15001 gives 5001, which is not.
        if (item.realmGet$createdAtEpochMs() - lastItem.realmGet$createdAtEpochMs() <= 5000L && item.contentEquals(lastItem)) {
            Log.e("DataApi", String.format("%s. Event %s is duplicated", "AnalyticEvent", item.realmGet$eventName()));
            return true;
        }
        return false;
    }

    private void runLandmarkTrigger(DataUpdateThread thread, Info pathInfo, Map<String, Category> categoryMap, int currentRetry) {
        triggerLandmarkApi(thread, pathInfo, categoryMap, currentRetry);
    }

    private void parsePathJson(ResponseBody responseBody, Info pathInfo, DataUpdateThread thread) {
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
                // Parsing stops as soon as latest_at has been read, so any fields after it are not
                // parsed. -1 means no latest_at has been seen yet.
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
            Log.e("DataApi", "Path API: Error processing data");
            exception.printStackTrace();
            // A parse error fails the whole update, even if some batches were already posted.
            failUpdateOnThread(pathInfo, thread);
        } else {
            if (last != -1) {
                Log.i("DataApi", "Path API: Old data is still valid");
            }
            long finalLast = last;
            // Posted in both cases. -1 means the full path data was sent, and any other value is
            // the server's latest time.
            thread.post(realm -> updatePathData(finalLast, thread, realm));
        }
    }

    private void uploadTrackingItems(boolean force) {
        // The function is not reentrant
        if (this.initialized) {
            return;
        }

        if (this.lastUploadTime != -1) {
            long dt = SystemClock.elapsedRealtime() - this.lastUploadTime;
            // retryDelay is in seconds and elapsedRealtime is in ms. For example, retryDelay 30
            // blocks uploads for 30000 ms after the last one.
            if (dt < this.retryDelay * 1000L) {
                return;
            }
        }

        this.initialized = true;
        // activeCount only ever increases here, so resetUploadingItems2 runs only on the first
        // call.
        if (this.activeCount == 0) {
            resetUploadingItems2();
        }
        this.activeCount += 1;

        cleanupExpiredTrackingItems();

        List<TrackingItem> data;
        boolean shouldUpload;
        Realm realm = openRealm();
        try {
            realm.beginTransaction();

            // Selects at most batchSize items that are not already being uploaded.
            RealmResults<TrackingItem> selections = realm.where(TrackingItem.class)
                .equalTo("isUploading", false)
                .limit(this.batchSize)
                .findAll();
            data = realm.copyFromRealm(selections);
            if (data.size() == 0) {
                shouldUpload = false;
            } else if (data.size() >= this.connectTimeout || force) {
                shouldUpload = true;
            } else {
                shouldUpload = false;
            }
            if (shouldUpload) {
                // Items are marked as uploading in the same transaction, so a later call will not
                // select them again.
                for (TrackingItem item : selections) {
                    item.realmSet$isUploading(true);
                }
            }

            // The transaction is committed even when nothing was marked.
            realm.commitTransaction();
        } finally {
            realm.close();
        }
        // The flag is cleared only when nothing is sent, so the next call can try again.
        if (!shouldUpload) {
            this.initialized = false;
            return;
        }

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
        Log.d("DataApi", String.format("%s: Upload %d events", "AnalyticEvent", data.size()));
        this.apiService.uploadAnalytics(this.apiKey, analytics)
            .E5(
                this::handleUploadResponse,
                this::handleUploadFailure
            );
    }

    // Ignored unless the update is still UPDATING, so a batch queued before a failure is not
    // written.
    private void saveRoutes(List<NodeToNodeRoute> routes, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            realm.insertOrUpdate(routes);
        }
    }

    private void parseNodes(JsonReader reader, DataUpdateThread thread) throws Exception {
        reader.beginObject();
        List<NodeInPath> paths = new LinkedList<>();
        while (reader.hasNext()) {
            NodeInPath p = new NodeInPath();
            p.realmSet$id(reader.nextName());
            reader.beginObject();
            while (reader.hasNext()) {
                String subName = reader.nextName();
                switch (subName) {
                    case "anchor":
                        reader.beginArray();
                        // Anchors are read as [latitude, longitude], which is the opposite order
                        // to the route points.
                        p.realmSet$latitude(reader.nextDouble());
                        p.realmSet$longitude(reader.nextDouble());
                        reader.endArray();
                        break;
                    case "part":
                        p.realmSet$part(reader.nextInt());
                        break;
                    case "section_id":
                        p.realmSet$section(reader.nextString());
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            paths.add(p);
        }
        reader.endObject();

        // All nodes are saved in one task, after the whole nodeGrid object has been read.
        thread.post(realm -> savePaths(paths, realm));
    }
}
