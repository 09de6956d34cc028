/*
 * Shows a scrolling log of all of the drone's status messages, with buttons to start and stop
 * magnetometer calibration. On every call, render rebuilds the whole text from
 * app.mavlinkDrone.allStatusMessages and adds a source label to each line. It scrolls to the end
 * only when the message count changed and the view was already at the bottom. The click handlers
 * take a View so layout onClick attributes can bind them.
 */
package com.garleno.ignispixhawk.mavlink;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;

/**
 * Progress for compass calibration with PX4.
 */

public class Px4CompassCalibrationActivity extends PeriodicRenderingActivity {
    TextView statusMessages;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_px4_compass_calibration);
        statusMessages = (TextView) findViewById(R.id.status_text);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
    }

    /**
     * Reused text buffer, plus the message count from the last render, which is used to notice new
     * messages.
     */
    StringBuilder sb = new StringBuilder();
    int previousNumStrings = 0;
    @Override
    protected void render() {
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        sb.setLength(0);
        int numStrings = 0;
        for (int i = 0; i < app.mavlinkDrone.allStatusMessages.size(); i++) {
            // A newline goes before every message except the first, so there is none at the end.
            if (i != 0) {
                sb.append('\n');
            }
            sb.append(app.mavlinkDrone.allStatusMessages.get(i).formattedDatePrefix);
            // Flight controller messages (component 1) get no label and gimbal or camera messages
            // get a name. Any other source gets "system.component - ", for example "2.154 - ".
            if (app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfFlightController
                    && app.mavlinkDrone.allStatusMessages.get(i).componentId == 1) {
                // Messages from the flight controller get no source prefix
            } else if (app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfGimbal
                    && app.mavlinkDrone.allStatusMessages.get(i).componentId == app.mavlinkDrone.componentIdOfGimbal) {
                sb.append("Gimbal - ");
            } else if (app.mavlinkDrone.allStatusMessages.get(i).systemId == app.mavlinkDrone.systemIdOfCamera
                    && app.mavlinkDrone.allStatusMessages.get(i).componentId == app.mavlinkDrone.componentIdOfCamera) {
                sb.append("Camera - ");
            } else {
                sb.append(app.mavlinkDrone.allStatusMessages.get(i).systemId).append(".");
                sb.append(app.mavlinkDrone.allStatusMessages.get(i).componentId).append(" - ");
            }
            sb.append(app.mavlinkDrone.allStatusMessages.get(i).message);
            numStrings++;
        }
        // The bottom check runs before setText, because the new text can change how far the view
        // can scroll. canScrollVertically(1) being false means the view is at the bottom.
        boolean atBottom = !scrollView.canScrollVertically(1);
        statusMessages.setText(sb.toString());
        if (numStrings != previousNumStrings && atBottom) {
            // Posting delays the scroll until the new text is laid out, so getHeight covers it.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, statusMessages.getHeight());
                }
            });
        }
        previousNumStrings = numStrings;
    }

    /**
     * Asks the drone to start preflight magnetometer calibration; progress appears as status
     * messages in render.
     */
    public void onClickStartCalibration(View v) {
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        app.mavlinkDrone.startPreflightMagnetometerCalibration();
    }

    /**
     * Asks the drone to stop the running calibration.
     */
    public void onClickStopCalibration(View v) {
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        app.mavlinkDrone.stopCalibration();
    }
}
