/*
 * Shows the Gremsy gimbal parameters held in mavlinkDrone.gremsyParameters as a list of rows. The
 * list has one link to the PX4 gimbal control screen, seven slider rows that edit parameters
 * through FloatParameterSliderRowCallbacks, and a read-only firmware version row. onCreate builds
 * the rows once and keeps them in fields. render is called repeatedly by
 * PeriodicRenderingActivity; it reads the same parameter objects and writes their latest received
 * values into the row descriptions. The sliders and the descriptions therefore share the parameter
 * objects but are driven separately.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.os.Bundle;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;

public class GremsySetupActivity extends PeriodicRenderingActivity
{
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;
    /**
     * render uses these row fields without null checks, so onCreate must assign them before the
     * first render.
     */
    LinkRow flightControllerGimbalConfig;
    SliderRow orientationRate;
    SliderRow heartbeatRate;
    SliderRow statusRate;
    SliderRow encoderValueRate;
    SliderRow rawImuRate;
    SliderRow maxPitch;
    SliderRow minPitch;
    Row version;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);

        // Read once here; each slider callback below is handed a parameter object taken from this
        // drone at creation time.
        MavlinkDrone mavlinkDrone = IgnisPixhawkApplication.getInstance().mavlinkDrone;

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);

        // Opens the screen for gimbal settings that are stored on the flight controller rather
        // than on the gimbal.
        flightControllerGimbalConfig = expandableRowListView.addLinkRow("Gimbal control configuration", new LinkRowCallbacks()
        {
            @Override public void onClick()
            {
                Intent intent = new Intent(GremsySetupActivity.this, Px4GimbalConfigActivity.class);
                startActivity(intent);
            }
        });
        flightControllerGimbalConfig.setDescription("Settings for controlling the gimbal are saved on the flight controller");

        // The last argument divides the span of the two before it evenly. Here (100 - 5) / 19 = 5;
        // for heartbeat it is (20 - 1) / 19 = 1, for status (20 - 0) / 20 = 1, and for the
        // MOUNT_STATUS and RAW_IMU rates (100 - 0) / 20 = 5.
        orientationRate = expandableRowListView.addSliderRow("MOUNT_ORIENTATION message rate", new FloatParameterSliderRowCallbacks(mavlinkDrone.gremsyParameters.orientationRate, 5, 100, 19));
        orientationRate.addText("We recommend 30 Hz");

        heartbeatRate = expandableRowListView.addSliderRow("HEARTBEAT message rate", new FloatParameterSliderRowCallbacks(mavlinkDrone.gremsyParameters.heartbeatRate, 1, 20, 19));
        heartbeatRate.addText("We recommend 1 Hz");

        statusRate = expandableRowListView.addSliderRow("SYS_STATUS message rate", new FloatParameterSliderRowCallbacks(mavlinkDrone.gremsyParameters.statusRate, 0, 20, 20));
        statusRate.addText("We recommend 0 Hz");

        encoderValueRate = expandableRowListView.addSliderRow("MOUNT_STATUS message rate", new FloatParameterSliderRowCallbacks(mavlinkDrone.gremsyParameters.encoderValueRate, 0, 100, 20));
        encoderValueRate.addText("We recommend 0 Hz");

        rawImuRate = expandableRowListView.addSliderRow("RAW_IMU message rate", new FloatParameterSliderRowCallbacks(mavlinkDrone.gremsyParameters.rawImuRate, 0, 100, 20));
        rawImuRate.addText("We recommend 0 Hz");

        // Both pitch rows use the range -90 to 90 with 36 as the last argument, and 180 / 36 = 5.
        maxPitch = expandableRowListView.addSliderRow("Maximum Pitch", new FloatParameterSliderRowCallbacks(mavlinkDrone.gremsyParameters.maxPitch, -90, 90, 36));
        maxPitch.addText("We recommend 90 for v7.7.1+");
        minPitch = expandableRowListView.addSliderRow("Minimum Pitch", new FloatParameterSliderRowCallbacks(mavlinkDrone.gremsyParameters.minPitch, -90, 90, 36));
        minPitch.addText("We recommend -35 for v7.7.1+");

        // Display-only row with no callbacks; render fills it in once all three version parts have
        // arrived.
        version = expandableRowListView.addDisplayRow("Firmware version");
    }

    @Override protected void render()
    {
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        MavlinkDrone mavlinkDrone = app.mavlinkDrone;
        long currentTime = System.currentTimeMillis();

        // A last-received time of 0 means no value has arrived yet. All three parts must have
        // arrived, so a partly known version is never shown. Example: parts 7.0, 7.0 and 1.0 round
        // to "7.7.1". Until then the description is set to null.
        if (app.mavlinkDrone.gremsyParameters.versionX.getLastTimeReceivedValue()>0L && app.mavlinkDrone.gremsyParameters.versionY.getLastTimeReceivedValue()>0L && app.mavlinkDrone.gremsyParameters.versionZ.getLastTimeReceivedValue()>0L)
            version.setDescription(Math.round(mavlinkDrone.gremsyParameters.versionX.getLastValueFloat()) + "." + Math.round(mavlinkDrone.gremsyParameters.versionY.getLastValueFloat()) + "." + Math.round(mavlinkDrone.gremsyParameters.versionZ.getLastValueFloat()));
        else
            version.setDescription(null);

        // Each rate follows the same pattern: a received value is rounded to whole hertz, so 29.6
        // becomes "30 Hz". Until a value arrives, the description is set to null.
        if (app.mavlinkDrone.gremsyParameters.orientationRate.getLastTimeReceivedValue()>0L)
            orientationRate.setDescription(Math.round(mavlinkDrone.gremsyParameters.orientationRate.getLastValueFloat()) + " Hz");
        else
            orientationRate.setDescription(null);

        if (app.mavlinkDrone.gremsyParameters.heartbeatRate.getLastTimeReceivedValue()>0L)
            heartbeatRate.setDescription(Math.round(mavlinkDrone.gremsyParameters.heartbeatRate.getLastValueFloat()) + " Hz");
        else
            heartbeatRate.setDescription(null);

        if (app.mavlinkDrone.gremsyParameters.statusRate.getLastTimeReceivedValue()>0L)
            statusRate.setDescription(Math.round(mavlinkDrone.gremsyParameters.statusRate.getLastValueFloat()) + " Hz");
        else
            statusRate.setDescription(null);

        if (app.mavlinkDrone.gremsyParameters.encoderValueRate.getLastTimeReceivedValue()>0L)
            encoderValueRate.setDescription(Math.round(mavlinkDrone.gremsyParameters.encoderValueRate.getLastValueFloat()) + " Hz");
        else
            encoderValueRate.setDescription(null);

        // The pitch limits use the same received-value check but are labelled in degrees. For
        // example, -35.2 rounds to "-35 degrees".
        if (app.mavlinkDrone.gremsyParameters.maxPitch.getLastTimeReceivedValue()>0L)
            maxPitch.setDescription(Math.round(mavlinkDrone.gremsyParameters.maxPitch.getLastValueFloat()) + " degrees");
        else
            maxPitch.setDescription(null);

        if (app.mavlinkDrone.gremsyParameters.minPitch.getLastTimeReceivedValue()>0L)
            minPitch.setDescription(Math.round(mavlinkDrone.gremsyParameters.minPitch.getLastValueFloat()) + " degrees");
        else
            minPitch.setDescription(null);

        // This block comes last although its row sits above the pitch rows in the list. The order
        // of these blocks does not matter, because each one reads and writes only its own row.
        if (app.mavlinkDrone.gremsyParameters.rawImuRate.getLastTimeReceivedValue()>0L)
            rawImuRate.setDescription(Math.round(mavlinkDrone.gremsyParameters.rawImuRate.getLastValueFloat()) + " Hz");
        else
            rawImuRate.setDescription(null);
    }
}
