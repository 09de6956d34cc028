/*
 * Builds an expandable list row that shows a channel bar above a radio group of options and
 * reports picks to a RadioButtonRowCallbacks receiver as an index plus text. The constructor and
 * updateOptions keep ids, radioButtons and radioButtonStrings index-aligned, so one index names
 * the same option in all three. The change listener is attached only in expand, after the button
 * matching the callback's current value is checked, and minimize detaches it, so picks are
 * reported only while the row is open. updateDescription moves the bar to a pulse width and
 * refreshes the description from the callback.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.util.ArrayList;

public class RcChannelFunctionRow extends Row {
    private RadioGroup radioGroup;
    public ArrayList<RadioButton> radioButtons; // Stored in the creation order
    /**
     * Option texts, same length and order as radioButtons and ids.
     */
    private ArrayList<String> radioButtonStrings;
    public ChannelDisplayView channelDisplayView;
    private static final LinearLayout.LayoutParams radioGroupLayoutParams  = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * May stay null; every use checks for null first, so without a receiver picks are not
     * reported, the bar is not moved and getCurrentValue returns null.
     */
    private RadioButtonRowCallbacks callbacks = null;

    /**
     * View ids in button order; the listener turns a checked id back into an index by scanning
     * this array.
     */
    private int ids[];
    RcChannelFunctionRow(Context context, ExpandableRowListView parentRowListView, String description, ArrayList<String> options, RadioButtonRowCallbacks callbacks) {
            super(context, parentRowListView, 2, description);
            this.callbacks = callbacks;

            radioGroup = new RadioGroup(context);
            radioGroup.setLayoutParams(radioGroupLayoutParams);

            radioButtonStrings = new ArrayList<>();
            radioButtons = new ArrayList<>();

            // Set ids, needed to compare RadioButtons visually in the radio group and give a feedback to the receiver of the callback
            ids = new int[options.size()];

            for (int i = 0; i < options.size(); i++) {
                ids[i] = View.generateViewId();
                radioButtonStrings.add(options.get(i));
                // Create the radio button
                RadioButton radioButton = new RadioButton(context);
                radioButton.setId(ids[i]);
                radioButtons.add(radioButton);

                radioButton.setText(options.get(i));
                radioButton.setTextColor(StaticApp.getInstance().getResources().getColor(R.color.light_grey));
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.minor_text_size));
                radioGroup.addView(radioButton);
            }

        this.channelDisplayView = new ChannelDisplayView(context);
        // The bar covers 1000 to 2000 µs shifted to start at zero, so its maximum is 1000 and
        // updateDescription subtracts the same 1000: a 1500 µs pulse gives progress 500 of 1000.
        this.channelDisplayView.progressBar.maxProgress = 2000 - 1000;
        this.channelDisplayView.leftText.setVisibility(View.GONE);

        contents.addView(this.channelDisplayView);
        contents.addView(radioGroup);

    }

    /**
     * A checkedId matching no stored id, such as -1 when RadioGroup clears its selection, reports
     * nothing.
     */
    private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Notify the receiver, telling that we have selected this radio button
            for (int i = 0; i < ids.length; i++) {
                if (checkedId == ids[i] && callbacks != null) {
                    callbacks.onSelect(i, radioButtonStrings.get(i));
                }
            }
        }
    };

    /**
     * Reuses buttons by index instead of rebuilding. Example: with 4 buttons, a 2-option list
     * retexts buttons 0 and 1 and hides 2 and 3; a later 5-option list shows and retexts 0 to 3
     * and creates button 4.
     */
    public void updateOptions(ArrayList<String> options) {
        if(options.size() > radioButtonStrings.size()) {
            // Old ids are copied across so index i still maps to button i; the new slots are
            // filled by the loop below.
            int newIds[] = new int[options.size()];
            int i;
            for(i = 0; i < radioButtonStrings.size(); i++) {
                newIds[i] = ids[i];
                if(radioButtons.get(i).getText() != options.get(i)) {
                    radioButtons.get(i).setText(options.get(i));
                }
                radioButtons.get(i).setVisibility(View.VISIBLE);
                radioButtonStrings.set(i, options.get(i));
            }
            ids = newIds;

            for(; i < options.size(); i++) {
                ids[i] = View.generateViewId();
                radioButtonStrings.add(options.get(i));
                // Create the radio button
                RadioButton radioButton = new RadioButton(context);
                radioButton.setId(ids[i]);
                radioButtons.add(radioButton);

                radioButton.setText(options.get(i));
                radioButton.setTextColor(StaticApp.getInstance().getResources().getColor(R.color.light_grey));
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.minor_text_size));
                radioGroup.addView(radioButton);
            }
        }
        else {
            int i;
            for (i = 0; i < options.size(); i++) {
                if (radioButtonStrings.get(i) != options.get(i)) {
                    radioButtons.get(i).setText(options.get(i));
                    radioButtonStrings.set(i, options.get(i));
                }
                radioButtons.get(i).setVisibility(View.VISIBLE);
            }
            // Surplus buttons are hidden, not removed, and keep their old text in
            // radioButtonStrings, so all three lists stay the same length.
            for(; i < radioButtons.size(); i++)
                radioButtons.get(i).setVisibility(View.GONE);
        }
    }

    @Override
    public void minimize() {
        super.minimize();
        radioGroup.setOnCheckedChangeListener(null); // No updates to receiver while we are in minimized mode, i.e., selection
        // cannot be done by touching only the description views of a group
    }

    @Override
    public void expand() {
        String paramValue = null;
        if(callbacks != null) {
            paramValue = callbacks.getCurrentValue(radioButtonStrings);
        }
        radioGroup.setOnCheckedChangeListener(null); // No updates to the receiver while we are only marking a radio button, which
                                                    // signals the presently active one

        for(int i = 0; i < radioButtons.size(); i++) {
            // Matching uses ==, so the callback has to return one of the String objects from the
            // list it was given for a button to end up checked.
            if(radioButtonStrings.get(i) == paramValue) {
               radioButtons.get(i).setChecked(true);
            }
            else {
                radioButtons.get(i).setChecked(false);
            }
        }
        radioGroup.setOnCheckedChangeListener(changeListener); // Restore the listener
        super.expand();
    }

    /**
     * turnOn is a pulse width in µs: 1250 gives progress 250 and the text "1250 µs".
     */
    public void updateDescription(int turnOn) {
        if(callbacks != null) {
            channelDisplayView.progressBar.progress = turnOn - 1000;
            channelDisplayView.rightText.setText(turnOn + " µs");

            setDescription(callbacks.getCurrentValue(radioButtonStrings));
        }
    }

    public String getCurrentValue(){
        if(callbacks != null){
            return callbacks.getCurrentValue(radioButtonStrings);
        }
        return null;
    }

}
