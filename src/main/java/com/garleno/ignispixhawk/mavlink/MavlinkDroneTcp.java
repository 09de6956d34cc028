/*
 * Connects the MAVLink drone model to a flight controller reached through TcpIo. The constructor
 * points receivedByteBuffer at the connection's incoming bytes, so socket data lands where the
 * base class reads it. Each update() reloads the destination from preferences and sends every
 * packet queued in sendPacketBuffer. It then builds status text from the connection error, the
 * time since bytes last arrived and isConnected().
 */
package com.garleno.ignispixhawk.mavlink;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;
import com.garleno.sharedlibrary.ip.TcpIo;

public class MavlinkDroneTcp extends MavlinkDrone {
    // To receive and send network packets
    public TcpIo droneIo = new TcpIo();
    private byte[] bytesToSend = new byte[5000];

    public MavlinkDroneTcp() {
        this.receivedByteBuffer = this.droneIo.receivedBytes;
    }

    @Override
    public void disconnect() {
        // Passes -1 and null as the destination; the next update() passes the preference values
        // again.
        this.droneIo.updateAddress(-1,null);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        this.disconnect();
    }


    @Override
    public void update() {
        super.update();

        // Get parameters from shared preferences
        IgnisPixhawkApplication.getInstance();
        // Called on every update, so a changed port or address in preferences is picked up on the
        // next call.
        this.droneIo.updateAddress(StaticApp.getInstance().preferences.getPixhawkDestUdpPort(),StaticApp.getInstance().preferences.getPixhawkDestUdpAddress());


        // Get current time
        long currentTime = System.currentTimeMillis();

        // Send packets
        CircularPacketBufferPacket mavlinkUdpPacket = this.sendPacketBuffer.removeFirst();
        while (mavlinkUdpPacket != null) {
            // Send to controller
            this.droneIo.sendBytes(mavlinkUdpPacket.payload,0,mavlinkUdpPacket.numBytes);

            // Get next packet
            mavlinkUdpPacket = this.sendPacketBuffer.removeFirst();
        }

        // Determine if connected to drone
        boolean connectedToController = false;
        Exception throwable = this.droneIo.error;
        if (throwable != null) {
            this.statusStringBuilder.append("Error connecting to controller ("+throwable.getMessage()+")\n");
        } else if (currentTime-this.droneIo.lastTimeReceivedBytes < 2000) {
            connectedToController = true;
            this.statusStringBuilder.append("Connected to controller\n");
        } else {
            this.statusStringBuilder.append("No packets from controller\n");
        }
        if (connectedToController) {
            if (this.isConnected()) {
                this.statusStringBuilder.append("Connected to drone");
            } else {
                this.statusStringBuilder.append("No connection to drone");
            }
        }

        this.connectionStatus = this.statusStringBuilder.toString();
    }
}
