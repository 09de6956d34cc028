/*
 * Shows one radio row for the whole arming-check bitmask and one row per specific check, each
 * reading and toggling a single bit of the armingChecks parameter held by app.mavlinkDrone. Every
 * onSelect starts from the last received mask and writes the modified mask back as the desired
 * value, so selections are ignored until the drone has reported the parameter. render() refreshes
 * all rows, and the static getSummary() lets the parent screen describe the mask as All, None or
 * Some.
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

import java.util.ArrayList;

public class ArducopterArmingChecksActivity extends PeriodicRenderingActivity {

    static final String disabled = "Disabled";
    static final String enabled = "Enabled";
    /**
     * Shared by all bit rows. Index 0 is Disabled and 1 is Enabled, matching the bit value, so a
     * bit reads straight into an index and a selection index writes straight into a bit.
     */
    static ArrayList<String> strings;

    ExpandableRowListView expandableRowListView;
    IgnisPixhawkApplication app;

    RadioButtonRow all;
    /**
     * Sized 18 to match labels and bitNumbers in onCreate; render() loops over every entry, so all
     * three must keep the same length.
     */
    RadioButtonRow[] specific;

    static
    {
        strings = new ArrayList<>();
        strings.add(disabled);
        strings.add(enabled);
    }

    public ArducopterArmingChecksActivity() {
        app = (IgnisPixhawkApplication) StaticApp.getInstance();
        specific = new RadioButtonRow[18];
    }

    /**
     * Static so the parent screen can call it without this activity. For example, 1 or 0x000FFDFE
     * gives "All", 0 gives "None", 2 (barometer only) gives "Some", and the -1 fallback gives
     * null.
     */
    public static String getSummary()
    {
        int value = (int) IgnisPixhawkApplication.getInstance().mavlinkDrone.arducopterParameters.armingChecks.getLastValueFloat(-1);
        if (value == -1)
            return null;
        // bit 0 enables all checks; otherwise every specific check bit (1..19 except 9) must be set
        else if ((value & 1) == 1 || (value & 0x000FFDFE) == 0x000FFDFE)
            return "All";
        else if (value == 0)
            return "None";
        else
            return "Some";
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Reuses the advanced-config layout for its mavlink_settings list.
        setContentView(R.layout.activity_arducopter_advanced_config );
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        {
            ArrayList<String> allOptions = new ArrayList<>();
            allOptions.add("Only the following specific checks");
            allOptions.add("Enabled");
            all = expandableRowListView.addRadioButtonRow("All Checks", allOptions, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int selectionIndex, String desiredOption) {
                    // Sets or clears only bit 0 of the last received mask, leaving the specific
                    // bits untouched; for example, old 6 with Enabled writes 7. While the value is
                    // -1, the selection is ignored.
                    int old = (int) app.mavlinkDrone.arducopterParameters.armingChecks.getLastValueFloat(-1);
                    if (old != -1) {
                        if (selectionIndex == 1)
                            app.mavlinkDrone.arducopterParameters.armingChecks.setDesiredValueFloat(old | 1);
                        else
                            app.mavlinkDrone.arducopterParameters.armingChecks.setDesiredValueFloat(old & (~1));
                    }
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    // value & 1 indexes allOptions, so the option order must stay 0 = specific
                    // checks, 1 = all.
                    if (app.mavlinkDrone.arducopterParameters.armingChecks.getLastTimeReceivedValue() == 0)
                        return null;
                    int value = (int) app.mavlinkDrone.arducopterParameters.armingChecks.getLastValueFloat();
                    return allOptions.get(value & 1);
                }
            });
        }

        final String labels[] = new String[] { "Barometer Check", "Compass Check", "GPS Lock Check", "INS Check", "Parameters Check", "RC Channels Check", "Board Voltage Check", "Battery Level Check", "Logging Available Check", "Hardware safety Switch Check", "GPS Configuration Check", "System Check", "Mission Check", "Rangefinder Check", "Camera Check", "Aux Auth Check", "Visual Odometry Check", "FFT Check" };
        // Parallel to labels. Bit 9 is skipped, matching the mask used in getSummary.
        final int[] bitNumbers = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

        for (int i = 0; i < labels.length; ++i)
        {
            // An anonymous class cannot take constructor arguments, so initialize() stores this
            // row's bit number in its own field and returns the instance. Each row therefore keeps
            // a different bitIndex.
            RadioButtonRowCallbacks callbacks = new RadioButtonRowCallbacks() {
                int bitIndex;
                public RadioButtonRowCallbacks initialize(int bitIndex)
                {
                    this.bitIndex = bitIndex;
                    return this;
                }
                @Override
                public void onSelect(int selectionIndex, String desiredOption) {
                    // For example, old = 0x2 with bitIndex 5 set to Enabled writes 0x22, and
                    // Disabled on bitIndex 1 writes 0x0.
                    int old = (int) app.mavlinkDrone.arducopterParameters.armingChecks.getLastValueFloat(-1);
                    if (old != -1) {
                        if (selectionIndex == 1)
                            app.mavlinkDrone.arducopterParameters.armingChecks.setDesiredValueFloat(old | (1 << bitIndex));
                        else if (selectionIndex == 0)
                            app.mavlinkDrone.arducopterParameters.armingChecks.setDesiredValueFloat(old & ~(1 << bitIndex));
                    }
                }

                @Override
                public String getCurrentValue(ArrayList<String> options) {
                    if (app.mavlinkDrone.arducopterParameters.armingChecks.getLastTimeReceivedValue() == 0)
                        return null;
                    int value = (int) app.mavlinkDrone.arducopterParameters.armingChecks.getLastValueFloat();
                    // Shifts the wanted bit down to position 0 and uses it as the index into
                    // strings.
                    return strings.get((value >> bitIndex) & 1);
                }
            }.initialize(bitNumbers[i]);
            specific[i] = expandableRowListView.addRadioButtonRow(labels[i], strings, callbacks);
        }
    }

    @Override
    protected void render()
    {
        // Re-queries the current value of the "All Checks" row and every specific row.
        all.updateDescription();
        for (int i = 0; i < specific.length; ++i)
            specific[i].updateDescription();
    }
}
