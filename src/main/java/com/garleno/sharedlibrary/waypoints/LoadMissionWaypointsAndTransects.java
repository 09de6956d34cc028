/*
 * Undoable action that loads both waypoints and transects from one mission by delegating to the
 * two single-purpose load actions. Undo runs them in the reverse order of doAction, so each child
 * undoes from the state its own doAction left behind.
 */
package com.garleno.sharedlibrary.waypoints;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.mission.Mission;
import com.garleno.sharedlibrary.transects.LoadMissionTransects;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class LoadMissionWaypointsAndTransects extends UndoableAction {
    public LoadMissionWaypoints loadMissionWaypointsAction;
    public LoadMissionTransects loadMissionTransectsAction;

    public LoadMissionWaypointsAndTransects(Mission loadedMission) {
        super(StaticApp.getStr(R.string.load_waypoints_and_transects));
        this.loadMissionTransectsAction = new LoadMissionTransects(loadedMission);
        this.loadMissionWaypointsAction = new LoadMissionWaypoints(loadedMission);
    }

    public void doAction() {
        loadMissionWaypointsAction.doAction();
        loadMissionTransectsAction.doAction();
    }

    public void undoAction() {
        loadMissionTransectsAction.undoAction();
        loadMissionWaypointsAction.undoAction();
    }
}
