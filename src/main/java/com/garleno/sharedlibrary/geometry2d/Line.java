/*
 * Infinite line given by a point p and a direction angle in radians, with coordinates l along the
 * direction and t across it, and x, y and xy turning (l, t) back into a point. pointOfIntersection
 * finds the crossing with another line, and the LineSegment overload keeps it only when it falls
 * between the segment's ends.
 */
package com.garleno.sharedlibrary.geometry2d;

/**
 * The Line class represents a line in 2D.
 * Objects are defined by a point and an angle.
 *
 * The Line class treats lines as infinitely long.
 * For finite lines, use the LineSegment class.
 */

public class Line {
    public Point p = new Point();
    public double angle;

    public Line() {
        angle = 0;
    }

    public Line(double originX, double originY, double angle) {
        this.p.x = originX;
        this.p.y = originY;
        this.angle = angle;
    }

    public Line(Line line) {
        this.p.x = line.p.x;
        this.p.y = line.p.y;
        this.angle = line.angle;
    }

    public Line(Point origin, double angle) {
        this.p.x = origin.x;
        this.p.y = origin.y;
        this.angle = angle;
    }

    // Distance along the line from p
    public double l(double x, double y) { return (Math.cos(angle)*(x-p.x))+Math.sin(angle)*(y-p.y); }
    public double l(Point point) { return (Math.cos(angle)*(point.x-p.x))+Math.sin(angle)*(point.y-p.y); }

    // Signed distance across the line
    public double t(Point point) { return (Math.sin(angle)*(point.x-p.x))-Math.cos(angle)*(point.y-p.y); }
    /**
     * t is positive to the right of the direction: for p=(0,0) and angle 0, the point (0,-1) gives
     * t = 1.
     */
    public double t(double x, double y) { return (Math.sin(angle)*(x-p.x))-Math.cos(angle)*(y-p.y); }

    /**
     * Inverse of l and t: the point at d_along along the direction and d_across to its right maps
     * back to those two values.
     */
    public double x(double d_along, double d_across) {
        return Math.cos(angle)*d_along + Math.sin(angle)*d_across + this.p.x;
    }
    public double y(double d_along, double d_across) {
        return Math.sin(angle)*d_along - Math.cos(angle)*d_across + this.p.y;
    }
    public Point xy(double d_along, double d_across) {
        double cosTheta = Math.cos(angle);
        double sinTheta = Math.sin(angle);
        return new Point(cosTheta*d_along + sinTheta*d_across + this.p.x,
                         sinTheta*d_along - cosTheta*d_across + this.p.y);
    }

    public Point pointOfIntersection(Line line) {
        double sinAnglesDifference = Math.sin(line.angle - angle);
        // Only an exact zero is treated as parallel; otherwise the division below goes ahead.
        if (sinAnglesDifference == 0) { // Lines are parallel (or overlapping)
            return null;
        } else {
            // d_along is the distance from line.p along the argument line's direction, so the
            // crossing is built from that line's point rather than this one's.
            double d_along = (((line.p.x - p.x)* Math.sin(angle) - (line.p.y - p.y)* Math.cos(angle)))/sinAnglesDifference;
            Point inter = new Point();
            inter.x = line.p.x + (Math.cos(line.angle)*d_along);
            inter.y = line.p.y + (Math.sin(line.angle)*d_along);
            return inter;
        }
    }

    public Point pointOfIntersection(LineSegment lineSegment) {
        Point intersection = pointOfIntersection(lineSegment.getLine());
        if (intersection != null) {
            // Both ends are inclusive, so a crossing exactly at either endpoint is returned.
            if ((lineSegment.l(intersection) >= 0)&&(lineSegment.l(intersection) <= lineSegment.length())) {
                return intersection;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
