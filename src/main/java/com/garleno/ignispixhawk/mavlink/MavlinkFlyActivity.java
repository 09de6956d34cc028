package com.garleno.ignispixhawk.mavlink;

import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.BatteryDisplayVoltage;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.DroneMapAnnotation;
import com.garleno.sharedlibrary.KnobListener;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.elevation_map.ElevationMapLegendView;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRow;
import com.garleno.sharedlibrary.expandable_row_list.RadioButtonRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.SliderRow;
import com.garleno.sharedlibrary.flyactivityutils.DisplayOverlays;
import com.garleno.sharedlibrary.hud.CameraView;
import com.garleno.sharedlibrary.hud.OnClickListener;
import com.garleno.sharedlibrary.maps.MapActivity;
import com.garleno.sharedlibrary.maps.MapMarker;
import com.garleno.sharedlibrary.speech_bubble.SpeechBubbleGenerator;
import com.garleno.sharedlibrary.units.UnitFormatter;
import com.garleno.sharedlibrary.waypoints.WaypointProfileView;

import java.util.ArrayList;

public class MavlinkFlyActivity extends MapActivity {

    int droneStatusBarHeight = 0;
    int lowerDroneStatusBarHeight = 0;

    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

    LinearLayout editKmzSubMenu;
    String safePath;
    String straightPath;

    LinearLayout waypointSubMenu, waypointSetupSubMenu;
    TextView openEditKmzButton,
            clearWaypointsButton,
            undoEditKmzButton, redoEditKmzButton,
            centerMapOnUserButton, centerMapOnHomeButton, centerMapOnUasButton,
            recenterMapButton, markActualHomeLocationButton,
            useReportedHomeLocationButton;
    RadioButtonRow snapMode, waypointHeading;
    SliderRow cruiseSpeed, snapAltitudeAgl, snapAltitudeAtl;

    LinearLayout ignisSubMenu;
    LinearLayout lowerDroneStatusBar;
    TextView ignisStartButton;
    TextView ignisStatus;
    TextView ignisDropCount;
    TextView ignisBatteryVoltage;
    TextView ignisTemperature;
    ImageView ignisIcon;
    RelativeLayout ignisButton;
    LinearLayout ignisDropSpacingMenu;
    TextView ignisDropSpacing;
    SeekBar ignisDropSpacingSeekBar;
    ImageView ignisBattery;
    LinearLayout ignisEmergencyReleaseConfirmationMenu;

    LinearLayout ignisGeofencingMenu;
    TextView redoGeofenceButton, undoGeofenceButton;

    LinearLayout waypointStatusMenu;
    TextView waypointStatusDisplay;

    int lowerDroneStatusBarOptions;

    Button startRecordingButton;
    Button stopRecordingButton;

    LinearLayout filesSubMenu;
    ExpandableRowListView editKmzsOpenFileList, editKmzsSaveFileList;

    ExpandableRowListView missionsList;
    LinearLayout missionsListLayout;
    private ExpandableRowListView overlaysList;

    LinearLayout mapRecenteringSubMenu;

    MapMarker latLngMarkerDescription = null;

    MapMarker homeLocation;
    DroneMapAnnotation uas;

    Paint latLngMarkerDescriptionTextPaint;
    SpeechBubbleGenerator sbg = new SpeechBubbleGenerator();

    ExpandableRowListView waypointSettingsList;

    private int numIgnisNotifications;

    LinearLayout rangefindersDisplay;

    SliderRow transectSpacing, transectPhotoOverlap, transectPhotoPeriod,
            transectCustomCameraHorizontalFov, transectCustomCameraVerticalFov,
            transectHeading, transectOvershootDistance, turnRadius, maxNumWaypointsToUpload,
            transectAltitudeAgl, transectAltitudeAtl, droppingPeriod, dropSpacingRow,
            transectCruiseSpeed;
    Row estimatedNumIgnitionSpheres;
    RadioButtonRow firstWaypointFlightPath;
    Row transectEstimatedNumPhotos, transectHorizontalDistanceAlongActivePath, transectTimeAlongActivePath, transectDjiCameraHorizontalFov, transectDjiCameraVerticalFov, averageIgnitionSpacing;

    Row transectRegionArea, estimatedMissionDuration;
    RadioButtonRow transectPurpose, transectSelectCamera;
    ExpandableRowListView transectSettingsList;
    LinearLayout transectSubMenu;
    TextView clearTransectButton;

    ImageView uasBattery,
            gpsSignalStrength, videoSignalStrength,
            dronePathColorButton,
            eraserToolButton;
    TextView uasBatteryPercentage, uasStatus;

    TextView distance, latitude, longitude, altitude, horizontalSpeed, verticalSpeed, detailedStatus,
            numGpsSatellites, downwardRangefinderText, forwardRangefinderText,
            sdCardDetails, controllerRssi;
    TextView debugDisplay;
    Space debugDisplaySpace;

    TextView cameraConfigButton;
    TextView cameraNucButton;

    TextView undoTransectButton, redoTransectButton, undoWaypointsButton, redoWaypointsButton;
    ImageView lineToolButton, markerToolButton;
    LinearLayout ignisAutoEmergencyReleaseMenu;
    TextView ignisAutoEmergencyReleaseTimerText;

    ImageView controllerSignalStrength;
    LinearLayout controllerSubMenu;

    TextView armMotorsButton, disarmButton, emgDisarmButton, hoverButton, toggleOverlaysButton;
    LinearLayout confirmEmgDisarmSubSubMenu;
    TextView lowBatteryRthTimer;
    LinearLayout lowBatteryRthWarningSubSubMenu;
    LinearLayout dronePathColorPickerSubSubMenu, markerPickerSubSubMenu, toolColorPickerSubSubMenu;

    TextView hfovValue, vfovValue, cameraZoomDetails, cameraRangefinderText, showPrimaryVideoFeedButton, showSecondaryVideoFeedButton, autoTakeoffButton, autoLandingButton, autoRtlButton;
    Switch cameraModeSwitch;
    TextView cameraModeDetails;
    private boolean chaseMode = false;
    /**
     * These hold the button states from the previous update, so that a press and its release can
     * be told apart from a held button.
     */
    private boolean c1PreviouslyPressed = false, c2PreviouslyPressed = false;
    Space horizontalSpeedSpace, distanceSpace, latitudeSpace, longitudeSpace, verticalSpeedSpace;
    ElevationMapLegendView elevationLegend;
    WaypointProfileView waypointProfileView;
    LinearLayout cameraSubMenu;
    LinearLayout batterySubMenu;
    LinearLayout cameraControlBar;
    LinearLayout elevationSideBar;
    LinearLayout detailedStatusSubMenu;
    LinearLayout lowAltitudeWarning;
    FrameLayout leftNavigationBarBackground, rightNavigationBarBackground;

    LinearLayout gpsSubMenu;
    TextView gpsCorrectionButton;
    LinearLayout gpsCorrectionSubMenu;

    LinearLayout fovSubMenu;

    LinearLayout thermalDisplayModeSubMenu;

    FrameLayout statusBarBackground;
    FrameLayout navigationBarBackground;

    LinearLayout videoFeedSubMenu;

    TextView waterSamplerStart;
    TextView waterSamplerStop;
    LinearLayout waterSamplerSubMenu;
    ImageView waterSamplerIconLeft;
    ImageView waterSamplerIconRight;
    TextView waterSamplerStatus;
    TextView waterSamplerTemperature;
    TextView waterSamplerBatteryVoltage;
    ImageView waterSamplerBattery;
    RelativeLayout waterSamplerButton;

    private boolean wasMovingVirtualJoystick = false;
    private boolean wasZooming = false;
    /**
     * Zoom level when the current zoom gesture began.
     */
    private float initialZoom = 1;

    private StringBuilder statusTextStringBuilder = new StringBuilder();

    /**
     * Sized for the 18 channels a MAVLink RC_CHANNELS message can carry. These are kept from the
     * previous update loop for comparison.
     */
    private int[] rcChannelsRawPreviousUpdateLoop = new int[18];
    private int numRcChannelsRawPreviousUpdateLoop = 0;

    int cameraVideoFeed = 0;
    boolean initializedVideoFeed = false;
    CameraView cameraView;
    boolean focusing = false;

    RelativeLayout workswellDpad;

    private OnClickListener onCameraClickListener = new OnClickListener() {
        @Override
        public void onClick(float xPixels, float yPixels, float xWithinView, float yWithinView) {
            // While focusing, a tap sets the focus point instead of maximizing or minimizing the
            // camera view.
            if (focusing) {
                if (app.mavlinkDrone != null) {
                    float digitalZoom = app.mavlinkDrone.getCameraDigitalZoom(0);
                    // Tap coordinates are fractions of the view, 0 to 1 with the centre at 0.5,
                    // but a digitally zoomed view shows only the middle of the frame. So the
                    // offset from the centre is divided by the zoom. With zoom 2, a tap at x = 1.0
                    // focuses at 0.5 + 0.5 / 2 = 0.75 of the full frame.
                    app.mavlinkDrone.setCameraFocusPoint(0, 0.5f + ((xWithinView - 0.5f) / digitalZoom), 0.5f + ((yWithinView - 0.5f) / digitalZoom));
                }
                // A focus tap is used up even when no drone is connected, so the next tap toggles
                // the camera size again.
                focusing = false;
            } else {
                if (cameraView.maximized) minimizeCamera();
                else maximizeCamera();
            }
        }
    };

    CompoundButton.OnCheckedChangeListener onCameraModeSwitchChangeCallback = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked selects record mode and unchecked selects photo mode, always on camera 0.
            if (isChecked) app.mavlinkDrone.setCameraModeRecord(0);
            else app.mavlinkDrone.setCameraModePhoto(0);
        }
    };

    // Leaves chase mode once the knob is moved faster than the threshold
    private KnobListener chaseModeKnobListener = new KnobListener() {
        @Override
        public void manipulatedVelocityUpdate(float xPixels, float yPixels, float xVelocity, float yVelocity) {
            // The threshold is 160 dp converted to pixels, so it scales with screen density. With
            // pixelsPerDp = 2 it is 320 pixels.
            float threshold = app.pixelsPerDp * 1.0f * 160.0f;
            // Squared speed is compared with the squared threshold, which avoids a square root on
            // every update.
            if (xVelocity * xVelocity + yVelocity * yVelocity > threshold * threshold) stopChaseMode();
        }
    };

    private long timeUserAnsweredIgnisEmergengencyReleaseConfirmation = 0;

    private int elevationLegendPaddingRequired = 0;
    private int statusBarBackgroundPaddingRequired = 0;
    private int upperDroneStatusBarPaddingRequired = 0;
    private int submenuPaddingRequired = 0;
    private int subsubmenuPaddingRequired = 0;
    private int rangefindersPaddingRequired = 0;
    private int lowAltitudeWarningPaddingRequired = 0;
    private int waypointStatusDisplayPaddingRequired = 0;
    private int lowerDroneStatusBarPaddingRequired = 0;
    private int navigationBarBackgroundPaddingRequired = 0;
    private int leftNavigationBarBackgroundPaddingRequired = 0;
    private int rightNavigationBarBackgroundPaddingRequired = 0;
    private int rightCameraToolbarPaddingRequired = 0;

    private double[] latLng = new double[2];

    private boolean oldSmartRthCountingDown = false;
    private boolean oldLandingConfirmationNeeded = false;

    protected boolean mapCentered = false;

    private StringBuilder forwardRangefinderStringBuilder = new StringBuilder();
    private StringBuilder downwardRangefinderStringBuilder = new StringBuilder();
    private StringBuilder cameraRangefinderStringBuilder = new StringBuilder();
    private StringBuilder autoEmergencyReleaseTimerStringBuilder = new StringBuilder();

    private boolean markingActualHomeLocation = false;


    Surface cameraSurface = null;
    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            // cameraSurface is non-null only between availability and destruction of the texture,
            // so users must check it for null.
            cameraSurface = new Surface(surfaceTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Clearing the reference stops later use of a surface whose texture is gone. Returning
            // false means TextureView does not release the SurfaceTexture itself.
            cameraSurface = null;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    String transectPurposeJustFlying = "Just flying";
    String transectPurposeActivatePayload = "Activate Payload";
    String transectPurposeMapping = "Mapping";

    DisplayOverlays displayOverlays = new DisplayOverlays();

    // Define transect controls
    ArrayList<String> transectSelectCameraOptions = new ArrayList<>();
    String transectSelectCamera0Name = null;
    String transectSelectCamera1Name = null;
    String transectSelectCustomCameraName = "Custom Parameters";
    RadioButtonRowCallbacks transectSelectCameraRadioButtonRowCallbacks = new RadioButtonRowCallbacks() {
        @Override
        public void onSelect(int cameraIndex, String cameraName) {
            // Cameras 0 and 1 show their reported field of view read-only and hide the custom
            // sliders. The custom option does the reverse.
            if (cameraName == transectSelectCamera0Name) {
                app.preferences.setCameraParametersSetForMapping(0);
                transectCustomCameraHorizontalFov.setVisibility(View.GONE);
                transectCustomCameraVerticalFov.setVisibility(View.GONE);
                transectDjiCameraHorizontalFov.setVisibility(View.VISIBLE);
                transectDjiCameraVerticalFov.setVisibility(View.VISIBLE);
                CameraSpecs cs = app.mavlinkDrone.getCameraSpecs(0);
                // The default CameraSpecs instance means the camera's field of view is not known.
                // In that case the descriptions are cleared instead of showing its values.
                if (cs != CameraSpecs.default_CameraSpecs) {
                    transectDjiCameraVerticalFov.setDescription(UnitFormatter.formatAngle(cs.verticalFov));
                    transectDjiCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(cs.horizontalFov));
                } else {
                    transectDjiCameraVerticalFov.setDescription(null);
                    transectDjiCameraHorizontalFov.setDescription(null);
                }
            } else if (cameraName == transectSelectCamera1Name) {
                app.preferences.setCameraParametersSetForMapping(1);
                transectCustomCameraHorizontalFov.setVisibility(View.GONE);
                transectCustomCameraVerticalFov.setVisibility(View.GONE);
                transectDjiCameraHorizontalFov.setVisibility(View.VISIBLE);
                transectDjiCameraVerticalFov.setVisibility(View.VISIBLE);
                CameraSpecs cs = app.mavlinkDrone.getCameraSpecs(1);
                if (cs != CameraSpecs.default_CameraSpecs) {
                    transectDjiCameraVerticalFov.setDescription(UnitFormatter.formatAngle(cs.verticalFov));
                    transectDjiCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(cs.horizontalFov));
                } else {
                    transectDjiCameraVerticalFov.setDescription(null);
                    transectDjiCameraHorizontalFov.setDescription(null);
                }
            } else if (cameraName == transectSelectCustomCameraName) {
                // -1 stores the choice of custom field-of-view sliders in place of a camera index.
                app.preferences.setCameraParametersSetForMapping(-1);
                transectCustomCameraHorizontalFov.setVisibility(View.VISIBLE);
                transectCustomCameraVerticalFov.setVisibility(View.VISIBLE);
                transectDjiCameraHorizontalFov.setVisibility(View.GONE);
                transectDjiCameraVerticalFov.setVisibility(View.GONE);
            }
            // This refreshes the row's summary after any selection, including one that matches
            // none of the three names.
            transectSelectCamera.updateDescription();
        }

        @Override
        public String getCurrentValue(ArrayList<String> cameraNames) {
            int cameraIndex = app.preferences.getCameraParametersSetForMapping();
            // Stored values other than -1, 0 and 1 leave no option selected.
            if (cameraIndex == -1) return transectSelectCustomCameraName;
            else if (cameraIndex == 0) return transectSelectCamera0Name;
            else if (cameraIndex == 1) return transectSelectCamera1Name;
            else return null;
        }
    };

    boolean preferVoltage = false;

    ArrayList<BatteryDisplayVoltage> batteryDisplays = new ArrayList<>();

    // Distance calculator:
    LatLngToMeters distanceCalculator = new LatLngToMeters(0, 0);

    /**
     * ARGB values with full alpha.
     */
    int grey = 0xFF555555;
    int white = 0xFFFFFFFF;

    /**
     * Returns a whole percent from 0 to 100 for the sideways overlap of photos on neighbouring
     * transects. Snap mode 1 uses the ATL altitude, and every other mode uses the AGL altitude.
     */
    private int interTransectPhotoOverlapPercent() {
        double altitude;
        if (app.preferences.snapMode.get() == 1) altitude = app.preferences.snapAltAtl.get();
        else altitude = app.preferences.snapAltAgl.get();
        double hfov;
        if (app.preferences.getCameraParametersSetForMapping() == -1)
            hfov = app.preferences.getCustomCameraHorizontalFovForMapping();
        else
            hfov = app.mavlinkDrone.getCameraSpecs(app.preferences.getCameraParametersSetForMapping()).horizontalFov;
        double interTransectDistance = app.preferences.getDistanceBetweenTransects();
        // Math.tan takes radians, so hfov must be in radians. Worked example: altitude 100 m and
        // hfov 90 degrees give a 200 m wide footprint. Transects 50 m apart then give round(100 *
        // (1 - 50 / 200)) = 75.
        double horizontalFootprintWidth = 2 * altitude * Math.tan(hfov / 2);
        double horizontalDistanceBetweenFootprints = interTransectDistance;
        // Footprints farther apart than their width do not overlap at all.
        if (horizontalDistanceBetweenFootprints > horizontalFootprintWidth) return 0;
        double horizontalFootprintOverlapPercent = 1. - (horizontalDistanceBetweenFootprints / horizontalFootprintWidth);
        return (int) Math.round(100 * horizontalFootprintOverlapPercent);
    }

    /**
     * Returns a whole percent from 0 to 100, like the inter-transect version. It gives the overlap
     * between consecutive photos along one transect.
     */
    private int intraTransectPhotoOverlap() {
        double altitude;
        if (app.preferences.snapMode.get() == 1) altitude = app.preferences.snapAltAtl.get();
        else altitude = app.preferences.snapAltAgl.get();
        double vfov;
        if (app.preferences.getCameraParametersSetForMapping() == -1)
            vfov = app.preferences.getCustomCameraVerticalFovForMapping();
        else
            vfov = app.mavlinkDrone.getCameraSpecs(app.preferences.getCameraParametersSetForMapping()).verticalFov;
        double photoPeriod = app.preferences.getTimeBetweenPhotosPreference();
        // The period the camera reports is used only while connected and only when it is not -1.
        // Otherwise the saved preference stands.
        if (app.mavlinkDrone.isConnected()) {
            int photoPeriodReported = app.mavlinkDrone.getCameraIntervalPhotoPeriod(0);
            if (photoPeriodReported != -1) photoPeriod = photoPeriodReported;
        }
        double speed = app.preferences.getCruiseSpeedPreference();
        // Math.tan takes radians, so vfov must be in radians. Worked example: altitude 100 m and
        // vfov 60 degrees give a width of 2 * 100 * tan(30 degrees), about 115.5 m. At 10 m/s with
        // a 2 s period the photos are 20 m apart, and the result is round(100 * (1 - 20 / 115.5))
        // = 83.
        double verticalFootprintWidth = 2 * altitude * Math.tan(vfov / 2);
        double verticalDistanceBetweenFootprints = speed * photoPeriod;
        // Footprints farther apart than their width do not overlap at all.
        if (verticalDistanceBetweenFootprints > verticalFootprintWidth) return 0;
        double verticalFootprintOverlapPercent = 1. - (verticalDistanceBetweenFootprints / verticalFootprintWidth);
        return (int) Math.round(100 * verticalFootprintOverlapPercent);
    }

}
