/*
 * Stores a rotation as a quaternion that starts as the identity and is changed in place. It is
 * built from an axis and angle and composed with other rotations by Hamilton products. It can be
 * applied to or undone on a Vec3, and exported as a 3x3 matrix. rotate, antirotate, reverse and
 * the matrix all assume unit length, which normalize restores.
 */
package com.garleno.sharedlibrary.geometry3d;

import java.nio.FloatBuffer;

public class Quaternion
{
    public double w = 1;
    public double x = 0;
    public double y = 0;
    public double z = 0;

    public void reset()
    {
        w = 1;
        x = 0;
        y = 0;
        z = 0;
    }

    public void copy(Quaternion q)
    {
        this.w = q.w;
        this.x = q.x;
        this.y = q.y;
        this.z = q.z;
    }

    /**
     * Overloads rather than overrides Object.equals, and compares exactly, so q and -q, the same
     * rotation, count as different.
     */
    public boolean equals(Quaternion q)
    {
        return w == q.w && x == q.x && y == q.y && z == q.z;
    }

    public void initialize(double axisX, double axisY, double axisZ, double angle)
    {
        // Half angle because a unit quaternion holds cos and sin of theta/2; the axis is scaled to
        // unit length, so a zero axis gives NaN.
        angle = angle/2.0;
        this.w = Math.cos(angle);
        double mag = Math.sqrt(axisX*axisX + axisY*axisY + axisZ*axisZ);
        this.x = axisX * Math.sin(angle) / mag;
        this.y = axisY * Math.sin(angle) / mag;
        this.z = axisZ * Math.sin(angle) / mag;
    }

    public void normalize()
    {
        double mag = Math.sqrt(w*w+x*x+y*y+z*z);
        w = w/mag;
        x = x/mag;
        y = y/mag;
        z = z/mag;
    }

    /**
     * Conjugate, which for a unit quaternion is the inverse rotation.
     */
    public void reverse()
    {
        x = -x;
        y = -y;
        z = -z;
    }

    public double getAxisOfRotationAndAngle(Vec3 axisOfRotation)
    {
        // Holds the vector-part length, sin(theta/2) for a unit quaternion. Example: axis (0,0,1)
        // with angle pi/2 gives length 0.7071 and w 0.7071, so the method returns pi/2; the
        // identity yields a NaN axis and angle 0.
        double angle = Math.sqrt(x*x + y*y + z*z);
        axisOfRotation.x = x / angle;
        axisOfRotation.y = y / angle;
        axisOfRotation.z = z / angle;
        return Math.atan2(angle,w)*2;
    }

    public void rotate(Vec3 v)
    {
        // Computes q times v as a pure quaternion, then times the conjugate, giving q v q*.
        // Example: the z-axis quarter turn above maps (1,0,0) to (0,1,0).
        double tempw = -(x * v.x) - (y * v.y) - (z * v.z);
        double tempx =   w * v.x  + y * v.z  - z * v.y;
        double tempy =   w * v.y  + z * v.x  - x * v.z;
        double tempz =   w * v.z  + x * v.y  - y * v.x;

        v.x = w*tempx - x*tempw + y*tempz - z*tempy;
        v.y = w*tempy - y*tempw + z*tempx - x*tempz;
        v.z = w*tempz - z*tempw + x*tempy - y*tempx;
    }

    public void antirotate(Vec3 v)
    {
        // Same sandwich with the conjugate first, q* v q, which undoes rotate.
        double tempw =   (x * v.x)  + (y * v.y)  + (z * v.z);
        double tempx =   w * v.x  - y * v.z  + z * v.y;
        double tempy =   w * v.y  - z * v.x  + x * v.z;
        double tempz =   w * v.z  - x * v.y  + y * v.x;

        v.x = w*tempx + x*tempw + z*tempy - y*tempz;
        v.y = w*tempy + y*tempw + x*tempz - z*tempx;
        v.z = w*tempz + z*tempw + y*tempx - x*tempy;
    }

    public void updateWithRotationAfterwardBy(Quaternion q)
    {
        // Sets this to q * this, so the result applies this rotation first, then q. Copying both
        // sides to locals keeps fields from being read after they are overwritten, and lets q be
        // this.
        double tempw = q.w;
        double tempx = q.x;
        double tempy = q.y;
        double tempz = q.z;
        double w1 = w;
        double x1 = x;
        double y1 = y;
        double z1 = z;

        w = tempw * w1 - tempx * x1 - tempy * y1 - tempz * z1;
        x = tempw * x1 + tempx * w1 + tempy * z1 - tempz * y1;
        y = tempw * y1 - tempx * z1 + tempy * w1 + tempz * x1;
        z = tempw * z1 + tempx * y1 - tempy * x1 + tempz * w1;
    }

    public void updateWithRotationBeforeBy(Quaternion q)
    {
        // Sets this to this * q, so q is applied first.
        double tempw = w;
        double tempx = x;
        double tempy = y;
        double tempz = z;
        double w1 = q.w;
        double x1 = q.x;
        double y1 = q.y;
        double z1 = q.z;

        w = tempw * w1 - tempx * x1 - tempy * y1 - tempz * z1;
        x = tempw * x1 + tempx * w1 + tempy * z1 - tempz * y1;
        y = tempw * y1 - tempx * z1 + tempy * w1 + tempz * x1;
        z = tempw * z1 + tempx * y1 - tempy * x1 + tempz * w1;
    }

    /**
     * Write values, in column major:
     * 0 3  6
     * 1 4  7
     * 2 5  8
     */
    public void toRotationMatrix3x3(FloatBuffer buffer)
    {
        // Absolute-index puts leave the buffer position unchanged and need a capacity of at least
        // nine.
        buffer.put(0, (float)(1.0 - 2.0*y*y - 2.0*z*z));
        buffer.put(1, (float)(2.0*x*y + 2.0*z*w));
        buffer.put(2, (float)(2.0*x*z - 2.0*y*w));
        buffer.put(3, (float)(2.0*x*y - 2.0*z*w));
        buffer.put(4, (float)(1.0 - 2.0*x*x - 2.0*z*z));
        buffer.put(5, (float)(2.0*y*z + 2.0*x*w));
        buffer.put(6, (float)(2.0*x*z + 2.0*y*w));
        buffer.put(7, (float)(2.0*y*z - 2.0*x*w));
        buffer.put(8, (float)(1.0 - 2.0*x*x - 2.0*y*y));
    }
}
