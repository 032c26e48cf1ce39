package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The drawn route between two nodes, keyed by "idA|idB". lnglats is flat: longitude, latitude,
 * longitude, latitude, ...
 */
public class NodeToNodeRoute extends RealmObject {

    @PrimaryKey
    private String nodeToNode;

    private RealmList<Double> lnglats;

    public String getNodeToNode() {
        return nodeToNode;
    }

    public void setNodeToNode(String nodeToNode) {
        this.nodeToNode = nodeToNode;
    }

    public RealmList<Double> getLnglats() {
        return lnglats;
    }

    public void setLnglats(RealmList<Double> lnglats) {
        this.lnglats = lnglats;
    }
}
