/*
 * Projects world-space points, line segments and triangle meshes through a pinhole camera onto the
 * pixel rectangle prefboBounds, clipping them to a sub-rectangle of it. updateCameraParameters
 * must run first: it stores the camera position and orientation and derives the slopes frustrumX
 * and frustrumZ that every projection divides by. Each projection subtracts the camera position
 * and antirotates by the orientation, giving camera space with y as depth, x to the right and z
 * upward, then maps x / y and z / y to pixels. Results go into caller-owned arrays at a
 * caller-given index, and the next free index is returned.
 */
package com.garleno.sharedlibrary.hud;

import android.graphics.RectF;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.geometry3d.Quaternion;
import com.garleno.sharedlibrary.geometry3d.Vec3;

public class CameraProjection {
    /**
     * Camera orientation: antirotate maps world offsets into camera space and rotate maps them
     * back. It is updated through copy rather than reassigned, so the object created here is the
     * one every method reads.
     */
    public Quaternion cameraCenterOrientationFromNorth = new Quaternion();
    /**
     * frustrumX and frustrumZ are the frustum half-extents per unit of depth: a camera-space point
     * with x / y equal to frustrumX projects to the right edge of prefboBounds, and one with z / y
     * equal to frustrumZ projects to its top edge. cameraX, cameraY and cameraZ are the world
     * position subtracted before rotating.
     */
    public double
            frustrumZ,
                frustrumX,
            cameraX, cameraY, cameraZ,
            verticalFov,
            horizontalFov;

    /**
     * Scratch objects, like the other private work vectors below, are mutated by every call, so
     * one instance must not serve two threads at once.
     */
    private Quaternion workQuaternion = new Quaternion();
    private Vec3 updateWorkVector = new Vec3();
    /**
     * Stores the camera state and derives the two slopes; call it before any projection, since the
     * other methods divide by frustrumX and frustrumZ and a slope of zero would make their results
     * infinite.
     */
    public void updateCameraParameters(Quaternion cameraCenterOrientationFromNorth, double cameraX, double cameraY, double cameraZ, double verticalFov, double horizontalFov) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        this.cameraCenterOrientationFromNorth.copy(cameraCenterOrientationFromNorth);
        this.verticalFov = verticalFov;
        this.horizontalFov = horizontalFov;

        // The forward vector (0, 1, 0) is turned about the x axis by half the vertical field of
        // view, and the z to y ratio of the result becomes the vertical slope.
        updateWorkVector.assign(0, 1, 0);
        workQuaternion.initialize(1, 0, 0, verticalFov / 2);
        workQuaternion.rotate(updateWorkVector);
        frustrumZ = updateWorkVector.z / updateWorkVector.y;

        // Same for the horizontal slope, turning about the z axis by minus half the horizontal
        // field of view and taking x / y.
        updateWorkVector.assign(0, 1, 0);
        workQuaternion.initialize(0, 0, 1, -horizontalFov / 2);
        workQuaternion.rotate(updateWorkVector);
        frustrumX = updateWorkVector.x / updateWorkVector.y;
    }

    /**
     * Copies every field, fields of view included, so this instance projects exactly like source
     * without calling updateCameraParameters again.
     */
    public void copy(CameraProjection source) {
        cameraCenterOrientationFromNorth.copy(source.cameraCenterOrientationFromNorth);
        frustrumZ = source.frustrumZ;
        frustrumX = source.frustrumX;
        cameraX = source.cameraX;
        cameraY = source.cameraY;
        cameraZ = source.cameraZ;
        verticalFov = source.verticalFov;
        horizontalFov = source.horizontalFov;
    }


    /**
     * Compares orientation, both slopes and position; the fields of view count only through the
     * slopes derived from them. Doubles are compared with ==, so any difference in recomputation
     * makes the two unequal.
     */
    public boolean equals(CameraProjection original) {
        return cameraCenterOrientationFromNorth.equals(original.cameraCenterOrientationFromNorth) && /* If Quaternion is the same */
                frustrumZ == original.frustrumZ &&
                frustrumX == original.frustrumX &&
                cameraX == original.cameraX &&
                cameraY == original.cameraY &&
                cameraZ == original.cameraZ;
    }


    /**
     * Scratch endpoints for the calculate methods, overwritten in place by the clipper.
     */
    private Vec3 lsPoint1 = new Vec3();
    private Vec3 lsPoint2 = new Vec3();
    // Translates / antirotates both points into camera space and clips the segment against the four planes of the subframe.
    // Returns 0 if the segment lies wholly outside.
    private int transformLineSegmentToCameraWorldSpace(RectF prefboBounds, RectF subframe, Vec3 point1InOut, Vec3 point2InOut) {
        // Move model coordinates to camera centered coordinates
        point1InOut.assign(point1InOut.x - cameraX, point1InOut.y - cameraY, point1InOut.z - cameraZ);
        point2InOut.assign(point2InOut.x - cameraX, point2InOut.y - cameraY, point2InOut.z - cameraZ);

        // Rotate into the camera orientation
        cameraCenterOrientationFromNorth.antirotate(point1InOut);
        cameraCenterOrientationFromNorth.antirotate(point2InOut);

        // Copy into local variables with shortened names for use in the algorithm
        double x1 = point1InOut.x, y1 = point1InOut.y, z1 = point1InOut.z;
        double x2 = point2InOut.x, y2 = point2InOut.y, z2 = point2InOut.z;

        // Calculate whether the line segment passes the four planes defined by the corners of the subframe, transform points within bounds to be between bounds.
        // say subframe left is vector x = y * xLeft, plane has vector form: y * xLeft - x = 0
        // for line a to b, parametric axb = a + t(b - a)
        // substituting x and y in axb for other variables gives: (y1 + t(y2 - y1)) * xLeft - (x1 + t(x2 - x1)) = 0
        // simplifying and solving for t gives t = (y1 * xLeft - x1) / (x2 - x1 - (y2 - y1) * xLeft)
        // then apply t to get new axb

        final double fLeft, fTop, fRight, fBottom;
        // Converts subframe edges from pixels to slopes: the bounds' left edge maps to −frustrumX
        // and its right edge to +frustrumX. E.g. bounds 0..100 and subframe.left 25 give fLeft =
        // 2·fx·25/100 − fx = −0.5·fx.
        fLeft = 2 * frustrumX * ( subframe.left   - prefboBounds.left ) / ( prefboBounds.right  - prefboBounds.left ) - frustrumX;
         fRight = 2 * frustrumX * ( subframe.right  - prefboBounds.left ) / ( prefboBounds.right  - prefboBounds.left ) - frustrumX;
         // Pixel y grows downward while camera z grows upward, so fTop comes from subframe.bottom
         // and is the smaller z slope, and fBottom from subframe.top is the larger one. With the
         // subframe equal to the bounds they are −frustrumZ and +frustrumZ.
         fTop = -2 * frustrumZ * ( subframe.bottom - prefboBounds.top  ) / ( prefboBounds.bottom - prefboBounds.top  ) + frustrumZ;
        fBottom = -2 * frustrumZ * ( subframe.top    - prefboBounds.top  ) / ( prefboBounds.bottom - prefboBounds.top  ) + frustrumZ;

        // Bottom
        if(z1 > y1 * fBottom) {
            if(z2 > y2 * fBottom) return 0;
            // Same formula as derived above with z in place of x. One t is applied to all three
            // coordinates so the moved end stays on the segment.
            final double tBottom = (y1 * fBottom - z1) / (z2 - z1 - (y2 - y1) * fBottom);
            x1 = x1 + tBottom * (x2 - x1);
            y1 = y1 + tBottom * (y2 - y1);
            z1 = z1 + tBottom * (z2 - z1);
        } else if(z2 > y2 * fBottom) {
            // Here point 2 is outside. t is still measured from point 1, so x1 + t(x2 − x1) lands
            // on the plane and replaces point 2, while point 1 is left as it is.
            final double tBottom = (y1 * fBottom - z1) / (z2 - z1 - (y2 - y1) * fBottom);
            x2 = x1 + tBottom * (x2 - x1);
            y2 = y1 + tBottom * (y2 - y1);
            z2 = z1 + tBottom * (z2 - z1);
        }

        // Top
        if(z1 < y1 * fTop) {
            if(z2 < y2 * fTop) return 0;
            final double tTop = (y1 * fTop - z1) / (z2 - z1 - (y2 - y1) * fTop);
            x1 = x1 + tTop * (x2 - x1);
            y1 = y1 + tTop * (y2 - y1);
            z1 = z1 + tTop * (z2 - z1);
        } else if(z2 < y2 * fTop) {
            final double tTop = (y1 * fTop - z1) / (z2 - z1 - (y2 - y1) * fTop);
            x2 = x1 + tTop * (x2 - x1);
            y2 = y1 + tTop * (y2 - y1);
            z2 = z1 + tTop * (z2 - z1);
        }

        // Right
        if(x1 > y1 * fRight) {
            if(x2 > y2 * fRight) return 0;
            final double tRight = (y1 * fRight - x1) / (x2 - x1 - (y2 - y1) * fRight);
            x1 = x1 + tRight * (x2 - x1);
            y1 = y1 + tRight * (y2 - y1);
            z1 = z1 + tRight * (z2 - z1);
        } else if(x2 > y2 * fRight) {
            final double tRight = (y1 * fRight - x1) / (x2 - x1 - (y2 - y1) * fRight);
            x2 = x1 + tRight * (x2 - x1);
            y2 = y1 + tRight * (y2 - y1);
            z2 = z1 + tRight * (z2 - z1);
        }

        // Left
        if(x1 < y1 * fLeft) {
            if(x2 < y2 * fLeft) return 0;
            // Example: x1 = −3, y1 = 1, x2 = 0, y2 = 1 and fLeft = −1 give t = (−1 + 3) / (0 + 3 −
            // 0) = 2/3, so x1 becomes −3 + 2/3·3 = −1, which lies on x = y·fLeft.
            final double tLeft = (y1 * fLeft - x1) / (x2 - x1 - (y2 - y1) * fLeft);
            x1 = x1 + tLeft * (x2 - x1);
            y1 = y1 + tLeft * (y2 - y1);
            z1 = z1 + tLeft * (z2 - z1);
        } else if(x2 < y2 * fLeft) {
            final double tLeft = (y1 * fLeft - x1) / (x2 - x1 - (y2 - y1) * fLeft);
            x2 = x1 + tLeft * (x2 - x1);
            y2 = y1 + tLeft * (y2 - y1);
            z2 = z1 + tLeft * (z2 - z1);
        }

        // Move modified points back to buffer
        point1InOut.assign(x1, y1, z1);
        point2InOut.assign(x2, y2, z2);

        // Any nonzero result means some part of the segment is inside; callers only compare it
        // with 0.
        return 6;
    }

    /**
     * Scratch vector shared by transformVertexToUVZ, the two conversion loops and the points
     * created by triangle clipping.
     */
    private Vec3 convertToCameraWorldSpaceVector = new Vec3();
    /**
     * Projects one world vertex with no culling or clipping, writes pixel x, pixel y and depth at
     * uvzIndex, and returns uvzIndex + 3. The array needs three free slots there, and a vertex at
     * depth 0 divides by zero.
     */
    public int transformVertexToUVZ(RectF prefboBounds, float worldX, float worldY, float worldZ, float[] uvzOut, int uvzIndex) {
        convertToCameraWorldSpaceVector.assign(worldX - cameraX, worldY - cameraY, worldZ - cameraZ);
        cameraCenterOrientationFromNorth.antirotate(convertToCameraWorldSpaceVector);

        // Half the width and height of the bounds. E.g. with width 200 and left 0, x / y =
        // frustrumX maps to 1·100 + 100 + 0 = 200, the right edge.
        final float cX = (prefboBounds.right - prefboBounds.left) / 2, cY = (prefboBounds.bottom - prefboBounds.top) / 2;

        uvzOut[uvzIndex + 0] = (float)(convertToCameraWorldSpaceVector.x / frustrumX / convertToCameraWorldSpaceVector.y)         * cX + cX + prefboBounds.left;
        // Negated because pixel y grows downward while camera z grows upward.
        uvzOut[uvzIndex + 1] = (float)(-(convertToCameraWorldSpaceVector.z / frustrumZ) / convertToCameraWorldSpaceVector.y)      * cY + cY + prefboBounds.top;
        // The third value is the raw camera depth y, not a projected coordinate.
        uvzOut[uvzIndex + 2] = (float)convertToCameraWorldSpaceVector.y;

        return uvzIndex + 3;
    }

    /**
     * Projects a single point by clipping a zero-length segment. Both ends are equal, so the
     * clipper either rejects the point when it lies outside the subframe or leaves it unchanged; a
     * rejected point returns the index as it came.
     */
    public int calculatePoint(RectF prefboBounds, RectF subframe, double modelX, double modelY, double modelZ, float[] mflinesObjectEncoded, int mflineObjectEncodedIndex) {
        lsPoint1.assign(modelX, modelY, modelZ);
        lsPoint2.assign(modelX, modelY, modelZ);

        if(transformLineSegmentToCameraWorldSpace(prefboBounds, subframe, lsPoint1, lsPoint2) == 0) return mflineObjectEncodedIndex;

        // Perspective divide by depth. Dividing by the slopes next gives −1..1 across the bounds.
        double u1 = lsPoint1.x / lsPoint1.y;
        double v1 = lsPoint1.z / lsPoint1.y;

        // Calculate model positions as a percentage of the camera frustrum size
        u1 /= frustrumX;
        v1 /= frustrumZ;

        // Convert from screenspace percentages to screenspace units
        final double frameSystemCenterX = prefboBounds.width() / 2f;
        final double frameSystemCenterY = prefboBounds.height() / 2f;

        // Adding the center maps −1 to the left edge and +1 to the right edge. v is subtracted
        // because pixel y grows downward.
        u1 = prefboBounds.left + frameSystemCenterX + u1 * frameSystemCenterX;
        v1 = prefboBounds.top + frameSystemCenterY - v1 * frameSystemCenterY;

        // Writes only while index + 2 is inside the array, i.e. at least three slots remain.
        // Otherwise nothing is written and the index does not advance.
        if(mflineObjectEncodedIndex + 2 < mflinesObjectEncoded.length) {
            mflinesObjectEncoded[mflineObjectEncodedIndex + 0] = (float)u1;
            mflinesObjectEncoded[mflineObjectEncodedIndex + 1] = (float)v1;
            mflineObjectEncodedIndex += 2;
        }
        return mflineObjectEncodedIndex;
    }

    /**
     * Clips the segment to the subframe, projects both ends and appends u1, v1, u2, v2. A segment
     * lying wholly beyond any one subframe plane adds nothing.
     */
    public int calculateLineSegment(RectF prefboBounds, RectF subframe, double m1X, double m1Y, double m1Z, double m2X, double m2Y, double m2Z, float[] mflinesObjectEncoded, int mflineObjectEncodedIndex) {
        lsPoint1.assign(m1X, m1Y, m1Z);
        lsPoint2.assign(m2X, m2Y, m2Z);

        if(transformLineSegmentToCameraWorldSpace(prefboBounds, subframe, lsPoint1, lsPoint2) == 0) return mflineObjectEncodedIndex;

        double u1 = lsPoint1.x / lsPoint1.y;
        double v1 = lsPoint1.z / lsPoint1.y;
        double u2 = lsPoint2.x / lsPoint2.y;
        double v2 = lsPoint2.z / lsPoint2.y;

        // Calculate model positions as a percentage of the camera frustrum size
        u1 /= frustrumX; v1 /= frustrumZ;
        u2 /= frustrumX; v2 /= frustrumZ;

        // Convert from screenspace percentages to screenspace units
        final double frameSystemCenterX = prefboBounds.width() / 2f;
        final double frameSystemCenterY = prefboBounds.height() / 2f;

        u1 = prefboBounds.left + frameSystemCenterX + u1 * frameSystemCenterX;
        v1 = prefboBounds.top + frameSystemCenterY - v1 * frameSystemCenterY;
        u2 = prefboBounds.left + frameSystemCenterX + u2 * frameSystemCenterX;
        v2 = prefboBounds.top + frameSystemCenterY - v2 * frameSystemCenterY;

        // Needs four free slots from the index; otherwise the segment is discarded and the index
        // is returned unchanged.
        if(mflineObjectEncodedIndex + 3 < mflinesObjectEncoded.length) {
            mflinesObjectEncoded[mflineObjectEncodedIndex + 0] = (float)u1;
            mflinesObjectEncoded[mflineObjectEncodedIndex + 1] = (float)v1;
            mflinesObjectEncoded[mflineObjectEncodedIndex + 2] = (float)u2;
            mflinesObjectEncoded[mflineObjectEncodedIndex + 3] = (float)v2;
            mflineObjectEncodedIndex += 4;
        }
        return mflineObjectEncodedIndex;
    }

    /**
     * The body matches calculateLineSegment step for step and produces the same four values.
     */
    public int calculateLineSegmentWithPadding(RectF prefboBounds, RectF subframe, double m1X, double m1Y, double m1Z, double m2X, double m2Y, double m2Z, float[] mflinesObjectEncoded, int mflineObjectEncodedIndex) {
        lsPoint1.assign(m1X, m1Y, m1Z);
        lsPoint2.assign(m2X, m2Y, m2Z);

        if(transformLineSegmentToCameraWorldSpace(prefboBounds, subframe, lsPoint1, lsPoint2) == 0) return mflineObjectEncodedIndex;

        double u1 = lsPoint1.x / lsPoint1.y;
        double v1 = lsPoint1.z / lsPoint1.y;
        double u2 = lsPoint2.x / lsPoint2.y;
        double v2 = lsPoint2.z / lsPoint2.y;

        // Calculate model positions as a percentage of the camera frustrum size
        u1 /= frustrumX; v1 /= frustrumZ;
        u2 /= frustrumX; v2 /= frustrumZ;

        // Convert from screenspace percentages to screenspace units
        final double frameSystemCenterX = prefboBounds.width() / 2f;
        final double frameSystemCenterY = prefboBounds.height() / 2f;

        u1 = prefboBounds.left + frameSystemCenterX + u1 * frameSystemCenterX;
        v1 = prefboBounds.top + frameSystemCenterY - v1 * frameSystemCenterY;
        u2 = prefboBounds.left + frameSystemCenterX + u2 * frameSystemCenterX;
        v2 = prefboBounds.top + frameSystemCenterY - v2 * frameSystemCenterY;

        if(mflineObjectEncodedIndex + 3 < mflinesObjectEncoded.length) {
            mflinesObjectEncoded[mflineObjectEncodedIndex + 0] = (float)u1;
            mflinesObjectEncoded[mflineObjectEncodedIndex + 1] = (float)v1;
            mflinesObjectEncoded[mflineObjectEncodedIndex + 2] = (float)u2;
            mflinesObjectEncoded[mflineObjectEncodedIndex + 3] = (float)v2;
            mflineObjectEncodedIndex += 4;
        }
        return mflineObjectEncodedIndex;
    }

    // Converts each xyz triple of the array in place from world to camera space
    private void convertPointsToCameraScreenSpace(double[] points, int count) {
        for(int i = 2; i < count; i += 3) {
            convertToCameraWorldSpaceVector.assign(points[i - 2] - cameraX,
                                                   points[i - 1] - cameraY,
                                                   points[i]     - cameraZ);
            cameraCenterOrientationFromNorth.antirotate(convertToCameraWorldSpaceVector);
            points[i - 2] = convertToCameraWorldSpaceVector.x;
            points[i - 1] = convertToCameraWorldSpaceVector.y;
            points[i]     = convertToCameraWorldSpaceVector.z;
        }
    }

    // Converts each xyz triple of the array in place from camera back to world space
    private void unconvertPointsToCameraScreenSpace(double[] points, int count) {
        for(int i = 2; i < count; i += 3) {
            convertToCameraWorldSpaceVector.assign(points[i - 2],
                                                   points[i - 1],
                                                   points[i]);
            cameraCenterOrientationFromNorth.rotate(convertToCameraWorldSpaceVector);
            points[i - 2] = convertToCameraWorldSpaceVector.x + cameraX;
            points[i - 1] = convertToCameraWorldSpaceVector.y + cameraY;
            points[i]     = convertToCameraWorldSpaceVector.z + cameraZ;
        }
    }

    // Culls and clips the triangles against the subframe, compacts the points in place, adds the points created by clipping
    // and writes the normalized screen uv of every point to out. Returns the index count of the resulting triangles.
    public int convertTrianglesToOpenGlUV(
            RectF prefboBounds,
            RectF subframe,
            int width, int height,
            double[] latLngAltitudeBuffer,
            int latLngAltitudeCount,
            double[] georefBuffer,
            LatLngToMeters converter,
            short[] trianglesPointBuffer,
            int trianglesPointCount,
            float[] out
    ) {
        // Convert points by direction from camera
        convertPointsToCameraScreenSpace(latLngAltitudeBuffer, latLngAltitudeCount);

        // Same pixel-to-slope mapping as in the segment clipper. Here the planes are compared with
        // projected u = x / y and v = z / y.
        final double fLeft, fTop, fRight, fBottom;
        fLeft = 2 * frustrumX * ( subframe.left   - prefboBounds.left ) / ( prefboBounds.right  - prefboBounds.left ) - frustrumX;
         fRight = 2 * frustrumX * ( subframe.right  - prefboBounds.left ) / ( prefboBounds.right  - prefboBounds.left ) - frustrumX;
         fTop = -2 * frustrumZ * ( subframe.bottom - prefboBounds.top  ) / ( prefboBounds.bottom - prefboBounds.top  ) + frustrumZ;
        fBottom = -2 * frustrumZ * ( subframe.top    - prefboBounds.top  ) / ( prefboBounds.bottom - prefboBounds.top  ) + frustrumZ;

        double
            u1, u2, u3,
            v1, v2, v3,
            y1, y2, y3;

        int i, j, ii;
        int i1, i2, i3;

        // Keep only triangles in front of the camera, facing it and not wholly outside the subframe
        ii = 0;
        // Each pass reads one index triple, and starting i at 2 stops the loop before an
        // incomplete triple. A kept triple is copied down to ii, which never passes i − 2, so no
        // unread triple is overwritten.
        for(i = 2; i < trianglesPointCount; i += 3) {
            // Indices are shorts that number xyz triples, so they are scaled by 3 into the
            // coordinate array.
            i1 = 3 * trianglesPointBuffer[i - 2];
            i2 = 3 * trianglesPointBuffer[i - 1];
            i3 = 3 * trianglesPointBuffer[i - 0];

            y1 = latLngAltitudeBuffer[i1 + 1];
            y2 = latLngAltitudeBuffer[i2 + 1];
            y3 = latLngAltitudeBuffer[i3 + 1];

            // All three vertices must have depth above 1, which also keeps the divisions below
            // away from zero. A triangle reaching nearer than that is dropped whole, not clipped.
            if(y1 > 1 && y2 > 1 && y3 > 1) {
                u1 = latLngAltitudeBuffer[i1] / y1; v1 = latLngAltitudeBuffer[i1 + 2] / y1;
                u2 = latLngAltitudeBuffer[i2] / y2; v2 = latLngAltitudeBuffer[i2 + 2] / y2;
                u3 = latLngAltitudeBuffer[i3] / y3; v3 = latLngAltitudeBuffer[i3 + 2] / y3;

                final double du2 = u2 - u1, dy2 = y2 - y1, dv2 = v2 - v1;
                final double du3 = u3 - u1, dy3 = y3 - y1, dv3 = v3 - v1;

                // Backface test
                if(-u1 * (dy2 * dv3 - dv2 * dy3) - y1 * (dv2 * du3 - dv3 * du2) - (du2 * dy3 - dy2 * du3) * v1 > 0) {
                    double minU = u2 < u1 ? u2 : u1;
                    double maxU = u2 > u1 ? u2 : u1;
                    double minV = v2 < v1 ? v2 : v1;
                    double maxV = v2 > v1 ? v2 : v1;
                    if(u3 < minU) minU = u3;
                    if(u3 > maxU) maxU = u3;
                    if(v3 < minV) minV = v3;
                    if(v3 > maxV) maxV = v3;

                    // Bounding-box reject: a triangle is dropped only if its projected box lies
                    // wholly beyond one edge, and since fTop is the smaller v bound, the test is
                    // maxV < fTop. A triangle that passes can still miss the subframe and is left
                    // for the clipper.
                    if(!(maxU < fLeft) && !(fRight < minU) && !(maxV < fTop) && !(fBottom < minV)) {
                        trianglesPointBuffer[ii] = trianglesPointBuffer[i - 2];
                        trianglesPointBuffer[ii + 1] = trianglesPointBuffer[i - 1];
                        trianglesPointBuffer[ii + 2] = trianglesPointBuffer[i - 0];
                        ii += 3;
                    }
                }
            }
        }

        // Compact the points still used by a triangle and remap the triangle indices
        int pointCount = 0;
        // Every kept index equal to each point is rewritten to the next compact number. The new
        // number never exceeds the old one, so a rewritten entry is never matched by a later
        // point. The scan costs points times kept indices.
        for (i = 2; i < latLngAltitudeCount; i += 3) {
            boolean present = false;
            for(j = 0; j < ii; j++) {
                if(trianglesPointBuffer[j] == i / 3) {
                    trianglesPointBuffer[j] = (short) pointCount;
                    present = true;
                }
            }
            if(present) {
                // Moving data down is safe because slot pointCount never lies above the source
                // point i / 3. georefBuffer holds two values per point and moves with it.
                latLngAltitudeBuffer[pointCount * 3 + 0] = latLngAltitudeBuffer[i - 2];
                latLngAltitudeBuffer[pointCount * 3 + 1] = latLngAltitudeBuffer[i - 1];
                latLngAltitudeBuffer[pointCount * 3 + 2] = latLngAltitudeBuffer[i - 0];

                georefBuffer[pointCount * 2] = georefBuffer[(i / 3) * 2];
                georefBuffer[pointCount * 2 + 1] = georefBuffer[(i / 3) * 2 + 1];

                pointCount++;
            }
        }

        // Clip every triangle against the subframe; extra triangles of the clipped polygons are appended after the original ones
        int triangleCount = ii / 3;
        int extraTriangleCount = 0;
        // Ten slots: a convex polygon gains at most two points per plane and then loses at least
        // one, so it peaks at eight while the fourth plane is applied.
        double[] polygonU = new double[10];
        double[] polygonV = new double[10];
        short[] polygonIndex = new short[10];

        for(i = 2; i < triangleCount * 3; i += 3) {
            // Taken before this triangle changes anything; it is used only when the triangle is
            // removed while there are no extras yet.
            final int triangleEnd = triangleCount * 3;

            i1 = 3 * trianglesPointBuffer[i - 2];
            i2 = 3 * trianglesPointBuffer[i - 1];
            i3 = 3 * trianglesPointBuffer[i - 0];

            y1 = latLngAltitudeBuffer[i1 + 1];
            y2 = latLngAltitudeBuffer[i2 + 1];
            y3 = latLngAltitudeBuffer[i3 + 1];

            u1 = latLngAltitudeBuffer[i1] / y1;
            v1 = latLngAltitudeBuffer[i1 + 2] / y1;

            u2 = latLngAltitudeBuffer[i2] / y2;
            v2 = latLngAltitudeBuffer[i2 + 2] / y2;

            u3 = latLngAltitudeBuffer[i3] / y3;
            v3 = latLngAltitudeBuffer[i3 + 2] / y3;

            // The polygon starts as the triangle, with each entry holding its projected u, its
            // projected v and its point number.
            polygonU[0] = u1;
            polygonV[0] = v1;
            polygonIndex[0] = trianglesPointBuffer[i - 2];

            polygonU[1] = u2;
            polygonV[1] = v2;
            polygonIndex[1] = trianglesPointBuffer[i - 1];

            polygonU[2] = u3;
            polygonV[2] = v3;
            polygonIndex[2] = trianglesPointBuffer[i - 0];

            int n = 3;

            // Clip the polygon against each plane of the subframe in turn
            for(int plane = 0; plane < 4; plane++) {
                // Insert a point wherever an edge crosses the plane
                for(int k = 0; k < n; k++) {
                    // previous wraps to the last point so that the closing edge is tested at k =
                    // 0.
                    int previous = k - 1;
                    if(previous < 0) previous = n - 1;

                    final double previousU = polygonU[previous], previousV = polygonV[previous];
                    final double currentU = polygonU[k], currentV = polygonV[k];
                    final double clipU, clipV;

                    if(plane == 0) {
                        // Only strict crossings count, and the drop step below treats points lying
                        // on the plane as inside.
                        if(!((previousU < fLeft && fLeft < currentU) || (currentU < fLeft && fLeft < previousU))) continue;
                        clipU = fLeft;
                        // Linear interpolation along the edge in projected space. E.g. previous
                        // (−2, 0), current (2, 4) and fLeft = −1 give clipV = 4·1/4 + 0 = 1.
                        clipV = (currentV - previousV) * (fLeft - previousU) / (currentU - previousU) + previousV;
                    } else if(plane == 1) {
                        if(!((previousU < fRight && fRight < currentU) || (currentU < fRight && fRight < previousU))) continue;
                        clipU = fRight;
                        clipV = (currentV - previousV) * (fRight - previousU) / (currentU - previousU) + previousV;
                    } else if(plane == 2) {
                        if(!((previousV < fTop && fTop < currentV) || (currentV < fTop && fTop < previousV))) continue;
                        clipU = (currentU - previousU) * (fTop - previousV) / (currentV - previousV) + previousU;
                        clipV = fTop;
                    } else {
                        if(!((previousV < fBottom && fBottom < currentV) || (currentV < fBottom && fBottom < previousV))) continue;
                        clipU = (currentU - previousU) * (fBottom - previousV) / (currentV - previousV) + previousU;
                        clipV = fBottom;
                    }

                    // Shifting up opens slot k, so the clip point sits between previous and
                    // current. k then steps past the shifted current point, so the next pass tests
                    // the edge that starts at current.
                    for(int s = n - 1; s >= k; s--) {
                        polygonU[s + 1] = polygonU[s];
                        polygonV[s + 1] = polygonV[s];
                        polygonIndex[s + 1] = polygonIndex[s];
                    }
                    polygonU[k] = clipU;
                    polygonV[k] = clipV;
                    // −1 marks a point made by clipping; it gets a real point number only after
                    // the triangle's plane is known.
                    polygonIndex[k] = -1;

                    n++;
                    k++;
                }

                // Drop the points outside the plane
                for(int k = n - 1; k >= 0; k--) {
                    final boolean outside;
                    if(plane == 0) outside = polygonU[k] < fLeft;
                    else if(plane == 1) outside = polygonU[k] > fRight;
                    else if(plane == 2) outside = polygonV[k] < fTop;
                    else outside = polygonV[k] > fBottom;
                    if(!outside) continue;

                    for(int s = k + 1; s < n; s++) {
                        polygonU[s - 1] = polygonU[s];
                        polygonV[s - 1] = polygonV[s];
                        polygonIndex[s - 1] = polygonIndex[s];
                    }
                    n--;
                }
            }

            // Plane of the triangle in camera space
            final double x1 = latLngAltitudeBuffer[i1], z1 = latLngAltitudeBuffer[i1 + 2];
            final double x2 = latLngAltitudeBuffer[i2], z2 = latLngAltitudeBuffer[i2 + 2];
            final double x3 = latLngAltitudeBuffer[i3], z3 = latLngAltitudeBuffer[i3 + 2];

            final double e1x = x2 - x1, e1y = y2 - y1, e1z = z2 - z1;
            final double e2x = x3 - x1, e2y = y3 - y1, e2z = z3 - z1;

            // Normal of the triangle plane, the cross product of the two edges.
            final double nx = e1y * e2z - e1z * e2y;
            final double ny = e1z * e2x - e2z * e1x;
            final double nz = e1x * e2y - e1y * e2x;

            // Create the points added by clipping: intersect the view ray through (u, 1, v) with the triangle plane
            for(int k = 0; k < n; k++) {
                if(polygonIndex[k] < 0) {
                    final double clipU = polygonU[k];
                    final double clipV = polygonV[k];
                    // The ray point (u·f, f, v·f) lies on the plane when n·p = n·p1, which gives f
                    // below. E.g. for a plane of constant depth 5 only ny is nonzero, and f = 5·ny
                    // / ny = 5.
                    final double fy = (nx * x1 + ny * y1 + nz * z1) / (nx * clipU + ny + nz * clipV);
                    final double fx = clipU * fy;
                    final double fz = clipV * fy;

                    // New points are appended after the compacted ones and stored in camera space
                    // like the others until the final unconversion.
                    polygonIndex[k] = (short) pointCount;
                    latLngAltitudeBuffer[pointCount * 3 + 0] = fx;
                    latLngAltitudeBuffer[pointCount * 3 + 1] = fy;
                    latLngAltitudeBuffer[pointCount * 3 + 2] = fz;

                    // Back to world coordinates for the georeference
                    convertToCameraWorldSpaceVector.assign(fx, fy, fz);
                    cameraCenterOrientationFromNorth.rotate(convertToCameraWorldSpaceVector);
                    convertToCameraWorldSpaceVector.x = convertToCameraWorldSpaceVector.x + cameraX;
                    convertToCameraWorldSpaceVector.y = convertToCameraWorldSpaceVector.y + cameraY;
                    convertToCameraWorldSpaceVector.z = convertToCameraWorldSpaceVector.z + cameraZ;

                    georefBuffer[pointCount * 2] = converter.latitude (convertToCameraWorldSpaceVector.y);
                    georefBuffer[pointCount * 2 + 1] = converter.longitude(convertToCameraWorldSpaceVector.x);

                    pointCount++;
                }
            }

            // A polygon of n points is fanned around point 0: (n−2, n−1, 0) replaces the triangle
            // itself, and each smaller n appends one more. E.g. n = 5 gives (3, 4, 0), then (2, 3,
            // 0) and (1, 2, 0).
            if(n >= 3) {
                trianglesPointBuffer[i - 2] = polygonIndex[n - 2];
                trianglesPointBuffer[i - 1] = polygonIndex[n - 1];
                trianglesPointBuffer[i - 0] = polygonIndex[0];

                // Fan the rest of the clipped polygon into extra triangles
                while(--n >= 3) {
                    // Extras go right after the original range, which is why that range cannot
                    // shrink while extras exist.
                    final int extraIndex = (triangleCount + extraTriangleCount) * 3;
                    trianglesPointBuffer[extraIndex] = polygonIndex[n - 2];
                    trianglesPointBuffer[extraIndex + 1] = polygonIndex[n - 1];
                    trianglesPointBuffer[extraIndex + 2] = polygonIndex[0];
                    extraTriangleCount++;
                }
            } else if(extraTriangleCount == 0) {
                // Nothing left: replace with the last triangle and process that one next
                trianglesPointBuffer[i - 2] = trianglesPointBuffer[triangleEnd - 3];
                trianglesPointBuffer[i - 1] = trianglesPointBuffer[triangleEnd - 2];
                trianglesPointBuffer[i - 0] = trianglesPointBuffer[triangleEnd - 1];
                // Shrinking the range and stepping i back makes the loop clip the moved triangle
                // in this slot. If this was the last triangle, it copies itself and the loop ends.
                triangleCount--;
                i -= 3;
            } else {
                // Nothing left: replace with the last extra triangle, which is already clipped
                final int extraEnd = (triangleCount + extraTriangleCount) * 3;
                trianglesPointBuffer[i - 2] = trianglesPointBuffer[extraEnd - 3];
                trianglesPointBuffer[i - 1] = trianglesPointBuffer[extraEnd - 2];
                trianglesPointBuffer[i - 0] = trianglesPointBuffer[extraEnd - 1];
                extraTriangleCount--;
            }
        }

        // Output holds two floats per point, written at u − 1 and u, so out needs 2·pointCount
        // values, covering compacted and added points alike.
        int u = 1;
        final int index = (triangleCount + extraTriangleCount) * 3;

        final double halfWidth = prefboBounds.width() / 2f;
        final double halfHeight = prefboBounds.height() / 2f;
        for(i = 0; i < pointCount; i++) {
            // Same projection as the other methods, then divided by width and height. E.g. a point
            // at the center of bounds 0..100 with width 100 gives 50 / 100 = 0.5.
            double x = latLngAltitudeBuffer[3 * i] / latLngAltitudeBuffer[3 * i + 1] / frustrumX;
            double y = latLngAltitudeBuffer[3 * i + 2] / latLngAltitudeBuffer[3 * i + 1] / frustrumZ;

            x = prefboBounds.centerX() + x * halfWidth;
            y = prefboBounds.centerY() - y * halfHeight;

            out[u - 1] = (float)(x / width);
            out[u] = (float)(y / height);

            u += 2;
        }

        // Returns every stored point, including those made by clipping, to world coordinates, so
        // the caller's buffer ends in world space.
        unconvertPointsToCameraScreenSpace(latLngAltitudeBuffer, pointCount * 3);

        // The point count is stored right after the last index, in the spare slot
        // trianglesPointBuffer must provide.
        trianglesPointBuffer[index] = (short) pointCount;

        // Returns the number of indices, three per triangle, with originals and extras together.
        return index;
    }

}
