/*
 * Callback that receives a click with its left, top, right and bottom bounds.
 */
package com.garleno.sharedlibrary.hud;

public abstract class OnClickListener
{
    public abstract void onClick(float left, float top, float right, float bottom);
}
