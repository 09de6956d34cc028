/*
 * Builds a settings screen of four slider rows that edit battery-failsafe trigger parameters on
 * the application's shared drone object, and keeps each row's label current. In onCreate, each row
 * gets callbacks that map between slider positions and parameter values. onProgressChanged scales
 * the position and stores it as the parameter's desired value. getCurrentProgress scales the last
 * received value back to a slider position. render reads the same parameters to set each row's
 * description and visibility, so it depends on onCreate having created the row fields first.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

public class ArducopterCriticalBatteryProcedureTriggersSetupActivity extends PeriodicRenderingActivity {

    ExpandableRowListView expandableRowListView;
    SliderRow lowCriticalBatteryVoltageTriggerTimeRow;
    SliderRow criticalBatteryPercentageRow;
    SliderRow criticalBatteryCapacityRow;
    SliderRow criticalBatteryVoltageRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        // The slider position is the percentage itself, from 0 to 30. getCurrentProgress reports 0
        // while the parameter's last-received time is still 0, rather than reading its value.
        criticalBatteryPercentageRow = expandableRowListView.addSliderRow("Critical Battery Percentage", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int min) {
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryPercentage.setDesiredValueFloat(progress);
            }

            @Override
            public int getCurrentProgress() {
                return (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryPercentage.getLastTimeReceivedValue() == 0 ? 0 : (int) IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryPercentage.getLastValueFloat());
            }

            @Override
            public int getCurrentMax() {
                return 30;
            }
        });
        criticalBatteryPercentageRow.addText("Use this parameter with the Vision Aerial Switchblade");

        // Each slider step is 500 units of capacity, so position 7 stores 3500 and the maximum of
        // 20 stores 10000. Reading back divides by 500 and the int cast truncates, so a received
        // 3700 places the slider at 7.
        criticalBatteryCapacityRow = expandableRowListView.addSliderRow("Critical Battery Capacity", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int min) {
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryMAH.setDesiredValueFloat(progress * 500);
            }

            @Override
            public int getCurrentProgress() {
                return (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastTimeReceivedValue() == 0 ? 0 : (int) (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastValueFloat() / 500));
            }

            @Override
            public int getCurrentMax() {
                return 20;
            }
        });
        criticalBatteryCapacityRow.addText("Set this to 0 to disable this trigger for the critical battery procedure.");

        // Slider positions are tenths of a volt: position 105 stores 10.5, and the maximum of 480
        // stores 48.0. Reading back multiplies by 10 and truncates with the int cast.
        criticalBatteryVoltageRow = expandableRowListView.addSliderRow("Critical Battery Voltage", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int min) {
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryVoltage.setDesiredValueFloat(progress / 10f);
            }

            @Override
            public int getCurrentProgress() {
                return (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastTimeReceivedValue() == 0 ? 0 : (int) (IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastValueFloat() * 10));
            }

            @Override
            public int getCurrentMax() {
                return 480;
            }
        });
        criticalBatteryVoltageRow.addText("Set this to 0 to disable this trigger for the critical battery procedure.");

        // One slider step is one unit of the timer parameter, from 0 to 20.
        lowCriticalBatteryVoltageTriggerTimeRow = expandableRowListView.addSliderRow("Low/Critical Battery Voltage Trigger Time", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int min) {
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryTimer.setDesiredValueFloat(progress);
            }

            @Override
            public int getCurrentProgress() {
                // This is the only callback that skips the received-time check. It casts the last
                // value directly, so the slider shows whatever getLastValueFloat returns before
                // any value has arrived.
                return (int) IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();
            }

            @Override
            public int getCurrentMax() {
                return 20;
            }
        });
        lowCriticalBatteryVoltageTriggerTimeRow.addText("The battery must stay below the low/critical battery voltage threshold for this long to trigger the low/critical battery procedure.\nSet this to 0 to disable the voltage triggers for the low/critical battery procedure.");
    }

    @Override
    protected void render() {
        // The instance is fetched once here, so every row in one render pass reads the same
        // application object.
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

        // A received time of 0 clears the description to null. This avoids formatting a value that
        // was never received; the timer, capacity and voltage rows follow the same pattern.
        if(app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastTimeReceivedValue() == 0){
            lowCriticalBatteryVoltageTriggerTimeRow.setDescription(null);
        } else {
            float val = app.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();
            lowCriticalBatteryVoltageTriggerTimeRow.setDescription(app.unitFormatter.formatTime(val));
        }
        // The percentage row is the only row hidden entirely until its parameter has been
        // received. It is made visible again, with a whole-number description, once a value
        // arrives.
        if(app.mavlinkDrone.arducopterParameters.criticalBatteryPercentage.getLastTimeReceivedValue() == 0){
            criticalBatteryPercentageRow.setVisibility(View.GONE);
        } else {
            float val = app.mavlinkDrone.arducopterParameters.criticalBatteryPercentage.getLastValueFloat();
            // The value is cast to int before formatting, so the description drops any fractional
            // percentage.
            criticalBatteryPercentageRow.setDescription(StaticApp.getStr(R.string.format_percentage, (int) val));
            criticalBatteryPercentageRow.setVisibility(View.VISIBLE);
        }
        if(app.mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastTimeReceivedValue() == 0){
            criticalBatteryCapacityRow.setDescription(null);
        } else {
            float val = app.mavlinkDrone.arducopterParameters.criticalBatteryMAH.getLastValueFloat();
            // Unlike the percentage row, the raw float is passed to the format string, so any
            // fraction is left to R.string.format_mah.
            criticalBatteryCapacityRow.setDescription(StaticApp.getStr(R.string.format_mah, val));
        }
        if(app.mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastTimeReceivedValue() == 0){
            criticalBatteryVoltageRow.setDescription(null);
        } else {
            float val = app.mavlinkDrone.arducopterParameters.criticalBatteryVoltage.getLastValueFloat();
            // Shows the received voltage in volts, not the tenths used by the slider.
            criticalBatteryVoltageRow.setDescription(StaticApp.getStr(R.string.format_volts, val));
        }
    }
}
