package com.garleno.sharedlibrary.maps;

/**
 * Callback for clicks on the map canvas.
 */
public abstract class OnClickListener
{
    // The location in map canvas pixels and current MapCanvasProjection is provided.
    public abstract void onClick(float clickMapCanvasX, float clickMapCanvasY, MapCanvasProjection mapProjection);
}
