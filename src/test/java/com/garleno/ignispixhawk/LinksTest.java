package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.garleno.ignispixhawk.mavlink.MavlinkDroneBluetooth;
import com.garleno.ignispixhawk.mavlink.MavlinkDroneNone;
import com.garleno.ignispixhawk.mavlink.MavlinkDroneTcp;
import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;

import io.dronefleet.mavlink.MavlinkConnection;
import io.dronefleet.mavlink.common.ParamRequestList;
import io.dronefleet.mavlink.common.ParamValue;
import io.dronefleet.mavlink.MavlinkMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import stubs.drone.StandInDrone;

/** The drone link over each transport, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    StandInDrone drone;
    Host host;
    IgnisPixhawkApplication app;

    private void startApp() throws Exception {
        host = new Host();
        host.open(com.garleno.ignispixhawk.mavlink.MavlinkDroneSetupActivity.class, new Intent());
        // The singleton is read after the setup screen has opened, and tests then work with the
        // link the app has set up.
        app = IgnisPixhawkApplication.getInstance();
    }

    /** Links other than the default UDP one belong to the app's other flavour, without Herelink. */
    private void switchLink(com.garleno.ignispixhawk.mavlink.MavlinkDrone link) {
        // The current link is disconnected before it is replaced, so the old transport is not left
        // running beside the new one.
        app.mavlinkDrone.disconnect();
        app.isHerelinkApp = false;
        app.mavlinkDrone = link;
    }

    @After
    public void stop() {
        if (drone != null) drone.close();
        if (app != null) app.mavlinkDrone.disconnect();
    }

    /** Waits until the app hears the drone's heartbeat over the link. */
    private void assertLinkUp() {
        // Waiting for the satellite count as well as the connected flag makes sure decoded
        // telemetry has come through, not only a connection. The wait lasts at most 40 × 100 ms,
        // about 4 s, and the asserts after it report the failing value.
        for (int i = 0; i < 40 && !(app.mavlinkDrone.isConnected() && app.mavlinkDrone.getNumGpsSatellites() == drone.satellites); i++) host.idle(100);
        assertTrue(app.mavlinkDrone.isConnected());
        assertEquals(drone.satellites, app.mavlinkDrone.getNumGpsSatellites());
    }

    @Test
    public void udpLinkForwardsBetweenDroneAndLocalGroundStations() throws Exception {
        // The first port is where the app sends and the second is the app's local port, the same
        // pairing that customUdpLink sets by hand.
        drone = new StandInDrone(StandInDrone.ARDUPILOT).udp(14552, 14557).start();
        startApp();
        assertLinkUp();
        // A ground station on this machine sends to the app's forwarding port
        try (DatagramSocket gcs = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            gcs.setSoTimeout(3000);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // A connection over an empty input is used only to encode one MAVLink 1
            // ParamRequestList frame into request, sent as system 255, component 190, to target
            // 1/1.
            MavlinkConnection.create(new ByteArrayInputStream(new byte[0]), request).send1(255, 190, ParamRequestList.builder().targetSystem(1).targetComponent(1).build());
            gcs.send(new DatagramPacket(request.toByteArray(), request.size(), InetAddress.getLoopbackAddress(), 9876));
            boolean answered = false;
            for (int i = 0; i < 30 && !answered; i++) {
                host.idle(100);
                answered = !drone.receivedOfType(ParamRequestList.class).isEmpty();
            }
            assertTrue(answered);
            // and hears the drone's answer
            byte[] buffer = new byte[2048];
            boolean heard = false;
            // Other messages are forwarded too, so up to 50 datagrams are decoded one at a time
            // until a ParamValue shows up. Only the first frame in each datagram is parsed.
            for (int i = 0; i < 50 && !heard; i++) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                gcs.receive(packet);
                MavlinkMessage<?> m = MavlinkConnection.create(new ByteArrayInputStream(buffer, 0, packet.getLength()), OutputStream.nullOutputStream()).next();
                heard = m != null && m.getPayload() instanceof ParamValue;
                host.idle(20);
            }
            assertTrue(heard);
        }
    }

    @Test
    public void customUdpLink() throws Exception {
        drone = new StandInDrone(StandInDrone.ARDUPILOT).udp(14600, 14601).start();
        startApp();
        app.preferences.setPixhawkLocalUdpPort(14601);
        app.preferences.setPixhawkDestUdpAddress("127.0.0.1");
        app.preferences.setPixhawkDestUdpPort(14600);
        // The preferences are set before the new link is made, so it has them from its first
        // connect.
        switchLink(new com.garleno.ignispixhawk.mavlink.MavlinkDroneUdp());
        assertLinkUp();
    }

    @Test
    public void tcpLink() throws Exception {
        drone = new StandInDrone(StandInDrone.PX4).tcp(5761).start();
        startApp();
        app.preferences.setPixhawkDestUdpAddress("127.0.0.1");
        app.preferences.setPixhawkDestUdpPort(5761);
        switchLink(new MavlinkDroneTcp());
        assertLinkUp();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowRfcommDevice.class)
    public void bluetoothLink() throws Exception {
        startApp();
        BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Robolectric's shadow adapter hands back a device for this address, which is then named
        // and made the only bonded device.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Telemetry radio");
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(device));
        MavlinkDroneBluetooth bluetooth = new MavlinkDroneBluetooth();
        bluetooth.bluetoothConnectionManager.setBluetoothDevice(device);
        switchLink(bluetooth);
        // The socket appears only after the link starts connecting, so the loop polls socketOf for
        // up to 30 × 100 ms.
        BluetoothSocket socket = null;
        for (int i = 0; i < 30 && socket == null; i++) {
            host.idle(100);
            socket = socketOf(bluetooth.bluetoothConnectionManager);
        }
        ShadowBluetoothSocket shadow = shadowOf(socket);
        drone = new StandInDrone(StandInDrone.ARDUPILOT).stream(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()).start();
        assertLinkUp();
    }

    /**
     * Looks at each field declared on the manager and, for every non-null value, at the fields
     * declared on that value's own class, returning the first one typed BluetoothSocket. That
     * field's value can still be null, which makes callers poll again, and null also comes back
     * when no such field exists. Superclass fields are not searched.
     */
    static BluetoothSocket socketOf(BluetoothConnectionManager manager) throws Exception {
        for (Field task : manager.getClass().getDeclaredFields()) {
            task.setAccessible(true);
            Object value = task.get(manager);
            if (value == null) continue;
            for (Field f : value.getClass().getDeclaredFields()) {
                if (f.getType() == BluetoothSocket.class) {
                    f.setAccessible(true);
                    return (BluetoothSocket) f.get(value);
                }
            }
        }
        return null;
    }

    @Test
    public void noLink() throws Exception {
        startApp();
        switchLink(new MavlinkDroneNone());
        host.idle(300);
        // After 300 ms the empty link must still be down and report DISCONNECTED as its overall
        // status.
        assertTrue(!app.mavlinkDrone.isConnected());
        assertEquals("DISCONNECTED", app.mavlinkDrone.overallStatus());
    }
}
