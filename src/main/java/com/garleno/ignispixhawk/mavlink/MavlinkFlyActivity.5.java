package com.garleno.ignispixhawk.mavlink;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.BatteryDisplayVoltage;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.DroneMapAnnotation;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.elevation_map.ElevationMapLegendView;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.ExportedKmzRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.MissionRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.flyactivityutils.DisplayOverlays;
import com.garleno.sharedlibrary.hud.CameraView;
import com.garleno.sharedlibrary.hud.OnClickListener;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.kmz_editor.KmzEditor;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapMarker;
import com.garleno.sharedlibrary.maps.UserLocationAnnotation;
import com.garleno.sharedlibrary.units.LatLngFormatter;
import com.garleno.sharedlibrary.units.UnitFormatter;
import com.garleno.sharedlibrary.waypoints.WaypointInfo;
import com.garleno.sharedlibrary.waypoints.WaypointProfileView;
import com.garleno.sharedlibrary.waypoints.WaypointsManager;

/**
 * Map screen for a MAVLink drone. It pulls all of its state from the application singleton and
 * redraws it in render().
 */
public class MavlinkFlyActivity extends MapActivity {
    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();
    TextView debugDisplay;

    MapMarker homeLocation;
    DroneMapAnnotation uas;
    Space distanceSpace, horizontalSpeedSpace, verticalSpeedSpace, latitudeSpace, longitudeSpace;
    TextView distance, horizontalSpeed, verticalSpeed, altitude, latitude, longitude, markActualHomeLocationButton, useReportedHomeLocationButton, uasStatus, numGpsSatellites;
    ImageView gpsSignalStrength, controllerSignalStrength, videoSignalStrength, uasBattery;
    TextView controllerRssi, uasBatteryPercentage;

    //Controller buttons
    TextView armMotorsButton, disarmButton, emgDisarmButton, autoTakeoffButton, autoLandingButton, autoRtlButton, hoverButton, centerMapOnUasButton, centerMapOnHomeButton, centerMapOnUserButton;

    //Flight waypoints related
    Row estimatedMissionDuration, estimatedNumIgnitionSpheres, averageIgnitionSpacing;
    ExpandableRowListView waypointSettingsList;
    SliderRow snapAltitudeAgl, snapAltitudeAtl;
    RadioButtonRow snapMode, waypointHeading;

    //Transect
    TextView undoTransectButton;
    TextView redoTransectButton;
    TextView undoWaypointsButton;
    TextView redoWaypointsButton;
    Row transectEstimatedNumPhotos, transectRegionArea, transectTimeAlongActivePath, transectHorizontalDistanceAlongActivePath, transectDjiCameraVerticalFov, transectDjiCameraHorizontalFov;
    ExpandableRowListView transectSettingsList;
    SliderRow transectCruiseSpeed, transectAltitudeAgl, transectAltitudeAtl, transectHeading, transectSpacing, transectPhotoOverlap, transectPhotoPeriod, transectOvershootDistance, transectCustomCameraVerticalFov, transectCustomCameraHorizontalFov;
    RadioButtonRow transectPurpose, transectSelectCamera;

    //Video stream related
    CameraView cameraView;
    TextView cameraConfigButton, showPrimaryVideoFeedButton, showSecondaryVideoFeedButton, cameraZoomDetails, cameraModeDetails, sdCardDetails;
    TextView hfovValue, vfovValue;
    LinearLayout cameraControlBar;
    Switch cameraModeSwitch;
    TextView cameraNucButton;
    Button startRecordingButton, stopRecordingButton;
    LinearLayout rangefindersDisplay;
    TextView forwardRangefinderText, downwardRangefinderText, cameraRangefinderText;
    TextView detailedStatus;
    ElevationMapLegendView elevationLegend;
    LinearLayout elevationSideBar;
    TextView waypointStatusDisplay;
    LinearLayout waypointStatusMenu;
    WaypointProfileView waypointProfileView;
    LinearLayout lowAltitudeWarning;
    LinearLayout missionsListLayout;
    ExpandableRowListView missionsList;
    int lowerDroneStatusBarOptions;

    //Payload information
    RelativeLayout ignisButton;
    LinearLayout ignisAutoEmergencyReleaseMenu;
    TextView ignisAutoEmergencyReleaseTimerText;
    LinearLayout ignisSubMenu;
    TextView ignisStartButton;
    TextView ignisStatus;
    TextView ignisTemperature;
    TextView ignisDropSpacing, ignisDropCount;
    TextView ignisBatteryVoltage;
    ImageView ignisIcon, ignisBattery;
    /**
     * Notification count seen on the previous render, used to detect new Ignis notifications.
     */
    private int numIgnisNotifications;
    RelativeLayout waterSamplerButton;
    ImageView waterSamplerIconLeft, waterSamplerIconRight;
    TextView waterSamplerStatus, waterSamplerTemperature, waterSamplerBatteryVoltage;
    ImageView waterSamplerBattery;

    //Overlays and Data Layers
    private ExpandableRowListView overlaysList;
    DisplayOverlays displayOverlays = new DisplayOverlays();

    //Editing KMZ files by drawing
    ImageView lineToolButton, eraserToolButton, markerToolButton, dronePathColorButton;
    ExpandableRowListView editKmzsOpenFileList, editKmzsSaveFileList;
    TextView undoEditKmzButton, redoEditKmzButton;
    TextView undoGeofenceButton, redoGeofenceButton;

    /**
     * Refreshes every widget from the current drone, payload, preference and editor state. It has
     * to run repeatedly: several parts compare against what the previous call saw, such as RC
     * channel edges, the start of a pinch zoom, the gimbal stop on joystick release, Ignis
     * notification counts and the one-time map centering.
     */
    @Override
    protected void render() {
        map.update();

        final long nowMillis = System.currentTimeMillis();
        // Flips every 500 ms, a one-second blink cycle. At 1700 ms, 1700 / 500 = 3 is odd, so it
        // is true. At 1250 ms it gives 2, so it is false.
        final boolean blinkPhase = (nowMillis / 500) % 2 == 1;
        int cameraParametersSet = app.preferences.getCameraParametersSetForMapping();
        double mappingCameraHFov = 0.0;
        double mappingCameraVFov = 0.0;
        // -1 selects the custom FOVs from preferences. Any other value looks up camera specs from
        // the drone. If the lookup returns the shared default specs object, both FOVs stay 0.0.
        if (cameraParametersSet == -1) {
            mappingCameraHFov = app.preferences.getCustomCameraHorizontalFovForMapping();
            mappingCameraVFov = app.preferences.getCustomCameraVerticalFovForMapping();
        } else {
            CameraSpecs mappingCameraSpecs = app.mavlinkDrone.getCameraSpecs(cameraParametersSet);
            // The comparison is by identity against the shared default instance, not by field
            // values.
            if (mappingCameraSpecs != CameraSpecs.default_CameraSpecs) {
                mappingCameraHFov = mappingCameraSpecs.horizontalFov;
                mappingCameraVFov = mappingCameraSpecs.verticalFov;
            }
        }
        // Starts from the preference, but while connected camera 0's own interval wins unless it
        // reports -1 for "not known".
        double shootPhotoIntervalMillis = app.preferences.getTimeBetweenPhotosPreference();
        if (app.mavlinkDrone.isConnected()) {
            int droneShootPhotoIntervalMillis = app.mavlinkDrone.getCameraIntervalPhotoPeriod(0);
            if (droneShootPhotoIntervalMillis != -1) {
                shootPhotoIntervalMillis = droneShootPhotoIntervalMillis;
            }
        }
        // Control interface 1 passes false and only a dropping period. The preference is in tenths
        // of a second, so 25 becomes 2.5. Every other interface passes true with a drop spacing
        // and a min/max period range.
        if (app.preferences.getIgnisControlInterface() == 1) {
            app.waypointsManager.getMissionStats(
                    false,
                    app.preferences.getIgnisDroppingPeriodPreference()/10.0, 0.0,
                    0.0,
                    0.0,
                    app.transectRegion.region,
                    app.transectRegion.regionNumVertices,
                    app.transectRegion.regionLltm,
                    shootPhotoIntervalMillis,
                    app.mavlinkDrone.getLastTimeCameraTookPhoto(0, System.currentTimeMillis()),
                    mappingCameraHFov, mappingCameraVFov, map.projection.centerLat(), map.projection.centerLng()
            );
        } else {
            app.waypointsManager.getMissionStats(
                    true,
                    0.0, app.preferences.getIgnis2DropSpacingPreference(),
                    app.payload.ignisThroughDrone.minDroppingPeriodValueDeciSeconds()/10.0,
                    app.preferences.getIgnisMaxDroppingPeriodPreference()/10.0,
                    app.transectRegion.region,
                    app.transectRegion.regionNumVertices,
                    app.transectRegion.regionLltm,
                    shootPhotoIntervalMillis,
                    app.mavlinkDrone.getLastTimeCameraTookPhoto(0, System.currentTimeMillis()),
                    mappingCameraHFov, mappingCameraVFov, map.projection.centerLat(), map.projection.centerLng()
            );
        }
        // These rows read waypointsManager.missionStats, so they must stay after the
        // getMissionStats call above.
        estimatedMissionDuration.setDescription(app.unitFormatter.formatTime(app.waypointsManager.missionStats.estimatedDuration));
        // Integer.MAX_VALUE is the sentinel for an unbounded count and is shown as the infinity
        // character.
        if (app.waypointsManager.missionStats.numIgnitionSpheres == Integer.MAX_VALUE) {
            estimatedNumIgnitionSpheres.setDescription(StaticApp.getStr(R.string.infinity_char));
        } else {
            estimatedNumIgnitionSpheres.setDescription(Integer.toString(app.waypointsManager.missionStats.numIgnitionSpheres));
        }
        averageIgnitionSpacing.setDescription(app.unitFormatter.formatDistance(app.waypointsManager.missionStats.averageIgnitionSpacing));
        transectHorizontalDistanceAlongActivePath.setDescription(app.unitFormatter.formatDistance(app.waypointsManager.missionStats.horizontalLengthOfActiveSegments));
        transectTimeAlongActivePath.setDescription(app.unitFormatter.formatTime(app.waypointsManager.missionStats.timeAlongActiveSegments));

        //Render the overlays and data layers
        displayOverlays.renderOverlayList(overlaysList, cameraVideoFeed, app.mavlinkDrone, false, 0);

        //Main rendering loop
        if (app.mavlinkDrone != null) {
            //Handle video feed and projection
            {
                // A video bitmap is requested only while an overlay projects the feed, and only
                // for feed 1 or 2. Feed 0 requests nothing.
                if (displayOverlays.projectVideoFeed) {
                    if (cameraVideoFeed == 1) {
                        app.mavlinkDrone.requestPrimaryVideoBitmap();
                    } else if (cameraVideoFeed == 2) {
                        app.mavlinkDrone.requestSecondaryVideoBitmap();
                    }
                }
            }

            // NaN means "unknown" here, and every later use checks for it. homeAlt and droneAlt
            // stay NaN whenever a position is missing, which switches off the AGL readout and the
            // low-altitude warning below.
            double homeLat = Double.NaN;
            double homeLon = Double.NaN;
            double droneLat = Double.NaN;
            double droneLon = Double.NaN;
            double droneAlt = Double.NaN;
            double homeAlt = Double.NaN;
            {
                homeLat = app.mavlinkDrone.getHomeLatitude();
                homeLon = app.mavlinkDrone.getHomeLongitude();
                droneLat = app.mavlinkDrone.getDroneLatitude();
                droneLon = app.mavlinkDrone.getDroneLongitude();

                // Button colors follow the motor state: white means the action applies, grey means
                // it does not. Flying allows land, RTL, hover and the emergency disarm. Armed on
                // the ground allows takeoff and the normal disarm. Motors off allows arming only.
                if (app.mavlinkDrone.isMotorsOn()) {
                    if (app.mavlinkDrone.isFlying()) {
                        armMotorsButton.setTextColor(grey);
                        autoLandingButton.setTextColor(white);
                        autoTakeoffButton.setTextColor(grey);
                        autoRtlButton.setTextColor(white);
                        hoverButton.setTextColor(white);
                        disarmButton.setVisibility(View.GONE);
                        emgDisarmButton.setVisibility(View.VISIBLE);
                        emgDisarmButton.setTextColor(white);
                    } else {
                        armMotorsButton.setTextColor(grey);
                        autoLandingButton.setTextColor(grey);
                        autoTakeoffButton.setTextColor(white);
                        autoRtlButton.setTextColor(grey);
                        hoverButton.setTextColor(grey);
                        disarmButton.setTextColor(white);
                        disarmButton.setVisibility(View.VISIBLE);
                        emgDisarmButton.setVisibility(View.GONE);
                    }
                } else {
                    armMotorsButton.setTextColor(white);
                    autoLandingButton.setTextColor(grey);
                    autoTakeoffButton.setTextColor(grey);
                    autoRtlButton.setTextColor(grey);
                    hoverButton.setTextColor(grey);
                    // Disarm stays lit when the motors might still be on, even though isMotorsOn()
                    // is false.
                    if (app.mavlinkDrone.maybeMotorsOn()) {
                        disarmButton.setTextColor(white);
                    } else {
                        disarmButton.setTextColor(grey);
                    }
                    disarmButton.setVisibility(View.VISIBLE);
                    emgDisarmButton.setVisibility(View.GONE);
                }

                uasStatus.setText(app.mavlinkDrone.overallStatus());

                // The shared builder is reset on every call before being refilled.
                statusTextStringBuilder.setLength(0);
                // Sensor i reports an error only when bit i is set in present and in enabled and
                // clear in healthy. For sensor 3 the bit is 1 << 3 = 8.
                for (int sensorIndex = 0; sensorIndex < app.mavlinkDrone.sensorErrors.length; sensorIndex++) {
                    if ((app.mavlinkDrone.sensorsPresent & (1 << sensorIndex)) != 0) {
                        if ((app.mavlinkDrone.sensorsEnabled & (1 << sensorIndex)) != 0) {
                            if ((app.mavlinkDrone.sensorsHealthy & (1 << sensorIndex)) == 0) {
                                statusTextStringBuilder.append(app.mavlinkDrone.sensorErrors[sensorIndex] + " error\n");
                            }
                        }
                    }
                }
                // Walks from newest to oldest and stops after five. With 12 messages it shows
                // indices 11 down to 7.
                for (int statusMessageIndex = app.mavlinkDrone.allStatusMessages.size() - 1; statusMessageIndex >= 0; statusMessageIndex--) {
                    if (statusMessageIndex < app.mavlinkDrone.allStatusMessages.size() - 5) {
                        break;
                    }
                    statusTextStringBuilder.append(app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).formattedDatePrefix);
                    // Component 1 of the flight controller's system gets no prefix. The gimbal and
                    // the camera get a name. Anything else is tagged "system.component - ".
                    if (app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).systemId == app.mavlinkDrone.systemIdOfFlightController && app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).componentId == 1) {
                        //Messages from the flight controller get no source prefix
                    } else if (app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).systemId == app.mavlinkDrone.systemIdOfGimbal && app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).componentId == app.mavlinkDrone.componentIdOfGimbal) {
                        statusTextStringBuilder.append("Gimbal - ");
                    } else if (app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).systemId == app.mavlinkDrone.systemIdOfCamera && app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).componentId == app.mavlinkDrone.componentIdOfCamera) {
                        statusTextStringBuilder.append("Camera - ");
                    } else {
                        statusTextStringBuilder.append(app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).systemId);
                        statusTextStringBuilder.append(".");
                        statusTextStringBuilder.append(app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).componentId);
                        statusTextStringBuilder.append(" - ");
                    }
                    statusTextStringBuilder.append(app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).message);
                    statusTextStringBuilder.append('\n');
                }
                // Keeps the status panel from being blank when there are no errors or messages.
                if (statusTextStringBuilder.length() == 0) {
                    statusTextStringBuilder.append("No diagnostic messages / errors");
                }
                detailedStatus.setText(statusTextStringBuilder.toString());

                // The marker is created on the first valid home fix and only moved after that. The
                // centre buttons further down use the same validity test.
                if (!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
                    if (homeLocation == null) {
                        homeLocation = new MapMarker(homeLat, homeLon).icon(app.homePointImage).anchorCenter().notClickable().iconScale(0.5f * app.pixelsPerDp);
                        map.add(homeLocation, 2.0);
                    } else {
                        homeLocation.moveTo(homeLat, homeLon);
                    }

                    // Terrain height at home, used below for AGL and for one of the MSL readouts.
                    homeAlt = app.elevationMapManager.getHeight(homeLat, homeLon);

                    markActualHomeLocationButton.setTextColor(white);
                    useReportedHomeLocationButton.setTextColor(white);
                } else {
                    markActualHomeLocationButton.setTextColor(grey);
                    useReportedHomeLocationButton.setTextColor(grey);
                }

                if (!Double.isNaN(droneLat) && !Double.isNaN(droneLon)) {
                    // Centres on the first drone fix only once. The zoom is raised, never lowered,
                    // to at least the level at which 2000 m fills the window width. mapCentered is
                    // shared with the user-location centering at the end of this method, so
                    // whichever fix comes first wins.
                    if (mapCentered == false) {
                        double userMinZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, droneLat);
                        double mapZoom = map.projection.zoom();
                        if (mapZoom < userMinZoom) {
                            mapZoom = userMinZoom;
                        }
                        map.moveCamera(droneLat, droneLon, mapZoom, 0.0);
                        mapCentered = true;
                    }

                    //Update drone icon location and rotation
                    if (uas == null) {
                        // Created lazily on the first drone fix. Tapping the drone toggles chase
                        // mode.
                        uas = new DroneMapAnnotation();
                        uas.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
                            @Override
                            public void onClick(float screenX, float screenY, MapCanvasProjection projection) {
                                if (chaseMode) {
                                    stopChaseMode();
                                } else {
                                    startChaseMode();
                                }
                            }
                        };
                        map.add(uas, 10.0);
                    }

                    if (app.mavlinkDrone.isMotorsOn()) {
                        // Six and three propellers have their own images. Any other count uses the
                        // four-propeller image.
                        Bitmap selectedImage = (app.mavlinkDrone.getNumPropellers() == 6) ? app.droneImage6propsBitmap : ((app.mavlinkDrone.getNumPropellers() == 3) ? app.droneImage3propsBitmap : app.droneImage4propsBitmap);
                        uas.setParameters(
                                selectedImage,
                                droneLat, droneLon,
                                app.mavlinkDrone.getPitch(),
                                app.mavlinkDrone.getRoll(),
                                app.mavlinkDrone.getYaw(),
                                app.pixelsPerDp * 0.5
                        );
                    } else {
                        // With the motors off, pitch and roll are drawn as zero and only the
                        // heading is kept.
                        uas.setParameters(
                                app.aircraftImageMotorsOff,
                                droneLat, droneLon,
                                0.0, 0.0,
                                app.mavlinkDrone.getYaw(),
                                app.pixelsPerDp * 0.5
                        );
                    }

                    {
                        if (chaseMode) {
                            // Chase mode recentres on every call and turns the map with the
                            // drone's yaw, converted from degrees to radians: 90 becomes about
                            // 1.571.
                            map.moveCamera(droneLat, droneLon, map.projection.zoom(), app.mavlinkDrone.getYaw() * Math.PI / 180.0);
                        }
                    }

                    {
                        // droneAlt holds the terrain height under the drone from the elevation
                        // map, not the drone's own altitude. The AGL calculation below subtracts
                        // it.
                        droneAlt = app.elevationMapManager.getHeight(droneLat, droneLon);
                    }

                    //Update the waypoint profile with the drone's position
                    if (!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
                        // The profile needs both positions, so it is not updated until home is
                        // known.
                        waypointProfileView.updateDroneInfo(droneLat, droneLon, app.mavlinkDrone.getAltitudeAboveReferenceLocation(), homeLat, homeLon, app.mavlinkDrone.getNumWaypointsReached());
                    }
                }

                //Refresh GPS satellites and signal strength display
                numGpsSatellites.setText(String.format("%d", app.mavlinkDrone.getNumGpsSatellites()));
                // Values outside 0 to 5 leave the previous image in place.
                if (app.mavlinkDrone.getGpsSignalStrength() == 0) {
                    gpsSignalStrength.setImageResource(R.drawable.signal_bars_0);
                } else if (app.mavlinkDrone.getGpsSignalStrength() == 1) {
                    gpsSignalStrength.setImageResource(R.drawable.signal_bars_1);
                } else if (app.mavlinkDrone.getGpsSignalStrength() == 2) {
                    gpsSignalStrength.setImageResource(R.drawable.signal_bars_2);
                } else if (app.mavlinkDrone.getGpsSignalStrength() == 3) {
                    gpsSignalStrength.setImageResource(R.drawable.signal_bars_3);
                } else if (app.mavlinkDrone.getGpsSignalStrength() == 4) {
                    gpsSignalStrength.setImageResource(R.drawable.signal_bars_4);
                } else if (app.mavlinkDrone.getGpsSignalStrength() == 5) {
                    gpsSignalStrength.setImageResource(R.drawable.signal_bars_5);
                }

                //Refresh controller signal strength display and RSSI
                float controllerSignalStrengthPercent = app.mavlinkDrone.mavLinkProtocol.communicationsTracker.packetReceptionRate[app.mavlinkDrone.trackingIndexOfFlightController]*100;
                // The reception rate is a fraction scaled to percent and cut into roughly sixths.
                // 0.6 becomes 60, which shows three bars.
                if (controllerSignalStrengthPercent <= 16) {
                    controllerSignalStrength.setImageResource(R.drawable.signal_bars_0);
                } else if (controllerSignalStrengthPercent <= 33) {
                    controllerSignalStrength.setImageResource(R.drawable.signal_bars_1);
                } else if (controllerSignalStrengthPercent <= 50) {
                    controllerSignalStrength.setImageResource(R.drawable.signal_bars_2);
                } else if (controllerSignalStrengthPercent <= 66) {
                    controllerSignalStrength.setImageResource(R.drawable.signal_bars_3);
                } else if (controllerSignalStrengthPercent <= 83) {
                    controllerSignalStrength.setImageResource(R.drawable.signal_bars_4);
                } else {
                    controllerSignalStrength.setImageResource(R.drawable.signal_bars_5);
                }
                // RSSI is shown only if it arrived within the last 2 s. A timestamp of 0 means it
                // has never arrived.
                if (System.currentTimeMillis() - app.mavlinkDrone.lastTimeReceivedRssi < 2000 && app.mavlinkDrone.lastTimeReceivedRssi != 0) {
                    controllerRssi.setText(Integer.toString(app.mavlinkDrone.rssiDbm));
                } else {
                    controllerRssi.setText("");
                }

                //Refresh video reception signal strength display
                {
                    float videoSignalStringPercent = app.videoFeed.nativeInterface.getPacketReceptionPercent();
                    // Zero reception shows no bars. Only values above 99 show all five, so 99.5
                    // shows five and 99 shows four.
                    if (videoSignalStringPercent <= 0) {
                        videoSignalStrength.setImageResource(R.drawable.signal_bars_0);
                    } else if (videoSignalStringPercent <= 25) {
                        videoSignalStrength.setImageResource(R.drawable.signal_bars_1);
                    } else if (videoSignalStringPercent <= 50) {
                        videoSignalStrength.setImageResource(R.drawable.signal_bars_2);
                    } else if (videoSignalStringPercent <= 75) {
                        videoSignalStrength.setImageResource(R.drawable.signal_bars_3);
                    } else if (videoSignalStringPercent <= 99) {
                        videoSignalStrength.setImageResource(R.drawable.signal_bars_4);
                    } else {
                        videoSignalStrength.setImageResource(R.drawable.signal_bars_5);
                    }
                }

                //Update the drone battery display
                int batteryPercent = app.mavlinkDrone.systemBatteryEnergyPercentRemaining;
                // -1 means the drone reports no percentage. The value is then estimated from the
                // minimum battery voltage divided by 1000 (3700 becomes 3.7) and the low-battery
                // parameter.
                if (batteryPercent == -1) {
                    batteryPercent = BatteryDisplayVoltage.estimatePercentage(app.mavlinkDrone.getMinimumBatteryVoltage() / 1000.0f, app.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastValueFloat());
                }
                // Each level blinks against the level below it through the lower half of its range
                // and is steady above that. 1 to 12 blinks 1/0, 13 to 24 is steady 1, and so on up
                // to 88 and above, which is steady 4.
                if (batteryPercent <= 0) {
                    uasBattery.setImageResource(R.drawable.battery_0);
                } else if (batteryPercent <= 12) {
                    if (blinkPhase) {
                        uasBattery.setImageResource(R.drawable.battery_1);
                    } else {
                        uasBattery.setImageResource(R.drawable.battery_0);
                    }
                } else if (batteryPercent < 25) {
                    uasBattery.setImageResource(R.drawable.battery_1);
                } else if (batteryPercent <= 37) {
                    if (blinkPhase) {
                        uasBattery.setImageResource(R.drawable.battery_2);
                    } else {
                        uasBattery.setImageResource(R.drawable.battery_1);
                    }
                } else if (batteryPercent < 50) {
                    uasBattery.setImageResource(R.drawable.battery_2);
                } else if (batteryPercent <= 62) {
                    if (blinkPhase) {
                        uasBattery.setImageResource(R.drawable.battery_3);
                    } else {
                        uasBattery.setImageResource(R.drawable.battery_2);
                    }
                } else if (batteryPercent < 75) {
                    uasBattery.setImageResource(R.drawable.battery_3);
                } else if (batteryPercent <= 87) {
                    if (blinkPhase) {
                        uasBattery.setImageResource(R.drawable.battery_4);
                    } else {
                        uasBattery.setImageResource(R.drawable.battery_3);
                    }
                } else {
                    uasBattery.setImageResource(R.drawable.battery_4);
                }

                //Add the battery percentage text
                if (app.mavlinkDrone.systemBatteryEnergyPercentRemaining != -1 && !preferVoltage) {
                    // The percentage text is used only when the drone reported it and voltage is
                    // not preferred. An estimated percentage still shows the voltage.
                    uasBatteryPercentage.setText(StaticApp.getStr(R.string.format_percentage, app.mavlinkDrone.systemBatteryEnergyPercentRemaining));
                } else {
                    uasBatteryPercentage.setText(StaticApp.getStr(R.string.format_volts, app.mavlinkDrone.systemBatteryVoltage));
                }

                if (!Double.isNaN(droneLat) && !Double.isNaN(droneLon)) {
                    centerMapOnUasButton.setTextColor(white);
                } else {
                    centerMapOnUasButton.setTextColor(grey);
                }

                if (!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
                    centerMapOnHomeButton.setTextColor(white);
                } else {
                    centerMapOnHomeButton.setTextColor(grey);
                }

                if (app.mavlinkDrone.hasPrimaryVideo()) {
                    // The color is compared first so it is only set when it changes, not on every
                    // call.
                    if (showPrimaryVideoFeedButton.getCurrentTextColor() != white) {
                        showPrimaryVideoFeedButton.setTextColor(white);
                    }
                } else {
                    if (showPrimaryVideoFeedButton.getCurrentTextColor() != grey) {
                        showPrimaryVideoFeedButton.setTextColor(grey);
                    }
                }

                if (app.mavlinkDrone.hasSecondaryVideo()) {
                    if (showSecondaryVideoFeedButton.getCurrentTextColor() != white) {
                        showSecondaryVideoFeedButton.setTextColor(white);
                    }
                } else {
                    if (showSecondaryVideoFeedButton.getCurrentTextColor() != grey) {
                        showSecondaryVideoFeedButton.setTextColor(grey);
                    }
                }

                //Fill out range finder display section
                if (System.currentTimeMillis() - app.payload.lastTimeRecivedRangefinder < 60000) {
                    // Rangefinder data is shown for 60 s after the last reception. Past 5 s each
                    // line is marked as link lost, and after 60 s the panel is hidden.
                    forwardRangefinderStringBuilder.setLength(0);
                    downwardRangefinderStringBuilder.setLength(0);
                    cameraRangefinderStringBuilder.setLength(0);
                    forwardRangefinderStringBuilder.append("Forward Range: ");
                    downwardRangefinderStringBuilder.append("Downward Range: ");
                    cameraRangefinderStringBuilder.append("Camera Range: ");
                    // Readings are in centimetres, so 250 shows 2.5 m. -1 is shown as an infinite
                    // distance, and any other negative value is shown as an error code.
                    if (app.payload.forwardRangefinder >= 0) {
                        forwardRangefinderStringBuilder.append(app.unitFormatter.formatDistance(((double) app.payload.forwardRangefinder) / 100.0));
                    } else if (app.payload.forwardRangefinder == -1) {
                        forwardRangefinderStringBuilder.append(app.unitFormatter.formatDistance(Double.POSITIVE_INFINITY));
                    } else {
                        forwardRangefinderStringBuilder.append("Error ");
                        forwardRangefinderStringBuilder.append(app.payload.forwardRangefinder);
                    }
                    if (app.payload.downwardRangefinder >= 0) {
                        downwardRangefinderStringBuilder.append(app.unitFormatter.formatDistance(((double) app.payload.downwardRangefinder) / 100.0));
                    } else if (app.payload.downwardRangefinder == -1) {
                        downwardRangefinderStringBuilder.append(app.unitFormatter.formatDistance(Double.POSITIVE_INFINITY));
                    } else {
                        downwardRangefinderStringBuilder.append("Error ");
                        downwardRangefinderStringBuilder.append(app.payload.downwardRangefinder);
                    }
                    if (app.payload.cameraRangefinder >= 0) {
                        cameraRangefinderStringBuilder.append(app.unitFormatter.formatDistance(((double) app.payload.cameraRangefinder) / 100.0));
                    } else if (app.payload.cameraRangefinder == -1) {
                        cameraRangefinderStringBuilder.append(app.unitFormatter.formatDistance(Double.POSITIVE_INFINITY));
                    } else {
                        cameraRangefinderStringBuilder.append("Error ");
                        cameraRangefinderStringBuilder.append(app.payload.cameraRangefinder);
                    }
                    if (System.currentTimeMillis() - app.payload.lastTimeRecivedRangefinder > 5000) {
                        forwardRangefinderStringBuilder.append(" (Radio link lost)");
                        downwardRangefinderStringBuilder.append(" (Radio link lost)");
                        cameraRangefinderStringBuilder.append(" (Radio link lost)");
                    }
                    forwardRangefinderText.setText(forwardRangefinderStringBuilder.toString());
                    downwardRangefinderText.setText(downwardRangefinderStringBuilder.toString());
                    cameraRangefinderText.setText(cameraRangefinderStringBuilder.toString());
                    // The height is re-read on every call, so the map padding follows the panel
                    // once it has been laid out.
                    rangefindersPaddingRequired = rangefindersDisplay.getHeight();
                    updateMapPadding();
                    rangefindersDisplay.setVisibility(View.VISIBLE);
                } else {
                    rangefindersPaddingRequired = 0;
                    updateMapPadding();
                    rangefindersDisplay.setVisibility(View.GONE);
                }

                // cameraProtocol 1 swaps the config button for the NUC button. Otherwise config is
                // hidden only for one fixed model name.
                if (app.mavlinkDrone.cameraProtocol == 1) {
                    cameraConfigButton.setVisibility(View.GONE);
                    cameraNucButton.setVisibility(View.VISIBLE);
                } else {
                    cameraNucButton.setVisibility(View.GONE);
                    if (app.mavlinkDrone.cameraModelName != null && app.mavlinkDrone.cameraModelName.equals("\u03b17R IV")) {
                        cameraConfigButton.setVisibility(View.GONE);
                    } else {
                        cameraConfigButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            {
                // lowerDroneStatusBarOptions is a bit set: 1 horizontal speed, 2 vertical speed, 8
                // latitude/longitude, 16 distance home, and 32, 64 and 128 add the MSL variants. A
                // cleared bit only hides its field. Nothing in this method shows it again.
                if ((this.lowerDroneStatusBarOptions & 1) != 0) {
                    // Ground speed is the length of the north/east velocity vector. North 3 and
                    // east 4 give 5.
                    horizontalSpeed.setText(StaticApp.getStr(R.string.format_horizontal_speed, app.unitFormatter.formatSpeed(Math.sqrt(app.mavlinkDrone.getVelocityNorth() * app.mavlinkDrone.getVelocityNorth() + app.mavlinkDrone.getVelocityEast() * app.mavlinkDrone.getVelocityEast()))));
                } else {
                    horizontalSpeed.setVisibility(View.GONE);
                    horizontalSpeedSpace.setVisibility(View.GONE);
                }
                if ((this.lowerDroneStatusBarOptions & 2) != 0) {
                    // Velocity down is negated so that climbing shows as a positive vertical
                    // speed.
                    verticalSpeed.setText(StaticApp.getStr(R.string.format_vertical_speed, app.unitFormatter.formatSpeed(-app.mavlinkDrone.getVelocityDown())));
                } else {
                    verticalSpeed.setVisibility(View.GONE);
                    verticalSpeedSpace.setVisibility(View.GONE);
                }
                if ((this.lowerDroneStatusBarOptions & 8) != 0) {
                    latitude.setText(StaticApp.getStr(R.string.format_latitude, LatLngFormatter.formatLat(app.mavlinkDrone.getDroneLatitude())));
                    longitude.setText(StaticApp.getStr(R.string.format_longitude, LatLngFormatter.formatLng(app.mavlinkDrone.getDroneLongitude())));
                } else {
                    latitude.setVisibility(View.GONE);
                    latitudeSpace.setVisibility(View.GONE);
                    longitude.setVisibility(View.GONE);
                    longitudeSpace.setVisibility(View.GONE);
                }
                String altitudeText = "Alt: " + app.unitFormatter.formatDistance(app.mavlinkDrone.getAltitudeAboveReferenceLocation());
                if (!Double.isNaN(homeAlt) && !Double.isNaN(droneAlt) && !Double.isNaN(app.mavlinkDrone.getAltitudeAboveReferenceLocation())) {
                    // Altitude above home, plus the terrain height at home, minus the terrain
                    // height under the drone. Example: 50 m above home, home ground at 300 m and
                    // ground under the drone at 320 m give 30 m AGL.
                    double altitudeAgl = app.mavlinkDrone.getAltitudeAboveReferenceLocation() + homeAlt - droneAlt;
                    altitudeText += " (" + app.unitFormatter.formatDistance(altitudeAgl) + " AGL)";

                    // The warning appears only while flying. Visibility is checked first so
                    // padding is recomputed only when the warning changes state, not on every
                    // frame.
                    if (altitudeAgl < app.preferences.getLowAltitudePreference() && app.mavlinkDrone.isFlying()) {
                        if (lowAltitudeWarning.getVisibility() == View.GONE) {
                            lowAltitudeWarningPaddingRequired = lowAltitudeWarning.getHeight();
                            updateMapPadding();
                            lowAltitudeWarning.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lowAltitudeWarning.getVisibility() == View.VISIBLE) {
                            lowAltitudeWarningPaddingRequired = 0;
                            updateMapPadding();
                            lowAltitudeWarning.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (lowAltitudeWarning.getVisibility() == View.VISIBLE) {
                        lowAltitudeWarningPaddingRequired = 0;
                        updateMapPadding();
                        lowAltitudeWarning.setVisibility(View.GONE);
                    }
                }
                // This MSL figure adds the terrain height at home to the altitude above home, so
                // it needs a known home elevation.
                if ((this.lowerDroneStatusBarOptions & 32) != 0) {
                    altitudeText += " (" + app.unitFormatter.formatDistance(app.mavlinkDrone.getAltitudeAboveReferenceLocation() + homeAlt) + " MSL)";
                }
                if ((this.lowerDroneStatusBarOptions & 64) != 0) {
                    altitudeText += " (" + app.unitFormatter.formatDistance(app.mavlinkDrone.getSensitiveAltitude(app.preferences.getAltimeterSettingPreference())) + " MSL)";
                }
                if ((this.lowerDroneStatusBarOptions & 128) != 0) {
                    // This MSL figure uses the takeoff elevation preference in place of the
                    // elevation map.
                    altitudeText += " (" + app.unitFormatter.formatDistance(app.mavlinkDrone.getAltitudeAboveReferenceLocation() + (app.preferences.takeoffElevationPreference.get())) + " MSL)";
                }
                altitude.setText(altitudeText);
                if ((this.lowerDroneStatusBarOptions & 16) != 0) {
                    if (!Double.isNaN(droneLat) && !Double.isNaN(droneLon)) {
                        distanceCalculator.updateCenter(droneLat, droneLon);

                        if (!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
                            distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatDistance(distanceCalculator.distance(droneLat, droneLon, homeLat, homeLon))));
                        } else {
                            distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatUnknownDistance()));
                        }
                    } else {
                        distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatUnknownDistance()));
                    }
                } else {
                    distance.setVisibility(View.GONE);
                    distanceSpace.setVisibility(View.GONE);
                }
            }

            {
                // The waypoint status is shown for 5 s from its timestamp, and only while the
                // mission is starting, running or has failed.
                if (nowMillis - app.mavlinkDrone.getStartWaypointsStatusTimeMillis() < 5000
                && (app.mavlinkDrone.isWaypointMissionStarting() || app.mavlinkDrone.isFollowingWaypoints() || app.mavlinkDrone.isWaypointMissionFailed())
                ) {
                    waypointStatusDisplay.setText(app.mavlinkDrone.getStartWaypointsStatus());
                    if (waypointStatusMenu.getVisibility() == View.GONE) {
                        waypointStatusMenu.setVisibility(View.VISIBLE);
                        // Measured after being made visible. The padding is updated only on the
                        // hidden-to-visible transition.
                        waypointStatusDisplayPaddingRequired = waypointStatusMenu.getMeasuredHeight();
                        updateMapPadding();
                    }
                } else {
                    if (waypointStatusMenu.getVisibility() == View.VISIBLE) {
                        waypointStatusMenu.setVisibility(View.GONE);
                        waypointStatusDisplayPaddingRequired = 0;
                        updateMapPadding();
                    }
                }
            }

            // The FOV labels use camera specs index 1, while the debug text shows camera 0's zoom.
            if (app.mavlinkDrone.hasCamera(0)) {
                debugDisplay.setText(Float.toString(app.mavlinkDrone.getCameraZoom(0)));
                CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
                hfovValue.setText(UnitFormatter.formatAngle(cameraSpecs.horizontalFov));
                vfovValue.setText(UnitFormatter.formatAngle(cameraSpecs.verticalFov));

                if (cameraControlBar.getVisibility() == View.VISIBLE) {
                    //Update the camera mode switch
                    boolean allCamerasVideo = true;
                    boolean allCamerasPhoto = true;
                    // Only cameras 0 and 1 that are present take part. A missing camera never
                    // clears a flag.
                    for (int i = 0; i <= 1; i++) {
                        if (app.mavlinkDrone.hasCamera(i)) {
                            if (!app.mavlinkDrone.getCameraMode(i).equals(Drone.CameraMode.RECORD_VIDEO)) {
                                allCamerasVideo = false;
                            }
                        }
                    }
                    for (int i = 0; i <= 1; i++) {
                        if (app.mavlinkDrone.hasCamera(i)) {
                            if (!app.mavlinkDrone.getCameraMode(i).equals(Drone.CameraMode.SHOOT_PHOTO)) {
                                allCamerasPhoto = false;
                            }
                        }
                    }
                    // Camera 0 is known to be present in this branch and has a single mode, so
                    // both flags cannot be true at once. They are equal only when both are false:
                    // the two cameras disagree, or a mode is neither video nor photo. That case is
                    // shown as unknown.
                    if (allCamerasVideo == allCamerasPhoto) {
                        // The listener is detached while the switch is set from code. Otherwise
                        // onCameraModeSwitchChangeCallback would run as if the user had flipped
                        // it, and the display refresh would start sending mode changes.
                        cameraModeSwitch.setOnCheckedChangeListener(null);
                        cameraModeSwitch.setChecked(false);
                        cameraModeSwitch.setOnCheckedChangeListener(onCameraModeSwitchChangeCallback);
                        cameraModeDetails.setText(StaticApp.getStr(R.string.unknown));
                        startRecordingButton.setVisibility(View.VISIBLE);
                        stopRecordingButton.setVisibility(View.GONE);
                    } else if (allCamerasVideo) {
                        cameraModeSwitch.setOnCheckedChangeListener(null);
                        cameraModeSwitch.setChecked(true);
                        cameraModeSwitch.setOnCheckedChangeListener(onCameraModeSwitchChangeCallback);
                        if (app.mavlinkDrone.cameraProtocol == 1) {
                            cameraModeDetails.setText("Camera:\n" + app.unitFormatter.formatTemperature(app.mavlinkDrone.cameraTemperature));
                            // Above 55 shows red, above 53 yellow, otherwise white.
                            if (app.mavlinkDrone.cameraTemperature > 55f) {
                                cameraModeDetails.setTextColor(0xFFFF0000);
                            } else if (app.mavlinkDrone.cameraTemperature > 53f) {
                                cameraModeDetails.setTextColor(0xFFFFFF00);
                            } else {
                                cameraModeDetails.setTextColor(0xFFFFFFFF);
                            }
                        } else {
                            cameraModeDetails.setTextColor(0xFFFFFFFF);
                            // Recording time in seconds shown as m:ss. 125 becomes "2:05".
                            cameraModeDetails.setText(String.format("%d:%02d", app.mavlinkDrone.camera0RecordingTime / 60, app.mavlinkDrone.camera0RecordingTime % 60));
                        }
                        // Any present camera that is recording shows the stop button.
                        boolean isRecording = (app.mavlinkDrone.hasCamera(0) && app.mavlinkDrone.camera0Recording) || (app.mavlinkDrone.hasCamera(1) && app.mavlinkDrone.camera1Recording);
                        if (isRecording) {
                            startRecordingButton.setVisibility(View.GONE);
                            stopRecordingButton.setVisibility(View.VISIBLE);
                        } else {
                            startRecordingButton.setVisibility(View.VISIBLE);
                            stopRecordingButton.setVisibility(View.GONE);
                        }
                    } else  {
                        cameraModeSwitch.setOnCheckedChangeListener(null);
                        cameraModeSwitch.setChecked(false);
                        cameraModeSwitch.setOnCheckedChangeListener(onCameraModeSwitchChangeCallback);
                        if (app.mavlinkDrone.cameraProtocol == 1) {
                            cameraModeDetails.setText("Camera:\n" + app.unitFormatter.formatTemperature(app.mavlinkDrone.cameraTemperature));
                            if (app.mavlinkDrone.cameraTemperature > 55f) {
                                cameraModeDetails.setTextColor(0xFFFF0000);
                            } else if (app.mavlinkDrone.cameraTemperature > 53f) {
                                cameraModeDetails.setTextColor(0xFFFFFF00);
                            } else {
                                cameraModeDetails.setTextColor(0xFFFFFFFF);
                            }
                        } else {
                            cameraModeDetails.setTextColor(0xFFFFFFFF);
                            cameraModeDetails.setText(app.mavlinkDrone.getCameraShootModeString(0));
                        }
                        // A single or interval photo on any present camera counts as shooting.
                        boolean isShootingPhoto = (app.mavlinkDrone.hasCamera(0) && (app.mavlinkDrone.camera0ShootingPhoto || app.mavlinkDrone.camera0ShootingIntervalPhoto)) || (app.mavlinkDrone.hasCamera(1) && (app.mavlinkDrone.camera1ShootingPhoto || app.mavlinkDrone.camera1ShootingIntervalPhoto));
                        if (isShootingPhoto) {
                            startRecordingButton.setVisibility(View.GONE);
                            stopRecordingButton.setVisibility(View.VISIBLE);
                        } else {
                            startRecordingButton.setVisibility(View.VISIBLE);
                            stopRecordingButton.setVisibility(View.GONE);
                        }
                    }

                    {
                        String sdCardText = "";
                        boolean containsEntry = false;
                        // Each storage line is shown only if its info arrived within the last 20
                        // s. Entries are separated by a blank line.
                        if (nowMillis - app.mavlinkDrone.lastTimeReceivedSDCardInfo < 20000) {
                            containsEntry = true;
                            if (app.mavlinkDrone.hasSDCard) {
                                // Bytes divided by 1e6 give decimal megabytes, truncated.
                                // 2,500,000,000 shows "2500 MB SD".
                                sdCardText += ((int)(app.mavlinkDrone.availableSDCardBytes / 1e6f)) + " MB SD";
                            } else {
                                sdCardText += "No SD";
                            }
                        }
                        // SSD info also needs hasSDD set. USB info has no presence check.
                        if (nowMillis - app.mavlinkDrone.lastTimeReceivedSSDInfo < 20000 && app.mavlinkDrone.hasSDD) {
                            if (containsEntry) {
                                sdCardText += "\n\n";
                            }
                            sdCardText += ((int)(app.mavlinkDrone.availableSSDBytes / 1e6f)) + " MB SSD";
                            containsEntry = true;
                        }
                        if (nowMillis - app.mavlinkDrone.lastTimeReceivedUSBInfo < 20000) {
                            if (containsEntry) {
                                sdCardText += "\n\n";
                            }
                            sdCardText += ((int)(app.mavlinkDrone.availableUSBBytes / 1e6f)) + " MB USB";
                        }
                        sdCardDetails.setText(sdCardText);
                    }

                    // Shows camera 1's zoom when the main HUD is drawn on the thermal view,
                    // otherwise camera 0's.
                    cameraZoomDetails.setText(String.format("%.1fx", app.mavlinkDrone.getCameraZoom(app.mavlinkDrone.pictureInPicturePosition.drawMainHudOnThermalInsteadOfVisual ? 1 : 0)));
                }
            }

            if (cameraView.virtualJoystickActive) {
                float maxSpeedDegPerSecond = 20.0f;
                // 20 degrees per second per 160 dp of drag, divided by zoom. At 2 px/dp and 2x
                // zoom that is 20 / 320 / 2 = 0.03125 per pixel, so a 160 px drag turns at 5
                // degrees per second. The drag's Y is negated for pitch.
                float cameraSpeedScale = (maxSpeedDegPerSecond / (160 * app.pixelsPerDp)) / app.mavlinkDrone.getCameraZoom(1 - app.mavlinkDrone.reportedCameraMode);
                app.mavlinkDrone.rotateGimbal0Speed(-cameraSpeedScale * cameraView.virtualJoystickDy, cameraSpeedScale * cameraView.virtualJoystickDx);
            } else {
                // A single stop command is sent on the release transition, not on every call.
                if (wasMovingVirtualJoystick) {
                    //Stop gimbal
                    app.mavlinkDrone.rotateGimbal0Speed(0.0f, 0.0f);
                }
            }
            wasMovingVirtualJoystick = cameraView.virtualJoystickActive;
            if (cameraView.zoomCircleActive) {
                if (wasZooming) {
                    // Scales the zoom captured when the pinch began by the diameter ratio. 2x with
                    // the diameter going from 200 to 300 gives 3x. Both cameras get the same
                    // value.
                    float newZoom = initialZoom * cameraView.zoomDiameter / cameraView.zoomInitialDiameter;
                    if (app.mavlinkDrone != null) {
                        app.mavlinkDrone.setCameraZoom(0, newZoom);
                        app.mavlinkDrone.setCameraZoom(1, newZoom);
                    }
                } else {
                    //This is the initialization call for each continuous zoom action
                    initialZoom = app.mavlinkDrone.getCameraZoom(1 - app.mavlinkDrone.reportedCameraMode);
                }
            }
            wasZooming = cameraView.zoomCircleActive;

            // Always drawn if the preference is nonzero, otherwise only for 1 s after the gimbal
            // last moved.
            cameraView.drawPitchSphere = (app.preferences.alwaysDisplayHudPref.get() != 0) || (System.currentTimeMillis() - app.mavlinkDrone.getLastTimeGimbalWasMoving() < 1000);

            // A channel toggles the camera between maximized and minimized only on a rising edge:
            // last call at or below 1500, this call above 1500. Holding the switch high therefore
            // toggles once, not every frame.
            int toggleCameraViewChannelIndex = app.preferences.toggleMapCameraChannelPref.get();
            if (toggleCameraViewChannelIndex >= 0 && toggleCameraViewChannelIndex < app.mavlinkDrone.numChannels) {
                // The index must also be below the channel count seen last call, so a channel that
                // has only just appeared is never compared against a stale snapshot.
                if (toggleCameraViewChannelIndex < numRcChannelsRawPreviousUpdateLoop) {
                    boolean wasPreviouslyPressed = rcChannelsRawPreviousUpdateLoop[toggleCameraViewChannelIndex] > 1500;
                    boolean pressedNow = app.mavlinkDrone.rcChannelsRaw[toggleCameraViewChannelIndex] > 1500;
                    if (!wasPreviouslyPressed && pressedNow) {
                        if (cameraView.maximized) {
                            minimizeCamera();
                        } else {
                            maximizeCamera();
                        }
                    }
                }
            }
        } else {
            // Disconnected: the readouts show unknown, and the previous-press flags are cleared so
            // no stale edge carries over to the next connection.
            uasStatus.setText(StaticApp.getStr(R.string.status_disconnected));
            horizontalSpeed.setText(app.unitFormatter.formatUnknownSpeed());
            verticalSpeed.setText(app.unitFormatter.formatUnknownSpeed());
            distance.setText(app.unitFormatter.formatUnknownDistance());
            altitude.setText(app.unitFormatter.formatUnknownDistance());

            if (lowAltitudeWarning.getVisibility() == View.VISIBLE) {
                lowAltitudeWarningPaddingRequired = 0;
                updateMapPadding();
                lowAltitudeWarning.setVisibility(View.GONE);
            }

            oldSmartRthCountingDown = false;
            oldLandingConfirmationNeeded = false;
            c1PreviouslyPressed = false;
            c2PreviouslyPressed = false;

            cameraView.drawPitchSphere = false;
        }
        // Snapshot of the first 18 raw RC channels, kept for the next call's rising-edge test. It
        // must stay after that test, or the test would compare a channel against its own current
        // value and never see a press.
        numRcChannelsRawPreviousUpdateLoop = app.mavlinkDrone.numChannels;
        rcChannelsRawPreviousUpdateLoop[0] = app.mavlinkDrone.rcChannelsRaw[0];
        rcChannelsRawPreviousUpdateLoop[1] = app.mavlinkDrone.rcChannelsRaw[1];
        rcChannelsRawPreviousUpdateLoop[2] = app.mavlinkDrone.rcChannelsRaw[2];
        rcChannelsRawPreviousUpdateLoop[3] = app.mavlinkDrone.rcChannelsRaw[3];
        rcChannelsRawPreviousUpdateLoop[4] = app.mavlinkDrone.rcChannelsRaw[4];
        rcChannelsRawPreviousUpdateLoop[5] = app.mavlinkDrone.rcChannelsRaw[5];
        rcChannelsRawPreviousUpdateLoop[6] = app.mavlinkDrone.rcChannelsRaw[6];
        rcChannelsRawPreviousUpdateLoop[7] = app.mavlinkDrone.rcChannelsRaw[7];
        rcChannelsRawPreviousUpdateLoop[8] = app.mavlinkDrone.rcChannelsRaw[8];
        rcChannelsRawPreviousUpdateLoop[9] = app.mavlinkDrone.rcChannelsRaw[9];
        rcChannelsRawPreviousUpdateLoop[10] = app.mavlinkDrone.rcChannelsRaw[10];
        rcChannelsRawPreviousUpdateLoop[11] = app.mavlinkDrone.rcChannelsRaw[11];
        rcChannelsRawPreviousUpdateLoop[12] = app.mavlinkDrone.rcChannelsRaw[12];
        rcChannelsRawPreviousUpdateLoop[13] = app.mavlinkDrone.rcChannelsRaw[13];
        rcChannelsRawPreviousUpdateLoop[14] = app.mavlinkDrone.rcChannelsRaw[14];
        rcChannelsRawPreviousUpdateLoop[15] = app.mavlinkDrone.rcChannelsRaw[15];
        rcChannelsRawPreviousUpdateLoop[16] = app.mavlinkDrone.rcChannelsRaw[16];
        rcChannelsRawPreviousUpdateLoop[17] = app.mavlinkDrone.rcChannelsRaw[17];

        // The preview surface is handed over on every call.
        app.videoFeed.nativeInterface.setPreviewSurface(cameraSurface);
        {
            int selectedVideoFeedFormat = app.videoFeed.nativeInterface.getSelectedFormat();
            int width = app.videoFeed.nativeInterface.getWidthOfFormat(selectedVideoFeedFormat);
            int height = app.videoFeed.nativeInterface.getHeightOfFormat(selectedVideoFeedFormat);
            // Only a positive width and height from the selected format change the aspect ratio.
            if (width > 0 && height > 0) {
                cameraView.setAspectRatio(width, height);
            }

            // The feed is chosen once, after a surface exists. Primary is preferred over
            // secondary. If neither is available, the choice is retried on the next call.
            if (initializedVideoFeed == false) {
                if (cameraSurface != null) {
                    if (app.mavlinkDrone.hasPrimaryVideo()) {
                        cameraVideoFeed = 1;
                        initializedVideoFeed = true;
                    } else if (app.mavlinkDrone.hasSecondaryVideo()) {
                        cameraVideoFeed = 2;
                        initializedVideoFeed = true;
                    }
                }
            }
        }
        // Feed 0 means no feed is selected, so the camera view is hidden.
        if (cameraVideoFeed != 0) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            cameraView.setVisibility(View.GONE);
        }

        // Transect rows are refreshed only while their list is on screen.
        if (transectSettingsList.getVisibility() == View.VISIBLE) {
            transectHeading.setDescription(app.preferences.getTransectZigZagHeading() + "\u00b0");
            transectSpacing.setDescription(app.unitFormatter.formatDistance(app.preferences.getDistanceBetweenTransects()));
            transectOvershootDistance.setDescription(app.unitFormatter.formatDistance(app.preferences.getTransectOvershootDistance()));
            this.transectPurpose.updateDescription();
            transectRegionArea.setDescription(app.unitFormatter.formatArea(app.transectRegion.area));

            int transectPurpose = app.preferences.getTransectPurpose();
            // Purpose 2 shows the altitude, speed, photo and camera rows. Purpose 1 shows
            // altitude, speed and the active-path time and distance. Any other value hides them
            // all.
            if (transectPurpose == 2) {
                // snapMode 0 shows the AGL altitude slider, any other value the ATL one. The
                // waypoint settings follow the same rule.
                if (app.preferences.snapMode.get() == 0) {
                    transectAltitudeAgl.setVisibility(View.VISIBLE);
                    transectAltitudeAtl.setVisibility(View.GONE);
                } else {
                    transectAltitudeAgl.setVisibility(View.GONE);
                    transectAltitudeAtl.setVisibility(View.VISIBLE);
                }
                transectAltitudeAgl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get()));
                transectAltitudeAtl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAtl.get()));
                transectCruiseSpeed.setVisibility(View.VISIBLE);
                transectCruiseSpeed.setDescription(app.unitFormatter.formatSpeed(app.preferences.getCruiseSpeedPreference()));
                transectTimeAlongActivePath.setVisibility(View.GONE);
                transectHorizontalDistanceAlongActivePath.setVisibility(View.GONE);
                transectPhotoOverlap.setVisibility(View.VISIBLE);
                transectEstimatedNumPhotos.setVisibility(View.VISIBLE);
                transectPhotoPeriod.setVisibility(View.VISIBLE);
                updateTransectPhotoPeriodAndDistanceDescriptions();

                transectSelectCamera.setVisibility(View.VISIBLE);
                updateTransectSelectCamera();

                // Same -1 convention as above. If the specs lookup returns the default instance,
                // the descriptions are cleared to null.
                int transectCameraDjiIndex = app.preferences.getCameraParametersSetForMapping();
                if (transectCameraDjiIndex == -1) {
                    transectCustomCameraVerticalFov.setVisibility(View.VISIBLE);
                    transectCustomCameraHorizontalFov.setVisibility(View.VISIBLE);
                    transectCustomCameraVerticalFov.setDescription(UnitFormatter.formatAngle(app.preferences.getCustomCameraVerticalFovForMapping()));
                    transectCustomCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(app.preferences.getCustomCameraHorizontalFovForMapping()));
                    transectDjiCameraVerticalFov.setVisibility(View.GONE);
                    transectDjiCameraHorizontalFov.setVisibility(View.GONE);
                } else {
                    transectDjiCameraVerticalFov.setVisibility(View.VISIBLE);
                    transectDjiCameraHorizontalFov.setVisibility(View.VISIBLE);
                    CameraSpecs specs = app.mavlinkDrone.getCameraSpecs(transectCameraDjiIndex);
                    if (specs != CameraSpecs.default_CameraSpecs) {
                        transectDjiCameraVerticalFov.setDescription(UnitFormatter.formatAngle(specs.verticalFov));
                        transectDjiCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(specs.horizontalFov));
                    } else {
                        transectDjiCameraVerticalFov.setDescription(null);
                        transectDjiCameraHorizontalFov.setDescription(null);
                    }
                    transectCustomCameraVerticalFov.setVisibility(View.GONE);
                    transectCustomCameraHorizontalFov.setVisibility(View.GONE);
                }
            } else if (transectPurpose == 1) {
                if (app.preferences.snapMode.get() == 0) {
                    transectAltitudeAgl.setVisibility(View.VISIBLE);
                    transectAltitudeAtl.setVisibility(View.GONE);
                } else {
                    transectAltitudeAgl.setVisibility(View.GONE);
                    transectAltitudeAtl.setVisibility(View.VISIBLE);
                }
                transectAltitudeAgl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get()));
                transectAltitudeAtl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAtl.get()));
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
                transectAltitudeAgl.setVisibility(View.GONE);
                transectAltitudeAtl.setVisibility(View.GONE);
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
        }

        if (waypointSettingsList.getVisibility() == View.VISIBLE) {
            if (app.preferences.snapMode.get() == 0) {
                snapAltitudeAgl.setVisibility(View.VISIBLE);
                snapAltitudeAtl.setVisibility(View.GONE);
            } else {
                snapAltitudeAgl.setVisibility(View.GONE);
                snapAltitudeAtl.setVisibility(View.VISIBLE);
            }
            snapMode.updateDescription();
            snapAltitudeAgl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get()));
            snapAltitudeAtl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAtl.get()));
            waypointHeading.updateDescription();
        }

        double searchMinLatitude = 10000.0;
        double searchMaxLatitude = -10000.0;
        double searchMinLongitude = 10000.0;
        double searchMaxLongitude = -10000.0;
        if (app.mavlinkDrone != null) {
            double droneLatitude = app.mavlinkDrone.getDroneLatitude();
            if (!Double.isNaN(droneLatitude)) {
                if (droneLatitude < searchMinLatitude) {
                    searchMinLatitude = droneLatitude;
                }
                if (droneLatitude > searchMaxLatitude) {
                    searchMaxLatitude = droneLatitude;
                }
            }
            double droneLongitude = app.mavlinkDrone.getDroneLongitude();
            if (!Double.isNaN(droneLongitude)) {
                if (droneLongitude < searchMinLongitude) {
                    searchMinLongitude = droneLongitude;
                }
                if (droneLongitude > searchMaxLongitude) {
                    searchMaxLongitude = droneLongitude;
                }
            }
            double homeLatitude = app.mavlinkDrone.getHomeLatitude();
            if (!Double.isNaN(homeLatitude)) {
                if (homeLatitude < searchMinLatitude) {
                    searchMinLatitude = homeLatitude;
                }
                if (homeLatitude > searchMaxLatitude) {
                    searchMaxLatitude = homeLatitude;
                }
            }
            double homeLongitude = app.mavlinkDrone.getHomeLongitude();
            if (!Double.isNaN(homeLongitude)) {
                if (homeLongitude < searchMinLongitude) {
                    searchMinLongitude = homeLongitude;
                }
                if (homeLongitude > searchMaxLongitude) {
                    searchMaxLongitude = homeLongitude;
                }
            }
        }
        WaypointsManager waypointsManager = app.waypointsManager;
        // Every waypoint widens the box that elevations are requested for, whether or not the
        // drone is connected.
        for (int i = 0; i < waypointsManager.waypoints.size(); i++) {
            WaypointInfo waypointInfo = waypointsManager.waypoints.get(i);
            if (waypointInfo.position.latitude < searchMinLatitude) {
                searchMinLatitude = waypointInfo.position.latitude;
            }
            if (waypointInfo.position.latitude > searchMaxLatitude) {
                searchMaxLatitude = waypointInfo.position.latitude;
            }
            if (waypointInfo.position.longitude < searchMinLongitude) {
                searchMinLongitude = waypointInfo.position.longitude;
            }
            if (waypointInfo.position.longitude > searchMaxLongitude) {
                searchMaxLongitude = waypointInfo.position.longitude;
            }
        }
        // The min sentinels start at 10000 and the max sentinels at -10000, outside any real
        // latitude or longitude. Any valid point replaces both ends of its axis, so max < min
        // means no drone, home or waypoint position was found.
        final boolean noLocationsToLookAt = (searchMaxLatitude < searchMinLatitude || searchMaxLongitude < searchMinLongitude);
        if (noLocationsToLookAt) {
            double doubleBuffer[] = new double[4];
            map.projection.visibleRegion(doubleBuffer);
            // The buffer is read as latitudes at [0] and [2] and longitudes at [1] and [3]. Its
            // centre is their midpoint.
            double centerLatitude = (doubleBuffer[0] + doubleBuffer[2])/2;
            double centerLongitude = (doubleBuffer[1] + doubleBuffer[3])/2;
            LatLngToMeters userProjection = new LatLngToMeters(centerLatitude, centerLongitude);
            double corner0x = userProjection.x(doubleBuffer[1]);
            double corner0y = userProjection.y(doubleBuffer[0]);
            // This is the distance from the centre to one corner, half the diagonal, not the full
            // width. For a corner at x = 1200 m and y = 900 m it comes to 1500 m.
            double mapWidth = Math.sqrt(corner0x*corner0x + corner0y*corner0y);
            // With nothing to look at, elevations are requested only while the visible map is
            // small enough, keeping the fixed 3000 m request around the view centre.
            if (mapWidth <= 3000.0) {
                app.elevationMapManager.requestElevationsAround(centerLatitude, centerLongitude, 3000.0);
            }
        } else {
            //Request elevations around the box of locations to look at, at least 3000 m across
            double centerLatitude = (searchMinLatitude + searchMaxLatitude)/2;
            double centerLongitude = (searchMinLongitude + searchMaxLongitude)/2;
            LatLngToMeters userProjection = new LatLngToMeters(centerLatitude, centerLongitude);
            double corner0x = userProjection.x(searchMaxLongitude);
            double corner0y = userProjection.y(searchMaxLatitude);
            // Half the box diagonal again. A single point gives 0, which the next step raises to
            // the 3000 m floor.
            double mapWidth = Math.sqrt(corner0x*corner0x + corner0y*corner0y);
            if (mapWidth < 3000.0) {
                mapWidth = 3000.0;
            }
            app.elevationMapManager.requestElevationsAround(centerLatitude, centerLongitude, mapWidth);
        }

        // The legend shows only when the elevation map is embedded in the map, the camera is not
        // maximized, and none of the profile, overlay, mission or transect panels is open.
        if (map.hasEmbedded(StaticApp.getInstance().elevationMapManager) && waypointProfileView.getVisibility() != View.VISIBLE && cameraView.maximized == false && overlaysList.getVisibility() != View.VISIBLE && missionsListLayout.getVisibility() != View.VISIBLE && transectSettingsList.getVisibility() != View.VISIBLE) {
            double[] elevationInfo = app.elevationMapManager.getMinAndMaxElevation();
            elevationLegend.setLegendInfo(
                    app.elevationMapManager.getHeight(app.mavlinkDrone.getHomeLatitude(), app.mavlinkDrone.getHomeLongitude()),
                    app.elevationMapManager.getHeight(app.mavlinkDrone.getHomeLatitude(), app.mavlinkDrone.getHomeLongitude()),
                    app.elevationMapManager.getHeight(app.mavlinkDrone.getDroneLatitude(), app.mavlinkDrone.getDroneLongitude()),
                    app.mavlinkDrone.getAltitudeAboveReferenceLocation(),
                    elevationInfo[0],
                    elevationInfo[1],
                    app.mavlinkDrone.isFlying(),
                    app.mavlinkDrone.getNumPropellers()
            );
            elevationSideBar.setVisibility(View.VISIBLE);
            // Padding is recomputed only when the sidebar width changes, not on every call.
            if (elevationSideBar.getWidth() != elevationLegendPaddingRequired) {
                elevationLegendPaddingRequired = elevationSideBar.getWidth();
                updateMapPadding();
            }
            elevationLegendPaddingRequired = elevationSideBar.getWidth();
        } else {
            elevationSideBar.setVisibility(View.GONE);
            // Padding is recomputed only when the legend was previously taking space.
            if (elevationLegendPaddingRequired != 0) {
                elevationLegendPaddingRequired = 0;
                updateMapPadding();
            }
            elevationLegendPaddingRequired = 0;
        }

        // The Ignis panel is shown for payload types 1 and 2, or for type 0 when the control
        // interface is 1 or 2.
        if (app.isPayloadEnabled() && (app.payload.payloadType == 1 || app.payload.payloadType == 2 || (app.payload.payloadType == 0 && (app.preferences.getIgnisControlInterface() == 1 || app.preferences.getIgnisControlInterface() == 2)))) {
            ignisButton.setVisibility(View.VISIBLE);
            if (app.payload.ignisThroughDrone.isConditionRed()) {
                ignisStatus.setTextColor(Color.RED);
            } else if (app.payload.ignisThroughDrone.isConditionYellow()) {
                ignisStatus.setTextColor(Color.YELLOW);
            } else {
                ignisStatus.setTextColor(Color.WHITE);
            }
            if (app.payload.ignisThroughDrone.canStartDropping()) {
                ignisStartButton.setTextColor(white);
            } else {
                ignisStartButton.setTextColor(grey);
            }
            if (app.payload.ignisThroughDrone.isConditionRed()) {
                ignisIcon.setImageResource(R.drawable.ignition_sphere_icon_red);
                ignisDropCount.setTextColor(Color.RED);
            } else if (app.payload.ignisThroughDrone.isConditionYellow()) {
                ignisIcon.setImageResource(R.drawable.ignition_sphere_icon_yellow);
                ignisDropCount.setTextColor(Color.YELLOW);
            } else {
                ignisIcon.setImageResource(R.drawable.ignition_sphere_icon);
                ignisDropCount.setTextColor(Color.WHITE);
            }
            if (app.payload.ignisThroughDrone.isHighTemperature()) {
                ignisTemperature.setTextColor(Color.RED);
            } else {
                ignisTemperature.setTextColor(Color.WHITE);
            }
            if (app.payload.ignisThroughDrone.isDropping()) {
                // One full turn per second while dropping. 250 ms after the start the icon is at
                // 90 degrees.
                ignisIcon.setRotation((nowMillis - app.payload.ignisThroughDrone.timeDroppingStarted) * 360 / 1000);
            } else {
                ignisIcon.setRotation(0.0f);
            }
            if (app.payload.ignisThroughDrone.knowsTemperature()) {
                ignisTemperature.setText(app.unitFormatter.formatTemperature(app.payload.ignisThroughDrone.getTemperatureCelsius()));
            } else {
                ignisTemperature.setText(app.unitFormatter.formatUnknownTemperature());
            }
            // Interface 1 drops by period, so the spacing readout is hidden, matching the mission
            // stats call above.
            if (app.preferences.getIgnisControlInterface() == 1) {
                ignisDropSpacing.setVisibility(View.GONE);
            } else {
                ignisDropSpacing.setVisibility(View.VISIBLE);
                ignisDropSpacing.setText(app.unitFormatter.formatDistance(app.preferences.getIgnis2DropSpacingPreference()));
            }
            if (app.payload.ignisThroughDrone.isConnected()) {
                ignisDropCount.setText(String.format("%d", app.payload.ignisThroughDrone.getDropCountThisFlight()));
            } else {
                ignisDropCount.setText(StaticApp.getStr(R.string.unknown_char));
            }

            double ignisBatteryVoltage = app.payload.ignisThroughDrone.getBatteryVoltage();
            {
                this.ignisBatteryVoltage.setText(StaticApp.getStr(R.string.format_volts, ignisBatteryVoltage));

                double minVoltage = app.payload.ignisThroughDrone.getMinBatteryVoltage();
                double maxVoltage = app.payload.ignisThroughDrone.getMaxBatteryVoltage();
                // The voltage range is split into eighths with the same blink pattern as the drone
                // battery. With min 6.0 and max 8.4, d is 0.3, so 6.25 V blinks between levels 1
                // and 0.
                double d = (maxVoltage - minVoltage)/8;
                if (ignisBatteryVoltage <= minVoltage) {
                    ignisBattery.setImageResource(R.drawable.battery_0);
                } else if (ignisBatteryVoltage <= minVoltage + d) {
                    if (blinkPhase) {
                        ignisBattery.setImageResource(R.drawable.battery_1);
                    } else {
                        ignisBattery.setImageResource(R.drawable.battery_0);
                    }
                } else if (ignisBatteryVoltage <= minVoltage + 2*d) {
                    ignisBattery.setImageResource(R.drawable.battery_1);
                } else if (ignisBatteryVoltage <= minVoltage + 3*d) {
                    if (blinkPhase) {
                        ignisBattery.setImageResource(R.drawable.battery_2);
                    } else {
                        ignisBattery.setImageResource(R.drawable.battery_1);
                    }
                } else if (ignisBatteryVoltage <= minVoltage + 4*d) {
                    ignisBattery.setImageResource(R.drawable.battery_2);
                } else if (ignisBatteryVoltage <= minVoltage + 5*d) {
                    if (blinkPhase) {
                        ignisBattery.setImageResource(R.drawable.battery_3);
                    } else {
                        ignisBattery.setImageResource(R.drawable.battery_2);
                    }
                } else if (ignisBatteryVoltage <= minVoltage + 6*d) {
                    ignisBattery.setImageResource(R.drawable.battery_3);
                } else if (ignisBatteryVoltage <= minVoltage + 7*d) {
                    if (blinkPhase) {
                        ignisBattery.setImageResource(R.drawable.battery_4);
                    } else {
                        ignisBattery.setImageResource(R.drawable.battery_3);
                    }
                } else {
                    ignisBattery.setImageResource(R.drawable.battery_4);
                }
            }

            ignisStatus.setText(app.payload.ignisThroughDrone.getStatus());

            checkIgnisEmergencyReleaseConfirmationMenu();

            // The submenu opens only when the notification count has grown since the last call.
            // Storing the count right after keeps it from reopening every frame.
            if (app.payload.ignisThroughDrone.getNumNotifications() > numIgnisNotifications) {
                showSubMenus(ignisSubMenu, null);
            }
            numIgnisNotifications = app.payload.ignisThroughDrone.getNumNotifications();
        } else {
            ignisButton.setVisibility(View.GONE);
        }

        // The water sampler panel is shown for payload type 3, or for type 0 with control
        // interface 3.
        if (app.isPayloadEnabled() && (app.payload.payloadType == 3 || (app.payload.payloadType == 0 && app.preferences.getIgnisControlInterface() == 3))) {
            waterSamplerButton.setVisibility(View.VISIBLE);

            // The pumping icons need status bit 0 set and the sampler in the water.
            if ((app.payload.waterSampler.statusBits & 1) != 0 && app.payload.waterSampler.isInTheWater()) {
                if (app.payload.waterSampler.isFull()) {
                    waterSamplerIconRight.setImageResource(R.drawable.ws_full_pumping);
                } else {
                    waterSamplerIconRight.setImageResource(R.drawable.ws_half_pumping);
                }
            } else {
                if (app.payload.waterSampler.isFull()) {
                    waterSamplerIconRight.setImageResource(R.drawable.ws_full);
                } else if ((app.payload.waterSampler.statusBits & 0x10) != 0) {
                    waterSamplerIconRight.setImageResource(R.drawable.ws_half);
                } else {
                    waterSamplerIconRight.setImageResource(R.drawable.ws_empty);
                }
            }
            if (app.payload.waterSampler.isInTheWater()) {
                waterSamplerIconLeft.setImageResource(R.drawable.ws_wet);
            } else {
                waterSamplerIconLeft.setImageResource(R.drawable.ws_dry);
            }

            // Temperature arrives in tenths of a degree, so 235 shows 23.5 °C.
            waterSamplerTemperature.setText(app.unitFormatter.formatTemperature(((double) app.payload.waterSampler.pressureTempTenthsC)/10.0));

            // Voltage arrives in tenths of a volt, so 124 becomes 12.4 V.
            double waterSamplerBatteryVoltage = (double)app.payload.waterSampler.batteryVoltageTenthsV/10.0;
            {
                this.waterSamplerBatteryVoltage.setText(StaticApp.getStr(R.string.format_volts, waterSamplerBatteryVoltage));

                double minVoltage = app.payload.waterSampler.getMinBatteryVoltage();
                double maxVoltage = app.payload.waterSampler.getMaxBatteryVoltage();
                double d = (maxVoltage - minVoltage)/8;
                if (waterSamplerBatteryVoltage <= minVoltage) {
                    waterSamplerBattery.setImageResource(R.drawable.battery_0);
                } else if (waterSamplerBatteryVoltage <= minVoltage + d) {
                    if (blinkPhase) {
                        waterSamplerBattery.setImageResource(R.drawable.battery_1);
                    } else {
                        waterSamplerBattery.setImageResource(R.drawable.battery_0);
                    }
                } else if (waterSamplerBatteryVoltage <= minVoltage + 2*d) {
                    waterSamplerBattery.setImageResource(R.drawable.battery_1);
                } else if (waterSamplerBatteryVoltage <= minVoltage + 3*d) {
                    if (blinkPhase) {
                        waterSamplerBattery.setImageResource(R.drawable.battery_2);
                    } else {
                        waterSamplerBattery.setImageResource(R.drawable.battery_1);
                    }
                } else if (waterSamplerBatteryVoltage <= minVoltage + 4*d) {
                    waterSamplerBattery.setImageResource(R.drawable.battery_2);
                } else if (waterSamplerBatteryVoltage <= minVoltage + 5*d) {
                    if (blinkPhase) {
                        waterSamplerBattery.setImageResource(R.drawable.battery_3);
                    } else {
                        waterSamplerBattery.setImageResource(R.drawable.battery_2);
                    }
                } else if (waterSamplerBatteryVoltage <= minVoltage + 6*d) {
                    waterSamplerBattery.setImageResource(R.drawable.battery_3);
                } else if (waterSamplerBatteryVoltage <= minVoltage + 7*d) {
                    if (blinkPhase) {
                        waterSamplerBattery.setImageResource(R.drawable.battery_4);
                    } else {
                        waterSamplerBattery.setImageResource(R.drawable.battery_3);
                    }
                } else {
                    waterSamplerBattery.setImageResource(R.drawable.battery_4);
                }
            }

            // The raw status bits are shown in hex, so 17 shows "11".
            waterSamplerStatus.setText(Integer.toHexString(app.payload.waterSampler.statusBits));
        } else {
            waterSamplerButton.setVisibility(View.GONE);
        }

        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        // Tool 1 is the line tool, 2 the eraser and 3 the marker. The line color is matched
        // exactly against the palette's ARGB values, and any other color falls back to the red
        // icon.
        if (kmzEditor.getCurrentTool() == 1) {
            if (kmzEditor.currentColor == 0xFFDD0000) {
                lineToolButton.setImageResource(R.drawable.line_tool_red);
            } else if (kmzEditor.currentColor == 0xFFDD7000) {
                lineToolButton.setImageResource(R.drawable.line_tool_orange);
            } else if (kmzEditor.currentColor == 0xFFFFDD00) {
                lineToolButton.setImageResource(R.drawable.line_tool_yellow);
            } else if (kmzEditor.currentColor == 0xFF00CCCA) {
                lineToolButton.setImageResource(R.drawable.line_tool_aqua);
            } else if (kmzEditor.currentColor == 0xFF0064E3) {
                lineToolButton.setImageResource(R.drawable.line_tool_blue);
            } else if (kmzEditor.currentColor == 0xFF83029E) {
                lineToolButton.setImageResource(R.drawable.line_tool_purple);
            } else if (kmzEditor.currentColor == 0xFFFFFFFF) {
                lineToolButton.setImageResource(R.drawable.line_tool_white);
            } else {
                lineToolButton.setImageResource(R.drawable.line_tool_red);
            }
        } else {
            lineToolButton.setImageResource(R.drawable.line_tool_deselected);
        }
        if (kmzEditor.getCurrentTool() == 2) {
            eraserToolButton.setImageResource(R.drawable.eraser_tool_selected);
        } else {
            eraserToolButton.setImageResource(R.drawable.eraser_tool);
        }
        if (kmzEditor.getCurrentTool() == 3) {
            // Marker values outside 0 to 4 fall back to the flag icon.
            if (kmzEditor.currentMarker == 0) {
                markerToolButton.setImageResource(R.drawable.flag_white_icon_selected);
            } else if (kmzEditor.currentMarker == 1) {
                markerToolButton.setImageResource(R.drawable.fire_icon_selected);
            } else if (kmzEditor.currentMarker == 2) {
                markerToolButton.setImageResource(R.drawable.smoke_icon_selected);
            } else if (kmzEditor.currentMarker == 3) {
                markerToolButton.setImageResource(R.drawable.heat_icon_selected);
            } else if (kmzEditor.currentMarker == 4) {
                markerToolButton.setImageResource(R.drawable.obstruction_icon_selected);
            } else {
                markerToolButton.setImageResource(R.drawable.flag_white_icon_selected);
            }
        } else {
            if (kmzEditor.currentMarker == 0) {
                markerToolButton.setImageResource(R.drawable.flag_white_icon);
            } else if (kmzEditor.currentMarker == 1) {
                markerToolButton.setImageResource(R.drawable.fire_icon);
            } else if (kmzEditor.currentMarker == 2) {
                markerToolButton.setImageResource(R.drawable.smoke_icon);
            } else if (kmzEditor.currentMarker == 3) {
                markerToolButton.setImageResource(R.drawable.heat_icon);
            } else if (kmzEditor.currentMarker == 4) {
                markerToolButton.setImageResource(R.drawable.obstruction_icon);
            } else {
                markerToolButton.setImageResource(R.drawable.flag_white_icon);
            }
        }
        // A path color outside the palette shows the no-color icon.
        if (kmzEditor.dronePathColor == 0xFFDD0000) {
            dronePathColorButton.setImageResource(R.drawable.drone_path_red);
        } else if (kmzEditor.dronePathColor == 0xFFDD7000) {
            dronePathColorButton.setImageResource(R.drawable.drone_path_orange);
        } else if (kmzEditor.dronePathColor == 0xFFFFDD00) {
            dronePathColorButton.setImageResource(R.drawable.drone_path_yellow);
        } else if (kmzEditor.dronePathColor == 0xFF00CCCA) {
            dronePathColorButton.setImageResource(R.drawable.drone_path_aqua);
        } else if (kmzEditor.dronePathColor == 0xFF0064E3) {
            dronePathColorButton.setImageResource(R.drawable.drone_path_blue);
        } else if (kmzEditor.dronePathColor == 0xFF83029E) {
            dronePathColorButton.setImageResource(R.drawable.drone_path_purple);
        } else if (kmzEditor.dronePathColor == 0xFFFFFFFF) {
            dronePathColorButton.setImageResource(R.drawable.drone_path_white);
        } else {
            dronePathColorButton.setImageResource(R.drawable.drone_path_no_color);
        }

        // Rows are rebuilt in place while the list is not GONE. Position 0 is always the
        // blank-overlay row.
        if (editKmzsOpenFileList.getVisibility() != View.GONE) {
            int rowIndex = 0;
            {
                LinkRow blankOverlayRow;
                if (editKmzsOpenFileList.rows.size() <= rowIndex) {
                    blankOverlayRow = editKmzsOpenFileList.addLinkRow("Blank Overlay", new LinkRowCallbacks() {
                        @Override
                        public void onClick() {
                            app.kmzEditor.newKmz();
                            editKmzsOpenFileList.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // The cast relies on row 0 always having been created as this LinkRow.
                    blankOverlayRow = (LinkRow) editKmzsOpenFileList.rows.get(rowIndex);
                }
                blankOverlayRow.setTitle("Blank Overlay");
                blankOverlayRow.setDescription("Start a new blank overlay");
                blankOverlayRow.setVisibility(View.VISIBLE);
                blankOverlayRow.icon.setImageResource(R.drawable.file_icon);
                rowIndex++;
            }
            for (int cachedKmzIndex = 0; cachedKmzIndex < app.kmzCache.cachedKmzs.size(); cachedKmzIndex++) {
                Row row;
                // Rows are reused by position and never rebuilt. Row 0 is always the blank-overlay
                // row, so the row at position i + 1 always shows cache entry i. That keeps the
                // index captured by the LOAD and MERGE listeners pointing at the entry the row
                // displays.
                if (rowIndex < editKmzsOpenFileList.rows.size()) {
                    row = editKmzsOpenFileList.rows.get(rowIndex);
                } else {
                    row = editKmzsOpenFileList.addDisplayRow("");
                    row.changeType(2);
                    row.contents.setOrientation(LinearLayout.HORIZONTAL);
                    // The loop variable changes on every pass, so an anonymous class cannot
                    // capture it directly. initialize() copies the current value into a field
                    // instead.
                    row.addButton("LOAD", -1, new View.OnClickListener() {
                        int kmzOverlayIndex;
                        View.OnClickListener initialize(int kmzOverlayIndex) {
                            this.kmzOverlayIndex = kmzOverlayIndex;
                            return this;
                        }

                        @Override
                        public void onClick(View v) {
                            Kmz kmz = app.kmzCache.cachedKmzs.get(kmzOverlayIndex);
                            app.kmzEditor.openKmz(kmz);
                        }
                    }.initialize(cachedKmzIndex));
                    row.addButton("MERGE", -1, new View.OnClickListener() {
                        int kmzOverlayIndex;
                        View.OnClickListener initialize(int kmzOverlayIndex) {
                            this.kmzOverlayIndex = kmzOverlayIndex;
                            return this;
                        }

                        @Override
                        public void onClick(View v) {
                            Kmz kmz = app.kmzCache.cachedKmzs.get(kmzOverlayIndex);
                            app.kmzEditor.mergeKmz(kmz);
                        }
                    }.initialize(cachedKmzIndex));
                }
                // Title, description and icon are rebound on every call, so a reused row always
                // shows the entry at its position.
                Kmz kmz = app.kmzCache.cachedKmzs.get(cachedKmzIndex);
                row.setTitle(kmz.getFileName());
                row.setDescription(kmz.getLastModifiedTimeString());
                row.setVisibility(View.VISIBLE);
                row.setIcon(kmz.icon);
                rowIndex++;
            }
            // Rows beyond the current cache size are hidden rather than removed, so they can be
            // reused later if the cache grows again.
            for (; rowIndex < editKmzsOpenFileList.rows.size(); rowIndex++) {
                Row row = editKmzsOpenFileList.rows.get(rowIndex);
                row.setVisibility(View.GONE);
            }
        }
        // Same in-place reuse as the open list, with position 0 fixed to "New File".
        if (editKmzsSaveFileList.getVisibility() != View.GONE) {
            int rowIndex = 0;
            {
                LinkRow newFileRow;
                if (editKmzsSaveFileList.rows.size() <= rowIndex) {
                    newFileRow = editKmzsSaveFileList.addLinkRow("New File", new LinkRowCallbacks() {
                        @Override
                        public void onClick() {
                            app.kmzEditor.saveKmz(null);
                        }
                    });
                } else {
                    newFileRow = (LinkRow) editKmzsSaveFileList.rows.get(rowIndex);
                }
                newFileRow.setTitle("New File");
                newFileRow.setDescription("Save as a new file");
                newFileRow.setVisibility(View.VISIBLE);
                newFileRow.icon.setImageResource(R.drawable.file_icon);
                rowIndex++;
            }
            for (int cachedKmzIndex = 0; cachedKmzIndex < app.kmzCache.cachedKmzs.size(); cachedKmzIndex++) {
                ExportedKmzRow row;
                Kmz kmz = app.kmzCache.cachedKmzs.get(cachedKmzIndex);
                // Entries that are not in the exported directory are skipped. Row positions here
                // therefore do not line up with cache indices, which is why each row is rebound
                // with update() instead of capturing an index.
                if (!kmz.existsInExportedKmzsDirectory) {
                    continue;
                }
                if (rowIndex < editKmzsSaveFileList.rows.size()) {
                    // The cast relies on row 0 being the "New File" LinkRow and every later row
                    // being created by addExportedKmzRow.
                    row = (ExportedKmzRow) editKmzsSaveFileList.rows.get(rowIndex);
                } else {
                    row = editKmzsSaveFileList.addExportedKmzRow();
                }
                // update() is given the map as well as the kmz.
                row.update(kmz, map);
                row.setVisibility(View.VISIBLE);
                rowIndex++;
            }
            for (; rowIndex < editKmzsSaveFileList.rows.size(); rowIndex++) {
                Row row = editKmzsSaveFileList.rows.get(rowIndex);
                row.setVisibility(View.GONE);
            }
        }
        // Undo and redo labels come from each stack, and their color shows whether the action is
        // available. The transect, waypoint and geofence stacks below follow the same pattern.
        undoEditKmzButton.setText(app.kmzEditor.undoableActionStack.formatUndoText());
        if (app.kmzEditor.undoableActionStack.undoAvailable()) {
            undoEditKmzButton.setTextColor(white);
        } else {
            undoEditKmzButton.setTextColor(grey);
        }
        redoEditKmzButton.setText(app.kmzEditor.undoableActionStack.formatRedoText());
        if (app.kmzEditor.undoableActionStack.redoAvailable()) {
            redoEditKmzButton.setTextColor(white);
        } else {
            redoEditKmzButton.setTextColor(grey);
        }

        undoTransectButton.setText(app.transectRegion.formatUndoText());
        redoTransectButton.setText(app.transectRegion.formatRedoText());
        if (app.transectRegion.undoAvailable()) {
            undoTransectButton.setTextColor(white);
        } else {
            undoTransectButton.setTextColor(grey);
        }
        if (app.transectRegion.redoAvailable()) {
            redoTransectButton.setTextColor(white);
        } else {
            redoTransectButton.setTextColor(grey);
        }

        undoWaypointsButton.setText(app.waypointsManager.formatUndoText());
        redoWaypointsButton.setText(app.waypointsManager.formatRedoText());
        if (app.waypointsManager.undoAvailable()) {
            undoWaypointsButton.setTextColor(white);
        } else {
            undoWaypointsButton.setTextColor(grey);
        }
        if (app.waypointsManager.redoAvailable()) {
            redoWaypointsButton.setTextColor(white);
        } else {
            redoWaypointsButton.setTextColor(grey);
        }

        {
            // The centre-on-user button is lit only while a user location is known.
            LatLng userLatLng = UserLocationAnnotation.getUserLatLng();
            if (userLatLng != null) {
                centerMapOnUserButton.setTextColor(white);
            } else {
                centerMapOnUserButton.setTextColor(grey);
            }
        }

        undoGeofenceButton.setText(app.geofence.formatUndoText());
        redoGeofenceButton.setText(app.geofence.formatRedoText());
        if (app.geofence.undoAvailable()) {
            undoGeofenceButton.setTextColor(white);
        } else {
            undoGeofenceButton.setTextColor(grey);
        }
        if (app.geofence.redoAvailable()) {
            redoGeofenceButton.setTextColor(white);
        } else {
            redoGeofenceButton.setTextColor(grey);
        }

        final LatLng userLatLng = UserLocationAnnotation.getUserLatLng();
        if (userLatLng != null) {
            // Centres on the user only if no drone fix already centred the map earlier in this
            // call or an earlier one. It uses the same 2000 m zoom floor.
            if (mapCentered == false) {
                double userMinZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, userLatLng.latitude);
                double mapZoom = map.projection.zoom();
                if (mapZoom < userMinZoom) {
                    mapZoom = userMinZoom;
                }
                map.moveCamera(userLatLng.latitude, userLatLng.longitude, mapZoom, 0.0);
                mapCentered = true;
            }
        }

        for (int i = 0; i < missionsList.rows.size(); i++) {
            // The cast relies on missionsList holding only MissionRow rows.
            MissionRow missionRow = (MissionRow) missionsList.rows.get(i);
            missionRow.update();
        }

        //Ignis auto emergency release warning
        {
            // A negative deadline means no automatic release is scheduled. The countdown runs only
            // while the deadline is still ahead.
            if (StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter >= 0
            && System.currentTimeMillis() < StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter) {
                autoEmergencyReleaseTimerStringBuilder.setLength(0);
                autoEmergencyReleaseTimerStringBuilder.append("Ignis will automatically Emg Release in ");
                // Integer division truncates the remaining time, so 12,999 ms shows 12 seconds.
                autoEmergencyReleaseTimerStringBuilder.append((StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter - System.currentTimeMillis()) / 1000);
                autoEmergencyReleaseTimerStringBuilder.append(" seconds");
                ignisAutoEmergencyReleaseTimerText.setText(autoEmergencyReleaseTimerStringBuilder.toString());
                showSubMenus(ignisSubMenu, ignisAutoEmergencyReleaseMenu);
            } else {
                // The menu is closed only if it is still showing, so other submenus are not reset
                // on every call.
                if (ignisAutoEmergencyReleaseMenu.getVisibility() != View.GONE) {
                    showSubMenus(ignisSubMenu, null);
                }
            }
        }
    }
}
