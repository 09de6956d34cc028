/*
 * Shows and edits the settings of one ArduCopter serial port, chosen by the static parameterIndex,
 * as rows in an ExpandableRowListView. onCreate builds radio-button rows for protocol, baud and
 * RTS/CTS flow control. It also adds slider rows for each stream-rate Parameter that exists for
 * that port. Selecting an option writes a desired value into the matching Parameter in
 * IgnisPixhawkApplication's mavlinkDrone.arducopterParameters arrays, and render refreshes each
 * row's description from the last received values. Static tables pair display strings with
 * parameter values by index, so their list and array entries must stay in the same order.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;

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

public class ArducopterSerialConfigActivity extends PeriodicRenderingActivity {
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    /**
     * Returned by the static description helpers while a parameter has never been received,
     * meaning its last receive time is still 0.
     */
    static String unknown = "Unknown";

    /**
     * Parallel to baudValues: the string at index i names the value at index i. Each stored value
     * is the baud rate divided by 1000 and truncated, e.g. 57600 → 57, 111100 → 111, 1500000 →
     * 1500.
     */
    static ArrayList<String> baudStrings = new ArrayList<>();
    /**
     * Sized 15 to match the 15 strings added below; adding an entry means growing this array too.
     */
    static float[] baudValues = new float[15];
    static {
        baudStrings.add("1200");
        baudValues[0] = 1;
        baudStrings.add("2400");
        baudValues[1] = 2;
        baudStrings.add("4800");
        baudValues[2] = 4;
        baudStrings.add("9600");
        baudValues[3] = 9;
        baudStrings.add("19200");
        baudValues[4] = 19;
        baudStrings.add("38400");
        baudValues[5] = 38;
        baudStrings.add("57600");
        baudValues[6] = 57;
        baudStrings.add("111100");
        baudValues[7] = 111;
        baudStrings.add("115200");
        baudValues[8] = 115;
        baudStrings.add("230400");
        baudValues[9] = 230;
        baudStrings.add("256000");
        baudValues[10] = 256;
        baudStrings.add("460800");
        baudValues[11] = 460;
        baudStrings.add("500000");
        baudValues[12] = 500;
        baudStrings.add("921600");
        baudValues[13] = 921;
        baudStrings.add("1500000");
        baudValues[14] = 1500;
    }
//1200, 2400, 4800, 9600, 19200, 38400, 57600, 111100, 115200, 230400, 256000, 460800, 500000, 921600, 1500000

    static ArrayList<String> protocolStrings = new ArrayList<>();
    /**
     * Parallel to protocolStrings, but values do not equal indices: "No Protocol" is -1, and 6 and
     * 12 are skipped. For example, index 6 holds 7 ("Alexmos Gimbal Serial"), so conversions must
     * go through this table rather than use the index.
     */
    static float[] protocolValues = new float[34];
    static {
        protocolStrings.add("No Protocol");
        protocolValues[0] = -1;
        protocolStrings.add("MAVLink 1");
        protocolValues[1] = 1;
        protocolStrings.add("MAVLink 2");
        protocolValues[2] = 2;
        protocolStrings.add("Frsky D");
        protocolValues[3] = 3;
        protocolStrings.add("Frsky SPort");
        protocolValues[4] = 4;
        protocolStrings.add("GPS");
        protocolValues[5] = 5;
        protocolStrings.add("Alexmos Gimbal Serial");
        protocolValues[6] = 7;
        protocolStrings.add("SToRM32 Gimbal Serial");
        protocolValues[7] = 8;
        protocolStrings.add("Rangefinder");
        protocolValues[8] = 9;
        protocolStrings.add("FrSky SPort Passthrough (OpenTX)");
        protocolValues[9] = 10;
        protocolStrings.add("Lidar360");
        protocolValues[10] = 11;
        protocolStrings.add("Beacon");
        protocolValues[11] = 13;
        protocolStrings.add("Volz servo out");
        protocolValues[12] = 14;
        protocolStrings.add("SBus servo out");
        protocolValues[13] = 15;
        protocolStrings.add("ESC Telemetry");
        protocolValues[14] = 16;
        protocolStrings.add("Devo Telemtry");
        protocolValues[15] = 17;
        protocolStrings.add("OpticalFlow");
        protocolValues[16] = 18;
        protocolStrings.add("RobotisServo");
        protocolValues[17] = 19;
        protocolStrings.add("NMEA Output");
        protocolValues[18] = 20;
        protocolStrings.add("WindVane");
        protocolValues[19] = 21;
        protocolStrings.add("SLCAN");
        protocolValues[20] = 22;
        protocolStrings.add("RCIN");
        protocolValues[21] = 23;
        protocolStrings.add("MegaSquirt EFI");
        protocolValues[22] = 24;
        protocolStrings.add("LTM");
        protocolValues[23] = 25;
        protocolStrings.add("RunCam");
        protocolValues[24] = 26;
        protocolStrings.add("HottTelem");
        protocolValues[25] = 27;
        protocolStrings.add("Scripting");
        protocolValues[26] = 28;
        protocolStrings.add("Crossfire");
        protocolValues[27] = 29;
        protocolStrings.add("Generator");
        protocolValues[28] = 30;
        protocolStrings.add("Winch");
        protocolValues[29] = 31;
        protocolStrings.add("MSP");
        protocolValues[30] = 32;
        protocolStrings.add("DJI FPV");
        protocolValues[31] = 33;
        protocolStrings.add("AirSpeed");
        protocolValues[32] = 34;
        protocolStrings.add("ADSB");
        protocolValues[33] = 35;
    }
    static ArrayList<String> serial0ProtocolOptions = new ArrayList<>();
    /**
     * Serial 0 offers only the first three protocol entries (No Protocol, MAVLink 1, MAVLink 2),
     * copied by index from the full tables so their values stay identical.
     */
    static float serial0ProtocolOptionValues[] = new float[3];
    static {
        serial0ProtocolOptions.add(protocolStrings.get(0));
        serial0ProtocolOptionValues[0] = protocolValues[0];
        serial0ProtocolOptions.add(protocolStrings.get(1));
        serial0ProtocolOptionValues[1] = protocolValues[1];
        serial0ProtocolOptions.add(protocolStrings.get(2));
        serial0ProtocolOptionValues[2] = protocolValues[2];
    }


    /**
     * Finds the value by linear search with exact float equality. If the port's baud parameter was
     * never received, it returns unknown. Example: a value of 115 matches index 8 and gives
     * "115200", while 100 matches nothing and gives "Unrecognized Parameter Value (100.0)".
     */
    static public String getBaudDescription(int serialIndex) {
        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialBauds[serialIndex].getLastTimeReceivedValue() == 0) {
            return unknown;
        }
        float value = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialBauds[serialIndex].getLastValueFloat();
        for (int i=0; i<baudValues.length; i++) {
            if (value == baudValues[i]) {
                return baudStrings.get(i);
            }
        }
        return "Unrecognized Parameter Value (" + value + ")";
    }

    /**
     * Same lookup as getBaudDescription, but over the protocol table. A value of 7 gives "Alexmos
     * Gimbal Serial", while 6, which is absent from protocolValues, gives the unrecognized
     * message.
     */
    static public String getProtocolDescription(int serialIndex) {
        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[serialIndex].getLastTimeReceivedValue() == 0) {
            return unknown;
        }
        float value = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[serialIndex].getLastValueFloat();
        for (int i=0; i<protocolValues.length; i++) {
            if (value == protocolValues[i]) {
                return protocolStrings.get(i);
            }
        }
        return "Unrecognized Parameter Value (" + value + ")";
    }

    /**
     * Here each value equals its index: 0 Disabled, 1 Enabled, 2 Auto Detect.
     */
    static float rtsctsValues[] = new float[3];
    static ArrayList<String> rtsctsStrings = new ArrayList<>();
    static {
        rtsctsStrings.add("Disabled");
        rtsctsValues[0] = 0;
        rtsctsStrings.add("Enabled");
        rtsctsValues[1] = 1;
        rtsctsStrings.add("Auto Detect");
        rtsctsValues[2] = 2;
    }


    /**
     * Static, so it is shared by all instances. It selects which element of every per-port
     * parameter array the callbacks and render read. Radio rows re-read it on each call, but
     * slider rows are bound in onCreate to the Parameter for the index current at that moment.
     */
    public static int parameterIndex = 0;


    ExpandableRowListView expandableRowListView;
    RadioButtonRow serial0protocol;
    RadioButtonRow serial1234protocol;
    RadioButtonRow serialbaud;
    RadioButtonRow flowControl;

    SliderRow rawSensorRate;
    SliderRow extendedStatusRate;
    SliderRow rcChannelsRate;
    SliderRow positionRate;
    SliderRow extra1Rate;
    SliderRow extra2Rate;
    SliderRow extra3Rate;
    SliderRow paramsRate;
    SliderRow adsbRate;


    /**
     * Maps slider positions 0..18 to stream rates in Hz. Positions 0–10 are 0–10 Hz in steps of 1,
     * and each step above 10 adds 5 Hz, so position 18 is 50 Hz. The same instance is cast back in
     * render to fetch its description.
     */
    class StreamRateSliderCallbacks extends SliderRowCallbacks {
        Parameter parameter;

        StreamRateSliderCallbacks(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public void onProgressChanged(int progress, int max) {
            // Example: progress 13 → 3 → 15 → 25 Hz. Progress 10 or below is written unchanged.
            if (progress > 10) {
                progress = progress - 10;
                progress *= 5;
                progress += 10;
            }
            parameter.setDesiredValueFloat(progress);
        }

        @Override
        public int getCurrentProgress() {
            // Inverse of onProgressChanged using integer arithmetic. 25 Hz → 15 → 3 → position 13.
            // Rates that are off the 5 Hz grid round down: 23 Hz → 13 → 2 → position 12, which
            // onProgressChanged would turn into 20 Hz if written back.
            int value = (int)parameter.getLastValueFloat(0);
            if (value <= 10) {
                return value;
            }
            value -= 10;
            value /= 5;
            value += 10;
            return value;
        }

        /**
         * Returns null until the parameter has been received at least once. Otherwise it shows the
         * last value truncated to an int, e.g. 12.7 → "12 Hz".
         */
        public String getDescription() {
            if (parameter.getLastTimeReceivedValue() > 0) {
                return ""+((int)parameter.getLastValueFloat(0))+" Hz";
            } else {
                return null;
            }
        }

        @Override
        public int getCurrentMax() {
            // Fixed maximum position; with the mapping above it corresponds to (18 − 10) × 5 + 10
            // = 50 Hz.
            return 18;
        }
    }


    /**
     * setContentView must run before findViewById, or the list view would not be found. Both
     * protocol rows are always created; render later shows exactly one of them depending on
     * parameterIndex.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_serial_config);
        expandableRowListView = findViewById(R.id.mavlink_settings);

        // For Serial 0
        serial0protocol = expandableRowListView.addRadioButtonRow("Protocol", serial0ProtocolOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String text) {
                // The index refers to the three-entry serial-0 list, so it is converted through
                // serial0ProtocolOptionValues. For example, index 2 writes 2.0 (MAVLink 2).
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[parameterIndex].setDesiredValueFloat(serial0ProtocolOptionValues[index]);
            }

            @Override
            public String getCurrentValue(ArrayList<String> ooptions) {
                // Returns null rather than the unknown string while nothing has been received.
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                // Looks the value up in the full protocol table, not the three serial-0 options. A
                // serial 0 port already set to, say, GPS (5) still shows "GPS" even though that
                // option cannot be chosen here.
                float value = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[parameterIndex].getLastValueFloat();
                for (int i=0; i<protocolValues.length; i++) {
                    if (value == protocolValues[i]) {
                        return protocolStrings.get(i);
                    }
                }
                return "Unrecognized Parameter Value ("+value+")";
            }
        });
        serial0protocol.addText("Restart required to apply change");


        // For Serial 1 and above
        serial1234protocol = expandableRowListView.addRadioButtonRow("Protocol", protocolStrings, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String text) {
                // The index refers to the full protocolStrings list, so it is converted through
                // protocolValues. For example, index 8 ("Rangefinder") writes 9.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[parameterIndex].setDesiredValueFloat(protocolValues[index]);
            }

            @Override
            public String getCurrentValue(ArrayList<String> ooptions) {
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                float value = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialProtocols[parameterIndex].getLastValueFloat();
                for (int i=0; i<protocolValues.length; i++) {
                    if (value == protocolValues[i]) {
                        return protocolStrings.get(i);
                    }
                }
                return "Unrecognized Parameter Value ("+value+")";
            }
        });
        serial1234protocol.addText("Restart required to apply change");


        serialbaud = expandableRowListView.addRadioButtonRow("Baud", baudStrings, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String text) {
                // Writes the table value, not the rate itself. Choosing "115200" (index 8) writes
                // 115.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialBauds[parameterIndex].setDesiredValueFloat(baudValues[index]);
            }

            @Override
            public String getCurrentValue(ArrayList<String> ooptions) {
                if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialBauds[parameterIndex].getLastTimeReceivedValue() == 0) {
                    return null;
                }
                float value = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialBauds[parameterIndex].getLastValueFloat();
                for (int i=0; i<baudValues.length; i++) {
                    if (value == baudValues[i]) {
                        return baudStrings.get(i);
                    }
                }
                return "Unrecognized Parameter Value ("+value+")";
            }
        });
        serialbaud.addText("Restart required to apply change");


        flowControl = expandableRowListView.addRadioButtonRow("RTS/CTS Flow Control", rtsctsStrings, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String text) {
                // Unlike the protocol and baud arrays, serialRtscts may hold null for a port, so
                // both callbacks check it. render also hides this row in that case.
                Parameter parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialRtscts[parameterIndex];
                if (parameter != null) {
                    parameter.setDesiredValueFloat(rtsctsValues[index]);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> ooptions) {
                // A null parameter and a parameter never received both give null.
                Parameter parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialRtscts[parameterIndex];
                if (parameter == null) {
                    return null;
                }
                if (parameter.getLastTimeReceivedValue() == 0) {
                    return null;
                }
                float value = parameter.getLastValueFloat();
                for (int i=0; i<rtsctsValues.length; i++) {
                    if (value == rtsctsValues[i]) {
                        return rtsctsStrings.get(i);
                    }
                }
                return "Unrecognized Parameter Value ("+value+")";
            }
        });
        flowControl.addText("Restart required to apply change");


        // Each slider row is added only when its port has that stream-rate Parameter. Otherwise
        // its field stays null, and render skips it.
        Parameter parameter;
        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.rawSensorStreamRate[parameterIndex]) != null) {
            // Each slider gets its own callbacks instance bound to the Parameter found here. It
            // keeps that Parameter even if parameterIndex changes later.
            rawSensorRate = expandableRowListView.addSliderRow("RAW_IMU, SCALED_PRESSURE, and SENSOR_OFFSETS Message Rate", new StreamRateSliderCallbacks(parameter));
            rawSensorRate.addText("Restart required to apply change");
        }


        // Same pattern for the extended-status rate, read from the extendedStatuStreamRate array.
        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.extendedStatuStreamRate[parameterIndex]) != null) {
            extendedStatusRate = expandableRowListView.addSliderRow("SYS_STATUS, POWER_STATUS, GPS_RAW_INT Message Rate", new StreamRateSliderCallbacks(parameter));
            extendedStatusRate.addText("Restart required to apply change");
        }


        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.channelStreamRate[parameterIndex]) != null) {
            rcChannelsRate = expandableRowListView.addSliderRow("SERVO_OUTPUT_RAW, RC_CHANNELS Message Rate", new StreamRateSliderCallbacks(parameter));
            rcChannelsRate.addText("Restart required to apply change");
        }


        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.positionStreamRate[parameterIndex]) != null) {
            positionRate = expandableRowListView.addSliderRow("GLOBAL_POSITION_INT Message Rate", new StreamRateSliderCallbacks(parameter));
            positionRate.addText("Restart required to apply change");
        }


        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.extraData1StreamRate[parameterIndex]) != null) {
            extra1Rate = expandableRowListView.addSliderRow("ATTITUDE, AHRS2, PID_TUNING Message Rate", new StreamRateSliderCallbacks(parameter));
            extra1Rate.addText("Restart required to apply change");
        }


        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.extraData2StreamRate[parameterIndex]) != null) {
            extra2Rate = expandableRowListView.addSliderRow("VFR_HUD Message Rate", new StreamRateSliderCallbacks(parameter));
            extra2Rate.addText("Restart required to apply change");
        }


        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.extraData3StreamRate[parameterIndex]) != null) {
            extra3Rate = expandableRowListView.addSliderRow("AHRS, HWSTATUS, SYSTEM_TIME, RANGEFINDER, MAG_CAL, RPM Message Rate", new StreamRateSliderCallbacks(parameter));
            extra3Rate.addText("Restart required to apply change");
        }


        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.parameterStreamRate[parameterIndex]) != null) {
            paramsRate = expandableRowListView.addSliderRow("PARAM_VALUE Message Rate", new StreamRateSliderCallbacks(parameter));
            paramsRate.addText("Restart required to apply change");
        }

        // Last optional slider. All nine slider rows use StreamRateSliderCallbacks, which the
        // casts in render rely on.
        if ((parameter = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.adsbStreamRate[parameterIndex]) != null) {
            adsbRate = expandableRowListView.addSliderRow("ADSB Message Rate", new StreamRateSliderCallbacks(parameter));
            adsbRate.addText("Restart required to apply change");
        }

    }


    @Override
    protected void render() {
        // Port 0 uses the three-option protocol row and any other port uses the full list. Only
        // the visible row's description is refreshed.
        if (parameterIndex == 0) {
            serial0protocol.updateDescription();
            serial0protocol.setVisibility(View.VISIBLE);
            serial1234protocol.setVisibility(View.GONE);
        } else {
            serial1234protocol.updateDescription();
            serial0protocol.setVisibility(View.GONE);
            serial1234protocol.setVisibility(View.VISIBLE);
        }
        // The baud row is never hidden, because every port is indexed into serialBauds.
        serialbaud.updateDescription();

        // Uses the same null test as the flow-control callbacks, so the row is hidden instead of
        // showing an empty description.
        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.serialRtscts[parameterIndex] == null) {
            flowControl.setVisibility(View.GONE);
        } else {
            flowControl.setVisibility(View.VISIBLE);
            flowControl.updateDescription();
        }

        if (rawSensorRate != null) {
            // The cast holds because onCreate builds this row with StreamRateSliderCallbacks. A
            // null description means the rate has not yet been received.
            rawSensorRate.setDescription(((StreamRateSliderCallbacks) rawSensorRate.callbacks).getDescription());
        }

        if (extendedStatusRate != null) {
            extendedStatusRate.setDescription(((StreamRateSliderCallbacks) extendedStatusRate.callbacks).getDescription());
        }

        if (rcChannelsRate != null) {
            rcChannelsRate.setDescription(((StreamRateSliderCallbacks) rcChannelsRate.callbacks).getDescription());
        }

        if (positionRate != null) {
            positionRate.setDescription(((StreamRateSliderCallbacks) positionRate.callbacks).getDescription());
        }

        if (extra1Rate != null) {
            extra1Rate.setDescription(((StreamRateSliderCallbacks) extra1Rate.callbacks).getDescription());
        }

        if (extra2Rate != null) {
            extra2Rate.setDescription(((StreamRateSliderCallbacks) extra2Rate.callbacks).getDescription());
        }

        if (extra3Rate != null) {
            extra3Rate.setDescription(((StreamRateSliderCallbacks) extra3Rate.callbacks).getDescription());
        }

        if (paramsRate != null) {
            paramsRate.setDescription(((StreamRateSliderCallbacks) paramsRate.callbacks).getDescription());
        }

        if (adsbRate != null) {
            // The same refresh runs for each created slider, in the order they were added in
            // onCreate.
            adsbRate.setDescription(((StreamRateSliderCallbacks) adsbRate.callbacks).getDescription());
        }
    }
}
