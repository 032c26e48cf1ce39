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
     * Size of an envelope, computed from getWidth() and getHeight().
     * @param envelope envelope to be measured.
     * @return sqrt(getWidth() * getWidth() + getHeight() * getHeight()), or 0 when isNull() holds.
     */
    public static double magnitude(final Envelope envelope) {
        // When isNull() holds the size is 0, and distance() below then ends as NaN or negative
        // infinity rather than throwing.
        if (envelope.isNull()) {
            return 0.0;
        }

        final double x = envelope.getWidth();
        final double y = envelope.getHeight();
        // Example: getWidth() = 3 and getHeight() = 4 give sqrt(9 + 16) = 5.
        return Math.sqrt(x*x + y*y);
    }

    @Override
    public double distance(final Geometry geometry1, final Geometry geometry2) {
        final double hausdorffDistance = org.locationtech.jts.algorithm.distance.DiscreteHausdorffDistance.distance(geometry1, geometry2, DEFAULT_FRACTION);

        final Envelope envelope = new Envelope(geometry1.getEnvelopeInternal());
        envelope.expandToInclude(geometry2.getEnvelopeInternal());

        // Example: a distance of 1 over a size of 5 gives 1 - 0.2 = 0.8; equal distance and size
        // give 0.
        return 1.0 - (hausdorffDistance / magnitude(envelope));
    }

}
