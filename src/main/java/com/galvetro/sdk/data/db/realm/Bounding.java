package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Outline of a section: type (such as "Polygon") and its points as a flat list, longitude then
 * latitude for each point.
 */
public class Bounding extends RealmObject {

    private String type;

    private RealmList<Double> coordinates;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RealmList<Double> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(RealmList<Double> coordinates) {
        this.coordinates = coordinates;
    }
}
