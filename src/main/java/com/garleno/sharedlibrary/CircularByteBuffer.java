/*
 * A fixed-capacity ring of bytes that producers append to and consumers read, peek or drain from
 * the oldest end. Every add overwrites the oldest byte once the ring is full instead of growing or
 * failing. Typed getters decode big- or little-endian integers, floats and UTF-8 text at an offset
 * from the oldest byte without removing anything. The mutators keep the rule that addLocation
 * equals (removeLocation + size) modulo capacity, so each one moves both indices together or
 * resets them all to zero.
 */
package com.garleno.sharedlibrary;

import java.nio.ByteBuffer;

public class CircularByteBuffer {
    /**
     * Backing storage whose length is the capacity; slots outside the live window hold stale
     * bytes.
     */
    public byte[] rawBuffer;
    /**
     * Array index of the oldest live byte; every offset-based getter counts from here.
     */
    public int removeLocation = 0;
    /**
     * Array index where the next byte will be written, wrapping to 0 past the end.
     */
    public int addLocation = 0;
    public int size = 0;
    /**
     * Reused by getUtf8String and cleared at the start of each call, so each decode does not
     * allocate a new builder.
     */
    StringBuilder stringBuilder = new StringBuilder();

    public CircularByteBuffer() {
        rawBuffer = new byte[5000];
    }

    public CircularByteBuffer(int newCapacity) {
        rawBuffer = new byte[newCapacity];
    }

    public synchronized void removeFirstByte() {
        if (size > 0) {
            // Advancing the read index discards the oldest byte; the wrap keeps it inside the
            // array.
            removeLocation++;
            if (removeLocation >= rawBuffer.length)
                removeLocation = 0;
            size--;
        }
    }
    public synchronized void removeAllBytes() {
        size = 0;
        addLocation = 0;
        removeLocation = 0;
    }
    public synchronized void removeFirstBytes(int n) {
        // A request for all bytes or more (n >= size) takes the else branch and resets every
        // index, as removeAllBytes does. Example: capacity 10, removeLocation 8, size 5, n 3 gives
        // 11, which wraps to 1.
        if (size > n) {
            // A single subtraction of the length is enough for the wrap as long as n stays below
            // the capacity.
            removeLocation += n;
            if (removeLocation >= rawBuffer.length)
                removeLocation -= rawBuffer.length;
            size -= n;
        }
        else {
            size = 0;
            addLocation = 0;
            removeLocation = 0;
        }
    }
    public synchronized void removeLastBytes(int n) {
        if (size > n) {
            // Drops the newest bytes by moving the write index back. Example: capacity 10,
            // addLocation 1, n 3 gives -2, which wraps to 8.
            addLocation -= n;
            if (addLocation < 0)
                addLocation += rawBuffer.length;
            size -= n;
        }
        else {
            size = 0;
            addLocation = 0;
            removeLocation = 0;
        }
    }
    public void transferBytesTo(CircularByteBuffer destination) {
        // Empties this buffer under its own lock, then adds the bytes under the destination's
        // lock alone. If the destination fills, it pushes out its own oldest bytes.
        byte[] bytes = transferBytesToNewByteArray();
        if (bytes != null)
            destination.add(bytes);
    }
    public synchronized byte[] transferBytesToNewByteArray() {
        if (size > 0) {
            // The copy is in logical order, oldest first, because get(i) unwraps the ring.
            byte[] byteArray = new byte[size];
            for (int i = 0; i < size; i++)
                byteArray[i] = get(i);
            size = 0;
            addLocation = 0;
            removeLocation = 0;
            return byteArray;
        }
        else
            return null;
    }
    public synchronized int transferBytesToExistingByteArray(byte[] byteArray) {
        if (size > 0) {
            int bytesToCopy = size;
            // When the array is shorter than the contents, only the oldest byteArray.length bytes
            // are copied, yet the buffer is still emptied. The return value is the number of bytes
            // written into the array.
            if (size > byteArray.length) {
                bytesToCopy = byteArray.length;
            }
            for (int i = 0; i < bytesToCopy; i++)
                byteArray[i] = get(i);
            size = 0;
            addLocation = 0;
            removeLocation = 0;
            return bytesToCopy;
        }
        else {
            return 0;
        }
    }
    public synchronized void add(CircularByteBuffer incoming) {
        if (incoming != null) {
            // Holds the source's lock while reading its raw indices, so its contents cannot move
            // during the copy.
            synchronized (incoming) {
                byte nextByte;
                for (int i = 0; i < incoming.size; i++) {
                    nextByte = incoming.rawBuffer[(incoming.removeLocation + i) % incoming.rawBuffer.length];
                    // A full ring drops its oldest byte before each write. Example: capacity 4
                    // holding A B C D; adding E drops A and leaves B C D E.
                    if (size == rawBuffer.length) {
                        removeLocation++;
                        if (removeLocation >= rawBuffer.length)
                            removeLocation = 0;
                        size--;
                    }
                    rawBuffer[addLocation] = nextByte;
                    addLocation++;
                    if (addLocation >= rawBuffer.length)
                        addLocation = 0;
                    size++;
                }
            }
        }
    }
    public synchronized void add(byte nextByte) {
        if (size == rawBuffer.length) {
            removeLocation++;
            if (removeLocation >= rawBuffer.length)
                removeLocation = 0;
            size--;
        }
        rawBuffer[addLocation] = nextByte;
        addLocation++;
        if (addLocation >= rawBuffer.length)
            addLocation = 0;
        size++;
    }
    /**
     * Each add overload below uses the same overwrite-when-full step, once per incoming byte.
     */
    public synchronized void add(byte[] incoming) {
        for (int i = 0; i < incoming.length; i++) {
            if (size == rawBuffer.length) {
                removeLocation++;
                if (removeLocation >= rawBuffer.length)
                    removeLocation = 0;
                size--;
            }
            rawBuffer[addLocation] = incoming[i];
            addLocation++;
            if (addLocation >= rawBuffer.length)
                addLocation = 0;
            size++;
        }
    }
    public synchronized void add(byte[] incoming, int nbytes) {
        for (int i = 0; i < nbytes; i++) {
            if (size == rawBuffer.length) {
                removeLocation++;
                if (removeLocation >= rawBuffer.length)
                    removeLocation = 0;
                size--;
            }
            rawBuffer[addLocation] = incoming[i];
            addLocation++;
            if (addLocation >= rawBuffer.length)
                addLocation = 0;
            size++;
        }
    }
    public synchronized void add(byte[] incoming, int startIndex, int endIndex) {
        // Copies the half-open range from startIndex up to but not including endIndex.
        for (int i = startIndex; i < endIndex; i++) {
            if (size == rawBuffer.length) {
                removeLocation++;
                if (removeLocation >= rawBuffer.length)
                    removeLocation = 0;
                size--;
            }
            rawBuffer[addLocation] = incoming[i];
            addLocation++;
            if (addLocation >= rawBuffer.length)
                addLocation = 0;
            size++;
        }
    }
    public synchronized void add(ByteBuffer incoming, int nbytes) {
        for (int i = 0; i < nbytes; i++) {
            if (size == rawBuffer.length) {
                removeLocation++;
                if (removeLocation >= rawBuffer.length)
                    removeLocation = 0;
                size--;
            }
            // Reads with absolute ByteBuffer.get(i), so the ByteBuffer's position is ignored and
            // left unchanged.
            rawBuffer[addLocation] = incoming.get(i);
            addLocation++;
            if (addLocation >= rawBuffer.length)
                addLocation = 0;
            size++;
        }
    }
    public int size() {
        return size;
    }
    public int capacity() {
        return rawBuffer.length;
    }
    /**
     * i is an offset from the oldest byte, not an array index. Example: capacity 10,
     * removeLocation 8, get(3) reads slot 11 % 10 = 1.
     */
    public byte get(int i) {
        return rawBuffer[(removeLocation + i)%rawBuffer.length];
    }
    public void set(int i, byte value) {
        rawBuffer[(removeLocation + i)%rawBuffer.length] = value;
    }
    public int getU8(int i) {
        // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 becomes 255.
        return ((int)rawBuffer[(removeLocation + i)%rawBuffer.length]) & 0xFF;
    }
    public void addInt8(int value) {
        add((byte)(value & 0xFF));
    }
    public int getS8(int i) {
        return rawBuffer[(removeLocation + i)%rawBuffer.length]; // Sign-extended to int by the return type.
    }
    public int getU16(int i) {
        // Big-endian: the byte at i is the high byte, so bytes 0x12 0x34 give 0x1234.
        return (getU8(i) << 8) + getU8(i + 1);
    }
    public int getU16LE(int i) {
        return (getU8(i+1) << 8) + getU8(i);
    }
    public short getS16(int i) {
        // Casting to short restores the sign, e.g. bytes 0xFF 0xFE give 0xFFFE, which is -2.
        return (short) ((((int)rawBuffer[(removeLocation + i)%rawBuffer.length] & 0xFF) << 8) | (((int)rawBuffer[(removeLocation + i + 1)%rawBuffer.length]) & 0xFF));
    }
    public short getS16LE(int i) { // TODO: Get rid of non-LE version?
        return (short) ((((int)rawBuffer[(removeLocation + i + 1)%rawBuffer.length] & 0xFF) << 8) | ((int)rawBuffer[(removeLocation + i)%rawBuffer.length]) & 0xFF);
    }
    public void addInt16(int value) {
        add((byte)((value >> 8) & 0xFF));
        add((byte)(value & 0xFF));
    }
    public void addInt16LE(int value) {
        add((byte)(value & 0xFF));
        add((byte)((value >> 8) & 0xFF));
    }
    public long getU32(int i) {
        // Built in a long so that a set top bit stays positive, e.g. FF FF FF FF gives 4294967295.
        return (((((((((long) getU8(i)) << 8) + getU8(i+1)) << 8) + getU8(i+2)) << 8) + getU8(i+3)));
    }
    public long getU32LE(int i) {
        return (((((((((long) getU8(i+3)) << 8) + getU8(i+2)) << 8) + getU8(i+1)) << 8) + getU8(i)));
    }
    public int getS32(int i) {
        // The same sum cast to int, so the top bit becomes the sign: FF FF FF FF gives -1.
        return (int) (((((((((long) getU8(i)) << 8) + getU8(i+1)) << 8) + getU8(i+2)) << 8) + getU8(i+3)));
    }
    public int getS32LE(int i) {
        return (int) (((((((((long) getU8(i+3)) << 8) + getU8(i+2)) << 8) + getU8(i+1)) << 8) + getU8(i)) );
    }
    public long getS64(int i) {
        // Shifting the first byte left 56 places puts its top bit in the long's sign bit, so no
        // mask is needed.
        return ((((((((((((((((long) getU8(i)) << 8) + getU8(i+1)) << 8) + getU8(i+2)) << 8) + getU8(i+3))  << 8) + getU8(i+4)) << 8) + getU8(i+5)) << 8) + getU8(i+6)) << 8) + getU8(i+7)) ;
    }
    public long getS64LE(int i) {
        return ((((((((((((((((long) getU8(i+7)) << 8) + getU8(i+6)) << 8) + getU8(i+5)) << 8) + getU8(i+4))  << 8) + getU8(i+3)) << 8) + getU8(i+2)) << 8) + getU8(i+1)) << 8) + getU8(i)) ;
    }
    public void addInt32(long value) {
        // Writes the low 32 bits most significant first: 0x12345678 becomes 12 34 56 78.
        add((byte)((value >> 24) & (long)0xFF));
        add((byte)((value >> 16) & (long)0xFF));
        add((byte)((value >> 8) & (long)0xFF));
        add((byte)((value) & (long)0xFF));
    }
    public void addInt32LE(long value) {
        add((byte)((value) & (long)0xFF));
        add((byte)((value >> 8) & (long)0xFF));
        add((byte)((value >> 16) & (long)0xFF));
        add((byte)((value >> 24) & (long)0xFF));
    }
    public void addInt64LE(long value) {
        add((byte)((value) & (long)0xFF));
        add((byte)((value >> 8) & (long)0xFF));
        add((byte)((value >> 16) & (long)0xFF));
        add((byte)((value >> 24) & (long)0xFF));
        add((byte)((value >> 32) & (long)0xFF));
        add((byte)((value >> 40) & (long)0xFF));
        add((byte)((value >> 48) & (long)0xFF));
        add((byte)((value >> 56) & (long)0xFF));
    }
    public float getFloat(int i) {
        return Float.intBitsToFloat(getS32(i));
    }
    public float getFloatLE(int i) {
        return Float.intBitsToFloat(getS32LE(i));
    }
    public double getDoubleLE(int i) {
        return Double.longBitsToDouble(getS64LE(i));
    }
    public void addFloatLE(float value) {
        // The byte order matches addInt32LE applied to the raw float bits, so getFloatLE at the
        // same offset reads the value back.
        int intBits = Float.floatToIntBits(value);
        add((byte)(intBits & 0xFF));
        add((byte)((intBits >> 8) & 0xFF));
        add((byte)((intBits >> 16) & 0xFF));
        add((byte)((intBits >> 24) & 0xFF));
    }

    public String getUtf8String(int startIndex, int availableLength) {
        stringBuilder.setLength(0);
        int multiByteCharRemaining = 0;
        int multiByteChar = 0;
        int byteValue;
        // Scans at most availableLength bytes and stops early at a zero byte, which acts as a
        // terminator.
        for (int i = startIndex; i < startIndex + availableLength; i++) {
            byteValue = getU8(i);
            if (byteValue == 0)
                break;
            if (multiByteCharRemaining > 0) {
                // Each continuation byte adds its low 6 bits. Example: E2 82 AC starts with 0x2,
                // then becomes 0x82, then becomes 0x20AC.
                multiByteChar = (multiByteChar << 6) | (byteValue & 0x3F);
                multiByteCharRemaining--;
                // The code point is emitted only after its last continuation byte and only if it
                // is at most 0x10FFFF; a sequence cut off by the end of the range adds nothing.
                if (multiByteCharRemaining == 0 && multiByteChar <= Character.MAX_CODE_POINT)
                    stringBuilder.appendCodePoint(multiByteChar);
            }
            else if ((byteValue & 0xC0) == 0xC0) {
                // The lead byte's top bits give the count of continuation bytes: 11110 means 3,
                // 1110 means 2 and 110 means 1. Lead bytes of 0xF8 and above reset the state and
                // are skipped.
                if ((byteValue & 0xF8) == 0xF0) {
                    multiByteCharRemaining = 3;
                    multiByteChar = byteValue & 0x07;
                }
                else if ((byteValue & 0xF0) == 0xE0) {
                    multiByteCharRemaining = 2;
                    multiByteChar = byteValue & 0x0F;
                }
                else if((byteValue & 0xE0) == 0xC0) {
                    multiByteCharRemaining = 1;
                    multiByteChar = byteValue & 0x1F;
                }
                else {
                    multiByteCharRemaining = 0;
                    multiByteChar = 0;
                }
            }
            else {
                // Any other byte, including a continuation byte that arrives with no lead byte, is
                // appended as the code point equal to its value.
                stringBuilder.appendCodePoint(byteValue);
            }
        }
        return stringBuilder.toString();
    }
}
