/*
 * Builds a flight controller settings screen as a list of rows in an ExpandableRowListView and
 * refreshes their text in render(). Radio rows read and write individual PX4 parameters through
 * app.mavlinkDrone.px4Parameters. Link rows open sub-screens, some of which take an index through
 * a static field set just before launch. Display rows show the reboot action and the firmware
 * version. The rows are created once in onCreate and kept in fields so render() can update their
 * descriptions and types from the drone's current state.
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
import com.garleno.sharedlibrary.expandable_row_list.Row;

import java.util.ArrayList;

public class Px4FlightControllerConfigActivity extends PeriodicRenderingActivity {
    /**
     * The application singleton is fetched and cast when the activity is constructed, so every
     * callback below reaches the drone through this one reference.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
    ExpandableRowListView expandableRowListView;
    RadioButtonRow altaAllowAnyGCS;
    RadioButtonRow allowArmingWithoutGPS;
    RadioButtonRow sdLogMode;
    LinkRow mav0Row;
    LinkRow mav1Row;
    LinkRow mav2Row;
    LinkRow channelsRow;
    LinkRow gimbalRow;
    LinkRow battery0row;
    LinkRow battery1row;
    LinkRow battery2row;
    LinkRow allParametersRow;
    /**
     * Plain display rows: one holds a reboot button, the other only shows text set in render().
     */
    Row flightControllerFirmwareVersion;
    Row rebootFlightControllerRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the list lookup below finds nothing.
        setContentView(R.layout.activity_arducopter_advanced_config);

        expandableRowListView = findViewById(R.id.mavlink_settings);

        // The reboot row is added first, so it sits at the top of the list, above the parameter
        // rows whose changes it may be needed to apply.
        rebootFlightControllerRow = expandableRowListView.addDisplayRow("Reboot flight controller");
        rebootFlightControllerRow.setDescription("Some parameter changes will only apply after a reboot");
        rebootFlightControllerRow.changeType(2);
        rebootFlightControllerRow.addButton("REBOOT FLIGHT CONTROLLER", -1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only issues the reboot request through the drone object; nothing on
                // this screen waits for or reports the outcome.
                app.mavlinkDrone.rebootFlightController();
            }
        });

        // The strings in this list serve as both the displayed labels and the values that
        // getCurrentValue must return. Any text change has to be made in the list, in onSelect and
        // in getCurrentValue together.
        ArrayList<String> allowOnlyAltaOptions = new ArrayList<>();
        allowOnlyAltaOptions.add("Only the Alta version of QGroundControl");
        allowOnlyAltaOptions.add("Any app");
        altaAllowAnyGCS = expandableRowListView.addRadioButtonRow("Alta: Apps allowed to adjust parameters", allowOnlyAltaOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int whichOne, String rowName) {
                if (rowName == "Only the Alta version of QGroundControl") {
                    app.mavlinkDrone.px4Parameters.altaEnableAnyGCS.setDesiredValueS32(0);
                }
                else if (rowName == "Any app") {
                    app.mavlinkDrone.px4Parameters.altaEnableAnyGCS.setDesiredValueS32(1);
                }
            }

            @Override
            public String getCurrentValue(ArrayList<String> allRowNames) {
                // -1 is passed as the fallback for a value not yet known. Since only 0 and 1 map
                // to a label, both the fallback and any other stored value give null, for example
                // a stored 2 returns null.
                int value = app.mavlinkDrone.px4Parameters.altaEnableAnyGCS.getLastValueS32(-1);
                if (value == 0) { return "Only the Alta version of QGroundControl"; }
                else if (value == 1) { return "Any app"; }
                return null;
            }
        });
        // The extra text marks this row's change as needing a restart, matching the reboot row's
        // description at the top.
        altaAllowAnyGCS.addText("Restart required to apply change");

        ArrayList<String> disabledEnabledOptions = new ArrayList<>();
        disabledEnabledOptions.add("Disabled");
        disabledEnabledOptions.add("Enabled");
        allowArmingWithoutGPS = expandableRowListView.addRadioButtonRow("Allow arming without GPS signal", disabledEnabledOptions, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int whichOne, String rowName) {
                if (rowName == "Disabled") { app.mavlinkDrone.px4Parameters.allowArmingWithoutGPS.setDesiredValueS32(0); }
                else if (rowName == "Enabled") { app.mavlinkDrone.px4Parameters.allowArmingWithoutGPS.setDesiredValueS32(1); }
            }

            @Override
            public String getCurrentValue(ArrayList<String> allRowNames) {
                // Same mapping as the row above: 0 gives "Disabled", 1 gives "Enabled", and the -1
                // fallback or any other number gives null.
                int value = app.mavlinkDrone.px4Parameters.allowArmingWithoutGPS.getLastValueS32(-1);
                if (value == 0) { return "Disabled"; }
                else if (value == 1) { return "Enabled"; }
                return null;
            }
        });

        // Labels are listed in the order of their parameter values -1 through 4. Index in this
        // list is therefore one more than the value written, for example "Boot to Shutdown" at
        // index 3 stores 2.
        ArrayList<String> logModeNames = new ArrayList<>();
        logModeNames.add("Disabled");
        logModeNames.add("Arm to Disarm");
        logModeNames.add("Boot to Disarm");
        logModeNames.add("Boot to Shutdown");
        logModeNames.add("Depending on AUX1 RC Channel");
        logModeNames.add("1st Arm to Shutdown");
        sdLogMode = expandableRowListView.addRadioButtonRow("SD Logging period", logModeNames, new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int whichOne, String rowName) {
                if (rowName == "Disabled") { app.mavlinkDrone.px4Parameters.sdLogMode.setDesiredValueS32(-1); }
                else if (rowName == "Arm to Disarm") { app.mavlinkDrone.px4Parameters.sdLogMode.setDesiredValueS32(0); }
                else if (rowName == "Boot to Disarm") { app.mavlinkDrone.px4Parameters.sdLogMode.setDesiredValueS32(1); }
                else if (rowName == "Boot to Shutdown") { app.mavlinkDrone.px4Parameters.sdLogMode.setDesiredValueS32(2); }
                else if (rowName == "Depending on AUX1 RC Channel") { app.mavlinkDrone.px4Parameters.sdLogMode.setDesiredValueS32(3); }
                else if (rowName == "1st Arm to Shutdown") { app.mavlinkDrone.px4Parameters.sdLogMode.setDesiredValueS32(4); }
            }

            @Override
            public String getCurrentValue(ArrayList<String> allRowNames) {
                // -2 as default, since -1 is a valid mode ("Disabled")
                int value = app.mavlinkDrone.px4Parameters.sdLogMode.getLastValueS32(-2);
                // Worked case: a stored 3 returns "Depending on AUX1 RC Channel", while the -2
                // fallback matches no branch and falls through to null.
                if (value == -1) { return "Disabled"; }
                else if (value == 0) { return "Arm to Disarm"; }
                else if (value == 1) { return "Boot to Disarm"; }
                else if (value == 2) { return "Boot to Shutdown"; }
                else if (value == 3) { return "Depending on AUX1 RC Channel"; }
                else if (value == 4) { return "1st Arm to Shutdown"; }
                return null;
            }
        });
        // Like the row for allowed apps, the logging period only takes effect after a restart.
        sdLogMode.addText("Restart required to apply change");

        mav0Row = expandableRowListView.addLinkRow("MAVLink Connection 1", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // The connection index is handed to the next screen through a static field, not
                // through the Intent, so it is assigned before startActivity. The three MAVLink
                // rows differ only in the value 0, 1 or 2.
                Px4MavlinkConfigActivity.parameterIndex = 0;
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4MavlinkConfigActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        mav1Row = expandableRowListView.addLinkRow("MAVLink Connection 2", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Px4MavlinkConfigActivity.parameterIndex = 1;
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4MavlinkConfigActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        mav2Row = expandableRowListView.addLinkRow("MAVLink Connection 3", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Px4MavlinkConfigActivity.parameterIndex = 2;
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4MavlinkConfigActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        channelsRow = expandableRowListView.addLinkRow("RC channel assignment", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // Channel assignment and gimbal rows open their screens without setting any index.
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4ChannelAssignmentActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        gimbalRow = expandableRowListView.addLinkRow("Gimbal control", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4GimbalConfigActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        battery0row = expandableRowListView.addLinkRow("Battery Monitoring (deprecated)", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // Battery rows reuse one screen class, choosing 0, 1 or 2 through its static
                // parameterIndex in the same way as the MAVLink rows.
                Px4BatteryConfigActivity.parameterIndex = 0;
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4BatteryConfigActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        battery1row = expandableRowListView.addLinkRow("Battery 1 Monitoring", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Px4BatteryConfigActivity.parameterIndex = 1;
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4BatteryConfigActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        battery2row = expandableRowListView.addLinkRow("Battery 2 Monitoring", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Px4BatteryConfigActivity.parameterIndex = 2;
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, Px4BatteryConfigActivity.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });

        // Only created here; its text comes from the drone's firmware version string on each
        // render().
        flightControllerFirmwareVersion = expandableRowListView.addDisplayRow("Flight controller firmware version");

        // Kept as a local, not a field, because its description is fixed once here and never
        // updated in render().
        LinkRow changesRow = expandableRowListView.addLinkRow("Drone Amplified Alta X Setup", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(Px4FlightControllerConfigActivity.this, AltaXDaParameterChanges.class);
                Px4FlightControllerConfigActivity.this.startActivity(intent);
            }
        });
        changesRow.setDescription("Recommended parameter changes from stock Freefly Alta X configuration");

        allParametersRow = expandableRowListView.addLinkRow("Full parameter list", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                // The full list only opens when sorted parameters exist; with an empty list the
                // click does nothing. render() also switches this row's type on the same
                // condition.
                if (app.mavlinkDrone.allDroneParameters.sortedParameters.size() != 0) {
                    Intent intent = new Intent(Px4FlightControllerConfigActivity.this, MavlinkAllParametersActivity.class);
                    Px4FlightControllerConfigActivity.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void render() {
        // Each radio row rebuilds its description, which presumably comes from getCurrentValue.
        // Parameter values that arrive after onCreate therefore show up without recreating the
        // screen.
        altaAllowAnyGCS.updateDescription();
        allowArmingWithoutGPS.updateDescription();
        sdLogMode.updateDescription();

        // Summaries come from static methods of the sub-screens, called with the same indices 0 to
        // 2 that their rows set before launch, so each row describes the configuration it opens.
        mav0Row.setDescription(Px4MavlinkConfigActivity.getSummary(0));
        mav1Row.setDescription(Px4MavlinkConfigActivity.getSummary(1));
        mav2Row.setDescription(Px4MavlinkConfigActivity.getSummary(2));
        channelsRow.setDescription(Px4ChannelAssignmentActivity.getSummary());
        gimbalRow.setDescription(Px4GimbalConfigActivity.getSummary());
        battery0row.setDescription(Px4BatteryConfigActivity.getSummary(0));
        battery1row.setDescription(Px4BatteryConfigActivity.getSummary(1));
        battery2row.setDescription(Px4BatteryConfigActivity.getSummary(2));

        // The count shown comes from numParametersById, while the type switch below and the click
        // guard test sortedParameters. The two are separate fields, and the shown code does not
        // tie them together.
        allParametersRow.setDescription(app.mavlinkDrone.allDroneParameters.numParametersById+" parameters");
        // Type 0 is chosen while no sorted parameters exist and type 1 once any do, so the row's
        // type tracks the same condition that gates its click.
        if (app.mavlinkDrone.allDroneParameters.sortedParameters.size() == 0) {
            allParametersRow.changeType(0);
        } else {
            allParametersRow.changeType(1);
        }

        // The version string is passed as is on each render, so the row shows whatever the drone
        // object holds at that moment.
        flightControllerFirmwareVersion.setDescription(app.mavlinkDrone.flightSwVersion);
    }
}
