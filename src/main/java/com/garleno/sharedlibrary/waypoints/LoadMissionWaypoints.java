/*
 * Undoable replacement of the whole waypoint list and related flight preferences with those from a
 * loaded mission. doAction saves the current waypoints and preference values into fields. It then
 * rebuilds the waypoints from the mission's saved data, with altitudes shifted to the current
 * reference elevation, and applies only the mission settings that are present. undoAction puts
 * back the saved list and every saved preference, so doAction must have filled those fields before
 * undo runs.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.mission.Mission;
import com.garleno.sharedlibrary.mission.MissionWaypoint;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

public class LoadMissionWaypoints extends UndoableAction {
    public Mission loadedmission;
    private double oldCruiseSpeedPreference;
    private double oldCurveRangePreference;
    private double oldDropSpacingPreference;
    private int oldDropTimingPreference;
    private int oldDroneHeadingPreference;
    private boolean oldMissionLostLinkProcPreference;
    private int oldSnapModePreference;
    private int oldSnapAltitudeAglPreference;
    private int oldSnapAltitudeAtlPreference;
    private int oldVertFlightPathToFirstWaypointPreference;
    /**
     * Holds the replaced waypoints between doAction and undoAction. Undo empties it so a redo
     * captures the list afresh instead of appending duplicates.
     */
    private ArrayList<WaypointInfo> deletedWaypoints = new ArrayList<>();

    public LoadMissionWaypoints(Mission loadedmission) {
        super(StaticApp.getStr(R.string.load_waypoints));
        this.loadedmission = loadedmission;
    }

    public void doAction() {
        StaticApp app = StaticApp.getInstance();
        // Remove current waypoints.
        WaypointsManager wm = app.waypointsManager;
        // The references are copied out before clear, because clear empties the same list they
        // came from.
        for (int i = 0; i < wm.waypoints.size(); i++) {
            deletedWaypoints.add(wm.waypoints.get(i));
        }
        wm.waypoints.clear();
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(0);
        // Add new waypoints (unless none exist)
        if (loadedmission.missionInfoSavedInFile.missionWaypoints.size() > 0) {
            double currentReferenceElevation;
            double loadedMissionReferenceElevation;
            double elevationError;
            currentReferenceElevation = wm.getReferenceElevation();
            // The mission's stored reference point is used when both its coordinates are set.
            // Otherwise the terrain height under the first waypoint is used as the loaded
            // reference elevation.
            if (!Double.isNaN(loadedmission.missionInfoSavedInFile.referenceLatitude) && !Double.isNaN(loadedmission.missionInfoSavedInFile.referenceLongitude)) {
                loadedMissionReferenceElevation = app.elevationMapManager.getHeight(loadedmission.missionInfoSavedInFile.referenceLatitude, loadedmission.missionInfoSavedInFile.referenceLongitude);
            }else
            {
                MissionWaypoint MWfirst = loadedmission.missionInfoSavedInFile.missionWaypoints.get(0);
                loadedMissionReferenceElevation = app.elevationMapManager.getHeight(MWfirst.latitude, MWfirst.longitude);
            }
            // Altitudes are stored relative to the mission's reference, so they are shifted by the
            // terrain difference. A loaded elevation of 150 and a current one of 120 give +30,
            // turning an altitudeAboveReference of 40 into 70. If either height is NaN, no shift
            // is applied.
            if (!Double.isNaN(currentReferenceElevation) && !Double.isNaN(loadedMissionReferenceElevation)) {
                elevationError = loadedMissionReferenceElevation - currentReferenceElevation;
            }else
            {elevationError = 0.0;}
            for (int i = 0; i < loadedmission.missionInfoSavedInFile.missionWaypoints.size(); i++) {
                MissionWaypoint MW = loadedmission.missionInfoSavedInFile.missionWaypoints.get(i);
                // The loop counter becomes the waypoint's index, matching its position in the
                // freshly cleared list.
                WaypointInfo WI = new WaypointInfo(new LatLng(MW.latitude, MW.longitude), MW.previousSegmentActivated, i);
                WI.altitude = MW.altitudeAboveReference+elevationError;
                // Clamp into the manager's flight altitude limits after the shift.
                if (WI.altitude > wm.maxFlightAltitude) {
                    WI.altitude = wm.maxFlightAltitude;
                } else if (WI.altitude < wm.minFlightAltitude) {
                    WI.altitude = wm.minFlightAltitude;
                }
                wm.waypoints.add(WI);
            }
        }
        //Set new preferences for mission:
        // Save current preference values for cruise speed, altitude, curve radius, droneheading, ending procedure and drop settings
        oldCruiseSpeedPreference = app.preferences.getCruiseSpeedPreference();

        // All old values are read before any mission value is written, so undo restores the state
        // from before the load.
        oldSnapModePreference = app.preferences.snapMode.get();
        oldSnapAltitudeAtlPreference = app.preferences.snapAltAtl.get();
        oldSnapAltitudeAglPreference = app.preferences.snapAltAgl.get();
        oldCurveRangePreference = app.preferences.getTurnRangePreference();


        oldVertFlightPathToFirstWaypointPreference = app.preferences.getGotoFirstWaypointModePreference();
        oldDroneHeadingPreference = app.preferences.getWaypointHeadingPreference();
        oldMissionLostLinkProcPreference = app.preferences.getEndWpMissionOnLostLinkPreference();

        oldDropSpacingPreference = app.preferences.getIgnis2DropSpacingPreference();
        oldDropTimingPreference = app.preferences.getIgnisDroppingPeriodPreference();
        //Load mission values into Prefs; values not set in the mission leave the current prefs untouched, except the altitude snap:

        if (!Double.isNaN(loadedmission.missionInfoSavedInFile.cruiseSpeed)){
            // A NaN in a mission field, or a negative value in the integer mode fields below,
            // means the setting is absent and the current preference is kept.
            app.preferences.setCruiseSpeedPreference(loadedmission.missionInfoSavedInFile.cruiseSpeed);
        }

        // Snap mode is always overwritten: a set ATL altitude selects mode 1, otherwise mode 0 is
        // used with the AGL value. The int casts truncate toward zero, and a NaN casts to 0.
        if (!Double.isNaN(loadedmission.missionInfoSavedInFile.snapAltitudeAtl)){
            app.preferences.snapMode.set(1);
            app.preferences.snapAltAtl.set((int) loadedmission.missionInfoSavedInFile.snapAltitudeAtl);
        }else {
            app.preferences.snapMode.set(0);
            app.preferences.snapAltAgl.set((int) loadedmission.missionInfoSavedInFile.snapAltitudeAgl);
        }

        if (!Double.isNaN(loadedmission.missionInfoSavedInFile.curveRange)){
            app.preferences.setTurnRangePreference(loadedmission.missionInfoSavedInFile.curveRange);
        }

        if (loadedmission.missionInfoSavedInFile.verticalFlightPathToFirstWaypoint>=0){
            app.preferences.setGotoFirstWaypointModePreference(loadedmission.missionInfoSavedInFile.verticalFlightPathToFirstWaypoint);
        }
        if (loadedmission.missionInfoSavedInFile.droneHeadingMode>=0){
            app.preferences.setWaypointHeadingPreference(loadedmission.missionInfoSavedInFile.droneHeadingMode);
        }
        if (loadedmission.missionInfoSavedInFile.waypointMissionLostLinkProcedure>=0){
            // Any non-negative value other than 0 turns the lost-link option on.
            app.preferences.setEndWpMissionOnLostLinkPreference(loadedmission.missionInfoSavedInFile.waypointMissionLostLinkProcedure != 0);
        }
        // This runs after cruise speed is applied, so the spacing uses the speed just loaded: a
        // timing of 1.5 with a speed of 8 gives a period of 15 and a spacing of 12.
        if (!Double.isNaN(loadedmission.missionInfoSavedInFile.dropTiming)){
            app.preferences.setIgnisDroppingPeriodPreference((int)(loadedmission.missionInfoSavedInFile.dropTiming*10));
            app.preferences.setIgnis2DropSpacingPreference(loadedmission.missionInfoSavedInFile.dropTiming*app.preferences.getCruiseSpeedPreference());
            //update drop spacing based on the drop timing from the file
        }
        // Because it runs last, spacing overrides the timing block when both are present: a
        // spacing of 12 at a speed of 8 gives a period of (int)(120 / 8) = 15.
        if (!Double.isNaN(loadedmission.missionInfoSavedInFile.dropSpacing)){
            app.preferences.setIgnis2DropSpacingPreference(loadedmission.missionInfoSavedInFile.dropSpacing);
            app.preferences.setIgnisDroppingPeriodPreference((int)(loadedmission.missionInfoSavedInFile.dropSpacing*10/app.preferences.getCruiseSpeedPreference()));
            //update ignis period based on the drop spacing from the file
        }

    }

    public void undoAction() {
        StaticApp app = StaticApp.getInstance();
        WaypointsManager wm = app.waypointsManager;
        // Discard the loaded waypoints before putting back the saved ones.
        wm.waypoints.clear();
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(0);
        wm.updateReferenceLocation();
        wm.waypoints.addAll(deletedWaypoints);
        deletedWaypoints.clear();
        Preferences prefs = StaticApp.getInstance().preferences;
        // Every preference saved in doAction is written back, including snap mode, which doAction
        // always changes.
        prefs.setCruiseSpeedPreference(oldCruiseSpeedPreference);
        prefs.snapMode.set(oldSnapModePreference);
        prefs.snapAltAtl.set(oldSnapAltitudeAtlPreference);
        prefs.snapAltAgl.set(oldSnapAltitudeAglPreference);
        prefs.setTurnRangePreference(oldCurveRangePreference);
        prefs.setGotoFirstWaypointModePreference(oldVertFlightPathToFirstWaypointPreference);
        prefs.setWaypointHeadingPreference(oldDroneHeadingPreference);
        prefs.setEndWpMissionOnLostLinkPreference(oldMissionLostLinkProcPreference);
        prefs.setIgnis2DropSpacingPreference(oldDropSpacingPreference);
        prefs.setIgnisDroppingPeriodPreference(oldDropTimingPreference);
    }
}
