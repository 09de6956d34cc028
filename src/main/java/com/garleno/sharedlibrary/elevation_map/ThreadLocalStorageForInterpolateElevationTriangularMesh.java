/*
 * Mutable scratch objects (one Point, one LineSegment and seven Vec3s) created once per instance,
 * so repeated calls can overwrite them instead of allocating new ones.
 */
package com.garleno.sharedlibrary.elevation_map;

import com.garleno.sharedlibrary.geometry2d.LineSegment;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.geometry3d.Vec3;

public class ThreadLocalStorageForInterpolateElevationTriangularMesh
{
    Point samplePoint = new Point();
    LineSegment connection = new LineSegment();
    Vec3 se = new Vec3();
    Vec3 nw = new Vec3();
    Vec3 sw = new Vec3();
    Vec3 ne = new Vec3();
    Vec3 a = new Vec3();
    Vec3 b = new Vec3();
    Vec3 normal = new Vec3();
}
