/*
 * Carries MAVLink over a Bluetooth link held by a BluetoothConnectionManager. Each update() moves
 * every byte chunk the manager has received into receivedByteBuffer, runs the shared
 * MavlinkDrone.update(), then writes each packet waiting in sendPacketBuffer to the manager.
 * Finally it appends the Bluetooth and drone link state to statusStringBuilder and publishes the
 * text as connectionStatus.
 */
package com.garleno.ignispixhawk.mavlink;

import android.bluetooth.BluetoothDevice;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;
import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;

public class MavlinkDroneBluetooth extends MavlinkDrone {
    public BluetoothConnectionManager bluetoothConnectionManager = new BluetoothConnectionManager();

    public MavlinkDroneBluetooth(){
        super();

        // Bytes are copied in from the manager on each update, so this transport gets its own
        // circular buffer.
        this.receivedByteBuffer = new CircularByteBuffer();
    }

    @Override
    public void disconnect(){
        // Clearing the selected device is how this transport disconnects; update() then reports
        // that no device is selected.
        bluetoothConnectionManager.setBluetoothDevice(null);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disconnect();
    }

    @Override
    public void update() {
        //dump the received bluetooth bytes into the fifo/circular packet buffer
        byte[] receivedBytes = bluetoothConnectionManager.getBytes();
        // getBytes() is called until it returns null, so every chunk received since the last
        // update is queued before the shared update runs.
        while(receivedBytes != null){
            receivedByteBuffer.add(receivedBytes);
            receivedBytes = bluetoothConnectionManager.getBytes();
        }

        super.update();

        //send bytes from fifo/circular packet buffer
        CircularPacketBufferPacket sendPacket = sendPacketBuffer.removeFirst();
        // Becomes true only when a device is selected and its Bluetooth link is up; the
        // drone-level status line is added only in that case.
        boolean connected = false;
        while(sendPacket != null) {
            bluetoothConnectionManager.sendBytes(sendPacket.payload,0,sendPacket.numBytes);
            sendPacket = sendPacketBuffer.removeFirst();
        }

        //for debugging
        BluetoothDevice bluetoothDevice = bluetoothConnectionManager.getBluetoothDevice();
        if (bluetoothDevice != null){
            if (bluetoothConnectionManager.connected()){
                connected = true;
                statusStringBuilder.append("Connected to ");
                statusStringBuilder.append(BluetoothConnectionManager.getDeviceName(bluetoothDevice));
                statusStringBuilder.append('\n');
            } else {
                statusStringBuilder.append("Disconnected from ");
                statusStringBuilder.append(BluetoothConnectionManager.getDeviceName(bluetoothDevice));
                statusStringBuilder.append("\n");
            }
        } else {
            statusStringBuilder.append("No Bluetooth device selected for connection\n");
        }

        if (connected){
            if (isConnected()){
                statusStringBuilder.append("Connected to drone");
            } else {
                statusStringBuilder.append("No connection to drone");
            }
        }

        connectionStatus = statusStringBuilder.toString();
    }

}
