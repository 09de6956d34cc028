/*
 * Undoable creation of a graph vertex joined to up to two neighbors plus any ExtraEdges, allowed
 * only within the editor's edge limit. doAction puts the vertex at the lowest free index and
 * selects it. undoAction first saves the vertex's coordinates, connections and extra edges into
 * the fields and then removes it, so a later doAction rebuilds it with the same position and
 * links. index stays -1 when nothing was added.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class AddVertexAction extends UndoableAction
{
    double lat,lng;
    int adjacentVertex0index, adjacentVertex0color;
    int adjacentVertex1index, adjacentVertex1color;
    ExtraEdges extraEdges; //might be null if no extra edges
    int index; //assigned during doAction
    int previousSelectedVertex;

    AddVertexAction(double lat, double lng, int adjacentVertex0color, int adjacentVertex0index, int previousSelectedVertex)
    {
        super("Add Vertex");
        this.lat=lat;
        this.lng=lng;
        this.adjacentVertex0index = adjacentVertex0index;
        this.adjacentVertex0color = adjacentVertex0color;
        this.adjacentVertex1index = -1; //no second adjacent vertex
        this.adjacentVertex1color = adjacentVertex0color;
        this.extraEdges = null; //no extra edges
        this.previousSelectedVertex = previousSelectedVertex;
    }

    @Override
    public void doAction()
    {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        //Check if we can add a vertex that leads to new edges
        int numEdgesToAdd = 0;
        if(adjacentVertex0index >= 0) numEdgesToAdd++;
        if(adjacentVertex1index >= 0) numEdgesToAdd++;
        // Extra edges count only when the second-neighbor field holds -2, as it does after
        // undoAction saved a vertex with three or more neighbors.
        if(extraEdges != null && adjacentVertex1index == -2) numEdgesToAdd += extraEdges.numConnections;
        // ColoredGraph.addVertex raises numEdges once for the new vertex's own entry and again
        // inside addEdgeFromAtoB for the reverse one; e.g. one neighbor plus three extra edges
        // gives (1+3)*2 = 8.
        numEdgesToAdd *= 2; //bidirectional
        if(kmzEditor.coloredGraph.numEdges+numEdgesToAdd <= kmzEditor.maxNumEdges) {
            index = kmzEditor.coloredGraph.addVertex(lat, lng, adjacentVertex0index, adjacentVertex0color, adjacentVertex1index, adjacentVertex1color, extraEdges);
        }
        else
        {
            index = -1; //no vertex added because cannot add edges
        }
        kmzEditor.selectedVertex = index;
    }

    @Override
    public void undoAction()
    {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        // With no vertex added, only the selection needs restoring.
        if(index < 0) { kmzEditor.selectedVertex = previousSelectedVertex; return; } //nothing to remove
        lat = kmzEditor.coloredGraph.verticesAndEdges.get(index/64).vertexCoords[(index%64)*2];
        lng = kmzEditor.coloredGraph.verticesAndEdges.get(index/64).vertexCoords[(index%64)*2+1];
        adjacentVertex0index = kmzEditor.coloredGraph.verticesAndEdges.get(index/64).vertexConnections[(index%64)*4];
        adjacentVertex0color = kmzEditor.coloredGraph.verticesAndEdges.get(index/64).vertexConnections[(index%64)*4+1];
        adjacentVertex1index = kmzEditor.coloredGraph.verticesAndEdges.get(index/64).vertexConnections[(index%64)*4+2];
        adjacentVertex1color = kmzEditor.coloredGraph.verticesAndEdges.get(index/64).vertexConnections[(index%64)*4+3];
        extraEdges = null;
        // removeVertex sets this slot to null, so a new ExtraEdges built from it is kept for the
        // rebuild.
        if(kmzEditor.coloredGraph.verticesAndEdges.get(index/64).extraEdges[index%64] != null) {
            extraEdges = new ExtraEdges(kmzEditor.coloredGraph.verticesAndEdges.get(index / 64).extraEdges[index % 64]);
        }
        kmzEditor.coloredGraph.removeVertex(index);
        kmzEditor.selectedVertex = previousSelectedVertex;
    }
}
