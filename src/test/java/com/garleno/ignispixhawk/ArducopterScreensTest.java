package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.ignispixhawk.mavlink.ArducopterSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.drone.StandInDrone;

/** The ArduCopter screens read and write the flight controller's parameters. */
@RunWith(RobolectricTestRunner.class)
public class ArducopterScreensTest extends DroneLink {
    private void open(Class<? extends android.app.Activity> screen) throws Exception {
        // Every test in this class runs against ArduPilot firmware.
        open(screen, StandInDrone.ARDUPILOT);
    }

    @Test
    public void setupShowsAndChangesFailsafesAndStartsCalibrations() throws Exception {
        open(ArducopterSetupActivity.class);
        // The screen text is the failure message, so a failed run shows what was on screen.
        assertTrue(host.screenText(), host.screenText().contains("Return to Launch, or Land if there's no GPS signal"));
        host.click("Low Battery Procedure");
        host.click("Land");
        // The "Land" choice is stored as 1.
        assertTrue(parameterBecomes("BATT_FS_LOW_ACT", 1));
        host.click("Preflight Calibration");
        host.click("Start Gyro Calibration");
        assertTrue(commandArrives(241, 1));
    }

    @Test
    public void advancedConfigChangesTheFrameAndReboots() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.ArducopterAdvancedConfigActivity.class);
        assertTrue(host.screenText().contains("description: Quad"));
        host.click("Frame Class");
        host.click("Hexa");
        // "Hexa" is stored as frame class 2.
        assertTrue(parameterBecomes("FRAME_CLASS", 2));
        // The frame type row shows and sets FRAME_TYPE, whose codes skip some values
        assertTrue(host.screenText().contains("description: X\n"));
        host.click("Frame Type");
        host.click("Y6B");
        assertTrue(parameterBecomes("FRAME_TYPE", 10));
        // Changing the frame type leaves the frame class chosen just before unchanged.
        assertEquals(2, drone.value("FRAME_CLASS"), 0);
        host.click("Accelerometer");
        host.click("CALIBRATE");
        assertTrue(commandArrives(241, 0));
    }

    @Test
    public void mainScreenBatteryIsEstimatedFromVoltageAgainstTheLowLimit() throws Exception {
        open(MainActivity.class);
        host.click("Ok");
        // The percentage is unknown and the voltage is under BATT_LOW_VOLT (14.4 V)
        drone.batteryPercent = -1;
        // 14.1 V is below the 14.4 V limit with no percentage given, so the icon must come from
        // the voltage alone.
        drone.voltage = 14.1;
        // Gives the link time to deliver the new battery state to the screen.
        host.idle(1500);
        android.widget.ImageView battery = (android.widget.ImageView) host.find("uas_battery");
        // Compares the drawable's source resource, the empty black battery icon.
        assertEquals(R.drawable.battery_0_black, org.robolectric.Shadows.shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void landModeIsAutoLandingAndReturnIsNot() throws Exception {
        open(MainActivity.class);
        host.click("Ok");
        drone.armed = true;
        drone.altitude = 30;
        com.garleno.ignispixhawk.mavlink.MavlinkDrone app = IgnisPixhawkApplication.getInstance().mavlinkDrone;
        drone.customMode = StandInDrone.COPTER_LAND;
        // At most 30 rounds of 100 ms idle plus 100 ms sleep, about 6 s; the loop also exits early
        // on going home, so the assertion tells the two states apart.
        for (int i = 0; i < 30 && !app.isGoingHome() && !app.isAutoLanding(); i++) { host.idle(100); Thread.sleep(100); }
        assertTrue(app.isAutoLanding());
        drone.customMode = StandInDrone.COPTER_RTL;
        for (int i = 0; i < 30 && !app.isGoingHome(); i++) { host.idle(100); Thread.sleep(100); }
        // Once in RTL, the app must no longer report auto landing.
        assertTrue(!app.isAutoLanding());
    }

    @Test
    public void armingChecksAreSwitched() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.ArducopterArmingChecksActivity.class);
        assertTrue(host.screenText().contains("description: Enabled"));
        host.click("All Checks");
        host.click("Only the following specific checks");
        assertTrue(parameterBecomes("ARMING_CHECK", 0));
    }

    @Test
    public void serialPortBaudIsChanged() throws Exception {
        // The static index is set before the screens open; it pairs with SERIAL1_BAUD asserted
        // below.
        com.garleno.ignispixhawk.mavlink.ArducopterSerialConfigActivity.parameterIndex = 1;
        open(com.garleno.ignispixhawk.mavlink.ArducopterSerialsConfigActivity.class);
        host.click("Telem 1 Serial Settings");
        // Waits for the serial parameters to arrive before the screen text is read.
        host.idle(1500);
        assertTrue(host.screenText(), host.screenText().contains("description: 57600"));
        host.click("Baud");
        host.click("115200");
        // 115200 baud is stored as 115.
        assertTrue(parameterBecomes("SERIAL1_BAUD", 115));
    }

    @Test
    public void gimbalTypeIsChanged() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.ArducopterGimbalConfigActivity.class);
        assertTrue(host.screenText().contains("description: No Gimbal"));
        host.click("Gimbal Type");
        host.click("Servo");
        assertTrue(parameterBecomes("MNT_TYPE", 1));
    }

    @Test
    public void lostLinkProcedureIsChanged() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.ArducopterProceduresSetupActivity.class);
        host.click("Lost Link Procedure");
        host.click("Do Nothing");
        assertTrue(parameterBecomes("FS_THR_ENABLE", 0));
    }

    @Test
    public void rcChannelsShowTheTransmitterLive() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.ArducopterRcChannelsActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("description: Channel 3"));
        // The flight mode switch (channel 5) highlights the band it is in
        host.click("Flight Mode Switch");
        // Index 4 is channel 5; 1100 should light the top band and 1800 the bottom (band 5).
        drone.rcChannels[4] = 1100;
        host.idle(1000);
        // The low reading is taken before the channel is moved.
        int low = highlightedBand(host);
        drone.rcChannels[4] = 1800;
        host.idle(1000);
        assertEquals(0, low);
        assertEquals(5, highlightedBand(host));
    }

    /** Which of the six switch bands shows its highlight, top to bottom; -1 for none. */
    static int highlightedBand(Host host) {
        java.util.List<android.view.View> gradients = new java.util.ArrayList<>();
        // Depth-first from the decor view, parents before children, so indices follow the layout
        // order.
        collect(host.top().getWindow().getDecorView(), gradients);
        // Returns the first visible band, so if several were visible only the topmost would count.
        for (int i = 0; i < gradients.size(); i++) if (gradients.get(i).getVisibility() == android.view.View.VISIBLE) return i;
        return -1;
    }

    private static void collect(android.view.View view, java.util.List<android.view.View> found) {
        if (view instanceof com.garleno.sharedlibrary.TopDownGradientView) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            // Children are searched even below a matching view.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void compassCalibrationStartsAndReportsProgress() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.ArducopterCompassCalibrationActivity.class);
        host.click("Start Calibration");
        assertTrue(commandArrives(42424, 0));
        host.idle(1500);
        // Progress for compass index 0 must have risen above zero after the start command.
        assertTrue(IgnisPixhawkApplication.getInstance().mavlinkDrone.compassCalibrationPercent[0] > 0);
    }

    @Test
    public void batteryTriggersAreShownAndMoved() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.ArducopterLowBatteryProcedureTriggersSetupActivity.class);
        // BATT_LOW_VOLT 14.4 V sits at step 144
        assertEquals(144, host.slide("Low Battery Voltage", -1).getProgress());
        host.slide("Low Battery Voltage", 150);
        assertTrue(parameterBecomes("BATT_LOW_VOLT", 15.0f));
        // The critical-battery screen is opened directly on top of the current one, not by
        // navigating back.
        host.open(com.garleno.ignispixhawk.mavlink.ArducopterCriticalBatteryProcedureTriggersSetupActivity.class, new Intent());
        host.idle(1000);
        host.slide("Critical Battery Voltage", 140);
        assertTrue(parameterBecomes("BATT_CRT_VOLT", 14.0f));
    }
}
