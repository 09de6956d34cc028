package com.garleno.ignispixhawk.camera_ip_interface;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.mavlink.MavLinkProtocol;
import com.garleno.ignispixhawk.mavlink.MavlinkCommunicationsTracker;
import com.garleno.sharedlibrary.ip.CircularPacketBuffer;
import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;
import com.garleno.sharedlibrary.ip.TcpIo;
import com.garleno.sharedlibrary.ip.UdpIo;

public class CameraIpInterface{
    private static final byte[] SET_ETH_COMMAND = {'S','E','T','H',' ','T','R','U','E','\n'};
    
    private IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
    
    //Outgoing packet rate:
    public MavlinkCommunicationsTracker outgoingCommunicationsTracker = new MavlinkCommunicationsTracker();
    
    private TcpIo tcpConnection = new TcpIo();
    public UdpIo udpConnection = new UdpIo();
    public CircularPacketBuffer packetsToSend = new CircularPacketBuffer(10, 300);//todo remove after NextVision's ethernet communication gets prioritized
    private long lastTimeSentCommand = 0;
    public boolean sendCameraAndGimbalControlThroughThis = false;
    public boolean cameraProtocolNextvision = false;
    private boolean ethModeToSet = true;
    private boolean ethMode = false;
    private long lastTimeSetEthMode = 0;
    MavLinkProtocol mavLinkProtocol = new MavLinkProtocol();
    
    /**
     * Used for any connection type other than 3 and for addresses that cannot be parsed or
     * matched. Dropping the queue keeps stale gimbal commands from being sent once a NextVision
     * camera is selected.
     */
    private void updateNone(){
        tcpConnection.updateAddress(0, null);
        udpConnection.updateSocket(0);
        
        packetsToSend.removeAll();
        
        //Camera and gimbal control and camera configuration:
        sendCameraAndGimbalControlThroughThis = false;
        cameraProtocolNextvision = false;
    }
    /**
     * Only clears the queue and the routing flags, so control is not routed over IP for this
     * camera.
     */
    private void updateWorkswell(String deviceIp){
        packetsToSend.removeAll();

        //Camera and gimbal control and camera configuration:
        sendCameraAndGimbalControlThroughThis = false;
        cameraProtocolNextvision = false;
    }
    private void updateNextVision(String deviceIp){
        tcpConnection.updateAddress(0, null);
        // The camera is addressed on port 10024, and the local socket binds the same port.
        udpConnection.setDefaultDestination(deviceIp, 10024);
        udpConnection.updateSocket(10024);
        // parsePacket returns a negative value once no complete packet remains, so each update
        // drains every complete packet received.
        int totalPacketLength = mavLinkProtocol.parsePacket(udpConnection.receivedBytes);
        while(totalPacketLength >= 0){
            // Only these packets are forwarded to the drone link. All others are still removed
            // below and so are discarded.
            if(mavLinkProtocol.messageId == 248 || (mavLinkProtocol.messageId == 131 && mavLinkProtocol.systemId == 255 && mavLinkProtocol.componentId == 190)){//todo remove second part?
                //Command received: process it
                app.mavlinkDrone.receivedByteBuffer.add(mavLinkProtocol.completePacket, mavLinkProtocol.totalPacketLength);
            }

            //Remove packet from buffer:
            udpConnection.receivedBytes.removeFirstBytes(mavLinkProtocol.totalPacketLength);//todo change to remove first bytes method with primitive args?

            //Try to receive another packet:
            totalPacketLength = mavLinkProtocol.parsePacket(udpConnection.receivedBytes);
        }
        
        //Send camera and gimbal control:
        for(CircularPacketBufferPacket packet = packetsToSend.removeFirst(); packet != null; packet = packetsToSend.removeFirst()){
            // The queue is emptied on every update, so packets never wait more than one update
            // while this camera is active.
            udpConnection.sendBytes(packet.payload, 0, packet.numBytes);
        }
        
        sendCameraAndGimbalControlThroughThis = true;
        cameraProtocolNextvision = true;
    }
    
    /**
     * Called repeatedly. The routing flags are set again on every call, so they always reflect the
     * most recent call.
     */
    public void update(int cameraConnectionType, String cameraIp){
        //Update outgoing packet rate:
        outgoingCommunicationsTracker.updatePacketReceptionRate();
        
        //Communicate with the camera:
        if(cameraConnectionType != 3){
            updateNone();
            return;
        }
        
        //Parse camera IP address and path:
        int pathIdx = cameraIp.indexOf(':', 7);
        // The first 7 characters are skipped before looking for the port colon. -1 (no colon) and
        // 7 (empty host) both fall back.
        if(pathIdx <= 7){
            updateNone();
            return;
        }
        String deviceIp = cameraIp.substring(7, pathIdx);
        
        //Identify camera:
        if(cameraIp.endsWith("/live0") || cameraIp.endsWith("/live1") || cameraIp.endsWith("/video")){
            updateNextVision(deviceIp);//todo check path to detect camera type
            return;
        }
        if(cameraIp.endsWith("/visible") || cameraIp.endsWith("/thermal")){
            updateWorkswell(deviceIp);//todo check path to detect camera type
            return;
        }
        
        //Failed to identify Camera:
        updateNone();
        return;
    }

}
