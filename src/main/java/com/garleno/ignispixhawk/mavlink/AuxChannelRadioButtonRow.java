/*
 * An expandable row with seven radio buttons, "Unassigned" plus "Aux 1" to "Aux 6", where each aux
 * button also carries a live RC channel display. One shared listener keeps the choice exclusive by
 * unchecking all the other buttons, and it reports a newly checked button through
 * RadioButtonRowCallbacks.onSelect with that button's index and label. expand() sets the checked
 * state from callbacks.getCurrentValue with the listener detached, so the sync never fires
 * onSelect. updateDescription reads each aux's RC channel parameter from MavlinkDrone and rewrites
 * the aux label only when the mapped channel has changed since the last call. On every call it
 * also shows that channel's raw pulse width and bar, or hides the display when no valid channel is
 * mapped.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.util.ArrayList;

public class AuxChannelRadioButtonRow extends Row {
    private RadioButtonRowCallbacks callbacks;
    private LinearLayout radioGroup;
    /**
     * Static, so one LayoutParams object is shared by the radio group of every instance of this
     * row.
     */
    private static final LinearLayout.LayoutParams radioGroupLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Index i here lines up with index i in radioButtonStrings. Entry 0 is built wide with no
     * ChannelDisplayView, and entries 1 to 6 each have one.
     */
    public ArrayList<ChannelRadioButton> radioButtons;
    /**
     * The labels handed to onSelect and getCurrentValue. Entries 1 to 6 are replaced by
     * updateDescription, so the strings the callbacks see change with the channel mapping.
     */
    ArrayList<String> radioButtonStrings = new ArrayList<>();
    
    /**
     * Last mapped channel seen for each aux, as parameter value minus one. The start value of -2
     * equals what a parameter read of -1 gives, so such a read leaves the constructor's plain "Aux
     * N" label alone, and that matches the text the <= -2 branch would produce.
     */
    int aux1channel = -2;
    int aux2channel = -2;
    int aux3channel = -2;
    int aux4channel = -2;
    int aux5channel = -2;
    int aux6channel = -2;

    private CompoundButton.OnCheckedChangeListener changeListener;

    /**
     * The integer 2 is passed unchanged to the Row base constructor.
     */
    AuxChannelRadioButtonRow(Context context, ExpandableRowListView expandableRowListView, String title, RadioButtonRowCallbacks callbacks) {
        super(context, expandableRowListView, 2, title);
        radioButtonStrings.add("Unassigned");
        radioButtonStrings.add("Aux 1");
        radioButtonStrings.add("Aux 2");
        radioButtonStrings.add("Aux 3");
        radioButtonStrings.add("Aux 4");
        radioButtonStrings.add("Aux 5");
        radioButtonStrings.add("Aux 6");
        this.callbacks = null;
        changeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean newState) {
                // For the button that changed, onSelect fires only when it became checked and
                // callbacks are set. Every other button is forced unchecked. onSelect runs in the
                // middle of the loop, so buttons after index i are still unchecked after the
                // callback returns.
                for (int i = 0; i < radioButtons.size(); ++i){
                    ChannelRadioButton iterButton = radioButtons.get(i);
                    if (iterButton.radioButton == button) {
                        if (newState && (AuxChannelRadioButtonRow.this.callbacks != null)) {
                            AuxChannelRadioButtonRow.this.callbacks.onSelect(i, radioButtonStrings.get(i));
                        }
                    } else {
                        // Detaching first stops setChecked(false) from calling this listener again
                        // and recursing through the whole list.
                        iterButton.radioButton.setOnCheckedChangeListener(null);
                        iterButton.radioButton.setChecked(false);
                        iterButton.radioButton.setOnCheckedChangeListener(this);
                    }
                }
            }
        };
        this.callbacks = callbacks;

        radioGroup = new LinearLayout(context);
        radioGroup.setLayoutParams(radioGroupLayoutParams);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        radioButtons = new ArrayList<>();
        for (int i = 0; i < radioButtonStrings.size(); ++i){
            // Only index 0 is wide and has no channel display. updateDescription touches indices 1
            // to 6 only, so it never reaches the null channelDisplayView of the Unassigned entry.
            ChannelRadioButton channelRadioButton = new ChannelRadioButton(context, changeListener, (i == 0));
            radioButtons.add(channelRadioButton);
            channelRadioButton.radioButton.setText(radioButtonStrings.get(i));
            channelRadioButton.radioButton.setTextColor(StaticApp.getInstance().getResources().getColor(R.color.light_grey));
            float textSize = StaticApp.getInstance().getResources().getDimension(R.dimen.minor_text_size);
            channelRadioButton.radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Buttons are added in index order, so on-screen order follows radioButtonStrings.
            radioGroup.addView(channelRadioButton);
        }
        // contents is the Row base class's container, filled once here.
        contents.addView(radioGroup);
    }

    @Override
    public void minimize(){
        super.minimize();
    }

    @Override
    public void expand(){
        // With no callbacks, currentText stays null, no label matches it, and every button ends up
        // unchecked.
        String currentText = null;
        if (callbacks != null){
            currentText = callbacks.getCurrentValue(radioButtonStrings);
        }
        for (int i = 0; i < radioButtons.size(); ++i){
            RadioButton radioButton = radioButtons.get(i).radioButton;
            // The listener is removed while checked state is set so the sync neither reports
            // onSelect nor unchecks other buttons, then it is put back.
            radioButton.setOnCheckedChangeListener(null);
            radioButton.setChecked(radioButtonStrings.get(i) == currentText);
            radioButton.setOnCheckedChangeListener(changeListener);
        }
        // super.expand() runs after the buttons are synced, so the row opens already showing the
        // current selection.
        super.expand();
    }

    /**
     * Refreshes the description text from the callbacks, then the six aux entries one by one. Each
     * entry maps the aux's RC channel parameter to a zero-based channel, rebuilds the label if
     * that channel changed, and shows or hides the live display.
     */
    public void updateDescription(){
        if (callbacks != null){
            setDescription(callbacks.getCurrentValue(radioButtonStrings));
        }

        MavlinkDrone mavlinkDrone = IgnisPixhawkApplication.getInstance().mavlinkDrone;

        //Aux 1
        ChannelRadioButton channelRadioButton = radioButtons.get(1);
        ChannelDisplayView channelDisplayView = channelRadioButton.channelDisplayView;
        // A parameter value of 3 gives 2, so the label becomes "Aux 1 (Ch 3)" and the display
        // reads rcChannelsRaw[2]. A value of 0 gives -1, shown as "RC Channel unassigned", and a
        // value of 19 gives 18, shown as "Unrecognized RC Channel 19".
        int aux1channel = mavlinkDrone.px4Parameters.auxRcChannels[0].getLastValueS32(-1) - 1;
        // The local variable shadows the field of the same name, so the cached value is reached
        // through this. Text is rebuilt only when the channel differs from the last call.
        if (aux1channel != this.aux1channel){
            this.aux1channel = aux1channel;
            String newString;
            if (aux1channel <= -2){
                newString = "Aux " + 1;
            } else if (aux1channel == -1){
                newString = "Aux " + 1 + " (RC Channel unassigned)";
            } else if (aux1channel < 18) {
                newString = "Aux " + 1 + " (Ch " + (aux1channel+1) + ")";
            } else {
                newString = "Aux " + 1 + " (Unrecognized RC Channel " + (aux1channel+1) + ")";
            }
            // Storing the new label in the list means later getCurrentValue and onSelect calls see
            // this text for index 1.
            radioButtonStrings.set(1, newString);
            channelRadioButton.radioButton.setText(newString);
        }
        // This check runs on every call, not only when the channel changes, because the raw pulse
        // width moves all the time. Only indices 0 to 17 are used to index rcChannelsRaw.
        if ((aux1channel >= 0) && (aux1channel < 18)) {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonFixedWidthParams);
            // A raw value of 1500 shows "1500 µs" and sets progress to 500 out of the maxProgress
            // of 1000 set in ChannelRadioButton; a raw value of 1000 gives 0.
            channelDisplayView.rightText.setText(mavlinkDrone.rcChannelsRaw[aux1channel] + " µs");
            channelDisplayView.progressBar.progress = mavlinkDrone.rcChannelsRaw[aux1channel] - 1000;
            channelDisplayView.setVisibility(View.VISIBLE);
        } else {
            // With no usable channel the display is removed from layout and the radio button takes
            // the full width.
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonWideParams);
            channelDisplayView.setVisibility(View.GONE);
        }

        //Aux 2
        channelRadioButton = radioButtons.get(2);
        channelDisplayView = channelRadioButton.channelDisplayView;
        int aux2channel = mavlinkDrone.px4Parameters.auxRcChannels[1].getLastValueS32(-1) - 1;
        if (aux2channel != this.aux2channel){
            this.aux2channel = aux2channel;
            String newString;
            if (aux2channel <= -2){
                newString = "Aux " + 2;
            } else if (aux2channel == -1){
                newString = "Aux " + 2 + " (RC Channel unassigned)";
            } else if (aux2channel < 18) {
                newString = "Aux " + 2 + " (Ch " + (aux2channel+1) + ")";
            } else {
                newString = "Aux " + 2 + " (Unrecognized RC Channel " + (aux2channel+1) + ")";
            }
            radioButtonStrings.set(2, newString);
            channelRadioButton.radioButton.setText(newString);
        }
        if ((aux2channel >= 0) && (aux2channel < 18)) {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonFixedWidthParams);
            channelDisplayView.rightText.setText(mavlinkDrone.rcChannelsRaw[aux2channel] + " µs");
            channelDisplayView.progressBar.progress = mavlinkDrone.rcChannelsRaw[aux2channel] - 1000;
            channelDisplayView.setVisibility(View.VISIBLE);
        } else {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonWideParams);
            channelDisplayView.setVisibility(View.GONE);
        }

        //Aux 3
        channelRadioButton = radioButtons.get(3);
        channelDisplayView = channelRadioButton.channelDisplayView;
        int aux3channel = mavlinkDrone.px4Parameters.auxRcChannels[2].getLastValueS32(-1) - 1;
        if (aux3channel != this.aux3channel){
            this.aux3channel = aux3channel;

            String newString;
            if (aux3channel <= -2){
                newString = "Aux " + 3;
            } else if (aux3channel == -1){
                newString = "Aux " + 3 + " (RC Channel unassigned)";
            } else if (aux3channel < 18) {
                newString = "Aux " + 3 + " (Ch " + (aux3channel+1) + ")";
            } else {
                newString = "Aux " + 3 + " (Unrecognized RC Channel " + (aux3channel+1) + ")";
            }
            radioButtonStrings.set(3, newString);
            channelRadioButton.radioButton.setText(newString);
        }
        if ((aux3channel >= 0) && (aux3channel < 18)) {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonFixedWidthParams);
            channelDisplayView.rightText.setText(mavlinkDrone.rcChannelsRaw[aux3channel] + " µs");
            channelDisplayView.progressBar.progress = mavlinkDrone.rcChannelsRaw[aux3channel] - 1000;
            channelDisplayView.setVisibility(View.VISIBLE);
        } else {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonWideParams);
            channelDisplayView.setVisibility(View.GONE);
        }

        //Aux 4
        channelRadioButton = radioButtons.get(4);
        channelDisplayView = channelRadioButton.channelDisplayView;
        int aux4channel = mavlinkDrone.px4Parameters.auxRcChannels[3].getLastValueS32(-1) - 1;
        if (aux4channel != this.aux4channel){
            this.aux4channel = aux4channel;
            String newString;
            if (aux4channel <= -2){
                newString = "Aux " + 4;
            } else if (aux4channel == -1){
                newString = "Aux " + 4 + " (RC Channel unassigned)";
            } else if (aux4channel < 18) {
                newString = "Aux " + 4 + " (Ch " + (aux4channel+1) + ")";
            } else {
                newString = "Aux " + 4 + " (Unrecognized RC Channel " + (aux4channel+1) + ")";
            }
            radioButtonStrings.set(4, newString);
            channelRadioButton.radioButton.setText(newString);
        }
        if ((aux4channel >= 0) && (aux4channel < 18)) {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonFixedWidthParams);
            channelDisplayView.rightText.setText(mavlinkDrone.rcChannelsRaw[aux4channel] + " µs");
            channelDisplayView.progressBar.progress = mavlinkDrone.rcChannelsRaw[aux4channel] - 1000;
            channelDisplayView.setVisibility(View.VISIBLE);
        } else {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonWideParams);
            channelDisplayView.setVisibility(View.GONE);
        }

        //Aux 5
        channelRadioButton = radioButtons.get(5);
        channelDisplayView = channelRadioButton.channelDisplayView;
        int aux5channel = mavlinkDrone.px4Parameters.auxRcChannels[4].getLastValueS32(-1) - 1;
        if (aux5channel != this.aux5channel){
            this.aux5channel = aux5channel;
            String newString;
            if (aux5channel <= -2){
                newString = "Aux " + 5;
            } else if (aux5channel == -1){
                newString = "Aux " + 5 + " (RC Channel unassigned)";
            } else if (aux5channel < 18) {
                newString = "Aux " + 5 + " (Ch " + (aux5channel+1) + ")";
            } else {
                newString = "Aux " + 5 + " (Unrecognized RC Channel " + (aux5channel+1) + ")";
            }
            radioButtonStrings.set(5, newString);
            channelRadioButton.radioButton.setText(newString);
        }
        if ((aux5channel >= 0) && (aux5channel < 18)) {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonFixedWidthParams);
            channelDisplayView.rightText.setText(mavlinkDrone.rcChannelsRaw[aux5channel] + " µs");
            channelDisplayView.progressBar.progress = mavlinkDrone.rcChannelsRaw[aux5channel] - 1000;
            channelDisplayView.setVisibility(View.VISIBLE);
        } else {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonWideParams);
            channelDisplayView.setVisibility(View.GONE);
        }

        //Aux 6
        channelRadioButton = radioButtons.get(6);
        channelDisplayView = channelRadioButton.channelDisplayView;
        int aux6channel = mavlinkDrone.px4Parameters.auxRcChannels[5].getLastValueS32(-1) - 1;
        if (aux6channel != this.aux6channel){
            this.aux6channel = aux6channel;
            String newString;
            if (aux6channel <= -2){
                newString = "Aux " + 6;
            } else if (aux6channel == -1){
                newString = "Aux " + 6 + " (RC Channel unassigned)";
            } else if (aux6channel < 18) {
                newString = "Aux " + 6 + " (Ch " + (aux6channel+1) + ")";
            } else {
                newString = "Aux " + 6 + " (Unrecognized RC Channel " + (aux6channel+1) + ")";
            }
            radioButtonStrings.set(6, newString);
            channelRadioButton.radioButton.setText(newString);
        }
        if ((aux6channel >= 0) && (aux6channel < 18)) {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonFixedWidthParams);
            channelDisplayView.rightText.setText(mavlinkDrone.rcChannelsRaw[aux6channel] + " µs");
            channelDisplayView.progressBar.progress = mavlinkDrone.rcChannelsRaw[aux6channel] - 1000;
            channelDisplayView.setVisibility(View.VISIBLE);
        } else {
            channelRadioButton.radioButton.setLayoutParams(ChannelRadioButton.radioButtonWideParams);
            channelDisplayView.setVisibility(View.GONE);
        }

    }

    /**
     * Returns null when no callbacks are set, otherwise whatever the callbacks pick from the
     * current labels.
     */
    public String getCurrentValue(){
        if (callbacks != null){
            return callbacks.getCurrentValue(radioButtonStrings);
        }
        return null;
    }
}
