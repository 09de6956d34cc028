/*
 * Builds a row whose contents are a growing list of checkboxes, each paired with a short name used
 * in the row's summary. checkBoxes and shortNames are filled together in addCheckbox, so index i
 * in one matches index i in the other. The caller's change listener must call updateDescription()
 * itself to refresh the summary from the current checks.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.util.ArrayList;

public class MultipleCheckboxesRow extends Row {
    private static final LinearLayout.LayoutParams radioGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * One builder is reused for every summary and cleared at the start of each updateDescription()
     * call.
     */
    private StringBuilder descriptionStringBuilder = new StringBuilder();

    public ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    public ArrayList<String> shortNames = new ArrayList<>();

    MultipleCheckboxesRow(Context context, ExpandableRowListView list, String rowName) {
        super(context, list, 2, rowName);
    }

    /**
     * The checked state is set before the listener is attached, so the initial state never reaches
     * changeListener. A true greyOutCheckbox leaves the box disabled.
     */
    public void addCheckbox(String checkboxLabel, String checkboxDescription, boolean initialState, boolean greyOutCheckbox, CompoundButton.OnCheckedChangeListener changeListener) {
        //Add checkbox to list:
        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(View.generateViewId());
        checkBoxes.add(checkBox);
        shortNames.add(checkboxDescription);

        //Set checkbox properties:
        checkBox.setText(checkboxLabel);
        checkBox.setEnabled(!greyOutCheckbox);
        checkBox.setTextColor(StaticApp.getInstance().getResources().getColor(R.color.light_grey));
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.minor_text_size));
        checkBox.setChecked(initialState);
        checkBox.setOnCheckedChangeListener(changeListener);

        //Add checkbox to layout:
        contents.addView(checkBox);
    }

    /**
     * Example: short names "A", "B", "C" with A and B checked give "A" + six spaces + "B" + six
     * spaces, and then the length is cut back to descriptionEnd, giving "A      B". With nothing
     * checked, descriptionEnd stays 0 and the description is empty.
     */
    public void updateDescription() {
        descriptionStringBuilder.setLength(0);
        int descriptionEnd = 0;
        for (int i = 0; i < checkBoxes.size(); ++i) {
            if (checkBoxes.get(i).isChecked()) {
                descriptionStringBuilder.append(shortNames.get(i));
                descriptionEnd = descriptionStringBuilder.length();
                if (i < checkBoxes.size() - 1) {
                    descriptionStringBuilder.append(' ');
                    descriptionStringBuilder.append(' ');
                    descriptionStringBuilder.append(' ');
                    descriptionStringBuilder.append(' ');
                    descriptionStringBuilder.append(' ');
                    descriptionStringBuilder.append(' ');
                }
            }
        }
        // Trims the trailing separator that follows a checked box that is not the last one.
        descriptionStringBuilder.setLength(descriptionEnd);
        setDescription(descriptionStringBuilder.toString());
    }
}
