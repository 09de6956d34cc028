package com.garleno.ignispixhawk;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.Task;

/**
 * Periodic task. Each run pushes the selected stream URL to the camera interface, updates the drone,
 * exchanges the payload's packets through it and logs its state while it flies.
 */
public class PeriodicDroneMonitor extends Task {
    PeriodicDroneMonitor() {
        super(50L);
    }

    @Override
    protected void task() {
        // Get access to main application instance and members
        IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

        // Pick the RTSP URL of the selected video source
        int contrastAppVideoSource = app.preferences.contrastAppVideoSource.get();
        String url;
        // Any preference other than 0 or 1 falls through to the third URL, so a URL is always
        // chosen.
        if (contrastAppVideoSource == 0) {
            url = "rtsp://192.168.0.10:8554/H264Video";
        } else {
            if (contrastAppVideoSource == 1) {
                url = "rtsp://192.168.144.203:8554/video";
            } else {
                url = "rtsp://192.168.144.20:8553/stream1";
            }
        }
        app.cameraIpInterface.update(3, url);

        // Run the drone monitor
        app.mavlinkDrone.update();

        // Exchange the payload's packets relayed through the drone
        app.payload.checkForPackets(app.mavlinkDrone);

        // Log the flight while the drone flies; the log closes when it lands
        app.flightLogger.setLoggingState(app.mavlinkDrone, app.mavlinkDrone.isFlying());
        app.flightLogger.noteState(app.mavlinkDrone);
    }
}
