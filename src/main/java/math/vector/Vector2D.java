package math.vector;

/**
 * An immutable 2-dimensional vector.
 *
 */
public class Vector2D {

  /**
   * Computes the normalized difference between the angle of this vector and
   * the angle of another vector. This is the angle to rotate this vector by in
   * order to obtain a vector at the angle of the given vector. The value is
   * chosen such that the rotation is no greater than <b>PI</b> radians.
   */
  public double angleDiff(Vector2D vector) {
    // Each angle lies in [-PI, PI], so the raw difference lies in [-2PI, 2PI] and needs at most
    // one correction of 2PI.
    double a1 = angle();
    double angDel = vector.angle() - a1;
    // normalize to a number between -PI and PI
    if (angDel <= -Math.PI) {
      // -PI maps to +PI, so the result lies in (-PI, PI]. For example, from 3PI/4 to -3PI/4 the
      // raw difference is -3PI/2, which is returned as PI/2.
      return angDel + 2 * Math.PI;
    }
    if (angDel > Math.PI) {
      return angDel - 2 * Math.PI;
    }

    return angDel;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Vector2D))
      return false;
    Vector2D other = (Vector2D) o;
    // Coordinates are compared exactly. instanceof above also returns false for null.
    return x == other.x && y == other.y;
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 37 * result + org.locationtech.jts.geom.Coordinate.hashCode(x);
    result = 37 * result + org.locationtech.jts.geom.Coordinate.hashCode(y);
    return result;
  }

  /**
   * Returns the distance between this coordinate and a vector
   */
  public double distance(Vector2D v) {
    double delx = v.x - x;
    double dely = v.y - y;
    return Math.sqrt(delx * delx + dely * dely);
  }

  public static Vector2D copyOf(Vector2D v) {
    return new Vector2D(v);
  }

  /**
   * Assigned only in constructors and never written by any method, which keeps instances
   * immutable.
   */
  private double x;
  private double y;

  public Vector2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Copy constructor.
   */
  public Vector2D(Vector2D c) {
    this(c.x, c.y);
  }

  public Vector2D(org.locationtech.jts.geom.Coordinate coordinate) {
    this(coordinate.x, coordinate.y);
  }

  public Vector2D(org.locationtech.jts.geom.Coordinate from, org.locationtech.jts.geom.Coordinate to) {
    // This is the displacement from the first point to the second, with z ignored. For example,
    // (1, 1) to (4, 5) gives (3, 4).
    this(to.x - from.x, to.y - from.y);
  }

  public Vector2D() {
    this(0.0, 0.0);
  }

  public static Vector2D create(double x, double y) {
    return new Vector2D(x, y);
  }

  public static Vector2D fromCoordinate(org.locationtech.jts.geom.Coordinate v) {
    return new Vector2D(v);
  }

  public static Vector2D fromCoordinates(org.locationtech.jts.geom.Coordinate v1,
      org.locationtech.jts.geom.Coordinate v2) {
    return new Vector2D(v1, v2);
  }

  /**
   * Linearly interpolates between this vector and another vector.
   *
   * @param v the other vector.
   * @param alpha the weight of this vector; the other vector is weighted by
   *        (1 - alpha). If 1.0, this vector's position is used. If 0.0, then
   *        the other vector's position is used. If 0.5, then the midpoint is
   *        used.
   *
   * @return the interpolated vector p = alpha*this + (1-alpha)*v.
   */
  public Vector2D lerp(Vector2D v, double alpha) {
    // Alpha outside [0, 1] extrapolates. With this at (0, 0), v at (4, 8) and alpha 0.25, the
    // result is (3, 6).
    double resultx = x * alpha + v.x * (1.0 - alpha);
    double resulty = y * alpha + v.y * (1.0 - alpha);
    return create(resultx, resulty);
  }

  public Vector2D add(Vector2D v) {
    return create(x + v.x, y + v.y);
  }

  /**
   * Returns the angle of this vector.
   *
   * @return the angle that the vector makes with the positive x-axis. The angle
   *         is measured positive in the counter-clockwise sense (consistent
   *         with a right-handed coordinate system). The angle is in the range
   *         <code>[-pi, pi]</code> radians.
   */
  public double angle() {
    return Math.atan2(y, x);
  }

  /**
   * Computes the angle between this vector and another vector.
   */
  public double angleBetween(Vector2D v) {
    return org.locationtech.jts.algorithm.Angle.diff(v.angle(), angle());
  }

  @Override
  public Object clone() {
    // Builds a copy through the constructor instead of super.clone(), so the class needs no
    // Cloneable.
    return new Vector2D(this);
  }

  /**
   * Returns the midpoint between this vector and another vector.
   * 
   * @param v the other vector.
   * @return the midpoint.
   */
  public Vector2D midPoint(Vector2D v) {
    return lerp(v, .5);
  }

  public Vector2D divide(double scalar) {
    // A zero scalar gives infinite or NaN components rather than an exception.
    return create(x / scalar, y / scalar);
  }

  public double dot(Vector2D v) {
    return x * v.x + y * v.y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public boolean isCollinear(Vector2D v) {
    double value = org.locationtech.jts.algorithm.CGAlgorithmsDD.signOfDet2x2(x, y, v.x, v.y);

    // The comparison is exact, with no tolerance.
    return 0.0 == value;
  }

  public double getOrdinate(int index) {
    // Any index other than 0, including a negative one, returns y.
    return index == 0 ? x : y;
  }

  public double length() {
    return Math.sqrt(x * x + y * y);
  }

  public double lengthSquared() {
    return x * x + y * y;
  }

  public Vector2D multiply(double scalar) {
    return Vector2D.create(x * scalar, y * scalar);
  }

  public Vector2D negate() {
    return Vector2D.create(-x, -y);
  }

  /**
   * Vector normalization.
   *
   * @return the normalized vector
   */
  public Vector2D normalize() {
    double len = length();
    // A zero vector is returned as (0, 0) rather than divided by zero into NaN components. For
    // example, (3, 4) becomes (0.6, 0.8).
    if (len > 0) {
      return divide(len);
    } else {
      return create(0, 0);
    }
  }

  public Vector2D rotate(double ang) {
    double cos = Math.cos(ang);
    double sin = Math.sin(ang);
    return create(x * cos - y * sin, x * sin + y * cos);
  }

  /**
   * Returns the vector whose angle is the same as this vector's
   * rotated by a multiple of 90 degrees
   * @param numRightAngles the number of PI / 2 angles to rotate by
   */
  public Vector2D rotateByQuarterTurns(int numRightAngles) {
    // Java's % keeps the sign of the dividend, so -5 % 4 is -1, and adding 4 gives 3, the same
    // turn. Negative multiples of 4 leave k at 0.
    int k = numRightAngles % 4;
    if(numRightAngles < 0 && k != 0) {
      k += 4;
    }
    switch (k) {
    case 0:
      // Each case only swaps or negates coordinates, so results are exact. Turning (1, 0) once
      // gives exactly (0, 1), where rotate(PI / 2) leaves about 6e-17 in x.
      return Vector2D.create(x, y);
    case 1:
      return Vector2D.create(-y, x);
    case 2:
      return Vector2D.create(-x, -y);
    case 3:
      return Vector2D.create(y, -x);
    }
    // this case should never be reached
    org.locationtech.jts.util.Assert.shouldNeverReachHere();
    return null;
  }

  @Override
  public String toString() {
    return "[" + x + ", " + y + "]";
  }

  public Vector2D subtract(Vector2D v) {
    return create(x - v.x, y - v.y);
  }

  public org.locationtech.jts.geom.Coordinate toCoordinate() {
    return new org.locationtech.jts.geom.Coordinate(x, y);
  }

  /**
   * Translates a coordinate by this vector.
   */
  public org.locationtech.jts.geom.Coordinate translate(org.locationtech.jts.geom.Coordinate p) {
    // Only x and y are set, so any z on p is not carried over.
    return new org.locationtech.jts.geom.Coordinate(x + p.x, y + p.y);
  }

}
