/*
 * Moves one graph vertex by writing its end latitude and longitude, or its start ones for undo,
 * straight into the section's coordinate array. Edges and colours are not touched, so connected
 * lines follow the vertex to its new position.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class MoveVertexAction extends UndoableAction {
    int vertex;
    double startLat, startLng, endLat, endLng;

    MoveVertexAction(int vertex, double startLat, double startLng, double endLat, double endLng) {
        super("Move Vertex");
        this.vertex = vertex;
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
    }

    @Override
    public void doAction() {
        ColoredGraph coloredGraph = StaticApp.getInstance().kmzEditor.coloredGraph;
        // The section is id / 64 and the slot is id % 64; for example, vertex 70 is slot 6 of
        // section 1, and its coordinates sit at indices 12 and 13.
        ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(vertex / 64);
        int index = vertex % 64;
        section.vertexCoords[index * 2] = endLat;
        section.vertexCoords[index * 2 + 1] = endLng;
    }

    @Override
    public void undoAction() {
        ColoredGraph coloredGraph = StaticApp.getInstance().kmzEditor.coloredGraph;
        ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(vertex / 64);
        int index = vertex % 64;
        // Undo restores the start coordinates using the same section and slot lookup as doAction.
        section.vertexCoords[index * 2] = startLat;
        section.vertexCoords[index * 2 + 1] = startLng;
    }
}
