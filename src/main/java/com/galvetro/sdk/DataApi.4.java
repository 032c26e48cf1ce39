package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.KeyValueTracker;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.model.Tenants;
import com.galvetro.sdk.data.model.VenueLocation;

import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    private final String apiKey;
    private final int maxRetry;
    private final int fixedRetryWaitSeconds;
    private final int randomRetryWaitSeconds;
    private final int batchSize;
    private final int pageSize;
    private final int cacheSize;
    private final int batchSize2;
    private final int retryDelay;
    private final int connectTimeout;

    private VenueApi apiService;
    private VenueAssetApi fingerprintService;
    private Random random;
    private Context context;
    private String venueCode = "";
    private String baseHostUrl = "";
    private DataStatus status;
    private int activeCount = 0;
    // Guards status; every shown reader checks it under this lock.
    private final Object lock = new Object();
    private boolean initialized = false;
    private long lastUploadTime = -1;
    private Set<SDKConfig.OptionalApi> optionalApis;
    private File cacheDir;
    private String messageText;
    private String detailText;
    private String customStyle = null;

    public enum DataStatus {
        FIRST_LOADED,
        UPDATING,
        READY_UPDATED,
        READY_NOTUPDATED,
        FAILED
    }

    // A single background thread that runs the RealmActions of a data update one after another on
    // its own Realm.
    private class DataUpdateThread extends HandlerThread {
        Realm realm;
        Handler handler;
        boolean cancelled = false;

        public DataUpdateThread() {
            super("DataUpdateTransaction");
        }

        private void runTask(RealmAction task) {
            // This check covers tasks that were queued before quitSafely but only run after it.
            if (cancelled) {
                return;
            }
            task.execute(realm);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The Realm is opened on the update thread itself because a Realm instance may only be
            // used on the thread that opened it. Every RealmAction therefore has to go through
            // this thread's handler.
            realm = openRealm();
        }

        @Override
        public boolean quitSafely() {
            // cancelled is set before quitting so that tasks already queued become no-ops in
            // runTask and later post() calls are dropped.
            cancelled = true;
            return super.quitSafely();
        }

        @Override
        public void start() {
            super.start();
            // getLooper() blocks until the looper is prepared, so by the time the Handler exists
            // onLooperPrepared has run and realm is open. Calling post() before start() would fail
            // because handler is still null.
            handler = new Handler(getLooper());
        }

        public void post(RealmAction task) {
            if (!cancelled) {
                handler.post(() -> runTask(task));
            }
        }
    }

    private int fetchNotifications(DataUpdateThread dataUpdateThread, Info info, int retry) {
        if (!optionalApis.contains(SDKConfig.OptionalApi.Notification)) {
            Log.i("DataApi", "Notifications API: Disabled");
            return 0;
        } else {
            Log.i("DataApi", String.format("Notifications API: Trigger, retry=%d", retry));
            // Returns 1 as soon as the request is issued, and the outcome arrives later through
            // onPathData or onNotificationsError. A return of 0 means the API is disabled and no
            // callback will fire.
            apiService.fetchNotifications(venueCode, "all", getLatestUpdateTime("GET_NOTIFICATION", info))
                    .I5(Schedulers.d())
                    .E5(
                            (response) -> onPathData(info, dataUpdateThread, response),
                            (ex) -> onNotificationsError(retry, info, dataUpdateThread, ex)
                    );
            return 1;
        }
    }

    public List<NavigationPath> getLocationToPoiPath(VenueLocation fromLocation, Poi toPoi, boolean pathQuery, double nodeSearchRadiusMeter) {
        Map<String, Object> routePathParams = new HashMap<>();
        routePathParams.put("nodeSearchRadiusMeter", nodeSearchRadiusMeter);
        // pathQuery is sent under the key disabledPath.
        routePathParams.put("disabledPath", pathQuery);
        return getNavigationPath(fromLocation, toPoi, routePathParams);
    }

    void fetchFingerprint(String dataVersion) {
        Log.i("DataApi", "Fingerprint data API: Trigger");
        fingerprintService.fetchOfflineData(venueCode)
                .I5(Schedulers.d())
                .E5(
                        (source) -> saveFingerprint(dataVersion, source),
                        (throwable) -> onFingerprintError(throwable)
                );
    }

    private void onFingerprintError(Throwable throwable) throws Exception {
        Log.e("DataApi", "Fingerprint data API: Error getting data");
        throwable.printStackTrace();
        // An error still completes the fingerprint step of the initial load.
        onInitialLoadFinished("GET_FINGERPRINT_DATA");
    }

    private void retrySections(DataUpdateThread transaction, Info info, int retry) {
        fetchSections(transaction, info, retry);
    }

    private int fetchOffices(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Office)) {
            Log.i("DataApi", "Office API: Disabled");
            return 0;
        } else {
            Log.i("DataApi", String.format("Office API: Trigger, retry=%d", retry));
            // As with the other optional fetchers, 1 stands for one pending task and 0 for a
            // disabled API.
            apiService.fetchTenants(this.venueCode, "office", "html", "all", this.getLatestUpdateTime("GET_OFFICE", info))
                    .I5(Schedulers.d())
                    .E5(
                            (tenants) -> updateOfficeTenants(dataUpdateThread, categories, tenants),
                            (ex) -> onOfficeError(retry, info, dataUpdateThread, categories, ex)
                    );
            return 1;
        }
    }

    private int fetchSpecials(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Special)) {
            Log.i("DataApi", "Special API: Disabled");
            return 0;
        } else {
            Log.i("DataApi", String.format("Special API: Trigger, retry=%d", retry));
            apiService.fetchTenants(this.venueCode, "special", null, "all", this.getLatestUpdateTime("GET_SPECIAL", info))
                    .I5(Schedulers.d())
                    .E5(
                            (tenants) -> processSpecials(dataUpdateThread, categories, tenants),
                            (ex) -> onSpecialError(retry, info, dataUpdateThread, categories, ex)
                    );
            return 1;
        }
    }

    private int fetchLandmarks(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Landmark)) {
            Log.i("DataApi", "Landmark API: Disabled");
            return 0;
        } else {
            Log.i("DataApi", String.format("Landmark API: Trigger, retry=%d", retry));
            apiService.fetchTenants(this.venueCode, "landmark", null, "all", this.getLatestUpdateTime("GET_LANDMARK", info))
                    .I5(Schedulers.d())
                    .E5(
                            (tenants) -> updateLandmarkTenants(dataUpdateThread, categories, tenants),
                            (ex) -> onLandmarkError(retry, info, dataUpdateThread, categories, ex)
                    );
            return 1;
        }
    }

    private int nextRetryDelay() {
        // The delay is in whole seconds, uniform in [fixed, fixed + random] inclusive. For
        // example, fixed 5 and random 10 give 5 to 15. randomRetryWaitSeconds must be at least 0,
        // or nextInt throws.
        return fixedRetryWaitSeconds + this.random.nextInt(randomRetryWaitSeconds + 1);
    }

    private int fetchServices(DataUpdateThread dataUpdateThread, Info info, Map<String, Category> categories, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Service)) {
            Log.i("DataApi", "Service API: Disabled");
            return 0;
        } else {
            Log.i("DataApi", String.format("Service API: Trigger, retry=%d", retry));
            apiService.fetchTenants(this.venueCode, "service", "text", "all", this.getLatestUpdateTime("GET_SERVICE", info))
                    .I5(Schedulers.d())
                    .E5(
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
    void trackPath(Object fromLocation, Object toPoi, MapOptions nodeSearchRadius) {
        // Persisting is handed to the scheduler so the caller does not wait for the database
        // write.
        Schedulers.d().scheduleDirect(() -> storePath(fromLocation, toPoi, nodeSearchRadius));
    }

    private void logEvent(TrackingItem item) {
        // Location events are stored but not logged. Other events print as AnalyticEvent: pathing
        // -> {"k": "v", "k2": "v2"}, with keys and values unescaped.
        if (!"location".equals(item.realmGet$eventName())) {
            StringBuilder builder = new StringBuilder();
            builder.append("AnalyticEvent").append(": ").append(item.realmGet$eventName()).append(" -> {");
            boolean hasPrevious = false;
            Iterator iterator = item.realmGet$content().iterator();

            while (iterator.hasNext()) {
                TrackingContentKeyValue keyValue = (TrackingContentKeyValue) iterator.next();
                // The separator goes only between entries, so empty content yields "{}".
                if (hasPrevious) {
                    builder.append(", ");
                }

                builder.append("\"").append(keyValue.realmGet$key()).append("\": \"").append(keyValue.realmGet$value()).append("\"");
                hasPrevious = true;
            }

            builder.append("}");
            Log.d("DataApi", builder.toString());
        }
    }

    /**
     * 埋点，位置追踪
     *
     * @param location 位置信息
     */
    void trackLocation2(VenueLocation location) {
        Schedulers.d().scheduleDirect(() -> this.trackLocation(location));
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
        // Duplicate events are neither logged nor stored, and they do not trigger a report.
        if (!this.isDuplicateEvent(trackingItem)) {
            logEvent(trackingItem);
            Realm realm = this.openRealm();

            try {
                realm.beginTransaction();
                realm.insertOrUpdate(trackingItem);
                realm.commitTransaction();
            } catch (Throwable throwable) {
                // On any failure the Realm is closed and the original error is rethrown, with a
                // close error attached as suppressed. The normal path closes after the try. The
                // same pattern is used wherever a Realm is opened here.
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
            // The report check runs only after the Realm is closed, once for each newly stored
            // item.
            this.aggregateReport(false);
        }
    }

    private void storePath(Object fromLocation, Object toPoi, MapOptions nodeSearchRadius) {
        TrackingItem trackingItem = createTrackingItem("pathing");
        // true marks the start location and false the destination for fillTrackingContent. Start
        // is filled first.
        fillTrackingContent(trackingItem, fromLocation, true);
        fillTrackingContent(trackingItem, toPoi, false);
        addDisabledPathOption(trackingItem, nodeSearchRadius);
        persistTrackingItem(trackingItem);
    }

    private int fetchDeals(DataUpdateThread dataUpdateThread, Info info, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Deal)) {
            Log.i("DataApi", "Deal API: Disabled");
            return 0;
        }

        Log.i("DataApi", String.format("Deal API: Trigger, retry=%d", retry));
        apiService.fetchDeals(venueCode, "all", getLatestUpdateTime("GET_DEAL", info))
                .I5(Schedulers.d())
                .E5(
                        (response) -> syncDeals(dataUpdateThread, response),
                        (ex) -> onDealError(retry, info, dataUpdateThread, ex)
                );
        return 1;
    }

    private String getAppVersion() {
        // The value is cached after the first success, for example "1.4.2 (57)". On failure it
        // stays empty and the lookup is retried on the next call.
        if (TextUtils.isEmpty(detailText)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                detailText = String.format("%s (%d)", info.versionName, info.versionCode);
            } catch (Exception e) {
                Log.e("DataApi", "Fail to get app package version", e);
            }
        }
        return detailText;
    }

    private void retryLevels(DataUpdateThread transaction, Info info, int retry) {
        startLevelFetch(transaction, info, retry);
    }

    private void checkFingerprintVersion(Map options) throws Exception {
        String version = null;
        Iterator iterator = options.entrySet().iterator();
        // Scans for the "data_version" key. Keys are cast to String, so a non-String key throws
        // ClassCastException.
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
            Log.e("DataApi", "Fingerprint data version API: Error obtaining version from response");
            onInitialLoadFinished("GET_FINGERPRINT_DATA");
        } else {
            String currVersion = null;

            Realm realm = this.openRealm();

            try {
                KeyValueTracker tracker = (KeyValueTracker) realm.where(KeyValueTracker.class)
                        .equalTo("key", "GET_FINGERPRINT_VERSION")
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
            // Versions are compared as strings with compareTo. The download is skipped only when a
            // stored version sorts at or after the offered one, and with no stored version it
            // always downloads.
            if (currVersion != null && currVersion.compareTo(version) >= 0) {
                Log.i("DataApi", "Fingerprint data version API: Current data is already up-to-date");
                onInitialLoadFinished("GET_FINGERPRINT_DATA");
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
        // elapsedRealtime is monotonic and counts time asleep, so this timestamp is unaffected by
        // wall-clock changes.
        lastUploadTime = SystemClock.elapsedRealtime();
        initialized = false;
    }

    private void onNotificationsError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e("DataApi", "Notifications API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        // retry counts earlier failures. An attempt is retried while the incremented count stays
        // at or below maxRetry, so starting from 0 with maxRetry 3 gives four attempts in total
        // before the update is failed.
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Notifications API: Reach maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i("DataApi", String.format("Notifications API: Retry in %d second", delay));
            // The retry re-enters through runTrackingStep with the incremented count, on the
            // scheduler after the delay.
            Schedulers.d().scheduleDirect(() -> runTrackingStep(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    private String getPackageName() {
        // Cached after the first call.
        if (TextUtils.isEmpty(messageText)) {
            messageText = context.getPackageName();
        }
        return messageText;
    }

    private void retryInfo(DataUpdateThread dataUpdateThread, Info info, int retry) {
        this.startInfoFetch(dataUpdateThread, info, retry);
    }

    private int fetchCategories(DataUpdateThread dataUpdateThread, Info info, String code, int retry) {
        // Returns how many tasks this call accounts for, not whether the request succeeded: 4 plus
        // one per enabled optional tenant API. With Office and Special enabled it returns 6.
        int taskCount = 4
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Office) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Landmark) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Service) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Hotel) ? 1 : 0)
                + (this.optionalApis.contains(SDKConfig.OptionalApi.Special) ? 1 : 0);
        Log.i("DataApi", String.format("Category API: Trigger, retry=%d", retry));
        apiService.fetchCategories(this.venueCode, "all", this.getLatestUpdateTime("GET_CATEGORIES", info))
                .I5(Schedulers.d())
                .E5(
                        (categories) -> syncCategories(dataUpdateThread, info, code, categories),
                        (ex) -> onCategoriesError(retry, info, dataUpdateThread, code, ex)
                );
        return taskCount;
    }

    Map<String, File> getPoiIconFiles() {
        Realm realm = this.openRealm();

        Map<String, File> iconFiles;

        try {
            // Precondition: a GET_POI_ICONS tracker must exist, or getValue throws
            // NullPointerException. Its value names the icon directory under cacheDir.
            KeyValueTracker tracker = realm.where(KeyValueTracker.class)
                    .equalTo("key", "GET_POI_ICONS")
                    .findFirst();
            String code = tracker.getValue();
            File dirFile = new File(cacheDir, code);
            iconFiles = new HashMap<>();
            Iterator iterator = realm.where(Poi.class).findAll().iterator();
            while (iterator.hasNext()) {
                Poi poi = (Poi) iterator.next();
                String url = poi.getMapIconUrl();
                code = poi.getCode();
                // Only POIs with a map icon URL get an entry, keyed by POI code. The file is not
                // checked to exist.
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

    private int fetchDevices(DataUpdateThread dataUpdateThread, Info info, String code, int retry) {
        if (!this.optionalApis.contains(SDKConfig.OptionalApi.Device)) {
            Log.i("DataApi", "Device API: Disabled");
            return 0;
        } else {
            Log.i("DataApi", String.format("Device API: Trigger, retry=%d", retry));
            // Device data is requested with the passed code rather than venueCode.
            apiService.fetchDevice(code, "all", this.getLatestUpdateTime("GET_DEVICE", info))
                    .I5(Schedulers.d())
                    .E5(
                            (devices) -> syncDevices(dataUpdateThread, devices),
                            (ex) -> onDeviceError(retry, info, dataUpdateThread, code, ex)
                    );
            return 1;
        }
    }

    private boolean matchesCategorySlugs(List<String> slugs, List<Category> categories) {
        // An empty slug list matches everything. Otherwise the result is true as soon as one
        // category's slug is in the list, and false when there are no categories.
        if (slugs.isEmpty()) {
            return true;
        } else {
            Iterator iterator = categories.iterator();
            while (true) {
                Category category;
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }
                    category = (Category) iterator.next();
                } while (!slugs.contains(category.getSlug()));
                return true;
            }
        }
    }

    private int fetchPois(DataUpdateThread transaction, Info info, String code, Map<String, Category> categories, int retry) {
        Log.i("DataApi", String.format("POI API: Trigger, retry=%d", retry));
        // The passed code goes as the last argument, after the update time.
        apiService.fetchPois(venueCode, "all", getLatestUpdateTime("GET_POIS", info), code)
                .I5(Schedulers.d())
                .E5(
                        (pois) -> syncPois(transaction, categories, pois),
                        (ex) -> onPoiError(retry, info, transaction, code, categories, ex)
                );
        return 1;
    }

    private void onLevelError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e("DataApi", "Level API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Level API: Reaches maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i("DataApi", String.format("Level API: Retry in %d second", delay));
            Schedulers.d().scheduleDirect(() -> retryLevels(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    private void processSpecials(DataUpdateThread dataUpdateThread, Map categories, Tenants tenants) throws Exception {
        dataUpdateThread.post((realm) -> applySpecials(tenants, categories, dataUpdateThread, realm));
    }

    /**
     * 保存指纹数据到本地
     */
    private void saveFingerprint(String dataVersion, ResponseBody response) throws Exception {
        // The name carries a timestamp so the new file never overwrites the one the tracker still
        // points to. If writing fails, the old file and tracker stay in use.
        String fileName = "fingerprint_" + Calendar.getInstance().getTimeInMillis();
        try {
            writeStreamToFile(response.byteStream(), new File(cacheDir, fileName));
        } catch (Exception e) {
            Log.e("DataApi", "Fingerprint data API: Error saving new fingerprint");
            e.printStackTrace();
            onInitialLoadFinished("GET_FINGERPRINT_DATA");
            return;
        }
        Realm realm = openRealm();
        try {
            realm.beginTransaction();
            KeyValueTracker keyValueTracker = realm.where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").findFirst();
            if (keyValueTracker != null) {
                // The previous fingerprint file is removed only after the new one was written.
                deleteFiles(new File[]{new File(cacheDir, keyValueTracker.getValue())});
            }
            // The data file name and version are written in one transaction so they always
            // describe the same download.
            KeyValueTracker tracker = new KeyValueTracker();
            tracker.setKey("GET_FINGERPRINT_DATA");
            tracker.setValue(fileName);
            realm.insertOrUpdate(tracker);
            tracker = new KeyValueTracker();
            tracker.setKey("GET_FINGERPRINT_VERSION");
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
        // onInitialLoadFinished is reached on every outcome of the fingerprint step, success or
        // error, so the initial load is never left waiting on it.
        onInitialLoadFinished("GET_FINGERPRINT_DATA");
    }

    private void applySpecials(Tenants tenants, Map categories, DataUpdateThread dataUpdateThread, Realm realm) {
        synchronized (lock) {
            // Results arriving after the update has left UPDATING are discarded, and finishTask is
            // not called for them.
            if (this.status != DataStatus.UPDATING) {
                return;
            }

            // A null latestAt means the response is a full list. The tracker is reset to -1, every
            // stored special tenant is dropped and the received ones replace them. A non-null
            // latestAt only records the new timestamp and leaves stored tenants untouched.
            if (tenants.getLatestAt() == null) {
                this.saveUpdateTracker("GET_SPECIAL", -1L, realm);
                realm.where(Tenant.class)
                        .equalTo("type", "special")
                        .findAll()
                        .deleteAllFromRealm();
                List<Tenant> specialTenants = tenants.getTenants();
                // Categories are linked before insertOrUpdate so the stored tenants carry them.
                this.linkCategoriesToTenants(specialTenants, categories);
                realm.insertOrUpdate(specialTenants);
            } else {
                this.saveUpdateTracker("GET_SPECIAL", tenants.getLatestAt().longValue(), realm);
            }

            this.finishTask("GET_SPECIAL", realm, dataUpdateThread);
        }
    }

    private void onSectionError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e("DataApi", "Section API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Section API: Reaches maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i("DataApi", String.format("Section API: Retry in %d second", delay));
            Schedulers.d().scheduleDirect(() -> retrySections(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    private void downloadPoiIcon(String code, String url, File dir, DataUpdateThread dataUpdateThread) {
        Log.i("DataApi", String.format("POI icon: Download code=%s", code));
        apiService.fetchFromUrl(url)
                .I5(Schedulers.d())
                .E5(
                        (response) -> savePoiIcon(dir, code, dataUpdateThread, response),
                        (ex) -> onPoiIconError(code, dataUpdateThread, ex)
                );
    }

    private void onInfoError(int retry, Info info, DataUpdateThread dataUpdateThread, Throwable ex) throws Exception {
        Log.e("DataApi", "Info API: Cannot trigger");
        ex.printStackTrace();
        int nextRetry = retry + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Info API: Reach maximum retry. Abort");
            failUpdateOnThread(info, dataUpdateThread);
        } else {
            int delay = nextRetryDelay();
            Log.i("DataApi", String.format("Info API: Retry in %d second", delay));
            Schedulers.d().scheduleDirect(() -> retryInfo(dataUpdateThread, info, nextRetry), delay, TimeUnit.SECONDS);
        }
    }

    private void savePoiIcon(File file, String code, DataUpdateThread dataUpdateThread, ResponseBody response) throws Exception {
        try {
            synchronized (lock) {
                // status is checked under lock, but the decode and write happen outside it.
                // Returning here skips finishIfAllDone.
                if (status != DataStatus.UPDATING) {
                    return;
                }
            }
            Bitmap bitmap = BitmapFactory.decodeStream(response.byteStream());
            if (bitmap == null) {
                // An undecodable body is turned into an exception so it reaches the failure branch
                // and is counted with finishIfAllDone(false).
                throw new RuntimeException();
            } else {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(file, code)));
                finishIfAllDone(true, dataUpdateThread);
            }
        } catch (Exception e) {
            Log.e("DataApi", String.format("POI icon: Error downloading code=%s", code));
            e.printStackTrace();
            finishIfAllDone(false, dataUpdateThread);
        }
    }

    private void saveInfoResponse(Info info, DataUpdateThread dataUpdateThread, ResponseBody response) throws Exception {
        parseSectionsResponse(response, info, dataUpdateThread);
    }

    private int fetchSections(DataUpdateThread dataUpdateThread, Info info, int retry) {
        Log.i("DataApi", String.format("Section API: Trigger, retry=%d", retry));
        apiService.fetchSections(venueCode, "all", getLatestUpdateTime("GET_SECTIONS", info))
                .I5(Schedulers.d())
                .E5(
                        (response) -> saveInfoResponse(info, dataUpdateThread, response),
                        (e) -> onSectionError(retry, info, dataUpdateThread, e)
                );
        return 1;
    }

    private void processServices(DataUpdateThread dataUpdateThread, Map categories, Tenants tenants) throws Exception {
        dataUpdateThread.post((realm) -> applyServices(tenants, categories, dataUpdateThread, realm));
    }

    private void applyServices(Tenants tenants, Map categories, DataUpdateThread dataUpdateThread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            // Same full-replace rule as for specials, applied to tenants of type service.
            if (tenants.getLatestAt() == null) {
                saveUpdateTracker("GET_SERVICE", -1L, realm);
                realm.where(Tenant.class).equalTo("type", "service").findAll().deleteAllFromRealm();
                List<Tenant> tenants2 = tenants.getTenants();
                linkCategoriesToTenants(tenants2, categories);
                realm.insertOrUpdate(tenants2);
            } else {
                saveUpdateTracker("GET_SERVICE", tenants.getLatestAt().longValue(), realm);
            }
            finishTask("GET_SERVICE", realm, dataUpdateThread);
        }
    }
}
