/*
 * Keeps an editable map drawing of colored lines, isolated dots and picture markers, draws it on a
 * map canvas, turns touches into edits, and can also lay down a path from a stream of drone
 * positions. The lines live in coloredGraph, whose vertices sit in sections of 64 slots: vertex
 * index = section * 64 + slot, an occupiedSlots bit marks a live slot, vertexCoords holds lat,lng
 * pairs and vertexConnections holds four ints per slot. User edits go into undoableActionStack as
 * action objects, but a vertex or marker being dragged, and the live drone vertices, are written
 * straight into the stored coordinates. A touch runs pointerDown, then somePointersMoved, then
 * pointerUp, and the selection and pointer fields carry state from one of these calls to the next.
 * saveKmz builds a Kmz from the graph and markers, caches it and exports it.
 */
package com.garleno.sharedlibrary.kmz_editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry2d.LineSegment;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.kmz.MarkerGroup;
import com.garleno.sharedlibrary.logging.FlightLogger;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.undo.UndoableActionStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * A map annotation that holds the editable graph and marker list and works as drawing, hit-testing
 * and touch-handling layer. Interaction is off at first; the host must call enableInteraction
 * before touches change anything.
 */
public class KmzEditor extends MapAnnotation {

    /**
     * Holds every line vertex and edge. draw, saveKmz, getLatLngBounds and the hit tests all read
     * it directly by section and slot.
     */
    public ColoredGraph coloredGraph = new ColoredGraph();
    /**
     * Each user edit (open, merge, new, add, move, join, delete) goes in here as an action object
     * instead of changing the graph in place.
     */
    public UndoableActionStack undoableActionStack = new UndoableActionStack();

    /**
     * Cap on coloredGraph.numEdges. User messages report half this value, 25000, as the line
     * limit. Reaching it stops the drone trace and blocks new lines.
     */
    int maxNumEdges = 50000;

    /**
     * Markers placed with the marker tool. draw re-sorts this list by screen y on each frame, and
     * saveKmz sorts it by latitude, so its order changes over time.
     */
    ArrayList<Marker> markers = new ArrayList<Marker>();
    int[] numMarkersOfEachType = new int[NUM_MARKER_TYPES];

    /**
     * Unit-Mercator position of the trace vertex before the anchor vertex. NaN means there is no
     * such vertex yet, so the straight-line merge test in noteDroneLocation is skipped.
     */
    double previousPreviousDroneLocationUmX = Double.NaN;
    double previousPreviousDroneLocationUmY = Double.NaN;
    /**
     * Unit heading of the anchor segment, taken at the first merge test after a vertex is
     * committed. Later extensions are checked against it so a slow curve still ends up making a
     * new vertex.
     */
    double h0x = Double.NaN;
    double h0y = Double.NaN;
    /**
     * Index of the anchor vertex of the drone trace, the last point that is fixed. -1 when no
     * trace is running.
     */
    int previousDroneLocationVertexIndex = -1;
    /**
     * Index of the live trace vertex that each valid position moves. It is always tested together
     * with previousDroneLocationVertexIndex; -1 means the next valid position starts a new,
     * unconnected trace.
     */
    int droneLocationVertexIndex = -1;

    /**
     * 16777215 is 0x00FFFFFF, so the alpha byte is zero and noteDroneLocation draws no trace until
     * setDronePathColor is given a color with non-zero alpha.
     */
    public int dronePathColor = 16777215;

    /**
     * The tool decides how clicks and touches are read; the values are the three constants below.
     */
    private int currentTool = LINE_TOOL;
    public static final int LINE_TOOL = 1;
    public static final int ERASER_TOOL = 2;
    public static final int MARKER_TOOL = 3;

    /**
     * ARGB color for new lines and for the ring around the selected vertex.
     */
    public int currentColor = RED;
    /**
     * Marker type that onMapClick passes to AddMarkerAction when the marker tool is active.
     */
    public int currentMarker = 0;

    /**
     * Color constants and marker type constants share this block. Values such as RED are full ARGB
     * colors, while FIRE, SMOKE, HEAT, OBSTRUCTION and FLAG_WHITE are small type codes matched
     * against Marker.type in saveKmz.
     */
    public static final int RED = 0xffDD0000;
    public static final int FIRE = 1;
    /**
     * Prefixes join with the marker number to form the KMZ style id, for example fire marker 3
     * gives "fire_3".
     */
    static final String FIRE_STYLE_PREFIX = "fire_";
    public static final int SMOKE = 2;
    static final String SMOKE_STYLE_PREFIX = "smoke_";
    public static final int HEAT = 3;
    static final String HEAT_STYLE_PREFIX = "heat_";
    public static final int OBSTRUCTION = 4;
    static final String OBSTRUCTION_STYLE_PREFIX = "obstruction_";

    public static final int WHITE = 0xFFFFFFFF;
    public static final int FLAG_WHITE = 0;
    static final String FLAG_WHITE_STYLE_PREFIX = "white_flag_";
    public static final int ORANGE = 0xffDD7000;
    public static final int YELLOW = 0xffffdd00;
    public static final int AQUA = 0xff00ccca;
    public static final int BLUE = 0xff0064e3;
    public static final int PURPLE = 0xff83029e;
    public static final int NUM_MARKER_TYPES = 10;

    public Paint dotPaint = new Paint();
    public Paint selectedCirclePaint;
    public Paint selectedCircleBackgroundPaint;

    /**
     * Touch radius in dp for picking or snapping to a vertex, for line hit tests, and for the
     * radius of the selection ring. It is multiplied by pixelsPerDp at each use.
     */
    static float VERTEX_TOUCH_RADIUS_DP = 20.0f;

    /**
     * While false, isInsideAnnotation and pointerDown reject every touch and somePointersMoved
     * does nothing.
     */
    private boolean interactionEnabled = false;

    /**
     * Index of the vertex selected with the line or eraser tool, -1 for none. Undo can free its
     * slot, so every reader checks the occupiedSlots bit before using it.
     */
    int selectedVertex = -1;
    /**
     * Selection that was current before the latest pointerDown. pointerUp compares the two: equal
     * means a second tap on the same vertex, which deselects it; different means a tap that joins
     * them with a line. pointerDown sets it to -1 when that line already exists in the current
     * color.
     */
    int previouslySelectedVertex = -1;
    /**
     * Id of the pointer dragging or tapping the selected vertex, -1 when none. pointerUp uses it
     * to know the touch belongs to a vertex.
     */
    int pointerThatIsControllingSelectedVertex = -1;
    /**
     * Vertex the dragged vertex is snapped onto during the drag, -1 if it is free. pointerUp turns
     * a snap into a JoinVertexAction and a free drag into a MoveVertexAction.
     */
    int vertexThatSelectedVertexIsSnappedTo = -1;
    /**
     * Position of the selected vertex when the touch began, handed to the move and join actions so
     * they can be undone after the drag has already written new coordinates.
     */
    double selectedVertexStartLat = 0.0;
    double selectedVertexStartLng = 0.0;

    /**
     * Eraser state for a touch that landed on a line: the pointer id and the two end vertex
     * indices, used by pointerUp to delete that line.
     */
    int pointerThatClickedOnEdge = -1;
    int selectedEdgeAIndex = -1;
    int selectedEdgeBIndex = -1;

    /**
     * Marker being dragged or tapped, plus its pointer and the finger's pixel offset from the
     * marker centre, kept so the marker does not jump under the finger while it moves.
     */
    Marker controlledMarker = null;
    int pointerThatIsControllingMarker = -1;
    float pointerThatIsControllingMakerOffsetX = 0;
    float pointerThatIsControllingMakerOffsetY = 0;
    /**
     * Marker position at touch start; pointerUp records a move only if the position changed since
     * then.
     */
    double controlledMarkerStartLat;
    double controlledMarkerStartLng;

    /**
     * Sets up the fill paint for dots and two stroke paints for the selection ring. The black
     * background stroke is 2 px wider than the colored one, so a dark rim shows on both sides of
     * the ring on any map.
     */
    public KmzEditor() {
        dotPaint.setStyle(Paint.Style.FILL);
        selectedCirclePaint = new Paint();
        selectedCirclePaint.setStrokeCap(Paint.Cap.ROUND);
        selectedCirclePaint.setStyle(Paint.Style.STROKE);
        selectedCirclePaint.setStrokeWidth(StaticApp.getInstance().pixelsPerDp * 3.0f);
        selectedCircleBackgroundPaint = new Paint();
        selectedCircleBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        selectedCircleBackgroundPaint.setStyle(Paint.Style.STROKE);
        selectedCircleBackgroundPaint.setStrokeWidth(StaticApp.getInstance().pixelsPerDp * 3.0f + 2.0f);
        selectedCircleBackgroundPaint.setColor(Color.BLACK);
    }

    /**
     * Feeds one drone position into the trace. The live vertex follows the drone, and the anchor
     * vertex is the last fixed point. Once the live point is at least 5 m from the anchor, either
     * the anchor is slid forward (the path is still straight) or the live vertex becomes the new
     * anchor and a new live vertex is added. A straight flight therefore keeps a few vertices
     * instead of one every 5 m.
     */
    public void noteDroneLocation(double lat, double lng) {
        // A NaN or exact 0,0 position breaks the trace. The next valid position starts a new pair
        // of vertices that is not joined to the old path.
        if(Double.isNaN(lat) || Double.isNaN(lng) || (lat == 0.0 && lng == 0.0)) {
            droneLocationVertexIndex = -1;
            previousDroneLocationVertexIndex = -1;
            return;
        }
        // Only the alpha byte is tested, so any color with alpha 0 turns tracing off whatever its
        // RGB value.
        boolean drawTrace = (dronePathColor & (0xFF << 24)) != 0;
        if(!drawTrace) {
            return;
        }
        // Starts a trace with two vertices at the same point and an edge between them: the first
        // is the anchor and the second is moved by later calls. At the edge limit nothing is added
        // and the indices stay -1, so every later call lands here again.
        if(droneLocationVertexIndex == -1) {
            if(coloredGraph.numEdges < maxNumEdges) {
                previousPreviousDroneLocationUmX = Double.NaN;
                previousPreviousDroneLocationUmY = Double.NaN;
                h0x = Double.NaN;
                h0y = Double.NaN;
                previousDroneLocationVertexIndex = coloredGraph.addVertexAfterHighestAllocated(lat, lng, -1, dronePathColor, -1, dronePathColor);
                droneLocationVertexIndex = coloredGraph.addVertexAfterHighestAllocated(lat, lng, -1, dronePathColor, -1, dronePathColor);
                coloredGraph.addOrUpdateEdgeBetweenVertices(previousDroneLocationVertexIndex, droneLocationVertexIndex, dronePathColor);
            }
            return;
        }

        // Reads the anchor coordinates before anything is changed; both the distance test and
        // umX/umY below use this value.
        ColoredGraphVertexListSection previousVertextSection = coloredGraph.verticesAndEdges.get(previousDroneLocationVertexIndex / 64);
        int previousVertextSectionSlot = previousDroneLocationVertexIndex % 64;
        double previousPreviousLat = previousVertextSection.vertexCoords[previousVertextSectionSlot*2];
        double previousPreviousLng = previousVertextSection.vertexCoords[previousVertextSectionSlot*2+1];

        ColoredGraphVertexListSection latestVertexSection = coloredGraph.verticesAndEdges.get(droneLocationVertexIndex / 64);
        int latestVertexSectionSlot = droneLocationVertexIndex % 64;

        // The live vertex always moves to the newest position, even when it is too close to
        // commit, so the drawn line reaches the drone.
        latestVertexSection.vertexCoords[latestVertexSectionSlot*2] = lat;
        latestVertexSection.vertexCoords[latestVertexSectionSlot*2+1] = lng;

        double distM = LatLngToMeters.distanceBetween(previousPreviousLat, previousPreviousLng, lat, lng);
        // Written as !(distM >= 5.0) so a NaN distance also returns early, the same as a short
        // one.
        if(!(distM >= 5.0)) {
            return;
        }

        // umX, umY are the anchor in unit-Mercator space. If a new vertex is committed they become
        // the vertex before the anchor for the next merge test.
        boolean addNewVertex = true;
        double umX = MapCanvasProjection.unitMercatorX(previousPreviousLng);
        double umY = MapCanvasProjection.unitMercatorY(previousPreviousLat);

        // With a vertex before the anchor, a = that vertex to the anchor, b = anchor to new point,
        // c = that vertex to new point. Both the a–b turn and the angle of c against heading h0
        // must have cosine at least 0.99, about 8 degrees. For example, a due north and b 5
        // degrees east of north gives cosTheta ≈ 0.996, so the path is extended; a 10 degree turn
        // gives ≈ 0.985, so a new vertex is added.
        if(!Double.isNaN(previousPreviousDroneLocationUmX)) {

            double newUmX = MapCanvasProjection.unitMercatorX(lng);
            double newUmY = MapCanvasProjection.unitMercatorY(lat);

            double ax = umX - previousPreviousDroneLocationUmX;
            double ay = umY - previousPreviousDroneLocationUmY;
            double bx = newUmX - umX;
            double by = newUmY - umY;

            double magA = Math.sqrt(ax*ax+ay*ay);
            double magB = Math.sqrt(bx*bx+by*by);

            double cosTheta = (ax*bx+ay*by)/(magA*magB);

            // h0 is set only at the first test after a commit, so each extension is measured
            // against that first heading and not the latest segment; small turns cannot build up
            // without limit.
            if(Double.isNaN(h0x)) {
                h0x = ax / magA;
                h0y = ay / magA;
            }

            double cx = newUmX - previousPreviousDroneLocationUmX;
            double cy = newUmY - previousPreviousDroneLocationUmY;
            double magC = Math.sqrt(cx*cx+cy*cy);

            double cDotHeadingUnit = (cx*h0x+cy*h0y)/magC;
            // Straight case: the anchor moves onto the new point, which lengthens the segment from
            // the vertex before it, and no vertex is added. The anchor and the live vertex now
            // share a position, and the 5 m test starts again from there.
            if(cDotHeadingUnit >= 0.99 && cosTheta >= 0.99) {
                addNewVertex = false;
                previousVertextSection.vertexCoords[previousVertextSectionSlot*2] = lat;
                previousVertextSection.vertexCoords[previousVertextSectionSlot*2+1] = lng;
            }

        }

        // Commit: the live vertex becomes the anchor, the old anchor's Mercator position becomes
        // the vertex before it, h0 is cleared for the next segment, and a new live vertex joined
        // by an edge is added at the drone position.
        if(addNewVertex) {
            if (coloredGraph.numEdges < maxNumEdges) {
                previousPreviousDroneLocationUmX = umX;
                previousPreviousDroneLocationUmY = umY;
                h0x = Double.NaN;
                h0y = Double.NaN;
                previousDroneLocationVertexIndex = droneLocationVertexIndex;
                droneLocationVertexIndex = coloredGraph.addVertexAfterHighestAllocated(lat, lng, -1, dronePathColor, -1, dronePathColor);
                coloredGraph.addOrUpdateEdgeBetweenVertices(previousDroneLocationVertexIndex, droneLocationVertexIndex, dronePathColor);
            } else {
                // At the edge limit the trace indices are cleared. The start branch also checks
                // the limit, so no further trace vertices are added while numEdges stays at the
                // limit.
                previousDroneLocationVertexIndex = -1;
                droneLocationVertexIndex = -1;
            }
        }

    }

    /**
     * Changes the trace color. Alpha 0 stops the running trace. A new visible color keeps the path
     * connected: the part already drawn keeps its old color and the next part starts in the new
     * one.
     */
    public void setDronePathColor(int color) {
        if((color & (0xFF << 24)) == 0) {
            droneLocationVertexIndex = -1;
            previousDroneLocationVertexIndex = -1;
        } else if(dronePathColor != color) {
            dronePathColor = color;
            if(droneLocationVertexIndex != -1) {
                {
                    ColoredGraphVertexListSection vertextSection = coloredGraph.verticesAndEdges.get(previousDroneLocationVertexIndex / 64);
                    int vertextSectionSlot = previousDroneLocationVertexIndex % 64;
                    double previousPreviousLat = vertextSection.vertexCoords[vertextSectionSlot * 2];
                    double previousPreviousLng = vertextSection.vertexCoords[vertextSectionSlot * 2 + 1];

                    ColoredGraphVertexListSection latestVertexSection = coloredGraph.verticesAndEdges.get(droneLocationVertexIndex / 64);
                    int latestVertexSectionSlot = droneLocationVertexIndex % 64;
                    double previousLat = latestVertexSection.vertexCoords[latestVertexSectionSlot * 2];
                    double previousLng = latestVertexSection.vertexCoords[latestVertexSectionSlot * 2 + 1];

                    double distM = LatLngToMeters.distanceBetween(previousPreviousLat, previousPreviousLng, previousLat, previousLng);
                    // A live segment of at least 1 m is committed: a vertex is added at the live
                    // point and joined in the new color. The live segment keeps its old color.
                    // Under 1 m the short live edge is recolored in place instead, so no tiny
                    // extra segment is made.
                    if (distM >= 1.0) {
                        if (coloredGraph.numEdges < maxNumEdges) {
                            previousDroneLocationVertexIndex = droneLocationVertexIndex;
                            droneLocationVertexIndex = coloredGraph.addVertexAfterHighestAllocated(previousLat, previousLng, -1, dronePathColor, -1, dronePathColor);
                            coloredGraph.addOrUpdateEdgeBetweenVertices(previousDroneLocationVertexIndex, droneLocationVertexIndex, dronePathColor);
                        } else {
                            previousDroneLocationVertexIndex = -1;
                            droneLocationVertexIndex = -1;
                        }
                    } else {
                        coloredGraph.addOrUpdateEdgeBetweenVertices(previousDroneLocationVertexIndex, droneLocationVertexIndex, dronePathColor);
                    }
                }

                // Clears the merge state so the first segment in the new color is not slid back
                // into an old-colored one by noteDroneLocation.
                previousPreviousDroneLocationUmX = Double.NaN;
                previousPreviousDroneLocationUmY = Double.NaN;
                h0x = Double.NaN;
                h0y = Double.NaN;
            }
        }
        // Stored on every path, including the alpha-0 one, so noteDroneLocation sees tracing as
        // off.
        dronePathColor = color;
    }

    /**
     * The vertex selection is kept only for the line tool. Eraser and marker modes start with no
     * vertex selected.
     */
    public void selectTool(int newTool) {
        currentTool = newTool;
        if(currentTool != LINE_TOOL) {
            selectedVertex = -1;
        }
    }

    public int getCurrentTool() {
        return currentTool;
    }

    /**
     * Ends interaction and clears vertex selection and drag state, so a later enableInteraction
     * does not continue an old drag or show an old selection.
     */
    public void disableInteraction() {
        interactionEnabled = false;
        selectedVertex = -1;
        pointerThatIsControllingSelectedVertex = -1;
        vertexThatSelectedVertexIsSnappedTo = -1;
    }

    public void enableInteraction() {
        interactionEnabled = true;
    }

    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    /**
     * Opening and merging go through the undo stack as actions, so they can be undone like drawing
     * edits.
     */
    public void openKmz(Kmz kmz) {
        undoableActionStack.doNewAction(new OpenKmzAction(kmz));
    }

    public void mergeKmz(Kmz kmz) {
        undoableActionStack.doNewAction(new MergeKmzAction(kmz));
    }

    /**
     * Turns the current drawing into a Kmz, adds it to the app's kmz cache and exports it as a
     * file. A null existingKmz means a new file named from the current time; otherwise the
     * existing file name and last-modified time are reused.
     */
    public void saveKmz(Kmz existingKmz) {
        boolean isAnythingToSave = false;
        // An empty graph is found by looking for any section with a non-zero occupiedSlots mask;
        // the markers are checked next.
        for(int i=0; i < coloredGraph.verticesAndEdges.size(); i++) {
            if(coloredGraph.verticesAndEdges.get(i).occupiedSlots != 0L) {
                isAnythingToSave = true;
                break;
            }
        }
        isAnythingToSave = isAnythingToSave || markers.size() > 0;

        if(!isAnythingToSave) {
            StaticApp.toast("Nothing to save");
            return;
        }

        String fileName;
        long lastModifiedTime;
        // New files are named by formatting the current time with FlightLogger's date format and
        // adding ".kmz".
        if(existingKmz == null) {
            lastModifiedTime = System.currentTimeMillis();
            fileName = FlightLogger.sdf.format(new Date(lastModifiedTime)) + ".kmz";
        } else {
            fileName = existingKmz.getFileName();
            lastModifiedTime = existingKmz.getLastModifiedTime();
        }

        // The live graph is copied into a StaticColoredGraph, and that copy converts the lines
        // into a Kmz; markers are added to it afterwards.
        StaticColoredGraph staticColoredGraph = new StaticColoredGraph(coloredGraph);
        Kmz newKmz = staticColoredGraph.convertToKmz(fileName, lastModifiedTime);

        // Sorting by latitude sets the order in which marker groups are written, and with it their
        // z order. It also reorders the live markers list, which draw re-sorts by y on its next
        // frame.
        Collections.sort(markers, Marker.sortByLat);

        for(int i=0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
            latLngs.add(new LatLng(marker.lat, marker.lng));
            String idString;
            String name;
            // Picks the style prefix and display name from the marker type. Only the five named
            // type codes are matched; any other value gets the "da_" prefix, the name "Unknown"
            // and a toast.
            if(marker.type == FLAG_WHITE) {
                idString = FLAG_WHITE_STYLE_PREFIX;
                name = "White Flag ";
            } else if(marker.type == OBSTRUCTION) {
                idString = OBSTRUCTION_STYLE_PREFIX;
                name = "Obstruction ";
            } else if(marker.type == FIRE) {
                idString = FIRE_STYLE_PREFIX;
                name = "Fire ";
            } else if(marker.type == SMOKE) {
                idString = SMOKE_STYLE_PREFIX;
                name = "Smoke ";
            } else if(marker.type == HEAT) {
                idString = HEAT_STYLE_PREFIX;
                name = "Heat ";
            } else {
                StaticApp.toast("Sam needs to fix his KMZ exporter");
                idString = "da_";
                name = "Unknown ";
            }
            // Style id and name both end with the marker's number, e.g. a smoke marker numbered 2
            // becomes style "smoke_2" and name "Smoke 2".
            String styleId = idString + marker.number;
            name += marker.number;
            // maxZOrder is raised before each marker is added, so each marker group gets its own z
            // order above everything before it.
            newKmz.maxZOrder++;
            // Icon scale is the bitmap width divided by 32, e.g. a 64 px bitmap gives scale 2.0.
            MarkerGroup markerGroup = new MarkerGroup(newKmz.maxZOrder, marker.bitmap, marker.bitmap.getWidth() / 32.0f, latLngs, styleId);
            markerGroup.name = name;
            newKmz.markerGroups.add(markerGroup);
        }

        // Annotations and the icon are built before the Kmz goes into the cache and before the
        // file is exported.
        newKmz.generateMapAnnotations();
        newKmz.generateIcon();
        StaticApp.getInstance().kmzCache.addKmzToCache(newKmz);

        newKmz.exportKmzFile();
    }

    /**
     * Clears the drawing through the undo stack, but only when there are vertices or markers. A
     * clear with nothing to discard adds no undo step.
     */
    public void newKmz() {
        boolean isAnythingToDiscard = false;
        for(int i=0; i < coloredGraph.verticesAndEdges.size(); i++) {
            if(coloredGraph.verticesAndEdges.get(i).occupiedSlots != 0L) {
                isAnythingToDiscard = true;
                break;
            }
        }

        isAnythingToDiscard = isAnythingToDiscard || markers.size() > 0;

        if(isAnythingToDiscard) {
            undoableActionStack.doNewAction(new NewKmzAction());
        }
    }

    /**
     * Handles a map tap that no annotation handled. The line tool adds a vertex in the current
     * color that links to the selected vertex if there is one, and the marker tool places a marker
     * of the current type. The eraser does nothing.
     */
    public void onMapClick(double lat, double lng) {
        if(currentTool == LINE_TOOL) {
            // The selected index may point at a slot freed by undo or erase; it is dropped so the
            // new vertex is not joined to a dead slot.
            if(selectedVertex >= 0) {
                ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(selectedVertex / 64);
                if ((section.occupiedSlots & (1L << ((long) selectedVertex % 64))) == 0) {
                    selectedVertex = -1;
                }
            }
            // At the edge limit the vertex is still added, but -1 is passed in place of
            // selectedVertex as the fourth argument, so no line is requested, and the user is told
            // the limit.
            if (selectedVertex >= 0 && coloredGraph.numEdges >= maxNumEdges) {
                undoableActionStack.doNewAction(new AddVertexAction(lat, lng, currentColor, -1, selectedVertex));
                StaticApp.toast("Maximum number of lines reached (" + (maxNumEdges / 2) + ")");
            } else {
                undoableActionStack.doNewAction(new AddVertexAction(lat, lng, currentColor, selectedVertex, selectedVertex));
            }
        } else if(currentTool == MARKER_TOOL) {
            undoableActionStack.doNewAction(new AddMarkerAction(lat, lng, currentMarker));
        }
    }

    /**
     * Per-frame drawing buffers kept as fields: the counts are set to zero at the start of draw
     * instead of making new objects. coloredLineSegments has one LineList per color index of the
     * edge color counter.
     */
    private ArrayList<LineList> coloredLineSegments = new ArrayList<LineList>(0);
    private float[] drawXY = new float[2];
    private DotList littleDots = new DotList();

    /**
     * Draws the graph and markers. Edges are grouped by color into LineLists and vertices with no
     * edges become dots. Borders go first, then lines and dots color by color, then the selection
     * ring, then markers sorted by screen y. Vertices with edges stop adding lines once the
     * addLine results add up to 400, while lone dots are still added.
     */
    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        ColoredGraph coloredGraph = this.coloredGraph;
        // The list only grows, so one LineList exists for each color index the counter reports.
        // Each is emptied and recolored on every frame because color indices can change between
        // frames.
        while(coloredLineSegments.size() < coloredGraph.edgesColorReferenceCounter.getNumColors()) {
            coloredLineSegments.add(new LineList());
        }
        for(int i=0; i < coloredGraph.edgesColorReferenceCounter.getNumColors(); i++) {
            coloredLineSegments.get(i).numLines = 0;
            coloredLineSegments.get(i).setColor(coloredGraph.edgesColorReferenceCounter.getColorAt(i));
        }

        littleDots.numDots = 0;

        // While a live vertex is selected, every vertex with edges gets a small dot in its
        // highest-indexed edge color, which shows where lines can be joined.
        boolean isSelectedVertexHighlighted = selectedVertex >= 0;
        if(isSelectedVertexHighlighted) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(selectedVertex / 64);
            isSelectedVertexHighlighted = isSelectedVertexHighlighted && ((section.occupiedSlots & (1L << ((long) selectedVertex % 64))) != 0);
        }

        int numLinesDrawn = 0;
        for (int sectionIdx = 0; sectionIdx < coloredGraph.verticesAndEdges.size(); sectionIdx++) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(sectionIdx);

            for (int slot = 0; slot < 64; slot++) {
                if ((section.occupiedSlots & (1L << ((long) slot))) != 0) {
                    int vertexIdx = sectionIdx * 64 + slot;
                    double vertexLat = section.vertexCoords[slot * 2];
                    double vertexLng = section.vertexCoords[slot * 2 + 1];
                    // drawXY is reused: after this line ax, ay keep the vertex point before the
                    // array is overwritten with the other end of each edge.
                    mapCanvasProjection.latLngToXY(vertexLat, vertexLng, vertexLng, drawXY, 0);
                    float ax = drawXY[0];
                    float ay = drawXY[1];

                    // A -1 in the first neighbour cell marks a vertex with no edges; its cell +1
                    // then holds the dot color, drawn as a 6 dp dot.
                    if (section.vertexConnections[slot * 4] == -1) {
                        littleDots.addDot(drawXY[0], drawXY[1], section.vertexConnections[slot * 4 + 1], 6.0f * StaticApp.getInstance().pixelsPerDp, canvasWidth, canvasHeight);
                    } else if (numLinesDrawn < 400) {
                        int maxColorIdx = 0;
                        // Cells 0,1 hold the first neighbour and its color. Cells 2,3 hold a
                        // second neighbour, or a value of -2 or below when the rest of the
                        // neighbours are in extraEdges[slot].
                        if (section.vertexConnections[slot * 4] >= 0) {
                            int edgeVertex = section.vertexConnections[slot * 4];
                            int edgeColor = section.vertexConnections[slot * 4 + 1];
                            int colorIdx = coloredGraph.edgesColorReferenceCounter.getIndexOf(edgeColor);
                            if(colorIdx > 0) {
                                maxColorIdx = colorIdx;
                            }
                            // An edge is stored at both ends, so it is added only from the
                            // lower-indexed end and is drawn once.
                            if (edgeVertex > vertexIdx) {
                                int edgeSectionIdx = edgeVertex / 64;
                                int edgeSlot = edgeVertex % 64;
                                ColoredGraphVertexListSection edgeSection = coloredGraph.verticesAndEdges.get(edgeSectionIdx);
                                double edgeLat = edgeSection.vertexCoords[edgeSlot * 2];
                                double edgeLng = edgeSection.vertexCoords[edgeSlot * 2 + 1];
                                mapCanvasProjection.latLngToXY(edgeLat, edgeLng, edgeLng, drawXY, 0);
                                numLinesDrawn += coloredLineSegments.get(colorIdx).addLine(drawXY[0], drawXY[1], ax, ay, canvasWidth, canvasHeight);
                            }
                        }
                        if (section.vertexConnections[slot * 4 + 2] >= 0) {
                            int edgeVertex = section.vertexConnections[slot * 4 + 2];
                            int edgeColor = section.vertexConnections[slot * 4 + 3];
                            int colorIdx = coloredGraph.edgesColorReferenceCounter.getIndexOf(edgeColor);
                            if(colorIdx > maxColorIdx) {
                                maxColorIdx = colorIdx;
                            }
                            if (edgeVertex > vertexIdx) {
                                int edgeSectionIdx = edgeVertex / 64;
                                int edgeSlot = edgeVertex % 64;
                                ColoredGraphVertexListSection edgeSection = coloredGraph.verticesAndEdges.get(edgeSectionIdx);
                                double edgeLat = edgeSection.vertexCoords[edgeSlot * 2];
                                double edgeLng = edgeSection.vertexCoords[edgeSlot * 2 + 1];
                                mapCanvasProjection.latLngToXY(edgeLat, edgeLng, edgeLng, drawXY, 0);
                                numLinesDrawn += coloredLineSegments.get(colorIdx).addLine(drawXY[0], drawXY[1], ax, ay, canvasWidth, canvasHeight);

                            }
                        } else if (section.vertexConnections[slot * 4 + 2] <= -2) {
                            // Vertex with many edges: all neighbours and colors come from the
                            // ExtraEdges pairs, with the same one-way rule as above.
                            ExtraEdges extraEdges = section.extraEdges[slot];
                            for (int edgeIdx = 0; edgeIdx < extraEdges.numConnections; edgeIdx++) {
                                int edgeVertex = extraEdges.connections[edgeIdx * 2];
                                int edgeColor = extraEdges.connections[edgeIdx * 2 + 1];
                                int colorIdx = coloredGraph.edgesColorReferenceCounter.getIndexOf(edgeColor);
                                if(colorIdx > maxColorIdx) {
                                    maxColorIdx = colorIdx;
                                }
                                if (edgeVertex > vertexIdx) {
                                    int edgeSectionIdx = edgeVertex / 64;
                                    int edgeSlot = edgeVertex % 64;
                                    ColoredGraphVertexListSection edgeSection = coloredGraph.verticesAndEdges.get(edgeSectionIdx);
                                    double edgeLat = edgeSection.vertexCoords[edgeSlot * 2];
                                    double edgeLng = edgeSection.vertexCoords[edgeSlot * 2 + 1];
                                    mapCanvasProjection.latLngToXY(edgeLat, edgeLng, edgeLng, drawXY, 0);
                                    numLinesDrawn += coloredLineSegments.get(colorIdx).addLine(drawXY[0], drawXY[1], ax, ay, canvasWidth, canvasHeight);
                                }
                            }
                        }
                        // The highlight dot is 4 dp, smaller than the 6 dp dot for a lone vertex.
                        if(isSelectedVertexHighlighted) {
                            littleDots.addDot(ax, ay, coloredGraph.edgesColorReferenceCounter.getColorAt(maxColorIdx), 4.0f*StaticApp.getInstance().pixelsPerDp, canvasWidth, canvasHeight);
                        }
                    }
                }
            }
        }

        // All line borders are drawn before any line so no border covers a line of another color;
        // inside each color, its lines are drawn before its dots.
        for(int i=0; i < coloredGraph.edgesColorReferenceCounter.getNumColors(); i++) {
            coloredLineSegments.get(i).drawBorder(canvas);
        }
        littleDots.drawBorder(canvas);
        for(int i=0; i < coloredGraph.edgesColorReferenceCounter.getNumColors(); i++) {
            coloredLineSegments.get(i).draw(canvas);
            littleDots.drawDotsOfColor(canvas, coloredGraph.edgesColorReferenceCounter.getColorAt(i));
        }
        // Draws dots whose color did not match any edge color in the loop above.
        littleDots.drawUndrawn(canvas);

        // The ring only shows for the line tool with interaction on and a live selected vertex; it
        // uses the current drawing color on a wider black stroke.
        if(interactionEnabled && selectedVertex >= 0 && currentTool == LINE_TOOL) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(selectedVertex / 64);
            int selectedVertexSlot = selectedVertex % 64;
            if((section.occupiedSlots & (1L << ((long)selectedVertexSlot))) != 0) {
                double vertexLat = section.vertexCoords[selectedVertexSlot* 2];
                double vertexLng = section.vertexCoords[selectedVertexSlot* 2 + 1];
                selectedCirclePaint.setColor(currentColor);
                mapCanvasProjection.latLngToXY(vertexLat, vertexLng, vertexLng, drawXY, 0);
                float x = drawXY[0];
                float y = drawXY[1];
                float r = VERTEX_TOUCH_RADIUS_DP * StaticApp.getInstance().pixelsPerDp;
                canvas.drawCircle(x, y, r, selectedCircleBackgroundPaint);
                canvas.drawCircle(x, y, r, selectedCirclePaint);
            }
        }

        // Screen positions are stored on each marker and then the list is sorted by y, so markers
        // lower on screen are drawn later and sit on top. The hit tests scan the list from the
        // end, so they reach the top marker first.
        for(int i=0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            mapCanvasProjection.latLngToXY(marker.lat, marker.lng, marker.lng, drawXY, 0);
            marker.x = drawXY[0];
            marker.y = drawXY[1];
        }

        Collections.sort(markers, Marker.sortByY);

        for(int i=0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            // Each bitmap is drawn at its natural size, centred on the marker point.
            src.bottom = marker.bitmap.getHeight();
            src.top = 0;
            src.left = 0;
            src.right = marker.bitmap.getWidth();
            int bitmapHeight = marker.bitmap.getHeight();
            int bitmapWidth = marker.bitmap.getWidth();
            dst.left = marker.x - (float)bitmapWidth/2.0f;
            dst.top = marker.y - (float)bitmapHeight/2.0f;
            dst.right = marker.x + (float)bitmapWidth/2.0f;
            dst.bottom = marker.y + (float)bitmapHeight/2.0f;
            canvas.drawBitmap(marker.bitmap, src, dst, null);
        }
    }

    /**
     * Scratch objects reused by draw, the bounds query and the hit tests; they hold no state
     * between calls.
     */
    private RectF dst = new RectF();
    private Rect src = new Rect();

    LatLngBounds latLngBounds = new LatLngBounds();
    private float[] xy = new float[2];
    private double[] latlng = new double[2];
    private LineSegment lineHitboxTester = new LineSegment();

    /**
     * Rebuilds every marker bitmap, for example after a display setting changes.
     */
    public void regenerateMarkerBitmaps() {
        for(int i=0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            marker.regenerateBitmap();
        }
    }

    /**
     * Bounds cover live graph vertices only; markers are not included. The same LatLngBounds
     * object is reset and returned on each call, so a caller that keeps it sees it change.
     */
    @Override
    public LatLngBounds getLatLngBounds() {
        latLngBounds.reset();
        for (int sectionIdx = 0; sectionIdx < coloredGraph.verticesAndEdges.size(); sectionIdx++) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(sectionIdx);
            for (int slot = 0; slot < 64; slot++) {
                if ((section.occupiedSlots & (1L << ((long) slot))) != 0) {
                    double vertexLat = section.vertexCoords[slot * 2];
                    double vertexLng = section.vertexCoords[slot * 2 + 1];
                    latLngBounds.updateWithLatLng(vertexLat, vertexLng);
                }
            }
        }
        return latLngBounds;
    }

    /**
     * Tells the map whether a touch at x,y is for this editor. The line and eraser tools accept
     * touches within 20 dp of any vertex, the eraser also accepts touches that near a line, and
     * the eraser and marker tools accept touches within 85 px of a marker when no marker is held.
     * This matches what pointerDown can grab.
     */
    @Override
    public boolean isInsideAnnotation(float x, float y, MapCanvasProjection mapCanvasProjection) {
        if(!interactionEnabled) {
            return false;
        }
        // Radius in pixels, squared once so each test compares squared distances without a square
        // root.
        float selectedVertexMarglePx = VERTEX_TOUCH_RADIUS_DP * StaticApp.getInstance().pixelsPerDp;
        float selectedVertexMarglePxSquared = selectedVertexMarglePx * selectedVertexMarglePx;
        for (int sectionIdx = 0; sectionIdx < coloredGraph.verticesAndEdges.size(); sectionIdx++) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(sectionIdx);
            for (int slot = 0; slot < 64; slot++) {
                if ((section.occupiedSlots & (1L << ((long) slot))) != 0) {
                    int vertexIdx = sectionIdx * 64 + slot;
                    double vertexLat = section.vertexCoords[slot * 2];
                    double vertexLng = section.vertexCoords[slot * 2 + 1];
                    mapCanvasProjection.latLngToXY(vertexLat, vertexLng, vertexLng, xy, 0);
                    float dx = x - xy[0];
                    float dy = y - xy[1];
                    if (dx * dx + dy * dy < selectedVertexMarglePxSquared) {
                        // The marker tool does not react to vertices, so a touch near a vertex
                        // falls through to the marker test.
                        if (currentTool == LINE_TOOL) {
                            return true;
                        } else if (currentTool == ERASER_TOOL) {
                            return true;
                        }
                    } else if(currentTool == ERASER_TOOL) {
                        // Point a of the segment tester is this vertex; point b is set for each
                        // neighbour below.
                        lineHitboxTester.a.x = xy[0];
                        lineHitboxTester.a.y = xy[1];
                        // Walks all neighbours of the slot. c = 0 reads cell 0. When cell 2 is -2,
                        // c >= 1 reads ExtraEdges entry c - 1. Otherwise only c = 1 with a
                        // non-negative cell 2 is a neighbour. A -1 result ends the loop, so a lone
                        // vertex exits at once.
                        for (int c = 0; ; c++) {
                            int connectedVertexIdx = -1;
                            if (c == 0) {
                                connectedVertexIdx = section.vertexConnections[slot * 4];
                            } else { // c>=1
                                connectedVertexIdx = section.vertexConnections[slot * 4 + 2];
                                if (connectedVertexIdx == -2) {
                                    ExtraEdges extraEdges = section.extraEdges[slot];
                                    int edgeIdx = (c - 1);
                                    if (edgeIdx < extraEdges.numConnections) {
                                        connectedVertexIdx = extraEdges.connections[edgeIdx * 2];
                                    } else {
                                        connectedVertexIdx = -1;
                                    }
                                } else {
                                    if (connectedVertexIdx >= 0 && c == 1) {
                                        // Otherwise course of action should be determined by connectedVertexIdx == -1, the end of the list
                                    } else {
                                        connectedVertexIdx = -1;
                                    }
                                }
                            }

                            if (connectedVertexIdx == -1) { // End of list
                                break;
                            }

                            // Only test each line once, from its higher-indexed vertex
                            if (connectedVertexIdx < vertexIdx) {
                                ColoredGraphVertexListSection connectedSection = coloredGraph.verticesAndEdges.get(connectedVertexIdx / 64);
                                int connectedVertexIdxSectionSlot = connectedVertexIdx % 64;

                                double connectedVertexLat = connectedSection.vertexCoords[connectedVertexIdxSectionSlot * 2];
                                double connectedVertexLng = connectedSection.vertexCoords[connectedVertexIdxSectionSlot * 2 + 1];
                                mapCanvasProjection.latLngToXY(connectedVertexLat, connectedVertexLng, connectedVertexLng, xy, 0);
                                float endx = xy[0];
                                float endy = xy[1];

                                lineHitboxTester.b.x = endx;
                                lineHitboxTester.b.y = endy;

                                // Squared distance from the touch to the segment, compared with
                                // the squared vertex radius, so lines have the same 20 dp touch
                                // width as vertices.
                                if(lineHitboxTester.distanceSquared(x, y) <= selectedVertexMarglePxSquared) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The 85 px marker radius is a raw pixel value, not scaled by pixelsPerDp as the vertex
        // radius is.
        if(currentTool == ERASER_TOOL || currentTool == MARKER_TOOL) {
            if(controlledMarker == null && pointerThatIsControllingMarker < 0) {
                for (int i = markers.size() - 1; i >= 0; i--) {
                    Marker marker = markers.get(i);
                    mapCanvasProjection.latLngToXY(marker.lat, marker.lng, marker.lng, xy, 0);
                    float dx = x - xy[0];
                    float dy = y - xy[1];
                    if (dx * dx + dy * dy < 85f * 85f) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts a touch and decides what it grabs, in this order: a marker (eraser or marker tool),
     * the selected vertex, the nearest vertex within the radius, then a line (eraser only).
     * Returning true claims the pointer; the chosen pointer id is stored so somePointersMoved and
     * pointerUp know what the touch controls.
     */
    @Override
    public boolean pointerDown(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection mapCanvasProjection) {
        if(!interactionEnabled) {
            return false;
        }
        float selectedVertexMarglePx = VERTEX_TOUCH_RADIUS_DP * StaticApp.getInstance().pixelsPerDp;
        float selectedVertexMarglePxSquared = selectedVertexMarglePx * selectedVertexMarglePx;
        // The marker list is scanned from the end, which after draw's y-sort is the marker drawn
        // on top.
        if(currentTool == ERASER_TOOL || currentTool == MARKER_TOOL) {
            if(controlledMarker == null) {
                for (int i = markers.size() - 1; i >= 0; i--) {
                    Marker marker = markers.get(i);
                    mapCanvasProjection.latLngToXY(marker.lat, marker.lng, marker.lng, xy, 0);
                    float dx = pointerInfo.firstX - xy[0];
                    float dy = pointerInfo.firstY - xy[1];
                    if (dx * dx + dy * dy < 85f * 85f) {
                        controlledMarker = marker;
                        controlledMarkerStartLat = marker.lat;
                        controlledMarkerStartLng = marker.lng;
                        pointerThatIsControllingMarker = pointerInfo.id;
                        // The finger's offset from the marker centre is kept so a drag moves the
                        // marker by the finger's motion without snapping its centre to the finger.
                        pointerThatIsControllingMakerOffsetX = dx;
                        pointerThatIsControllingMakerOffsetY = dy;
                        return true;
                    }
                }
            }
        }

        // Touching the already-selected vertex comes first and leaves previouslySelectedVertex
        // equal to selectedVertex, which pointerUp treats as a tap that deselects.
        if (selectedVertex != -1) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(selectedVertex / 64);
            int selectedVertexSlot = selectedVertex % 64;
            if ((section.occupiedSlots & (1L << ((long) selectedVertexSlot))) != 0) {
                double vertexLat = section.vertexCoords[selectedVertexSlot * 2];
                double vertexLng = section.vertexCoords[selectedVertexSlot * 2 + 1];
                mapCanvasProjection.latLngToXY(vertexLat, vertexLng, vertexLng, xy, 0);
                float x = xy[0];
                float y = xy[1];
                float dx = pointerInfo.firstX - x;
                float dy = pointerInfo.firstY - y;
                if (dx * dx + dy * dy < selectedVertexMarglePxSquared) {
                    if(currentTool == LINE_TOOL) {
                        selectedVertexStartLat = vertexLat;
                        selectedVertexStartLng = vertexLng;
                        selectedVertex = previouslySelectedVertex = selectedVertex;
                        pointerThatIsControllingSelectedVertex = pointerInfo.id;
                        pointerThatClickedOnEdge = -1;
                        selectedEdgeAIndex = -1;
                        selectedEdgeBIndex = -1;
                        return true;
                    } else if(currentTool == ERASER_TOOL) {
                        selectedVertexStartLat = vertexLat;
                        selectedVertexStartLng = vertexLng;
                        selectedVertex = previouslySelectedVertex = selectedVertex;
                        pointerThatIsControllingSelectedVertex = pointerInfo.id;
                        pointerThatClickedOnEdge = -1;
                        selectedEdgeAIndex = -1;
                        selectedEdgeBIndex = -1;
                        return true;
                    }
                }
            }
        }
        // Finds the nearest live vertex to the touch over the whole graph. With the strict < test,
        // a tie keeps the lower index.
        double newSelectedVertexLat = 0.0f;
        double newSelectedVertexLng = 0.0f;
        int newSelectedVertex = -1;
        double newVertexDist2 = Double.MAX_VALUE;
        for (int sectionIdx = 0; sectionIdx < coloredGraph.verticesAndEdges.size(); sectionIdx++) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(sectionIdx);
            for (int slot = 0; slot < 64; slot++) {
                if ((section.occupiedSlots & (1L << ((long) slot))) != 0) {
                    int vertexIdx = sectionIdx * 64 + slot;
                    double vertexLat = section.vertexCoords[slot * 2];
                    double vertexLng = section.vertexCoords[slot * 2 + 1];
                    mapCanvasProjection.latLngToXY(vertexLat, vertexLng, vertexLng, xy, 0);
                    float x = xy[0];
                    float y = xy[1];
                    float dx = pointerInfo.firstX - x;
                    float dy = pointerInfo.firstY - y;
                    double vertexDist2 = dx * dx + dy * dy;
                    if (vertexDist2 < newVertexDist2) {
                        newVertexDist2 = vertexDist2;
                        newSelectedVertex = vertexIdx;
                        newSelectedVertexLat = vertexLat;
                        newSelectedVertexLng = vertexLng;
                    }
                }
            }
        }

        // The nearest vertex counts only if it is within the touch radius; otherwise the touch may
        // still hit a line below.
        if(newVertexDist2 < selectedVertexMarglePxSquared) {
            if(currentTool == LINE_TOOL) {
                selectedVertexStartLat = newSelectedVertexLat;
                selectedVertexStartLng = newSelectedVertexLng;
                previouslySelectedVertex = selectedVertex;
                selectedVertex = newSelectedVertex;
                pointerThatIsControllingSelectedVertex = pointerInfo.id;
                pointerThatClickedOnEdge = -1;
                selectedEdgeAIndex = -1;
                selectedEdgeBIndex = -1;

                // When the tap will join the old selection to this vertex, its neighbours are
                // checked first. If a line to the old vertex in the current color already exists,
                // previouslySelectedVertex is set to -1 so pointerUp does not add it again. A line
                // in another color is not a match, and pointerUp then adds or updates it in the
                // current color.
                if(previouslySelectedVertex != newSelectedVertex && selectedVertex != -1) {
                    ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(newSelectedVertex / 64);
                    int slot = newSelectedVertex % 64;

                    // Only this vertex's own neighbour list is checked; an edge is stored at both
                    // ends, so this is enough.
                    if (section.vertexConnections[slot * 4] == previouslySelectedVertex && section.vertexConnections[slot * 4 + 1] == currentColor) {
                        // We are already connected
                        previouslySelectedVertex = -1;
                        return true;
                    }
                    if (section.vertexConnections[slot * 4 + 2] == previouslySelectedVertex && section.vertexConnections[slot * 4 + 3] == currentColor) {
                        // We are already connected
                        previouslySelectedVertex = -1;
                        return true;
                    }
                    if (section.vertexConnections[slot * 4 + 2] == -2) {
                        ExtraEdges extraEdges = section.extraEdges[slot];
                        for (int i = 0; i < extraEdges.numConnections; i++) {
                            if (extraEdges.connections[i * 2] == previouslySelectedVertex && extraEdges.connections[i * 2 + 1] == currentColor) {
                                // We are already connected
                                previouslySelectedVertex = -1;
                                return true;
                            }
                        }
                    }
                }
                return true;
            } else if(currentTool == ERASER_TOOL) {
                selectedVertexStartLat = newSelectedVertexLat;
                selectedVertexStartLng = newSelectedVertexLng;
                previouslySelectedVertex = selectedVertex;
                selectedVertex = newSelectedVertex;
                pointerThatIsControllingSelectedVertex = pointerInfo.id;
                pointerThatClickedOnEdge = -1;
                selectedEdgeAIndex = -1;
                selectedEdgeBIndex = -1;
                return true;
            }
        }
        // The eraser's line test uses the same neighbour walk as isInsideAnnotation. A hit stores
        // both end vertices and clears the vertex selection, so pointerUp goes to the line branch.
        if(currentTool == ERASER_TOOL) {
            for (int sectionIdx = 0; sectionIdx < coloredGraph.verticesAndEdges.size(); sectionIdx++) {
                ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(sectionIdx);
                for (int slot = 0; slot < 64; slot++) {
                    if ((section.occupiedSlots & (1L << ((long) slot))) != 0) {
                        int vertexIdx = sectionIdx * 64 + slot;
                        double vertexLat = section.vertexCoords[slot * 2];
                        double vertexLng = section.vertexCoords[slot * 2 + 1];
                        mapCanvasProjection.latLngToXY(vertexLat, vertexLng, vertexLng, xy, 0);
                        float x = xy[0];
                        float y = xy[1];
                        if(currentTool == ERASER_TOOL) {
                            lineHitboxTester.a.x = x;
                            lineHitboxTester.a.y = y;
                            for (int c = 0; ; c++) {
                                int connectedVertexIdx = -1;
                                if (c == 0) {
                                    connectedVertexIdx = section.vertexConnections[slot * 4];
                                } else { // c>=1
                                    connectedVertexIdx = section.vertexConnections[slot * 4 + 2];
                                    if (connectedVertexIdx == -2) {
                                        ExtraEdges extraEdges = section.extraEdges[slot];
                                        int edgeIdx = (c - 1);
                                        if (edgeIdx < extraEdges.numConnections) {
                                            connectedVertexIdx = extraEdges.connections[edgeIdx * 2];
                                        } else {
                                            connectedVertexIdx = -1;
                                        }
                                    } else {
                                        if (connectedVertexIdx >= 0 && c == 1) {
                                            // Otherwise course of action should be determined by connectedVertexIdx == -1, the end of the list
                                        } else {
                                            connectedVertexIdx = -1;
                                        }
                                    }
                                }

                                if (connectedVertexIdx == -1) { // End of list
                                    break;
                                }

                                // Each line is tested once, from its higher-indexed end.
                                if (connectedVertexIdx < vertexIdx) {
                                    ColoredGraphVertexListSection connectedSection = coloredGraph.verticesAndEdges.get(connectedVertexIdx / 64);
                                    int connectedVertexIdxSectionSlot = connectedVertexIdx % 64;

                                    double connectedVertexLat = connectedSection.vertexCoords[connectedVertexIdxSectionSlot * 2];
                                    double connectedVertexLng = connectedSection.vertexCoords[connectedVertexIdxSectionSlot * 2 + 1];
                                    mapCanvasProjection.latLngToXY(connectedVertexLat, connectedVertexLng, connectedVertexLng, xy, 0);
                                    float endx = xy[0];
                                    float endy = xy[1];

                                    lineHitboxTester.b.x = endx;
                                    lineHitboxTester.b.y = endy;

                                    if(lineHitboxTester.distanceSquared(pointerInfo.firstX, pointerInfo.firstY) <= selectedVertexMarglePxSquared) {
                                        selectedVertex = -1;
                                        pointerThatIsControllingSelectedVertex = -1;
                                        pointerThatClickedOnEdge = pointerInfo.id;
                                        selectedEdgeAIndex = vertexIdx;
                                        selectedEdgeBIndex = connectedVertexIdx;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Moves what the touch controls. A selected vertex follows the finger only after it has been
     * down over 300 ms, and it snaps onto any other vertex within the touch radius. A held marker
     * always follows the finger. The new positions are written straight into the graph or marker;
     * the undo action is made later in pointerUp. Always returns false.
     */
    @Override
    public boolean somePointersMoved(PointerHandler.PointerInfos pointerInfos, MapCanvasProjection mapCanvasProjection) {
        if(!interactionEnabled) {
            return false;
        }
        // Vertex dragging is checked before marker dragging, so a marker only moves when no vertex
        // is held.
        if(pointerThatIsControllingSelectedVertex >= 0 && selectedVertex >= 0) {
            ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(selectedVertex / 64);
            int selectedVertexSlot = selectedVertex % 64;
            PointerHandler.PointerInfo pointerInfo = pointerInfos.get(pointerThatIsControllingSelectedVertex);

            long currentTime = System.currentTimeMillis();
            // A tap released within 300 ms never moves the vertex. pointerUp uses the same 300 ms
            // cut-off to tell a tap from a drag.
            if(currentTime - pointerInfo.timeDown > 300) { // Let's not allow dragging around for a quick tap and release.
                float selectedVertexMarglePx = VERTEX_TOUCH_RADIUS_DP * StaticApp.getInstance().pixelsPerDp;
                float selectedVertexMarglePxSquared = selectedVertexMarglePx * selectedVertexMarglePx;
                for (int sectionIdx = 0; sectionIdx < coloredGraph.verticesAndEdges.size(); sectionIdx++) {
                    ColoredGraphVertexListSection thisSection = coloredGraph.verticesAndEdges.get(sectionIdx);
                    for (int slot = 0; slot < 64; slot++) {
                        if ((thisSection.occupiedSlots & (1L << ((long) slot))) != 0) {
                            int vertexIdx = sectionIdx * 64 + slot;
                            // The dragged vertex is skipped, otherwise it would always snap onto
                            // itself.
                            if(vertexIdx == selectedVertex) {
                                continue;
                            }
                            double vertexLat = thisSection.vertexCoords[slot * 2];
                            double vertexLng = thisSection.vertexCoords[slot * 2 + 1];
                            mapCanvasProjection.latLngToXY(vertexLat, vertexLng, vertexLng, xy, 0);
                            float x = xy[0];
                            float y = xy[1];
                            float dx = pointerInfo.x - x;
                            float dy = pointerInfo.y - y;
                            // The first vertex within the radius wins, in index order, not the
                            // closest. The dragged vertex takes its exact coordinates so the two
                            // line up for JoinVertexAction.
                            if (dx * dx + dy * dy < selectedVertexMarglePxSquared) {
                                section.vertexCoords[selectedVertexSlot * 2] = vertexLat;
                                section.vertexCoords[selectedVertexSlot * 2 + 1] = vertexLng;
                                vertexThatSelectedVertexIsSnappedTo = vertexIdx;
                                return true;
                            }
                        }
                    }
                }
                // With nothing in range the vertex follows the finger and any earlier snap is
                // cleared.
                mapCanvasProjection.xyToLatLng(pointerInfo.x, pointerInfo.y, latlng);
                section.vertexCoords[selectedVertexSlot * 2] = latlng[0];
                section.vertexCoords[selectedVertexSlot * 2 + 1] = latlng[1];
                vertexThatSelectedVertexIsSnappedTo = -1;
            }
        } else if(controlledMarker != null && pointerThatIsControllingMarker >= 0) {
            PointerHandler.PointerInfo pointerInfo = pointerInfos.get(pointerThatIsControllingMarker);
            // Subtracting the stored offset keeps the grab point under the finger; the bitmap is
            // rebuilt at each move.
            mapCanvasProjection.xyToLatLng(pointerInfo.x - pointerThatIsControllingMakerOffsetX, pointerInfo.y - pointerThatIsControllingMakerOffsetY, latlng);
            controlledMarker.lat = latlng[0];
            controlledMarker.lng = latlng[1];
            controlledMarker.regenerateBitmap();
        }
        return false;
    }

    /**
     * Ends a touch and records the result in the undo stack. For a vertex, a tap under 300 ms
     * links, deselects or erases, and a longer hold records a join or a move from the start
     * position. For a line, a quick eraser tap deletes it. For a marker, a quick eraser tap
     * deletes it and a drag records a move. Always returns false.
     */
    @Override
    public boolean pointerUp(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection mapCanvasProjection) {
        // The branches match the pointer id against the three stored controllers in turn, so one
        // release finishes only one kind of touch.
        if(pointerInfo.id == pointerThatIsControllingSelectedVertex) {
            if(System.currentTimeMillis() - pointerInfo.timeDown < 300) { // Let's not allow dragging around for a quick tap and release.
                if(currentTool == LINE_TOOL) {
                    // Tapping the selected vertex again deselects it.
                    if (previouslySelectedVertex == selectedVertex) {
                        selectedVertex = -1;
                    } else if(previouslySelectedVertex >= 0 && selectedVertex >= 0) {
                        // A tap on a different vertex joins the old and new selections with a line
                        // in the current color. The new vertex stays selected, so the next tap
                        // continues the polyline from it.
                        if(coloredGraph.numEdges < maxNumEdges) {
                            undoableActionStack.doNewAction(new AddOrUpdateLineAction(previouslySelectedVertex, selectedVertex, currentColor, previouslySelectedVertex));
                        } else {
                            StaticApp.toast("Maximum number of lines reached (" + (maxNumEdges / 2) + ")");
                        }
                    }
                } else if(currentTool == ERASER_TOOL) {
                    // A quick eraser tap on a vertex deletes it.
                    undoableActionStack.doNewAction(new DeleteVertexAction(selectedVertex));
                }
            } else {
                // A drag ends in a join if the vertex was snapped, else a move. Both get the start
                // position, since the vertex already sits at its dragged position.
                if(vertexThatSelectedVertexIsSnappedTo >= 0) {
                    undoableActionStack.doNewAction(new JoinVertexAction(selectedVertex, vertexThatSelectedVertexIsSnappedTo, selectedVertexStartLat, selectedVertexStartLng));
                } else {
                    // The move target is taken again from the release point, not from the last
                    // coordinates written by somePointersMoved.
                    mapCanvasProjection.xyToLatLng(pointerInfo.x, pointerInfo.y, latlng);
                    undoableActionStack.doNewAction(new MoveVertexAction(selectedVertex, selectedVertexStartLat, selectedVertexStartLng, latlng[0], latlng[1]));
                }
                // The selection is cleared after a drag, so a dragged vertex never becomes the
                // start of a new line.
                selectedVertex = -1;
            }
            // Pointer and snap state are cleared after both taps and drags so a later move event
            // cannot drag the vertex.
            pointerThatIsControllingSelectedVertex = -1;
            vertexThatSelectedVertexIsSnappedTo = -1;
        } else if(pointerInfo.id == pointerThatClickedOnEdge) {
            // Only a quick eraser tap deletes the line; a long press on a line does nothing.
            if(System.currentTimeMillis() - pointerInfo.timeDown < 300) { // Let's not allow dragging around for a quick tap and release.
                 if(currentTool == ERASER_TOOL) {
                    undoableActionStack.doNewAction(new DeleteLineAction(selectedEdgeAIndex, selectedEdgeBIndex));
                }
            }
            pointerThatClickedOnEdge = -1;
        } else if(pointerInfo.id == pointerThatIsControllingMarker) {
            // A quick tap deletes a marker only with the eraser; with the marker tool a tap leaves
            // it as it is.
            if(System.currentTimeMillis() - pointerInfo.timeDown < 300) { // Let's not allow dragging around for a quick tap and release.
                if(currentTool == ERASER_TOOL) {
                    undoableActionStack.doNewAction(new DeleteMarkerAction(controlledMarker));
                }
            } else {
                // A drag that ended where it began adds no undo step.
                if(controlledMarkerStartLng != controlledMarker.lng || controlledMarkerStartLat != controlledMarker.lat) {
                    undoableActionStack.doNewAction(new MoveMarkerAction(controlledMarker, controlledMarkerStartLat, controlledMarkerStartLng, controlledMarker.lat, controlledMarker.lng));
                }
            }
            // Marker control is always released here, which lets isInsideAnnotation and
            // pointerDown pick markers again.
            pointerThatIsControllingMarker = -1;
            controlledMarker = null;
        }
        // Returns false whichever branch ran.
        return false;
    }


}
