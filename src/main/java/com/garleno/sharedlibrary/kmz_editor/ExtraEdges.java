/*
 * Growable list of (neighbor index, color) pairs, two ints per edge, used as a vertex's
 * connections beyond its two inline ones; edges are appended at the end and removed by index with
 * order kept.
 */
package com.garleno.sharedlibrary.kmz_editor;

public class ExtraEdges {
    public static final int NUM_INTS_PER_EXTRA_EDGE = 2;

    int numConnections = 0;
    public int[] connections;

    ExtraEdges() {
        this.connections = new int[NUM_INTS_PER_EXTRA_EDGE * 2];
    }

    ExtraEdges(ExtraEdges extraEdges) {
        // The copy is trimmed to exactly the used pairs, so the next addEdge on it regrows; with
        // zero connections the array is empty.
        this.connections = new int[extraEdges.numConnections * NUM_INTS_PER_EXTRA_EDGE];
        this.numConnections = extraEdges.numConnections;
        System.arraycopy(extraEdges.connections, 0, this.connections, 0, this.numConnections * NUM_INTS_PER_EXTRA_EDGE);
    }

    void addEdge(int index, int color) {
        if (this.connections.length == this.numConnections * NUM_INTS_PER_EXTRA_EDGE) {
            // Capacity doubles, with a minimum of one pair for an empty array; e.g. length 4
            // becomes 8, length 0 becomes 2.
            int[] newConnections = new int[Math.max(this.connections.length * 2, NUM_INTS_PER_EXTRA_EDGE)];
            System.arraycopy(this.connections, 0, newConnections, 0, this.connections.length);
            this.connections = newConnections;
        }
        this.connections[this.numConnections * NUM_INTS_PER_EXTRA_EDGE] = index;
        this.connections[this.numConnections * NUM_INTS_PER_EXTRA_EDGE + 1] = color;
        this.numConnections++;
    }

    /**
     * Removes the first pair with the given neighbor index, shifting later pairs left to keep
     * their order, and returns its color, or -1 if no pair matches.
     */
    int removeEdge(int index) {
        for (int i = 0; i < this.numConnections; i++) {
            if (this.connections[i * NUM_INTS_PER_EXTRA_EDGE] == index) {
                int color = this.connections[i * NUM_INTS_PER_EXTRA_EDGE + 1];
                for (int j = i + 1; j < this.numConnections; j++) {
                    this.connections[j * NUM_INTS_PER_EXTRA_EDGE - NUM_INTS_PER_EXTRA_EDGE] = this.connections[j * NUM_INTS_PER_EXTRA_EDGE];
                    this.connections[j * NUM_INTS_PER_EXTRA_EDGE - NUM_INTS_PER_EXTRA_EDGE + 1] = this.connections[j * NUM_INTS_PER_EXTRA_EDGE + 1];
                }
                this.numConnections--;
                return color;
            }
        }
        return (-1);
    }
}
