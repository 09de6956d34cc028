/*
 * Drives the link setup screen with USB devices built from Robolectric's USB classes, then waits
 * for a MAVLink link to come up. Each test plugs a device in and taps its row through pick, which
 * checks the resulting link class and connection type and waits for the app to open the device. A
 * StandInDrone then talks to the app through the ShadowUsbBulkConnection queue, framed the way
 * each kind of device frames its data, or through a local TCP socket whose descriptor the shadow
 * reports. The fields drone, app and host are shared by pick, assertLinkUp and the cleanup in
 * stop.
 */
package com.garleno.ignispixhawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.garleno.ignispixhawk.mavlink.MavlinkDroneSetupActivity;
import com.garleno.ignispixhawk.mavlink.MavlinkDroneUsb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import stubs.drone.StandInDrone;

/** The drone links over USB devices given through Robolectric's USB shadows, picked on the link screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowUsbBulkConnection.class)
public class UsbLinksTest {
    StandInDrone drone;
    IgnisPixhawkApplication app;
    Host host;

    /**
     * Runs after every test, including failed ones, so the drone's threads and the app's link do
     * not carry over into the next test.
     */
    @After
    public void stop() {
        if (drone != null) drone.close();
        if (app != null) app.mavlinkDrone.disconnect();
    }

    static UsbDevice device(String name, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "Maker", name, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "0001"; }
                });
    }

    /**
     * One bulk IN endpoint (address 0x81, direction bit set) and one bulk OUT endpoint (0x02),
     * each 64 bytes per packet; the shadow answers reads on the IN endpoint from its queue.
     */
    static UsbInterface bulkInterface(int id, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "data", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return usbInterface;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Idles up to 40 times for 100 ms each before the final assertion fails.
     */
    private void assertLinkUp() {
        for (int i = 0; i < 40 && !app.mavlinkDrone.isConnected(); i++) host.idle(100);
        assertTrue(app.mavlinkDrone.isConnected());
    }

    /**
     * Plugs the device in and picks its row on the link screen of the flavour without Herelink,
     * which builds the link and saves the choice; returns the device's connection once opened.
     */
    private ShadowUsbBulkConnection pick(UsbDevice device, String row, Class<?> linkClass, int connectionType) throws Exception {
        host = new Host();
        app = IgnisPixhawkApplication.getInstance();
        app.isHerelinkApp = false;
        // The true argument registers the device with permission already granted, so the app can
        // open it without a permission prompt.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        host.open(MavlinkDroneSetupActivity.class, new Intent());
        host.click("MAVLink Connection");
        host.idle(200);
        host.click(row);
        assertEquals(linkClass, app.mavlinkDrone.getClass());
        assertEquals(connectionType, app.preferences.getPixhawkDeviceConnectionType());
        // For connection type 7 no connection is looked up and null is returned; the shared video
        // serial test is the caller that uses this case.
        if (connectionType == 7) return null;
        // The connection is read by reflection and polled for up to 30 rounds of 100 ms idling, in
        // case the app opens the device after the tap returns.
        Object manager = field(app.mavlinkDrone, "usbControllerConnectionManager");
        for (int i = 0; i < 30; i++) {
            host.idle(100);
            Object c = field(manager, "usbDeviceConnection");
            // Shadow.extract returns this class's shadow because the test config installs
            // ShadowUsbBulkConnection for UsbDeviceConnection.
            if (c != null) return (ShadowUsbBulkConnection) org.robolectric.shadow.api.Shadow.extract(c);
        }
        throw new AssertionError("the app did not open the device");
    }

    @Test
    public void usbSerialLink() throws Exception {
        UsbDevice device = device("FT232R USB UART", bulkInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC));
        final ShadowUsbBulkConnection serial = pick(device, "FT232R USB UART", MavlinkDroneUsb.class, 1);
        // The serial chip puts two status bytes before the data of each USB packet
        drone = new StandInDrone(StandInDrone.ARDUPILOT).stream(serial.getOutgoingDataStream(), new OutputStream() {
            public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }
            public void write(byte[] b, int off, int len) {
                // Each write becomes one queued packet with the two status bytes in front, so a
                // 10-byte write queues a 12-byte packet.
                byte[] packet = new byte[len + 2];
                packet[0] = 0x01;
                packet[1] = 0x60;
                System.arraycopy(b, off, packet, 2, len);
                serial.deviceSends(packet);
            }
        }).start();
        assertLinkUp();
    }

    @Test
    public void usbRndisLink() throws Exception {
        // The device has a communications-class control interface (subclass 2, protocol 0xFF) with
        // a single interrupt endpoint, followed by a CDC data interface with the bulk pair.
        UsbInterface control = new UsbInterface(0, 0, "rndis", UsbConstants.USB_CLASS_COMM, 2, 0xFF);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
        UsbDevice device = device("Controller RNDIS", control, bulkInterface(1, UsbConstants.USB_CLASS_CDC_DATA));
        final ShadowUsbBulkConnection connection = pick(device, "Controller RNDIS", com.garleno.ignispixhawk.mavlink.MavlinkDroneRndisUsb.class, 6);
        assertEquals("Controller RNDIS", app.preferences.getPixhawkDeviceName());
        // The controller's side: MAVLink in UDP datagrams, in Ethernet frames, in RNDIS packet messages
        java.io.PipedOutputStream toDrone = new java.io.PipedOutputStream();
        java.io.PipedInputStream droneReads = new java.io.PipedInputStream(toDrone, 65536);
        // Reads what the app writes to the device as a series of messages, each starting with an
        // 8-byte little-endian header that holds the type and the total length.
        Thread unwrap = new Thread(() -> {
            java.io.DataInputStream in = new java.io.DataInputStream(connection.getOutgoingDataStream());
            try {
                while (true) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    // The total length includes the header, so a 100-byte message leaves 92 bytes
                    // to read.
                    byte[] rest = new byte[h.getInt(4) - 8];
                    in.readFully(rest);
                    // Other message types are read in full and dropped, so the stream stays
                    // aligned on message boundaries.
                    if (h.getInt(0) != 1) continue;
                    // 36 bytes to the frame, 14 of Ethernet, 20 of IPv4, 8 of UDP
                    toDrone.write(rest, 36 + 14 + 20 + 8, rest.length - 36 - 42);
                    toDrone.flush();
                }
            } catch (IOException e) {
                // the app closed the device
            }
        });
        // A daemon thread, so a reader blocked on the stream does not keep the JVM alive.
        unwrap.setDaemon(true);
        unwrap.start();
        drone = new StandInDrone(StandInDrone.PX4).stream(droneReads, new OutputStream() {
            public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }
            public void write(byte[] b, int off, int len) {
                // Each drone write becomes one packet message: a 44-byte header region, then 42
                // bytes of Ethernet, IPv4 and UDP headers, then the MAVLink bytes.
                java.nio.ByteBuffer m = java.nio.ByteBuffer.allocate(44 + 42 + len).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                // Type 1, the total length, a data offset of 36 counted from byte 8 (landing at
                // 44), then the frame length; with len 30 the total is 116 and the frame is 72.
                m.putInt(1).putInt(44 + 42 + len).putInt(36).putInt(42 + len).position(44);
                // Network headers are big-endian: 12 zero MAC bytes, then EtherType 0x0800 for
                // IPv4.
                m.order(java.nio.ByteOrder.BIG_ENDIAN).put(new byte[12]).putShort((short) 0x0800);
                // A 20-byte IPv4 header (0x45), total length 28 + len covering the IP and UDP
                // headers, TTL 64, protocol 17 for UDP and a zero checksum.
                m.put((byte) 0x45).put((byte) 0).putShort((short) (28 + len)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0).putInt(0xc0a82a81).putInt(0xc0a82a77);
                m.putShort((short) 32423).putShort((short) 32423).putShort((short) (8 + len)).putShort((short) 0).put(b, off, len);
                connection.deviceSends(m.array());
            }
        }).start();
        assertLinkUp();
        // Checks that bytes actually arrived through the connection manager, in addition to the
        // link reporting itself connected.
        assertTrue(((com.garleno.ignispixhawk.mavlink.MavlinkDroneRndisUsb) app.mavlinkDrone).usbControllerConnectionManager.numBytesReceived > 0);
    }

    @Test
    public void simulatorFliesFromAGameController() throws Exception {
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1), new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        ShadowUsbBulkConnection controller = pick(device("Game controller", hid), "Game controller", com.garleno.ignispixhawk.mavlink.MavlinkDroneSimulator.class, 5);
        byte[] report = new byte[64];
        // Bytes 1 to 4 start at 128; byte 2 later drops to 0 for full throttle, and byte 5 carries
        // the X button.
        report[1] = report[2] = report[3] = report[4] = (byte) 128;
        // X toggles arming on its press; a report can be lost while the read is re-queued
        for (int i = 0; i < 5 && !app.mavlinkDrone.isMotorsOn(); i++) {
            report[5] = 0x20;
            controller.writeIncomingData(report.clone());
            host.idle(200);
            report[5] = 0;
            controller.writeIncomingData(report.clone());
            host.idle(1200);
        }
        report[2] = 0; // throttle stick full up
        // The simulator integrates wall-clock time between its updates, while the host's idle
        // runs the looper's clock faster than that: each update here is one tick 50 ms apart
        for (int i = 0; i < 100 && !(app.mavlinkDrone.getAltitudeAboveReferenceLocation() > 0.5); i++) {
            controller.writeIncomingData(report.clone());
            host.idle(0);
            Thread.sleep(50);
        }
        assertTrue(app.mavlinkDrone.isConnected());
        assertTrue(app.mavlinkDrone.isMotorsOn());
        assertTrue(app.mavlinkDrone.getAltitudeAboveReferenceLocation() > 0.5);
    }

    @Test
    public void mavlinkOverTheSharedVideoSerial() throws Exception {
        // The app reaches the drone through this socket: its descriptor is what the shadow reports
        // as the device's descriptor.
        drone = new StandInDrone(StandInDrone.ARDUPILOT).tcp(5762).start();
        // The video serial device's descriptor: a byte stream to the drone
        java.nio.channels.SocketChannel serial = java.nio.channels.SocketChannel.open(new java.net.InetSocketAddress("127.0.0.1", 5762));
        // The raw descriptor number is read by reflection from the channel's fd field and then
        // from the FileDescriptor's own fd field.
        java.io.FileDescriptor fd = (java.io.FileDescriptor) field(serial, "fd");
        ShadowUsbBulkConnection.fileDescriptor = (int) field(fd, "fd");
        try {
            UsbDevice device = device("Video serial", bulkInterface(0, UsbConstants.USB_CLASS_CDC_DATA));
            // These are set before pick opens the setup screen; the video source name matches the
            // device built just above.
            IgnisPixhawkApplication.getInstance().preferences.setVideoSourceType(7);
            IgnisPixhawkApplication.getInstance().preferences.setVideoSource("Video serial");
            pick(device, "Video Feed USB Serial", com.garleno.ignispixhawk.mavlink.MavlinkDroneFromSharedVideoSerial.class, 7);
            assertLinkUp();
        } finally {
            ShadowUsbBulkConnection.fileDescriptor = -1;
            serial.close();
        }
    }
}
