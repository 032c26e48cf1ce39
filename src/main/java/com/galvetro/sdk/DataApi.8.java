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
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.KeyValueTracker;
import com.galvetro.sdk.data.db.realm.Nearby;
import com.galvetro.sdk.data.db.realm.NodeConvey;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.NodeToNodeRoute;
import com.galvetro.sdk.data.db.realm.Notification;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.sdk.data.db.realm.UpdateTracker;
import com.galvetro.sdk.data.model.Nearbys;
import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.Point;

import geo.GeoMeasurement;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

/**
 * Main API for accessing and updating data
 */
@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    private File cacheDir;
    private Context context;

    private String baseHostUrl = "";
    private final String apiKey;

    private String categoryIconDir;
    private String notificationFile;
    private String fingerprintFile;
    private String cachedVersion;
    private String categoryIconFile;

    private String refUserId;
    private String signageId;

    private final int pageSize;
    private final int connectTimeout;
    private final int cacheSize;
    private final int batchSize2;

    private long lastUploadTime = -1L;

    // Guards status and the task counters shared between the update thread and callers.
    private final Object lock = new Object();
    private DataStatus status;
    private int completedTasks;
    private int pendingTasks;
    private int completedCount;

    private int expectedDownloads;
    private AtomicInteger downloadCounter;

    private final List<DataUpdateCallback> callbacks;
    // Callbacks notified during an update; iterated while holding callbacks.
    private List<DataUpdateCallback> callbackSnapshot;
    private final Object callbackLock;

    private int initCount;
    private final List<DataUpdateCallback> initCallbackLock;
    private List<DataUpdateCallback> initCallbacks;
    private DataStatus initialStatus;

    private void updateGeoJson(long latestAt, String version,
                               DataUpdateThread t, Realm realm) {
        synchronized (lock) {
            saveUpdateTracker("GET_GEO_JSON", latestAt, realm);

            KeyValueTracker kvt = realm.where(KeyValueTracker.class)
                    .equalTo("key", "GET_GEO_JSON").findFirst();
            // -1 means a new GeoJSON version: the previous version name is kept in cachedVersion
            // so that directory under cacheDir is deleted once the update ends, and the key is
            // repointed to the new version.
            if (latestAt == -1L) {
                Log.i("DataApi", "GeoJson API: New file available");
                if (kvt != null) {
                    cachedVersion = kvt.getValue();
                }
                kvt = new KeyValueTracker();
                kvt.setKey("GET_GEO_JSON");
                kvt.setValue(version);
                realm.insertOrUpdate(kvt);
            } else {
                cachedVersion = version;
                Log.i("DataApi", String.format("GeoJson API: Old file (%s) is still valid. No update needed",
                        kvt.getValue()));
            }

            finishTask("GET_GEO_JSON", realm, t);
        }
    }

    private void updatePathData(long latestAt, DataUpdateThread t, Realm realm) {
        synchronized (lock) {
            saveUpdateTracker("GET_PATH_DATA", latestAt, realm);

            finishTask("GET_PATH_DATA", realm, t);
        }
    }

    // 使用命名規則轉換UUID（UUID有許多版本，其中version 3/5的UUID就是基於名稱的版本，並且version 3/5
    // 是deterministic，就是如果原始資料都相同，那得出的UUID就會是同一個值
    private String generateNameUuid(String name, String namespace) {
        // For name "x" and namespace "y" the input is "y@x"; bytes use the platform default
        // charset.
        final String data = String.format("%s@%s", namespace, name);
        return UUID.nameUUIDFromBytes(data.getBytes()).toString();
    }

    // Expects {node: {sectionPart: {in_node, out_node, type}}}; one NodeConvey per section part,
    // other keys skipped. Saving is posted to the update thread, which owns the realm.
    private void parseConveyors(JsonReader jr, DataUpdateThread t) throws Exception {
        jr.beginObject();

        List<NodeConvey> result = new LinkedList<>();
        while (jr.hasNext()) {
            NodeConvey nc;
            String innerNode = jr.nextName();
            jr.beginObject();
            while (jr.hasNext()) {
                nc = new NodeConvey();
                nc.realmSet$node(innerNode);
                nc.realmSet$sectionPart(jr.nextName());

                jr.beginObject();
                while (jr.hasNext()) {
                    switch (jr.nextName()) {
                        case "in_node":
                            nc.realmSet$inNode(jr.nextString());
                            break;
                        case "out_node":
                            nc.realmSet$outNode(jr.nextString());
                            break;
                        case "type":
                            nc.realmSet$conveyorType(jr.nextString());
                            break;
                        default:
                            jr.skipValue();
                    }
                }

                // A missing or empty type is stored as "" so the field is never null.
                if (TextUtils.isEmpty(nc.realmGet$conveyorType())) {
                    nc.realmSet$conveyorType("");
                }

                result.add(nc);
                jr.endObject();
            }
            jr.endObject();
        }

        jr.endObject();
        t.post(realm -> saveConveyors(result, realm));
    }

    private void saveConveyors(List<NodeConvey> result, Realm realm) {
        synchronized (lock) {
            // A failed or finished update changes the status, so a late save from a cancelled
            // update writes nothing.
            if (status != DataStatus.UPDATING)
                return;
            // Delete then insert replaces the whole table rather than merging.
            realm.delete(NodeConvey.class);
            realm.insertOrUpdate(result);
        }
    }

    private void clearNodeRoutes(Realm realm) {
        synchronized (lock) {
            if (status != DataStatus.UPDATING)
                return;
            realm.delete(NodeToNodeRoute.class);
        }
    }

    private void parseNotifications(ResponseBody response, Info info, DataUpdateThread t) {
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
                            Notification n = new Notification();
                            jr.beginObject();
                            while (jr.hasNext()) {
                                switch (jr.nextName()) {
                                    case "title":
                                        n.setTitle(parseTranslatable(jr));
                                        break;
                                    case "content":
                                        n.setMessage(parseTranslatable(jr));
                                        break;
                                    case "level":
                                        n.setLevel(jr.nextInt());
                                        break;
                                    case "eventType":
                                        n.setEventType(jr.nextString());
                                        break;
                                    case "crontab_time":
                                        n.setShowNotificationTime(jr.nextString());
                                        break;
                                    case "related_occupant":
                                        n.setRelatedOccupant(jr.nextString());
                                        break;
                                    case "anchor":
                                        RealmList<Double> anchor = new RealmList<>();
                                        jr.beginArray();
                                        anchor.add(jr.nextDouble());
                                        anchor.add(jr.nextDouble());
                                        jr.endArray();
                                        n.setAnchor(anchor);
                                        break;
                                    case "coordinates":
                                        RealmList<Double> coord = new RealmList<>();
                                        jr.beginArray();
                                        while (jr.hasNext()) {
                                            jr.beginArray();
                                            coord.add(jr.nextDouble());
                                            coord.add(jr.nextDouble());
                                            jr.endArray();
                                        }
                                        jr.endArray();
                                        n.setCoordinates(coord);
                                        break;
                                    default:
                                        jr.skipValue();
                                }
                            }
                            jr.endObject();
                            result.add(n);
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
            Log.e("DataApi", "Error processing notification data");
            error.printStackTrace();
            failUpdateOnThread(info, t);
        } else {
            // latestAt stays -1 when the response carries no latest_at, which marks the list as
            // new; saveNotifications then replaces the stored notifications.
            if (latestAt != -1L)
                Log.i("DataApi", "Notifications API: Old data is still valid");
            long lat = latestAt;
            t.post(realm -> saveNotifications(lat, result, t, realm));
        }
    }

    private void saveNotifications(long latestAt, List<Notification> result,
                                   DataUpdateThread t, Realm realm) {
        synchronized (lock) {
            saveUpdateTracker("GET_NOTIFICATION", latestAt, realm);
            // -1 means the server sent fresh data, so stored notifications are fully replaced; any
            // other value keeps the existing rows and only refreshes the tracker.
            if (latestAt == -1L) {
                realm.delete(Notification.class);
                realm.insertOrUpdate(result);
            }
            finishTaskCounted("GET_NOTIFICATION", realm, t, true);
        }
    }

    private Translatable parseTranslatable(JsonReader jr) throws IOException {
        Translatable tl = new Translatable();
        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "en":
                    tl.setEn(jr.nextString());
                    break;
                case "zh_tw":
                    tl.setZhTw(jr.nextString());
                    break;
                case "zh_cn":
                    tl.setZhCn(jr.nextString());
                    break;
            }
        }
        jr.endObject();
        return tl;
    }

    private void saveUpdateTracker(String description, long latestAt, Realm realm) {
        UpdateTracker tracker = new UpdateTracker();
        tracker.setApiCallDescription(description);
        // -1 is the "new data" marker used by callers, so the tracker is stamped with the current
        // wall-clock time instead of a server value.
        if (latestAt == -1L) {
            tracker.setLatestAt(Calendar.getInstance().getTimeInMillis());
        } else {
            tracker.setLatestAt(latestAt);
        }
        tracker.setVersion("");
        realm.insertOrUpdate(tracker);
    }

    private void onDownloadCompleted(boolean finished, DataUpdateThread t) {
        // Only the call that brings the counter exactly to expectedDownloads finishes the icon
        // task, so it is finished once.
        if (downloadCounter.incrementAndGet() == expectedDownloads) {
            t.post(realm -> updateCategoryIcons(t, realm));
        }
    }

    private void updateCategoryIcons(DataUpdateThread t, Realm realm) {
        synchronized (lock) {
            finishTask("GET_CATEGORY_ICONS", realm, t);
        }
    }

    private void finishTask(String task, Realm realm, DataUpdateThread t) {
        finishTaskCounted(task, realm, t, false);
    }

    // Callers hold lock, so the counters and status change under it.
    private void finishTaskCounted(String task, Realm realm, DataUpdateThread t,
                                   boolean isDownloadTask) {
        if (isDownloadTask)
            ++completedCount;
        else
            ++completedTasks;
        Log.i("DataApi", String.format("Finish %s %d/%d", task, completedTasks + completedCount, pendingTasks));
        // The update completes only when plain tasks plus download-style tasks reach pendingTasks
        // exactly. The transaction is committed before the realm is closed and the thread quit, so
        // no later posted task can touch a closed realm.
        if (completedTasks + completedCount == pendingTasks) {
            Log.i("DataApi", "Update success");
            realm.commitTransaction();
            realm.close();
            t.quitSafely();
            status = DataStatus.READY_UPDATED;

            if (cachedVersion != null)
                deleteFiles(new File(cacheDir, cachedVersion));
            if (notificationFile != null)
                deleteFiles(new File(cacheDir, notificationFile));
            if (categoryIconFile != null)
                deleteFiles(new File(cacheDir, categoryIconFile));

            aggregateReport(true);

            synchronized (callbacks) {
                for (DataUpdateCallback callback : callbackSnapshot) {
                    callback.onFinished();
                }
            }
        } else {
            // Progress is truncated, not rounded: 3 of 8 done gives 37.5, reported as 37.
            int progress = (int) (((double) (completedTasks + completedCount)) / pendingTasks * 100);
            synchronized (callbacks) {
                for (DataUpdateCallback callback : callbackSnapshot) {
                    callback.onProgress(progress);
                }
            }
        }
    }

    // Without an update thread there is no open realm or transaction, so failure is reported
    // directly with a null realm.
    private void failUpdateOnThread(Info info, DataUpdateThread t) {
        if (t != null)
            t.post(realm -> failUpdateInRealm(info, t, realm));
        else
            failUpdate(info, null);
    }

    // The thread is quit after the failure so queued tasks are skipped.
    private void failUpdateInRealm(Info info, DataUpdateThread t, Realm realm) {
        failUpdate(info, realm);
        t.quitSafely();
    }

    private void failUpdate(Info info, Realm realm) {
        synchronized (lock) {
            // Failure is handled once; a second call after FAILED returns without notifying
            // callbacks again.
            if (status == DataStatus.FAILED)
                return;
            Log.e("DataApi", "Total download failed");

            // With existing data (info present) the app can keep using the old copy, so the status
            // becomes READY_NOTUPDATED and callbacks receive onFinished rather than onFailed.
            if (info != null) {
                status = DataStatus.READY_NOTUPDATED;
            } else {
                status = DataStatus.FAILED;
            }

            if (realm != null) {
                try {
                    // If the transaction cannot be rolled back the stored data may be
                    // inconsistent, so the status is forced to FAILED.
                    realm.cancelTransaction();
                } catch (Exception e) {
                    status = DataStatus.FAILED;
                    Log.e("DataApi", "Update failed, unable to cancel Realm transaction");
                    e.printStackTrace();
                } finally {
                    realm.close();
                }
            }
        }
        // Cache cleanup runs outside lock; only the directory names set during this update are
        // removed.
        if (cachedVersion != null)
            deleteFiles(new File(cacheDir, cachedVersion));
        if (categoryIconDir != null)
            deleteFiles(new File(cacheDir, categoryIconDir));
        if (fingerprintFile != null)
            deleteFiles(new File(cacheDir, fingerprintFile));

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

    // Two initial-load tasks must report before the outcome is decided; the earlier call only logs
    // and returns.
    private void onInitialLoadFinished(String task) {
        synchronized (callbackLock) {
            Log.i("DataApi", String.format("Finish %s %d/%d", task, ++initCount, 2));

            if (initCount < 2) return;

            try (Realm realm = openRealm()) {
                boolean updated = realm.
                        where(KeyValueTracker.class).equalTo("key", "GET_FINGERPRINT_DATA").count() != 0;
                if (updated) {
                    initialStatus = DataStatus.READY_UPDATED;
                } else {
                    initialStatus = DataStatus.FAILED;
                }

                synchronized (initCallbackLock) {
                    for (DataUpdateCallback callback : initCallbacks) {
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

    private NodeInPath findNearestNode(final VenueLocation loc,
                                       final double rangeInMeter, Realm db) {
        // Nodes are matched by section prefix "zone|level", e.g. zone "A" and level "1" give
        // "A|1".
        final String nodePrefix = loc.zone + "|" + loc.level;
        final Point point = loc.getTurfPoint();
        NodeInPath result = null;
        double minDistance = 1000000000;

        for (NodeInPath nip : db.where(NodeInPath.class).findAll()) {
            if (!nip.realmGet$section().startsWith(nodePrefix))
                continue;
            double distance = GeoMeasurement.distance(
                    Point.fromLngLat(nip.realmGet$longitude(), nip.realmGet$latitude()),
                    point, "meters");
            // Only nodes within rangeInMeter count; null is returned when none qualify, including
            // for a negative radius.
            if (distance > rangeInMeter)
                continue;
            if (result == null || distance < minDistance) {
                result = nip;
                minDistance = distance;
            }
        }

        return result;
    }

    private NodeInPath findNodeForPoi(Poi poi, Realm db, final String var) {
        if (poi == null)
            throw new NullPointerException(var + " is null");

        // The node comes from the stored POI with the same code, not from the passed object.
        String code = poi.getCode();
        if (code == null)
            throw new IllegalArgumentException(var + ".getCode() returns null");
        Poi o = db.where(Poi.class).equalTo("code", code).findFirst();
        if (o == null) {
            throw new IllegalArgumentException(
                    String.format("POI %s (code=%s) does not exist in database", var, code));
        }
        // May return null when no path node has the POI's node id.
        return db.where(NodeInPath.class).equalTo("id", o.getNode()).findFirst();
    }

    private NodeInPath findNodeById(String id, Realm db) {
        if (id == null)
            throw new NullPointerException(id + " is null");
        return db.where(NodeInPath.class).equalTo("id", id).findFirst();
    }

    private static void notifyNearbyResult(NearbyCallback callback, Nearbys nearbys) throws Exception {
        callback.onFinished(null, nearbys.getNearby());
    }

    private static void notifyNearbyError(NearbyCallback callback, Throwable throwable) throws Exception {
        Log.e("DataApi", "Nearby API error");
        throwable.printStackTrace();
        callback.onFinished((Exception) throwable, null);
    }

    private TrackingItem buildTrackingItem(String eventName, String packageName, String packageVersion,
                                           String packageVersionCode) {
        // Package details are used only when all three are given; otherwise the current app's name
        // and version are used. E.g. version "2.1" and code "45" give "2.1 (45)".
        boolean packageAllArgsNotNull = packageName != null && packageVersion != null && packageVersionCode != null;
        String pkgVerStr = packageAllArgsNotNull ?
                String.format("%s (%s)", packageVersion, packageVersionCode) : null;

        TrackingItem item = new TrackingItem();
        item.realmSet$id(ObjectId.getAsString());
        // Elapsed time is kept alongside epoch time because it is not affected by wall-clock
        // changes.
        item.realmSet$createdAtElapsedMs(SystemClock.elapsedRealtime());
        item.realmSet$createdAtEpochMs(Calendar.getInstance().getTimeInMillis());
        item.realmSet$osVersion(Build.VERSION.RELEASE);
        item.realmSet$sdkVersion(Build.VERSION.SDK_INT);
        item.realmSet$deviceManufacturer(Build.MANUFACTURER);
        item.realmSet$deviceModel(Build.MODEL);
        item.realmSet$packageName(packageAllArgsNotNull ? packageName : getPackageName());
        item.realmSet$packageVersion(packageAllArgsNotNull ? pkgVerStr : getAppVersion());
        item.realmSet$cpnSdkVersion(String.format("%s (%d)", "1.15.2", Long.valueOf(63L)));
        item.realmSet$appId(getUniqueID());
        item.realmSet$signageId(signageId);
        item.realmSet$refUserId(refUserId);
        item.realmSet$eventName(eventName);
        return item;
    }

    private long getLatestUpdateTime(String path, Info info) {
        // No existing data means 0, i.e. fetch everything; a missing tracker row also falls back
        // to 0.
        if (info == null)
            return 0L;
        try (Realm db = openRealm()) {
            return db.where(UpdateTracker.class)
                    .equalTo("apiCallDescription", path).findFirst().getLatestAt();
        } catch (Exception e) {
            return 0L;
        }
    }

    // The input stream is not closed here; the caller owns it.
    private void writeStreamToFile(InputStream is, File target) throws Exception {
        FileOutputStream fos = new FileOutputStream(target);

        byte[] buffer = new byte[1024];
        int n;
        while ((n = is.read(buffer)) != -1) {
            fos.write(buffer, 0, n);
        }

        fos.close();
    }

    private void deleteFiles(File... f) {
        // listFiles returns null for plain files, which ends the recursion here. Errors are
        // ignored so one undeletable entry does not stop the rest.
        if (f == null)
            return;
        for (File i : f) {
            try {
                if (i.exists()) {
                    deleteFiles(i.listFiles());
                    i.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private class DataUpdateThread extends HandlerThread {
        Handler handler;
        Realm realm;
        boolean cancelled = false;

        public DataUpdateThread() {
            super("DataUpdateTransaction");
        }

        /**
         * Runs on the new thread before it handles messages, so every posted task uses a realm
         * opened on that same thread, as Realm requires.
         */
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            realm = openRealm();
        }

        /**
         * Setting cancelled first makes runTask drop tasks already queued and post drop new ones.
         */
        @Override
        public boolean quitSafely() {
            cancelled = true;
            return super.quitSafely();
        }

        @Override
        public void start() {
            super.start();
            // getLooper blocks until the thread's looper exists, so the handler is ready before
            // start returns.
            handler = new Handler(getLooper());
        }

        private void runTask(RealmAction r) {
            if (cancelled)
                return;
            r.execute(realm);
        }

        public void post(RealmAction r) {
            if (!cancelled) {
                handler.post(() -> runTask(r));
            }
        }
    }

    public void aggregateReport(boolean isEntry) {
        Schedulers.g().scheduleDirect(() -> uploadTrackingItems(isEntry));
    }

    public DataStatus getDataStatus() {
        return status;
    }

    public void setRefUserId(String refUserId) {
        this.refUserId = refUserId;
    }

    public void setSignId(String signId) {
        this.signageId = signId;
    }

    public interface DataUpdateCallback {
        void onFinished();

        void onFailed();

        void onProgress(int percent);
    }

    public interface SingleDataUpdateCallback {
        void onFinished();

        void onFailed();
    }

    public enum DataStatus {
        FIRST_LOADED, UPDATING, READY_UPDATED, READY_NOTUPDATED, FAILED
    }

    public interface NearbyCallback {
        void onFinished(Exception e, List<Nearby> result);
    }

    public enum FindOptions {
        FIND_OCCUPANT,
        FIND_AMENITY,
        FIND_TENANT,
        FIND_DEVICE,
        BLACKLIST_CATEGORY,
        WHITELIST_CATEGORY,
        MATCH_AREA,
        MATCH_LEVEL,
        MATCH_SECTION
    }

    static class MapOptions {
        boolean useParent = true;
        boolean disabledPath = false;
        boolean keepNavigationFromCurrentLocationWhenError = false;
        double nodeSearchRadiusMeter = 10;

        MapOptions(Map<String, Object> map) {
            if (map == null)
                return;

            Object useParent = map.get("useParent");
            if (useParent != null && useParent instanceof Boolean) {
                this.useParent = (boolean) useParent;
            }

            Object disabledPath = map.get("disabledPath");
            if (disabledPath != null && disabledPath instanceof Boolean) {
                this.disabledPath = (boolean) disabledPath;
            }

            Object nodeSearchRadiusMeter = map.get("nodeSearchRadiusMeter");
            // Values of the wrong type are ignored and the defaults kept. NaN and infinite radii
            // fall back to 10 m; negative values are kept.
            if (nodeSearchRadiusMeter != null && nodeSearchRadiusMeter instanceof Number) {
                this.nodeSearchRadiusMeter = ((Number) nodeSearchRadiusMeter).doubleValue();
                if (Double.isNaN(this.nodeSearchRadiusMeter) || this.nodeSearchRadiusMeter == Double.NEGATIVE_INFINITY
                        || this.nodeSearchRadiusMeter == Double.POSITIVE_INFINITY) this.nodeSearchRadiusMeter = 10;
            }

            Object keepFlag = map.get("keepNavigationFromCurrentLocationWhenError");
            if (keepFlag != null && keepFlag instanceof Boolean) {
                this.keepNavigationFromCurrentLocationWhenError = (boolean) keepFlag;
            }
        }
    }

    static class PathNodeEntry {
        final NodeInPath node;
        final Object data;

        PathNodeEntry(NodeInPath node, Object data) {
            this.node = node;
            this.data = data;
        }
    }

    private interface RealmAction {
        void execute(Realm realm);
    }
}
