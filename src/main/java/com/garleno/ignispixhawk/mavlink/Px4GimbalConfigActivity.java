/*
 * Presents the flight controller's gimbal parameters as an expandable row list and lets the user
 * change them. Each row's callbacks read the last value received from the vehicle through
 * app.mavlinkDrone.px4Parameters, and write a user choice back as a desired value rather than
 * setting the parameter itself. onCreate builds the rows once. render re-reads the same parameters
 * on each call to refresh row descriptions and to hide rows that do not apply to the current pair
 * of control methods. The static getSummary condenses those parameters into one line of text
 * without needing an instance.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

import java.util.ArrayList;

public class Px4GimbalConfigActivity extends PeriodicRenderingActivity{
    IgnisPixhawkApplication app;
    ExpandableRowListView expandableRowListView;
    RadioButtonRow gcsGimbalControlMethod;
    RadioButtonRow fcGimbalControlMethod;
    SliderRow gimbalSysId;
    SliderRow gimbalCompId;
    AuxChannelRadioButtonRow gimbalPitchAuxChannel;
    AuxChannelRadioButtonRow gimbalRollAuxChannel;
    AuxChannelRadioButtonRow gimbalYawAuxChannel;
    LinkRow appRcGimbalControlRow;
    RadioButtonRow stabilizeGimbal;

    public Px4GimbalConfigActivity() {
        // app is fetched from the StaticApp singleton here, so it is already set when onCreate
        // creates the callbacks that read it.
        app = (IgnisPixhawkApplication)StaticApp.getInstance();
    }

    /**
     * Returned by getSummary while the pilot-side control method has not yet been received.
     */
    static String unknown = "Unknown";
    /**
     * Shared by every getSummary call and emptied with setLength(0) before use, so a summary never
     * carries text left over from an earlier call.
     */
    private static StringBuilder summaryStringBuilder = new StringBuilder();
    /**
     * Parallel to gcsControlMethodValues: label i describes parameter value
     * gcsControlMethodValues[i]. The values run from -1 upward, so each value equals its index
     * minus one. getSummary indexes the labels with value + 1 and relies on that rule, so adding a
     * method means appending to both and growing the array.
     */
    static ArrayList<String> gcsControlMethodsStrings = new ArrayList<String>();
    static int[] gcsControlMethodValues = new int[6];
    static {
        gcsControlMethodsStrings.add("None (App will send commands to the gimbal directly. Recommended when using DA MAVLink Router)");
        gcsControlMethodValues[0] = -1;
        gcsControlMethodsStrings.add("Autodetect");
        gcsControlMethodValues[1] = 0;
        gcsControlMethodsStrings.add("RC Channels");
        gcsControlMethodValues[2] = 1;
        gcsControlMethodsStrings.add("MAVLink Lat/Lng targets (Not supported by this app)");
        gcsControlMethodValues[3] = 2;
        gcsControlMethodsStrings.add("MAVLink Gimbal Protocol v1 (App will send commands to the flight controller, which will repeat them to the gimbal. Recommended for Gremsy Gimbals and no DA MAVLink router)");
        gcsControlMethodValues[4] = 3;
        gcsControlMethodsStrings.add("MAVLink Gimbal Protocol v2 (App will send commands to the flight controller, which will repeat them to the gimbal. Recommended for Freefly gimbals)");
        gcsControlMethodValues[5] = 4;
    }

    /**
     * Builds a one-line summary from the pilot-to-flight-controller method and, depending on that
     * method, from the aux channels or the gimbal MAVLink ids. A receive time of zero is taken as
     * never received, both here and in every row callback below.
     */
    public static String getSummary() {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
        if (app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastTimeReceivedValue() == 0) return unknown;
        int pilotToFcGimbalControlMethod = app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32();
        if (pilotToFcGimbalControlMethod == -1) {
            return "App controls gimbal directly";
        } else if (pilotToFcGimbalControlMethod == 0) {
            // Value 0 reads the Autodetect label at index 1.
            return gcsControlMethodsStrings.get(1);
        } else if (pilotToFcGimbalControlMethod == 1) {
            // For example, pitch on channel 1 and yaw on channel 3 with roll at 0 gives RC
            // Channels   Pitch: Ch 1   Yaw: Ch 3. A channel of 0 is left out, and 0 is also the
            // default used when the channel has not been received.
            summaryStringBuilder.setLength(0);
            summaryStringBuilder.append(gcsControlMethodsStrings.get(2));
            int gimbalPitchAuxChannel = app.mavlinkDrone.px4Parameters.gimbalPitchAuxChannel.getLastValueS32(0);
            if (gimbalPitchAuxChannel > 0) {
                summaryStringBuilder.append("   Pitch: Ch ").append(gimbalPitchAuxChannel);
            }
            int gimbalRollAuxChannel = app.mavlinkDrone.px4Parameters.gimbalRollAuxChannel.getLastValueS32(0);
            if (gimbalRollAuxChannel > 0) {
                summaryStringBuilder.append("   Roll: Ch ").append(gimbalRollAuxChannel);
            }
            int gimbalYawAuxChannel = app.mavlinkDrone.px4Parameters.gimbalYawAuxChannel.getLastValueS32(0);
            if (gimbalYawAuxChannel > 0) {
                summaryStringBuilder.append("   Yaw: Ch ").append(gimbalYawAuxChannel);
            }
            return summaryStringBuilder.toString();
        } else if (pilotToFcGimbalControlMethod < gcsControlMethodValues.length-1) {
            if (app.mavlinkDrone.px4Parameters.gimbalSysId.getLastTimeReceivedValue() == 0 || app.mavlinkDrone.px4Parameters.gimbalComponentId.getLastTimeReceivedValue() == 0) {
                return gcsControlMethodsStrings.get(pilotToFcGimbalControlMethod+1);
            } else {
                return app.mavlinkDrone.px4Parameters.gimbalSysId.getLastValueS32() + "." + app.mavlinkDrone.px4Parameters.gimbalComponentId.getLastValueS32() + "   " + gcsControlMethodsStrings.get(pilotToFcGimbalControlMethod + 1);
            }
        } else {
            // Values of 5 and above have no label and are shown with their raw number instead.
            if (app.mavlinkDrone.px4Parameters.gimbalSysId.getLastTimeReceivedValue() == 0 || app.mavlinkDrone.px4Parameters.gimbalComponentId.getLastTimeReceivedValue() == 0) {
                return "Unrecognized mode (" + pilotToFcGimbalControlMethod + ")";
            } else {
                return app.mavlinkDrone.px4Parameters.gimbalSysId.getLastValueS32() + "." + app.mavlinkDrone.px4Parameters.gimbalComponentId.getLastValueS32() + "   Unrecognized mode (" + pilotToFcGimbalControlMethod + ")";
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the serial config layout, which supplies the mavlink_settings row list that every
        // row below is added to.
        setContentView(R.layout.activity_arducopter_serial_config);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        // Selecting position i requests gcsControlMethodValues[i]. getCurrentValue searches the
        // same parallel arrays the other way, from value to label. It returns null while nothing
        // has been received and falls back to the raw number for a value with no label.
        gcsGimbalControlMethod = expandableRowListView.addRadioButtonRow("Control signals the flight controller expects to receive from the pilot", gcsControlMethodsStrings, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String buttonText) {
                app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.setDesiredValueS32(gcsControlMethodValues[position]);
            }
            @Override
            public String getCurrentValue(ArrayList<String> unmodifiableButtonLabelsList) {
                if (app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastTimeReceivedValue() == 0) return null;
                int pilotToFcGimbalControlMethod = app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32();
                for (int i = 0; i < gcsControlMethodsStrings.size(); i++) {
                    if (pilotToFcGimbalControlMethod == gcsControlMethodValues[i]) {
                        return gcsControlMethodsStrings.get(i);
                    }
                }
                return "Unrecognized parameter value (" + pilotToFcGimbalControlMethod + ")";
            }
        });
        gcsGimbalControlMethod.addText("Restart required to apply change");

        ArrayList<String> uavControlMethods = new ArrayList<String>();
        uavControlMethods.add("Aux");
        uavControlMethods.add("MAVLink Gimbal Protocol v1");
        uavControlMethods.add("MAVLink Gimbal Protocol v2");
        // Flight-controller-to-gimbal method: the labels Aux, Protocol v1 and Protocol v2 stand
        // for values 0, 1 and 2. onSelect matches them by label text, and getCurrentValue matches
        // them by value.
        fcGimbalControlMethod = expandableRowListView.addRadioButtonRow("Control signals the gimbal expects to receive from the flight controller", uavControlMethods, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String buttonText) {
                if (buttonText == "Aux") {
                    app.mavlinkDrone.px4Parameters.fcToGimbalControlMethod.setDesiredValueS32(0);
                } else if (buttonText == "MAVLink Gimbal Protocol v1") {
                    app.mavlinkDrone.px4Parameters.fcToGimbalControlMethod.setDesiredValueS32(1);
                } else if (buttonText == "MAVLink Gimbal Protocol v2") {
                    app.mavlinkDrone.px4Parameters.fcToGimbalControlMethod.setDesiredValueS32(2);
                }
            }
            @Override
            public String getCurrentValue(ArrayList<String> unmodifiableButtonLabelsList) {
                if (app.mavlinkDrone.px4Parameters.fcToGimbalControlMethod.getLastTimeReceivedValue() == 0) return null;
                int fcGimbalControlMethod = app.mavlinkDrone.px4Parameters.fcToGimbalControlMethod.getLastValueS32();
                if (fcGimbalControlMethod == 0) {
                    return "Aux";
                } else if (fcGimbalControlMethod == 1) {
                    return "MAVLink Gimbal Protocol v1";
                } else if (fcGimbalControlMethod == 2) {
                    return "MAVLink Gimbal Protocol v2";
                } else {
                    return "Unrecognized parameter value (" + fcGimbalControlMethod + ")";
                }
            }
        });

        // Both id sliders span 0 to 255 and send the slider position unchanged as the desired
        // value. The current progress is read without a receive check, so render sets a null
        // description until a value has arrived.
        gimbalSysId = expandableRowListView.addSliderRow("Gimbal System Id", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                app.mavlinkDrone.px4Parameters.gimbalSysId.setDesiredValueS32(progress);
            }

            @Override
            public int getCurrentProgress() {
                return app.mavlinkDrone.px4Parameters.gimbalSysId.getLastValueS32();
            }

            @Override
            public int getCurrentMax() {
                return 255;
            }
        });

        gimbalCompId = expandableRowListView.addSliderRow("Gimbal Component Id", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                app.mavlinkDrone.px4Parameters.gimbalComponentId.setDesiredValueS32(progress);
            }

            @Override
            public int getCurrentProgress() {
                return app.mavlinkDrone.px4Parameters.gimbalComponentId.getLastValueS32();
            }

            @Override
            public int getCurrentMax() {
                return 255;
            }
        });

        // Stays hidden until render finds a pilot-side method under which the app can drive the
        // gimbal over RC channels. Clicking the row opens AppRcControlConfigActivity.
        appRcGimbalControlRow = expandableRowListView.addLinkRow("App control via RC channels", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                final Intent intent = new Intent(Px4GimbalConfigActivity.this, AppRcControlConfigActivity.class);
                startActivity(intent);
            }
        });
        appRcGimbalControlRow.setVisibility(View.GONE);

        // Unlike the rows above, each aux channel row is constructed separately and then appended
        // to expandableRowListView.rows by hand. onSelect sends the chosen position as the channel
        // value. getCurrentValue maps values 0 to 6 back to the matching label in the list the row
        // passes in, and shows any other value raw.
        gimbalPitchAuxChannel = new AuxChannelRadioButtonRow(this, expandableRowListView, "Gimbal Pitch Aux Channel", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String buttonText) {
                app.mavlinkDrone.px4Parameters.gimbalPitchAuxChannel.setDesiredValueS32(position);
            }
            @Override
            public String getCurrentValue(ArrayList<String> possibleRcAuxChannelValues) {
                if (app.mavlinkDrone.px4Parameters.gimbalPitchAuxChannel.getLastTimeReceivedValue() == 0) return null;
                int gimbalPitchAuxChannel = app.mavlinkDrone.px4Parameters.gimbalPitchAuxChannel.getLastValueS32();
                if (gimbalPitchAuxChannel >= 0 && gimbalPitchAuxChannel <= 6) {
                    return possibleRcAuxChannelValues.get(gimbalPitchAuxChannel);
                } else {
                    return "Unrecognized parameter value (" + gimbalPitchAuxChannel + ")";
                }
            }
        });
        expandableRowListView.rows.add(gimbalPitchAuxChannel);

        // Same mapping as the pitch row, applied to the roll channel parameter.
        gimbalRollAuxChannel = new AuxChannelRadioButtonRow(this, expandableRowListView, "Gimbal Roll Aux Channel", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String buttonText) {
                app.mavlinkDrone.px4Parameters.gimbalRollAuxChannel.setDesiredValueS32(position);
            }
            @Override
            public String getCurrentValue(ArrayList<String> possibleRcAuxChannelValues) {
                if (app.mavlinkDrone.px4Parameters.gimbalRollAuxChannel.getLastTimeReceivedValue() == 0) return null;
                int gimbalRollAuxChannel = app.mavlinkDrone.px4Parameters.gimbalRollAuxChannel.getLastValueS32();
                if (gimbalRollAuxChannel >= 0 && gimbalRollAuxChannel <= 6) {
                    return possibleRcAuxChannelValues.get(gimbalRollAuxChannel);
                } else {
                    return "Unrecognized parameter value (" + gimbalRollAuxChannel + ")";
                }
            }

        });
        expandableRowListView.rows.add(gimbalRollAuxChannel);

        // Same mapping as the pitch row, applied to the yaw channel parameter.
        gimbalYawAuxChannel = new AuxChannelRadioButtonRow(this, expandableRowListView, "Gimbal Yaw Aux Channel", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String buttonText) {
                app.mavlinkDrone.px4Parameters.gimbalYawAuxChannel.setDesiredValueS32(position);
            }
            @Override
            public String getCurrentValue(ArrayList<String> possibleRcAuxChannelValues) {
                if (app.mavlinkDrone.px4Parameters.gimbalYawAuxChannel.getLastTimeReceivedValue() == 0) return null;
                int gimbalYawAuxChannel = app.mavlinkDrone.px4Parameters.gimbalYawAuxChannel.getLastValueS32();
                if (gimbalYawAuxChannel >= 0 && gimbalYawAuxChannel <= 6) {
                    return possibleRcAuxChannelValues.get(gimbalYawAuxChannel);
                } else {
                    return "Unrecognized parameter value (" + gimbalYawAuxChannel + ")";
                }
            }

        });
        expandableRowListView.rows.add(gimbalYawAuxChannel);

        ArrayList<String> stabilizeGimbalOptions = new ArrayList<String>();
        stabilizeGimbalOptions.add("Enabled (use with servo mounts)");
        stabilizeGimbalOptions.add("Disabled (pass gimbal control signals through flight controller unaltered)");
        stabilizeGimbal = expandableRowListView.addRadioButtonRow("Stabilize Servo Mount", stabilizeGimbalOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int position, String buttonText) {
                // Option 0 ("Enabled") maps to parameter value 1, option 1 ("Disabled") to 0
                app.mavlinkDrone.px4Parameters.stabilizeGimbal.setDesiredValueS32(1-position);
            }
            @Override
            public String getCurrentValue(ArrayList<String> unmodifiableButtonLabelsList) {
                // The inverse of onSelect: value 1 shows the Enabled label, 0 shows the Disabled
                // label, and anything else shows its raw number.
                if (app.mavlinkDrone.px4Parameters.stabilizeGimbal.getLastTimeReceivedValue() == 0) return null;
                int gundamStabilizeGimbal = app.mavlinkDrone.px4Parameters.stabilizeGimbal.getLastValueS32();
                if (gundamStabilizeGimbal == 0) {
                    return "Disabled (pass gimbal control signals through flight controller unaltered)";
                } else if (gundamStabilizeGimbal == 1) {
                    return "Enabled (use with servo mounts)";
                } else {
                    return "Unrecognized parameter value (" + gundamStabilizeGimbal + ")";
                }
            }
        });
    }
    /**
     * Recomputes row visibility on each call from the two control-method parameters.
     * getLastValueS32(-1) yields -1 before the pilot-side method arrives, so an unreceived value
     * is handled like the None setting. That hides every row that only matters when the flight
     * controller relays gimbal commands.
     */
    protected void render() {
        gcsGimbalControlMethod.updateDescription();
        if (app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == -1) {
            fcGimbalControlMethod.setVisibility(View.GONE);
        } else {
            fcGimbalControlMethod.setVisibility(View.VISIBLE);
            fcGimbalControlMethod.updateDescription();
        }
        // The id sliders apply only when the flight controller forwards commands with Protocol v1
        // (value 1). The -1 default keeps them hidden until the FC-side method has been received,
        // and a value of 2 (Protocol v2) hides them as well.
        if (app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == -1 || app.mavlinkDrone.px4Parameters.fcToGimbalControlMethod.getLastValueS32(-1) != 1) {
            gimbalSysId.setVisibility(View.GONE);
            gimbalCompId.setVisibility(View.GONE);
        } else {
            // A null description is used while an id has not been received, so the row does not
            // show the slider's fallback value as if it were real.
            if (app.mavlinkDrone.px4Parameters.gimbalSysId.getLastTimeReceivedValue() == 0) {
                gimbalSysId.setDescription(null);
            } else {
                gimbalSysId.setDescription(Integer.toString(app.mavlinkDrone.px4Parameters.gimbalSysId.getLastValueS32()));
            }
            if (app.mavlinkDrone.px4Parameters.gimbalComponentId.getLastTimeReceivedValue() == 0) {
                gimbalCompId.setDescription(null);
            } else {
                gimbalCompId.setDescription(Integer.toString(app.mavlinkDrone.px4Parameters.gimbalComponentId.getLastValueS32()));
            }
            gimbalSysId.setVisibility(View.VISIBLE);
            gimbalCompId.setVisibility(View.VISIBLE);
        }
        if (app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == -1) {
            stabilizeGimbal.setVisibility(View.GONE);
        } else {
            stabilizeGimbal.updateDescription();
            stabilizeGimbal.setVisibility(View.VISIBLE);
        }

        // The aux rows need the FC-side method to be Aux (0). Its default here is 0, so once the
        // pilot-side method is known and is not -1, the aux rows appear even before the FC-side
        // method has been received.
        if (app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == -1 || app.mavlinkDrone.px4Parameters.fcToGimbalControlMethod.getLastValueS32(0) != 0) {
            gimbalPitchAuxChannel.setVisibility(View.GONE);
            gimbalRollAuxChannel.setVisibility(View.GONE);
            gimbalYawAuxChannel.setVisibility(View.GONE);
        } else {
            gimbalPitchAuxChannel.updateDescription();
            gimbalRollAuxChannel.updateDescription();
            gimbalYawAuxChannel.updateDescription();
            gimbalPitchAuxChannel.setVisibility(View.VISIBLE);
            gimbalRollAuxChannel.setVisibility(View.VISIBLE);
            gimbalYawAuxChannel.setVisibility(View.VISIBLE);
        }
        // The app RC link is offered for pilot-side values 3 (Protocol v1), 0 (Autodetect) and -1
        // (None). Through the -1 default this also covers the case where nothing has been received
        // yet. The row's description is refreshed from AppRcControlConfigActivity.getSummary on
        // every call.
        if (app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == 3 || app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == 0 || app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == -1) {
            appRcGimbalControlRow.setVisibility(View.VISIBLE);
            appRcGimbalControlRow.setDescription(AppRcControlConfigActivity.getSummary());
        } else {
            appRcGimbalControlRow.setVisibility(View.GONE);
        }
    }
}
