/*
 * Holds a fixed block of 64 vertex slots for the colored graph: each slot has two doubles of
 * coordinates, four ints of connections and an optional ExtraEdges, plus a long field that is zero
 * in a new section. The copy constructor gives the copy its own ExtraEdges objects.
 */
package com.garleno.sharedlibrary.kmz_editor;

public class ColoredGraphVertexListSection {

    /**
     * Each slot's four ints, as read by the delete actions, are first neighbor index, its color,
     * second neighbor index, its color; -1 in the first int means the vertex has no connection
     * left.
     */
    static final int NUM_INTS_PER_VERTEX = 4;

    public double[] vertexCoords = new double[64 * 2];
    public int[] vertexConnections = new int[64 * ColoredGraphVertexListSection.NUM_INTS_PER_VERTEX];
    public ExtraEdges[] extraEdges = new ExtraEdges[64];

    public long occupiedSlots;

    ColoredGraphVertexListSection() {
        this.occupiedSlots = 0;
    }

    /**
     * Copies both arrays whole and gives each non-null ExtraEdges its own copy, so later edits to
     * the copy's extra edges never reach the source section.
     */
    ColoredGraphVertexListSection(ColoredGraphVertexListSection section) {
        System.arraycopy(section.vertexCoords, 0, this.vertexCoords, 0, this.vertexCoords.length);
        System.arraycopy(section.vertexConnections, 0, this.vertexConnections, 0, this.vertexConnections.length);
        for (int i = 0; i < this.extraEdges.length; i++) {
            if (section.extraEdges[i] == null) this.extraEdges[i] = null;
            else this.extraEdges[i] = new ExtraEdges(section.extraEdges[i]);
        }
        this.occupiedSlots = section.occupiedSlots;
    }

}
