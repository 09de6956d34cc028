/*
 * Builds a settings screen of expandable rows, one for each flight-controller parameter, and keeps
 * that screen in step with the drone. onCreate adds each row to the list view with a pair of
 * callbacks. The write callback turns a slider position or a chosen option into a desired
 * parameter value. The read callback maps the last received value back to a slider position or an
 * option label. render then refreshes each row's summary text from the last received values and
 * leaves a row blank until its value has arrived. All parameter access goes through the shared
 * application object's drone parameter set.
 */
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

/**
 * Each row field is assigned once in onCreate and later dereferenced by render, so render relies
 * on onCreate having built every row first.
 */
public class AltaXDaParameterChanges extends PeriodicRenderingActivity {

    /**
     * Fetched from the shared static accessor and cast when the activity object is constructed,
     * which is before onCreate runs; the cast assumes the running application is this app's
     * application class.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
    /**
     * The container that every row below is added to; it is set in onCreate before any row is
     * created.
     */
    ExpandableRowListView expandableRowListView;

    RadioButtonRow altaAllowAnyGCS;
    RadioButtonRow allowArmingWithoutGPS;
    SliderRow altitudeModeMaxTilt;
    SliderRow positionModeMaxTilt;
    SliderRow returnSpeedRow;
    SliderRow maxDescentVelocity;
    SliderRow yawExponent;
    RadioButtonRow wpStickOverride;
    SliderRow stickOverrideDeflection;
    SliderRow returnPauseTimeRow;
    RadioButtonRow adsbAvoidanceProcedure;
    SliderRow maxDistanceBetweenWaypoints;
    SliderRow maxDistanceToFirstWaypoint;
    RadioButtonRow frontLeftColor;
    RadioButtonRow frontRightColor;
    RadioButtonRow backRightColor;
    RadioButtonRow backLeftColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookup below, otherwise findViewById returns null and
        // every add-row call after it fails.
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = findViewById(R.id.mavlink_settings);

        {
            // Each radio row is built in its own block so that the local options list can reuse
            // the same name, and the order of the labels here sets the option numbers that the row
            // reports.
            ArrayList<String> options = new ArrayList<>();
            options.add("Only the Alta version of QGroundControl");
            options.add("Any app");
            // The list view creates the row from the title, labels and callbacks and returns it,
            // so help text can be attached to it afterwards.
            altaAllowAnyGCS = expandableRowListView.addRadioButtonRow("Alta: Apps allowed to adjust parameters", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    // Maps the chosen label to 0 or 1 by comparing it with the same literals added
                    // to options; a label that matches neither writes nothing.
                    if (optionString == "Only the Alta version of QGroundControl")
                        app.mavlinkDrone.px4Parameters.altaEnableAnyGCS.setDesiredValueS32(0);
                    else if (optionString == "Any app")
                        app.mavlinkDrone.px4Parameters.altaEnableAnyGCS.setDesiredValueS32(1);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    // Reads the last received integer; any value other than 0 or 1, including -1,
                    // falls through to null, so no option is reported as selected.
                    int currentValue = app.mavlinkDrone.px4Parameters.altaEnableAnyGCS.getLastValueS32(-1);
                    if (currentValue == 0)
                        return "Only the Alta version of QGroundControl";
                    else if (currentValue == 1)
                        return "Any app";
                    return null;
                }
            });
            altaAllowAnyGCS.addText("Restart required to apply change. Drone Amplified recommends Any app");
        }

        {
            ArrayList<String> options = new ArrayList<>();
            options.add("Disabled");
            options.add("Enabled");
            allowArmingWithoutGPS = expandableRowListView.addRadioButtonRow("Allow arming without GPS signal", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    if (optionString == "Disabled")
                        app.mavlinkDrone.px4Parameters.allowArmingWithoutGPS.setDesiredValueS32(0);
                    else if (optionString == "Enabled")
                        app.mavlinkDrone.px4Parameters.allowArmingWithoutGPS.setDesiredValueS32(1);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    // Same 0/1 label mapping as the row above, applied to the arming parameter.
                    int currentValue = app.mavlinkDrone.px4Parameters.allowArmingWithoutGPS.getLastValueS32(-1);
                    if (currentValue == 0)
                        return "Disabled";
                    else if (currentValue == 1)
                        return "Enabled";
                    return null;
                }
            });
            allowArmingWithoutGPS.addText("Drone Amplified recommends Disabled");
        }

        // Slider position is an offset from 20 degrees: position p writes p + 20, and a stored
        // value v reads back as round(v - 20), so 35 degrees shows as position 15.
        altitudeModeMaxTilt = expandableRowListView.addSliderRow("Max Tilt (Altitude Hold and Manual Mode)", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                app.mavlinkDrone.px4Parameters.maxTiltManualOrAltitude.setDesiredValueFloat(progress + 20);//Minimum value is 20.
            }

            @Override
            public int getCurrentProgress() {
                return Math.round(app.mavlinkDrone.px4Parameters.maxTiltManualOrAltitude.getLastValueFloat() - 20);
            }

            @Override
            public int getCurrentMax() {
                // Gives 89 steps above the 20-degree base, so the top position writes 109.
                return 89;
            }
        });
        altitudeModeMaxTilt.addText("Drone Amplified recommends 35 degrees");

        // Uses the same 20-degree offset mapping as the row above, applied to the position/auto
        // tilt parameter.
        positionModeMaxTilt = expandableRowListView.addSliderRow("Max Tilt (Position Hold and Auto Mode)", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                app.mavlinkDrone.px4Parameters.maxTiltAutoOrPosition.setDesiredValueFloat(progress + 20);//Minimum value is 20.
            }

            @Override
            public int getCurrentProgress() {
                return Math.round(app.mavlinkDrone.px4Parameters.maxTiltAutoOrPosition.getLastValueFloat() - 20);
            }

            @Override
            public int getCurrentMax() {
                return 89;
            }
        });
        positionModeMaxTilt.addText("Drone Amplified recommends 35 degrees");

        returnSpeedRow = expandableRowListView.addSliderRow("Return Speed", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                // Position p maps to p + 3 m/s; with a max of 17 the top position gives exactly
                // 20, so the clamp only changes the result if a larger progress is passed in.
                float mps = (float)(progress + 3);
                if (mps > 20)
                    mps = 20;
                app.mavlinkDrone.px4Parameters.maxAutoSpeed.setDesiredValueFloat(mps);//Minimum value is 3 m/s, maximum is 20 meters/second.
            }

            @Override
            public int getCurrentProgress() {
                // Inverse of the write above, so a stored 15 m/s reads back as position 12.
                return Math.round(app.mavlinkDrone.px4Parameters.maxAutoSpeed.getLastValueFloat() - 3);
            }

            @Override
            public int getCurrentMax() {
                return 17;//3 to 20
            }
        });
        // The recommended speed goes through the app's unit formatter instead of being printed as
        // raw metres per second.
        returnSpeedRow.addText("Drone Amplified recommends "+app.unitFormatter.formatSpeed(15.0));

        maxDescentVelocity = expandableRowListView.addSliderRow("Max Descent Velocity (non-Auto mode)", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                // Uses half-metre steps: position p writes 0.5p + 0.5, so position 0 gives 0.5 and
                // the top position 8 gives 4.5.
                app.mavlinkDrone.px4Parameters.maxDescentVelocity.setDesiredValueFloat(progress*0.50f + 0.50f);//Minimum value is 0.5 m/s, maximum is 4.5 meters/second.
            }

            @Override
            public int getCurrentProgress() {
                // Inverse mapping is (v - 0.5) * 2, rounded, so 3.0 m/s reads back as position 5;
                // Math.round on a double returns a long, hence the int cast.
                return (int)Math.round((app.mavlinkDrone.px4Parameters.maxDescentVelocity.getLastValueFloat()-0.5)*2.0);
            }

            @Override
            public int getCurrentMax() {
                return 8;//0.5 to 4.5, by 0.5 interval.
            }
        });
        maxDescentVelocity.addText("Drone Amplified recommends "+app.unitFormatter.formatSpeed(3.0));

        yawExponent = expandableRowListView.addSliderRow("Yaw stick exponent", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                // Uses tenths: positions 0 to 10 write 0.0 to 1.0.
                app.mavlinkDrone.px4Parameters.yawStickExponent.setDesiredValueFloat(progress*0.1f);
            }

            @Override
            public int getCurrentProgress() {
                // Rounding after multiplying by 10 absorbs float error, so a stored 0.6 reads back
                // as position 6 even if the product lands just under 6.
                return Math.round(app.mavlinkDrone.px4Parameters.yawStickExponent.getLastValueFloat()*10.0f);
            }

            @Override
            public int getCurrentMax() {
                return 10;
            }
        });
        yawExponent.addText("0 = linear response, 1 = cubic response. Drone amplified recommends 0.6");

        {
            ArrayList<String> options = new ArrayList<>();
            options.add("Disabled");
            options.add("Enabled");
            wpStickOverride = expandableRowListView.addRadioButtonRow("Stop waypoint mission if sticks aren't centered", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    // Only 0 and 1 are written here, so choosing either option replaces a stored 2
                    // or 3.
                    if (optionString == "Disabled")
                        app.mavlinkDrone.px4Parameters.stickDisablesWpMission.setDesiredValueS32(0);
                    else if (optionString == "Enabled")
                        app.mavlinkDrone.px4Parameters.stickDisablesWpMission.setDesiredValueS32(1);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    // Four stored values are recognised: 0 and 2 both show as Disabled, and 1 and
                    // 3 both show as Enabled; anything else, including -1, shows no option.
                    int currentValue = app.mavlinkDrone.px4Parameters.stickDisablesWpMission.getLastValueS32(-1);
                    if (currentValue == 0)
                        return "Disabled";
                    else if (currentValue == 1)
                        return "Enabled";
                    else if (currentValue == 2)
                        return "Disabled";
                    else if (currentValue == 3)
                        return "Enabled";
                    return null;
                }
            });
            wpStickOverride.addText("Drone Amplified recommends Enabled");
        }

        stickOverrideDeflection = expandableRowListView.addSliderRow("Stick deflection to stop waypoint mission", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                // Uses five-percent steps: position p writes 5p + 5, computed as an int and then
                // passed as a float, so position 0 gives 5 and position 16 gives 85.
                app.mavlinkDrone.px4Parameters.stickDisableWpMissionDeflection.setDesiredValueFloat(progress*5+5);//Minimum value is 5%, maximum is 85%.
            }

            @Override
            public int getCurrentProgress() {
                // Inverse mapping, so a stored 30 reads back as (30 - 5) / 5 = position 5.
                return Math.round((app.mavlinkDrone.px4Parameters.stickDisableWpMissionDeflection.getLastValueFloat()-5.0f)/5.0f);
            }

            @Override
            public int getCurrentMax() {
                return 16;//5 to 85 in steps of 5.
            }
        });
        stickOverrideDeflection.addText("Drone amplified recommends 30%");

        returnPauseTimeRow = expandableRowListView.addSliderRow("Return Pause Time", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                // The top position stands for no time limit and is written as -1; position 0
                // writes half a second instead of zero; every other position writes that many
                // seconds.
                if (progress == max)
                    app.mavlinkDrone.px4Parameters.rtlLoiterTime.setDesiredValueFloat(-1);//Infinity
                else if (progress == 0)
                    app.mavlinkDrone.px4Parameters.rtlLoiterTime.setDesiredValueFloat(0.5f);
                else
                    app.mavlinkDrone.px4Parameters.rtlLoiterTime.setDesiredValueFloat(progress);
            }

            @Override
            public int getCurrentProgress() {
                // Reverses the write: any negative value, or one at or beyond the top position,
                // maps to the top; values under one second, such as the 0.5 written for position
                // 0, map to 0; all others truncate, so 12.9 s reads back as 12.
                float time = app.mavlinkDrone.px4Parameters.rtlLoiterTime.getLastValueFloat();
                if (time < 0 || time >= getCurrentMax())
                    return getCurrentMax();
                if (time < 1)
                    return 0;
                return (int)time;
            }

            @Override
            public int getCurrentMax() {
                // Positions 0 to 60 are seconds and position 61 is the unlimited setting, so a
                // stored 60 still reads back as 60 and not as unlimited.
                return 60+1;//0 to 60, then infinity.
            }
        });
        returnPauseTimeRow.addText("How long the drone will pause for above the home point at Return Pause Altitude before landing. Drone Amplified recommends 1 second.");

        {
            // The label order matches stored codes 0 to 4, but both callbacks map label to code by
            // explicit comparison and do not use the option index.
            ArrayList<String> options = new ArrayList<>();
            options.add("Do nothing");
            options.add("Warn");
            options.add("Return Mode");
            options.add("Land Mode");
            options.add("Position Hold Mode");
            adsbAvoidanceProcedure = expandableRowListView.addRadioButtonRow("Procedure if ADSB transmitting aircraft get close to the drone", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    if (optionString == "Do nothing")
                        app.mavlinkDrone.px4Parameters.trafficAvoidanceProcedure.setDesiredValueS32(0);
                    else if (optionString == "Warn")
                        app.mavlinkDrone.px4Parameters.trafficAvoidanceProcedure.setDesiredValueS32(1);
                    else if (optionString == "Return Mode")
                        app.mavlinkDrone.px4Parameters.trafficAvoidanceProcedure.setDesiredValueS32(2);
                    else if (optionString == "Land Mode")
                        app.mavlinkDrone.px4Parameters.trafficAvoidanceProcedure.setDesiredValueS32(3);
                    else if (optionString == "Position Hold Mode")
                        app.mavlinkDrone.px4Parameters.trafficAvoidanceProcedure.setDesiredValueS32(4);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    // Codes outside 0 to 4, including -1, return null, so no option is marked as
                    // selected.
                    int currentValue = app.mavlinkDrone.px4Parameters.trafficAvoidanceProcedure.getLastValueS32(-1);
                    if (currentValue == 0)
                        return "Do nothing";
                    else if (currentValue == 1)
                        return "Warn";
                    else if (currentValue == 2)
                        return "Return Mode";
                    else if (currentValue == 3)
                        return "Land Mode";
                    else if (currentValue == 4)
                        return "Position Hold Mode";
                    return null;
                }
            });
            //0: Do nothing, 1: Warn, 2: Return Mode, 3: Land Mode, 4: Position Hold Mode
            adsbAvoidanceProcedure.addText("Drone Amplified recommends Warn");
        }

        maxDistanceBetweenWaypoints = expandableRowListView.addSliderRow("Maximum horizontal distance between waypoints", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                // Uses steps of 100 m: positions 0 to 100 write 0 to 10000 m, and render shows a
                // stored 0 as Disabled.
                app.mavlinkDrone.px4Parameters.maxDistanceBetweenWaypoints.setDesiredValueFloat(progress*100.0f);//Value is in meters.
            }

            @Override
            public int getCurrentProgress() {
                // The cast applies to the float before the division, so this is integer division
                // that truncates: 1250.7 m becomes 1250 and then position 12.
                return (int)app.mavlinkDrone.px4Parameters.maxDistanceBetweenWaypoints.getLastValueFloat()/100;
            }

            @Override
            public int getCurrentMax() {
                // Evaluates to 100, the position that writes 10000 m.
                return 100-1+1;//0 to 10 kilometers, 0 means disabled.
            }
        });
        maxDistanceBetweenWaypoints.addText("Drone Amplified recommends "+app.unitFormatter.formatDistance(10000.0));

        maxDistanceToFirstWaypoint = expandableRowListView.addSliderRow("Maximum horizontal distance to first waypoint", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int max) {
                // Uses the same 100 m step mapping and truncating read-back as the row above.
                app.mavlinkDrone.px4Parameters.maxDistanceToFirstWaypoint.setDesiredValueFloat(progress*100.0f);//Value is in meters.
            }

            @Override
            public int getCurrentProgress() {
                return (int)app.mavlinkDrone.px4Parameters.maxDistanceToFirstWaypoint.getLastValueFloat()/100;
            }

            @Override
            public int getCurrentMax() {
                return 100-1+1;//0 to 10 kilometers, 0 means disabled.
            }
        });
        maxDistanceToFirstWaypoint.addText("Drone Amplified recommends "+app.unitFormatter.formatDistance(10000.0));

        {
            // Nine colours listed in the order of their stored codes, so each option's index
            // equals the integer written to the drone.
            ArrayList<String> options = new ArrayList<>();
            options.add("Off");
            options.add("Red");
            options.add("Orange");
            options.add("Yellow");
            options.add("Green");
            options.add("Cyan");
            options.add("Blue");
            options.add("Purple");
            options.add("White");
            frontLeftColor = expandableRowListView.addRadioButtonRow("Front Left LED color", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    // Writes the option index directly, which relies on the list order above.
                    app.mavlinkDrone.px4Parameters.frontLeftColor.setDesiredValueS32(optionNumber);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    int currentValue = app.mavlinkDrone.px4Parameters.frontLeftColor.getLastValueS32(-1);
                    // The 0 to 8 bound matches the nine options, so options.get stays in range for
                    // every value that passes; any other value, including -1, gives null.
                    if (currentValue >= 0 && currentValue <= 8)
                        return options.get(currentValue);
                    return null;
                }
            });
            frontLeftColor.addText("Drone Amplified recommends Red");
        }

        {
            ArrayList<String> options = new ArrayList<>();
            options.add("Off");
            options.add("Red");
            options.add("Orange");
            options.add("Yellow");
            options.add("Green");
            options.add("Cyan");
            options.add("Blue");
            options.add("Purple");
            options.add("White");
            // Uses the same index-equals-code scheme and 0 to 8 bound as the front left LED row.
            frontRightColor = expandableRowListView.addRadioButtonRow("Front Right LED color", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    app.mavlinkDrone.px4Parameters.frontRightColor.setDesiredValueS32(optionNumber);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    int currentValue = app.mavlinkDrone.px4Parameters.frontRightColor.getLastValueS32(-1);
                    if (currentValue >= 0 && currentValue <= 8)
                        return options.get(currentValue);
                    return null;
                }
            });
            frontRightColor.addText("Drone Amplified recommends Green");
        }

        {
            ArrayList<String> options = new ArrayList<>();
            options.add("Off");
            options.add("Red");
            options.add("Orange");
            options.add("Yellow");
            options.add("Green");
            options.add("Cyan");
            options.add("Blue");
            options.add("Purple");
            options.add("White");
            // Uses the same index-equals-code scheme as the other LED rows, applied to the back
            // right light.
            backRightColor = expandableRowListView.addRadioButtonRow("Back Right LED color", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    app.mavlinkDrone.px4Parameters.backRightColor.setDesiredValueS32(optionNumber);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    int currentValue = app.mavlinkDrone.px4Parameters.backRightColor.getLastValueS32(-1);
                    if (currentValue >= 0 && currentValue <= 8)
                        return options.get(currentValue);
                    return null;
                }
            });
            backRightColor.addText("Drone Amplified recommends White");
        }

        {
            ArrayList<String> options = new ArrayList<>();
            options.add("Off");
            options.add("Red");
            options.add("Orange");
            options.add("Yellow");
            options.add("Green");
            options.add("Cyan");
            options.add("Blue");
            options.add("Purple");
            options.add("White");
            // Uses the same index-equals-code scheme as the other LED rows, applied to the back
            // left light.
            backLeftColor = expandableRowListView.addRadioButtonRow("Back Left LED color", options, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int optionNumber, String optionString) {
                    app.mavlinkDrone.px4Parameters.backLeftColor.setDesiredValueS32(optionNumber);
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    int currentValue = app.mavlinkDrone.px4Parameters.backLeftColor.getLastValueS32(-1);
                    if (currentValue >= 0 && currentValue <= 8)
                        return options.get(currentValue);
                    return null;
                }
            });
            backLeftColor.addText("Drone Amplified recommends White");
        }
    }

    /**
     * Refreshes every row's summary text from the last received values. Radio rows rebuild their
     * own text through updateDescription, while the text for slider rows is formatted here. A
     * last-receive time of zero is treated as no value yet, and the description is cleared with
     * null.
     */
    @Override
    protected void render() {
        altaAllowAnyGCS.updateDescription();

        allowArmingWithoutGPS.updateDescription();

        // Concatenating a float prints its raw form, so a stored 35 shows as 35.0 degrees.
        if (app.mavlinkDrone.px4Parameters.maxTiltManualOrAltitude.getLastTimeReceivedValue() == 0)
            altitudeModeMaxTilt.setDescription(null);
        else
            altitudeModeMaxTilt.setDescription(app.mavlinkDrone.px4Parameters.maxTiltManualOrAltitude.getLastValueFloat()+" degrees");

        if (app.mavlinkDrone.px4Parameters.maxTiltAutoOrPosition.getLastTimeReceivedValue() == 0)
            positionModeMaxTilt.setDescription(null);
        else
            positionModeMaxTilt.setDescription(app.mavlinkDrone.px4Parameters.maxTiltAutoOrPosition.getLastValueFloat()+" degrees");

        // Speeds go through the unit formatter, unlike the fixed degree text on the tilt rows.
        if (app.mavlinkDrone.px4Parameters.maxAutoSpeed.getLastTimeReceivedValue() == 0)
            returnSpeedRow.setDescription(null);
        else
            returnSpeedRow.setDescription(app.unitFormatter.formatSpeed(app.mavlinkDrone.px4Parameters.maxAutoSpeed.getLastValueFloat()));

        if (app.mavlinkDrone.px4Parameters.maxDescentVelocity.getLastTimeReceivedValue() == 0)
            maxDescentVelocity.setDescription(null);
        else
            maxDescentVelocity.setDescription(app.unitFormatter.formatSpeed(app.mavlinkDrone.px4Parameters.maxDescentVelocity.getLastValueFloat()));

        if (app.mavlinkDrone.px4Parameters.yawStickExponent.getLastTimeReceivedValue() == 0)
            yawExponent.setDescription(null);
        else
            yawExponent.setDescription(Float.toString(app.mavlinkDrone.px4Parameters.yawStickExponent.getLastValueFloat()));

        wpStickOverride.updateDescription();

        // Shown as the raw float followed by a percent sign, so a stored 30 appears as 30.0%.
        if (app.mavlinkDrone.px4Parameters.stickDisableWpMissionDeflection.getLastTimeReceivedValue() == 0)
            stickOverrideDeflection.setDescription(null);
        else
            stickOverrideDeflection.setDescription(Float.toString(app.mavlinkDrone.px4Parameters.stickDisableWpMissionDeflection.getLastValueFloat())+"%");

        if (app.mavlinkDrone.px4Parameters.rtlLoiterTime.getLastTimeReceivedValue() == 0)
            returnPauseTimeRow.setDescription(null);
        else {
            float pauseTime = app.mavlinkDrone.px4Parameters.rtlLoiterTime.getLastValueFloat();
            // A negative stored time is the unlimited setting that the slider's top position
            // writes, so it is shown by passing positive infinity to the time formatter.
            if (pauseTime < 0)
                returnPauseTimeRow.setDescription(app.unitFormatter.formatTime(Double.POSITIVE_INFINITY));
            else
                returnPauseTimeRow.setDescription(app.unitFormatter.formatTime(pauseTime));
        }

        adsbAvoidanceProcedure.updateDescription();

        if (app.mavlinkDrone.px4Parameters.maxDistanceBetweenWaypoints.getLastTimeReceivedValue() == 0)
            maxDistanceBetweenWaypoints.setDescription(null);
        else {
            float maxDistance = app.mavlinkDrone.px4Parameters.maxDistanceBetweenWaypoints.getLastValueFloat();
            // Zero is the disabled setting written by slider position 0, so it is shown as a word
            // instead of a distance.
            if (maxDistance == 0)
                maxDistanceBetweenWaypoints.setDescription("Disabled");
            else
                maxDistanceBetweenWaypoints.setDescription(app.unitFormatter.formatDistance(maxDistance));
        }

        if (app.mavlinkDrone.px4Parameters.maxDistanceToFirstWaypoint.getLastTimeReceivedValue() == 0)
            maxDistanceToFirstWaypoint.setDescription(null);
        else {
            float maxDistance = app.mavlinkDrone.px4Parameters.maxDistanceToFirstWaypoint.getLastValueFloat();
            // Applies the same zero-means-disabled rule as the waypoint spacing row above.
            if (maxDistance == 0)
                maxDistanceToFirstWaypoint.setDescription("Disabled");
            else
                maxDistanceToFirstWaypoint.setDescription(app.unitFormatter.formatDistance(maxDistance));
        }

        frontLeftColor.updateDescription();
        frontRightColor.updateDescription();
        backRightColor.updateDescription();
        backLeftColor.updateDescription();
    }

}
