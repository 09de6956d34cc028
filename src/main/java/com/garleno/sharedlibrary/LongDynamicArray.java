package com.garleno.sharedlibrary;

/**
 * A memory-efficient class for storing dynamic-length lists of longs.
 */
public class LongDynamicArray
{
    public int length; // The number of elements in the array
    public long[] array;
    public LongDynamicArray()
    {
        length = 0;
        array = new long[10];
    }
    /**
     * A capacity of 0 stays 0 when doubled, so the first add then throws
     * ArrayIndexOutOfBoundsException.
     */
    public LongDynamicArray(int initialCapacity)
    {
        length = 0;
        array = new long[initialCapacity];
    }

    /**
     * Appends a value, doubling the capacity when the array is full.
     */
    public void add(long newValue)
    {
        // Only the first length entries are valid. Slots past length are spare capacity.
        if(length == array.length)
        {
            long[] newArray = new long[array.length * 2];
            for(int i = 0; i < length; i++) newArray[i] = array[i];
            array = newArray;
        }
        array[length] = newValue;
        length++;
    }
}
