/*
 * Holds a rectangular grid of elevations, row 0 on the north edge and column 0 on the west edge,
 * and answers queries on it: interpolated height at a point, whether a point falls in an interior
 * cell, and the lowest and highest grid corner along a path. getHeight, contains and
 * getMinAndMaxHeightAlongPath share one cell-index formula, and getHeight hands each cell to
 * interpolateElevationTriangularMesh, which fits a plane to one half of the cell.
 * createImageOverlay colors the grid into a bitmap on an executor and installs it through
 * StaticApp's handler into mdemar, which embed exposes and draw paints. drawElevationOnVideoFeed
 * and convertToTriangles turn a window of up to 42 by 42 grid points around a position into
 * projected line segments or indexed triangles, with heights taken relative to a camera elevation.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry2d.LineSegment;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.geometry2d.Polygon;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapImageOverlay;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MultipleDelayedEmbeddedMapAnnotationRemover;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Extends MapAnnotation so a map can embed, bound and draw it; nothing here assigns the grid or
 * its bounds, so they must be filled before any query.
 */
class RectangularElevationMap extends MapAnnotation {
    /**
     * Edges in degrees: grid row 0 lies on the north edge and the last row on the south edge,
     * column 0 on the west edge and the last column on the east edge.
     */
    protected double elevationsNorthLatitude;
    protected double elevationsEastLongitude;
    protected double elevationsSouthLatitude;
    protected double elevationsWestLongitude;
    /**
     * Sentinel for missing data; getHeight treats any corner at or below it as missing, and the
     * query methods return it when they have no answer.
     */
    double noData;
    /**
     * Indexed [row][column]; the column count is always read from row 0, so every row is expected
     * to have that length.
     */
    protected double[][] elevations;
    double highestElevation;
    double lowestElevation;
    /**
     * Last overlay installed by the handler callback in createImageOverlay; draw reads it once
     * into a local.
     */
    private MapImageOverlay imageOverlay = null;
    /**
     * Start values that a first call with any other range will differ from, so that call builds a
     * bitmap.
     */
    private double minElevation = 1e6;
    private double maxElevation = -1e6;
    /**
     * Counts overlay requests; changed under this object's monitor and compared in the callback so
     * a bitmap from a superseded request is dropped.
     */
    private int imageOverlayCreationOrder = 0;
    /**
     * Receives each new overlay through updateMapAnnotation and performs the embedding that embed
     * delegates to.
     */
    MultipleDelayedEmbeddedMapAnnotationRemover mdemar = new MultipleDelayedEmbeddedMapAnnotationRemover();
    /**
     * Float buffer filled by calculateLineSegment and read by canvas.drawLines, reused across
     * calls so drawing allocates no new array.
     */
    private float[] drawElevationOnVideoFeedLines = new float[5000];
    /**
     * Private snapshot of the caller's projection, plus a second snapshot used to check that two
     * consecutive copies agree.
     */
    private CameraProjection cameraProjection = new CameraProjection();
    private CameraProjection cameraProjectionCopy = new CameraProjection();

    /**
     * Returns {min, max} of the stored corner values of every cell sampled along the path from A
     * to B after clipping it to the map rectangle, or {noData, noData} when the path misses it;
     * points are (longitude, latitude) pairs throughout.
     */
    double[] getMinAndMaxHeightAlongPath(double latitudeA, double longitudeA, double latitudeB, double longitudeB, ThreadLocalStorageForInterpolateElevationTriangularMesh heresWhereIHaveToAllocateThingsSinceICantUseTheStack) {
        double[] minAndMax = new double[2];
        minAndMax[0] = minAndMax[1] = noData;

        // The map rectangle as a polygon with corners NW, NE, SE, SW.
        Polygon polygon = new Polygon();
        polygon.points.add(new Point(elevationsWestLongitude, elevationsNorthLatitude));
        polygon.points.add(new Point(elevationsEastLongitude, elevationsNorthLatitude));
        polygon.points.add(new Point(elevationsEastLongitude, elevationsSouthLatitude));
        polygon.points.add(new Point(elevationsWestLongitude, elevationsSouthLatitude));

        Point the0is = new Point(longitudeA, latitudeA);
        Point the1s = new Point(longitudeB, latitudeB);
        LineSegment connection = new LineSegment(the0is, the1s);
        // Crossings with the infinite line through A and B, not with the segment itself; the
        // clipping below decides how much of A to B lies inside.
        ArrayList<Point> intersections = polygon.pointsOfIntersection(connection.getLine());
        // No crossing: the line passes the rectangle entirely.
        if (intersections.size() == 0) {
            minAndMax[0] = minAndMax[1] = noData;
            return minAndMax;
        } else if (intersections.size() == 1) {
            // A single crossing is treated as the path touching the rectangle; its interpolated
            // height serves as both min and max, and may itself be noData.
            Point intersection = intersections.get(0);
            minAndMax[0] = minAndMax[1] = getHeight(intersection.y, intersection.x, heresWhereIHaveToAllocateThingsSinceICantUseTheStack);
            return minAndMax;
        } else { //2 points
            // Two crossings: A to B is clipped to them by comparing each crossing's l value with 0
            // and with connection.length().
            Point the0isIntersection = intersections.get(0);
            Point the1sIntersection = intersections.get(1);
            double the0isIntersectionProjection = connection.l(the0isIntersection);
            double the1sIntersectionProjection = connection.l(the1sIntersection);
            double length = connection.length();
            // The two branches are mirror images with the crossings swapped, so the rules read the
            // same whichever crossing has the smaller l.
            if (the0isIntersectionProjection < the1sIntersectionProjection) {
                // If the smaller l exceeds length or the larger l is below 0, both crossings lie
                // to one side of the segment and the result is noData.
                if (length < the0isIntersectionProjection || the1sIntersectionProjection < 0) {
                    minAndMax[0] = minAndMax[1] = noData;
                    return minAndMax;
                } else {
                    // The start moves to the nearer crossing only when its l is above 0, and the
                    // end moves to the farther crossing only when its l is not above length; for
                    // example l values 2 and 8 with length 5 move only the start, leaving B as the
                    // end.
                    if (0 < the0isIntersectionProjection) {
                        if (length < the1sIntersectionProjection) {
                            the0is = the0isIntersection;
                        } else {
                            the0is = the0isIntersection;
                            the1s = the1sIntersection;
                        }
                    } else if (!(length < the1sIntersectionProjection)) {
                        // Here A stays the start and only the end moves to the farther crossing.
                        the1s = the1sIntersection;
                    }
                }
            } else {
                if (length < the1sIntersectionProjection || the0isIntersectionProjection < 0) {
                    minAndMax[0] = minAndMax[1] = noData;
                    return minAndMax;
                } else {
                    if (0 < the1sIntersectionProjection) {
                        if (length < the0isIntersectionProjection) {
                            the0is = the1sIntersection;
                        } else {
                            the0is = the1sIntersection;
                            the1s = the0isIntersection;
                        }
                    } else if (!(length < the0isIntersectionProjection)) {
                        the1s = the0isIntersection;
                    }
                }
            }

            connection = new LineSegment(the0is, the1s); //Clipped to the rectangle of the map
            // Absolute spans in degrees of the clipped segment.
            double latitudeDifference = Math.abs(the0is.y - the1s.y);
            double longitudeDifference = Math.abs(the0is.x - the1s.x);
            // Negative when north lies above south; the steps formula negates it to get a positive
            // count.
            double rectangularElevationMapHeightInDegrees = elevationsSouthLatitude - elevationsNorthLatitude;
            double rectangularElevationMapWidthInDegrees = elevationsEastLongitude - elevationsWestLongitude;
            // About one sample per grid cell along the busier axis: a clipped span of 0.01 of 0.1
            // degrees of height over 100 rows gives 10, 0.02 of 0.1 degrees of width over 200
            // columns gives 40, so steps is 40 and 41 points are sampled.
            int steps = (int) Math.round(Math.ceil(Math.max((latitudeDifference * elevations.length) / (-rectangularElevationMapHeightInDegrees), (longitudeDifference * elevations[0].length) / rectangularElevationMapWidthInDegrees)));
            // The first in-range sample replaces the noData placeholder, so the placeholder never
            // counts as a height; if no sample lands in a cell the result stays noData.
            boolean seeded = false;
            // Inclusive bound so both clipped endpoints are sampled.
            for (int step = 0; step <= steps; step++) {
                double distanceOnPathInDegrees = step * (connection.length() / steps);
                double latitudeOnPath = connection.y(distanceOnPathInDegrees, 0);
                double longitudeOnPath = connection.x(distanceOnPathInDegrees, 0);
                // Same cell lookup as getHeight; samples outside the grid or on its south or east
                // edge are skipped.
                int upperLatitudeIndex = (int) Math.round(Math.floor(((latitudeOnPath - elevationsNorthLatitude) * (elevations.length - 1)) / (rectangularElevationMapHeightInDegrees)));
                int leftLongitudeIndex = (int) Math.round(Math.floor(((longitudeOnPath - elevationsWestLongitude) * (elevations[0].length - 1)) / (rectangularElevationMapWidthInDegrees)));
                if (upperLatitudeIndex >= 0 && upperLatitudeIndex + 1 < elevations.length && leftLongitudeIndex >= 0 && leftLongitudeIndex + 1 < elevations[0].length) {
                    double nw = elevations[upperLatitudeIndex + 0][leftLongitudeIndex + 0];
                    double ne = elevations[upperLatitudeIndex + 0][leftLongitudeIndex + 1];
                    double sw = elevations[upperLatitudeIndex + 1][leftLongitudeIndex + 0];
                    double se = elevations[upperLatitudeIndex + 1][leftLongitudeIndex + 1];
                    // Corner values are used as stored, without getHeight's noData test and
                    // without interpolation; since each triangle's plane stays between its corner
                    // heights, these corners bound the interpolated surface in every visited cell.
                    if (!seeded) {
                        seeded = true;
                        minAndMax[0] = nw;
                        minAndMax[1] = nw;
                    }
                    if (nw < minAndMax[0]) {
                        minAndMax[0] = nw;
                    }
                    if (ne < minAndMax[0]) {
                        minAndMax[0] = ne;
                    }
                    if (sw < minAndMax[0]) {
                        minAndMax[0] = sw;
                    }
                    if (se < minAndMax[0]) {
                        minAndMax[0] = se;
                    }

                    if (nw > minAndMax[1]) {
                        minAndMax[1] = nw;
                    }
                    if (ne > minAndMax[1]) {
                        minAndMax[1] = ne;
                    }
                    if (sw > minAndMax[1]) {
                        minAndMax[1] = sw;
                    }
                    if (se > minAndMax[1]) {
                        minAndMax[1] = se;
                    }
                }
            }
        }
        return minAndMax;
    }

    /**
     * Height at a point found by locating its grid cell and interpolating within it; noData for
     * NaN input, for points outside the interior cells, or when any corner of the cell is noData.
     */
    double getHeight(double latitude, double longitude, ThreadLocalStorageForInterpolateElevationTriangularMesh heresWhereIHaveToAllocateThingsSinceICantUseTheStack) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return noData;
        }
        // South minus north is negative for a north-above-south map, which makes the row index
        // grow southward.
        double rectangularElevationMapHeightInDegrees = elevationsSouthLatitude - elevationsNorthLatitude;
        double rectangularElevationMapWidthInDegrees = elevationsEastLongitude - elevationsWestLongitude;
        // Row = floor((lat − north)·(rows − 1)/(south − north)); for north 10, south 9, 101 rows
        // and latitude 9.555 this is (−0.445·100)/(−1) = 44.5, so row 44, between grid rows 44 and
        // 45.
        int upperLatitudeIndex = (int) Math.round(Math.floor(((latitude - elevationsNorthLatitude) * (elevations.length - 1)) / (rectangularElevationMapHeightInDegrees)));
        int leftLongitudeIndex = (int) Math.round(Math.floor(((longitude - elevationsWestLongitude) * (elevations[0].length - 1)) / (rectangularElevationMapWidthInDegrees)));
        // A cell needs both its index and index + 1 in range, so a point exactly on the south or
        // east edge, with index rows − 1 or columns − 1, also gets noData.
        if (upperLatitudeIndex < 0 ||
                upperLatitudeIndex + 1 >= elevations.length ||
                leftLongitudeIndex < 0 ||
                leftLongitudeIndex + 1 >= elevations[0].length) {
            return noData;
        }
        double nw = elevations[upperLatitudeIndex + 0][leftLongitudeIndex + 0];
        double ne = elevations[upperLatitudeIndex + 0][leftLongitudeIndex + 1];
        double sw = elevations[upperLatitudeIndex + 1][leftLongitudeIndex + 0];
        double se = elevations[upperLatitudeIndex + 1][leftLongitudeIndex + 1];
        // Degree bounds of the cell from the same even spacing as the index: in the example row 44
        // spans latitude 9.56 down to 9.55.
        double northLatitude = elevationsNorthLatitude + upperLatitudeIndex * rectangularElevationMapHeightInDegrees / (elevations.length - 1);
        double southLatitude = elevationsNorthLatitude + (upperLatitudeIndex + 1) * rectangularElevationMapHeightInDegrees / (elevations.length - 1);
        double westLongitude = elevationsWestLongitude + leftLongitudeIndex * rectangularElevationMapWidthInDegrees / (elevations[0].length - 1);
        double eastLongitude = elevationsWestLongitude + (leftLongitudeIndex + 1) * rectangularElevationMapWidthInDegrees / (elevations[0].length - 1);
        // A corner at or below noData makes the whole cell missing, so no plane is ever fitted
        // through the sentinel.
        if (nw <= noData || ne <= noData || sw <= noData || se <= noData) {
            return noData;
        }
        return interpolateElevationTriangularMesh(latitude, longitude, northLatitude, southLatitude, westLongitude, eastLongitude, nw, ne, sw, se, heresWhereIHaveToAllocateThingsSinceICantUseTheStack);
    }

    /**
     * True exactly when getHeight's bounds test would pass; unlike getHeight it does not look at
     * noData corners.
     */
    boolean contains(double latitude, double longitude) {
        double rectangularElevationMapHeightInDegrees = elevationsSouthLatitude - elevationsNorthLatitude;
        double rectangularElevationMapWidthInDegrees = elevationsEastLongitude - elevationsWestLongitude;
        int upperLatitudeIndex = (int) Math.round(Math.floor(((latitude - elevationsNorthLatitude) * (elevations.length - 1)) / (rectangularElevationMapHeightInDegrees)));
        int leftLongitudeIndex = (int) Math.round(Math.floor(((longitude - elevationsWestLongitude) * (elevations[0].length - 1)) / (rectangularElevationMapWidthInDegrees)));
        return upperLatitudeIndex >= 0 && upperLatitudeIndex + 1 < elevations.length && leftLongitudeIndex >= 0 && leftLongitudeIndex + 1 < elevations[0].length;
    }

    /**
     * Height at the sample point from the plane through three cell corners, kept in degrees for x
     * and y; every intermediate point and vector lives in the caller's scratch object, so nothing
     * is allocated per call.
     */
    private double interpolateElevationTriangularMesh(
            double latitude,
            double longitude,
            double northLatitude,
            double southLatitude,
            double westLongitude,
            double eastLongitude,
            double nw, //height at upper-left of the cell
            double ne, //height at upper-right of the cell
            double sw, //height at lower-left of the cell
            double se, //etc...
            ThreadLocalStorageForInterpolateElevationTriangularMesh heresWhereIHaveToAllocateThingsSinceICantUseTheStack) {
        //The cell is split into two triangles along one diagonal; the height comes from the plane of the triangle containing the sample point.
        heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.x = longitude;
        heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.y = latitude;
        // The diagonal joins the corner pair with the larger height sum: nw to se when nw + se >
        // ne + sw, otherwise ne to sw, ties included; for nw 100 and the other three corners 0,
        // 100 > 0 puts the cut from nw to se.
        if (nw + se > ne + sw) {
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.a.x = westLongitude; //Upper-left
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.a.y = northLatitude;
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.b.x = eastLongitude; //Bottom-right
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.b.y = southLatitude;
            // The sign of connection.t for the sample point picks the side of the diagonal: t >= 0
            // uses the triangle with the sw corner, otherwise the one with the ne corner.
            if (heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.t(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint) >= 0) {
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se.assign(eastLongitude, southLatitude, se);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw.assign(westLongitude, northLatitude, nw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw.assign(westLongitude, southLatitude, sw);
                // Two edge vectors from the sw corner; their cross product is the plane normal (a,
                // b, c) used in the formula below.
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw);
                // The plane passes exactly through its three corners and both triangles share the
                // diagonal's endpoints, so heights agree along the diagonal and along edges shared
                // with neighbouring cells.
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.assignCross(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b);
                //Now find 'd'
                double d = -heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.dot(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw);
                //Now get z = -( a*x + b*y + d ) / c
                return -(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.x * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.x + heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.y * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.y + d) / heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.z;
            } else {
                // Same construction based at the ne corner for the triangle on the other side.
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se.assign(eastLongitude, southLatitude, se);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw.assign(westLongitude, northLatitude, nw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne.assign(eastLongitude, northLatitude, ne);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.assignCross(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b);
                //Now find 'd'
                double d = -heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.dot(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne);
                //Now get z = -( a*x + b*y + d ) / c
                return -(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.x * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.x + heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.y * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.y + d) / heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.z;
            }
        } else {
            // Other diagonal, from ne to sw; t >= 0 here uses the triangle with the nw corner,
            // otherwise the one with the se corner.
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.a.x = eastLongitude; //Upper-right
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.a.y = northLatitude;
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.b.x = westLongitude; //Bottom-left
            heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.b.y = southLatitude;
            if (heresWhereIHaveToAllocateThingsSinceICantUseTheStack.connection.t(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint) >= 0) {
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne.assign(eastLongitude, northLatitude, ne);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw.assign(westLongitude, northLatitude, nw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw.assign(westLongitude, southLatitude, sw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.assignCross(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b);
                //Now find 'd'
                double d = -heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.dot(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.nw);
                //Now get z = -( a*x + b*y + d ) / c
                return -(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.x * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.x + heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.y * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.y + d) / heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.z;
            } else {
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne.assign(eastLongitude, northLatitude, ne);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se.assign(eastLongitude, southLatitude, se);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw.assign(westLongitude, southLatitude, sw);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.ne, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b.assignDifference(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.sw, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se);
                heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.assignCross(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.a, heresWhereIHaveToAllocateThingsSinceICantUseTheStack.b);
                //Now find 'd'
                double d = -heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.dot(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.se);
                //Now get z = -( a*x + b*y + d ) / c
                return -(heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.x * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.x + heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.y * heresWhereIHaveToAllocateThingsSinceICantUseTheStack.samplePoint.y + d) / heresWhereIHaveToAllocateThingsSinceICantUseTheStack.normal.z;
            }
        }
    }

    boolean imageOverlayCreated() {
        return imageOverlay != null;
    }

    /**
     * Rebuilds the colored overlay only when the requested range changed; the bitmap is built on
     * executorService and installed later through StaticApp's handler.
     */
    void createImageOverlay(double minElevation, double maxElevation, ExecutorService executorService) {
        // An exact repeat of the last requested range does nothing, even if that request's bitmap
        // has not arrived yet.
        if (minElevation != this.minElevation || maxElevation != this.maxElevation) {
            this.minElevation = minElevation;
            this.maxElevation = maxElevation;

            // Each request takes a new order number under the lock, so the callback can tell
            // whether a later request has started since.
            int imageOverlayCreationOrder;
            synchronized (this) {
                this.imageOverlayCreationOrder++;
                imageOverlayCreationOrder = this.imageOverlayCreationOrder;
            }
            // The anonymous task gets its values through initialize because an anonymous class
            // cannot declare a constructor; its fields shadow the outer minElevation, maxElevation
            // and imageOverlayCreationOrder, so the bitmap uses this request's range.
            executorService.submit(new Runnable() {
                private double minElevation;
                private double maxElevation;
                private int imageOverlayCreationOrder;

                Runnable initialize(double minElevation, double maxElevation, int imageOverlayCreationOrder) {
                    this.minElevation = minElevation;
                    this.maxElevation = maxElevation;
                    this.imageOverlayCreationOrder = imageOverlayCreationOrder;
                    return this;
                }

                // Scratch for getHeight owned by this task alone, so interpolation shares no
                // mutable scratch with other threads and allocates nothing per pixel.
                private ThreadLocalStorageForInterpolateElevationTriangularMesh heresWhereIHaveToAllocateThingsSinceICantUseTheStack = new ThreadLocalStorageForInterpolateElevationTriangularMesh();

                @Override
                public void run() {
                    // Converter centred on the middle of the map rectangle.
                    LatLngToMeters latLngToMeters = new LatLngToMeters((elevationsNorthLatitude + elevationsSouthLatitude) / 2, (elevationsEastLongitude + elevationsWestLongitude) / 2);
                    double westMeters = latLngToMeters.x(elevationsWestLongitude);
                    double eastMeters = latLngToMeters.x(elevationsEastLongitude);
                    double southMeters = latLngToMeters.y(elevationsSouthLatitude);
                    double northMeters = latLngToMeters.y(elevationsNorthLatitude);
                    // One pixel per 50 converted units, truncated: a span of 5020 gives 100 pixels
                    // of 50.2 each; a span under 50 gives zero pixels, which Bitmap.createBitmap
                    // rejects, so each side must span at least 50.
                    int numPixelsAlongWidth = (int) ((eastMeters - westMeters) / 50);
                    int numPixelsAlongHeight = (int) ((northMeters - southMeters) / 50);
                    double metersPerPixelAlongWidth = (eastMeters - westMeters) / numPixelsAlongWidth;
                    double metersPerPixelAlongHeight = (northMeters - southMeters) / numPixelsAlongHeight;
                    // Pixels are sampled at their centres, x at west + (x + ½)·width per pixel and
                    // y at north − (y + ½)·height per pixel, so bitmap row 0 is the north edge
                    // like the grid.
                    double westContainingWestmostPixelMeters = westMeters + metersPerPixelAlongWidth / 2;
                    double northContainingNorthmostPixelMeters = northMeters - metersPerPixelAlongHeight / 2;
                    Bitmap bmp = Bitmap.createBitmap(numPixelsAlongWidth, numPixelsAlongHeight, Bitmap.Config.ARGB_8888);
                    for (int y = 0; y < numPixelsAlongHeight; y++) {
                        for (int x = 0; x < numPixelsAlongWidth; x++) {
                            double latitude = latLngToMeters.latitude(northContainingNorthmostPixelMeters - y * metersPerPixelAlongHeight);
                            double longitude = latLngToMeters.longitude(westContainingWestmostPixelMeters + x * metersPerPixelAlongWidth);
                            double height = getHeight(latitude, longitude, heresWhereIHaveToAllocateThingsSinceICantUseTheStack);
                            // Pixels whose height is noData are left unset.
                            if (height != noData) {
                                float amountLow;
                                // Fraction of the range (height − min)/(max − min), clamped to [0,
                                // 1]; an empty, inverted or NaN range gives 0; for min 100, max
                                // 300 and height 250 the fraction is 0.75.
                                if (!(maxElevation > minElevation) || (amountLow = (float) ((height - minElevation) / (maxElevation - minElevation))) < 0) {
                                    amountLow = 0;
                                } else if (amountLow > 1) {
                                    amountLow = 1;
                                }
                                // Color taken from the app-wide color scale for that fraction.
                                bmp.setPixel(x, y, StaticApp.getInstance().colorScale.getColor(200, amountLow));
                            }
                        }
                    }
                    // The finished bitmap is handed to the handler in a second anonymous task,
                    // again passed in through initialize.
                    StaticApp.getHandler().post(new Runnable() {
                        Bitmap bmp;

                        Runnable initialize(Bitmap bmp) {
                            this.bmp = bmp;
                            return this;
                        }

                        @Override
                        public void run() {
                            synchronized (RectangularElevationMap.this) {
                                // Installs only if no later request has started: with requests 1
                                // and 2 in flight, a late bitmap from 1 finds the counter at 2 and
                                // is dropped, while if 1 finishes first its bitmap is shown until
                                // 2's replaces it.
                                if (RectangularElevationMap.this.imageOverlayCreationOrder <= imageOverlayCreationOrder) {
                                    // Overlay corners are given as SW, NW, NE, SE of the grid
                                    // rectangle; mdemar is then updated with the new overlay.
                                    imageOverlay = new MapImageOverlay(bmp, new LatLng(elevationsSouthLatitude, elevationsWestLongitude), new LatLng(elevationsNorthLatitude, elevationsWestLongitude), new LatLng(elevationsNorthLatitude, elevationsEastLongitude), new LatLng(elevationsSouthLatitude, elevationsEastLongitude));
                                    mdemar.updateMapAnnotation(imageOverlay);
                                }
                            }
                        }
                    }.initialize(bmp));
                }
            }.initialize(minElevation, maxElevation, imageOverlayCreationOrder));
        }
    }

    /**
     * Embedding goes through mdemar, the same object the overlay callback updates.
     */
    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double zIndex) {
        return mdemar.embed(mapInterface, zIndex);
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        return new LatLngBounds(elevationsNorthLatitude, elevationsEastLongitude, elevationsSouthLatitude, elevationsWestLongitude);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        // Reads the field once so a replacement between the null test and the draw cannot switch
        // objects within the call.
        MapImageOverlay imageOverlay = this.imageOverlay;
        if (imageOverlay != null) {
            imageOverlay.draw(canvas, mapCanvasProjection);
        }
    }

    /**
     * Draws the grid lines of a window around the camera onto the canvas as projected by
     * cameraProjection, with every height measured relative to cameraElevation.
     */
    public void drawElevationOnVideoFeed(CameraProjection cameraProjection, LatLngToMeters latLngToMeters, double cameraElevation, Canvas canvas, RectF videoOnScreenRectangle, RectF rawVideoRectangle, Paint paint) {
        final int RADIUS = 20;
        this.cameraProjection.copy(cameraProjection); //just in case the original was changed while this was running
        this.cameraProjectionCopy.copy(cameraProjection);
        // Copying is retried until two consecutive copies are equal, so the snapshot used below is
        // not taken while another thread is midway through changing the projection.
        while (!this.cameraProjection.equals(this.cameraProjectionCopy)) {
            this.cameraProjection.copy(cameraProjection); //try again
            this.cameraProjectionCopy.copy(cameraProjection);
        }
        double rectangularElevationMapHeightInDegrees = elevationsSouthLatitude - elevationsNorthLatitude;
        double rectangularElevationMapWidthInDegrees = elevationsEastLongitude - elevationsWestLongitude;
        // Camera position back to degrees through latLngToMeters, then to its grid cell with the
        // usual index formula.
        double latitude = latLngToMeters.latitude(this.cameraProjection.cameraY);
        double longitude = latLngToMeters.longitude(this.cameraProjection.cameraX);
        int upperLatitudeIndex = (int) Math.round(Math.floor(((latitude - elevationsNorthLatitude) * (elevations.length - 1)) / (rectangularElevationMapHeightInDegrees)));
        int leftLongitudeIndex = (int) Math.round(Math.floor(((longitude - elevationsWestLongitude) * (elevations[0].length - 1)) / (rectangularElevationMapWidthInDegrees)));
        // Window of RADIUS cells each way plus one extra on the high side, clamped into the grid:
        // camera row 5 of 100 rows gives rows 0 to 26, row 90 gives rows 70 to 99.
        int upperLatitudeIndexLower = upperLatitudeIndex - RADIUS;
        int upperLatitudeIndexUpper = upperLatitudeIndex + RADIUS + 1;
        int leftLongitudeIndexLower = leftLongitudeIndex - RADIUS;
        int leftLongitudeIndexUpper = leftLongitudeIndex + RADIUS + 1;
        if (upperLatitudeIndexLower < 0) {
            upperLatitudeIndexLower = 0;
        } else if (upperLatitudeIndexLower >= elevations.length) {
            upperLatitudeIndexLower = elevations.length - 1;
        }
        if (upperLatitudeIndexUpper < 0) {
            upperLatitudeIndexUpper = 0;
        } else if (upperLatitudeIndexUpper >= elevations.length) {
            upperLatitudeIndexUpper = elevations.length - 1;
        }
        if (leftLongitudeIndexLower < 0) {
            leftLongitudeIndexLower = 0;
        } else if (leftLongitudeIndexLower >= elevations[0].length) {
            leftLongitudeIndexLower = elevations[0].length - 1;
        }
        if (leftLongitudeIndexUpper < 0) {
            leftLongitudeIndexUpper = 0;
        } else if (leftLongitudeIndexUpper >= elevations[0].length) {
            leftLongitudeIndexUpper = elevations[0].length - 1;
        }
        // Running count of floats written into drawElevationOnVideoFeedLines; calculateLineSegment
        // receives it and returns the updated count.
        int numLines = 0;
        double metersAlongNorthSouth, metersAlongEastWest;
        // East–west lines: every row of the window, each column joined to the next, so the inner
        // loop stops one short of the upper column.
        for (int upperLatitudeIndexIterator = upperLatitudeIndexLower; upperLatitudeIndexIterator <= upperLatitudeIndexUpper; upperLatitudeIndexIterator++) {
            latitude = elevationsNorthLatitude + (upperLatitudeIndexIterator * rectangularElevationMapHeightInDegrees) / (elevations.length - 1);
            metersAlongNorthSouth = latLngToMeters.y(latitude);
            for (int leftLongitudeIndexIterator = leftLongitudeIndexLower; leftLongitudeIndexIterator < leftLongitudeIndexUpper; leftLongitudeIndexIterator++) {
                longitude = elevationsWestLongitude + (leftLongitudeIndexIterator * rectangularElevationMapWidthInDegrees) / (elevations[0].length - 1);
                metersAlongEastWest = latLngToMeters.x(longitude);
                // Heights relative to the camera; grid values go in as stored, without a noData
                // test.
                double height1 = elevations[upperLatitudeIndexIterator][leftLongitudeIndexIterator] - cameraElevation;
                double height2 = elevations[upperLatitudeIndexIterator][leftLongitudeIndexIterator + 1] - cameraElevation;
                double longitude2 = elevationsWestLongitude + ((leftLongitudeIndexIterator + 1) * rectangularElevationMapWidthInDegrees) / (elevations[0].length - 1);
                double metersAlongEastWest2 = latLngToMeters.x(longitude2);
                numLines = this.cameraProjection.calculateLineSegment(videoOnScreenRectangle, rawVideoRectangle, metersAlongEastWest, metersAlongNorthSouth, height1, metersAlongEastWest2, metersAlongNorthSouth, height2, drawElevationOnVideoFeedLines, numLines);
            }
        }
        // North–south lines: every column of the window, each row joined to the next.
        for (int leftLongitudeIndexIterator = leftLongitudeIndexLower; leftLongitudeIndexIterator <= leftLongitudeIndexUpper; leftLongitudeIndexIterator++) {
            longitude = elevationsWestLongitude + (leftLongitudeIndexIterator * rectangularElevationMapWidthInDegrees) / (elevations[0].length - 1);
            metersAlongEastWest = latLngToMeters.x(longitude);
            for (int upperLatitudeIndexIterator = upperLatitudeIndexLower; upperLatitudeIndexIterator < upperLatitudeIndexUpper; upperLatitudeIndexIterator++) {
                latitude = elevationsNorthLatitude + (upperLatitudeIndexIterator * rectangularElevationMapHeightInDegrees) / (elevations.length - 1);
                metersAlongNorthSouth = latLngToMeters.y(latitude);
                double height1 = elevations[upperLatitudeIndexIterator][leftLongitudeIndexIterator] - cameraElevation;
                double height2 = elevations[upperLatitudeIndexIterator + 1][leftLongitudeIndexIterator] - cameraElevation;
                double latitude2 = elevationsNorthLatitude + ((upperLatitudeIndexIterator + 1) * rectangularElevationMapHeightInDegrees) / (elevations.length - 1);
                double metersAlongNorthSouth2 = latLngToMeters.y(latitude2);
                numLines = this.cameraProjection.calculateLineSegment(videoOnScreenRectangle, rawVideoRectangle, metersAlongEastWest, metersAlongNorthSouth, height1, metersAlongEastWest, metersAlongNorthSouth2, height2, drawElevationOnVideoFeedLines, numLines);
            }
        }
        // drawLines takes its count in floats, four per line.
        canvas.drawLines(drawElevationOnVideoFeedLines, 0, numLines, paint);
    }

    /**
     * Writes the window around (latitude, longitude) into the caller's arrays as a vertex grid
     * plus triangle indices, starting at startingVertexIndex and startingIndexDataIndex, and
     * returns the index position just past the last triangle.
     */
    public int convertToTriangles(double[] vertexData, double[] uvData, short[] indexData, short startingVertexIndex, int startingIndexDataIndex, LatLngToMeters latLngToMeters, double latitude, double longitude, double cameraElevation) {
        final int RADIUS = 20;

        double rectangularElevationMapHeightInDegrees = elevationsSouthLatitude - elevationsNorthLatitude;
        double rectangularElevationMapWidthInDegrees = elevationsEastLongitude - elevationsWestLongitude;
        int upperLatitudeIndex = (int) Math.round(Math.floor(((latitude - elevationsNorthLatitude) * (elevations.length - 1)) / (rectangularElevationMapHeightInDegrees)));
        int leftLongitudeIndex = (int) Math.round(Math.floor(((longitude - elevationsWestLongitude) * (elevations[0].length - 1)) / (rectangularElevationMapWidthInDegrees)));
        int upperLatitudeIndexLower = upperLatitudeIndex - RADIUS;
        int upperLatitudeIndexUpper = upperLatitudeIndex + RADIUS + 1;
        int leftLongitudeIndexLower = leftLongitudeIndex - RADIUS;
        int leftLongitudeIndexUpper = leftLongitudeIndex + RADIUS + 1;
        if (upperLatitudeIndexLower < 0) {
            upperLatitudeIndexLower = 0;
        } else if (upperLatitudeIndexLower >= elevations.length) {
            upperLatitudeIndexLower = elevations.length - 1;
        }
        if (upperLatitudeIndexUpper < 0) {
            upperLatitudeIndexUpper = 0;
        } else if (upperLatitudeIndexUpper >= elevations.length) {
            upperLatitudeIndexUpper = elevations.length - 1;
        }
        if (leftLongitudeIndexLower < 0) {
            leftLongitudeIndexLower = 0;
        } else if (leftLongitudeIndexLower >= elevations[0].length) {
            leftLongitudeIndexLower = elevations[0].length - 1;
        }
        if (leftLongitudeIndexUpper < 0) {
            leftLongitudeIndexUpper = 0;
        } else if (leftLongitudeIndexUpper >= elevations[0].length) {
            leftLongitudeIndexUpper = elevations[0].length - 1;
        }

        double metersAlongNorthSouth, metersAlongEastWest;
        int currentIndexDataIndex = startingIndexDataIndex;
        // Array offsets of the first vertex: 2 values per vertex in uvData and 3 in vertexData.
        int targetPrecomputed_2_i_IndexToUpdate = startingVertexIndex * 2;
        int targetPrecomputed_3_i_IndexToUpdate = startingVertexIndex * 3;
        int vertexIndex;
        for (int upperLatitudeIndexIterator = upperLatitudeIndexLower; upperLatitudeIndexIterator <= upperLatitudeIndexUpper; upperLatitudeIndexIterator++) {
            latitude = elevationsNorthLatitude + (upperLatitudeIndexIterator * rectangularElevationMapHeightInDegrees) / (elevations.length - 1);
            metersAlongNorthSouth = latLngToMeters.y(latitude);
            for (int leftLongitudeIndexIterator = leftLongitudeIndexLower; leftLongitudeIndexIterator <= leftLongitudeIndexUpper; leftLongitudeIndexIterator++) {
                // Row-major position inside the window: with columns 10 to 51 (42 per row), window
                // row 2 at column 13 is 2·42 + 3 = 87.
                vertexIndex = ((upperLatitudeIndexIterator - upperLatitudeIndexLower) * (leftLongitudeIndexUpper - leftLongitudeIndexLower + 1) + leftLongitudeIndexIterator - leftLongitudeIndexLower);
                longitude = elevationsWestLongitude + (leftLongitudeIndexIterator * rectangularElevationMapWidthInDegrees) / (elevations[0].length - 1);
                metersAlongEastWest = latLngToMeters.x(longitude);
                // Each vertex stores its converted east and north coordinates and its height
                // relative to cameraElevation.
                double heightBelowCameraElevation = elevations[upperLatitudeIndexIterator][leftLongitudeIndexIterator] - cameraElevation;
                vertexData[3 * vertexIndex + 0 + targetPrecomputed_3_i_IndexToUpdate] = metersAlongEastWest;
                vertexData[3 * vertexIndex + 1 + targetPrecomputed_3_i_IndexToUpdate] = metersAlongNorthSouth;
                vertexData[3 * vertexIndex + 2 + targetPrecomputed_3_i_IndexToUpdate] = heightBelowCameraElevation;
                //uvData holds the latitude and longitude of each vertex
                uvData[2 * vertexIndex + 0 + targetPrecomputed_2_i_IndexToUpdate] = latitude;
                uvData[2 * vertexIndex + 1 + targetPrecomputed_2_i_IndexToUpdate] = longitude;
            }
        }
        //Two triangles per grid cell, split along the diagonal with the lower height sum
        for (int upperLatitudeIndexIterator = upperLatitudeIndexLower; upperLatitudeIndexIterator < upperLatitudeIndexUpper; upperLatitudeIndexIterator++) {
            // Triangle indices add startingVertexIndex so several grids can share one vertex
            // array; after the cast to short they stay correct only while the largest index is at
            // most 32767.
            int verticesPerRow = leftLongitudeIndexUpper - leftLongitudeIndexLower + 1;
            int upperRowOffset = (upperLatitudeIndexIterator - upperLatitudeIndexLower) * verticesPerRow;
            int lowerRowOffset = (upperLatitudeIndexIterator + 1 - upperLatitudeIndexLower) * verticesPerRow;
            for (int leftLongitudeIndexIterator = leftLongitudeIndexLower; leftLongitudeIndexIterator < leftLongitudeIndexUpper; leftLongitudeIndexIterator++) {
                int iUpRight = upperRowOffset + (leftLongitudeIndexIterator + 1) - leftLongitudeIndexLower + startingVertexIndex;
                int iUpLeft = upperRowOffset + leftLongitudeIndexIterator - leftLongitudeIndexLower + startingVertexIndex;
                int iDownRight = lowerRowOffset + (leftLongitudeIndexIterator + 1) - leftLongitudeIndexLower + startingVertexIndex;
                int iDownLeft = lowerRowOffset + leftLongitudeIndexIterator - leftLongitudeIndexLower + startingVertexIndex;

                double upRightBelowCameraElevation = elevations[upperLatitudeIndexIterator][leftLongitudeIndexIterator + 1] - cameraElevation;
                double upLeftBelowCameraElevation = elevations[upperLatitudeIndexIterator][leftLongitudeIndexIterator] - cameraElevation;
                double downRightBelowCameraElevation = elevations[upperLatitudeIndexIterator + 1][leftLongitudeIndexIterator + 1] - cameraElevation;
                // The cut joins the corner pair with the larger height sum, cameraElevation
                // cancelling on both sides: up-right to down-left in the first branch, up-left to
                // down-right otherwise, ties included.
                if (upRightBelowCameraElevation + (elevations[upperLatitudeIndexIterator + 1][leftLongitudeIndexIterator] - cameraElevation) > upLeftBelowCameraElevation + downRightBelowCameraElevation) {
                    // Both branches list every triangle's corners turning the same way around the
                    // grid, for example up-right, up-left, down-left, so all triangles share one
                    // winding.
                    indexData[currentIndexDataIndex] = (short) iUpRight;
                    indexData[currentIndexDataIndex + 1] = (short) iUpLeft;
                    indexData[currentIndexDataIndex + 2] = (short) iDownLeft;
                    indexData[currentIndexDataIndex + 3] = (short) iUpRight;
                    indexData[currentIndexDataIndex + 4] = (short) iDownLeft;
                    indexData[currentIndexDataIndex + 5] = (short) iDownRight;
                } else {
                    indexData[currentIndexDataIndex] = (short) iUpRight;
                    indexData[currentIndexDataIndex + 1] = (short) iUpLeft;
                    indexData[currentIndexDataIndex + 2] = (short) iDownRight;
                    indexData[currentIndexDataIndex + 3] = (short) iUpLeft;
                    indexData[currentIndexDataIndex + 4] = (short) iDownLeft;
                    indexData[currentIndexDataIndex + 5] = (short) iDownRight;
                }
                // Six indices per cell: a full 42 by 42 window writes 41·41·6 = 10086 of them.
                currentIndexDataIndex += 6;
            }
        }
        //Index of the last vertex of the grid, written after the triangles without advancing the index
        indexData[currentIndexDataIndex] = (short) ((upperLatitudeIndexUpper - upperLatitudeIndexLower) * (leftLongitudeIndexUpper - leftLongitudeIndexLower + 1) + leftLongitudeIndexUpper - leftLongitudeIndexLower + startingVertexIndex);
        // The returned position holds that last-vertex index and is where further triangle indices
        // would start.
        return currentIndexDataIndex;
    }
}
