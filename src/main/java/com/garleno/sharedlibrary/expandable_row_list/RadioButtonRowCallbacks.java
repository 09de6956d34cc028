/*
 * Hooks a RadioButtonRow uses to read the current option and report picks.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import java.util.ArrayList;

public abstract class RadioButtonRowCallbacks {
    public abstract String getCurrentValue(ArrayList<String> radioButtonStrings);
    public abstract void onSelect(int selectionIndex, String selectionString);
}
