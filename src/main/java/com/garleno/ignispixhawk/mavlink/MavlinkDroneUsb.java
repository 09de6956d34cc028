/*
 * Connects to the flight controller over USB bulk transfer and turns that link's state into a
 * status message for the user. The constructor gives the base class the connection manager's
 * receive buffer, so the inherited code reads bytes straight from USB. Each update() reloads the
 * connection settings from preferences, sends every queued packet to the controller, and rebuilds
 * connectionStatus. The status comes from the attached device and the manager's connectionError
 * code.
 */
package com.garleno.ignispixhawk.mavlink;

import android.hardware.usb.UsbDevice;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;
import com.garleno.sharedlibrary.usb.UsbConnectionManagerBulkTransfer;

public class MavlinkDroneUsb extends MavlinkDrone {
    public UsbConnectionManagerBulkTransfer usbControllerConnectionManager = new UsbConnectionManagerBulkTransfer(); // Connection to the controller

    byte[] blahPacket;
    public MavlinkDroneUsb() {
        super();
        // The base class gets the manager's own buffer, so bytes the manager receives are the
        // bytes the inherited code reads.
        receivedByteBuffer = usbControllerConnectionManager.receivedBytes;

        // Builds one complete packet: a header for message id 131 declaring a 250-byte payload,
        // 250 zero bytes, and a trailer that uses the CRC extra for that id. The finished bytes
        // are kept in blahPacket.
        CircularByteBuffer packet = new CircularByteBuffer();
        mavLinkProtocol.addPacketHeader(131, 250, packet);
        packet.add(new byte[250]);
        MavLinkProtocol.addPacketTrailer(MavLinkProtocol.crcExtraForMessageId(131), packet, 0);
        blahPacket = packet.transferBytesToNewByteArray();

        // The baud rate is set at construction so the manager has one before the first update().
        // update() reads it again on every call.
        usbControllerConnectionManager.baudRate = StaticApp.getInstance().preferences.pixhawkUsbDeviceBaudRate.get();
    }

    @Override
    public void disconnect() {
        usbControllerConnectionManager.disconnect();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disconnect();
    }

    @Override
    public void update() {
        super.update();

        // These settings are read again on every update, so changed preferences take effect
        // without recreating this object.
        usbControllerConnectionManager.usbDeviceConnectionType = StaticApp.getInstance().preferences.pixhawkUsbDeviceConnectionType.get();
        usbControllerConnectionManager.baudRate = StaticApp.getInstance().preferences.pixhawkUsbDeviceBaudRate.get();
        usbControllerConnectionManager.numBytesToDiscardFromBeginningOfUsbPacket = StaticApp.getInstance().preferences.pixhawkUsbDeviceNumBytesToDiscardFromBeginningOfUsbPacket.get();

        // Send queued packets to the controller
        for (CircularPacketBufferPacket packet = sendPacketBuffer.removeFirst(); packet != null; packet = sendPacketBuffer.removeFirst())
            usbControllerConnectionManager.sendBytes(packet.payload, 0, packet.numBytes);

        boolean reportPacketsFromController = false;
        String deviceName = null;
        // The device is read once into a local so the naming and the status checks below all see
        // the same device.
        UsbDevice usbDevice = usbControllerConnectionManager.usbDevice;
        if (usbDevice != null) {
            final String usbDeviceManufacturer = usbDevice.getManufacturerName();
            deviceName = usbDevice.getProductName();
            // Builds the display name from whichever parts exist. For example, manufacturer "M"
            // and product "P" give "M P", only "M" gives "M device", and neither gives "unknown
            // USB device".
            if (deviceName == null)
                if (usbDeviceManufacturer == null)
                    deviceName = "unknown USB device";
                else
                    deviceName = usbDeviceManufacturer + " device";
            else if (usbDeviceManufacturer != null)
                deviceName = usbDeviceManufacturer + " " + deviceName;
        }
        if (usbDevice == null) {
            statusStringBuilder.append("No connected USB controller\n");
        } else if (usbControllerConnectionManager.connectionError == 0) { // no error
            statusStringBuilder.append("Connected to controller (" + deviceName + ")\n");
            // The drone line is added only in this case. Every error case stops at the controller
            // line.
            reportPacketsFromController = true;
        } else if (usbControllerConnectionManager.connectionError == 1) // permission needed
            statusStringBuilder.append("Couldn't connect to " + deviceName + " (The app needs permission to access this device)\n");
        else if (usbControllerConnectionManager.connectionError == 2) // couldn't claim the device
            statusStringBuilder.append("Couldn't connect to " + deviceName + " (Couldn't claim the device. Is another app using it?)\n");
        else
            statusStringBuilder.append("Couldn't connect to " + deviceName + " (Unknown error)\n");

        // Final processing of what to report to user
        if (reportPacketsFromController) {
            // The drone's state comes from the inherited isConnected(). This last line has no
            // trailing newline.
            if (isConnected())
                statusStringBuilder.append("Connected to drone");
            else
                statusStringBuilder.append("No connection to drone");
        }

        // Store what we're going to report to the user for this update loop
        connectionStatus = statusStringBuilder.toString();
    }
}
