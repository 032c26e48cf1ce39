package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;

/**
 * How to leave a node for another section: walk to inNode, take the conveyor (conveyorType, ""
 * when none) and come out at outNode. sectionPart is the target section.
 */
public class NodeConvey extends RealmObject {

    private String node;

    private String sectionPart;

    private String inNode;

    private String outNode;

    private String conveyorType;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getSectionPart() {
        return sectionPart;
    }

    public void setSectionPart(String sectionPart) {
        this.sectionPart = sectionPart;
    }

    public String getInNode() {
        return inNode;
    }

    public void setInNode(String inNode) {
        this.inNode = inNode;
    }

    public String getOutNode() {
        return outNode;
    }

    public void setOutNode(String outNode) {
        this.outNode = outNode;
    }

    public String getConveyorType() {
        return conveyorType;
    }

    public void setConveyorType(String conveyorType) {
        this.conveyorType = conveyorType;
    }
}
