/*
 * Removes a composite annotation by calling remove on each entry of subParts in list order.
 */
package com.garleno.sharedlibrary.maps;

import java.util.ArrayList;

public class MultipleEmbeddedMapAnnotationRemover extends EmbeddedMapAnnotationRemover
{
    public ArrayList<EmbeddedMapAnnotationRemover> subParts = new ArrayList<>();
    @Override
    public void remove()
    {
        for (int i = 0; i < subParts.size(); i++)
        {
            subParts.get(i).remove();
        }
    }
}
