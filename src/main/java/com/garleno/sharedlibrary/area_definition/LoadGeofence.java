package com.garleno.sharedlibrary.area_definition;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.mission.Mission;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

public class LoadGeofence extends UndoableAction {
    /**
     * This action will load the geofence from the provided mission
     *
     * The operation can be undone
     * */

    /**
     * The old geofence
     * */
    private ArrayList<LatLng> oldArea;

    /**
     * The loaded mission
     * */
    public Mission loadedMission;

    /**
     * Constructor
     * */
    public LoadGeofence(Mission loadedMission){
        super(StaticApp.getStr(R.string.load_geofence));
        oldArea = new ArrayList<>();
        this.loadedMission = loadedMission;
    }

    /**
     * Load the geofence of the mission
     * */
    @Override
    public void doAction(){
        // Replaces the shared geofence corners with the mission's, keeping the old ones for undo.
        Area geofence = StaticApp.getInstance().geofence;
        oldArea.addAll(geofence.areaBoundary);
        // clear() goes through the geofence's own undo stack, so it also records a ClearAction
        // there.
        geofence.clear();
        // The mission's LatLng instances are added directly, so later drags on the geofence edit
        // those same objects.
        geofence.areaBoundary.addAll(loadedMission.missionInfoSavedInFile.geofence);
    }
    /**
     * Undo load the geofence of the mission
     * */
    @Override
    public void undoAction(){
        Area geofence = StaticApp.getInstance().geofence;
        geofence.clear();
        // Restores the corners saved by doAction. oldArea is emptied so a redo does not double
        // them.
        geofence.areaBoundary.addAll(oldArea);
        oldArea.clear();
    }
}
