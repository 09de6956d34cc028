/*
 * Planar geometry on latitude/longitude pairs, treating latitude as the first (x) axis and
 * longitude as the second (y), with conversion to meters only in distanceToRegion through a
 * LatLngToMeters. The t functions give signed cross products and the l functions dot products; the
 * intersection routines use the cross-product signs to decide whether segments meet and then
 * interpolate the crossing point. Regions are vertex lists closed by an implicit edge from the
 * last vertex back to the first. Intersections are appended as (latitude, longitude) pairs into a
 * caller-supplied array at the given count of stored doubles, and each routine returns the new
 * count, so calls chain.
 */
package com.garleno.sharedlibrary.geometry2d;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayList;

/**
 * Simple functions for use with Latitude/Longitude coordinates
 */

public abstract class LatLngFunctions {

    /**
     * Latitude 100 lies beyond the valid range of ±90, so the ray from any real point to this
     * point ends outside every region.
     */
    private static final LatLng POINT_EXTERIOR = new LatLng(100, 0); // Must be clearly outside the common regions of Earth, far away from LatLng=0,0!!!

    /**
     * Cross product of point1-point0 with point2-point0: twice the signed triangle area, zero when
     * the three are collinear and of opposite sign on either side of the line. Example: (0,0),
     * (1,0), (0,1) gives 1·1 - 0·0 = 1.
     */
    public static double t(LatLng point0, LatLng point1, LatLng point2) {
        return (point1.latitude - point0.latitude)*(point2.longitude- point0.longitude) - (point1.longitude - point0.longitude)*(point2.latitude - point0.latitude);
    }

    /**
     * Dot product of point1-point0 with point2-point0, unnormalized, so it equals the projection
     * of point2 times the length of point1-point0.
     */
    public static double l(LatLng point0, LatLng point1, LatLng point2) {
        return (point1.latitude - point0.latitude)*(point2.latitude - point0.latitude) + (point1.longitude - point0.longitude)*(point2.longitude - point0.longitude);
    }

    /**
     * Same dot product with the start and end given as raw coordinates, x paired with latitude and
     * y with longitude.
     */
    public static double l(double x0, double y0, double x1, double y1, LatLng point2) {
        return (y1 - y0)*(point2.longitude- y0) + (x1 - x0)*(point2.latitude - x0);
    }

    public static double t(double x0, double y0, double x1, double y1, double x2, double y2) {
        return (x1 - x0)*(y2 - y0) - (y1 - y0)*(x2 - x0);
    }

    // The line passes through (x1, y1) with direction (x2, y2)
    public static int intersectLineAndLineSegment(double x1, double y1, double x2, double y2, LatLng point0, LatLng point1, double[] intersections, int intersectionsStored) {
        // Cross products of the direction (x2, y2) with the vectors from (x1, y1) to each
        // endpoint, in (latitude, longitude) order; their signs tell which side of the line each
        // endpoint lies on.
        double crossProdP0 = (point0.longitude - y1)*x2 - (point0.latitude - x1)*y2;
        double crossProdP1 = x2*(point1.longitude - y1) - y2*(point1.latitude - x1);

        double x, y;
        // An intersection exists only when the endpoints lie on opposite sides of the line or
        // touch it. The point is (P0·c1 - P1·c0)/(c1 - c0), where the interpolated cross product
        // is zero; example: c0=-1 and c1=3 place it a quarter of the way from point0 to point1.
        // When both are zero the segment lies on the line, the denominator is zero and nothing is
        // stored.
        if ((crossProdP0 <= 0)&&(crossProdP1 >= 0)) {
            double denom = (crossProdP1 - crossProdP0);
            if (denom == 0) { return intersectionsStored; }
            x = (point0.latitude * crossProdP1 - point1.latitude * crossProdP0) / denom;
            y = (point0.longitude * crossProdP1 - point1.longitude * crossProdP0) / denom;
        } else if ((crossProdP0 >= 0)&&(crossProdP1 <= 0)) {
            double denom = (crossProdP0 - crossProdP1);
            if (denom == 0) { return intersectionsStored; }
            x = (point0.latitude * -crossProdP1 + point1.latitude * crossProdP0) / denom;
            y = (point0.longitude * -crossProdP1 + point1.longitude * crossProdP0) / denom;
        } else { return intersectionsStored; }
        // The caller must size the array for two more doubles past intersectionsStored; on a miss
        // the array is left untouched and the count returned unchanged.
        intersections[intersectionsStored] = x;
        intersections[intersectionsStored+1] = y;
        return intersectionsStored+2;
    }

    /**
     * Runs the line against every edge, consecutive pairs first and then the closing edge from the
     * last vertex to the first; regions with fewer than two vertices store nothing.
     */
    public static int intersectLineAndRegion(double x1, double y1, double x2, double y2, ArrayList<LatLng> region, double[] intersections, int intersectionsStored) {
        // Segments of polygon
        if (region.size() >= 2) {
            for (int index = 1; index < region.size(); index++) {
                intersectionsStored = intersectLineAndLineSegment(x1, y1, x2, y2, region.get(index - 1), region.get(index), intersections, intersectionsStored);
            }
            intersectionsStored = intersectLineAndLineSegment(x1, y1, x2, y2, region.get(region.size() - 1), region.get(0), intersections, intersectionsStored);
        }
        return intersectionsStored;
    }

    // Stores the point of intersection of segments AB and CD, if they intersect
    public static int intersectLineSegments(LatLng A, LatLng B, LatLng C, LatLng D, double[] intersections, int intersectionsStored) {
        // Line AB:
        double crossProdC = LatLngFunctions.t(A, B, C);
        double crossProdD = LatLngFunctions.t(A, B, D);

        double crossProdA = LatLngFunctions.t(C, D, A);
        double crossProdB = LatLngFunctions.t(C, D, B);
        double x, y;

        // Requires C and D on opposite sides of, or on, line AB, and A and B on opposite sides of,
        // or on, line CD; the crossing is then interpolated between C and D by their cross
        // products. Collinear segments make the denominator zero and store nothing.
        if ((crossProdC <= 0)&&(crossProdD >= 0)&&((crossProdA <= 0)&&(crossProdB >= 0)||(crossProdA >= 0)&&(crossProdB <= 0))) {
            double denom = (crossProdD - crossProdC);
            if (denom == 0) { return intersectionsStored; }
            x = (C.latitude * crossProdD - D.latitude * crossProdC) / denom;
            y = (C.longitude * crossProdD - D.longitude * crossProdC) / denom;
        } else if ((crossProdC >= 0)&&(crossProdD <= 0)&&((crossProdA <= 0)&&(crossProdB >= 0)||(crossProdA >= 0)&&(crossProdB <= 0))) {
            double denom = (crossProdC - crossProdD);
            if (denom == 0) { return intersectionsStored; }
            x = (C.latitude * -crossProdD + D.latitude * crossProdC) / denom;
            y = (C.longitude * -crossProdD + D.longitude * crossProdC) / denom;
        } else { return intersectionsStored; }
        intersections[intersectionsStored] = x;
        intersections[intersectionsStored+1] = y;
        return intersectionsStored+2;

    }

    /**
     * Because touching counts, a segment passing through a shared vertex can be stored once for
     * each of the two edges meeting there.
     */
    public static int intersectLineSegmentAndRegion(LatLng linePoint0, LatLng linePoint1, ArrayList<LatLng> region, double[] intersections, int intersectionsStored) {
        // Segments of polygon
        if (region.size() >= 2) {
            for (int index = 1; index < region.size(); index++) {
                intersectionsStored = intersectLineSegments(linePoint0, linePoint1, region.get(index - 1), region.get(index), intersections, intersectionsStored);
            }
            intersectionsStored = intersectLineSegments(linePoint0, linePoint1, region.get(region.size() - 1), region.get(0), intersections, intersectionsStored);
        }
        return intersectionsStored;
    }

    /**
     * Unlike intersectLineSegments, this also answers for collinear segments, and touching at an
     * endpoint counts as intersecting.
     */
    public static boolean doLineSegmentsIntersect(LatLng A, LatLng B, LatLng C, LatLng D) {
        double crossProdC = LatLngFunctions.t(A, B, C);
        double crossProdD = LatLngFunctions.t(A, B, D);

        double crossProdA = LatLngFunctions.t(C, D, A);
        double crossProdB = LatLngFunctions.t(C, D, B);

        // C and D both lie on line AB, so the segments share a line and meet exactly when their
        // latitude and longitude ranges both overlap. Example: A=(0,0), B=(2,0), C=(1,0), D=(3,0)
        // overlap on [1,2].
        if ((crossProdC == 0) && (crossProdD == 0)) {
            return Math.max(Math.min(A.latitude, B.latitude), Math.min(C.latitude, D.latitude)) <= Math.min(Math.max(A.latitude, B.latitude), Math.max(C.latitude, D.latitude))
                    && Math.max(Math.min(A.longitude, B.longitude), Math.min(C.longitude, D.longitude)) <= Math.min(Math.max(A.longitude, B.longitude), Math.max(C.longitude, D.longitude));
        }
        // Otherwise C and D must straddle line AB and A and B must straddle line CD, with zeros
        // allowed on either side.
        return (((crossProdC <= 0) && (crossProdD >= 0)&&((crossProdA <= 0)&&(crossProdB >= 0)||(crossProdA >= 0)&&(crossProdB <= 0))))
                ||(((crossProdC >= 0)&&(crossProdD <= 0)&&((crossProdA <= 0)&&(crossProdB >= 0)||(crossProdA >= 0)&&(crossProdB <= 0))));
    }

    // Determine whether a line segment intersects a polygon
    public static boolean doesLineSegmentIntersectRegion(LatLng linePoint0, LatLng linePoint1, ArrayList<LatLng> region) {
        if (region.size() >= 2) {
            for (int index = 1; index < region.size(); index++) {
                if (doLineSegmentsIntersect(linePoint0, linePoint1, region.get(index - 1), region.get(index))) { return true; }
            }
            if (doLineSegmentsIntersect(linePoint0, linePoint1, region.get(region.size() - 1), region.get(0))) { return true; }
        }
        return false;
    }
    /**
     * Counts crossings of the segment from the point to an exterior point with the polygon's edges;
     * an odd count means the point is inside.
     */
    public static boolean isPointInsideRegion(LatLng point, ArrayList<LatLng> region) {
        boolean inside = false;
        if (region.size() >= 2) {
            for (int index = 1; index < region.size(); index++) {
                LatLng vertex0 = region.get(index-1);
                LatLng vertex1 = region.get(index);
                // The degenerate segment from vertex1 to itself intersects the ray only when
                // vertex1 lies on it, so an edge flips the parity when the ray meets it anywhere
                // but at its end vertex. A vertex on the ray is then counted through the edge
                // leaving it and not through the edge arriving at it; with fewer than two vertices
                // the result is false.
                if( doLineSegmentsIntersect(point, POINT_EXTERIOR, vertex0, vertex1) != doLineSegmentsIntersect(point, POINT_EXTERIOR, vertex1, vertex1) ) {
                    inside = !inside;
                }
            }
            if( doLineSegmentsIntersect(point, POINT_EXTERIOR, region.get(region.size()-1), region.get(0)) != doLineSegmentsIntersect(point, POINT_EXTERIOR, region.get(0), region.get(0)) ) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Returns 0 for a point inside the region by the same parity test as isPointInsideRegion, and
     * otherwise the shortest planar distance, in the converter's meter units, to any vertex or to
     * the interior of any edge.
     */
    public static double distanceToRegion(LatLng point, ArrayList<LatLng> region, LatLngToMeters distanceConverter) {
        boolean inside = false;
        if (region.size() >= 2) {
            for (int index = 1; index < region.size(); index++) {
                LatLng vertex0 = region.get(index-1);
                LatLng vertex1 = region.get(index);
                if( doLineSegmentsIntersect(point, POINT_EXTERIOR, vertex0, vertex1) != doLineSegmentsIntersect(point, POINT_EXTERIOR, vertex1, vertex1) ) {
                    inside = !inside;
                }
            }
            if( doLineSegmentsIntersect(point, POINT_EXTERIOR, region.get(region.size()-1), region.get(0)) != doLineSegmentsIntersect(point, POINT_EXTERIOR, region.get(0), region.get(0)) ) {
                inside = !inside;
            }
        }
        if (inside) {
            return 0; // Point is inside the region
        } else {
            // Point is outside. Calculate shortest distance to region
            // First examine vertices:
            double pointX = distanceConverter.x(point.longitude);
            double pointY = distanceConverter.y(point.latitude);
            // The first vertex closer than this bound replaces it; an empty region leaves it, and
            // 20037500 is returned.
            double minimumDistanceSquared = 20037500.0*20037500.0; // Half of Earth's circumference in meters, squared
            for (int j = 0; j < region.size(); j++) {
                LatLng vertexLatLng = region.get(j);
                double vertexX = distanceConverter.x(vertexLatLng.longitude);
                double vertexY = distanceConverter.y(vertexLatLng.latitude);

                double xyDifference = pointX-vertexX;
                double yxDifference = pointY-vertexY;
                double distanceSquared = xyDifference*xyDifference+yxDifference*yxDifference;
                if (distanceSquared < minimumDistanceSquared) {
                    minimumDistanceSquared = distanceSquared;
                }
            }
            // Nearest-vertex distance; the edge pass below can only lower it.
            double upperBoundDistance = Math.sqrt(minimumDistanceSquared);

            // Now examine lines perpendicular to the line segments, up to upperBoundDistance away:
            for (int k = 0; k < region.size(); k++) { // For each LatLng in region, there is a corresponding edge from the previous one. k is the index of the end of the edge:
                LatLng edgeStart;
                // k=0 pairs the last vertex with the first, closing the ring, so every vertex ends
                // exactly one edge.
                if (k == 0) {
                    edgeStart = region.get(region.size() - 1);
                } else {
                    edgeStart = region.get(k - 1);
                }
                LatLng edgeEnd = region.get(k); // Convert to meters!
                double edgeStartX = distanceConverter.x(edgeStart.longitude);
                double edgeStartY = distanceConverter.y(edgeStart.latitude);
                double edgeEndX = distanceConverter.x(edgeEnd.longitude);
                double edgeEndY = distanceConverter.y(edgeEnd.latitude);

                double edgeVectorX = edgeEndX - edgeStartX;
                double edgeVectorY = edgeEndY - edgeStartY;
                double edgeVectorLengthSquared = edgeVectorX * edgeVectorX + edgeVectorY * edgeVectorY;
                double pointInsideEdgeX = pointX - edgeStartX;
                double pointInsideEdgeY = pointY - edgeStartY;
                double pointProjectionAlongEdgeVector = pointInsideEdgeX * edgeVectorX + pointInsideEdgeY * edgeVectorY;
                // The projection is a dot product with the unnormalized edge vector, so comparing
                // it with the squared length tests whether the foot of the perpendicular falls
                // strictly between the ends; otherwise the nearest point is a vertex, already
                // counted. A zero-length edge gives 0 and is skipped. Example: edge (0,0)→(10,0)
                // and point (4,3): projection 40 lies in (0,100) and the distance is |0·4 -
                // 10·3|/10 = 3.
                if ((pointProjectionAlongEdgeVector > 0)&&(pointProjectionAlongEdgeVector < edgeVectorLengthSquared)) { // If point is inside bounds where the line segment would be:
                    double shortestDistanceToEdge = (edgeVectorY*pointInsideEdgeX-edgeVectorX*pointInsideEdgeY)/Math.sqrt(edgeVectorLengthSquared);
                    if (shortestDistanceToEdge < 0) { shortestDistanceToEdge = -shortestDistanceToEdge; }
                    if (shortestDistanceToEdge < upperBoundDistance) {
                        upperBoundDistance = shortestDistanceToEdge;
                    }
                }
            }
            return upperBoundDistance;
        }
    }

}
