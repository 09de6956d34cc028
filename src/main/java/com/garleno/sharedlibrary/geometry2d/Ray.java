/*
 * Represents a 2D half-line from a start point at an angle. It converts between world coordinates
 * and a local frame whose l axis runs along the ray and whose t axis runs perpendicular to it. The
 * intersection methods solve for the crossing on a Line and then use l to drop points behind the
 * origin. The LineSegment versions also bound the hit by the segment's own l and length.
 */
package com.garleno.sharedlibrary.geometry2d;

public class Ray
{
    /**
     * Left null by the no-argument constructor, so every other method needs it set first; the
     * Point and Line constructors keep the given object by reference.
     */
    public Point p;
    public double angle = 0; // Counter-Clockwise

    public Ray()
    {

    }

    public Ray(double x, double y, double angle)
    {
        p = new Point();
        p.x = x;
        p.y = y;


        this.angle = angle;
    }

    public Ray(Point p, double angle)
    {
        this.p = p;
        this.angle = angle;
    }

    public Ray(Line l)
    {
        p = l.p;
        angle = l.angle;
    }

    /**
     * Signed distance along the ray direction: positive ahead of the origin, negative behind it.
     */
    public double l(Point p2)
    {
        return Math.cos(angle) * (p2.x - p.x) + Math.sin(angle) * (p2.y - p.y);
    }

    public double l(double px, double py)
    {
        return Math.cos(angle) * (px - p.x) + Math.sin(angle) * (py - p.y);
    }

    /**
     * Signed perpendicular offset, positive on the clockwise side. Example: a ray at (1,2) with
     * angle 0 and the point (4,0) give l = 3 and t = 2.
     */
    public double t(Point p2)
    {
        return Math.sin(angle) * (p2.x - p.x) - Math.cos(angle) * (p2.y - p.y);
    }

    public double t(double px, double py)
    {
        return Math.sin(angle) * (px - p.x) - Math.cos(angle) * (py - p.y);
    }

    /**
     * Inverse of l and t, shared by y and xy: for the ray above, local (3,2) maps back to world
     * (4,0).
     */
    public double x(double localX, double localY)
    {
        return Math.cos(angle) * localX + Math.sin(angle) * localY + p.x;
    }

    public double y(double localX, double localY)
    {
        return Math.sin(angle) * localX - Math.cos(angle) * localY + p.y;
    }

    public Point xy(double localX, double localY)
    {
        return new Point(
            Math.cos(angle) * localX + Math.sin(angle) * localY + p.x,
            Math.sin(angle) * localX - Math.cos(angle) * localY + p.y);
    }

    public boolean touches(Point p)
    {
        // Exact floating-point comparison, so a point off the line by rounding error is not
        // reported.
        return t(p) == 0 && l(p) >= 0;
    }

    public boolean touches(double px, double py)
    {
        return t(px,py) == 0 && l(px,py) >= 0;
    }

    public Point pointOfIntersection(Line l)
    {
        double denom = Math.sin(l.angle - angle);
        if (denom == 0 || (l.angle - angle) % Math.PI == 0)
        {
            // Parallel
            return null;
        }

        // Parameter along l to the crossing. Example: a ray at the origin with angle 0 and a line
        // through (2,-1) at angle pi/2 give denom = 1 and t = 1, so the hit is (2,0), which has l
        // = 2 and is returned.
        double t = ((l.p.x - p.x) * Math.sin(angle) - (l.p.y - p.y) * Math.cos(angle)) / denom;

        Point temp = new Point();
        temp.x = l.p.x + Math.cos(l.angle) * t;
        temp.y = l.p.y + Math.sin(l.angle) * t;
        if (l(temp) >= 0)
        {
            return temp;
        }
        else
        {
            return null;
        }
    }

    public Point pointOfIntersection(LineSegment l)
    {
        Point temp = pointOfIntersection(l.getLine());
        if (temp != null)
        {
            double x = l.l(temp);
            // The segment's own parameter must lie within its length, endpoints included.
            if (x >= 0 && x <= l.length())
            {
                if (l(temp) >= 0)
                {
                    return temp;
                }
                else
                {
                    return null;
                }
            }
        }
        return null;
    }

    public Point pointOfProperIntersection(Line l)
    {
        double denom = Math.sin(l.angle - angle);
        if (denom == 0 || (l.angle - angle) % Math.PI == 0)
        {
            // Parallel
            return null;
        }

        double t = ((l.p.x - p.x) * Math.sin(angle) - (l.p.y - p.y) * Math.cos(angle)) / denom;

        Point temp = new Point();
        temp.x = l.p.x + Math.cos(l.angle) * t;
        temp.y = l.p.y + Math.sin(l.angle) * t;
        if (l(temp) > 0)
        {
            return temp;
        }
        else
        {
            return null;
        }
    }

    public Point pointOfProperIntersection(LineSegment l)
    {
        Point temp = pointOfIntersection(l.getLine());
        if (temp != null)
        {
            double x = l.l(temp);
            // Strict bounds exclude both segment endpoints; the carrier-line hit comes from the
            // non-strict method and is filtered here.
            if (x > 0 && x < l.length())
            {
                if (l(temp) > 0)
                {
                    return temp;
                }
                else
                {
                    return null;
                }
            }
        }
        return null;
    }
}
