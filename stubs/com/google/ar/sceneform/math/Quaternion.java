// Stand-in for Sceneform (com.google.ar.sceneform): a rotation quaternion (x, y, z vector part, w scalar part).
package com.google.ar.sceneform.math;

public class Quaternion {

    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** Rotation of the given degrees about the axis (right-handed). */
    public static Quaternion axisAngle(Vector3 axis, float degrees) {
        double length = Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        double half = Math.toRadians(degrees) / 2.0;
        double s = Math.sin(half) / length;
        return new Quaternion((float) (axis.x * s), (float) (axis.y * s), (float) (axis.z * s),
                (float) Math.cos(half));
    }

    /** Hamilton product lhs * rhs: rotates by rhs first, then by lhs. */
    public static Quaternion multiply(Quaternion lhs, Quaternion rhs) {
        return new Quaternion(
                lhs.w * rhs.x + lhs.x * rhs.w + lhs.y * rhs.z - lhs.z * rhs.y,
                lhs.w * rhs.y - lhs.x * rhs.z + lhs.y * rhs.w + lhs.z * rhs.x,
                lhs.w * rhs.z + lhs.x * rhs.y - lhs.y * rhs.x + lhs.z * rhs.w,
                lhs.w * rhs.w - lhs.x * rhs.x - lhs.y * rhs.y - lhs.z * rhs.z);
    }

    /** Rotates the vector by the rotation q stands for. */
    public static Vector3 rotateVector(Quaternion q, Vector3 src) {
        Quaternion n = q.normalized();
        // t = 2 (q.xyz x v); v' = v + w t + q.xyz x t
        float tx = 2f * (n.y * src.z - n.z * src.y);
        float ty = 2f * (n.z * src.x - n.x * src.z);
        float tz = 2f * (n.x * src.y - n.y * src.x);
        return new Vector3(
                src.x + n.w * tx + (n.y * tz - n.z * ty),
                src.y + n.w * ty + (n.z * tx - n.x * tz),
                src.z + n.w * tz + (n.x * ty - n.y * tx));
    }

    public Quaternion normalized() {
        float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return new Quaternion(x / length, y / length, z / length, w / length);
    }

    public Quaternion inverted() {
        float lengthSquared = x * x + y * y + z * z + w * w;
        return new Quaternion(-x / lengthSquared, -y / lengthSquared, -z / lengthSquared, w / lengthSquared);
    }
}
