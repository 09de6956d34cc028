/*
 * Shows and edits the PX4 RC channel assignments as a list of rows, and builds a one-line summary
 * of them. onCreate fills an ExpandableRowListView with display rows for the four sticks, link
 * rows that open the flight mode and app RC control screens, and ChannelRadioButtonRows for the
 * arm, kill, return and six aux channels. Each radio row's callbacks write a desired value to one
 * px4Parameters entry and read back its last received value. render, the base class's hook,
 * refreshes every row description from the latest parameter values. The static getSummary reads
 * the same parameters and app preferences, so other screens can use it without an instance.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.os.Bundle;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.util.ArrayList;

/**
 * Activity to use for setting RC channel assignments for PX4.
 */

public class Px4ChannelAssignmentActivity extends PeriodicRenderingActivity {
    /**
     * Display-only rows for the four main stick functions; their descriptions are set only in
     * render.
     */
    Row pitch;
    Row roll;
    Row yaw;
    Row throttle;
    Row flightmode;
    /**
     * Link row whose description is the summary text from AppRcControlConfigActivity, refreshed in
     * render.
     */
    LinkRow appRcControlRow;
    /**
     * Switch rows, each bound to one channel parameter through its own callbacks.
     */
    ChannelRadioButtonRow armSwitch;
    ChannelRadioButtonRow killSwitch;
    ChannelRadioButtonRow returnSwitch;
    /**
     * Aux rows; auxN reads and writes auxRcChannels[N-1], and both callbacks of a row must use the
     * same index.
     */
    ChannelRadioButtonRow aux1;
    ChannelRadioButtonRow aux2;
    ChannelRadioButtonRow aux3;
    ChannelRadioButtonRow aux4;
    ChannelRadioButtonRow aux5;
    ChannelRadioButtonRow aux6;
    ExpandableRowListView expandableRowListView;

    /**
     * Shared by all getSummary calls and cleared at the start of each one, so only the returned
     * String keeps the text.
     */
    private static StringBuilder summaryStringBuilder = new StringBuilder();

    /**
     * Taken once when the activity object is built and used by the row callbacks and render.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();

    /**
     * Lists each assigned channel as "Label (Ch n)" followed by six spaces: arm, flight mode,
     * kill, return, then gimbal and aux entries. For example, arm on channel 5 and return on
     * channel 7 with nothing else give "Arm/Disarm (Ch 5)      RTL (Ch 7)      ". When nothing is
     * assigned, the result is an empty string.
     */
    public static String getSummary() {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
        summaryStringBuilder.setLength(0);
        // The fallback -1000 lies outside 1..18, so a value that yields the fallback is left out,
        // as are 0 and any channel above 18.
        int armSwitchChannel = app.mavlinkDrone.px4Parameters.armSwitchChannel.getLastValueS32(-1000);
        if (armSwitchChannel >= 1 && armSwitchChannel <= 18) {
            summaryStringBuilder.append("Arm/Disarm (Ch ").append(armSwitchChannel).append(")      ");
        }
        int flightmodeChannel = app.mavlinkDrone.px4Parameters.flightmodeChannel.getLastValueS32(-1000);
        if (flightmodeChannel >= 1 && flightmodeChannel <= 18) {
            summaryStringBuilder.append("Flight Mode (Ch ").append(flightmodeChannel).append(")      ");
        }
        int killswitchChannel = app.mavlinkDrone.px4Parameters.killswitchChannel.getLastValueS32(-1000);
        if (killswitchChannel >= 1 && killswitchChannel <= 18) {
            summaryStringBuilder.append("Kill Switch (Ch ").append(killswitchChannel).append(")      ");
        }
        int returnChannel = app.mavlinkDrone.px4Parameters.returnChannel.getLastValueS32(-1000);
        if (returnChannel >= 1 && returnChannel <= 18) {
            summaryStringBuilder.append("RTL (Ch ").append(returnChannel).append(")      ");
        }
        // Gimbal channels are only listed for these gimbal control method values
        int pilotToFcGimbalControlMethod = app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(3);
        // The fallback 3 is one of the accepted values, so the gimbal entries are listed until the
        // parameter says otherwise.
        if (pilotToFcGimbalControlMethod == 3 ||
                pilotToFcGimbalControlMethod == 0 ||
                pilotToFcGimbalControlMethod == -1) {
            // Gimbal channels come from app preferences rather than drone parameters, and only
            // values above 0 are listed.
            int pitchYawGimbalChannel = app.preferences.pitchYawGimbalChannelPref.get();
            int toggleRecenterGimbalChannel = app.preferences.toggleAxisRecenterGimbalChannelPref.get();
            if (pitchYawGimbalChannel > 0) {
                summaryStringBuilder.append("Pitch/Yaw Gimbal (Ch ").append(pitchYawGimbalChannel).append(")      ");
            }
            if (toggleRecenterGimbalChannel > 0) {
                summaryStringBuilder.append("Toggle/Recenter Gimbal (Ch ").append(toggleRecenterGimbalChannel).append(")      ");
            }
        }
        // Determine which auxes are in use
        for (int i = 0; i < app.mavlinkDrone.px4Parameters.auxRcChannels.length; i++) {
            // The aux number comes from the array position, and the channel comes from the
            // parameter value: auxRcChannels[2] holding 9 gives "Aux 3 (Ch 9)".
            Parameter rcChannel = app.mavlinkDrone.px4Parameters.auxRcChannels[i];
            // Aux parameters with a received time of 0 are skipped before their value is read, so
            // no default value is needed here.
            if (rcChannel.getLastTimeReceivedValue() > 0) {
                int function = rcChannel.getLastValueS32();
                if (function > 0 && function <= 18) {
                    summaryStringBuilder.append("Aux " + (i + 1) + " (Ch " + function + ")      ");
                }
            }
        }
        return summaryStringBuilder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the activity_arducopter_setup layout; only the mavlink_settings list is used from
        // it.
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView)findViewById(R.id.mavlink_settings);

        // Rows appear in the order they are added or appended below, so reordering these
        // statements reorders the screen.
        pitch = expandableRowListView.addDisplayRow("Pitch control");
        roll = expandableRowListView.addDisplayRow("Roll control");
        yaw = expandableRowListView.addDisplayRow("Yaw control");
        throttle = expandableRowListView.addDisplayRow("Throttle control");
        // Opens Px4FlightModeSwitchAssignment; this row's description is that class's static
        // summary.
        flightmode = expandableRowListView.addLinkRow("Flight Mode Switch", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent recordIntent = new Intent(Px4ChannelAssignmentActivity.this, Px4FlightModeSwitchAssignment.class);
                startActivity(recordIntent);
            }
        });
        // The arm row passes "Use throttle" in the place where the other switch rows pass
        // "Unassigned".
        armSwitch = new ChannelRadioButtonRow(this, expandableRowListView,
                "Arm/Disarm Switch", "Use throttle", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                // The chosen option's value is sent as the desired armSwitchChannel value; the
                // rows are redrawn from the received value in render.
                app.mavlinkDrone.px4Parameters.armSwitchChannel.setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                // Returns null while armSwitchChannel has never been received.
                if (app.mavlinkDrone.px4Parameters.armSwitchChannel.getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.armSwitchChannel.getLastValueS32();
                // The parameter value is used directly as an index into optionStrings, so option i
                // must stand for value i. A value of -1, or one past the list's end, gives
                // "Unrecognized Parameter Value (-1)" and the like.
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        // The radio row is appended to the list's rows here, after it is built, rather than
        // through an add method.
        expandableRowListView.rows.add(armSwitch);
        // Same callback pattern as the arm row, bound to killswitchChannel.
        killSwitch = new ChannelRadioButtonRow(this, expandableRowListView,
                "Kill Switch", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.killswitchChannel.setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                if (app.mavlinkDrone.px4Parameters.killswitchChannel.getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.killswitchChannel.getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(killSwitch);
        // Same callback pattern, bound to returnChannel.
        returnSwitch = new ChannelRadioButtonRow(this, expandableRowListView,
                "Return to Launch Switch", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.returnChannel.setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                if (app.mavlinkDrone.px4Parameters.returnChannel.getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.returnChannel.getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(returnSwitch);
        // Opens AppRcControlConfigActivity; it sits between the switch rows and the aux rows.
        appRcControlRow = expandableRowListView.addLinkRow("App control via RC channels", new LinkRowCallbacks() {
            @Override
            public void onClick(){
                Intent recordIntent = new Intent(Px4ChannelAssignmentActivity.this, AppRcControlConfigActivity.class);
                startActivity(recordIntent);
            }
        });
        // Aux rows 1 to 6 follow the same read and write pattern as the switch rows, on
        // auxRcChannels indexes 0 to 5.
        aux1 = new ChannelRadioButtonRow(this, expandableRowListView,
                "Aux 1 Output", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.auxRcChannels[0].setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                // A null result is returned until this aux parameter has been received.
                if (app.mavlinkDrone.px4Parameters.auxRcChannels[0].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.auxRcChannels[0].getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(aux1);
        aux2 = new ChannelRadioButtonRow(this, expandableRowListView,
                "Aux 2 Output", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.auxRcChannels[1].setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                if (app.mavlinkDrone.px4Parameters.auxRcChannels[1].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.auxRcChannels[1].getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(aux2);
        aux3 = new ChannelRadioButtonRow(this, expandableRowListView,
                "Aux 3 Output", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.auxRcChannels[2].setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                if (app.mavlinkDrone.px4Parameters.auxRcChannels[2].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.auxRcChannels[2].getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(aux3);
        aux4 = new ChannelRadioButtonRow(this, expandableRowListView,
                "Aux 4 Output", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.auxRcChannels[3].setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                if (app.mavlinkDrone.px4Parameters.auxRcChannels[3].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.auxRcChannels[3].getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(aux4);
        aux5 = new ChannelRadioButtonRow(this, expandableRowListView,
                "Aux 5 Output", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.auxRcChannels[4].setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                if (app.mavlinkDrone.px4Parameters.auxRcChannels[4].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.auxRcChannels[4].getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(aux5);
        aux6 = new ChannelRadioButtonRow(this, expandableRowListView,
                "Aux 6 Output", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int value, String text) {
                app.mavlinkDrone.px4Parameters.auxRcChannels[5].setDesiredValueS32(value);
            }

            @Override
            public String getCurrentValue(ArrayList<String> optionStrings) {
                if (app.mavlinkDrone.px4Parameters.auxRcChannels[5].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                int value = app.mavlinkDrone.px4Parameters.auxRcChannels[5].getLastValueS32();
                if (value >= 0 && value < optionStrings.size()) {
                    return optionStrings.get(value);
                } else {
                    return "Unrecognized Parameter Value (" + value + ")";
                }
            }
        });
        expandableRowListView.rows.add(aux6);
    }

    /**
     * Recomputes every description from the current parameter values on each call, so the rows
     * track values as they arrive or change. onCreate must have built the rows first.
     */
    @Override
    protected void render() {
        // The four stick rows show "Unassigned" as getChannelParameterDescription's fallback text.
        pitch.setDescription(ChannelRadioButtonRow.getChannelParameterDescription(app.mavlinkDrone.px4Parameters.pitchChannel, "Unassigned"));
        roll.setDescription(ChannelRadioButtonRow.getChannelParameterDescription(app.mavlinkDrone.px4Parameters.rollChannel, "Unassigned"));
        yaw.setDescription(ChannelRadioButtonRow.getChannelParameterDescription(app.mavlinkDrone.px4Parameters.yawChannel, "Unassigned"));
        throttle.setDescription(ChannelRadioButtonRow.getChannelParameterDescription(app.mavlinkDrone.px4Parameters.throttleChannel, "Unassigned"));
        appRcControlRow.setDescription(AppRcControlConfigActivity.getSummary());
        // Aux rows get the constant -100, the same number the switch rows below use as the
        // fallback when their threshold parameter gives none.
        aux1.updateDescription(-100);
        aux2.updateDescription(-100);
        aux3.updateDescription(-100);
        aux4.updateDescription(-100);
        aux5.updateDescription(-100);
        aux6.updateDescription(-100);
        // Flight mode and app control rows show the static summaries of their own screens.
        flightmode.setDescription(Px4FlightModeSwitchAssignment.getSummary());
        // Each switch row gets its own threshold parameter's last float value, with -100 as the
        // fallback.
        armSwitch.updateDescription(app.mavlinkDrone.px4Parameters.armSwitchChannelThreshold.getLastValueFloat(-100));
        killSwitch.updateDescription(app.mavlinkDrone.px4Parameters.killswitchChannelThreshold.getLastValueFloat(-100));
        returnSwitch.updateDescription(app.mavlinkDrone.px4Parameters.returnChannelThreshold.getLastValueFloat(-100));
    }
}
