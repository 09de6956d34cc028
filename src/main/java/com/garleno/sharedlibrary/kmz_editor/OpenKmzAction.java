/*
 * Builds a replacement editor state from a parsed Kmz and swaps it into the shared KmzEditor as
 * one undoable step. The constructor does all the import work up front through importKmz. That
 * method turns polylines and polygon rings into colored vertices and edges, merging close points,
 * and turns marker groups into standalone vertices or numbered markers. doAction then only swaps
 * references and keeps the previous ones so that undoAction can restore them; the old fields stay
 * null until doAction runs.
 */
package com.garleno.sharedlibrary.kmz_editor;

import android.graphics.Bitmap;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.kmz.MarkerGroup;
import com.garleno.sharedlibrary.kmz.Polygon;
import com.garleno.sharedlibrary.kmz.Polyline;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

public class OpenKmzAction extends UndoableAction {

    /**
     * A point at or under this distance, as measured by LatLngToMeters.distanceBetween, from an
     * existing vertex reuses that vertex instead of adding a new one, so shapes that share corners
     * join up.
     */
    private static final double SAME_VERTEX_DISTANCE = 1.0;

    ColoredGraph    newGraph = null;
    ArrayList<Marker> newMarkers = null;
    int[]           newNumMarkersOfEachType = null;

    ColoredGraph    oldGraph = null;
    ArrayList<Marker> oldMarkers = null;
    int[]           oldNumMarkersOfEachType = null;

    /**
     * maxNumEdges is read at construction, so the edge cap in force when the action is created
     * governs this import.
     */
    OpenKmzAction(Kmz kmz) {
        super("Load");
        newGraph = new ColoredGraph();
        newMarkers = new ArrayList<>();
        newNumMarkersOfEachType = new int[10];

        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        importKmz(newGraph, newMarkers, newNumMarkersOfEachType, kmz, kmzEditor.maxNumEdges);
    }

    /**
     * Adds one closed ring. Each point is matched to an existing vertex or added as a new one,
     * consecutive points are joined by an edge, and finally the last vertex is joined back to the
     * first. Both the loop and the closing edge stop once graph.numEdges reaches maxNumEdges, so a
     * capped ring may be left open.
     */
    public static void addPolygonLines(ColoredGraph graph, ArrayList<LatLng> outerVertices, int color, int maxNumEdges) {

        int firstVertexIndex = -1;
        int previousVertexIndex = -1;
        for (int i=0; i<outerVertices.size() && graph.numEdges < maxNumEdges; i++) {
            LatLng latLng = outerVertices.get(i);

            int currentVertexIndex = -1;
            // Linear scan of each 64-slot section that takes the first occupied slot within
            // SAME_VERTEX_DISTANCE, not the nearest one; coordinates are interleaved, with
            // latitude at 2*slot and longitude at 2*slot+1.
            for (int listNum=0; listNum<graph.verticesAndEdges.size() && currentVertexIndex == -1; listNum++) {
                ColoredGraphVertexListSection section = graph.verticesAndEdges.get(listNum);
                for (int numInSection=0; numInSection<64 && currentVertexIndex == -1; numInSection++) {
                    if ((section.occupiedSlots & (1L << numInSection)) != 0) { //is there an occupied slot?
                        double distance = LatLngToMeters.distanceBetween(section.vertexCoords[2*numInSection], section.vertexCoords[2*numInSection + 1], latLng.latitude, latLng.longitude);
                        if (distance <= SAME_VERTEX_DISTANCE) { //does vertex match?
                            // Global vertex index: slot 5 of section 2 gives 2*64+5 = 133.
                            currentVertexIndex = listNum * 64 + numInSection;
                        }
                    }
                }
            }

            if (currentVertexIndex == -1) { //vertex was not found, so create it
                currentVertexIndex = graph.addVertex(latLng.latitude, latLng.longitude, -1, color, -1, color, null);
            }

            if (firstVertexIndex == -1) {
                firstVertexIndex = currentVertexIndex;
            }
            if (previousVertexIndex != -1) {
                graph.addOrUpdateEdgeBetweenVertices(currentVertexIndex, previousVertexIndex, color);
            }
            previousVertexIndex = currentVertexIndex;
        }
        // This closing edge is skipped when the cap was reached, since the main loop may have
        // ended early.
        if (graph.numEdges < maxNumEdges) {
            graph.addOrUpdateEdgeBetweenVertices(firstVertexIndex, previousVertexIndex, color);
        }
    }

    /**
     * Appends the contents of kmz to a graph, marker list and counts that may already hold data.
     * Lines and polygons are added layer by layer in zOrder, and then marker groups are dispatched
     * by styleName. The counts are updated only at the end, so every imported marker is numbered
     * against the counts as they stood on entry.
     */
    public static void importKmz(ColoredGraph graph, ArrayList<Marker> markers, int[] numMarkersOfEachType, Kmz kmz, int maxNumEdges) {

        // Only zOrder values 1 through kmz.maxZOrder are visited, so shapes with any other zOrder
        // are not imported. Lower layers go first, and a later shape that shares an edge passes it
        // to addOrUpdateEdgeBetweenVertices again with its own color.
        for (int zOrder = 1; zOrder <= kmz.maxZOrder; zOrder++) {

            //import polylines
            for (int i = 0; i < kmz.polylines.size() && graph.numEdges < maxNumEdges; i++) { //iterate over lines
                Polyline polyline = kmz.polylines.get(i);
                // OR-ing sets the top byte to 0xff and keeps the lower three bytes, so 0x00123456
                // becomes 0xff123456.
                int rgb = polyline.lineColor | 0xff000000; //make sure fully opaque
                if (polyline.zOrder == zOrder) {
                    // Polylines stay open: no edge joins the last point to the first. The edge cap
                    // is checked again before each point.
                    int previousVertexIndex = -1;
                    for (int l = 0; l < polyline.locations.size() && graph.numEdges < maxNumEdges; l++) { //iterate over line points
                        LatLng latLng = polyline.locations.get(l);

                        // Same first-match scan as in addPolygonLines, so a polyline point near a
                        // vertex from any earlier shape joins onto that vertex.
                        int currentVertexIndex = -1;
                        for (int listNum=0; listNum<graph.verticesAndEdges.size() && currentVertexIndex == -1; listNum++) {
                            ColoredGraphVertexListSection section = graph.verticesAndEdges.get(listNum);
                            for (int numInSection=0; numInSection<64 && currentVertexIndex == -1; numInSection++) {
                                if ((section.occupiedSlots & (1L << numInSection)) != 0) { //is there an occupied slot?
                                    double distance = LatLngToMeters.distanceBetween(section.vertexCoords[2*numInSection], section.vertexCoords[2*numInSection + 1], latLng.latitude, latLng.longitude);
                                    if (distance <= SAME_VERTEX_DISTANCE) { //does vertex match?
                                        currentVertexIndex = listNum * 64 + numInSection;
                                    }
                                }
                            }
                        }

                        if (currentVertexIndex == -1) { //vertex was not found, so create it
                            currentVertexIndex = graph.addVertex(latLng.latitude, latLng.longitude, -1, rgb, -1, rgb, null);
                        }

                        if (previousVertexIndex != -1) {
                            graph.addOrUpdateEdgeBetweenVertices(currentVertexIndex, previousVertexIndex, rgb);
                        }
                        previousVertexIndex = currentVertexIndex;
                    }
                }
            }

            //import polygons
            for (int i = 0; i < kmz.polygons.size() && graph.numEdges < maxNumEdges; i++) { //iterate over polygons
                Polygon polygon = kmz.polygons.get(i);
                int rgb = polygon.lineColor | 0xff000000; //make sure fully opaque
                if (polygon.zOrder == zOrder) {
                    // The outer ring comes first and then each inner ring as its own closed loop
                    // in the same color; addPolygonLines applies the edge cap itself.
                    addPolygonLines(graph, polygon.outerVertices, rgb, maxNumEdges);
                    for (int innerGroupIndex = 0; innerGroupIndex < polygon.innerVertices.size(); innerGroupIndex++) {
                        addPolygonLines(graph, polygon.innerVertices.get(innerGroupIndex), rgb, maxNumEdges);
                    }
                }
            }
        }

        //import vertices and markers
        int markersBeforeGroup = markers.size();
        for (int i = 0; i < kmz.markerGroups.size(); i++) { //iterate over markerGroups
            MarkerGroup markerGroup = kmz.markerGroups.get(i);

            // Dot styles add one vertex per location with a fixed color. They skip the distance
            // matching and the edge cap, so two dots at one spot become two vertices.
            if ("red_dot".equals(markerGroup.styleName)) {
                for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                    LatLng latLng = markerGroup.locations.get(locationNum);
                    graph.addVertex(latLng.latitude, latLng.longitude, -1, 0xFFDD0000, -1, 0xFFDD0000, null);
                }
            } else if ("orange_dot".equals(markerGroup.styleName)) {
                for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                    LatLng latLng = markerGroup.locations.get(locationNum);
                    graph.addVertex(latLng.latitude, latLng.longitude, -1, 0xFFDD7000, -1, 0xFFDD7000, null);
                }
            } else if ("yellow_dot".equals(markerGroup.styleName)) {
                for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                    LatLng latLng = markerGroup.locations.get(locationNum);
                    graph.addVertex(latLng.latitude, latLng.longitude, -1, 0xFFFFDD00, -1, 0xFFFFDD00, null);
                }
            } else if ("aqua_dot".equals(markerGroup.styleName)) {
                for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                    LatLng latLng = markerGroup.locations.get(locationNum);
                    graph.addVertex(latLng.latitude, latLng.longitude, -1, 0xFF00CCCA, -1, 0xFF00CCCA, null);
                }
            } else if ("blue_dot".equals(markerGroup.styleName)) {
                for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                    LatLng latLng = markerGroup.locations.get(locationNum);
                    graph.addVertex(latLng.latitude, latLng.longitude, -1, 0xFF0064E3, -1, 0xFF0064E3, null);
                }
            } else if ("purple_dot".equals(markerGroup.styleName)) {
                for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                    LatLng latLng = markerGroup.locations.get(locationNum);
                    graph.addVertex(latLng.latitude, latLng.longitude, -1, 0xFF83029E, -1, 0xFF83029E, null);
                }
            } else if (markerGroup.styleName.startsWith("white_flag_")) {
                // substring(11) drops the 11-character prefix white_flag_, and the branches below
                // drop their own prefix lengths. A suffix that is not an integer, as in
                // white_flag_a, gives null and the group is skipped.
                Integer number = parseMarkerNumber(markerGroup.styleName.substring(11));
                if (number != null && markerGroup.locations.size() == 1) { //only import marker groups with a single location
                    // The number is offset by the count of this type on entry: white_flag_3 with
                    // one type-0 marker already present gives 4. The fire_, smoke_, heat_ and
                    // obstruction_ prefixes use types 1, 2, 3 and 4.
                    markers.add(new Marker(0, markerGroup.locations.get(0).latitude, markerGroup.locations.get(0).longitude, number + numMarkersOfEachType[0]));
                }
            } else if (markerGroup.styleName.startsWith("fire_")) {
                Integer number = parseMarkerNumber(markerGroup.styleName.substring(5));
                if (number != null && markerGroup.locations.size() == 1) { //only import marker groups with a single location
                    markers.add(new Marker(1, markerGroup.locations.get(0).latitude, markerGroup.locations.get(0).longitude, number + numMarkersOfEachType[1]));
                }
            } else if (markerGroup.styleName.startsWith("smoke_")) {
                Integer number = parseMarkerNumber(markerGroup.styleName.substring(6));
                if (number != null && markerGroup.locations.size() == 1) { //only import marker groups with a single location
                    markers.add(new Marker(2, markerGroup.locations.get(0).latitude, markerGroup.locations.get(0).longitude, number + numMarkersOfEachType[2]));
                }
            } else if (markerGroup.styleName.startsWith("obstruction_")) {
                Integer number = parseMarkerNumber(markerGroup.styleName.substring(12));
                if (number != null && markerGroup.locations.size() == 1) { //only import marker groups with a single location
                    markers.add(new Marker(4, markerGroup.locations.get(0).latitude, markerGroup.locations.get(0).longitude, number + numMarkersOfEachType[4]));
                }
            } else if (markerGroup.styleName.startsWith("heat_")) {
                Integer number = parseMarkerNumber(markerGroup.styleName.substring(5));
                if (number != null && markerGroup.locations.size() == 1) { //only import marker groups with a single location
                    markers.add(new Marker(3, markerGroup.locations.get(0).latitude, markerGroup.locations.get(0).longitude, number + numMarkersOfEachType[3]));
                }
            } else {

                // Any other style is kept only if its icon is close to a single color. Either most
                // visible pixels equal the reference pixel exactly, or every visible pixel lies
                // near the average color. A group that fails both tests adds nothing.
                Bitmap image = markerGroup.icon;
                int width = image.getWidth();
                int height = image.getHeight();
                int pixels[] = new int[width * height];
                image.getPixels(pixels, 0, width, 0, 0, width, height);

                //determine if the image is a single color
                int maxPixelAlpha = 0, numOpaquePixels = 0, numSingleColorPixels = 0;
                int averageRed = 0, averageGreen = 0, averageBlue = 0;
                // Reference pixel near the middle: a 4x4 icon gives index 16/2 + 4/2 = 10, which
                // is row 2, column 2.
                int colorOfOnePixel = pixels[pixels.length/2 + width/2];
                for (int pixelNum=0; pixelNum<pixels.length; pixelNum++) {
                    int pixel = pixels[pixelNum];
                    int pixelAlpha = ((pixel >> 24) & 0xff);
                    // Pixels with zero alpha add nothing to the sums, the count or the maximum
                    // alpha.
                    if (pixelAlpha != 0) {
                        averageRed += ((pixel >> 16) & 0xff);
                        averageGreen += ((pixel >> 8) & 0xff);
                        averageBlue += (pixel & 0xff);
                        if (maxPixelAlpha < pixelAlpha) {
                            maxPixelAlpha = pixelAlpha;
                        }
                        numOpaquePixels++;
                        if (pixel == colorOfOnePixel) { //count pixels that match the center pixel exactly
                            numSingleColorPixels++;
                        }
                    }
                }

                // The reference pixel must not be fully transparent and must match more than half
                // of the visible pixels, so 51 of 100 passes and 50 of 100 fails. Each vertex then
                // takes that pixel's full ARGB value, alpha included.
                if ((colorOfOnePixel & 0xff000000) != 0 && numSingleColorPixels > numOpaquePixels/2) {

                    for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                        LatLng latLng = markerGroup.locations.get(locationNum);
                        graph.addVertex(latLng.latitude, latLng.longitude, -1, colorOfOnePixel, -1, colorOfOnePixel, null);
                    }
                } else {

                    // Rounded per-channel averages over visible pixels only; red values 10 and 13
                    // average 11.5, which rounds to 12.
                    averageRed = Math.round(averageRed / (float) numOpaquePixels);
                    averageGreen = Math.round(averageGreen / (float) numOpaquePixels);
                    averageBlue = Math.round(averageBlue / (float) numOpaquePixels);
                    //determine if average color is close enough to all of the other colors
                    int maxColorDeltaSum = 0;
                    for (int pixelNum=0; pixelNum<pixels.length; pixelNum++) {
                        int pixel = pixels[pixelNum];
                        int pixelAlpha = ((pixel >> 24) & 0xff);
                        if (pixelAlpha != 0) {
                            int delta = Math.abs(((pixel >> 16) & 0xff) - averageRed)
                                      + Math.abs(((pixel >> 8) & 0xff) - averageGreen)
                                      + Math.abs((pixel & 0xff) - averageBlue);
                            if (maxColorDeltaSum < delta)
                                maxColorDeltaSum = delta;
                        }
                    }
                    // The largest summed channel difference may be at most 12. With an average of
                    // (100,100,100), a pixel of (104,98,103) scores 4+2+3 = 9 and passes, but any
                    // single pixel over 12 rejects the whole group.
                    if (maxColorDeltaSum <= 3*4) {

                        // Each channel is at most 255, so the shifts do not overlap; alpha is the
                        // highest alpha seen, not an average.
                        int averageColor = (maxPixelAlpha << 24) | (averageRed << 16) | (averageGreen << 8) | averageBlue;

                        for (int locationNum = 0; locationNum < markerGroup.locations.size(); locationNum++) {
                            LatLng latLng = markerGroup.locations.get(locationNum);
                            graph.addVertex(latLng.latitude, latLng.longitude, -1, averageColor, -1, averageColor, null);
                        }
                    }
                }
            }
        }

        // Counts only the markers this call appended, starting from the list size taken before the
        // marker loop.
        for (int i=markersBeforeGroup; i<markers.size(); i++) {
            Marker marker = markers.get(i);
            numMarkersOfEachType[marker.type]++;
        }
    }

    /**
     * Returns null instead of throwing for a suffix that Integer.parseInt rejects, such as letters
     * or a value beyond int range.
     */
    private static Integer parseMarkerNumber(String suffix) {
        try {
            return Integer.parseInt(suffix);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void doAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        // On redo this takes whatever the editor holds at that moment and installs the same new
        // objects again.
        oldGraph = kmzEditor.coloredGraph;
        oldMarkers = kmzEditor.markers;
        oldNumMarkersOfEachType = kmzEditor.numMarkersOfEachType;

        kmzEditor.coloredGraph = newGraph;
        kmzEditor.markers = newMarkers;
        kmzEditor.numMarkersOfEachType = newNumMarkersOfEachType;

        // Clears each selection and pointer field so that none refers to the state that was just
        // replaced.
        kmzEditor.selectedVertex = -1;
        kmzEditor.pointerThatIsControllingSelectedVertex = -1;
        kmzEditor.previousDroneLocationVertexIndex = -1;
        kmzEditor.droneLocationVertexIndex = -1;
        kmzEditor.pointerThatIsControllingMarker = -1;
        kmzEditor.controlledMarker = null;
    }

    @Override
    public void undoAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        // Restores the references saved by doAction; the imported state stays in the new fields
        // for a later redo.
        kmzEditor.coloredGraph = oldGraph;
        kmzEditor.markers = oldMarkers;
        kmzEditor.numMarkersOfEachType = oldNumMarkersOfEachType;

        kmzEditor.selectedVertex = -1;
        kmzEditor.pointerThatIsControllingSelectedVertex = -1;
        kmzEditor.previousDroneLocationVertexIndex = -1;
        kmzEditor.droneLocationVertexIndex = -1;
        kmzEditor.pointerThatIsControllingMarker = -1;
        kmzEditor.controlledMarker = null;
    }
}
