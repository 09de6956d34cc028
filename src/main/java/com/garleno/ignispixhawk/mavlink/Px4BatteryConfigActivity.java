/*
 * Builds a screen for viewing and editing the battery-monitoring parameters of one battery entry
 * in a PX4 parameter set, plus a static summary line for that entry. onCreate fills an expandable
 * row list with three read-only rows for live system battery readings, a radio row for the
 * monitoring source, and slider or edit rows for the power-module settings, each slider mapping
 * its progress to parameter units and back. Edits flow out through setDesiredValue calls, and
 * current values are read back through getLastValue calls, with a zero getLastTimeReceivedValue
 * meaning no value has arrived yet. render refreshes every description and shows the power-module
 * rows only while the source parameter reads 0; getSummary reads the same parameters without
 * needing an activity instance.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.EditRow;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

import java.util.ArrayList;

/**
 * The static parameterIndex picks which element of each px4Parameters battery array all callbacks
 * and render use; being static, it is shared by every instance of this activity, while getSummary
 * takes its own index argument instead of reading it.
 */
public class Px4BatteryConfigActivity extends PeriodicRenderingActivity
{
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static int parameterIndex = 0;

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    static String unknown = "Unknown";

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
    
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    ExpandableRowListView expandableRowListView;

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    Row systemBatteryVoltage;
    Row systemBatteryCurrent;
    Row systemBatteryEnergyPercent;
    
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    RadioButtonRow monitoringInformationSource;

      /**
       * sourceStrings and sourceValues are parallel: the label at index i stands for parameter
       * value sourceValues[i], and a radio button number is used directly as that index.
       */
      static ArrayList<String> sourceStrings = new ArrayList<>();
      /**
       * The array length must equal the number of labels added below, or the lookup loops would
       * read past it or miss entries.
       */
      static int[] sourceValues = new int[4];
      static
      {
          sourceStrings.add("Disabled");           sourceValues[0] = -1;
          // Index 1 with value 0 is the entry that render tests by value and getSummary tests by
          // index, so reordering these lines would change both.
          sourceStrings.add("Power Module");       sourceValues[1] = 0;
          sourceStrings.add("External (MAVLink Battery Status messages)"); sourceValues[2] = 1;
          sourceStrings.add("ESCs (MAVLink ESC Status messages)"); sourceValues[3] = 2;
      }

    /**
     * The detail rows below are created hidden and only become visible once render sees the source
     * parameter equal to 0.
     */
    SliderRow voltageChannel;
    EditRow voltageDivider;
    SliderRow currentChannel;
    EditRow currentPerVolt;
    SliderRow numCellsRow;
    SliderRow capacityRow;
    SliderRow fullCellVoltage;
    SliderRow emptyCellVoltage;
    SliderRow cellVoltageDrop;
    SliderRow cellInternalResistance;

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The list view looked up next must be declared in this layout under the mavlink_settings
        // id.
        setContentView(R.layout.activity_arducopter_serial_config);
        
        expandableRowListView = findViewById(R.id.mavlink_settings);
            
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
        systemBatteryVoltage = expandableRowListView.addDisplayRow("System Battery Voltage");
        systemBatteryCurrent = expandableRowListView.addDisplayRow("System Battery Current");
        systemBatteryEnergyPercent = expandableRowListView.addDisplayRow("System Battery Percent Remaining");
                
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
        monitoringInformationSource = expandableRowListView.addRadioButtonRow("Monitoring information source", sourceStrings, new RadioButtonRowCallbacks()
        {
            @Override
            public void onSelect(int buttonNum, String text)
            {
                // The button number maps through sourceValues, so for example pressing the fourth
                // button (number 3) requests source value 2.
                app.mavlinkDrone.px4Parameters.batterySource[parameterIndex].setDesiredValueS32(sourceValues[buttonNum]);
            }
            @Override
            public String getCurrentValue(ArrayList<String> possibleValuesOut)
            {
                // Until a value has been received, null is returned so the row has no current
                // value to show.
                if (app.mavlinkDrone.px4Parameters.batterySource[parameterIndex].getLastTimeReceivedValue() != 0)
                {
                    int value = app.mavlinkDrone.px4Parameters.batterySource[parameterIndex].getLastValueS32();
                    int i;
                    // Reverse lookup from the parameter value to its label, for example value 1
                    // gives the External label.
                    for (i = 0; i < sourceStrings.size(); i++)
                    {
                        if (sourceValues[i] == value)
                            return sourceStrings.get(i);
                    }
                    // A value with no entry in sourceValues is still shown, with its raw number,
                    // so the user can see what the vehicle reports.
                    return "Unrecognized parameter value ("+value+")";
                }
                return null;
            }
        });
        monitoringInformationSource.addText("Restart required to apply change");
        
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        voltageChannel = expandableRowListView.addSliderRow("ADC channel for voltage monitoring", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                // Progress 0 stores channel -1, which render shows as the board default, and
                // progress 1 to 16 stores channels 0 to 15.
                app.mavlinkDrone.px4Parameters.batteryVoltageMonitorChannel[parameterIndex].setDesiredValueS32(progress-1);
            }
            @Override
            public int getCurrentProgress()
            {
                // Inverse of the mapping above, so channel -1 puts the slider at 0 and channel 3
                // puts it at 4.
                return app.mavlinkDrone.px4Parameters.batteryVoltageMonitorChannel[parameterIndex].getLastValueS32() + 1;
            }
            @Override
            public int getCurrentMax()
            {
                // A maximum of 16 covers the board default plus channels 0 to 15.
                return 16;
            }
        });
        voltageChannel.addText("Restart required to apply change");
        voltageChannel.setVisibility(View.GONE);
            
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        voltageDivider = expandableRowListView.addEditRow("Voltage divider", "-1 for board default");
        // This edit row has no callbacks; render parses its text on every pass and sends the
        // number as the desired divider.
        voltageDivider.addText("Restart required to apply change");
        voltageDivider.setVisibility(View.GONE);
            
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        currentChannel = expandableRowListView.addSliderRow("ADC channel for current monitoring", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                // Same mapping as the voltage channel slider: progress 0 means -1 (board default)
                // and progress n means channel n-1.
                app.mavlinkDrone.px4Parameters.batteryCurrentMonitorChannel[parameterIndex].setDesiredValueS32(progress-1);
            }
            @Override
            public int getCurrentProgress()
            {
                return app.mavlinkDrone.px4Parameters.batteryCurrentMonitorChannel[parameterIndex].getLastValueS32() + 1;
            }
            @Override
            public int getCurrentMax()
            {
                return 16;
            }
        });
        currentChannel.addText("Restart required to apply change");
        currentChannel.setVisibility(View.GONE);
                
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
        currentPerVolt = expandableRowListView.addEditRow("Amperes per Volt", "-1 for board default");
        currentPerVolt.addText("Restart required to apply change");
        currentPerVolt.setVisibility(View.GONE);
        
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        numCellsRow = expandableRowListView.addSliderRow("Num cells in series", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                // Progress 0 to 14 maps to 2 to 16 cells, so a single cell cannot be selected.
                app.mavlinkDrone.px4Parameters.batteryNCells[parameterIndex].setDesiredValueS32(progress+2);
            }
            @Override
            public int getCurrentProgress()
            {
                // Inverse mapping, for example a 4-cell pack puts the slider at 2; a stored value
                // below 2 would give a negative progress.
                return app.mavlinkDrone.px4Parameters.batteryNCells[parameterIndex].getLastValueS32()-2;
            }
            @Override
            public int getCurrentMax()
            {
                return 14;
            }
        });
        numCellsRow.addText("Restart required to apply change");
        numCellsRow.setVisibility(View.GONE);
        
        //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        capacityRow = expandableRowListView.addSliderRow("Capacity", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                float capacity;
                // A two-part scale: progress 0 to 90 gives 1000 to 10000 mAh in 100 mAh steps, and
                // progress 91 to 180 gives 11000 to 100000 mAh in 1000 mAh steps, for example 90
                // gives 10000 and 91 gives 11000.
                if (progress <= 90)
                    capacity = (progress+10)*100;
                else
                    capacity = (progress-80)*1000;
                app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].setDesiredValueFloat(capacity);
            }
            @Override
            public int getCurrentProgress()
            {
                float capacity = app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].getLastValueFloat();
                // Inverse of the two-part scale with rounding to the nearest step, for example
                // 2200 mAh gives 12, 11000 gives 91, and 2250 rounds to 23 and so to progress 13.
                if (capacity <= 10000)
                    return Math.round(capacity/100)-10;
                else
                    return Math.round(capacity/1000)+80;
            }
            @Override
            public int getCurrentMax()
            {
                // With 180 as the maximum the slider tops out at 100000 mAh.
                return 180;
            }
        });
        capacityRow.addText("Restart required to apply change");
        capacityRow.setVisibility(View.GONE);
        
        //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        fullCellVoltage = expandableRowListView.addSliderRow("Cell Voltage when full and under 5C load", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                // Progress 0 to 50 gives 3.70 to 4.20 V in 0.01 V steps, so the 4.05 V default
                // sits at progress 35.
                app.mavlinkDrone.px4Parameters.batteryFullyCharged5CLoadCellVoltage[parameterIndex].setDesiredValueFloat((progress + 370)/100.0f);
            }
            @Override
            public int getCurrentProgress()
            {
                float value = app.mavlinkDrone.px4Parameters.batteryFullyCharged5CLoadCellVoltage[parameterIndex].getLastValueFloat();
                // Math.round absorbs float error such as 4.05f times 100 being slightly below 405,
                // which plain truncation would turn into 34 instead of 35.
                return Math.round(value*100) - 370;
            }
            @Override
            public int getCurrentMax()
            {
                return 50;
            }
        });
        fullCellVoltage.addText("Default:  4.05 V\nRestart required to apply change");
        fullCellVoltage.setVisibility(View.GONE);
        
        //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        emptyCellVoltage = expandableRowListView.addSliderRow("Cell Voltage when empty and under 5C load", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                // Progress 0 to 50 gives 3.20 to 3.70 V, so the 3.5 V default sits at progress 30.
                app.mavlinkDrone.px4Parameters.batteryVoltage5CLoadEmpty[parameterIndex].setDesiredValueFloat((progress + 320)/100.0f);
            }
            @Override
            public int getCurrentProgress()
            {
                float value = app.mavlinkDrone.px4Parameters.batteryVoltage5CLoadEmpty[parameterIndex].getLastValueFloat();
                // Rounded for the same float reason as the full-cell slider; a stored value
                // outside 3.20 to 3.70 V gives a progress outside 0 to 50.
                return Math.round(value*100) - 320;
            }
            @Override
            public int getCurrentMax()
            {
                return 50;
            }
        });
        emptyCellVoltage.addText("Default:  3.5 V\nRestart required to apply change");
        emptyCellVoltage.setVisibility(View.GONE);
        
        //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        cellVoltageDrop = expandableRowListView.addSliderRow("Voltage drop per cell due to 20C load increase", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                // Progress 0 to 43 gives 0.07 to 0.50 V per cell, so the 0.3 V default sits at
                // progress 23.
                app.mavlinkDrone.px4Parameters.batteryVoltageLoadDrop[parameterIndex].setDesiredValueFloat((progress + 7)/100.0f);
            }
            @Override
            public int getCurrentProgress()
            {
                float value = app.mavlinkDrone.px4Parameters.batteryVoltageLoadDrop[parameterIndex].getLastValueFloat();
                // Inverse mapping, for example 0.3 V gives round(30) minus 7, which is 23.
                return Math.round(value*100) - 7;
            }
            @Override
            public int getCurrentMax()
            {
                return 43;
            }
        });
        cellVoltageDrop.addText("Default:  0.3 V\nNot used if internal resistance is specified.\nRestart required to apply change");
        cellVoltageDrop.setVisibility(View.GONE);
        
        //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        cellInternalResistance = expandableRowListView.addSliderRow("Cell internal resistance", new SliderRowCallbacks()
        {
            @Override
            public void onProgressChanged(int progress, int max)
            {
                // Progress 0 stores -1, which render shows as using the voltage drop instead;
                // progress 1 to 21 stores 0.00 to 0.20 ohm.
                if (progress == 0)
                    app.mavlinkDrone.px4Parameters.batteryInternalResistance[parameterIndex].setDesiredValueFloat(-1.0f);
                else
                    app.mavlinkDrone.px4Parameters.batteryInternalResistance[parameterIndex].setDesiredValueFloat((progress-1)/100.0f);
            }
            @Override
            public int getCurrentProgress()
            {
                float value = app.mavlinkDrone.px4Parameters.batteryInternalResistance[parameterIndex].getLastValueFloat();
                // Any negative stored value is treated as the -1 setting and puts the slider at 0.
                if (value < 0)
                    return 0;
                // For example 0.05 ohm gives round(5) plus 1, which is 6; the slider's 21 maximum
                // matches 0.20 ohm.
                return Math.round(value*100) + 1;
            }
            @Override
            public int getCurrentMax()
            {
                return 21;
            }
        });
        cellInternalResistance.addText("Restart required to apply change");
        cellInternalResistance.setVisibility(View.GONE);
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------    
    @Override
    protected void render()
    {
        
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------
        if (app.mavlinkDrone.systemBatteryVoltageMillivolts == 65535)
            systemBatteryVoltage.setDescription(null);
        else
            systemBatteryVoltage.setDescription(String.format("%.03f V", app.mavlinkDrone.systemBatteryVoltage));
        
        // As with the 65535 millivolt check above, a raw reading of -1 centiamps means no current
        // reading and clears the description; the shown amps come from the separate float field,
        // not the raw one.
        if (app.mavlinkDrone.systemBatteryCurrentCentiAmps == -1)
            systemBatteryCurrent.setDescription(null);
        else
            systemBatteryCurrent.setDescription(String.format("%.02f A", app.mavlinkDrone.systemBatteryCurrent));
                    
        // A value of -1 means unknown; otherwise %d%% shows a whole percentage such as 57%.
        if (app.mavlinkDrone.systemBatteryEnergyPercentRemaining == -1)
            systemBatteryEnergyPercent.setDescription(null);
        else
            systemBatteryEnergyPercent.setDescription(String.format("%d%%", app.mavlinkDrone.systemBatteryEnergyPercentRemaining));
        
        //-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        monitoringInformationSource.updateDescription();
                
        // Only when the source reads 0, the Power Module entry, are the detail rows refreshed and
        // shown; for any other value the else branch hides them and their descriptions are left as
        // they were.
        if (app.mavlinkDrone.px4Parameters.batterySource[parameterIndex].getLastValueS32(-1) == 0)
        {
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryVoltageMonitorChannel[parameterIndex].getLastTimeReceivedValue() == 0)
                voltageChannel.setDescription(null);
            else
            {
                int value = app.mavlinkDrone.px4Parameters.batteryVoltageMonitorChannel[parameterIndex].getLastValueS32();
                // -1 is the board default, matching slider progress 0.
                if (value == -1)
                    voltageChannel.setDescription("Board default");
                else
                    voltageChannel.setDescription(Integer.toString(value));
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryVoltageDivider[parameterIndex].getLastTimeReceivedValue() == 0)
                voltageDivider.setDescription(null);
            else
            {
                float value = app.mavlinkDrone.px4Parameters.batteryVoltageDivider[parameterIndex].getLastValueFloat();
                // Exact comparison with -1.0f, so only a stored value of exactly -1 is shown as
                // the board default.
                if (value == -1.0f)
                    voltageDivider.setDescription("Board default");
                else
                    voltageDivider.setDescription(String.format("%f    V actual / V measured", value)); 
            }
            // While the edit row holds text, it is parsed and sent as the desired divider on every
            // render pass, so the typed value keeps being requested until the text is cleared.
            String text = voltageDivider.getText();
            if (text.length() > 0)
            {
                try
                {
                    // Input that does not parse, such as a lone minus sign while the user is
                    // typing, throws and is ignored, leaving the desired value unchanged; -1
                    // parses and selects the board default.
                    float divider = Float.parseFloat(text);
                    app.mavlinkDrone.px4Parameters.batteryVoltageDivider[parameterIndex].setDesiredValueFloat(divider);
                }
                catch (Exception e)
                {
                }
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryCurrentMonitorChannel[parameterIndex].getLastTimeReceivedValue() == 0)
                currentChannel.setDescription(null);
            else
            {
                int value = app.mavlinkDrone.px4Parameters.batteryCurrentMonitorChannel[parameterIndex].getLastValueS32();
                if (value == -1)
                    currentChannel.setDescription("Board default");
                else
                    currentChannel.setDescription(Integer.toString(value));
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryAmpsPerVolt[parameterIndex].getLastTimeReceivedValue() == 0)
                currentPerVolt.setDescription(null);
            else
            {
                float value = app.mavlinkDrone.px4Parameters.batteryAmpsPerVolt[parameterIndex].getLastValueFloat();
                // -1 is shown as the board default, as the hint text of this row says.
                if (value == -1)
                    currentPerVolt.setDescription("Board default");
                else
                    currentPerVolt.setDescription(String.format("%f    A actual / V measured", value));
            }
            // Same per-pass parse and send as for the voltage divider, with unparsable text
            // ignored.
            String text2 = currentPerVolt.getText();
            if (text2.length() > 0)
            {
                try
                {
                    float value = Float.parseFloat(text2);
                    app.mavlinkDrone.px4Parameters.batteryAmpsPerVolt[parameterIndex].setDesiredValueFloat(value);
                }
                catch (Exception e)
                {
                }
            }

            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryNCells[parameterIndex].getLastTimeReceivedValue() == 0)
                numCellsRow.setDescription(null);
            else
            {
                int value = app.mavlinkDrone.px4Parameters.batteryNCells[parameterIndex].getLastValueS32();
                // The cell count is shown in series notation, for example 4 gives 4S.
                numCellsRow.setDescription(value + "S");
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].getLastTimeReceivedValue() == 0)
                capacityRow.setDescription(null);
            else
            {
                float value = app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].getLastValueFloat();
                // Capacity is shown rounded to whole mAh, matching the rounding in getSummary.
                capacityRow.setDescription(Math.round(value) + " mAh");
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryFullyCharged5CLoadCellVoltage[parameterIndex].getLastTimeReceivedValue() == 0)
                fullCellVoltage.setDescription(null);
            else
            {
                float value = app.mavlinkDrone.px4Parameters.batteryFullyCharged5CLoadCellVoltage[parameterIndex].getLastValueFloat();
                fullCellVoltage.setDescription(String.format("%.02f V", value));
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryVoltage5CLoadEmpty[parameterIndex].getLastTimeReceivedValue() == 0)
                emptyCellVoltage.setDescription(null);
            else
            {
                float value = app.mavlinkDrone.px4Parameters.batteryVoltage5CLoadEmpty[parameterIndex].getLastValueFloat();
                emptyCellVoltage.setDescription(String.format("%.02f V", value));
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryVoltageLoadDrop[parameterIndex].getLastTimeReceivedValue() == 0)
                cellVoltageDrop.setDescription(null);
            else
            {
                float value = app.mavlinkDrone.px4Parameters.batteryVoltageLoadDrop[parameterIndex].getLastValueFloat();
                cellVoltageDrop.setDescription(String.format("%.02f V", value));
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            if (app.mavlinkDrone.px4Parameters.batteryInternalResistance[parameterIndex].getLastTimeReceivedValue() == 0)
                cellInternalResistance.setDescription(null);
            else
            {
                float value = app.mavlinkDrone.px4Parameters.batteryInternalResistance[parameterIndex].getLastValueFloat();
                // A negative value is the setting that slider progress 0 stores, meaning the
                // voltage drop parameter is used instead of a resistance.
                if (value < 0)
                    cellInternalResistance.setDescription("Use voltage drop under load instead");
                else
                    cellInternalResistance.setDescription(String.format("%.02f \u03a9", value));
            }
        
            //-----------------------------------------------------------------------------------------------------------------------------------------
            voltageChannel.setVisibility(View.VISIBLE);
            voltageDivider.setVisibility(View.VISIBLE);
            currentChannel.setVisibility(View.VISIBLE);
            currentPerVolt.setVisibility(View.VISIBLE);
            numCellsRow.setVisibility(View.VISIBLE);
            capacityRow.setVisibility(View.VISIBLE);
            fullCellVoltage.setVisibility(View.VISIBLE);
            emptyCellVoltage.setVisibility(View.VISIBLE);
            cellVoltageDrop.setVisibility(View.VISIBLE);
            cellInternalResistance.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hides the same ten rows that the branch above shows, so they keep whatever
            // description they had until the source is 0 again.
            voltageChannel.setVisibility(View.GONE);
            voltageDivider.setVisibility(View.GONE);
            currentChannel.setVisibility(View.GONE);
            currentPerVolt.setVisibility(View.GONE);
            numCellsRow.setVisibility(View.GONE);
            capacityRow.setVisibility(View.GONE);
            fullCellVoltage.setVisibility(View.GONE);
            emptyCellVoltage.setVisibility(View.GONE);
            cellVoltageDrop.setVisibility(View.GONE);
            cellInternalResistance.setVisibility(View.GONE);
        }        
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static String getSummary(int parameterIndex)
    {
        // Being static, this method fetches the application itself instead of using the instance
        // field.
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
        
        // Until the source parameter has been received, the summary is just the Unknown text.
        if (app.mavlinkDrone.px4Parameters.batterySource[parameterIndex].getLastTimeReceivedValue() == 0)
        {
            return unknown;
        }
        int batterySourceValue = app.mavlinkDrone.px4Parameters.batterySource[parameterIndex].getLastValueS32();
        int i;
        // After the loop i is the matching index, or sourceStrings.size() if no entry matched,
        // which the check below relies on.
        for (i = 0; i < sourceStrings.size(); i++)
        {
            if (sourceValues[i] == batterySourceValue)
                break;
        }
        if (i >= sourceStrings.size())
            return "Unrecognized monitoring source parameter value ("+batterySourceValue+")";
        else
        {
            // Index 1 is the Power Module entry; only it gets cell count and capacity appended,
            // each only once received, for example "Power Module   \t4S   \t5000 mAh".
            if (i == 1)
            {
                // With no cell count yet, the summary shows the capacity alone if it has arrived,
                // or just the source label.
                if (app.mavlinkDrone.px4Parameters.batteryNCells[parameterIndex].getLastTimeReceivedValue() == 0)
                {
                    if (app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].getLastTimeReceivedValue() == 0)
                        return sourceStrings.get(i);
                    else
                        return sourceStrings.get(i)+"   \t"+Math.round(app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].getLastValueFloat())+" mAh";
                }
                else
                {
                    // With the cell count received, the capacity is added after it only if it has
                    // also arrived.
                    if (app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].getLastTimeReceivedValue() == 0)
                        return sourceStrings.get(i)+"   \t"+app.mavlinkDrone.px4Parameters.batteryNCells[parameterIndex].getLastValueS32()+"S";
                    else
                        return sourceStrings.get(i)+"   \t"+app.mavlinkDrone.px4Parameters.batteryNCells[parameterIndex].getLastValueS32()+"S   \t"+Math.round(app.mavlinkDrone.px4Parameters.batteryCapacity[parameterIndex].getLastValueFloat())+" mAh";
                }
            }
            else
                return sourceStrings.get(i);
        }
    }
}
