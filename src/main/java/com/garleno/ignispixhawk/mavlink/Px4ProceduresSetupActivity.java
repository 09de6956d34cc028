/*
 * Builds a settings screen of expandable rows for a drone's return, battery, lost-link and
 * flight-limit behaviour. Each slider or radio row is tied to one parameter in
 * app.mavlinkDrone.px4Parameters. getCurrentProgress and getCurrentValue turn the last value
 * received from the drone into a slider position or an option label. onProgressChanged and
 * onSelect turn the user's choice back into a number and store it as that parameter's desired
 * value. The render override rewrites each row's description from the same received values,
 * leaving it null until a value has arrived, and checkboxes on three rows show or hide rows kept
 * in fields.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.CheckboxRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

import java.util.ArrayList;

/**
 * Rows are kept in fields so that render can rewrite their descriptions and checkbox callbacks can
 * change their visibility after onCreate has returned.
 */
public class Px4ProceduresSetupActivity extends PeriodicRenderingActivity {
    ExpandableRowListView       expandableRowListView;

    /**
     * Set at construction by casting the shared StaticApp instance. Slider callbacks read
     * parameters through this field, while radio callbacks and render call
     * IgnisPixhawkApplication.getInstance() themselves.
     */
    IgnisPixhawkApplication     app = (IgnisPixhawkApplication) StaticApp.getInstance();

    SliderRow                   returnAltitudeRow;
    SliderRow                   returnSpeedRow;
    SliderRow                   lowBatteryPercentageRow;
    SliderRow                   criticalBatteryPercentageRow;
    SliderRow                   emergencyBatteryPercentageRow;
    SliderRow                   lostRcTimeoutRow;
    SliderRow                   lostAppTimeoutRow;

    /**
     * Geofence sliders. On both, the top position stands for "no limit" and writes 0, which render
     * shows as Disabled.
     */
    SliderRow                   maxFlightAltitudeRow;
    SliderRow                   maxFlightRadiusRow;

    RadioButtonRow              lostRcProcedureRow;
    RadioButtonRow              lostAppProcedureRow;
    RadioButtonRow              criticalBatteryProcedureRow;
    RadioButtonRow              returnModesRow;
    /**
     * Row for minimumRtlAscentCone. Its option labels name an angle above the horizon, while the
     * stored numbers follow a different table in onSelect.
     */
    RadioButtonRow              returnConeDontAscendIfAlreadyInTheConeRow;
    SliderRow                   returnDontAscendIfAlreadyThisCloseToHomeRow;
    SliderRow                   returnPauseAltitudeRow;
    SliderRow                   returnPauseTimeRow;

    RadioButtonRow              breachedFlightLimitsProcedureRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);

        // Every row below is created through this view's add methods, and the row objects they
        // return are what the fields hold.
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);


        // RETURN STUFF

        {
            // Return Altitude uses a two-step scale over positions 0..38. Positions 0..20 move in
            // steps of 5 up to 100, and 21..38 move in steps of 50 up to 1000. For example,
            // position 23 writes 100 + 3 × 50 = 250.
            returnAltitudeRow = expandableRowListView.addSliderRow("Return Altitude", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 38;
                }

                @Override
                public int getCurrentProgress() {
                    // Whatever getLastValueFloat returns is used, including before any value has
                    // arrived, since this callback doesn't check the receive time.
                    float altitude = app.mavlinkDrone.px4Parameters.minimumRtlAltitude.getLastValueFloat();

                    // Inverts onProgressChanged. A value of 250 gives 20 + round(150 / 50) = 23. A
                    // value of 100 stays in the lower branch as round(100 / 5) = 20. Off-grid
                    // values snap to the nearest step, so 12 reads as round(2.4) = 2.
                    if (altitude > 100) {
                        return 20 + Math.round((altitude - 100) / 50);
                    } else {
                        return Math.round(altitude / 5);
                    }
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    float altitude = 0;
                    // Position 20 takes the lower branch and gives 5 × 20 = 100, which is where
                    // the upper formula starts. Position 38 gives 100 + 18 × 50 = 1000.
                    if (progress > 20) {
                        altitude = 100 + (progress - 20) * 50;
                    } else {
                        altitude = 5 * progress;
                    }

                    app.mavlinkDrone.px4Parameters.minimumRtlAltitude.setDesiredValueFloat(altitude);
                }
            });
            returnAltitudeRow.addText("If the drone is far away from home and below this altitude, it will ascend to this altitude above home before returning.");
            // One checkbox stands for all six advanced return rows and reports their state through
            // returnDontAscendIfAlreadyThisCloseToHomeRow's visibility. The null check covers the
            // time before that row is assigned further down in onCreate.
            returnAltitudeRow.addCheckbox("Show more options", new CheckboxRowCallbacks() {
                @Override
                public boolean getCurrentValue(Row caller) {
                    return returnDontAscendIfAlreadyThisCloseToHomeRow != null && returnDontAscendIfAlreadyThisCloseToHomeRow.getVisibility() == View.VISIBLE;
                }

                @Override
                public void onCheckedChanged(Row caller, boolean newValue) {
                    // Shows or hides the six advanced return rows together. This dereferences all
                    // six fields without checks, so it relies on onCreate having assigned them
                    // before the box is toggled.
                    if (newValue) {
                        returnModesRow.setVisibility(View.VISIBLE);
                        returnSpeedRow.setVisibility(View.VISIBLE);
                        returnDontAscendIfAlreadyThisCloseToHomeRow.setVisibility(View.VISIBLE);
                        returnConeDontAscendIfAlreadyInTheConeRow.setVisibility(View.VISIBLE);
                        returnPauseAltitudeRow.setVisibility(View.VISIBLE);
                        returnPauseTimeRow.setVisibility(View.VISIBLE);
                    } else {
                        returnModesRow.setVisibility(View.GONE);
                        returnSpeedRow.setVisibility(View.GONE);
                        returnDontAscendIfAlreadyThisCloseToHomeRow.setVisibility(View.GONE);
                        returnConeDontAscendIfAlreadyInTheConeRow.setVisibility(View.GONE);
                        returnPauseAltitudeRow.setVisibility(View.GONE);
                        returnPauseTimeRow.setVisibility(View.GONE);
                    }
                }
            });

            // Positions 0..17 map to speeds 3..20 by adding 3. Reading subtracts 3 and rounds, so
            // a stored 8 shows at position 5 and a stored 2 gives position -1.
            returnSpeedRow = expandableRowListView.addSliderRow("Return Speed", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 17;
                }

                @Override
                public int getCurrentProgress() {
                    return Math.round(app.mavlinkDrone.px4Parameters.maxAutoSpeed.getLastValueFloat() - 3);
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    float speed = progress + 3;
                    // Caps the written speed at 20, which position 17 already reaches. The cap
                    // only acts if a progress above 17 is passed in.
                    if (speed > 20) speed = 20;

                    app.mavlinkDrone.px4Parameters.maxAutoSpeed.setDesiredValueFloat(speed);
                }
            });
            // Starts hidden. Only the "Show more options" checkbox on returnAltitudeRow makes it
            // visible.
            returnSpeedRow.setVisibility(View.GONE);

            {
                ArrayList<String> options = new ArrayList<>();

                // The four options are listed in the order of the values onSelect stores, 0 to 3.
                // Each label's position in this list therefore equals its stored rtlMode value.
                options.add("Return to home or a rally point (whichever is closest) via direct path. (Recommended)");
                options.add("Return to a rally point or mission landing pattern start point (whichever is closest) via direct path. If none defined, return to home via direct path.");
                options.add("Fast-reverse mission to home. Fly directly to home if no mission plan is defined.");
                options.add("Return to home, mission landing pattern start point, or rally point (whichever is closest) via direct path.");

                returnModesRow = expandableRowListView.addRadioButtonRow("Return Route", options, new RadioButtonRowCallbacks() {
                    @Override
                    public void onSelect(int position, String newValue) {
                        // Each label branch writes a fixed integer to rtlMode. A label that
                        // matches none of the four branches writes nothing.
                        Parameter rtlMode = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.rtlMode;
                        if (newValue == "Return to home or a rally point (whichever is closest) via direct path. (Recommended)")
                            rtlMode.setDesiredValueS32(0);
                        else if (newValue == "Return to a rally point or mission landing pattern start point (whichever is closest) via direct path. If none defined, return to home via direct path.")
                            rtlMode.setDesiredValueS32(1);
                        else if (newValue == "Fast-reverse mission to home. Fly directly to home if no mission plan is defined.")
                            rtlMode.setDesiredValueS32(2);
                        else if (newValue == "Return to home, mission landing pattern start point, or rally point (whichever is closest) via direct path.")
                            rtlMode.setDesiredValueS32(3);
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> options) {
                        // Returns null in two cases: before rtlMode has been received, and for a
                        // received value outside 0..3.
                        String value = null;

                        // Only return a value if we've received one from the drone
                        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.rtlMode.getLastTimeReceivedValue() == 0)
                            return value;

                        // Read parameter and convert to a string
                        float val = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.rtlMode.getLastValueS32();
                        // The S32 value is held in a float. For small integers like 0..3 the float
                        // comparisons are exact.
                        if ((float) val == (float) 0)
                            value = "Return to home or a rally point (whichever is closest) via direct path. (Recommended)";
                        else if ((float) val == (float) 1)
                            value = "Return to a rally point or mission landing pattern start point (whichever is closest) via direct path. If none defined, return to home via direct path.";
                        else if ((float) val == (float) 2)
                            value = "Fast-reverse mission to home. Fly directly to home if no mission plan is defined.";
                        else if ((float) val == (float) 3)
                            value = "Return to home, mission landing pattern start point, or rally point (whichever is closest) via direct path.";

                        return value;
                    }
                });
                returnModesRow.setVisibility(View.GONE);
            }

            // Same 0..38 two-step scale as Return Altitude, applied to minimumRtlAscentRadius. The
            // variable named altitude holds that radius here, and render formats it with
            // formatDistance.
            returnDontAscendIfAlreadyThisCloseToHomeRow = expandableRowListView.addSliderRow("Don't ascend to Return Altitude if the drone is already this close to home", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 38;
                }

                @Override
                public int getCurrentProgress() {
                    float altitude = app.mavlinkDrone.px4Parameters.minimumRtlAscentRadius.getLastValueFloat();

                    if (altitude > 100) {
                        return 20 + Math.round((altitude - 100) / 50);
                    } else {
                        return Math.round(altitude / 5);
                    }
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    float altitude = 0;
                    if (progress > 20) {
                        altitude = 100 + (progress - 20) * 50;
                    } else {
                        altitude = 5 * progress;
                    }

                    app.mavlinkDrone.px4Parameters.minimumRtlAscentRadius.setDesiredValueFloat(altitude);
                }
            });
            returnDontAscendIfAlreadyThisCloseToHomeRow.addText("The drone will always ascend to at least Return Pause Altitude even if it's close.");
            returnDontAscendIfAlreadyThisCloseToHomeRow.setVisibility(View.GONE);

            {
                ArrayList<String> options = new ArrayList<>();
                // List positions here don't equal the stored values. Positions 0..5 store 0, 25,
                // 45, 65, 80 and 90 respectively.
                options.add("Always climb to Return Altitude before returning to destination");
                options.add("Climb up to Return Altitude, or until the drone is 65 degrees above the horizon from the home point, before returning");
                options.add("Climb up to Return Altitude, or until the drone is 45 degrees above the horizon from the home point, before returning");
                options.add("Climb up to Return Altitude, or until the drone is 25 degrees above the horizon from the home point, before returning");
                options.add("Climb up to Return Altitude, or until the drone is 10 degrees above the horizon from the home point, before returning");
                options.add("Ignore Return Altitude");
                returnConeDontAscendIfAlreadyInTheConeRow = expandableRowListView.addRadioButtonRow("Don't ascend to Return Altitude if the drone is already above this angle over the horizon", options, new RadioButtonRowCallbacks() {
                    @Override
                    public void onSelect(int position, String newValue) {
                        Parameter minimumRtlAscentCone = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.minimumRtlAscentCone;
                        // For the four options that name an angle, the stored value is 90 minus
                        // that angle. For example, the 65 degree label stores 25 and the 10 degree
                        // label stores 80.
                        if (newValue == "Always climb to Return Altitude before returning to destination")
                            minimumRtlAscentCone.setDesiredValueS32(0);
                        else if (newValue == "Climb up to Return Altitude, or until the drone is 65 degrees above the horizon from the home point, before returning")
                            minimumRtlAscentCone.setDesiredValueS32(25);
                        else if (newValue == "Climb up to Return Altitude, or until the drone is 45 degrees above the horizon from the home point, before returning")
                            minimumRtlAscentCone.setDesiredValueS32(45);
                        else if (newValue == "Climb up to Return Altitude, or until the drone is 25 degrees above the horizon from the home point, before returning")
                            minimumRtlAscentCone.setDesiredValueS32(65);
                        else if (newValue == "Climb up to Return Altitude, or until the drone is 10 degrees above the horizon from the home point, before returning")
                            minimumRtlAscentCone.setDesiredValueS32(80);
                        else if (newValue == "Ignore Return Altitude")
                            minimumRtlAscentCone.setDesiredValueS32(90);
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> options) {
                        String value = null;

                        // Only return a value if we've received one from the drone
                        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.minimumRtlAscentCone.getLastTimeReceivedValue() == 0)
                            return value;

                        // Read parameter and convert to a string
                        float val = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.minimumRtlAscentCone.getLastValueS32();
                        // Reverse of onSelect's table: each of 0, 25, 45, 65, 80 and 90 maps back
                        // to its label. Any other received value leaves value null.
                        if ((float) val == (float) 0)
                            value = "Always climb to Return Altitude before returning to destination";
                        else if ((float) val == (float) 25)
                            value = "Climb up to Return Altitude, or until the drone is 65 degrees above the horizon from the home point, before returning";
                        else if ((float) val == (float) 45)
                            value = "Climb up to Return Altitude, or until the drone is 45 degrees above the horizon from the home point, before returning";
                        else if ((float) val == (float) 65)
                            value = "Climb up to Return Altitude, or until the drone is 25 degrees above the horizon from the home point, before returning";
                        else if ((float) val == (float) 80)
                            value = "Climb up to Return Altitude, or until the drone is 10 degrees above the horizon from the home point, before returning";
                        else if ((float) val == (float) 90)
                            value = "Ignore Return Altitude";

                        return value;
                    }
                });
            }
            returnConeDontAscendIfAlreadyInTheConeRow.addText("The drone will always ascend to at least Return Pause Altitude even if it's close.");
            // Starts hidden along with the other advanced return rows.
            returnConeDontAscendIfAlreadyInTheConeRow.setVisibility(View.GONE);

            // Same 0..38 scale as Return Altitude, applied to rtlLoiterAltitude. For example,
            // position 10 writes 50 and position 30 writes 600.
            returnPauseAltitudeRow = expandableRowListView.addSliderRow("Return Pause Altitude", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 38;
                }

                @Override
                public int getCurrentProgress() {
                    float altitude = app.mavlinkDrone.px4Parameters.rtlLoiterAltitude.getLastValueFloat();

                    if (altitude > 100) {
                        return 20 + Math.round((altitude - 100) / 50);
                    } else {
                        return Math.round(altitude / 5);
                    }
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    float altitude = 0;
                    if (progress > 20) {
                        altitude = 100 + (progress - 20) * 50;
                    } else {
                        altitude = 5 * progress;
                    }

                    app.mavlinkDrone.px4Parameters.rtlLoiterAltitude.setDesiredValueFloat(altitude);
                }
            });
            returnPauseAltitudeRow.addText("Altitude the drone will pause at above the home point before landing.\nThe drone will always ascend to at least this altitude, regardless of Return Altitude.");
            returnPauseAltitudeRow.setVisibility(View.GONE);

            returnPauseTimeRow = expandableRowListView.addSliderRow("Return Pause Time", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    // Positions 1..60 are whole seconds. Position 61, one past that range, stands
                    // for the -1 that onProgressChanged writes at the top.
                    return 61;
                }

                @Override
                public int getCurrentProgress() {
                    // A negative stored time, or one of 61 or over, sits at top position 61.
                    // Values under 1 sit at 0. Everything else is truncated to whole seconds, so
                    // 12.7 reads as 12.
                    float time = app.mavlinkDrone.px4Parameters.rtlLoiterTime.getLastValueFloat();

                    if (time < 0 || time >= this.getCurrentMax()) {
                        return this.getCurrentMax();
                    } else if (time < 1) {
                        return 0;
                    } else {
                        return (int) time;
                    }
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    // The top position writes -1, which render shows as an infinite time. Position
                    // 0 writes 0.5 rather than 0. Positions 1..60 write their own number. A stored
                    // 0.5 reads back as position 0 because it is under 1, so the round trip holds
                    // at both ends.
                    if (progress == max) {
                        app.mavlinkDrone.px4Parameters.rtlLoiterTime.setDesiredValueFloat(-1);
                    } else if (progress == 0) {
                        app.mavlinkDrone.px4Parameters.rtlLoiterTime.setDesiredValueFloat((float) 0.5);
                    } else {
                        app.mavlinkDrone.px4Parameters.rtlLoiterTime.setDesiredValueFloat(progress);
                    }
                }
            });
            returnPauseTimeRow.addText("How long the drone will pause for above the home point at Return Pause Altitude before landing.");
            returnPauseTimeRow.setVisibility(View.GONE);
        }



        // BATTERY STUFF

        {
            // Positions 0..38 cover 12..50 percent. The value is stored as a fraction, so position
            // 13 writes 25 / 100 = 0.25.
            lowBatteryPercentageRow = expandableRowListView.addSliderRow("Low Battery Threshold", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 38;
                }

                @Override
                public int getCurrentProgress() {
                    // 0.25f is passed to getLastValueFloat. If 0.25 is returned, the position is
                    // (int) 25 - 12 = 13. The int cast truncates rather than rounds.
                    float percent = app.mavlinkDrone.px4Parameters.lowBatteryPercent.getLastValueFloat(0.25f);
                    return ((int) (percent * 100)) - 12;
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    // Position plus 12 gives whole percent, and dividing by a float 100 keeps the
                    // fraction. An int division here would yield 0.
                    int percent = progress + 12;
                    float newVal = percent / (float) 100;

                    app.mavlinkDrone.px4Parameters.lowBatteryPercent.setDesiredValueFloat(newVal);

                    // Keeps critical below low. If critical's last value is at or above the new
                    // low, critical is set one point under it. For example, low at 15 percent
                    // turns a critical of 20 percent into 14.
                    float minVal = (percent - 1) / (float) 100;
                    if (newVal <= app.mavlinkDrone.px4Parameters.criticalBatteryPercent.getLastValueFloat(minVal)) {
                        app.mavlinkDrone.px4Parameters.criticalBatteryPercent.setDesiredValueFloat(minVal);
                    }

                    // Same rule for emergency, two points under low. With low at 15 percent, an
                    // emergency of 16 percent becomes 13.
                    minVal = (percent - 2) / (float) 100;
                    if (newVal <= app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.getLastValueFloat(minVal)) {
                        app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.setDesiredValueFloat(minVal);
                    }
                }
            });
            lowBatteryPercentageRow.addText("This doesn't do anything");
            // Starts hidden. No checkbox in this screen toggles it.
            lowBatteryPercentageRow.setVisibility(View.GONE);


            {
                // The three labels store 0, 2 and 3. No option here stores 1.
                ArrayList<String> options = new ArrayList<>();
                options.add("Warning");
                options.add("Land");
                options.add("Return. Land if battery crosses Emergency Threshold");

                criticalBatteryProcedureRow = expandableRowListView.addRadioButtonRow("Critical Battery Procedure", options, new RadioButtonRowCallbacks() {
                    @Override
                    public void onSelect(int position, String newValue) {
                        // Each branch writes the integer for one label. A label that matches none
                        // writes nothing.
                        Parameter param = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.criticalBatteryProcedure;
                        if (newValue == "Warning") {
                            param.setDesiredValueS32(0);
                        } else if (newValue == "Land") {
                            param.setDesiredValueS32(2);
                        } else if (newValue == "Return. Land if battery crosses Emergency Threshold") {
                            param.setDesiredValueS32(3);
                        }
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> options) {
                        String value = null;

                        // Only return a value if we've received one from the drone
                        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.criticalBatteryProcedure.getLastTimeReceivedValue() == 0)
                            return value;

                        // Read parameter and convert to a string
                        float opt = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.criticalBatteryProcedure.getLastValueS32();
                        // A received value of 1, or any value above 3, matches no label and
                        // returns null.
                        if (opt == (float) 0) {
                            value = "Warning";
                        } else if (opt == (float) 2) {
                            value = "Land";
                        } else if (opt == (float) 3) {
                            value = "Return. Land if battery crosses Emergency Threshold";
                        }

                        return value;
                    }
                });
            }
            // Positions 0..20 cover 5..25 percent. For example, position 7 writes 0.12.
            criticalBatteryPercentageRow = expandableRowListView.addSliderRow("Critical Battery Threshold", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 20;
                }

                @Override
                public int getCurrentProgress() {
                    float percent = app.mavlinkDrone.px4Parameters.criticalBatteryPercent.getLastValueFloat(0.07f);
                    return ((int) (percent * 100)) - 5;
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    int percent = progress + 5;
                    float newVal = percent / (float) 100;

                    app.mavlinkDrone.px4Parameters.criticalBatteryPercent.setDesiredValueFloat(newVal);

                    // Keeps low above critical. If low's last value is at or below the new
                    // critical, low is raised to one point above it. For example, critical at 12
                    // percent lifts a low of 10 percent to 13.
                    float maxVal = (percent + 1) / (float) 100;
                    if (newVal >= app.mavlinkDrone.px4Parameters.lowBatteryPercent.getLastValueFloat(maxVal)) {
                        app.mavlinkDrone.px4Parameters.lowBatteryPercent.setDesiredValueFloat(maxVal);
                    }

                    // Keeps emergency below critical. An emergency at or above the new critical
                    // drops to one point under it, so critical at 12 percent turns an emergency of
                    // 12 into 11.
                    float minVal = (percent - 1) / (float) 100;
                    if (newVal <= app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.getLastValueFloat(minVal)) {
                        app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.setDesiredValueFloat(minVal);
                    }
                }
            });
            criticalBatteryPercentageRow.addText("Battery percentage at which the drone will execute the critical battery procedure");

            // Positions 0..7 cover 3..10 percent.
            emergencyBatteryPercentageRow = expandableRowListView.addSliderRow("Emergency Battery Threshold", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 7;
                }

                @Override
                public int getCurrentProgress() {
                    float percent = app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.getLastValueFloat(0.05f);
                    return ((int) (percent * 100)) - 3;
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    int percent = progress + 3;
                    float newVal = percent / (float) 100;

                    app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.setDesiredValueFloat(newVal);

                    // Pushes critical to one point above the new emergency when it isn't already
                    // higher. For example, emergency at 10 percent makes a critical of 8 into 11.
                    float maxVal = (percent + 1) / (float) 100;
                    if (newVal >= app.mavlinkDrone.px4Parameters.criticalBatteryPercent.getLastValueFloat(maxVal)) {
                        app.mavlinkDrone.px4Parameters.criticalBatteryPercent.setDesiredValueFloat(maxVal);
                    }

                    // Pushes low to two points above emergency under the same rule, so emergency
                    // at 10 percent raises a low of 9 to 12. Only these last values are compared,
                    // so each push is independent of the other.
                    maxVal = (percent + 2) / (float) 100;
                    if (newVal >= app.mavlinkDrone.px4Parameters.lowBatteryPercent.getLastValueFloat(maxVal)) {
                        app.mavlinkDrone.px4Parameters.lowBatteryPercent.setDesiredValueFloat(maxVal);
                    }
                }
            });
            emergencyBatteryPercentageRow.addText("Battery percentage at which the drone will land immediately");
        }



        // RC STUFF

        {
            {
                // Positions 0..2 store 1..3, one more than the list position.
                ArrayList<String> options = new ArrayList<>();
                options.add("Hold position");
                options.add("Return");
                options.add("Land");

                lostRcProcedureRow = expandableRowListView.addRadioButtonRow("Procedure for lost RC connection while not on a waypoint mission", options, new RadioButtonRowCallbacks() {
                    @Override
                    public void onSelect(int position, String newValue) {
                        // Each matched label writes its integer to lostRCProcedure. An unmatched
                        // label writes nothing.
                        Parameter param = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.lostRCProcedure;
                        if (newValue == "Hold position") {
                            param.setDesiredValueS32(1);
                        } else if (newValue == "Return") {
                            param.setDesiredValueS32(2);
                        } else if (newValue == "Land") {
                            param.setDesiredValueS32(3);
                        } else if (newValue == "Terminate (This makes the drone crash)") {
                            param.setDesiredValueS32(5);
                        } else if (newValue == "Lockdown (This kills the motors and crashes the drone)") {
                            param.setDesiredValueS32(6);
                        }
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> options) {
                        String value = null;

                        // Only return a value if we've received one from the drone
                        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.lostRCProcedure.getLastTimeReceivedValue() == 0)
                            return value;

                        // Read parameter and convert to a string
                        float opt = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.lostRCProcedure.getLastValueS32();
                        // A received 0, 4, or a value above 6 matches no label and yields null.
                        if (opt == (float) 1) {
                            value = "Hold position";
                        } else if (opt == (float) 2) {
                            value = "Return";
                        } else if (opt == (float) 3) {
                            value = "Land";
                        } else if (opt == (float) 5) {
                            value = "Terminate (This makes the drone crash)";
                        } else if (opt == (float) 6) {
                            value = "Lockdown (This kills the motors and crashes the drone)";
                        }

                        return value;
                    }
                });
            }

            // Shows or hides lostRcTimeoutRow. The null check covers the time before that row is
            // assigned just below.
            lostRcProcedureRow.addCheckbox("Show timeout option", new CheckboxRowCallbacks() {
                @Override
                public boolean getCurrentValue(Row caller) {
                    return lostRcTimeoutRow != null && lostRcTimeoutRow.getVisibility() == View.VISIBLE;
                }

                @Override
                public void onCheckedChanged(Row caller, boolean newValue) {
                    if (newValue) {
                        lostRcTimeoutRow.setVisibility(View.VISIBLE);
                    } else {
                        lostRcTimeoutRow.setVisibility(View.GONE);
                    }
                }
            });

            // Positions 0..35 are written directly as seconds. Reading truncates, so 10.9 shows at
            // position 10.
            lostRcTimeoutRow = expandableRowListView.addSliderRow("Lost RC Timeout", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 35;
                }

                @Override
                public int getCurrentProgress() {
                    float timeout = app.mavlinkDrone.px4Parameters.lostRCTimeout.getLastValueFloat();
                    return (int) timeout;
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    int timeout = progress;

                    app.mavlinkDrone.px4Parameters.lostRCTimeout.setDesiredValueFloat(timeout);
                }
            });
            lostRcTimeoutRow.addText("How long the drone will wait for RC connection to be regained before executing the lost RC procedure.");
            // Starts hidden until the "Show timeout option" checkbox on lostRcProcedureRow is
            // ticked.
            lostRcTimeoutRow.setVisibility(View.GONE);
        }



        // APP STUFF

        {
            {
                // The four labels store 0..3, equal to their list positions.
                ArrayList<String> options = new ArrayList<>();
                options.add("Continue mission");
                options.add("Hold position");
                options.add("Return");
                options.add("Land");

                lostAppProcedureRow = expandableRowListView.addRadioButtonRow("Procedure for lost app connection while on a waypoint mission", options, new RadioButtonRowCallbacks() {
                    @Override
                    public void onSelect(int position, String newValue) {
                        // Each matched label writes its integer to lostDatalinkProcedure. An
                        // unmatched label writes nothing.
                        Parameter param = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.lostDatalinkProcedure;
                        if (newValue == "Continue mission") {
                            param.setDesiredValueS32(0);
                        } else if (newValue == "Hold position") {
                            param.setDesiredValueS32(1);
                        } else if (newValue == "Return") {
                            param.setDesiredValueS32(2);
                        } else if (newValue == "Land") {
                            param.setDesiredValueS32(3);
                        } else if (newValue == "Terminate (This makes the drone crash)") {
                            param.setDesiredValueS32(5);
                        } else if (newValue == "Lockdown (This kills the motors and crashes the drone)") {
                            param.setDesiredValueS32(6);
                        }
                    }

                    @Override
                    public String getCurrentValue(ArrayList<String> options) {
                        String value = null;

                        // Only return a value if we've received one from the drone
                        if (IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.lostDatalinkProcedure.getLastTimeReceivedValue() == 0)
                            return value;

                        // Read parameter and convert to a string
                        float opt = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.lostDatalinkProcedure.getLastValueS32();
                        // A received 4, or a value above 6, matches no label and yields null.
                        if (opt == (float) 0) {
                            value = "Continue mission";
                        } else if (opt == (float) 1) {
                            value = "Hold position";
                        } else if (opt == (float) 2) {
                            value = "Return";
                        } else if (opt == (float) 3) {
                            value = "Land";
                        } else if (opt == (float) 5) {
                            value = "Terminate (This makes the drone crash)";
                        } else if (opt == (float) 6) {
                            value = "Lockdown (This kills the motors and crashes the drone)";
                        }

                        return value;
                    }
                });
            }

            // Shows or hides lostAppTimeoutRow. The null check covers the time before that row is
            // assigned just below.
            lostAppProcedureRow.addCheckbox("Show timeout option", new CheckboxRowCallbacks() {
                @Override
                public boolean getCurrentValue(Row caller) {
                    return lostAppTimeoutRow != null && lostAppTimeoutRow.getVisibility() == View.VISIBLE;
                }

                @Override
                public void onCheckedChanged(Row caller, boolean newValue) {
                    if (newValue) {
                        lostAppTimeoutRow.setVisibility(View.VISIBLE);
                    } else {
                        lostAppTimeoutRow.setVisibility(View.GONE);
                    }
                }
            });

            // Positions 0..295 map to 5..300 seconds by adding 5. The value is stored as an
            // integer S32, so a stored 30 reads back as position 25.
            lostAppTimeoutRow = expandableRowListView.addSliderRow("Lost app connection timeout", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 300 - 5;
                }

                @Override
                public int getCurrentProgress() {
                    int timeout = app.mavlinkDrone.px4Parameters.lostDatalinkTimeout.getLastValueS32();
                    return timeout - 5;
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    int timeout = progress + 5;

                    app.mavlinkDrone.px4Parameters.lostDatalinkTimeout.setDesiredValueS32(timeout);
                }
            });
            lostAppTimeoutRow.addText("How long the drone will wait for app connection to be regained before executing the lost app procedure.");
            lostAppTimeoutRow.setVisibility(View.GONE);
        }



        // GEOFENCE STUFF

        {
            // Positions 0..55 go through a three-step scale after a +1 shift: steps of 5 up to
            // 100, then 50 up to 1000, then 500 up to 10000. Position 56 means no limit.
            maxFlightAltitudeRow = expandableRowListView.addSliderRow("Max Flight Altitude", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 56;
                }

                @Override
                public int getCurrentProgress() {
                    float altitude = app.mavlinkDrone.px4Parameters.maxFlightAltitude.getLastValueFloat();

                    // Anything below 5, including the 0 that the top position writes, reads as the
                    // top position 56.
                    if (altitude < 5) {
                        return this.getCurrentMax();
                    }

                    int value;
                    if (altitude > 1000) {
                        value = 38 + Math.round((altitude - 1000) / 500);
                    } else if (altitude > 100) {
                        value = 20 + Math.round((altitude - 100) / 50);
                    } else {
                        value = Math.round(altitude / 5);
                    }

                    // Subtracts 1 to undo the +1 that the write side applies. For example, 10000
                    // gives 38 + round(9000 / 500) = 56, which becomes 55, and 5 gives 1, which
                    // becomes 0.
                    return value - 1;
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    // The top position writes 0, which render shows as Disabled.
                    if (progress == this.getCurrentMax()) {
                        app.mavlinkDrone.px4Parameters.maxFlightAltitude.setDesiredValueFloat(0);
                    } else {
                        // Shifts so that position 0 maps to 5 rather than 0. For example, position
                        // 40 becomes 41 and writes 1000 + 3 × 500 = 2500, and position 55 becomes
                        // 56 and writes 10000.
                        progress++;

                        float altitude = 0;
                        if (progress > 38) {
                            altitude = 1000 + (progress - 38) * 500;
                        } else if (progress > 20) {
                            altitude = 100 + (progress - 20) * 50;
                        } else {
                            altitude = 5 * progress;
                        }

                        app.mavlinkDrone.px4Parameters.maxFlightAltitude.setDesiredValueFloat(altitude);
                    }
                }
            });
            maxFlightAltitudeRow.addText("Altitude above takeoff location");

            // Same scale, disabled top position and +1 shift as Max Flight Altitude, applied to
            // maxFlightRadius.
            maxFlightRadiusRow = expandableRowListView.addSliderRow("Max Flight Radius", new SliderRowCallbacks() {
                @Override
                public int getCurrentMax() {
                    return 56;
                }

                @Override
                public int getCurrentProgress() {
                    float distance = app.mavlinkDrone.px4Parameters.maxFlightRadius.getLastValueFloat();

                    // A distance below 5, including the 0 written for no limit, reads as the top
                    // position.
                    if (distance < 5) {
                        return this.getCurrentMax();
                    }

                    int value;
                    if (distance > 1000) {
                        value = 38 + Math.round((distance - 1000) / 500);
                    } else if (distance > 100) {
                        value = 20 + Math.round((distance - 100) / 50);
                    } else {
                        value = Math.round(distance / 5);
                    }

                    return value - 1;
                }

                @Override
                public void onProgressChanged(int progress, int max) {
                    // Writes 0 at the top position. Otherwise it shifts by one and maps through
                    // the same three steps, so position 20 becomes 21 and writes 150.
                    if (progress == this.getCurrentMax()) {
                        app.mavlinkDrone.px4Parameters.maxFlightRadius.setDesiredValueFloat(0);
                    } else {
                        progress++;

                        float distance = 0;
                        if (progress > 38) {
                            distance = 1000 + (progress - 38) * 500;
                        } else if (progress > 20) {
                            distance = 100 + (progress - 20) * 50;
                        } else {
                            distance = 5 * progress;
                        }

                        app.mavlinkDrone.px4Parameters.maxFlightRadius.setDesiredValueFloat(distance);
                    }
                }
            });

            // The option list is built by an anonymous ArrayList subclass whose initializer adds
            // five labels. The first four store their list positions 0..3, and Land stores 5.
            breachedFlightLimitsProcedureRow = expandableRowListView.addRadioButtonRow("Procedure if drone exceeds flight limits", new ArrayList<String>() {{
                add("No procedure");
                add("Warning");
                add("Hold position");
                add("Return");
                add("Land");
            }}, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int position, String newValue) {
                    // Each matched label writes its integer to
                    // maxFlightRadiusOrAltitudeBreachProcedure. An unmatched label writes nothing.
                    Parameter param = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.maxFlightRadiusOrAltitudeBreachProcedure;
                    if (newValue == "No procedure") {
                        param.setDesiredValueS32(0);
                    } else if (newValue == "Warning") {
                        param.setDesiredValueS32(1);
                    } else if (newValue == "Hold position") {
                        param.setDesiredValueS32(2);
                    } else if (newValue == "Return") {
                        param.setDesiredValueS32(3);
                    } else if (newValue == "Terminate (This makes the drone crash)") {
                        param.setDesiredValueS32(4);
                    } else if (newValue == "Land") {
                        param.setDesiredValueS32(5);
                    }
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    String value = null;

                    // Only return a value if we've received one from the drone
                    if (IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.maxFlightRadiusOrAltitudeBreachProcedure.getLastTimeReceivedValue() == 0)
                        return value;

                    // Read parameter and convert to a string
                    float opt = IgnisPixhawkApplication.getInstance().mavlinkDrone.px4Parameters.maxFlightRadiusOrAltitudeBreachProcedure.getLastValueS32();
                    // A received value above 5 matches no label and yields null.
                    if (opt == (float) 0) {
                        value = "No procedure";
                    } else if (opt == (float) 1) {
                        value = "Warning";
                    } else if (opt == (float) 2) {
                        value = "Hold position";
                    } else if (opt == (float) 3) {
                        value = "Return";
                    } else if (opt == (float) 4) {
                        value = "Terminate (This makes the drone crash)";
                    } else if (opt == (float) 5) {
                        value = "Land";
                    }

                    return value;
                }
            });
        }
    }



    /**
     * Rewrites every row's description. Sliders get null until their parameter has arrived, and a
     * formatted value after that. Radio rows call their own updateDescription.
     */
    @Override
    protected void render() {
        // This local shadows the app field of the same name. The whole method reads parameters
        // through the getInstance result.
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        System.currentTimeMillis();


        // RETURN STUFF

        {
            // A receive time of 0 means nothing has arrived yet, so the description is cleared
            // rather than showing an unreceived value.
            if (app.mavlinkDrone.px4Parameters.minimumRtlAltitude.getLastTimeReceivedValue() == 0) {
                returnAltitudeRow.setDescription(null);
            } else {
                returnAltitudeRow.setDescription(app.unitFormatter.formatDistance(app.mavlinkDrone.px4Parameters.minimumRtlAltitude.getLastValueFloat()));
            }

            // The radio row refreshes its own description.
            returnModesRow.updateDescription();

            if (app.mavlinkDrone.px4Parameters.maxAutoSpeed.getLastTimeReceivedValue() == 0) {
                returnSpeedRow.setDescription(null);
            } else {
                returnSpeedRow.setDescription(app.unitFormatter.formatSpeed(app.mavlinkDrone.px4Parameters.maxAutoSpeed.getLastValueFloat()));
            }

            if (app.mavlinkDrone.px4Parameters.minimumRtlAscentRadius.getLastTimeReceivedValue() == 0) {
                returnDontAscendIfAlreadyThisCloseToHomeRow.setDescription(null);
            } else {
                returnDontAscendIfAlreadyThisCloseToHomeRow.setDescription(app.unitFormatter.formatDistance(app.mavlinkDrone.px4Parameters.minimumRtlAscentRadius.getLastValueFloat()));
            }

            returnConeDontAscendIfAlreadyInTheConeRow.updateDescription();

            if (app.mavlinkDrone.px4Parameters.rtlLoiterAltitude.getLastTimeReceivedValue() == 0) {
                returnPauseAltitudeRow.setDescription(null);
            } else {
                returnPauseAltitudeRow.setDescription(app.unitFormatter.formatDistance(app.mavlinkDrone.px4Parameters.rtlLoiterAltitude.getLastValueFloat()));
            }

            if (app.mavlinkDrone.px4Parameters.rtlLoiterTime.getLastTimeReceivedValue() == 0) {
                returnPauseTimeRow.setDescription(null);
            } else {
                float time = app.mavlinkDrone.px4Parameters.rtlLoiterTime.getLastValueFloat();

                // A negative time, such as the -1 written at the pause slider's top position, is
                // shown as formatTime of positive infinity.
                if (time < 0) {
                    returnPauseTimeRow.setDescription(app.unitFormatter.formatTime(Double.POSITIVE_INFINITY));
                } else {
                    returnPauseTimeRow.setDescription(app.unitFormatter.formatTime(time));
                }
            }
        }



        // BATTERY STUFF

        {
            if (app.mavlinkDrone.px4Parameters.lowBatteryPercent.getLastTimeReceivedValue() == 0) {
                lowBatteryPercentageRow.setDescription(null);
            } else {
                // The fraction times 100 is truncated to int for the format_percentage string. For
                // example, 0.25 shows as 25.
                lowBatteryPercentageRow.setDescription(StaticApp.getStr(R.string.format_percentage, (int)(app.mavlinkDrone.px4Parameters.lowBatteryPercent.getLastValueFloat() * 100)));
            }

            criticalBatteryProcedureRow.updateDescription();

            if (app.mavlinkDrone.px4Parameters.criticalBatteryPercent.getLastTimeReceivedValue() == 0) {
                criticalBatteryPercentageRow.setDescription(null);
            } else {
                criticalBatteryPercentageRow.setDescription(StaticApp.getStr(R.string.format_percentage, (int)(app.mavlinkDrone.px4Parameters.criticalBatteryPercent.getLastValueFloat() * 100)));
            }

            if (app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.getLastTimeReceivedValue() == 0) {
                emergencyBatteryPercentageRow.setDescription(null);
            } else {
               emergencyBatteryPercentageRow.setDescription(StaticApp.getStr(R.string.format_percentage, (int)(app.mavlinkDrone.px4Parameters.emergencyBatteryPercent.getLastValueFloat() * 100)));
            }
        }



        // RC STUFF

        lostRcProcedureRow.updateDescription();

        if (app.mavlinkDrone.px4Parameters.lostRCTimeout.getLastTimeReceivedValue() == 0) {
            lostRcTimeoutRow.setDescription(null);
        } else {
            lostRcTimeoutRow.setDescription(app.unitFormatter.formatTime(app.mavlinkDrone.px4Parameters.lostRCTimeout.getLastValueFloat()));
        }



        // APP STUFF

        lostAppProcedureRow.updateDescription();

        if (app.mavlinkDrone.px4Parameters.lostDatalinkTimeout.getLastTimeReceivedValue() == 0) {
            lostAppTimeoutRow.setDescription(null);
        } else {
            // The integer S32 timeout is passed straight to formatTime.
            lostAppTimeoutRow.setDescription(app.unitFormatter.formatTime(app.mavlinkDrone.px4Parameters.lostDatalinkTimeout.getLastValueS32()));
        }

        // GEOFENCE STUFF

        if (app.mavlinkDrone.px4Parameters.maxFlightAltitude.getLastTimeReceivedValue() == 0) {
            maxFlightAltitudeRow.setDescription(null);
        } else if (app.mavlinkDrone.px4Parameters.maxFlightAltitude.getLastValueFloat() == 0) {
            maxFlightAltitudeRow.setDescription("Disabled");
        } else {
            maxFlightAltitudeRow.setDescription(app.unitFormatter.formatDistance(app.mavlinkDrone.px4Parameters.maxFlightAltitude.getLastValueFloat()));
        }

        if (app.mavlinkDrone.px4Parameters.maxFlightRadius.getLastTimeReceivedValue() == 0) {
            maxFlightRadiusRow.setDescription(null);
        } else if (app.mavlinkDrone.px4Parameters.maxFlightRadius.getLastValueFloat() == 0) {
            maxFlightRadiusRow.setDescription("Disabled");
        } else {
            maxFlightRadiusRow.setDescription(app.unitFormatter.formatDistance(app.mavlinkDrone.px4Parameters.maxFlightRadius.getLastValueFloat()));
        }

        // Updates the breach-procedure row's label from its getCurrentValue callback's mapping.
        breachedFlightLimitsProcedureRow.updateDescription();
    }
}
