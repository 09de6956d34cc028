package com.garleno.ignispixhawk.mavlink;

import android.graphics.Typeface;
import android.widget.TextView;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.maps.MapActivity;

import java.util.ArrayList;

public class MavlinkFlyActivity extends MapActivity {
    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

    RadioButtonRow transectSelectCamera;
    ArrayList<String> transectSelectCameraOptions = new ArrayList<String>();
    String transectSelectCamera0Name = null; //last known standardCamera0Name from MavlinkDrone
    String transectSelectCamera1Name = null; //last known standardCamera1Name from MavlinkDrone
    String transectSelectCustomCameraName = "Custom Parameters";

    Row transectEstimatedNumPhotos;

    SliderRow transectPhotoOverlap;

    SliderRow transectPhotoPeriod;
    /**
     * Refreshes the period, photo count and overlap texts from the current drone state and
     * preferences.
     */
    public void updateTransectPhotoPeriodAndDistanceDescriptions() {
        double timeBetweenPhotosS = (double) app.preferences.getTimeBetweenPhotosPreference();
        if (app.mavlinkDrone.isConnected()) {
            // a known interval reported by camera 0 overrides the preference
            int timeBetweenPhotosCamera0 = app.mavlinkDrone.getCameraIntervalPhotoPeriod(0);
            // -1 means camera 0 has reported no interval, so the preference value stays.
            if (timeBetweenPhotosCamera0 != -1) {
                timeBetweenPhotosS = (double) timeBetweenPhotosCamera0;
            }
        }

        transectPhotoPeriod.setDescription(app.unitFormatter.formatTime(timeBetweenPhotosS));
        // Integer.MAX_VALUE marks an unbounded photo count, shown as "∞" rather than the raw
        // number.
        if (app.waypointsManager.missionStats.numPhotosTotal == Integer.MAX_VALUE) {
            transectEstimatedNumPhotos.setDescription("∞" + " photos");
        }
        else {
            transectEstimatedNumPhotos.setDescription((app.waypointsManager.missionStats.numPhotosTotal) + " photos");
        }

        int cameraParametersSetForMappingID = app.preferences.getCameraParametersSetForMapping();
        // -1 means no camera is chosen for mapping. Default specs mean the FOV is unknown, so
        // overlap percentages would be meaningless.
        if (cameraParametersSetForMappingID != -1 && app.mavlinkDrone.getCameraSpecs(cameraParametersSetForMappingID) == CameraSpecs.default_CameraSpecs) {
            transectPhotoOverlap.setDescription("Unknown camera FOV");
        }
        else {
            transectPhotoOverlap.setDescription(interTransectPhotoOverlapPercent() + "% between lines, " + intraTransectPhotoOverlap() + "% along lines");
        }
    }

    public void updateTransectSelectCamera() {
        String standardCamera0Name = app.mavlinkDrone.getCameraNameOrNullIfUnknown(0);
        String standardCamera1Name = app.mavlinkDrone.getCameraNameOrNullIfUnknown(1);
        // Rebuilds the options only when either camera name changed. The reference check covers
        // both-null and the same instance; equals() runs only when both are non-null. This keeps
        // the list from being rebuilt on every call.
        if ((this.transectSelectCamera0Name != standardCamera0Name && (this.transectSelectCamera0Name == null || standardCamera0Name == null || !this.transectSelectCamera0Name.equals(standardCamera0Name))) ||
                (this.transectSelectCamera1Name != standardCamera1Name && (this.transectSelectCamera1Name == null || standardCamera1Name == null || !this.transectSelectCamera1Name.equals(standardCamera1Name)))) {
            this.transectSelectCamera0Name = standardCamera0Name;
            this.transectSelectCamera1Name = standardCamera1Name;

            transectSelectCameraOptions.clear();
            if (this.transectSelectCamera0Name != null) {
                transectSelectCameraOptions.add(this.transectSelectCamera0Name);
            }
            if (this.transectSelectCamera1Name != null) {
                transectSelectCameraOptions.add(this.transectSelectCamera1Name);
            }
            // Custom is always the last option, so its index is 0, 1 or 2 depending on how many
            // camera names are known.
            transectSelectCameraOptions.add(transectSelectCustomCameraName);

            transectSelectCamera.updateOptions(transectSelectCameraOptions);
            transectSelectCamera.updateDescription();
        }
    }

    /**
     * Underline plus bold marks a clickable label; the method below undoes both.
     */
    private void indicateTextViewIsClickable(TextView textView) {
        textView.getPaint().setUnderlineText(true);
        textView.setTypeface(null, Typeface.BOLD);
    }

    private void indicateTextViewIsNotClickable(TextView textView) {
        textView.getPaint().setUnderlineText(false);
        textView.setTypeface(null, Typeface.NORMAL);
    }
}
