package com.galvetro.sdk;

import com.mapbox.geojson.Point;

import java.util.ArrayList;

class PolygonPoints {

    /**
     * Mutable holder for a route, a boundary and an index starting at 0.
     */
    public ArrayList<Point> route, boundary;
    public int index = 0;

}
