/*
 * Undoable deletion of a single waypoint by list position. doAction removes it through the manager
 * and saves the reference elevation. undoAction reinserts it at that position with its altitude
 * adjusted for any reference elevation change, then renumbers the waypoints after it.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

class DeleteWaypointAction extends UndoableAction
{
    WaypointsManager wm;
    int index;
    WaypointInfo deletedWaypoint = null;
    double referenceElevation = Double.NaN;

    DeleteWaypointAction(int index, WaypointsManager wm)
    {
        super(StaticApp.getStr(R.string.delete_waypoint));
        this.wm = wm;
        this.index = index;
    }

    public void doAction()
    {
        // An out-of-range index deletes nothing and leaves deletedWaypoint null, which turns undo
        // into a no-op.
        if (index < wm.waypoints.size())
        {
            referenceElevation = wm.referenceElevation;
            deletedWaypoint = wm.deleteWaypointPrivate(index);
            wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(index);
            wm.updateReferenceLocation();
        }else
        {
            deletedWaypoint = null;
        }
    }

    /**
     * Undo is allowed when the waypoint now at the position is neither executing nor starting, or
     * when the position is exactly one past the end, so reinsertion appends.
     */
    public boolean undoable()
    {
        if (index < wm.waypoints.size())
        {
            return !wm.waypoints.get(index).executing && !wm.waypoints.get(index).starting;
        }else{
            return (index == wm.waypoints.size());
        }
    }

    public void undoAction()
    {
        if (deletedWaypoint != null)
        {
            double heightChange = 0.0;
            if (!Double.isNaN(referenceElevation) && !Double.isNaN(wm.referenceElevation))
            {
                heightChange = referenceElevation - wm.referenceElevation;
            }
            // Uses the same shift-then-clamp rule as the other undo actions, keeping the altitude
            // between minFlightAltitude and maxFlightAltitude.
            deletedWaypoint.altitude += heightChange;
            if (deletedWaypoint.altitude > wm.maxFlightAltitude)
            {
                deletedWaypoint.altitude = wm.maxFlightAltitude;
            }else if (deletedWaypoint.altitude < wm.minFlightAltitude)
            {
                deletedWaypoint.altitude = wm.minFlightAltitude;
            }
            wm.waypoints.add(index, deletedWaypoint);
            // Renumber the waypoints after the restored one
            for (int i = index + 1; i < wm.waypoints.size(); i++)
            {
                wm.waypoints.get(i).index = i;
            }
            wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(index);
            wm.updateReferenceLocation();
        }
    }
}
