/*
 * Sends and receives MAVLink over an RNDIS USB link run by RndisUsbConnectionManagerBulkTransfer.
 * Received data needs no copying step, because the manager writes into the same buffer this class
 * reads from. update() therefore runs the shared MavlinkDrone.update() first, then sends each
 * queued packet through the manager with fixed address and port arguments. It then builds a
 * readable device name and appends the USB connection state to statusStringBuilder, adding the
 * drone link state only when the USB link reports no error.
 */
package com.garleno.ignispixhawk.mavlink;

import android.hardware.usb.UsbDevice;

import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;
import com.garleno.sharedlibrary.usb.RndisUsbConnectionManagerBulkTransfer;

public class MavlinkDroneRndisUsb extends MavlinkDrone {
    public RndisUsbConnectionManagerBulkTransfer usbControllerConnectionManager = new RndisUsbConnectionManagerBulkTransfer();

    public MavlinkDroneRndisUsb(){
        super();

        //Putting received USB data directly into its received packet buffer saves some needless copying of the contents of its packets into a buffer
        this.receivedByteBuffer = usbControllerConnectionManager.receivedDataBytes;
    }

    @Override
    public void disconnect(){
        // Dropping the device reference is how this transport disconnects; update() then reports
        // no connected USB controller.
        usbControllerConnectionManager.usbDevice = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disconnect();
    }

    @Override
    public void update() {
        super.update();

        //dump received data into the fifo/circular packet buffer
        //no need to add data, it's already in the received packet buffer

        //send bytes from fifo/circular packet buffer.
        CircularPacketBufferPacket sendPacket = sendPacketBuffer.removeFirst();
        // The same port value is passed for both port arguments of every packet.
        int port = 32423;
        while(sendPacket != null) {
            //192.168.42.119 and 192.168.42.129
            usbControllerConnectionManager.sendBytes(sendPacket.payload, 0, sendPacket.numBytes, -1062720905, -1062720895, port, port);
            sendPacket = sendPacketBuffer.removeFirst();
        }

        //for debugging
        String deviceName = null;
        UsbDevice usbDevice = usbControllerConnectionManager.usbDevice;
        if (usbDevice != null) {
            // Name examples: product 'P' with manufacturer 'M' gives 'M P', product alone gives
            // 'P', manufacturer alone gives 'M device', and neither gives 'unknown USB device'.
            String manufacturerName = usbDevice.getManufacturerName();
            deviceName = usbDevice.getProductName();
            if (deviceName == null){
                if (manufacturerName == null){
                    deviceName = "unknown USB device";
                } else {
                    deviceName = manufacturerName + " device";
                }
            } else if (manufacturerName != null){
                deviceName = manufacturerName + " " + deviceName;
            }
        }
        if (usbDevice == null){
            statusStringBuilder.append("No connected USB controller\n");
        } else {
            // connectionError 0 means connected, 1 missing permission and 2 a device that could
            // not be claimed; any other value is reported as an unknown error.
            switch (usbControllerConnectionManager.connectionError) {
                case 0:
                    statusStringBuilder.append("Connected to controller (" + deviceName + ") " + RndisUsbConnectionManagerBulkTransfer.longErrorToString(usbControllerConnectionManager.lastRndisResult) + " " + usbControllerConnectionManager.nextRndisRequestId + " " + usbControllerConnectionManager.numBytesTransmitted + " bytes sent " + usbControllerConnectionManager.numBytesReceived + " bytes received\n");
                    break;
                case 1:
                    statusStringBuilder.append("Couldn't connect to " + deviceName + " (The app needs permission to access this device)\n");
                    break;
                case 2:
                    statusStringBuilder.append("Couldn't connect to " + deviceName + " (Couldn't claim the device. Is another app using it?)\n");
                    break;
                default:
                    statusStringBuilder.append("Couldn't connect to " + deviceName + " (Unknown error)\n");
            }
        }

        if (usbDevice != null && usbControllerConnectionManager.connectionError==0){
            if (isConnected()){
                statusStringBuilder.append("Connected to drone");
            } else {
                statusStringBuilder.append("No connection to drone");
            }
        }

        connectionStatus = statusStringBuilder.toString();
    }
}
