/*
 * Row that acts as a link, passing a click on it to LinkRowCallbacks.onClick.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;

public class LinkRow extends Row {
    public LinkRowCallbacks callbacks;

    LinkRow(Context context, ExpandableRowListView expandableRowListView, String title, LinkRowCallbacks callbacks) {
        super(context, expandableRowListView, 1, title);
        this.callbacks = callbacks;
    }

    @Override
    public void onClick() {
        // Forwards only while type is 1, the value this constructor passes to Row; callbacks must
        // then be non-null.
        if(this.type == 1)
            callbacks.onClick();
    }
}
