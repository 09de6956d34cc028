/*
 * Pairs a byte array with the half-open slice from offset up to offsetAfterLast; the length is
 * their difference.
 */
package com.garleno.sharedlibrary;

public class ByteArrayAndLength {

    public byte[] array;
    public int offset, offsetAfterLast;

    public ByteArrayAndLength(byte[] array, int offset, int offsetAfterLast) {
        this.array = array;
        this.offset = offset;
        this.offsetAfterLast = offsetAfterLast;
    }
}
