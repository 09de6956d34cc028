/*
 * Holds an object number, a generation number and the raw bytes of one stream, set only through
 * its package-private constructor.
 */
package com.garleno.sharedlibrary.pdf;

public class FlateEncodedObjectStream {
    int objectNumber;
    int generationNumber;
    byte[] stream;

    FlateEncodedObjectStream(int objectNumber, int generationNumber, byte[] stream) {
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
        this.stream = stream;
    }
}
