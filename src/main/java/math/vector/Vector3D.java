/*
 * Gives 3D vector arithmetic in two forms: instance methods on Vector3D values, whose fields are
 * set only in the constructors, and static helpers that work directly on JTS Coordinate x, y and
 * getZ(). Each operation returns a new object or a double, so inputs are never changed. Any NaN
 * component, such as a missing z, makes the arithmetic results NaN.
 */
package math.vector;

/**
 * An immutable 3-dimensional vector.
 *
 */
public class Vector3D {

  /**
   * Computes the dot product of the vectors v2 - v1 and w2 - w1.
   */
  public static double dotOfDifferences(org.locationtech.jts.geom.Coordinate v1, org.locationtech.jts.geom.Coordinate v2,
      org.locationtech.jts.geom.Coordinate w1, org.locationtech.jts.geom.Coordinate w2) {
    // Each difference is formed once, so the two vectors are never built as objects. For example,
    // v1=(0,0,0), v2=(1,2,3), w1=(1,1,1) and w2=(2,1,1) give 1·1+2·0+3·0 = 1.
    double dx = v2.x - v1.x;
    double dy = v2.y - v1.y;
    double dz = v2.getZ() - v1.getZ();
    return dx * (w2.x - w1.x) + dy * (w2.y - w1.y) + dz * (w2.getZ() - w1.getZ());
  }

  /**
   * There is no zero-length branch here, unlike normalize(), so a zero vector divides 0 by 0 and
   * yields NaN components. For example, (3,0,4) has length 5 and gives (0.6,0,0.8).
   */
  public static org.locationtech.jts.geom.Coordinate normalizeCoordinate(org.locationtech.jts.geom.Coordinate vector) {
    double n = lengthOf(vector);
    return new org.locationtech.jts.geom.Coordinate(vector.x / n, vector.y / n, vector.getZ() / n);
  }

  /**
   * Uses == on each component, so any NaN component makes a vector unequal even to itself, and 0.0
   * equals -0.0.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Vector3D))
      return false;
    Vector3D other = (Vector3D) o;
    return x == other.x && y == other.y && z == other.z;
  }

  @Override
  public int hashCode() {
    // Folds x, y and z into the result in that order with the 17/37 scheme, so swapping components
    // usually changes the hash.
    int result = 17;
    result = 37 * result + org.locationtech.jts.geom.Coordinate.hashCode(x);
    result = 37 * result + org.locationtech.jts.geom.Coordinate.hashCode(y);
    result = 37 * result + org.locationtech.jts.geom.Coordinate.hashCode(z);
    return result;
  }

  public Vector3D normalize() {
    double len = length();
    // A zero length, or a NaN length, fails this test and returns the zero vector instead of
    // dividing.
    if (len > 0) {
      return divide(len);
    } else {
      return create(0, 0, 0);
    }
  }

  private double x;
  private double y;
  private double z;

  public Vector3D(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Vector3D(org.locationtech.jts.geom.Coordinate coordinate) {
    this.x = coordinate.x;
    this.y = coordinate.y;
    this.z = coordinate.getZ();
  }

  public Vector3D(org.locationtech.jts.geom.Coordinate from, org.locationtech.jts.geom.Coordinate to) {
    this(to.x - from.x, to.y - from.y, to.getZ() - from.getZ());
  }

  public static Vector3D create(double x, double y, double z) {
    return new Vector3D(x, y, z);
  }

  public static Vector3D fromCoordinate(org.locationtech.jts.geom.Coordinate v) {
    return new Vector3D(v);
  }

  public static double dot(org.locationtech.jts.geom.Coordinate v1, org.locationtech.jts.geom.Coordinate v2) {
    return v1.x * v2.x + v1.y * v2.y + v1.getZ() * v2.getZ();
  }

  public static double lengthOf(org.locationtech.jts.geom.Coordinate v) {
    return Math.sqrt(v.x * v.x + v.y * v.y + v.getZ() * v.getZ());
  }

  public Vector3D add(Vector3D v) {
    return create(x + v.x, y + v.y, z + v.z);
  }

  public Vector3D divide(double scalar) {
    return create(x / scalar, y / scalar, z / scalar);
  }

  public double dot(Vector3D v) {
    return x * v.x + y * v.y + z * v.z;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public double length() {
    return Math.sqrt(x * x + y * y + z * z);
  }

  public Vector3D subtract(Vector3D v) {
    return Vector3D.create(x - v.x, y - v.y, z - v.z);
  }

  @Override
  public String toString() {
    return "[" + x + ", " + y + ", " + z + "]";
  }

}
