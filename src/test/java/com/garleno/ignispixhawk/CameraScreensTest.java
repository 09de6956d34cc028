package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.garleno.ignispixhawk.mavlink.MavlinkFlirConfigActivity;
import com.garleno.ignispixhawk.mavlink.TattuBatteryInfoActivity;
import com.garleno.ignispixhawk.mavlink.WorkswellConfigActivity;

import io.dronefleet.mavlink.common.CommandLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.drone.StandInDrone;

/** Camera control and smart battery screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest extends DroneLink {
    /**
     * Every screen here except the RC wheel one talks to ArduPilot firmware; that test calls the
     * two-argument open itself to get PX4.
     */
    private void open(Class<? extends android.app.Activity> screen) throws Exception {
        open(screen, StandInDrone.ARDUPILOT);
    }

    /** Whether a COMMAND_LONG with this command and these first two parameters reached the component. */
    private boolean commandTo(int component, int command, float param1, float param2) {
        // Up to 30 rounds of 100 ms, so about three seconds. The drone's received list is scanned
        // anew each round, so a match that arrived before the call also counts.
        for (int i = 0; i < 30; i++) {
            for (CommandLong c : drone.receivedOfType(CommandLong.class)) {
                // Float.compare rather than == so that NaN matches NaN: pressReaches asks for
                // param2 NaN, and NaN == NaN is false in Java.
                if (c.command().value() == command && Float.compare(c.param1(), param1) == 0 && Float.compare(c.param2(), param2) == 0 && c.targetComponent() == component) return true;
            }
            host.idle(100);
        }
        return false;
    }

    /**
     * A key press is one datagram that the app does not resend; one lost on a busy machine is
     * pressed again, as a user would.
     */
    private boolean pressReaches(String key, float code) {
        // At most three presses, each waiting about three seconds, so a key that never arrives
        // costs roughly nine seconds.
        for (int press = 0; press < 3; press++) {
            host.click(key);
            // The key code travels in param1, with param2 NaN, and the command must target the
            // camera's own component id rather than the autopilot.
            if (commandTo(drone.cameraComponentId, 31012, code, Float.NaN)) return true;
        }
        return false;
    }

    @Test
    public void workswellMenuKeysReachTheCamera() throws Exception {
        open(WorkswellConfigActivity.class);
        assertTrue(pressReaches("Ok", 3));
        assertTrue(pressReaches("Down", 2));
        // The joystick on its camera view steers the gimbal; a pinch zooms the camera
        host.drag("camera_view", 160, 90, 0, -60, 800);
        assertTrue(drone.gimbalPitch != 0);
        host.pinch("camera_view", 160, 90, 60, 150, 800);
        // Waits up to two seconds while the zoom still reads 1 before asserting it grew.
        for (int i = 0; i < 20 && drone.cameraZoom == 1; i++) host.idle(100);
        assertTrue(drone.cameraZoom > 1);
    }

    @Test
    public void flirPaletteIsSentToTheCamera() throws Exception {
        open(MavlinkFlirConfigActivity.class);
        host.click("Color Palette");
        host.click("Rainbow");
        // The Rainbow choice is matched as param1 0 and param2 2 on a command to component 100.
        assertTrue(commandTo(100, 202, 0, 2));
    }

    @Test
    public void wirisLayoutIsSetInTheCamerasParameters() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.WirisProParameterSetupActivity.class);
        host.click("Layout");
        host.click("Blended");
        // Polls until LAYOUT_MAIN reads 3, the value the Blended choice is expected to store.
        for (int i = 0; i < 30 && drone.cameraParameters.get("LAYOUT_MAIN") != 3; i++) host.idle(100);
        assertEquals(3, (int) drone.cameraParameters.get("LAYOUT_MAIN"));
    }

    @Test
    public void smartBatteryValuesAreShown() throws Exception {
        open(TattuBatteryInfoActivity.class);
        String screen = host.screenText();
        assertTrue(screen, screen.contains("87%"));
        assertTrue(screen, screen.contains("16.400 V"));
    }

    @Test
    public void gimbalParametersAreShownAndChanged() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.GremsySetupActivity.class);
        // A second more, so the gimbal's parameters can reach the screen before the slider is
        // read.
        host.idle(1000);
        // TRAVEL_MAX_PIT 30 degrees on a -90..90 slider of 36 steps
        assertEquals(24, host.slide("Maximum Pitch", -1).getProgress());
        // Worked: -90..90 in 36 steps is 5 degrees a step, so 30 degrees is (30 + 90) / 5 = 24,
        // and step 27 is -90 + 27 * 5 = 45 degrees, which parameterBecomes then waits for.
        host.slide("Maximum Pitch", 27);
        assertTrue(parameterBecomes("TRAVEL_MAX_PIT", 45));
    }

    @Test
    public void rcWheelBoundInTheAppMovesTheGimbal() throws Exception {
        open(com.garleno.ignispixhawk.mavlink.AppRcControlConfigActivity.class, StandInDrone.PX4);
        host.click("Pitch/yaw gimbal wheel");
        host.click("Channel 6");
        // The choice is stored in the app's preferences as the channel number itself, 6.
        assertEquals(6, (int) IgnisPixhawkApplication.getInstance().preferences.pitchYawGimbalChannelPref.get());
        double pitch = drone.gimbalPitch;
        // Index 5 of the zero-based array is channel 6, the one just bound.
        drone.rcChannels[5] = 1900;
        host.idle(2000);
        // Either a pitch rate or a changed angle passes, so the check holds whether the gimbal is
        // driven by rate or moves directly.
        assertTrue(drone.gimbalPitchRate != 0 || drone.gimbalPitch != pitch);
    }
}
