/*
 * Undoable drawing or recoloring of the edge in both directions between two vertices of the
 * editor's ColoredGraph, refused when the edge limit is reached and the edge is new. doAction
 * records the prior state in oldColorOrState and moves the selection to bVertex. undoAction then
 * either removes the edge or reapplies the old color, and restores the previous selection. Vertex
 * i lives in section i/64, slot i%64, and owns four ints in vertexConnections: first neighbor, its
 * color, second neighbor, its color.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class AddOrUpdateLineAction extends UndoableAction
{
    int aVertex, bVertex, color, previousSelectedVertex;
    int aVertexPreviousColor, bVertexPreviousColor;
    /**
     * A long, so the two ColoredGraph sentinels, both beyond int range, can never equal a real
     * color.
     */
    long oldColorOrState;

    AddOrUpdateLineAction(int aVertex, int bVertex, int color, int previousSelectedVertex)
    {
        super("Add Line");
        this.aVertex = aVertex;
        this.bVertex = bVertex;
        this.color = color;
        this.previousSelectedVertex = previousSelectedVertex;
    }

    @Override
    public void doAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        //Back up the colors stored for the two vertices so undo can restore them
        aVertexPreviousColor = kmzEditor.coloredGraph.verticesAndEdges.get(aVertex / 64).vertexConnections[(aVertex % 64) * 4 + 1];
        bVertexPreviousColor = kmzEditor.coloredGraph.verticesAndEdges.get(bVertex / 64).vertexConnections[(bVertex % 64) * 4 + 1];

        //Check if we are at limit of edges
        boolean doAction = true;
        // At the limit the action still proceeds when a and b are already joined, since that only
        // recolors; the check tries the first neighbor, then the second, then ExtraEdges when the
        // second holds -2.
        if (kmzEditor.coloredGraph.numEdges == kmzEditor.maxNumEdges)
        {
            if (kmzEditor.coloredGraph.verticesAndEdges.get(aVertex / 64).vertexConnections[(aVertex % 64) * 4] != bVertex)
            {
                int neighbor = kmzEditor.coloredGraph.verticesAndEdges.get(aVertex / 64).vertexConnections[(aVertex % 64) * 4 + 2];
                if (neighbor != bVertex)
                {
                    if (neighbor == -2) //-2 in vertexConnections means there are more edges in extraEdges
                    {
                        boolean fail2 = true;
                        ExtraEdges extraEdges = kmzEditor.coloredGraph.verticesAndEdges.get(aVertex / 64).extraEdges[aVertex % 64];
                        for (int i = 0; i < extraEdges.numConnections; i++)
                        {
                            if (extraEdges.connections[i * 2] == bVertex)
                            {
                                fail2 = false; //in case connection already exists, no new ones are added, so we can give a pass
                                break;
                            }
                        }
                        if (fail2)
                        {
                            doAction = false;
                        }
                    } else //no existing connection to b
                    {
                        doAction = false;
                    }
                }
            }
        }

        if(doAction) {
            //Add new line
            oldColorOrState = kmzEditor.coloredGraph.addOrUpdateEdgeBetweenVertices(aVertex, bVertex, color);
        }
        else
        {
            // Nothing changed here, yet undo reads this value as a new edge and takes the removal
            // path.
            oldColorOrState = ColoredGraph.NO_PREVIOUSLY_EXISTING_EDGE;
        }

        kmzEditor.selectedVertex = bVertex;
    }

    @Override
    public void undoAction()
    {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        if(oldColorOrState == ColoredGraph.NO_PREVIOUSLY_EXISTING_EDGE)
        {
            kmzEditor.coloredGraph.removeEdgeBetweenVertices(aVertex, bVertex);
            //Reset color
            if(kmzEditor.coloredGraph.verticesAndEdges.get(aVertex/64).vertexConnections[(aVertex%64)*4] == -1) //A vertex needs its color reset
            {
                kmzEditor.coloredGraph.verticesAndEdges.get(aVertex/64).vertexConnections[(aVertex%64)*4 + 1] = aVertexPreviousColor;
            }
            if(kmzEditor.coloredGraph.verticesAndEdges.get(bVertex/64).vertexConnections[(bVertex%64)*4] == -1) //A vertex needs its color reset
            {
                kmzEditor.coloredGraph.verticesAndEdges.get(bVertex/64).vertexConnections[(bVertex%64)*4 + 1] = bVertexPreviousColor;
            }
        }
        else
        {
            // Re-adding with the old color sets both directions back to it; the cast holds because
            // any value other than a sentinel came from an int color.
            kmzEditor.coloredGraph.addOrUpdateEdgeBetweenVertices(aVertex, bVertex, (int) oldColorOrState);
        }

        kmzEditor.selectedVertex = previousSelectedVertex;
    }
}
