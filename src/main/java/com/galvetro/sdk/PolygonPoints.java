package com.galvetro.sdk;

import com.mapbox.geojson.Point;

import java.util.ArrayList;

class PolygonPoints {

    /**
     * Mutable holder for a route's sample points, the points shown so far and the index of the
     * next one to show, starting at 0.
     */
    public ArrayList<Point> route, shownPoints;
    public int index = 0;

}
