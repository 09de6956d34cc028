/*
 * Hub screen that links to the MAVLink configuration screens, with each link row showing live
 * status. onCreate adds the rows and their click targets. render runs periodically and scans the
 * communications tracker for endpoints heard from in the last five seconds. It counts those
 * endpoints and checks whether the flight controller, camera and gimbal addresses held by
 * mavlinkDrone are among them. Matching rows show their MAVLink address and the others show
 * "Disconnected". The flight controller link picks its target screen by the drone's firmware type
 * at click time.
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

public class MavlinkAdvancedConfigActivity extends PeriodicRenderingActivity
{
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;
    LinkRow connectedDevicesRow;
    LinkRow appRcControlRow;
    LinkRow flightControllerConfigRow;
    LinkRow workswellConfigRow;
    LinkRow workswellParameterSetupRow;
    LinkRow gremsyConfigRow;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_advanced_config);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        connectedDevicesRow = expandableRowListView.addLinkRow("MAVLink Communications", new LinkRowCallbacks()
        {
            @Override
            public void onClick() {
                Intent intent = new Intent(MavlinkAdvancedConfigActivity.this, MavlinkConnectedComponentsActivity.class);
                startActivity(intent);
            }
        });
        appRcControlRow = expandableRowListView.addLinkRow("App control via RC channels", new LinkRowCallbacks()
        {
            @Override
            public void onClick() {
                Intent intent = new Intent(MavlinkAdvancedConfigActivity.this, AppRcControlConfigActivity.class);
                startActivity(intent);
            }
        });
        flightControllerConfigRow = expandableRowListView.addLinkRow("Flight Controller Parameters", new LinkRowCallbacks()
        {
            // firmwareType is read when the row is clicked, not when it was built. Any value other
            // than 0 or 1 makes the click do nothing.
            @Override public void onClick()
            {
                // 0 = PX4, 1 = ArduPilot
                if (app.mavlinkDrone.firmwareType == 0)
                {
                    Intent px4Intent = new Intent(MavlinkAdvancedConfigActivity.this, Px4FlightControllerConfigActivity.class);
                    startActivity(px4Intent);
                }
                else if (app.mavlinkDrone.firmwareType == 1)
                {
                    Intent intent = new Intent(MavlinkAdvancedConfigActivity.this, ArducopterAdvancedConfigActivity.class);
                    startActivity(intent);
                }
            }
        });
        gremsyConfigRow = expandableRowListView.addLinkRow("Gremsy Gimbal Parameters", new LinkRowCallbacks()
        {
            @Override public void onClick()
            {
                Intent gremsyIntent = new Intent(MavlinkAdvancedConfigActivity.this, GremsySetupActivity.class);
                startActivity(gremsyIntent);
            }
        });

        // In render, this row's description also carries the camera vendor and model when they are
        // known.
        workswellConfigRow = expandableRowListView.addLinkRow("Workswell Camera Config", new LinkRowCallbacks()
        {
            @Override public void onClick() {
                Intent intent = new Intent(MavlinkAdvancedConfigActivity.this, WorkswellConfigActivity.class);
                startActivity(intent);
            }
        });

        workswellParameterSetupRow = expandableRowListView.addLinkRow("Workswell Parameters", new LinkRowCallbacks()
        {
            @Override public void onClick() {
                Intent intent = new Intent(MavlinkAdvancedConfigActivity.this, WirisProParameterSetupActivity.class);
                startActivity(intent);
            }
        });
        // The row is created with a working click target but hidden. GONE also removes it from the
        // layout, so nothing here leads to WirisProParameterSetupActivity.
        workswellParameterSetupRow.setVisibility(View.GONE);
    }

    @Override protected void render()
    {
        // Counts every endpoint heard within the window, including ones that match none of the
        // three known addresses.
        int numDevices = 0;
        long currentTime = System.currentTimeMillis();
        boolean flightControllerConnected = false;
        boolean workswellCameraConnected = false;
        boolean gremsyGimbalConnected = false;

        for (int i=0; i<app.mavlinkDrone.mavLinkProtocol.communicationsTracker.numSystemsAndComponentsTracked; i++)
        {
            // An entry counts as connected only if its last message is under 5000 ms old. A
            // message 4999 ms old passes; one 5000 ms old does not.
            if (currentTime - app.mavlinkDrone.mavLinkProtocol.communicationsTracker.lastTimeReceivedMessage[i] < 5000L)
            {
                numDevices++;
                // System id in the high byte, component id in the low byte
                int systemId = ((app.mavlinkDrone.mavLinkProtocol.communicationsTracker.systemAndComponentIds[i] >> 8) & 0xFF);
                // Example: a packed id of 0x0164 gives system 1 and component 100.
                int componentId = (app.mavlinkDrone.mavLinkProtocol.communicationsTracker.systemAndComponentIds[i] & 0xFF);

                // The flight controller is matched on component 1 only. Because this is an else-if
                // chain, an entry matching the flight controller is not checked against the camera
                // or gimbal, and one matching the camera is not checked against the gimbal.
                if (systemId==app.mavlinkDrone.systemIdOfFlightController && componentId==1)
                    flightControllerConnected = true;
                else if (systemId== app.mavlinkDrone.systemIdOfCamera && componentId== app.mavlinkDrone.componentIdOfCamera)
                    workswellCameraConnected = true;
                else if (systemId== app.mavlinkDrone.systemIdOfGimbal && componentId== app.mavlinkDrone.componentIdOfGimbal)
                    gremsyGimbalConnected = true;
            }
        }

        connectedDevicesRow.setDescription(numDevices + " devices");
        // The summary text comes from a static method on the RC control screen, so it is available
        // without that screen running.
        appRcControlRow.setDescription(AppRcControlConfigActivity.getSummary());

        // Component 1 is printed as a constant, matching the check made in the loop above.
        if (flightControllerConnected)
            flightControllerConfigRow.setDescription("MAVLink address: " + app.mavlinkDrone.systemIdOfFlightController + "." + 1);
        else
            flightControllerConfigRow.setDescription("Disconnected");

        if (workswellCameraConnected)
        {
            // Vendor and model are looked up separately. A known model with an unknown vendor
            // falls through to "Unknown Camera Model".
            String cameraVendor = app.mavlinkDrone.getCameraVendorNameOrNullIfUnknown();
            String cameraName = app.mavlinkDrone.getCameraNameOrNullIfUnknown(0);
            if (cameraVendor!=null && cameraName!=null)
                workswellConfigRow.setDescription("MAVLink address: " + app.mavlinkDrone.systemIdOfCamera + "." + app.mavlinkDrone.componentIdOfCamera + ": " + cameraVendor + " " + cameraName);
            else if (cameraVendor!=null)
                workswellConfigRow.setDescription("MAVLink address: " + app.mavlinkDrone.systemIdOfCamera + "." + app.mavlinkDrone.componentIdOfCamera + ": Unknown " + cameraVendor + " Camera");
            else
                workswellConfigRow.setDescription("MAVLink address: " + app.mavlinkDrone.systemIdOfCamera + "." + app.mavlinkDrone.componentIdOfCamera + ": Unknown Camera Model");
        }
        else
            workswellConfigRow.setDescription("Disconnected");

        if (gremsyGimbalConnected)
            gremsyConfigRow.setDescription("MAVLink address " + app.mavlinkDrone.systemIdOfGimbal + "." + app.mavlinkDrone.componentIdOfGimbal);
        else
            gremsyConfigRow.setDescription("Disconnected");

    }
}
