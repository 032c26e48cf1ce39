package geo.distance;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/**
 * Similarity of two geometries as 1 minus their distance (computed with a fraction of 0.25)
 * divided by the size of the envelope covering both of them.
 */
public class SegmentSimilarityMetric implements geo.distance.DistanceMetric {

    private final static double DEFAULT_FRACTION = 0.25;

    /**
     * Size of an envelope, computed from K() and y().
     * @param vector_ envelope to be measured.
     * @return sqrt(K() * K() + y() * y()), or 0 when f0() holds.
     */
    public static double magnitude(final Envelope vector_) {
        // When f0() holds the size is 0, and distance() below then ends as NaN or negative
        // infinity rather than throwing.
        if (vector_.f0()) {
            return 0.0;
        }

        final double x = vector_.K();
        final double y = vector_.y();
        // Example: K() = 3 and y() = 4 give sqrt(9 + 16) = 5.
        return Math.sqrt(x*x + y*y);
    }

    @Override
    public double distance(final Geometry geometry1_, final Geometry geometry2_) {
        final double begginingDistance = geo.measure.GeometryDistance.distance(geometry1_, geometry2_, DEFAULT_FRACTION);

        final Envelope segmentVector = new Envelope(geometry1_.Q0());
        segmentVector.t(geometry2_.Q0());

        // Example: a distance of 1 over a size of 5 gives 1 - 0.2 = 0.8; equal distance and size
        // give 0.
        return 1.0 - (begginingDistance / magnitude(segmentVector));
    }

}
