/*
 * An expandable list row lets the user pick an RC channel, or a "none" option, from a vertical
 * column of nineteen radio buttons whose index equals the channel number. Checking a button
 * reports its index and label through RadioButtonRowCallbacks.onSelect. expand() re-syncs which
 * button is checked from callbacks.getCurrentValue. updateDescription refreshes the row
 * description and each channel's live raw value from the application's MavlinkDrone, with an
 * optional threshold marker. The static helpers map a stored integer parameter to the same labels
 * the buttons show.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.ImProgressBar;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.util.ArrayList;

public class ChannelRadioButtonRow extends Row {
    /**
     * May stay null; every method that uses it checks first.
     */
    private RadioButtonRowCallbacks callbacks = null;
    private static final LinearLayout.LayoutParams radioGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout radioGroup;
    public ArrayList<ChannelRadioButton> radioButtons;
    /**
     * Index i here matches index i in radioButtons: index 0 holds noneString and index n holds
     * "Channel n", so an index equals the parameter value that getChannelValueString accepts.
     */
    private ArrayList<String> radioButtonStrings = new ArrayList<>();

    private static final String channel1 = "Channel 1";
    private static final String channel2 = "Channel 2";
    private static final String channel3 = "Channel 3";
    private static final String channel4 = "Channel 4";
    private static final String channel5 = "Channel 5";
    private static final String channel6 = "Channel 6";
    private static final String channel7 = "Channel 7";
    private static final String channel8 = "Channel 8";
    private static final String channel9 = "Channel 9";
    private static final String channel10 = "Channel 10";
    private static final String channel11 = "Channel 11";
    private static final String channel12 = "Channel 12";
    private static final String channel13 = "Channel 13";
    private static final String channel14 = "Channel 14";
    private static final String channel15 = "Channel 15";
    private static final String channel16 = "Channel 16";
    private static final String channel17 = "Channel 17";
    private static final String channel18 = "Channel 18";

    /**
     * The buttons sit in a plain LinearLayout rather than a RadioGroup, so this listener enforces
     * single selection itself by unchecking every other button. onSelect fires only when a button
     * becomes checked; an unchecked event on the clicked button reports nothing.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            for (int i = 0; i < radioButtons.size(); i++) {
                ChannelRadioButton channelRadioButton = radioButtons.get(i);
                if (channelRadioButton.radioButton == button) {
                    if (isChecked && (callbacks != null)) {
                        callbacks.onSelect(i, radioButtonStrings.get(i));
                    }
                } else {
                    // Detaching first keeps the setChecked(false) below from re-entering this
                    // listener for each sibling.
                    channelRadioButton.radioButton.setOnCheckedChangeListener(null);
                    channelRadioButton.radioButton.setChecked(false);
                    channelRadioButton.radioButton.setOnCheckedChangeListener(this);
                }
            }
        }
    };

    ChannelRadioButtonRow(Context context, ExpandableRowListView expandableRowListView, String label, String noneString, RadioButtonRowCallbacks callbacks) {
        super(context, expandableRowListView, 2, label);

        this.callbacks = callbacks;

        radioGroup = new LinearLayout(context);
        radioGroup.setLayoutParams(radioGroupLayoutParams);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        radioButtons = new ArrayList<>();

        radioButtonStrings.add(noneString);
        radioButtonStrings.add(channel1);
        radioButtonStrings.add(channel2);
        radioButtonStrings.add(channel3);
        radioButtonStrings.add(channel4);
        radioButtonStrings.add(channel5);
        radioButtonStrings.add(channel6);
        radioButtonStrings.add(channel7);
        radioButtonStrings.add(channel8);
        radioButtonStrings.add(channel9);
        radioButtonStrings.add(channel10);
        radioButtonStrings.add(channel11);
        radioButtonStrings.add(channel12);
        radioButtonStrings.add(channel13);
        radioButtonStrings.add(channel14);
        radioButtonStrings.add(channel15);
        radioButtonStrings.add(channel16);
        radioButtonStrings.add(channel17);
        radioButtonStrings.add(channel18);

        // Builds nineteen buttons, one per label, in the same order as radioButtonStrings.
        for (int i = 0; i < radioButtonStrings.size(); i++) {
            // Set first radio button as checked, all others as unchecked.
            ChannelRadioButton radioButton = new ChannelRadioButton(context, changeListener, i == 0);
            radioButtons.add(radioButton);
            radioButton.radioButton.setText(radioButtonStrings.get(i));
            radioButton.radioButton.setTextColor(StaticApp.getInstance().getResources().getColor(R.color.light_grey));
            radioButton.radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.minor_text_size));
            radioGroup.addView(radioButton);
        }

        // contents is the expandable area provided by Row, so the buttons show only when the row
        // is expanded.
        contents.addView(radioGroup);
    }

    public static String getChannelParameterDescription(Parameter parameter, String noneString) {
        if (parameter.getLastTimeReceivedValue() == 0) {
            return null; // Haven't received param value yet, still loading.
        }
        // Reads the value as a signed 32-bit integer before mapping it to a label.
        return getChannelValueString(parameter.getLastValueS32(), noneString);
    }

    /**
     * Maps 0 to noneString and 1 through 18 to the matching channel label, for example 5 to
     * "Channel 5". Any other value, such as 19 or -1, yields "Unrecognized parameter value (19)"
     * or "(-1)".
     */
    public static String getChannelValueString(int parameter, String noneString) {
        if (parameter == 0) {
            return noneString;
        } else if (parameter == 1) {
            return channel1;
        } else if (parameter == 2) {
            return channel2;
        } else if (parameter == 3) {
            return channel3;
        } else if (parameter == 4) {
            return channel4;
        } else if (parameter == 5) {
            return channel5;
        } else if (parameter == 6) {
            return channel6;
        } else if (parameter == 7) {
            return channel7;
        } else if (parameter == 8) {
            return channel8;
        } else if (parameter == 9) {
            return channel9;
        } else if (parameter == 10) {
            return channel10;
        } else if (parameter == 11) {
            return channel11;
        } else if (parameter == 12) {
            return channel12;
        } else if (parameter == 13) {
            return channel13;
        } else if (parameter == 14) {
            return channel14;
        } else if (parameter == 15) {
            return channel15;
        } else if (parameter == 16) {
            return channel16;
        } else if (parameter == 17) {
            return channel17;
        } else if (parameter == 18) {
            return channel18;
        }
        return "Unrecognized parameter value (" + parameter + ")";
    }

    public void minimize() {
        // Only delegates to Row; no row-specific state changes on minimize.
        super.minimize();
    }

    public void expand() {
        String currentValue = null;
        // Stays null without callbacks, which leaves every button unchecked.
        if (callbacks != null) currentValue = callbacks.getCurrentValue(radioButtonStrings);
        for (int i = 0; i < radioButtons.size(); i++) {
            RadioButton radioButton = radioButtons.get(i).radioButton;
            // The listener is removed during the sync so that restoring the check state does not
            // call onSelect or uncheck siblings.
            radioButton.setOnCheckedChangeListener(null);
            // The comparison is by reference. A button is checked only when the callback returns
            // one of the exact String objects in the list it was given; otherwise all stay
            // unchecked.
            if (radioButtonStrings.get(i) == currentValue) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            radioButton.setOnCheckedChangeListener(changeListener);
        }
        // Called after the check state is set, so the row opens already showing the current
        // selection.
        super.expand();
    }

    /**
     * maxVerticalBarPercent draws a marker only within -1..1; any other value, including NaN,
     * fails the range test and hides it. A negative value flags channels below the threshold, and
     * a positive value flags channels above it.
     */
    public void updateDescription(float maxVerticalBarPercent) {
        if (callbacks != null) {
            setDescription(callbacks.getCurrentValue(radioButtonStrings));
        }

        MavlinkDrone drone = IgnisPixhawkApplication.getInstance().mavlinkDrone;
        int c;
        // The loop is capped at 18 because only eighteen channel buttons exist. Offset c + 1 skips
        // the "none" button at index 0.
        for (c = 0; c < drone.numChannels && c < 18; c++) {
            ChannelDisplayView channelDisplayView = radioButtons.get(c + 1).channelDisplayView;
            channelDisplayView.rightText.setText(drone.rcChannelsRaw[c] + " \u00B5s");
            // Shifts the raw value down by 1000, so 1500 µs becomes progress 500. The threshold
            // checks below compare against percent × 1000 on the same scale.
            channelDisplayView.progressBar.progress = drone.rcChannelsRaw[c]-1000;
            if (!((maxVerticalBarPercent >= -1) && (maxVerticalBarPercent <= 1))) {
                channelDisplayView.verticalBar.setVisibility(View.GONE);
            } else {
                if (maxVerticalBarPercent < 0) {
                    // The marker sits at the magnitude of the fraction of maxPosition; for -0.3,
                    // position is maxPosition × 0.3.
                    channelDisplayView.verticalBar.position = (int) (channelDisplayView.verticalBar.maxPosition * -maxVerticalBarPercent);
                    if (channelDisplayView.progressBar.progress < (-maxVerticalBarPercent * 1000)) {
                        channelDisplayView.progressBar.completeColor = 0xFF888800;
                    } else {
                        channelDisplayView.progressBar.completeColor = ImProgressBar.DEFAULT_COMPLETE_COLOR;
                    }
                } else {
                    channelDisplayView.verticalBar.position = (int) (channelDisplayView.verticalBar.maxPosition * maxVerticalBarPercent);
                    // For example, with 0.25 and a raw value of 1400, progress 400 exceeds 250, so
                    // the bar turns 0xFF888800; at 1200 it keeps the default color.
                    if (channelDisplayView.progressBar.progress > (maxVerticalBarPercent * 1000)) {
                        channelDisplayView.progressBar.completeColor = 0xFF888800;
                    } else {
                        channelDisplayView.progressBar.completeColor = ImProgressBar.DEFAULT_COMPLETE_COLOR;
                    }
                }
                channelDisplayView.verticalBar.setVisibility(View.VISIBLE);
            }
            channelDisplayView.setVisibility(View.VISIBLE);
        }
        // c continues from the first loop, so only channels the drone does not report are hidden.
        for (; c < 18; c++) {
            ChannelDisplayView channelDisplayView = radioButtons.get(c + 1).channelDisplayView;
            channelDisplayView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when no callbacks were supplied.
     */
    public String getCurrentValue() {
        if (callbacks != null) {
            return callbacks.getCurrentValue(radioButtonStrings);
        }
        return null;
    }
}
