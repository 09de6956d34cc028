/*
 * Reads MAVLink bytes from, and writes packets to, a USB serial port reached through the video
 * feed's native interface. Each update() pulls one batch of received bytes into
 * receivedByteBuffer, runs the shared MavlinkDrone.update(), sends each queued packet and records
 * the drone link status.
 */
package com.garleno.ignispixhawk.mavlink;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;

public class MavlinkDroneFromSharedVideoSerial extends MavlinkDrone {
    /**
     * Reused on every update; it caps one read at 65536 bytes, and only the byte count returned by
     * the native call is added to the buffer.
     */
    byte[] receivedBytes =  new byte[65536];

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void disconnect(){
        //nothing
    }

    @Override
    public void update() {
        //dump the received bytes into the fifo/circular packet buffer
        IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
        int numBytes = app.videoFeed.nativeInterface.getMavlinkBytesFromUsbSerial(receivedBytes, receivedBytes.length);
        receivedByteBuffer.add(receivedBytes, numBytes);

        super.update();

        //send bytes from fifo/circular packet buffer
        CircularPacketBufferPacket sendPacket = sendPacketBuffer.removeFirst();
        while(sendPacket != null){
            app.videoFeed.nativeInterface.sendMavlinkPacketOverUsbSerial(sendPacket.payload, sendPacket.numBytes);
            sendPacket = sendPacketBuffer.removeFirst();
        }

        if (isConnected()){
            statusStringBuilder.append("Connected to drone");
        } else {
            statusStringBuilder.append("No connection to drone");
        }

        connectionStatus = statusStringBuilder.toString();
    }
}
