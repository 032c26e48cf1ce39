package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.Log;

import com.galvetro.sdk.data.db.realm.Bounding;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.db.realm.KeyValueTracker;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.db.realm.TrackingContentKeyValue;
import com.galvetro.sdk.data.db.realm.TrackingItem;
import com.galvetro.sdk.data.model.SyncResponse;
import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.Point;

import geo.TurfDistance;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    private String baseUrl = "";
    private String deviceKey = null;
    private boolean initialized = false;
    private long lastUploadTime = -1L;
    private final Object lock = new Object();
    private AtomicInteger activeTasks;
    private Context context;
    private File dataDir;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    // This pairs the resolved graph node with the endpoint object it came from, which can be a
    // POI, tenant, location or node.
    static class PathNodeEntry {
        final NodeInPath node;
        final Object data;

        PathNodeEntry(NodeInPath node, Object data) {
            this.node = node;
            this.data = data;
        }
    };

    // This thread runs all update steps in order on one looper and owns one realm that is used
    // only on this thread.
    private class DataUpdateThread extends HandlerThread {
        Realm realm;
        Handler handler;
        boolean cancelled = false;

        public DataUpdateThread() {
            super("DataUpdateTransaction");
        }

        private void runTask(RealmAction action) {
            // cancelled is checked again here so actions queued before quitSafely do not run after
            // it.
            if (cancelled) return;
            action.execute(realm);
        }


        @Override
        protected void onLooperPrepared() {
            // onLooperPrepared runs before the looper starts, so the realm is open before any
            // posted action runs.
            super.onLooperPrepared();
            // The realm is opened on the thread that runs the posted actions
            realm = DataApi.this.openRealm();
        }

        @Override
        public boolean quitSafely() {
            cancelled = true;
            return super.quitSafely();
        }

        @Override
        public void start() {
            // getLooper blocks until the new thread has its looper, so the handler can be created
            // right after super.start().
            super.start();
            handler = new Handler(getLooper());
        }

        public void post(RealmAction action) {
            if (cancelled) return;
            handler.post(() -> runTask(action));
        }
    }

    public interface SingleDataUpdateCallback {
        void onFinished();
        void onFailed();
    };

    public enum DataStatus {
        FIRST_LOADED,
        UPDATING,
        READY_UPDATED,
        READY_NOTUPDATED,
        FAILED
    }

    private DataStatus status;
    private int attemptCount;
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
                                        RealmList<Double> list1 = new RealmList<>();
                                        // Exactly four numbers are read. Any other count makes the
                                        // reader throw and the whole response fail.
                                        reader.beginArray();
                                        list1.add(reader.nextDouble());
                                        list1.add(reader.nextDouble());
                                        list1.add(reader.nextDouble());
                                        list1.add(reader.nextDouble());
                                        reader.endArray();
                                        section.setWsen(list1);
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
                                                // Rings of [lng, lat] pairs are flattened into one
                                                // list of doubles. For example, [[[1,2],[3,4]]]
                                                // becomes [1,2,3,4], and ring boundaries are not
                                                // kept. A point with more than two numbers makes
                                                // endArray throw, which takes the failure path.
                                                case "coordinates":
                                                    RealmList<Double> list2 = new RealmList<>();
                                                    reader.beginArray();
                                                    while (reader.hasNext()) {
                                                        reader.beginArray();
                                                        while (reader.hasNext()) {
                                                            reader.beginArray();
                                                            list2.add(reader.nextDouble());
                                                            list2.add(reader.nextDouble());
                                                            reader.endArray();
                                                        }
                                                        reader.endArray();

                                                    }
                                                    bounding.setCoordinates(list2);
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

                // Stop reading as soon as a "latest_at" value has been seen. Sections parsed
                // before it are then never saved, because saveSections only replaces the table
                // when latestUpdatedAt is -1.
                if (latestUpdatedAt != -1) {
                    break;
                }
            }
        } catch (Exception e) {
            ex = e;
        }

        // The reader is closed on both paths, and close errors are ignored.
        try {
            reader.close();

        } catch (Exception ignored) {}
        if (ex != null) {
            Log.e("DataApi", "Section API: Error processing data");
            ex.printStackTrace();
            failUpdateOnThread(info, thread);
        } else {
            // A value for "latest_at" means the stored sections are kept. The tracker is still
            // written in saveSections.
            if (latestUpdatedAt != -1) {
                Log.i("DataApi", "Section API: Old data is still valid");
            }
            final long srlU = latestUpdatedAt;
            // The write is posted so it runs on the update thread and uses that thread's realm.
            thread.post((normalRealm -> saveSections(srlU, sections, thread, normalRealm)));
        }
    }

    private void saveNodePaths(List<NodeInPath> nodePaths, Realm normalRealm) {
        synchronized (lock) {
            // Node paths arriving when no update is running are dropped.
            if (status != DataStatus.UPDATING) {
            } else {
                normalRealm.delete(NodeInPath.class);
                normalRealm.insertOrUpdate(nodePaths);
            }
        }
    }

    private void saveSections(long latestUpdatedAt, List<Section> sections, DataUpdateThread thread, Realm normalRealm) {
        synchronized (lock) {
            // The tracker is written even when latestUpdatedAt is -1.
            saveUpdateTracker("GET_SECTIONS", latestUpdatedAt, normalRealm);
            if (latestUpdatedAt == -1) {
                // Deleting before inserting replaces the whole table, so sections missing from the
                // response are removed.
                normalRealm.delete(Section.class);
                normalRealm.insertOrUpdate(sections);
            }
            finishTask("GET_SECTIONS", normalRealm, thread);
        }
    }

    private void finishIfAllDone(boolean isSuccessful, DataUpdateThread thread) {
        // The counter reaches attemptCount once, so the icon step is posted a single time. Calls
        // after that do not post it again.
        int finishCount = activeTasks.incrementAndGet();
        if (finishCount == attemptCount) {
            thread.post(normalRealm -> onPoiIconsSynced(thread, normalRealm));
        }
    }

    private void handleUploadResponse(SyncResponse res) throws Exception {
        // Any result other than "success", including a null result, leaves the items for another
        // upload.
        if (!"success".equals(res.getResult())) {
            Log.e("DataApi", String.format("%s: Error uploading. Server not return success status", "AnalyticEvent"));
            this.resetUploadingItems();
        } else {
            Log.d("DataApi", String.format("%s: Upload succeeded", "AnalyticEvent"));
            this.clearUploadingItems();
        }
    }

    private void onPoiIconsSynced(DataUpdateThread thread, Realm normalRealm) {
        synchronized (lock) {
            finishTask("GET_POI_ICONS", normalRealm, thread);
        }
    }

    private TrackingItem createTrackingItem(String action) {
        return this.buildTrackingItem(action, (String) null, (String) null, (String) null);
    }

    private void handleUploadFailure(Throwable e) throws Exception {
        Log.e("DataApi", String.format("%s: Fail to upload", "AnalyticEvent"), e);
        this.resetUploadingItems();
    }

    private void fillTrackingContent(TrackingItem item, Object objInPath, boolean isStart) {
        String objStr = "";
        Map<String, String> mix = new HashMap<String, String>();
        // A null object only means the current location at the origin. A null destination adds no
        // "destination." keys and an empty "dest" value.
        if (objInPath == null && isStart) {
            objStr = "current-location";
            mix.put("object_type", "current-location");
        } else if (objInPath instanceof Poi) {
            Poi poi = (Poi) objInPath;
            mix.put("object_type", "poi");
            mix.put("object_slug", poi.getCode());
            mix.put("object_name_en", LocaleHelper.getNameByLanguage(poi.getName(), "en"));
            objStr = poi.getCode();
        } else if (objInPath instanceof Tenant) {
            Tenant tenant = (Tenant) objInPath;
            mix.put("object_type", "tenant");
            mix.put("object_id", tenant.getId());
            mix.put("object_slug", tenant.getSlug());
            mix.put("object_name_en", LocaleHelper.getNameByLanguage(tenant.getName(), "en"));
            // The summary value uses the tenant code, while the slug goes under object_slug.
            objStr = tenant.getCode();
        } else if (objInPath instanceof NodeInPath) {
            NodeInPath npt = (NodeInPath) objInPath;
            mix.put("object_type", "node");
            mix.put("object_num", npt.realmGet$id());
            objStr = npt.realmGet$id();
        }

        // Keys end up as, for example, "origin.object_type" = "poi" or "destination.object_slug".
        String prefix = isStart ? "origin." : "destination.";
        for (Map.Entry<String, String> entry : mix.entrySet()) {
            TrackingContentKeyValue.addtoList(item.realmGet$content(), prefix + entry.getKey(), entry.getValue());
        }
        String mfName = isStart ? "org" : "dest";
        TrackingContentKeyValue.addtoList(item.realmGet$content(), mfName, objStr);
    }

    private void addDisabledPathOption(
        TrackingItem item,
        MapOptions mapOptions
    ) {
        // A null mapOptions adds nothing to the item.
        if (mapOptions == null) return;
        TrackingContentKeyValue.addtoList(
            item.realmGet$content(),
            "options.disabled_path",
            String.valueOf(mapOptions.disabledPath)
        );
    }

    private void resetUploadingItems() {
        RealmResults<TrackingItem> trackings;
        try (Realm realm = this.openRealm()) {
            realm.beginTransaction();
            trackings = realm
                .where(TrackingItem.class)
                .equalTo("isUploading", true)
                .findAll();

            // Each item that was in flight goes back to pending and has its retry count increased
            // by one.
            for (TrackingItem tracking : trackings) {
                tracking.realmSet$isUploading(false);
                tracking.realmSet$uploadRetryCount(tracking.realmGet$uploadRetryCount() + 1);
            }
            realm.commitTransaction();
        }
        this.lastUploadTime = SystemClock.elapsedRealtime();
        // Clearing initialized and stamping lastUploadTime with the elapsed-realtime clock happen
        // after every failed upload.
        this.initialized = false;
    }

    List<NavigationPath> buildNavigationPaths(
        Object srcObj, Object dstObj, final MapOptions mapOptions
    ) {
        if (srcObj == null) {
            throw new IllegalArgumentException("origin must not be null");
        }
        if (dstObj == null) {
            throw new IllegalArgumentException("destination must not be null");
        }
        // A null mapOptions or any resolution failure is logged and yields null. Only null
        // endpoints throw to the caller.
        try {
            PathNodeEntry startEntry = resolveEndpoint(srcObj, true, null, mapOptions.useParent, mapOptions.nodeSearchRadiusMeter, null);
            NodeInPath startPath = startEntry.node;
            // The section is stored as "zone|level". For example, "Z1|2" gives zone "Z1" and level
            // 2. A missing part or a non-integer level throws, and the catch below turns that into
            // a null result.
            String[] sectionParts = startPath.realmGet$section().split("\\|");
            String startZone = sectionParts[0];
            int startLevel = Integer.parseInt(sectionParts[1]);
            VenueLocation startLocation = new VenueLocation(startPath.realmGet$latitude(), startPath.realmGet$longitude(), startLevel, startZone);
            // The start location is passed on so a tenant destination picks its node nearest the
            // start.
            PathNodeEntry endEntry = resolveEndpoint(dstObj, false, startPath, mapOptions.useParent, mapOptions.nodeSearchRadiusMeter, startLocation);
            return getNodeToNodePath(startPath, endEntry.node, mapOptions.disabledPath);

        } catch (Exception e) {
            Log.e("DataApi", "Error getNavigationPath: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    Object findRealmObject(Object srcObj) {
        Object srcRlm = null;
        // Other object types give null, which resolveEndpoint reports as an unknown endpoint.
        if (srcObj instanceof Poi || srcObj instanceof Tenant || srcObj instanceof VenueLocation || srcObj instanceof NodeInPath) {
            srcRlm = srcObj;
        } else if (srcObj instanceof String) {
            String str = (String) srcObj;
            Poi poi = null;
            Tenant tenant = null;
            NodeInPath node = null;
            try (Realm realm = openRealm()) {
                // Lookup order is POI code, then tenant slug, then node id, and the first match
                // wins. Copies are taken because the realm closes at the end of this block.
                poi = realm.where(Poi.class).equalTo("code", str).findFirst();
                if (poi != null) {
                    srcRlm = realm.copyFromRealm(poi);
                } else {
                    tenant = realm.where(Tenant.class).equalTo("slug", str).findFirst();
                    if (tenant != null) {
                        srcRlm = realm.copyFromRealm(tenant);
                    } else {
                        node = realm.where(NodeInPath.class).equalTo("id", str).findFirst();
                        if (node != null) {
                            srcRlm = realm.copyFromRealm(node);
                        }
                    }
                }
            }
        }
        return srcRlm;
    }

    PathNodeEntry resolveEndpoint(Object srcObj, boolean isStart, NodeInPath srcPath, boolean useParent, double nodeSearchRadiusMeter, VenueLocation srcLoc) throws Exception {
        Object srcRlm = this.findRealmObject(srcObj);
        // When srcRlm is null, the label is just "origin" or "destination".
        String mfName = this.describeEndpoint(srcRlm, isStart);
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
                    if (srcPath != null && srcPath.realmGet$section() != null) {
                        String[] startSecionStr = srcPath.realmGet$section().split("\\|");
                        if (startSecionStr.length > 0) {
                            startZoneCode = startSecionStr[0];
                        }
                    }
                    String endZoneCode = srcPoi.getZoneCode();
                    if (!startZoneCode.equals(endZoneCode)) {
                        Poi parentMbP = realm.where(Poi.class).equalTo("code", srcPoi.getParentId()).findFirst();
                        if (parentMbP != null) {
                            parentUsed = true;
                            srcPoi = parentMbP;
                        }
                    }
                }
                String srcNodeId = srcPoi.getNode();
                if (srcNodeId == null) {
                    throw new Exception(mfName + " is not associated with any node");
                }
                srcNode = realm.where(NodeInPath.class).equalTo("id", srcNodeId).findFirst();
                if (srcNode == null) {
                    throw new Exception(mfName + " is not associated with any node");
                }
                // The realm closes when this block ends, so managed objects must be copied out.
                // Only the parent POI is managed here, because the caller's POI was already
                // unmanaged.
                return new PathNodeEntry(realm.copyFromRealm(srcNode), parentUsed ? realm.copyFromRealm(srcPoi) : srcPoi);
            } else if (srcRlm instanceof Tenant) {
                Tenant srcTenant = (Tenant) srcRlm;
                if (srcLoc == null) {
                    // Without a start location, the first entry of the node list wins and the
                    // single node is only the fallback.
                    String srcNodeId = null;
                    List<String> srcNodeList = srcTenant.getNodeList();
                    if (srcNodeList != null && srcNodeList.size() > 0) {
                        srcNodeId = srcNodeList.get(0);
                    }
                    if (srcNodeId == null && srcTenant.getNode() != null) {
                        srcNodeId = srcTenant.getNode();
                    }
                    if (srcNodeId == null) {
                        throw new Exception(mfName + " is not associated with any node");
                    }
                    srcNode = realm.where(NodeInPath.class).equalTo("id", srcNodeId).findFirst();
                } else {
                    // find node nearest to the start position
                    double minDistanct = 0;
                    List<String> srcNodeList = new ArrayList<>();
                    if (srcTenant.getNodeList() != null) {
                        srcNodeList.addAll(srcTenant.getNodeList());
                    }
                    if (srcTenant.getNode() != null) {
                        srcNodeList.add(srcTenant.getNode());
                    }
                    for (String srcNodeId : srcNodeList) {
                        NodeInPath nodeInPath = realm.where(NodeInPath.class).equalTo("id", srcNodeId).findFirst();
                        if (nodeInPath == null || nodeInPath.realmGet$section() == null) {
                        } else {
                            String[] sectionStr = nodeInPath.realmGet$section().split("\\|");
                            if (sectionStr.length >= 2) {
                                int actualLevel = 0;
                                try {
                                    actualLevel = Integer.parseInt(sectionStr[1]);
                                } catch (Exception e) {
                                    continue;
                                }
                                double dist = GeometryUtil.distance(srcLoc.latitude, srcLoc.longitude, srcLoc.level, nodeInPath.realmGet$latitude(), nodeInPath.realmGet$longitude(), actualLevel);
                                // The srcNode null check seeds the minimum with the first usable
                                // candidate, since minDistanct starts at 0.
                                if (srcNode == null || dist < minDistanct) {
                                    minDistanct = dist;
                                    srcNode = nodeInPath;
                                }
                            }
                        }
                    }
                }
                if (srcNode == null) {
                    throw new Exception(mfName + " is not associated with any node");
                }
                return new PathNodeEntry(realm.copyFromRealm(srcNode), srcTenant);
            } else if (srcRlm instanceof VenueLocation) {
                VenueLocation srcL = (VenueLocation) srcRlm;
                Point srcPoint = srcL.getTurfPoint();
                int actualLevel = GeometryUtil.getActualLevel(srcL.level);
                double minDistance = -1;
                NodeInPath nearestNode = null;
                // Only nodes whose section contains "|" followed by the level are considered.
                // Nodes farther than nodeSearchRadiusMeter are ignored, so nearestNode stays null
                // when none is in range.
                for (NodeInPath minbNode : realm.where(NodeInPath.class).contains("section", "|" + actualLevel).findAll()) {
                    // Point.fromLngLat takes longitude first.
                    Point nodePoint = Point.fromLngLat(minbNode.realmGet$longitude(), minbNode.realmGet$latitude());
                    double distance = TurfDistance.distance(srcPoint, nodePoint, "meters");
                    if (distance > nodeSearchRadiusMeter) continue;
                    if (!(nearestNode == null || distance < minDistance)) continue;
                    minDistance = distance;
                    nearestNode = minbNode;
                }
                return new PathNodeEntry(realm.copyFromRealm(nearestNode), srcRlm);
            } else if (srcRlm instanceof NodeInPath) {
                NodeInPath srcN = (NodeInPath) srcRlm;
                // A node passed in is returned as given, without a realm copy.
                return new PathNodeEntry(srcN, srcRlm);
            }
        }
        return null;
    }

    private String describeEndpoint(Object srcRlm, boolean isStart) {
        String mfName = isStart ? "origin" : "destination";
        if (srcRlm instanceof Poi) {
            mfName += " POI";
        } else if (srcRlm instanceof Tenant) {
            mfName += " tenant";
        } else if (srcRlm instanceof NodeInPath) {
            mfName += " node";
        } else if (srcRlm instanceof VenueLocation) {
            mfName += " location";
        }
        return mfName;
    }

    private static void storeDeviceKey(String deviceKey, DataUpdateThread thread, SingleDataUpdateCallback callback, Realm normalRealm) {
        KeyValueTracker tracker = new KeyValueTracker();
        tracker.setKey("GET_DEVICE");
        tracker.setValue(deviceKey);
        // The key is committed in its own transaction. The realm is then closed and the thread
        // stopped before the callback, so no later task may use this realm.
        normalRealm.beginTransaction();
        normalRealm.insertOrUpdate(tracker);
        normalRealm.commitTransaction();
        normalRealm.close();
        // quitSafely also sets cancelled, so actions posted afterwards are dropped.
        thread.quitSafely();
        callback.onFinished();
    }

    private boolean matchesLevel(boolean hasLevel, VenueLocation position, int actualLevel) {
        // No level filter means every position matches.
        if (!hasLevel) return true;
        return position.level == actualLevel;
    }

    private boolean matchesZone(boolean hasZone, VenueLocation position, String zoneCode) {
        // No zone filter means every position matches.
        if (!hasZone) return true;
        return position.zone.equals(zoneCode);
    }

    private boolean matchesAnyCategory(List<String> categories, List<Category> categList) {
        // An empty category filter matches nothing, unlike the level and zone checks where an
        // absent filter matches everything.
        if (categories.isEmpty()) return false;
        for (Category category : categList) {
            if (categories.contains(category.getSlug())) {
                return true;
            }
        }
        return false;
    }

    // The thread is started before posting, because post needs the handler that start creates.
    private void startUpdate(Info mergedInfo) {
        DataUpdateThread thread = new DataUpdateThread();
        thread.start();
        thread.post((normalRealm -> this.beginUpdateTransaction(thread, mergedInfo, normalRealm)));
    }

    private void beginUpdateTransaction(DataUpdateThread thread, Info mergedInfo, Realm normalRealm) {
        // The transaction opened here stays open for the following tasks on the same thread. If it
        // cannot be opened, the update fails at once.
        boolean transactionBegan = false;
        try {
            normalRealm.beginTransaction();
            transactionBegan = true;
        } catch (Exception ex) {
            transactionBegan = false;
        }
        if (!transactionBegan) {
            this.failUpdateOnThread(mergedInfo, thread);
            return;
        }
        this.startInfoFetch(thread, mergedInfo, 0);
    }

    private void queueUpdate(DataUpdateThread thread, Info node, Info edge) throws Exception {
        thread.post((normalRealm -> this.syncGeodata(node, edge, thread, normalRealm)));
    }

}
