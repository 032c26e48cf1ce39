package geo.distance;

import org.locationtech.jts.geom.Geometry;

/**
 * Interface for a distance metric.
 * The interpretation of the distance metric value depends on the algorithm.
 */
public interface DistanceMetric {

    /**
     * Both implementations in this package call methods on geometry1, so it must not be null.
     */
    double distance(Geometry geometry1, Geometry geometry2);

}
