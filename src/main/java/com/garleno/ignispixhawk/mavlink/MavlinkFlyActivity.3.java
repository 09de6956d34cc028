package com.garleno.ignispixhawk.mavlink;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.elevation_map.ElevationMapLegendView;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;
import com.garleno.sharedlibrary.hud.CameraView;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.UserLocationAnnotation;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.units.UnitFormatter;
import com.garleno.sharedlibrary.waypoints.WaypointProfileView;

import java.util.ArrayList;

/**
 * Flight screen for a MAVLink drone, built on MapActivity. It binds the status, menu and camera
 * views, builds the transect and waypoint settings lists from the stored preferences, and
 * registers the map overlays. Settings rows write to app.preferences directly, and the other rows
 * read those values back.
 */
public class MavlinkFlyActivity extends MapActivity {
    TextView altitude;
    TextView armMotorsButton;
    TextView autoLandingButton;
    TextView autoRtlButton;
    TextView autoTakeoffButton;
    Row averageIgnitionSpacing;
    LinearLayout batterySubMenu;
    TextView cameraConfigButton;
    LinearLayout cameraControlBar;
    TextView cameraModeDetails;
    Switch cameraModeSwitch;
    TextView cameraNucButton;
    TextView cameraRangefinderText;
    LinearLayout cameraSubMenu;
    CameraView cameraView;
    TextView cameraZoomDetails;
    TextView centerMapOnHomeButton;
    TextView centerMapOnUasButton;
    TextView centerMapOnUserButton;
    TextView clearTransectButton;
    TextView clearWaypointsButton;
    LinearLayout confirmEmgDisarmSubSubMenu;
    TextView controllerRssi;
    ImageView controllerSignalStrength;
    LinearLayout controllerSubMenu;
    SliderRow cruiseSpeed;
    TextView debugDisplay;
    Space debugDisplaySpace;
    TextView detailedStatus;
    LinearLayout detailedStatusSubMenu;
    TextView disarmButton;
    TextView distance;
    Space distanceSpace;
    TextView downwardRangefinderText;
    ImageView dronePathColorButton;
    LinearLayout dronePathColorPickerSubSubMenu;
    SliderRow dropSpacingRow;
    SliderRow droppingPeriod;
    LinearLayout editKmzSubMenu;
    ExpandableRowListView editKmzsOpenFileList;
    ExpandableRowListView editKmzsSaveFileList;
    ElevationMapLegendView elevationLegend;
    LinearLayout elevationSideBar;
    TextView emgDisarmButton;
    ImageView eraserToolButton;
    Row estimatedMissionDuration;
    Row estimatedNumIgnitionSpheres;
    LinearLayout filesSubMenu;
    RadioButtonRow firstWaypointFlightPath;
    TextView forwardRangefinderText;
    LinearLayout fovSubMenu;
    TextView gpsCorrectionButton;
    LinearLayout gpsCorrectionSubMenu;
    ImageView gpsSignalStrength;
    LinearLayout gpsSubMenu;
    TextView hfovValue;
    TextView horizontalSpeed;
    Space horizontalSpeedSpace;
    TextView hoverButton;
    LinearLayout ignisAutoEmergencyReleaseMenu;
    TextView ignisAutoEmergencyReleaseTimerText;
    ImageView ignisBattery;
    TextView ignisBatteryVoltage;
    RelativeLayout ignisButton;
    TextView ignisDropCount;
    TextView ignisDropSpacing;
    LinearLayout ignisDropSpacingMenu;
    SeekBar ignisDropSpacingSeekBar;
    LinearLayout ignisEmergencyReleaseConfirmationMenu;
    LinearLayout ignisGeofencingMenu;
    ImageView ignisIcon;
    TextView ignisStartButton;
    TextView ignisStatus;
    LinearLayout ignisSubMenu;
    TextView ignisTemperature;
    Paint latLngMarkerDescriptionTextPaint;
    TextView latitude;
    Space latitudeSpace;
    FrameLayout leftNavigationBarBackground;
    ImageView lineToolButton;
    TextView longitude;
    Space longitudeSpace;
    LinearLayout lowAltitudeWarning;
    TextView lowBatteryRthTimer;
    LinearLayout lowBatteryRthWarningSubSubMenu;
    LinearLayout lowerDroneStatusBar;
    int lowerDroneStatusBarOptions;
    LinearLayout mapRecenteringSubMenu;
    TextView markActualHomeLocationButton;
    LinearLayout markerPickerSubSubMenu;
    ImageView markerToolButton;
    SliderRow maxNumWaypointsToUpload;
    ExpandableRowListView missionsList;
    LinearLayout missionsListLayout;
    FrameLayout navigationBarBackground;
    TextView numGpsSatellites;
    private int numIgnisNotifications;
    TextView openEditKmzButton;
    private ExpandableRowListView overlaysList;
    LinearLayout rangefindersDisplay;
    TextView recenterMapButton;
    TextView redoEditKmzButton;
    TextView redoGeofenceButton;
    TextView redoTransectButton;
    TextView redoWaypointsButton;
    FrameLayout rightNavigationBarBackground;
    String safePath;
    TextView sdCardDetails;
    TextView showPrimaryVideoFeedButton;
    TextView showSecondaryVideoFeedButton;
    SliderRow snapAltitudeAgl;
    SliderRow snapAltitudeAtl;
    RadioButtonRow snapMode;
    Button startRecordingButton;
    FrameLayout statusBarBackground;
    Button stopRecordingButton;
    String straightPath;
    LinearLayout thermalDisplayModeSubMenu;
    TextView toggleOverlaysButton;
    LinearLayout toolColorPickerSubSubMenu;
    SliderRow transectAltitudeAgl;
    SliderRow transectAltitudeAtl;
    SliderRow transectCruiseSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        map.onMapClickWhileMinimized = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float xPixel, float yPixel, MapCanvasProjection projection) {
                minimizeCamera();
            }
        };

        // The dimension in pixels is truncated to an int.
        droneStatusBarHeight = (int) getResources().getDimension(R.dimen.drone_status_bar_height);
        statusBarBackground=(FrameLayout) findViewById(R.id.status_bar_background);
        uasStatus=(TextView) findViewById(R.id.uas_status);
        gpsSignalStrength=(ImageView) findViewById(R.id.gps_signal_strength);
        controllerSignalStrength=(ImageView) findViewById(R.id.controller_signal_strength);
        controllerRssi=(TextView) findViewById(R.id.rssi);
        videoSignalStrength=(ImageView) findViewById(R.id.camera_signal_strength);
        uasBattery=(ImageView) findViewById(R.id.uas_battery);
        numGpsSatellites=(TextView) findViewById(R.id.num_gps_satellites);
        uasBatteryPercentage=(TextView) findViewById(R.id.uas_battery_percentage);
        detailedStatusSubMenu = (LinearLayout) findViewById(R.id.detailed_status_sub_menu);
        detailedStatus = (TextView) findViewById(R.id.detailed_status);
        filesSubMenu = (LinearLayout) findViewById(R.id.files_sub_menu);
        indicateTextViewIsClickable((TextView) findViewById(R.id.show_missions));
        missionsListLayout = (LinearLayout) findViewById(R.id.missions_list_layout);
        missionsList = (ExpandableRowListView) findViewById(R.id.missions_list);
        // Must follow the assignment of missionsList, which it fills.
        refreshMissionList();
        transectSubMenu = (LinearLayout) findViewById(R.id.transects_sub_menu);
        undoTransectButton = ((TextView) findViewById(R.id.undo_transect_region));
        indicateTextViewIsClickable(undoTransectButton);
        redoTransectButton = ((TextView) findViewById(R.id.redo_transect_region));
        indicateTextViewIsClickable(redoTransectButton);
        clearTransectButton = ((TextView) findViewById(R.id.clear_transect_region));
        indicateTextViewIsClickable(clearTransectButton);
        indicateTextViewIsClickable((TextView) findViewById(R.id.transect_region_settings));
        indicateTextViewIsClickable((TextView) findViewById(R.id.transect_generate_waypoints));
        workswellDpad = (RelativeLayout) findViewById(R.id.dpad);
        transectSettingsList = (ExpandableRowListView) findViewById(R.id.transect_settings_list);
        // Callbacks use transectHeading only on user input, which comes after this assignment.
        transectHeading = transectSettingsList.addSliderRow("Zig-zag Heading", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return app.preferences.getTransectZigZagHeading();
            }

            @Override
            public int getCurrentMax() {
                return 359;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setTransectZigZagHeading(progress);
                app.transectRegion.generateTransects();
                transectHeading.setDescription(progress + "\u00B0");
            }
        });
        // Callbacks update the description only on change, so each row's starting text is set once
        // after it is built.
        transectHeading.setDescription(app.preferences.getTransectZigZagHeading() + "\u00B0");
        transectSpacing = transectSettingsList.addSliderRow("Transect Spacing", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // Rounded for the slider, because the overlap slider can store a non-integer
                // spacing.
                return (int) Math.round(app.preferences.getDistanceBetweenTransects());
            }

            @Override
            public int getCurrentMax() {
                return 500;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setDistanceBetweenTransects(progress);
                app.transectRegion.generateTransects();
                transectSpacing.setDescription(app.unitFormatter.formatDistance(app.preferences.getDistanceBetweenTransects()));
            }
        });
        transectSpacing.setDescription(app.unitFormatter.formatDistance(app.preferences.getDistanceBetweenTransects()));
        transectOvershootDistance = transectSettingsList.addSliderRow("Overshoot Distance", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return (int) Math.round(app.preferences.getTransectOvershootDistance());
            }

            @Override
            public int getCurrentMax() {
                return 30;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setTransectOvershootDistance(progress);
                app.transectRegion.generateTransects();
                transectOvershootDistance.setDescription(app.unitFormatter.formatDistance(app.preferences.getTransectOvershootDistance()));
            }
        });
        transectOvershootDistance.setDescription(app.unitFormatter.formatDistance(app.preferences.getTransectOvershootDistance()));
        transectRegionArea = transectSettingsList.addDisplayRow("Transect Region Area");
        transectRegionArea.setDescription(app.unitFormatter.formatArea(app.transectRegion.area));
        ArrayList<String> purposeOptions = new ArrayList<>();
        purposeOptions.add(transectPurposeJustFlying);
        purposeOptions.add(transectPurposeActivatePayload);
        purposeOptions.add(transectPurposeMapping);
        transectPurpose = transectSettingsList.addRadioButtonRow("Usage", purposeOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
                // Stored purpose codes are 0 just flying, 1 activate payload and 2 mapping. Any
                // other code shows no selection.
                int usage = app.preferences.getTransectPurpose();
                if (usage == 0) {
                    return transectPurposeJustFlying;
                } else if (usage == 1) {
                    return transectPurposeActivatePayload;
                } else if (usage == 2) {
                    return transectPurposeMapping;
                } else {
                    return null;
                }
            }

            @Override
            public void onSelect(int option, String value) {
                // The value is compared by reference. This works only because purposeOptions holds
                // these same String fields. A value matching none of them saves nothing.
                if (value == transectPurposeJustFlying) {
                    app.preferences.setTransectPurpose(0);
                } else if (value == transectPurposeActivatePayload) {
                    app.preferences.setTransectPurpose(1);
                } else if (value == transectPurposeMapping) {
                    app.preferences.setTransectPurpose(2);
                }

                // The same visibility table is applied to the initial state once all rows exist,
                // and both copies must agree. Mapping shows the photo and camera rows, activate
                // payload shows the active-segment estimates, and just flying hides every row
                // below. This callback refers to rows created further down; it runs only on user
                // selection, after they are assigned.
                if (value == transectPurposeMapping) {
                    if (app.preferences.snapMode.get() == 0) {
                        transectAltitudeAgl.setVisibility(View.VISIBLE);
                        transectAltitudeAtl.setVisibility(View.GONE);
                    } else {
                        transectAltitudeAgl.setVisibility(View.GONE);
                        transectAltitudeAtl.setVisibility(View.VISIBLE);
                    }
                    transectCruiseSpeed.setVisibility(View.VISIBLE);
                    transectTimeAlongActivePath.setVisibility(View.GONE);
                    transectHorizontalDistanceAlongActivePath.setVisibility(View.GONE);
                    transectPhotoOverlap.setVisibility(View.VISIBLE);
                    transectEstimatedNumPhotos.setVisibility(View.VISIBLE);
                    transectPhotoPeriod.setVisibility(View.VISIBLE);
                    transectSelectCamera.setVisibility(View.VISIBLE);
                    // A camera parameter set of -1 means the custom camera, whose FOVs are edited
                    // with sliders. Any other value is looked up through getCameraSpecs and shown
                    // as read-only rows.
                    if (app.preferences.getCameraParametersSetForMapping() == -1) {
                        transectCustomCameraVerticalFov.setVisibility(View.VISIBLE);
                        transectCustomCameraHorizontalFov.setVisibility(View.VISIBLE);
                        transectDjiCameraVerticalFov.setVisibility(View.GONE);
                        transectDjiCameraHorizontalFov.setVisibility(View.GONE);
                    } else {
                        transectDjiCameraVerticalFov.setVisibility(View.VISIBLE);
                        transectDjiCameraHorizontalFov.setVisibility(View.VISIBLE);
                        transectCustomCameraVerticalFov.setVisibility(View.GONE);
                        transectCustomCameraHorizontalFov.setVisibility(View.GONE);
                    }
                } else if (value == transectPurposeActivatePayload) {
                    if (app.preferences.snapMode.get() == 0) {
                        transectAltitudeAgl.setVisibility(View.VISIBLE);
                        transectAltitudeAtl.setVisibility(View.GONE);
                    } else {
                        transectAltitudeAgl.setVisibility(View.GONE);
                        transectAltitudeAtl.setVisibility(View.VISIBLE);
                    }
                    transectCruiseSpeed.setVisibility(View.VISIBLE);
                    transectTimeAlongActivePath.setVisibility(View.VISIBLE);
                    transectHorizontalDistanceAlongActivePath.setVisibility(View.VISIBLE);
                    transectPhotoOverlap.setVisibility(View.GONE);
                    transectEstimatedNumPhotos.setVisibility(View.GONE);
                    transectPhotoPeriod.setVisibility(View.GONE);
                    transectSelectCamera.setVisibility(View.GONE);
                    transectDjiCameraVerticalFov.setVisibility(View.GONE);
                    transectDjiCameraHorizontalFov.setVisibility(View.GONE);
                    transectCustomCameraVerticalFov.setVisibility(View.GONE);
                    transectCustomCameraHorizontalFov.setVisibility(View.GONE);
                } else {
                    transectAltitudeAtl.setVisibility(View.GONE);
                    transectAltitudeAgl.setVisibility(View.GONE);
                    transectCruiseSpeed.setVisibility(View.GONE);
                    transectTimeAlongActivePath.setVisibility(View.GONE);
                    transectHorizontalDistanceAlongActivePath.setVisibility(View.GONE);
                    transectPhotoOverlap.setVisibility(View.GONE);
                    transectEstimatedNumPhotos.setVisibility(View.GONE);
                    transectPhotoPeriod.setVisibility(View.GONE);
                    transectSelectCamera.setVisibility(View.GONE);
                    transectDjiCameraVerticalFov.setVisibility(View.GONE);
                    transectDjiCameraHorizontalFov.setVisibility(View.GONE);
                    transectCustomCameraVerticalFov.setVisibility(View.GONE);
                    transectCustomCameraHorizontalFov.setVisibility(View.GONE);
                }

                transectPurpose.updateDescription();
            }
        });
        // onSelect does not run at creation, so the initial description is set here. The initial
        // visibility is set after all rows exist.
        transectPurpose.updateDescription();
        transectAltitudeAgl = transectSettingsList.addSliderRow("Altitude Above Ground Level", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return app.preferences.snapAltAgl.get();
            }

            @Override
            public int getCurrentMax() {
                return 500;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                // The old value is read before the new one is stored, because the sweep needs
                // both. This slider and the snap altitude slider below edit the same preference,
                // with maxima of 500 and 200.
                double previousSnapAltAgl = app.preferences.snapAltAgl.get();
                app.preferences.snapAltAgl.set(progress);
                app.waypointsManager.sweepSnapAltitudeAgl(previousSnapAltAgl, progress);
                transectAltitudeAgl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get()));
            }
        });
        transectAltitudeAgl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get()));
        transectAltitudeAtl = transectSettingsList.addSliderRow("Altitude Above Takeoff Location", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return app.preferences.snapAltAtl.get();
            }

            @Override
            public int getCurrentMax() {
                return 500;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                double previousSnapAltAtl = app.preferences.snapAltAtl.get();
                app.preferences.snapAltAtl.set(progress);
                app.waypointsManager.sweepSnapAltitudeAtl(previousSnapAltAtl, progress);
                transectAltitudeAtl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAtl.get()));
            }
        });
        transectAltitudeAtl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAtl.get()));
        transectCruiseSpeed = transectSettingsList.addSliderRow(StaticApp.getStr(R.string.cruise_speed), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // This slider works in tenths. A speed of 5.5 is progress 55, and the cast
                // truncates, so 3.27 becomes 32. A max of 150 means 15.0.
                return (int) (10 * app.preferences.getCruiseSpeedPreference());
            }

            @Override
            public int getCurrentMax() {
                return 150;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                // Converts tenths back to speed: progress 55 stores 5.5.
                app.preferences.setCruiseSpeedPreference(progress / 10.0);
                updateCruiseSpeedPreference();
                updateTransectPhotoPeriodAndDistanceDescriptions();
            }
        });
        transectCruiseSpeed.setDescription(app.unitFormatter.formatSpeed(app.preferences.getCruiseSpeedPreference()));
        transectTimeAlongActivePath = transectSettingsList.addDisplayRow("Estimated time along active segments    " +
                "(Generate waypoints to calculate value)");
        transectHorizontalDistanceAlongActivePath = transectSettingsList.addDisplayRow("Horizontal distance along active " +
                "segments    (Generate waypoints to calculate value)");
        transectEstimatedNumPhotos = transectSettingsList.addDisplayRow("Estimated number of photos");
        transectPhotoPeriod = transectSettingsList.addSliderRow("Time between Photos", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // The cast applies before the subtraction. Progress 0..58 maps to 2..60 s, so a 5
                // s period is progress 3.
                return (int) app.preferences.getTimeBetweenPhotosPreference() - 2;
            }

            @Override
            public int getCurrentMax() {
                return 58;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setTimeBetweenPhotosPreference(progress + 2);
                updateTransectPhotoPeriodAndDistanceDescriptions();
            }
        });

        transectPhotoOverlap = transectSettingsList.addSliderRow("Estimated Photo Overlap", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return interTransectPhotoOverlapPercent();
            }

            @Override
            public int getCurrentMax() {
                return 100;
            }

            @Override
            public void onProgressChanged(int overlapPercent, int max) {
                double altitude;
                // Snap mode 1 uses the altitude above takeoff; any other value uses the altitude
                // above ground. This matches which altitude row is shown.
                if (app.preferences.snapMode.get() == 1) {
                    altitude = app.preferences.snapAltAtl.get();
                } else {
                    altitude = app.preferences.snapAltAgl.get();
                }
                // This is the part of the footprint not shared with the neighbouring photo: 70%
                // overlap gives 0.3. 100% gives 0, which stores a transect spacing of 0.
                double overlapFraction = 1.0 - overlapPercent / 100.0;

                // Set distanceBetweenTransects to achieve new overlap
                double horizontalFov;
                if (app.preferences.getCameraParametersSetForMapping() == -1) {
                    horizontalFov = app.preferences.getCustomCameraHorizontalFovForMapping();
                } else {
                    CameraSpecs djiCameraSpecs = app.mavlinkDrone.getCameraSpecs(app.preferences.getCameraParametersSetForMapping());
                    // If the chosen camera's specs are unknown, the change is dropped before any
                    // preference is written.
                    if (djiCameraSpecs == CameraSpecs.default_CameraSpecs) {
                        return;
                    } else {
                        horizontalFov = djiCameraSpecs.horizontalFov;
                    }
                }
                // The ground footprint is 2·h·tan(fov/2), with the FOV in radians. For example, h
                // = 100 and a 60° FOV give 2·100·tan(30°) ≈ 115.5. At 70% overlap the spacing is
                // 0.3 of that, about 34.6.
                double horizontalFootprintWidth = 2.0 * altitude * Math.tan(horizontalFov / 2.0);
                double distanceBetweenTransects = overlapFraction * horizontalFootprintWidth;
                app.preferences.setDistanceBetweenTransects(distanceBetweenTransects);

                // Spacing between photos along a transect for the same overlap
                double verticalFov;
                if (app.preferences.getCameraParametersSetForMapping() == -1) {
                    verticalFov = app.preferences.getCustomCameraVerticalFovForMapping();
                } else {
                    CameraSpecs djiCameraSpecs = app.mavlinkDrone.getCameraSpecs(app.preferences.getCameraParametersSetForMapping());
                    verticalFov = djiCameraSpecs.verticalFov;
                }
                double verticalFootprintHeight = 2.0 * altitude * Math.tan(verticalFov / 2.0);
                // The same overlap applied to the vertical footprint gives the distance flown
                // along a transect between photos.
                double intraTransectSpacing = overlapFraction * verticalFootprintHeight;

                // Set cruiseSpeed and timeBetweenPhotosPreference to achieve intraTransectSpacing
                double idealPhotoPeriod = app.preferences.getTimeBetweenPhotosPreference();
                double idealCruiseSpeed = intraTransectSpacing / idealPhotoPeriod;
                // If the current photo period would need a speed above 14, the period is
                // lengthened instead: period = round(spacing / 14), kept within 2..60 s. For
                // example, a spacing of 70 with a 2 s period gives 35, so the period becomes 5 and
                // the speed 14. At either limit the speed is recomputed as spacing / period, which
                // puts it above 14 at the 60 s limit. Math.round makes the period a whole number
                // of seconds on this path.
                if (idealCruiseSpeed > 14.0) {
                    // Try increasing photo period while keeping cruise speed at max allowed value
                    idealPhotoPeriod = Math.round(intraTransectSpacing / 14.0);
                    if (idealPhotoPeriod < 2.0) {
                        idealCruiseSpeed = intraTransectSpacing / 2.0;
                        idealPhotoPeriod = 2.0;
                    } else if (idealPhotoPeriod > 60.0) {
                        idealCruiseSpeed = intraTransectSpacing / 60.0;
                        idealPhotoPeriod = 60.0;
                    } else {
                        idealCruiseSpeed = 14.0;
                    }
                }
                // Speed and period are saved as a pair before the transects are regenerated from
                // them.
                app.preferences.setCruiseSpeedPreference(idealCruiseSpeed);
                app.preferences.setTimeBetweenPhotosPreference(idealPhotoPeriod);

                app.transectRegion.generateTransects();
            }
        });
        // Called only after the photo rows exist, since it fills in their descriptions.
        updateTransectPhotoPeriodAndDistanceDescriptions();
        // The custom camera entry goes in before the row is built, so it is among the options from
        // the start.
        transectSelectCameraOptions.add(transectSelectCustomCameraName);
        transectSelectCamera = transectSettingsList.addRadioButtonRow(StaticApp.getStr(R.string.camera),
                transectSelectCameraOptions,
                transectSelectCameraRadioButtonRowCallbacks);
        transectDjiCameraHorizontalFov = transectSettingsList.addDisplayRow("Horizontal Field of View");
        transectDjiCameraVerticalFov = transectSettingsList.addDisplayRow("Vertical Field of View");
        transectCustomCameraHorizontalFov = transectSettingsList.addSliderRow("Horizontal Field of View", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // Progress is degrees above 20, so 0..80 maps to 20..100°. The preference is
                // stored in radians: progress 40 is 60°, about 1.047.
                return (int) Math.round(180.0 * app.preferences.getCustomCameraHorizontalFovForMapping()/ Math.PI) - minDegrees;
            }

            // This is an instance field of the callback, set when it is constructed. It is
            // therefore ready before any callback reads it, even though it is declared after
            // getCurrentProgress.
            final int minDegrees = 20;

            @Override
            public int getCurrentMax() {
                return 80;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                double desiredFov = Math.PI * (minDegrees + progress) / 180.0;
                app.preferences.setCustomCameraHorizontalFovForMapping(desiredFov);
                transectCustomCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(desiredFov));
            }
        });
        transectCustomCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(app.preferences.getCustomCameraHorizontalFovForMapping()));
        transectCustomCameraVerticalFov = transectSettingsList.addSliderRow("Vertical Field of View", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // Uses the same 20..100° mapping and radian storage as the horizontal slider.
                return (int) Math.round(180.0 * app.preferences.getCustomCameraVerticalFovForMapping()/ Math.PI) - minDegrees;
            }

            final int minDegrees = 20;

            @Override
            public int getCurrentMax() {
                return 80;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                double desiredFov = Math.PI * (minDegrees + progress) / 180.0;
                app.preferences.setCustomCameraVerticalFovForMapping(desiredFov);
                transectCustomCameraVerticalFov.setDescription(UnitFormatter.formatAngle(desiredFov));
            }
        });
        transectCustomCameraVerticalFov.setDescription(UnitFormatter.formatAngle(app.preferences.getCustomCameraVerticalFovForMapping()));
        editKmzsOpenFileList = (ExpandableRowListView) findViewById(R.id.edit_kmz_open_file_list);
        editKmzsSaveFileList = (ExpandableRowListView) findViewById(R.id.edit_kmz_save_file_list);
        editKmzSubMenu = (LinearLayout) findViewById(R.id.edit_kmz_sub_menu);
        dronePathColorButton = (ImageView) findViewById(R.id.drone_path_color);
        lineToolButton = (ImageView) findViewById(R.id.line_tool);
        markerToolButton = (ImageView) findViewById(R.id.marker_tool);
        eraserToolButton = (ImageView) findViewById(R.id.eraser_tool);
        undoEditKmzButton = (TextView) findViewById(R.id.undo_edit_kmz);
        indicateTextViewIsClickable(undoEditKmzButton);
        redoEditKmzButton = (TextView) findViewById(R.id.redo_edit_kmz);
        indicateTextViewIsClickable(redoEditKmzButton);
        openEditKmzButton = (TextView) findViewById(R.id.load_edit_kmz);
        indicateTextViewIsClickable(openEditKmzButton);
        indicateTextViewIsClickable((TextView) findViewById(R.id.save_edit_kmz));
        toolColorPickerSubSubMenu = (LinearLayout) findViewById(R.id.tool_color_picker_sub_sub_menu);
        markerPickerSubSubMenu = (LinearLayout) findViewById(R.id.marker_picker_sub_sub_menu);
        dronePathColorPickerSubSubMenu = (LinearLayout) findViewById(R.id.drone_path_color_picker_sub_sub_menu);
        int currentParamsSet = app.preferences.getCameraParametersSetForMapping();
        if (currentParamsSet == -1) {
            transectDjiCameraVerticalFov.setVisibility(View.GONE);
            transectDjiCameraHorizontalFov.setVisibility(View.GONE);
            transectSelectCamera.setDescription(transectSelectCustomCameraName);
        } else {
            transectCustomCameraVerticalFov.setVisibility(View.GONE);
            transectCustomCameraHorizontalFov.setVisibility(View.GONE);
            // Without a drone object, the read-only FOV rows keep no description.
            if (app.mavlinkDrone != null) {
                CameraSpecs djiCameraSpecs = app.mavlinkDrone.getCameraSpecs(currentParamsSet);
                // The default specs mean the parameter set is unknown, so the FOV descriptions are
                // cleared.
                if (djiCameraSpecs == CameraSpecs.default_CameraSpecs) {
                    transectDjiCameraVerticalFov.setDescription(null);
                    transectDjiCameraHorizontalFov.setDescription(null);
                } else {
                    transectDjiCameraVerticalFov.setDescription(UnitFormatter.formatAngle(djiCameraSpecs.verticalFov));
                    transectDjiCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(djiCameraSpecs.horizontalFov));
                }
            }
        }
        updateTransectSelectCamera();
        // This sets the initial visibility, mirroring the purpose row's onSelect table. Change
        // both together.
        int transectUsage = app.preferences.getTransectPurpose();
        if (transectUsage == 2) {
            if (app.preferences.snapMode.get() == 0) {
                transectAltitudeAgl.setVisibility(View.VISIBLE);
                transectAltitudeAtl.setVisibility(View.GONE);
            } else {
                transectAltitudeAgl.setVisibility(View.GONE);
                transectAltitudeAtl.setVisibility(View.VISIBLE);
            }
            transectCruiseSpeed.setVisibility(View.VISIBLE);
            transectTimeAlongActivePath.setVisibility(View.GONE);
            transectHorizontalDistanceAlongActivePath.setVisibility(View.GONE);
            transectPhotoOverlap.setVisibility(View.VISIBLE);
            transectEstimatedNumPhotos.setVisibility(View.VISIBLE);
            transectPhotoPeriod.setVisibility(View.VISIBLE);
            transectSelectCamera.setVisibility(View.VISIBLE);
            if (app.preferences.getCameraParametersSetForMapping() == -1) {
                transectCustomCameraVerticalFov.setVisibility(View.VISIBLE);
                transectCustomCameraHorizontalFov.setVisibility(View.VISIBLE);
                transectDjiCameraVerticalFov.setVisibility(View.GONE);
                transectDjiCameraHorizontalFov.setVisibility(View.GONE);
            } else {
                transectDjiCameraVerticalFov.setVisibility(View.VISIBLE);
                transectDjiCameraHorizontalFov.setVisibility(View.VISIBLE);
                transectCustomCameraVerticalFov.setVisibility(View.GONE);
                transectCustomCameraHorizontalFov.setVisibility(View.GONE);
            }
        } else if (transectUsage == 1) {
            if (app.preferences.snapMode.get() == 0) {
                transectAltitudeAgl.setVisibility(View.VISIBLE);
                transectAltitudeAtl.setVisibility(View.GONE);
            } else {
                transectAltitudeAgl.setVisibility(View.GONE);
                transectAltitudeAtl.setVisibility(View.VISIBLE);
            }
            transectCruiseSpeed.setVisibility(View.VISIBLE);
            transectTimeAlongActivePath.setVisibility(View.VISIBLE);
            transectHorizontalDistanceAlongActivePath.setVisibility(View.VISIBLE);
            transectPhotoOverlap.setVisibility(View.GONE);
            transectEstimatedNumPhotos.setVisibility(View.GONE);
            transectPhotoPeriod.setVisibility(View.GONE);
            transectSelectCamera.setVisibility(View.GONE);
            transectDjiCameraVerticalFov.setVisibility(View.GONE);
            transectDjiCameraHorizontalFov.setVisibility(View.GONE);
            transectCustomCameraVerticalFov.setVisibility(View.GONE);
            transectCustomCameraHorizontalFov.setVisibility(View.GONE);
        } else {
            transectAltitudeAtl.setVisibility(View.GONE);
            transectAltitudeAgl.setVisibility(View.GONE);
            transectCruiseSpeed.setVisibility(View.GONE);
            transectTimeAlongActivePath.setVisibility(View.GONE);
            transectHorizontalDistanceAlongActivePath.setVisibility(View.GONE);
            transectPhotoOverlap.setVisibility(View.GONE);
            transectEstimatedNumPhotos.setVisibility(View.GONE);
            transectPhotoPeriod.setVisibility(View.GONE);
            transectSelectCamera.setVisibility(View.GONE);
            transectDjiCameraVerticalFov.setVisibility(View.GONE);
            transectDjiCameraHorizontalFov.setVisibility(View.GONE);
            transectCustomCameraVerticalFov.setVisibility(View.GONE);
            transectCustomCameraHorizontalFov.setVisibility(View.GONE);
        }
        waypointSubMenu = (LinearLayout) findViewById(R.id.waypoint_sub_menu);
        undoWaypointsButton = ((TextView) findViewById(R.id.undo_waypoints));
        indicateTextViewIsClickable(undoWaypointsButton);
        redoWaypointsButton = ((TextView) findViewById(R.id.redo_waypoints));
        indicateTextViewIsClickable(redoWaypointsButton);
        clearWaypointsButton = ((TextView) findViewById(R.id.clear_waypoints));
        indicateTextViewIsClickable(clearWaypointsButton);
        indicateTextViewIsClickable((TextView) findViewById(R.id.setup_waypoints));
        indicateTextViewIsClickable((TextView) findViewById(R.id.stop_waypoints));
        waypointSetupSubMenu = (LinearLayout) findViewById(R.id.waypoint_setup_sub_menu);
        indicateTextViewIsClickable((TextView) findViewById(R.id.waypoints_back));
        indicateTextViewIsClickable((TextView) findViewById(R.id.waypoints_settings));
        indicateTextViewIsClickable((TextView) findViewById(R.id.start_waypoints));
        indicateTextViewIsClickable((TextView) findViewById(R.id.stop_waypoints_2));
        waypointSettingsList = (ExpandableRowListView) findViewById(R.id.waypoint_settings_list);
        estimatedMissionDuration = waypointSettingsList.addDisplayRow(StaticApp.getStr(R.string.estimated_mission_duration));
        estimatedNumIgnitionSpheres = waypointSettingsList.addDisplayRow(StaticApp.getStr(R.string.estimated_number_of_ignition_spheres));
        averageIgnitionSpacing = waypointSettingsList.addDisplayRow(StaticApp.getStr(R.string.average_ignition_spacing));
        ArrayList<String> snapModeOptions = new ArrayList<>();
        snapModeOptions.add("Altitude above ground level");
        snapModeOptions.add("Altitude above takeoff location");
        snapMode = waypointSettingsList.addRadioButtonRow("Snap Mode", snapModeOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
                // snapMode is used as an index into these two options, so it must be 0 (ground) or
                // 1 (takeoff). The option order fixes the stored codes.
                return list.get(app.preferences.snapMode.get());
            }

            @Override
            public void onSelect(int option, String value) {
                app.preferences.snapMode.set(option);
            }
        });
        snapAltitudeAgl = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.snap_alt_agl), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return app.preferences.snapAltAgl.get();
            }

            @Override
            public int getCurrentMax() {
                return 200;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                // The sweep runs before the set here, so the getter still returns the old
                // altitude.
                app.waypointsManager.sweepSnapAltitudeAgl(app.preferences.snapAltAgl.get(), progress);
                app.preferences.snapAltAgl.set(progress);
                updateTransectPhotoPeriodAndDistanceDescriptions();
                snapAltitudeAgl.setDescription(app.unitFormatter.formatDistance(progress));
            }
        });
        snapAltitudeAgl.addText("Double-check your mission in the side view after adjusting this");
        snapAltitudeAtl = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.snap_alt_atl), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return app.preferences.snapAltAtl.get();
            }

            @Override
            public int getCurrentMax() {
                return 200;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.waypointsManager.sweepSnapAltitudeAtl(app.preferences.snapAltAtl.get(), progress);
                app.preferences.snapAltAtl.set(progress);
                updateTransectPhotoPeriodAndDistanceDescriptions();
                snapAltitudeAtl.setDescription(app.unitFormatter.formatDistance(progress));
            }
        });
        snapAltitudeAtl.addText("Double-check your mission in the side view after adjusting this");
        cruiseSpeed = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.cruise_speed), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return (int) (10 * app.preferences.getCruiseSpeedPreference());
            }

            @Override
            public int getCurrentMax() {
                return 200;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setCruiseSpeedPreference(progress / 10.0);
                updateTransectPhotoPeriodAndDistanceDescriptions();
                updateCruiseSpeedPreference();
            }
        });
        droppingPeriod = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.dropping_period), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // The period is offset by 24, so progress 0 is a period of 24 and the max is the
                // max period minus 24.
                return app.preferences.getIgnisDroppingPeriodPreference() - 24;
            }

            @Override
            public int getCurrentMax() {
                return app.preferences.getIgnisMaxDroppingPeriodPreference() - 24;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setIgnisDroppingPeriodPreference(progress + 24);
                updateDroppingPeriodPreference();
            }
        });
        droppingPeriod.addText("For Ignis with main board firmware version < 570, dropping period is always 2.4 s");
        dropSpacingRow = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.drop_spacing), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return (int) app.preferences.getIgnis2DropSpacingPreference();
            }

            @Override
            public int getCurrentMax() {
                // The max spacing is cruise speed × max dropping period / 10, truncated to an int.
                // For example, speed 5 and a max period of 70 give 35. The max follows cruise
                // speed, as the note below says.
                return (int) (app.preferences.getCruiseSpeedPreference() * app.preferences.getIgnisMaxDroppingPeriodPreference() / 10);
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setIgnis2DropSpacingPreference(progress);
                updateDropSpacingPreference();
            }
        });
        dropSpacingRow.addText("Ignis will drop one sphere every 7 seconds at its slowest rate. Increase cruise speed to allow for larger drop spacing.");
        if (app.isPayloadEnabled()) {
            estimatedNumIgnitionSpheres.setVisibility(View.VISIBLE);
            averageIgnitionSpacing.setVisibility(View.VISIBLE);
            // Control interface 1 uses a dropping period; any other value uses a drop spacing.
            // With the payload disabled, all Ignis estimate and drop rows are hidden.
            if (app.preferences.getIgnisControlInterface() == 1) {
                droppingPeriod.setVisibility(View.VISIBLE);
                dropSpacingRow.setVisibility(View.GONE);
            } else {
                droppingPeriod.setVisibility(View.GONE);
                dropSpacingRow.setVisibility(View.VISIBLE);
            }
        } else {
            estimatedNumIgnitionSpheres.setVisibility(View.GONE);
            averageIgnitionSpacing.setVisibility(View.GONE);
            droppingPeriod.setVisibility(View.GONE);
            dropSpacingRow.setVisibility(View.GONE);
        }
        turnRadius = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.turn_radius), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // Turn radius moves in half steps. Progress 0..19 maps to 0.5..10, so a radius of
                // 2.0 is progress 3.
                return (int) Math.round(2 * app.preferences.getTurnRangePreference()) - 1;
            }

            @Override
            public int getCurrentMax() {
                return 19;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setTurnRangePreference((progress + 1) / 2.0);
                updateTurnRadiusPreference();
            }
        });
        // These must be set before the row is added, since its options list and callbacks read
        // them.
        straightPath = StaticApp.getStr(R.string.straight_flight_path);
        safePath = StaticApp.getStr(R.string.safe_flight_path);
        ArrayList<String> flightPathOptions = new ArrayList<>();
        flightPathOptions.add(straightPath);
        flightPathOptions.add(safePath);
        firstWaypointFlightPath = waypointSettingsList.addRadioButtonRow(StaticApp.getStr(R.string.flight_path_to_first_waypoint), flightPathOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
                // Any stored mode other than STRAIGHT or SAFELY shows no selection.
                if (app.preferences.getGotoFirstWaypointModePreference() == Preferences.STRAIGHT) {
                    return straightPath;
                } else if (app.preferences.getGotoFirstWaypointModePreference() == Preferences.SAFELY) {
                    return safePath;
                } else {
                    return null;
                }
            }

            @Override
            public void onSelect(int option, String value) {
                // The reference comparison works because flightPathOptions holds straightPath and
                // safePath themselves.
                if (value == straightPath) {
                    app.preferences.setGotoFirstWaypointModePreference(Preferences.STRAIGHT);
                } else if (value == safePath) {
                    app.preferences.setGotoFirstWaypointModePreference(Preferences.SAFELY);
                }
                firstWaypointFlightPath.updateDescription();
            }
        });
        ArrayList<String> headingOptions = new ArrayList<>();
        headingOptions.add("Along trajectory");
        headingOptions.add("Towards next waypoint");
        headingOptions.add("Towards next waypoint (Yaw first)");
        headingOptions.add("Away from Home");
        headingOptions.add("Towards Home");
        waypointHeading = waypointSettingsList.addRadioButtonRow(StaticApp.getStr(R.string.waypoint_heading), headingOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
                // A last-received time of 0 means the parameter has not arrived yet, so no option
                // is shown as selected.
                if (app.mavlinkDrone.px4Parameters.wpYawMode.getLastTimeReceivedValue() == 0) {
                    return null;
                } else {
                    int wpYawMode = app.mavlinkDrone.px4Parameters.wpYawMode.getLastValueS32();
                    // Parameter codes do not follow the list order: "Along trajectory" is listed
                    // first but is code 4. An unknown code shows a label that is not one of the
                    // options.
                    if (wpYawMode == 0) {
                        return "Towards next waypoint";
                    } else if (wpYawMode == 1) {
                        return "Towards next waypoint (Yaw first)";
                    } else if (wpYawMode == 2) {
                        return "Away from Home";
                    } else if (wpYawMode == 3) {
                        return "Towards Home";
                    } else if (wpYawMode == 4) {
                        return "Along trajectory";
                    } else {
                        return "Unrecognized parameter value (" + wpYawMode + ")";
                    }
                }
            }

            @Override
            public void onSelect(int option, String value) {
                // Compared by reference. Identical string literals are interned in Java, so these
                // labels must match headingOptions exactly.
                if (value == "Towards next waypoint") {
                    app.mavlinkDrone.px4Parameters.wpYawMode.setDesiredValueS32(0);
                } else if (value == "Towards next waypoint (Yaw first)") {
                    app.mavlinkDrone.px4Parameters.wpYawMode.setDesiredValueS32(1);
                } else if (value == "Away from Home") {
                    app.mavlinkDrone.px4Parameters.wpYawMode.setDesiredValueS32(2);
                } else if (value == "Towards Home") {
                    app.mavlinkDrone.px4Parameters.wpYawMode.setDesiredValueS32(3);
                } else if (value == "Along trajectory") {
                    app.mavlinkDrone.px4Parameters.wpYawMode.setDesiredValueS32(4);
                }
                waypointHeading.updateDescription();
            }
        });
        maxNumWaypointsToUpload = waypointSettingsList.addSliderRow("Max number of waypoints to upload", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                // Progress 0..98 maps to 1..99 waypoints.
                return app.preferences.maxNumWaypointsToUpload.get() - 1;
            }

            @Override
            public int getCurrentMax() {
                return 98;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.maxNumWaypointsToUpload.set(progress + 1);
                updateMaxNumWaypointsToUploadPreference();
            }
        });
        maxNumWaypointsToUpload.addText("Useful if you've planned a large mission, but the upload won't succeed because it's too large.");
        waypointProfileView = (WaypointProfileView) findViewById(R.id.waypoint_side_view);
        gpsSubMenu = (LinearLayout) findViewById(R.id.gps_sub_menu);
        gpsCorrectionButton = (TextView) findViewById(R.id.gps_correction_button);
        indicateTextViewIsClickable(gpsCorrectionButton);
        // Shown only on a development tablet.
        if (app.isDevelopmentTablet) {
            gpsCorrectionButton.setVisibility(View.VISIBLE);
        }
        recenterMapButton = (TextView) findViewById(R.id.recenter_map_button);
        indicateTextViewIsClickable(recenterMapButton);
        toggleOverlaysButton = (TextView) findViewById(R.id.toggle_overlays_button);
        indicateTextViewIsClickable(toggleOverlaysButton);
        overlaysList = (ExpandableRowListView) findViewById(R.id.overlays_list);
        gpsCorrectionSubMenu = (LinearLayout) findViewById(R.id.gps_correction_sub_menu);
        markActualHomeLocationButton = (TextView) findViewById(R.id.mark_actual_home_location_button);
        useReportedHomeLocationButton = (TextView) findViewById(R.id.use_reported_home_location_button);
        indicateTextViewIsClickable(markActualHomeLocationButton);
        indicateTextViewIsClickable(useReportedHomeLocationButton);
        mapRecenteringSubMenu = (LinearLayout) findViewById(R.id.map_recentering_sub_menu);
        centerMapOnUasButton = (TextView) findViewById(R.id.center_map_on_uas_button);
        indicateTextViewIsClickable(centerMapOnUasButton);
        centerMapOnHomeButton = (TextView) findViewById(R.id.center_map_on_home_button);
        indicateTextViewIsClickable(centerMapOnHomeButton);
        centerMapOnUserButton = (TextView) findViewById(R.id.center_map_on_user_button);
        indicateTextViewIsClickable(centerMapOnUserButton);
        controllerSubMenu = (LinearLayout) findViewById(R.id.controller_sub_menu);
        armMotorsButton = (TextView) findViewById(R.id.arm);
        indicateTextViewIsClickable(armMotorsButton);
        // The arm button is hidden except on a development tablet.
        if (!app.isDevelopmentTablet) {
            armMotorsButton.setVisibility(View.GONE);
        }
        autoTakeoffButton = (TextView) findViewById(R.id.auto_takeoff);
        indicateTextViewIsClickable(autoTakeoffButton);
        autoLandingButton = (TextView) findViewById(R.id.auto_landing);
        indicateTextViewIsClickable(autoLandingButton);
        autoRtlButton = (TextView) findViewById(R.id.auto_rtl);
        indicateTextViewIsClickable(autoRtlButton);
        hoverButton = (TextView) findViewById(R.id.hover);
        indicateTextViewIsClickable(hoverButton);
        disarmButton = (TextView) findViewById(R.id.disarm);
        indicateTextViewIsClickable(disarmButton);
        emgDisarmButton = (TextView) findViewById(R.id.emg_disarm);
        indicateTextViewIsClickable(emgDisarmButton);
        confirmEmgDisarmSubSubMenu = (LinearLayout) findViewById(R.id.confirm_emergency_disarm);
        indicateTextViewIsClickable((TextView) findViewById(R.id.confirm_emg_disarm));
        indicateTextViewIsClickable((TextView) findViewById(R.id.cancel_emg_disarm));
        cameraSubMenu = (LinearLayout) findViewById(R.id.camera_sub_menu);
        videoFeedSubMenu = (LinearLayout) findViewById(R.id.video_feed_sub_menu);
        indicateTextViewIsClickable((TextView) findViewById(R.id.no_video_feed_button));
        showPrimaryVideoFeedButton = (TextView) findViewById(R.id.primary_video_feed_button);
        indicateTextViewIsClickable(showPrimaryVideoFeedButton);
        showSecondaryVideoFeedButton = (TextView) findViewById(R.id.secondary_video_feed_button);
        indicateTextViewIsClickable(showSecondaryVideoFeedButton);
        thermalDisplayModeSubMenu = (LinearLayout) findViewById(R.id.thermal_camera_display_sub_menu);
        indicateTextViewIsClickable((TextView) findViewById(R.id.visible_display_button));
        indicateTextViewIsClickable((TextView) findViewById(R.id.ir_display_button));
        indicateTextViewIsClickable((TextView) findViewById(R.id.pip_button));
        indicateTextViewIsClickable((TextView) findViewById(R.id.msx_button));
        cameraConfigButton = (TextView) findViewById(R.id.config_button);
        cameraNucButton = (TextView) findViewById(R.id.nuc_button);
        indicateTextViewIsClickable(cameraNucButton);
        indicateTextViewIsClickable(cameraConfigButton);
        cameraControlBar = (LinearLayout) findViewById(R.id.camera_controls_bar);
        cameraModeSwitch = (Switch) findViewById(R.id.camera_mode_switch);
        cameraModeDetails = (TextView) findViewById(R.id.camera_mode_details);
        sdCardDetails = (TextView) findViewById(R.id.sd_card_details);
        cameraZoomDetails = (TextView) findViewById(R.id.camera_zoom_details);
        startRecordingButton = (Button) findViewById(R.id.start_recording_button);
        stopRecordingButton = (Button) findViewById(R.id.stop_recording_button);
        batterySubMenu = (LinearLayout) findViewById(R.id.uas_battery_sub_menu);
        lowBatteryRthWarningSubSubMenu = (LinearLayout) findViewById(R.id.low_battery_go_home_confirmation_sub_sub_menu);
        lowBatteryRthTimer = (TextView) findViewById(R.id.low_battery_go_home_timer);
        indicateTextViewIsClickable((TextView) findViewById(R.id.low_battery_go_home_now));
        indicateTextViewIsClickable((TextView) findViewById(R.id.low_battery_go_home_cancel));
        ignisSubMenu = (LinearLayout) findViewById(R.id.ignis_sub_menu);
        navigationBarBackground = (FrameLayout) findViewById(R.id.navigation_bar_background);
        leftNavigationBarBackground = (FrameLayout) findViewById(R.id.left_navigation_bar_background);
        rightNavigationBarBackground = (FrameLayout) findViewById(R.id.right_navigation_bar_background);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        // The camera view shares the drone's projection, HUD, picture-in-picture and drone
        // objects. app.mavlinkDrone must be non-null here.
        cameraView.customOnClickListener = onCameraClickListener;
        cameraView.userSurfaceTextureListener = surfaceTextureListener;
        cameraView.pipPosition = app.mavlinkDrone.pictureInPicturePosition;
        cameraView.hudInfo = app.mavlinkDrone.hudInfo;
        cameraView.visualCameraProjection = app.mavlinkDrone.camera0Projection;
        cameraView.thermalCameraProjection = app.mavlinkDrone.camera1Projection;
        cameraView.lltm = app.mavlinkDrone.cameraProjectionUpdateLltm;
        cameraView.drone = app.mavlinkDrone;
        fovSubMenu = (LinearLayout) findViewById(R.id.fov_sub_menu);
        hfovValue = (TextView) findViewById(R.id.hfov_value);
        vfovValue = (TextView) findViewById(R.id.vfov_value);

        // The upper status bar always reserves its full height.
        upperDroneStatusBarPaddingRequired = droneStatusBarHeight;

        ignisButton = (RelativeLayout) findViewById(R.id.ignis_button);
        ignisIcon = (ImageView) findViewById(R.id.ignis_icon);
        ignisStartButton = (TextView) findViewById(R.id.ignis_start);
        indicateTextViewIsClickable(ignisStartButton);
        indicateTextViewIsClickable((TextView) findViewById(R.id.ignis_stop));
        indicateTextViewIsClickable((TextView) findViewById(R.id.ignis_emergency_release));
        ignisBattery = (ImageView) findViewById(R.id.ignis_battery_icon);
        ignisDropCount = (TextView) findViewById(R.id.ignis_drop_count);
        ignisBatteryVoltage = (TextView) findViewById(R.id.ignis_battery_voltage);
        ignisStatus = (TextView) findViewById(R.id.ignis_status);
        ignisDropSpacing = (TextView) findViewById(R.id.ignis_drop_spacing);
        indicateTextViewIsClickable(ignisDropSpacing);
        ignisDropSpacingSeekBar = (SeekBar) findViewById(R.id.ignis_drop_spacing_sub_sub_menu_slider);
        // The max is 1.5 × the max dropping period in integer arithmetic: 70 gives 105 and 75
        // gives 112.
        ignisDropSpacingSeekBar.setMax(app.preferences.getIgnisMaxDroppingPeriodPreference() * 15 / 10);
        ignisDropSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                app.preferences.setIgnis2DropSpacingPreference(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        ignisTemperature = (TextView) findViewById(R.id.ignis_temperature);
        // Records the current notification count as a baseline.
        numIgnisNotifications = app.payload.ignisThroughDrone.getNumNotifications();
        ignisEmergencyReleaseConfirmationMenu = (LinearLayout) findViewById(R.id.ignis_emergency_release_sub_sub_menu);
        indicateTextViewIsClickable((TextView) findViewById(R.id.ignis_emergency_release_yes));
        indicateTextViewIsClickable((TextView) findViewById(R.id.ignis_emergency_release_cancel));
        ignisAutoEmergencyReleaseMenu = (LinearLayout) findViewById(R.id.ignis_auto_emergency_release_sub_sub_menu);
        ignisAutoEmergencyReleaseTimerText = (TextView) findViewById(R.id.ignis_auto_emergency_release_time);
        indicateTextViewIsClickable((TextView) findViewById(R.id.ignis_auto_emergency_release_now));
        indicateTextViewIsClickable((TextView) findViewById(R.id.ignis_auto_emergency_release_cancel));
        ignisDropSpacingMenu = (LinearLayout) findViewById(R.id.ignis_drop_spacing_sub_sub_menu);
        ignisGeofencingMenu = (LinearLayout) findViewById(R.id.ignis_geofencing_sub_sub_menu);
        undoGeofenceButton = (TextView) findViewById(R.id.undo_geofencing);
        indicateTextViewIsClickable(undoGeofenceButton);
        redoGeofenceButton = (TextView) findViewById(R.id.redo_geofencing);
        indicateTextViewIsClickable(redoGeofenceButton);
        indicateTextViewIsClickable((TextView) findViewById(R.id.clear_geofence));
        waterSamplerButton = (RelativeLayout) findViewById(R.id.water_sampler_button);
        waterSamplerBattery = (ImageView) findViewById(R.id.water_sampler_battery_icon);
        waterSamplerBatteryVoltage = (TextView) findViewById(R.id.water_sampler_battery_voltage);
        waterSamplerIconLeft = (ImageView) findViewById(R.id.water_sampler_icon_left);
        waterSamplerIconRight = (ImageView) findViewById(R.id.water_sampler_icon_right);
        waterSamplerStart = (TextView) findViewById(R.id.water_sampler_start);
        waterSamplerStop = (TextView) findViewById(R.id.water_sampler_stop);
        waterSamplerTemperature = (TextView) findViewById(R.id.water_sampler_temperature);
        waterSamplerStatus = (TextView) findViewById(R.id.water_sampler_status);
        waterSamplerSubMenu = (LinearLayout) findViewById(R.id.water_sampler_sub_menu);
        waypointStatusMenu = (LinearLayout) findViewById(R.id.waypoint_status_menu);
        waypointStatusDisplay = (TextView) findViewById(R.id.waypoint_status_display);
        // Track the menu's height so the map padding follows it
        waypointStatusMenu.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if (view.getVisibility() == View.VISIBLE) {
                    // This fires on every layout pass, so padding is updated only when the height
                    // actually changes.
                    if (waypointStatusDisplayPaddingRequired != view.getHeight()) {
                        waypointStatusDisplayPaddingRequired = view.getHeight();
                        updateMapPadding();
                    }
                } else {
                    // When hidden, padding is updated only if a non-zero value was recorded.
                    if (waypointStatusDisplayPaddingRequired != 0) {
                        waypointStatusDisplayPaddingRequired = view.getHeight();
                        updateMapPadding();
                    }
                }
            }
        });
        lowAltitudeWarning = (LinearLayout) findViewById(R.id.low_altitude_warning);
        // Same scheme for the low altitude warning: follow its height while visible and drop its
        // padding when hidden.
        lowAltitudeWarning.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if (view.getVisibility() == View.VISIBLE) {
                    if (lowAltitudeWarningPaddingRequired != view.getHeight()) {
                        lowAltitudeWarningPaddingRequired = view.getHeight();
                        updateMapPadding();
                    }
                } else {
                    if (lowAltitudeWarningPaddingRequired != 0) {
                        lowAltitudeWarningPaddingRequired = view.getHeight();
                        updateMapPadding();
                    }
                }
            }
        });
        rangefindersDisplay = (LinearLayout) findViewById(R.id.rangefinders);
        forwardRangefinderText = (TextView) findViewById(R.id.forward_rangefinder);
        downwardRangefinderText = (TextView) findViewById(R.id.downward_rangefinder);
        cameraRangefinderText = (TextView) findViewById(R.id.camera_rangefinder);
        elevationSideBar = (LinearLayout) findViewById(R.id.elevation_bar_background);
        elevationLegend = (ElevationMapLegendView) findViewById(R.id.elevation_legend);
        lowerDroneStatusBar = (LinearLayout) findViewById(R.id.lower_drone_status_bar);
        // The bar has no measured height during onCreate. Posting defers the read until after it
        // has been laid out.
        lowerDroneStatusBar.post(new Runnable() {
            @Override
            public void run() {
                lowerDroneStatusBarHeight = lowerDroneStatusBar.getHeight();
                lowerDroneStatusBarPaddingRequired = lowerDroneStatusBarHeight;
                updateMapPadding();
            }
        });
        // Read once at creation.
        lowerDroneStatusBarOptions = app.preferences.getLowerTelemetryDisplayPreference();
        debugDisplay = (TextView) findViewById(R.id.debug_display);
        debugDisplaySpace = (Space) findViewById(R.id.debug_display_space);
        // The debug line starts hidden together with its spacer.
        debugDisplay.setText("Debug Text");
        debugDisplay.setVisibility(View.GONE);
        debugDisplaySpace.setVisibility(View.GONE);
        horizontalSpeed = (TextView) findViewById(R.id.horizontal_speed);
        horizontalSpeedSpace = (Space) findViewById(R.id.horizontal_speed_space);
        verticalSpeed = (TextView) findViewById(R.id.vertical_speed);
        verticalSpeedSpace = (Space) findViewById(R.id.vertical_speed_space);
        latitude = (TextView) findViewById(R.id.latitude);
        latitudeSpace = (Space) findViewById(R.id.latitude_space);
        longitude = (TextView) findViewById(R.id.longitude);
        longitudeSpace = (Space) findViewById(R.id.longitude_space);
        distance = (TextView) findViewById(R.id.distance);
        distanceSpace = (Space) findViewById(R.id.distance_space);
        altitude = (TextView) findViewById(R.id.altitude);
        grey = StaticApp.getContext().getResources().getColor(R.color.grey);
        white = StaticApp.getContext().getResources().getColor(R.color.white);

        displayOverlays.addOverlaysToMapAtStartOfActivity(map);

        // Each overlay gets its own value. Fractional values such as 4.5 and 6.5 fit layers
        // between the whole-number ones.
        map.add(app.kmzEditor, 1.0);
        map.add(app.payload, 3.0);
        map.add(new UserLocationAnnotation(), 4.0);
        map.add(app.transectRegion, 4.5);
        map.add(app.geofence, 5.0);
        map.add(app.waypointsManager, 6.0);
        map.add(app.adsbOverlay, 6.5);

        // Waypoint and KMZ editing start disabled, so map touches do not edit them until enabled.
        app.waypointsManager.setInteractionEnabled(false);
        app.kmzEditor.disableInteraction();

        map.setOnCompassClickListener(new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float xPixel, float yPixel, MapCanvasProjection projection) {
                stopChaseMode();
                // Resets the bearing to 0 while keeping the centre and zoom. Chase mode is stopped
                // first.
                map.moveCamera(map.projection.centerLat(), map.projection.centerLng(), map.projection.zoom(), 0.0);
            }
        });
        latLngMarkerDescriptionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        latLngMarkerDescriptionTextPaint.setTextSize(getResources().getDimension(R.dimen.minor_text_size));
        latLngMarkerDescriptionTextPaint.setTextAlign(Paint.Align.CENTER);
    }

}
