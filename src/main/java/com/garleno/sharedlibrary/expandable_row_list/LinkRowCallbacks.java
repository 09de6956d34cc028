/*
 * Callback a LinkRow runs when it is clicked.
 */
package com.garleno.sharedlibrary.expandable_row_list;

public abstract class LinkRowCallbacks {
    public abstract void onClick();
}
