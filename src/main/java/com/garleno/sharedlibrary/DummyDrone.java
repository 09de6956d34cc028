/*
 * Drone with no aircraft behind it: every getter returns a fixed value, mostly 0, false, an empty
 * string or "Unknown", and every command returns without doing anything. It lets code that needs a
 * Drone run while nothing is connected, since isConnected is false and no camera or video feed is
 * reported. The only state it owns is a CircularByteBuffer that nothing in the class writes to.
 */
package com.garleno.sharedlibrary;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.garleno.sharedlibrary.waypoints.Waypoint;

import java.util.ArrayList;

public class DummyDrone extends Drone {
   
   /**
    * Created once per DummyDrone and never filled here, so any content comes from outside this
    * class.
    */
   CircularByteBuffer circularByteBuffer = new CircularByteBuffer();             

   @Override
   public CircularByteBuffer getDataForIgnis() {
      // Returns the same instance on every call rather than a new buffer.
      return circularByteBuffer;
   }

   @Override
   public void sendDataToIgnis(byte[] buffer) {
      //Do nothing in the dummy drone
   }

   @Override
   public boolean isMotorsOn() {
      return false;
   }

   @Override
   public boolean hasCompassError() {
      return false;
   }

   @Override
   public boolean isAbnormalMode() {
      return false;
   }

   @Override
   public long getLastDroneLatLngReportTime() {
      // Returns 0 like every long-valued getter here: report time, gimbal movement time, waypoint
      // status time and last photo time.
      return 0L;
   }

   @Override
   public double getSensitiveAltitude(double altitudeAboveReferenceLocation) {
      // Ignores the altitude passed in and always returns 0.
      return 0;
   }

   @Override
   public double getDroneLatitude() {
      // Drone, reference and home coordinates are all 0, so anything placed from them lands at
      // latitude 0, longitude 0.
      return 0;
   }

   @Override
   public double getDroneLongitude() {
      return 0;
   }

   @Override
   public double getReferenceLatitude() {
      return 0;
   }

   @Override
   public double getReferenceLongitude() {
      return 0;
   }

   @Override
   public double getAltitudeAboveReferenceLocation() {
      return 0;
   }

   @Override
   public double getYaw() {
      return 0;
   }

   @Override
   public double getPitch() {
      return 0;
   }

   @Override
   public double getRoll() {
      return 0;
   }

   @Override
   public double getVelocityNorth() {
      return 0;
   }

   @Override
   public double getVelocityEast() {
      return 0;
   }

   @Override
   public double getVelocityDown() {
      return 0;
   }

   @Override
   public double getGimbalYaw() {
      return 0;
   }

   @Override
   public double getGimbalYawRelativeToVehicle() {
      return 0;
   }

   @Override
   public double getGimbalPitch() {
      return 0;
   }

   @Override
   public double getGimbalRoll() {
      return 0;
   }

   @Override
   public int getGpsSignalStrength() {
      return 0;
   }

   /**
    * Six is the one nonzero flight figure, reported even though motors are off and the drone is
    * not flying.
    */
   @Override
   public int getNumPropellers() {
      return 6;
   }

   @Override
   public int getUplinkSignalStrengthPercent() {
      return 0;
   }

   @Override
   public int getDownlinkSignalStrengthPercent() {
      return 0;
   }

   @Override
   public int getNumGpsSatellites() {
      return 0;
   }

   @Override
   public boolean isImuPreheating() {
      return false;
   }

   @Override
   public boolean isGoingHome() {
      return false;
   }

   @Override
   public boolean isAutoLanding() {
      return false;
   }

   @Override
   public boolean isFlying() {
      return false;
   }

   @Override
   public int getBatteryEnergyPercentRemaining(int batt) {
      return 0;
   }

   @Override
   public double getBatteryFullChargeEnergy(int batt) {
      return 0;
   }

   @Override
   public int getNumBatteries() {
      // Zero batteries, and each per-battery getter returns 0 for any index, including ones past
      // that count.
      return 0;
   }

   @Override
   public int getMinimumBatteryPercent() {
      return 0;
   }

   @Override
   public double getBatteryVoltage(int battNum) {
      return 0.0;
   }

   @Override
   public double getBatteryCurrentDraw(int battNum) {
      return 0.0;
   }

   @Override
   public double getBatteryTemperature(int battNum) {
      return 0.0;
   }

   @Override
   public double getHomeLatitude() {
      return 0;
   }

   @Override
   public double getHomeLongitude() {
      return 0;
   }

   @Override
   public String getModelName() {
      return "";
   }

   @Override
   public String getModelNameLocalized() {
      return "";
   }

   @Override
   public String getDroneName() {
      return "";
   }

   @Override
   public String overallStatus() {
      // Returns "Unknown" rather than an empty string, matching getCameraShootModeString and
      // getFlightControllerSpecificMode.
      return "Unknown";
   }

   @Override
   public boolean isConnected() {
      // Reports disconnected even though all the other getters still return values.
      return false;
   }

   /**
    * No correction is stored, so the reported coordinates stay 0 after this call.
    */
   @Override
   public void calculateLatitudeLongitudeCorrectionFromActualHomePosition(double correctLatitude, double correctLongitude) {
   }

   @Override
   public void zeroOutGpsCorrection() {
   }

   @Override
   public void rotateGimbal0Speed(float yawSpeed, float pitchSpeed) {
   }

   @Override
   public boolean isWaypointMissionStarting() {
      return false;
   }

   @Override
   public boolean isWaypointMissionFailed() {
      return false;
   }

   @Override
   public boolean isFollowingWaypoints() {
      return false;
   }

   @Override
   public int getNumWaypointsReached() {
      return 0;
   }

   /**
    * The waypoint list is ignored; the mission getters keep reporting not starting, not failed,
    * not following and zero reached.
    */
   @Override
   public void startWaypoints(ArrayList<Waypoint> waypoints, float maxSlowDownSpeed) {
   }

   @Override
   public void stopWaypoints() {
   }

   @Override
   public boolean hasCamera(int camera) {
      // False for every index, though the feed and recording sizes below are still reported for
      // any index.
      return false;
   }

   @Override
   public boolean getCameraIsThermalCamera(int camera) {
      return false;
   }

   @Override
   public String getCameraNameOrNullIfUnknown(int camera) {
      // Null here is the unknown case that the method name allows.
      return null;
   }

   @Override
   public CameraSpecs getCameraSpecs(int camera) {
      // Returns the static default_CameraSpecs field of CameraSpecs, which is a separate field
      // from Drone.defaultCameraSpecs.
      return CameraSpecs.default_CameraSpecs;
   }

   @Override
   public int getFeedWidth(int camera) {
      // 1920 by 1080 for both the feed and the recording, whatever camera index is passed.
      return 1920;
   }

   @Override
   public int getFeedHeight(int camera) {
      return 1080;
   }

   @Override
   public int getRecordedVideoWidth(int camera) {
      return 1920;
   }

   @Override
   public int getRecordedVideoHeight(int camera) {
      return 1080;
   }

   @Override
   public boolean getCameraAutoExposureLock(int camera) {
      return false;
   }

   @Override
   public float getCameraDigitalZoom(int camera) {
      // Digital, optical and combined zoom are all 1, so scaling a value by the zoom leaves it
      // unchanged.
      return 1;
   }

   @Override
   public float getCameraOpticalZoom(int camera) {
      return 1;
   }

   @Override
   public float getCameraZoom(int camera) {
      return 1;
   }

   @Override
   public Drone.CameraMode getCameraMode(int camera) {
      return Drone.CameraMode.UNKNOWN;
   }

   @Override
   public String getCameraShootModeString(int camera) {
      return "Unknown";
   }

   @Override
   public int getCameraIntervalPhotoPeriod(int camera) {
      // 1 rather than 0, so integer division by this period cannot throw.
      return 1;
   }

   /**
    * Camera commands are no-ops and don't touch the recording or photo fields inherited from
    * Drone, which keep whatever callers set.
    */
   @Override
   public void setCameraModePhoto(int camera) {
   }

   @Override
   public void setCameraModeRecord(int camera) {
   }

   @Override
   public void startRecordingCamera(int camera) {
   }

   @Override
   public void stopRecordingCamera(int camera) {
   }

   @Override
   public void setCameraAutoExposureLock(int camera, boolean on) {
   }

   @Override
   public void setCameraFocusPoint(int camera, float pX, float pY) {
   }

   @Override
   public void setCameraZoom(int camera, float zoom) {
   }

   @Override
   public void startPhotoCamera(int camera) {
   }

   @Override
   public void stopPhotoCamera(int camera) {
   }

   @Override
   public void setCameraThermalDisplayModeMsx(int cameraIndex) {
   }

   @Override
   public void setCameraThermalDisplayModePip(int cameraIndex) {
   }

   @Override
   public void setCameraThermalDisplayModeIr(int cameraIndex) {
   }

   @Override
   public void setCameraThermalDisplayModeVisible(int cameraIndex) {
   }

   @Override
   public boolean hasPrimaryVideo() {
      return false;
   }

   @Override
   public boolean hasSecondaryVideo() {
      return false;
   }

   /**
    * The Activity and SurfaceTexture are not stored or drawn to, so nothing is shown on the
    * surface.
    */
   @Override
   public void initializePrimaryVideoDisplay(Activity activity, SurfaceTexture surface, int width, int height) {
   }

   @Override
   public void removePrimaryVideoDisplay() {
   }

   @Override
   public void initializeSecondaryVideoDisplay(Activity activity, SurfaceTexture surface, int width, int height) {
   }

   @Override
   public void removeSecondaryVideoDisplay() {
   }

   @Override
   public void requestPrimaryVideoBitmap() {
   }

   @Override
   public void requestSecondaryVideoBitmap() {
   }

   @Override
   public long getLastTimeCameraTookPhoto(int camera, long timeoutMillis) {
      // Returns 0 at once; the timeout is not waited on.
      return 0L;
   }

   @Override
   public String getFlightControllerFirmwareVersion() {
      return "";
   }

   @Override
   public String getFlightControllerSerialNumber() {
      return "";
   }

   @Override
   public String getCurrentDiagnostics() {
      // Null, unlike the other informational string getters here that return an empty string, so
      // callers need a null check.
      return null;
   }

   @Override
   public String getRemoteControllerFirmwareVersion() {
      return "";
   }

   /**
    * Takeoff and landing commands do nothing, and isFlying stays false.
    */
   @Override
   public void startAutoTakeoff() {
   }

   @Override
   public void startAutoLand() {
   }

   @Override
   public void stopAutoLandAndAutoTakeoff() {
   }

   @Override
   public String getStartWaypointsStatus() {
      return "";
   }

   @Override
   public long getLastTimeGimbalWasMoving() {
      return 0L;
   }

   @Override
   public long getStartWaypointsStatusTimeMillis() {
      return 0L;
   }

   @Override
   public String getFlightControllerSpecificMode() {
      return "Unknown";
   }

   @Override
   public String getRemoteControllerSerialNumber() {
      return "";
   }

   @Override
   public String getRemoteControllerName() {
      return "";
   }
}
