/*
 * Flattens a slot-based ColoredGraph into compact arrays, then turns them into a Kmz of polylines,
 * outline polygons and dot markers. The constructor makes two passes over the occupied slots. The
 * first counts line vertices, directed edges and dots so every array is sized exactly; the second
 * fills the arrays, and a final loop rewrites each edge target from a global slot number into a
 * line-vertex index. convertToKmz walks same-colored edges in Mercator space, taking at each
 * vertex the smallest positive turn from the incoming direction. A walk that closes a loop yields
 * a polygon, and one that reaches a line end yields a polyline traced back to the nearest
 * junction. It then pairs each shape with a wider black copy beneath it, groups dots by color into
 * marker groups and numbers z-orders as it goes.
 */
package com.garleno.sharedlibrary.kmz_editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.kmz.MarkerGroup;
import com.garleno.sharedlibrary.kmz.Polygon;
import com.garleno.sharedlibrary.kmz.Polyline;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngAverager;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Only the constructor writes the fields. convertToKmz reads them and keeps all traversal state in
 * local arrays, so each call starts from the same data and builds a fresh Kmz.
 */
public class StaticColoredGraph
{
    /**
     * Pairs of latitude and rolled longitude, one pair per line vertex, in the order the
     * constructor met occupied slots.
     */
    double[] lineVertexLatLngs;
    /**
     * Pairs of edge count and the index of the vertex's first edge in
     * lineConnectedVertexIndicesAndColors. Each vertex's edges sit contiguously, and vertices
     * follow one another in order.
     */
    int[] lineVertexNumEdgesAndStartIndex;
    /**
     * Pairs of target line-vertex index and line color, one pair per directed edge. convertToKmz
     * finds the reverse of an edge by looking for a same-colored edge at the target that points
     * back.
     */
    int[] lineConnectedVertexIndicesAndColors;
    /**
     * Latitude and rolled longitude pairs for vertices that have no line connection.
     */
    double[] dotLatLngs;
    /**
     * One color per dot, aligned with the pairs in dotLatLngs.
     */
    int[] dotColors;

    /**
     * Expects each section to hold 64 slots, with occupiedSlots marking the used ones.
     * vertexConnections holds four ints per slot: first target and color, then second target and
     * color. A first target below zero marks a dot. A second target of -2 means the slot's further
     * edges are in extraEdges. Targets are global slot numbers, section*64+slot.
     */
    public StaticColoredGraph(ColoredGraph coloredGraph)
    {
        // Find central longitude
        LatLngAverager latLngAverager = new LatLngAverager();
        // Only counts are gathered here; nothing is stored until the arrays can be sized.
        int numLineVertices = 0;
        int numLineConnections = 0;
        int numDots = 0;
        for (int i=0; i < coloredGraph.verticesAndEdges.size(); i++)
        {
            ColoredGraphVertexListSection verticesAndEdges = coloredGraph.verticesAndEdges.get(i);
            // Bit j of occupiedSlots is tested with a long shift, so all 64 slots, including bit
            // 63, can be reached.
            for (int j=0; j < 64; j++)
                if ((verticesAndEdges.occupiedSlots & (((long) 1)<<j)) != 0)
                {
                    // All occupied slots, dots included, feed the averager, so the second pass can
                    // roll every longitude toward one central value.
                    latLngAverager.addLongitude(verticesAndEdges.vertexCoords[j*2+1]);
                    // Determine whether line vertex or dot
                    if (verticesAndEdges.vertexConnections[j*4] >= 0)
                    {
                        // A second target of 0 or more gives 2 edges, -2 gives the extra-edge
                        // count plus the first edge, and any other value gives 1. For example,
                        // with three extra connections the slot contributes 4 edges. These rules
                        // must match the second pass exactly, or the writes overrun or underfill
                        // the arrays.
                        numLineConnections += (verticesAndEdges.vertexConnections[j * 4 + 2] >= 0) ? 2 : (verticesAndEdges.vertexConnections[j * 4 + 2] == -2) ? verticesAndEdges.extraEdges[j].numConnections+1 : 1;
                        numLineVertices++;
                    }
                    else
                        numDots++;
                }
        }

        // Initialize data structures
        lineVertexLatLngs = new double[numLineVertices*2];
        // Two ints per line vertex, for the edge count and the start index.
        lineVertexNumEdgesAndStartIndex = new int[numLineVertices*2];
        // Two ints per directed edge, for target and color.
        lineConnectedVertexIndicesAndColors = new int[numLineConnections*2];
        dotLatLngs = new double[numDots*2];
        dotColors = new int[numDots];

        // Transfer vertex coords and lists of connections
        numDots = 0;
        numLineVertices = 0;
        numLineConnections = 0;
        // Indexed by section*64+slot, the same numbering the edge targets use, so the final loop
        // can translate them directly.
        int[] viewSlotToLineVertex = new int[coloredGraph.verticesAndEdges.size()*64];
        for (int i=0; i < coloredGraph.verticesAndEdges.size(); i++)
        {
            ColoredGraphVertexListSection verticesAndEdges = coloredGraph.verticesAndEdges.get(i);
            for (int j=0; j < 64; j++)
                if ((verticesAndEdges.occupiedSlots & (((long) 1)<<j)) != 0)
                {
                    // Transfer vertex coords
                    double latitude = verticesAndEdges.vertexCoords[j*2];
                    // Rolling happens only in this pass, because the central longitude is known
                    // only after the first pass has seen every slot.
                    double longitude = latLngAverager.rollAround(verticesAndEdges.vertexCoords[j*2+1]); // Maps longitude to around central longitude
                    // Determine whether line vertex or dot
                    if (verticesAndEdges.vertexConnections[j*4] >= 0)
                    {
                        lineVertexLatLngs[numLineVertices*2] = latitude;
                        lineVertexLatLngs[numLineVertices*2 + 1] = longitude;
                        // Records where this slot landed among line vertices. The final loop needs
                        // this to rewrite edge targets.
                        viewSlotToLineVertex[i*64+j] = numLineVertices;
                        // Line vertex
                        lineVertexNumEdgesAndStartIndex[numLineVertices*2 + 1] = numLineConnections;
                        // Transfer first connection
                        int numEdgesFromThisVertex = 1;
                        int connection0Vertex = verticesAndEdges.vertexConnections[j*4];
                        int connection0Color = verticesAndEdges.vertexConnections[j*4 + 1];
                        // The target stored here is still a slot number. It is replaced once all
                        // slots have been mapped.
                        lineConnectedVertexIndicesAndColors[numLineConnections*2] = connection0Vertex;
                        lineConnectedVertexIndicesAndColors[numLineConnections*2 + 1] = connection0Color;
                        numLineConnections++;
                        // Transfer second connection, if there is one
                        int connection1Vertex = verticesAndEdges.vertexConnections[j*4 + 2];
                        // Only a target of 0 or more is a real second edge. A value of -2 diverts
                        // to extraEdges instead, so the color in the fourth int is not read in
                        // that case.
                        if (connection1Vertex >= 0)
                        {
                            int connection1Color = verticesAndEdges.vertexConnections[j * 4 + 3];
                            lineConnectedVertexIndicesAndColors[numLineConnections * 2] = connection1Vertex;
                            lineConnectedVertexIndicesAndColors[numLineConnections * 2 + 1] = connection1Color;
                            numLineConnections++;
                            numEdgesFromThisVertex++;
                        }
                        else if (connection1Vertex == -2)
                        {
                            // Extra connections are stored as target and color pairs, and each is
                            // copied after the first edge in its stored order.
                            ExtraEdges extraEdges = verticesAndEdges.extraEdges[j];
                            for (int k=0; k < extraEdges.numConnections; k++)
                            {
                                lineConnectedVertexIndicesAndColors[numLineConnections*2] = extraEdges.connections[k*2];
                                lineConnectedVertexIndicesAndColors[numLineConnections*2 + 1] = extraEdges.connections[k*2 + 1];
                                numLineConnections++;
                                numEdgesFromThisVertex++;
                            }
                        }
                        // The edge count is written last because it depends on which branch above
                        // was taken.
                        lineVertexNumEdgesAndStartIndex[numLineVertices*2] = numEdgesFromThisVertex;
                        numLineVertices++;
                    }
                    else
                    {
                        dotLatLngs[numDots*2] = latitude;
                        dotLatLngs[numDots*2 + 1] = longitude;
                        // A dot carries no edges, so its color is read from the first connection's
                        // color field.
                        dotColors[numDots] = verticesAndEdges.vertexConnections[j*4 + 1];
                        numDots++;
                    }
                }
        }

        // Convert connected vertex indices from view slot indices to line vertex indices
        for (int i=0; i < lineConnectedVertexIndicesAndColors.length/2; i++)
        {
            // This step runs after both passes because an edge can point to a slot that appears
            // later in the scan.
            int viewSlotIndex = lineConnectedVertexIndicesAndColors[i*2];
            lineConnectedVertexIndicesAndColors[i*2] = viewSlotToLineVertex[viewSlotIndex];
        }
    }

    /**
     * Builds a new Kmz labelled kmzLabel with id kmzId from the flattened arrays. The fields are
     * only read.
     */
    public Kmz convertToKmz(String kmzLabel, long kmzId)
    {
        Kmz kmz = new Kmz(kmzLabel, kmzId);

        // Create array with visited flags
        boolean[] visited = new boolean[lineConnectedVertexIndicesAndColors.length/2];

        // Create mercator projection version of vertices
        double[] mercatorVertexCoords = new double[lineVertexLatLngs.length];
        // Holds each vertex's position on the current walk's stack, or -1 when the vertex is off
        // the stack. It is reset at the start of every walk.
        int[] vertexVisitedStackIndices = new int[lineVertexLatLngs.length/2];
        // The walk's vertex stack, in visiting order, starting at vertex i.
        int[] visitedVertices = new int[vertexVisitedStackIndices.length];
        // Edge stack with two entries per step. Index 2s holds the forward edge from stack vertex
        // s to s+1, and index 2s+1 holds the reverse edge from s+1 back to s.
        int[] visitedEdges = new int[visitedVertices.length*2];
        for (int i=0; i < lineVertexLatLngs.length/2; i++)
        {
            double latitude = lineVertexLatLngs[i*2];
            double longitude = lineVertexLatLngs[i*2 + 1];
            // Angles are taken on projected coordinates, so turn choices follow the shapes as
            // drawn on a Mercator map rather than raw degrees.
            mercatorVertexCoords[i*2] = MapCanvasProjection.unitMercatorX(longitude);
            mercatorVertexCoords[i*2 + 1] = MapCanvasProjection.unitMercatorY(latitude);
        }

        // Cycle detection algorithm
        // Loop over all edges of all vertices, keeping track of line color and connected vertex
        for (int i=0; i < mercatorVertexCoords.length/2; i++)
        {
            // Get number of connected edges and index of first connected edge
            int maxNumConnections = lineVertexNumEdgesAndStartIndex[i*2];
            // Every directed edge is tried as a walk start, so an edge missed by one walk is
            // picked up by a later one.
            int startEdgeIndex = lineVertexNumEdgesAndStartIndex[i*2 + 1];
            // Loop over all edges from this vertex
            for (int j=0; j < maxNumConnections; j++)
            {
                int curEdge = startEdgeIndex + j;
                int firstVertex = lineConnectedVertexIndicesAndColors[curEdge*2]; // Index to second vertex
                int curColor = lineConnectedVertexIndicesAndColors[curEdge*2 + 1];
                // A walk may consume other edges and leave curEdge unmarked, so it is retried from
                // the same start until curEdge itself is visited.
                while (!visited[curEdge])
                {
                    // Start a new stack of visited edges/vertices with just the current edge and connected vertex
                    Arrays.fill(vertexVisitedStackIndices, -1);
                    visitedEdges[0] = curEdge;
                    vertexVisitedStackIndices[i] = 0;
                    visitedVertices[0] = i;
                    vertexVisitedStackIndices[firstVertex] = 1;
                    visitedVertices[1] = firstVertex;
                    int prevVertex = i;
                    double prevMercatorX = mercatorVertexCoords[i*2];
                    double prevMercatorY = mercatorVertexCoords[i*2 + 1];
                    int curVertex = firstVertex;
                    int numVisitedEdges = 1;
                    int numVisitedVertices = 2;
                    while (true)
                    {
                        // Loop until a cycle is detected, or the chain of same-colored edges terminates
                            // Chain will terminate if a line ends without looping back on itself
                        double curMercatorX = mercatorVertexCoords[curVertex*2];
                        double curMercatorY = mercatorVertexCoords[curVertex*2 + 1];
                        // This direction points from the current vertex back toward the previous
                        // one, and turn angles are measured from it.
                        double incomingAngle = Math.atan2(prevMercatorY-curMercatorY, prevMercatorX - curMercatorX); // Angle between -PI to PI
                        int numConnections = lineVertexNumEdgesAndStartIndex[curVertex*2];
                        int edgeIndex = lineVertexNumEdgesAndStartIndex[curVertex*2 + 1];
                        // 7 is greater than 2π (about 6.283), so the first candidate always
                        // replaces it.
                        double minAngle = 7;
                        int numSameColoredEdges = 0;
                        int returningEdge = -1;
                        int nextVertex = -1;
                        int nextEdge = -1;
                        for (int k=0; k < numConnections; k++)
                        {
                            // Get edge connection data
                            int nextEdgeIndex = edgeIndex + k;
                            int candidateVertex = lineConnectedVertexIndicesAndColors[nextEdgeIndex*2]; // Index to second vertex
                            int nextColor = lineConnectedVertexIndicesAndColors[nextEdgeIndex*2 + 1];
                            boolean nextVisited = visited[nextEdgeIndex];
                            if (nextColor != curColor || nextVisited)
                                continue; // Consider only the lines with the same color that haven't been visited
                            double nextMercatorX = mercatorVertexCoords[candidateVertex*2];
                            double nextMercatorY = mercatorVertexCoords[candidateVertex*2 + 1];
                            double nextAngle = Math.atan2(nextMercatorY-curMercatorY, nextMercatorX - curMercatorX);
                            // Angles are normalized to the range (0, 2π]. An edge heading straight
                            // back toward the previous vertex gives 0, which becomes exactly 2π,
                            // so it is picked only when it is the sole candidate. For example, an
                            // incoming angle of 3.0 and a candidate at -3.0 give -6.0, which wraps
                            // to about 0.283.
                            double angle = nextAngle - incomingAngle;
                            if (angle <= 0)
                                angle += 2*Math.PI;
                            if (angle < minAngle)
                            {
                                // Candidate for next vertex
                                minAngle = angle;
                                nextEdge = nextEdgeIndex;
                                nextVertex = candidateVertex;
                            }
                            // The edge back to the previous vertex is found by its target, not by
                            // angle.
                            if (candidateVertex == prevVertex)
                                returningEdge = nextEdgeIndex;
                            // Keep track of same colored
                            numSameColoredEdges++;
                        }
                        // Save the edge leading back to the previous vertex
                        visitedEdges[numVisitedEdges] = returningEdge;
                        // This fills the odd slot of the edge stack, the reverse edge of the step
                        // just taken.
                        numVisitedEdges++;
                        // Only the edge back to the previous vertex remains, so this is the end of a line
                        if (numSameColoredEdges == 1)
                        {
                            // Create Polyline
                            Polyline polyline = new Polyline();
                            // A count of one means the only unvisited same-colored edge leads
                            // back, so curVertex is a line end. At this point nextVertex and
                            // nextEdge point back along the walk, and the polyline is traced from
                            // this end.
                            polyline.lineColor = curColor;
                            polyline.lineWidth = 3.0f;
                            kmz.polylines.add(polyline);
                            polyline.locations.add(new LatLng(lineVertexLatLngs[curVertex*2], lineVertexLatLngs[curVertex*2 + 1])); // Add first vertex
                            while (true)
                            {
                                // Both directions of each traced edge are marked: the forward edge
                                // here, and the reverse edge after the scan below.
                                visited[nextEdge] = true;
                                int nextVertexIndex = nextVertex*2;
                                polyline.locations.add(new LatLng(lineVertexLatLngs[nextVertexIndex], lineVertexLatLngs[nextVertexIndex + 1])); // Add next vertex
                                double lineMercatorX = mercatorVertexCoords[nextVertexIndex];
                                double lineMercatorY = mercatorVertexCoords[nextVertexIndex + 1];
                                // The incoming direction is taken from the vertex just added back
                                // toward the one before it.
                                double lineIncomingAngle = Math.atan2(curMercatorY-lineMercatorY, curMercatorX - lineMercatorX); // Angle between -PI to PI
                                int lineNumConnections = lineVertexNumEdgesAndStartIndex[nextVertexIndex];
                                int lineEdgeIndex = lineVertexNumEdgesAndStartIndex[nextVertexIndex + 1];
                                double lineMinAngle = 7;
                                int lineReturningEdge = -1;
                                int numLineSameColoredEdges = 0;
                                int followingVertex = -1;
                                nextEdge = -1;
                                for (int k=0; k < lineNumConnections; k++)
                                {
                                    // Get edge connection data
                                    int nextEdgeIndex = lineEdgeIndex + k;
                                    int candidateVertex = lineConnectedVertexIndicesAndColors[nextEdgeIndex*2]; // Index to second vertex
                                    int nextColor = lineConnectedVertexIndicesAndColors[nextEdgeIndex*2 + 1];
                                    boolean nextVisited = visited[nextEdgeIndex];
                                    if (nextColor != curColor || nextVisited)
                                        continue; // Consider only the lines with the same color that haven't been visited
                                    double nextMercatorX = mercatorVertexCoords[candidateVertex*2];
                                    double nextMercatorY = mercatorVertexCoords[candidateVertex*2 + 1];
                                    double nextAngle = Math.atan2(nextMercatorY-lineMercatorY, nextMercatorX - lineMercatorX);
                                    double angle = nextAngle - lineIncomingAngle;
                                    if (angle <= 0)
                                        angle += 2*Math.PI;
                                    if (angle < lineMinAngle)
                                    {
                                        // Candidate for next vertex
                                        lineMinAngle = angle;
                                        followingVertex = candidateVertex;
                                        nextEdge = nextEdgeIndex;
                                    }
                                    if (candidateVertex == curVertex)
                                        lineReturningEdge = nextEdgeIndex;
                                    numLineSameColoredEdges++;
                                }
                                // Marking the reverse edge keeps the opposite walk from tracing
                                // the same segment again.
                                visited[lineReturningEdge] = true;
                                // Exactly two edges means the reverse edge plus one way onward,
                                // and the onward edge always wins on angle. Any other count means
                                // a junction or the far end, so the polyline stops there, and a
                                // junction can end several polylines.
                                if (numLineSameColoredEdges != 2)
                                    break; // Corner or end of line. Close polyline
                                // Not a corner. Keep adding to polyline
                                curMercatorX = lineMercatorX;
                                // The trace advances one vertex. curVertex becomes the vertex just
                                // added, so the next scan can find the edge leading back to it.
                                curVertex = nextVertex;
                                curMercatorY = lineMercatorY;
                                nextVertex = followingVertex;
                            }
                            // Leaves the walk. The edges on the walk's stack stay unmarked, so the
                            // outer loop can start again from the same edge.
                            break;
                        }
                        // Check whether the next vertex has already been visited
                        if (vertexVisitedStackIndices[nextVertex] >= 0)
                        {
                            // Found the start of a cycle
                            visitedEdges[numVisitedEdges] = nextEdge;
                            // The chosen forward edge, from curVertex to a vertex already on the
                            // stack, closes the loop.
                            numVisitedEdges++;
                            // Find the edge from the next vertex back to the current vertex
                            int numNextConnections = lineVertexNumEdgesAndStartIndex[nextVertex*2];
                            // The reverse of the closing edge is found by searching nextVertex's
                            // edges for an unvisited same-colored edge that points back to
                            // curVertex.
                            int nextStartEdgeIndex = lineVertexNumEdgesAndStartIndex[nextVertex*2 + 1];
                            for (int k=0; k < numNextConnections; k++)
                            {
                                int nextEdgeIndex = nextStartEdgeIndex + k;
                                int candidateVertex = lineConnectedVertexIndicesAndColors[nextEdgeIndex*2];
                                int nextColor = lineConnectedVertexIndicesAndColors[nextEdgeIndex*2 + 1];
                                boolean nextVisited = visited[nextEdgeIndex];
                                if (nextColor == curColor && !nextVisited && candidateVertex == curVertex)
                                {
                                    returningEdge = nextEdgeIndex;
                                    break;
                                }
                            }
                            visitedEdges[numVisitedEdges] = returningEdge;
                            numVisitedEdges++;
                            // Starting at twice the stack position skips the walk's tail before
                            // the loop. For example, if the loop starts at stack vertex 1, marking
                            // begins at index 2, the forward edge leaving that vertex, and covers
                            // every edge of the loop in both directions.
                            for (int k=vertexVisitedStackIndices[nextVertex]*2; k < numVisitedEdges; k++)
                            {
                                // Mark all edges in cycle as visited
                                visited[visitedEdges[k]] = true;
                            }
                            // Compute "area" of loop, starting from the last vertex to close the loop
                            double area = 0;
                            // The sum starts from the last vertex so the first term closes the
                            // loop onto its first vertex.
                            double polyPrevMercatorX = curMercatorX;
                            double polyPrevMercatorY = curMercatorY;
                            for (int k=vertexVisitedStackIndices[nextVertex]; k < numVisitedVertices; k++)
                            {
                                double polyCurMercatorX = mercatorVertexCoords[visitedVertices[k]*2];
                                double polyCurMercatorY = mercatorVertexCoords[visitedVertices[k]*2 + 1];
                                // This is the shoelace-style term (x2 - x1)(y2 + y1), and its sign
                                // gives the loop's winding. For example, stack order (0,0), (1,0),
                                // (0,1) gives terms 0, 0 and -1, a total of -1, so that loop is
                                // reversed.
                                area += (polyCurMercatorX - polyPrevMercatorX) * (polyCurMercatorY + polyPrevMercatorY);
                                // Save previous vertex
                                polyPrevMercatorX = polyCurMercatorX;
                                polyPrevMercatorY = polyCurMercatorY;
                            }
                            // Create a polygon
                            Polygon poly = new Polygon();
                            // Loops become unfilled outline polygons. Every polygon built here has
                            // polyOutline set, so each one is duplicated later.
                            poly.lineColor = curColor;
                            poly.lineWidth = 3.0f;
                            poly.polyOutline = true;
                            poly.polyFill = false;
                            kmz.polygons.add(poly);
                            // Vertices are added in stack order or in reverse so that every
                            // polygon is emitted with the winding of a positive sum.
                            if (area > 0)
                            {
                                // Add the vertices in stack order
                                for (int k=vertexVisitedStackIndices[nextVertex]; k < numVisitedVertices; k++)
                                {
                                    int vertexIndex = visitedVertices[k];
                                    LatLng latLng = new LatLng(lineVertexLatLngs[vertexIndex*2], lineVertexLatLngs[vertexIndex*2 + 1]);
                                    poly.outerVertices.add(latLng);
                                }
                            }
                            else
                            {
                                // Otherwise add the vertices in reverse order
                                for (int k=numVisitedVertices-1; k >= vertexVisitedStackIndices[nextVertex]; k--)
                                {
                                    int vertexIndex = visitedVertices[k];
                                    LatLng latLng = new LatLng(lineVertexLatLngs[vertexIndex*2], lineVertexLatLngs[vertexIndex*2 + 1]);
                                    poly.outerVertices.add(latLng);
                                }
                            }

                            // Break to new loop
                            break;
                        }
                        else
                        {
                            // Push new vertex onto the stack
                            vertexVisitedStackIndices[nextVertex] = numVisitedVertices;
                            // Only a vertex not yet on the stack is pushed. Its stack position
                            // lets a later loop find where the cycle starts.
                            visitedVertices[numVisitedVertices] = nextVertex;
                            numVisitedVertices++;
                            visitedEdges[numVisitedEdges] = nextEdge;
                            numVisitedEdges++;
                        }
                        // Save previous vertex
                        prevVertex = curVertex;
                        // The current position becomes the previous one, so the next step measures
                        // its turn from here.
                        prevMercatorX = curMercatorX;
                        prevMercatorY = curMercatorY;
                        // Save new vertex
                        curVertex = nextVertex;
                    }
                }
            }
        }


        // Set zindex for all lines and polygons (polygons are always underneath)
        int curZIndex = 0;
        // Z-orders rise from 1. Polygons get the lowest values, and polylines follow above them.
        for (int i=0; i < kmz.polygons.size(); i++)
        {
            Polygon polygon = kmz.polygons.get(i);
            curZIndex++;
            polygon.zOrder = curZIndex;
        }
        for (int i=0; i < kmz.polylines.size(); i++)
        {
            Polyline polyline = kmz.polylines.get(i);
            curZIndex++;
            polyline.zOrder = curZIndex;
        }

        // Duplicate all outline polygons
        int numOriginalPolygons = kmz.polygons.size();
        // Only the polygons present before this loop are copied, so the new copies are not copied
        // again.
        for (int i=0; i < numOriginalPolygons; i++)
        {
            // Copy outline polygon
            Polygon curPolygon = kmz.polygons.get(i);
            if (curPolygon.polyOutline)
            {
                Polygon outlinePolygon = new Polygon();
                kmz.polygons.add(outlinePolygon);
                // Only the list references are copied, so the original and the copy share the same
                // vertex lists.
                outlinePolygon.outerVertices = curPolygon.outerVertices;
                outlinePolygon.innerVertices = curPolygon.innerVertices;
                outlinePolygon.lineColor = curPolygon.lineColor;
                // The original turns black and wider while the copy keeps the color and a higher
                // z-order. The result is a colored line drawn over a black border.
                curPolygon.lineColor = 0xFF000000;
                outlinePolygon.lineWidth = curPolygon.lineWidth;
                // For example, a width of 3 makes a black line of 3.75 under the colored line of
                // 3, leaving 0.375 of black on each side.
                curPolygon.lineWidth = 1.25f*outlinePolygon.lineWidth;
                outlinePolygon.polyFill = curPolygon.polyFill;
                outlinePolygon.polyOutline = curPolygon.polyOutline;
                curZIndex++;
                outlinePolygon.zOrder = curZIndex;
            }
        }

        // Duplicate all polylines
        int numOriginalPolylines = kmz.polylines.size();
        // Polylines get the same black-border treatment as polygons, with copies again placed
        // above everything numbered so far.
        for (int i=0; i < numOriginalPolylines; i++)
        {
            // Copy polyline
            Polyline polyline = kmz.polylines.get(i);
            Polyline duplicatePolyline = new Polyline();
            kmz.polylines.add(duplicatePolyline);
            duplicatePolyline.locations = polyline.locations;
            duplicatePolyline.lineColor = polyline.lineColor;
            // The shared locations list means both lines follow the same path, the black one
            // underneath.
            polyline.lineColor = 0xFF000000;
            duplicatePolyline.lineWidth = polyline.lineWidth;
            polyline.lineWidth = 1.25f*duplicatePolyline.lineWidth;
            curZIndex++;
            duplicatePolyline.zOrder = curZIndex;
        }

        // Add all same-colored points
        boolean[] dotDuplicated = new boolean[dotColors.length];
        // Dots are grouped by color, and dotDuplicated marks the dots already placed in a group.
        for (int i=0; i < dotColors.length; i++)
        {
            if (dotDuplicated[i])
                continue; // Already drew this color
            // New color found
            int curColor = dotColors[i];
            // Create bitmap
            int dotWidthPixels = 24;
            // The black circle has a radius of 12 and the colored circle a radius of 11, leaving a
            // one-pixel black ring around each icon.
            Bitmap bitmap = Bitmap.createBitmap(dotWidthPixels, dotWidthPixels, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.FILL);
            c.drawCircle(dotWidthPixels/2f, dotWidthPixels/2f, dotWidthPixels/2f, paint);
            paint.setColor(curColor);
            c.drawCircle(dotWidthPixels/2f, dotWidthPixels/2f, dotWidthPixels/2f - 1, paint);
            // Search for all points with same color
            ArrayList<LatLng> locations = new ArrayList<>();
            // The search can start at i, because any earlier dot of this color would already have
            // marked dot i.
            for (int j=i; j < dotColors.length; j++)
                if (dotColors[j] == curColor)
                {
                    // Same color
                    locations.add(new LatLng(dotLatLngs[j*2], dotLatLngs[j*2 + 1]));
                    dotDuplicated[j] = true;
                }
            // Create dotIcon for this color
            curZIndex++;
            // Only exact ARGB matches get a specific name. Any other color gets the generic name.
            String dotName;
            if (curColor == 0xFFDD0000)
                dotName = "red_dot";
            else if (curColor == 0xFFDD7000)
                dotName = "orange_dot";
            else if (curColor == 0xFFFFDD00)
                dotName = "yellow_dot";
            else if (curColor == 0xFF00CCCA)
                dotName = "aqua_dot";
            else if (curColor == 0xFF0064E3)
                dotName = "blue_dot";
            else if (curColor == 0xFF83029E)
                dotName = "purple_dot";
            else if (curColor == 0xFFFFFFFF)
                dotName = "white_dot";
            else
                dotName = "dot";
            // Each color gets one marker group with its own z-order, above all lines and polygons.
            MarkerGroup markerGroup = new MarkerGroup(curZIndex, bitmap, 1.0f, locations, dotName);
            kmz.markerGroups.add(markerGroup);
        }

        // Update max zorder
        kmz.maxZOrder = curZIndex;

        // maxZOrder now equals the highest z-order assigned.
        return kmz;
    }
}
