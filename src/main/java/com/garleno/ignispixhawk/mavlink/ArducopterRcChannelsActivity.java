/*
 * Android screen that shows which RC channels carry pitch, roll, throttle and yaw, links to a
 * flight mode switch screen, and lets each of 16 channels be given a function from a fixed list.
 * onCreate builds every row once, and render refreshes the row descriptions from the drone's last
 * received parameter values. The function lists map each display name to a parameter code at the
 * same index. Choosing a function writes its code as the desired value of that channel's rcOption
 * parameter, and getSummary turns the current assignments back into one line of text.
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

public class ArducopterRcChannelsActivity extends PeriodicRenderingActivity{
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
    ExpandableRowListView expandableRowListView;

    Row pitchChannel;
    Row rollChannel;
    Row throttleChannel;
    Row yawChannel;
    /**
     * Slot i is shown as "Channel i+1" and pairs with rcOption[i] and rcChannelsRaw[i] on the
     * drone.
     */
    RcChannelFunctionRow[] rcChannelFunctions = new RcChannelFunctionRow[16];
    LinkRow flightModeChannel;

    //A list of the items that can be assigned to RC channels
    static final ArrayList<String> channelFunctions = new ArrayList<>();
    /**
     * Parallel lists: the name at index i in channelFunctions stands for the code at index i here,
     * so the static block must add to both in step.
     */
    static final ArrayList<Integer> channelFunctionCodes = new ArrayList<>();
    static String noFunction = "No Function";
    static String rtl = "RTL";
    static String armDisarm1 = "Arm / Disarm (4.1 and lower)";
    static String armDisarm2 = "Arm / Disarm (4.2 and higher)";
    static{
        channelFunctions.add(noFunction);
        channelFunctionCodes.add(0);
        channelFunctions.add(rtl);
        channelFunctionCodes.add(4);
        channelFunctions.add(armDisarm1);
        channelFunctionCodes.add(41);
        channelFunctions.add(armDisarm2);
        channelFunctionCodes.add(153);
    }

    /**
     * One builder reused by every call; setLength(0) clears the previous summary before new text
     * is appended.
     */
    private static StringBuilder summaryStringBuilder = new StringBuilder();
    public static String getSummary(){
        IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
        summaryStringBuilder.setLength(0);
        // The -1000 fallback, used when no value has arrived, lies outside 1..16, so the flight
        // mode part is left out of the summary.
        int flightModeChannel = (int)app.mavlinkDrone.arducopterParameters.flightmodeChannel.getLastValueFloat(-1000);
        if(flightModeChannel>=1 && flightModeChannel<=16) {
            summaryStringBuilder.append("Flight Mode (Ch ");
            summaryStringBuilder.append(flightModeChannel);
            summaryStringBuilder.append(")      ");
        }
        for(int i=0; i<16; i++){
            // A missing value falls back to -1000, which matches no code, so function stays null
            // and the channel is skipped. For example, rcOption[2] = 4 matches "RTL" and appends
            // "RTL (Ch 3)".
            int rcOptionValue = (int)app.mavlinkDrone.arducopterParameters.rcOption[i].getLastValueFloat(-1000);
            int functionIndex;
            String function = null;
            for(functionIndex=0; functionIndex<channelFunctions.size(); functionIndex++){
                if(rcOptionValue == channelFunctionCodes.get(functionIndex)){
                    function = channelFunctions.get(functionIndex);
                    break;
                }
            }
            // Code 0 matches "No Function" in the list but is excluded here, so unassigned
            // channels never appear in the summary.
            if(rcOptionValue!=0 && function!=null) {
                summaryStringBuilder.append(function);
                summaryStringBuilder.append(" (Ch ");
                summaryStringBuilder.append(i + 1);
                summaryStringBuilder.append(")      ");
            }
        }
        return summaryStringBuilder.toString();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_arducopter_setup);

        /* In this read-only window, the pitch channel, roll channel, etc are displayed */
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        pitchChannel = expandableRowListView.addDisplayRow("Pitch");
        rollChannel = expandableRowListView.addDisplayRow("Roll");
        throttleChannel = expandableRowListView.addDisplayRow("Throttle");
        yawChannel = expandableRowListView.addDisplayRow("Yaw");

        flightModeChannel = expandableRowListView.addLinkRow("Flight Mode Switch", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(ArducopterRcChannelsActivity.this, ArducopterFlightModeSwitchAssignmentActivity.class);
                startActivity(intent);
            }
        });

        for(int i=0; i<16; i++){
            final int channelIndex = i;
            rcChannelFunctions[i] = new RcChannelFunctionRow(expandableRowListView.getContext(), expandableRowListView, "Channel " + (i+1) + " Function", channelFunctions,
                    new RadioButtonRowCallbacks() {
                        // initialize stores the channel number in this field and returns the
                        // callback itself, so the object can be built and configured inline as a
                        // constructor argument. The field shadows the outer final channelIndex.
                        int channelIndex;
                        public RadioButtonRowCallbacks initialize(int number){
                            channelIndex = number;
                            return this;
                        }

                        @Override
                        public void onSelect(int index, String functionName) {
                            // index is the position of the chosen name in channelFunctions and is
                            // turned into the parameter code stored at the same position.
                            app.mavlinkDrone.arducopterParameters.rcOption[channelIndex].setDesiredValueFloat(channelFunctionCodes.get(index));
                        }

                        @Override
                        public String getCurrentValue(ArrayList<String> options) {
                            // A receive time above zero means the drone has reported this
                            // parameter; until then null is returned. A code not in the list
                            // yields text such as "Unrecognized function: 7" rather than a list
                            // entry.
                            if(app.mavlinkDrone.arducopterParameters.rcOption[channelIndex].getLastTimeReceivedValue() > 0){
                                int rcOptionValue = (int) app.mavlinkDrone.arducopterParameters.rcOption[channelIndex].getLastValueFloat();
                                int functionIndex;
                                for(functionIndex=0; functionIndex<channelFunctionCodes.size(); functionIndex++){
                                    if(rcOptionValue == channelFunctionCodes.get(functionIndex))
                                        return channelFunctions.get(functionIndex);
                                }
                                return "Unrecognized function: " + rcOptionValue;
                            }
                            else
                                return null;
                        }
                    }.initialize(channelIndex));
            // Each function row is appended to the view's rows after the display and link rows,
            // keeping channel order 1 to 16.
            expandableRowListView.rows.add(rcChannelFunctions[i]);
        }
    }

    @Override
    protected void render(){
        // Each stick mapping shows its channel number, truncated to an int, once the parameter has
        // been received. Otherwise the description is set to null.
        if(app.mavlinkDrone.arducopterParameters.rcMapPitch.getLastTimeReceivedValue() > 0)
            pitchChannel.setDescription("Channel " + (int)app.mavlinkDrone.arducopterParameters.rcMapPitch.getLastValueFloat());
        else
            pitchChannel.setDescription(null);
        if(app.mavlinkDrone.arducopterParameters.rcMapRoll.getLastTimeReceivedValue() > 0)
            rollChannel.setDescription("Channel " + (int)app.mavlinkDrone.arducopterParameters.rcMapRoll.getLastValueFloat());
        else
            rollChannel.setDescription(null);
        if(app.mavlinkDrone.arducopterParameters.rcMapThrottle.getLastTimeReceivedValue() > 0)
            throttleChannel.setDescription("Channel " + (int)app.mavlinkDrone.arducopterParameters.rcMapThrottle.getLastValueFloat());
        else
            throttleChannel.setDescription(null);
        if(app.mavlinkDrone.arducopterParameters.rcMapYaw.getLastTimeReceivedValue() > 0)
            yawChannel.setDescription("Channel " + (int)app.mavlinkDrone.arducopterParameters.rcMapYaw.getLastValueFloat());
        else
            yawChannel.setDescription(null);

        // The flight mode row shows the summary built by the flight mode switch screen.
        flightModeChannel.setDescription(ArducopterFlightModeSwitchAssignmentActivity.getSummary());

        for(int i=0; i<16; i++){
            // Each function row receives the raw RC value of the channel at the same index.
            rcChannelFunctions[i].updateDescription(app.mavlinkDrone.rcChannelsRaw[i]);
        }
    }
}
