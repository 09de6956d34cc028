package com.garleno.ignispixhawk.mavlink;

import android.content.pm.PackageManager;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;
import com.garleno.sharedlibrary.ip.UdpIo;

import java.net.InetAddress;

/**
 * Bridges MAVLink traffic between the controller on droneIo and up to three local ground control
 * programs on listenerIo. It also reports the link state in connectionStatus on each update.
 */
public class MavlinkDroneUdp extends MavlinkDrone {
    public UdpIo droneIo = new UdpIo(); // Connection to the controller
    public UdpIo listenerIo = new UdpIo(); // Receives and transmits locally to ground control software
    /**
     * Fixed table of three slots. A slot whose address is null is free.
     */
    public MavlinkUdpListener[] listeners = new MavlinkUdpListener[3]; // Sources of packets to forward from controller
    public MavlinkCommunicationsTracker listenersToDrone; // Tracks packet reception from listeners to the drone

    private byte[] bytesToSend;

    // State
    private int portOffset; // Used to try other ports if an attempt to open a UDP socket on the initial port number is unsuccessful
    /**
     * Decided once per instance, by checking whether either of two package names is installed.
     */
    private boolean skywayInstalled; // We check to see if the Skyway app is installed, which indicates that we need to connect to port 14551
    private boolean skywayInstalledChecked; // Skyway-app-check-relevant boolean to ensure we don't check whether the app is installed more than once
    
    public MavlinkDroneUdp() {
        super();
        listeners[0] = new MavlinkUdpListener();
        listeners[1] = new MavlinkUdpListener();
        listeners[2] = new MavlinkUdpListener();
        listenersToDrone = new MavlinkCommunicationsTracker();
        bytesToSend = new byte[5000];
        portOffset = 0;
        skywayInstalled = false;
        skywayInstalledChecked = false;
        
        // Points the inherited receivedByteBuffer at droneIo's received bytes.
        receivedByteBuffer = droneIo.receivedBytes;
    }

    @Override
    public void disconnect() {
        // -1 closes the socket, as in update.
        droneIo.updateSocket(-1);
        listenerIo.updateSocket(-1);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disconnect();
    }

    @Override
    public void update() {
        // Runs first, so the base class's own per-update work precedes the socket changes and
        // forwarding below.
        super.update();

        final IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

        int localPort = -1;
        if (app.isHerelinkApp) {
            // Package lookups only run on the first update. A package installed later is not
            // noticed until a new instance is created.
            if (!skywayInstalledChecked) {
                try {
                    StaticApp.getInstance().getPackageManager().getApplicationInfo("com.auterion", 0);
                    skywayInstalled = true;
                } catch (final PackageManager.NameNotFoundException e) {
                }
                if (!skywayInstalled) {
                    try {
                        StaticApp.getInstance().getPackageManager().getApplicationInfo("com.auterion.skyway", 0);
                        skywayInstalled = true;
                    } catch (final PackageManager.NameNotFoundException e) {
                    }
                }
                skywayInstalledChecked = true;
            }
            if (skywayInstalled) {
                localPort = 14551;
                portOffset = 0; // The bind port is fixed here, so no offset applies
                // Bind to 14551 to receive from Auterion over localhost and to reply to it
                droneIo.updateSocket(localPort);
                // Update default destination on every update in case Skyway's port changes
                droneIo.setDefaultDestination(droneIo.lastInetAddressReceivedFrom, droneIo.lastPortReceivedFrom);
            } else {
                // Bind to telemetry/payload port and send to Skyway port, assuming Skyway isn't installed
                localPort = 14557;
                // portOffset shifts the bind port after a failed open. See the retry logic near
                // the end of update.
                droneIo.updateSocket(portOffset + localPort);
                droneIo.setDefaultDestination("127.0.0.1", 14552);
            }
            // The listener socket is bound only in this mode. The other branch closes it.
            listenerIo.updateSocket(9876);
        } else {
            localPort = StaticApp.getInstance().preferences.getPixhawkLocalUdpPort();
            // This socket receives packets from the controller
            droneIo.updateSocket(portOffset + localPort);
            // Destination rules: with port 0 and no address, replies go to whoever last sent to
            // droneIo. With port 0 and an address, the last sender is adopted only if its address
            // matches. With a nonzero port, the configured address and port are fixed.
            if (StaticApp.getInstance().preferences.getPixhawkDestUdpPort() == 0)
                if (StaticApp.getInstance().preferences.getPixhawkDestUdpAddress().length() == 0)
                    droneIo.setDefaultDestination(droneIo.lastInetAddressReceivedFrom, droneIo.lastPortReceivedFrom);
                else {
                    try {
                        // A name that fails to resolve is swallowed, and the previous default
                        // destination stays in place.
                        final InetAddress destinationAddress = InetAddress.getByName(StaticApp.getInstance().preferences.getPixhawkDestUdpAddress());
                        if (droneIo.lastInetAddressReceivedFrom.equals(destinationAddress)) {
                            // In case the default destination address has updated while we hadn't received anything from the drone yet
                            droneIo.setDefaultDestination(droneIo.lastInetAddressReceivedFrom, droneIo.lastPortReceivedFrom);
                        }
                    } catch (final Exception e) {
                    }
                }
            else
                droneIo.setDefaultDestination(StaticApp.getInstance().preferences.getPixhawkDestUdpAddress(), StaticApp.getInstance().preferences.getPixhawkDestUdpPort());

            // This socket receives packets from local ground control software; it is closed outside the Herelink app
            listenerIo.updateSocket(-1);
        }

        // One timestamp is shared by every timeout and the error alternation in this update.
        final long currentTimeMillis = System.currentTimeMillis();

        if (app.isHerelinkApp) {
            // Get packets from ground control software
            for (CircularPacketBufferPacket packet = listenerIo.receivedPackets.removeFirst(); packet != null; packet = listenerIo.receivedPackets.removeFirst()) {
                //Parse the packet and update listenerToDrone communication packet reception rate tracker if it's the correct type and to the intended device
                int systemId = 0;
                int componentId = 0;
                int sequenceNumber = 0;
                int messageId = 0;
                int headerLength = 0;
                int commandId = 0;
                int param1 = 0;
                int param2 = 0;
                // MAVLink 2 header: seq at 4, sysid 5, compid 6, 24-bit little-endian message id
                // at 7..9, 10 header bytes. For example, bytes 0x4C 0x00 0x00 give 76.
                if (payloadByte(packet, 0) == 0xfd) {
                    sequenceNumber = payloadByte(packet, 4);
                    systemId = payloadByte(packet, 5);
                    componentId = payloadByte(packet, 6);
                    messageId = payloadByte(packet, 9);
                    messageId <<= 8;
                    messageId += payloadByte(packet, 8);
                    messageId <<= 8;
                    messageId += payloadByte(packet, 7);
                    headerLength = 10;
                } else if (payloadByte(packet, 0) == 0xfe) {
                    sequenceNumber = payloadByte(packet, 2);
                    systemId = payloadByte(packet, 3);
                    componentId = payloadByte(packet, 4);
                    messageId = payloadByte(packet, 5);
                    headerLength = 6;
                }
                // For these messages, param1 and param2 hold payload bytes that, in MAVLink wire
                // order, are the target system and target component, not command parameters.
                if (messageId == 75 || messageId == 76) { // COMMAND_INT or COMMAND_LONG
                    // The command id is a little-endian uint16 at payload offset 28. Target system
                    // and component are at 30 and 31 for both message types.
                    commandId = (payloadByte(packet, headerLength + 29) << 8) + payloadByte(packet, headerLength + 28);
                    param1 = payloadByte(packet, headerLength + 30);
                    param2 = payloadByte(packet, headerLength + 31);
                } else if (messageId == 77) { // COMMAND_ACK
                    commandId = payloadByte(packet, headerLength + 1);
                    commandId <<= 8;
                    commandId += payloadByte(packet, headerLength + 0);
                } else if (messageId == 20 || messageId == 320) {  // PARAM_REQUEST_READ or PARAM_EXT_REQUEST_READ
                    param1 = payloadByte(packet, headerLength + 2);
                    param2 = payloadByte(packet, headerLength + 3);
                } else if (messageId == 23) {  // PARAM_SET
                    param1 = payloadByte(packet, headerLength + 4);
                    param2 = payloadByte(packet, headerLength + 5);
                } else if (messageId == 323) {  // PARAM_EXT_SET
                    param1 = payloadByte(packet, headerLength + 0);
                    param2 = payloadByte(packet, headerLength + 1);
                }
                final boolean filtered;
                // Only COMMAND_LONG with command 203 aimed at system 1, component 0 is routed to
                // the camera. Everything else goes to the drone.
                if ((messageId == 76) && (commandId == 203) && (param1 == 1) && (param2 == 0)) {
                    filtered = true;
                } else {
                    filtered = false;
                }

                if (filtered) {
                    // This command message is meant for the camera, so we update the outgoingCommunicationsTracker
                    //  in the cameraIpInterface
                    app.cameraIpInterface.outgoingCommunicationsTracker.updateSequenceNumberTracker(systemId, componentId, sequenceNumber, messageId, commandId, param1, param2, packet.numBytes);
                } else {
                    // This packet is meant for the drone, so we update listenersToDrone
                    listenersToDrone.updateSequenceNumberTracker(systemId, componentId, sequenceNumber, messageId, commandId, param1, param2, packet.numBytes);
                }

                if (filtered) {
                    app.cameraIpInterface.packetsToSend.add(packet.payload, 0, packet.numBytes); // Send bytes to camera
                } else {
                    droneIo.sendBytes(packet.payload, 0, packet.numBytes); // Send bytes to drone
                }
                // Listener bookkeeping: a listener matching the sender's address, or else the
                // first free slot, is marked as heard now. If neither exists, the least recently
                // heard slot is overwritten with this sender.
                MavlinkUdpListener listenerToUseForDroneToListenerThrottling = listeners[0]; // Start with the oldest listener
                MavlinkUdpListener listenerEligibleToReceivePacket = null;
                for (int i = 0; i < listeners.length && listenerEligibleToReceivePacket == null; i++) {
                    final MavlinkUdpListener listener = listeners[i];
                    if (listener.address != null) {
                        // Matching uses the address only. A known listener keeps the port it was
                        // first seen with.
                        if (listener.address.equals(packet.address)) {
                            listener.lastTimeWeHeardFromThisListener = currentTimeMillis;
                            listenerEligibleToReceivePacket = listener;
                        }
                    } else {
                        listener.lastTimeWeHeardFromThisListener = currentTimeMillis;
                        listener.address = packet.address;
                        listener.port = packet.port;
                        listenerEligibleToReceivePacket = listener;
                    }
                    // Tracks the least recently heard slot among those scanned. The scan covers
                    // all three slots whenever no match or free slot is found.
                    if (listener.lastTimeWeHeardFromThisListener < listenerToUseForDroneToListenerThrottling.lastTimeWeHeardFromThisListener)
                        listenerToUseForDroneToListenerThrottling = listener;
                }

                if (listenerEligibleToReceivePacket == null) {
                    listenerToUseForDroneToListenerThrottling.lastTimeWeHeardFromThisListener = currentTimeMillis;
                    listenerToUseForDroneToListenerThrottling.address = packet.address;
                    listenerToUseForDroneToListenerThrottling.port = packet.port;
                }
            }

            // We need to tell the listenersToDrone object to calculate the packet reception rate of our datalinks
            listenersToDrone.updatePacketReceptionRate();

            // Forward packets received from drone to all listeners
            for (CircularPacketBufferPacket packet = droneIo.receivedPackets.removeFirst(); packet != null; packet = droneIo.receivedPackets.removeFirst())
                for (int i = 0; i < listeners.length; i++) {
                    final MavlinkUdpListener listener = listeners[i];
                    // Packets from the drone go only to listeners heard from within the last 5000
                    // ms.
                    if (listener.address != null && currentTimeMillis - listener.lastTimeWeHeardFromThisListener < 5000) {
                        listenerIo.sendBytes(packet.payload, 0, packet.numBytes, listener.address, listener.port);
                    }
                }
            if (app.cameraIpInterface.cameraProtocolNextvision) {
                // We need to also forward packets received from Nextvision camera if it sends them
                for (CircularPacketBufferPacket packet = app.cameraIpInterface.udpConnection.receivedPackets.removeFirst(); packet != null; packet = app.cameraIpInterface.udpConnection.receivedPackets.removeFirst()) {
                    int systemId = 0;
                    int componentId = 0;
                    // Start bytes other than 0xfe or 0xfd leave ids at 0, so those camera packets
                    // are never forwarded.
                    if (payloadByte(packet, 0) == 0xfe) {
                        systemId = payloadByte(packet, 3);
                        componentId = payloadByte(packet, 4);
                    } else if (payloadByte(packet, 0) == 0xfd) {
                        systemId = payloadByte(packet, 5);
                        componentId = payloadByte(packet, 6);
                    }
                    // Only packets carrying system id 255 and component id 190 are forwarded to
                    // listeners.
                    if (systemId == 255 && componentId == 190) {
                        for (int i = 0; i < listeners.length; i++) {
                            final MavlinkUdpListener listener = listeners[i];
                            if (listener.address != null && currentTimeMillis - listener.lastTimeWeHeardFromThisListener < 5000) {
                                listenerIo.sendBytes(packet.payload, 0, packet.numBytes, listener.address, listener.port);
                            }
                        }
                    }
                }
            }

            // See if there are any error conditions we need to report to the user
            Exception sendError = listenerIo.sendError;
            Exception receiveError = listenerIo.receiveError;

            // Alternate between listenerIo sendError and receiveError on a 2 second cycle
            if (sendError != null && receiveError != null) {
                // With both errors present, they alternate every 2 s. For example, 5000 ms gives 2
                // (even), so the receive error shows. 7000 ms gives 3 (odd), so the send error
                // shows.
                if ((currentTimeMillis / 2000) % 2 == 0)
                    sendError = null;
                else
                    receiveError = null;
            }

            // Report errors to user
            if (sendError != null) {
                statusStringBuilder.append("Error transmitting (").append(sendError.getMessage()).append(")\n");
            } else if (receiveError != null) {
                statusStringBuilder.append("Error receiving (").append(receiveError.getMessage()).append(")\n");
            } else {
                // No error reported. Consider whether there's even an attempt to open a UDP listening port.
                if (listenerIo.localSocket == null) {
                    if (listenerIo.createSocketError == null) {
                        statusStringBuilder.append("No port selected for UDP communication\n");
                    } else {
                        statusStringBuilder.append("Error opening socket on port ").append(9876).append(" (").append(listenerIo.createSocketError.getMessage()).append(")\n");
                    }
                }
            }
        }

        // Send queued packets to the controller
        for (CircularPacketBufferPacket packet = sendPacketBuffer.removeFirst(); packet != null; packet = sendPacketBuffer.removeFirst())
            droneIo.sendBytes(packet.payload, 0, packet.numBytes);

        // See if there are any error conditions we need to report to the user
        Exception sendError = droneIo.sendError;
        Exception receiveError = droneIo.receiveError;

        // Alternate between droneIo sendError and receiveError on 2 second cycle
        if (sendError != null && receiveError != null) {
            if ((currentTimeMillis / 2000) % 2 == 0)
                sendError = null;
            else
                receiveError = null;
        }

        // Check if we have an error condition to report to the user
        boolean reportPacketsFromController = false;
        if (sendError != null) {
            statusStringBuilder.append("Error transmitting (").append(sendError.getMessage()).append(")\n");
        } else if (receiveError != null) {
            statusStringBuilder.append("Error receiving (").append(receiveError.getMessage()).append(")\n");
        } else {
            // No error reported. Consider whether there's even an attempt to open a UDP port or if we see drone traffic
            if (droneIo.localSocket == null) {
                if (droneIo.createSocketError == null) {
                    statusStringBuilder.append("No port selected for UDP communication\n");
                } else {
                    // The failed port is reported first, then the next update tries the following
                    // port. Past 65535 the offset wraps so that the attempted port becomes 14557.
                    // For example, localPort 14550 with offset 50986 gives 65536, so the offset
                    // becomes 7.
                    statusStringBuilder.append("Error opening socket on port ").append(portOffset + localPort).append(" (").append(droneIo.createSocketError.getMessage()).append(")\n");
                    portOffset += 1;
                    if (portOffset + localPort > 65535)
                        portOffset = 14557 - localPort;
                }
            } else {
                // The controller counts as connected only if a packet arrived within the last 2000
                // ms.
                if (currentTimeMillis - droneIo.lastTimeReceivedPacket < 2000) {
                    statusStringBuilder.append("Connected to controller\n");
                    reportPacketsFromController = true;
                } else
                    statusStringBuilder.append("No packets from controller\n");
            }
        }

        // Final processing of what to report to user
        if (reportPacketsFromController) {
            // Drone status is only appended when the controller link is up and error-free.
            if (isConnected())
                statusStringBuilder.append("Connected to drone");
            else
                statusStringBuilder.append("No connection to drone");
        }


        // Store what we're going to report to the user for this update loop
        connectionStatus = statusStringBuilder.toString();
    }

    // Returns the unsigned byte at index, or 0 if the packet does not contain that many bytes
    private static int payloadByte(final CircularPacketBufferPacket packet, final int index) {
        // Bounded by both numBytes and the array length. Short or truncated packets read as 0
        // instead of throwing.
        final int numBytes = Math.min(packet.numBytes, packet.payload.length);
        return (index >= 0 && index < numBytes) ? (packet.payload[index] & 0xff) : 0;
    }
}
