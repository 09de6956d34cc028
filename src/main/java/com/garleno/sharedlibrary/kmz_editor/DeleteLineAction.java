/*
 * Undoable removal of one edge from the shared colored graph. doAction removes the edge and keeps
 * its color, then removes any endpoint whose first connection int reads -1 afterward, saving its
 * coordinates first. undoAction re-adds those endpoints with no connections, then restores the
 * edge with the saved color if the editor's edge limit allows.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class DeleteLineAction extends UndoableAction {

    int vertA;
    int vertB;
    boolean vertARemoved;
    boolean vertBRemoved;
    double vertALatitude;
    double vertALongitude;
    double vertBLatitude;
    double vertBLongitude;
    int color;

    DeleteLineAction(int vertA, int vertB) {
        super("Delete Line");
        this.vertA = vertA;
        this.vertB = vertB;
    }


    @Override
    public void doAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        ColoredGraph coloredGraph = kmzEditor.coloredGraph;

        // The returned color is kept so undo can restore the edge with the same color.
        this.color = coloredGraph.removeEdgeBetweenVertices(vertA, vertB);
        // A vertex index maps to section index / 64 and slot index % 64; e.g. index 130 is section
        // 2, slot 2, with coordinates at 4 and 5 and connections starting at 8.
        ColoredGraphVertexListSection vertAsSection = coloredGraph.verticesAndEdges.get(vertA / 64);
        int vertAslot = vertA % 64;
        // A -1 here means the endpoint has no edges left, so it goes along with the line; its
        // coordinates are read before removal because the slot is cleared afterward.
        if (vertAsSection.vertexConnections[vertAslot * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX] == -1) {
            vertARemoved = true;
            vertALatitude = vertAsSection.vertexCoords[vertAslot * 2];
            vertALongitude = vertAsSection.vertexCoords[vertAslot * 2 + 1];
            coloredGraph.removeVertex(vertA);
        }

        ColoredGraphVertexListSection vertBsection = coloredGraph.verticesAndEdges.get(vertB / 64);
        int vertBslot = vertB % 64;
        if (vertBsection.vertexConnections[vertBslot * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX] == -1) {
            vertBRemoved = true;
            vertBLatitude = vertBsection.vertexCoords[vertBslot * 2];
            vertBLongitude = vertBsection.vertexCoords[vertBslot * 2 + 1];
            coloredGraph.removeVertex(vertB);
        }
    }


    @Override
    public void undoAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        ColoredGraph coloredGraph = kmzEditor.coloredGraph;

        // Both endpoints must exist again before the edge between them is added.
        if (vertARemoved) {coloredGraph.addVertex(vertA, vertALatitude, vertALongitude, -1, -1, -1, -1, null);}
        if (vertBRemoved) {coloredGraph.addVertex(vertB, vertBLatitude, vertBLongitude, -1, -1, -1, -1, null);}

        // When the graph already holds maxNumEdges, the edge is skipped and undo restores only the
        // endpoints.
        if (coloredGraph.numEdges < kmzEditor.maxNumEdges) {
            coloredGraph.addOrUpdateEdgeBetweenVertices(vertA, vertB, this.color);
        }
    }
}
