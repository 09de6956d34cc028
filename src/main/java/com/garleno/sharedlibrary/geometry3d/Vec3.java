/*
 * Mutable 3D vector whose assign and arithmetic methods overwrite this and return it for chaining.
 */
package com.garleno.sharedlibrary.geometry3d;

public class Vec3
{
    public double x,y,z;

    public Vec3()
    {
    }

    public Vec3(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 assign(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3 assign(Vec3 other)
    {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        return this;
    }

    /**
     * Each component reads its inputs before writing, so this may be a or b; the same holds for
     * assignDifference.
     */
    public Vec3 assignSum(Vec3 a, Vec3 b)
    {
        this.x = a.x + b.x;
        this.y = a.y + b.y;
        this.z = a.z + b.z;
        return this;
    }

    public Vec3 assignDifference(Vec3 a, Vec3 b)
    {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
        this.z = a.z - b.z;
        return this;
    }

    public Vec3 scale(double scalar)
    {
        this.x *= scalar;
        this.y *= scalar;
        this.z *= scalar;
        return this;
    }

    public double dot(Vec3 other)
    {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    /**
     * Squared distance, skipping the square root, so it should be compared against a squared
     * threshold.
     */
    public double distanceSquared(Vec3 other)
    {
        double x_dif = this.x - other.x;
        double y_dif = this.y - other.y;
        double z_dif = this.z - other.z;
        return x_dif * x_dif + y_dif * y_dif + z_dif * z_dif;
    }

    public Vec3 assignCross(Vec3 a, Vec3 b)
    {
        // Read inputs first so this may also be a or b
        double ax = a.x, ay = a.y, az = a.z;
        double bx = b.x, by = b.y, bz = b.z;
        x = ay*bz - az*by;
        y = az*bx - ax*bz;
        z = ax*by - ay*bx;
        return this;
    }

    /**
     * Divides by the length in place; a zero vector gives NaN components.
     */
    public void normalize()
    {
        double length = Math.sqrt(dot(this));
        x /= length;
        y /= length;
        z /= length;
    }
}
