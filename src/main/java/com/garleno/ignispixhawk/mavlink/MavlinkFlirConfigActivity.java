/*
 * A settings screen with two radio-button rows, thermal display mode and color palette. Picking an
 * item sends a MAVLink long command through the application's mavlinkDrone. The index of the
 * picked item is passed as a command argument, so "Thermal" sends 1 and "Rainbow" sends 2. Neither
 * row reports a current value, and render() does nothing, so the screen never reads state back
 * from the drone.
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

public class MavlinkFlirConfigActivity extends PeriodicRenderingActivity {
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;
    RadioButtonRow thermalDisplayMode;
    RadioButtonRow colorPalette;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list view is found inside this layout by its id, and both rows are added to that
        // list.
        setContentView(R.layout.activity_arducopter_serial_config);
        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        {
            final ArrayList<String> items = new ArrayList<String>();
            items.add("Visible");
            items.add("Thermal");
            items.add("Picture-in-Picture");
            thermalDisplayMode = expandableRowListView.addRadioButtonRow("Thermal Display Mode", items, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int i, String t) {
                    // The selected index i (0 to 2, in list order) goes in as the third argument.
                    // The other arguments are fixed for this mode.
                    app.mavlinkDrone.sendCommandLong(200, 100, i, 0, 2, 0, 0, 0, 1, 100, 0, false);
                }

                @Override
                public String getCurrentValue(final ArrayList<String> items) {
                    return null;
                }
            });
        }
        {
            final ArrayList<String> items = new ArrayList<String>();
            items.add("Hot Metal");
            items.add("White Hot");
            items.add("Rainbow");
            colorPalette = expandableRowListView.addRadioButtonRow("Color Palette", items, new RadioButtonRowCallbacks() {
                @Override
                public void onSelect(int i, String t) {
                    // Uses the same argument layout as the display-mode row but a different first
                    // value. The palette index takes the place of the mode index.
                    app.mavlinkDrone.sendCommandLong(202, 0, i, 0, 2, 0, 0, 0, 1, 100, 0, false);
                }

                @Override
                public String getCurrentValue(final ArrayList<String> items) {
                    return null;
                }
            });
        }
    }

    @Override
    protected void render() {
    }
}
