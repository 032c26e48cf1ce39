package com.galvetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.galvetro.sdk.data.db.realm.Building;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Nearby;
import com.galvetro.sdk.data.db.realm.NodeConvey;
import com.galvetro.sdk.data.db.realm.NodeInPath;
import com.galvetro.sdk.data.db.realm.NodeToNodeRoute;
import com.galvetro.sdk.data.db.realm.Notification;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Section;
import com.galvetro.sdk.data.db.realm.Tenant;
import com.galvetro.sdk.data.model.PoiRelationship;
import com.galvetro.sdk.data.model.VenueLocation;

import io.realm.Realm;
import io.realm.RealmQuery;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Read access to the venue data in the local Realm database, plus path building between nodes.
 * Each query opens its own Realm and returns copies made with copyFromRealm. Those copies stay
 * readable after the Realm is closed.
 */
@SuppressLint({"CheckResult", "LogNotTimber"})
public class DataApi {
    private Context context;
    private final int cacheSize;
    private final int batchSize2;
    private File cacheDir;
    private ApiService apiService;
    private String statusText;

    public interface NearbyCallback {
        void onFinished(Exception exc, List<Nearby> list);
    }

    public List<Level> getLevels() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Level.class).findAll());
        } catch (Throwable th) {
            // Closes the Realm on failure as well. A failure in close is attached to the original
            // error instead of hiding it.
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

    public List<Level> getLevelsByZone(String zoneCode) {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Level.class).equalTo("zoneCode", zoneCode).findAll());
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

    // escalatorRadius is passed on as the "nodeSearchRadiusMeter" option.
    public List<NavigationPath> getLocationToPoiPath(VenueLocation startLocation, Poi goalPoi, double escalatorRadius) {
        Map<String, Object> map = new HashMap<>();
        map.put("nodeSearchRadiusMeter", escalatorRadius);
        return getNavigationPath(startLocation, goalPoi, map);
    }

    public List<NavigationPath> getNavigationPath(Object startLocation, Object goalPoi, Map<String, Object> options) {
        return buildNavigationPaths(startLocation, goalPoi, new MapOptions(options));
    }

    public void getNearby(VenueLocation userLocation, String ids, NearbyCallback callback) {
        String str;
        // Location is sent as "latitude|longitude".
        str = String.format("%s|%s", userLocation.latitude, userLocation.longitude);
        Level level = getLevelByZoneAndIntLevel(userLocation.zone, userLocation.level);
        apiService.fetchNearbyPeople("user", str, ids, level.getCode())
            .I5(io.reactivex.schedulers.Schedulers.d())
            .E5(
                nearby -> notifyNearbyResult(callback, nearby),
                throwable -> notifyNearbyError(callback, throwable)
            );
    }

    // Any failure, including opening the Realm, yields null rather than an exception. An empty
    // list means no conveyors are stored.
    public List<NodeConvey> getNodeConveyors() {
        try {
            Realm realm = this.openRealm();
            List copyFromRealm;
            try {
                copyFromRealm = realm.copyFromRealm(realm.where(NodeConvey.class).findAll());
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
        } catch (Exception e) {
            return null;
        }
    }

    public NodeInPath getNodeFromNodeId(String str) {
        Realm realm = this.openRealm();
        NodeInPath copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(findNodeById(str, realm));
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

    // Builds the route from one node to another, split into one NavigationPath per section run.
    // Returns null if either node is null or no route is found. Returns an empty list when both
    // nodes have the same id. With fromNodeDisableMode set, conveyors tagged with destSection +
    // "#D" are tried first.
    public List<NavigationPath> getNodeToNodePath(NodeInPath fromNode, NodeInPath toNode, boolean fromNodeDisableMode) {
        if (fromNode == null || toNode == null) {
            return null;
        }
        try (Realm realm = this.openRealm()) {
            if (fromNode.realmGet$id().equals(toNode.realmGet$id())) {
                return new ArrayList<>();
            }
            ArrayList<NodeInPath> arrayList = new ArrayList<>();
            // Holds, for each node in arrayList at the same index, the conveyor type of the step
            // that reached it. The entry is "" when no conveyor type applies.
            ArrayList arrayList2 = new ArrayList();
            String destSection = toNode.realmGet$section();
            int destPart = toNode.realmGet$part();
            String str2 = "";
            NodeInPath nodeInPath3 = fromNode;
            int i = 0;
            // Walk from node to node, via conveyors between sections, until the destination is reached
            while (true) {
                // The step count caps the walk. After 1000 steps without reaching toNode the
                // result is null, so a loop in the conveyor data cannot spin forever.
                i++;
                if (nodeInPath3 == null) {
                    break;
                }
                arrayList.add(nodeInPath3);
                arrayList2.add(str2);
                if (nodeInPath3.realmGet$id().equals(toNode.realmGet$id())) {
                    break;
                }
                if (i > 1000) {
                    nodeInPath3 = null;
                    break;
                }
                // Once in the destination section and part, toNode counts as reachable only if a
                // NodeToNodeRoute exists in either direction. Otherwise the walk ends with null.
                if (nodeInPath3.realmGet$section().equals(destSection) && nodeInPath3.realmGet$part().intValue() == destPart) {
                    RealmQuery<NodeToNodeRoute> query = realm.where(NodeToNodeRoute.class);
                    String[] routeKeys = new String[]{
                            nodeInPath3.realmGet$id() + "|" + toNode.realmGet$id(),
                            toNode.realmGet$id() + "|" + nodeInPath3.realmGet$id()};
                    nodeInPath3 = query.in("nodeToNode", routeKeys).count() != 0L ? toNode : null;
                } else {
                    NodeConvey nodeConvey = null;
                    if (fromNodeDisableMode) {
                        nodeConvey = realm.where(NodeConvey.class).equalTo("node", nodeInPath3.realmGet$id()).equalTo("sectionPart", destSection + "#D").findFirst();
                    }
                    if (nodeConvey == null) {
                        nodeConvey = realm.where(NodeConvey.class).equalTo("node", nodeInPath3.realmGet$id()).equalTo("sectionPart", destSection).findFirst();
                    }
                    if (nodeConvey != null) {
                        String inNode = nodeConvey.realmGet$inNode();
                        String outNode = nodeConvey.realmGet$outNode();
                        // A conveyor can be met from either end. Entering at inNode leads to
                        // outNode and records the conveyor type. Entering at outNode leads back to
                        // inNode with no type.
                        if (inNode.equals(nodeInPath3.realmGet$id())) {
                            nodeInPath3 = realm.where(NodeInPath.class).equalTo("id", outNode).findFirst();
                            str2 = nodeConvey.realmGet$conveyorType();
                        } else {
                            nodeInPath3 = realm.where(NodeInPath.class).equalTo("id", inNode).findFirst();
                            str2 = "";
                        }
                        // Skips the reset below, so the conveyor type just read stays attached to
                        // the next node.
                        continue;
                    }
                    // No conveyor toward the destination section, so this is a dead end and the
                    // method returns null.
                    nodeInPath3 = null;
                }
                str2 = "";
            }
            if (nodeInPath3 != null) {
                ArrayList arrayList3 = new ArrayList();
                ArrayList arrayList4 = new ArrayList();
                ArrayList arrayList5 = new ArrayList();
                ArrayList arrayList6 = new ArrayList();
                Iterator it = arrayList2.iterator();
                // Groups consecutive nodes into one NavigationPath while a stored route joins
                // them, or while the step is labelled "interpart". Any other step closes the
                // current path and starts a new one at this node.
                for (NodeInPath nodeInPath4 : arrayList) {
                    if (arrayList4.size() == 0) {
                        arrayList4.add(nodeInPath4);
                        arrayList5.add((String) it.next());
                    } else {
                        String str3 = (String) it.next();
                        NodeInPath nodeInPath5 = (NodeInPath) arrayList4.get(arrayList4.size() - 1);
                        NodeToNodeRoute nodeToNodeRoute = realm.where(NodeToNodeRoute.class).equalTo("nodeToNode", nodeInPath5.realmGet$id() + "|" + nodeInPath4.realmGet$id()).findFirst();
                        boolean z = false;
                        // Routes are stored under one "from|to" key only. Finding the reverse key
                        // means the route runs the other way, and its points must be flipped.
                        if (nodeToNodeRoute == null) {
                            nodeToNodeRoute = realm.where(NodeToNodeRoute.class).equalTo("nodeToNode", nodeInPath4.realmGet$id() + "|" + nodeInPath5.realmGet$id()).findFirst();
                            if (nodeToNodeRoute != null) {
                                z = true;
                            }
                        }
                        if (nodeToNodeRoute != null || (str3.equals("interpart"))) {
                            arrayList4.add(nodeInPath4);
                            arrayList5.add(str3);
                            List arrayList7;
                            // An "interpart" step with no stored route becomes a straight segment
                            // from the previous node to this one.
                            if (nodeToNodeRoute == null) {
                                arrayList7 = Arrays.asList(nodeInPath5.realmGet$longitude(), nodeInPath5.realmGet$latitude(), nodeInPath4.realmGet$longitude(), nodeInPath4.realmGet$latitude());
                            } else if (z) {
                                // Route stored in the opposite direction: reverse the lng/lat pairs
                                arrayList7 = new ArrayList(Collections.nCopies(nodeToNodeRoute.realmGet$lnglats().size(), 0.0d));
                                // Reverses the order of the lng/lat pairs but keeps lng before lat
                                // inside each pair. Example: [a0,a1,b0,b1,c0,c1] becomes
                                // [c0,c1,b0,b1,a0,a1]. Index 0 goes to 4, 1 to 5, 2 to 2, 3 to 3,
                                // 4 to 0 and 5 to 1.
                                int i2 = 0;
                                for (Double d : nodeToNodeRoute.realmGet$lnglats()) {
                                    if (i2 % 2 == 0) {
                                        arrayList7.set((arrayList7.size() - i2) - 2, d);
                                    } else {
                                        arrayList7.set(arrayList7.size() - i2, d);
                                    }
                                    i2++;
                                }
                            } else {
                                arrayList7 = nodeToNodeRoute.realmGet$lnglats();
                            }
                            // When points were already collected and the two nodes lie within 1e-8
                            // degrees of each other, the first pair of this segment is dropped.
                            // This assumes the segment holds at least one pair.
                            if (arrayList3.size() != 0 && Math.abs(nodeInPath5.realmGet$latitude() - nodeInPath4.realmGet$latitude()) < 1.0E-8d && Math.abs(nodeInPath5.realmGet$longitude() - nodeInPath4.realmGet$longitude()) < 1.0E-8d) {
                                arrayList7 = arrayList7.subList(2, arrayList7.size());
                            }
                            arrayList3.addAll(arrayList7);
                        } else {
                            // Section values are expected as "name|level". A missing "|" or a
                            // non-numeric level throws here.
                            String[] split = nodeInPath5.realmGet$section().split("\\|");
                            String str4 = split[0];
                            int parseInt = Integer.parseInt(split[1]);
                            // A path holding a single node would have no coordinates, so that
                            // node's own position is used.
                            if (arrayList4.size() == 1) {
                                arrayList3.add(Double.valueOf(((NodeInPath) arrayList4.get(0)).realmGet$longitude()));
                                arrayList3.add(Double.valueOf(((NodeInPath) arrayList4.get(0)).realmGet$latitude()));
                            }
                            // Each path carries the conveyor type recorded for its first node.
                            arrayList6.add(new NavigationPath(str4, parseInt, arrayList3, false, (String) arrayList5.get(0)));
                            arrayList3.clear();
                            arrayList4.clear();
                            arrayList5.clear();
                            arrayList4.add(nodeInPath4);
                            arrayList5.add(str3);
                        }
                    }
                }
                // Closes the last open group. The loop above only emits a path when a group is
                // broken.
                String[] split2 = ((NodeInPath) arrayList4.get(arrayList4.size() - 1)).realmGet$section().split("\\|");
                String str5 = split2[0];
                int parseInt2 = Integer.parseInt(split2[1]);
                if (arrayList4.size() == 1) {
                    arrayList3.add(Double.valueOf(((NodeInPath) arrayList4.get(0)).realmGet$longitude()));
                    arrayList3.add(Double.valueOf(((NodeInPath) arrayList4.get(0)).realmGet$latitude()));
                }
                arrayList6.add(new NavigationPath(str5, parseInt2, arrayList3, false, (String) arrayList5.get(0)));
                return arrayList6;
            }
            return null;
        }
    }

    @Deprecated
    public List<NavigationPath> getNodeToPoiPath(String startNodeId, Poi goalPoi, boolean avoidStairPath) {
        Map<String, Object> map = new HashMap<>();
        map.put("disabledPath", avoidStairPath);
        return getNavigationPath(startNodeId, goalPoi, map);
    }

    public List<Notification> getNotifications() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Notification.class).findAll());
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

    public List<Poi> getOccupants() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Poi.class).equalTo("type", "occupant").findAll());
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

    public List<Tenant> getOffices() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Tenant.class).equalTo("type", "office").findAll());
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

    public List<Building> getOfficesBuildings() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Building.class).findAll());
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

    // Returns a detached copy of the first POI with this code, or null when none matches. The
    // Realm is closed on every path.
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

    // Rebuilds all relationships on each call and returns the first one containing the POI, or
    // null.
    public PoiRelationship getPoiRelationshipFromPoi(Poi poi) {
        for (PoiRelationship poiRelation : getPoiRelationships()) {
            if (poiRelation.containsPoi(poi)) {
                return poiRelation;
            }
        }
        return null;
    }

    // Groups every POI that has a parentId under one PoiRelationship per parentId. The order of
    // the returned list follows HashMap iteration and is not defined.
    public List<PoiRelationship> getPoiRelationships() {
        Realm realm = this.openRealm();
        ArrayList arrayList;
        try {
            HashMap hashMap = new HashMap();
            for (Poi poi : realm.copyFromRealm(realm.where(Poi.class).isNotNull("parentId").findAll())) {
                String parentId = poi.getParentId();
                PoiRelationship poiRelationship = (!hashMap.containsKey(parentId)) ? new PoiRelationship(parentId) : (PoiRelationship) hashMap.get(parentId);
                hashMap.put(parentId, poiRelationship);
                poiRelationship.appendToSecondaryPoiList(poi);
            }
            arrayList = new ArrayList(hashMap.values());
        } catch (Throwable th) {
            try {
                realm.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        realm.close();
        return arrayList;
    }

    @Deprecated
    public List<NavigationPath> getPoiToPoiPath(Poi fromPoi, Poi goalPoi) {
        return buildNavigationPaths(fromPoi, goalPoi, new MapOptions(null));
    }

    public List<Poi> getPois() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Poi.class).findAll());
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

    public Section getSectionByCode(String sectionCode) {
        Realm realm = this.openRealm();
        try {
            // The code is matched against the zoneCode field.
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
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Section.class).findAll());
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

    public List<Tenant> getServices() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Tenant.class).equalTo("type", "service").findAll());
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

    public List<Tenant> getSpecials() {
        Realm realm = this.openRealm();
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Tenant.class).equalTo("type", "special").findAll());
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
        List copyFromRealm;
        try {
            copyFromRealm = realm.copyFromRealm(realm.where(Tenant.class).findAll());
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

    // Returns a per-install ID, created once and kept in SharedPreferences. It is synchronized so
    // that concurrent first calls cannot each create and store a different UUID. An empty stored
    // value counts as absent and is replaced.
    public synchronized String getUniqueID() {
        if (TextUtils.isEmpty(this.statusText)) {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.galvetro.sdk.prefs", 0);
            this.statusText = sharedPreferences.getString("com.galvetro.sdk.userId", null);
            if (TextUtils.isEmpty(this.statusText)) {
                this.statusText = UUID.randomUUID().toString();
                // commit() writes synchronously, so the ID is persisted before it is returned.
                sharedPreferences.edit().putString("com.galvetro.sdk.userId", this.statusText).commit();
            }
        }
        return this.statusText;
    }

    // Returns null for an unknown node id. The section "name|level" supplies both level and name.
    public VenueLocation getVenueLocationByNodeId(String nodeId) {
        try (Realm realm = this.openRealm()) {
            NodeInPath findData = this.findNodeById(nodeId, realm);
            if (findData == null) {
                return null;
            }
            String[] split = findData.realmGet$section().split("\\|");
            return new VenueLocation(findData.realmGet$latitude(), findData.realmGet$longitude(), Integer.parseInt(split[1]), split[0]);
        }
    }
}
