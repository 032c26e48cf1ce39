/*
 * Tests whether a point lies in a shape given as a flat list of alternating x and y values. Two
 * values are a single point matched within EPSILON, four are a segment, and longer lists are a
 * ring tested by winding number, closed from the last pair back to the first. All sign tests go
 * through orientation, which treats cross products within EPSILON of zero as collinear.
 */
package com.galvetro.sdk;

import java.util.Iterator;
import java.util.List;

class PolygonGeometry {

    public static final float EPSILON = 0.000001f;

    public static boolean isInsidePolygon(double X, double Y, List<Double> polygon) {
        if (polygon == null) {
            return false;
        }
        if (polygon.size() == 0) {
            return false;
        }
        if (polygon.size() == 2) {
            double PX = polygon.get(0);
            double PY = polygon.get(1);
            return Math.abs(X - PX) < EPSILON && Math.abs(Y - PY) < EPSILON;
        }
        if (polygon.size() == 4) {
            return isOnSegment(X, Y,
                    polygon.get(0), polygon.get(1),
                    polygon.get(2), polygon.get(3));
        }

        // Winding number test over the closed ring of coordinate pairs
        int wn = 0;
        Iterator<Double> itr = polygon.iterator();
        double Px = itr.next();
        double Py = itr.next();
        while (true) {
            boolean isFinal = !itr.hasNext();
            double Qx = 0.0;
            double Qy = 0.0;
            if (isFinal) {
                Qx = polygon.get(0);
                Qy = polygon.get(1);
            } else {
                Qx = itr.next();
                Qy = itr.next();
            }
            // An edge crossing the point's horizontal line upward with the point on its left adds
            // one; a downward crossing with the point on its right subtracts one.
            if (Py <= Y) {
                if (Qy > Y) {
                    if (orientation(Px, Py, Qx, Qy, X, Y) > 0) {
                        ++wn;
                    }
                }
            } else {
                if (Qy <= Y) {
                    if (orientation(Px, Py, Qx, Qy, X, Y) < 0) {
                        --wn;
                    }
                }
            }
            if (isFinal) {
                break;
            }
            Px = Qx;
            Py = Qy;
        }

        // Any nonzero total means the edges wind around the point.
        return wn != 0;
    }

    public static boolean isOnSegment(double X, double Y, double Ax, double Ay, double Bx, double By) {
        if (orientation(Ax, Ay, Bx, By, X, Y) != 0) {
            return false;
        }

        double ABx = Bx - Ax;
        double ABy = By - Ay;
        double AXx = X - Ax;
        double AXy = Y - Ay;
        // The projection of AX onto AB must lie in [0, |AB|²): for A(0,0) and B(2,0), the point A
        // gives 0 and counts, while B gives 4 and does not.
        double deltaLength = AXx * ABx + AXy * ABy;
        if (deltaLength <= -EPSILON) {
            return false;
        }
        return !(deltaLength + EPSILON >= ABx * ABx + ABy * ABy);
    }

    private static int orientation(double Px, double Py, double Qx, double Qy, double Rx, double Ry) {
        // Cross product of PQ and PR, positive when R lies left of the line from P to Q.
        double delta = (Qx - Px) * (Ry - Py) - (Rx - Px) * (Qy - Py);
        if (delta <= -EPSILON) {
            return -1;
        }
        if (delta >= EPSILON) {
            return 1;
        }
        return 0;
    }

}
