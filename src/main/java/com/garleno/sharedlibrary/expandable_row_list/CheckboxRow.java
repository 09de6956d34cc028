/*
 * Row whose checkbox mirrors a value owned by a CheckboxRowCallbacks object: the callbacks supply
 * the current value and receive the user's changes. The listener is attached only after the
 * initial value is set, and updateChecked detaches it while re-reading, so programmatic changes
 * never echo back into onCheckedChanged.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.widget.CompoundButton;

public class CheckboxRow extends Row {
    public CheckboxRowCallbacks callbacks;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    CheckboxRow(Context context, ExpandableRowListView expandableRowListView, String title, CheckboxRowCallbacks callbacks) {
        super(context, expandableRowListView, 3, title);
        this.callbacks = callbacks;
        // With null callbacks the checkbox keeps its default state and user toggles are ignored.
        if (callbacks != null)
            checkbox.setChecked(callbacks.getCurrentValue(this));
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (CheckboxRow.this.callbacks != null)
                    CheckboxRow.this.callbacks.onCheckedChanged(CheckboxRow.this, isChecked);
            }
        };
        checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public boolean getCurrentValue() {
        return callbacks.getCurrentValue(this);
    }

    /**
     * Re-syncs the checkbox after the stored value changed elsewhere; getCurrentValue needs
     * non-null callbacks.
     */
    public void updateChecked() {
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(getCurrentValue());
        checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
