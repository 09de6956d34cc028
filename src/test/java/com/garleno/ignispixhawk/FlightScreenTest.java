package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import io.dronefleet.mavlink.common.CommandLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.drone.StandInDrone;

/** The main flight screen with a drone on the default UDP link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class FlightScreenTest {
    StandInDrone drone;
    Host host;

    @Before
    public void start() throws Exception {
        drone = new StandInDrone(StandInDrone.PX4);
        drone.udp(14552, 14557).start();
        host = new Host();
        host.open(MainActivity.class, new Intent());
        host.idle(200);
        host.click("Ok");
        host.idle(1500);
    }

    @After
    public void stop() {
        drone.close();
        IgnisPixhawkApplication.getInstance().mavlinkDrone.disconnect();
    }

    /**
     * Unlike the waiting helpers, this checks once without polling, so callers idle first. Because
     * it compares floats with ==, a NaN parameter never matches.
     */
    private boolean commandReceived(int command, float param1, float param2) {
        for (CommandLong c : drone.receivedOfType(CommandLong.class)) {
            if (c.command().value() == command && c.param1() == param1 && c.param2() == param2) return true;
        }
        return false;
    }

    /** The camera view shows and hides its parts, not itself. */
    private int shownParts() {
        android.view.ViewGroup camera = (android.view.ViewGroup) host.find("camera_view");
        int shown = 0;
        for (int i = 0; i < camera.getChildCount(); i++) if (camera.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        return shown;
    }

    @Test
    public void showsTheDronesLiveStatus() {
        String screen = host.screenText();
        assertTrue(screen, screen.contains("uas_status: STANDBY"));
        assertTrue(screen, screen.contains("num_gps_satellites: 14"));
        assertTrue(screen, screen.contains("uas_battery_percentage: 87%"));
        host.click("uas_battery_percentage");
        assertTrue(host.screenText().contains("uas_battery_percentage: 16.4 V"));
    }

    @Test
    public void flightCommandsReachTheDrone() {
        drone.armed = true;
        // Time for the armed state to reach the app before the takeoff button is pressed.
        host.idle(1200);
        host.click("RC");
        host.click("auto_takeoff");
        host.idle(2500);
        // Command 176 with params 1 and 4 must have arrived, and after 2.5 s the drone must have
        // climbed above 1 and the status line must show the takeoff mode.
        assertTrue(commandReceived(176, 1, 4));
        assertTrue(drone.altitude > 1);
        assertTrue(host.screenText().contains("uas_status: ACTIVE - AUTO - TAKEOFF"));

        host.click("auto_rtl");
        host.idle(300);
        assertEquals(StandInDrone.PX4_RTL, drone.px4SubMode);

        host.click("emg_disarm");
        // Emergency disarm asks first. Cancel hides the prompt and leaves the drone armed; only
        // the confirm button sends command 400 with params 0 and 21196.
        assertEquals(View.VISIBLE, host.find("confirm_emergency_disarm").getVisibility());
        host.click("cancel_emg_disarm");
        assertEquals(View.GONE, host.find("confirm_emergency_disarm").getVisibility());
        assertTrue(drone.armed);
        host.click("emg_disarm");
        host.click("confirm_emg_disarm");
        host.idle(300);
        assertTrue(commandReceived(400, 0, 21196));
        assertTrue(!drone.armed);
    }

    @Test
    public void videoSourceMapAndCameraViews() {
        host.click("Video");
        host.click("nextvision");
        assertEquals(1, (int) IgnisPixhawkApplication.getInstance().preferences.contrastAppVideoSource.get());
        host.click("hdmi");
        host.idle(200);
        // After the hdmi choice, the screen shows the RTSP source address.
        assertTrue(host.screenText().contains("Video source: RTSP rtsp://192.168.0.10:8554/H264Video"));

        // A NextVision camera, its control carried by the drone link
        drone.nextVision = true;
        // Counted before the tap: the camera view itself stays shown, and only the number of its
        // visible children changes.
        int hidden = shownParts();
        host.tap("high_contrast_map", 480, 270);
        assertTrue(shownParts() > hidden);
        // The joystick on the camera view steers the gimbal; a pinch zooms the camera
        host.drag("camera_view", 480, 270, 0, -150, 800);
        assertTrue(drone.gimbalPitch != 0);
        host.pinch("camera_view", 480, 270, 100, 250, 800);
        assertTrue(drone.cameraZoom > 1);
        host.tap("camera_view", 480, 270);
        // A tap on the camera view hides its parts again, back to the count taken before.
        assertEquals(hidden, shownParts());
    }
}
