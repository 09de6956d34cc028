/*
 * Holds a polygon of map corners and fills it with evenly spaced parallel survey lines
 * (transects). Corners change either through undoable actions (add corner, clear) or through drags
 * handled by pointerDown, somePointersMoved and pointerUp, which move a corner's LatLng in place
 * and then call generateTransects. generateTransects works in unit Mercator coordinates. It sweeps
 * lines across the polygon at the preferred spacing and heading, stores each line's extreme
 * crossings as lat/lng endpoints in transectPath, and finally refreshes the meter-based copy of
 * the region and its area. draw reads polygon and transectPath on each call and renders the
 * outline, a heading arrow and the transects from one reused line buffer.
 */
package com.garleno.sharedlibrary.transects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry2d.LineSegmentFunctions;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngAverager;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapMarkerGroup;
import com.garleno.sharedlibrary.undo.UndoableActionStack;

import java.util.ArrayList;

public class TransectRegion extends MapAnnotation {
    /**
     * Corners in drawing order; the outline closes from the last corner back to the first. The
     * corner marker group below is built from this list.
     */
    public ArrayList<LatLng> polygon = new ArrayList<>();
    /**
     * Transect endpoints stored as lat, lng, lat, lng per line (west end, then east end), so 200
     * slots hold at most 50 lines; numTransectPathValues counts the used slots and is always a
     * multiple of 4.
     */
    public double[] transectPath = new double[200];
    public int numTransectPathValues = 0;
    public int regionNumVertices = 0;
    /**
     * Local x, y pairs in meters filled by updateRegionXY; only the first regionNumVertices pairs
     * are valid, and the array is replaced when too small.
     */
    public double[] region = new double[20];
    public LatLngToMeters regionLltm = new LatLngToMeters(0.0, 0.0);
    public double area;
    private LatLngAverager latLngAverager = new LatLngAverager();
    private Bitmap markerIcon = StaticApp.getInstance().geofenceCornerImage;
    private MapMarkerGroup areaCorners = new MapMarkerGroup(
            polygon).anchorCenter().notClickable().allowOverlap().icon(markerIcon).iconScale(StaticApp.getInstance().pixelsPerDp);
    private boolean interactionEnabled = false;
    UndoableActionStack undoableActionStack;
    /**
     * Scratch x, y pairs written by intersectLineAndRegion, reused for every transect line.
     */
    private double[] intersections = new double[100];
    /**
     * Unit Mercator x, y pairs of the polygon; the initial 14 slots fit 7 corners before
     * generateTransects has to grow it.
     */
    private double[] generateTransectsRegion = new double[14];


    public TransectRegion(UndoableActionStack undoableActionStack) {
        this.undoableActionStack = undoableActionStack;
    }

    // Converts the polygon corners to local x-y coordinates in meters and computes the region's area
    private void updateRegionXY() {
        latLngAverager.reset();
        regionNumVertices = polygon.size();
        // Growth example: 11 corners need 22 slots, so the 20-slot array is replaced by (11+3)*2 =
        // 28, leaving room for a few more corners before the next reallocation.
        if (region.length<regionNumVertices * 2) {
            region = new double[(regionNumVertices + 3) * 2];
        }
        // Center at average lat lng
        latLngAverager.addLongitudes(polygon);
        // Get appropriate meters per degree constant for this location
        regionLltm.updateCenter(latLngAverager.averageLatitude, latLngAverager.averageLongitude);
        area = 0.0;
        // Figure out x-y position relative to the origin
        for (int i=0; i<regionNumVertices; i++ ) {
            LatLng p = polygon.get(i);
            region[i*2] = regionLltm.x(p);
            region[i*2 + 1] = regionLltm.y(p);
            //  Compute area using shoelace formula
            if (i>=1) {
                // Shoelace term for edge (i-1, i). Example square (0,0),(10,0),(10,10),(0,10): the
                // terms are 0, 100 and 100, the closing term adds 0, and 200/2 gives 100 square
                // meters.
                area += (region[(i-1)*2]*region[1 + i*2] - region[i*2]*region[(i-1)*2 + 1]);
            }
        }
        // Closing edge from the last vertex back to the first. With one vertex nothing is added;
        // with two it cancels the i=1 term, so the area is 0.
        if ( regionNumVertices >= 2) {
            area += (region[regionNumVertices * 2 - 2] * region[1] - region[0] * region[regionNumVertices * 2 - 1]);
        }
        area /= 2.0;
        // The sign depends on winding direction, so clockwise and counterclockwise corner orders
        // give the same area.
        if (area < 0) {
            area = -area;
        }
    }

    public boolean getInteractionEnabled() { return interactionEnabled; }
    public void setInteractionEnabled(boolean interactionEnabled) {
        this.interactionEnabled = interactionEnabled;
    }
    public void undo() {
        undoableActionStack.undo();
    }
    public void redo() {
        undoableActionStack.redo();
    }
    public boolean undoAvailable() {
        return undoableActionStack.undoAvailable();
    }
    public String formatUndoText() {
        return undoableActionStack.formatUndoText();
    }
    public boolean redoAvailable() {
        return undoableActionStack.redoAvailable();
    }
    public String formatRedoText() {
        return undoableActionStack.formatRedoText();
    }
    public void clear() {
        if (polygon.size()>0) {
            // Records an action only when there are corners, so clearing an empty region leaves
            // the undo stack unchanged.
            undoableActionStack.doNewAction(new ClearAction(this));
        }
    }
    public void addCorner(double longitude, double latitude) {
        undoableActionStack.doNewAction(new AddCornerAction(this, longitude, latitude));
    }
    /**
     * Must be rerun after any change to polygon. With fewer than two corners the transects are
     * emptied. It always ends with updateRegionXY, so area tracks the same corners.
     */
    public void generateTransects() {
        if (polygon.size()>=2) {
            if (generateTransectsRegion.length<2*polygon.size()) {
                // Example: 8 corners need 16 slots, more than the initial 14, so the array becomes
                // 2*(8+2) = 20.
                generateTransectsRegion = new double[2*(polygon.size()+2)];
            }
            int n = polygon.size();
            for (int i=0; i<n; i++) {
                LatLng p = polygon.get(i);
                generateTransectsRegion[2*i] = MapCanvasProjection.unitMercatorX(p.longitude);
                generateTransectsRegion[2*i+1] = MapCanvasProjection.unitMercatorY(p.latitude);
            }
            // Get new conversion factor using first polygon coordinate
            double mercatorLngLength = LatLngToMeters.lngLength(polygon.get(0).latitude);
            double metersBetweenTransects = StaticApp.getInstance().preferences.getDistanceBetweenTransects();
            double metersOvershootTransect = StaticApp.getInstance().preferences.getTransectOvershootDistance();
            double mercatorBetweenTransects = MapCanvasProjection.unitMercatorX(metersBetweenTransects / mercatorLngLength);
            double mercatorOvershootTransect = MapCanvasProjection.unitMercatorX(
                    metersOvershootTransect / mercatorLngLength);
            // Pick the region vertex with the lowest score against the heading line through the first vertex;
            // the first transect line is placed half a transect spacing from it.
            double x = generateTransectsRegion[0];
            double y = generateTransectsRegion[1];
            // Turns a compass heading (clockwise from north) into an angle counterclockwise from
            // the x axis. A preference of 90 gives 0 degrees and direction (1, 0); a preference of
            // 0 gives 90 degrees and direction (0, 1).
            double heading_deg = 90 - StaticApp.getInstance().preferences.getTransectZigZagHeading(); // 0 degrees = north (up)
            double heading_rad = heading_deg*Math.PI/180.0;
            double Ax = x + Math.cos(heading_rad);
            double Ay = y + Math.sin(heading_rad);
            // Starting at 0 with index 0 means vertex 0 stays the start unless another vertex
            // scores below zero.
            double minScore = 0.0;
            int minXIndex = 0;
            for (int i=1; i<polygon.size(); i++) {
                double score = LineSegmentFunctions.dotProduct(x, y, Ax, Ay,
                        generateTransectsRegion[2*i], generateTransectsRegion[2*i+1]);
                if (score < minScore) {
                    minScore = score;
                    minXIndex = i;
                }
            }
            // The first line sits half a spacing ahead of the start vertex along the heading, so
            // each line runs through the middle of a strip one spacing wide.
            double lineX = generateTransectsRegion[2*minXIndex] + mercatorBetweenTransects * Math.cos(heading_rad) / 2.0;
            double lineY = generateTransectsRegion[2*minXIndex+1] + mercatorBetweenTransects * Math.sin(heading_rad) / 2.0;
            double lineDx = Math.sin(heading_rad); // direction of the transect lines, perpendicular to the heading
            double lineDy = -Math.cos(heading_rad);
            // Reset before sweeping, so a sweep that finds nothing leaves no stale lines.
            numTransectPathValues = 0;
            // Intersect the first transect line with the region
            int numIntersections = LineSegmentFunctions.intersectLineAndRegion(
                    lineX, lineY, // point on line
                    lineDx, lineDy, // direction of line
                    generateTransectsRegion, // region boundary
                    n, // number of vertices in the region
                    intersections, 0);
            // Stops when a line no longer meets the region, or when fewer than 4 free slots remain
            // in transectPath.
            while ((numIntersections>0) && (numTransectPathValues + 4 <= transectPath.length)) {
                // First find the furthest apart intersections
                double direction1 = Ax - x;
                double direction2 = Ay - y;
                // This cross product with the heading equals the position along the line direction
                // (sin h, -cos h). Its minimum picks the west end and its maximum the east end;
                // the names only label the two ends.
                double minP = (intersections[0] - x) * direction2 - (intersections[1] - y) * direction1;
                double maxP = minP;
                double westX = intersections[0];
                double westY = intersections[1];
                double eastX = intersections[0];
                double eastY = intersections[1];
                // Reads x at j-1 and y at j, starting from the second pair, because the first pair
                // already seeded both extremes.
                for (int j=3; j<numIntersections; j+=2) {
                    double xj = intersections[j-1];
                    double yj = intersections[j];
                    double projection;
                    if ((projection=(xj - x) * direction2 - (yj - y) * direction1) < minP) {
                        minP = projection;
                        westX = xj;
                        westY = yj;
                    }
                    if (projection > maxP) {
                        maxP = projection;
                        eastX = xj;
                        eastY = yj;
                    }
                }
                // The two furthest apart points will be added to transectPath
                double overshootX = lineDx * mercatorOvershootTransect;
                double overshootY = lineDy * mercatorOvershootTransect;
                transectPath[numTransectPathValues] = MapCanvasProjection.latitudeFromUnitMercatorY(westY - overshootY);
                transectPath[numTransectPathValues + 1] = MapCanvasProjection.longitudeFromUnitMercatorX(westX - overshootX);
                transectPath[numTransectPathValues + 2] = MapCanvasProjection.latitudeFromUnitMercatorY(eastY + overshootY);
                transectPath[numTransectPathValues + 3] = MapCanvasProjection.longitudeFromUnitMercatorX(eastX + overshootX);
                numTransectPathValues += 4;
                // Move on to the next transect line
                lineX += (mercatorBetweenTransects * Math.cos(heading_rad));
                lineY += (mercatorBetweenTransects * Math.sin(heading_rad));
                // Intersect the next line in the transect zig zag with the region
                numIntersections = LineSegmentFunctions.intersectLineAndRegion(
                        lineX, lineY, // point on line
                        lineDx, lineDy, // direction of line
                        generateTransectsRegion, // region boundary
                        n, // number of vertices in the region
                        intersections, 0);
            }
        } else {
            numTransectPathValues = 0;
        }
        updateRegionXY();
    }

    /**
     * Fixed 800-float line buffer: 4 floats per polygon corner, 28 for the heading arrow and 4 per
     * transect.
     */
    private float[] xy = new float[200 * 4];
    private static Paint pathPaint = new Paint();
    private static Paint linePaint;
    private static Paint outlinePaint;
    static {
        pathPaint.setColor(Color.argb(50, 255, 255, 255));
        pathPaint.setStyle(Paint.Style.FILL);
        linePaint = new Paint();
        linePaint.setColor(Color.argb(255, 255, 255, 255));
        linePaint.setStyle(Paint.Style.STROKE);
        // Stroke widths scale with pixelsPerDp, so lines keep the same physical thickness across
        // screen densities.
        linePaint.setStrokeWidth(1.5f*StaticApp.getInstance().pixelsPerDp);
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.argb(255, 0, 0, 0));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3.5f*StaticApp.getInstance().pixelsPerDp);
    }
    private Path path = new Path();
    @Override
    public void draw(Canvas canvas, MapCanvasProjection canvasMapProjection) {
        if (polygon.size()>0) {
            // The first corner anchors the drawing; its longitude is passed as the reference
            // longitude for every projection in this call.
            LatLng center = polygon.get(0);
            canvasMapProjection.latLngToXY(center.latitude, center.longitude, center.longitude, xy, 0);
            // Create the sequence of points for the line
            int index = 2;
            for (int i = 1; i < polygon.size(); i++) {
                LatLng p = polygon.get(i);
                canvasMapProjection.latLngToXY(p.latitude, p.longitude, center.longitude, xy, index);
                xy[index + 2] = xy[index];
                xy[index + 3] = xy[index + 1];
                index += 4;
            }
            // Closes the outline back to corner 0; index now equals 4 times the corner count, so 3
            // corners give 12, which is what the test below checks for.
            xy[index] = xy[0];
            xy[index + 1] = xy[1];
            index += 2;
            float cx, cy;
            if (index>=12) {
                // Bounds center
                double minXMercator = MapCanvasProjection.unitMercatorX(polygon.get(0).longitude);
                double minYMercator = MapCanvasProjection.unitMercatorY(polygon.get(0).latitude);
                double maxXMercator = minXMercator;
                double maxYMercator = minYMercator;
                for (int i = 1; i < polygon.size(); i++) {
                    double xMercator = MapCanvasProjection.unitMercatorX(polygon.get(i).longitude);
                    double yMercator = MapCanvasProjection.unitMercatorY(polygon.get(i).latitude);
                    // The else-if is safe because min and max start equal, so a value cannot be
                    // both below min and above max.
                    if (xMercator<minXMercator) {
                        minXMercator = xMercator;
                    } else if (xMercator>maxXMercator) {
                        maxXMercator = xMercator;
                    }
                    if (yMercator<minYMercator) {
                        minYMercator = yMercator;
                    } else if (yMercator>maxYMercator) {
                        maxYMercator = yMercator;
                    }
                }
                canvasMapProjection.latLngToXY(
                        MapCanvasProjection.latitudeFromUnitMercatorY((minYMercator+maxYMercator)/2.0),
                        MapCanvasProjection.longitudeFromUnitMercatorX((minXMercator+maxXMercator)/2.0),
                        center.longitude, xy, index);
                cx = xy[index];
                cy = xy[index+1];
            } else if (index>=4) {
                // Midpoint of first two corners
                cx = (xy[0]+xy[2])/2.0f;
                cy = (xy[1]+xy[3])/2.0f;
            } else {
                // Corner itself (one point)
                cx = xy[0];
                cy = xy[1];
            }
            // The loop visits offsets 2, 6, 10 and so on, which hold corners 1 to n-1 and the
            // closing copy of corner 0. r2 thus ends as the squared distance from the center to
            // the nearest corner.
            float r2 = (cx-xy[0])*(cx-xy[0])+(cy-xy[1])*(cy-xy[1]);
            for (int i=2; i<index; i+=4) {
                float dx = cx-xy[i];
                float dy = cy-xy[i+1];
                float d2 = dx*dx + dy*dy;
                if (d2 < r2) {
                    r2 = d2;
                }
            }
            // The arrow reaches r on each side of the center, 0.45 of the nearest-corner distance,
            // so its tip and tail stop short of every corner.
            float r = 0.45f*(float)Math.sqrt(r2);
            // Canvas y grows downward, so 270 degrees plus the compass heading points a heading of
            // 0 straight up (cos 270 = 0, sin 270 = -1). Subtracting the map rotation keeps the
            // arrow aligned with true north when the map is turned.
            double heading = Math.PI*(270 + StaticApp.getInstance().preferences.getTransectZigZagHeading())/180.0 - canvasMapProjection.angleFromUpToNorthClockwiseRadians();
            float dx = r*(float)Math.cos(heading);
            float dy = r*(float)Math.sin(heading);
            // A quarter turn gives the sideways offset; px, py is the shaft half-width, 0.1 r.
            heading += Math.PI/2.0;
            float px = 0.1f*r*(float)Math.cos(heading);
            float py = 0.1f*r*(float)Math.sin(heading);

            // Heading arrow: tail, shaft and head
            xy[index] = cx-dx-px;
            xy[index+1] = cy-dy-py;
            xy[index+2] = cx-dx+px;
            xy[index+3] = cy-dy+py;
            float sx = cx + dx*0.6f;
            float sy = cy + dy*0.6f;
            xy[index+4] = xy[index];
            xy[index+5] = xy[index+1];
            xy[index+6] = sx-px;
            xy[index+7] = sy-py;
            xy[index+8] = xy[index+2];
            xy[index+9] = xy[index+3];
            xy[index+10] = sx+px;
            xy[index+11] = sy+py;
            xy[index+12] = xy[index+10];
            xy[index+13] = xy[index+11];
            xy[index+14] = sx+px*2;
            xy[index+15] = sy+py*2;
            xy[index+16] = xy[index+6];
            xy[index+17] = xy[index+7];
            xy[index+18] = sx-px*2;
            xy[index+19] = sy-py*2;
            xy[index+20] = cx+dx;
            xy[index+21] = cy+dy;
            xy[index+22] = xy[index+14];
            xy[index+23] = xy[index+15];
            xy[index+24] = xy[index+20];
            xy[index+25] = xy[index+21];
            xy[index+26] = xy[index+18];
            xy[index+27] = xy[index+19];
            index += 28;
            // Transect path
            for (int i=3; i<numTransectPathValues; i+=4) {
                double lat1 = transectPath[i-3];
                double lng1 = transectPath[i-2];
                double lat2 = transectPath[i-1];
                double lng2 = transectPath[i];
                canvasMapProjection.latLngToXY(lat1, lng1, center.longitude, xy, index);
                index += 2;
                canvasMapProjection.latLngToXY(lat2, lng2, center.longitude, xy, index);
                index += 2;
            }
            // The wide black pass is drawn first and the thinner white pass on top, giving every
            // segment a dark border.
            canvas.drawLines(xy, 0, index, outlinePaint);
            canvas.drawLines(xy, 0, index, linePaint);
            // Draw corners if interaction enabled
            if (interactionEnabled) {
                areaCorners.draw(canvas, canvasMapProjection);
            }
        }
    }

    @Override
    public boolean isInsideAnnotation(float touchX, float touchY, MapCanvasProjection canvasMapProjection) {
        if (interactionEnabled) {
            // Control corners if interaction enabled
            return areaCorners.isInsideAnnotation(touchX, touchY, canvasMapProjection);
        } else {
            return false;
        }
    }

    /**
     * One active drag: the pointer id, the corner object (matched by identity), the touch offset
     * from the icon center in screen pixels, and the touch start time.
     */
    private class ControlledCorner {
        int pointerId;
        LatLng corner;
        double pointerTouchPositionOnIconX;
        double pointerTouchPositionOnIconY;
        long timeTouchStarted;
        ControlledCorner(int pointerId, LatLng corner, double pointerTouchPositionOnIconX, double pointerTouchPositionOnIconY, long timeTouchStarted) {
            this.pointerId = pointerId;
            this.corner = corner;
            this.pointerTouchPositionOnIconX = pointerTouchPositionOnIconX;
            this.pointerTouchPositionOnIconY = pointerTouchPositionOnIconY;
            this.timeTouchStarted = timeTouchStarted;
        }
    }
    /**
     * Active drags; pointerDown never adds a second entry for the same corner.
     */
    private ArrayList<ControlledCorner> controlledCorners = new ArrayList<>();
    private float[] centerXY = new float[2];
    private double[] outputLatLng = new double[2];

    @Override
    public boolean pointerDown(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection canvasMapProjection) {
        // Check the corners for a hit
        for (int i = 0; i < polygon.size(); i++) {
            LatLng corner = polygon.get(i);
            canvasMapProjection.latLngToXY(corner.latitude, corner.longitude, corner.longitude, centerXY, 0);
            float cx = centerXY[0];
            float cy = centerXY[1];
            float dx = pointerInfo.firstX - cx;
            //  Flip dy so that the y-axis points up
            float dy = -(pointerInfo.firstY - cy);
            // With rotation fixed at 0, rx and ry equal dx and dy, so the hit area is an
            // axis-aligned rectangle the size of the scaled icon, centered on the corner.
            float rotation = 0;
            float rx = dx * (float) Math.cos(rotation) - dy * (float) Math.sin(rotation);
            float ry = dx * (float) Math.sin(rotation) + dy * (float) Math.cos(rotation);
            float iconScale = areaCorners.getIconScale();
            if (rx < iconScale * markerIcon.getWidth() / 2.0f && rx > -iconScale * markerIcon.getWidth() / 2.0f) {
                if (ry < iconScale * markerIcon.getHeight() / 2.0f && ry > -iconScale * markerIcon.getHeight() / 2.0f) {
                    // Start controlling this corner
                    for (int k=0; k<controlledCorners.size(); k++) {
                        // A corner already dragged by another pointer refuses the new one, and no
                        // other corner is tried.
                        if (controlledCorners.get(k).corner==corner) {
                            return false;
                        }
                    }
                    // The offset is kept in unflipped screen coordinates because somePointersMoved
                    // subtracts it from the raw pointer position. A touch 5 px right of the icon
                    // center keeps the corner 5 px left of the finger.
                    controlledCorners.add(new ControlledCorner(
                            pointerInfo.id, corner, pointerInfo.firstX - cx, pointerInfo.firstY - cy, pointerInfo.timeDown
                    ));
                    return true; // If one hit was found, don't keep checking for more
                }
            }
        }
        return false;
    }

    @Override
    public boolean somePointersMoved(PointerHandler.PointerInfos pointerInfos, MapCanvasProjection canvasMapProjection) {
        boolean somethingMoved = false;
        // Walks pointer slots from size() down to 0 and skips empty (null) slots.
        for (int pId = pointerInfos.size(); pId>=0; pId--) {
            PointerHandler.PointerInfo pointerInfo = pointerInfos.get(pId);
            if (pointerInfo != null) {
                // Iterates backwards so remove(j) does not skip the following entry.
                for (int j=controlledCorners.size()-1; j>=0; j--) {
                    ControlledCorner controlledCorner = controlledCorners.get(j);
                    if (controlledCorner.pointerId == pointerInfo.id) {
                        //  Which corner is being controlled now?
                        boolean keepControlledCorner = false;
                        for (int i = 0; i < polygon.size(); i++) {
                            // Matches by identity; if the corner is no longer in polygon,
                            // keepControlledCorner stays false and the drag is dropped.
                            if (polygon.get(i) == controlledCorner.corner) {
                                keepControlledCorner = true;
                                //  Move it
                                canvasMapProjection.xyToLatLng(
                                        pointerInfo.x - controlledCorner.pointerTouchPositionOnIconX,
                                        pointerInfo.y - controlledCorner.pointerTouchPositionOnIconY,
                                        outputLatLng);
                                // Changes the shared LatLng in place; this move is not recorded on
                                // the undo stack.
                                controlledCorner.corner.latitude = outputLatLng[0];
                                controlledCorner.corner.longitude = outputLatLng[1];
                                somethingMoved = true;
                            }
                        }
                        if (!keepControlledCorner) {
                            controlledCorners.remove(j);
                        }
                    }
                }
            }
        }
        if (somethingMoved) {
            // Transects are rebuilt once per batch of moves, not once per pointer.
            generateTransects();
        }
        return somethingMoved;
    }

    @Override
    public boolean pointerUp(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection canvasMapProjection) {
        // Release the corner controlled by this pointer
        for (int j=0; j<controlledCorners.size(); j++) {
            // Releases the first drag owned by this pointer; both paths return false.
            if (controlledCorners.get(j).pointerId==pointerInfo.id) {
                controlledCorners.remove(j);
                return false;
            }
        }
        return false;
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Bounds cover the corners only, not the transect endpoints that the overshoot pushes
        // outward.
        return new LatLngBounds(polygon);
    }
}
