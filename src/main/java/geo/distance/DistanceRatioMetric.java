package geo.distance;

import org.locationtech.jts.geom.Geometry;

/**
 * Compares two geometries by the ratio of the measures of two geometries derived from the pair.
 */
public class DistanceRatioMetric implements geo.distance.DistanceMetric {

    @Override
    public double distance(Geometry geometry1_, Geometry geometry2_) {
        // Double division: a zero denominator yields infinity or NaN, not an exception.
        return geometry1_.intersection(geometry2_).getArea() /
                geometry1_.union(geometry2_).getArea();
    }
}
