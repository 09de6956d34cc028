/*
 * Android screen for viewing and changing a copter's return-to-home and failsafe settings, built
 * as one expandable row list. onCreate adds three sliders (return altitude, speed and pause time)
 * and three radio rows (lost link, low battery and critical battery procedures). Each row's
 * callbacks convert between a slider position or option label and a parameter in
 * mavlinkDrone.arducopterParameters, writing with setDesiredValueFloat and reading with
 * getLastValueFloat. render rebuilds each row's description text from the last received values. A
 * getLastTimeReceivedValue of zero is treated as "not received yet", which blanks the description
 * or the selection. onCreate must run before render, because render uses the row fields that
 * onCreate assigns.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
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

public class ArducopterProceduresSetupActivity extends PeriodicRenderingActivity{
    /**
     * Row fields are assigned in onCreate and read both by render and by callbacks that belong to
     * other rows.
     */
    SliderRow returnAltitudeRow;
    SliderRow returnSpeedRow;
    SliderRow returnPauseTimeRow;
    RadioButtonRow lostLinkProcedureRow;
    RadioButtonRow lowBatteryProcedureRow;
    RadioButtonRow criticalBatteryProcedureRow;
    /**
     * Taken from the shared StaticApp singleton and cast when the activity is constructed; the
     * slider callbacks use this field, while the radio callbacks and render call
     * IgnisPixhawkApplication.getInstance() instead.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
    ExpandableRowListView expandableRowListView;

    /**
     * Option labels for the procedure rows, which are also the radio rows' values. The onSelect
     * callbacks compare names against these fields with ==, so a match depends on the row
     * returning the same String instance that was put in its options list, not just equal text.
     */
    String doNothing = "Do Nothing";
    String land = "Land";
    String rtl = "Return to Home, or Land if there's no GPS signal";
    String smartRtlOrLand = "Return to Home via simplified flight path, or Land if the path is too complex or if there's no GPS signal";
    String smartRtlOrRtl = "Return to Home via simplified flight path, or Return to Home directly if the path is too complex, or Land if there's no GPS signal";
    String terminate = "Disarm motors (WARNING: This will cause it to crash)";

    String althold = "Hold Altitude";
    String landEvenInStabilize = "Land even in Stabilize mode";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);
        // Every row on this screen is added to this single list view, and rows appear in the order
        // the add calls run.
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        // The slider position is not linear: positions 0–20 map to 0–100 m in 5 m steps, and
        // positions 21–38 map to 150–1000 m in 50 m steps.
        returnAltitudeRow = expandableRowListView.addSliderRow("Return Altitude", new SliderRowCallbacks(){
            @Override
            public void onProgressChanged(int progress, int maxProgress){
                // 5 m steps up to 100 m, then 50 m steps
                float altitude;
                // Position 20 takes the else branch and gives 5 * 20 = 100 m, so the two ranges
                // meet without a gap. Position 25 gives 100 + 50 * 5 = 350 m.
                if(progress > 20){
                    altitude = 100 + 50 * (progress - 20);
                }else{
                    altitude = 5 * progress;
                }
                // The parameter holds hundredths of a metre, so 350 m is sent as 35000.
                app.mavlinkDrone.arducopterParameters.rtlAlt.setDesiredValueFloat(100 * altitude);
            }

            @Override
            public int getCurrentProgress(){
                // This is the inverse of onProgressChanged. 35000 / 100 = 350 m gives 20 +
                // round(250 / 50) = 25. A value between steps snaps to the nearest one, so 1230
                // (12.3 m) gives round(2.46) = 2.
                float altitude = app.mavlinkDrone.arducopterParameters.rtlAlt.getLastValueFloat() / 100;
                if(altitude > 100){
                    return 20 + Math.round((altitude - 100) / 50);
                }else{
                    return Math.round(altitude / 5);
                }
            }

            @Override
            public int getCurrentMax(){
                // 38 is the top position: 100 + 50 * (38 - 20) = 1000 m.
                return 38;
            }
        });
        returnAltitudeRow.addText("If the drone is far away from home and below this altitude, it will ascend to this altitude above home before returning.");

        // Detailed return options
        returnAltitudeRow.addCheckbox("Show more options", new CheckboxRowCallbacks(){
            @Override
            public boolean getCurrentValue(Row srcRow){
                // returnSpeedRow stays null until the slider is added below, so the checkbox can
                // be asked for its state before that row exists; in that case it reports
                // unchecked.
                if(returnSpeedRow == null){
                    return false;
                }
                return returnSpeedRow.getVisibility() == View.VISIBLE;
            }

            @Override
            public void onCheckedChanged(Row srcRow, boolean isChecked){
                // Both extra rows always change visibility together, so checking the speed row
                // alone is enough to reflect both.
                if(isChecked){
                    returnSpeedRow.setVisibility(View.VISIBLE);
                    returnPauseTimeRow.setVisibility(View.VISIBLE);
                }else{
                    returnSpeedRow.setVisibility(View.GONE);
                    returnPauseTimeRow.setVisibility(View.GONE);
                }
            }
        });
        returnSpeedRow = expandableRowListView.addSliderRow("Return Speed", new SliderRowCallbacks(){
            @Override
            public void onProgressChanged(int progress, int maxProgress){
                // Positions above 20 are clamped to 20 m/s, which matches getCurrentMax. Position
                // 0 stores 0, and render reads 0 as "use the waypoint cruise speed".
                float speed = progress <= 20 ? progress : 20;
                // Stored in hundredths, the same as the altitude: 5 m/s is sent as 500.
                app.mavlinkDrone.arducopterParameters.rtlSpeed.setDesiredValueFloat(100 * speed);
            }

            @Override
            public int getCurrentProgress(){
                // Rounds to the nearest whole m/s, so 550 gives Math.round(5.5f) = 6.
                return Math.round(app.mavlinkDrone.arducopterParameters.rtlSpeed.getLastValueFloat() / 100);
            }

            @Override
            public int getCurrentMax(){
                return 20;
            }
        });
        // Hidden at start; the "Show more options" checkbox is the only code here that makes it
        // visible again.
        returnSpeedRow.setVisibility(View.GONE);
        returnPauseTimeRow = expandableRowListView.addSliderRow("Return Pause Time", new SliderRowCallbacks(){
            @Override
            public void onProgressChanged(int progress, int maxProgress){
                // The slider is in whole seconds and the parameter is in milliseconds, so position
                // 30 is sent as 30000.
                app.mavlinkDrone.arducopterParameters.rtlLoiterTime.setDesiredValueFloat(1000 * progress);
            }

            @Override
            public int getCurrentProgress(){
                // The int cast truncates instead of rounding, so 2999 ms lands on position 2.
                return (int) (app.mavlinkDrone.arducopterParameters.rtlLoiterTime.getLastValueFloat() / 1000);
            }

            @Override
            public int getCurrentMax(){
                return 60;
            }
        });
        returnPauseTimeRow.addText("How long the drone will pause for above the home point before landing.");
        returnPauseTimeRow.setVisibility(View.GONE);

        // Lost Link Procedure
        ArrayList<String> lostLinkOptions = new ArrayList<>();
        lostLinkOptions.add(doNothing);
        lostLinkOptions.add(land);
        lostLinkOptions.add(rtl);
        lostLinkOptions.add(smartRtlOrLand);
        lostLinkOptions.add(smartRtlOrRtl);
        // Lost-link codes: Do Nothing 0, Return to Home 1, Land 3, smart return or Return to Home
        // 4, smart return or Land 5. These numbers differ from the battery rows' numbering.
        lostLinkProcedureRow = expandableRowListView.addRadioButtonRow("Lost Link Procedure", lostLinkOptions, new RadioButtonRowCallbacks(){
            @Override
            public void onSelect(int index, String name){
                // The parameter is looked up again on every selection instead of being captured
                // when the row is created.
                Parameter procParam = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lostLinkProcedure;
                // A name that matches no label falls through every branch and leaves the parameter
                // unchanged.
                if(name == doNothing){
                    procParam.setDesiredValueFloat(0);
                }else if(name == land){
                    procParam.setDesiredValueFloat(3);
                }else if(name == rtl){
                    procParam.setDesiredValueFloat(1);
                }else if(name == smartRtlOrLand){
                    procParam.setDesiredValueFloat(5);
                }else if(name == smartRtlOrRtl){
                    procParam.setDesiredValueFloat(4);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options){
                // Until the parameter has been received, null is returned so the row shows no
                // selection.
                if(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lostLinkProcedure.getLastTimeReceivedValue() == 0){
                    return null;
                }
                float procValue = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lostLinkProcedure.getLastValueFloat();
                if(procValue == 0){
                    return doNothing;
                }else if(procValue == 1){
                    return rtl;
                }else if(procValue == 3){
                    return land;
                }else if(procValue == 4){
                    return smartRtlOrRtl;
                }else if(procValue == 5){
                    return smartRtlOrLand;
                }
                // Codes outside the table, such as 2, also return null, so the row shows no
                // selection instead of a wrong one.
                return null;
            }
        });

        // Low-Battery Procedure
        ArrayList<String> lowBatteryOptions = new ArrayList<>();
        lowBatteryOptions.add(doNothing);
        lowBatteryOptions.add(land);
        lowBatteryOptions.add(rtl);
        lowBatteryOptions.add(smartRtlOrLand);
        lowBatteryOptions.add(smartRtlOrRtl);
        // Battery codes: Do Nothing 0, Land 1, Return to Home 2, smart return or Return to Home 3,
        // smart return or Land 4, terminate 5. The critical battery row uses the same codes.
        lowBatteryProcedureRow = expandableRowListView.addRadioButtonRow("Low Battery Procedure", lowBatteryOptions, new RadioButtonRowCallbacks(){
            @Override
            public void onSelect(int index, String name){
                Parameter procParam = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryProcedure;
                if(name == doNothing){
                    procParam.setDesiredValueFloat(0);
                }else if(name == land){
                    procParam.setDesiredValueFloat(1);
                }else if(name == rtl){
                    procParam.setDesiredValueFloat(2);
                }else if(name == smartRtlOrLand){
                    procParam.setDesiredValueFloat(4);
                }else if(name == smartRtlOrRtl){
                    procParam.setDesiredValueFloat(3);
                }else if(name == terminate){
                    procParam.setDesiredValueFloat(5);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options){
                if(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryProcedure.getLastTimeReceivedValue() == 0){
                    return null;
                }
                float procValue = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryProcedure.getLastValueFloat();
                if(procValue == 0){
                    return doNothing;
                }else if(procValue == 1){
                    return land;
                }else if(procValue == 2){
                    return rtl;
                }else if(procValue == 3){
                    return smartRtlOrRtl;
                }else if(procValue == 4){
                    return smartRtlOrLand;
                }else if(procValue == 5){
                    return terminate;
                }
                return null;
            }
        });
        // Opens a separate screen for the low-battery trigger thresholds. The -1 argument is
        // passed through to addButton unchanged.
        lowBatteryProcedureRow.addButton("Adjust trigger conditions", -1, new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(ArducopterProceduresSetupActivity.this, ArducopterLowBatteryProcedureTriggersSetupActivity.class);
                startActivity(intent);
            }
        });

        // Critical-Battery Procedure
        ArrayList<String> criticalBatteryOptions = new ArrayList<>();
        criticalBatteryOptions.add(doNothing);
        criticalBatteryOptions.add(land);
        criticalBatteryOptions.add(rtl);
        criticalBatteryOptions.add(smartRtlOrLand);
        criticalBatteryOptions.add(smartRtlOrRtl);
        criticalBatteryProcedureRow = expandableRowListView.addRadioButtonRow("Critical Battery Procedure", criticalBatteryOptions, new RadioButtonRowCallbacks(){
            @Override
            public void onSelect(int index, String name){
                // The code mapping is the same as the low battery row's, but it writes the
                // critical battery parameter.
                Parameter procParam = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryProcedure;
                if(name == doNothing){
                    procParam.setDesiredValueFloat(0);
                }else if(name == land){
                    procParam.setDesiredValueFloat(1);
                }else if(name == rtl){
                    procParam.setDesiredValueFloat(2);
                }else if(name == smartRtlOrLand){
                    procParam.setDesiredValueFloat(4);
                }else if(name == smartRtlOrRtl){
                    procParam.setDesiredValueFloat(3);
                }else if(name == terminate){
                    procParam.setDesiredValueFloat(5);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> options){
                if(IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryProcedure.getLastTimeReceivedValue() == 0){
                    return null;
                }
                float procValue = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryProcedure.getLastValueFloat();
                if(procValue == 0){
                    return doNothing;
                }else if(procValue == 1){
                    return land;
                }else if(procValue == 2){
                    return rtl;
                }else if(procValue == 3){
                    return smartRtlOrRtl;
                }else if(procValue == 4){
                    return smartRtlOrLand;
                }else if(procValue == 5){
                    return terminate;
                }
                return null;
            }
        });
        // Opens the critical-battery trigger screen, which is a separate activity from the
        // low-battery one.
        criticalBatteryProcedureRow.addButton("Adjust trigger conditions", -1, new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(ArducopterProceduresSetupActivity.this, ArducopterCriticalBatteryProcedureTriggersSetupActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds every row description from the latest received parameter values. Each block blanks
     * its description when the values it needs have not arrived.
     */
    @Override
    protected void render(){
        // This local variable shadows the app field for the rest of render.
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

        // Return altitude
        if(app.mavlinkDrone.arducopterParameters.rtlAlt.getLastTimeReceivedValue() == 0){
            returnAltitudeRow.setDescription(null);
        }else{
            // The value is converted from hundredths to metres before unitFormatter turns it into
            // display units.
            returnAltitudeRow.setDescription(app.unitFormatter.formatDistance(app.mavlinkDrone.arducopterParameters.rtlAlt.getLastValueFloat()/100));
        }

        // Return speed
        if(app.mavlinkDrone.arducopterParameters.rtlSpeed.getLastTimeReceivedValue() == 0){
            returnSpeedRow.setDescription(null);
        }else{
            // A return speed of 0 means the waypoint cruise speed is used. That speed is shown
            // instead, with a note, and it is also in hundredths.
            if(app.mavlinkDrone.arducopterParameters.rtlSpeed.getLastValueFloat() == 0){
                if(app.mavlinkDrone.arducopterParameters.wpNavSpeed.getLastTimeReceivedValue() == 0){
                    // The return speed is known to be 0, but the waypoint speed it refers to has
                    // not arrived, so nothing is shown.
                    returnSpeedRow.setDescription(null);
                }else{
                    returnSpeedRow.setDescription(app.unitFormatter.formatSpeed(app.mavlinkDrone.arducopterParameters.wpNavSpeed.getLastValueFloat() / 100) + " (waypoint mission cruise speed)");
                }
            }else{
                returnSpeedRow.setDescription(app.unitFormatter.formatSpeed(app.mavlinkDrone.arducopterParameters.rtlSpeed.getLastValueFloat() / 100));
            }
        }

        // Return Pause Time
        if(app.mavlinkDrone.arducopterParameters.rtlLoiterTime.getLastTimeReceivedValue() == 0){
            returnPauseTimeRow.setDescription(null);
        }else{
            // Milliseconds to seconds: 45000 becomes 45 before formatting.
            float pauseSeconds = app.mavlinkDrone.arducopterParameters.rtlLoiterTime.getLastValueFloat()/1000;
            returnPauseTimeRow.setDescription(app.unitFormatter.formatTime(pauseSeconds));
        }

        // Lost Link Procedure
        lostLinkProcedureRow.updateDescription();

        // Low-Battery Procedure
        String procDesc = lowBatteryProcedureRow.getCurrentValue();
        if(procDesc == null){
            lowBatteryProcedureRow.setDescription(null);
        }else{
            // These three values are read before their receipt is checked. They only reach the
            // text in the final branch, where all three are known to have been received.
            float lowVoltage = app.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastValueFloat();
            float voltageTimer = app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();
            float lowMah = app.mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastValueFloat();
            // A received percentage threshold takes priority. The text then shows only the
            // percentage, truncated by the cast (25.7 becomes 25), and ignores voltage and
            // capacity.
            if(app.mavlinkDrone.arducopterParameters.lowBatteryPercent.getLastTimeReceivedValue() != 0){
                int lowPercentage = (int) app.mavlinkDrone.arducopterParameters.lowBatteryPercent.getLastValueFloat();
                lowBatteryProcedureRow.setDescription("At " + StaticApp.getStr(R.string.format_percentage, lowPercentage) + "\n" + procDesc);
            }else if( // Use if voltage, time, and mAh condition telemetry isn't available
                app.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastTimeReceivedValue() == 0 ||
                app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastTimeReceivedValue() == 0 ||
                app.mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastTimeReceivedValue() == 0
            ){
                // If any one of voltage, timer or capacity is missing, a generic "unknown
                // conditions" text is shown instead of a partial one.
                lowBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_unknown_conditions, procDesc));
            }else{ // Create a description that only uses available voltage, time, and mAh conditions
                // A zero voltage or a zero timer drops the voltage condition, and a zero mAh drops
                // the capacity condition. For example, 10.5 V, 10 s and 0 mAh selects the
                // voltage-only text.
                if(lowVoltage != 0 && voltageTimer != 0){
                    if(lowMah != 0){
                        lowBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_voltage_and_capacity_condition,
                                StaticApp.getStr(R.string.format_volts, lowVoltage),
                                app.unitFormatter.formatTime(voltageTimer),
                                StaticApp.getStr(R.string.format_mah, lowMah),
                                procDesc
                            )
                        );
                    }else{
                        lowBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_voltage_condition,
                                StaticApp.getStr(R.string.format_volts, lowVoltage),
                                app.unitFormatter.formatTime(voltageTimer),
                                procDesc
                            )
                        );
                    }
                }else{
                    // With no voltage condition, a nonzero mAh gives the capacity-only text. If
                    // both are zero, the no-condition text is used.
                    if(lowMah != 0){
                        lowBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_capacity_condition,
                                StaticApp.getStr(R.string.format_mah, lowMah),
                                procDesc
                            )
                        );
                    }else{
                        lowBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_no_condition,
                                procDesc
                            )
                        );
                    }
                }
            }
        }

        // Critical-Battery Procedure
        procDesc = criticalBatteryProcedureRow.getCurrentValue();
        if(procDesc == null){
            criticalBatteryProcedureRow.setDescription(null);
        }else{
            float criticalVoltage = app.mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastValueFloat();
            // The delay shown for critical voltage comes from lowBatteryTimer, so both
            // descriptions display the same timer value.
            float voltageTimer = app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();
            float criticalMah = app.mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastValueFloat();
            if(app.mavlinkDrone.arducopterParameters.criticalBatteryPercentage.getLastTimeReceivedValue() != 0){
                int criticalPercentage = (int) app.mavlinkDrone.arducopterParameters.criticalBatteryPercentage.getLastValueFloat();
                criticalBatteryProcedureRow.setDescription("At " + StaticApp.getStr(R.string.format_percentage, criticalPercentage) + "\n" + procDesc);
            }else if( // Use if voltage, time, and mAh condition telemetry isn't available
                app.mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastTimeReceivedValue() == 0 ||
                app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastTimeReceivedValue() == 0 ||
                app.mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastTimeReceivedValue() == 0
            ){
                // The critical row reuses the low battery format strings for all of its
                // description variants.
                criticalBatteryProcedureRow.setDescription(StaticApp.getStr(R.string.format_low_battery_procedure_with_unknown_conditions, procDesc));
            }else{ // Create a description that only uses available voltage, time, and mAh conditions
                // The same zero rules apply: a zero voltage or timer drops the voltage condition,
                // and a zero mAh drops the capacity condition.
                if(criticalVoltage != 0 && voltageTimer != 0){
                    if(criticalMah != 0){
                        criticalBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_voltage_and_capacity_condition,
                                StaticApp.getStr(R.string.format_volts, criticalVoltage),
                                app.unitFormatter.formatTime(voltageTimer),
                                StaticApp.getStr(R.string.format_mah, criticalMah),
                                procDesc
                            )
                        );
                    }else{
                        criticalBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_voltage_condition,
                                StaticApp.getStr(R.string.format_volts, criticalVoltage),
                                app.unitFormatter.formatTime(voltageTimer),
                                procDesc
                            )
                        );
                    }
                }else{
                    if(criticalMah != 0){
                        criticalBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_capacity_condition,
                                StaticApp.getStr(R.string.format_mah, criticalMah),
                                procDesc
                            )
                        );
                    }else{
                        // This branch is reached when the critical voltage (or the shared timer)
                        // and the critical mAh leave no active condition, so only the procedure
                        // label is shown.
                        criticalBatteryProcedureRow.setDescription(
                            StaticApp.getStr(
                                R.string.format_low_battery_procedure_with_no_condition,
                                procDesc
                            )
                        );
                    }
                }
            }
        }
    }
}
