package com.garleno.sharedlibrary.kmz_editor;

import java.util.ArrayList;

/**
 * Undirected graph of lat/lng vertices with colored edges, stored in sections of 64 vertices.
 * Vertex i lives in section i/64, slot i%64. For example, vertex 130 is section 2, slot 2, with
 * coordinates at vertexCoords[4..5] and connections at vertexConnections[8..11]. The four ints are
 * first neighbor, its color, second neighbor, its color. A neighbor of -1 means none. A -2 in the
 * second neighbor means the second and later neighbors are in extraEdges, which then holds at
 * least two. Each edge is stored once in each endpoint, and each stored direction counts one in
 * numEdges and one color reference.
 */
public class ColoredGraph
{
    /**
     * Both sentinels exceed the int range, so no int color returned alongside them can equal
     * either.
     */
    public static final long ATTEMPT_TO_ADD_SELF_EDGE = 803158884352L;
    public static final long NO_PREVIOUSLY_EXISTING_EDGE = 730144440320L;

    //Advantages of this data structure: subsections don't need to be contiguous, meaning we do not need to copy everything when elements are added
    //However we can store data in contiguous memory
    public ArrayList<ColoredGraphVertexListSection> verticesAndEdges;
    /**
     * Highest index ever occupied; removeVertex never lowers it.
     */
    private int highestVertexAllocated;
    public int numEdges;
    public ColorReferenceCounter edgesColorReferenceCounter;

    public ColoredGraph()
    {
        verticesAndEdges = new ArrayList<>();
        highestVertexAllocated = -1;
        numEdges = 0;
        edgesColorReferenceCounter = new ColorReferenceCounter();
    }

    /**
     * This creates a copy of the provided ColoredGraph
     */
    public ColoredGraph(ColoredGraph coloredGraph)
    {
        verticesAndEdges = new ArrayList<>();
        for(int i=0; i<coloredGraph.verticesAndEdges.size(); i++)
        {
            verticesAndEdges.add(new ColoredGraphVertexListSection(coloredGraph.verticesAndEdges.get(i)));
        }
        highestVertexAllocated = coloredGraph.highestVertexAllocated;
        numEdges = coloredGraph.numEdges;
        edgesColorReferenceCounter = new ColorReferenceCounter(coloredGraph.edgesColorReferenceCounter);
    }

    /**
     * This adds a new vertex to the graph after the highest allocated vertex.
     * @return The index of the new vertex
     */
    public int addVertexAfterHighestAllocated(double lat, double lng, int adjacentVertex0index,  int adjacentVertex0color,  int adjacentVertex1index, int adjacentVertex1color)
    {
        // Appends directly after highestVertexAllocated without reusing lower free slots. Because
        // the index grows by one, at most one new section is ever needed.
        int index = highestVertexAllocated + 1;

        if(index/64 >= verticesAndEdges.size())
        {
            verticesAndEdges.add(new ColoredGraphVertexListSection());
        }

        //Add it
        verticesAndEdges.get(index/64).occupiedSlots |= 0x1L<<(index%64);
        verticesAndEdges.get(index/64).vertexCoords[(index%64)*2] = lat;
        verticesAndEdges.get(index/64).vertexCoords[(index%64)*2+1] = lng;
        verticesAndEdges.get(index/64).vertexConnections[(index%64)*4+0] = adjacentVertex0index;
        verticesAndEdges.get(index/64).vertexConnections[(index%64)*4+1] = adjacentVertex0color;
        verticesAndEdges.get(index/64).vertexConnections[(index%64)*4+2] = adjacentVertex1index;
        verticesAndEdges.get(index/64).vertexConnections[(index%64)*4+3] = adjacentVertex1color;

        // The new vertex's own entry is written above. The count and reference here cover that
        // direction, and addEdgeFromAtoB adds the neighbor's direction.
        if(adjacentVertex0index >= 0)
        {
            numEdges++;
            edgesColorReferenceCounter.addColorReference(adjacentVertex0color);
            addEdgeFromAtoB(adjacentVertex0index, index, adjacentVertex0color);
        }
        if(adjacentVertex1index >= 0)
        {
            numEdges++;
            edgesColorReferenceCounter.addColorReference(adjacentVertex1color);
            addEdgeFromAtoB(adjacentVertex1index, index, adjacentVertex1color);
        }

        highestVertexAllocated=index;

        return index;
    }

    /**
     * This allocates a new vertex for the provided data and returns its index
     * @return The index of the new vertex, or -1 if no open slot was found
     */
    public int addVertex(double lat, double lng, int adjacentVertex0index,  int adjacentVertex0color,  int adjacentVertex1index, int adjacentVertex1color, ExtraEdges extraEdges)
    {
        //Find an open spot
        int indexSubArrayThatHasFreeSpot;
        ColoredGraphVertexListSection coloredGraphVertexListSection = null;

        //Search through existing ColoredGraphVertexListSections for one that has an open spot
        for(indexSubArrayThatHasFreeSpot=0; indexSubArrayThatHasFreeSpot<verticesAndEdges.size(); indexSubArrayThatHasFreeSpot++)
        {
            coloredGraphVertexListSection = verticesAndEdges.get(indexSubArrayThatHasFreeSpot);
            // -1L has all 64 bits set, so any other value means the section has a free slot.
            if(coloredGraphVertexListSection.occupiedSlots != -1L)
            {
                //We found one
                break;
            }
        }

        if(indexSubArrayThatHasFreeSpot >= verticesAndEdges.size())
        {
            //We need to add another ColoredGraphVertexListSection
            coloredGraphVertexListSection = new ColoredGraphVertexListSection();
            verticesAndEdges.add(coloredGraphVertexListSection);
        }

        //Find open slot
        int numVerticesInColoredGraphVertexList = 64;
        int openSlot;
        for(openSlot=0; openSlot<numVerticesInColoredGraphVertexList; openSlot++)
        {
            // Takes the lowest free slot, so freed indices are reused before new sections are
            // added.
            if((coloredGraphVertexListSection.occupiedSlots & 0x1L<<openSlot) == 0L) //if this slot is open, indicated by 0 bit in occupiedSlots
            {
                //We have found an open slot, so add new vertex using "addVertex" with the provided index
                return addVertex(indexSubArrayThatHasFreeSpot*64+openSlot, lat, lng, adjacentVertex0index, adjacentVertex0color, adjacentVertex1index, adjacentVertex1color, extraEdges);
            }
        }

        return -1;
    }

    /**
     * This adds a new vertex with the provided data at the provided index
     * @return The index of the new vertex
     */
    public int addVertex(int vertexIndex, double lat, double lng, int adjacentVertex0index, int adjacentVertex0color, int adjacentVertex1index, int adjacentVertex1color, ExtraEdges extraEdges)
    {
        //Add new vertex at open slot
        verticesAndEdges.get(vertexIndex/64).vertexCoords[(vertexIndex%64)*2+0] = lat;
        // The section for vertexIndex must already exist; this method never appends one.
        verticesAndEdges.get(vertexIndex/64).vertexCoords[(vertexIndex%64)*2+1] = lng;
        verticesAndEdges.get(vertexIndex/64).vertexConnections[(vertexIndex%64)*4+0] = adjacentVertex0index;
        verticesAndEdges.get(vertexIndex/64).vertexConnections[(vertexIndex%64)*4+1] = adjacentVertex0color;
        verticesAndEdges.get(vertexIndex/64).vertexConnections[(vertexIndex%64)*4+2] = adjacentVertex1index;
        verticesAndEdges.get(vertexIndex/64).vertexConnections[(vertexIndex%64)*4+3] = adjacentVertex1color;
        verticesAndEdges.get(vertexIndex/64).extraEdges[vertexIndex%64] = extraEdges;
        // This is set last, after every slot is written. A removed vertex's slots keep stale
        // values until this method overwrites them.
        verticesAndEdges.get(vertexIndex/64).occupiedSlots |= 0x1L<<(vertexIndex%64); //set occupied slots so index becomes active

        //Keep track of the new highest vertex allocated
        if(vertexIndex > highestVertexAllocated)
        {
            highestVertexAllocated = vertexIndex;
        }

        //Add incoming and outgoing connections
        if(adjacentVertex0index >= 0)
        {
            edgesColorReferenceCounter.addColorReference(adjacentVertex0color);
            numEdges++;
            addEdgeFromAtoB(adjacentVertex0index, vertexIndex, adjacentVertex0color);
        }
        if(adjacentVertex1index >= 0)
        {
            edgesColorReferenceCounter.addColorReference(adjacentVertex1color);
            numEdges++;
            addEdgeFromAtoB(adjacentVertex1index, vertexIndex, adjacentVertex1color);
        }
        if(extraEdges != null)
        {
            // Each extra connection is an [index, color] pair and is counted like the two fixed
            // neighbors.
            for(int i=0; i<extraEdges.numConnections; i++)
            {
                int connectedVertexIndex = extraEdges.connections[i*2];
                int connectedVertexColor = extraEdges.connections[i*2+1];
                edgesColorReferenceCounter.addColorReference(connectedVertexColor);
                numEdges++;
                addEdgeFromAtoB(connectedVertexIndex, vertexIndex, connectedVertexColor);
            }
        }

        //Return the new vertex index
        return vertexIndex;
    }

    /**
     * This adds a new edge (bidirectional) between a and b
     * @return The result of adding the edge from b to a
     */
    public long addOrUpdateEdgeBetweenVertices(int aIndex, int bIndex, int color)
    {
        //Add line between the selected vertex and the vertex that was just added
        addEdgeFromAtoB(aIndex, bIndex, color);
        // Only the b-to-a result is returned. AddOrUpdateLineAction stores it to choose between
        // removing and recoloring on undo.
        return addEdgeFromAtoB(bIndex, aIndex, color);
    }

    /**
     * This removes a bidirection edge between a and b
     * @return The result of removing the edge from b to a
     */
    public int removeEdgeBetweenVertices(int aIndex, int bIndex)
    {
        //Remove line between the selected vertex and the vertex that was just added
        removeEdgeFromAtoB(aIndex, bIndex);
        return removeEdgeFromAtoB(bIndex, aIndex);
    }

    /**
     * This adds an edge from a to b, or updates its color if it already exists.
     * @return The previous color of the edge. If there was no previous edge, color will be NO_PREVIOUSLY_EXISTING_EDGE
     */
    private long addEdgeFromAtoB(int aIndex, int bIndex, int color)
    {
        //Attempting to add edge from a to a should result in no action
        if(aIndex == bIndex)
        {
            return ATTEMPT_TO_ADD_SELF_EDGE;
        }

        // Every path past the self-edge check adds a reference to color. A recolor removes the old
        // color's reference, so each stored direction keeps exactly one.
        ColoredGraphVertexListSection aColoredGraphVertexListSection = verticesAndEdges.get(aIndex/64);
        int aIndexInColoredGraphVertexListSection = aIndex%64;

        //Add color reference
        edgesColorReferenceCounter.addColorReference(color);

        //Check if it can be added
        int aFirstNeighbor = aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4];
        // Neighbors fill slot 0, then slot 2, then extraEdges. A match in any of these places only
        // recolors and returns the old color.
        if(aFirstNeighbor == -1)
        {
            //a will have one neighbor now
            aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4] = bIndex;
            aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 1] = color;
            numEdges++;
            return NO_PREVIOUSLY_EXISTING_EDGE;
        } else if(aFirstNeighbor == bIndex)
        {
            //Neighbor already exists, so just update color of existing line
            int oldColorTemp = aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 1];
            //Remove existing color ref
            edgesColorReferenceCounter.removeColorReference(oldColorTemp);
            //Record new color
            aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4+1] = color;
            return oldColorTemp;
        }

        int aSecondNeighbor = aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 2];
        if(aSecondNeighbor == -1)
        {
            //a will have two neighbors now
            aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 2] = bIndex;
            aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 3] = color;
            numEdges++;
            return NO_PREVIOUSLY_EXISTING_EDGE;
        } else if(aSecondNeighbor == bIndex)
        {
            //Neighbor already exists, so just update color of existing line
            int oldColorTemp = aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 3];
            //Remove existing color ref
            edgesColorReferenceCounter.removeColorReference(oldColorTemp);
            //Record new color
            aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 3] = color;
            return oldColorTemp;

        } else if(aSecondNeighbor >= 0)
        {
            //Now there will be three or more connections, so allocate an ExtraEdges
            if (aColoredGraphVertexListSection.extraEdges[aIndexInColoredGraphVertexListSection] == null) {
                //This should always be true if the graph is well-formed
                aColoredGraphVertexListSection.extraEdges[aIndexInColoredGraphVertexListSection] = new ExtraEdges();
            }
            // Going from two neighbors to three moves the second neighbor into extraEdges along
            // with b, and marks slot 2 with -2. For example, neighbors 5, 7 and then 9 leave 5 in
            // slot 0 and [7, c7, 9, c9] in extraEdges.
            aColoredGraphVertexListSection.extraEdges[aIndexInColoredGraphVertexListSection].addEdge(aSecondNeighbor, aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 3]);
            aColoredGraphVertexListSection.vertexConnections[aIndexInColoredGraphVertexListSection*4 + 2] = -2;
            aColoredGraphVertexListSection.extraEdges[aIndexInColoredGraphVertexListSection].addEdge(bIndex, color);
            numEdges++;
            return NO_PREVIOUSLY_EXISTING_EDGE;
        } else
        {
            //Check if edge already exists and just update the color
            ExtraEdges extraEdges = aColoredGraphVertexListSection.extraEdges[aIndexInColoredGraphVertexListSection];
            // Slot 2 is -2 here, so extraEdges exists and is searched before anything is appended.
            for(int i=0; i<extraEdges.numConnections; i++)
            {
                if(extraEdges.connections[i*2] == bIndex)
                {
                    //Just update the color. Edge already exists
                    int oldColorTemp = extraEdges.connections[i*2 + 1];
                    //Remove existing color ref
                    edgesColorReferenceCounter.removeColorReference(oldColorTemp);
                    //Record new color
                    extraEdges.connections[i*2 + 1] = color;
                    return oldColorTemp;
                }
            }

            //Add a connection to a
            extraEdges.addEdge(bIndex, color);
            numEdges++;
            return NO_PREVIOUSLY_EXISTING_EDGE;
        }
    }

    /**
     * This removes an edge from a to b if a to b exists.
     * @return The color removed, or -1 if there was no edge
     */
    private int removeEdgeFromAtoB(int aIndex, int bIndex)
    {
        ColoredGraphVertexListSection aColoredGraphVertexListSection = verticesAndEdges.get(aIndex/64);
        final int INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION = aIndex%64;

        //Starting with index 0                 (allows for quick removal if bIndex is 0 when number of connections is 2 or 1 before removal)
        if(aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4] == bIndex)
        {
            // Removing the first neighbor moves a later one into slot 0, so slot 0 stays filled
            // whenever any neighbor remains.
            int oldColorTemp = aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 1];
            edgesColorReferenceCounter.removeColorReference(oldColorTemp); //update color reference
            //b is connection with index 0
            if(aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] >= 0)
            {
                //a had two connections
                //Replace index 0 with index 1
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4] = aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2];
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 1] = aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 3];
                //Remove vertex 1
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] = -1;
            } else if(aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] == -1)
            {
                //a now has no neighbors
                //Remove V0
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4] = -1;
            } else
            {
                //a will still have two or more neighbors after removing b
                ExtraEdges extraEdges = aColoredGraphVertexListSection.extraEdges[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION]; //must exist
                // Decrementing first makes numConnections point at the last pair, which then fills
                // slot 0. If two extras were present, the one remaining pair is folded back into
                // slot 2 and extraEdges is dropped, so -2 always means at least two extras.
                extraEdges.numConnections--;
                //Replace V0 with last ExtraEdges connection
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4] = extraEdges.connections[extraEdges.numConnections*2];
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 1] = extraEdges.connections[extraEdges.numConnections*2 + 1];
                if(extraEdges.numConnections == 1) //used to be 2, now we reduced it to one
                {
                    //Replace V1 with last connection from ExtraEdges
                    aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] = extraEdges.connections[0];
                    aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 3] = extraEdges.connections[1];
                    //Remove extra edges
                    aColoredGraphVertexListSection.extraEdges[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION] = null;
                }
            }
            numEdges--;
            //Return color name
            return oldColorTemp;
        }
        else if(aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] == bIndex)
        {
            //b is connection with index 1
            //Update color reference
            int oldColorTemp = aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 3];
            edgesColorReferenceCounter.removeColorReference(oldColorTemp);
            //Remove vertex 1
            aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] = -1;

            numEdges--;
            //Return color name
            return oldColorTemp;
        } else if(aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] == -2)
        {
            ExtraEdges extraEdges = aColoredGraphVertexListSection.extraEdges[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION]; //must exist
            int removedColor = extraEdges.removeEdge(bIndex);
            //Update color reference
            edgesColorReferenceCounter.removeColorReference(removedColor);
            // Same folding as above: the one remaining extra neighbor goes back into slots 2 and
            // 3.
            if(extraEdges.numConnections == 1) //used to be 2, now we reduced it to one
            {
                //Put last extra edge remaining in V1
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 2] = extraEdges.connections[0];
                aColoredGraphVertexListSection.vertexConnections[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION*4 + 3] = extraEdges.connections[1];
                //Remove extra edges because not necessary
                aColoredGraphVertexListSection.extraEdges[INDEX_IN_COLORED_GRAPH_VERTEX_LIST_SECTION] = null;
            }
            numEdges--;
            //Return color name
            return removedColor;
        }

        // b is not a neighbor of a and slot 2 is not -2, so nothing changed.
        return -1; //did not remove edge
    }

    /**
     * This removes the vertex at the specified index. It also removes references to edges originating or terminating from this vertex.
     */
    public void removeVertex(int vertexIndex)
    {
        // Only the occupancy bit and edges are cleared. The vertex's own coordinate and connection
        // slots keep their values.
        ColoredGraphVertexListSection coloredGraphVertexListSection = verticesAndEdges.get(vertexIndex/64);
        int indexInColoredGraphVertexListSection = vertexIndex%64;
        //Make this space available
        coloredGraphVertexListSection.occupiedSlots &= ~(0x1L<<indexInColoredGraphVertexListSection);

        //Remove edges that connect TO this vertex, but not those from this vertex to others
        int a = coloredGraphVertexListSection.vertexConnections[indexInColoredGraphVertexListSection*4];
        int b = coloredGraphVertexListSection.vertexConnections[indexInColoredGraphVertexListSection*4+2];
        // Each own entry loses its count and reference here. removeEdgeFromAtoB then removes the
        // neighbor's reverse entry with its own count and reference, giving two per edge.
        if(a >= 0)
        {
            //Update color reference
            edgesColorReferenceCounter.removeColorReference(coloredGraphVertexListSection.vertexConnections[indexInColoredGraphVertexListSection*4 + 1]);
            //Decrement number of edges
            numEdges--;
            //Remove the edge between these
            removeEdgeFromAtoB(a, vertexIndex);
        }
        if(b >= 0)
        {
            //Update color reference
            edgesColorReferenceCounter.removeColorReference(coloredGraphVertexListSection.vertexConnections[indexInColoredGraphVertexListSection*4 + 3]);
            //Decrement number of edges
            numEdges--;
            //Remove the edge between these
            removeEdgeFromAtoB(b, vertexIndex);
        } else if(b == -2)
        {
            ExtraEdges extraEdges = coloredGraphVertexListSection.extraEdges[indexInColoredGraphVertexListSection];
            // removeEdgeFromAtoB edits the neighbor's lists, not this vertex's extraEdges, so the
            // loop bound stays fixed. Self edges are never stored, because addEdgeFromAtoB refuses
            // them.
            for(int i=0; i<extraEdges.numConnections; i++)
            {
                //Update color reference
                edgesColorReferenceCounter.removeColorReference(extraEdges.connections[i*2 + 1]);
                //Decrement number of edges
                numEdges--;
                //Remove the edge between these
                removeEdgeFromAtoB(extraEdges.connections[i*2], vertexIndex);
            }
            coloredGraphVertexListSection.extraEdges[indexInColoredGraphVertexListSection] = null;
        }
    }
}
