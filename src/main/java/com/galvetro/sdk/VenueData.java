/*
 * Immutable holder pairing two GeoJSON feature collections with a map of locations keyed by
 * string; the constructor stores the references as given, without copying.
 */
package com.galvetro.sdk;

import com.galvetro.sdk.data.model.VenueLocation;
import com.mapbox.geojson.FeatureCollection;

import java.util.Map;

class VenueData {

    public final FeatureCollection features, areas;
    public final Map<String, VenueLocation> locations;

    public VenueData(FeatureCollection features, FeatureCollection areas, Map<String, VenueLocation> locations) {
        this.features = features;
        this.areas = areas;
        this.locations = locations;
    }

}
