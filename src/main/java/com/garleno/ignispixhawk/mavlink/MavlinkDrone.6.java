package com.garleno.ignispixhawk.mavlink;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.StaticApp;

import java.util.ArrayList;

/**
 * Drone state filled from MAVLink telemetry. Flight-state checks branch on firmwareType: 0 reads
 * px4MainMode/px4SubMode, 1 reads customMode. Camera behaviour branches on cameraProtocol 0 or 1.
 */
public abstract class MavlinkDrone extends Drone {
    /**
     * Sony photo and video specs share a 70 degree horizontal field of view and differ only in
     * resolution; getCameraSpecs picks one by camera mode.
     */
    static CameraSpecs sonyA7RCameraSpecsPhoto = CameraSpecs.fromHFov(70.0, 9504, 6336);
    static CameraSpecs sonyA7RCameraSpecsVideo = CameraSpecs.fromHFov(70.0, 1280, 720);
    static CameraSpecs wirisProVisualCameraSpecs = new CameraSpecs(65.12504362, 1920, 1080);
    static CameraSpecs wirisProThermalCameraSpecs = new CameraSpecs(40.27390863, 640, 512);
    static CameraSpecs dragoneye2VisualCameraSpecs = CameraSpecs.fromHFov(62.0, 1280, 720);
    static CameraSpecs dragoneye2ThermalCameraSpecs = CameraSpecs.fromHFov(32.0, 640, 480);

    /**
     * Camera information
     */
    public int firmwareType = 0;
    public boolean camera0ShootingIntervalPhoto = false;
    private long lastTimeCamera0PhotoTaken = 0;
    public long lastTimeReceivedCameraMessage;
    public int systemIdOfCamera, componentIdOfCamera;

    public int cameraProtocol;
    /**
     * Every use checks for null before comparing.
     */
    public String cameraVendorName, cameraModelName; //Can be null 
    private int nextvisionCameraType;
    public int reportedCameraMode; //0 for photo mode, 1 for video mode

    /**
     * System status information
     */
    public String flightSwVersion;
    CircularByteBuffer updatePacketConstructionBuffer;
    public int systemState, customMode, px4MainMode, px4SubMode, landedState;

    /**
     * Battery information
     */
    private ArrayList<Battery> batteries;
    /**
     * Indexed by the bit position used in the sensorsPresent, sensorsEnabled and sensorsHealthy
     * masks.
     */
    String[] sensorErrors;
    long sensorsPresent, sensorsEnabled, sensorsHealthy;
    public float systemBatteryVoltage;
    float systemBatteryCurrent;
    public int systemBatteryEnergyPercentRemaining;

    /**
     * Other drone health information
     */
    private int numProps;
    private int numGpsSatellites;
    private int gpsSignalStrength;
    private int uplinkSignalStrengthPercent;
    private int downlinkSignalStrengthPercent;
    
    private StringBuilder currentDiagnosticsStringBuilder;
    private ArrayList<String> diagnosticsToLog;

    private CircularByteBuffer dataForIgnis;

    /**
     * 0 means video, 1 means photo. This is used only for cameras other than a Sony on protocol 0.
     */
    private int shootMode = 0;
    
    private long lastTimeUserRequestedSnapshot;
    private int startPhotoSequenceNumber;

    private long startWaypointStatusTimeMillis;
    
    @Override
    public boolean isAutoLanding() {
        if (isMotorsOn()) {
            // Any firmwareType other than 0 or 1 never reports auto landing.
            if (firmwareType == 0 && px4MainMode == 4 && (px4SubMode == 6 || px4SubMode == 9)) {    
                return true;
            } else if (firmwareType == 1 && (customMode == 6 || customMode == 21)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isAbnormalMode() {
        // Every systemState other than 3 or 4 counts as abnormal, including states not listed
        // anywhere else.
        return (systemState != 3 && systemState != 4);
    }

    @Override
    public boolean isWaypointMissionStarting() {
        // True for 5000 ms after startWaypointStatusTimeMillis; e.g. started at t, true until
        // t+5000.
        return System.currentTimeMillis() - startWaypointStatusTimeMillis < 5000;
    }

    @Override
    public boolean isFollowingWaypoints() {
        if (isMotorsOn()) {
            if ((firmwareType == 0 && px4MainMode == 4 && px4SubMode == 4)
                    || (firmwareType == 1 && customMode == 3)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }  

    @Override
    public boolean isFlying() {
        if (isMotorsOn()) {
            // For firmwareType 1, states 5 and 6 also count as flying, so a drone that
            // isCrashing() is still flying while its motors are on.
            if ((firmwareType == 0 && landedState >= 2)
                    || (firmwareType == 1 && (systemState == 4 || systemState == 5 || systemState == 6))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isCrashing() {
        // Unlike the other state checks, this ignores motor state and firmwareType.
        if (systemState == 5 || systemState == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Battery and health status
     */
    @Override
    public int getNumBatteries() {
        // With no per-battery entries this still reports one battery, so index 0 is served by the
        // system-wide battery fields.
        if (batteries.size() == 0) {
            return 1;
        } else {
            return batteries.size();
        }
    }

    @Override
    public int getNumPropellers() {
        return numProps;
    }

    @Override
    public int getBatteryEnergyPercentRemaining(int battery) {
        if (batteries.size() == 0) {
            return systemBatteryEnergyPercentRemaining;
        } else {
            // The index must be below getNumBatteries(), otherwise the list throws.
            return batteries.get(battery).energyPercentRemaining; //From 0 to 100
        }
    }

    @Override
    public double getBatteryTemperature(int battery) {
        if (batteries.size() == 0) {
            // -300 is below absolute zero, so it cannot be confused with a real reading.
            return -300; //Unknown
        } else {
            return batteries.get(battery).temp; //Degrees Celsius
        }
    }

    @Override
    public double getBatteryVoltage(int battery) {
        // The battery index is ignored; every index returns the system voltage in millivolts, e.g.
        // 22.2 becomes 22200.
        return (1000 * systemBatteryVoltage);
    }

    @Override
    public double getBatteryCurrentDraw(int battery) {
        if (batteries.size() == 0) {
            // Exact float comparison, so the field must hold exactly -0.01f for the no-sensor
            // case. Any other value is negated and scaled, e.g. 2.5 becomes -2500.
            if (systemBatteryCurrent == -0.01f) {
                return 0; //No current sensor
            } else {
                return -1000.0f * systemBatteryCurrent; //Positive values is in, so have to flip polarity
            }
        } else {
            return -1000.0 * batteries.get(battery).current; //Positive values is in, so have to flip polarity
        }
    }
    
    @Override
    public double getBatteryFullChargeEnergy(int battery) {
        if (batteries.size() == 0) {
        }
        return 0;
    }

    @Override
    public int getMinimumBatteryPercent() {
        return systemBatteryEnergyPercentRemaining;
    }
    
    public float getMinimumBatteryVoltage() {
        return (1000*systemBatteryVoltage); //Volts to millivolts
    }

    @Override
    public int getNumGpsSatellites() {
        return numGpsSatellites;
    }

    @Override
    public int getGpsSignalStrength() {
        return gpsSignalStrength;
    }

    @Override
    public int getUplinkSignalStrengthPercent() {
        return uplinkSignalStrengthPercent;
    }

    @Override
    public int getDownlinkSignalStrengthPercent() {
        return downlinkSignalStrengthPercent;
    }

    /**
     * Human-friendly status strings
     */
    @Override
    public String getFlightControllerFirmwareVersion() {
        return flightSwVersion;
    }

    @Override
    public String getFlightControllerSpecificMode() {
        return flightModeString();
    }
    
    @Override
    public String getCurrentDiagnostics() {
        // The builder is reused across calls, so it must be emptied first.
        currentDiagnosticsStringBuilder.setLength(0);
        for (int i=0; i<sensorErrors.length; i++) {
            // A sensor is reported only when its bit is set in the present and enabled masks but
            // clear in the healthy mask; bit i of each mask corresponds to sensorErrors[i].
            if ((sensorsPresent & (1 << i)) != 0 && (sensorsEnabled & (1 << i)) != 0 && (sensorsHealthy & (1 << i)) == 0) {
                if (currentDiagnosticsStringBuilder.length() > 0) {currentDiagnosticsStringBuilder.append("; ");}
                currentDiagnosticsStringBuilder.append(sensorErrors[i]).append(" Error");
            }
        }
        for (int i=0; i<diagnosticsToLog.size(); i++) {
            if (currentDiagnosticsStringBuilder.length() > 0) {currentDiagnosticsStringBuilder.append("; ");}
            currentDiagnosticsStringBuilder.append(diagnosticsToLog.get(i));
        }
        // Queued diagnostics are returned only once because the list is cleared here, while sensor
        // errors are rebuilt on every call for as long as the masks show them.
        diagnosticsToLog.clear();
        // Returns null rather than an empty string when there is nothing to report.
        if (currentDiagnosticsStringBuilder.length() > 0) {
            return currentDiagnosticsStringBuilder.toString();
        } else {
            return null;
        }
    }

    @Override
    public CircularByteBuffer getDataForIgnis() {
        return dataForIgnis;
    }

    @Override
    public void sendDataToIgnis(byte[] message) {
        // The message is staged in the shared buffer and sent as packet 131.
        updatePacketConstructionBuffer.add(message);
        sendMavlinkPacket(updatePacketConstructionBuffer, 131, false);
    }

    /**
     * Video and camera information
     */
    @Override
    public int getFeedWidth(int camera) {
        // Fails with a ClassCastException unless the app instance is an IgnisPixhawkApplication.
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();

        if (cameraModelName == null) {
            return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
            // The two streams swap sizes with reportedCameraMode. In mode 1, camera 0 is 900x720
            // and camera 1 is 380x304; in any other mode these are reversed.
            if (reportedCameraMode == 1) {
                if (camera == 0) {
                    return 900;
                } else {
                    return 380;
                }
            } else {
                if (camera == 0) {
                    return 380;
                } else {
                    return 900;
                }
            }
        } else {
            return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        }
    }

    @Override
    public int getFeedHeight(int camera) {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();

        if (cameraModelName == null) {
            return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
            if (reportedCameraMode == 1) {
                if (camera == 0) {
                    return 720;
                } else {
                    return 304;
                }
            } else {
                if (camera == 0) {
                    return 304;
                } else {
                    return 720;
                }
            }
        } else {
            return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        }
    }

    @Override
    public int getRecordedVideoWidth(int camera) {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
        // Protocol 1 ignores the model name and always uses the DragonEye2 resolutions.
        if (cameraProtocol == 1) {
            return (camera == 0) ? dragoneye2VisualCameraSpecs.pixelsWide : dragoneye2ThermalCameraSpecs.pixelsWide;
        } else {
            if (cameraModelName == null) {
                return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                return (camera == 0) ? wirisProVisualCameraSpecs.pixelsWide : wirisProThermalCameraSpecs.pixelsWide;
            } else if (cameraModelName.equals("α7R IV")) {
                return 1920;
            } else {
                return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            }
        }
    }

    @Override
    public int getRecordedVideoHeight(int camera) {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
        if (cameraProtocol == 1) {
            return (camera == 0) ? dragoneye2VisualCameraSpecs.pixelsHigh : dragoneye2ThermalCameraSpecs.pixelsHigh;
        } else {
            if (cameraModelName == null) {
                return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                return (camera == 0) ? wirisProVisualCameraSpecs.pixelsHigh : wirisProThermalCameraSpecs.pixelsHigh;
            } else if (cameraModelName.equals("α7R IV")) {
                return 1080;
            } else {
                return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            }
        }
    }

    @Override
    public boolean hasCamera(int camera) {
        if (camera == 0) {
            // A camera counts as present only if a camera message arrived in the last 5000 ms;
            // while the field is still 0 this is false.
            return ((System.currentTimeMillis() - lastTimeReceivedCameraMessage) < 5000) ? true : false;
        } else if (camera == 1) {
            // A second camera exists only for protocol 1 or a WIRIS model, and only under the same
            // 5000 ms freshness rule.
            return (((System.currentTimeMillis() - lastTimeReceivedCameraMessage) < 5000) && (cameraProtocol == 1 || (cameraModelName != null && (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16))))) ? true : false;
        } else {
            return false;
        }
    }

    @Override
    public CameraSpecs getCameraSpecs(int camera) {
        // On protocol 0, any camera that is not the α7R IV gets the WIRIS specs, including when
        // the model name is null.
        if (cameraProtocol == 0) {
            if (cameraModelName != null && cameraModelName.equals("α7R IV")) {
                // The Sony returns the same specs for every camera index, chosen by camera 0's
                // mode.
                return (getCameraMode(0) == Drone.CameraMode.SHOOT_PHOTO) ? sonyA7RCameraSpecsPhoto : sonyA7RCameraSpecsVideo;
            } else if (camera == 0) {
                return wirisProVisualCameraSpecs;
            } else if (camera == 1) {
                return wirisProThermalCameraSpecs;
            } else {
                return CameraSpecs.default_CameraSpecs;
            }
        } else if (cameraProtocol == 1) {
            if (camera == 0) {
                return dragoneye2VisualCameraSpecs;
            } else if (camera == 1) {
                return dragoneye2ThermalCameraSpecs;
            } else {
                return CameraSpecs.default_CameraSpecs;
            }
        } else {
            return CameraSpecs.default_CameraSpecs;
        }
    }

    public String getCameraVendorNameOrNullIfUnknown() {
        if (cameraProtocol == 1) {
            // On protocol 1 the vendor is fixed and cameraVendorName is ignored.
            return "NextVision";
        } else {
            return cameraVendorName;
        }
    }

    @Override
    public String getCameraNameOrNullIfUnknown(int camera) {
        String cameraName;
        if (cameraProtocol == 1) {
            // For protocol 1 the name is never null; unlisted type codes fall back to the
            // Colibri-2 label.
            if (nextvisionCameraType == 20) {
                cameraName = "Colibri HD Rev.B";
            } else if (nextvisionCameraType == 21) {
                cameraName = "Colibri-2";
            } else if (nextvisionCameraType == 23) {
                cameraName = "NightHawk-2";
            } else if (nextvisionCameraType == 25) {
                cameraName = "NightHawk-1 HD";
            } else if (nextvisionCameraType == 26) {
                cameraName = "Colibri HD";
            } else if (nextvisionCameraType == 27) {
                cameraName = "Colibri-2 (EXT)";
            } else if (nextvisionCameraType == 30) {
                cameraName = "DragonEye Day/IR";
            } else if (nextvisionCameraType == 31) {
                cameraName = "DragonEye Day x20";
            } else if (nextvisionCameraType == 128) {
                cameraName = "Colibri (SD Out) Back Comp";
            } else if (nextvisionCameraType == 133) {
                cameraName = "NightHawk-1 SD (EXT)";
            } else {
                cameraName = "Unknown Nextvision Camera (assuming Colibri-2)";
            }
        } else {
            cameraName = cameraModelName;
        }
        if (cameraName == null) {
            return null;
        } else if (cameraName.equals("α7R IV")) {
            // The α7R IV has only camera 0, so other indices get null. Other names get a suffix by
            // index, e.g. "Colibri-2 Visible" for 0 and "Colibri-2 Thermal" for any other index.
            return (camera == 0) ? cameraName : null;
        } else {
            return (camera == 0) ? ((cameraName + " Visible")) : ((cameraName + " Thermal"));
        }
    }

    @Override
    public CameraMode getCameraMode(int camera) {
        // Only a Sony camera on protocol 0 uses the mode the camera reports. For all others the
        // mode is the locally tracked shootMode, and no camera is queried.
        if (cameraProtocol == 0 && cameraVendorName != null && cameraVendorName.equals("Sony")) {
            if (reportedCameraMode == 0) {
                return Drone.CameraMode.SHOOT_PHOTO;
            } else if (reportedCameraMode == 1) {
                return Drone.CameraMode.RECORD_VIDEO;
            } else {
                return Drone.CameraMode.UNKNOWN;
            }
        } else {
            if (shootMode == 0) {
                return CameraMode.RECORD_VIDEO;
            } else  {
                return CameraMode.SHOOT_PHOTO;
            }
        }
    }

    @Override
    public void setCameraModeRecord(int camera) {
        stopPhotoCamera(camera); //Turn off photo/interval photo mode
        if (cameraProtocol == 0 && cameraVendorName != null && cameraVendorName.equals("Sony")) {
            sendCommandLong(530, 0.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else {
            // No command is sent here; only the local flag changes, and getCameraMode reads it
            // back.
            shootMode = 0;
        }
    }

    @Override
    public void setCameraModePhoto(int camera) {
        stopRecordingCamera(camera); //Turn off video/timelapse mode
        if (cameraProtocol == 0 && cameraVendorName != null && cameraVendorName.equals("Sony")) {
            sendCommandLong(530, 0.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else {
            shootMode = 1;
        }
    }

    @Override
    public void startRecordingCamera(int camera) {
        if (cameraProtocol == 1) {
            // These are sent as a pair, identical except the third parameter (0, then 1). They go
            // to system 1 component 0 rather than to the discovered camera ids.
            sendCommandLong(203, 2.0f, 1.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 2.0f, 1.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            sendCommandLong(2500, 6.0f, 10.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_VIDEO_START_CAPTURE
        }
    }

    @Override
    public void stopRecordingCamera(int camera) {
        if (cameraProtocol == 1) {
            sendCommandLong(203, 2.0f, 0.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 2.0f, 0.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            sendCommandLong(2501, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);  //MAV_CMD_VIDEO_STOP_CAPTURE
        }
    }

    @Override
    public void startPhotoCamera(int camera) {
        // The snapshot time is recorded before any command is sent, for both protocols.
        lastTimeUserRequestedSnapshot = System.currentTimeMillis();
        if (cameraProtocol == 1) {
            sendCommandLong(203, 1.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 1.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            // Reading the field once means the null check and equals see the same value even if
            // the field is reassigned meanwhile.
            String cameraModelName = this.cameraModelName;
            if (cameraModelName != null && cameraModelName.equals("α7R IV")) {
                sendCommandLong(2000, 0.0f, (float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference(), 1.0f, startPhotoSequenceNumber, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_IMAGE_START_CAPTURE
                // Only α7R IV requests carry a sequence number, which rises by one per request;
                // other cameras always get 0.
                startPhotoSequenceNumber++;
            } else {
                sendCommandLong(2000, 0.0f, (float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference(), 1.0f, 0, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_IMAGE_START_CAPTURE
            }
        }
    }

    public void doNUC() {
        if (cameraProtocol == 1) {
            sendCommandLong(203, 11, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        }
    }

    @Override
    public void stopPhotoCamera(int camera) {
        if (cameraProtocol == 1) {
            // The interval preference is multiplied by 1000 before sending, e.g. 2 becomes 2000.
            sendCommandLong(203, 28, ((float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference())*1000.0f, 0.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 28, ((float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference())*1000.0f, 0.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            sendCommandLong(2001, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_IMAGE_STOP_CAPTURE
        }
    }

    @Override
    public long getLastTimeCameraTookPhoto(int camera, long lastTimeManuallyTriggeredCamera) {
        // The camera index is ignored. While either shooting flag is set the stored photo time is
        // returned; otherwise the caller's manual trigger time is echoed back.
        if (camera0ShootingPhoto || camera0ShootingIntervalPhoto) {
            return lastTimeCamera0PhotoTaken;
        } else {
            return lastTimeManuallyTriggeredCamera;
        }
    }

    @Override
    public int getCameraIntervalPhotoPeriod(int camera) {
        // The (int) cast truncates toward zero.
        return (int)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference();  
    }
}
