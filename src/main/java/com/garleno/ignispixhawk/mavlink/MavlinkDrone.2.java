package com.garleno.ignispixhawk.mavlink;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.geometry3d.Quaternion;
import com.garleno.sharedlibrary.geometry3d.Vec3;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.ip.CircularPacketBuffer;

public abstract class MavlinkDrone extends Drone{

    static CameraSpecs sonyA7RCameraSpecsPhoto = CameraSpecs.fromHFov(70.0, 9504, 6336);
    static CameraSpecs sonyA7RCameraSpecsVideo = CameraSpecs.fromHFov(70.0, 1280, 720);
    static CameraSpecs wirisProVisualCameraSpecs = new CameraSpecs(65.12504362, 1920, 1080);
    static CameraSpecs wirisProThermalCameraSpecs = new CameraSpecs(40.27390863, 640, 512);
    static CameraSpecs dragoneye2VisualCameraSpecs = CameraSpecs.fromHFov(62.0, 1280, 720);
    static CameraSpecs dragoneye2ThermalCameraSpecs = CameraSpecs.fromHFov(32.0, 640, 480);

    public MavLinkProtocol mavLinkProtocol = new MavLinkProtocol();

    public CircularPacketBuffer sendPacketBuffer = new CircularPacketBuffer(100,280);

    public WirisProParameters wirisProParameters = new WirisProParameters();


    private long lastTimeAnyPacketSent = 0;
    public float gimbalRoll = 0;
    public float gimbalPitch = 0;
    public float gimbalYawRelativeToVehicle = 0;
    public float gimbalYawRelativeToNorth = 0;

    public MavlinkCommunicationsTracker outgoingCommunicationsTracker = new MavlinkCommunicationsTracker();

    //Projection of the first camera and of the second camera
    public final CameraProjection camera0Projection = new CameraProjection();
    public final CameraProjection camera1Projection = new CameraProjection();
    public final LatLngToMeters cameraProjectionUpdateLltm = new LatLngToMeters(0,0);
    private Quaternion updateCameraProjectionWorkQuaternion = new Quaternion();
    private Quaternion cameraFacingQuaternion = new Quaternion();
    private Vec3 ucpRollAxis = new Vec3();
    private Vec3 ucpPitchAxis = new Vec3();
    private Vec3 ucpDroneRollAxis = new Vec3();
    private Vec3 ucpDronePitchAxis = new Vec3();

    private double cameraPitch = 0;
    private double cameraYaw = 0;
    private double cameraRoll = 0;

    private Vec3 ucpFront = new Vec3();
    private Vec3 ucpTop = new Vec3();
    private Quaternion ucpYaw = new Quaternion();
    private Quaternion ucpPitch = new Quaternion();

    public int cameraProtocol;
    public String cameraVendorName;
    public int reportedCameraMode;
    private double pitch;
    private double roll;
    private double yaw;


    /**
     * Each send uses the current sequence number and then advances it by one, so sequence numbers
     * stay consecutive across both wrappers.
     */
    private void sendMavlinkPacket(CircularByteBuffer buffer, int messageId, boolean useMavlink2){
        sendMavlinkPacketCustom(buffer, messageId, mavLinkProtocol.nextPacketSequenceNum, mavLinkProtocol.thisSystemId,
                mavLinkProtocol.thisComponentId, useMavlink2, false);
        mavLinkProtocol.nextPacketSequenceNum++;
    }

    private void sendMavlinkPacketMaybeToCamera(CircularByteBuffer buffer, int messageId, boolean useMavlink2, boolean sendToCamera){
        sendMavlinkPacketCustom(buffer, messageId, mavLinkProtocol.nextPacketSequenceNum, mavLinkProtocol.thisSystemId,
                mavLinkProtocol.thisComponentId, useMavlink2, sendToCamera);
        mavLinkProtocol.nextPacketSequenceNum++;
    }

    //buffer holds only the payload; header and trailer are added here before the packet is queued
    private void sendMavlinkPacketCustom(CircularByteBuffer buffer, int messageId, int sequenceNumber, int systemId, int componentId,
            boolean useMavlink2, boolean sendToCamera){
        int command;
        int targetSystem;
        int targetComponent;
        // Command and target fields are read from payload-relative offsets, so this must happen
        // before the payload is shifted right to make room for the header. Message ids not listed
        // here are tracked with command and targets set to 0.
        if(messageId != 75 && messageId != 76){
            if(messageId != 77){
                if(messageId != 20 && messageId != 320){
                    if(messageId == 23){
                        targetSystem = buffer.getU8(4);
                        targetComponent = buffer.getU8(5);
                        command = 0;
                    }
                    else if(messageId != 323){
                        command = 0;
                        targetSystem = 0;
                        targetComponent = 0;
                    }
                    else{
                        targetSystem = buffer.getU8(0);
                        targetComponent = buffer.getU8(1);
                        command = 0;
                    }
                }
                else{
                    // Ids 20 and 320 carry their targets at offsets 2 and 3. Id 23 uses offsets 4
                    // and 5, and id 323 uses offsets 0 and 1.
                    targetSystem = buffer.getU8(2);
                    targetComponent = buffer.getU8(3);
                    command = 0;
                }
            }
            else{
                // For id 77 the command is at offset 0 and no target is read.
                command = buffer.getU16LE(0);
                targetSystem = 0;
                targetComponent = 0;
            }
        }
        else{
            // For ids 75 and 76 the command is a little-endian u16 at payload offset 28, followed
            // by the target system at 30 and the target component at 31.
            command = buffer.getU16LE(28);
            targetSystem = buffer.getU8(30);
            targetComponent = buffer.getU8(31);
        }
        int payloadSize = buffer.size();
        if(useMavlink2){
            //make room for the 10 byte header
            for(int i = payloadSize - 1; i >= 0; i--){
                buffer.rawBuffer[i + 10] = buffer.rawBuffer[i];
            }
            // Rewinding to 0 makes addPacketHeader2 write at the front, over the gap left by the
            // shift.
            buffer.size = 0;
            buffer.addLocation = 0;
            MavLinkProtocol.addPacketHeader2(messageId, payloadSize, sequenceNumber, systemId, componentId, buffer);
            // Point past the payload so the trailer is appended after it. For example, a 33 byte
            // payload gives 43.
            buffer.addLocation = buffer.size = 10 + payloadSize;
        }
        else{
            //make room for the 6 byte header
            for(int i = payloadSize - 1; i >= 0; i--){
                buffer.rawBuffer[i + 6] = buffer.rawBuffer[i];
            }
            buffer.size = 0;
            buffer.addLocation = 0;
            MavLinkProtocol.addPacketHeader(messageId, payloadSize, sequenceNumber, systemId, componentId, buffer);
            buffer.addLocation = buffer.size = 6 + payloadSize;
        }
        // The trailer is computed over the buffer starting at index 0. Its CRC extra byte depends
        // on the message id, so a wrong id gives a packet the receiver rejects.
        MavLinkProtocol.addPacketTrailer(MavLinkProtocol.crcExtraForMessageId(messageId), buffer, 0);
        // Camera packets go to the camera IP interface's tracker and queue instead of this drone's
        // own ones.
        if(sendToCamera){
            IgnisPixhawkApplication.getInstance().cameraIpInterface.outgoingCommunicationsTracker
                    .updateSequenceNumberTracker(systemId, componentId, sequenceNumber, messageId, command, targetSystem, targetComponent, buffer.size());
            IgnisPixhawkApplication.getInstance().cameraIpInterface.packetsToSend
                    .add(buffer.rawBuffer, 0, buffer.size());
        }
        else{
            outgoingCommunicationsTracker.updateSequenceNumberTracker(systemId, componentId, sequenceNumber, messageId, command, targetSystem, targetComponent, buffer.size());
            sendPacketBuffer.add(buffer.rawBuffer, 0, buffer.size());
        }
        // The caller's buffer is emptied, so it can be reused for the next payload.
        buffer.removeAllBytes();
        lastTimeAnyPacketSent = System.currentTimeMillis();
    }


    public void updateCameraProjection(){
        double homeLat = getHomeLatitude();
        double homeLon = getHomeLongitude();
        // If home is unknown, the origin is placed at (0,0). If the drone position or altitude is
        // NaN, it is treated as 0.
        if(!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
            cameraProjectionUpdateLltm.updateCenter(homeLat, homeLon);
        }
        else{
            cameraProjectionUpdateLltm.updateCenter(0, 0);
        }

        double dronePositionX;
        double dronePositionY;

        double droneLat = getDroneLatitude();
        double droneLon = getDroneLongitude();
        if(!Double.isNaN(droneLat) && !Double.isNaN(droneLon)){
            dronePositionX = cameraProjectionUpdateLltm.x(getDroneLongitude());
            dronePositionY = cameraProjectionUpdateLltm.y(getDroneLatitude());
        }
        else{
            dronePositionX = 0;
            dronePositionY = 0;
        }

        double dronePositionZ = getAltitudeAboveReferenceLocation();
        if(Double.isNaN(dronePositionZ)){
            dronePositionZ = 0;
        }


        ucpPitchAxis.assign(1,0,0);
        ucpRollAxis.assign(0,1,0);
        cameraFacingQuaternion.reset();


        //Gimbal yaw
        double gimbalYawBeforeDroneYaw;
        float cameraYawFromNorthRelativeToDroneYaw = gimbalYawRelativeToVehicle;
        if(!Double.isNaN(yaw)){
            cameraYawFromNorthRelativeToDroneYaw += yaw;
        }
        // When gimbalYawRelativeToNorth is NaN, no yaw rotation is applied at all. Otherwise the
        // angle is gimbalYawRelativeToVehicle plus the drone yaw.
        if(!Float.isNaN(gimbalYawRelativeToNorth)){
            gimbalYawBeforeDroneYaw = cameraYawFromNorthRelativeToDroneYaw * Math.PI / 180.0;
            // The rotation is about -z, so a positive yaw turns clockwise from north when viewed
            // from above.
            updateCameraProjectionWorkQuaternion.initialize(0,0,-1, gimbalYawBeforeDroneYaw);
        }
        else{
            updateCameraProjectionWorkQuaternion.initialize(0,0,-1, 0);
        }
        // The pitch and roll axes are turned along with every rotation. Each later rotation is
        // therefore about the already rotated, body-relative axes.
        updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
        updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
        cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);



        // Protocol 1 applies drone pitch, then drone roll, then gimbal roll, then gimbal pitch.
        // Any other protocol applies only gimbal pitch and then gimbal roll, ignoring drone
        // attitude. The order matters because the rotations do not commute.
        if(cameraProtocol == 1){
            //Adjust for drone pitch/roll
            ucpDronePitchAxis.assign(ucpPitchAxis);
            ucpDroneRollAxis.assign(ucpRollAxis);

            if(!Double.isNaN(pitch)){
                updateCameraProjectionWorkQuaternion.initialize(ucpDronePitchAxis.x, ucpDronePitchAxis.y, ucpDronePitchAxis.z, pitch * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpDronePitchAxis.x, ucpDronePitchAxis.y, ucpDronePitchAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpDroneRollAxis);
            updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
            updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);

            if(!Double.isNaN(roll)){
                updateCameraProjectionWorkQuaternion.initialize(ucpDroneRollAxis.x, ucpDroneRollAxis.y, ucpDroneRollAxis.z, roll * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpDroneRollAxis.x, ucpDroneRollAxis.y, ucpDroneRollAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
            updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);


            //Adjust for gimbal roll
            if(!Float.isNaN(gimbalRoll)){
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, gimbalRoll * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);


            //Adjust for gimbal pitch
            if(!Float.isNaN(gimbalPitch)){
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, gimbalPitch * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, 0);
            }
        }
        else{
            //Adjust for gimbal pitch
            if(!Float.isNaN(gimbalPitch)){
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, gimbalPitch * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);

            //Adjust for gimbal roll
            if(!Float.isNaN(gimbalRoll)){
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, gimbalRoll * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, 0);
            }
        }


        // Both branches leave their last rotation initialized but not yet applied. It is applied
        // here.
        cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);


        //get FOV
        CameraSpecs camera0Specs = getCameraSpecs(0);
        CameraSpecs camera1Specs = getCameraSpecs(1);

        //Adjust FOV for optical zoom (apply the same zoom to all directions)
        double camera0ZoomFactor = getCameraOpticalZoom(0);
        double camera1ZoomFactor = getCameraOpticalZoom(1);
        // Optical zoom divides the half-angle tangent. For example, with a 70 degree field of view
        // and 2x zoom, tan(35) = 0.700, divided by 2 gives 0.350, and 2*atan(0.350) is about 38.6
        // degrees.
        double camera0FovTanX = Math.tan(camera0Specs.horizontalFov/2.0)/camera0ZoomFactor;
        double camera0FovTanY = Math.tan(camera0Specs.verticalFov/2.0)/camera0ZoomFactor;
        double camera1FovTanX = Math.tan(camera1Specs.horizontalFov/2.0)/camera1ZoomFactor;
        double camera1FovTanY = Math.tan(camera1Specs.verticalFov/2.0)/camera1ZoomFactor;

        // Both projections share the same orientation and position and differ only in field of
        // view. The vertical FOV is passed before the horizontal.
        camera0Projection.updateCameraParameters(cameraFacingQuaternion,
                dronePositionX,dronePositionY,dronePositionZ,
                Math.atan(camera0FovTanY)*2, Math.atan(camera0FovTanX)*2);
        camera1Projection.updateCameraParameters(cameraFacingQuaternion,
                dronePositionX,dronePositionY,dronePositionZ,
                Math.atan(camera1FovTanY)*2, Math.atan(camera1FovTanX)*2);




        //Compute camera yaw/pitch/roll relative to neutral yaw (north)
        ucpFront.x = 0;
        ucpFront.y = 1; //forward camera starts out pointing north with pitch of 0
        ucpFront.z = 0;  //and roll of 0
        ucpTop.x = 0;
        ucpTop.y = 0;
        ucpTop.z = 1;
        cameraFacingQuaternion.rotate(ucpFront);
        // This is an exact float comparison, so only a perfectly vertical view takes this branch.
        // Then ucpFront.z is +1 or -1, giving a pitch of plus or minus pi/2.
        if(ucpFront.x == 0 && ucpFront.y == 0) {//looking straight up or down (yaw unknown)
            //yaw taken from the top vector, roll = 0
            cameraFacingQuaternion.rotate(ucpTop);
            cameraYaw = Math.atan2(ucpTop.x,ucpTop.y);
            cameraRoll = 0;
            cameraPitch = ucpFront.z*Math.PI/2;
        }
        else{
            cameraYaw = Math.atan2(ucpFront.x,ucpFront.y);//0 up (north)
            // Pitch is the elevation above the horizon, taken against the unrotated up vector. For
            // example, front.z = 0.5 gives acos = 60 degrees and a pitch of 30 degrees.
            cameraPitch = Math.PI/2 - Math.acos(ucpFront.dot(ucpTop));
            //undo yaw and pitch, leaving only roll
            ucpYaw.initialize(0,0,1,-cameraYaw);
            ucpPitch.initialize(1,0,0,cameraPitch);
            ucpYaw.updateWithRotationAfterwardBy(ucpPitch);
            ucpYaw.reverse();
            ucpYaw.updateWithRotationAfterwardBy(cameraFacingQuaternion);
            ucpYaw.rotate(ucpTop);
            // Once yaw and pitch are removed, the top vector only leans sideways. Its x/z angle is
            // the roll.
            cameraRoll = Math.atan2(ucpTop.x,ucpTop.z);
        }
    }

    private void updatePictureInPicturePositionVideoFeedInfo() {
        float camera0DigitalZoom = getCameraDigitalZoom(0);
        float camera1DigitalZoom = getCameraDigitalZoom(1);
        // Protocol 1 uses feed mode 3 when reportedCameraMode is 0 and mode 0 otherwise. Sony
        // always uses mode 0 with a zoom of 1.
        if(cameraProtocol == 1) {
            if(reportedCameraMode == 0) {
                pictureInPicturePosition.updateFeedInfo(3, dragoneye2VisualCameraSpecs.pixelsWide, dragoneye2VisualCameraSpecs.pixelsHigh, camera0DigitalZoom, false, dragoneye2ThermalCameraSpecs.pixelsWide, dragoneye2ThermalCameraSpecs.pixelsHigh, camera1DigitalZoom);
            }
            else{
                pictureInPicturePosition.updateFeedInfo(0, dragoneye2VisualCameraSpecs.pixelsWide, dragoneye2VisualCameraSpecs.pixelsHigh, camera0DigitalZoom, false, dragoneye2ThermalCameraSpecs.pixelsWide, dragoneye2ThermalCameraSpecs.pixelsHigh, camera1DigitalZoom);
            }
        }
        else if(cameraVendorName != null && cameraVendorName.equals("Sony")){
            if(getCameraMode(0) == CameraMode.SHOOT_PHOTO){
                pictureInPicturePosition.updateFeedInfo(0, sonyA7RCameraSpecsPhoto.pixelsWide, sonyA7RCameraSpecsPhoto.pixelsHigh, 1.0f, false, sonyA7RCameraSpecsPhoto.pixelsWide, sonyA7RCameraSpecsPhoto.pixelsHigh, 1.0f);
            }
            else{
                pictureInPicturePosition.updateFeedInfo(0, sonyA7RCameraSpecsVideo.pixelsWide, sonyA7RCameraSpecsVideo.pixelsHigh, 1.0f, false, sonyA7RCameraSpecsVideo.pixelsWide, sonyA7RCameraSpecsVideo.pixelsHigh, 1.0f);
            }
        }
        else{//Assume is Wiris Pro
            long cameraOutputType = wirisProParameters.layoutMain.getLastValueS64();

            int pipDisplayMode;

            // layoutMain values 0 to 3 select the mode, together with reportedCameraMode where it
            // applies. Any other value falls back to 0.
            if(cameraOutputType == 0){
                pipDisplayMode = reportedCameraMode == 0 ? 16 : 15;
            }
            else if(cameraOutputType == 1) {
                pipDisplayMode = reportedCameraMode == 0 ? 18 : 17;
            }
            else if(cameraOutputType == 2) {
                pipDisplayMode = reportedCameraMode == 0 ? 19 : 0;
            }
            else if(cameraOutputType == 3){
                pipDisplayMode = 0;
            }
            else{//unrecognized value
                pipDisplayMode = 0;
            }

            pictureInPicturePosition.updateFeedInfo(pipDisplayMode,wirisProVisualCameraSpecs.pixelsWide, wirisProVisualCameraSpecs.pixelsHigh, camera0DigitalZoom, false, wirisProThermalCameraSpecs.pixelsWide, wirisProThermalCameraSpecs.pixelsHigh, camera1DigitalZoom);
        }
    }
}
