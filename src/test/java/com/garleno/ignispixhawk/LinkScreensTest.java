package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.garleno.ignispixhawk.mavlink.AndroidSettingsShortcutsActivity;
import com.garleno.ignispixhawk.mavlink.EditCustomMavlinkSourceActivity;
import com.garleno.ignispixhawk.mavlink.MavlinkConnectedComponentsActivity;
import com.garleno.ignispixhawk.mavlink.MavlinkDroneNone;
import com.garleno.ignispixhawk.mavlink.MavlinkDroneSetupActivity;
import com.garleno.ignispixhawk.mavlink.MavlinkDroneTcp;
import com.garleno.ignispixhawk.mavlink.SelectMavlinkDeviceActivity;
import com.garleno.ignispixhawk.video_feed.EditCustomVideoSourceActivity;
import com.garleno.ignispixhawk.video_feed.SelectVideoSourceActivity;
import com.garleno.ignispixhawk.video_feed.TestVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.drone.StandInDrone;

/** The link, video and setup screens. */
@RunWith(RobolectricTestRunner.class)
public class LinkScreensTest {
    StandInDrone drone;
    Host host;
    IgnisPixhawkApplication app;

    private void open(Class<? extends android.app.Activity> screen) throws Exception {
        host = new Host();
        app = IgnisPixhawkApplication.getInstance();
        // The link choices belong to the flavour without Herelink
        app.isHerelinkApp = false;
        // The 200 ms of idle time lets the newly opened screen settle before the test clicks on
        // it.
        host.open(screen, new Intent());
        host.idle(200);
    }

    @After
    public void stop() {
        if (drone != null) drone.close();
        if (app != null) app.mavlinkDrone.disconnect();
    }

    @Test
    public void customTcpLinkIsEditedThenChosen() throws Exception {
        drone = new StandInDrone(StandInDrone.PX4).tcp(5763).start();
        open(EditCustomMavlinkSourceActivity.class);
        host.click("Connection Type");
        host.click("TCP");
        host.type("Drone's IPv4 address", "127.0.0.1");
        host.type("Drone's Port", "5763");
        host.idle(200);
        assertEquals(4, (int) app.preferences.customMavlinkDeviceConnectionType.get());
        assertEquals(0x7f000001, (int) app.preferences.customMavlinkUdpDestIpAddress.get());
        assertEquals(5763, (int) app.preferences.customMavlinkUdpDestPort.get());

        host.open(SelectMavlinkDeviceActivity.class, new Intent());
        host.idle(200);
        host.click("Custom Connection");
        assertTrue(app.mavlinkDrone instanceof MavlinkDroneTcp);
        for (int i = 0; i < 40 && !app.mavlinkDrone.isConnected(); i++) host.idle(100);
        assertTrue(app.mavlinkDrone.isConnected());

        host.open(SelectMavlinkDeviceActivity.class, new Intent());
        host.idle(200);
        host.click("No Connection");
        assertTrue(app.mavlinkDrone instanceof MavlinkDroneNone);
        // No Connection both swaps in the empty link and resets the stored connection type to 0.
        assertEquals(0, app.preferences.getPixhawkDeviceConnectionType());
    }

    @Test
    public void customVideoSourceIsEditedThenChosen() throws Exception {
        open(EditCustomVideoSourceActivity.class);
        host.click("Connection Type");
        host.click("Drone Amplified UDP video protocol");
        host.type("IPv4 address", "127.0.0.1");
        host.type("Port", "15600");
        host.idle(200);
        host.back();
        host.open(SelectVideoSourceActivity.class, new Intent());
        host.idle(300);
        // The list must label the saved custom source with the address and port typed above.
        host.click("Skyline Relay video server at 127.0.0.1:15600");
        assertEquals(5, app.preferences.getVideoSourceType());
        // The source's video arrives for two seconds while the app keeps connecting its source
        try (java.net.DatagramSocket camera = new java.net.DatagramSocket()) {
            for (int i = 0; i < 40; i++) {
                // Each of the 40 packets carries 1000 zero bytes to loopback port 15600, the port
                // typed above, 50 ms apart.
                camera.send(new java.net.DatagramPacket(new byte[1000], 1000, java.net.InetAddress.getLoopbackAddress(), 15600));
                host.idle(50);
            }
        }
        String status = app.videoFeed.nativeInterface.getStatus();
        // The status string is the assertion message. The leading space in " 0 frames/s" keeps a
        // rate such as "10 frames/s" from being taken as zero.
        assertTrue(status, status.contains("UDP port 15600") && !status.contains(" 0 frames/s"));
    }

    @Test
    public void setupHubShowsTheLinkAndOpensItsScreens() throws Exception {
        drone = new StandInDrone(StandInDrone.ARDUPILOT).udp(14552, 14557).start();
        host = new Host();
        app = IgnisPixhawkApplication.getInstance();
        host.open(MavlinkDroneSetupActivity.class, new Intent());
        host.idle(1500);
        // Passing the screen text as the message shows what the screen held if the mode
        // description is missing.
        assertTrue(host.screenText(), host.screenText().contains("description: STANDBY - POSHOLD"));
        host.click("MAVLink Connection");
        // The click must leave SelectMavlinkDeviceActivity as the class that host.top() returns.
        assertEquals(SelectMavlinkDeviceActivity.class, host.top().getClass());
    }

    @Test
    public void settingsShortcutsOpenTheSystemSettings() throws Exception {
        open(AndroidSettingsShortcutsActivity.class);
        host.click("Bluetooth Settings");
        // The shortcut fires an intent that Host records in external. The first one recorded must
        // carry the system Bluetooth settings action.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.external.get(0).getAction());
    }

    @Test
    public void connectedComponentsAreListed() throws Exception {
        drone = new StandInDrone(StandInDrone.ARDUPILOT).udp(14552, 14557).start();
        host = new Host();
        app = IgnisPixhawkApplication.getInstance();
        host.open(MavlinkConnectedComponentsActivity.class, new Intent());
        host.idle(2000);
        String screen = host.screenText();
        assertTrue(screen, screen.contains("154"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowSurfaceViewWithSurface.class)
    public void testVideoHandsItsSurfaceToTheVideoLayer() throws Exception {
        open(TestVideoActivity.class);
        host.idle(300);
        assertTrue(app.videoFeed.nativeInterface.getStatus().contains("preview surface set"));
    }

    @Test
    public void testIpVideoPlaysTheChosenStream() throws Exception {
        host = new Host();
        app = IgnisPixhawkApplication.getInstance();
        // The stream address is stored first, and the screen must then play exactly this address.
        app.preferences.setVideoSource("rtsp://127.0.0.1:8554/test");
        com.garleno.ignispixhawk.video_feed.TestIPVideoActivity video = (com.garleno.ignispixhawk.video_feed.TestIPVideoActivity) host.open(com.garleno.ignispixhawk.video_feed.TestIPVideoActivity.class, new Intent());
        host.idle(300);
        // videoView is read by reflection. getDeclaredField looks only at the activity's own
        // class, so renaming or moving the field breaks this test.
        java.lang.reflect.Field field = video.getClass().getDeclaredField("videoView");
        field.setAccessible(true);
        org.robolectric.shadows.ShadowVideoView shadow = org.robolectric.Shadows.shadowOf((android.widget.VideoView) field.get(video));
        assertEquals("rtsp://127.0.0.1:8554/test", shadow.getVideoURIString());
        // Robolectric's ShadowVideoView records the URI and the last playback call, so START means
        // the screen called start() on the view.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
