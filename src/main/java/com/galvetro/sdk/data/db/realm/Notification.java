/*
 * Realm entity for one venue notification, made of plain properties: each getter returns its field
 * and each setter replaces it. No setter checks or copies its argument, so null is accepted
 * everywhere. The texts and the point lists are further Realm values linked from this object and
 * stored along with it.
 */
package com.galvetro.sdk.data.db.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A venue notification from the notifications API. eventType tells when it shows; crontab_time
 * arrives in showNotificationTime. anchor is one point, coordinates a flat list of points, and a
 * null level means any level.
 */
public class Notification extends RealmObject {

    /**
     * Title and message each hold their own per-language texts, read through Translatable's
     * getters.
     */
    private Translatable title;

    private Translatable message;

    /**
     * Boxed so that it can be null. Compare values with equals rather than ==, because two Integer
     * objects above the small cached range are distinct even when their values are equal.
     */
    private Integer level;

    private String eventType;

    /**
     * Kept as the raw text it arrives as; nothing in this class parses or checks it.
     */
    private String showNotificationTime;

    private String relatedOccupant;

    private RealmList<Double> anchor;

    private RealmList<Double> coordinates;

    public Translatable getTitle() {
        return title;
    }

    public void setTitle(Translatable title) {
        this.title = title;
    }

    public Translatable getMessage() {
        return message;
    }

    public void setMessage(Translatable message) {
        this.message = message;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getShowNotificationTime() {
        return showNotificationTime;
    }

    public void setShowNotificationTime(String showNotificationTime) {
        this.showNotificationTime = showNotificationTime;
    }

    public String getRelatedOccupant() {
        return relatedOccupant;
    }

    public void setRelatedOccupant(String relatedOccupant) {
        this.relatedOccupant = relatedOccupant;
    }

    public void setAnchor(RealmList<Double> anchor) {
        this.anchor = anchor;
    }

    public RealmList<Double> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(RealmList<Double> coordinates) {
        this.coordinates = coordinates;
    }
}
