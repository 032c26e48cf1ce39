package com.galvetro.sdk.data.db.realm;

import com.galvetro.sdk.data.model.VenueLocation;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A routing node from the path data, keyed by its id. section is "zone|level", and part tells
 * apart unconnected parts of one section.
 */
public class NodeInPath extends RealmObject {

    @PrimaryKey
    private String id;

    private double latitude;

    private double longitude;

    private String section;

    private Integer part;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Integer getPart() {
        return part;
    }

    public void setPart(Integer part) {
        this.part = part;
    }

    /**
     * The level number after the '|' of section.
     */
    public int getLevel() {
        return Integer.parseInt(section.split("\\|")[1]);
    }

    /**
     * The node's position, on the zone and level of its section.
     */
    public VenueLocation getVenueLocation() {
        return new VenueLocation(latitude, longitude, getLevel(), section.split("\\|")[0]);
    }
}
