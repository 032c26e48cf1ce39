/*
 * Groups one primary poi, kept only as an id and looked up through the SDK data API on each
 * access, with a list of secondary pois. Membership tests compare poi codes against the primary
 * first and then against each secondary in turn, stopping at the first match.
 */
package com.galvetro.sdk.data.model;

import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Poi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PoiRelationship {
    private List<Poi> secondaryPoiList;
    private String primaryPoiId;

    public PoiRelationship(String primaryPoiId) {
        this.primaryPoiId = primaryPoiId;
        this.secondaryPoiList = new ArrayList<>();
    }

    /**
     * Skips duplicates as judged by Poi.equals, so adding the same poi twice keeps one entry.
     */
    public void appendToSecondaryPoiList(Poi poi) {
        if (secondaryPoiList != null && !secondaryPoiList.contains(poi)) {
            secondaryPoiList.add(poi);
        }
    }

    public boolean containsPoi(Poi poi) {
        boolean doesPoiMatch = false;
        Poi primaryPoi = getPrimaryPoi();
        if (poi != null && primaryPoi != null) {
            // String.matches treats the passed poi's code as a pattern that must match the whole
            // stored code; when neither poi is present the result stays false.
            doesPoiMatch = primaryPoi.getCode().matches(poi.getCode());
            if(!doesPoiMatch) {
                Iterator<Poi> iterator = secondaryPoiList.iterator();
                while (iterator.hasNext() && !doesPoiMatch) {
                    doesPoiMatch = iterator.next().getCode().matches(poi.getCode());
                }
            }
        }
        return doesPoiMatch;
    }

    /**
     * The primary comes first, then the secondaries in insertion order; the primary is whatever
     * the lookup returns at call time.
     */
    public List<Poi> getAllPois() {
        List<Poi> pois = new ArrayList<>();
        pois.add(getPrimaryPoi());
        pois.addAll(secondaryPoiList);
        return pois;
    }

    public Poi getPrimaryPoi() {
        return SDK.getInstance().getDataApi().getPoiByCode(primaryPoiId);
    }

    public String getPrimaryPoiId() {
        return primaryPoiId;
    }

    public List<Poi> getSecondaryPoiList() {
        return secondaryPoiList;
    }
}
