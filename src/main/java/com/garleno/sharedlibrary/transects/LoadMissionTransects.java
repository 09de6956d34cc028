/*
 * Replaces the app-wide transect region and flight preferences with values saved in a loaded
 * mission, as one undoable step. doAction snapshots the current polygon and nine preference values
 * into fields, then copies in the mission's polygon and any saved values that are not NaN, and
 * regenerates transects. undoAction writes every snapshot back and regenerates again, so it must
 * follow a matching doAction. The region and preferences are fetched from the StaticApp instance
 * on each call rather than held.
 */
package com.garleno.sharedlibrary.transects;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.mission.Mission;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

public class LoadMissionTransects extends UndoableAction{
    private ArrayList<LatLng> oldRegion = new ArrayList<>();
    public Mission loadedmission;

    /**
     * Snapshots filled by doAction and read by undoAction; all nine are restored on undo, even
     * those the mission left unchanged.
     */
    private double oldCruiseSpeedPreference, oldTransectLineSpacingPreference, oldTimeBetweenPhotosPreference, oldTransectOvershootDistancePreference;
    private int oldTransectPurposePreference, oldSnapModePreference, oldSnapAltitudeAglPreference, oldSnapAltitudeAtlPreference, oldTransectZigZagHeadingPreference;

    public LoadMissionTransects(Mission loadedmission) {
        super(StaticApp.getStr(R.string.load_transects));
        this.loadedmission = loadedmission;
    }

    @Override
    public void doAction() {
        TransectRegion transectRegion = StaticApp.getInstance().transectRegion;

        //Keep the old region
        oldRegion.addAll(transectRegion.polygon);

        //Change to loaded mission region
        transectRegion.polygon.clear();
        // The points are added into the region's own list, so later edits to that list do not
        // change the mission's saved list.
        transectRegion.polygon.addAll(loadedmission.missionInfoSavedInFile.transectRegion);

        Preferences preferences = StaticApp.getInstance().preferences;

        //Store old preferences
        oldCruiseSpeedPreference = preferences.getCruiseSpeedPreference();
        // Both snap altitudes are saved, not just the active one, because the mission may switch
        // the mode and overwrite either.
        oldSnapModePreference = preferences.snapMode.get();
        oldSnapAltitudeAglPreference = preferences.snapAltAgl.get();
        oldSnapAltitudeAtlPreference = preferences.snapAltAtl.get();
        oldTransectLineSpacingPreference = preferences.getDistanceBetweenTransects();
        oldTransectZigZagHeadingPreference = preferences.getTransectZigZagHeading();
        oldTimeBetweenPhotosPreference = preferences.getTimeBetweenPhotosPreference();
        oldTransectPurposePreference = preferences.getTransectPurpose();
        oldTransectOvershootDistancePreference = preferences.getTransectOvershootDistance();

        // Change cruise speed
        if (Double.isNaN(loadedmission.missionInfoSavedInFile.cruiseSpeed) == false) {
            preferences.setCruiseSpeedPreference(loadedmission.missionInfoSavedInFile.cruiseSpeed);
        }

        // Change alt
        if(Double.isNaN(loadedmission.missionInfoSavedInFile.snapAltitudeAtl) == false){
            preferences.snapMode.set(1);
            preferences.snapAltAtl.set((int)loadedmission.missionInfoSavedInFile.snapAltitudeAtl);
        }else if(Double.isNaN(loadedmission.missionInfoSavedInFile.snapAltitudeAgl) == false){
            preferences.snapMode.set(0);
            preferences.snapAltAgl.set((int)loadedmission.missionInfoSavedInFile.snapAltitudeAgl);
        }

        // Change spacing
        if (Double.isNaN(loadedmission.missionInfoSavedInFile.transectLineSpacing) == false) {
            preferences.setDistanceBetweenTransects(loadedmission.missionInfoSavedInFile.transectLineSpacing);
        }

        // Change zig-zag heading
        if (Double.isNaN(loadedmission.missionInfoSavedInFile.transectZigZagHeading) == false) {
            // Truncated to an int heading, so 45.9 becomes 45.
            preferences.setTransectZigZagHeading((int)loadedmission.missionInfoSavedInFile.transectZigZagHeading);
        }

        // Change time between photos
        if (Double.isNaN(loadedmission.missionInfoSavedInFile.timeBetweenPhotos) == false) {
            preferences.setTimeBetweenPhotosPreference(loadedmission.missionInfoSavedInFile.timeBetweenPhotos);
        }

        // Change transect overshoot
        if (Double.isNaN(loadedmission.missionInfoSavedInFile.transectOvershoot) == false) {
            preferences.setTransectOvershootDistance(loadedmission.missionInfoSavedInFile.transectOvershoot);
        }

        // Change transect purpose
        preferences.setTransectPurpose(loadedmission.missionInfoSavedInFile.transectRegionUsage);

        // Regenerated last so the transects reflect both the new polygon and the new preferences.
        transectRegion.generateTransects();
    }

    @Override
    public void undoAction() {
        TransectRegion transectRegion = StaticApp.getInstance().transectRegion;
        transectRegion.polygon.clear();
        transectRegion.polygon.addAll(oldRegion);
        // Emptied so that a later redo snapshots the region afresh instead of appending to stale
        // points.
        oldRegion.clear();
        Preferences preferences = StaticApp.getInstance().preferences;
        preferences.setCruiseSpeedPreference(oldCruiseSpeedPreference);
        // Mode and both altitudes are restored together, undoing whichever branch doAction took.
        preferences.snapMode.set(oldSnapModePreference);
        preferences.snapAltAtl.set(oldSnapAltitudeAtlPreference);
        preferences.snapAltAgl.set(oldSnapAltitudeAglPreference);
        preferences.setDistanceBetweenTransects(oldTransectLineSpacingPreference);
        preferences.setTransectZigZagHeading(oldTransectZigZagHeadingPreference);
        preferences.setTimeBetweenPhotosPreference(oldTimeBetweenPhotosPreference);
        preferences.setTransectPurpose(oldTransectPurposePreference);
        preferences.setTransectOvershootDistance(oldTransectOvershootDistancePreference);
        transectRegion.generateTransects();
    }
}
