package com.garleno.ignispixhawk.mavlink;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.MissionRow;
import com.garleno.sharedlibrary.hud.CameraView;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.UserLocationAnnotation;
import com.garleno.sharedlibrary.mission.Missions;
import com.garleno.sharedlibrary.waypoints.WaypointProfileView;

public class MavlinkFlyActivity extends MapActivity {

    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

    RelativeLayout workswellDpad;
    LinearLayout detailedStatusSubMenu;
    LinearLayout fovSubMenu;
    LinearLayout gpsSubMenu;
    LinearLayout controllerSubMenu;
    LinearLayout gpsCorrectionSubMenu;
    LinearLayout cameraSubMenu;
    LinearLayout cameraControlBar;
    LinearLayout videoFeedSubMenu;
    LinearLayout thermalDisplayModeSubMenu;
    LinearLayout batterySubMenu;
    LinearLayout ignisSubMenu;
    LinearLayout mapRecenteringSubMenu;
    LinearLayout filesSubMenu;
    LinearLayout missionsListLayout;
    LinearLayout transectSubMenu;
    LinearLayout waypointSubMenu;
    LinearLayout waypointSetupSubMenu;
    LinearLayout markerPickerSubSubMenu;
    LinearLayout toolColorPickerSubSubMenu;
    LinearLayout dronePathColorPickerSubSubMenu;
    ExpandableRowListView missionsList;
    ExpandableRowListView transectSettingsList;
    ExpandableRowListView waypointSettingsList;
    WaypointProfileView waypointProfileView;
    LinearLayout editKmzSubMenu;
    ExpandableRowListView editKmzsOpenFileList;
    ExpandableRowListView editKmzsSaveFileList;
    LinearLayout ignisGeofencingMenu;
    LinearLayout ignisDropSpacingMenu;
    LinearLayout ignisAutoEmergencyReleaseMenu;
    LinearLayout ignisEmergencyReleaseConfirmationMenu;
    CameraView cameraView;

    boolean preferVoltage = false;

    private int submenuPaddingRequired = 0;
    private int subsubmenuPaddingRequired = 0;
    private int rightCameraToolbarPaddingRequired = 0;
    int droneStatusBarHeight = 0;
    private boolean markingActualHomeLocation = false;
    // 0 = no feed, 1 = primary feed, 2 = secondary feed
    int cameraVideoFeed = 0;
    private ExpandableRowListView overlaysList;
    LinearLayout confirmEmgDisarmSubSubMenu;
    LinearLayout lowBatteryRthWarningSubSubMenu;
    boolean focusing = false;

    public void onClickAutoEmergencyReleaseCancel(View view) {
        StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter = -1;
    }
    public void onClickAutoEmergencyReleaseNow(View view) {
        StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter = 1;
    }

    /**
     * Single switch for every panel: each submenu other than subMenu is hidden, and each
     * sub-submenu other than subSubMenu is hidden. Passing null for both closes everything. Side
     * effects also follow the panel: KMZ editing, transect and waypoint interaction are enabled
     * only while their own submenu is the one requested.
     */
    void showSubMenus(ViewGroup subMenu, ViewGroup subSubMenu) {
        workswellDpad.setVisibility(View.GONE);
        overlaysList.setVisibility(View.GONE);
        missionsListLayout.setVisibility(View.GONE);
        // Any unsaved edits in mission rows are discarded whenever menus change, including when
        // the list stays open.
        for(int i=0; i<missionsList.rows.size(); i++) {
            ((MissionRow) missionsList.rows.get(i)).cancelChanges();
        }
        // Leaving any menu state ends home-marking mode, so it lasts only until the next menu
        // change.
        markingActualHomeLocation = false;
        if(subMenu != detailedStatusSubMenu)
            detailedStatusSubMenu.setVisibility(View.GONE);
        if(subMenu != filesSubMenu)
            filesSubMenu.setVisibility(View.GONE);
        if(subMenu != editKmzSubMenu) {
            app.kmzEditor.disableInteraction();
            editKmzSubMenu.setVisibility(View.GONE);
            toolColorPickerSubSubMenu.setVisibility(View.GONE);
            markerPickerSubSubMenu.setVisibility(View.GONE);
            dronePathColorPickerSubSubMenu.setVisibility(View.GONE);
        } else
            app.kmzEditor.enableInteraction();
        // The KMZ open and save file lists are hidden on every call, even when the KMZ submenu
        // itself stays shown.
        editKmzsOpenFileList.setVisibility(View.GONE);
        editKmzsSaveFileList.setVisibility(View.GONE);
        if(subMenu != transectSubMenu) {
            app.transectRegion.setInteractionEnabled(false);
            transectSubMenu.setVisibility(View.GONE);
            transectSettingsList.setVisibility(View.GONE);
        } else
            app.transectRegion.setInteractionEnabled(true);
        if(subMenu != waypointSubMenu) {
            waypointSubMenu.setVisibility(View.GONE);
            app.waypointsManager.setInteractionEnabled(false);
        } else
            app.waypointsManager.setInteractionEnabled(true);
        if(subMenu != waypointSetupSubMenu) {
            waypointSetupSubMenu.setVisibility(View.GONE);
            waypointProfileView.setVisibility(View.GONE);
            waypointSettingsList.setVisibility(View.GONE);
            // Annotations are suppressed only while waypoint setup is open; every other choice
            // restores them.
            map.drawAnnotations = true;
        }
        if(subMenu != controllerSubMenu) {
            controllerSubMenu.setVisibility(View.GONE);
            confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
        }
        if(subMenu != gpsSubMenu)
            gpsSubMenu.setVisibility(View.GONE);
        if(subMenu != gpsCorrectionSubMenu)
            gpsCorrectionSubMenu.setVisibility(View.GONE);
        if(subMenu != cameraSubMenu)
            cameraSubMenu.setVisibility(View.GONE);
        if(subMenu != videoFeedSubMenu)
            videoFeedSubMenu.setVisibility(View.GONE);
        if(subMenu != thermalDisplayModeSubMenu)
            thermalDisplayModeSubMenu.setVisibility(View.GONE);
        map.setVisibility(View.VISIBLE);
        if(subMenu != fovSubMenu)
            fovSubMenu.setVisibility(View.GONE);
        // The control bar belongs to the three camera-related submenus. If one of them is
        // requested but the drone has no camera 0, the bar's visibility and padding keep their
        // previous values.
        if(!(subMenu == cameraSubMenu || subMenu == videoFeedSubMenu || subMenu == thermalDisplayModeSubMenu)) {
            cameraControlBar.setVisibility(View.GONE);
            rightCameraToolbarPaddingRequired = 0;
        } else if(app.mavlinkDrone != null && app.mavlinkDrone.hasCamera(0)) {
            cameraControlBar.setVisibility(View.VISIBLE);
            rightCameraToolbarPaddingRequired = app.getResources().getDimensionPixelSize(R.dimen.camera_control_bar_width);
        }
        if(subMenu != batterySubMenu) {
            batterySubMenu.setVisibility(View.GONE);
            lowBatteryRthWarningSubSubMenu.setVisibility(View.GONE);
        }
        if(subMenu != ignisSubMenu)
            ignisSubMenu.setVisibility(View.GONE);
        if(subMenu != mapRecenteringSubMenu)
            mapRecenteringSubMenu.setVisibility(View.GONE);
        if(subMenu != null) {
            subMenu.setVisibility(View.VISIBLE);
            submenuPaddingRequired = droneStatusBarHeight;
            if(subMenu == waypointSetupSubMenu) {
                waypointProfileView.setVisibility(View.VISIBLE);
                waypointProfileView.zoomAllTheWayOut();
                map.drawAnnotations = false;
            }
        } else
            submenuPaddingRequired = 0;
        // The padding is reset first, and each shown sub-submenu sets it again. So it is
        // droneStatusBarHeight if any sub-submenu is visible, else 0.
        subsubmenuPaddingRequired = 0;
        if(subSubMenu == ignisEmergencyReleaseConfirmationMenu) {
            ignisEmergencyReleaseConfirmationMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            ignisEmergencyReleaseConfirmationMenu.setVisibility(View.GONE);
        if(subSubMenu == ignisAutoEmergencyReleaseMenu) {
            ignisAutoEmergencyReleaseMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            ignisAutoEmergencyReleaseMenu.setVisibility(View.GONE);
        if(subSubMenu == ignisGeofencingMenu) {
            ignisGeofencingMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
            // Geofence markers are drawn only while the geofencing menu is open.
            app.geofence.showMarkers();
        } else {
            ignisGeofencingMenu.setVisibility(View.GONE);
            app.geofence.hideMarkers();
        }
        if(subSubMenu == ignisDropSpacingMenu) {
            ignisDropSpacingMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            ignisDropSpacingMenu.setVisibility(View.GONE);
        if(subSubMenu == toolColorPickerSubSubMenu) {
            toolColorPickerSubSubMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            toolColorPickerSubSubMenu.setVisibility(View.GONE);
        if(subSubMenu == markerPickerSubSubMenu) {
            markerPickerSubSubMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            markerPickerSubSubMenu.setVisibility(View.GONE);
        if(subSubMenu == dronePathColorPickerSubSubMenu) {
            dronePathColorPickerSubSubMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            dronePathColorPickerSubSubMenu.setVisibility(View.GONE);
        // Must come last so it sees the final submenu, sub-submenu and camera toolbar padding
        // values.
        updateMapPadding();
    }

    void hideAllMenus() {
        showSubMenus(null, null);
    }

    /**
     * Pressing the button of the open submenu closes all menus. Any other submenu replaces
     * whatever was open.
     */
    void toggleSubMenu(LinearLayout subMenu) {
        if(subMenu.getVisibility() == View.VISIBLE)
            hideAllMenus();
        else
            showSubMenus(subMenu, null);
    }

    public void onClickDroneStatusButton (View view) {
        toggleSubMenu(detailedStatusSubMenu);
    }

    public void onClickGpsButton (View view) {
        toggleSubMenu(gpsSubMenu);
    }

    public void onClickGpsCorrection(View view) {
        toggleSubMenu(gpsCorrectionSubMenu);
    }

    public void onClickMarkActualHomeLocation(View view) {
        // Marking is offered only once the drone reports a home position; NaN means none yet.
        if(app.mavlinkDrone != null && !Double.isNaN(app.mavlinkDrone.getHomeLatitude()) && !Double.isNaN(app.mavlinkDrone.getHomeLongitude())) {
            markingActualHomeLocation = true;
            StaticApp.toast(StaticApp.getStr(R.string.mark_actual_home_point_instructions));
        }
    }

    public void onClickUseReportedHomeLocation(View view) {
        if(app.mavlinkDrone != null)
            app.mavlinkDrone.zeroOutGpsCorrection();
    }

    public void onClickRecenterMap(View view) {
        toggleSubMenu(mapRecenteringSubMenu);
    }

    public void onClickToggleOverlays(View view) {
        // Menus are closed first because hideAllMenus also hides the overlays list.
        hideAllMenus();
        overlaysList.setVisibility(View.VISIBLE);
    }

    public void onClickControllerButton (View view) {
        toggleSubMenu(controllerSubMenu);
    }

    public void onClickCameraButton (View view) {
        // Any camera-related panel being open makes this button close everything.
        if(cameraControlBar.getVisibility() == View.VISIBLE || cameraSubMenu.getVisibility() == View.VISIBLE || videoFeedSubMenu.getVisibility() == View.VISIBLE || thermalDisplayModeSubMenu.getVisibility() == View.VISIBLE)
            hideAllMenus();
        else if(app.mavlinkDrone != null && app.mavlinkDrone.hasCamera(1))
            showSubMenus(thermalDisplayModeSubMenu, null);
        else {
            // hideAllMenus hides the control bar and zeroes its padding, so both are set again
            // afterwards.
            hideAllMenus();
            cameraControlBar.setVisibility(View.VISIBLE);
            rightCameraToolbarPaddingRequired = app.getResources().getDimensionPixelSize(R.dimen.camera_control_bar_width);
        }
    }

    public void onClickUasBatteryButton(View view) {
        // Each press flips the battery display preference and closes any open menu.
        preferVoltage = !preferVoltage;
        hideAllMenus();
    }

    public void onClickIgnisButton(View view) {
        toggleSubMenu(ignisSubMenu);
    }

    private void refreshMissionList() {
        // Pending edits are dropped before the rows holding them are removed.
        for(int i=0; i<missionsList.rows.size(); i++)
            ((MissionRow) missionsList.rows.get(i)).cancelChanges();
        missionsList.removeAllRows();
        // Rows are added from the end of the missions list backwards, so its last entry becomes
        // row 0.
        for(int i=app.missions.missions.size()-1; i>=0; i--)
            missionsList.addMissionRow(app.missions.missions.get(i));
        // The trailing spacer is two thirds of the screen height, e.g. 1920 px gives 1280 px. This
        // lets the last rows scroll well up the screen.
        missionsList.addSpacer().setHeight(2 * Resources.getSystem().getDisplayMetrics().heightPixels / 3);
    }
    public void onClickFiles(View view) {
        // If the files menu, missions list or overlays list is open, this button closes
        // everything.
        if(filesSubMenu.getVisibility() == View.VISIBLE || missionsListLayout.getVisibility() == View.VISIBLE || overlaysList.getVisibility() == View.VISIBLE)
            showSubMenus(null, null);
        else
            showSubMenus(filesSubMenu, null);
    }
    public void onClickShowMissions(View view) {
        showSubMenus(null, null);
        // Shown after the reset, since showSubMenus hides the missions list.
        missionsListLayout.setVisibility(View.VISIBLE);
    }
    public void onClickSaveMission(View view) {
        // A mission is saved only if there are waypoints, a transect polygon or a geofence
        // boundary to store.
        if(app.waypointsManager.waypoints.size() > 0 || app.transectRegion.polygon.size() > 0 || app.geofence.areaBoundary.size() > 0) {
            String missionName = Missions.getGenericMissionName();
            StaticApp.getInstance().missions.saveNewMission(missionName);
            refreshMissionList();
            // Row 0 is taken as the new mission, which holds when the save appends it to the end
            // of the missions list. It is opened in rename mode at once.
            MissionRow newlyCreatedMissionRow = (MissionRow) missionsList.rows.get(0);
            newlyCreatedMissionRow.expand();
            newlyCreatedMissionRow.renameButton.callOnClick();
        }
    }

    public void onClickTransects(View view) {
        toggleSubMenu(transectSubMenu);
    }

    public void onClickWaypoints(View view) {
        toggleSubMenu(waypointSubMenu);
    }

    public void onClickArmMotors(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.armMotors();
    }

    public void onClickAutoTakeoff(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.startAutoTakeoff();
    }

    public void onClickAutoRTL(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.startRtl();
    }

    public void onClickAutoLand(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.startAutoLand();
    }

    public void onClickHover(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.stopAutoLandAndAutoTakeoff();
    }

    public void onClickDisarm(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.disarmMotors();
    }

    public void onClickEmgDisarm(View view) {
        // Emergency disarm takes two steps: this only shows the confirmation.
        confirmEmgDisarmSubSubMenu.setVisibility(View.VISIBLE);
    }
    public void onClickConfirmEmgDisarm(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.emergencyDisarmMotors();
        // The confirmation closes even when no drone is connected.
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }
    public void onClickCancelEmgDisarm(View view) {
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }

    public void maximizeCamera(){
        // The map is raised and shrunk to 0.3 so it stays visible over the full-size camera view.
        map.bringToFront();
        map.minimize(0.3f);
        cameraView.maximize();
    }
    public void minimizeCamera() {
        cameraView.minimize();
        map.maximize();
        // The reverse of maximizeCamera: the camera view now sits small on top of the full-size
        // map.
        cameraView.bringToFront();

        workswellDpad.setVisibility(View.GONE);
    }

    void centerMapOnUas() {
        if(app.mavlinkDrone != null) {
            double centerLat = app.mavlinkDrone.getDroneLatitude();
            double centerLon = app.mavlinkDrone.getDroneLongitude();
            // No centering until the drone reports a position; NaN means none.
            if (!Double.isNaN(centerLat) && !Double.isNaN(centerLon)) {
                // This is the zoom at which the window spans 2000 m at this latitude. The current
                // zoom is kept if it is already closer, but a wider view is zoomed in to it.
                double minZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, centerLat);
                double zoom = map.projection.zoom();
                if (zoom < minZoom)
                    zoom = minZoom;
                map.moveCamera(centerLat, centerLon, zoom, 0.0);
            }
        }
    }
    public void onClickCenterMapOnUas(View view) {
        centerMapOnUas();
    }

    void centerMapOnHome() {
        if(app.mavlinkDrone != null) {
            double centerLat = app.mavlinkDrone.getHomeLatitude();
            double centerLon = app.mavlinkDrone.getHomeLongitude();
            if (!Double.isNaN(centerLat) && !Double.isNaN(centerLon)) {
                double minZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, centerLat);
                double zoom = map.projection.zoom();
                if (zoom < minZoom)
                    zoom = minZoom;
                map.moveCamera(centerLat, centerLon, zoom, 0.0);
            }
        }
    }
    public void onClickCenterMapOnHome(View view) {
        centerMapOnHome();
    }

    void centerMapOnUser() {
        LatLng userLatLng = UserLocationAnnotation.getUserLatLng();
        // Null means no user location yet, and then the map is left as is.
        if(userLatLng != null) {
            double centerLat = userLatLng.latitude;
            double centerLon = userLatLng.longitude;
            double minZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, centerLat);
            double zoom = map.projection.zoom();
            if (zoom < minZoom)
                zoom = minZoom;
            map.moveCamera(centerLat, centerLon, zoom, 0.0);
        }
    }
    public void onClickCenterMapOnUser(View view) {
        centerMapOnUser();
    }

    public void onClickVideoFeedButton(View view) {
        showSubMenus(videoFeedSubMenu, null);
    }

    public void onClickTestIntervalPhotoButton(View view) {
        if(app.mavlinkDrone != null)
            app.mavlinkDrone.testTransectPhotos = !app.mavlinkDrone.testTransectPhotos;
    }

    /**
     * cameraVideoFeed follows the field's coding: 0 none, 1 primary, 2 secondary. Every choice
     * returns the camera view to its small size and closes the menus.
     */
    public void onClickNoVideoFeed(View view) {
        cameraVideoFeed = 0;
        minimizeCamera();
        hideAllMenus();
    }

    public void onClickPrimaryVideoFeed(View view) {
        cameraVideoFeed = 1;
        minimizeCamera();
        hideAllMenus();
    }

    public void onClickSecondaryVideoFeed(View view) {
        cameraVideoFeed = 2;
        minimizeCamera();
        hideAllMenus();
    }

    public void onClickFocusButton(View view) {
        // Focus mode is entered only while the camera view is shown. Menus close and the camera
        // fills the screen before focusing is set.
        if(cameraView.getVisibility() == View.VISIBLE) {
            showSubMenus(null, null);
            maximizeCamera();
            Toast.makeText(this, StaticApp.getStr(R.string.camera_focus_instructions), Toast.LENGTH_SHORT).show();
            focusing = true;
        }
    }
    public void onClickFovButton(View view) { toggleSubMenu(fovSubMenu); }

}
