package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

import java.util.ArrayList;

public class Px4MavlinkConfigActivity extends PeriodicRenderingActivity {
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;
    RadioButtonRow serialPortRow;
    RadioButtonRow baudRow;
    RadioButtonRow messageForwardingRow;
    RadioButtonRow flightControllerMessagesRow;
    SliderRow maxByteRateRow;
    RadioButtonRow radioThrottlingRow;

    static String unknown = "Unknown";

    static ArrayList<String> portStrings = new ArrayList<>();
    /**
     * Parallel to portStrings: entry i here is the parameter value for the label at index i, so
     * the array length must equal the number of labels added below. Index 0 is 0 for Disabled; the
     * ports from index 1 on are paired with serialBauds[i - 1].
     */
    static int[] portValues = new int[12];
    static {
        portStrings.add("Disabled");
        portValues[0] = 0;

        portStrings.add("UART 6");
        portValues[1] = 6;

        portStrings.add("TELEM 1");
        portValues[2] = 101;

        portStrings.add("TELEM 2");
        portValues[3] = 102;

        portStrings.add("TELEM 3");
        portValues[4] = 103;

        portStrings.add("TELEM/SERIAL 4");
        portValues[5] = 104;

        portStrings.add("GPS 1");
        portValues[6] = 201;

        portStrings.add("GPS 2");
        portValues[7] = 202;

        portStrings.add("GPS 3");
        portValues[8] = 203;

        portStrings.add("RC");
        portValues[9] = 300;

        portStrings.add("WIFI");
        portValues[10] = 301;

        portStrings.add("Astro Dovetail/AUX");
        portValues[11] = 401;
    }

    static ArrayList<String> baudStrings = new ArrayList<>();
    /**
     * Parallel to baudStrings in the same way; 0 is stored for Auto.
     */
    static int[] baudValues = new int[11];
    static {
        baudStrings.add("Auto");
        baudValues[0] = 0;

        baudStrings.add("9600");
        baudValues[1] = 9600;

        baudStrings.add("19200");
        baudValues[2] = 19200;

        baudStrings.add("38400");
        baudValues[3] = 38400;

        baudStrings.add("57600");
        baudValues[4] = 57600;

        baudStrings.add("115200");
        baudValues[5] = 115200;

        baudStrings.add("230400");
        baudValues[6] = 230400;

        baudStrings.add("460800");
        baudValues[7] = 460800;

        baudStrings.add("500000");
        baudValues[8] = 500000;

        baudStrings.add("921600");
        baudValues[9] = 921600;

        baudStrings.add("1500000");
        baudValues[10] = 1500000;
    }

    /**
     * Every row reads and writes entry parameterIndex of each per-instance parameter array. Being
     * static, it is shared by all instances of this activity; getSummary takes its own index
     * instead.
     */
    public static int parameterIndex = 0;

    /**
     * Builds a one-line text for the config at the given index: "Unknown" before the port value
     * arrives, the port label alone when no baud is available for it, otherwise the port label and
     * the baud.
     */
    public static String getSummary(int parameterIndex) {
        //Get reference to parameter
        Parameter parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex];

        //Check if have received parameter
        if (parameter.getLastTimeReceivedValue() == 0) {
            return unknown;
        }

        //Get S32 value
        int value = parameter.getLastValueS32();

        //Return based on value
        if (value == 0) {
            return portStrings.get(0);
        } else {
            //Find correct port index
            int portIndex = 1;
            // The search starts at 1 because 0 (Disabled) was handled above, and a non-zero value
            // cannot match it.
            for (; portIndex < portValues.length; portIndex++) {
                if (value == portValues[portIndex]) {
                    break;
                }
            }

            //Check for failure
            if (portIndex == portValues.length) {
                return "Unrecognized Port Value (" + value + ")";
            }

            //Check if we have an appropriate baud parameter
            if (portIndex - 1 >= IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.serialBauds.length) {
                return portStrings.get(portIndex);
            }

            //Otherwise, get baud parameter
            Parameter baudParameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.serialBauds[portIndex - 1];

            //Check if have received parameter
            if (baudParameter.getLastTimeReceivedValue() == 0) {
                return portStrings.get(portIndex);
            }

            //Get baud value
            int baudValue = baudParameter.getLastValueS32();

            //Return complete summary with both port and baud
            return portStrings.get(portIndex) + "    \t" + baudValue + " baud";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Super
        super.onCreate(savedInstanceState);

        //Set content view
        setContentView(R.layout.activity_arducopter_serial_config);

        //Get expanding list view
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        //Add serial port entry
        serialPortRow = expandableRowListView.addRadioButtonRow("Serial Port", portStrings, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String value) {
                // The radio index doubles as the portValues index because both tables were filled
                // in the same order.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex].setDesiredValueS32(portValues[index]);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                //Check if have current value
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex].getLastTimeReceivedValue() == 0) {
                    // Null while the port value has not been received yet.
                    return null;
                }

                //Get current parameter value
                int parameterValue = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex].getLastValueS32();

                //Return corresponding string
                for (int i = 0; i < portValues.length; i++) {
                    if (parameterValue == portValues[i]) {
                        return portStrings.get(i);
                    }
                }
                return "Unrecognized Parameter Value (" + parameterValue + ")";
            }
        });

        //Add text indicating would need to restart for change to take effect
        serialPortRow.addText("Restart required to apply change");

        //Add baud rate entry
        baudRow = expandableRowListView.addRadioButtonRow("Baud Rate", baudStrings, new RadioButtonRowCallbacks() {

            @Override
            public void onSelect(int index, String value) {
                //Get mavlink config parameter
                Parameter mavlinkConfig = app.mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex];

                //Find corresponding port value
                for (int i = 1; i < portValues.length; i++) {

                    //Ignore out of bounds index
                    if (i - 1 >= app.mavlinkDrone.px4Parameters.serialBauds.length) {
                        // Once the port index passes the end of serialBauds, no later port can
                        // have a baud either, so the search stops.
                        return;
                    }

                    //Check if correct port value
                    if (mavlinkConfig.getLastValueS32() == portValues[i]) {

                        //Set value
                        app.mavlinkDrone.px4Parameters.serialBauds[i - 1].setDesiredValueS32(baudValues[index]);

                        return;
                    }
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                //Get mavlink config parameter
                Parameter mavlinkConfig = app.mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex];

                //Find corresponding port value
                for (int i = 1; i < portValues.length; i++) {

                    //Ignore out of bounds index
                    if (i - 1 >= app.mavlinkDrone.px4Parameters.serialBauds.length) {
                        break;
                    }

                    //Check if correct port value
                    if (mavlinkConfig.getLastValueS32() == portValues[i]) {

                        //Get corresponding baud parameter
                        Parameter baud = app.mavlinkDrone.px4Parameters.serialBauds[i - 1];

                        //Check if have received parameter
                        if (baud.getLastTimeReceivedValue() == 0) {
                            return null;
                        }

                        //Get baud parameter value
                        int baudParameterValue = baud.getLastValueS32();

                        //Return corresponding string
                        for (int j = 0; j < baudValues.length; j++) {
                            if (baudParameterValue == baudValues[j]) {
                                return baudStrings.get(j);
                            }
                        }
                        return "Unrecognized Parameter Value (" + baudParameterValue + ")";
                    }
                }

                //Return failure
                return "Select a port";
            }
        });

        //Add text indicating would need to restart for change to take effect
        baudRow.addText("Restart required to apply change");

        //Add message forwarding config
        ArrayList<String> messageForwardingOptions = new ArrayList<String>();
        // The order matters: onSelect stores 1 - index, so Enabled (0) writes 1 and Disabled (1)
        // writes 0.
        messageForwardingOptions.add("Enabled");
        messageForwardingOptions.add("Disabled");
        messageForwardingRow = expandableRowListView.addRadioButtonRow("Forward messages to/from other MAVLink devices", messageForwardingOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String value) {
                app.mavlinkDrone.px4Parameters.mavlinkMessageForwarding[parameterIndex].setDesiredValueS32(1 - index);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                //Check if have received parameter
                if (app.mavlinkDrone.px4Parameters.mavlinkMessageForwarding[parameterIndex].getLastTimeReceivedValue() == 0 ) {
                    return null;
                }

                //Get current value
                int value = app.mavlinkDrone.px4Parameters.mavlinkMessageForwarding[parameterIndex].getLastValueS32();

                // 0 is shown as Disabled and 1 as Enabled, the reverse of the option indices.
                if (value == 0) {
                    return "Disabled";
                } else if (value == 1) {
                    return "Enabled";
                } else {
                    return "Unrecognized parameter value (" + value + ")";
                }
            }
        });

        //Add text indicating would need to restart for change to take effect
        messageForwardingRow.addText("Restart required to apply change");

        //Add flight controller messages config
        ArrayList<String> flightControllerOptions = new ArrayList<String>();
        flightControllerOptions.add("Normal (Standard set of messages for a GCS)");
        flightControllerOptions.add("Custom (No messages)");
        flightControllerOptions.add("Onboard (Standard set of messages for a companion computer)");
        flightControllerOptions.add("OSD (Standard set of messages for an On-Screen-Display device)");
        flightControllerOptions.add("Magic (No messages)");
        flightControllerOptions.add("Config (Standard set of messages and rate configuration for a fast link (e.g. USB))");
        flightControllerOptions.add("Minimal (Minimal set of messages for use with a high latency GCS link)");
        flightControllerOptions.add("External Vision (Messages for offboard vision system)");
        flightControllerOptions.add("Astro Mapping Kit Gimbal");
        flightControllerMessagesRow = expandableRowListView.addRadioButtonRow("Telemetry messages sent by the flight controller", flightControllerOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String value) {

                //Set corresponding parameter value
                if (value == "Normal (Standard set of messages for a GCS)") {
                    //Normal (0)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(0);
                } else if (value == "Custom (No messages)") {
                    //Custom (1)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(1);
                } else if (value == "Onboard (Standard set of messages for a companion computer)") {
                    //Onboard (2)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(2);
                } else if (value == "OSD (Standard set of messages for an On-Screen-Display device)") {
                    //OSD (3)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(3);
                } else if (value == "Magic (No messages)") {
                    //Magic (4)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(4);
                } else if (value == "Config (Standard set of messages and rate configuration for a fast link (e.g. USB))") {
                    //Config (5)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(5);
                } else if (value == "Minimal (Minimal set of messages for use with a high latency GCS link)") {
                    // Minimal (7).
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(7);
                } else if (value == "External Vision (Messages for offboard vision system)") {
                    //External Vision (8)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(8);
                } else if (value == "Astro Mapping Kit Gimbal") {
                    //Astro Mapping Kit Gimbal (10)
                    app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].setDesiredValueS32(10);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                //Check if have received parameter
                if (app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].getLastTimeReceivedValue() == 0 ) {
                    return null;
                }

                //Get current parameter value
                int value = app.mavlinkDrone.px4Parameters.mavlinkMode[parameterIndex].getLastValueS32();

                if (value == 0) {
                    return "Normal (Standard set of messages for a GCS)";
                } else if (value == 1) {
                    return "Custom (No messages)";
                } else if (value == 2) {
                    return "Onboard (Standard set of messages for a companion computer)";
                } else if (value == 3) {
                    return "OSD (Standard set of messages for an On-Screen-Display device)";
                } else if (value == 4) {
                    return "Magic (No messages)";
                } else if (value == 5) {
                    return "Config (Standard set of messages and rate configuration for a fast link (e.g. USB))";
                } else if (value == 7) {
                    return "Minimal (Minimal set of messages for use with a high latency GCS link)";
                } else if (value == 8) {
                    return "External Vision (Messages for offboard vision system)";
                } else if (value == 10) {
                    return "Astro Mapping Kit Gimbal";
                } else {
                    return "Unrecognized parameter value (" + value + ")";
                }
            }
        });

        //Add text indicating would need to restart for change to take effect
        flightControllerMessagesRow.addText("See https://github.com/PX4/PX4-Autopilot/blob/master/src/modules/mavlink/mavlink_main.cpp for the actual message sets (search for MAVLINK_MODE_NORMAL).\nRestart required to apply change.");

        //Add max byte rate slider
        maxByteRateRow = expandableRowListView.addSliderRow("Maximum transmission rate of flight controller", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                //Set desired value
                app.mavlinkDrone.px4Parameters.mavlinkMaxSendingRate[parameterIndex].setDesiredValueS32(20 * progress);
            }

            // The slider limit is the link's full byte rate in 20-byte steps, taking 10 line bits
            // per byte: 57600 baud gives 5760 bytes/sec, so 288 steps.
            @Override
            public int getCurrentMax() {
                //Get mavlink config parameter
                Parameter mavlinkConfig = app.mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex];

                //Find corresponding port value
                for (int i = 1; i < portValues.length; i++) {

                    //Ignore out of bounds index
                    if (i - 1 >= app.mavlinkDrone.px4Parameters.serialBauds.length) {
                        break;
                    }

                    //Check if correct port value
                    if (mavlinkConfig.getLastValueS32() == portValues[i]) {

                        //Get corresponding baud parameter
                        Parameter baud = app.mavlinkDrone.px4Parameters.serialBauds[i - 1];

                        //Check if have received parameter
                        if (baud.getLastTimeReceivedValue() == 0) {
                            // Port values are distinct, so no later entry can match; this ends in
                            // the 7500 default.
                            continue;
                        }

                        //Return max byte rate corresponding to baud value
                        return baud.getLastValueS32() / 10 / 20;
                    }
                }

                //Otherwise, return default max if no baud value received
                return 7500;
            }

            // Integer division drops any remainder that is not a multiple of 20, e.g. 1010 shows
            // as step 50.
            @Override
            public int getCurrentProgress() {
                //Return last value received
                return app.mavlinkDrone.px4Parameters.mavlinkMaxSendingRate[parameterIndex].getLastValueS32() / 20;
            }
        });

        //Add text indicating would need to restart for change to take effect
        maxByteRateRow.addText("Restart required to apply change");

        //Add radio throttling
        ArrayList<String> radioThrottlingOptions = new ArrayList<String>();
        radioThrottlingOptions.add("Enabled");
        radioThrottlingOptions.add("Disabled");
        // Options follow the same Enabled/Disabled order as message forwarding, so 1 - index again
        // stores 1 for Enabled.
        radioThrottlingRow = expandableRowListView.addRadioButtonRow("Additionally throttle transmission rate according to radio connection quality", radioThrottlingOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String value) {
                app.mavlinkDrone.px4Parameters.mavlinkRadioThrottling[parameterIndex].setDesiredValueS32(1 - index);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                //Check if have received parameter
                if (app.mavlinkDrone.px4Parameters.mavlinkRadioThrottling[parameterIndex].getLastTimeReceivedValue() == 0 ) {
                    return null;
                }

                //Get current value
                int value = app.mavlinkDrone.px4Parameters.mavlinkRadioThrottling[parameterIndex].getLastValueS32();

                // 0 is shown as Disabled and 1 as Enabled, the reverse of the option indices.
                if (value == 0) {
                    return "Disabled";
                } else if (value == 1) {
                    return "Enabled";
                } else {
                    return "Unrecognized parameter value (" + value + ")";
                }
            }
        });

        //Add text indicating would need to restart for change to take effect
        radioThrottlingRow.addText("Restart required to apply change");
    }

    @Override
    protected void render() {
        //Update serial port section
        serialPortRow.updateDescription();
        // The baud text follows the reported port, so it is refreshed together with the serial
        // port row.
        baudRow.updateDescription();

        //Update message forwarding section
        messageForwardingRow.updateDescription();

        //Update flight controller messages section
        flightControllerMessagesRow.updateDescription();

        //Update max byte rate section

        //If don't have max byte rate value, set description to null
        if (app.mavlinkDrone.px4Parameters.mavlinkMaxSendingRate[parameterIndex].getLastTimeReceivedValue() == 0) {
            // Null until the sending rate has been received.
            maxByteRateRow.setDescription(null);

        //Otherwise, if have received value
        } else {

            //For convenience, get byte rate value
            int value = app.mavlinkDrone.px4Parameters.mavlinkMaxSendingRate[parameterIndex].getLastValueS32();

            //If byte rate is non-0, then return value directly
            if (value != 0) {
                // A non-zero rate is shown as stored; only 0 is read as the default.
                maxByteRateRow.setDescription(value + " bytes/sec");

            //Otherwise (if byte rate is 0), then we need to figure out default
            } else {
                //Assume failure until a default rate has been computed
                boolean failed = true;

                //Get mavlink config parameter
                Parameter mavlinkConfig = app.mavlinkDrone.px4Parameters.mavlinkConfigs[parameterIndex];

                //Find corresponding port value
                for (int i = 1; i < portValues.length; i++) {

                    //Check for out of bounds port
                    if (i - 1 >= app.mavlinkDrone.px4Parameters.serialBauds.length) {
                        // Past the end of serialBauds no later port has a baud, so the search
                        // stops.
                        failed = true;
                        break;
                    }

                    //Check if correct port value
                    if (mavlinkConfig.getLastValueS32() == portValues[i]) {

                        //Get corresponding baud parameter
                        Parameter baud = app.mavlinkDrone.px4Parameters.serialBauds[i - 1];

                        //Check if have received parameter
                        if (baud.getLastTimeReceivedValue() == 0) {
                            failed = true;
                            break;
                        }

                        //Get baud value
                        int baudValue = baud.getLastValueS32();

                        //Compute max byte rate
                        int maxByteRate = (baudValue / 10) / 2;

                        //Indicate max baud rate and default
                        maxByteRateRow.setDescription("Default" + " (" + maxByteRate + " bytes/sec)");

                        failed = false;
                        break;
                    }
                }

                //Report failure if did not have corresponding baud rate parameter value
                if (failed) {
                    // Shown when the port is Disabled or unmatched, or when its baud is missing or
                    // not yet received.
                    maxByteRateRow.setDescription("Default");
                }

            }
        }

        //Update radio throttling options
        radioThrottlingRow.updateDescription();
    }
}
