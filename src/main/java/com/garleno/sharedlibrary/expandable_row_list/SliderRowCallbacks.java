/*
 * Supplies a slider row's range and position, and receives its progress changes.
 */
package com.garleno.sharedlibrary.expandable_row_list;

public abstract class SliderRowCallbacks
{
    public abstract int getCurrentMax();
    public abstract int getCurrentProgress();
    public abstract void onProgressChanged(int progress,int max);
}
