package com.garleno.ignispixhawk.mavlink;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.waypoints.Waypoint;

import java.util.ArrayList;

public abstract class MavlinkDrone extends Drone {

    /**
     * Widest visual field used as the 1x reference for the protocol 1 zoom ratios.
     */
    static CameraSpecs dragoneye2VisualCameraSpecs = CameraSpecs.fromHFov(62.0, 1280, 720);

    private class Battery {
        long lastTimeStatusReceived = 0;
        int sysId = 0;
        int componentId = 0;
        int batteryId = 0;
        int function = 0;
        double temp = 0.0;
        double totalVoltage = 0.0;
        double current = 0.0;
        /**
         * Stays at -1 until a remaining percentage has been set.
         */
        int energyPercentRemaining = -1;
    }

    public int firmwareType = 0;
    public WirisProParameters wirisProParameters = new WirisProParameters();
    public boolean camera0ShootingIntervalPhoto = false;
    public boolean camera1ShootingIntervalPhoto = false;
    public int systemIdOfFlightController = 257;
    private float nextvisionLastVisualHFov;
    private float nextvisionLastThermalHFov;
    public int systemIdOfCamera;
    public int componentIdOfCamera;
    public int cameraProtocol;
    public String cameraModelName;
    public int reportedCameraMode;
    public float reportedCameraZoomLevel;
    private long lastTimeTriedToSwitchModes;

    private int numMissionItemsOnDrone;

    CircularByteBuffer updatePacketConstructionBuffer;


    @Override
    public String getCameraShootModeString(int cameraIndex) {
        if (cameraIndex == 0) {
            if (camera0ShootingIntervalPhoto) {
                return "Interval";
            } else {
                return "Single";
            }
        } else if (cameraIndex == 1) {
            if (camera1ShootingIntervalPhoto) {
                return "Interval";
            } else {
                return "Single";
            }
        } else {
            return "Single";
        }
    }

    @Override
    public void setCameraThermalDisplayModeVisible(int cameraIndex) {
        // Protocol 0 sends MAV_CMD_SET_CAMERA_MODE to the camera's own ids. Protocol 1 sends
        // command 203 to system 1, component 0, with param 2 selecting 0 here and 1 for IR.
        if (cameraProtocol == 0) {
            int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
            wirisProParameters.invalidateAll();
            // MAV_CMD_SET_CAMERA_MODE
            sendCommandLong(530, Float.NaN, 1f, Float.NaN, Float.NaN, Float.NaN, 2f, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else if (cameraProtocol == 1) {
            sendCommandLong(203, 3,
                    0,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    1,
                    0,
                    0,
                    IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        }
    }

    @Override
    public void setCameraThermalDisplayModeIr(int cameraIndex) {
        if (cameraProtocol == 0) {
            int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
            wirisProParameters.invalidateAll();
            // MAV_CMD_SET_CAMERA_MODE
            sendCommandLong(530, Float.NaN, 0f, Float.NaN, Float.NaN, Float.NaN, 1f, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else if (cameraProtocol == 1) {
            sendCommandLong(203, 3,
                    1f,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    1,
                    0,
                    0,
                    IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        }
    }

    @Override
    public void setCameraThermalDisplayModePip(int cameraIndex) {
        wirisProParameters.invalidateAll();
        // Find out what the old camera display mode was
        int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
        sendCommandLong(530, Float.NaN, 1f, Float.NaN, Float.NaN, 4f, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
    }

    @Override
    public void setCameraThermalDisplayModeMsx(int cameraIndex) {
        wirisProParameters.invalidateAll();
        // Find out what the old camera display mode was
        int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
        sendCommandLong(530, Float.NaN, 1f, Float.NaN, Float.NaN, 4f, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
    }

    @Override
    public float getCameraZoom(int cameraIndex) {
        // Total zoom is optical times digital. For protocol 1 visual, this recombines the one
        // field-of-view ratio that the two getters split at 20x.
        return getCameraDigitalZoom(cameraIndex) * getCameraOpticalZoom(cameraIndex);
    }

    @Override
    public float getCameraDigitalZoom(int cameraIndex) {
        if (cameraProtocol == 1) {
            if (cameraIndex == 0) {
                // The ratio of half-angle tangents gives the zoom factor against the widest visual
                // field. With a 62 degree widest field and a reported 3.1 degrees,
                // tan(31°)/tan(1.55°) ≈ 0.6009/0.0271 ≈ 22.2. Anything past 20x counts as digital,
                // so this returns 22.2/20 ≈ 1.11.
                float opticalZoom = (float)(Math.tan(dragoneye2VisualCameraSpecs.horizontalFov / 2.0) / Math.tan((nextvisionLastVisualHFov * Math.PI / 180.0) / 2.0));
                if (opticalZoom > 20f) {
                    return opticalZoom / 20f;
                } else {
                    return 1f;
                }
            } else {
                // Half of the thermal camera's widest horizontal field of view, in radians
                return (float)(Math.tan(0.4092797095926703) / Math.tan((nextvisionLastThermalHFov * Math.PI / 180.0) / 2.0));
            }
        } else {
            if (cameraIndex == 0) {
                return 1f;
            } else if (cameraIndex == 1) {
                String cameraTypeName = cameraModelName;
                // A zero reported zoom or an unknown model falls back to 1x.
                if (reportedCameraZoomLevel != 0f && cameraTypeName != null) {
                    // This is a prefix test: the lengths 9 and 16 equal the literal lengths, so
                    // any name starting with either prefix matches. Shorter names return false
                    // instead of throwing.
                    if (cameraTypeName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraTypeName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                        return reportedCameraZoomLevel;
                    } else {
                        return 1f;
                    }
                } else {
                    return 1f;
                }
            } else {
                return 1f;
            }
        }
    }

    @Override
    public float getCameraOpticalZoom(int cameraIndex) {
        if (cameraProtocol == 1) {
            if (cameraIndex == 0) {
                // Same ratio as the digital zoom, capped at 20x. For 22.2x this returns 20, and
                // the product in getCameraZoom gives back 22.2.
                float opticalZoom = (float)(Math.tan(dragoneye2VisualCameraSpecs.horizontalFov / 2.0) / Math.tan((nextvisionLastVisualHFov * Math.PI / 180.0) / 2.0));
                if (opticalZoom > 20f) {
                    return 20f;
                } else {
                    return opticalZoom;
                }
            } else {
                return 1f;
            }
        } else {
            if (cameraIndex == 0) {
                String cameraTypeName = cameraModelName;
                if (reportedCameraZoomLevel != 0f && cameraTypeName != null) {
                    if (cameraTypeName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraTypeName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                        return reportedCameraZoomLevel;
                    } else {
                        return 1f;
                    }
                } else {
                    return 1f;
                }
            } else {
                return 1f;
            }
        }
    }

    /**
     * Snaps a desired zoom to the nearest supported step; each bound is inclusive, so 1.1 maps to
     * the first step. In mode 0 the WIRIS steps are sent as the listed odd values, such as 3.0
     * becoming 3.017868. Other modes use whole steps. Unknown or null models give 0.
     */
    private float convertDesiredZoomLevelToReportedZoomLevel(float desiredZoomLevel) {
        String cameraTypeName = cameraModelName;
        if (cameraTypeName == null) {
            return 0f;
        } else {
            if (cameraTypeName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraTypeName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                if (reportedCameraMode == 0) {
                    if (desiredZoomLevel <= 1.1) {
                        return 0.999f;
                    } else if (desiredZoomLevel <= 1.4) {
                        return 1.2020075f;
                    } else if (desiredZoomLevel <= 1.8) {
                        return 1.599f;
                    } else if (desiredZoomLevel <= 2.5) {
                        return 1.999f;
                    } else if (desiredZoomLevel <= 3.5) {
                        return 3.017868f;
                    } else if (desiredZoomLevel <= 4.5) {
                        return 3.999f;
                    } else if (desiredZoomLevel <= 5.5) {
                        return 4.999f;
                    } else if (desiredZoomLevel <= 7.0) {
                        return 6.1528463f;
                    } else if (desiredZoomLevel <= 9.0) {
                        return 7.999f;
                    } else {
                        return 9.999f;
                    }
                } else {
                    if (desiredZoomLevel <= 1.1) {
                        return 1.0f;
                    } else if (desiredZoomLevel <= 1.4) {
                        return 1.2f;
                    } else if (desiredZoomLevel <= 1.8) {
                        return 1.6f;
                    } else if (desiredZoomLevel <= 2.5) {
                        return 2.0f;
                    } else if (desiredZoomLevel <= 3.5) {
                        return 3.0f;
                    } else if (desiredZoomLevel <= 4.5) {
                        return 4.0f;
                    } else if (desiredZoomLevel <= 5.5) {
                        return 5.0f;
                    } else if (desiredZoomLevel <= 7.0) {
                        return 6.0f;
                    } else if (desiredZoomLevel <= 9.0) {
                        return 8.0f;
                    } else {
                        return 10.0f;
                    }
                }
            } else {
                return 0f;
            }
        }
    }

    public float desiredCameraZoomLevel;

    @Override
    public void setCameraZoom(int cameraIndex, float cameraZoom) {
        // Protocol 0 never stores zoom below 1x; protocol 1 keeps the value as given. This only
        // records the target and sends nothing.
        if (cameraProtocol == 0 && cameraZoom < 1f) {
            cameraZoom = 1f;
        }
        desiredCameraZoomLevel = cameraZoom;
    }

    float desiredGimbalPitchSpeed;
    float desiredGimbalYawSpeed;
    long lastTimeGimbalWasMoving;

    @Override
    public void rotateGimbal0Speed(float pitchSpeed, float yawSpeed) {
        desiredGimbalPitchSpeed = pitchSpeed;
        desiredGimbalYawSpeed = yawSpeed;
    }

    @Override
    public long getLastTimeGimbalWasMoving() {
        return lastTimeGimbalWasMoving;
    }

    private double droneLat;
    private double droneLng;
    private double takeoffLat;
    private double homeLat;
    private double takeoffLng;
    private double homeLng;
    private double latOffset;
    private double lngOffset;

    @Override
    public void calculateLatitudeLongitudeCorrectionFromActualHomePosition(double actualHomeLatitude, double actualHomeLongitude) {
        double perceivedHomeLatitude;
        if (!Double.isNaN(homeLat)) {
            perceivedHomeLatitude = homeLat;
        } else if (!Double.isNaN(takeoffLat)) {
            perceivedHomeLatitude = takeoffLat;
        } else {
            perceivedHomeLatitude = droneLat;
        }
        this.latOffset = actualHomeLatitude - perceivedHomeLatitude;

        double perceivedHomeLongitude;
        if (!Double.isNaN(homeLng)) {
            perceivedHomeLongitude = homeLng;
        } else if (!Double.isNaN(takeoffLng)) {
            perceivedHomeLongitude = takeoffLng;
        } else {
            perceivedHomeLongitude = droneLng;
        }
        this.lngOffset = actualHomeLongitude - perceivedHomeLongitude;
    }

    @Override
    public void zeroOutGpsCorrection() {
        latOffset = 0.0;
        lngOffset = 0.0;
    }

    public void rebootFlightController() {
        // MAV_CMD_PREFLIGHT_REBOOT_SHUTDOWN
        sendCommandLong(246, 1, 0, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void armMotors() {
        // MAV_CMD_COMPONENT_ARM_DISARM
        sendCommandLong(400, 1f, 0f, 0f, 0f, 0f, 0f, 0f, systemIdOfFlightController, 1, 0, false);
    }

    public void disarmMotors() {
        sendCommandLong(400, 0f, 0f, 0f, 0f, 0f, 0f, 0f, systemIdOfFlightController, 1, 0, false);
    }

    public void emergencyDisarmMotors() {
        // 21196 forces the disarm
        sendCommandLong(400, 0f, 21196f, 0f, 0f, 0f, 0f, 0f, systemIdOfFlightController, 1, 0, false);
    }

    @Override
    public void startAutoTakeoff() {
        // Mode changes are attempted only with motors on. The attempt time is still recorded on
        // firmware 1, where only a toast is shown.
        if (isMotorsOn()) {
            if (firmwareType == 0) {
                setModePx4(4, 2);
            } else if (firmwareType == 1) {
                StaticApp.toast("Auto Takeoff is not supported with Arducopter firmware");
            }
            lastTimeTriedToSwitchModes = System.currentTimeMillis();
        }
    }

    @Override
    public void startAutoLand() {
        if (isMotorsOn()) {
            if (firmwareType == 0) {
                setModePx4(4, 6);
            } else if (firmwareType == 1) {
                StaticApp.toast("Auto Land is not supported with Arducopter firmware");
            }
            lastTimeTriedToSwitchModes = System.currentTimeMillis();
        }
    }

    public void startRtl() {
        if (isMotorsOn()) {
            setModeRtl();
            lastTimeTriedToSwitchModes = System.currentTimeMillis();
        }
    }

    @Override
    public void stopAutoLandAndAutoTakeoff() {
        setModePosition();
        lastTimeTriedToSwitchModes = System.currentTimeMillis();
    }

    private int numWaypointsReached;

    @Override
    public int getNumWaypointsReached() {
        return numWaypointsReached;
    }

    private ArrayList<Waypoint> waypointsToUploadToDrone;
    private boolean uploadSafePathToFirstWaypoint;
    private String startWaypointsStatus;
    private long startWaypointStatusTimeMillis;
    private ArrayList<Waypoint> enqueuedWaypointMission;
    private int desiredWaypointsState;


    @Override
    public void startWaypoints(ArrayList<Waypoint> waypoints, float approachSpeed) {

        // A new mission is never uploaded over an active or leftover one. Stop is requested
        // instead, the waypoints are queued, and a later call must start them once the state,
        // following and on-drone count are all clear.
        if (desiredWaypointsState != 0 ||
            isFollowingWaypoints() ||
            numMissionItemsOnDrone != 0) {
            // Cancel current waypoints
            startWaypointsStatus = "Stopping current mission";
            startWaypointStatusTimeMillis = System.currentTimeMillis();
            desiredWaypointsState = 0;
            enqueuedWaypointMission = waypoints;
            return;
        }

        // A queued mission is dropped once a call gets past the check, even if the checks below
        // then reject it.
        enqueuedWaypointMission = null;

        if (waypoints == null || waypoints.size() == 0) {
            startWaypointsStatus = "Nothing to upload";
            startWaypointStatusTimeMillis = System.currentTimeMillis();
            return;
        }

        if (isFlying()) {
            waypointsToUploadToDrone = waypoints;
        } else {
            startWaypointsStatus = "Drone must be flying";
            startWaypointStatusTimeMillis = System.currentTimeMillis();
            return;
        }

        // Notify waypoints that they are about to start
        for (int i = 0; i < waypointsToUploadToDrone.size(); i++) {
            waypointsToUploadToDrone.get(i).notifyStarting();
        }

        // Fields are added in MAVLink wire order, then sent as message 47 (MISSION_ACK) with type
        // 15, cancelling any mission transfer in progress before the new count goes out.
        updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
        updatePacketConstructionBuffer.addInt8(1);
        updatePacketConstructionBuffer.addInt8(15);
        sendMavlinkPacket(updatePacketConstructionBuffer, 47, false);

        startWaypointsStatus = "Initiating Upload";
        startWaypointStatusTimeMillis = System.currentTimeMillis();
        // Preference value 0 selects the extra safe-path item to the first waypoint.
        uploadSafePathToFirstWaypoint = StaticApp.getInstance().preferences.getGotoFirstWaypointModePreference() == 0;

        // Announce the number of mission items to upload (MISSION_COUNT)
        int numMissionItemsInMission = waypointsToUploadToDrone.size();
        // The mission count must include the extra items sent along with the user's waypoints.
        // There are always 2, one more on firmware 0, and one more when the safe path is on. For
        // example, 5 waypoints on firmware 0 with the safe path gives 5+2+1+1 = 9.
        int numSafetyWaypoints = 2;
        if (firmwareType == 0) {
            numSafetyWaypoints += 1;
        }
        if (uploadSafePathToFirstWaypoint) {
            numSafetyWaypoints++;
        }
        numMissionItemsInMission += numSafetyWaypoints;
        // MISSION_COUNT payload is count as little-endian uint16, then target system and
        // component. The add order must match.
        updatePacketConstructionBuffer.addInt16LE(numMissionItemsInMission);
        updatePacketConstructionBuffer.add((byte)systemIdOfFlightController);
        updatePacketConstructionBuffer.add((byte)1);
        sendMavlinkPacket(updatePacketConstructionBuffer, 44, false);
        // Upload is marked as wanted only after the count has been sent. Every early return above
        // leaves the state at 0.
        desiredWaypointsState = 1;

    }

    @Override
    public void stopWaypoints() {
        desiredWaypointsState = 0;
    }

    @Override
    public String getStartWaypointsStatus() {
        return startWaypointsStatus;
    }

    @Override
    public long getStartWaypointsStatusTimeMillis() {
        return startWaypointStatusTimeMillis;
    }

    @Override
    public boolean hasPrimaryVideo() {
        // Video counts as present only if a frame arrived within the last 1000 ms.
        long timeSinceLastPrimaryVideoFrame = System.currentTimeMillis() - IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.lastTimeReceivedFrame();
        return timeSinceLastPrimaryVideoFrame < 1000L;
    }

    @Override
    public boolean hasSecondaryVideo() {
        return false;
    }

    private Surface primarySurface;
    private SurfaceTexture primarySurfaceTexture;

    @Override
    public void initializePrimaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is built only when the texture changes, so repeated calls with the same
        // texture keep the current preview.
        if (surfaceTexture != primarySurfaceTexture) {
            primarySurface = new Surface(surfaceTexture);
            primarySurfaceTexture = surfaceTexture;
            IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.setPreviewSurface(primarySurface);
        }
    }

    @Override
    public void initializeSecondaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        ;
    }

    @Override
    public void removePrimaryVideoDisplay() {
        primarySurfaceTexture = null;
        primarySurface = null;
        IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.setPreviewSurface(null);
    }

    @Override
    public void removeSecondaryVideoDisplay() {

        IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.setPreviewSurface(null);
    }

    @Override
    public void requestPrimaryVideoBitmap() {

    }

    @Override
    public void requestSecondaryVideoBitmap() {

    }

    @Override
    public boolean getCameraIsThermalCamera(int cameraIndex) {
        return false;
    }

    @Override
    public void setCameraFocusPoint(int cameraIndex, float x, float y) {
        ;
    }

    @Override
    public boolean getCameraAutoExposureLock(int cameraIndex) {
        return false;
    }

    @Override
    public void setCameraAutoExposureLock(int cameraIndex, boolean lockExposure) {
        ;
    }

    public void disconnect() {
        ;
    }

    @Override
    public String getModelName() {
        return "Mavlink Drone";
    }

    @Override
    public String getModelNameLocalized() {
        return "Mavlink Drone";
    }

    @Override
    public String getRemoteControllerName() {
        return "";
    }

    @Override
    public String getDroneName() {
        return "";
    }

    @Override
    public String getFlightControllerSerialNumber() {
        return "";
    }

    @Override
    public String getRemoteControllerSerialNumber() {
        return "";
    }

    @Override
    public String getRemoteControllerFirmwareVersion() {
        return "";
    }

    @Override
    public boolean isImuPreheating() {
        return false;
    }

    @Override
    public boolean isWaypointMissionFailed() {
        return false;
    }
}
