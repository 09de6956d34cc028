/*
 * Lets the user assign RC channels to app actions: a gimbal wheel, a max-speed slider and five
 * momentary buttons for recentering, switching camera feed, switching map/camera, taking a photo
 * and recording video. Each choice is stored in app.preferences. onCreate builds the rows, whose
 * callbacks read and write those preferences, and wires a CameraView to the drone's shared state.
 * render refreshes the row descriptions and shows or hides a warning row based on a flight
 * controller parameter. It also hands the preview surface to the native video interface and turns
 * the CameraView's joystick and zoom gestures into gimbal speed and digital zoom commands.
 * getSummary rebuilds one line of text from the same preferences.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.SpacerView;
import com.garleno.sharedlibrary.hud.CameraView;

import java.util.ArrayList;

public class AppRcControlConfigActivity extends PeriodicRenderingActivity {
    IgnisPixhawkApplication app;
    static String unknown = "Unknown";
    private static StringBuilder summaryStringBuilder = new StringBuilder();

    /**
     * Two stored encodings are handled: the two gimbal prefs hold the option index itself, where 0
     * means unassigned, while the other four hold index minus one, where -1 means unassigned. Both
     * end up printing option index n as "Channel n", and each assigned action appends a segment
     * separated by five spaces.
     */
    public static String getSummary() {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();
        int pitchYawGimbalChannel = app.preferences.pitchYawGimbalChannelPref.get();
        int toggleAxisRecenterGimbalChannelPref = app.preferences.toggleAxisRecenterGimbalChannelPref.get();

        String summaryStr = "";
        // pitch and yaw gimbal config
        if(pitchYawGimbalChannel > 0) {
            // Example: wheel on 5 and button on 16 gives "Channel 5 wheel to turn gimbal
            // Channel 16 button to toggle axis or recenter". Without the button, the wheel is
            // described as pitch only.
            if(toggleAxisRecenterGimbalChannelPref > 0) {
                summaryStr = "" + "Channel " + pitchYawGimbalChannel + " wheel to turn gimbal" + "     "
                        + "Channel " + toggleAxisRecenterGimbalChannelPref + " button to toggle axis or recenter";
            }else {
                summaryStr = "" + "Channel " + pitchYawGimbalChannel + " wheel to pitch gimbal";
            }
        }else {
            // With only the button assigned, it is described as recentering, since there is no
            // axis to toggle.
            if(toggleAxisRecenterGimbalChannelPref > 0) {
                summaryStr += "Channel " + toggleAxisRecenterGimbalChannelPref + " button to recenter gimbal";
            }
        }

        // visible/IR camera(workswell) config
        int toggleVisibleIrChannel = app.preferences.toggleVisibleIrChannelPref.get() + 1;
        // The +1 above undoes the minus-one storage: stored -1 (unassigned) becomes 0 and is
        // skipped, while stored 7 prints "Channel 8". The same applies to the three checks below.
        if(toggleVisibleIrChannel >= 1) {
            summaryStr += "     " + "Channel " + toggleVisibleIrChannel + " button to toggle visible/thermal feed";
        }

        // toggle camera/map view
        int toggleMapCameraChannel = app.preferences.toggleMapCameraChannelPref.get() + 1;
        if(toggleMapCameraChannel >= 1) {
            summaryStr += "     " + "Channel " + toggleMapCameraChannel + " button to switch map/camera";
        }

        // take photo and start/stop recording video
        int shootPhotoChannelPref = app.preferences.shootPhotoChannelPref.get() + 1;
        if(shootPhotoChannelPref >= 1) {
            summaryStr += "     " + "Channel " + shootPhotoChannelPref + " button to take a photo";
        }

        int recordVideoChannelPref = app.preferences.recordVideoChannelPref.get() + 1;
        if(recordVideoChannelPref >= 1) {
            summaryStr += "     " + "Channel " + recordVideoChannelPref + " button to start/stop recording video";
        }

        // Reached only when no segment was added, meaning none of the six prefs is assigned.
        if (summaryStr.length() == 0) {
            summaryStr = "Nothing configured";
        }

        return summaryStr;
    }

    /**
     * Kept as fields so render can change the warning row's visibility and refresh each row's
     * description on every pass.
     */
    LinkRow improperConfigurationDetected;
    ChannelRadioButtonRow pitchYawGimbalRow;
    SliderRow pitchYawGimbalMaxSpeedRow;

    ChannelRadioButtonRow toggleRecenterGimbalRow;
    ChannelRadioButtonRow toggleVisibleThermalCameraRow;
    ChannelRadioButtonRow toggleCameraMapRow;
    ChannelRadioButtonRow takePhotoRow;
    ChannelRadioButtonRow toggleRecordingVideoRow;

    private CameraView cameraView;
    private SpacerView spacer;

    ExpandableRowListView expandableRowListView;

    public AppRcControlConfigActivity() {
        app = (IgnisPixhawkApplication) StaticApp.getInstance();
    }

    private int cameraVideoFeed = 0; // 0 if none, 1 if primary, 2 if secondary

    /**
     * Set when the TextureView's SurfaceTexture becomes available and nulled when it is destroyed.
     * render passes it to the native video interface each pass, so null means there is no preview
     * target.
     */
    Surface cameraSurface = null;
    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            cameraSurface = new Surface(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (cameraSurface != null) {
                // Detaches the surface from the native side before releasing it, so native code is
                // not left drawing into a released Surface.
                app.videoFeed.nativeInterface.setPreviewSurface(null);
                cameraSurface.release();
            }
            cameraSurface = null;
            // Returning true lets the TextureView release the SurfaceTexture itself once this
            // callback ends.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Holds the previous pass's joystick state, so a single stop command can be sent on the pass
     * where the joystick goes inactive.
     */
    private boolean wasMovingVirtualJoystick = false;

    private boolean wasZooming = false;
    /**
     * Zoom level captured on the first pass of a zoom gesture; later passes scale from this value,
     * not from the current zoom.
     */
    private float initialZoom = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expandable_list_and_camera);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.list);

        // The warning row opens the gimbal configuration activity. It starts hidden, and only
        // render shows it.
        improperConfigurationDetected = expandableRowListView.addLinkRow("Improper flight controller configuration detected", new LinkRowCallbacks() {
            @Override
            public void onClick() {
                Intent intent = new Intent(AppRcControlConfigActivity.this, Px4GimbalConfigActivity.class);
                startActivity(intent);
            }
        });
        improperConfigurationDetected.setDescription("\"Control signals the flight controller expects to receive from the GCS\" in the flight controller's gimbal control configuration needs to be set to the recommended value for gimbal control to work.");
        improperConfigurationDetected.setVisibility(View.GONE);

        // The option index is stored unchanged, so getCurrentValue's options.get(setting) needs
        // the stored value to stay within the options list.
        pitchYawGimbalRow = new ChannelRadioButtonRow(this, expandableRowListView, "Pitch/yaw gimbal wheel", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int option, String optionStr) {
                app.preferences.pitchYawGimbalChannelPref.set(option);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                int setting = app.preferences.pitchYawGimbalChannelPref.get();
                return options.get(setting);
            }
        });
        pitchYawGimbalRow.addText("Default: Channel 5");
        // This row is built outside the list, so it has to be appended to rows here; its position
        // follows the order of these adds.
        expandableRowListView.rows.add(pitchYawGimbalRow);

        // Progress p stores 10 + 10p deg/sec, so with max 19 the range is 10 to 200. Reading
        // inverts it: 60 gives (60-10)/10 = 5. Values off the step of 10 truncate, so 65 also
        // reads as 5.
        pitchYawGimbalMaxSpeedRow = expandableRowListView.addSliderRow("Max rotation speed", new SliderRowCallbacks() {
            @Override
            public void onProgressChanged(int sliderValue, int maxSliderValue) {
                StaticApp.getInstance().preferences.pitchYawGimbalChannelMaxSpeedPref.set(10 + 10*sliderValue);
            }

            @Override
            public int getCurrentProgress() {
                return (StaticApp.getInstance().preferences.pitchYawGimbalChannelMaxSpeedPref.get() - 10)/10;
            }

            @Override
            public int getCurrentMax() {
                return 19;
            }
        });

        toggleRecenterGimbalRow = new ChannelRadioButtonRow(this, expandableRowListView, "Toggle gimbal axis / recenter gimbal momentary button", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int option, String optionStr) {
                // Stored unchanged like the wheel row, matching getSummary's "> 0" test for these
                // two prefs.
                app.preferences.toggleAxisRecenterGimbalChannelPref.set(option);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                int setting = app.preferences.toggleAxisRecenterGimbalChannelPref.get();
                return options.get(setting);
            }
        });
        toggleRecenterGimbalRow.addText("Default: Channel 16");
        expandableRowListView.rows.add(toggleRecenterGimbalRow);

        toggleVisibleThermalCameraRow = new ChannelRadioButtonRow(this, expandableRowListView, "Toggle between Visible / Thermal feed of Workswell Camera momentary button", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int option, String optionStr) {
                // From this row on, each pref stores the option index minus one: "Unassigned" at
                // index 0 is stored as -1, and Channel 8 is stored as 7. getCurrentValue adds the
                // 1 back, and getSummary relies on the same offset.
                option--;
                app.preferences.toggleVisibleIrChannelPref.set(option);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                int setting = app.preferences.toggleVisibleIrChannelPref.get();
                return options.get(setting+1);
            }
        });
        toggleVisibleThermalCameraRow.addText("Default: Channel 8");
        expandableRowListView.rows.add(toggleVisibleThermalCameraRow);

        toggleCameraMapRow = new ChannelRadioButtonRow(this, expandableRowListView, "Toggle Map/Video in Fly screen momentary button", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int option, String optionStr) {
                option--;
                app.preferences.toggleMapCameraChannelPref.set(option);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                int setting = app.preferences.toggleMapCameraChannelPref.get();
                return options.get(setting+1);
            }
        });
        toggleCameraMapRow.addText("Default: Unassigned");
        expandableRowListView.rows.add(toggleCameraMapRow);

        takePhotoRow = new ChannelRadioButtonRow(this, expandableRowListView, "Shoot Photo momentary button", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int option, String optionStr) {
                option--;
                app.preferences.shootPhotoChannelPref.set(option);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                int setting = app.preferences.shootPhotoChannelPref.get();
                return options.get(setting+1);
            }
        });
        takePhotoRow.addText("Default: Unassigned");
        expandableRowListView.rows.add(takePhotoRow);

        toggleRecordingVideoRow = new ChannelRadioButtonRow(this, expandableRowListView, "Start/Stop Recording Video momentary button", "Unassigned", new RadioButtonRowCallbacks() {
            @Override
            public void onSelect(int option, String optionStr) {
                option--;
                app.preferences.recordVideoChannelPref.set(option);
            }

            @Override
            public String getCurrentValue(ArrayList<String> options) {
                int setting = app.preferences.recordVideoChannelPref.get();
                return options.get(setting+1);
            }
        });
        toggleRecordingVideoRow.addText("Default: Unassigned");
        expandableRowListView.rows.add(toggleRecordingVideoRow);

        spacer = expandableRowListView.addSpacer();

        cameraView = (CameraView) findViewById(R.id.camera_view);
        // The listener defined above receives the preview surface's lifecycle through this field.
        // The other fields share the drone's projections, HUD info and picture-in-picture position
        // with the view.
        cameraView.userSurfaceTextureListener = surfaceTextureListener;
        cameraView.pipPosition = app.mavlinkDrone.pictureInPicturePosition;
        cameraView.hudInfo = app.mavlinkDrone.hudInfo;
        cameraView.visualCameraProjection = app.mavlinkDrone.camera0Projection;
        cameraView.thermalCameraProjection = app.mavlinkDrone.camera1Projection;
        cameraView.lltm = app.mavlinkDrone.cameraProjectionUpdateLltm;
        cameraView.drone = app.mavlinkDrone;
        // Hidden until render picks a video feed.
        cameraView.setVisibility(View.GONE);


    }

    @Override
    protected void render() {
        // Only firmware type 0 is checked. Parameter values 3, 0, or -1 (the argument passed to
        // getLastValueS32) hide the warning, and any other value shows it. Every other firmware
        // type always hides it.
        if (app.mavlinkDrone.firmwareType == 0) {
            int pilotToFcGimbalControlMethod = app.mavlinkDrone.px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1);
            if (pilotToFcGimbalControlMethod == 3 || pilotToFcGimbalControlMethod == 0 || pilotToFcGimbalControlMethod == -1) {
                improperConfigurationDetected.setVisibility(View.GONE);
            } else {
                improperConfigurationDetected.setVisibility(View.VISIBLE);
            }
        } else {
            improperConfigurationDetected.setVisibility(View.GONE);
        }

        // Descriptions are recomputed on every pass, so they follow preference changes without
        // extra wiring.
        pitchYawGimbalRow.updateDescription(-100);
        // Shows the stored speed directly, for example 60 deg/sec for slider position 5.
        pitchYawGimbalMaxSpeedRow.setDescription(app.preferences.pitchYawGimbalChannelMaxSpeedPref.get() + " deg/sec");

        toggleRecenterGimbalRow.updateDescription(0.7f);
        toggleVisibleThermalCameraRow.updateDescription(0.5f);
        toggleCameraMapRow.updateDescription(0.5f);
        takePhotoRow.updateDescription(0.5f);
        toggleRecordingVideoRow.updateDescription(0.5f);

        // Runs every pass, so a new surface is picked up and a null one, after destruction, is
        // passed on as well.
        app.videoFeed.nativeInterface.setPreviewSurface(cameraSurface);
        int selectedFormat = app.videoFeed.nativeInterface.getSelectedFormat();
        int videoWidth = app.videoFeed.nativeInterface.getWidthOfFormat(selectedFormat);
        int videoHeight = app.videoFeed.nativeInterface.getHeightOfFormat(selectedFormat);
        // The aspect ratio is only applied when the selected format reports positive dimensions.
        if (videoWidth > 0 && videoHeight > 0) {
            cameraView.setAspectRatio(videoWidth, videoHeight);
        }

        // A feed is picked once a surface exists, preferring primary over secondary. render never
        // sets cameraVideoFeed back to 0, so the view stays visible once shown.
        if (cameraVideoFeed == 0 && cameraSurface != null) {
            if (app.mavlinkDrone.hasPrimaryVideo()) {
                cameraVideoFeed = 1;
                cameraView.setVisibility(View.VISIBLE);
            } else if (app.mavlinkDrone.hasSecondaryVideo()) {
                cameraVideoFeed = 2;
                cameraView.setVisibility(View.VISIBLE);
            }
        }

        if (cameraVideoFeed == 0) {
            spacer.setHeight(0);
        } else {
            // The spacer is 30% of the camera view's height, for example 180 px for a 600 px view.
            // It is zero while no feed is chosen.
            spacer.setHeight((int) (cameraView.getHeight() * 0.3f));
        }

        // Move gimbal based on virtual joystick position
        if (cameraView.virtualJoystickActive) {
            final float maxSpeed = 20.0f;
            // Example: with pixelsPerDp 2, metersPerDp = 1/320 = 0.003125, so speed at zoom 1 is
            // 20 × 0.003125 = 0.0625. At zoom 2, gainScale halves and so does the speed.
            float metersPerDp = 1.0f / (app.pixelsPerDp * 160.0f);
            float gainScale = metersPerDp/app.mavlinkDrone.getCameraDigitalZoom(0); // Scale down the speed when user is zoomed in
            float speed = maxSpeed*gainScale;
            // The first argument comes from the negated vertical offset and the second from the
            // horizontal offset, each scaled by the same speed.
            app.mavlinkDrone.rotateGimbal0Speed(-speed*cameraView.virtualJoystickDy, speed*cameraView.virtualJoystickDx);
        } else if (wasMovingVirtualJoystick) {
            // Sent only on the pass where the joystick goes inactive, so the gimbal does not keep
            // turning at the last commanded speed.
            app.mavlinkDrone.rotateGimbal0Speed(0, 0);
        }
        wasMovingVirtualJoystick = cameraView.virtualJoystickActive;

        // Digital zoom based on zoom circle size
        if (cameraView.zoomCircleActive) {
            if (!wasZooming) {
                // The first active pass only records the starting zoom; no zoom command is sent
                // until the next pass.
                initialZoom = app.mavlinkDrone.getCameraDigitalZoom(0);
            } else {
                // Example: initial zoom 2 with the circle grown from 200 to 300 gives 2 × 300/200
                // = 3. Shrinking below the initial size can go under 1, so the zoom is clamped to
                // 1.
                float zoom = initialZoom*cameraView.zoomDiameter/cameraView.zoomInitialDiameter;
                if (zoom < 1.0f) {
                    zoom = 1.0f;
                }
                if (app.mavlinkDrone != null) {
                    // Cameras 0 and 1 get the same zoom, keeping both feeds at one magnification.
                    app.mavlinkDrone.setCameraZoom(0,zoom);
                    app.mavlinkDrone.setCameraZoom(1,zoom);
                }
            }
        }
        wasZooming = cameraView.zoomCircleActive;


        // The pitch sphere is drawn when the always-display-HUD pref is nonzero, or when the
        // gimbal moved within the last 1000 ms.
        cameraView.drawPitchSphere = app.preferences.alwaysDisplayHudPref.get() != 0 || System.currentTimeMillis() - app.mavlinkDrone.getLastTimeGimbalWasMoving() < 1000;
    }

}
