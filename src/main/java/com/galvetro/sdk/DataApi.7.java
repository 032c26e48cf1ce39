package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.JsonReader;
import android.util.Log;
import com.galvetro.sdk.data.db.realm.Building;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Deal;
import com.galvetro.sdk.data.db.realm.Device;
import com.galvetro.sdk.data.db.realm.DeviceSlug;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.KeyValueTracker;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.NodeConvey;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.NodeToNodeRoute;
import com.galvetro.sdk.data.db.realm.Notification;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.UpdateTracker;
import com.galvetro.sdk.data.model.Categories;
import com.galvetro.sdk.data.model.Deals;
import com.galvetro.sdk.data.model.DeviceList;
import com.galvetro.sdk.data.model.Devices;
import com.galvetro.sdk.data.model.Levels;
import com.galvetro.sdk.data.model.Pois;
import com.galvetro.sdk.data.model.Tenants;

import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

    private final String apiKey;
    private final int connectTimeout;
    private final int maxRetry;
    private final int retryDelay;
    private final int pageSize;
    private final int batchSize;
    private final int cacheSize;
    private String venueCode = "";
    private String baseHostUrl = "";
    private File cacheDir;
    private DataStatus status;
    private VenueApi apiService;
    private String customStyle = null;
    private String fingerprintFile;
    private String notificationFile;
    private String categoryIconFile;
    private String categoryIconDir;

    private int expectedDownloads;
    private AtomicInteger downloadCounter;

    private String cachedVersion;
    private int pendingTasks;
    private int completedTasks;
    private int attemptCount;
    private AtomicInteger activeTasks;
    private int completedCount;
    private Set<SDKConfig.OptionalApi> optionalApis;

    private boolean initialized = false;
    private int activeCount = 0;
    private final Object lock = new Object();

    private Context context;

    // All Realm writes for one update run on this looper thread. A Realm instance may only be used
    // on the thread that opened it, so every response handler hands its work over through post().
    private class DataUpdateThread extends HandlerThread {
        Handler handler;
        Realm realm;
        boolean cancelled = false;

        /**
         * Cancellation is checked again when the task runs, because tasks queued before
         * quitSafely() can still be taken from the queue afterwards.
         */
        private void runTask(RealmAction action) {
            if (cancelled) {
                return;
            }
            action.execute(realm);
        }

        public DataUpdateThread() {
            super("DataUpdateTransaction");
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The Realm is opened here, on the looper thread, so that it belongs to the thread
            // that later runs every posted task.
            realm = openRealm();
        }

        @Override
        public boolean quitSafely() {
            this.cancelled = true;
            return super.quitSafely();
        }

        @Override
        public void start() {
            super.start();
            // getLooper() blocks until the looper is prepared, so the handler is valid once
            // start() returns. post() before start() would find a null handler.
            handler = new Handler(getLooper());
        }

        public void post(RealmAction action) {
            if (!cancelled) {
                final DataUpdateThread thread = this;
                handler.post(() -> thread.runTask(action));
            }
        }
    }

    private void syncGeodata(final Info oldInfo, final Info newInfo, final DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }

            // A null oldInfo means nothing is stored yet and always forces a reset. If oldInfo
            // exists, its geodata version must not be null.
            String oldGeodataVersion = oldInfo == null ? null : oldInfo.getGeodataVersion();
            String newGeodataVersion = newInfo.getGeodataVersion();

            // Two null datasets count as equal, while null against a value counts as a change. For
            // example, old "A" and new null triggers a reset.
            String oldDataset = oldInfo == null ? null : oldInfo.getDataset();
            String newDataset = newInfo.getDataset();

            // A changed geodata version or dataset invalidates all stored data
            boolean isReset = oldInfo == null ||
                    !oldGeodataVersion.equals(newGeodataVersion) ||
                    (((oldDataset == null && newDataset != null) ||
                            (oldDataset != null && newDataset == null)) ||
                            (oldDataset != null && newDataset != null && !oldDataset.equals(newDataset)));

            // The reset wipes these classes only. Deal and KeyValueTracker rows survive it, so
            // stored trackers such as GET_DEVICE and the icon directory names carry over to the
            // new dataset.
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

            newInfo.setBaseHostUrl(baseHostUrl);
            newInfo.setVenueCode(venueCode);
            realm.insertOrUpdate(newInfo);
        }

        // The lock stays held while every fetch is registered, and each apply step also takes this
        // lock. No completion can therefore be counted until pendingTasks holds the full total.
        // Each starter returns the number of tasks it added.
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
                    .equalTo("key", "GET_DEVICE").findFirst();
            if (lastDevice != null) {
                pendingTasks += fetchDevices(thread, oldInfo, lastDevice.getValue(), 0);
            }

            // Trigger deals API
            pendingTasks += fetchDeals(thread, oldInfo, 0);
        }
    }

    private void syncCategories(final DataUpdateThread thread, final Info info, String name, Categories response) throws Exception {
        thread.post((Realm realm) -> applyCategories(response, thread, info, name, realm));
    }

    // A null latest_at means a full snapshot: the tracker is set to -1 and all categories are
    // deleted before the new ones are written. Otherwise the tracker takes latest_at and any
    // returned categories are upserted.
    private void applyCategories(Categories response, final DataUpdateThread thread, final Info info, final String dataset, Realm realm) {
        Map<String, Category> categoryMap = new HashMap<>();
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (response.getLatestAt() == null) {
                saveUpdateTracker("GET_CATEGORIES", -1, realm);
                realm.delete(Category.class);
            } else {
                saveUpdateTracker("GET_CATEGORIES", response.getLatestAt(), realm);
            }
            Categories.Data data = response.getData();
            if (data != null) {
                // Each run writes icons into a new directory named with the current millis, so
                // icons already in use are never overwritten.
                categoryIconDir = "category_icon_" + Calendar.getInstance().getTimeInMillis();
                File saveDir = new File(cacheDir, categoryIconDir);
                saveDir.mkdir();

                // The previous directory name is read before line 238 overwrites the tracker, so
                // it is still known afterwards.
                KeyValueTracker lastFingerprint = realm.where(KeyValueTracker.class)
                        .equalTo("key", "GET_CATEGORY_ICONS").findFirst();
                if (lastFingerprint != null) {
                    notificationFile = lastFingerprint.getValue();
                }

                KeyValueTracker newFingerprint = new KeyValueTracker();
                newFingerprint.setKey("GET_CATEGORY_ICONS");
                newFingerprint.setValue(categoryIconDir);
                realm.insertOrUpdate(newFingerprint);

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

                // One download per distinct slug that has a URL. A duplicate slug keeps its last
                // URL. With zero downloads no callback would ever close the icon task, so it is
                // finished here.
                expectedDownloads = iconUrlMap.size();
                if (expectedDownloads == 0) {
                    finishTask("GET_CATEGORY_ICONS", realm, thread);
                } else {
                    // The counter must be reset before the first download starts, because
                    // completions arrive asynchronously and may come in before the loop ends.
                    downloadCounter.set(0);
                    for (Map.Entry<String, String> entry: iconUrlMap.entrySet()) {
                        downloadCategoryIcon(entry.getKey(), entry.getValue(), saveDir, thread);
                    }
                }


                // copyToRealmOrUpdate returns managed objects. The map keeps these, so POIs and
                // tenants link to the stored categories and not to the parsed copies.
                for (Category category: realm.copyToRealmOrUpdate(allCategories)) {
                    categoryMap.put(category.getSlug(), category);
                }
            } else {
                // Without data, the map is rebuilt from the categories already stored, so the
                // dependent fetches below can still link POIs and tenants.
                finishTask("GET_CATEGORY_ICONS", realm, thread);
                Iterator<Category> iterator = realm.where(Category.class).findAll().iterator();
                while (iterator.hasNext()) {
                    Category existingCategory = iterator.next();
                    categoryMap.put(existingCategory.getSlug(), existingCategory);
                }
            }

            finishTask("GET_CATEGORIES", realm, thread);
        }

        fetchPois(thread, info, dataset, categoryMap, 0);
        fetchLandmarks(thread, info, categoryMap, 0);
        fetchOffices(thread, info, categoryMap, 0);
        triggerHotelApi(thread, info, categoryMap, 0);
        fetchServices(thread, info, categoryMap, 0);
        fetchSpecials(thread, info, categoryMap, 0);
    }

    // Retries are bounded by maxRetry. With maxRetry 3, the calls with retryCount 0 to 3 are
    // allowed, so one attempt plus three retries; the fourth failure aborts the whole update.
    private void onCategoriesError(final int retryCount, final Info info, final DataUpdateThread thread, final String dataset, Throwable throwable) throws Exception {
        Log.e("DataApi", "Category API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Category API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }
        int delayTime = nextRetryDelay();
        Log.i("DataApi", String.format("Category API: Retry in %d second", delayTime));
        Schedulers.d()
                .scheduleDirect(() -> resumeCategories(thread, info, dataset, nextRetry), delayTime, TimeUnit.SECONDS);
    }

    private void resumeCategories(DataUpdateThread thread, Info info, String dataset, int retryCount) {
        fetchCategories(thread, info, dataset, retryCount);
    }

    private void downloadCategoryIcon(final String slug, final String url, final File saveDir, final DataUpdateThread thread) {
        Log.i("DataApi", String.format("Category icon: Download slug=%s", slug));
        apiService.fetchFromUrl(url)
                .I5(Schedulers.d())
                .E5(
                    (ResponseBody response) -> saveCategoryIcon(saveDir, slug, thread, response),
                    (Throwable throwable) -> onCategoryIconError(slug, thread, throwable));
    }

    // When the update is no longer running, this returns without reporting a completion. Otherwise
    // exactly one success or failure is reported per icon.
    private void saveCategoryIcon(File saveDir, String iconFile, DataUpdateThread thread, ResponseBody response) throws Exception {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
        }

        try {
            Bitmap originalBitmap = BitmapFactory.decodeStream(response.a());
            if (originalBitmap == null) {
                // A stream that cannot be decoded goes to the failure path and is counted as a
                // failed download.
                throw new RuntimeException();
            }
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            Bitmap resizedBitmap;
            // The shorter side is scaled to 64 px, keeping the aspect ratio
            int targetSide = 64;
            int newWidth;
            int newHeight;
            // Example: 200x100 becomes 128x64, and 100x100 becomes 64x64. Smaller images are
            // scaled up, so 32x32 becomes 64x64.
            if (width < height) {
                newWidth = targetSide;
                newHeight = (int) (originalBitmap.getHeight() * ((float) targetSide / (float) originalBitmap.getWidth()));
            } else {
                newHeight = targetSide;
                newWidth = (int) (originalBitmap.getWidth() * ((float) targetSide / (float) originalBitmap.getHeight()));
            }


            resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            // The file is named after the slug passed in as iconFile.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(saveDir, iconFile)));
            onDownloadCompleted(true, thread);
        } catch (Exception e) {
            Log.e("DataApi", String.format("Category icon: Error downloading slug=%s", iconFile));
            e.printStackTrace();
            onDownloadCompleted(false, thread);
        }
    }

    private void onCategoryIconError(String slug, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e("DataApi", String.format("Category icon: Error downloading slug=%s", slug));
        throwable.printStackTrace();
        onDownloadCompleted(false, thread);
    }

    private void syncLevels(DataUpdateThread thread, Levels response) throws Exception {
        thread.post((Realm realm) -> applyLevels(response, thread, realm));
    }

    // Levels are written only for a full snapshot (null latest_at). When latest_at is set, just
    // the tracker is updated and the levels in the response are not stored.
    private void applyLevels(Levels response, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }

            if (response.getLatestAt() == null) {
                saveUpdateTracker("GET_LEVELS", -1, realm);
                realm.delete(Level.class);
                realm.insertOrUpdate(response.getLevels());
            } else {
                saveUpdateTracker("GET_LEVELS", response.getLatestAt(), realm);
            }

            finishTask("GET_LEVELS", realm, thread);
        }
    }

    private void syncPois(final DataUpdateThread thread, final Map<String, Category> categoryMap, final Pois pois) throws Exception {
        thread.post((Realm realm) -> applyPois(pois, categoryMap, thread, realm));
    }

    // Only a full snapshot replaces POIs. Category references are swapped for the managed entries
    // in categoryMap by slug, and null or unknown slugs are dropped.
    private void applyPois(Pois pois, final Map<String, Category> categoryMap, final DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (pois.getLatestAt() == null) {
                saveUpdateTracker("GET_POIS", -1, realm);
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

                    poi.setLocalDBUpdatedAt(System.currentTimeMillis());
                    poi.setOccupantCategories(occupantCategories);
                    poi.setAmenityCategories(amenityCategories);
                }

                realm.insertOrUpdate(pois.getPoi());

                fingerprintFile = "poi_icon_" + Calendar.getInstance().getTimeInMillis();
                File saveDir = new File(this.cacheDir, fingerprintFile);
                saveDir.mkdir();

                KeyValueTracker lastFingerprint = realm.where(KeyValueTracker.class)
                        .equalTo("key", "GET_POI_ICONS").findFirst();
                if (lastFingerprint != null) {
                    categoryIconFile = lastFingerprint.getValue();
                }

                KeyValueTracker newFingerprint = new KeyValueTracker();
                newFingerprint.setKey("GET_POI_ICONS");
                newFingerprint.setValue(fingerprintFile);
                realm.insertOrUpdate(newFingerprint);

                Map<String, String> iconUrlMap = new HashMap<>();

                for (Poi poi: pois.getPoi()) {
                    String url = poi.getMapIconUrl();
                    if (url != null) {
                        iconUrlMap.put(poi.getCode(), url);
                    }
                }

                // POI icons are keyed by POI code, so a duplicate code keeps its last URL.
                // attemptCount and activeTasks play the same role as expectedDownloads and
                // downloadCounter do for categories.
                attemptCount = iconUrlMap.size();
                if (attemptCount == 0) {
                    finishTask("GET_POI_ICONS", realm, thread);
                } else {
                    activeTasks.set(0);
                    for (Map.Entry<String, String> entry: iconUrlMap.entrySet()) {
                        downloadPoiIcon(entry.getKey(), entry.getValue(), saveDir, thread);
                    }
                }
            } else {
                saveUpdateTracker("GET_POIS", pois.getLatestAt(), realm);
                // No icons are downloaded on this path, so the icon task is closed right away to
                // keep the task count balanced.
                finishTask("GET_POI_ICONS", realm, thread);
            }

            finishTask("GET_POIS", realm, thread);
        }
    }

    // The retry keeps the same categoryMap, so a later attempt links against the same categories.
    // The retry bound is the same as for categories.
    private void onPoiError(final int retryCount, final Info info, final DataUpdateThread thread, final String dataset, final Map<String, Category> categoryMap, Throwable throwable) throws Exception {
        Log.e("DataApi", "POI API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "POI API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }
        int delayTime = nextRetryDelay();
        Log.i("DataApi", String.format("POI API: Retry in %d second", delayTime));
        Schedulers.d()
                .scheduleDirect(() -> resumePois(thread, info, dataset, categoryMap, nextRetry), delayTime, TimeUnit.SECONDS);
    }

    private void resumePois(DataUpdateThread thread, Info info, String dataset, Map<String, Category> categoryMap, int retryCount) {
        fetchPois(thread, info, dataset, categoryMap, retryCount);
    }

    // The body is written to a file with a timestamped name and then parsed from there. Any
    // failure while writing or parsing fails the whole update.
    private void saveGeoJson(final Info info, final DataUpdateThread thread, ResponseBody response) throws Exception {
        String fileName = "current_geojson_" + Calendar.getInstance().getTimeInMillis();
        new FileOutputStream(new File(cacheDir, fileName));
        try {
            writeStreamToFile(response.a(), new File(cacheDir, fileName));
            processGeoJson(fileName, info, thread);
        } catch (Exception e) {
            failUpdateOnThread(info, thread);
        }
    }

    private void syncDeviceList(DataUpdateThread thread, DeviceList deviceList) throws Exception {
        thread.post((Realm realm) -> applyDeviceList(deviceList, thread, realm));
    }

    private void applyDeviceList(DeviceList deviceList, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (deviceList.getLatestAt() == null) {
                saveUpdateTracker("GET_DEVICE_LIST", -1, realm);
                realm.delete(DeviceSlug.class);
                realm.insertOrUpdate(deviceList.getDevices());
            } else {
                saveUpdateTracker("GET_DEVICE_LIST", deviceList.getLatestAt(), realm);
            }

            finishTask("GET_DEVICE_LIST", realm, thread);
        }
    }

    // After the last retry the whole update is not failed; requestDeviceList is posted to the
    // update thread instead.
    private void onDeviceListError(int retryCount, DataUpdateThread thread, Info info, Throwable throwable) throws Exception {
        Log.e("DataApi", "Device List API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Device List API: Reaches maximum retry. Abort");
            thread.post((Realm r) -> requestDeviceList(thread, r));
            return;
        }
        int delay = nextRetryDelay();
        Log.i("DataApi", String.format("Device List API: Retry in %d second", delay));
        Schedulers.d()
                .scheduleDirect(() -> runDeviceStep(thread, info, nextRetry), delay, TimeUnit.SECONDS);
    }

    private void syncDevices(DataUpdateThread thread, Devices response) throws Exception {
        thread.post((Realm realm) -> applyDevices(response, thread, realm));
    }

    // The same snapshot rule applies as for levels: only a null latest_at replaces the stored
    // devices.
    private void applyDevices(Devices response, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (response.getLatestAt() == null) {
                saveUpdateTracker("GET_DEVICE", -1, realm);
                realm.delete(Device.class);
                realm.insertOrUpdate(response.getDevice());
            } else {
                saveUpdateTracker("GET_DEVICE", response.getLatestAt(), realm);
            }

            finishTaskCounted("GET_DEVICE", realm, thread, true);
        }
    }

    private void syncTenants(final DataUpdateThread thread, final Map<String, Category> categories, Tenants tenants) throws Exception {
        thread.post((Realm realm) -> applyTenants(tenants, categories, thread, realm));
    }

    // Only tenants of type "hotel" are deleted before a full snapshot is inserted. Tenants of
    // other types stay untouched.
    private void applyTenants(Tenants response, Map<String, Category> categories, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (response.getLatestAt() == null) {
                saveUpdateTracker("GET_HOTEL", -1, realm);
                realm.where(Tenant.class)
                        .equalTo("type", "hotel")
                        .findAll()
                        .deleteAllFromRealm();

                List<Tenant> allTenants = response.getTenants();

                linkCategoriesToTenants(allTenants, categories);

                realm.insertOrUpdate(allTenants);
            } else {
                saveUpdateTracker("GET_HOTEL", response.getLatestAt(), realm);
            }

            finishTask("GET_HOTEL", realm, thread);
        }
    }

    private void onHotelError(final int retryCount, final Info info, final DataUpdateThread thread, final Map<String, Category> categories, Throwable throwable) throws Exception {
        Log.e("DataApi", "Hotel API: Cannot trigger");
        throwable.printStackTrace();

        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Hotel API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }

        int delayTime = nextRetryDelay();
        Log.i("DataApi", String.format("Hotel API: Retry in %d second", delayTime));
        Schedulers.d()
                .scheduleDirect(() -> resumeHotels(thread, info, categories, nextRetry), delayTime, TimeUnit.SECONDS);
    }

    private void resumeHotels(DataUpdateThread thread, Info info, Map<String, Category> categories, int retryCount) {
        triggerHotelApi(thread, info, categories, retryCount);
    }

    // Tenants with no occupant category list keep it null. Any other list is replaced by the
    // managed categories whose slug is in the map.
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

    // A null latest_at replaces all deals. Otherwise only the tracker changes.
    private void applyDeals(Deals deals, DataUpdateThread thread, Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING) {
                return;
            }
            if (deals.getLatestAt() == null) {
                saveUpdateTracker("GET_DEAL", -1, realm);
                realm.delete(Deal.class);
                realm.insertOrUpdate(deals.getDealList());
            } else {
                saveUpdateTracker("GET_DEAL", deals.getLatestAt(), realm);
            }

            finishTaskCounted("GET_DEAL", realm, thread, true);
        }
    }

    private void onDealError(int retryCount, Info info, DataUpdateThread thread, Throwable throwable) throws Exception {
        Log.e("DataApi", "Deal API: Cannot trigger");
        throwable.printStackTrace();
        int nextRetry = retryCount + 1;
        if (nextRetry > maxRetry) {
            Log.e("DataApi", "Deal API: Reach maximum retry. Abort");
            failUpdateOnThread(info, thread);
            return;
        }
        int delay = nextRetryDelay();
        Log.i("DataApi", String.format("Deal API: Retry in %d second", delay));
        Schedulers.d()
                .scheduleDirect(() -> resumeDeals(thread, info, nextRetry), delay, TimeUnit.SECONDS);
    }

    private void resumeDeals(DataUpdateThread thread, Info info, int retryCount) {
        fetchDeals(thread, info, retryCount);
    }

    // The scan stops at the first top-level "latest_at" key, so the rest of the file is not read
    // here. If the key is missing, -1 is passed on. Example: {"type": ..., "latest_at": 1234}
    // yields 1234.
    private int processGeoJson(String fileName, final Info info, DataUpdateThread thread) {
        Log.i("DataApi", "GeoJSON API: Process data");
        JsonReader reader = null;
        long latest_at = -1;
        Exception error = null;
        try {
            reader = new JsonReader(new FileReader(new File(this.cacheDir, fileName)));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("latest_at")) {
                    latest_at = reader.nextLong();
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

        // Returns 0 when the update was failed and 1 when the follow-up step was posted to the
        // update thread.
        if (error != null) {
            Log.e("DataApi", "GeoJSON API: Error processing data");
            error.printStackTrace();
            cachedVersion = fileName;
            failUpdateOnThread(info, thread);
            return 0;
        } else {
            final long finalLatest_at = latest_at;
            // The value is copied into a final local so the lambda can capture it, and the Realm
            // update runs on the update thread.
            thread.post((Realm r) -> updateGeoJson(finalLatest_at, fileName, thread, r));
            return 1;
        }
    }

}
