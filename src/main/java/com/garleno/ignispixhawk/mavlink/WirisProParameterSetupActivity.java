/*
 * Lets the user pick the camera's main layout from a single radio-button row and keeps that row in
 * step with the drone. Picking a name writes the matching number 0 to 3 as the desired value of
 * layoutMain on the shared drone object. Reading goes the other way, turning the last reported
 * number back into a name. Each periodic render refreshes the row so it follows later reports.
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

public class WirisProParameterSetupActivity extends PeriodicRenderingActivity {

    /**
     * Application singleton, cast so that mavlinkDrone can be reached; the cast throws
     * ClassCastException if StaticApp holds another application type.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;
    RadioButtonRow layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        ArrayList<String> views = new ArrayList<>();
        views.add("Inspection");
        views.add("Security");
        views.add("Fullscreen");
        views.add("Blended");
        layout = expandableRowListView.addRadioButtonRow("Layout", views, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int index, String value) {
                // A value that is none of the four names leaves the parameter untouched.
                if (value == "Inspection") {
                    app.mavlinkDrone.wirisProParameters.layoutMain.setDesiredValueS64(0);
                }
                else if (value == "Security") {
                    app.mavlinkDrone.wirisProParameters.layoutMain.setDesiredValueS64(1);
                }
                else if (value == "Fullscreen") {
                    app.mavlinkDrone.wirisProParameters.layoutMain.setDesiredValueS64(2);
                }
                else if (value == "Blended") {
                    app.mavlinkDrone.wirisProParameters.layoutMain.setDesiredValueS64(3);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> views) {
                // -1 is the fallback passed for when no value is known; it matches no branch, so
                // the method then returns null.
                long layoutValue = app.mavlinkDrone.wirisProParameters.layoutMain.getLastValueS64(-1);
                if (layoutValue == 0) {
                    return "Inspection";
                }
                else if (layoutValue == 1) {
                    return "Security";
                }
                else if (layoutValue == 2) {
                    return "Fullscreen";
                }
                else if (layoutValue == 3) {
                    return "Blended";
                }
                return null;
            }
        });
    }

    @Override
    protected void render() {
        long currentTime = System.currentTimeMillis();

        // Refreshes the row's text every render period, so it follows the latest reported layout
        // without reopening the screen.
        layout.updateDescription();
    }
}
