/*
 * Callbacks a CheckboxRow uses to read and report its checked value.
 */
package com.garleno.sharedlibrary.expandable_row_list;

public abstract class CheckboxRowCallbacks {
    public abstract void onCheckedChanged(Row row, boolean newCheckValue);
    public abstract boolean getCurrentValue(Row row);
}
