/*
 * Inserts a single waypoint at a given index, can be undone and redone, and keeps the altitude
 * consistent when the manager's reference elevation changes between steps. The constructor and
 * each undo record the current reference. doAction shifts the altitude by the change since then,
 * clamps it, inserts the waypoint and renumbers the waypoints after it.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

class AddWaypointAction extends UndoableAction {
    WaypointsManager wm;
    LatLng position;
    WaypointInfo addedWaypoint;
    /**
     * Reference elevation recorded at construction and again at each undo, so the next doAction
     * can compensate for any change.
     */
    double referenceElevation;
    int index;

    AddWaypointAction(LatLng position, double altitude, int index, WaypointsManager wm) {
        super(StaticApp.getStr(R.string.add_waypoint));
        this.wm = wm;
        this.position = position;
        addedWaypoint = new WaypointInfo(position, false, index);
        addedWaypoint.altitude = altitude;
        referenceElevation = wm.referenceElevation;
        this.index = index;
    }

    @Override
    public void doAction() {
        // Example: recorded reference 100 and current reference 90 add 10 to the altitude; if
        // either value is NaN no shift is applied.
        double elevationDifference = 0.0;
        if (!Double.isNaN(referenceElevation) && !Double.isNaN(wm.referenceElevation)){
            elevationDifference = referenceElevation - wm.referenceElevation;
        }
        addedWaypoint.altitude = addedWaypoint.altitude + elevationDifference;
        if (addedWaypoint.altitude > wm.maxFlightAltitude) {
            addedWaypoint.altitude = wm.maxFlightAltitude;
        } else if (addedWaypoint.altitude < wm.minFlightAltitude) {
            addedWaypoint.altitude = wm.minFlightAltitude;
        }
        wm.waypoints.add(index, addedWaypoint);
        for (int i = index + 1; i < wm.waypoints.size(); i++) {
            wm.waypoints.get(i).index = i;
        }
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(index);
        wm.updateReferenceLocation();
    }

    @Override
    public boolean undoable(){
        return !addedWaypoint.executing && !addedWaypoint.starting;
    }

    @Override
    public void undoAction(){
        // Records the reference at undo time, so a redo adjusts only for changes made after this
        // point.
        referenceElevation = wm.referenceElevation;
        wm.waypoints.remove(addedWaypoint);
        for (int i = index; i < wm.waypoints.size(); i++) {
            wm.waypoints.get(i).index = i;
        }
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(index);
        wm.updateReferenceLocation();
    }
}
