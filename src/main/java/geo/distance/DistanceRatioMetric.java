package geo.distance;

import org.locationtech.jts.geom.Geometry;

/**
 * Compares two geometries by the ratio of the measures of two geometries derived from the pair.
 */
public class DistanceRatioMetric implements geo.distance.DistanceMetric {

    @Override
    public double distance(Geometry geometry1, Geometry geometry2) {
        // Double division: a zero denominator yields infinity or NaN, not an exception.
        return geometry1.intersection(geometry2).getArea() /
                geometry1.union(geometry2).getArea();
    }
}
