/*
 * Receives the position that the gallery adapter reports as its primary page.
 */
package com.garleno.sharedlibrary.string_gallery;

public abstract class StringGallerySelectionCallback {
    public abstract void onSelection(int position);
}
