/*
 * Lets the user edit four low-battery trigger parameters of the shared drone object through slider
 * rows, and shows the last values the drone reported. onCreate builds one row per parameter. Each
 * row's callbacks convert between the slider's integer progress and the parameter's float value,
 * writing through setDesiredValueFloat and reading through getLastValueFloat. render overrides the
 * base class hook: it refreshes each row's description from the last received value and shows or
 * hides the percentage row. render reads the row fields, so it depends on onCreate having run
 * first.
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

public class ArducopterLowBatteryProcedureTriggersSetupActivity extends PeriodicRenderingActivity {
    /**
     * These rows are created in onCreate and kept so render can update their descriptions and
     * visibility; they are null before onCreate runs.
     */
    ExpandableRowListView expandableRowListView;
    SliderRow lowBatteryCapacityRow;
    SliderRow lowBatteryVoltageRow;
    SliderRow lowCriticalBatteryVoltageTriggerTimeRow;
    SliderRow lowBatteryPercentageRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = findViewById(R.id.mavlink_settings);

        // Percentage row: progress maps one-to-one onto the parameter, so the slider covers 0 to
        // 30 in whole steps, and moving it to 15 requests 15.
        lowBatteryPercentageRow = expandableRowListView.addSliderRow("Low Battery Percentage", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int progressChange) {
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryPercent.setDesiredValueFloat(progress);
            }

            @Override
            public int getCurrentProgress() {
                long lastTimeLowBatteryPercentage = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryPercent.getLastTimeReceivedValue();
                // A last-received time of 0 is taken as never received, so the slider sits at 0
                // instead of reading a value the drone has not sent.
                if (lastTimeLowBatteryPercentage == 0) return 0;

                float lowBatteryPercentage = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryPercent.getLastValueFloat();

                // The cast truncates toward zero, so a reported 12.7 puts the slider at 12.
                return (int) lowBatteryPercentage;
            }

            @Override
            public int getCurrentMax() {
                return 30;
            }
        });
        lowBatteryPercentageRow.addText("Use this parameter with the Vision Aerial Switchblade");

        lowBatteryCapacityRow = expandableRowListView.addSliderRow("Low Battery Capacity", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int progressChange) {
                // Each slider step is 500, so progress 3 requests 1500 and the maximum of 20
                // requests 10000.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryMAH.setDesiredValueFloat(progress * 500.0f);
            }

            @Override
            public int getCurrentProgress() {
                long lastTimeLowBatteryCapacity = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastTimeReceivedValue();
                if (lastTimeLowBatteryCapacity == 0) return 0;

                float lowBatteryCapacity = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastValueFloat();

                // This reverses the 500 scaling. Integer truncation snaps values that are not
                // multiples of 500 down, so 1750 shows as step 3, which is 1500.
                return (int) (lowBatteryCapacity / 500);
            }

            @Override
            public int getCurrentMax() {
                return 20;
            }
        });
        lowBatteryCapacityRow.addText("Set this to 0 to disable this trigger for the low battery procedure.");


        lowBatteryVoltageRow = expandableRowListView.addSliderRow("Low Battery Voltage", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int progressChange) {
                // Progress counts tenths, so progress 105 requests 10.5 and the maximum of 480
                // requests 48.0.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryVoltage.setDesiredValueFloat(progress / 10.0f);
            }

            @Override
            public int getCurrentProgress() {
                // The last value is scaled back to tenths: 10.46 becomes 104.6, which the cast
                // truncates to 104.
                float lowBatteryVoltage = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastValueFloat();

                return (int) (lowBatteryVoltage * 10);
            }

            @Override
            public int getCurrentMax() {
                return 48*10;
            }
        });
        lowBatteryVoltageRow.addText("Set this to 0 to disable this trigger for the low battery procedure.");

        lowCriticalBatteryVoltageTriggerTimeRow = expandableRowListView.addSliderRow("Low/Critical Battery Voltage Trigger Time", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int progress, int progressChange) {
                // Progress is sent unscaled, so the slider covers 0 to 20 in whole units.
                IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryTimer.setDesiredValueFloat(progress);
            }

            @Override
            public int getCurrentProgress() {
                float lowCriticalBatteryVoltageTriggerTimer = IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();

                // Truncation drops any fractional part of the reported value, so 2.5 shows as 2.
                return (int) lowCriticalBatteryVoltageTriggerTimer;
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
        // Each parameter block below follows the same rule: a last-received time of 0 clears the
        // description with null; otherwise the description shows the last value formatted for its
        // unit.
        IgnisPixhawkApplication appInstance = IgnisPixhawkApplication.getInstance();

        // Set description for low battery capacity
        long lastTimeLowBatteryCapacity = appInstance.mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastTimeReceivedValue();
        if (lastTimeLowBatteryCapacity == 0) {
            lowBatteryCapacityRow.setDescription(null);
        } else {
            float lowBatteryCapacity = appInstance.mavlinkDrone.arducopterParameters.lowBatteryMAH.getLastValueFloat();

            // The raw float is formatted, not the slider step, so a value of 1750 is shown as 1750
            // even though the slider rests at step 3.
            lowBatteryCapacityRow.setDescription(StaticApp.getStr(R.string.format_mah, lowBatteryCapacity));
        }
        
        long lastTimeLowBatteryVoltage = appInstance.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastTimeReceivedValue();
        if (lastTimeLowBatteryVoltage == 0) {
            lowBatteryVoltageRow.setDescription(null);
        } else {
            float lowBatteryVoltage = appInstance.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastValueFloat();

            lowBatteryVoltageRow.setDescription(StaticApp.getStr(R.string.format_volts, lowBatteryVoltage));
        }
        
        long lastTimeLowCriticalBatteryVoltageTriggerTime = appInstance.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastTimeReceivedValue();
        if (lastTimeLowCriticalBatteryVoltageTriggerTime == 0) {
            lowCriticalBatteryVoltageTriggerTimeRow.setDescription(null);
        } else {
            float lowCriticalBatteryVoltageTriggerTime = appInstance.mavlinkDrone.arducopterParameters.lowBatteryTimer.getLastValueFloat();

            // Time formatting goes through the application's unitFormatter instead of a string
            // resource.
            lowCriticalBatteryVoltageTriggerTimeRow.setDescription(appInstance.unitFormatter.formatTime(lowCriticalBatteryVoltageTriggerTime));
        }

        // The percentage row is only shown once the drone has reported the parameter
        if (appInstance.mavlinkDrone.arducopterParameters.lowBatteryPercent.getLastTimeReceivedValue() == 0) {
            lowBatteryPercentageRow.setVisibility(View.GONE);
        } else {
            float lowBatteryPercentage = appInstance.mavlinkDrone.arducopterParameters.lowBatteryPercent.getLastValueFloat();
            // The value is cast to int before formatting, so 12.7 is shown as 12, which matches
            // the slider position.
            lowBatteryPercentageRow.setDescription(StaticApp.getStr(R.string.format_percentage, (int) lowBatteryPercentage));

            // Visibility is set on every call, so the row appears as soon as a value arrives and
            // hides again if the received time returns to 0.
            lowBatteryPercentageRow.setVisibility(View.VISIBLE);
        }
    }
}
