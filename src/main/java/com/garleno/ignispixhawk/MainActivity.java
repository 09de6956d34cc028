/*
 * Runs a drone ground-station screen: a map that can be swapped for a full-screen camera view, a
 * status bar with signal, battery, speed, altitude and distance readouts, and menus of flight
 * commands and video sources. onCreate inflates the layout, caches the views and wires the
 * listeners that move between map and full-screen video and that track the camera texture's
 * Surface. The on-click methods toggle the menus, send commands to the application's shared drone
 * object or store the chosen video source. render, run repeatedly by the base class, reads the
 * drone and video feed and refreshes every indicator. It also forwards the camera Surface and
 * turns joystick and pinch input into gimbal and zoom commands, keeping flags between passes.
 */
package com.garleno.ignispixhawk;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleno.ignispixhawk.mavlink.MavlinkDroneUdp;
import com.garleno.ignispixhawk.mavlink.MavlinkUdpListener;
import com.garleno.sharedlibrary.BatteryDisplayVoltage;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.RequestDaFolderPermissionActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.hud.CameraView;
import com.garleno.sharedlibrary.hud.OnClickListener;

public class MainActivity extends PeriodicRenderingActivity {
    ///////////////////////////
    // Instance variables
    ///////////////////////////
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
    /**
     * Flipped by the battery button; when true the battery label shows volts even while a
     * percentage is known, from the next render pass on.
     */
    boolean preferVoltage = false;
    /**
     * Set when the camera view's texture becomes available and reset to null when it is destroyed;
     * render hands whatever it holds, null included, to the video feed on every pass.
     */
    Surface cameraSurface = null;

    ///////////////////////////////////////////////
    // Global view references
    ///////////////////////////////////////////////
    RelativeLayout mainLayout;
    LinearLayout droneStatusLayout;
    LinearLayout lowerDroneStatusLayout;
    TextView uasStatus;
    ImageView gpsSignalStrength;
    ImageView controllerSignalStrength;
    ImageView videoSignalStrength;
    TextView detailedStatus;
    ImageView uasBattery;
    TextView numGpsSatellites;
    TextView uasBatteryPercentage;
    TextView horizontalSpeed;
    TextView verticalSpeed;
    TextView distance;
    TextView altitude;
    LinearLayout controllerSubMenu;
    LinearLayout videoFeedSubMenu;
    LinearLayout detailedStatusSubMenu;
    LinearLayout confirmEmgDisarmSubSubMenu;
    TextView armMotorsButton;
    TextView autoTakeoffButton;
    TextView autoLandingButton;
    TextView autoRtlButton;
    TextView hoverButton;
    TextView disarmButton;
    TextView emgDisarmButton;
    CameraView cameraView;

    ///////////////////////////////////////////////
    // Helper functions
    ///////////////////////////////////////////////
    private void indicateTextViewIsClickable(TextView textView) {
        // Underline plus bold is how every tappable command and menu entry in this screen is
        // marked, since they are plain TextViews rather than buttons.
        textView.getPaint().setUnderlineText(true);
        textView.setTypeface(null, Typeface.BOLD);
    }

    ///////////////////////////////////////////////
    // Create
    ///////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Standard Android on-create method
        super.onCreate(savedInstanceState);

        // Load view from layout XML
        setContentView(R.layout.activity_main_herelink);
        HighContrastMap highContrastMap = (HighContrastMap) findViewById(R.id.high_contrast_map);
        // Tapping the map switches to full-screen video; the camera view's own click listener
        // below undoes each of these steps.
        highContrastMap.onClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                cameraView.setVisibility(View.VISIBLE); // Step one, maximize the video
                // FLAG_LAYOUT_NO_LIMITS is only set from API 19 on, and the immersive system UI
                // flags then hide both the status bar and the navigation bar.
                if (Build.VERSION.SDK_INT >= 19) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        };

        // Extract the important views
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        droneStatusLayout = (LinearLayout) findViewById(R.id.drone_status);
        lowerDroneStatusLayout = (LinearLayout) findViewById(R.id.lower_drone_status_bar);
        uasStatus = (TextView) findViewById(R.id.uas_status);
        gpsSignalStrength = (ImageView) findViewById(R.id.gps_signal_strength);
        controllerSignalStrength = (ImageView) findViewById(R.id.controller_signal_strength);
        videoSignalStrength = (ImageView) findViewById(R.id.camera_signal_strength);
        uasBattery = (ImageView) findViewById(R.id.uas_battery);
        numGpsSatellites = (TextView) findViewById(R.id.num_gps_satellites);
        uasBatteryPercentage = (TextView) findViewById(R.id.uas_battery_percentage);
        horizontalSpeed = (TextView) findViewById(R.id.horizontal_speed);
        verticalSpeed = (TextView) findViewById(R.id.vertical_speed);
        distance = (TextView) findViewById(R.id.distance);
        altitude = (TextView) findViewById(R.id.altitude);
        controllerSubMenu = (LinearLayout) findViewById(R.id.controller_sub_menu);
        armMotorsButton = (TextView) findViewById(R.id.arm);
        // The arm button is hidden from the start; render keeps recoloring it but never makes it
        // visible again.
        armMotorsButton.setVisibility(View.GONE);
        indicateTextViewIsClickable(armMotorsButton);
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
        videoFeedSubMenu = (LinearLayout) findViewById(R.id.video_feed_sub_menu);
        indicateTextViewIsClickable((TextView) findViewById(R.id.hdmi));
        indicateTextViewIsClickable((TextView) findViewById(R.id.nextvision));
        indicateTextViewIsClickable((TextView) findViewById(R.id.astromapping));
        detailedStatusSubMenu = (LinearLayout) findViewById(R.id.detailed_status_sub_menu);
        detailedStatus = (TextView) findViewById(R.id.detailed_status);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        // The camera view starts hidden but already maximized, so the map click only has to make
        // it visible for it to fill the screen.
        cameraView.setVisibility(View.GONE);
        cameraView.maximize();

        // Set a custom on-click listener
        cameraView.customOnClickListener = new OnClickListener(){
            @Override
            public void onClick(float viewX, float viewY, float viewWidth, float viewHeight) {
                cameraView.setVisibility(View.GONE); // Step one, minimize the video
                if (Build.VERSION.SDK_INT >= 19) {
                    // Clearing the no-limits flag and dropping the system UI flags back to
                    // LAYOUT_STABLE alone brings the status and navigation bars back.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        };

        // Set a custom listener
        cameraView.userSurfaceTextureListener = new TextureView.SurfaceTextureListener(){

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Wraps the texture in a Surface that render passes to the video feed on its next
                // pass.
                cameraSurface = new Surface(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {cameraSurface = null; return false;}

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
        };

        // Inform the camera view of the PIP position preference
        cameraView.pipPosition = app.mavlinkDrone.pictureInPicturePosition;

        // Configure HUD
        cameraView.hudInfo = app.mavlinkDrone.hudInfo;

        // Configure camera projections
        cameraView.visualCameraProjection = app.mavlinkDrone.camera0Projection;
        // Index 0 of the drone's projections goes to the visual camera and index 1 to the thermal
        // one, the same indices the zoom code in render uses.
        cameraView.thermalCameraProjection = app.mavlinkDrone.camera1Projection;
        cameraView.lltm = app.mavlinkDrone.cameraProjectionUpdateLltm;
        cameraView.drone = app.mavlinkDrone;
    }

    ///////////////////////////////////////////////
    // On-click methods
    ///////////////////////////////////////////////
    public void onClickCameraButton(View view) {
        // The detailed-status and video-feed menus open and close together, keyed on the
        // detailed-status menu's visibility; the controller menu and the emergency confirmation
        // are closed either way so only one group shows.
        if (detailedStatusSubMenu.getVisibility() == View.VISIBLE) {
            detailedStatusSubMenu.setVisibility(View.GONE);
            videoFeedSubMenu.setVisibility(View.GONE);
        }
        else {
            detailedStatusSubMenu.setVisibility(View.VISIBLE);
            videoFeedSubMenu.setVisibility(View.VISIBLE);
        }
        controllerSubMenu.setVisibility(View.GONE);
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }

    public void onClickControllerButton(View view) {
        // Toggles only the controller menu and closes every other menu, the mirror of
        // onClickCameraButton.
        if (controllerSubMenu.getVisibility() == View.VISIBLE) {
            controllerSubMenu.setVisibility(View.GONE);
        } else {
            controllerSubMenu.setVisibility(View.VISIBLE);
        }
        videoFeedSubMenu.setVisibility(View.GONE);
        detailedStatusSubMenu.setVisibility(View.GONE);
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }

    public void onClickArmMotors(View view) {
        // Each command method here does nothing when the application has no drone object, so a tap
        // before it exists is dropped silently.
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.armMotors();
        }
    }

    public void onClickAutoTakeoff(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.startAutoTakeoff();
        }
    }

    public void onClickAutoRTL(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.startRtl();
        }
    }

    public void onClickAutoLand(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.startAutoLand();
        }
    }

    public void onClickHover(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.stopAutoLandAndAutoTakeoff();
        }
    }

    public void onClickDisarm(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.disarmMotors();
        }
    }

    public void onClickEmgDisarm(View view) {
        // Emergency disarm takes two taps: this only shows the confirmation row, and the command
        // itself is sent from onClickConfirmEmgDisarm.
        confirmEmgDisarmSubSubMenu.setVisibility(View.VISIBLE);
    }

    public void onClickConfirmEmgDisarm(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.emergencyDisarmMotors();
        }
        // The confirmation closes whether or not a drone object existed to receive the command.
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }

    public void onClickCancelEmgDisarm(View view) {
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }

    public void onClickHdmi(View view) {
        // Stores source index 0; PeriodicDroneMonitor reads this preference every run and picks
        // the stream URL from it, with any value other than 0 or 1 giving the third stream.
        app.preferences.contrastAppVideoSource.set(0);
    }

    public void onClickNextvision(View view) {
        app.preferences.contrastAppVideoSource.set(1);
    }

    public void onClickAstroMapping(View view) {
        app.preferences.contrastAppVideoSource.set(2);
    }

    public void onClickUasBatteryButton(View view) {
        // Only flips the flag; the label changes on the next render pass.
        preferVoltage = !preferVoltage;
    }

    ///////////////////////////////////////////////
    // Periodic rendering everything related to the UI
    ///////////////////////////////////////////////
    boolean requestedGarleNoFolderPermission = false;

    @Override
    protected void render() {
        // Constants
        long currentTime = System.currentTimeMillis();
        // True in alternate half-second windows, so blinking icons swap image every 500 ms; at
        // 1200 ms, 1200/500 is 2, even, so false; at 1700 ms it is 3, odd, so true.
        boolean slowBlink = ((currentTime / 500) % 2) == 1;

        // Request permissions if not yet requested
        if (!app.requestedPermissions()) {
            // Checked on every pass, so permissions are asked for until the application reports
            // they were requested.
            app.requestPermissions(this);
        }

        // Once all permissions are granted, ask once for access to the drone amplified folder
        if ((app.missingPermissions().isEmpty()) && (!requestedGarleNoFolderPermission)) {
            // The folder request is started at most once per activity instance, and only once no
            // permissions are missing; the flag is set only when the request activity is actually
            // launched.
            if (!app.hasGarleNoFolderPermission()) {
                Intent requestDaFolderPermission = new Intent(this, RequestDaFolderPermissionActivity.class);
                startActivity(requestDaFolderPermission);
                requestedGarleNoFolderPermission = true;
            }
        }

        // Overall drone status
        uasStatus.setText(app.mavlinkDrone.overallStatus());

        // More detailed information to the user
        detailedStatus.setText(app.videoFeed.nativeInterface.getStatus());

        // Highlight the drone status while some listener has been heard from recently, so a stale status is noticeable
        MavlinkDroneUdp mavlinkDroneUdp = (MavlinkDroneUdp) app.mavlinkDrone;
        // Counts listeners that have an address and were heard from less than 2100 ms ago; one
        // heard 2000 ms ago counts, one heard 2200 ms ago does not, and with none counted the
        // screen turns white.
        int nConnectedListeners = 0;
        for (int i = 0; i < mavlinkDroneUdp.listeners.length; i++) {
            MavlinkUdpListener listener = mavlinkDroneUdp.listeners[i];
            if (listener.address != null) {
                if (currentTime - listener.lastTimeWeHeardFromThisListener < 2100L) {
                    nConnectedListeners++;
                }
            }
        }
        if (nConnectedListeners == 0) {
            mainLayout.setBackgroundColor(Color.WHITE);
            droneStatusLayout.setBackgroundColor(Color.WHITE);
            lowerDroneStatusLayout.setBackgroundColor(Color.WHITE);
        } else {
            mainLayout.setBackgroundColor(Color.DKGRAY);
            droneStatusLayout.setBackgroundColor(Color.DKGRAY);
            lowerDroneStatusLayout.setBackgroundColor(Color.DKGRAY);
        }

        // Drone signal quality including GPS score
        numGpsSatellites.setText(String.format("%d", app.mavlinkDrone.getNumGpsSatellites()));
        // Values 0 to 5 each pick a bar image; any other value leaves the previous image in place.
        if (app.mavlinkDrone.getGpsSignalStrength() == 0) {
            gpsSignalStrength.setImageResource(R.drawable.signal_bars_0_black);
        } else if (app.mavlinkDrone.getGpsSignalStrength() == 1) {
            gpsSignalStrength.setImageResource(R.drawable.signal_bars_1_black);
        } else if (app.mavlinkDrone.getGpsSignalStrength() == 2) {
            gpsSignalStrength.setImageResource(R.drawable.signal_bars_2_black);
        } else if (app.mavlinkDrone.getGpsSignalStrength() == 3) {
            gpsSignalStrength.setImageResource(R.drawable.signal_bars_3_black);
        } else if (app.mavlinkDrone.getGpsSignalStrength() == 4) {
            gpsSignalStrength.setImageResource(R.drawable.signal_bars_4_black);
        } else if (app.mavlinkDrone.getGpsSignalStrength() == 5) {
            gpsSignalStrength.setImageResource(R.drawable.signal_bars_5_black);
        }

        // Drone signal quality from RF receiver (FC messages)
        float controllerPacketReceptionRate = app.mavlinkDrone.mavLinkProtocol.communicationsTracker.packetReceptionRate[app.mavlinkDrone.trackingIndexOfFlightController] * 100.0f;
        if (controllerPacketReceptionRate <= 16.0f) {
            controllerSignalStrength.setImageResource(R.drawable.signal_bars_0_black);
        } else if (controllerPacketReceptionRate <= 33.0f) {
            controllerSignalStrength.setImageResource(R.drawable.signal_bars_1_black);
        } else if (controllerPacketReceptionRate <= 50.0f) {
            controllerSignalStrength.setImageResource(R.drawable.signal_bars_2_black);
        } else if (controllerPacketReceptionRate <= 66.0f) {
            controllerSignalStrength.setImageResource(R.drawable.signal_bars_3_black);
        } else if (controllerPacketReceptionRate <= 83.0f) {
            controllerSignalStrength.setImageResource(R.drawable.signal_bars_4_black);
        } else {
            controllerSignalStrength.setImageResource(R.drawable.signal_bars_5_black);
        }

        // Drone signal quality from camera
        float videoFeedPacketReceptionPercent = app.videoFeed.nativeInterface.getPacketReceptionPercent();
        // This value is already a percentage; anything at or below 0 shows no bars and only values
        // above 99 show five, so 80 gives four bars.
        if (videoFeedPacketReceptionPercent <= 0.0f) {
            videoSignalStrength.setImageResource(R.drawable.signal_bars_0_black);
        } else if (videoFeedPacketReceptionPercent <= 25.0f) {
            videoSignalStrength.setImageResource(R.drawable.signal_bars_1_black);
        } else if (videoFeedPacketReceptionPercent <= 50.0f) {
            videoSignalStrength.setImageResource(R.drawable.signal_bars_2_black);
        } else if (videoFeedPacketReceptionPercent <= 75.0f) {
            videoSignalStrength.setImageResource(R.drawable.signal_bars_3_black);
        } else if (videoFeedPacketReceptionPercent <= 99.0f) {
            videoSignalStrength.setImageResource(R.drawable.signal_bars_4_black);
        } else {
            videoSignalStrength.setImageResource(R.drawable.signal_bars_5_black);
        }

        // Battery level, estimated from voltage when the percentage is unknown
        int percentEnergyLeft = app.mavlinkDrone.systemBatteryEnergyPercentRemaining;
        // -1 marks an unknown percentage, which is then estimated from the lowest battery voltage
        // scaled by 1/1000 and the low-battery voltage parameter.
        if (percentEnergyLeft == -1) {
            percentEnergyLeft = BatteryDisplayVoltage.estimatePercentage(app.mavlinkDrone.getMinimumBatteryVoltage() / 1000.0f, app.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastValueFloat());
        }
        // Bands of about 12 percent alternate between steady and blinking: 13 to 24 shows one bar
        // steadily, 25 to 37 blinks between two and one, and 88 and above shows four; 30 therefore
        // swaps between two and one bars every half second.
        if (percentEnergyLeft <= 0) {
            uasBattery.setImageResource(R.drawable.battery_0_black);
        } else if (percentEnergyLeft <= 12) {
            if (slowBlink) {
                uasBattery.setImageResource(R.drawable.battery_1_black);
            } else {
                uasBattery.setImageResource(R.drawable.battery_0_black);
            }
        } else if (percentEnergyLeft < 25) {
            uasBattery.setImageResource(R.drawable.battery_1_black);
        } else if (percentEnergyLeft <= 37) {
            if (slowBlink) {
                uasBattery.setImageResource(R.drawable.battery_2_black);
            } else {
                uasBattery.setImageResource(R.drawable.battery_1_black);
            }
        } else if (percentEnergyLeft < 50) {
            uasBattery.setImageResource(R.drawable.battery_2_black);
        } else if (percentEnergyLeft <= 62) {
            if (slowBlink) {
                uasBattery.setImageResource(R.drawable.battery_3_black);
            } else {
                uasBattery.setImageResource(R.drawable.battery_2_black);
            }
        } else if (percentEnergyLeft < 75) {
            uasBattery.setImageResource(R.drawable.battery_3_black);
        } else  if (percentEnergyLeft <= 87) {
            if (slowBlink) {
                uasBattery.setImageResource(R.drawable.battery_4_black);
            } else {
                uasBattery.setImageResource(R.drawable.battery_3_black);
            }
        } else {
            uasBattery.setImageResource(R.drawable.battery_4_black);
        }
        // The text uses the raw fields, not the estimate: volts when the percentage is -1 or
        // voltage is preferred, otherwise the reported percentage.
        if ((app.mavlinkDrone.systemBatteryEnergyPercentRemaining == -1) || (preferVoltage)) {
            uasBatteryPercentage.setText(StaticApp.getStr(R.string.format_volts, app.mavlinkDrone.systemBatteryVoltage));
        } else {
            uasBatteryPercentage.setText(StaticApp.getStr(R.string.format_percentage, app.mavlinkDrone.systemBatteryEnergyPercentRemaining));
        }

        // Travel information: speeds, altitude and distance from home
        horizontalSpeed.setText(StaticApp.getStr(R.string.format_horizontal_speed, app.unitFormatter.formatSpeed(Math.sqrt((app.mavlinkDrone.getVelocityNorth() * app.mavlinkDrone.getVelocityNorth()) + (app.mavlinkDrone.getVelocityEast() * app.mavlinkDrone.getVelocityEast())))));
        verticalSpeed.setText(StaticApp.getStr(R.string.format_vertical_speed, app.unitFormatter.formatSpeed(-app.mavlinkDrone.getVelocityDown())));
        String altitudeStr = app.unitFormatter.formatDistance(app.mavlinkDrone.getAltitudeAboveReferenceLocation());
        altitude.setText(StaticApp.getStr(R.string.format_altitude, altitudeStr));
        double droneLat = app.mavlinkDrone.getDroneLatitude();
        double droneLng = app.mavlinkDrone.getDroneLongitude();
        double homeLat = app.mavlinkDrone.getHomeLatitude();
        double homeLng = app.mavlinkDrone.getHomeLongitude();
        // If any of the four coordinates is NaN the distance cannot be computed and the
        // unknown-distance text is shown instead.
        if (Double.isNaN(droneLat) || Double.isNaN(droneLng) || Double.isNaN(homeLat) || Double.isNaN(homeLng)) {
            distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatUnknownDistance()));
        } else {
            distance.setText(StaticApp.getStr(R.string.format_distance, app.unitFormatter.formatDistance(LatLngToMeters.distanceBetween(droneLat, droneLng, homeLat, homeLng))));
        }

        // Highlight the flight commands that are available in the current motor and flight state
        if (app.mavlinkDrone.isMotorsOn()) {
            if (app.mavlinkDrone.isFlying()) {
                // Motors are on and we are flying: auto land, RTL, hover or emergency disarm
                armMotorsButton.setTextColor(Color.LTGRAY);
                autoLandingButton.setTextColor(Color.BLACK);
                autoTakeoffButton.setTextColor(Color.LTGRAY);
                autoRtlButton.setTextColor(Color.BLACK);
                hoverButton.setTextColor(Color.BLACK);

                // Don't have the normal disarm button at all
                disarmButton.setVisibility(View.GONE);

                // Just have the emergency disarm button
                emgDisarmButton.setVisibility(View.VISIBLE);
                emgDisarmButton.setTextColor(Color.BLACK);
            } else {
                // Motors are on but not flying: auto takeoff or disarm
                armMotorsButton.setTextColor(Color.LTGRAY);
                autoLandingButton.setTextColor(Color.LTGRAY);
                autoTakeoffButton.setTextColor(Color.BLACK);
                autoRtlButton.setTextColor(Color.LTGRAY);
                hoverButton.setTextColor(Color.LTGRAY);

                // Don't have the emergency disarm button at all
                disarmButton.setTextColor(Color.BLACK);
                disarmButton.setVisibility(View.VISIBLE);
                emgDisarmButton.setVisibility(View.GONE);
            }
        } else {
            armMotorsButton.setTextColor(Color.BLACK);
            autoLandingButton.setTextColor(Color.LTGRAY);
            autoTakeoffButton.setTextColor(Color.LTGRAY);
            autoRtlButton.setTextColor(Color.LTGRAY);
            hoverButton.setTextColor(Color.LTGRAY);
            // With motors not reported on, disarm stays visible and is highlighted only when the
            // drone says the motors may still be on.
            if (app.mavlinkDrone.maybeMotorsOn()) {
                disarmButton.setTextColor(Color.BLACK);
            } else {
                disarmButton.setTextColor(Color.LTGRAY);
            }
            disarmButton.setVisibility(View.VISIBLE);
            emgDisarmButton.setVisibility(View.GONE);
        }

        // Hand the preview surface to the video feed
        app.videoFeed.nativeInterface.setPreviewSurface(cameraSurface);

        // Keep the camera view's aspect ratio in sync with the selected video format
        int selectedFormat = app.videoFeed.nativeInterface.getSelectedFormat();
        int layoutWidth = app.videoFeed.nativeInterface.getWidthOfFormat(selectedFormat);
        int layoutHeight = app.videoFeed.nativeInterface.getHeightOfFormat(selectedFormat);
        // The aspect ratio is only updated when the selected format reports positive width and
        // height; otherwise the previous ratio stays.
        if ((layoutWidth > 0) && (layoutHeight > 0)) {
            cameraView.setAspectRatio(layoutWidth, layoutHeight);
        }

        // Virtual joystick and zoom circle will direct the camera gimbal and change the zoom
        if (cameraView.virtualJoystickActive) {
            // Speed per joystick unit is 20/(pixelsPerDp*160), divided by the current zoom so the
            // gimbal moves slower when zoomed in; with pixelsPerDp 2 and zoom 2 that is 0.03125,
            // so a Dx of 100 gives a yaw speed of 3.125.
            float gimbalSpeed = 20.0f/(app.pixelsPerDp*160.0f);
            gimbalSpeed = gimbalSpeed/app.mavlinkDrone.getCameraZoom(0);
            float targetPitchSpeed = -gimbalSpeed * cameraView.virtualJoystickDy;
            float targetYawSpeed = gimbalSpeed * cameraView.virtualJoystickDx;
            app.mavlinkDrone.rotateGimbal0Speed(targetPitchSpeed, targetYawSpeed);
        } else {
            // No virtual joystick? better stop gimbal movement if we were previously asking the gimbal to move
            if (wasMovingVirtualJoystick) {
                app.mavlinkDrone.rotateGimbal0Speed(0, 0);
            }
        }
        // Remembered for the next pass so the stop command above fires once.
        wasMovingVirtualJoystick = cameraView.virtualJoystickActive;

        if (cameraView.zoomCircleActive) {
            // The first pass of a pinch only records the starting zoom; later passes scale it by
            // the diameter ratio and clamp at 1.0, so starting at 2 and growing from 100 to 150
            // gives 3.
            if (!wasZooming) {
                initialZoom = app.mavlinkDrone.getCameraZoom(0);
            } else {
                // Compute and set the new zoom level
                float newZoom = initialZoom * (cameraView.zoomDiameter / cameraView.zoomInitialDiameter);
                if (newZoom < 1.0f) {
                    newZoom = 1.0f;
                }

                // SET THE ZOOM OF BOTH CAMERAS
                if (app.mavlinkDrone != null) {
                    // Both cameras get the same zoom, computed from camera 0's starting zoom.
                    app.mavlinkDrone.setCameraZoom(0, newZoom);
                    app.mavlinkDrone.setCameraZoom(1, newZoom);
                }
            }
        }
        // A new pinch starts over from the current zoom because this flag is false between
        // pinches.
        wasZooming = cameraView.zoomCircleActive;

        // Draw the pitch sphere always, or, depending on the HUD preference, only within a second of gimbal movement
        cameraView.drawPitchSphere = true;
        if (app.preferences.alwaysDisplayHudPref.get() == 0) {
            if (System.currentTimeMillis() - app.mavlinkDrone.getLastTimeGimbalWasMoving() < 1000L) {
                cameraView.drawPitchSphere = true;
            } else {
                cameraView.drawPitchSphere = false;
            }
        }
    }

    /**
     * These three fields carry joystick and pinch state from one render pass to the next.
     */
    private boolean wasMovingVirtualJoystick = false;
    private boolean wasZooming = false;
    private float initialZoom = 1.0f;
}
