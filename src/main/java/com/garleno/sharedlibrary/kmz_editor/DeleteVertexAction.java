/*
 * Undoable deletion of one graph vertex together with any neighbors left without connections. The
 * constructor snapshots the vertex's coordinates, its two inline connections and a copy of its
 * ExtraEdges before anything changes. doAction removes the vertex, then checks each recorded
 * neighbor and removes those whose first connection int reads -1, logging their indices and
 * coordinates in growable arrays. undoAction re-adds those neighbors bare first, then the vertex
 * itself, with its edges only if the edge limit allows.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class DeleteVertexAction extends UndoableAction {

    int index;
    double lat;
    double lng;
    /**
     * Number of used entries in the two arrays below; the coordinate array holds two doubles per
     * entry.
     */
    int numAdjacentDeletedVertices = 0;
    int[] adjacentDeletedVertices = null;
    double[] adjacentDeletedVerticesCoordinates = null;
    int adjacentVertex0index;
    int adjacentVertex0color;
    int adjacentVertex1index;
    int adjacentVertex1color;
    ExtraEdges extraEdges;

    public DeleteVertexAction(int index) {
        super("Delete Vertex");
        this.index = index;
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        ColoredGraph coloredGraph = kmzEditor.coloredGraph;
        ColoredGraphVertexListSection section = coloredGraph.verticesAndEdges.get(index / 64);
        int slotNum = index % 64;
        this.lat = section.vertexCoords[slotNum * 2];
        this.lng = section.vertexCoords[slotNum * 2 + 1];
        // Connection layout per slot is index, color, index, color; an index below 0 means there
        // is no neighbor in that position.
        this.adjacentVertex0index = section.vertexConnections[slotNum * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX];
        this.adjacentVertex0color = section.vertexConnections[slotNum * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX + 1];
        this.adjacentVertex1index = section.vertexConnections[slotNum * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX + 2];
        this.adjacentVertex1color = section.vertexConnections[slotNum * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX + 3];
        if (section.extraEdges[slotNum] == null) this.extraEdges = null;
        else this.extraEdges = new ExtraEdges(section.extraEdges[slotNum]);
    }

    /**
     * Grows both arrays when full: capacity becomes (count + 1) * 2 entries, e.g. 0 to 2, 2 to 6,
     * 6 to 14, and existing entries are copied over.
     */
    private void ensureSpaceForNewAdjacentDeletedVertex() {
        if (this.adjacentDeletedVertices == null || this.adjacentDeletedVertices.length == this.numAdjacentDeletedVertices) {
            int[] newA = new int[(this.numAdjacentDeletedVertices + 1) * 2];
            double[] newB = new double[newA.length * 2];
            for (int i = 0; i < this.numAdjacentDeletedVertices; i++) {
                newA[i] = this.adjacentDeletedVertices[i];
                newB[i * 2] = this.adjacentDeletedVerticesCoordinates[i * 2];
                newB[i * 2 + 1] = this.adjacentDeletedVerticesCoordinates[i * 2 + 1];
            }
            this.adjacentDeletedVertices = newA;
            this.adjacentDeletedVerticesCoordinates = newB;
        }
    }

    @Override
    public void doAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        ColoredGraph coloredGraph = kmzEditor.coloredGraph;

        // The vertex goes first so that neighbors left isolated by its removal show -1 in their
        // first connection int.
        coloredGraph.removeVertex(this.index);

        ColoredGraphVertexListSection sectionA;
        int slotNumA;
        // A negative index means no neighbor in this position, so nothing is checked.
        if (this.adjacentVertex0index >= 0) {
            sectionA = coloredGraph.verticesAndEdges.get(this.adjacentVertex0index / 64);
            slotNumA = this.adjacentVertex0index % 64;
            if (sectionA.vertexConnections[slotNumA * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX] == -1) {
                this.ensureSpaceForNewAdjacentDeletedVertex();
                this.adjacentDeletedVertices[this.numAdjacentDeletedVertices] = this.adjacentVertex0index;
                this.adjacentDeletedVerticesCoordinates[this.numAdjacentDeletedVertices * 2] = sectionA.vertexCoords[slotNumA * 2];
                this.adjacentDeletedVerticesCoordinates[this.numAdjacentDeletedVertices * 2 + 1] = sectionA.vertexCoords[slotNumA * 2 + 1];
                this.numAdjacentDeletedVertices++;
                coloredGraph.removeVertex(this.adjacentVertex0index);
            }
        }

        ColoredGraphVertexListSection sectionB;
        int slotNumB;
        if (this.adjacentVertex1index >= 0) {
            sectionB = coloredGraph.verticesAndEdges.get(this.adjacentVertex1index / 64);
            slotNumB = this.adjacentVertex1index % 64;
            if (sectionB.vertexConnections[slotNumB * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX] == -1) {
                this.ensureSpaceForNewAdjacentDeletedVertex();
                this.adjacentDeletedVertices[this.numAdjacentDeletedVertices] = this.adjacentVertex1index;
                this.adjacentDeletedVerticesCoordinates[this.numAdjacentDeletedVertices * 2] = sectionB.vertexCoords[slotNumB * 2];
                this.adjacentDeletedVerticesCoordinates[this.numAdjacentDeletedVertices * 2 + 1] = sectionB.vertexCoords[slotNumB * 2 + 1];
                this.numAdjacentDeletedVertices++;
                coloredGraph.removeVertex(this.adjacentVertex1index);
            }
        }

        // Extra neighbors come from the constructor's snapshot, with the index at j * 2 and the
        // color at j * 2 + 1.
        if (this.extraEdges != null) {
            for (int j = 0; j < this.extraEdges.numConnections; j++) {
                int vertJ = this.extraEdges.connections[j * 2];
                ColoredGraphVertexListSection sectionJ = coloredGraph.verticesAndEdges.get(vertJ / 64);
                int slotNumJ = vertJ % 64;
                if (sectionJ.vertexConnections[slotNumJ * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX] == -1) {
                    this.ensureSpaceForNewAdjacentDeletedVertex();
                    this.adjacentDeletedVertices[this.numAdjacentDeletedVertices] = vertJ;
                    this.adjacentDeletedVerticesCoordinates[this.numAdjacentDeletedVertices * 2] = sectionJ.vertexCoords[slotNumJ * 2];
                    this.adjacentDeletedVerticesCoordinates[this.numAdjacentDeletedVertices * 2 + 1] = sectionJ.vertexCoords[slotNumJ * 2 + 1];
                    this.numAdjacentDeletedVertices++;
                    coloredGraph.removeVertex(vertJ);
                }
            }
        }

        kmzEditor.selectedVertex = -1;
    }


    @Override
    public void undoAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        // Neighbors come back with no connections; the vertex added after them carries the edges
        // to them.
        for (int j = 0; j < this.numAdjacentDeletedVertices; j++) {
            kmzEditor.coloredGraph.addVertex(this.adjacentDeletedVertices[j], this.adjacentDeletedVerticesCoordinates[j * 2], this.adjacentDeletedVerticesCoordinates[j * 2 + 1], -1, -1, -1, -1, null);
        }
        // Reset so that running doAction again rebuilds the log from empty instead of appending to
        // stale entries.
        this.numAdjacentDeletedVertices = 0;

        int numNewEdges = 0;
        if (this.adjacentVertex0index >= 0) numNewEdges++;
        if (this.adjacentVertex1index >= 0) numNewEdges++;
        // Extra edges are counted only when the second inline index is -2; with any other value
        // they add nothing to the count.
        if (this.extraEdges != null && this.adjacentVertex1index == -2) numNewEdges += this.extraEdges.numConnections;
        // Each edge counts twice against maxNumEdges; e.g. two inline neighbors and three extra
        // edges need 5 * 2 = 10.
        if (kmzEditor.coloredGraph.numEdges + numNewEdges * 2 <= kmzEditor.maxNumEdges) {
            if (this.extraEdges == null) {
                kmzEditor.coloredGraph.addVertex(this.index, this.lat, this.lng, this.adjacentVertex0index, this.adjacentVertex0color, this.adjacentVertex1index, this.adjacentVertex1color, null);
            } else {
                // A fresh copy is passed so the snapshot stays unchanged for a later undo.
                kmzEditor.coloredGraph.addVertex(this.index, this.lat, this.lng, this.adjacentVertex0index, this.adjacentVertex0color, this.adjacentVertex1index, this.adjacentVertex1color, new ExtraEdges(this.extraEdges));
            }
        } else {
            // Over the limit the vertex is restored in place with -1 neighbor indices and no extra
            // edges, keeping its stored colors.
            kmzEditor.coloredGraph.addVertex(this.index, this.lat, this.lng, -1, this.adjacentVertex0color, -1, this.adjacentVertex1color, null);
        }

        kmzEditor.selectedVertex = -1;
    }
}
