// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): base of style sources.
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
