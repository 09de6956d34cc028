/*
 * Builds a row of mutually exclusive radio buttons whose option strings can later be replaced.
 * ids, radioButtonStrings and radioButtons are kept index-aligned, so index i names the same
 * option in each. The callbacks supply the current value, which sets the checks on expand and the
 * row's description, and they receive the user's picks. The change listener is attached only while
 * the row is expanded: expand() sets the checks with it detached and then attaches it, and
 * minimize() detaches it again.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.util.ArrayList;

public class RadioButtonRow extends Row {
    private static final LinearLayout.LayoutParams radioGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    /**
     * While this is null, picks are not reported, the description is never set, and expand()
     * leaves every button unchecked.
     */
    private RadioButtonRowCallbacks callbacks = null;
    private RadioGroup radioGroup;
    private int[] ids;
    private ArrayList<String> radioButtonStrings;
    public ArrayList<RadioButton> radioButtons;

    RadioButtonRow(Context context, ExpandableRowListView list, String rowName, ArrayList<String> radioButtonChoices, RadioButtonRowCallbacks callbacks) {
        super(context, list, 2, rowName);
        this.callbacks = callbacks;
        //Set up radio group:
        radioGroup = new RadioGroup(context);
        radioGroup.setLayoutParams(radioGroupLayoutParams);
        radioButtonStrings = new ArrayList<>();
        radioButtons = new ArrayList<>();
        ids = new int[radioButtonChoices.size()];
        for (int i = 0; i < radioButtonChoices.size(); ++i) {
            ids[i] = View.generateViewId();
            radioButtonStrings.add(radioButtonChoices.get(i));
            RadioButton radioButton = new RadioButton(context);
            radioButton.setId(ids[i]);
            radioButtons.add(radioButton);
            radioButton.setText(radioButtonChoices.get(i));
            radioButton.setTextColor(StaticApp.getInstance().getResources().getColor(R.color.light_grey));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.minor_text_size));
            radioGroup.addView(radioButton);
        }
        contents.addView(radioGroup);
    }

    /**
     * Buttons are reused and never removed. Example: with 3 buttons, 5 choices keep the 3 ids,
     * update their text and create 2 new buttons; 2 choices update the first two and hide the
     * third. radioButtonStrings still holds the hidden third string, so callbacks are passed that
     * entry as well. Check states are not touched here; expand() sets them.
     */
    public void updateOptions(ArrayList<String> radioButtonChoices) {
        if (radioButtonChoices.size() > radioButtonStrings.size()) { //Resize array of radio buttons
            int[] newIds = new int[radioButtonChoices.size()];
            int i;
            for (i = 0; i < radioButtonStrings.size(); ++i) {
                newIds[i] = ids[i]; //Reuse the ids for the radio buttons that already exist
                if (radioButtons.get(i).getText() != radioButtonChoices.get(i))
                    radioButtons.get(i).setText(radioButtonChoices.get(i)); //Update text of radio buttons that already exist
                // This makes visible again any button hidden by an earlier call with fewer
                // choices.
                radioButtons.get(i).setVisibility(View.VISIBLE);
                radioButtonStrings.set(i, radioButtonChoices.get(i)); //Save radio button options
            }
            // The larger array is installed before the loop below fills the new slots.
            ids = newIds; //Update array of ids
            for (; i < radioButtonChoices.size(); ++i) { //Deal with the new radio buttons
                ids[i] = View.generateViewId();
                radioButtonStrings.add(radioButtonChoices.get(i));
                RadioButton radioButton = new RadioButton(context);
                radioButton.setId(ids[i]);
                radioButtons.add(radioButton);
                radioButton.setText(radioButtonChoices.get(i));
                radioButton.setTextColor(StaticApp.getInstance().getResources().getColor(R.color.light_grey));
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.minor_text_size));
                radioGroup.addView(radioButton);
            }
        } else { //The array of radio buttons is already big enough for the new data
            int i;
            for (i = 0; i < radioButtonChoices.size(); ++i) {
                if (radioButtonStrings.get(i) != radioButtonChoices.get(i)) {
                    radioButtons.get(i).setText(radioButtonChoices.get(i)); //Update text of radio buttons that already exist
                    radioButtonStrings.set(i, radioButtonChoices.get(i)); //Save radio button options
                }
                radioButtons.get(i).setVisibility(View.VISIBLE);
            }
            //Hide radio buttons that are no longer used:
            for (; i < radioButtons.size(); ++i) {
                radioButtons.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the listener removed, check changes made while the row is collapsed are not reported to
     * the callbacks.
     */
    @Override
    public void minimize() {
        super.minimize();
        radioGroup.setOnCheckedChangeListener(null);
    }

    /**
     * The listener is removed before setting the checks, so these changes by code do not reach
     * onSelect. Only a button whose string equals the callbacks' current value ends up checked,
     * and the base row expands last.
     */
    @Override
    public void expand() {
        String currentSelection = null;
        if (null != callbacks) {
            currentSelection = callbacks.getCurrentValue(radioButtonStrings);
        }
        radioGroup.setOnCheckedChangeListener(null);
        for (int i = 0; i < radioButtons.size(); ++i) {
            if (TextUtils.equals(radioButtonStrings.get(i), currentSelection)) {
                radioButtons.get(i).setChecked(true);
            } else {
                radioButtons.get(i).setChecked(false);
            }
        }
        radioGroup.setOnCheckedChangeListener(changeListener);
        super.expand();
    }

    /**
     * Makes the row's description the callbacks' current value; with no callbacks, the description
     * is left as it was.
     */
    public void updateDescription() {
        if (null != callbacks) {
            setDescription(callbacks.getCurrentValue(radioButtonStrings));
        }
    }

    public String getCurrentValue() {
        if (null != callbacks) {
            return callbacks.getCurrentValue(radioButtonStrings);
        }
        return null;
    }

    /**
     * Maps the checked view id back to its index through ids. An id of -1, which RadioGroup sends
     * when the checks are cleared, matches none of the generated ids, so no callback fires.
     */
    private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int i = 0; i < ids.length; ++i)
                if ((checkedId == ids[i]) && (null != callbacks))
                    callbacks.onSelect(i, radioButtonStrings.get(i));
        }
    };
}
