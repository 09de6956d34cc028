/*
 * Draws and edits a drone waypoint mission in side view. Horizontal world units are metres of
 * ground distance along the path, starting worldPadding in at the drone or first waypoint.
 * Vertical world units are altitude minus worldOriginAltitude. recalculateWorldSize sizes the
 * scrollable world from the path length and altitude range, and onDraw repaints terrain bands,
 * snap guides, path legs, icons and scales on every frame. pointerDown sorts each touch into one
 * gesture and stores its pointer id, which pointerMoved and pointerUp match to carry the gesture
 * on; waypoints are edited in place in the shared app.waypointsManager list.
 */
package com.garleno.sharedlibrary.waypoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ZoomableScrollView;
import com.garleno.sharedlibrary.geometry2d.LineSegment;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.speech_bubble.SpeechBubbleGenerator;
import com.garleno.sharedlibrary.units.UnitFormatter;

import java.util.ArrayList;

/**
 * Builds on ZoomableScrollView, whose worldWindowKnob converts between world coordinates and
 * window pixels. In world space y grows upward with altitude, while window y grows downward.
 */
public class WaypointProfileView extends ZoomableScrollView {
    /**
     * Every method reaches the waypoint list, preferences, elevation map and bitmaps through this
     * singleton, so the view holds no copy of the mission itself.
     */
    private StaticApp app = StaticApp.getInstance();

    // Waypoint control
    private ArrayList<ControlledWaypoint> controlledWaypoints = new ArrayList<>();
    /**
     * -1 means no waypoint is selected. A short tap on a waypoint sets it in pointerUp, most other
     * touches in pointerDown clear it, and onDraw draws the selected icon 1.5 times larger with a
     * delete bubble above it.
     */
    private int selectedWaypointIndex = -1;

    // Unsafe gotoWaypoint warning
    private int pointerIdClickingOnWarning = -1;
    /**
     * pointerUp compares this with the release time, so only a release within 500 ms counts as an
     * acknowledgement tap.
     */
    private long pointerClickOnWarningStartTime = 0;

    // Drag to move snap line
    private int pointerIdControllingSnapLine = -1;
    /**
     * Last world position of the finger dragging the snap line; onDraw anchors the AGL/ATL label
     * here while the drag lasts.
     */
    private double pointerControllingSnapLineWorldX = 0;
    private double pointerControllingSnapLineWorldY = 0;

    // Toggle waypoint (un)activation
    private int pointerIdTogglingWaypointActivation = 0;
    /**
     * Index of the waypoint whose incoming leg a tap will toggle; 0 stands for the leg from the
     * drone to the first waypoint.
     */
    private int waypointIdBeingToggled = 0;
    /**
     * Press time of the toggle gesture; pointerUp flips activation only if the finger lifts within
     * 500 ms.
     */
    private long pointerIdTogglingWaypointActivationDownTime = 0;

    // Helper object for identifying whether a line is being touched
    private LineSegment pathLineSegmentHitboxTester = new LineSegment();

    // Drone location for measuring path
    private double droneLat = Double.NaN;
    /**
     * droneLat and droneLng are NaN when no drone position is known; every path computation then
     * starts at the first waypoint instead of at the drone.
     */
    private double droneLng = Double.NaN;
    /**
     * Unlike latitude and longitude this starts at 0, so code that draws the drone or the drone
     * leg also checks it for NaN separately.
     */
    private double droneAlt = 0;
    private double referenceLat = Double.NaN;
    private double referenceLng = Double.NaN;
    /**
     * While this is 0 and the go-to-first-waypoint preference is SAFELY, the drone leg is drawn
     * and hit-tested as two straight legs: one vertical and one horizontal.
     */
    private int numWaypointsReached = 0;

    /**
     * World y of any altitude is altitude minus this value. recalculateWorldSize sets it 5 units
     * above the highest altitude found, so every path altitude maps to a negative world y.
     */
    private double worldOriginAltitude = 0;

    /**
     * Reused by recalculateWorldSize to gather path length and the altitude range.
     */
    private PathAnalyzer pathAnalyzer = new PathAnalyzer();

    // Internal drawing variables
    private final float worldPadding;
    /**
     * The drawing objects below are created once in the constructor and reused each frame so
     * onDraw allocates nothing.
     */
    private Paint rightScalebarPaint;
    private Paint bottomScalebarPaint;
    private Rect simpleTextBounds;
    private float unsafeFlightWarningLineHeight;
    private float unsafeFlightWarningWidth;
    private Rect textBounds;
    /**
     * pointerDown and pointerMoved walk the terrain with one iterator and onDraw with the other.
     * Each caller resets its own iterator before walking.
     */
    private SegmentIterator pointerSegmentIterator;
    private SegmentIterator onDrawSegmentIterator ;
    private RectF rect;
    private LatLngToMeters lltm;
    private int terrainGradientY0;
    private int terrainGradientY1;
    private Paint terrainPaint;
    private Paint skyPaint;
    private Paint airspacePaint;
    private Paint lowAltitudePaint;
    /**
     * Window-independent x of each waypoint, with room for 90. onDraw and pointerMoved refill it
     * from positions, and pointerDown's insert-icon hit tests read the values left by the last of
     * those calls.
     */
    private float[] waypointWorldX;
    /**
     * Holds at most 20 tick positions; the altitude axis fills it first and the distance axis then
     * overwrites it in the same frame.
     */
    double[] scaleMarks;
    /**
     * Four floats per canvas column (x, terrain top, x, bottom). onDraw grows it to the canvas
     * width and never shrinks it.
     */
    private float[] terrainLinePoints;
    /**
     * First filled with per-column tree strokes, then refilled with the vertical lines that mark
     * bends in the path; onDraw draws the trees before the array is overwritten.
     */
    private float[] treeLinePoints;
    /**
     * 1000 floats, which is 500 (x, y) points, shared by the snap grid dots and the snapped
     * waypoint markers.
     */
    private float[] snapLinePoints;
    /**
     * 1000 line segments of four floats. onDraw writes activated legs first and unactivated legs
     * after them, then splits the array by count when painting.
     */
    private float[] linesToDraw;
    private Paint treePaint;
    private Paint maxFlightAltitudeLinePaint;
    private Paint unsafeFlightPathCirclePaint;
    /**
     * Reset and refilled by each drawDashedLine call.
     */
    private Path linePath;
    float textSize;
    float pixelsPerDp;
    /**
     * Speech bubble bitmap labelled with the delete string, drawn above the selected waypoint and
     * hit-tested in pointerDown.
     */
    private Bitmap deleteIcon;
    private Paint pathBackgroundPaint;
    private Paint dashedPathBackgroundPaint;
    private Paint activatedPathPaint;
    private Paint dashedActivatedPathPaint;
    private Paint unactivatedPathPaint;
    private Paint dashedUnactivatedPathPaint;
    private Paint terrainBorderPaint;
    private Paint worldBendPaint;
    private Paint snapBackgroundPaint;
    private Paint snapPaint;
    private Paint snapPointBackgroundPaint;
    private Paint snapPointPaint;

    /**
     * Gathers, over all path segments, the summed ground distance and the lowest and highest
     * altitudes relative to the reference elevation, including terrain under each leg.
     */
    private class PathAnalyzer {
        /**
         * Sum of ground distances in metres of every segment passed to analyzeSegment since the
         * last reset.
         */
        public double totalMissionDistance = 0;
        public double minAlt = 0;
        public double maxAlt = 0;

        private LatLngToMeters lltm = new LatLngToMeters(0, 0);

        /**
         * NaN values are ignored, so a missing elevation or an unknown reference leaves the range
         * unchanged instead of poisoning it.
         */
        public void updateMinMaxAltitudes(double altitude) {
            if (!Double.isNaN(altitude)) {
                if (altitude < minAlt) minAlt = altitude;
                if (altitude > maxAlt) maxAlt = altitude;
            }
        }

        /**
         * Min and max restart at 0 rather than at infinities, so the range always contains
         * altitude 0 until the next reset.
         */
        public void reset() {
            totalMissionDistance = 0;
            minAlt  = 0;
            maxAlt = 0;
        }

        /**
         * Adds one leg to the totals. a0 and a1 are altitudes of the ends; referenceElevation is
         * NaN when unknown, in which case terrain is skipped.
         */
        void analyzeSegment(double lat0,
                            double lng0,
                            double a0,
                            double lat1,
                            double lng1,
                            double a1,
                            double referenceElevation) {
            // Recentring at the segment start makes the distance a local metric measurement around
            // that point.
            lltm.updateCenter(lat0, lng0);
            totalMissionDistance += lltm.distance(lat0, lng0, lat1, lng1);
            updateMinMaxAltitudes(a0);
            updateMinMaxAltitudes(a1);
            if (!Double.isNaN(referenceElevation)) {
                // Element 0 is used as the lowest and element 1 as the highest terrain height
                // along the leg; subtracting the reference puts them on the same scale as waypoint
                // altitudes.
                double[] terrainMinMaxAltitudesAboveReference = app.elevationMapManager.getMinAndMaxHeightAlongPath(lat0, lng0, lat1, lng1);
                updateMinMaxAltitudes(terrainMinMaxAltitudesAboveReference[0] - referenceElevation);
                updateMinMaxAltitudes(terrainMinMaxAltitudesAboveReference[1] - referenceElevation);
            }
        }
    }

    /**
     * Converts a distance along the path and an absolute altitude into world coordinates before
     * asking the knob to centre there. For example, distance 100, altitude 40 and origin 125 give
     * world (105, -85) with worldPadding 5.
     */
    public void focusOn(float xInWorldBeforeOffset, float altitude, float worldUnitsPerWindowUnit) {
        float xShiftedTowardsRhsInWorld = xInWorldBeforeOffset + worldPadding;
        float altShiftedDownInWorld = altitude - (float) worldOriginAltitude;
        worldWindowKnob.focusOn(xShiftedTowardsRhsInWorld, altShiftedDownInWorld, worldUnitsPerWindowUnit);
    }

    /**
     * Builds every paint and buffer and sizes the world once, so the view can draw before any
     * drone data arrives.
     */
    public WaypointProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must be set before the SegmentIterators below are built, because their reset reads
        // worldPadding.
        worldPadding = 5;
        rightScalebarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomScalebarPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        simpleTextBounds = new Rect();
        rightScalebarPaint.setColor(Color.WHITE);
        rightScalebarPaint.setTextAlign(Paint.Align.RIGHT);
        bottomScalebarPaint.setColor(Color.WHITE);
        bottomScalebarPaint.setTextAlign(Paint.Align.CENTER);
        unsafeFlightWarningLineHeight = 0;
        unsafeFlightWarningWidth = 0;
        textBounds = new Rect();
        // At this point droneLat and droneLng still hold their NaN initial values, so each
        // iterator starts in the no-drone state until its next reset.
        pointerSegmentIterator = new SegmentIterator();
        onDrawSegmentIterator = new SegmentIterator();
        rect = new RectF();
        lltm = new LatLngToMeters(0, 0);
        terrainGradientY0 = -1;
        terrainGradientY1 = -1;
        terrainPaint = new Paint();;
        terrainPaint.setColor(Color.argb(255,89,68,54));
        skyPaint = new Paint();
        skyPaint.setColor(Color.argb(255,77,166,255));
        airspacePaint = new Paint();
        airspacePaint.setColor(Color.argb(255,153,204,255));
        lowAltitudePaint = new Paint();
        lowAltitudePaint.setColor(Color.argb(255,0x33,0x99,0x33));
        // Fixed capacity of 90 waypoints for the cached x positions.
        waypointWorldX = new float[90];
        scaleMarks = new double[20];
        terrainLinePoints = new float[0];
        treeLinePoints = new float[0];
        snapLinePoints = new float[1000];
        linesToDraw = new float[4000];
        treePaint = new Paint();;
        treePaint.setColor(Color.argb(255,38,115,38));
        treePaint.setStyle(Paint.Style.FILL);
        maxFlightAltitudeLinePaint = new Paint();
        maxFlightAltitudeLinePaint.setColor(Color.argb(255,200,30,30));
        maxFlightAltitudeLinePaint.setStyle(Paint.Style.STROKE);
        maxFlightAltitudeLinePaint.setStrokeWidth(1);
        unsafeFlightPathCirclePaint = new Paint();
        unsafeFlightPathCirclePaint.setColor(Color.argb(255,200,0,0));
        unsafeFlightPathCirclePaint.setStyle(Paint.Style.FILL);
        linePath = new Path();

        // A TextView built from the same attributes supplies the default text size, so scale
        // labels match ordinary text in the layout.
        textSize = new TextView(context, attrs).getTextSize();
        rightScalebarPaint.setTextSize(textSize);
        bottomScalebarPaint.setTextSize(textSize);
        // The height of "0" is used later to centre altitude labels vertically on their tick
        // marks.
        rightScalebarPaint.getTextBounds("0", 0, 1, simpleTextBounds);
        String unsafeFlightWarningFirstLine = "Touch here to acknowledge";
        char[] unsafeFlightWarningFirstLineCharArray = unsafeFlightWarningFirstLine.toCharArray();
        // The first warning line is measured once; its width becomes the width of the warning hit
        // box in pointerDown, and its height becomes the line spacing of the warning text in
        // onDraw.
        bottomScalebarPaint.getTextBounds(unsafeFlightWarningFirstLineCharArray, 0, unsafeFlightWarningFirstLineCharArray.length, textBounds);
        unsafeFlightWarningLineHeight = textBounds.bottom - textBounds.top;
        unsafeFlightWarningWidth = textBounds.right - textBounds.left;

        // Needs worldPadding and app state only, so it can run before pixelsPerDp is set.
        recalculateWorldSize();

        // Number of pixels in one density-independent pixel; most sizes below and most touch
        // tolerances are multiples of it.
        this.pixelsPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        Paint deleteBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        deleteBubblePaint.setTextSize(textSize);
        deleteBubblePaint.setTextAlign(Paint.Align.CENTER);
        ArrayList<String> labels = new ArrayList<>();
        labels.add(StaticApp.getStr(R.string.delete));
        SpeechBubbleGenerator sbg = new SpeechBubbleGenerator();
        // Bubble with white fill and black text, 4 dp padding and 6 dp pointer, rendered once into
        // a bitmap.
        deleteIcon = sbg.newSpeechBubble(labels, deleteBubblePaint, Color.WHITE, Color.BLACK, pixelsPerDp*4, 1, pixelsPerDp*6);

        // Background strokes are 5 dp and foreground 3 dp, so each path line gets a 1 dp black rim
        // on both sides.
        float pathBackgroundWidth = pixelsPerDp*5;
        float gotoThatPathForegroundWidth = pixelsPerDp*3;
        pathBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathBackgroundPaint.setColor(Color.BLACK);
        pathBackgroundPaint.setStyle(Paint.Style.STROKE);
        pathBackgroundPaint.setStrokeWidth(pathBackgroundWidth);
        pathBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedPathBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedPathBackgroundPaint.setColor(Color.BLACK);
        dashedPathBackgroundPaint.setStyle(Paint.Style.STROKE);
        dashedPathBackgroundPaint.setStrokeWidth(pathBackgroundWidth);
        dashedPathBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        // Dash pattern of 10 dp on and 10 dp off, a 20 dp period; drawDashedLine relies on that
        // same 20 dp period to keep dashes aligned after clipping.
        dashedPathBackgroundPaint.setPathEffect(new DashPathEffect(new float[] {pixelsPerDp*10, pixelsPerDp*10}, 0));
        activatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activatedPathPaint.setColor(Color.YELLOW);
        activatedPathPaint.setStyle(Paint.Style.STROKE);
        activatedPathPaint.setStrokeWidth(gotoThatPathForegroundWidth);
        activatedPathPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedActivatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedActivatedPathPaint.setColor(Color.YELLOW);
        dashedActivatedPathPaint.setStyle(Paint.Style.STROKE);
        dashedActivatedPathPaint.setStrokeWidth(gotoThatPathForegroundWidth);
        dashedActivatedPathPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedActivatedPathPaint.setPathEffect(new DashPathEffect(new float[] {pixelsPerDp*10, pixelsPerDp*10}, 0));
        unactivatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unactivatedPathPaint.setColor(Color.argb(255, 0, 100, 255));
        unactivatedPathPaint.setStyle(Paint.Style.STROKE);
        unactivatedPathPaint.setStrokeWidth(gotoThatPathForegroundWidth);
        unactivatedPathPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedUnactivatedPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedUnactivatedPathPaint.setColor(Color.argb(255, 0, 100, 255));
        dashedUnactivatedPathPaint.setStyle(Paint.Style.STROKE);
        dashedUnactivatedPathPaint.setStrokeWidth(gotoThatPathForegroundWidth);
        dashedUnactivatedPathPaint.setStrokeCap(Paint.Cap.ROUND);
        dashedUnactivatedPathPaint.setPathEffect(new DashPathEffect(new float[] {pixelsPerDp*10, pixelsPerDp*10}, 0));

        terrainBorderPaint = new Paint();
        terrainBorderPaint.setColor(Color.argb(255,255,255,255));
        terrainBorderPaint.setStrokeWidth(pixelsPerDp*2);
        worldBendPaint = new Paint();
        // Faint grey at alpha 50 and 1 px wide, used for the full-height lines that mark bends in
        // the path.
        worldBendPaint.setColor(Color.argb(50,120,120,120));
        worldBendPaint.setStrokeWidth(1);
        // Snap grid dots are 3 dp orange over 5 dp black, and snapped waypoint markers 9 dp over
        // 11 dp; round caps make drawPoints render them as discs.
        snapBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        snapBackgroundPaint.setColor(Color.argb(255,0,0,0));
        snapBackgroundPaint.setStrokeWidth(pixelsPerDp*5);
        snapBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        snapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        snapPaint.setColor(Color.argb(255,244,143,66));
        snapPaint.setStrokeWidth(pixelsPerDp*3);
        snapPaint.setStrokeCap(Paint.Cap.ROUND);
        snapPointBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        snapPointBackgroundPaint.setColor(Color.argb(255,0,0,0));
        snapPointBackgroundPaint.setStrokeWidth(pixelsPerDp*11);
        snapPointBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        snapPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        snapPointPaint.setColor(Color.argb(255,244,143,66));
        snapPointPaint.setStrokeWidth(pixelsPerDp*9);
        snapPointPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * One entry per finger currently dragging a waypoint. The touch offsets are stored as
     * fractions of the icon size so the icon keeps its place under the finger whatever the zoom.
     */
    class ControlledWaypoint {
        int pointerId;
        int waypointIndex;
        double pointerTouchPositionOnIconX;
        double pointerTouchPositionOnIconY;
        long timeTouchStarted;

        ControlledWaypoint(int pointerId,
                           int waypointIndex,
                           double pointerTouchPositionOnIconX,
                           double pointerTouchPositionOnIconY) {
            this.pointerId = pointerId;
            this.waypointIndex = waypointIndex;
            this.pointerTouchPositionOnIconX = pointerTouchPositionOnIconX;
            this.pointerTouchPositionOnIconY = pointerTouchPositionOnIconY;
            // pointerUp treats a release within 200 ms as a selection tap. Waypoints created by a
            // drag set this to 0 so their release never counts as a tap.
            this.timeTouchStarted = System.currentTimeMillis();
        }
    }

    /**
     * Walks the path from left to right, returning terrain height relative to the reference
     * elevation under any world x. Calls after a reset must use non-decreasing worldX, because the
     * walk only moves forward to later segments.
     */
    class SegmentIterator {
        /**
         * World x at which the current segment starts; it grows by each finished segment's length.
         */
        private double worldXOfStartWaypoint;
        /**
         * When 0 or more, the index of the waypoint that ends the current segment, with 0 meaning
         * the drone-to-first-waypoint leg. The negative constants below mark paths with no segment
         * at all.
         */
        private int endWaypointIndex;
        private final int NO_DRONE_NO_WAYPOINTS = -3;
        private final int DRONE_NO_WAYPOINTS = -2;
        private final int NO_DRONE_ONE_WAYPOINT = -1;
        private LatLngToMeters lltm = new LatLngToMeters(0, 0);
        private LineSegment path = new LineSegment();

        SegmentIterator() {
            reset();
        }

        /**
         * Chooses the first segment from the current drone and waypoint state; callers reset
         * before each left-to-right pass.
         */
        void reset() {
            WaypointsManager waypointsManager = app.waypointsManager;
            worldXOfStartWaypoint = worldPadding;
            // With a drone, the first segment runs from the drone to waypoint 0.
            if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng))) {
                if (waypointsManager.waypoints.size() > 0) {
                    endWaypointIndex = 0;
                } else {
                    endWaypointIndex = DRONE_NO_WAYPOINTS;
                }
            } else { // No drone
                // Without a drone the path begins at waypoint 0, so the first segment ends at
                // waypoint 1.
                if (waypointsManager.waypoints.size() > 1) {
                    endWaypointIndex = 1;
                } else if (waypointsManager.waypoints.size() == 1) {
                    endWaypointIndex = NO_DRONE_ONE_WAYPOINT;
                } else {
                    endWaypointIndex = NO_DRONE_NO_WAYPOINTS;
                }
            }
        }

        /**
         * Returns terrain elevation minus reference elevation at worldX, or 0 when the reference
         * is unknown or there is nothing to measure along.
         */
        double getAltitudeOfTerrain(double worldX) {
            WaypointsManager waypointsManager = app.waypointsManager;
            double referenceAltitude = waypointsManager.getReferenceElevation();
            // Without a reference elevation heights cannot be made relative, so flat ground at 0
            // is returned.
            if (Double.isNaN(referenceAltitude)) return(0);
            if (endWaypointIndex == NO_DRONE_NO_WAYPOINTS) {
                return 0;
            } else if (endWaypointIndex == DRONE_NO_WAYPOINTS) {
                double latitude0 = droneLat;
                double longitude0 = droneLng;
                lltm.updateCenter(latitude0, longitude0);
                double latitude = lltm.latitude(0);
                double longitude = lltm.longitude(worldX - worldPadding);
                double terrainElevation = app.elevationMapManager.getHeight(latitude, longitude);
                return(terrainElevation - referenceAltitude);
            } else if (endWaypointIndex == NO_DRONE_ONE_WAYPOINT) {
                WaypointInfo start = waypointsManager.waypoints.get(0);
                double latitude0 = start.position.latitude;
                double longitude0 = start.position.longitude;
                lltm.updateCenter(latitude0, longitude0);
                double latitude = lltm.latitude(0);
                double longitude = lltm.longitude(worldX - worldPadding);
                double terrainElevation = app.elevationMapManager.getHeight(latitude, longitude);
                return(terrainElevation - referenceAltitude);
            } else if (endWaypointIndex == 0) {
                double latitude0 = droneLat;
                double longitude0 = droneLng;
                WaypointInfo end = waypointsManager.waypoints.get(0);
                double latitude1 = end.position.latitude;
                double longitude1 = end.position.longitude;
                lltm.updateCenter(latitude0, longitude0);
                double x0 = lltm.x(longitude0);
                double y0 = lltm.y(latitude0);
                path.a.x = x0;
                path.a.y = y0;
                path.b.x = lltm.x(longitude1);
                path.b.y = lltm.y(latitude1);
                // If worldX lies past this segment and another waypoint exists, the walk moves to
                // the next segment and retries. For example, with a 5 padding and a 100 m first
                // leg, worldX 130 advances the start to 105 and samples 25 m along the second leg.
                if ((endWaypointIndex + 1 < waypointsManager.waypoints.size()) && (worldX > worldXOfStartWaypoint + path.length())) {
                    worldXOfStartWaypoint += path.length();
                    endWaypointIndex++;
                    return(getAltitudeOfTerrain(worldX));
                }
                // Past the last waypoint no further segment exists, so the distance may exceed the
                // leg length and the sample lies on the line extended beyond its end.
                double distanceAlongPath = worldX - worldXOfStartWaypoint;
                double latitude = lltm.latitude(path.y(distanceAlongPath, 0));
                double longitude = lltm.longitude(path.x(distanceAlongPath, 0));
                double terrainElevation = app.elevationMapManager.getHeight(latitude, longitude);
                // Missing elevation data reads as ground at the reference level.
                if (Double.isNaN(terrainElevation)) return(0);
                else return(terrainElevation - referenceAltitude);
            } else {
                // General segment between waypoint endWaypointIndex - 1 and endWaypointIndex,
                // handled like the drone leg but in a frame centred on the start waypoint.
                WaypointInfo start = waypointsManager.waypoints.get(endWaypointIndex - 1);
                double latitude0 = start.position.latitude;
                double longitude0 = start.position.longitude;
                WaypointInfo end = waypointsManager.waypoints.get(endWaypointIndex);
                double latitude1 = end.position.latitude;
                double longitude1 = end.position.longitude;
                lltm.updateCenter(latitude0, longitude0);
                double x0 = lltm.x(longitude0);
                double y0 = lltm.y(latitude0);
                path.a.x = x0;
                path.a.y = y0;
                path.b.x = lltm.x(longitude1);
                path.b.y = lltm.y(latitude1);
                if ((endWaypointIndex + 1 < waypointsManager.waypoints.size()) && (worldX > worldXOfStartWaypoint + path.length())) {
                    worldXOfStartWaypoint += path.length();
                    endWaypointIndex++;
                    return(getAltitudeOfTerrain(worldX));
                }
                double distanceAlongPath = worldX - worldXOfStartWaypoint;
                double latitude = lltm.latitude(path.y(distanceAlongPath, 0));
                double longitude = lltm.longitude(path.x(distanceAlongPath, 0));
                double terrainElevation = app.elevationMapManager.getHeight(latitude, longitude);
                if (Double.isNaN(terrainElevation)) return(0);
                else return(terrainElevation - referenceAltitude);
            }
        }
    }

    /**
     * Tests the touch against targets in priority order: unsafe warning, existing waypoints from
     * topmost down with the delete bubble, insert icons, leg toggles, then the snap line. The
     * first hit that starts a drag or action returns true; a leg toggle only arms a flag and lets
     * the snap-line test still run.
     */
    @Override
    public boolean pointerDown(int pointerId, double worldX, double worldY, double worldUnitsPerPixel) {
        WaypointsManager waypointsManager = app.waypointsManager;

        // Compute horizontal dimension of waypoints
        float[] waypointWorldX = new float[waypointsManager.waypoints.size()];
        // Without a drone the centre stays at (0, 0), but the first waypoint's distance from it is
        // not added, so waypoint 0 sits at worldPadding.
        LatLngToMeters toMeters = new LatLngToMeters(0, 0);
        if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng))) {
            toMeters.updateCenter(droneLat, droneLng);
        }
        // Every waypoint x is worldPadding plus the summed ground lengths of the legs before it.
        double accumulatedDistance = worldPadding;
        for (int i = 0; i < waypointsManager.waypoints.size(); i++) {
            WaypointInfo waypointInfo = waypointsManager.waypoints.get(i);
            double xInMeters = toMeters.x(waypointInfo.position);
            double yInMeters = toMeters.y(waypointInfo.position);
            double distanceInMeters = Math.sqrt(xInMeters*xInMeters+yInMeters*yInMeters);
            // The first waypoint's distance counts only when a drone is known, since only then
            // does a leg lead to it.
            if ((i > 0) || ((!Double.isNaN(droneLat))) && (!Double.isNaN(droneLng))) {
                accumulatedDistance += distanceInMeters;
            }
            waypointWorldX[i] = (float) accumulatedDistance;
            // Recentring on each waypoint makes the next distance the length of the following leg.
            toMeters.updateCenter(waypointInfo.position.latitude, waypointInfo.position.longitude);
        }

        // Touching the unsafe point warning?
        if ((waypointWorldX.length > 0) && (waypointsManager.unsafeReason != 0) && (worldWindowKnob.worldUnitsPerWindowUnit() <= StaticApp.getInstance().pixelsPerDp *0.05f)) {
            // The unsafe point is positioned by distance after the first waypoint, so the first
            // waypoint's x is added. The warning is only tested when zoomed in to at most 0.05 dp
            // of world per window unit, the same rule onDraw uses for showing the text.
            double unsafeLocationWorldX = waypointsManager.unsafePointDistanceAfterTheFirstWaypoint + waypointWorldX[0];
            double unsafeLocationWorldY = waypointsManager.unsafePointAltitude - worldOriginAltitude;
            // 7 dp in window pixels converted to world units, matching the drawn circle's radius.
            double unsafeWarningCircleRadiusOuter = StaticApp.getInstance().pixelsPerDp * 7f * worldUnitsPerPixel;
            double dx = unsafeLocationWorldX - worldX;
            double dy = unsafeLocationWorldY - worldY;
            if ((dx*dx + dy*dy) < unsafeWarningCircleRadiusOuter * unsafeWarningCircleRadiusOuter) {
                pointerIdClickingOnWarning = pointerId;
                pointerClickOnWarningStartTime = System.currentTimeMillis();
                return true;
            } else {
                // Box under the point in world terms, running from 7 dp below down to 14 dp plus
                // three text lines below, which covers the three warning lines onDraw prints under
                // the circle.
                double unsafeWarningTop = unsafeLocationWorldY - StaticApp.getInstance().pixelsPerDp * 7f * worldUnitsPerPixel;
                double unsafeWarningBottom = unsafeLocationWorldY - StaticApp.getInstance().pixelsPerDp * 14f * worldUnitsPerPixel - unsafeFlightWarningLineHeight * 3f * worldUnitsPerPixel;
                float unsafeWarningWidth = unsafeFlightWarningWidth;
                double unsafeWarningLeft = unsafeLocationWorldX - unsafeWarningWidth / 2f * worldUnitsPerPixel;
                double unsafeWarningRight = unsafeLocationWorldX + unsafeWarningWidth / 2f * worldUnitsPerPixel;
                if ((unsafeWarningLeft < worldX) && (worldX < unsafeWarningRight) && (unsafeWarningBottom < worldY) && (worldY < unsafeWarningTop)) {
                    pointerIdClickingOnWarning = pointerId;
                    pointerClickOnWarningStartTime = System.currentTimeMillis();
                    return true;
                }
            }
        }

        // The two-leg drone path applies only before any waypoint has been reached.
        boolean isSafelyGotoFirstWaypoint = ((app.preferences.getGotoFirstWaypointModePreference() == Preferences.SAFELY) && (numWaypointsReached == 0));

        // Icons are drawn at half their bitmap pixel size per dp of density.
        float iconScale = pixelsPerDp*0.5f;
        // Start dragging existing waypoint?
        double iconWidth = app.activatedWaypoint.getWidth() * iconScale * worldUnitsPerPixel;
        // Icon size in world units. For example, a 64 px bitmap at 2 px per dp becomes 64 window
        // pixels, which at 0.5 world units per pixel is 32 world units.
        double iconHeight = app.activatedWaypoint.getHeight() * iconScale * worldUnitsPerPixel;
        // Scanning from the last waypoint down matches the drawing order, where later icons are
        // painted over earlier ones.
        for (int i = waypointsManager.waypoints.size()-1; i >= 0; i--) {
            float waypointWindowX = waypointWorldX[i];
            float waypointWindowY = (float) (waypointsManager.waypoints.get(i).altitude - worldOriginAltitude);
            double snapWidth, snapHeight;
            // Selected waypoints are drawn 1.5 times larger, so their hit box grows to match.
            if (i == selectedWaypointIndex) {
                snapWidth = iconWidth*1.5;
                snapHeight = 1.5*iconHeight;
            } else {
                snapWidth = iconWidth;
                snapHeight = iconHeight;
            }
            // The icon stands on its waypoint, so the box runs from the waypoint altitude upward
            // by the icon height and is centred horizontally.
            double snapLeft = waypointWindowX - snapWidth / 2;
            double snapRight = waypointWindowX + snapWidth / 2;
            double snapBottom = waypointWindowY;
            double snapTop = waypointWindowY+snapHeight;
            if ((snapLeft <= worldX) && (worldX <= snapRight) && (snapBottom <= worldY) && (worldY <= snapTop)) {
                // See if the waypoint is already being controlled; don't control the same waypoint with two fingers
                for (int j = 0; j < controlledWaypoints.size(); j++) {
                    ControlledWaypoint controlledWaypoint = controlledWaypoints.get(j);
                    // A second finger on an already-dragged waypoint is refused so two drags never
                    // fight over one altitude.
                    if (controlledWaypoint.waypointIndex == i) {
                        if (selectedWaypointIndex >= 0) selectedWaypointIndex = -1;
                        return false; // Waypoint already being dragged
                    }
                }
                // Start dragging waypoint
                controlledWaypoints.add(new ControlledWaypoint(pointerId, i, (worldX-waypointWindowX) / snapWidth, (worldY-waypointWindowY)/snapHeight));
                // Touching a different waypoint drops the current selection; touching the selected
                // one keeps it so the release can toggle it off.
                if ((selectedWaypointIndex >= 0) && (selectedWaypointIndex != i)) selectedWaypointIndex = -1;
                return true;
            }

            // Delete selected waypoint?
            if ((i == selectedWaypointIndex) && (!waypointsManager.waypoints.get(i).executing) && (!waypointsManager.waypoints.get(i).starting)) {
                // The delete bubble sits directly above the selected icon, its size converted from
                // bitmap pixels to world units. Waypoints that are starting or executing cannot be
                // deleted.
                double deleteIconWidth = deleteIcon.getWidth() * worldUnitsPerPixel;
                double deleteIconHeight = deleteIcon.getHeight() * worldUnitsPerPixel;
                if ((waypointWindowX-deleteIconWidth/2 <= worldX) && (worldX <= waypointWindowX+deleteIconWidth/2) && (snapTop <= worldY) && (worldY <= snapTop+deleteIconHeight)) {
                    // After deletion, entries for later waypoints shift down by one, and any entry
                    // for the deleted waypoint is removed.
                    waypointsManager.deleteWaypoint(i);
                    selectedWaypointIndex = -1;
                    // Correct indices in controlledWaypoints after what we just deleted
                    for (int j = 0; j < controlledWaypoints.size(); j++) {
                        ControlledWaypoint controlledWaypoint = controlledWaypoints.get(j);
                        if (controlledWaypoint.waypointIndex > i) {
                            controlledWaypoint.waypointIndex--;
                        } else if (controlledWaypoint.waypointIndex == i) {
                            controlledWaypoints.remove(j);
                            j--;
                        }
                    }
                    // Removing a waypoint can change the path length and altitude range, so the
                    // world is resized immediately.
                    recalculateWorldSize();
                    return true;
                }
            }
        }

        // Start dragging a new waypoint between the drone and the first waypoint?
        double addWaypointIconWidth = app.addWaypoint.getWidth() * iconScale * worldUnitsPerPixel;
        // The drone leg insert icon exists only with a full drone position, at least one waypoint,
        // and a first waypoint that is neither starting nor executing.
        double addWaypointIconHeight = app.addWaypoint.getHeight() * iconScale * worldUnitsPerPixel;
        if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng)) && (!Double.isNaN(droneAlt)) && (waypointsManager.waypoints.size() > 0)) {
            float droneWindowY = (float) (droneAlt - worldOriginAltitude);
            WaypointInfo firstWaypoint = waypointsManager.waypoints.get(0);
            if ((!firstWaypoint.starting) && (!firstWaypoint.executing)) {
                float waypointWindowY = (float) (firstWaypoint.altitude - worldOriginAltitude);
                // Midway between the drone, drawn at worldPadding, and the first waypoint's x as
                // cached by the last onDraw or pointerMoved.
                float addWaypointX = (worldPadding + this.waypointWorldX[0]) / 2;
                float addWaypointY = (droneWindowY + waypointWindowY) / 2;
                if (isSafelyGotoFirstWaypoint) {
                    // In the two-leg mode the icon sits on the horizontal leg, at the higher of
                    // the two altitudes.
                    addWaypointY = (droneWindowY < waypointWindowY) ? waypointWindowY : droneWindowY;
                }
                double snapLeft = addWaypointX - addWaypointIconWidth / 2;
                double snapRight = addWaypointX + addWaypointIconWidth / 2;
                double snapBottom = addWaypointY - addWaypointIconHeight / 2;
                double snapTop = addWaypointY + addWaypointIconHeight / 2;
                if ((snapLeft <= worldX) && (worldX <= snapRight) && (snapBottom <= worldY) && (worldY <= snapTop)) {
                    // Compensate for already-dragged waypoints shifting other waypoints' ordering
                    for (int i = 0; i < controlledWaypoints.size(); i++) {
                        ControlledWaypoint controlledWaypoint = controlledWaypoints.get(i);
                        // The new waypoint goes in at index 0, so every waypoint already being
                        // dragged moves one index up.
                        controlledWaypoint.waypointIndex++;
                    }
                    // Offsets are stored as fractions of the waypoint icon size, because
                    // pointerMoved applies them to the waypoint icon that replaces the insert
                    // icon.
                    ControlledWaypoint controlledWaypoint = new ControlledWaypoint( pointerId, 0, (worldX-addWaypointX)/iconWidth, (worldY-addWaypointY)/iconHeight);
                    controlledWaypoint.timeTouchStarted = 0; // So that when we lift up this new waypoint we don't select it
                    controlledWaypoints.add(controlledWaypoint);
                    // The new waypoint gets the mean altitude, or in two-leg mode the higher one,
                    // matching where its icon was drawn.
                    double newWaypointAltitude = (droneAlt + firstWaypoint.altitude) / 2;
                    if (isSafelyGotoFirstWaypoint) newWaypointAltitude = (droneAlt < firstWaypoint.altitude) ? firstWaypoint.altitude : droneAlt;
                    // Latitude and longitude are averaged to place the new waypoint at the ground
                    // midpoint between the drone and the old first waypoint.
                    waypointsManager.addWaypoint( (droneLat + firstWaypoint.position.latitude) / 2,
                            (droneLng + firstWaypoint.position.longitude) / 2,
                            newWaypointAltitude,
                            0);
                    // The old first waypoint is now at index 1; copying its flag keeps the split
                    // drone leg in the same activation state.
                    waypointsManager.waypoints.get(0).activated = waypointsManager.waypoints.get(1).activated;
                    if (selectedWaypointIndex >= 0) selectedWaypointIndex = -1;
                    return true;
                }
            }
        }

        // Start dragging a new waypoint in between existing waypoints?
        for (int i = 1; i < waypointsManager.waypoints.size(); i++) {
            // Insert icons between neighbouring waypoints; a leg whose end waypoint is starting or
            // executing has no insert icon.
            WaypointInfo prevWaypoint = waypointsManager.waypoints.get(i - 1);
            float prevWaypointWindowY = (float) (prevWaypoint.altitude - worldOriginAltitude);
            WaypointInfo laterWaypoint = waypointsManager.waypoints.get(i);
            float laterWaypointWindowY = (float) (laterWaypoint.altitude - worldOriginAltitude);
            if ((!laterWaypoint.starting) && (!laterWaypoint.executing)) {
                float addWaypointX = (this.waypointWorldX[i - 1] + this.waypointWorldX[i]) / 2;
                float addWaypointY = (prevWaypointWindowY + laterWaypointWindowY) / 2;
                double snapLeft = addWaypointX - addWaypointIconWidth / 2;
                double snapRight = addWaypointX + addWaypointIconWidth / 2;
                double snapBottom = addWaypointY - addWaypointIconHeight / 2;
                double snapTop = addWaypointY + addWaypointIconHeight / 2;
                if ((snapLeft <= worldX) && (worldX <= snapRight) && (snapBottom <= worldY) && (worldY <= snapTop)) {
                    // Compensate for already-dragged waypoints shifting other waypoints' ordering
                    for (int j = 0; j < controlledWaypoints.size(); j++) {
                        ControlledWaypoint controlledWaypoint = controlledWaypoints.get(j);
                        // Insertion at index i pushes waypoints i and later one place up, so
                        // matching drag entries are shifted.
                        if (controlledWaypoint.waypointIndex >= i) {
                            controlledWaypoint.waypointIndex++;
                        }
                    }
                    ControlledWaypoint controlledWaypoint = new ControlledWaypoint( pointerId, i, (worldX-addWaypointX)/iconWidth, (worldY-addWaypointY)/iconHeight);
                    controlledWaypoint.timeTouchStarted = 0; // So that when we lift up this new waypoint we don't select it
                    controlledWaypoints.add(controlledWaypoint);
                    // The new waypoint lands at index i with the averaged position and altitude of
                    // its two neighbours.
                    waypointsManager.addWaypoint( (prevWaypoint.position.latitude + laterWaypoint.position.latitude) / 2,
                            (prevWaypoint.position.longitude + laterWaypoint.position.longitude) / 2,
                            (prevWaypoint.altitude + laterWaypoint.altitude) / 2,
                            i);
                    // The new waypoint takes the activation of the leg it splits, whose end
                    // waypoint is now at i + 1.
                    waypointsManager.waypoints.get(i).activated = waypointsManager.waypoints.get(i+1).activated;
                    if (selectedWaypointIndex >= 0) selectedWaypointIndex = -1;
                    return true;
                }
            }
        }

        // Becomes true when a leg toggle is armed; it is the return value if no later test claims
        // the touch.
        boolean clickWassomethingToggleable = false;

        // Start touching a line segment to toggle activation mode?
        if (app.waypointActivationEnabled) {
            // From drone to first waypoint
            if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng)) && (!Double.isNaN(droneAlt)) && (waypointsManager.waypoints.size() > 0)) {
                // Hit test on the drone leg, with a tolerance of 5 dp on either side of the line.
                double droneWindowY = droneAlt - worldOriginAltitude;
                WaypointInfo waypointInfo = waypointsManager.waypoints.get(0);
                double waypointX = waypointWorldX[0];
                double waypointY = waypointInfo.altitude - worldOriginAltitude;
                boolean droneTriangleTouched = false;
                // When drone and waypoint share an altitude the two legs collapse to one line, so
                // the plain test below handles it.
                if (isSafelyGotoFirstWaypoint && (droneWindowY != waypointY)) {
                    // First leg: from the drone to the inflection point
                    double targetX;
                    double targetY;
                    // A drone lower than the waypoint climbs first, so the corner is above the
                    // drone; otherwise the drone flies level first, and the corner is above or
                    // below the waypoint.
                    if (droneWindowY < waypointY) {
                        targetX = worldPadding;
                        targetY = waypointY;
                    } else {
                        targetX = waypointX;
                        targetY = droneWindowY;
                    }
                    pathLineSegmentHitboxTester.a.x = worldPadding;
                    pathLineSegmentHitboxTester.a.y = droneWindowY;
                    pathLineSegmentHitboxTester.b.x = targetX;
                    pathLineSegmentHitboxTester.b.y = targetY;
                    // The code uses l as the projected distance along the segment and t as the
                    // signed perpendicular offset, so a hit needs l within the segment and t
                    // within the tolerance.
                    double distanceAlongLine = pathLineSegmentHitboxTester.l(worldX, worldY);
                    boolean touchingFirstPartOfVerticalTriangle = false;
                    if ((0 <= distanceAlongLine) && (distanceAlongLine <= pathLineSegmentHitboxTester.length())) {
                        double perpendicularDistance = pathLineSegmentHitboxTester.t(worldX, worldY);
                        double maxDistanceInPixelsFromLine = pixelsPerDp*worldUnitsPerPixel*5;
                        touchingFirstPartOfVerticalTriangle = (-maxDistanceInPixelsFromLine <= perpendicularDistance) && (perpendicularDistance <= maxDistanceInPixelsFromLine);
                    }
                    // Second leg: from the inflection point to the first waypoint
                    boolean touchingSecondPartOfVerticalTriangle = false;
                    if (!touchingFirstPartOfVerticalTriangle) {
                        pathLineSegmentHitboxTester.a.x = targetX;
                        pathLineSegmentHitboxTester.a.y = targetY;
                        pathLineSegmentHitboxTester.b.x = waypointX;
                        pathLineSegmentHitboxTester.b.y = waypointY;
                        distanceAlongLine = pathLineSegmentHitboxTester.l(worldX, worldY);
                        if ((0 <= distanceAlongLine) && (distanceAlongLine <= pathLineSegmentHitboxTester.length())) {
                            double perpendicularDistance = pathLineSegmentHitboxTester.t(worldX, worldY);
                            double maxDistanceInPixelsFromLine = pixelsPerDp*worldUnitsPerPixel*5;
                            touchingSecondPartOfVerticalTriangle = (-maxDistanceInPixelsFromLine <= perpendicularDistance) && (perpendicularDistance <= maxDistanceInPixelsFromLine);
                        }
                    }
                    // Touching either leg counts as touching the drone leg.
                    droneTriangleTouched = touchingFirstPartOfVerticalTriangle || touchingSecondPartOfVerticalTriangle;
                } else {
                    pathLineSegmentHitboxTester.a.x = worldPadding;
                    pathLineSegmentHitboxTester.a.y = droneWindowY;
                    pathLineSegmentHitboxTester.b.x = waypointX;
                    pathLineSegmentHitboxTester.b.y = waypointY;
                    double distanceAlongLine = pathLineSegmentHitboxTester.l(worldX, worldY);
                    if ((0 <= distanceAlongLine) && (distanceAlongLine <= pathLineSegmentHitboxTester.length())) {
                        double perpendicularDistance = pathLineSegmentHitboxTester.t(worldX, worldY);
                        double maxDistanceInPixelsFromLine = pixelsPerDp*worldUnitsPerPixel*5;
                        droneTriangleTouched = (-maxDistanceInPixelsFromLine <= perpendicularDistance) && (perpendicularDistance <= maxDistanceInPixelsFromLine);
                    }
                }
                // A leg whose end waypoint is starting or executing cannot be toggled.
                if (droneTriangleTouched && (!waypointInfo.starting) && (!waypointInfo.executing)) {
                    clickWassomethingToggleable = true;
                    pointerIdTogglingWaypointActivation = pointerId;
                    waypointIdBeingToggled = 0;
                    pointerIdTogglingWaypointActivationDownTime = System.currentTimeMillis();
                }
            }

            // From waypoint to next waypoint
            for (int i = 1; i < waypointsManager.waypoints.size(); i++) {

                // Waypoint-to-waypoint legs use a wider 10 dp tolerance. If several legs are hit,
                // the last one in the loop is the one armed.
                double prevWaypointX = waypointWorldX[i - 1];
                double prevWaypointY = waypointsManager.waypoints.get(i - 1).altitude - worldOriginAltitude;
                WaypointInfo laterWaypointInfo = waypointsManager.waypoints.get(i);
                float laterWaypointX = waypointWorldX[i];
                double laterWaypointY = laterWaypointInfo.altitude - worldOriginAltitude;
                pathLineSegmentHitboxTester.a.x = prevWaypointX;
                pathLineSegmentHitboxTester.a.y = prevWaypointY;
                pathLineSegmentHitboxTester.b.x = laterWaypointX;
                pathLineSegmentHitboxTester.b.y = laterWaypointY;
                double distanceAlongLine = pathLineSegmentHitboxTester.l(worldX, worldY);
                if ((0 <= distanceAlongLine) && (distanceAlongLine <= pathLineSegmentHitboxTester.length())) {
                    double perpendicularDistance = pathLineSegmentHitboxTester.t(worldX, worldY);
                    double maxDistanceInPixelsFromLine = pixelsPerDp * worldUnitsPerPixel * 10;
                    if ((-maxDistanceInPixelsFromLine <= perpendicularDistance) && (perpendicularDistance <= maxDistanceInPixelsFromLine)) {
                        if ((!laterWaypointInfo.starting) && (!laterWaypointInfo.executing)) {
                            clickWassomethingToggleable = true;
                            pointerIdTogglingWaypointActivation = pointerId;
                            waypointIdBeingToggled = i;
                            pointerIdTogglingWaypointActivationDownTime = System.currentTimeMillis();
                            if (selectedWaypointIndex >= 0) selectedWaypointIndex = -1;
                        }
                    }
                }
            }
        }

        // Start dragging snap line?
        pointerSegmentIterator.reset();
        // The snap line runs snapAltAgl above the terrain in AGL mode (snapMode 0), or at the
        // fixed snapAltAtl altitude in ATL mode, so its world y is found under the touch x.
        double terrainAltitudeOfPointerX = pointerSegmentIterator.getAltitudeOfTerrain(worldX);
        double snapAGLWorldYOfPointerX = (app.preferences.snapMode.get() == 0)? terrainAltitudeOfPointerX + app.preferences.snapAltAgl.get() - worldOriginAltitude : app.preferences.snapAltAtl.get() - worldOriginAltitude;
        double distanceFromSnapLineInWorldVerticalDistance = Math.abs(worldY - snapAGLWorldYOfPointerX);
        double pixelsFromSnapLine = 10;
        // A touch within 10 dp vertically of the snap line starts a snap-line drag, which takes
        // priority over any toggle armed above.
        if (distanceFromSnapLineInWorldVerticalDistance < pixelsPerDp * worldUnitsPerPixel * pixelsFromSnapLine) {
            pointerIdControllingSnapLine = pointerId;
            pointerControllingSnapLineWorldX = worldX;
            pointerControllingSnapLineWorldY = worldY;
            if (selectedWaypointIndex >= 0) selectedWaypointIndex = -1;
            return true;
        }

        // A touch on empty space clears the selection.
        if (selectedWaypointIndex >= 0) selectedWaypointIndex = -1;
        return(clickWassomethingToggleable);
    }

    /**
     * Carries on the gesture that pointerDown recorded for this pointer: either the snap-line drag
     * or a waypoint drag. Each waypoint drag recomputes cached x positions, applies snapping and
     * clamps altitude to the flight limits.
     */
    @Override
    public void pointerMoved(int pointId, double worldX, double worldY, double worldUnitsPerPixel) {
        WaypointsManager waypointsManager = app.waypointsManager;
        // NaN when unknown; the AGL snapping below then treats the ground as level with the
        // reference.
        double referenceElevation = waypointsManager.getReferenceElevation();

        // Moving the snap line?
        if (pointId == pointerIdControllingSnapLine) {
            // In AGL mode the new clearance is the finger's altitude minus the terrain under it.
            // For example, origin 125, world y -25 and terrain 40 give round(-25 - 40 + 125) = 60.
            if (app.preferences.snapMode.get() == 0) {
                int originalAGL = app.preferences.snapAltAgl.get();
                pointerSegmentIterator.reset();
                double terrainAltitude = pointerSegmentIterator.getAltitudeOfTerrain(worldX);
                if (!Double.isNaN(terrainAltitude)) {
                    int terrainAGL = (int) Math.round(worldY - terrainAltitude + worldOriginAltitude);
                    // Clearance is clamped at 0 so the snap line cannot go below the terrain.
                    if (terrainAGL < 0) terrainAGL = 0;
                    app.preferences.snapAltAgl.set(terrainAGL);
                    // Waypoints are swept from the old clearance to the new one, so the stored
                    // snap value and the waypoints are updated together.
                    waypointsManager.sweepSnapAltitudeAgl(originalAGL, terrainAGL);
                } else {
                    // Without terrain the finger's absolute altitude becomes the clearance.
                    int AGL = (int) Math.round(worldOriginAltitude + worldY);
                    if (AGL < 0) AGL = 0;
                    app.preferences.snapAltAgl.set(AGL);
                    waypointsManager.sweepSnapAltitudeAgl(originalAGL, AGL);
                }
            } else { // Absolute
                // In ATL mode the finger's altitude is taken as is, without clamping.
                int originalATL = app.preferences.snapAltAtl.get();
                int altitude = (int) Math.round(worldOriginAltitude + worldY);
                app.preferences.snapAltAtl.set(altitude);
                waypointsManager.sweepSnapAltitudeAtl(originalATL, altitude);
            }
            pointerControllingSnapLineWorldX = worldX;
            pointerControllingSnapLineWorldY = worldY;
        } else {
            // Moving controlled waypoint?
            for (int i = 0; i < controlledWaypoints.size(); i++) {
                // Only the first drag entry owned by this pointer is handled, and the method
                // returns right after it.
                ControlledWaypoint controlledWaypoint = controlledWaypoints.get(i);
                if (controlledWaypoint.pointerId == pointId) {
                    // A stale index means the waypoint vanished since the drag began, so the entry
                    // is dropped in the else branch.
                    if (waypointsManager.waypoints.size() > controlledWaypoint.waypointIndex) {
                        float iconScale = pixelsPerDp*0.5f;
                        double iconHeight = app.unactivatedWaypoint.getHeight() * iconScale * worldUnitsPerPixel;
                        double iconWidth = app.unactivatedWaypoint.getWidth() * iconScale * worldUnitsPerPixel;
                        // Subtracting the stored fraction of the icon height keeps the point of
                        // the icon that was touched under the finger.
                        double waypointWorldYAGL = worldY - controlledWaypoint.pointerTouchPositionOnIconY * iconHeight;
                        double waypointWorldYXOffset = controlledWaypoint.pointerTouchPositionOnIconX;
                        WaypointInfo waypointInfo = waypointsManager.waypoints.get(controlledWaypoint.waypointIndex);
                        if ((!waypointInfo.executing) && (!waypointInfo.starting)) {
                            // The altitude is written straight into the shared list, so the next
                            // frame and other gestures see it at once.
                            waypointInfo.altitude = waypointWorldYAGL + worldOriginAltitude;
                            // Re-compute waypoint world x positions based on this new info
                            if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng))) {
                                lltm.updateCenter(droneLat, droneLng);
                            }
                            // 128 cannot be a component of a unit vector, so it marks that no
                            // direction into the dragged waypoint has been found yet.
                            double prevWaypointWorldX = 128; // No direction yet
                            double prevWaypointWorldY = 128; // No direction yet
                            double accumulatedDistance = worldPadding;
                            for (int j = 0; j < waypointsManager.waypoints.size(); j++) { // Recompute all with the change we just made
                                WaypointInfo info = waypointsManager.waypoints.get(j);
                                double xInMeters = 0;
                                double yInMeters = 0;
                                if ((j > 0) || (!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng))) {
                                    xInMeters = lltm.x(info.position);
                                    yInMeters = lltm.y(info.position);
                                    double distanceInMeters = Math.sqrt(xInMeters * xInMeters + yInMeters * yInMeters);
                                    accumulatedDistance += distanceInMeters;
                                    if (j == controlledWaypoint.waypointIndex) {
                                        // Unit direction of the leg arriving at the dragged
                                        // waypoint, kept to compare with the leg leaving it.
                                        prevWaypointWorldX = xInMeters/distanceInMeters;
                                        prevWaypointWorldY = yInMeters/distanceInMeters;
                                    } else if (j == controlledWaypoint.waypointIndex + 1) {
                                        double waypointWorldX = xInMeters/distanceInMeters;
                                        double waypointWorldY = yInMeters/distanceInMeters;
                                        // If the angle would result in too sharp of a turn, move the dragged waypoint along the line from the previous waypoint
                                        if (prevWaypointWorldX != 128) {
                                            double dx = waypointWorldX - prevWaypointWorldX;
                                            double dy = waypointWorldY - prevWaypointWorldY;
                                            // For two unit vectors the squared gap equals 2 - 2cos
                                            // of the angle between them, so 0.008 corresponds to
                                            // an angle under about 5 degrees.
                                            if (dx*dx+dy*dy < 0.008) {
                                                double lat0, lng0;
                                                float xInWorld0;
                                                if (controlledWaypoint.waypointIndex > 0) {
                                                    xInWorld0 = this.waypointWorldX[controlledWaypoint.waypointIndex-1];
                                                    lat0 = waypointsManager.waypoints.get(controlledWaypoint.waypointIndex - 1).position.latitude;
                                                    lng0 = waypointsManager.waypoints.get(controlledWaypoint.waypointIndex - 1).position.longitude;
                                                } else {
                                                    xInWorld0 = worldPadding;
                                                    lat0 = droneLat;
                                                    lng0 = droneLng;
                                                }
                                                float xInWorld = (float)accumulatedDistance;
                                                double lat = info.position.latitude;
                                                double lng = info.position.longitude;
                                                // Needs more than 8 world units of room, and keeps
                                                // worldX at least 4 units from each end before
                                                // turning it into a ratio along the line.
                                                if (xInWorld > xInWorld0 + 8) { // Require at least 8 world units between where we just dragged and the waypoint before
                                                    worldX = (worldX < xInWorld0 + 4)? xInWorld0 + 4: worldX;
                                                    worldX = (worldX > xInWorld - 4)? xInWorld - 4: worldX;
                                                    double ratio = (worldX - xInWorld0) / (xInWorld - xInWorld0);
                                                    info.position.latitude = lat0 + (lat-lat0)*ratio;
                                                    info.position.longitude = lng0 + (lng-lng0)*ratio;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Writes the field, so the insert-icon tests in pointerDown see
                                // positions updated by this drag.
                                waypointWorldX[j] = (float) accumulatedDistance;
                                lltm.updateCenter(info.position.latitude, info.position.longitude);
                            }
                            // Snap to AGL/ATL altitude?
                            if (app.preferences.snapMode.get() == 0) {
                                // waypointAGL holds the ground height relative to the reference,
                                // so the snap target is that height plus the configured clearance.
                                int snapAltAGL = app.preferences.snapAltAgl.get();
                                double waypointAGL = 0;
                                if (!Double.isNaN(referenceElevation)) {
                                    double waypointElevation = app.elevationMapManager.getHeight(waypointInfo.position.latitude, waypointInfo.position.longitude);
                                    if (!Double.isNaN(waypointElevation)) {
                                        waypointAGL = waypointElevation - referenceElevation;
                                    }
                                }
                                double errorToSnapAltitude = waypointAGL+snapAltAGL-waypointInfo.altitude;
                                double snapToErrorThresholdInPixels = 15;
                                // Snaps when within 15 dp on screen. At 0.5 world units per pixel
                                // and 2 px per dp, that is within 15 world units of the target.
                                if (Math.abs(errorToSnapAltitude) / worldUnitsPerPixel / pixelsPerDp < snapToErrorThresholdInPixels) {
                                    waypointInfo.altitude = waypointAGL+snapAltAGL;
                                }
                            } else { // Mode is ATL
                                double snapAltATL = app.preferences.snapAltAtl.get();
                                double errorToSnapAltitude = snapAltATL-waypointInfo.altitude;
                                double snapToErrorThresholdInPixels = 15;
                                if (Math.abs(errorToSnapAltitude) / worldUnitsPerPixel / pixelsPerDp < snapToErrorThresholdInPixels) {
                                    waypointInfo.altitude = snapAltATL;
                                }
                            }
                            // Snap to min/max flight altitude?
                            if (waypointInfo.altitude > waypointsManager.maxFlightAltitude) {
                                // Clamping runs after snapping, so the flight altitude limits win
                                // over a snap target outside them.
                                waypointInfo.altitude = waypointsManager.maxFlightAltitude;
                            } else if (waypointInfo.altitude < waypointsManager.minFlightAltitude) {
                                waypointInfo.altitude = waypointsManager.minFlightAltitude;
                            }
                            // Lets the waypoints manager act on the moved waypoint's
                            // acknowledgement state, passing the index stored in the waypoint
                            // itself.
                            waypointsManager.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(waypointInfo.index);
                        }
                    } else {
                        controlledWaypoints.remove(i); // Waypoint was deleted
                    }
                    return;
                }
            }
        }
    }

    /**
     * Ends whichever gesture this pointer owned. The warning and snap-line cases return at once,
     * the toggle case continues to the drag release below, and a short waypoint press toggles
     * selection.
     */
    @Override
    public void pointerUp(int pointId) {
        // Warning clicked?
        if (pointId == pointerIdClickingOnWarning) {
            // Only a release within 500 ms of the press counts as a tap on the warning.
            if (System.currentTimeMillis() - pointerClickOnWarningStartTime < 500) {
                boolean missionExecuting = StaticApp.getInstance().waypointsManager.acknowledgeUnsafeWarningAndContinueChecking();
                if (missionExecuting) {
                    zoomAllTheWayOut();
                } else {
                    // 0.03 dp of world per window unit is below the 0.05 threshold, so after
                    // focusing the warning text is drawn and touchable again.
                    focusOn((float) (app.waypointsManager.unsafePointDistanceToFirstWaypointAtTimeOfComputation
                                    + app.waypointsManager.unsafePointDistanceAfterTheFirstWaypoint),
                            (float) app.waypointsManager.unsafePointAltitude,
                            StaticApp.getInstance().pixelsPerDp * 0.03f);
                }
            }
            // Cleared even after a long press, so a later release by this pointer id is not taken
            // for a warning tap.
            pointerIdClickingOnWarning = -1;
            return;
        }
        // Toggle waypoint activation?
        if (pointId == pointerIdTogglingWaypointActivation) {
            if (System.currentTimeMillis() - pointerIdTogglingWaypointActivationDownTime < 500) {
                // Flips the leg that ends at this waypoint; index 0 is the drone leg.
                app.waypointsManager.waypoints.get(waypointIdBeingToggled).activated = !app.waypointsManager.waypoints.get(waypointIdBeingToggled).activated;
            }
            pointerIdTogglingWaypointActivation = -1;
        }
        // Let go of snap line?
        if (pointId == pointerIdControllingSnapLine) {
            pointerIdControllingSnapLine = -1;
            return;
        }
        // Let go of controlled waypoint?
        for (int i = 0; i < controlledWaypoints.size(); i++) {
            ControlledWaypoint controlledWaypoint = controlledWaypoints.get(i);
            if (controlledWaypoint.pointerId == pointId) {
                // A drag released within 200 ms counts as a tap; tapping the selected waypoint
                // deselects it, and tapping another selects that one.
                if (System.currentTimeMillis() - controlledWaypoint.timeTouchStarted <= 200) {
                    if (selectedWaypointIndex == controlledWaypoint.waypointIndex) {
                        selectedWaypointIndex = -1;
                    } else {
                        selectedWaypointIndex = controlledWaypoint.waypointIndex;
                    }
                }
                controlledWaypoints.remove(i);
                // The drag may have raised or lowered the altitude range, so the world is resized
                // after release.
                recalculateWorldSize();
                return;
            }
        }
    }

    /**
     * Inequality that treats two NaNs as equal: NaN against a number is unequal, and NaN against
     * NaN is equal.
     */
    private boolean notEquals(double a, double b) {
        return (Double.isNaN(a) ? !Double.isNaN(b) : !(a == b));
    }

    /**
     * Stores the latest drone state; NaN latitude or longitude switches all path logic to no-drone
     * mode until a later call.
     */
    public void updateDroneInfo(double droneLat, double droneLng, double droneAlt, double referenceLat, double referenceLng, int numWaypointsReached) {
        this.droneLat = droneLat;
        this.droneLng = droneLng;
        this.droneAlt = droneAlt;
        this.referenceLat = referenceLat;
        this.referenceLng = referenceLng;
        this.numWaypointsReached = numWaypointsReached;
        recalculateWorldSize();
    }

    /**
     * Rebuilds the world size. The width is the whole path length plus padding at both ends, and
     * the height is the altitude range including the drone, terrain, preference altitudes and 0.
     */
    private void recalculateWorldSize() {
        pathAnalyzer.reset();
        WaypointsManager waypointsManager = app.waypointsManager;
        double referenceElevation = waypointsManager.getReferenceElevation();

        // The ground reference level and both altitude preferences always stay in view, even with
        // no mission.
        pathAnalyzer.updateMinMaxAltitudes(0);
        pathAnalyzer.updateMinMaxAltitudes(app.preferences.getLowAltitudePreference());
        pathAnalyzer.updateMinMaxAltitudes(app.preferences.getAirspaceAltitudePreference());
        // Account for drone
        if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng))) {
            // Ground under the drone relative to the reference is included; when either elevation
            // is NaN the analyzer ignores the result.
            pathAnalyzer.updateMinMaxAltitudes(app.elevationMapManager.getHeight(droneLat, droneLng) - referenceElevation);
            pathAnalyzer.updateMinMaxAltitudes(droneAlt);
            if (waypointsManager.waypoints.size() > 0) {
                WaypointInfo waypointInfo = waypointsManager.waypoints.get(0);
                pathAnalyzer.analyzeSegment(droneLat, droneLng, droneAlt, waypointInfo.position.latitude, waypointInfo.position.longitude, waypointInfo.altitude, referenceElevation);
            }
        }
        // Account for waypoints
        if (waypointsManager.waypoints.size() > 0) {
            // The first waypoint's altitude is added on its own, since with no drone no segment
            // ends at it.
            pathAnalyzer.updateMinMaxAltitudes(waypointsManager.waypoints.get(0).altitude);
        }
        for (int i = 1; i < waypointsManager.waypoints.size(); i++) {
            pathAnalyzer.updateMinMaxAltitudes(waypointsManager.waypoints.get(i).altitude);
            WaypointInfo start = waypointsManager.waypoints.get(i-1);
            WaypointInfo end = waypointsManager.waypoints.get(i);
            pathAnalyzer.analyzeSegment(start.position.latitude, start.position.longitude, start.altitude, end.position.latitude, end.position.longitude, end.altitude, referenceElevation);
        }
        // For example, a 400 m path with altitudes -20 to 120 gives a world of 410 by 150, 10
        // units of slack added to the 140 altitude range.
        worldWindowKnob.setWorldSize((float)pathAnalyzer.totalMissionDistance+worldPadding*2, (float) (pathAnalyzer.maxAlt - pathAnalyzer.minAlt + 10));
        // Places the origin 5 units above the highest altitude, so the top of the altitude range
        // has 5 units to spare.
        worldOriginAltitude = pathAnalyzer.maxAlt+5;
    }

    /**
     * Entry point for callers that edited the waypoint list elsewhere.
     */
    public void notifyWaypointsChanged() {
        recalculateWorldSize();
    }

    /**
     * Clips a line to the canvas one edge at a time by linear interpolation, then draws it with
     * the given paint so the dash pattern keeps the phase of the unclipped line.
     */
    private void drawDashedLine(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
        // Clip the line to the canvas
        float clippedStartX;
        float clippedStartY;
        // Left edge: the end left of 0 moves to x = 0 along the line. For example, (-100, 0) to
        // (100, 50) starts again at (0, 25).
        if ((startX < 0) && (0 < endX)) {
            clippedStartY = startY+(endY-startY)*((0-startX)/(endX-startX));
            clippedStartX = 0;
        } else if ((endX < 0) && (0 < startX)) {
            clippedStartX = startX;
            clippedStartY = startY;
            endY = (endY-startY)*((0-startX)/(endX-startX))+startY;
            endX = 0;
        } else {
            clippedStartY = startY;
            clippedStartX = startX;
        }
        // Right, top and bottom edges are handled the same way, each working on the already
        // clipped points.
        if ((clippedStartX < canvas.getWidth()) && (canvas.getWidth() < endX)) {
            endY = (endY-clippedStartY)*((canvas.getWidth()-clippedStartX)/(endX-clippedStartX))+clippedStartY;
            endX = canvas.getWidth();
        } else if ((endX < canvas.getWidth()) && (canvas.getWidth() < clippedStartX)) {
            clippedStartY += (endY-clippedStartY)*((canvas.getWidth()-clippedStartX)/(endX-clippedStartX));
            clippedStartX = canvas.getWidth();
        }
        if ((clippedStartY < 0) && (0 < endY)) {
            clippedStartX += (endX-clippedStartX)*((0-clippedStartY)/(endY-clippedStartY));
            clippedStartY = 0;
        } else if ((endY < 0) && (0 < clippedStartY)) {
            endX = (endX-clippedStartX)*((0-clippedStartY)/(endY-clippedStartY))+clippedStartX;
            endY = 0;
        }
        if ((clippedStartY < canvas.getHeight()) && (canvas.getHeight() < endY)) {
            endX = (endX-clippedStartX)*((canvas.getHeight()-clippedStartY)/(endY-clippedStartY))+clippedStartX;
            endY = canvas.getHeight();
        } else if ((endY < canvas.getHeight()) && (canvas.getHeight() < clippedStartY)) {
            clippedStartX += (endX-clippedStartX)*((canvas.getHeight()-clippedStartY)/(endY-clippedStartY));
            clippedStartY = canvas.getHeight();
        }
        // Shift the clipped start back so the dashes stay aligned with the unclipped start
        float dx = clippedStartX-startX;
        float dy = clippedStartY-startY;
        // Moves the start back by the leftover of the clipped length modulo the 20 dp dash period.
        // Continuing the example at 1 px per dp, the clipped length is 103.08, so the start moves
        // back 3.08 and lies exactly 100, five whole periods, from the original start.
        float m = (float) Math.sqrt(dx*dx + dy*dy);
        if (m > 0) {
            float dashGap = pixelsPerDp*20;
            float subpix = m % dashGap;
            clippedStartX -= (dx / m) * subpix;
            clippedStartY -= (dy / m) * subpix;
        }
        linePath.reset();
        linePath.moveTo(clippedStartX, clippedStartY);
        linePath.lineTo(endX, endY);
        canvas.drawPath(linePath, paint);
    }

    /**
     * Repaints the whole view in layers: sky and altitude bands, terrain and trees, flight limits,
     * bend lines, snap guides, path legs, insert icons, labels, waypoints, drone, warnings and
     * scales. It then invalidates itself, so drawing runs every frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Updates the world window first so every conversion below uses this frame's scroll and
        // zoom.
        worldWindowKnob.update();

        // Buffers only grow, to four floats per canvas column.
        if (terrainLinePoints.length < canvas.getWidth() * 4) {
            terrainLinePoints = new float[canvas.getWidth() * 4];
        }
        if (treeLinePoints.length < canvas.getWidth() * 4) {
            treeLinePoints = new float[canvas.getWidth() * 4];
        }

        // Draw terrain and sky
        double referenceElevation = StaticApp.getInstance().waypointsManager.getReferenceElevation();
        // Waypoints at or beyond this index are drawn smaller and their legs more densely dashed.
        final int maxWaypoints = StaticApp.getInstance().preferences.maxNumWaypointsToUpload.get();
        // The terrain loop below calls the iterator column by column with rising world x, which is
        // the order its forward walk needs.
        onDrawSegmentIterator.reset();
        // Band heights in window pixels. Terrain columns are later redrawn shifted up by these
        // amounts to paint the airspace and low-altitude bands.
        float lowAltPx = app.preferences.getLowAltitudePreference() / worldWindowKnob.worldUnitsPerWindowUnit();
        float airspaceAltPx = app.preferences.getAirspaceAltitudePreference() / worldWindowKnob.worldUnitsPerWindowUnit();
        float gradientHeight = (lowAltPx > airspaceAltPx) ? lowAltPx : airspaceAltPx;
        if (lowAltPx <= 0) {
            for (int i = 0; i < canvas.getWidth(); i++) {
                float windowX = i;
                float worldX = worldWindowKnob.worldX(windowX, 0);
                double terrainAltitude = onDrawSegmentIterator.getAltitudeOfTerrain(worldX);
                float windowY = worldWindowKnob.windowY(worldX, (float) (terrainAltitude - worldOriginAltitude));
                terrainLinePoints[i * 4 + 0] = windowX;
                terrainLinePoints[i * 4 + 1] = windowY;
                terrainLinePoints[i * 4 + 2] = windowX;
                // Columns run past the bottom by the taller band's height, so when shifted up by a
                // band they still reach the canvas bottom.
                terrainLinePoints[i * 4 + 3] = canvas.getHeight() + gradientHeight;
                // Terrain below the view gives a zero-length column instead of a line drawn
                // upward.
                if (terrainLinePoints[i * 4 + 3] < terrainLinePoints[i * 4 + 1]) {
                    terrainLinePoints[i * 4 + 3] = terrainLinePoints[i * 4 + 1];
                }
            }
        } else {
            for (int i = 0; i < canvas.getWidth(); i++) {
                float windowX = i;
                float worldX = worldWindowKnob.worldX(windowX, 0);
                double terrainAltitude = onDrawSegmentIterator.getAltitudeOfTerrain(worldX);
                float windowY = worldWindowKnob.windowY(worldX, (float) (terrainAltitude - worldOriginAltitude));
                terrainLinePoints[i * 4 + 0] = windowX;
                terrainLinePoints[i * 4 + 1] = windowY;
                terrainLinePoints[i * 4 + 2] = windowX;
                terrainLinePoints[i * 4 + 3] = canvas.getHeight() + gradientHeight;
                if (terrainLinePoints[i * 4 + 3] < terrainLinePoints[i * 4 + 1]) {
                    terrainLinePoints[i * 4 + 3] = terrainLinePoints[i * 4 + 1];
                }
                // Fake trees: triangle wave along the terrain
                float distanceFromWorldWidth = worldX - worldWindowKnob.worldWidth();
                if (distanceFromWorldWidth < 0) distanceFromWorldWidth = -distanceFromWorldWidth;
                // Triangle wave measured from the world's right edge: height rises to the
                // low-altitude value and falls back every 2 x low / 3 world units. With low 30,
                // the distances 5 and 15 both give a height of 15.
                float treeSize = distanceFromWorldWidth * 3.0f % (app.preferences.getLowAltitudePreference() * 2);
                if (treeSize > app.preferences.getLowAltitudePreference()) treeSize = app.preferences.getLowAltitudePreference() * 2 - treeSize;
                float treeHeight = treeSize / worldWindowKnob.worldUnitsPerWindowUnit(); // Scale to draw with the right size
                treeLinePoints[i * 4 + 0] = windowX;
                treeLinePoints[i * 4 + 1] = windowY - treeHeight;
                treeLinePoints[i * 4 + 2] = windowX;
                treeLinePoints[i * 4 + 3] = windowY;
            }
        }
        // Sky first, then airspace band, low-altitude band, trees and terrain, so each layer
        // covers the one before it.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), skyPaint);
        if (airspaceAltPx > 0) {
            canvas.save();
            // The whole terrain column set is shifted up by the band height, so the band follows
            // the terrain contour.
            canvas.translate(0, -airspaceAltPx);
            canvas.drawLines(terrainLinePoints, 0, canvas.getWidth() * 4, airspacePaint);
            canvas.restore();
        }
        if (lowAltPx > 0) {
            canvas.save();
            canvas.translate(0, -lowAltPx);
            canvas.drawLines(terrainLinePoints, 0, canvas.getWidth() * 4, lowAltitudePaint);
            canvas.restore();
            // Trees are drawn now, before treeLinePoints is reused below for the bend lines.
            canvas.drawLines(treeLinePoints, 0, canvas.getWidth() * 4, treePaint);
        }
        canvas.drawLines(terrainLinePoints, 0, canvas.getWidth() * 4, terrainPaint);

        // Draw max and min flight altitude lines
        float y = worldWindowKnob.windowY(0, (float)(StaticApp.getInstance().waypointsManager.maxFlightAltitude-worldOriginAltitude));
        // Both flight altitude limits share the red line paint.
        canvas.drawLine(0, y, canvas.getWidth(), y, maxFlightAltitudeLinePaint);
        y = worldWindowKnob.windowY(0, (float)(StaticApp.getInstance().waypointsManager.minFlightAltitude-worldOriginAltitude));
        canvas.drawLine(0, y, canvas.getWidth(), y, maxFlightAltitudeLinePaint);

        // Draw worldBends
        WaypointsManager waypointsManager = app.waypointsManager;
        // Recomputes leg directions to place a full-height line wherever the path turns by at
        // least about 5 degrees.
        if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng))) {
            lltm.updateCenter(droneLat, droneLng);
        }
        double prevWaypointWorldX = 128; // No previous direction yet
        double prevWaypointWorldY = 128; // No previous direction yet
        double accumulatedDistance = worldPadding;
        double prevAccumulatedDistance = worldPadding;
        int numberWorldBendLinesToDraw = 0;
        for (int i = 0; i < waypointsManager.waypoints.size(); i++) {
            WaypointInfo info = waypointsManager.waypoints.get(i);
            double waypointDirectionX;
            double waypointDirectionY = 0;
            // Without a drone the first waypoint has no incoming leg, so its direction and
            // distance stay zero.
            if ((i <= 0) && (Double.isNaN(droneLat) || Double.isNaN(droneLng))) {
                waypointDirectionX = 0;
            } else {
                double xInMeters = lltm.x(info.position);
                double yInMeters = lltm.y(info.position);
                double distanceInMeters = Math.sqrt(xInMeters * xInMeters + yInMeters * yInMeters);
                waypointDirectionX = xInMeters / distanceInMeters;
                waypointDirectionY = yInMeters / distanceInMeters;
                accumulatedDistance += distanceInMeters;
            }
            if (i > 0) {
                double dx = waypointDirectionX - prevWaypointWorldX;
                double dy = waypointDirectionY - prevWaypointWorldY;
                // A line goes at the start of the leg, which is the previous waypoint's x. Without
                // a drone the first waypoint also gets a line.
                if ((dx * dx + dy * dy >= 0.008) || ((i == 1) && ((Double.isNaN(droneLat) || (Double.isNaN(droneLng))))) ) {
                    treeLinePoints[numberWorldBendLinesToDraw * 4 + 0] = worldWindowKnob.windowX((float)prevAccumulatedDistance, 0);
                    treeLinePoints[numberWorldBendLinesToDraw * 4 + 1] = 0;
                    treeLinePoints[numberWorldBendLinesToDraw * 4 + 2] = treeLinePoints[numberWorldBendLinesToDraw * 4 + 0];
                    treeLinePoints[numberWorldBendLinesToDraw * 4 + 3] = canvas.getHeight();
                    numberWorldBendLinesToDraw++;
                }
            }
            // A final line marks the end of the path at the last waypoint.
            if (i == waypointsManager.waypoints.size()-1) {
                treeLinePoints[numberWorldBendLinesToDraw * 4 + 0] = worldWindowKnob.windowX((float)accumulatedDistance, 0);
                treeLinePoints[numberWorldBendLinesToDraw * 4 + 1] = 0;
                treeLinePoints[numberWorldBendLinesToDraw * 4 + 2] = treeLinePoints[numberWorldBendLinesToDraw * 4 + 0];
                treeLinePoints[numberWorldBendLinesToDraw * 4 + 3] = canvas.getHeight();
                numberWorldBendLinesToDraw++;
            }
            lltm.updateCenter(info.position.latitude, info.position.longitude);
            prevWaypointWorldX = waypointDirectionX;
            prevAccumulatedDistance = accumulatedDistance;
            prevWaypointWorldY = waypointDirectionY;
        }
        canvas.drawLines(treeLinePoints, 0, numberWorldBendLinesToDraw*4, worldBendPaint);

        // Draw snap grid points
        if (app.preferences.snapMode.get() == 0) {
            // Snap grid in AGL mode: dots follow the terrain at the snap clearance.
            int snapAltAGL = app.preferences.snapAltAgl.get();
            // AGL of 0 is valid since it's possible that the user will start drawing waypoints
            // along terrain.
            if (snapAltAGL >= 0) { // AGL of 0 is valid since it's possible that the user will start drawing waypoints along terrain
                float snapAltPixels = snapAltAGL / worldWindowKnob.worldUnitsPerWindowUnit();
                // About one dot per 20 dp of width, handed to UnitFormatter to pick a rounded
                // spacing.
                int numberOfDots = (int) (canvas.getWidth() / pixelsPerDp / 20);
                double left = worldWindowKnob.worldX(0, 0);
                double right = worldWindowKnob.worldX(canvas.getWidth(), 0);
                double width = worldWindowKnob.getWorldUnitsPerWindowUnit() * canvas.getWidth();
                double demarcationDistance = UnitFormatter.getBisectionalDemarcationDistance(width, numberOfDots);
                // Ticks are aligned relative to the world's right edge by shifting the bounds by
                // worldWidth and back.
                double minx = UnitFormatter.getMinimumDemarcationLowerBound(demarcationDistance, left-worldWindowKnob.worldWidth(), right-worldWindowKnob.worldWidth()) + worldWindowKnob.worldWidth();
                int onDrawSnapLinePointsIdx = 0;
                for (double x = minx; x < right; x += demarcationDistance) {
                    float windowX = worldWindowKnob.windowX((float) x, 0);
                    int windowXIndex = (int) windowX;
                    if ((windowXIndex >= 0) && (windowXIndex < canvas.getWidth())) {
                        snapLinePoints[onDrawSnapLinePointsIdx * 2 + 0] = windowX;
                        // Each dot's y comes from this frame's terrain top at its column, so this
                        // must run after the terrain pass.
                        snapLinePoints[onDrawSnapLinePointsIdx * 2 + 1] = terrainLinePoints[windowXIndex * 4 + 1] - snapAltPixels;
                        onDrawSnapLinePointsIdx++;
                    }
                }
                // Black dots first, then smaller orange ones on top, giving each dot an outline.
                canvas.drawPoints(snapLinePoints, 0, onDrawSnapLinePointsIdx * 2, snapBackgroundPaint);
                canvas.drawPoints(snapLinePoints, 0, onDrawSnapLinePointsIdx * 2, snapPaint);
            }
        } else { // Absolute
            // In ATL mode the dots lie on one horizontal line at the snap altitude.
            int snapAltATL = app.preferences.snapAltAtl.get();
            float windowSnapAltATL = worldWindowKnob.windowY(0, (float)(snapAltATL - worldOriginAltitude));
            int numberOfDots = (int) (canvas.getWidth() / pixelsPerDp / 20);
            double left = worldWindowKnob.worldX(0, 0);
            double right = worldWindowKnob.worldX(canvas.getWidth(), 0);
            double width = worldWindowKnob.getWorldUnitsPerWindowUnit() * canvas.getWidth();
            double demarcationDistance = UnitFormatter.getBisectionalDemarcationDistance(width, numberOfDots);
            double minx = UnitFormatter.getMinimumDemarcationLowerBound(demarcationDistance, left-worldWindowKnob.worldWidth(), right-worldWindowKnob.worldWidth()) + worldWindowKnob.worldWidth();
            int onDrawSnapLinePointsIdx = 0;
            for (double x = minx; x < right; x += demarcationDistance) {
                float windowX = worldWindowKnob.windowX((float) x, 0);
                int windowXIndex = (int) windowX;
                if ((windowXIndex >= 0) && (windowXIndex < canvas.getWidth())) {
                    snapLinePoints[onDrawSnapLinePointsIdx * 2 + 0] = windowX;
                    snapLinePoints[onDrawSnapLinePointsIdx * 2 + 1] = windowSnapAltATL;
                    onDrawSnapLinePointsIdx++;
                }
            }
            canvas.drawPoints(snapLinePoints, 0, onDrawSnapLinePointsIdx * 2, snapBackgroundPaint);
            canvas.drawPoints(snapLinePoints, 0, onDrawSnapLinePointsIdx * 2, snapPaint);
        }

        // Draw snap points
        if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng))) {
            // Refreshes the waypointWorldX field from positions, the same way pointerDown does,
            // for the markers and path below and for later touch tests.
            lltm.updateCenter(droneLat, droneLng);
        }
        accumulatedDistance = worldPadding;
        for (int i = 0; i < waypointsManager.waypoints.size(); i++) {
            WaypointInfo info = waypointsManager.waypoints.get(i);
            double xInMeters = lltm.x(info.position);
            double yInMeters = lltm.y(info.position);
            double distanceInMeters = Math.sqrt(xInMeters*xInMeters+yInMeters*yInMeters);
            if ((i > 0) || ((!Double.isNaN(droneLat))) && (!Double.isNaN(droneLng))) {
                accumulatedDistance += distanceInMeters;
            }
            waypointWorldX[i] = (float)accumulatedDistance;
            lltm.updateCenter(info.position.latitude, info.position.longitude);
        }
        int onDrawSnapLinePointsIdx = 0;
        int snapAltAGL;
        // Without a reference, or in ATL mode, the stored snap value is compared with waypoint
        // altitude directly.
        if ((Double.isNaN(referenceElevation)) || (!(app.preferences.snapMode.get() == 0))) {
            snapAltAGL = app.preferences.snapMode.get() == 0 ? app.preferences.snapAltAgl.get() : app.preferences.snapAltAtl.get();
            for (int i = 0; i < waypointsManager.waypoints.size(); i++) {
                WaypointInfo waypointInfo = waypointsManager.waypoints.get(i);
                double waypointSnapAltitude = snapAltAGL;
                // The tolerance of 0.001 catches the values that pointerMoved writes exactly when
                // it snaps.
                if ((waypointSnapAltitude-0.001 <= waypointInfo.altitude) && (waypointInfo.altitude <= waypointSnapAltitude+0.001)) {
                    float waypointWorldY = (float) (waypointInfo.altitude - worldOriginAltitude);
                    snapLinePoints[onDrawSnapLinePointsIdx * 2 + 0] = worldWindowKnob.windowX(waypointWorldX[i], waypointWorldY);
                    snapLinePoints[onDrawSnapLinePointsIdx * 2 + 1] = worldWindowKnob.windowY(waypointWorldX[i], waypointWorldY);
                    onDrawSnapLinePointsIdx++;
                }
            }
        } else { // snapMode == AGL, and referenceElevation known
            snapAltAGL = app.preferences.snapAltAgl.get();
            for (int i = 0; i < waypointsManager.waypoints.size(); i++) {
                WaypointInfo waypointInfo = waypointsManager.waypoints.get(i);
                double waypointSnapAltitude = snapAltAGL;
                // In AGL mode with a reference, the target is the ground height relative to the
                // reference plus the clearance, or the clearance alone where elevation is missing.
                double waypointElevation = app.elevationMapManager.getHeight(waypointInfo.position.latitude, waypointInfo.position.longitude);
                if (!Double.isNaN(waypointElevation)) {
                    waypointSnapAltitude += waypointElevation - referenceElevation;
                }
                if ((waypointSnapAltitude-0.001 <= waypointInfo.altitude) && (waypointInfo.altitude <= waypointSnapAltitude+0.001)) {
                    float waypointWorldY = (float) (waypointInfo.altitude - worldOriginAltitude);
                    snapLinePoints[onDrawSnapLinePointsIdx * 2 + 0] = worldWindowKnob.windowX(waypointWorldX[i], waypointWorldY);
                    snapLinePoints[onDrawSnapLinePointsIdx * 2 + 1] = worldWindowKnob.windowY(waypointWorldX[i], waypointWorldY);
                    onDrawSnapLinePointsIdx++;
                }
            }
        }
        // Snapped waypoints get a larger outlined orange disc.
        canvas.drawPoints(snapLinePoints, 0, onDrawSnapLinePointsIdx * 2, snapPointBackgroundPaint);
        canvas.drawPoints(snapLinePoints, 0, onDrawSnapLinePointsIdx * 2, snapPointPaint);

        // Same two-leg rule as pointerDown, so what is drawn matches what can be touched.
        boolean isSafelyGotoFirstWaypoint = ((app.preferences.getGotoFirstWaypointModePreference() == Preferences.SAFELY) && (numWaypointsReached == 0));

        // Draw path
        if (waypointsManager.waypoints.size() > 0) {
            // Dash length scaled to the zoom level
            double onePixelInWorldLength = 1/worldWindowKnob.getWorldUnitsPerWindowUnit();
            // Keeps dashes steady on screen across zoom. With p window pixels per world unit, the
            // length is 30 dp x p divided by 2 to the power round(log2 p), which stays between
            // about 21 and 42 dp. For example, p = 3 gives 22.5 dp and p = 0.25 gives 30 dp.
            int numberOfZoomLevelsFromOnePixel = (int)Math.round(Math.log(onePixelInWorldLength) / Math.log(2));
            double workingDashLength = pixelsPerDp*30*onePixelInWorldLength;
            if (numberOfZoomLevelsFromOnePixel > 0) {
                for (int i = 0; i < numberOfZoomLevelsFromOnePixel; i++) {
                    workingDashLength /= 2;
                }
            } else if (numberOfZoomLevelsFromOnePixel < 0) {
                for (int i = 0; i > numberOfZoomLevelsFromOnePixel; i--) {
                    workingDashLength *= 2;
                }
            }
            // Gap of 15 dp between dashes, cut to a quarter for legs past the upload limit.
            double dashGap = pixelsPerDp*15;

            // Activated path: drone to first waypoint
            int numberActivatedLines = 0;
            // Activated legs are gathered first into linesToDraw, and numberActivatedLines records
            // where they end.
            if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng)) && (waypointsManager.waypoints.get(0).activated)) {
                float droneWorldY = (float) (droneAlt - worldOriginAltitude);
                float firstWaypointWorldX = waypointWorldX[0];
                float firstWaypointWorldY = (float) (waypointsManager.waypoints.get(0).altitude - worldOriginAltitude);
                float droneWindowX = worldWindowKnob.windowX(worldPadding, droneWorldY);
                float droneWindowY = worldWindowKnob.windowY(worldPadding, droneWorldY);
                float waypointWindowX = worldWindowKnob.windowX(firstWaypointWorldX, firstWaypointWorldY);
                float waypointWindowY = worldWindowKnob.windowY(firstWaypointWorldX, firstWaypointWorldY);
                if (isSafelyGotoFirstWaypoint) {
                    float waypointInflectionX;
                    float waypointInflectionY;
                    // Window y grows downward, so a larger drone y means a lower drone: the corner
                    // is then above the drone at the waypoint's height.
                    if (droneWindowY > waypointWindowY) {
                        waypointInflectionX = droneWindowX;
                        waypointInflectionY = waypointWindowY;
                    } else {
                        waypointInflectionX = waypointWindowX;
                        waypointInflectionY = droneWindowY;
                    }
                    if ((!waypointsManager.waypoints.get(0).executing) && (!waypointsManager.waypoints.get(0).starting)) {
                        // Legs not yet flown are dashed, with arguments given end first;
                        // calculateDashes returns the new float count in linesToDraw.
                        numberActivatedLines = WaypointsManager.calculateDashes(canvas, waypointInflectionX, waypointInflectionY, droneWindowX, droneWindowY, workingDashLength, dashGap, linesToDraw, numberActivatedLines);
                        numberActivatedLines = WaypointsManager.calculateDashes(canvas, waypointWindowX, waypointWindowY, waypointInflectionX, waypointInflectionY, workingDashLength, dashGap, linesToDraw, numberActivatedLines);
                    } else {
                        // A starting or executing leg is drawn solid; the check leaves room for
                        // the eight floats of the two legs.
                        if (numberActivatedLines + 7 < linesToDraw.length) {
                            linesToDraw[numberActivatedLines++] = droneWindowX;
                            linesToDraw[numberActivatedLines++] = droneWindowY;
                            linesToDraw[numberActivatedLines++] = waypointInflectionX;
                            linesToDraw[numberActivatedLines++] = waypointInflectionY;
                            linesToDraw[numberActivatedLines++] = waypointInflectionX;
                            linesToDraw[numberActivatedLines++] = waypointInflectionY;
                            linesToDraw[numberActivatedLines++] = waypointWindowX;
                            linesToDraw[numberActivatedLines++] = waypointWindowY;
                        }
                    }
                } else {
                    if ((!waypointsManager.waypoints.get(0).executing) && (!waypointsManager.waypoints.get(0).starting)) {
                        numberActivatedLines = WaypointsManager.calculateDashes(canvas, waypointWindowX, waypointWindowY, droneWindowX, droneWindowY, workingDashLength, dashGap, linesToDraw, numberActivatedLines);
                    } else {
                        if (numberActivatedLines + 3 < linesToDraw.length) {
                            linesToDraw[numberActivatedLines++] = droneWindowX;
                            linesToDraw[numberActivatedLines++] = droneWindowY;
                            linesToDraw[numberActivatedLines++] = waypointWindowX;
                            linesToDraw[numberActivatedLines++] = waypointWindowY;
                        }
                    }
                }
            }
            // Leg i runs from waypoint i-1 to waypoint i and uses waypoint i's activated flag.
            for (int i = 1; i < waypointsManager.waypoints.size(); i++) {
                if (waypointsManager.waypoints.get(i).activated) {
                    float waypoint0WorldX = waypointWorldX[i - 1];
                    float waypoint0WorldY = (float) (waypointsManager.waypoints.get(i - 1).altitude - worldOriginAltitude);
                    float waypoint1WorldX = waypointWorldX[i];
                    float waypoint1WorldY = (float) (waypointsManager.waypoints.get(i).altitude - worldOriginAltitude);
                    float waypoint0X = worldWindowKnob.windowX(waypoint0WorldX, waypoint0WorldY);
                    float waypoint0Y = worldWindowKnob.windowY(waypoint0WorldX, waypoint0WorldY);
                    float waypoint1X = worldWindowKnob.windowX(waypoint1WorldX, waypoint1WorldY);
                    float waypoint1Y = worldWindowKnob.windowY(waypoint1WorldX, waypoint1WorldY);
                    if ((!waypointsManager.waypoints.get(i).executing) && (!waypointsManager.waypoints.get(i).starting)) {
                        // Legs ending at an index at or beyond the upload limit get denser dashes.
                        double segmentDashGap = (i < maxWaypoints) ? dashGap : dashGap / 4;
                        numberActivatedLines = WaypointsManager.calculateDashes(canvas, waypoint1X, waypoint1Y, waypoint0X, waypoint0Y, workingDashLength, segmentDashGap, linesToDraw, numberActivatedLines);
                    } else {
                        if (numberActivatedLines + 3 < linesToDraw.length) {
                            linesToDraw[numberActivatedLines++] = waypoint0X;
                            linesToDraw[numberActivatedLines++] = waypoint0Y;
                            linesToDraw[numberActivatedLines++] = waypoint1X;
                            linesToDraw[numberActivatedLines++] = waypoint1Y;
                        }
                    }
                }
            }
            // Unactivated path, appended after the activated lines
            int numberLinesToDraw = numberActivatedLines;
            // Unactivated legs are appended after the activated ones, using the same rules.
            if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng)) && (!waypointsManager.waypoints.get(0).activated)) {
                float droneWorldY = (float) (droneAlt - worldOriginAltitude);
                float firstWaypointWorldX = waypointWorldX[0];
                float firstWaypointWorldY = (float) (waypointsManager.waypoints.get(0).altitude - worldOriginAltitude);
                float droneWindowX = worldWindowKnob.windowX(worldPadding, droneWorldY);
                float droneWindowY = worldWindowKnob.windowY(worldPadding, droneWorldY);
                float waypointWindowX = worldWindowKnob.windowX(firstWaypointWorldX, firstWaypointWorldY);
                float waypointWindowY = worldWindowKnob.windowY(firstWaypointWorldX, firstWaypointWorldY);
                if (isSafelyGotoFirstWaypoint) {
                    float waypointInflectionX;
                    float waypointInflectionY;
                    if (droneWindowY > waypointWindowY) {
                        waypointInflectionX = droneWindowX;
                        waypointInflectionY = waypointWindowY;
                    } else {
                        waypointInflectionX = waypointWindowX;
                        waypointInflectionY = droneWindowY;
                    }
                    if ((!waypointsManager.waypoints.get(0).executing) && (!waypointsManager.waypoints.get(0).starting)) {
                        numberLinesToDraw = WaypointsManager.calculateDashes(canvas, waypointInflectionX, waypointInflectionY, droneWindowX, droneWindowY, workingDashLength, dashGap, linesToDraw, numberLinesToDraw);
                        numberLinesToDraw = WaypointsManager.calculateDashes(canvas, waypointWindowX, waypointWindowY, waypointInflectionX, waypointInflectionY, workingDashLength, dashGap, linesToDraw, numberLinesToDraw);
                    } else {
                        if (numberLinesToDraw + 7 < linesToDraw.length) {
                            linesToDraw[numberLinesToDraw++] = droneWindowX;
                            linesToDraw[numberLinesToDraw++] = droneWindowY;
                            linesToDraw[numberLinesToDraw++] = waypointInflectionX;
                            linesToDraw[numberLinesToDraw++] = waypointInflectionY;
                            linesToDraw[numberLinesToDraw++] = waypointInflectionX;
                            linesToDraw[numberLinesToDraw++] = waypointInflectionY;
                            linesToDraw[numberLinesToDraw++] = waypointWindowX;
                            linesToDraw[numberLinesToDraw++] = waypointWindowY;
                        }
                    }
                } else {
                    if ((!waypointsManager.waypoints.get(0).executing) && (!waypointsManager.waypoints.get(0).starting)) {
                        numberLinesToDraw = WaypointsManager.calculateDashes(canvas, waypointWindowX, waypointWindowY, droneWindowX, droneWindowY, workingDashLength, dashGap, linesToDraw, numberLinesToDraw);
                    } else {
                        if (numberLinesToDraw + 3 < linesToDraw.length) {
                            linesToDraw[numberLinesToDraw++] = droneWindowX;
                            linesToDraw[numberLinesToDraw++] = droneWindowY;
                            linesToDraw[numberLinesToDraw++] = waypointWindowX;
                            linesToDraw[numberLinesToDraw++] = waypointWindowY;
                        }
                    }
                }
            }
            for (int i = 1; i < waypointsManager.waypoints.size(); i++) {
                if (!waypointsManager.waypoints.get(i).activated) {
                    float waypoint0WorldX = waypointWorldX[i - 1];
                    float waypoint0WorldY = (float) (waypointsManager.waypoints.get(i - 1).altitude - worldOriginAltitude);
                    float waypoint1WorldX = waypointWorldX[i];
                    float waypoint1WorldY = (float) (waypointsManager.waypoints.get(i).altitude - worldOriginAltitude);
                    float waypoint0X = worldWindowKnob.windowX(waypoint0WorldX, waypoint0WorldY);
                    float waypoint0Y = worldWindowKnob.windowY(waypoint0WorldX, waypoint0WorldY);
                    float waypoint1X = worldWindowKnob.windowX(waypoint1WorldX, waypoint1WorldY);
                    float waypoint1Y = worldWindowKnob.windowY(waypoint1WorldX, waypoint1WorldY);
                    if ((!waypointsManager.waypoints.get(i).executing) && (!waypointsManager.waypoints.get(i).starting)) {
                        double segmentDashGap = (i < maxWaypoints) ? dashGap : dashGap / 4;
                        numberLinesToDraw = WaypointsManager.calculateDashes(canvas, waypoint1X, waypoint1Y, waypoint0X, waypoint0Y, workingDashLength, segmentDashGap, linesToDraw, numberLinesToDraw);
                    } else {
                        if (numberLinesToDraw + 3 < linesToDraw.length) {
                            linesToDraw[numberLinesToDraw++] = waypoint0X;
                            linesToDraw[numberLinesToDraw++] = waypoint0Y;
                            linesToDraw[numberLinesToDraw++] = waypoint1X;
                            linesToDraw[numberLinesToDraw++] = waypoint1Y;
                        }
                    }
                }
            }
            // The black background goes under every leg, then the array is split by count into
            // yellow activated and blue unactivated foregrounds.
            canvas.drawLines(linesToDraw, 0, numberLinesToDraw, pathBackgroundPaint);
            canvas.drawLines(linesToDraw, 0, numberActivatedLines, activatedPathPaint);
            canvas.drawLines(linesToDraw, numberActivatedLines, numberLinesToDraw - numberActivatedLines, unactivatedPathPaint);
        }

        // Draw add waypoint icons at center of path segments
        float iconScale = pixelsPerDp*0.5f;
        // Insert icons are sized in window pixels here, while pointerDown converts the same size
        // to world units.
        float iconWidth = app.addWaypoint.getWidth() * iconScale;
        float iconHeight = app.addWaypoint.getHeight() * iconScale;
        if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng)) && (!Double.isNaN(droneAlt)) && (waypointsManager.waypoints.size() > 0)) {
            WaypointInfo firstWaypoint = waypointsManager.waypoints.get(0);
            if ((!firstWaypoint.starting) && (!firstWaypoint.executing)) {
                float droneWorldY = (float) (droneAlt - worldOriginAltitude);
                float droneWindowX = worldWindowKnob.windowX(worldPadding, droneWorldY);
                float droneWindowY = worldWindowKnob.windowY(worldPadding, droneWorldY);
                float waypointWorldY = (float) (firstWaypoint.altitude - worldOriginAltitude);
                float waypointWindowX = worldWindowKnob.windowX(waypointWorldX[0], waypointWorldY);
                float waypointWindowY = worldWindowKnob.windowY(waypointWorldX[0], waypointWorldY);
                float xOfIcon = (droneWindowX+waypointWindowX)/2;
                float yOfIcon = (droneWindowY+waypointWindowY)/2;
                // In two-leg mode the icon sits on the horizontal leg, at the smaller window y,
                // which is the higher altitude.
                if (isSafelyGotoFirstWaypoint) yOfIcon = (droneWindowY > waypointWindowY) ? waypointWindowY : droneWindowY;
                rect.bottom = yOfIcon + iconHeight / 2;
                rect.top = yOfIcon - iconHeight / 2;
                rect.left = xOfIcon - iconWidth / 2;
                rect.right = xOfIcon + iconWidth / 2;
                canvas.drawBitmap(app.addWaypoint, null, rect, null);
            }
        }
        // Between waypoints the icon sits at the midpoint of the leg, skipped when the end
        // waypoint is starting or executing.
        for (int i = 1; i < waypointsManager.waypoints.size(); i++) {
            WaypointInfo laterWaypoint = waypointsManager.waypoints.get(i);
            if ((!laterWaypoint.starting) && (!laterWaypoint.executing)) {
                WaypointInfo prevWaypoint = waypointsManager.waypoints.get(i - 1);
                float prevWaypointWindowY = (float) (prevWaypoint.altitude - worldOriginAltitude);
                float prevWaypointWindowX = worldWindowKnob.windowX(waypointWorldX[i-1], prevWaypointWindowY);
                prevWaypointWindowY = worldWindowKnob.windowY(waypointWorldX[i-1], prevWaypointWindowY);
                float laterWaypointWindowY = (float) (laterWaypoint.altitude - worldOriginAltitude);
                float laterWaypointWindowX = worldWindowKnob.windowX(waypointWorldX[i], laterWaypointWindowY);
                laterWaypointWindowY = worldWindowKnob.windowY(waypointWorldX[i], laterWaypointWindowY);
                float xOfIcon = (prevWaypointWindowX + laterWaypointWindowX) / 2;
                float yOfIcon = (prevWaypointWindowY + laterWaypointWindowY) / 2;
                rect.bottom = yOfIcon + iconHeight / 2;
                rect.top = yOfIcon - iconHeight / 2;
                rect.left = xOfIcon - iconWidth / 2;
                rect.right = xOfIcon + iconWidth / 2;
                canvas.drawBitmap(app.addWaypoint, null, rect, null);
            }
        }

        // Draw altitudes and AGL altitudes for controlled waypoints
        iconScale = pixelsPerDp*0.5f;
        // Each dragged waypoint shows its altitude three text lines above the icon and, when
        // ground data exists, its height above ground two lines above it.
        for (int i = 0; i < controlledWaypoints.size(); i++) {
            ControlledWaypoint controlledWaypoint = controlledWaypoints.get(i);
            WaypointInfo waypointInfo = waypointsManager.waypoints.get(controlledWaypoint.waypointIndex);
            double waypointAltitude = waypointInfo.altitude - worldOriginAltitude;
            float waypointX = worldWindowKnob.windowX(waypointWorldX[controlledWaypoint.waypointIndex], (float) waypointAltitude);
            float waypointY = worldWindowKnob.windowY(waypointWorldX[controlledWaypoint.waypointIndex], (float) waypointAltitude);
            canvas.drawText(app.unitFormatter.formatDistance(waypointInfo.altitude), waypointX, waypointY - app.unactivatedWaypoint.getHeight()*iconScale - textSize*3f, bottomScalebarPaint);
            // Draw AGL if known
            if (!Double.isNaN(referenceElevation)) {
                double groundElevation = app.elevationMapManager.getHeight(waypointInfo.position.latitude, waypointInfo.position.longitude);
                if (!Double.isNaN(groundElevation)) {
                    // Height above ground is altitude plus the reference minus the ground
                    // elevation, all in the same absolute terms.
                    double AGL = waypointInfo.altitude + referenceElevation - groundElevation;
                    canvas.drawText(StaticApp.getStr(R.string.format_altitude_agl_small, app.unitFormatter.formatDistance(AGL)), waypointX, waypointY - app.unactivatedWaypoint.getHeight()*iconScale - textSize*2f, bottomScalebarPaint);
                }
            }
        }

        // Draw waypoints
        for (int i = 0; i < waypointsManager.waypoints.size(); i++) {
            // Waypoints are drawn in index order, so later icons cover earlier ones, as the
            // reverse hit test in pointerDown expects.
            WaypointInfo info = waypointsManager.waypoints.get(i);
            double waypointWorldY = info.altitude - worldOriginAltitude;
            float windowX = worldWindowKnob.windowX(waypointWorldX[i], (float) waypointWorldY);
            float windowY = worldWindowKnob.windowY(waypointWorldX[i], (float) waypointWorldY);
            // A starting or executing waypoint cannot stay selected, since it can be neither
            // deleted nor edited.
            if ((info.starting || info.executing) && (selectedWaypointIndex == i)) selectedWaypointIndex = -1;
            iconWidth = app.unactivatedWaypoint.getWidth() * iconScale;
            iconHeight = app.unactivatedWaypoint.getHeight() * iconScale;
            // A selected icon is 1.5 times larger and one past the upload limit 0.8 times larger,
            // matching the hit boxes in pointerDown.
            if (selectedWaypointIndex == i) {
                iconWidth *= 1.5f;
                iconHeight *= 1.5f;
            } else if (i >= maxWaypoints) {
                iconWidth *= 0.8f;
                iconHeight *= 0.8f;
            }
            rect.bottom = windowY;
            rect.top = windowY - iconHeight;
            rect.left = windowX - iconWidth/2;
            rect.right = windowX + iconWidth/2;
            WaypointInfo laterWaypointInfo = ((i+1) < waypointsManager.waypoints.size()) ? waypointsManager.waypoints.get(i+1) : null;
            // The icon variant follows the leg leaving the waypoint; the last waypoint has no
            // leaving leg and gets the unactivated variant.
            if ((laterWaypointInfo != null) && (laterWaypointInfo.activated)) {
                canvas.drawBitmap(waypointsManager.activatedWaypointIcons.get(i), null, rect, null);
            } else {
                canvas.drawBitmap(waypointsManager.unactivatedWaypointIcons.get(i), null, rect, null);
            }
            if (selectedWaypointIndex == i) {
                // The delete bubble is stacked directly on top of the selected icon.
                rect.bottom = rect.top;
                rect.top = rect.bottom - deleteIcon.getHeight();
                rect.left = windowX - (deleteIcon.getWidth() / 2);
                rect.right = windowX + (deleteIcon.getWidth() / 2);
                canvas.drawBitmap(deleteIcon, null, rect, null);
            }
        }

        // Draw drone icon
        if ((!Double.isNaN(droneLat)) && (!Double.isNaN(droneLng)) && (!Double.isNaN(droneAlt))) {
            // The drone is drawn 1.3 times the normal icon scale, standing on its altitude at
            // worldPadding.
            double droneWorldY = droneAlt - worldOriginAltitude;
            float windowX = worldWindowKnob.windowX(worldPadding, (float) droneWorldY);
            float windowY = worldWindowKnob.windowY(worldPadding, (float) droneWorldY);
            iconWidth = app.droneImageSideViewBitmap.getWidth() * iconScale*1.3f;
            iconHeight = app.droneImageSideViewBitmap.getHeight() * iconScale*1.3f;
            rect.bottom = windowY;
            rect.top = windowY - iconHeight;
            rect.left = windowX - iconWidth/2;
            rect.right = windowX + iconWidth/2;
            canvas.drawBitmap(app.droneImageSideViewBitmap, null, rect, null);
        }

        // Draw AGL/ATL text at the snap line being controlled
        if (pointerIdControllingSnapLine >= 0) {
            // While the snap line is being dragged, its current value is printed two text lines
            // above the line at the finger's x.
            if (app.preferences.snapMode.get() == 0) {
                onDrawSegmentIterator.reset();
                // The iterator is reset before use, so this single lookup walks from the start of
                // the path.
                double worldYAGLAtSnapLineBeingControlled = onDrawSegmentIterator.getAltitudeOfTerrain(pointerControllingSnapLineWorldX)+ app.preferences.snapAltAgl.get() - worldOriginAltitude;
                float windowX = worldWindowKnob.windowX((float) pointerControllingSnapLineWorldX, (float) worldYAGLAtSnapLineBeingControlled);
                float windowY = worldWindowKnob.windowY((float) pointerControllingSnapLineWorldX, (float) worldYAGLAtSnapLineBeingControlled);
                canvas.drawText(StaticApp.getStr(R.string.format_altitude_agl_small, app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get())), windowX, windowY-textSize*2f, bottomScalebarPaint);
            } else {
                double worldYATLAtSnapLineBeingControlled = app.preferences.snapAltAtl.get() - worldOriginAltitude;
                float windowX = worldWindowKnob.windowX((float) pointerControllingSnapLineWorldX, (float) worldYATLAtSnapLineBeingControlled);
                float windowY = worldWindowKnob.windowY((float) pointerControllingSnapLineWorldX, (float) worldYATLAtSnapLineBeingControlled);
                canvas.drawText(StaticApp.getStr(R.string.format_altitude_atl_small, app.unitFormatter.formatDistance(app.preferences.snapAltAtl.get())), windowX, windowY-textSize*2f, bottomScalebarPaint);
            }
        }

        // Draw unsafe point circle and warning text
        if (waypointsManager.unsafeReason != 0) {
            // The unsafe point is placed by distance after the first waypoint, so the first
            // waypoint's x is added, as in pointerDown.
            float unsafeX = worldWindowKnob.windowX((float) (waypointsManager.unsafePointDistanceAfterTheFirstWaypoint + waypointWorldX[0]), (float) (waypointsManager.unsafePointAltitude - worldOriginAltitude));
            float unsafeY = worldWindowKnob.windowY((float) (waypointsManager.unsafePointDistanceAfterTheFirstWaypoint + waypointWorldX[0]), (float) (waypointsManager.unsafePointAltitude - worldOriginAltitude));
            canvas.drawCircle(unsafeX, unsafeY, app.pixelsPerDp * 7f, unsafeFlightPathCirclePaint);
            // The warning text appears only when zoomed in to at most 0.05 dp of world per window
            // unit, the same rule that makes it touchable.
            if (worldWindowKnob.worldUnitsPerWindowUnit() <= StaticApp.getInstance().pixelsPerDp * 0.05f) {
                canvas.drawText("Warning: Low Altitude", unsafeX, unsafeY + app.pixelsPerDp * 10f + unsafeFlightWarningLineHeight, bottomScalebarPaint);
                canvas.drawText("Touch here to acknowledge", unsafeX, unsafeY + app.pixelsPerDp * 12f + unsafeFlightWarningLineHeight*2f, bottomScalebarPaint);
                canvas.drawText("and continue checking", unsafeX, unsafeY + app.pixelsPerDp * 14f + unsafeFlightWarningLineHeight*3f, bottomScalebarPaint);
            }
        }
        // Draw suppression toast
        final int toastOnScreenTime = 10000;
        // The toast stays on screen for 10 seconds after the manager marks the mission confirmed
        // safe.
        if (System.currentTimeMillis() - waypointsManager.timeThatUnsafeWaypointMissionWasConfirmedSafe < toastOnScreenTime) {
            canvas.drawText("No further warnings. Press Start to upload.", canvas.getWidth()/2, canvas.getHeight() - app.pixelsPerDp * 15f - unsafeFlightWarningLineHeight, bottomScalebarPaint);
        }

        // Draw altitude delimiters
        float strokeWidth = pixelsPerDp*2;
        float length = pixelsPerDp*10;
        float strokeToLabelDistance = pixelsPerDp*2;
        // Absolute altitudes at the top and bottom of the view, used to pick tick spacing and
        // range.
        double topY = worldWindowKnob.worldY(0, 0) + worldOriginAltitude;
        double bottomY = worldOriginAltitude + worldWindowKnob.worldY(0, canvas.getHeight());
        rect.bottom = canvas.getHeight();
        rect.top = 0;
        rect.right = canvas.getWidth();
        rect.left = canvas.getWidth()-strokeWidth;
        canvas.drawRect(rect, rightScalebarPaint);
        // Ticks are placed at multiples of a rounded spacing that lie strictly inside the view,
        // with at most 20 kept.
        double demarcationDistance = app.unitFormatter.getGoodDemarcationDistance(topY-bottomY);
        double minDY = UnitFormatter.getMinimumDemarcationLowerBound(demarcationDistance, bottomY, topY);
        int numberOfDemarkedAltitudes = 0;
        for (double dy = minDY; dy < topY; dy += demarcationDistance) {
            if (dy > bottomY && numberOfDemarkedAltitudes < scaleMarks.length) scaleMarks[numberOfDemarkedAltitudes++] = dy;
        }
        rect.right = canvas.getWidth()-strokeWidth;
        rect.left = canvas.getWidth()-strokeWidth-length;
        for (int i = 0; i < numberOfDemarkedAltitudes; i++) {
            float windowY = worldWindowKnob.windowY(0, (float) (scaleMarks[i] - worldOriginAltitude));
            rect.bottom = windowY + (strokeWidth/2);
            rect.top = windowY - (strokeWidth/2);
            canvas.drawRect(rect, rightScalebarPaint);
            // Labels are right-aligned just left of each tick and moved down by half the height of
            // "0" to centre them.
            canvas.drawText(app.unitFormatter.formatDistance(scaleMarks[i]), canvas.getWidth()-strokeWidth-length-strokeToLabelDistance, (windowY+simpleTextBounds.height()/2), rightScalebarPaint);
        }

        // Draw distance delimiters
        double leftX = worldWindowKnob.worldX(0, 0) - worldPadding;
        // worldPadding is subtracted so distance labels count from the drone or first waypoint
        // rather than from the world edge.
        double rightX = worldWindowKnob.worldX(canvas.getWidth(), 0) - worldPadding;
        rect.bottom = canvas.getHeight();
        rect.top = canvas.getHeight()-strokeWidth;
        rect.right = canvas.getWidth();
        rect.left = 0;
        canvas.drawRect(rect, bottomScalebarPaint);
        demarcationDistance = app.unitFormatter.getGoodDemarcationDistance(rightX-leftX);
        // Uses the same tick scheme as the altitude axis, overwriting scaleMarks.
        double minDX = UnitFormatter.getMinimumDemarcationLowerBound(demarcationDistance, leftX, rightX);
        int numberOfDemarkedDistances = 0;
        for (double x = minDX; x < rightX; x += demarcationDistance) {
            if (x > leftX && numberOfDemarkedDistances < scaleMarks.length) scaleMarks[numberOfDemarkedDistances++] = x;
        }
        rect.bottom = canvas.getHeight()-strokeWidth;
        rect.top = canvas.getHeight()-strokeWidth-length;
        for (int i = 0; i < numberOfDemarkedDistances; i++) {
            // The padding is added back to turn each labelled distance into a world x.
            float windowX = worldWindowKnob.windowX((float) (scaleMarks[i]+worldPadding), 0);
            rect.right = windowX + (strokeWidth/2);
            rect.left = windowX - (strokeWidth/2);
            canvas.drawRect(rect, bottomScalebarPaint);
            canvas.drawText(app.unitFormatter.formatDistance(scaleMarks[i]), windowX, (canvas.getHeight()-strokeWidth-length-strokeToLabelDistance), bottomScalebarPaint);
        }

        // Scroll bars are drawn last, on top of everything.
        worldWindowKnob.drawScrollBars(canvas, strokeWidth);

        worldWindowKnob.hasVelocity();
        // Scheduling another draw from inside onDraw keeps the view redrawing continuously, which
        // keeps the knob updated and picks up list changes.
        invalidate();
    }
}
