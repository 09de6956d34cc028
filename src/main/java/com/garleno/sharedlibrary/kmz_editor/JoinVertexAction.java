/*
 * Merges vertex A into vertex B as one undoable step on the shared editor graph. The constructor
 * must run before doAction, because it copies from the live graph both vertices' two neighbour
 * slots (index and colour), their extra-edge lists and B's coordinates. doAction removes A and B
 * and adds a new vertex C at B's position, then reconnects C to every stored neighbour of either
 * vertex except the pair itself. undoAction removes C, re-adds A and B under their old ids and
 * rebuilds their stored edges while the edge limit allows.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class JoinVertexAction extends UndoableAction {
    /**
     * vertexC is the index returned by addVertex in doAction and is what undoAction removes.
     */
    int vertexA, vertexB, vertexC;
    /**
     * A's start position comes from the caller, while B's position is read from the graph in the
     * constructor.
     */
    double aStartLat, aStartLng, bLat, bLng;
    int aAdjacentVertex0Index, aAdjacentVertex0Color, aAdjacentVertex1Index, aAdjacentVertex1Color;
    int bAdjacentVertex0Index, bAdjacentVertex0Color, bAdjacentVertex1Index, bAdjacentVertex1Color;
    /**
     * Edge count before doAction minus the count after it; for example, 10 edges before and 8
     * after stores 2.
     */
    int numEdgesRemovedByAction;
    ExtraEdges aExtraEdges, bExtraEdges;

    JoinVertexAction(int newVertexA, int newVertexB, double newAStartLat, double newAStartLng) {
        super("Join Vertices");
        vertexA = newVertexA;
        vertexB = newVertexB;
        aStartLat = newAStartLat;
        aStartLng = newAStartLng;
        
        ColoredGraph coloredGraph = StaticApp.getInstance().kmzEditor.coloredGraph;
        ColoredGraphVertexListSection section;
        
        // A vertex id is split into a section (id / 64) and a slot (id % 64); for example, id 130
        // is slot 2 of section 2.
        section = coloredGraph.verticesAndEdges.get(vertexA / 64);
        int vertexIndexA = vertexA % 64;
        // vertexConnections holds four ints per slot: neighbour 0 index, its colour, neighbour 1
        // index, its colour.
        aAdjacentVertex0Index = section.vertexConnections[vertexIndexA * 4];
        aAdjacentVertex0Color = section.vertexConnections[vertexIndexA * 4 + 1];
        aAdjacentVertex1Index = section.vertexConnections[vertexIndexA * 4 + 2];
        aAdjacentVertex1Color = section.vertexConnections[vertexIndexA * 4 + 3];
        // Extra edges are captured only when the section has an entry, and the loops in doAction
        // and undoAction read them only when the slot-1 index is -2.
        if (section.extraEdges[vertexIndexA] == null) {
            aExtraEdges = null;
        } else {
            aExtraEdges = new ExtraEdges(section.extraEdges[vertexIndexA]);
        }
        
        section = coloredGraph.verticesAndEdges.get(vertexB / 64);
        int vertexIndexB = vertexB % 64;
        // vertexCoords holds two doubles per slot, latitude then longitude.
        bLat = section.vertexCoords[vertexIndexB * 2];
        bLng = section.vertexCoords[vertexIndexB * 2 + 1];
        bAdjacentVertex0Index = section.vertexConnections[vertexIndexB * 4];
        bAdjacentVertex0Color = section.vertexConnections[vertexIndexB * 4 + 1];
        bAdjacentVertex1Index = section.vertexConnections[vertexIndexB * 4 + 2];
        bAdjacentVertex1Color = section.vertexConnections[vertexIndexB * 4 + 3];
        if (section.extraEdges[vertexIndexB] == null) {
            bExtraEdges = null;
        } else {
            bExtraEdges = new ExtraEdges(section.extraEdges[vertexIndexB]);
        }
    }
    
    @Override
    public void doAction() {
        ColoredGraph coloredGraph = StaticApp.getInstance().kmzEditor.coloredGraph;

        // The count is taken before the removals so the difference at the end covers the whole
        // join.
        int previousNumEdges = coloredGraph.numEdges;

        coloredGraph.removeVertex(vertexA);
        coloredGraph.removeVertex(vertexB);
        
        // C sits at B's coordinates, and the value returned by addVertex is kept so undo can
        // remove the same vertex.
        vertexC = coloredGraph.addVertex(bLat, bLng, -1, aAdjacentVertex0Color, -1, -1, null);
        
        // A neighbour index below zero means the slot is empty, and A itself is skipped so C gets
        // no edge to a vertex that was just removed.
        if (bAdjacentVertex0Index >= 0 && bAdjacentVertex0Index != vertexA) {
            coloredGraph.addOrUpdateEdgeBetweenVertices(bAdjacentVertex0Index, vertexC, bAdjacentVertex0Color);
        }
        
        if (bAdjacentVertex1Index >= 0 && bAdjacentVertex1Index != vertexA) {
            coloredGraph.addOrUpdateEdgeBetweenVertices(bAdjacentVertex1Index, vertexC, bAdjacentVertex1Color);
        } else if (bAdjacentVertex1Index == -2) {
            for (int index=0; index<bExtraEdges.numConnections; ++index) {
                if (bExtraEdges.connections[index * 2] != vertexA) {
                    coloredGraph.addOrUpdateEdgeBetweenVertices(bExtraEdges.connections[index * 2], vertexC, bExtraEdges.connections[index * 2 + 1]);
                }
            }
        }
        
        // A's neighbours are handled the same way as B's, skipping B and using aExtraEdges when
        // the slot-1 index is -2.
        if (aAdjacentVertex0Index >= 0 && aAdjacentVertex0Index != vertexB) {
            coloredGraph.addOrUpdateEdgeBetweenVertices(aAdjacentVertex0Index, vertexC, aAdjacentVertex0Color);
        }
        
        if (aAdjacentVertex1Index >= 0 && aAdjacentVertex1Index != vertexB) {
            coloredGraph.addOrUpdateEdgeBetweenVertices(aAdjacentVertex1Index, vertexC, aAdjacentVertex1Color);
        } else if (aAdjacentVertex1Index == -2) {
            for (int index=0; index<aExtraEdges.numConnections; ++index) {
                if (aExtraEdges.connections[index * 2] != vertexB) {
                    coloredGraph.addOrUpdateEdgeBetweenVertices(aExtraEdges.connections[index * 2], vertexC, aExtraEdges.connections[index * 2 + 1]);
                }
            }
        }

        numEdgesRemovedByAction = previousNumEdges - coloredGraph.numEdges;
    }

    @Override
    public void undoAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        ColoredGraph coloredGraph = kmzEditor.coloredGraph;

        // C is removed first, and then A and B are re-added under their original ids.
        coloredGraph.removeVertex(vertexC);
        coloredGraph.addVertex(vertexA, aStartLat, aStartLng, -1, aAdjacentVertex0Color, -1, aAdjacentVertex1Color, null);
        coloredGraph.addVertex(vertexB, bLat, bLng, -1, bAdjacentVertex0Color, -1, bAdjacentVertex1Color, null);
        
        if (aAdjacentVertex0Index >= 0) {
            // Each edge is restored only while numEdges is below maxNumEdges, so once the limit is
            // reached the remaining stored edges are not added back.
            if (coloredGraph.numEdges < kmzEditor.maxNumEdges) {
                coloredGraph.addOrUpdateEdgeBetweenVertices(aAdjacentVertex0Index, vertexA, aAdjacentVertex0Color);
            }
        }

        if (aAdjacentVertex1Index >= 0) {
            if (coloredGraph.numEdges < kmzEditor.maxNumEdges) {
                coloredGraph.addOrUpdateEdgeBetweenVertices(aAdjacentVertex1Index, vertexA, aAdjacentVertex1Color);
            }
        } else if (aAdjacentVertex1Index == -2) {
            for (int index=0; index<aExtraEdges.numConnections; ++index) {
                if (coloredGraph.numEdges < kmzEditor.maxNumEdges) {
                    coloredGraph.addOrUpdateEdgeBetweenVertices(aExtraEdges.connections[index * 2], vertexA, aExtraEdges.connections[index * 2 + 1]);
                }
            }
        }
        
        // B's neighbours are restored after A's, with the same empty-slot, extra-edge and
        // edge-limit checks.
        if (bAdjacentVertex0Index >= 0) {
            if (coloredGraph.numEdges < kmzEditor.maxNumEdges) {
                coloredGraph.addOrUpdateEdgeBetweenVertices(bAdjacentVertex0Index, vertexB, bAdjacentVertex0Color);
            }
        }

        if (bAdjacentVertex1Index >= 0) {
            if (coloredGraph.numEdges < kmzEditor.maxNumEdges) {
                coloredGraph.addOrUpdateEdgeBetweenVertices(bAdjacentVertex1Index, vertexB, bAdjacentVertex1Color);
            }
        } else if (bAdjacentVertex1Index == -2) {
            for (int index=0; index<bExtraEdges.numConnections; ++index) {
                if (coloredGraph.numEdges < kmzEditor.maxNumEdges) {
                    coloredGraph.addOrUpdateEdgeBetweenVertices(bExtraEdges.connections[index * 2], vertexB, bExtraEdges.connections[index * 2 + 1]);
                }
            }
        }
    }
}
