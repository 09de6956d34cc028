/*
 * Finite segment from a to b whose public end points may change at any time; a private cache of
 * their coordinates, the difference vector and the length is refreshed lazily by updateLength at
 * the start of each calculation. The l and t coordinates give distance along the segment from a
 * and signed distance to its right, x, y and xy map them back, and the distance, crossing and
 * touching tests are built on them.
 */
package com.garleno.sharedlibrary.geometry2d;

/**
 * The LineSegment class represents a line segment between
 * two points a and b in 2D.
 */

public class LineSegment {
    public Point a = new Point();
    public Point b = new Point();

    // Cached values derived from the points a and b, recalculated when either changes.
    private double ax = 0;
    /**
     * Copies of the end points as last seen; updateLength compares them with a and b to detect
     * stale derived values. They start at zero, so a new segment from (0,0) to (0,0) already
     * matches and its length of 0 is correct.
     */
    private double ay = 0;
    private double bx = 0;
    private double by = 0;

    private double bxMinusAx = 0;
    private double byMinusAy = 0;

    private double length = 0;

    public LineSegment() {}

    /**
     * No cache refresh here; the first call that needs the length performs it.
     */
    public LineSegment(double startX, double startY, double endX, double endY) {
        this.a.x = startX;
        this.a.y = startY;
        this.b.x = endX;
        this.b.y = endY;
    }

    public LineSegment(LineSegment lineSegment) {
        this.a.x = lineSegment.a.x;
        this.a.y = lineSegment.a.y;
        this.b.x = lineSegment.b.x;
        this.b.y = lineSegment.b.y;

        updateLength();
    }

    public LineSegment(Point start, Point end) {
        this.a.x = start.x;
        this.a.y = start.y;
        this.b.x = end.x;
        this.b.y = end.y;

        updateLength();
    }

    private void updateLength() {
        if ((ax != a.x)||(ay != a.y)||(bx != b.x)||(by != b.y)) { // If the start or end locations have changed, recalculate length and store new values:
            ax = a.x;
            ay = a.y;
            bx = b.x;
            by = b.y;
            bxMinusAx = (bx - ax);
            byMinusAy = (by - ay);
            length = Math.sqrt(bxMinusAx * bxMinusAx + byMinusAy * byMinusAy);
        }
    }

    public double length() {
        updateLength();
        return length;
    }

    public Line getLine() {
        Line line = new Line();
        line.p.x = a.x;
        line.p.y = a.y;
        line.angle = Math.atan2(b.y - a.y, b.x - a.x);

        return line;
    }

    // Distance of the point's projection along the segment, measured from a
    public double l(Point point) {
        updateLength();

        // Dividing the dot product by the length makes it a true distance; a zero-length segment
        // divides 0 by 0 and gives NaN. Example: a=(0,0), b=(2,0) and point (1,5) give 2·1/2 = 1.
        return (bxMinusAx * (point.x - ax) + byMinusAy * (point.y - ay)) / length;
    }
    public double l(double px, double py) {
        updateLength();

        return (bxMinusAx * (px - ax) + byMinusAy * (py - ay)) / length;

    }

    // Signed distance of the point from the segment's line
    public double t(Point othPnt) {
        updateLength();

        // Positive to the right of the direction a→b: for a=(0,0), b=(1,0) the point (0,-1) gives
        // 1.
        return (byMinusAy*(othPnt.x-ax)-bxMinusAx*(othPnt.y-ay))/length;
    }
    public double t(double px, double py) {
        updateLength();

        return (byMinusAy*(px-ax)-bxMinusAx*(py-ay))/length;
    }

    public double tSquared(double px, double py) {
        updateLength();

        double t = (byMinusAy*(px-ax)-bxMinusAx*(py-ay))/length;
        return t*t;
    }

    /**
     * Reads the cache without refreshing it, so callers must call updateLength on this segment
     * first, as crosses does for both segments.
     */
    private double t_noUpdate(Point othPnt) {
        return (byMinusAy*(othPnt.x-ax)-bxMinusAx*(othPnt.y-ay))/length;
    }

    public double x(double d_along, double d_across) {
        updateLength();
        return (bxMinusAx * d_along + byMinusAy * d_across) / length + ax;
    }
    public double y(double d_along, double d_across) {
        updateLength();
        return (byMinusAy * d_along - bxMinusAx * d_across) / length + ay;
    }
    public Point xy(double d_along, double d_across) {
        updateLength();
        Point point = new Point();
        point.x = (bxMinusAx * d_along + byMinusAy * d_across) / length + ax;
        point.y = (byMinusAy * d_along - bxMinusAx * d_across) / length + ay;
        return point;
    }

    /**
     * Clamps to the nearer end point when the projection falls before a or past b, and uses the
     * perpendicular distance otherwise. Example: a=(0,0), b=(2,0) and point (3,1) project to 3 >
     * 2, so the distance to b, √2, is returned.
     */
    public double distance(Point point) {
        double projection = l(point);
        if (projection < 0) {
            return a.distanceTo(point);
        } else if (projection > length()) {
            return b.distanceTo(point);
        } else {
            return Math.abs(t(point));
        }
    }

    public double distance(double px, double py) {
        double projection = l(px, py);
        if (projection < 0) {
            return a.distanceTo(px, py);
        } else if (projection > length()) {
            return b.distanceTo(px, py);
        } else {
            return Math.abs(t(px, py));
        }
    }

    public double distanceSquared(double px, double py) {
        double projection = l(px, py);
        if (projection < 0) {
            return a.distanceSquaredTo(px, py);
        } else if (projection > length()) {
            return b.distanceSquaredTo(px, py);
        } else {
            return tSquared(px, py);
        }
    }

    /**
     * Reports only proper crossings: each segment's end points must lie strictly on opposite sides
     * of the other's line. Touching at an end point or collinear overlap gives a zero side value
     * and returns false.
     */
    public boolean crosses(LineSegment lineSegment) {
        updateLength();
        lineSegment.updateLength();
        double this_startSide = t_noUpdate(lineSegment.a);
        double this_endSide = t_noUpdate(lineSegment.b);
        double other_startSide = lineSegment.t_noUpdate(this.a);
        double other_endSide = lineSegment.t_noUpdate(this.b);

        if (this_startSide < 0) {
            if (this_endSide > 0) {
                if (other_startSide < 0) {
                    if (other_endSide > 0) {
                        return true;
                    }
                } else if (other_startSide > 0) {
                    if (other_endSide < 0) {
                        return true;
                    }
                }
            }
        } else if (this_startSide > 0) {
            if (this_endSide < 0) {
                if (other_startSide < 0) {
                    if (other_endSide > 0) {
                        return true;
                    }
                } else if (other_startSide > 0) {
                    if (other_endSide < 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean touches(Point point) {
        if (t(point) == 0) {
            updateLength();
            double projection = l(point);
            // The range is half-open, so a counts as touching and b does not; only points with t
            // exactly zero reach this test.
            return (projection >= 0)&&(projection < length());
        } else {
            return false;
        }
    }
}
