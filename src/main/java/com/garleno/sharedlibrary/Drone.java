/*
 * Abstract contract for a drone backend. The UI reads telemetry, battery, firmware and camera
 * state through abstract getters, and drives takeoff, landing, gimbal, waypoint missions, cameras
 * and video displays through abstract commands; subclasses such as DummyDrone supply the behavior.
 * It also holds public mutable fields for per-camera recording and photo state, HUD data, camera
 * projections and projected video bitmaps, and nothing in this class updates them, so callers
 * write and read them directly. Camera methods take an integer camera index, while the public
 * camera fields exist only for indexes 0 and 1.
 */
package com.garleno.sharedlibrary;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.hud.HudInfo;
import com.garleno.sharedlibrary.hud.PictureInPicturePosition;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation;
import com.garleno.sharedlibrary.waypoints.Waypoint;

import java.util.ArrayList;

public abstract class Drone {
  
   /**
    * Static and final, so one CameraSpecs instance built at class load is shared by every Drone;
    * final fixes only the reference.
    */
   public static final CameraSpecs defaultCameraSpecs = new CameraSpecs(80.0,4000,3000);
   
   /**
    * These start false or zero and no method in this class changes them, so whoever controls a
    * camera must update them for readers to see the change.
    */
   public boolean camera0Recording=false;
   public boolean camera1Recording=false;
   public boolean camera0ShootingPhoto=false;
   public boolean camera1ShootingPhoto=false;
   public int camera0RecordingTime=0;
   public int camera1RecordingTime=0;
   /**
    * All start null and stay null until assigned from outside, so every reader must handle null.
    */
   public PictureInPicturePosition pictureInPicturePosition=null;
   public HudInfo hudInfo=null;
   public CameraProjection camera0Projection=null;
   public CameraProjection camera1Projection=null;
   public LatLngToMeters cameraProjectionUpdateLltm=null;
   public ProjectedBitmapAnnotation primaryVideoFeedProjectedBitmap=null;
   public ProjectedBitmapAnnotation secondaryVideoFeedProjectedBitmap=null;
    
   /**
    * Returned by getCameraMode; UNKNOWN is what DummyDrone reports for every camera.
    */
   public static enum CameraMode {
      UNKNOWN, SHOOT_PHOTO, RECORD_VIDEO, PLAYBACK, MEDIA_DOWNLOAD, BROADCAST
   };
   
   //------------ Get drone info ----------------:
   
   public abstract double getDroneLatitude();
   
   public abstract double getDroneLongitude();
   
   public abstract double getReferenceLatitude();
   
   public abstract double getReferenceLongitude();
   
   public abstract double getAltitudeAboveReferenceLocation();
     
   public abstract double getSensitiveAltitude(double altitudeAboveReferenceLocation);
   
   public abstract double getYaw();

   public abstract double getPitch();

   public abstract double getRoll();

   public abstract double getVelocityNorth();

   public abstract double getVelocityEast();

   public abstract double getVelocityDown();
   
   public abstract double getGimbalYaw();//Relative to true North
   
   public abstract double getGimbalYawRelativeToVehicle();

   public abstract double getGimbalPitch();

   public abstract double getGimbalRoll();
   
   public abstract int getGpsSignalStrength();
   
   public abstract int getNumPropellers();
      
   public abstract int getUplinkSignalStrengthPercent();
   
   public abstract int getDownlinkSignalStrengthPercent();
   
   public abstract int getNumGpsSatellites();

   /**
    * Per-battery getters take an index argument; DummyDrone returns 0 for any index and reports
    * zero batteries from getNumBatteries.
    */
   public abstract int getBatteryEnergyPercentRemaining(int batt);
   
   public abstract double getBatteryFullChargeEnergy(int batt);
   
   public abstract int getNumBatteries();

   public abstract int getMinimumBatteryPercent();
   
   public abstract double getBatteryVoltage(int battNum);
   
   public abstract double getBatteryCurrentDraw(int battNum);
   
   public abstract double getBatteryTemperature(int battNum);

   public abstract double getHomeLatitude();

   public abstract double getHomeLongitude();
   
   public abstract boolean isImuPreheating();
   
   public abstract boolean isGoingHome();
   
   public abstract boolean isAutoLanding();
   
   public abstract boolean isFlying();
   
   public abstract boolean isMotorsOn();
   
   public abstract boolean hasCompassError();
   
   public abstract boolean isAbnormalMode();
   
   public abstract long getLastTimeGimbalWasMoving();
   
   public abstract long getLastDroneLatLngReportTime();
   
   public abstract String getModelName();
   
   public abstract String getModelNameLocalized();
   
   public abstract String getDroneName();
   
   public abstract String overallStatus();
   
   public abstract String getFlightControllerFirmwareVersion();

   public abstract String getFlightControllerSerialNumber();

   public abstract String getFlightControllerSpecificMode();

   public abstract String getCurrentDiagnostics();
   
   public abstract String getRemoteControllerFirmwareVersion();

   public abstract String getRemoteControllerSerialNumber();

   public abstract String getRemoteControllerName();
   
   public abstract boolean isConnected();
   
   //---------- Control drone ----------
   
   public abstract void startAutoTakeoff();

   public abstract void startAutoLand();

   public abstract void stopAutoLandAndAutoTakeoff();
   
   /**
    * Declared beside zeroOutGpsCorrection; DummyDrone implements both as no-ops, so its reported
    * coordinates stay 0.
    */
   public abstract void calculateLatitudeLongitudeCorrectionFromActualHomePosition(double correctLatitude, double correctLongitude);
   
   public abstract void zeroOutGpsCorrection();
   
   
   
   //----------------- Gimbal ------------------
      
   public abstract void rotateGimbal0Speed(float yawSpeed, float pitchSpeed);
   
   
   //-------------- Ignis --------------------
   
   public abstract boolean isWaypointMissionStarting();

   public abstract boolean isWaypointMissionFailed();

   public abstract boolean isFollowingWaypoints();
   
   public abstract int getNumWaypointsReached();

   /**
    * Returns nothing, so a mission's progress is read back by polling isWaypointMissionStarting,
    * isWaypointMissionFailed, isFollowingWaypoints, getNumWaypointsReached and
    * getStartWaypointsStatus with its timestamp.
    */
   public abstract void startWaypoints(ArrayList<Waypoint> waypoints, float maxSlowDownSpeed);

   public abstract void stopWaypoints();
   
   public abstract String getStartWaypointsStatus();
   
   public abstract long getStartWaypointsStatusTimeMillis();
   
   
   //-------------- Send/receive data to/from Ignis --------------
   
   public abstract CircularByteBuffer getDataForIgnis();
   
   public abstract void sendDataToIgnis(byte[] array);
   
   
   
   
      
   
   
   //--------------- Camera Info ------------------
   
   public abstract boolean hasCamera(int camera);
   
   public abstract boolean getCameraIsThermalCamera(int camera);
   
   /**
    * The name makes null a normal result, so callers must check before using the string.
    */
   public abstract String getCameraNameOrNullIfUnknown(int camera);

   public abstract CameraSpecs getCameraSpecs(int camera);

   /**
    * Feed size and recorded size are separate getters, so code sizing the live view should not
    * assume the recording has the same dimensions.
    */
   public abstract int getFeedWidth(int camera);

   public abstract int getFeedHeight(int camera);
   
   public abstract int getRecordedVideoWidth(int camera);
   
   public abstract int getRecordedVideoHeight(int camera);
   
   
   
   //------------ Drone Camera Modes -------------
   
   public abstract boolean getCameraAutoExposureLock(int camera);
   
   public abstract float getCameraDigitalZoom(int camera);
   
   public abstract float getCameraOpticalZoom(int camera);
   
   /**
    * Declared separately from the digital and optical zoom getters; DummyDrone returns 1 from all
    * three.
    */
   public abstract float getCameraZoom(int camera);
   
   public abstract CameraMode getCameraMode(int camera);
   
   public abstract String getCameraShootModeString(int camera);
   
   public abstract int getCameraIntervalPhotoPeriod(int camera);
   
   
   //--------------- Drone Camera Commands -----
   
   public abstract void setCameraModePhoto(int camera);
   
   public abstract void setCameraModeRecord(int camera);
   
   public abstract void startRecordingCamera(int camera);

   public abstract void stopRecordingCamera(int camera);
   
   public abstract void setCameraAutoExposureLock(int camera, boolean on);
   
   public abstract void setCameraFocusPoint(int camera, float pX, float pY);
   
   public abstract void setCameraZoom(int camera, float zoom);
   
   public abstract void startPhotoCamera(int camera);
   
   public abstract void stopPhotoCamera(int camera);
   
   public abstract void setCameraThermalDisplayModeMsx(int cameraIndex);

   public abstract void setCameraThermalDisplayModePip(int cameraIndex);

   public abstract void setCameraThermalDisplayModeIr(int cameraIndex);

   public abstract void setCameraThermalDisplayModeVisible(int cameraIndex);
   
   
   
   //------------- Drone Video Feeds ----------
   
   public abstract boolean hasPrimaryVideo();
   
   public abstract boolean hasSecondaryVideo();
   
   /**
    * Takes the caller's Activity and a SurfaceTexture with its width and height;
    * removePrimaryVideoDisplay is its counterpart, and the secondary feed has the same pair.
    */
   public abstract void initializePrimaryVideoDisplay(Activity activity, SurfaceTexture surface, int width, int height);
   
   public abstract void removePrimaryVideoDisplay();
   
   public abstract void initializeSecondaryVideoDisplay(Activity activity, SurfaceTexture surface, int width, int height);
   
   public abstract void removeSecondaryVideoDisplay();

   /**
    * Returns void, so any bitmap it produces must reach callers by some path other than a return
    * value.
    */
   public abstract void requestPrimaryVideoBitmap();
   
   public abstract void requestSecondaryVideoBitmap();
  
   /**
    * Takes a timeout in milliseconds alongside the camera index; DummyDrone ignores both and
    * returns 0.
    */
   public abstract long getLastTimeCameraTookPhoto(int camera, long timeoutMillis);

}
