/*
 * Decides whether a clicked dropdown option becomes the selection.
 */
package com.garleno.sharedlibrary;

public abstract class SpinnerDropdownMenuCallback {
    public abstract boolean onClick(int buttonIndex);
}
