package com.garleno.sharedlibrary.kmz_editor;

/**
 * ColorReferenceCounter
 *
 * This class tracks for how many times a color has been used. Each time the same color is used, its count will increase by 1. Counts can be decreased
 * by calling removeColorReference. addColorReference and removeColorReference must be called for each reference so that it is counted correctly.
 */
public class ColorReferenceCounter
{
    /**
     * Stores pairs as [color, count] at 2i and 2i+1 for the first numUniqueColors entries. Counts
     * stay at 1 or more, because a color is dropped when its count reaches 0.
     */
    private int[] uniqueColorsAndReferenceCounts;
    private int numUniqueColors;

    /**
     * This created an empty ColorReferenceCounter that will be ready to store references. It pre-allocates space for 6 unique colors. If more are added,
     * it will dynamically allocate more space
     */
    ColorReferenceCounter()
    {
        uniqueColorsAndReferenceCounts = new int[6*2];
        numUniqueColors = 0;
    }

    /**
     * This creates a copy of the provided ColorReferenceCounter
     */
    ColorReferenceCounter(ColorReferenceCounter colorReferenceCounter)
    {
        uniqueColorsAndReferenceCounts = new int[colorReferenceCounter.uniqueColorsAndReferenceCounts.length];
        numUniqueColors = colorReferenceCounter.numUniqueColors;
        // Only the used pairs are copied, and the copy keeps the same capacity.
        for(int i=0; i<numUniqueColors*2; i++)
        {
            uniqueColorsAndReferenceCounts[i] = colorReferenceCounter.uniqueColorsAndReferenceCounts[i];
        }
    }

    /**
     * This returns how many unique colors have references
     */
    public int getNumColors() { return numUniqueColors; }

    /**
     * This returns the unique color at the specified index
     * @param index The index, which must be between 0 (inclusive) and getNumColors() (exclusive)
     * @return The color at the specified index
     */
    public int getColorAt(int index)
    {
        // There is no bounds check against numUniqueColors. After a removal, later colors shift
        // down one index, so indices held from before are stale.
        return uniqueColorsAndReferenceCounts[index*2];
    }

    /**
     * This returns the index of the specified color, which allows you to interact with it via getColorAt
     * @param color The color to find the index of
     * @return The index of the specified color, or -1 if nothing is using that color
     */
    public int getIndexOf(int color)
    {
        for(int i=0; i<numUniqueColors; i++)
        {
            if(uniqueColorsAndReferenceCounts[i*2] == color)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * This adds a reference to the specified color
     * @param color The color to add a reference to
     */
    public void addColorReference(int color)
    {
        int indexOfUniqueColor;
        for(indexOfUniqueColor=0; indexOfUniqueColor<numUniqueColors; indexOfUniqueColor++)
        {
            if(uniqueColorsAndReferenceCounts[indexOfUniqueColor*2] == color)
            {
                uniqueColorsAndReferenceCounts[indexOfUniqueColor*2 + 1]++;
                return;
            }
        }
        //Add reference to a new color
        if(numUniqueColors*2 == uniqueColorsAndReferenceCounts.length)
        {
            //Copy to a larger array
            int[] biggerArray = new int[uniqueColorsAndReferenceCounts.length * 2];
            System.arraycopy(uniqueColorsAndReferenceCounts, 0, biggerArray, 0, uniqueColorsAndReferenceCounts.length);
            uniqueColorsAndReferenceCounts = biggerArray;
        }
        uniqueColorsAndReferenceCounts[numUniqueColors*2] = color;
        uniqueColorsAndReferenceCounts[numUniqueColors*2 + 1] = 1;
        numUniqueColors++;
    }

    /**
     * This removes a reference to the specified color. If after removing this reference there are no other references to the color, it will be removed
     * so that getNumColors will not include it.
     * @param color The color to remove a reference from
     */
    public void removeColorReference(int color)
    {
        int indexOfUnique;
        // Removing a color that has no entry changes nothing.
        for(indexOfUnique=0; indexOfUnique<numUniqueColors; indexOfUnique++)
        {
            if(uniqueColorsAndReferenceCounts[indexOfUnique*2] == color)
            {
                uniqueColorsAndReferenceCounts[indexOfUnique*2 + 1]--;
                if(uniqueColorsAndReferenceCounts[indexOfUnique*2 + 1] == 0)
                {
                    //Remove from array
                    int j;
                    // Later pairs shift down one place, which keeps the colors in first-use order.
                    for(j=indexOfUnique+1; j<numUniqueColors; j++)
                    {
                        uniqueColorsAndReferenceCounts[(j-0)*2 - 2] = uniqueColorsAndReferenceCounts[(j-0)*2];
                        uniqueColorsAndReferenceCounts[(j-0)*2 - 2 + 1] = uniqueColorsAndReferenceCounts[(j-0)*2 + 1];
                    }
                    // The loop leaves j equal to numUniqueColors, so this stores one less.
                    j--;
                    numUniqueColors=j;
                }
                return;
            }
        }
    }
}
