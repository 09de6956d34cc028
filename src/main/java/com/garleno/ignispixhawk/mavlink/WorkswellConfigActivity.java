/*
 * Shows the camera feed full screen and turns touch gestures on it into gimbal and zoom commands.
 * Buttons send menu navigation commands to the camera and nudge the stored field of view. The
 * texture listener owns the Surface built from the view's texture, and the periodic render hands
 * that Surface to the native video feed on every call. Joystick and zoom gestures are
 * edge-detected by comparing the view's flags with their values from the previous render.
 */
package com.garleno.ignispixhawk.mavlink;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.hud.CameraView;
import com.garleno.sharedlibrary.hud.OnClickListener;

public class WorkswellConfigActivity extends PeriodicRenderingActivity {

    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

    Surface cameraSurface = null;

    /**
     * Previous-frame gesture state: whether the joystick was active, whether zooming was active,
     * and the zoom level when the current pinch began.
     */
    private boolean wasMovingVirtualJoystick = false;
    private boolean wasZooming = false;
    private float initialZoom = 1.0f;

    CameraView cameraView;
    RelativeLayout dpad;

    private OnClickListener onCameraClickListener = new OnClickListener() {
        @Override
        public void onClick(float xCamera, float yCamera, float xPixels, float yPixels) {
        }
    };

    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Only stored here; render passes it to the native preview on its next call.
            cameraSurface = new Surface(surfaceTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The preview is detached from the destroyed surface before it is released, and the
            // texture is left for the view to release.
            Surface oldSurface = cameraSurface;
            cameraSurface = null;
            app.videoFeed.nativeInterface.setPreviewSurface(null);
            if (oldSurface != null) {
                oldSurface.release();
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workswell_config);
        this.cameraView = (CameraView) this.findViewById(R.id.camera_view);
        this.cameraView.customOnClickListener = onCameraClickListener;
        this.cameraView.userSurfaceTextureListener = surfaceTextureListener;
        this.cameraView.pipPosition = app.mavlinkDrone.pictureInPicturePosition;
        this.cameraView.hudInfo = app.mavlinkDrone.hudInfo;
        this.cameraView.visualCameraProjection = app.mavlinkDrone.camera0Projection;
        this.cameraView.thermalCameraProjection = app.mavlinkDrone.camera1Projection;
        this.cameraView.lltm = app.mavlinkDrone.cameraProjectionUpdateLltm;
        this.cameraView.drone = app.mavlinkDrone;
        this.cameraView.maximize();
        this.cameraView.setVisibility(View.VISIBLE);
        this.dpad = (RelativeLayout) findViewById(R.id.dpad);
    }

    @Override
    protected void render() {
        // Set again every frame, so it is null until the texture exists and after it has been
        // destroyed.
        app.videoFeed.nativeInterface.setPreviewSurface(cameraSurface);
        int selectedFormat = app.videoFeed.nativeInterface.getSelectedFormat();
        int width = app.videoFeed.nativeInterface.getWidthOfFormat(selectedFormat);
        int height = app.videoFeed.nativeInterface.getHeightOfFormat(selectedFormat);
        // Keeps the last aspect ratio while the feed reports a zero or negative size.
        if (width > 0 && height > 0) {
            cameraView.setAspectRatio(width, height);
        }

        if (cameraView.virtualJoystickActive) {
            // Speed per unit of joystick offset shrinks with zoom and screen density: with
            // pixelsPerDp 2 and zoom 1 it is 20/320 = 0.0625, and at zoom 2 it is half that. The
            // vertical offset drives the first argument with its sign flipped.
            float totalVelocity = 20.0f / (160.0f * app.pixelsPerDp) / app.mavlinkDrone.getCameraZoom(0);
            app.mavlinkDrone.rotateGimbal0Speed(
                    -totalVelocity * cameraView.virtualJoystickDy,
                    totalVelocity * cameraView.virtualJoystickDx);
        } else {
            // Sends a single zero-speed command on the frame the joystick is released, so the
            // gimbal stops; later idle frames send nothing.
            if (wasMovingVirtualJoystick) {
                app.mavlinkDrone.rotateGimbal0Speed(0.0f, 0.0f);
            }
        }
        wasMovingVirtualJoystick = cameraView.virtualJoystickActive;

        if (cameraView.zoomCircleActive) {
            if (!wasZooming) {
                // The first frame of a pinch only records the starting zoom; the diameters are
                // applied from the next frame on.
                initialZoom = app.mavlinkDrone.getCameraZoom(0);
            } else {
                // Zoom scales with the diameter ratio since the gesture began: starting at 2 and
                // going from diameter 200 to 300 gives 3. Results below 1 are held at 1, and both
                // cameras get the same value.
                float zoom = initialZoom * cameraView.zoomDiameter / cameraView.zoomInitialDiameter;
                if (zoom < 1.0f) {
                    zoom = 1.0f;
                }
                if (app.mavlinkDrone != null) {
                    app.mavlinkDrone.setCameraZoom(0, zoom);
                    app.mavlinkDrone.setCameraZoom(1, zoom);
                }
            }
        }
        wasZooming = cameraView.zoomCircleActive;

        long currentTime = System.currentTimeMillis();
        long pitchMoveTimeout = 1000;
        // The pitch sphere is always shown when the preference is nonzero, and otherwise only
        // within 1000 ms of the gimbal last moving.
        cameraView.drawPitchSphere =
                app.preferences.alwaysDisplayHudPref.get() != 0 ||
                currentTime - app.mavlinkDrone.getLastTimeGimbalWasMoving() < pitchMoveTimeout;
    }

    public void onClickOk(View view){
        // The four menu buttons differ only in the action number sent to the camera's system and
        // component IDs: up 1, down 2, ok 3, cancel 4.
        app.mavlinkDrone.sendWorkswellMenuActionCommand(3.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickCancel(View view){
        app.mavlinkDrone.sendWorkswellMenuActionCommand(4.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickUp(View view){
        app.mavlinkDrone.sendWorkswellMenuActionCommand(1.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickDown(View view){
        app.mavlinkDrone.sendWorkswellMenuActionCommand(2.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickIncreaseFov(View view){
        // Mode 0 selects the thermal specs and any other mode the visual ones; both are static
        // fields of MavlinkDrone, so the change applies wherever those specs are read.
        CameraSpecs cameraSpecs = (app.mavlinkDrone.reportedCameraMode == 0) ? MavlinkDrone.wirisProThermalCameraSpecs : MavlinkDrone.wirisProVisualCameraSpecs;
        // Steps of a tenth of a degree, in radians
        cameraSpecs.updateDFov(cameraSpecs.diagonalFov + 0.0017453292519943296);
    }

    public void onClickDecreaseFov(View view){
        CameraSpecs cameraSpecs = (app.mavlinkDrone.reportedCameraMode == 0) ? MavlinkDrone.wirisProThermalCameraSpecs : MavlinkDrone.wirisProVisualCameraSpecs;
        // Mirror of onClickIncreaseFov, subtracting the same step from the specs chosen by the
        // same mode test.
        cameraSpecs.updateDFov(cameraSpecs.diagonalFov - 0.0017453292519943296);
    }
}
