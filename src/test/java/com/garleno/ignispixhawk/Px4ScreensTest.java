package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.garleno.ignispixhawk.mavlink.AltaXDaParameterChanges;
import com.garleno.ignispixhawk.mavlink.MavlinkAdvancedConfigActivity;
import com.garleno.ignispixhawk.mavlink.Px4BatteryConfigActivity;
import com.garleno.ignispixhawk.mavlink.Px4ChannelAssignmentActivity;
import com.garleno.ignispixhawk.mavlink.Px4CompassCalibrationActivity;
import com.garleno.ignispixhawk.mavlink.Px4FlightControllerConfigActivity;
import com.garleno.ignispixhawk.mavlink.Px4GimbalConfigActivity;
import com.garleno.ignispixhawk.mavlink.Px4ProceduresSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.drone.StandInDrone;

/** The PX4 screens read and write the flight controller's parameters. */
@RunWith(RobolectricTestRunner.class)
public class Px4ScreensTest extends DroneLink {
    private void open(Class<? extends android.app.Activity> screen) throws Exception {
        // Pins every open in this class to PX4 firmware.
        open(screen, StandInDrone.PX4);
    }

    @Test
    public void advancedConfigOpensTheScreenForTheFirmware() throws Exception {
        open(MavlinkAdvancedConfigActivity.class);
        host.click("Flight Controller Parameters");
        // On PX4 firmware, the generic parameters entry must lead to the PX4 flight controller
        // screen.
        assertEquals(Px4FlightControllerConfigActivity.class, host.top().getClass());
        host.click("Reboot flight controller");
        host.click("REBOOT FLIGHT CONTROLLER");
        assertTrue(commandArrives(246, 1));
    }

    @Test
    public void channelAssignmentShowsTheSticksChannels() throws Exception {
        open(Px4ChannelAssignmentActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("Channel 3"));
    }

    @Test
    public void gimbalControlSignalIsChanged() throws Exception {
        open(Px4GimbalConfigActivity.class);
        host.click("Control signals the flight controller expects to receive from the pilot");
        host.click("RC Channels");
        assertTrue(parameterBecomes("MNT_MODE_IN", 1));
    }

    @Test
    public void batteryScreenShowsTheDronesBattery() throws Exception {
        open(Px4BatteryConfigActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("16.4"));
    }

    @Test
    public void criticalBatteryProcedureIsChanged() throws Exception {
        open(Px4ProceduresSetupActivity.class);
        host.click("Critical Battery Procedure");
        host.click("Land");
        assertTrue(parameterBecomes("COM_LOW_BAT_ACT", 2));
    }

    @Test
    public void compassCalibrationShowsTheControllersProgress() throws Exception {
        open(Px4CompassCalibrationActivity.class);
        host.click("Start Calibration");
        assertTrue(commandArrives(241, 0));
        host.idle(4000);
        assertTrue(host.screenText(), host.screenText().contains("[cal] calibration done: mag"));
    }

    @Test
    public void armingWithoutGpsIsAllowed() throws Exception {
        open(AltaXDaParameterChanges.class);
        // The screen must start out showing Disabled before choosing Enabled writes 1.
        assertTrue(host.screenText().contains("description: Disabled"));
        host.click("Allow arming without GPS signal");
        host.click("Enabled");
        assertTrue(parameterBecomes("COM_ARM_WO_GPS", 1));
    }

    @Test
    public void anyParameterIsBrowsedAndEditedAsText() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.MavlinkAllParametersActivity.class);
        // The 3 s idle gives the whole parameter list time to arrive before it is narrowed to the
        // BAT group.
        host.idle(3000);
        host.click("BAT");
        host.idle(500);
        assertTrue(host.screenText(), host.screenText().contains("BAT_CRIT_THR"));
        host.type("BAT_CRIT_THR", "0.1");
        assertTrue(parameterBecomes("BAT_CRIT_THR", 0.1f));
    }

    @Test
    public void mavlinkPortIsChosen() throws Exception {
        // parameterIndex is static and is set before the screen opens. With index 1 the chosen
        // port is expected in MAV_1_CONFIG, and TELEM 2 is stored as 102.
        com.garleno.ignispixhawk.mavlink.Px4MavlinkConfigActivity.parameterIndex = 1;
        open(com.garleno.ignispixhawk.mavlink.Px4MavlinkConfigActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("description: Disabled"));
        host.click("Serial Port");
        host.click("TELEM 2");
        assertTrue(parameterBecomes("MAV_1_CONFIG", 102));
    }

    @Test
    public void flightModeSwitchBandFollowsTheTransmitter() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.Px4FlightModeSwitchAssignment.class);
        drone.rcChannels[4] = 1100;
        host.idle(1000);
        // low is read before the channel moves but asserted only afterwards, so rcChannels[4] at
        // 1100 must mark band 0 and at 1900 band 5.
        int low = ArducopterScreensTest.highlightedBand(host);
        drone.rcChannels[4] = 1900;
        host.idle(1000);
        assertEquals(0, low);
        assertEquals(5, ArducopterScreensTest.highlightedBand(host));
    }

    @Test
    public void batteryCapacityIsChanged() throws Exception {
        // As with the MAVLink screen, the static index is set first. With index 1 the capacity is
        // written to BAT1_CAPACITY.
        com.garleno.ignispixhawk.mavlink.Px4BatteryConfigActivity.parameterIndex = 1;
        open(Px4BatteryConfigActivity.class);
        // 5000 mAh sits at step 40
        assertEquals(40, host.slide("Capacity", -1).getProgress());
        // Moving the bar from step 40 to step 91 must write 11000 mAh.
        host.slide("Capacity", 91);
        assertTrue(parameterBecomes("BAT1_CAPACITY", 11000));
    }
}
