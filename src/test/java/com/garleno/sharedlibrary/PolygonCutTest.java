/*
 * Tests Polygon.cut and Polygon.pointsOfIntersection on axis-aligned shapes whose areas and
 * crossing points are easy to work out by hand. The expected values read Line(x, y, angle) as the
 * line through (x, y) at that angle, so angle 0 is horizontal and PI/2 is vertical. Pieces and
 * crossings come back in no order the tests rely on, so results are sorted or compared by min and
 * max first.
 */
package com.garleno.sharedlibrary;

import static org.junit.Assert.assertEquals;

import com.garleno.sharedlibrary.geometry2d.Line;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.geometry2d.Polygon;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The cutting rules rest on the signed distance across a line and the distance along it. */
public class PolygonCutTest {
    /**
     * Reads the varargs as x, y pairs, so polygon(0, 0, 10, 0) gives (0,0) then (10,0); an odd
     * count throws ArrayIndexOutOfBoundsException at xy[i + 1].
     */
    private static Polygon polygon(double... xy) {
        ArrayList<Point> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) points.add(new Point(xy[i], xy[i + 1]));
        return new Polygon(points);
    }

    @Test
    public void cuttingAConcaveShapeLeavesEachArmApart() {
        // A U cut through both arms: the two arm tops and the joined bottom
        ArrayList<Polygon> pieces = polygon(0, 0, 9, 0, 9, 9, 6, 9, 6, 3, 3, 3, 3, 9, 0, 9).cut(new Line(0, 6, 0));
        // The U is a 9 by 9 square (81) less a 3 by 6 notch (18), so 63 in all; the horizontal cut
        // at y=6 leaves two 3 by 3 arm tops of 9 each and 63 - 18 = 45 below.
        assertEquals(3, pieces.size());
        double[] areas = new double[3];
        for (int i = 0; i < 3; i++) areas[i] = pieces.get(i).area();
        // Sorting makes the checks independent of the order cut returns its pieces in.
        Arrays.sort(areas);
        assertEquals(9, areas[0], 1e-9);
        assertEquals(9, areas[1], 1e-9);
        assertEquals(45, areas[2], 1e-9);
    }

    @Test
    public void lineCrossesTheBoundaryWhereItChangesSides() {
        // The horizontal line through y=4 enters and leaves the 10 by 10 square once each, at x=0
        // and x=10.
        ArrayList<Point> crossings = polygon(0, 0, 10, 0, 10, 10, 0, 10).pointsOfIntersection(new Line(0, 4, 0));
        assertEquals(2, crossings.size());
        assertEquals(4, crossings.get(0).y, 1e-9);
        assertEquals(10, Math.max(crossings.get(0).x, crossings.get(1).x), 1e-9);
        assertEquals(0, Math.min(crossings.get(0).x, crossings.get(1).x), 1e-9);
    }

    @Test
    public void cuttingSplitsTheAreaOnEitherSideOfTheLine() {
        for (double angle : new double[]{0, Math.PI / 2}) {
            for (boolean reversed : new boolean[]{false, true}) {
                Polygon square = polygon(0, 0, 10, 0, 10, 10, 0, 10);
                // Reversing the vertex list flips the winding, so each cut runs on both
                // orientations of the same square.
                if (reversed) java.util.Collections.reverse(square.points);
                // At angle 0 the line is y=3, giving 10x3 = 30 and 10x7 = 70; at PI/2 it is x=3,
                // giving 3x10 = 30 and 7x10 = 70, so both angles expect the same areas.
                ArrayList<Polygon> pieces = square.cut(new Line(3, 3, angle));
                assertEquals(2, pieces.size());
                double[] areas = {pieces.get(0).area(), pieces.get(1).area()};
                Arrays.sort(areas);
                assertEquals(30, areas[0], 1e-9);
                assertEquals(70, areas[1], 1e-9);
            }
        }
        // A line that misses the shape leaves it whole
        assertEquals(1, polygon(0, 0, 10, 0, 10, 10, 0, 10).cut(new Line(0, 20, 0)).size());
    }
}
