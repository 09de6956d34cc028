/*
 * Undoable removal of every waypoint that is neither executing nor starting, leaving in-flight
 * ones in place. doAction records each removed waypoint and its list position on two parallel
 * stacks, along with the manager's reference elevation at that moment. undoAction pops them back
 * in ascending index order, shifts altitudes by any change in reference elevation and clamps them
 * to the flight limits.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.LinkedList;

class ClearAction extends UndoableAction
{
    WaypointsManager wm;
    LinkedList<WaypointInfo> clearedWaypoints;
    /**
     * Pushed in step with clearedWaypoints, so the two stacks always pop matching pairs.
     */
    LinkedList<Integer> clearedIndices = new LinkedList<>();
    double referenceElevation = Double.NaN;

    ClearAction(WaypointsManager wm)
    {
        super(StaticApp.getStr(R.string.waypoints_clear));
        this.wm = wm;
        clearedWaypoints = new LinkedList<>();
    }

    public boolean doable()
    {
        // Returns true if at least one waypoint could be removed, and false on an empty list or
        // when all are executing or starting.
        for (int index = wm.waypoints.size() - 1; index >= 0; index--)
        {
            if (!wm.waypoints.get(index).executing && !wm.waypoints.get(index).starting)
            {
                return true;
            }
        }
        return false;
    }

    public void doAction()
    {
        referenceElevation = wm.referenceElevation;
        // Walking from the end means each removal leaves lower indices unchanged. With [A
        // executing, B, C], C is pushed with 2 and then B with 1, so B with 1 ends up on top.
        for (int index = wm.waypoints.size() - 1; index >= 0; index--)
        {
            if (!wm.waypoints.get(index).executing && !wm.waypoints.get(index).starting)
            {
                clearedWaypoints.push(wm.waypoints.get(index));
                clearedIndices.push(index);
                wm.waypoints.remove(index);
            }
        }
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(0);
        wm.updateReferenceLocation();
    }

    public void undoAction()
    {
        double heightChange = 0.0;
        if (!Double.isNaN(referenceElevation) && !Double.isNaN(wm.referenceElevation))
        {
            // Keeps restored waypoints at the same height relative to a reference that has moved:
            // a saved elevation of 100 and a current one of 90 give a change of +10.
            heightChange = referenceElevation - wm.referenceElevation;
        }
        while (!clearedWaypoints.isEmpty())
        {
            WaypointInfo WIClear = clearedWaypoints.pop();
            WIClear.altitude += heightChange;
            if (WIClear.altitude > wm.maxFlightAltitude)
            {
                WIClear.altitude = wm.maxFlightAltitude;
            }else if (WIClear.altitude < wm.minFlightAltitude)
            {
                WIClear.altitude = wm.minFlightAltitude;
            }
            // Restored waypoints go back to their original positions, in ascending order, so the
            // kept ones shift back to where they were and index fields match list positions again.
            wm.waypoints.add(clearedIndices.pop(), WIClear);
        }
        wm.updateWaypointMissionWarningAcknowledgementOnMovedWaypoint(0);
        wm.updateReferenceLocation();
    }
}
