package geo.distance;

/**
 * Combines two values by taking the smaller one.
 */
public class MathHelper {

    /**
     * Same as Math.min: NaN if either value is NaN, and -0.0 counts below 0.0.
     */
    public static double min(final double value1, final double value2) {
        return Math.min(value1, value2);
    }

}
