package com.garleno.ignispixhawk.mavlink;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.DroneMapAnnotation;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.waypoints.WaypointProfileView;

/**
 * Fly screen for MAVLink drones: click handlers for the camera, thermal, KMZ editing, transect,
 * waypoint and Ignis controls, plus chase mode and preference summaries.
 */
public class MavlinkFlyActivity extends MapActivity {
    @Override
    protected int getLayoutId() { return R.layout.activity_fly_mavlink; }

    //Objects from layout

    ExpandableRowListView transectSettingsList;
    WaypointProfileView waypointProfileView;
    ExpandableRowListView waypointSettingsList;
    LinearLayout waypointSubMenu;
    LinearLayout waypointSetupSubMenu;
    LinearLayout ignisSubMenu;
    LinearLayout ignisEmergencyReleaseConfirmationMenu;
    LinearLayout ignisGeofencingMenu;
    LinearLayout ignisDropSpacingMenu;
    LinearLayout editKmzSubMenu;
    LinearLayout toolColorPickerSubSubMenu;
    LinearLayout dronePathColorPickerSubSubMenu;
    LinearLayout markerPickerSubSubMenu;
    LinearLayout thermalDisplayModeSubMenu;
    RelativeLayout workswellDpad;
    ExpandableRowListView editKmzsOpenFileList;
    ExpandableRowListView editKmzsSaveFileList;
    SeekBar ignisDropSpacingSeekBar;
    //selection rows
    RadioButtonRow firstWaypointFlightPath;
    SliderRow cruiseSpeed;
    SliderRow droppingPeriod;
    SliderRow dropSpacingRow;
    SliderRow turnRadius;
    SliderRow maxNumWaypointsToUpload;
    SliderRow transectCruiseSpeed;

    //Objects to hold internal information
    DroneMapAnnotation uas;
    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
    private boolean chaseMode = false;
    /**
     * Zero means no confirmation answer is waiting to close the menu.
     */
    private long timeUserAnsweredIgnisEmergengencyReleaseConfirmation = 0;

    /**
     * Each tap changes the camera 1 field of view by 0.00174533 rad, which is 0.1 degree (π/1800).
     * The same step is used by all four FOV handlers.
     */
    public void onClickDecreaseHorizontalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov - 0.00174533, cameraSpecs.verticalFov);
    }
    public void onClickIncreaseHorizontalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov + 0.00174533, cameraSpecs.verticalFov);
    }
    public void onClickDecreaseVerticalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov, cameraSpecs.verticalFov - 0.00174533);
    }
    public void onClickIncreaseVerticalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov, cameraSpecs.verticalFov + 0.00174533);
    }

    /**
     * Acts only when every present camera (index 0 and 1) is in the same mode. If no camera is
     * present, both flags stay true; if the modes are mixed, both end up false. In either case
     * nothing is sent. Otherwise the start command goes to camera 0 only, e.g. camera 0 is in
     * RECORD_VIDEO and camera 1 is absent, so recording starts.
     */
    public void onClickStartRecord(View view) {
        if (app.mavlinkDrone != null) {
            boolean allCamerasRecord = true;
            // Check current modes
            for (int i = 0; i <= 1; i++) {
                if (app.mavlinkDrone.hasCamera(i) && !app.mavlinkDrone.getCameraMode(i).equals(Drone.CameraMode.RECORD_VIDEO)) {
                    allCamerasRecord = false;
                    break;
                }
            }
            boolean allCamerasPhoto = true;
            for (int i = 0; i <= 1; i++) {
                if (app.mavlinkDrone.hasCamera(i) && !app.mavlinkDrone.getCameraMode(i).equals(Drone.CameraMode.SHOOT_PHOTO)) {
                    allCamerasPhoto = false;
                    break;
                }
            }
            // Equal flags mean no camera is known or the modes disagree, so there is no single
            // action to take.
            if (allCamerasRecord == allCamerasPhoto) {
                // No cameras known, or cameras not consistent with each other. Do nothing.
            } else {
                if (allCamerasRecord) {
                    app.mavlinkDrone.startRecordingCamera(0);
                } else {
                    app.mavlinkDrone.startPhotoCamera(0);
                }
            }
        }
    }
    public void onClickStopRecord(View view) {
        // Both stops are sent regardless of mode, so whichever capture is running ends.
        if (app.mavlinkDrone != null) {
            // Stop both video recording and photo capture, regardless of mode
            app.mavlinkDrone.stopRecordingCamera(0);
            app.mavlinkDrone.stopPhotoCamera(0);
        }
    }

    public void onClickThermalButton(View view) {
        showSubMenus(thermalDisplayModeSubMenu, null);
    }

    public void onClickThermalCameraVisibleDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModeVisible(0);
        }
    }

    public void onClickThermalCameraIrDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModeIr(0);
        }
    }

    public void onClickThermalCameraPipDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModePip(0);
        }
    }

    public void onClickThermalCameraMsxDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModeMsx(0);
        }
    }

    public void onClickThermalCameraNuc(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.doNUC();
        }
    }

    /**
     * All other menus are closed and the camera view is maximised, so the D-pad is used over a
     * full-size image.
     */
    public void onClickThermalCameraConfig(View view) {
        showSubMenus(null, null);
        maximizeCamera();
        workswellDpad.setVisibility(View.VISIBLE);
    }

    public void onClickWorkswellOk(View view) {
        // The Workswell menu codes are 1 up, 2 down, 3 OK and 4 cancel. They are sent to the
        // camera's system and component id.
        app.mavlinkDrone.sendWorkswellMenuActionCommand(3.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickWorkswellCancel(View view) {
        app.mavlinkDrone.sendWorkswellMenuActionCommand(4.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickWorkswellUp(View view) {
        app.mavlinkDrone.sendWorkswellMenuActionCommand(1.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickWorkswellDown(View view) {
        app.mavlinkDrone.sendWorkswellMenuActionCommand(2.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    private void startChaseMode() {
        // Scroll and rotate gestures are turned off so the user cannot pan away from the drone
        // while the knob listener steers the view.
        if (uas != null) { //only enable if valid drone info is available
            chaseMode = true;
            map.setScrollAndRotateGestureEnabled(false);
            map.setKnobListener(chaseModeKnobListener);
            // Yaw is in degrees and the map bearing is in radians, e.g. 90° becomes π/2 ≈ 1.5708.
            // The current zoom is kept.
            map.moveCamera(app.mavlinkDrone.getDroneLatitude(), app.mavlinkDrone.getDroneLongitude(), map.projection.zoom(), app.mavlinkDrone.getYaw() * Math.PI / 180.0);
        }
    }

    /**
     * Restores the gestures that startChaseMode turned off. It is safe to call when chase mode is
     * not active.
     */
    private void stopChaseMode() {
        map.setKnobListener(null);
        map.setScrollAndRotateGestureEnabled(true);
        chaseMode = false;
    }

    public void onClickEditKmz(View view) {
        toggleSubMenu(editKmzSubMenu);
    }
    public void onClickRed(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFDD0000;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickOrange(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFDD7000;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickYellow(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFFFDD00;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickAqua(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFF00CCCA;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickBlue(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFF0064E3;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickPurple(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFF83029E;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickWhite(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFFFFFFF;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathColor(View view) {
        if (dronePathColorPickerSubSubMenu.getVisibility() == View.VISIBLE) {
            showSubMenus(editKmzSubMenu, null);
        } else {
            showSubMenus(editKmzSubMenu, dronePathColorPickerSubSubMenu);
        }
    }
    public void onClickDronePathNone(View view) {
        // An alpha of 0x00 makes the path fully transparent, which is how "None" hides it. All the
        // other colours use alpha 0xFF, which is opaque.
        StaticApp.getInstance().kmzEditor.setDronePathColor(0x00FFFFFF);

        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathRed(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFDD0000);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathOrange(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFDD7000);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathYellow(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFFFDD00);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathAqua(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFF00CCCA);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathBlue(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFF0064E3);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathPurple(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFF83029E);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathWhite(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFFFFFFF);
        showSubMenus(editKmzSubMenu, null);
    }
    /**
     * The first tap selects the line tool. Later taps toggle its colour picker.
     */
    public void onClickLineTool(View view) {
        // tool 1: line
        if (StaticApp.getInstance().kmzEditor.getCurrentTool() == 1) {
            if (toolColorPickerSubSubMenu.getVisibility() == View.VISIBLE) {
                showSubMenus(editKmzSubMenu, null);
            } else {
                showSubMenus(editKmzSubMenu, toolColorPickerSubSubMenu);
            }
        } else {
            StaticApp.getInstance().kmzEditor.selectTool(1);
            showSubMenus(editKmzSubMenu, null);
        }
    }
    /**
     * The first tap selects the marker tool. Later taps toggle the marker picker.
     */
    public void onClickMarkerTool(View view) {
        // tool 3: marker
        if (StaticApp.getInstance().kmzEditor.getCurrentTool() == 3) {
            if (markerPickerSubSubMenu.getVisibility() == View.VISIBLE) {
                showSubMenus(editKmzSubMenu, null);
            } else {
                showSubMenus(editKmzSubMenu, markerPickerSubSubMenu);
            }
        } else {
            StaticApp.getInstance().kmzEditor.selectTool(3);
            showSubMenus(editKmzSubMenu, null);
        }
    }
    public void onClickMarkerFlagWhite(View view) {
        // Marker ids 0–4 are white flag, fire, smoke, heat and obstruction.
        StaticApp.getInstance().kmzEditor.currentMarker = 0;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerFire(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 1;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerSmoke(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 2;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerHeat(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 3;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerObstruction(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 4;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickEraserTool(View view) {
        // tool 2: eraser
        StaticApp.getInstance().kmzEditor.selectTool(2);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickUndoEditKmz(View view) {
        app.kmzEditor.undoableActionStack.undo();
    }
    public void onClickRedoEditKmz(View view) {
        app.kmzEditor.undoableActionStack.redo();
    }
    /**
     * The open and save file lists are never shown together. Opening one always hides the other.
     */
    public void onClickLoadEditKmz(View view) {
        if (editKmzsOpenFileList.getVisibility() == View.GONE) {
            editKmzsOpenFileList.setVisibility(View.VISIBLE);
        } else {
            editKmzsOpenFileList.setVisibility(View.GONE);
        }
        editKmzsSaveFileList.setVisibility(View.GONE);
    }
    public void onClickSaveEditKmz(View view) {
        if (editKmzsSaveFileList.getVisibility() == View.GONE) {
            editKmzsSaveFileList.setVisibility(View.VISIBLE);
        } else {
            editKmzsSaveFileList.setVisibility(View.GONE);
        }
        editKmzsOpenFileList.setVisibility(View.GONE);
    }
    public void onClickUndoTransect(View view) {
        app.transectRegion.undo();
    }
    public void onClickRedoTransect(View view) {
        app.transectRegion.redo();
    }
    public void onClickClearTransect(View view) {
        app.transectRegion.clear();
    }
    public void onClickTransectSettings(View view) {
        if (transectSettingsList.getVisibility() == View.VISIBLE) {
            transectSettingsList.setVisibility(View.GONE);
        } else {
            transectSettingsList.setVisibility(View.VISIBLE);
        }
    }
    public void onClickTransectGenerateWaypoints(View view) {
        // Transect purpose 1 turns on both landing gear retraction and the sprayer. Any other
        // purpose leaves both off.
        boolean retractLandingGear = app.preferences.getTransectPurpose() == 1;
        boolean enableSprayer = app.preferences.getTransectPurpose() == 1;
        app.waypointsManager.addTransects(app.transectRegion.polygon, app.transectRegion.transectPath, app.transectRegion.numTransectPathValues, retractLandingGear, enableSprayer);
    }
    public void onClickUndoWaypoints(View view) {
        // The side view caches the waypoints, so it is notified after every undo, redo or clear.
        app.waypointsManager.undo();
        waypointProfileView.notifyWaypointsChanged();
    }
    public void onClickRedoWaypoints(View view) {
        app.waypointsManager.redo();
        waypointProfileView.notifyWaypointsChanged();
    }
    public void onClickClearWaypoints(View view) {
        app.waypointsManager.clear();
        waypointProfileView.notifyWaypointsChanged();
    }
    public void onClickWaypointsBack(View view) {
        // Back first leaves the settings list for the side view. Only a second tap returns to the
        // waypoint menu.
        if (waypointSettingsList.getVisibility() == View.VISIBLE) {
            waypointSettingsList.setVisibility(View.GONE);
            waypointProfileView.setVisibility(View.VISIBLE);
            // Map annotations are drawn only while the settings list is open, not while the side
            // view is shown.
            map.drawAnnotations = false;
            waypointProfileView.invalidate();
        } else {
            showSubMenus(waypointSubMenu, null);
        }
    }
    public void onClickWaypointsSettings(View view) {
        if (waypointSettingsList.getVisibility() == View.VISIBLE) {
            waypointSettingsList.setVisibility(View.GONE);
            waypointProfileView.setVisibility(View.VISIBLE);
            map.drawAnnotations = false;
            waypointProfileView.invalidate();
        } else {
            waypointSettingsList.setVisibility(View.VISIBLE);
            waypointProfileView.setVisibility(View.GONE);
            map.drawAnnotations = true;
            // Descriptions are refreshed from the preferences each time the list opens, so they
            // show values changed elsewhere.
            updateCruiseSpeedPreference();
            updateDroppingPeriodPreference();
            updateDropSpacingPreference();
            updateTurnRadiusPreference();
            updateMaxNumWaypointsToUploadPreference();
            firstWaypointFlightPath.updateDescription();
        }
    }
    private void updateCruiseSpeedPreference() {
        // Both the transect and waypoint speed rows display the same cruise speed preference.
        transectCruiseSpeed.setDescription(app.unitFormatter.formatSpeed(app.preferences.getCruiseSpeedPreference()));
        cruiseSpeed.setDescription(app.unitFormatter.formatSpeed(app.preferences.getCruiseSpeedPreference()));
    }
    private void updateDroppingPeriodPreference() {
        // The stored period is divided by 10 before formatting, e.g. 25 is shown as 2.5.
        droppingPeriod.setDescription(app.unitFormatter.formatSmallTime(app.preferences.getIgnisDroppingPeriodPreference() / 10.0));
    }
    private void updateDropSpacingPreference() {
        dropSpacingRow.setDescription(app.unitFormatter.formatDistance(app.preferences.getIgnis2DropSpacingPreference()));
    }
    private void updateTurnRadiusPreference() {
        turnRadius.setDescription(app.unitFormatter.formatDistance(app.preferences.getTurnRangePreference()));
    }
    private void updateMaxNumWaypointsToUploadPreference() {
        maxNumWaypointsToUpload.setDescription(app.preferences.maxNumWaypointsToUpload.get() + " waypoints");
    }
    public void onClickWaypointsSideView(View view) {
        waypointProfileView.notifyWaypointsChanged();
        showSubMenus(waypointSetupSubMenu, null);
    }
    public void onClickStartWaypoints(View view) {
        if (app.mavlinkDrone != null) {
            if (app.waypointsManager.isWaypointMissionSafe()) {
                // Starts the mission at the cruise speed preference, and returns to the waypoint
                // menu only on success.
                app.mavlinkDrone.startWaypoints(app.waypointsManager.getWaypointsToStartExecution(), (float)(app.preferences.getCruiseSpeedPreference()));
                showSubMenus(waypointSubMenu, null);
            } else {
                // For an unsafe mission, the side view zooms to the offending point instead of
                // starting. The horizontal position is the distance to the first waypoint plus the
                // distance past it, e.g. 120 m + 45 m = 165 m, at the point's altitude.
                waypointProfileView.focusOn(
                        (float)(app.waypointsManager.unsafePointDistanceToFirstWaypointAtTimeOfComputation + app.waypointsManager.unsafePointDistanceAfterTheFirstWaypoint),
                        (float)app.waypointsManager.unsafePointAltitude,
                        StaticApp.getInstance().pixelsPerDp * 0.03f);
                // The settings list is hidden so that the side view showing the unsafe point is
                // visible.
                waypointSettingsList.setVisibility(View.GONE);
                waypointProfileView.setVisibility(View.VISIBLE);
            }
        }
    }
    public void onClickStopWaypoints(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.stopWaypoints();
        }
    }

    public void onClickEmergencyRelease(View view) {
        // Tapping once opens the confirmation. Tapping again closes it without releasing.
        if (ignisEmergencyReleaseConfirmationMenu.getVisibility() == View.GONE) {
            showSubMenus(ignisSubMenu, ignisEmergencyReleaseConfirmationMenu);
        } else {
            showSubMenus(ignisSubMenu, null);
        }
        // The map padding is recalculated because the menu height changed.
        updateMapPadding();
    }
    private void checkIgnisEmergencyReleaseConfirmationMenu() {
        // Zero means no answer is pending. Once the user has confirmed or cancelled and more than
        // 500 ms have passed, the menu closes. The timestamp is reset so this runs only once per
        // answer.
        if (timeUserAnsweredIgnisEmergengencyReleaseConfirmation != 0 && System.currentTimeMillis() - timeUserAnsweredIgnisEmergengencyReleaseConfirmation > 500) {
            timeUserAnsweredIgnisEmergengencyReleaseConfirmation = 0;
            showSubMenus(ignisSubMenu, null);
        }
    }
    public void onClickEmergencyReleaseConfirm(View view) {
        // The release command is sent before the timestamp is set, so the menu closes only after
        // the command has been issued.
        app.payload.ignisThroughDrone.emergencyRelease();
        timeUserAnsweredIgnisEmergengencyReleaseConfirmation = System.currentTimeMillis();
    }
    public void onClickEmergencyReleaseCancel(View view) {
        // Cancel sends nothing. It only starts the same delayed close that confirm uses.
        timeUserAnsweredIgnisEmergengencyReleaseConfirmation = System.currentTimeMillis();
    }
    public void onClickStartDropping(View view) {
        app.payload.ignisThroughDrone.dropGroup(10000, false);
    }
    public void onClickStopDropping(View view) {
        app.payload.ignisThroughDrone.stopDropping();
    }
    public void onClickArmIgnis(View view) {
        app.payload.ignisThroughDrone.arm();
    }
    public void onClickDisarmIgnis(View view) {
        app.payload.ignisThroughDrone.disarm();
    }
    public void onClickDropSpacing(View view) {
        if (ignisDropSpacingMenu.getVisibility() == View.GONE) {
            // The slider is synced to the preference before it is shown, rounded to whole steps,
            // e.g. 12.6 becomes 13.
            ignisDropSpacingSeekBar.setProgress((int)Math.round(app.preferences.getIgnis2DropSpacingPreference()));
            showSubMenus(ignisSubMenu, ignisDropSpacingMenu);
        } else {
            showSubMenus(ignisSubMenu, null);
        }
    }
    public void onClickGeofencing(View view) {
        if (ignisGeofencingMenu.getVisibility() == View.GONE) {
            showSubMenus(ignisSubMenu, ignisGeofencingMenu);
        } else {
            showSubMenus(ignisSubMenu, null);
        }
    }
    public void onClickUndoGeofencing(View view) {
        app.geofence.undo();
    }
    public void onClickRedoGeofencing(View view) {
        app.geofence.redo();
    }
    public void onClickClearGeofencing(View view) {
        app.geofence.clear();
    }
}
