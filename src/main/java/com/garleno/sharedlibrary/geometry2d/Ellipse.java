/*
 * Models a rotated ellipse by its center, axis rotation and semi-axes a and b, and maps between
 * world points and the parametric angle t at which a point is (a·cos t, b·sin t) in the ellipse's
 * own frame. Each query first moves a point into that frame by subtracting the center and rotating
 * by -angle, so the axis-aligned equation applies; x, y and xy reverse that transform.
 * pointsOfIntersection solves the line-ellipse equation as a quadratic, and trim uses it to cut
 * away the parts of line segments lying inside the ellipse.
 */
package com.garleno.sharedlibrary.geometry2d;

import java.util.ArrayList;

/**
 * Equation of an ellipse is:
 * (x/a)^2 + (y/b)^2 = 1
 */

public class Ellipse {
    public double cx; // Center coordinates
    public double cy;

    public double angle; // Rotation angle of the ellipse's axes
    /**
     * a is the semi-axis along the direction given by angle and b the one across it, since x(0)
     * lies a from the center along angle; angle is in radians because it goes straight into
     * Math.cos and Math.sin.
     */
    public double a;
    public double b;

    public Ellipse(double cx, double cy, double angle, double a, double b) {
        this.cx = cx;
        this.cy = cy;
        this.angle = angle;
        this.a = a;
        this.b = b;
    }

    public Ellipse(Point center, double angle, double a, double b) {
        this.cx = center.x;
        this.cy = center.y;
        this.angle = angle;
        this.a = a;
        this.b = b;
    }

    // Ellipse parameter of the given point
    public double p(double x, double y) {
        // Returns the parametric angle, not the polar angle, of the point's direction from the
        // center: atan2(a·y', b·x') equals atan2(y'/b, x'/a) for positive a and b. Example with
        // a=2, b=1, angle 0: the point (2,1) gives atan2(2,2)=π/4, and xy(π/4)=(1.414, 0.707) lies
        // on the same ray from the center.
        double centeredOnEllipseX = (x-cx);
        double centeredOnEllipseY = (y-cy);
        double squishedEllipseX = (centeredOnEllipseX * Math.cos(-angle) - centeredOnEllipseY * Math.sin(-angle)); // rotate to align with major/minor axes
        double squishedEllipseY = (centeredOnEllipseX * Math.sin(-angle) + centeredOnEllipseY*Math.cos(-angle)); // rotate to align with major/minor axes
        return Math.atan2(a*squishedEllipseY, b*squishedEllipseX);
    }
    public double p(Point point) {
        return p(point.x, point.y);
    }

    /**
     * Returns the parameter t at which the tangent points along the world direction given by
     * parameter. With φ = parameter - angle, sin t is proportional to -b·cos φ and cos t to a·sin
     * φ, so the local tangent (-a·sin t, b·cos t) is proportional to ab·(cos φ, sin φ). Example
     * with a=2, b=1, angle 0 and φ=0: atan2(-1, 0) = -π/2, the bottom point (0,-1), where the
     * tangent runs in +x.
     */
    public double p(double parameter) {
        return Math.atan2(-b*Math.cos(parameter-angle), (a*Math.sin(parameter-angle)));
    }
    public double x(double p) { // p is parameter
        return cx + a*Math.cos(p)*Math.cos(angle) - b*Math.sin(p)*Math.sin(angle);
    }
    public double y(double p) { // p is parameter
        return cy + a*Math.cos(p)*Math.sin(angle) + b*Math.sin(p)*Math.cos(angle);
    }
    public Point xy(double p) { // p is parameter
        return new Point(x(p), y(p));
    }

    /**
     * Tests (x'/a)² + (y'/b)² < 1 in the ellipse frame, so points exactly on the boundary count as
     * outside. A zero semi-axis would divide by zero, so a flat ellipse is treated as having no
     * inside.
     */
    public boolean strictlyInside(double x, double y) {
        if (a == 0 || b == 0) { return false; }
        double centeredOnEllipseX = (x-cx);
        double centeredOnEllipseY = (y-cy);
        double squishedEllipseX = (centeredOnEllipseX * Math.cos(-angle) - centeredOnEllipseY * Math.sin(-angle)); // Align with major/minor axes
        double squishedEllipseY = (centeredOnEllipseX * Math.sin(-angle) + centeredOnEllipseY*Math.cos(-angle)); // Align with major/minor axes
        double sum = ((squishedEllipseX*squishedEllipseX)/(this.a*this.a) + (squishedEllipseY*squishedEllipseY)/(this.b*this.b));
        return (sum < 1);
    }

    public boolean strictlyInside(Point point) {
        return strictlyInside(point.x, point.y);
    }

    /**
     * Writes the line's start point in the ellipse frame and walks a distance d along its
     * direction, turning the ellipse equation into a quadratic in d. Each root goes back to a
     * world point through line.xy(d, 0), so d is measured from line.p. The list holds two points,
     * one for a discriminant of exactly zero, or none.
     */
    public ArrayList<Point> pointsOfIntersection(Line line) {
        double centeredOnEllipseX = (line.p.x -cx);
        double centeredOnEllipseY = (line.p.y -cy);
        double squishedEllipseX0 = (centeredOnEllipseX * Math.cos(-angle) - centeredOnEllipseY * Math.sin(-angle)); // Aligned with major/minor axes
        double squishedEllipseY0 = (centeredOnEllipseX * Math.sin(-angle) + centeredOnEllipseY*Math.cos(-angle)); // Aligned with major/minor axes
        double thetaLine = line.angle - angle; // aligned with major/minor axes
        double cosThetaLine = Math.cos(thetaLine);
        double sinThetaLine = Math.sin(thetaLine);
        // Substitute into equation of ellipse the equations of a line:
        // ((x0+d*cosT)/a)^2 + ((y0+d*sinT)/b)^2 = 1
        // (x0/a)^2+2*x0*d*cosT/a^2+d^2*cos^2T/a^2 + (y0/b)^2+2*y0*d*sinT/b^2+d^2*sin^2T/b^2 = 1
        // d^2*(cos^2T/a^2+sin^2T/b^2) + d*(2*x0*cosT/a^2+2*y0*sinT/b^2) + (x0/a)^2 + (y0/b)^2 - 1 = 0
        // ATx^2+BTx+CT=0
        double aT = cosThetaLine*cosThetaLine/(a*a) + sinThetaLine*sinThetaLine/(b*b);
        double bT = 2*squishedEllipseX0*cosThetaLine/(a*a)+2*squishedEllipseY0*sinThetaLine/(b*b);
        double cT = squishedEllipseX0*squishedEllipseX0/(a*a) + squishedEllipseY0*squishedEllipseY0/(b*b) - 1;
        // Example: the unit circle and a line from (-3,0) at angle 0 give aT=1, bT=-6, cT=8, so
        // commonFactor=4 and the roots are d=4 and d=2, the points (1,0) and (-1,0); d1, the
        // larger root for positive aT, is added first.
        double commonFactor = bT*bT-4*aT*cT;

        ArrayList<Point> output = new ArrayList<>();
        if (commonFactor == 0) { // One intersection:
            double d = (-bT)/(2*aT);
            output.add(line.xy(d, 0));
        } else if (commonFactor > 0) { // Two intersections:
            double d1 = ((-bT)+Math.sqrt(commonFactor))/(2*aT);
            output.add(line.xy(d1,0));
            double d2 = ((-bT)-Math.sqrt(commonFactor))/(2*aT);
            output.add(line.xy(d2,0));
        }
        return output;
    }

    /**
     * Returns the pieces of the segment lying outside the ellipse. Only the two-intersection case
     * cuts anything; with a tangent point or no intersection the list holds the same segment
     * object, not a copy. Distances from the start are recomputed with lineSegment.l, and the
     * branches order the two points so the nearer one ends the head piece and the farther one
     * starts the tail piece.
     */
    public ArrayList<LineSegment> trim(LineSegment lineSegment) {
        // Calculate points of intersection:
        ArrayList<Point> intersections = pointsOfIntersection(lineSegment.getLine());

        // Trim the LineSegment down into multiple segments:
        ArrayList<LineSegment> extractedSegments = new ArrayList<>();
        if (intersections.size() == 2) {
            // Example: segment (-3,0)→(3,0) and the unit circle give intersections (1,0) then
            // (-1,0), so d0=4 and d1=2; the else branch keeps (-3,0)→(-1,0) and (1,0)→(3,0).
            double d0 = lineSegment.l(intersections.get(0));
            double d1 = lineSegment.l(intersections.get(1));

            if (d0 < d1) { // First intersection is closer to start point
                if (d1 <= 0 || d0 >= lineSegment.length()) { // The line segment does not overlap the ellipse
                    extractedSegments.add(lineSegment);
                } else if (d0 <= 0 && d1 >= lineSegment.length()) {
                    // Nothing extracted
                } else {
                    if (d1 < lineSegment.length() && d0 > 0) {
                        extractedSegments.add(new LineSegment(lineSegment.a, intersections.get(0)));
                        extractedSegments.add(new LineSegment(intersections.get(1), lineSegment.b));
                    } else {
                        // Only one crossing lies strictly within the segment: if it is the farther
                        // one, the start is inside and only the tail to b survives; otherwise only
                        // the head from a survives.
                        if (d1 < lineSegment.length()) {
                            extractedSegments.add(new LineSegment(intersections.get(1), lineSegment.b));
                        } else {
                            extractedSegments.add(new LineSegment(lineSegment.a, intersections.get(0)));
                        }
                    }
                }
            } else { // Second intersection is closer to start point
                if (d0 <= 0 || d1 >= lineSegment.length()) { // The line segment does not overlap the ellipse
                    extractedSegments.add(lineSegment);
                } else if (d1 <= 0 && d0 >= lineSegment.length()) {
                    // Nothing extracted
                } else {
                    if (d0 < lineSegment.length() && d1 > 0) {
                        extractedSegments.add(new LineSegment(lineSegment.a, intersections.get(1)));
                        extractedSegments.add(new LineSegment(intersections.get(0), lineSegment.b));
                    } else {
                        if (d0 < lineSegment.length()) {
                            extractedSegments.add(new LineSegment(intersections.get(0), lineSegment.b));
                        } else {
                            extractedSegments.add(new LineSegment(lineSegment.a, intersections.get(1)));
                        }
                    }
                }
            }

        } else { // Nothing to trim
            extractedSegments.add(lineSegment);
        }
        return extractedSegments;
    }

    /**
     * Trims each segment in turn and concatenates the pieces in input order; an empty list gives
     * an empty list.
     */
    public ArrayList<LineSegment> trim(ArrayList<LineSegment> lineSegments) {
        ArrayList<LineSegment> extractedSegments = new ArrayList<>();
        for (int index = 0; index < lineSegments.size(); index++) {
            ArrayList<LineSegment> newSegments = trim(lineSegments.get(index));
            for (int j = 0; j < newSegments.size(); j++) {
                extractedSegments.add(newSegments.get(j));
            }
        }
        return extractedSegments;
    }
}
