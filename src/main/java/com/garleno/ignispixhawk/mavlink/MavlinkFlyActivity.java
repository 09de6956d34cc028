/*
 * Runs the main flight screen for a MAVLink-connected drone. It shows a map with several editable
 * layers (waypoints, transect region, geofence, drawn overlays, payload), builds the transect and
 * waypoint settings lists, and refreshes every status widget from the shared application object
 * once per frame in render(). onCreate must run first, because it finds all views and creates the
 * setting rows that render() and the click handlers later read and write. Menus are exclusive
 * panels opened through showSubMenus. It also decides which map layer receives taps, and it
 * recomputes the padding that keeps the map and the minimized camera view clear of visible bars.
 */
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

import android.graphics.Typeface;
import android.os.Bundle;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.UserLocationAnnotation;
import com.garleno.sharedlibrary.preferences.Preferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import com.garleno.sharedlibrary.units.LatLngFormatter;
import com.garleno.sharedlibrary.waypoints.WaypointInfo;
import com.garleno.sharedlibrary.waypoints.WaypointsManager;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.expandable_row_list.ExportedKmzRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;
import com.garleno.sharedlibrary.expandable_row_list.MissionRow;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.kmz_editor.KmzEditor;
import com.garleno.sharedlibrary.maps.LatLng;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.Toast;
import com.garleno.sharedlibrary.mission.Missions;
public class MavlinkFlyActivity extends MapActivity {

    /**
     * Height in pixels of one drone status bar, read from a dimension resource in onCreate. The
     * upper bar reserves this much padding. So does every open sub-menu and every open
     * sub-sub-menu, which is why showSubMenus assigns this same value to submenuPaddingRequired
     * and subsubmenuPaddingRequired.
     */
    int droneStatusBarHeight = 0;
    /**
     * Measured height of the lower status bar. It stays 0 until the runnable posted in onCreate
     * runs after the first layout pass, because a view's height is only known once it has been
     * laid out.
     */
    int lowerDroneStatusBarHeight = 0;

    /**
     * Shared application instance holding the drone link, preferences, waypoint manager, transect
     * region, geofence, editor and payload. Every setting written here goes through
     * app.preferences, so values survive across screens rather than living in this activity.
     */
    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

    LinearLayout editKmzSubMenu;
    /**
     * Localized label for the safe flight-path option. The radio row's onSelect compares the
     * returned value with this field by reference, so the option list must be built from these
     * same String objects, as onCreate does.
     */
    String safePath;
    String straightPath;

    /**
     * Waypoint menu and its side-view setup menu. Opening either through showSubMenus enables
     * waypoint placement on map taps; the setup menu also shows the profile view and turns map
     * annotation drawing off.
     */
    LinearLayout waypointSubMenu, waypointSetupSubMenu;
    //Controller buttons
    TextView openEditKmzButton,
            clearWaypointsButton,
            undoEditKmzButton, redoEditKmzButton,
            centerMapOnUserButton, centerMapOnHomeButton, centerMapOnUasButton,
            recenterMapButton, markActualHomeLocationButton,
            useReportedHomeLocationButton;
    /**
     * Radio rows in the waypoint settings list. The snap mode row picks whether new waypoint
     * altitudes are above ground (index 0) or above takeoff (index 1); the heading row reads and
     * writes an autopilot parameter on the drone.
     */
    RadioButtonRow snapMode, waypointHeading;
    /**
     * Slider rows in the waypoint settings list. The two snap-altitude rows share preferences with
     * the transect altitude rows, so a change in either list shows up in the other on the next
     * render.
     */
    SliderRow cruiseSpeed, snapAltitudeAgl, snapAltitudeAtl;

    /**
     * Payload menu, opened by its button or automatically when the payload reports a new
     * notification or starts an automatic-release countdown.
     */
    LinearLayout ignisSubMenu;
    LinearLayout lowerDroneStatusBar;
    /**
     * Start button of the payload menu. render greys it out whenever the payload reports it cannot
     * start dropping.
     */
    TextView ignisStartButton;
    TextView ignisStatus;
    TextView ignisDropCount;
    TextView ignisBatteryVoltage;
    TextView ignisTemperature;
    ImageView ignisIcon;
    //Payload information
    RelativeLayout ignisButton;
    LinearLayout ignisDropSpacingMenu;
    /**
     * Text showing the current drop spacing. It is hidden when the control interface preference is
     * 1, which uses a dropping period instead of a spacing.
     */
    TextView ignisDropSpacing;
    /**
     * Slider in the drop-spacing sub-sub-menu. Its maximum is set once in onCreate from the
     * maximum dropping period, and it is re-synced from the preference each time
     * onClickDropSpacing opens it.
     */
    SeekBar ignisDropSpacingSeekBar;
    ImageView ignisBattery;
    LinearLayout ignisEmergencyReleaseConfirmationMenu;

    /**
     * Geofence editing sub-sub-menu. While it is visible, map taps add geofence corners and the
     * geofence markers are shown; showSubMenus hides the markers whenever another sub-sub-menu is
     * chosen.
     */
    LinearLayout ignisGeofencingMenu;
    TextView redoGeofenceButton, undoGeofenceButton;

    /**
     * Banner that shows the waypoint-start status for five seconds after a status change. Its
     * height feeds the bottom map padding through a layout listener and through render.
     */
    LinearLayout waypointStatusMenu;
    TextView waypointStatusDisplay;

    /**
     * Bitmask read once in onCreate from the lower telemetry display preference. render tests bit
     * 1 for horizontal speed, 2 for vertical speed, 8 for latitude and longitude, 16 for distance
     * to home, and 32, 64 and 128 for three extra altitude read-outs appended to the altitude
     * text.
     */
    int lowerDroneStatusBarOptions;

    /**
     * Record and stop buttons in the camera control bar. render shows exactly one of them, chosen
     * by whether the cameras are currently recording or taking photos.
     */
    Button startRecordingButton;
    Button stopRecordingButton;

    LinearLayout filesSubMenu;
    /**
     * File lists inside the overlay-editing menu. render fills them on each frame while they are
     * visible, reusing existing rows and hiding any surplus rows instead of removing them.
     */
    ExpandableRowListView editKmzsOpenFileList, editKmzsSaveFileList;

    /**
     * List of saved missions, newest first, rebuilt by refreshMissionList. Each frame render calls
     * update on every row.
     */
    ExpandableRowListView missionsList;
    LinearLayout missionsListLayout;
    //Overlays and Data Layers
    private ExpandableRowListView overlaysList;

    /**
     * Sub-menu holding the centre-on-drone, centre-on-home and centre-on-user buttons. render
     * greys out each button whose target position is unknown.
     */
    LinearLayout mapRecenteringSubMenu;

    /**
     * Single speech-bubble marker describing the last tapped map point. It is created on the first
     * information tap, then moved and re-iconed on later taps, and tapping the bubble removes it
     * from the map.
     */
    MapMarker latLngMarkerDescription = null;

    /**
     * Home marker, created lazily by render the first time the drone reports a home position, then
     * only moved.
     */
    MapMarker homeLocation;
    //Objects to hold internal information
    DroneMapAnnotation uas;

    /**
     * Paint for the tapped-point bubble text, configured at the end of onCreate with the minor
     * text size and centred alignment.
     */
    Paint latLngMarkerDescriptionTextPaint;
    /**
     * Builds the bitmap for the tapped-point bubble from a list of text lines.
     */
    SpeechBubbleGenerator sbg = new SpeechBubbleGenerator();

    /**
     * Waypoint settings list. Its rows are created in onCreate, and render refreshes snap mode,
     * snap altitudes and heading only while the list is visible.
     */
    ExpandableRowListView waypointSettingsList;
    /**
     * Notification count seen on the previous frame. onCreate seeds it from the payload so that
     * notifications that already existed do not open the menu at startup. render opens the payload
     * menu when the count grows.
     */
    private int numIgnisNotifications;

    /**
     * Container for the three range-finder read-outs. It is visible only while a range-finder
     * message arrived within the last 60 s, and its height is then added to the bottom map
     * padding.
     */
    LinearLayout rangefindersDisplay;

    /**
     * Slider rows of the transect and waypoint lists. The callbacks passed when each row is
     * created map slider progress to and from a preference value, as traced at each row.
     */
    SliderRow transectSpacing, transectPhotoOverlap, transectPhotoPeriod,
            transectCustomCameraHorizontalFov, transectCustomCameraVerticalFov,
            transectHeading, transectOvershootDistance, turnRadius, maxNumWaypointsToUpload,
            transectAltitudeAgl, transectAltitudeAtl, droppingPeriod, dropSpacingRow,
            transectCruiseSpeed;
    /**
     * Display row showing the estimated number of spheres the mission will drop. render fills it
     * from the mission statistics and shows an infinity sign when the count is Integer.MAX_VALUE.
     */
    Row estimatedNumIgnitionSpheres;
    //selection rows
    RadioButtonRow firstWaypointFlightPath;
    //Flight waypoints related
    Row transectEstimatedNumPhotos, transectHorizontalDistanceAlongActivePath, transectTimeAlongActivePath, transectDjiCameraHorizontalFov, transectDjiCameraVerticalFov, averageIgnitionSpacing;

    /**
     * Display rows for the transect polygon area and the estimated mission duration. render
     * refreshes both from the shared region and the mission statistics.
     */
    Row transectRegionArea, estimatedMissionDuration;
    /**
     * Radio rows for what the transect is used for and which camera's field of view the overlap
     * estimates use.
     */
    RadioButtonRow transectPurpose, transectSelectCamera;
    //Objects from layout
    ExpandableRowListView transectSettingsList;
    /**
     * Transect menu. While it is visible, onMapClick adds polygon corners before it considers any
     * other layer.
     */
    LinearLayout transectSubMenu;
    TextView clearTransectButton;
    //Editing KMZ files by drawing
    ImageView uasBattery,
            gpsSignalStrength, videoSignalStrength,
            dronePathColorButton,
            eraserToolButton;
    /**
     * Battery percentage text and overall status text in the upper bar. When preferVoltage is set,
     * or the drone reports no percentage, the battery text shows volts instead.
     */
    TextView uasBatteryPercentage, uasStatus;

    /**
     * Lower-bar telemetry texts, plus status details, storage details and signal read-outs. Each
     * is refreshed by render from the drone object.
     */
    TextView distance, latitude, longitude, altitude, horizontalSpeed, verticalSpeed, detailedStatus,
            numGpsSatellites, downwardRangefinderText, forwardRangefinderText,
            sdCardDetails, controllerRssi;
    /**
     * Debug text view hidden in onCreate. render still writes the camera 0 zoom into it whenever
     * camera 0 exists.
     */
    TextView debugDisplay;
    Space debugDisplaySpace;

    /**
     * Configuration and NUC buttons in the camera bar. render shows one or the other depending on
     * the drone's reported camera protocol.
     */
    TextView cameraConfigButton;
    TextView cameraNucButton;
    //Transect
    TextView undoTransectButton, redoTransectButton, undoWaypointsButton, redoWaypointsButton;
    /**
     * Tool buttons of the overlay editor. render swaps their images each frame to match the
     * editor's current tool, colour and marker.
     */
    ImageView lineToolButton, markerToolButton;
    /**
     * Sub-sub-menu shown while the payload counts down to an automatic emergency release, with a
     * timer text and cancel and release-now buttons.
     */
    LinearLayout ignisAutoEmergencyReleaseMenu;
    TextView ignisAutoEmergencyReleaseTimerText;

    ImageView controllerSignalStrength;
    /**
     * Sub-menu with arm, take-off, land, return, hover and disarm buttons. render greys out the
     * buttons that do not apply to the current motor and flight state.
     */
    LinearLayout controllerSubMenu;

    /**
     * Flight control buttons. render recolours them from the motor and flight state. Exactly one
     * of the disarm and emergency-disarm buttons is visible at a time.
     */
    TextView armMotorsButton, disarmButton, emgDisarmButton, hoverButton, toggleOverlaysButton;
    /**
     * Confirmation panel for emergency disarm. The disarm command is only sent from its confirm
     * button.
     */
    LinearLayout confirmEmgDisarmSubSubMenu;
    TextView lowBatteryRthTimer;
    LinearLayout lowBatteryRthWarningSubSubMenu;
    /**
     * Colour and marker picker panels of the overlay editor, opened as sub-sub-menus under the
     * editor menu.
     */
    LinearLayout dronePathColorPickerSubSubMenu, markerPickerSubSubMenu, toolColorPickerSubSubMenu;

    /**
     * Camera-related texts and the video feed and automatic flight buttons. The feed buttons are
     * recoloured each frame by whether the drone reports each video stream.
     */
    TextView hfovValue, vfovValue, cameraZoomDetails, cameraRangefinderText, showPrimaryVideoFeedButton, showSecondaryVideoFeedButton, autoTakeoffButton, autoLandingButton, autoRtlButton;
    /**
     * Photo/video mode switch. render re-syncs it with its listener detached, so that setting it
     * from code does not send a mode command back to the drone.
     */
    Switch cameraModeSwitch;
    TextView cameraModeDetails;
    /**
     * When true, render recentres the map on the drone every frame and rotates it to the drone's
     * yaw. Map scroll and rotate gestures stay off until stopChaseMode.
     */
    private boolean chaseMode = false;
    /**
     * Previous-press flags that render clears only in its disconnected branch.
     */
    private boolean c1PreviouslyPressed = false, c2PreviouslyPressed = false;
    /**
     * Spacers hidden together with their telemetry texts, so that a hidden value leaves no gap.
     */
    Space horizontalSpeedSpace, distanceSpace, latitudeSpace, longitudeSpace, verticalSpeedSpace;
    ElevationMapLegendView elevationLegend;
    WaypointProfileView waypointProfileView;
    LinearLayout cameraSubMenu;
    LinearLayout batterySubMenu;
    /**
     * Camera control bar on the right edge. While it is visible, rightCameraToolbarPaddingRequired
     * holds its dimension width so the map padding clears it.
     */
    LinearLayout cameraControlBar;
    LinearLayout elevationSideBar;
    LinearLayout detailedStatusSubMenu;
    LinearLayout lowAltitudeWarning;
    /**
     * Backgrounds drawn behind the system navigation bar. Only one of them receives padding,
     * depending on which edge the inherited rightNavigationBar flag and the connection settings
     * select.
     */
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

    /**
     * Joystick state from the previous frame. A single zero-speed gimbal command is sent on the
     * frame the joystick is released, instead of on every idle frame.
     */
    private boolean wasMovingVirtualJoystick = false;
    /**
     * Zoom gesture state from the previous frame, and the camera zoom captured on the gesture's
     * first frame. Later frames scale initialZoom by the pinch ratio instead of compounding
     * changes frame on frame.
     */
    private boolean wasZooming = false;
    private float initialZoom = 1;

    /**
     * Builder for the detailed status text, cleared with setLength(0) and reused on every frame.
     */
    private StringBuilder statusTextStringBuilder = new StringBuilder();

    /**
     * Raw values of all 18 RC channels copied at the end of each render. The next frame compares
     * against them to detect a channel crossing 1500 upward.
     */
    private int[] rcChannelsRawPreviousUpdateLoop = new int[18];
    /**
     * Channel count reported on the previous frame. Only indices below it are compared, so the
     * first frame, where it is 0, cannot trigger a toggle.
     */
    private int numRcChannelsRawPreviousUpdateLoop = 0;
    // 0 = no feed, 1 = primary feed, 2 = secondary feed
    int cameraVideoFeed = 0;
    /**
     * Set once a video feed has been chosen automatically. render then stops overriding the feed,
     * so the user's later choice, including no feed, sticks.
     */
    boolean initializedVideoFeed = false;
    //Video stream related
    CameraView cameraView;
    /**
     * Set by the focus button. The next tap on the camera view sends a focus point and clears the
     * flag, instead of toggling the view size.
     */
    boolean focusing = false;

    /**
     * D-pad overlay shown by onClickThermalCameraConfig. minimizeCamera hides it.
     */
    RelativeLayout workswellDpad;

    /**
     * Handles taps on the camera view, either sending a focus point or swapping which of map and
     * camera is maximized.
     */
    private OnClickListener onCameraClickListener = new OnClickListener() {
        @Override
        public void onClick(float xPixels, float yPixels, float xWithinView, float yWithinView) {
            if (focusing) {
                if (app.mavlinkDrone != null) {
                    float digitalZoom = app.mavlinkDrone.getCameraDigitalZoom(0);
                    // The tap position is normalized to the view, 0 to 1. With digital zoom the
                    // view shows only the central 1/zoom of the frame, so the offset from centre
                    // is divided by the zoom. Example: x=0.9 at zoom 2 gives 0.5+0.4/2=0.7.
                    app.mavlinkDrone.setCameraFocusPoint(0, 0.5f + ((xWithinView - 0.5f) / digitalZoom), 0.5f + ((yWithinView - 0.5f) / digitalZoom));
                }
                focusing = false;
            } else {
                if (cameraView.maximized) minimizeCamera();
                else maximizeCamera();
            }
        }
    };

    /**
     * Sends a mode change to camera 0 only: checked means record, unchecked means photo.
     */
    CompoundButton.OnCheckedChangeListener onCameraModeSwitchChangeCallback = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) app.mavlinkDrone.setCameraModeRecord(0);
            else app.mavlinkDrone.setCameraModePhoto(0);
        }
    };

    // Leaves chase mode once the knob is moved faster than the threshold
    private KnobListener chaseModeKnobListener = new KnobListener() {
        @Override
        public void manipulatedVelocityUpdate(float xPixels, float yPixels, float xVelocity, float yVelocity) {
            // The threshold is 160 dp converted to pixels, and both sides of the test are squared
            // to avoid a square root. Example: with 2 pixels per dp the threshold is 320. A knob
            // velocity of (300, 200) gives 90000+40000=130000, which exceeds 102400, so chase mode
            // stops.
            float threshold = app.pixelsPerDp * 1.0f * 160.0f;
            if (xVelocity * xVelocity + yVelocity * yVelocity > threshold * threshold) stopChaseMode();
        }
    };
    /**
     * 0 means no answer is pending. Otherwise it holds the time of the user's yes or cancel, and
     * checkIgnisEmergencyReleaseConfirmationMenu closes the confirmation panel once more than 500
     * ms have passed.
     */
    private long timeUserAnsweredIgnisEmergengencyReleaseConfirmation = 0;

    /**
     * Each of these fields holds the pixels one bar or panel currently occupies, or 0 when it is
     * hidden. updateMapPadding adds them per edge, so every change to one of them must be followed
     * by a call to updateMapPadding.
     */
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
    /**
     * Scratch buffer of latitude and longitude, filled by xyToLatLng in onMapClick so that no
     * array is allocated per tap.
     */
    private double[] latLng = new double[2];

    private boolean oldSmartRthCountingDown = false;
    private boolean oldLandingConfirmationNeeded = false;

    /**
     * Becomes true the first time the map is centred on the drone or, failing that, on the user.
     * After that render never re-centres automatically, leaving the view to the user.
     */
    protected boolean mapCentered = false;

    /**
     * Builders for the range-finder texts and the countdown text, cleared and reused on every
     * frame.
     */
    private StringBuilder forwardRangefinderStringBuilder = new StringBuilder();
    private StringBuilder downwardRangefinderStringBuilder = new StringBuilder();
    private StringBuilder cameraRangefinderStringBuilder = new StringBuilder();
    private StringBuilder autoEmergencyReleaseTimerStringBuilder = new StringBuilder();

    /**
     * Set by onClickMarkActualHomeLocation. The next tap that reaches the information branch of
     * onMapClick is taken as the true home location. showSubMenus clears the flag, so opening any
     * menu cancels the marking.
     */
    private boolean markingActualHomeLocation = false;


    /**
     * Surface wrapping the camera view's texture, created when the texture becomes available and
     * dropped when it is destroyed. render hands the current value to the video decoder every
     * frame, so the decoder switches to null as soon as the texture goes away.
     */
    Surface cameraSurface = null;
    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            cameraSurface = new Surface(surfaceTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false tells TextureView that this listener takes over releasing the
            // SurfaceTexture. The Surface reference is cleared first so render stops passing it
            // on.
            cameraSurface = null;
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Labels of the transect usage options, whose positions match the preference values 0, 1 and
     * 2. onSelect compares the selected value with these objects by reference, so the option list
     * is built from these fields.
     */
    String transectPurposeJustFlying = "Just flying";
    String transectPurposeActivatePayload = "Activate Payload";
    String transectPurposeMapping = "Mapping";

    /**
     * Manages the optional map overlays. onCreate adds them at startup, and render draws the list
     * and reports whether the video feed should be projected onto the map.
     */
    DisplayOverlays displayOverlays = new DisplayOverlays();

    // Define transect controls
    ArrayList<String> transectSelectCameraOptions = new ArrayList<>();
    String transectSelectCamera0Name = null; //last known standardCamera0Name from MavlinkDrone
    String transectSelectCamera1Name = null; //last known standardCamera1Name from MavlinkDrone
    /**
     * The custom entry maps to preference value -1, which makes the overlap estimates use the two
     * custom field-of-view sliders instead of a camera reported by the drone.
     */
    String transectSelectCustomCameraName = "Custom Parameters";
    /**
     * Keeps the mapping-camera preference (-1 custom, 0 or 1 for a drone camera) and the visible
     * field-of-view rows in step with the selected option.
     */
    RadioButtonRowCallbacks transectSelectCameraRadioButtonRowCallbacks = new RadioButtonRowCallbacks() {
        @Override
        public void onSelect(int cameraIndex, String cameraName) {
            if (cameraName == transectSelectCamera0Name) {
                app.preferences.setCameraParametersSetForMapping(0);
                transectCustomCameraHorizontalFov.setVisibility(View.GONE);
                transectCustomCameraVerticalFov.setVisibility(View.GONE);
                transectDjiCameraHorizontalFov.setVisibility(View.VISIBLE);
                transectDjiCameraVerticalFov.setVisibility(View.VISIBLE);
                CameraSpecs cs = app.mavlinkDrone.getCameraSpecs(0);
                // default_CameraSpecs is the drone's value for unknown specs. In that case the
                // read-only rows get a null description instead of a meaningless angle.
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
                // Choosing custom swaps which row pair is shown: the editable sliders appear and
                // the read-only reported rows are hidden.
                app.preferences.setCameraParametersSetForMapping(-1);
                transectCustomCameraHorizontalFov.setVisibility(View.VISIBLE);
                transectCustomCameraVerticalFov.setVisibility(View.VISIBLE);
                transectDjiCameraHorizontalFov.setVisibility(View.GONE);
                transectDjiCameraVerticalFov.setVisibility(View.GONE);
            }
            transectSelectCamera.updateDescription();
        }

        @Override
        public String getCurrentValue(ArrayList<String> cameraNames) {
            // Maps the stored index back to an option label. Any index other than -1, 0 or 1
            // yields null. So does 0 or 1 while that camera's name is still unknown.
            int cameraIndex = app.preferences.getCameraParametersSetForMapping();
            if (cameraIndex == -1) return transectSelectCustomCameraName;
            else if (cameraIndex == 0) return transectSelectCamera0Name;
            else if (cameraIndex == 1) return transectSelectCamera1Name;
            else return null;
        }
    };

    /**
     * Toggled by tapping the battery button. When true, the battery text shows volts even though
     * the drone reports a percentage.
     */
    boolean preferVoltage = false;

    ArrayList<BatteryDisplayVoltage> batteryDisplays = new ArrayList<>();

    // Distance calculator:
    LatLngToMeters distanceCalculator = new LatLngToMeters(0, 0);

    /**
     * Fallback colours for disabled and enabled buttons. onCreate replaces them with resource
     * colours, and render compares current text colours with them to avoid redundant setTextColor
     * calls.
     */
    int grey = 0xFF555555;
    int white = 0xFFFFFFFF;

    /**
     * Estimates the side overlap between photos on neighbouring transect lines, in whole percent,
     * from the snap altitude, the mapping camera's horizontal field of view and the transect
     * spacing.
     */
    private int interTransectPhotoOverlapPercent() {
        double altitude;
        // Snap mode 1 uses the above-takeoff altitude and any other value uses the above-ground
        // altitude, the same choice onMapClick makes for new waypoints.
        if (app.preferences.snapMode.get() == 1) altitude = app.preferences.snapAltAtl.get();
        else altitude = app.preferences.snapAltAgl.get();
        double hfov;
        // Preference -1 selects the custom field of view, otherwise the drone's specs for camera 0
        // or 1. The FOV is used as radians in tan below.
        if (app.preferences.getCameraParametersSetForMapping() == -1)
            hfov = app.preferences.getCustomCameraHorizontalFovForMapping();
        else
            hfov = app.mavlinkDrone.getCameraSpecs(app.preferences.getCameraParametersSetForMapping()).horizontalFov;
        double interTransectDistance = app.preferences.getDistanceBetweenTransects();
        // Ground width covered by one photo. Example: at 100 m with a 60 degree FOV the width is
        // 2*100*tan(30°)=115.5 m.
        double horizontalFootprintWidth = 2 * altitude * Math.tan(hfov / 2);
        double horizontalDistanceBetweenFootprints = interTransectDistance;
        // Footprints farther apart than their width do not overlap at all.
        if (horizontalDistanceBetweenFootprints > horizontalFootprintWidth) return 0;
        double horizontalFootprintOverlapPercent = 1. - (horizontalDistanceBetweenFootprints / horizontalFootprintWidth);
        // Example: a 50 m spacing with a 115.5 m footprint gives 1-50/115.5=0.567, returned as 57.
        // A spacing of 0 gives 100.
        return (int) Math.round(100 * horizontalFootprintOverlapPercent);
    }

    /**
     * Estimates the forward overlap between consecutive photos along one transect line, from the
     * altitude, the vertical FOV, the cruise speed and the photo period.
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
        // While connected, a photo interval reported by camera 0 replaces the preference. The
        // drone reports -1 when no interval is known.
        if (app.mavlinkDrone.isConnected()) {
            int photoPeriodReported = app.mavlinkDrone.getCameraIntervalPhotoPeriod(0);
            if (photoPeriodReported != -1) photoPeriod = photoPeriodReported;
        }
        double speed = app.preferences.getCruiseSpeedPreference();
        double verticalFootprintWidth = 2 * altitude * Math.tan(vfov / 2);
        // Distance flown between two shots. Example: 5 m/s with a 2 s period gives 10 m. With a 45
        // degree vertical FOV at 100 m the footprint is 82.8 m, so the overlap is 1-10/82.8,
        // returned as 88.
        double verticalDistanceBetweenFootprints = speed * photoPeriod;
        // Footprints farther apart than their width do not overlap at all.
        if (verticalDistanceBetweenFootprints > verticalFootprintWidth) return 0;
        double verticalFootprintOverlapPercent = 1. - (verticalDistanceBetweenFootprints / verticalFootprintWidth);
        return (int) Math.round(100 * verticalFootprintOverlapPercent);
    }
    /**
     * Refreshes the photo-period, photo-count and overlap descriptions of the transect list. The
     * sliders call it after each change, and render calls it each frame while the mapping usage is
     * shown.
     */
    public void updateTransectPhotoPeriodAndDistanceDescriptions() {
        double timeBetweenPhotosS = (double) app.preferences.getTimeBetweenPhotosPreference();
        if (app.mavlinkDrone.isConnected()) {
            // a known interval reported by camera 0 overrides the preference
            int timeBetweenPhotosCamera0 = app.mavlinkDrone.getCameraIntervalPhotoPeriod(0);
            if (timeBetweenPhotosCamera0 != -1) {
                timeBetweenPhotosS = (double) timeBetweenPhotosCamera0;
            }
        }

        transectPhotoPeriod.setDescription(app.unitFormatter.formatTime(timeBetweenPhotosS));
        // The mission statistics use Integer.MAX_VALUE for an unbounded photo count, which is
        // shown as an infinity sign instead of the raw number.
        if (app.waypointsManager.missionStats.numPhotosTotal == Integer.MAX_VALUE) {
            transectEstimatedNumPhotos.setDescription("∞" + " photos");
        }
        else {
            transectEstimatedNumPhotos.setDescription((app.waypointsManager.missionStats.numPhotosTotal) + " photos");
        }

        int cameraParametersSetForMappingID = app.preferences.getCameraParametersSetForMapping();
        // When a drone camera is selected but its specs are still the default placeholder, no
        // overlap can be computed, so a fixed message is shown instead of the two percentages.
        if (cameraParametersSetForMappingID != -1 && app.mavlinkDrone.getCameraSpecs(cameraParametersSetForMappingID) == CameraSpecs.default_CameraSpecs) {
            transectPhotoOverlap.setDescription("Unknown camera FOV");
        }
        else {
            transectPhotoOverlap.setDescription(interTransectPhotoOverlapPercent() + "% between lines, " + intraTransectPhotoOverlap() + "% along lines");
        }
    }

    /**
     * Rebuilds the camera options when the drone's reported camera names change, keeping the
     * custom entry last. render calls it every frame while the mapping usage is shown, so the test
     * below skips the rebuild on most frames.
     */
    public void updateTransectSelectCamera() {
        String standardCamera0Name = app.mavlinkDrone.getCameraNameOrNullIfUnknown(0);
        String standardCamera1Name = app.mavlinkDrone.getCameraNameOrNullIfUnknown(1);
        // A name counts as changed when the references differ and the strings are not both
        // non-null and equal. Example: null to a reported name counts as a change; two separate
        // but equal strings do not.
        if ((this.transectSelectCamera0Name != standardCamera0Name && (this.transectSelectCamera0Name == null || standardCamera0Name == null || !this.transectSelectCamera0Name.equals(standardCamera0Name))) ||
                (this.transectSelectCamera1Name != standardCamera1Name && (this.transectSelectCamera1Name == null || standardCamera1Name == null || !this.transectSelectCamera1Name.equals(standardCamera1Name)))) {
            this.transectSelectCamera0Name = standardCamera0Name;
            this.transectSelectCamera1Name = standardCamera1Name;

            // Unknown names are left out, so the list holds one to three entries, in the order
            // camera 0, camera 1, custom.
            transectSelectCameraOptions.clear();
            if (this.transectSelectCamera0Name != null) {
                transectSelectCameraOptions.add(this.transectSelectCamera0Name);
            }
            if (this.transectSelectCamera1Name != null) {
                transectSelectCameraOptions.add(this.transectSelectCamera1Name);
            }
            transectSelectCameraOptions.add(transectSelectCustomCameraName);

            // The row is given the new options and then re-reads its selected value through
            // getCurrentValue, which may now resolve to a newly named camera.
            transectSelectCamera.updateOptions(transectSelectCameraOptions);
            transectSelectCamera.updateDescription();
        }
    }

    /**
     * Marks a text button as active with underline and bold. Disabled look is given separately by
     * colour in render.
     */
    private void indicateTextViewIsClickable(TextView textView) {
        textView.getPaint().setUnderlineText(true);
        textView.setTypeface(null, Typeface.BOLD);
    }

    private void indicateTextViewIsNotClickable(TextView textView) {
        textView.getPaint().setUnderlineText(false);
        textView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Finds every view, creates the rows of the transect and waypoint settings lists with their
     * slider callbacks, wires the camera view to the drone's shared objects, and adds the map
     * layers. Rows are created before the visibility blocks that reference them, and the payload
     * and camera state is read from app, so app.mavlinkDrone must already exist when this runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tapping the small map while the camera is maximized calls minimizeCamera, which gives
        // the map full size again.
        map.onMapClickWhileMinimized = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float xPixel, float yPixel, MapCanvasProjection projection) {
                minimizeCamera();
            }
        };

        // Converts the status bar height to whole pixels once. It is reused for the upper-bar,
        // sub-menu and sub-sub-menu padding.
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
        // Needs missionsList, so it comes after that view is found. It fills the list with the
        // saved missions, newest first.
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
        // Slider range 0 to 359, stored directly as degrees. Every change regenerates the transect
        // lines so the map previews the new zig-zag direction immediately.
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
        transectHeading.setDescription(app.preferences.getTransectZigZagHeading() + "\u00B0");
        // Slider range 0 to 500 in whole units. getCurrentProgress rounds the stored value because
        // the overlap slider can write a fractional spacing.
        transectSpacing = transectSettingsList.addSliderRow("Transect Spacing", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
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
        // Overshoot slider range 0 to 30, stored directly. Each change regenerates the transects.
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
        // Read-only row whose area render refreshes each frame while the list is visible.
        transectRegionArea = transectSettingsList.addDisplayRow("Transect Region Area");
        transectRegionArea.setDescription(app.unitFormatter.formatArea(app.transectRegion.area));
        // Option order matches the stored purpose values: 0 just flying, 1 activate payload, 2
        // mapping.
        ArrayList<String> purposeOptions = new ArrayList<>();
        purposeOptions.add(transectPurposeJustFlying);
        purposeOptions.add(transectPurposeActivatePayload);
        purposeOptions.add(transectPurposeMapping);
        // Stores the selected usage and shows only the rows that matter for it. render repeats the
        // same visibility rules each frame while the list is visible.
        transectPurpose = transectSettingsList.addRadioButtonRow("Usage", purposeOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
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
                // Reference comparison with the label fields. It matches because the option list
                // was built from those same objects.
                if (value == transectPurposeJustFlying) {
                    app.preferences.setTransectPurpose(0);
                } else if (value == transectPurposeActivatePayload) {
                    app.preferences.setTransectPurpose(1);
                } else if (value == transectPurposeMapping) {
                    app.preferences.setTransectPurpose(2);
                }

                // Mapping shows altitude, speed and all photo rows. Snap mode 0 shows the
                // above-ground altitude row and any other mode shows the above-takeoff row, so
                // only one altitude row is visible.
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
                    // Custom camera shows the editable field-of-view sliders; a drone camera shows
                    // the read-only reported values.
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
        transectPurpose.updateDescription();
        // Above-ground altitude slider, 0 to 500. The old value is read before the new one is
        // stored so the waypoint manager can move existing waypoints from the old snap altitude to
        // the new one.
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
                double previousSnapAltAgl = app.preferences.snapAltAgl.get();
                app.preferences.snapAltAgl.set(progress);
                app.waypointsManager.sweepSnapAltitudeAgl(previousSnapAltAgl, progress);
                transectAltitudeAgl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get()));
            }
        });
        transectAltitudeAgl.setDescription(app.unitFormatter.formatDistance(app.preferences.snapAltAgl.get()));
        // Above-takeoff twin of the row above, with the same old-then-new order for the waypoint
        // sweep.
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
        // Cruise speed in tenths: progress 55 is stored as 5.5, and the maximum of 150 caps this
        // row at 15.0. The (int) cast in getCurrentProgress truncates, so 5.57 shows as 55.
        transectCruiseSpeed = transectSettingsList.addSliderRow(StaticApp.getStr(R.string.cruise_speed), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return (int) (10 * app.preferences.getCruiseSpeedPreference());
            }

            @Override
            public int getCurrentMax() {
                return 150;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                // Stores the speed, then refreshes both cruise-speed descriptions and the overlap
                // estimate, because the along-line photo spacing depends on speed.
                app.preferences.setCruiseSpeedPreference(progress / 10.0);
                updateCruiseSpeedPreference();
                updateTransectPhotoPeriodAndDistanceDescriptions();
            }
        });
        transectCruiseSpeed.setDescription(app.unitFormatter.formatSpeed(app.preferences.getCruiseSpeedPreference()));
        // Display rows that render fills each frame from the mission statistics. Their titles tell
        // the user the values only exist once waypoints are generated.
        transectTimeAlongActivePath = transectSettingsList.addDisplayRow("Estimated time along active segments    " +
                "(Generate waypoints to calculate value)");
        transectHorizontalDistanceAlongActivePath = transectSettingsList.addDisplayRow("Horizontal distance along active " +
                "segments    (Generate waypoints to calculate value)");
        transectEstimatedNumPhotos = transectSettingsList.addDisplayRow("Estimated number of photos");
        // Photo period slider, offset by 2: progress 0 to 58 maps to 2 to 60 seconds. The overlap
        // slider clamps to the same range.
        transectPhotoPeriod = transectSettingsList.addSliderRow("Time between Photos", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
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

        // Reverse calculation: the user picks a target overlap and this row derives the transect
        // spacing, cruise speed and photo period to reach it. The thumb shows only the
        // between-lines overlap.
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
                if (app.preferences.snapMode.get() == 1) {
                    altitude = app.preferences.snapAltAtl.get();
                } else {
                    altitude = app.preferences.snapAltAgl.get();
                }
                // This is the part of the footprint not shared with the neighbouring photo: 70%
                // overlap gives 0.3. 100% gives 0, which is dropped because it would mean a
                // transect spacing of 0.
                double overlapFraction = 1.0 - overlapPercent / 100.0;
                if (overlapFraction <= 0.0) {
                    return;
                }

                // Set distanceBetweenTransects to achieve new overlap
                double horizontalFov;
                // Custom FOV, or the selected drone camera's FOV. When that camera's specs are
                // still the default placeholder, the change is dropped without touching any
                // preference.
                if (app.preferences.getCameraParametersSetForMapping() == -1) {
                    horizontalFov = app.preferences.getCustomCameraHorizontalFovForMapping();
                } else {
                    CameraSpecs djiCameraSpecs = app.mavlinkDrone.getCameraSpecs(app.preferences.getCameraParametersSetForMapping());
                    if (djiCameraSpecs == CameraSpecs.default_CameraSpecs) {
                        return;
                    } else {
                        horizontalFov = djiCameraSpecs.horizontalFov;
                    }
                }
                double horizontalFootprintWidth = 2.0 * altitude * Math.tan(horizontalFov / 2.0);
                // Example: 70% overlap gives a fraction of 0.3. A 115.5 m footprint (60 degrees at
                // 100 m) then gives a transect spacing of 34.6 m.
                double distanceBetweenTransects = overlapFraction * horizontalFootprintWidth;
                app.preferences.setDistanceBetweenTransects(distanceBetweenTransects);

                // Spacing between photos along a transect for the same overlap
                double verticalFov;
                if (app.preferences.getCameraParametersSetForMapping() == -1) {
                    verticalFov = app.preferences.getCustomCameraVerticalFovForMapping();
                } else {
                    // The specs are fetched again for the vertical FOV. The placeholder case
                    // already returned above for this same index.
                    CameraSpecs djiCameraSpecs = app.mavlinkDrone.getCameraSpecs(app.preferences.getCameraParametersSetForMapping());
                    verticalFov = djiCameraSpecs.verticalFov;
                }
                double verticalFootprintHeight = 2.0 * altitude * Math.tan(verticalFov / 2.0);
                // The along-line spacing uses the same overlap fraction. Example: a 45 degree
                // vertical FOV at 100 m gives 82.8 m, so 0.3 of it is 24.8 m between shots.
                double intraTransectSpacing = overlapFraction * verticalFootprintHeight;

                // Set cruiseSpeed and timeBetweenPhotosPreference to achieve intraTransectSpacing
                double idealPhotoPeriod = app.preferences.getTimeBetweenPhotosPreference();
                // First the period is kept and speed = spacing / period. Example: 24.8 m at 2 s
                // gives 12.4, within the limit of 14, so both values stand.
                double idealCruiseSpeed = intraTransectSpacing / idealPhotoPeriod;
                if (idealCruiseSpeed > 14.0) {
                    // Try increasing photo period while keeping cruise speed at max allowed value
                    idealPhotoPeriod = Math.round(intraTransectSpacing / 14.0);
                    // The period is then clamped to the slider's 2 to 60 s range. At a clamp the
                    // speed is recomputed from the clamped period, so the speed may leave 14.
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
                // Both results are written before the transects are regenerated, so the spacing,
                // speed and period stored together give the chosen overlap.
                app.preferences.setCruiseSpeedPreference(idealCruiseSpeed);
                app.preferences.setTimeBetweenPhotosPreference(idealPhotoPeriod);

                app.transectRegion.generateTransects();
            }
        });
        // Runs only after the period, photo-count and overlap rows exist, because it writes all
        // three descriptions.
        updateTransectPhotoPeriodAndDistanceDescriptions();
        // Seeds the option list with the custom entry so the row starts non-empty. Drone camera
        // names are merged in later by updateTransectSelectCamera.
        transectSelectCameraOptions.add(transectSelectCustomCameraName);
        transectSelectCamera = transectSettingsList.addRadioButtonRow(StaticApp.getStr(R.string.camera),
                transectSelectCameraOptions,
                transectSelectCameraRadioButtonRowCallbacks);
        // Read-only rows for the field of view reported by the drone's camera. They are filled by
        // the selection callback and by render.
        transectDjiCameraHorizontalFov = transectSettingsList.addDisplayRow("Horizontal Field of View");
        transectDjiCameraVerticalFov = transectSettingsList.addDisplayRow("Vertical Field of View");
        // Custom horizontal FOV slider: progress 0 to 80 maps to 20 to 100 degrees and is stored
        // in radians. minDegrees is an instance field of the callback object, initialized before
        // any callback can run.
        transectCustomCameraHorizontalFov = transectSettingsList.addSliderRow("Horizontal Field of View", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return (int) Math.round(180.0 * app.preferences.getCustomCameraHorizontalFovForMapping()/ Math.PI) - minDegrees;
            }

            final int minDegrees = 20;

            @Override
            public int getCurrentMax() {
                return 80;
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                // Example: progress 40 gives 60 degrees, stored as π·60/180 ≈ 1.047 rad.
                double desiredFov = Math.PI * (minDegrees + progress) / 180.0;
                app.preferences.setCustomCameraHorizontalFovForMapping(desiredFov);
                transectCustomCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(desiredFov));
            }
        });
        transectCustomCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(app.preferences.getCustomCameraHorizontalFovForMapping()));
        // Vertical twin of the slider above, with the same 20 to 100 degree range and radian
        // storage.
        transectCustomCameraVerticalFov = transectSettingsList.addSliderRow("Vertical Field of View", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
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
        // Initial visibility of the two field-of-view row pairs, based on the stored camera
        // choice. The specs are only read when the drone object exists.
        int currentParamsSet = app.preferences.getCameraParametersSetForMapping();
        if (currentParamsSet == -1) {
            transectDjiCameraVerticalFov.setVisibility(View.GONE);
            transectDjiCameraHorizontalFov.setVisibility(View.GONE);
            transectSelectCamera.setDescription(transectSelectCustomCameraName);
        } else {
            transectCustomCameraVerticalFov.setVisibility(View.GONE);
            transectCustomCameraHorizontalFov.setVisibility(View.GONE);
            if (app.mavlinkDrone != null) {
                CameraSpecs djiCameraSpecs = app.mavlinkDrone.getCameraSpecs(currentParamsSet);
                if (djiCameraSpecs == CameraSpecs.default_CameraSpecs) {
                    transectDjiCameraVerticalFov.setDescription(null);
                    transectDjiCameraHorizontalFov.setDescription(null);
                } else {
                    transectDjiCameraVerticalFov.setDescription(UnitFormatter.formatAngle(djiCameraSpecs.verticalFov));
                    transectDjiCameraHorizontalFov.setDescription(UnitFormatter.formatAngle(djiCameraSpecs.horizontalFov));
                }
            }
        }
        // Merges in any camera names the drone already reports, replacing the seed list that held
        // only the custom entry.
        updateTransectSelectCamera();
        // Same usage visibility rules as the usage row's onSelect, applied once so the list opens
        // in the right state.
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
        // Waypoint settings rows. Several of them share preferences with the transect list, such
        // as the cruise speed and the snap altitudes.
        waypointSettingsList = (ExpandableRowListView) findViewById(R.id.waypoint_settings_list);
        estimatedMissionDuration = waypointSettingsList.addDisplayRow(StaticApp.getStr(R.string.estimated_mission_duration));
        estimatedNumIgnitionSpheres = waypointSettingsList.addDisplayRow(StaticApp.getStr(R.string.estimated_number_of_ignition_spheres));
        averageIgnitionSpacing = waypointSettingsList.addDisplayRow(StaticApp.getStr(R.string.average_ignition_spacing));
        // Option order matches the stored snap mode, 0 above ground and 1 above takeoff.
        // getCurrentValue indexes the list directly with that value.
        ArrayList<String> snapModeOptions = new ArrayList<>();
        snapModeOptions.add("Altitude above ground level");
        snapModeOptions.add("Altitude above takeoff location");
        snapMode = waypointSettingsList.addRadioButtonRow("Snap Mode", snapModeOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
                return list.get(app.preferences.snapMode.get());
            }

            @Override
            public void onSelect(int option, String value) {
                app.preferences.snapMode.set(option);
            }
        });
        // Snap altitude above ground, 0 to 200. The waypoint sweep receives the stored old value
        // before the new value is written.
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
                app.waypointsManager.sweepSnapAltitudeAgl(app.preferences.snapAltAgl.get(), progress);
                app.preferences.snapAltAgl.set(progress);
                // The overlap estimate depends on altitude, so it is refreshed along with this
                // row's description.
                updateTransectPhotoPeriodAndDistanceDescriptions();
                snapAltitudeAgl.setDescription(app.unitFormatter.formatDistance(progress));
            }
        });
        snapAltitudeAgl.addText("Double-check your mission in the side view after adjusting this");
        // Above-takeoff twin of the slider above, with the same 0 to 200 range and the same
        // old-then-new sweep order.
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
        // Cruise speed in tenths, up to 200, which is 20.0. It writes the same preference as the
        // transect speed row, and updateCruiseSpeedPreference refreshes both descriptions.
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
        // Dropping period stored in tenths of a second with an offset of 24: progress 0 is 24,
        // which is 2.4 s. The slider's maximum follows the stored maximum period minus the same
        // offset.
        droppingPeriod = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.dropping_period), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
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
        // Drop spacing slider. Its maximum is cruise speed times the maximum dropping period in
        // tenths, divided by 10. Example: 5.0 speed with a maximum of 60 gives 30.
        dropSpacingRow = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.drop_spacing), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
                return (int) app.preferences.getIgnis2DropSpacingPreference();
            }

            @Override
            public int getCurrentMax() {
                return (int) (app.preferences.getCruiseSpeedPreference() * app.preferences.getIgnisMaxDroppingPeriodPreference() / 10);
            }

            @Override
            public void onProgressChanged(int progress, int max) {
                app.preferences.setIgnis2DropSpacingPreference(progress);
                updateDropSpacingPreference();
            }
        });
        dropSpacingRow.addText("Ignis will drop one sphere every 7 seconds at its slowest rate. Increase cruise speed to allow for larger drop spacing.");
        // Payload rows appear only when a payload is enabled. Control interface 1 uses a dropping
        // period; any other interface uses drop spacing. The two rows are never shown together.
        if (app.isPayloadEnabled()) {
            estimatedNumIgnitionSpheres.setVisibility(View.VISIBLE);
            averageIgnitionSpacing.setVisibility(View.VISIBLE);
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
        // Turn radius in half steps: progress 0 to 19 maps to (p+1)/2, which is 0.5 to 10.0.
        // Example: a stored 3.0 gives round(6)-1=5.
        turnRadius = waypointSettingsList.addSliderRow(StaticApp.getStr(R.string.turn_radius), new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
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
        // The labels are kept in fields so onSelect can compare the selected value against the
        // exact objects put in the option list.
        straightPath = StaticApp.getStr(R.string.straight_flight_path);
        safePath = StaticApp.getStr(R.string.safe_flight_path);
        ArrayList<String> flightPathOptions = new ArrayList<>();
        flightPathOptions.add(straightPath);
        flightPathOptions.add(safePath);
        // Maps between the two labels and Preferences.STRAIGHT or SAFELY. Any other stored mode
        // yields null, so no option is shown as selected.
        firstWaypointFlightPath = waypointSettingsList.addRadioButtonRow(StaticApp.getStr(R.string.flight_path_to_first_waypoint), flightPathOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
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
                if (value == straightPath) {
                    app.preferences.setGotoFirstWaypointModePreference(Preferences.STRAIGHT);
                } else if (value == safePath) {
                    app.preferences.setGotoFirstWaypointModePreference(Preferences.SAFELY);
                }
                firstWaypointFlightPath.updateDescription();
            }
        });
        // Labels for the drone's waypoint yaw-mode parameter. The mapping to parameter values 0 to
        // 4 is written out in both callbacks below.
        ArrayList<String> headingOptions = new ArrayList<>();
        headingOptions.add("Along trajectory");
        headingOptions.add("Towards next waypoint");
        headingOptions.add("Towards next waypoint (Yaw first)");
        headingOptions.add("Away from Home");
        headingOptions.add("Towards Home");
        waypointHeading = waypointSettingsList.addRadioButtonRow(StaticApp.getStr(R.string.waypoint_heading), headingOptions, new RadioButtonRowCallbacks() {
            @Override
            public String getCurrentValue(ArrayList<String> list) {
                // A last-received time of 0 means the parameter has never arrived from the drone,
                // so no option is shown as selected.
                if (app.mavlinkDrone.px4Parameters.wpYawMode.getLastTimeReceivedValue() == 0) {
                    return null;
                } else {
                    int wpYawMode = app.mavlinkDrone.px4Parameters.wpYawMode.getLastValueS32();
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
                        // Values outside 0 to 4 are shown as text with the raw number rather than
                        // being mapped to a wrong option.
                        return "Unrecognized parameter value (" + wpYawMode + ")";
                    }
                }
            }

            @Override
            public void onSelect(int option, String value) {
                // String literals are interned by Java, so the option strings passed back here are
                // the same objects as these literals and == matches them.
                if (value == "Towards next waypoint") {
                    // Only a desired value is set here. The row's description shows the last value
                    // received from the drone, so it changes only once the drone reports the new
                    // parameter.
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
        // Upload limit from 1 to 99 waypoints, stored as progress + 1.
        maxNumWaypointsToUpload = waypointSettingsList.addSliderRow("Max number of waypoints to upload", new SliderRowCallbacks() {
            @Override
            public int getCurrentProgress() {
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
        // The GPS correction button appears, and the arm button stays visible, only on the
        // development tablet configuration.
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
        // The camera view shares the drone's picture-in-picture state, HUD data, camera
        // projections and drone object, so it draws from the same live state that render reads.
        cameraView = (CameraView) findViewById(R.id.camera_view);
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

        // The upper drone status bar is always on screen, so its height is reserved from the
        // start.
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
        // Integer arithmetic: a maximum dropping period of 60 gives a slider maximum of
        // 60*15/10=90.
        ignisDropSpacingSeekBar.setMax(app.preferences.getIgnisMaxDroppingPeriodPreference() * 15 / 10);
        // Writes the preference on every progress change, including the setProgress made by
        // onClickDropSpacing, which writes back the rounded stored value.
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
        // Baseline count, so render does not open the payload menu for notifications that existed
        // before this screen appeared.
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
                // Keeps the bottom padding equal to the banner's laid-out height while it is
                // shown. The hidden branch only recomputes the padding when a non-zero value is
                // stored.
                if (view.getVisibility() == View.VISIBLE) {
                    if (waypointStatusDisplayPaddingRequired != view.getHeight()) {
                        waypointStatusDisplayPaddingRequired = view.getHeight();
                        updateMapPadding();
                    }
                } else {
                    if (waypointStatusDisplayPaddingRequired != 0) {
                        waypointStatusDisplayPaddingRequired = view.getHeight();
                        updateMapPadding();
                    }
                }
            }
        });
        lowAltitudeWarning = (LinearLayout) findViewById(R.id.low_altitude_warning);
        // Same height tracking for the low-altitude warning, which render also toggles directly.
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
        // Deferred with post so the height is read after the first layout, when getHeight returns
        // the measured value instead of 0.
        lowerDroneStatusBar.post(new Runnable() {
            @Override
            public void run() {
                lowerDroneStatusBarHeight = lowerDroneStatusBar.getHeight();
                lowerDroneStatusBarPaddingRequired = lowerDroneStatusBarHeight;
                updateMapPadding();
            }
        });
        // Read once here, so a change to the telemetry display preference takes effect the next
        // time this screen is created.
        lowerDroneStatusBarOptions = app.preferences.getLowerTelemetryDisplayPreference();
        debugDisplay = (TextView) findViewById(R.id.debug_display);
        debugDisplaySpace = (Space) findViewById(R.id.debug_display_space);
        // The debug text starts hidden, together with its spacer.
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
        // Replaces the fallback colours with the resource colours that render uses for disabled
        // and enabled buttons.
        grey = StaticApp.getContext().getResources().getColor(R.color.grey);
        white = StaticApp.getContext().getResources().getColor(R.color.white);

        displayOverlays.addOverlaysToMapAtStartOfActivity(map);

        // Adds each shared layer with its own numeric key, from 1.0 for the overlay editor to 6.5
        // for the traffic overlay. render later adds the home marker at 2.0, the tapped-point
        // bubble at 7.0 and the drone icon at 10.0.
        map.add(app.kmzEditor, 1.0);
        map.add(app.payload, 3.0);
        map.add(new UserLocationAnnotation(), 4.0);
        map.add(app.transectRegion, 4.5);
        map.add(app.geofence, 5.0);
        map.add(app.waypointsManager, 6.0);
        map.add(app.adsbOverlay, 6.5);

        // Map taps start out with no editing layer enabled. showSubMenus enables waypoint,
        // transect or editor interaction only while the matching menu is open.
        app.waypointsManager.setInteractionEnabled(false);
        app.kmzEditor.disableInteraction();

        // Tapping the compass resets the map bearing to 0. Chase mode is stopped first, because
        // otherwise the next frame would rotate the map back to the drone's yaw.
        map.setOnCompassClickListener(new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float xPixel, float yPixel, MapCanvasProjection projection) {
                stopChaseMode();
                map.moveCamera(map.projection.centerLat(), map.projection.centerLng(), map.projection.zoom(), 0.0);
            }
        });
        // Anti-aliased, centred text for the tapped-point bubble, sized from the minor text
        // dimension.
        latLngMarkerDescriptionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        latLngMarkerDescriptionTextPaint.setTextSize(getResources().getDimension(R.dimen.minor_text_size));
        latLngMarkerDescriptionTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Adds up the per-bar contributions for each edge. The first argument sums the elevation
     * legend and left navigation bar, the second the top bars and open menus, the third the right
     * bars, and the fourth the bottom bars. The map gets 2 extra pixels on each edge and the
     * minimized camera view gets the bare sums.
     */
    private void updateMapPadding() {
        map.setUiPadding(
                elevationLegendPaddingRequired + leftNavigationBarBackgroundPaddingRequired + 2,
                statusBarBackgroundPaddingRequired + upperDroneStatusBarPaddingRequired + submenuPaddingRequired + subsubmenuPaddingRequired + 2,
                rightNavigationBarBackgroundPaddingRequired + rightCameraToolbarPaddingRequired + 2,
                navigationBarBackgroundPaddingRequired + lowerDroneStatusBarPaddingRequired + waypointStatusDisplayPaddingRequired + lowAltitudeWarningPaddingRequired + rangefindersPaddingRequired + 2);
        cameraView.setMinimizedPadding(
                elevationLegendPaddingRequired + leftNavigationBarBackgroundPaddingRequired,
                statusBarBackgroundPaddingRequired + upperDroneStatusBarPaddingRequired + submenuPaddingRequired + subsubmenuPaddingRequired,
                rightNavigationBarBackgroundPaddingRequired + rightCameraToolbarPaddingRequired,
                navigationBarBackgroundPaddingRequired + lowerDroneStatusBarPaddingRequired + waypointStatusDisplayPaddingRequired + lowAltitudeWarningPaddingRequired + rangefindersPaddingRequired);
    }

    /**
     * Called when the system bars appear. It pads the backgrounds by the inherited bar heights and
     * records them so the map and camera padding clear the bars.
     */
    @Override
    protected void onStatusBarRevealed() {
        statusBarBackground.setPadding(0, statusBarHeight, 0, 0);
        statusBarBackgroundPaddingRequired = statusBarHeight;
        if (rightNavigationBar) {
            // For one specific combination of stored connection and video source settings the
            // navigation bar padding goes on the left edge; every other configuration with a side
            // navigation bar uses the right edge.
            if ((app.preferences.getPixhawkDeviceConnectionType() == 3 && "127.0.0.1".equals(app.preferences.getPixhawkDestUdpAddress()) && app.preferences.getPixhawkDestUdpPort() == 14552) ||
                    ((app.preferences.getVideoSourceType() == 3) && "rtsp://192.168.0.10:8554/H264Video".equals(app.preferences.getVideoSource()))) {
                leftNavigationBarBackgroundPaddingRequired = navigationBarHeight;
                leftNavigationBarBackground.setPadding(navigationBarHeight, 0, 0, 0);
            } else {
                rightNavigationBarBackgroundPaddingRequired = navigationBarHeight;
                rightNavigationBarBackground.setPadding(0, 0, navigationBarHeight, 0);
            }
        } else {
            navigationBarBackgroundPaddingRequired = navigationBarHeight;
            navigationBarBackground.setPadding(0, navigationBarHeight, 0, 0);
        }
        updateMapPadding();
    }

    /**
     * Clears every system-bar padding at once, because the bars are hidden together.
     */
    @Override
    protected void onStatusBarHidden() {
        statusBarBackground.setPadding(0, 0, 0, 0);
        navigationBarBackground.setPadding(0, 0, 0, 0);
        rightNavigationBarBackground.setPadding(0, 0, 0, 0);
        leftNavigationBarBackground.setPadding(0, 0, 0, 0);

        statusBarBackgroundPaddingRequired = 0;
        navigationBarBackgroundPaddingRequired = 0;
        rightNavigationBarBackgroundPaddingRequired = 0;
        leftNavigationBarBackgroundPaddingRequired = 0;
        updateMapPadding();
    }

    /**
     * Elevation used as the zero for relative heights: the terrain at home, else the terrain under
     * the drone, else the terrain at the first waypoint. It stays NaN when none of these is known
     * or the elevation map has no data there.
     */
    private double getReferenceElevation() {
        double referenceElevation = Double.NaN;
        double latitude, longitude;
        latitude = app.mavlinkDrone.getHomeLatitude(); longitude = app.mavlinkDrone.getHomeLongitude();
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            referenceElevation = app.elevationMapManager.getHeight(latitude, longitude);
        }
        if (!Double.isNaN(referenceElevation)) {
            return referenceElevation;
        }
        latitude = app.mavlinkDrone.getDroneLatitude(); longitude = app.mavlinkDrone.getDroneLongitude();
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            referenceElevation = app.elevationMapManager.getHeight(latitude, longitude);
        }
        if (!Double.isNaN(referenceElevation)) {
            return referenceElevation;
        }
        WaypointsManager w = app.waypointsManager;
        if (w.waypoints.size() > 0) {
            WaypointInfo firstWaypoint = w.waypoints.get(0);
            referenceElevation = app.elevationMapManager.getHeight(firstWaypoint.position.latitude, firstWaypoint.position.longitude);
        }
        return referenceElevation;
    }
    /**
     * Routes a map tap to one layer, in priority order: the transect menu adds a polygon corner,
     * enabled waypoint editing adds a waypoint, the overlay editor handles it, the open geofence
     * menu adds a corner, and otherwise an information bubble is shown for the tapped point.
     */
    @Override
    protected void onMapClick(float x, float y, MapCanvasProjection p) {
        // Project to lat,lng
        p.xyToLatLng(x, y, latLng);

        if (transectSubMenu.getVisibility() == View.VISIBLE) {
            app.transectRegion.addCorner(latLng[0], latLng[1]);
        } else if (app.waypointsManager.getInteractionEnabled()) {
            // Terrain-following waypoint altitude relative to the reference. Example: reference
            // 200 m, terrain at the tap 230 m and snap 50 m give 230-200+50=80 m.
            double referenceElevation = getReferenceElevation();
            double terrainElevation = app.elevationMapManager.getHeight(latLng[0], latLng[1]);
            double waypointAltitudeAgl;
            if (app.preferences.snapMode.get() == 0) {
                if (!Double.isNaN(referenceElevation) && !Double.isNaN(terrainElevation)) {
                    waypointAltitudeAgl = terrainElevation - referenceElevation + app.preferences.snapAltAgl.get();
                } else {
                    // Without terrain data the snap value is used unchanged, which assumes flat
                    // ground level with the reference.
                    waypointAltitudeAgl = (double)app.preferences.snapAltAgl.get();
                }
            } else {
                // In above-takeoff mode terrain is ignored and the snap value is the altitude.
                waypointAltitudeAgl = (double)app.preferences.snapAltAtl.get();
            }
            app.waypointsManager.onMapClick(latLng[0], latLng[1], waypointAltitudeAgl);
            // The side profile is told the waypoints changed so it redraws. The undo, redo and
            // clear handlers do the same.
            waypointProfileView.notifyWaypointsChanged();
        } else if (app.kmzEditor.isInteractionEnabled()) {
            app.kmzEditor.onMapClick(latLng[0], latLng[1]);
        } else if (ignisGeofencingMenu.getVisibility() == View.VISIBLE) {
            app.geofence.addCorner(latLng[0], latLng[1]);
        } else {
            // Show lat, lng
            if (markingActualHomeLocation) {
                // The flag is cleared before the home check, so if home is unknown the tap falls
                // through to an ordinary information bubble and marking ends.
                markingActualHomeLocation = false;
                // The clicked point is the actual home location
                if (!Double.isNaN(app.mavlinkDrone.getHomeLatitude()) && !Double.isNaN(app.mavlinkDrone.getHomeLongitude())) {
                    // Calculate correction
                    app.mavlinkDrone.calculateLatitudeLongitudeCorrectionFromActualHomePosition(latLng[0], latLng[1]);

                    // Returning here shows no bubble for the correction tap.
                    return;
                }
            }
            // Bubble lines: latitude, longitude, then, when terrain is known, height relative to
            // the reference and elevation above sea level, then the distance from home when home
            // is known.
            ArrayList<String> text = new ArrayList<String>();
            text.add(LatLngFormatter.formatLat(latLng[0]));
            text.add(LatLngFormatter.formatLng(latLng[1]));
            double groundElevation = app.elevationMapManager.getHeight(latLng[0], latLng[1]);
            if (!Double.isNaN(groundElevation)) {
                double referenceElevation = getReferenceElevation();
                if (!Double.isNaN(referenceElevation)) {
                    text.add(StaticApp.getStr(R.string.format_altitude, app.unitFormatter.formatDistance(groundElevation - referenceElevation)));
                }
                text.add(StaticApp.getStr(R.string.format_elevation_msl, app.unitFormatter.formatDistance(groundElevation)));
            }
            if (!Double.isNaN(app.mavlinkDrone.getHomeLatitude()) && !Double.isNaN(app.mavlinkDrone.getHomeLongitude())) {
                double distanceFromHome = LatLngToMeters.distanceBetween(latLng[0], latLng[1], app.mavlinkDrone.getHomeLatitude(), app.mavlinkDrone.getHomeLongitude());
                text.add(StaticApp.getStr(R.string.format_distance_from_home, app.unitFormatter.formatDistance(distanceFromHome)));
            }
            // Pixels per dp, used to scale the bubble's padding and corner sizes to the screen
            // density.
            float dpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
            // The bubble marker is created once with a click handler that removes it. Later taps
            // reuse that marker instead of creating a new one.
            if (latLngMarkerDescription == null) {
                Bitmap bitmap = sbg.newSpeechBubble(text, latLngMarkerDescriptionTextPaint, Color.WHITE, Color.BLACK, 4 * dpi, 1.0f, 6 * dpi);
                latLngMarkerDescription = new MapMarker(latLng[0], latLng[1]).icon(bitmap);
                latLngMarkerDescription.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
                    @Override
                    public void onClick(float x, float y, MapCanvasProjection projection) {
                        // Remove marker on press
                        map.remove(latLngMarkerDescription);
                    }
                };

                map.add(latLngMarkerDescription, 7.0);
            } else {
                // The marker is removed and re-added around the icon and position change.
                map.remove(latLngMarkerDescription);
                Bitmap bitmap = sbg.newSpeechBubble(text, latLngMarkerDescriptionTextPaint, Color.WHITE, Color.BLACK, 4 * dpi, 1.0f, 6 * dpi);
                latLngMarkerDescription.setIcon(bitmap);
                latLngMarkerDescription.moveTo(latLng[0], latLng[1]);
                map.add(latLngMarkerDescription, 7.0);
            }
            // Closing all menus after an information tap also cancels any pending home marking.
            hideAllMenus();
        }
    }

    /**
     * Runs once per frame. It refreshes mission statistics, drone telemetry, video feed state,
     * menu contents, payload panels, elevation requests and undo/redo buttons from shared state.
     * Most widgets are rewritten every frame, so a value set elsewhere is overwritten on the next
     * frame unless its source changes.
     */
    @Override
    protected void render() {
        map.update();

        final long nowMillis = System.currentTimeMillis();
        // Flips every 500 ms, giving a one-second blink cycle. The battery icons use it to
        // alternate between two levels near a band edge.
        final boolean blinkPhase = (nowMillis / 500) % 2 == 1;
        // Mapping camera FOV for the mission statistics. It stays 0 when a drone camera is
        // selected whose specs are unknown.
        int cameraParametersSet = app.preferences.getCameraParametersSetForMapping();
        double mappingCameraHFov = 0.0;
        double mappingCameraVFov = 0.0;
        if (cameraParametersSet == -1) {
            mappingCameraHFov = app.preferences.getCustomCameraHorizontalFovForMapping();
            mappingCameraVFov = app.preferences.getCustomCameraVerticalFovForMapping();
        } else {
            CameraSpecs mappingCameraSpecs = app.mavlinkDrone.getCameraSpecs(cameraParametersSet);
            if (mappingCameraSpecs != CameraSpecs.default_CameraSpecs) {
                mappingCameraHFov = mappingCameraSpecs.horizontalFov;
                mappingCameraVFov = mappingCameraSpecs.verticalFov;
            }
        }
        // Photo period for the statistics: the preference, replaced by camera 0's reported
        // interval while connected unless the camera reports -1.
        double shootPhotoIntervalMillis = app.preferences.getTimeBetweenPhotosPreference();
        if (app.mavlinkDrone.isConnected()) {
            int droneShootPhotoIntervalMillis = app.mavlinkDrone.getCameraIntervalPhotoPeriod(0);
            if (droneShootPhotoIntervalMillis != -1) {
                shootPhotoIntervalMillis = droneShootPhotoIntervalMillis;
            }
        }
        // Control interface 1 plans by dropping period, passed in seconds from tenths. Other
        // interfaces plan by spacing, with the payload's minimum and the stored maximum period,
        // both in tenths, converted to seconds.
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
        estimatedMissionDuration.setDescription(app.unitFormatter.formatTime(app.waypointsManager.missionStats.estimatedDuration));
        // Integer.MAX_VALUE from the statistics means an unbounded count, shown as the infinity
        // resource string.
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
                // Video bitmaps are requested only while the overlay list asks for the feed to be
                // projected on the map, and only for the feed currently selected.
                if (displayOverlays.projectVideoFeed) {
                    if (cameraVideoFeed == 1) {
                        app.mavlinkDrone.requestPrimaryVideoBitmap();
                    } else if (cameraVideoFeed == 2) {
                        app.mavlinkDrone.requestSecondaryVideoBitmap();
                    }
                }
            }

            // Positions start as NaN so that later checks skip markers, centering and altitude
            // maths until the drone reports them.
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

                // Button colours by state. When flying, landing, return and hover are enabled and
                // emergency disarm replaces disarm. When armed on the ground, only take-off and
                // disarm are enabled. When disarmed, only arm is enabled.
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
                    // Keeps disarm enabled while the drone reports the motors might still be on,
                    // even though they are not reported as armed.
                    if (app.mavlinkDrone.maybeMotorsOn()) {
                        disarmButton.setTextColor(white);
                    } else {
                        disarmButton.setTextColor(grey);
                    }
                    disarmButton.setVisibility(View.VISIBLE);
                    emgDisarmButton.setVisibility(View.GONE);
                }

                uasStatus.setText(app.mavlinkDrone.overallStatus());

                // Rebuilt from scratch each frame: first an error line for each sensor bit that is
                // present and enabled but not healthy, then the most recent status messages.
                statusTextStringBuilder.setLength(0);
                for (int sensorIndex = 0; sensorIndex < app.mavlinkDrone.sensorErrors.length; sensorIndex++) {
                    // Example: if bit 3 is set in the present and enabled masks but clear in the
                    // healthy mask, the line is sensorErrors[3] followed by " error".
                    if ((app.mavlinkDrone.sensorsPresent & (1 << sensorIndex)) != 0) {
                        if ((app.mavlinkDrone.sensorsEnabled & (1 << sensorIndex)) != 0) {
                            if ((app.mavlinkDrone.sensorsHealthy & (1 << sensorIndex)) == 0) {
                                statusTextStringBuilder.append(app.mavlinkDrone.sensorErrors[sensorIndex] + " error\n");
                            }
                        }
                    }
                }
                // Walks newest to oldest and stops after five messages. Example: with 8 messages
                // indices 7 to 3 are shown, and index 2 fails the test 2 < 8-5 and breaks.
                for (int statusMessageIndex = app.mavlinkDrone.allStatusMessages.size() - 1; statusMessageIndex >= 0; statusMessageIndex--) {
                    if (statusMessageIndex < app.mavlinkDrone.allStatusMessages.size() - 5) {
                        break;
                    }
                    statusTextStringBuilder.append(app.mavlinkDrone.allStatusMessages.get(statusMessageIndex).formattedDatePrefix);
                    // Messages from the flight controller, identified by its system id with
                    // component 1, get no source prefix. Gimbal and camera get names. Anything
                    // else gets "system.component - ".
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
                // With no sensor errors and no messages a placeholder line is shown instead of an
                // empty panel.
                if (statusTextStringBuilder.length() == 0) {
                    statusTextStringBuilder.append("No diagnostic messages / errors");
                }
                detailedStatus.setText(statusTextStringBuilder.toString());

                // When home is known, its marker is created once at 2.0 and moved afterwards, and
                // the terrain height at home is looked up for the AGL read-out.
                if (!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
                    if (homeLocation == null) {
                        homeLocation = new MapMarker(homeLat, homeLon).icon(app.homePointImage).anchorCenter().notClickable().iconScale(0.5f * app.pixelsPerDp);
                        map.add(homeLocation, 2.0);
                    } else {
                        homeLocation.moveTo(homeLat, homeLon);
                    }

                    homeAlt = app.elevationMapManager.getHeight(homeLat, homeLon);

                    markActualHomeLocationButton.setTextColor(white);
                    useReportedHomeLocationButton.setTextColor(white);
                } else {
                    markActualHomeLocationButton.setTextColor(grey);
                    useReportedHomeLocationButton.setTextColor(grey);
                }

                if (!Double.isNaN(droneLat) && !Double.isNaN(droneLon)) {
                    // Centres once on the drone, zooming in if needed until the window spans at
                    // most 2000 m at that latitude. mapCentered also stops the user-location
                    // centering later in this method.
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
                        // Created once with a tap handler that toggles chase mode, so
                        // startChaseMode can only succeed after the drone's position has been
                        // seen.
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

                    // When armed, the icon follows the propeller count (6, 3, otherwise 4) and the
                    // full attitude. When disarmed, a fixed image is drawn level with yaw only.
                    if (app.mavlinkDrone.isMotorsOn()) {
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
                        uas.setParameters(
                                app.aircraftImageMotorsOff,
                                droneLat, droneLon,
                                0.0, 0.0,
                                app.mavlinkDrone.getYaw(),
                                app.pixelsPerDp * 0.5
                        );
                    }

                    {
                        // Chase mode recentres on the drone every frame and converts its yaw from
                        // degrees to radians for the map bearing.
                        if (chaseMode) {
                            map.moveCamera(droneLat, droneLon, map.projection.zoom(), app.mavlinkDrone.getYaw() * Math.PI / 180.0);
                        }
                    }

                    {
                        droneAlt = app.elevationMapManager.getHeight(droneLat, droneLon);
                    }

                    //Update the waypoint profile with the drone's position
                    if (!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
                        // The side profile needs home as its origin, so it is only updated when
                        // home is known.
                        waypointProfileView.updateDroneInfo(droneLat, droneLon, app.mavlinkDrone.getAltitudeAboveReferenceLocation(), homeLat, homeLon, app.mavlinkDrone.getNumWaypointsReached());
                    }
                }

                //Refresh GPS satellites and signal strength display
                numGpsSatellites.setText(String.format("%d", app.mavlinkDrone.getNumGpsSatellites()));
                // Levels 0 to 5 map to the matching bar image. Any other value leaves the previous
                // image.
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
                // Packet reception rate as a percentage, in roughly one-sixth steps. Example: a
                // rate of 0.70 gives 70, which falls under 83 and shows four bars.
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
                // RSSI is shown only if it arrived within the last 2 s. A receive time of 0 means
                // it never arrived.
                if (System.currentTimeMillis() - app.mavlinkDrone.lastTimeReceivedRssi < 2000 && app.mavlinkDrone.lastTimeReceivedRssi != 0) {
                    controllerRssi.setText(Integer.toString(app.mavlinkDrone.rssiDbm));
                } else {
                    controllerRssi.setText("");
                }

                //Refresh video reception signal strength display
                {
                    // Video link quality from the decoder: 0 or less shows no bars, and only
                    // values above 99 show full bars.
                    float videoSignalStringPercent = app.videoFeed.nativeInterface.getPacketReceptionPercent();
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
                // The drone sends -1 when it reports no remaining energy. The percentage is then
                // estimated from the minimum battery voltage, divided by 1000, against the
                // low-voltage parameter.
                if (batteryPercent == -1) {
                    batteryPercent = BatteryDisplayVoltage.estimatePercentage(app.mavlinkDrone.getMinimumBatteryVoltage() / 1000.0f, app.mavlinkDrone.arducopterParameters.lowBatteryVoltage.getLastValueFloat());
                }
                // Bands of 12 to 13 percent, where the upper half of each step blinks. Example:
                // 30% falls in 25 to 37 and alternates between the two- and one-bar images; 45%
                // shows two bars steadily.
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
                    // The percentage is shown only when the drone reports it and the user has not
                    // toggled to voltage.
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
                    // The colour is set only when it differs, so unchanged frames avoid redundant
                    // text colour updates.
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
                    // Range values are in centimetres and divided by 100 for display. -1 means
                    // nothing in range and is shown as infinity. Any other negative is shown as an
                    // error code. Example: 1234 shows as 12.34.
                    forwardRangefinderStringBuilder.setLength(0);
                    downwardRangefinderStringBuilder.setLength(0);
                    cameraRangefinderStringBuilder.setLength(0);
                    forwardRangefinderStringBuilder.append("Forward Range: ");
                    downwardRangefinderStringBuilder.append("Downward Range: ");
                    cameraRangefinderStringBuilder.append("Camera Range: ");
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
                    // Data older than 5 s but newer than 60 s stays on screen with a link-lost
                    // note. At 60 s the whole panel hides.
                    if (System.currentTimeMillis() - app.payload.lastTimeRecivedRangefinder > 5000) {
                        forwardRangefinderStringBuilder.append(" (Radio link lost)");
                        downwardRangefinderStringBuilder.append(" (Radio link lost)");
                        cameraRangefinderStringBuilder.append(" (Radio link lost)");
                    }
                    forwardRangefinderText.setText(forwardRangefinderStringBuilder.toString());
                    downwardRangefinderText.setText(downwardRangefinderStringBuilder.toString());
                    cameraRangefinderText.setText(cameraRangefinderStringBuilder.toString());
                    // The padding follows the panel's current height, then the panel is shown.
                    rangefindersPaddingRequired = rangefindersDisplay.getHeight();
                    updateMapPadding();
                    rangefindersDisplay.setVisibility(View.VISIBLE);
                } else {
                    rangefindersPaddingRequired = 0;
                    updateMapPadding();
                    rangefindersDisplay.setVisibility(View.GONE);
                }

                // Camera protocol 1 shows the NUC button. Otherwise the configuration button
                // shows, except for the one camera model named here.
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
                if ((this.lowerDroneStatusBarOptions & 1) != 0) {
                    // Horizontal speed is the length of the north and east velocity vector.
                    // Example: 3 and 4 give 5.
                    horizontalSpeed.setText(StaticApp.getStr(R.string.format_horizontal_speed, app.unitFormatter.formatSpeed(Math.sqrt(app.mavlinkDrone.getVelocityNorth() * app.mavlinkDrone.getVelocityNorth() + app.mavlinkDrone.getVelocityEast() * app.mavlinkDrone.getVelocityEast()))));
                } else {
                    horizontalSpeed.setVisibility(View.GONE);
                    horizontalSpeedSpace.setVisibility(View.GONE);
                }
                if ((this.lowerDroneStatusBarOptions & 2) != 0) {
                    // Velocity down is negated so a climb shows as a positive vertical speed.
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
                // Base altitude is relative to the drone's reference location. Extra read-outs are
                // appended in brackets by the tests below.
                String altitudeText = "Alt: " + app.unitFormatter.formatDistance(app.mavlinkDrone.getAltitudeAboveReferenceLocation());
                if (!Double.isNaN(homeAlt) && !Double.isNaN(droneAlt) && !Double.isNaN(app.mavlinkDrone.getAltitudeAboveReferenceLocation())) {
                    // Height above the terrain under the drone. Example: 50 m above reference,
                    // home terrain 200 m and terrain below 230 m give 50+200-230=20 m AGL.
                    double altitudeAgl = app.mavlinkDrone.getAltitudeAboveReferenceLocation() + homeAlt - droneAlt;
                    altitudeText += " (" + app.unitFormatter.formatDistance(altitudeAgl) + " AGL)";

                    // The low-altitude warning shows only while flying below the stored limit. Its
                    // height is added to the padding when it appears and removed when it hides.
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
                // Three optional sea-level read-outs: reference altitude plus home terrain, the
                // drone's pressure-based altitude for the stored altimeter setting, and reference
                // altitude plus the stored takeoff elevation.
                if ((this.lowerDroneStatusBarOptions & 32) != 0 && !Double.isNaN(homeAlt)) {
                    altitudeText += " (" + app.unitFormatter.formatDistance(app.mavlinkDrone.getAltitudeAboveReferenceLocation() + homeAlt) + " MSL)";
                }
                if ((this.lowerDroneStatusBarOptions & 64) != 0) {
                    altitudeText += " (" + app.unitFormatter.formatDistance(app.mavlinkDrone.getSensitiveAltitude(app.preferences.getAltimeterSettingPreference())) + " MSL)";
                }
                if ((this.lowerDroneStatusBarOptions & 128) != 0) {
                    altitudeText += " (" + app.unitFormatter.formatDistance(app.mavlinkDrone.getAltitudeAboveReferenceLocation() + (app.preferences.takeoffElevationPreference.get())) + " MSL)";
                }
                altitude.setText(altitudeText);
                if ((this.lowerDroneStatusBarOptions & 16) != 0) {
                    if (!Double.isNaN(droneLat) && !Double.isNaN(droneLon)) {
                        // Re-centres the flat-earth converter on the drone before measuring the
                        // distance to home.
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
                // The start-status banner shows for 5 s after the last status change, and only
                // while a mission is starting, running or has failed.
                if (nowMillis - app.mavlinkDrone.getStartWaypointsStatusTimeMillis() < 5000
                && (app.mavlinkDrone.isWaypointMissionStarting() || app.mavlinkDrone.isFollowingWaypoints() || app.mavlinkDrone.isWaypointMissionFailed())
                ) {
                    waypointStatusDisplay.setText(app.mavlinkDrone.getStartWaypointsStatus());
                    if (waypointStatusMenu.getVisibility() == View.GONE) {
                        waypointStatusMenu.setVisibility(View.VISIBLE);
                        // getMeasuredHeight gives the banner's last measured size. The layout
                        // listener corrects the padding once the banner is laid out again.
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

            // Camera widgets update only when camera 0 exists. The FOV values shown come from
            // camera 1's specs, the camera the FOV buttons adjust.
            if (app.mavlinkDrone.hasCamera(0)) {
                debugDisplay.setText(Float.toString(app.mavlinkDrone.getCameraZoom(0)));
                CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
                hfovValue.setText(UnitFormatter.formatAngle(cameraSpecs.horizontalFov));
                vfovValue.setText(UnitFormatter.formatAngle(cameraSpecs.verticalFov));

                // The mode switch and storage texts are refreshed only while the camera bar is
                // visible.
                if (cameraControlBar.getVisibility() == View.VISIBLE) {
                    //Update the camera mode switch
                    boolean allCamerasVideo = true;
                    boolean allCamerasPhoto = true;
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
                    // Equal flags mean either no cameras (both true) or cameras in different modes
                    // (both false). The mode is then shown as unknown.
                    if (allCamerasVideo == allCamerasPhoto) {
                        // The listener is removed while the switch is set from code, so syncing
                        // does not send a mode command back to the drone.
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
                            // For camera protocol 1 the detail text shows the camera temperature:
                            // above 55 in red, above 53 in yellow, otherwise white.
                            if (app.mavlinkDrone.cameraTemperature > 55f) {
                                cameraModeDetails.setTextColor(0xFFFF0000);
                            } else if (app.mavlinkDrone.cameraTemperature > 53f) {
                                cameraModeDetails.setTextColor(0xFFFFFF00);
                            } else {
                                cameraModeDetails.setTextColor(0xFFFFFFFF);
                            }
                        } else {
                            cameraModeDetails.setTextColor(0xFFFFFFFF);
                            // Recording time as minutes:seconds. Example: 125 s shows as 2:05.
                            cameraModeDetails.setText(String.format("%d:%02d", app.mavlinkDrone.camera0RecordingTime / 60, app.mavlinkDrone.camera0RecordingTime % 60));
                        }
                        // Stop replaces start while either present camera records.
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
                        // In photo mode, stop replaces start while either present camera is taking
                        // a single photo or an interval series.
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
                        // Each storage entry shows only if reported in the last 20 s, in whole
                        // megabytes, with blank lines between entries. An SD report appears even
                        // when it says no card is present.
                        String sdCardText = "";
                        boolean containsEntry = false;
                        if (nowMillis - app.mavlinkDrone.lastTimeReceivedSDCardInfo < 20000) {
                            containsEntry = true;
                            if (app.mavlinkDrone.hasSDCard) {
                                sdCardText += ((int)(app.mavlinkDrone.availableSDCardBytes / 1e6f)) + " MB SD";
                            } else {
                                sdCardText += "No SD";
                            }
                        }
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

                    // Zoom of whichever camera the main HUD draws on: index 1 when it draws on the
                    // thermal view, otherwise index 0.
                    cameraZoomDetails.setText(String.format("%.1fx", app.mavlinkDrone.getCameraZoom(app.mavlinkDrone.pictureInPicturePosition.drawMainHudOnThermalInsteadOfVisual ? 1 : 0)));
                }
            }

            if (cameraView.virtualJoystickActive) {
                float maxSpeedDegPerSecond = 20.0f;
                // Gimbal speed scales with drag distance: 160 dp of drag gives 20 degrees per
                // second at zoom 1, and dividing by the zoom slows it. Example: zoom 2 gives 10
                // degrees per second.
                float cameraSpeedScale = (maxSpeedDegPerSecond / (160 * app.pixelsPerDp)) / app.mavlinkDrone.getCameraZoom(1 - app.mavlinkDrone.reportedCameraMode);
                app.mavlinkDrone.rotateGimbal0Speed(-cameraSpeedScale * cameraView.virtualJoystickDy, cameraSpeedScale * cameraView.virtualJoystickDx);
            } else {
                // On the frame the joystick is released, one zero-speed command stops the gimbal.
                if (wasMovingVirtualJoystick) {
                    //Stop gimbal
                    app.mavlinkDrone.rotateGimbal0Speed(0.0f, 0.0f);
                }
            }
            wasMovingVirtualJoystick = cameraView.virtualJoystickActive;
            // On the gesture's first frame the current zoom is captured. Later frames scale it by
            // the pinch ratio. Example: 2.0 with the diameter going from 200 to 300 gives 3.0,
            // sent to both cameras.
            if (cameraView.zoomCircleActive) {
                if (wasZooming) {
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

            // The pitch sphere shows when the always-show preference is set, or for 1 s after the
            // gimbal last moved.
            cameraView.drawPitchSphere = (app.preferences.alwaysDisplayHudPref.get() != 0) || (System.currentTimeMillis() - app.mavlinkDrone.getLastTimeGimbalWasMoving() < 1000);

            // A stored channel index in range enables toggling the camera size from the remote. It
            // fires on a rising edge past 1500, so holding the switch toggles once.
            int toggleCameraViewChannelIndex = app.preferences.toggleMapCameraChannelPref.get();
            if (toggleCameraViewChannelIndex >= 0 && toggleCameraViewChannelIndex < app.mavlinkDrone.numChannels) {
                // Comparing only channels that existed on the previous frame avoids acting on the
                // zeros left from startup.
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
            // Disconnected fallback: telemetry texts show unknown placeholders and the
            // low-altitude warning and pitch sphere are cleared.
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
        // The RC snapshot for the next frame's edge detection is copied after both branches, from
        // the same drone object.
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

        // The decoder is given the current surface every frame, so it follows the texture being
        // created or destroyed.
        app.videoFeed.nativeInterface.setPreviewSurface(cameraSurface);
        {
            int selectedVideoFeedFormat = app.videoFeed.nativeInterface.getSelectedFormat();
            int width = app.videoFeed.nativeInterface.getWidthOfFormat(selectedVideoFeedFormat);
            int height = app.videoFeed.nativeInterface.getHeightOfFormat(selectedVideoFeedFormat);
            // The aspect ratio is updated only when the selected format reports real dimensions.
            if (width > 0 && height > 0) {
                cameraView.setAspectRatio(width, height);
            }

            // Once a surface exists, the first reported stream, primary before secondary, becomes
            // the feed. This happens only once.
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
        // A feed of 0 hides the camera view entirely.
        if (cameraVideoFeed != 0) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            cameraView.setVisibility(View.GONE);
        }

        // While the transect list is visible, its descriptions and row visibility are re-derived
        // from preferences every frame, so changes made elsewhere, such as snap mode in the
        // waypoint list, show up here.
        if (transectSettingsList.getVisibility() == View.VISIBLE) {
            transectHeading.setDescription(app.preferences.getTransectZigZagHeading() + "\u00b0");
            transectSpacing.setDescription(app.unitFormatter.formatDistance(app.preferences.getDistanceBetweenTransects()));
            transectOvershootDistance.setDescription(app.unitFormatter.formatDistance(app.preferences.getTransectOvershootDistance()));
            this.transectPurpose.updateDescription();
            transectRegionArea.setDescription(app.unitFormatter.formatArea(app.transectRegion.area));

            // This local value shadows the row field of the same name, which is why the row is
            // addressed as this.transectPurpose above.
            int transectPurpose = app.preferences.getTransectPurpose();
            if (transectPurpose == 2) {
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

        // While visible, the waypoint list shows only the snap-altitude row that matches the
        // current snap mode, and refreshes the descriptions that other code can change.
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

        // Bounding box of drone, home and waypoints. The sentinels lie outside every valid
        // coordinate, so the first real point replaces both ends and an empty box stays inverted.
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
        // An inverted box means no position is known, so the elevation request is based on the
        // visible map instead.
        final boolean noLocationsToLookAt = (searchMaxLatitude < searchMinLatitude || searchMaxLongitude < searchMinLongitude);
        if (noLocationsToLookAt) {
            double doubleBuffer[] = new double[4];
            // Visible region corners. The centre is the average of entries 0 and 2 for latitude
            // and of entries 1 and 3 for longitude.
            map.projection.visibleRegion(doubleBuffer);
            double centerLatitude = (doubleBuffer[0] + doubleBuffer[2])/2;
            double centerLongitude = (doubleBuffer[1] + doubleBuffer[3])/2;
            LatLngToMeters userProjection = new LatLngToMeters(centerLatitude, centerLongitude);
            double corner0x = userProjection.x(doubleBuffer[1]);
            double corner0y = userProjection.y(doubleBuffer[0]);
            // Metres from the view centre to one corner. Elevations are fetched for a 3000 m area
            // only when the view is zoomed in that far.
            double mapWidth = Math.sqrt(corner0x*corner0x + corner0y*corner0y);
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
            // Metres from the box centre to its corner, raised to at least 3000. Example: a single
            // point gives 0, so the request covers 3000.
            double mapWidth = Math.sqrt(corner0x*corner0x + corner0y*corner0y);
            if (mapWidth < 3000.0) {
                mapWidth = 3000.0;
            }
            app.elevationMapManager.requestElevationsAround(centerLatitude, centerLongitude, mapWidth);
        }

        // The elevation legend appears only when the elevation map is embedded and no panel that
        // would cover it is open: side view, maximized camera, overlays, missions or transect
        // settings.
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
            // The padding is updated only when the side bar's width changes.
            if (elevationSideBar.getWidth() != elevationLegendPaddingRequired) {
                elevationLegendPaddingRequired = elevationSideBar.getWidth();
                updateMapPadding();
            }
            elevationLegendPaddingRequired = elevationSideBar.getWidth();
        } else {
            elevationSideBar.setVisibility(View.GONE);
            if (elevationLegendPaddingRequired != 0) {
                elevationLegendPaddingRequired = 0;
                updateMapPadding();
            }
            elevationLegendPaddingRequired = 0;
        }

        // The payload panel shows for payload types 1 and 2, or type 0 with control interface 1 or
        // 2, and only while a payload is enabled.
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
                // The icon spins once per second while dropping. Example: 250 ms after the start
                // gives 90 degrees.
                ignisIcon.setRotation((nowMillis - app.payload.ignisThroughDrone.timeDroppingStarted) * 360 / 1000);
            } else {
                ignisIcon.setRotation(0.0f);
            }
            if (app.payload.ignisThroughDrone.knowsTemperature()) {
                ignisTemperature.setText(app.unitFormatter.formatTemperature(app.payload.ignisThroughDrone.getTemperatureCelsius()));
            } else {
                ignisTemperature.setText(app.unitFormatter.formatUnknownTemperature());
            }
            // Interface 1 plans by period, so the spacing text is hidden there.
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
                // The range from minimum to maximum voltage is cut into eight steps, where odd
                // steps blink. Example: 6.0 to 8.4 V gives 0.3 V steps, so 7.0 V sits between 6.9
                // and 7.2 and shows two bars steadily.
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

            // Closes the emergency-release confirmation once the answer is 500 ms old.
            checkIgnisEmergencyReleaseConfirmationMenu();

            // A growing notification count opens the payload menu so the new message is seen.
            if (app.payload.ignisThroughDrone.getNumNotifications() > numIgnisNotifications) {
                showSubMenus(ignisSubMenu, null);
            }
            numIgnisNotifications = app.payload.ignisThroughDrone.getNumNotifications();
        } else {
            ignisButton.setVisibility(View.GONE);
        }

        // The water sampler panel shows for payload type 3, or type 0 with control interface 3,
        // while a payload is enabled.
        if (app.isPayloadEnabled() && (app.payload.payloadType == 3 || (app.payload.payloadType == 0 && app.preferences.getIgnisControlInterface() == 3))) {
            waterSamplerButton.setVisibility(View.VISIBLE);

            // Bit 0 of the status bits together with being in the water selects the pumping
            // images. Otherwise fullness picks the image, with bit 0x10 choosing the half image.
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

            // Temperature arrives in tenths of a degree. Example: 215 shows as 21.5.
            waterSamplerTemperature.setText(app.unitFormatter.formatTemperature(((double) app.payload.waterSampler.pressureTempTenthsC)/10.0));

            // Voltage arrives in tenths of a volt. The battery icon uses the same eight-step
            // banding as the payload battery above.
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

            // The raw status bits are shown in hexadecimal.
            waterSamplerStatus.setText(Integer.toHexString(app.payload.waterSampler.statusBits));
        } else {
            waterSamplerButton.setVisibility(View.GONE);
        }

        // Tool icons follow the editor state: tool 1 shows the line tool in its current colour,
        // tool 2 the selected eraser, tool 3 the selected marker. A colour or marker outside the
        // listed ones falls back to the first image.
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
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
        // The path colour button matches the same seven constants the picker handlers set.
        // Anything else, including the transparent value set by onClickDronePathNone, shows the
        // no-colour image.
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

        // The open list is synced in place. Row 0 is the blank-overlay link, row i+1 is cached
        // overlay i, and surplus rows are hidden, not removed.
        if (editKmzsOpenFileList.getVisibility() != View.GONE) {
            int rowIndex = 0;
            {
                LinkRow blankOverlayRow;
                // The link row is created only on the first pass. Later frames fetch and relabel
                // it.
                if (editKmzsOpenFileList.rows.size() <= rowIndex) {
                    blankOverlayRow = editKmzsOpenFileList.addLinkRow("Blank Overlay", new LinkRowCallbacks() {
                        @Override
                        public void onClick() {
                            app.kmzEditor.newKmz();
                            editKmzsOpenFileList.setVisibility(View.GONE);
                        }
                    });
                } else {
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
                if (rowIndex < editKmzsOpenFileList.rows.size()) {
                    row = editKmzsOpenFileList.rows.get(rowIndex);
                } else {
                    row = editKmzsOpenFileList.addDisplayRow("");
                    row.changeType(2);
                    row.contents.setOrientation(LinearLayout.HORIZONTAL);
                    // Each new row's buttons capture the cache index through initialize(). Rows
                    // are only ever appended at position index+1, so a reused row's captured index
                    // still matches the overlay shown in it.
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
                // Title, date and icon are rewritten every frame, so a row follows the overlay at
                // its cache position.
                Kmz kmz = app.kmzCache.cachedKmzs.get(cachedKmzIndex);
                row.setTitle(kmz.getFileName());
                row.setDescription(kmz.getLastModifiedTimeString());
                row.setVisibility(View.VISIBLE);
                row.setIcon(kmz.icon);
                rowIndex++;
            }
            for (; rowIndex < editKmzsOpenFileList.rows.size(); rowIndex++) {
                Row row = editKmzsOpenFileList.rows.get(rowIndex);
                row.setVisibility(View.GONE);
            }
        }
        // The save list follows the same reuse scheme, but lists only overlays found in the
        // exported directory, so row positions do not match cache indexes. Each row is updated
        // with its overlay on every frame.
        if (editKmzsSaveFileList.getVisibility() != View.GONE) {
            int rowIndex = 0;
            {
                LinkRow newFileRow;
                if (editKmzsSaveFileList.rows.size() <= rowIndex) {
                    newFileRow = editKmzsSaveFileList.addLinkRow("New File", new LinkRowCallbacks() {
                        @Override
                        public void onClick() {
                            // Saving with null presumably picks a new file name; the existing-file
                            // rows call their own update with the overlay.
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
                if (!kmz.existsInExportedKmzsDirectory) {
                    continue;
                }
                if (rowIndex < editKmzsSaveFileList.rows.size()) {
                    row = (ExportedKmzRow) editKmzsSaveFileList.rows.get(rowIndex);
                } else {
                    row = editKmzsSaveFileList.addExportedKmzRow();
                }
                row.update(kmz, map);
                row.setVisibility(View.VISIBLE);
                rowIndex++;
            }
            for (; rowIndex < editKmzsSaveFileList.rows.size(); rowIndex++) {
                Row row = editKmzsSaveFileList.rows.get(rowIndex);
                row.setVisibility(View.GONE);
            }
        }
        // Undo and redo labels come from the action stacks. Colour marks whether each action is
        // available.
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
            // The centre-on-user button is greyed out while the device location is unknown.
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

        // If the drone never provided a position, the map centres once on the user with the same
        // 2000 m zoom limit.
        final LatLng userLatLng = UserLocationAnnotation.getUserLatLng();
        if (userLatLng != null) {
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

        // Mission rows refresh their own displayed state each frame.
        for (int i = 0; i < missionsList.rows.size(); i++) {
            MissionRow missionRow = (MissionRow) missionsList.rows.get(i);
            missionRow.update();
        }

        //Ignis auto emergency release warning
        {
            // The payload holds a release time in milliseconds, or a negative value for none.
            // While that time lies ahead, the countdown panel is shown and kept open.
            if (StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter >= 0
            && System.currentTimeMillis() < StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter) {
                autoEmergencyReleaseTimerStringBuilder.setLength(0);
                autoEmergencyReleaseTimerStringBuilder.append("Ignis will automatically Emg Release in ");
                // Whole seconds remaining, truncated. Example: 9500 ms left shows 9.
                autoEmergencyReleaseTimerStringBuilder.append((StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter - System.currentTimeMillis()) / 1000);
                autoEmergencyReleaseTimerStringBuilder.append(" seconds");
                ignisAutoEmergencyReleaseTimerText.setText(autoEmergencyReleaseTimerStringBuilder.toString());
                showSubMenus(ignisSubMenu, ignisAutoEmergencyReleaseMenu);
            } else {
                // After the countdown ends or is cancelled, the panel is closed once, leaving the
                // payload menu open.
                if (ignisAutoEmergencyReleaseMenu.getVisibility() != View.GONE) {
                    showSubMenus(ignisSubMenu, null);
                }
            }
        }
    }

    /**
     * A negative time means no automatic release is scheduled, so the countdown panel closes on
     * the next frame.
     */
    public void onClickAutoEmergencyReleaseCancel(View view) {
        StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter = -1;
    }
    /**
     * 1 ms is non-negative but already in the past, so the countdown condition in render fails on
     * the next frame and the panel closes.
     */
    public void onClickAutoEmergencyReleaseNow(View view) {
        StaticApp.getInstance().payload.ignisThroughDrone.autoEmergencyReleaseAfter = 1;
    }

    /**
     * Makes subMenu and subSubMenu the only open panels: it closes the list panels, cancels
     * mission row edits, enables map-tap interaction only for the layer whose menu opens, and
     * recomputes all menu padding. Passing null for both closes everything.
     */
    void showSubMenus(ViewGroup subMenu, ViewGroup subSubMenu) {
        workswellDpad.setVisibility(View.GONE);
        overlaysList.setVisibility(View.GONE);
        missionsListLayout.setVisibility(View.GONE);
        // Unsaved mission edits are discarded whenever any menu changes.
        for(int i=0; i<missionsList.rows.size(); i++) {
            ((MissionRow) missionsList.rows.get(i)).cancelChanges();
        }
        // Any menu change cancels pending home marking.
        markingActualHomeLocation = false;
        if(subMenu != detailedStatusSubMenu)
            detailedStatusSubMenu.setVisibility(View.GONE);
        if(subMenu != filesSubMenu)
            filesSubMenu.setVisibility(View.GONE);
        // Overlay editing stays enabled only while its menu is the one shown. Leaving it also
        // closes its picker panels.
        if(subMenu != editKmzSubMenu) {
            app.kmzEditor.disableInteraction();
            editKmzSubMenu.setVisibility(View.GONE);
            toolColorPickerSubSubMenu.setVisibility(View.GONE);
            markerPickerSubSubMenu.setVisibility(View.GONE);
            dronePathColorPickerSubSubMenu.setVisibility(View.GONE);
        } else
            app.kmzEditor.enableInteraction();
        // Both file lists close on every call, even when the editor menu stays open.
        editKmzsOpenFileList.setVisibility(View.GONE);
        editKmzsSaveFileList.setVisibility(View.GONE);
        if(subMenu != transectSubMenu) {
            app.transectRegion.setInteractionEnabled(false);
            transectSubMenu.setVisibility(View.GONE);
            transectSettingsList.setVisibility(View.GONE);
        } else
            app.transectRegion.setInteractionEnabled(true);
        if(subMenu != waypointSubMenu) {
            waypointSubMenu.setVisibility(View.GONE);
            app.waypointsManager.setInteractionEnabled(false);
        } else
            app.waypointsManager.setInteractionEnabled(true);
        // Leaving the side-view setup hides the profile and settings list and turns map
        // annotations back on.
        if(subMenu != waypointSetupSubMenu) {
            waypointSetupSubMenu.setVisibility(View.GONE);
            waypointProfileView.setVisibility(View.GONE);
            waypointSettingsList.setVisibility(View.GONE);
            map.drawAnnotations = true;
        }
        if(subMenu != controllerSubMenu) {
            controllerSubMenu.setVisibility(View.GONE);
            confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
        }
        if(subMenu != gpsSubMenu)
            gpsSubMenu.setVisibility(View.GONE);
        if(subMenu != gpsCorrectionSubMenu)
            gpsCorrectionSubMenu.setVisibility(View.GONE);
        if(subMenu != cameraSubMenu)
            cameraSubMenu.setVisibility(View.GONE);
        if(subMenu != videoFeedSubMenu)
            videoFeedSubMenu.setVisibility(View.GONE);
        if(subMenu != thermalDisplayModeSubMenu)
            thermalDisplayModeSubMenu.setVisibility(View.GONE);
        // The map is made visible on every call, whatever the chosen menu.
        map.setVisibility(View.VISIBLE);
        if(subMenu != fovSubMenu)
            fovSubMenu.setVisibility(View.GONE);
        // The camera bar stays only for the camera, video-feed and thermal menus, and only when
        // camera 0 exists. Otherwise its right padding is cleared.
        if(!(subMenu == cameraSubMenu || subMenu == videoFeedSubMenu || subMenu == thermalDisplayModeSubMenu)) {
            cameraControlBar.setVisibility(View.GONE);
            rightCameraToolbarPaddingRequired = 0;
        } else if(app.mavlinkDrone != null && app.mavlinkDrone.hasCamera(0)) {
            cameraControlBar.setVisibility(View.VISIBLE);
            rightCameraToolbarPaddingRequired = app.getResources().getDimensionPixelSize(R.dimen.camera_control_bar_width);
        }
        if(subMenu != batterySubMenu) {
            batterySubMenu.setVisibility(View.GONE);
            lowBatteryRthWarningSubSubMenu.setVisibility(View.GONE);
        }
        if(subMenu != ignisSubMenu)
            ignisSubMenu.setVisibility(View.GONE);
        if(subMenu != mapRecenteringSubMenu)
            mapRecenteringSubMenu.setVisibility(View.GONE);
        // An open menu reserves one status-bar height. Opening the side-view setup also shows the
        // profile fully zoomed out and hides map annotations.
        if(subMenu != null) {
            subMenu.setVisibility(View.VISIBLE);
            submenuPaddingRequired = droneStatusBarHeight;
            if(subMenu == waypointSetupSubMenu) {
                waypointProfileView.setVisibility(View.VISIBLE);
                waypointProfileView.zoomAllTheWayOut();
                map.drawAnnotations = false;
            }
        } else
            submenuPaddingRequired = 0;
        // Each matching sub-sub-menu reserves one status-bar height. The geofence panel also shows
        // or hides its map markers.
        subsubmenuPaddingRequired = 0;
        if(subSubMenu == ignisEmergencyReleaseConfirmationMenu) {
            ignisEmergencyReleaseConfirmationMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            ignisEmergencyReleaseConfirmationMenu.setVisibility(View.GONE);
        if(subSubMenu == ignisAutoEmergencyReleaseMenu) {
            ignisAutoEmergencyReleaseMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            ignisAutoEmergencyReleaseMenu.setVisibility(View.GONE);
        if(subSubMenu == ignisGeofencingMenu) {
            ignisGeofencingMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
            app.geofence.showMarkers();
        } else {
            ignisGeofencingMenu.setVisibility(View.GONE);
            app.geofence.hideMarkers();
        }
        if(subSubMenu == ignisDropSpacingMenu) {
            ignisDropSpacingMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            ignisDropSpacingMenu.setVisibility(View.GONE);
        if(subSubMenu == toolColorPickerSubSubMenu) {
            toolColorPickerSubSubMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            toolColorPickerSubSubMenu.setVisibility(View.GONE);
        if(subSubMenu == markerPickerSubSubMenu) {
            markerPickerSubSubMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            markerPickerSubSubMenu.setVisibility(View.GONE);
        if(subSubMenu == dronePathColorPickerSubSubMenu) {
            dronePathColorPickerSubSubMenu.setVisibility(View.VISIBLE);
            subsubmenuPaddingRequired = droneStatusBarHeight;
        } else
            dronePathColorPickerSubSubMenu.setVisibility(View.GONE);
        // Applies the new padding after every visibility change.
        updateMapPadding();
    }

    void hideAllMenus() {
        showSubMenus(null, null);
    }

    /**
     * Tapping the button of an open menu closes everything; otherwise that menu opens.
     */
    void toggleSubMenu(LinearLayout subMenu) {
        if(subMenu.getVisibility() == View.VISIBLE)
            hideAllMenus();
        else
            showSubMenus(subMenu, null);
    }

    public void onClickDroneStatusButton (View view) {
        toggleSubMenu(detailedStatusSubMenu);
    }

    public void onClickGpsButton (View view) {
        toggleSubMenu(gpsSubMenu);
    }

    public void onClickGpsCorrection(View view) {
        toggleSubMenu(gpsCorrectionSubMenu);
    }

    /**
     * Marking starts only when home is known. The instructions toast tells the user to tap the
     * true home location, which onMapClick then handles.
     */
    public void onClickMarkActualHomeLocation(View view) {
        if(app.mavlinkDrone != null && !Double.isNaN(app.mavlinkDrone.getHomeLatitude()) && !Double.isNaN(app.mavlinkDrone.getHomeLongitude())) {
            markingActualHomeLocation = true;
            StaticApp.toast(StaticApp.getStr(R.string.mark_actual_home_point_instructions));
        }
    }

    /**
     * Drops any stored GPS correction so the drone's reported positions are used again.
     */
    public void onClickUseReportedHomeLocation(View view) {
        if(app.mavlinkDrone != null)
            app.mavlinkDrone.zeroOutGpsCorrection();
    }

    public void onClickRecenterMap(View view) {
        toggleSubMenu(mapRecenteringSubMenu);
    }

    /**
     * Overlays list is opened after closing menus, because showSubMenus itself hides this list.
     */
    public void onClickToggleOverlays(View view) {
        hideAllMenus();
        overlaysList.setVisibility(View.VISIBLE);
    }

    public void onClickControllerButton (View view) {
        toggleSubMenu(controllerSubMenu);
    }

    /**
     * If any camera panel is open it closes everything. A drone with a second camera opens the
     * thermal menu. Otherwise only the camera bar appears, with its right padding.
     */
    public void onClickCameraButton (View view) {
        if(cameraControlBar.getVisibility() == View.VISIBLE || cameraSubMenu.getVisibility() == View.VISIBLE || videoFeedSubMenu.getVisibility() == View.VISIBLE || thermalDisplayModeSubMenu.getVisibility() == View.VISIBLE)
            hideAllMenus();
        else if(app.mavlinkDrone != null && app.mavlinkDrone.hasCamera(1))
            showSubMenus(thermalDisplayModeSubMenu, null);
        else {
            hideAllMenus();
            cameraControlBar.setVisibility(View.VISIBLE);
            rightCameraToolbarPaddingRequired = app.getResources().getDimensionPixelSize(R.dimen.camera_control_bar_width);
        }
    }

    /**
     * Tapping the battery switches between percentage and voltage, and closes any open menu.
     */
    public void onClickUasBatteryButton(View view) {
        preferVoltage = !preferVoltage;
        hideAllMenus();
    }

    public void onClickIgnisButton(View view) {
        toggleSubMenu(ignisSubMenu);
    }

    /**
     * Rebuilds mission rows newest first, after discarding any unsaved edits in the old rows. The
     * trailing spacer is two-thirds of the screen height.
     */
    private void refreshMissionList() {
        for(int i=0; i<missionsList.rows.size(); i++)
            ((MissionRow) missionsList.rows.get(i)).cancelChanges();
        missionsList.removeAllRows();
        for(int i=app.missions.missions.size()-1; i>=0; i--)
            missionsList.addMissionRow(app.missions.missions.get(i));
        missionsList.addSpacer().setHeight(2 * Resources.getSystem().getDisplayMetrics().heightPixels / 3);
    }
    /**
     * The files button also closes the missions and overlays panels it can lead to.
     */
    public void onClickFiles(View view) {
        if(filesSubMenu.getVisibility() == View.VISIBLE || missionsListLayout.getVisibility() == View.VISIBLE || overlaysList.getVisibility() == View.VISIBLE)
            showSubMenus(null, null);
        else
            showSubMenus(filesSubMenu, null);
    }
    public void onClickShowMissions(View view) {
        showSubMenus(null, null);
        missionsListLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Saves only when there is at least one waypoint, transect corner or geofence point. Row 0 of
     * the refreshed list is the new mission, because the list runs newest first, and it opens
     * straight into renaming.
     */
    public void onClickSaveMission(View view) {
        if(app.waypointsManager.waypoints.size() > 0 || app.transectRegion.polygon.size() > 0 || app.geofence.areaBoundary.size() > 0) {
            String missionName = Missions.getGenericMissionName();
            if (!StaticApp.getInstance().missions.saveNewMission(missionName)) return;
            refreshMissionList();
            MissionRow newlyCreatedMissionRow = (MissionRow) missionsList.rows.get(0);
            newlyCreatedMissionRow.expand();
            newlyCreatedMissionRow.renameButton.callOnClick();
        }
    }

    public void onClickTransects(View view) {
        toggleSubMenu(transectSubMenu);
    }

    public void onClickWaypoints(View view) {
        toggleSubMenu(waypointSubMenu);
    }

    /**
     * Each flight command is sent only when a drone object exists. The render loop greys out
     * commands that do not fit the current state but does not block them.
     */
    public void onClickArmMotors(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.armMotors();
    }

    public void onClickAutoTakeoff(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.startAutoTakeoff();
    }

    public void onClickAutoRTL(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.startRtl();
    }

    public void onClickAutoLand(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.startAutoLand();
    }

    public void onClickHover(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.stopAutoLandAndAutoTakeoff();
    }

    public void onClickDisarm(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.disarmMotors();
    }

    /**
     * Emergency disarm needs a second tap on the confirm button.
     */
    public void onClickEmgDisarm(View view) {
        confirmEmgDisarmSubSubMenu.setVisibility(View.VISIBLE);
    }
    public void onClickConfirmEmgDisarm(View view) {
        if(app.mavlinkDrone != null) app.mavlinkDrone.emergencyDisarmMotors();
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }
    public void onClickCancelEmgDisarm(View view) {
        confirmEmgDisarmSubSubMenu.setVisibility(View.GONE);
    }

    /**
     * The map shrinks to 0.3 and goes in front so it sits over the full-screen camera.
     */
    public void maximizeCamera(){
        map.bringToFront();
        map.minimize(0.3f);
        cameraView.maximize();
    }
    /**
     * The camera becomes the small inset in front of the full map, and the d-pad overlay is
     * hidden.
     */
    public void minimizeCamera() {
        cameraView.minimize();
        map.maximize();
        cameraView.bringToFront();

        workswellDpad.setVisibility(View.GONE);
    }

    /**
     * Centring keeps the current zoom unless it is wider than 2000 m across at that latitude, and
     * does nothing when the position is unknown.
     */
    void centerMapOnUas() {
        if(app.mavlinkDrone != null) {
            double centerLat = app.mavlinkDrone.getDroneLatitude();
            double centerLon = app.mavlinkDrone.getDroneLongitude();
            if (!Double.isNaN(centerLat) && !Double.isNaN(centerLon)) {
                double minZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, centerLat);
                double zoom = map.projection.zoom();
                if (zoom < minZoom)
                    zoom = minZoom;
                map.moveCamera(centerLat, centerLon, zoom, 0.0);
            }
        }
    }
    public void onClickCenterMapOnUas(View view) {
        centerMapOnUas();
    }

    void centerMapOnHome() {
        if(app.mavlinkDrone != null) {
            double centerLat = app.mavlinkDrone.getHomeLatitude();
            double centerLon = app.mavlinkDrone.getHomeLongitude();
            if (!Double.isNaN(centerLat) && !Double.isNaN(centerLon)) {
                double minZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, centerLat);
                double zoom = map.projection.zoom();
                if (zoom < minZoom)
                    zoom = minZoom;
                map.moveCamera(centerLat, centerLon, zoom, 0.0);
            }
        }
    }
    public void onClickCenterMapOnHome(View view) {
        centerMapOnHome();
    }

    /**
     * Centres on the device location with the same zoom limit, doing nothing while it is unknown.
     */
    void centerMapOnUser() {
        LatLng userLatLng = UserLocationAnnotation.getUserLatLng();
        if(userLatLng != null) {
            double centerLat = userLatLng.latitude;
            double centerLon = userLatLng.longitude;
            double minZoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(2000.0, centerLat);
            double zoom = map.projection.zoom();
            if (zoom < minZoom)
                zoom = minZoom;
            map.moveCamera(centerLat, centerLon, zoom, 0.0);
        }
    }
    public void onClickCenterMapOnUser(View view) {
        centerMapOnUser();
    }

    public void onClickVideoFeedButton(View view) {
        showSubMenus(videoFeedSubMenu, null);
    }

    /**
     * Flips the drone's test flag for transect photos.
     */
    public void onClickTestIntervalPhotoButton(View view) {
        if(app.mavlinkDrone != null)
            app.mavlinkDrone.testTransectPhotos = !app.mavlinkDrone.testTransectPhotos;
    }

    /**
     * Choosing a feed also shrinks the camera view. A feed of 0 then hides it on the next frame.
     */
    public void onClickNoVideoFeed(View view) {
        cameraVideoFeed = 0;
        minimizeCamera();
        hideAllMenus();
    }

    public void onClickPrimaryVideoFeed(View view) {
        cameraVideoFeed = 1;
        minimizeCamera();
        hideAllMenus();
    }

    public void onClickSecondaryVideoFeed(View view) {
        cameraVideoFeed = 2;
        minimizeCamera();
        hideAllMenus();
    }

    /**
     * Focus mode needs the camera view on screen: it maximizes the camera and the next tap becomes
     * a focus point.
     */
    public void onClickFocusButton(View view) {
        if(cameraView.getVisibility() == View.VISIBLE) {
            showSubMenus(null, null);
            maximizeCamera();
            Toast.makeText(this, StaticApp.getStr(R.string.camera_focus_instructions), Toast.LENGTH_SHORT).show();
            focusing = true;
        }
    }
    public void onClickFovButton(View view) { toggleSubMenu(fovSubMenu); }
    @Override
    protected int getLayoutId() { return R.layout.activity_fly_mavlink; }

    /**
     * Nudges camera 1's field of view by 0.00174533 rad, about 0.1 degree, per tap. The FOV panel
     * shows camera 1's values.
     */
    public void onClickDecreaseHorizontalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov - 0.00174533, cameraSpecs.verticalFov);
    }
    public void onClickIncreaseHorizontalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov + 0.00174533, cameraSpecs.verticalFov);
    }
    public void onClickDecreaseVerticalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov, cameraSpecs.verticalFov - 0.00174533);
    }
    public void onClickIncreaseVerticalFov(View view) {
        CameraSpecs cameraSpecs = app.mavlinkDrone.getCameraSpecs(1);
        cameraSpecs.updateFov(cameraSpecs.horizontalFov, cameraSpecs.verticalFov + 0.00174533);
    }

    /**
     * Uses the same mode-consistency test as render: when every present camera records video it
     * starts recording, when every one takes photos it starts photos, and otherwise it does
     * nothing. Only camera 0 is commanded.
     */
    public void onClickStartRecord(View view) {
        if (app.mavlinkDrone != null) {
            boolean allCamerasRecord = true;
            // Check current modes
            for (int i = 0; i <= 1; i++) {
                if (app.mavlinkDrone.hasCamera(i) && !app.mavlinkDrone.getCameraMode(i).equals(Drone.CameraMode.RECORD_VIDEO)) {
                    allCamerasRecord = false;
                    break;
                }
            }
            boolean allCamerasPhoto = true;
            for (int i = 0; i <= 1; i++) {
                if (app.mavlinkDrone.hasCamera(i) && !app.mavlinkDrone.getCameraMode(i).equals(Drone.CameraMode.SHOOT_PHOTO)) {
                    allCamerasPhoto = false;
                    break;
                }
            }
            if (allCamerasRecord == allCamerasPhoto) {
                // No cameras known, or cameras not consistent with each other. Do nothing.
            } else {
                if (allCamerasRecord) {
                    app.mavlinkDrone.startRecordingCamera(0);
                } else {
                    app.mavlinkDrone.startPhotoCamera(0);
                }
            }
        }
    }
    /**
     * Both stop commands go to camera 0 so the button works in either mode.
     */
    public void onClickStopRecord(View view) {
        if (app.mavlinkDrone != null) {
            // Stop both video recording and photo capture, regardless of mode
            app.mavlinkDrone.stopRecordingCamera(0);
            app.mavlinkDrone.stopPhotoCamera(0);
        }
    }

    public void onClickThermalButton(View view) {
        showSubMenus(thermalDisplayModeSubMenu, null);
    }

    public void onClickThermalCameraVisibleDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModeVisible(0);
        }
    }

    public void onClickThermalCameraIrDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModeIr(0);
        }
    }

    public void onClickThermalCameraPipDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModePip(0);
        }
    }

    public void onClickThermalCameraMsxDisplay(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.setCameraThermalDisplayModeMsx(0);
        }
    }

    public void onClickThermalCameraNuc(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.doNUC();
        }
    }

    /**
     * Opens the camera full screen with the d-pad for the camera's own on-screen menu.
     */
    public void onClickThermalCameraConfig(View view) {
        showSubMenus(null, null);
        maximizeCamera();
        workswellDpad.setVisibility(View.VISIBLE);
    }

    /**
     * Each d-pad button sends one menu action code to the camera's system and component ids: 1 up,
     * 2 down, 3 OK, 4 cancel.
     */
    public void onClickWorkswellOk(View view) {
        app.mavlinkDrone.sendWorkswellMenuActionCommand(3.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickWorkswellCancel(View view) {
        app.mavlinkDrone.sendWorkswellMenuActionCommand(4.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickWorkswellUp(View view) {
        app.mavlinkDrone.sendWorkswellMenuActionCommand(1.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    public void onClickWorkswellDown(View view) {
        app.mavlinkDrone.sendWorkswellMenuActionCommand(2.0f, app.mavlinkDrone.systemIdOfCamera, app.mavlinkDrone.componentIdOfCamera);
    }

    /**
     * Chase mode needs the drone icon, which exists only after a position arrived. It disables map
     * gestures, lets a fast knob move end the mode, and snaps to the drone's position and heading.
     */
    private void startChaseMode() {
        if (uas != null) { //only enable if valid drone info is available
            chaseMode = true;
            map.setScrollAndRotateGestureEnabled(false);
            map.setKnobListener(chaseModeKnobListener);
            map.moveCamera(app.mavlinkDrone.getDroneLatitude(), app.mavlinkDrone.getDroneLongitude(), map.projection.zoom(), app.mavlinkDrone.getYaw() * Math.PI / 180.0);
        }
    }

    /**
     * Restores gestures and removes the knob listener. Safe to call when chase mode is already
     * off.
     */
    private void stopChaseMode() {
        map.setKnobListener(null);
        map.setScrollAndRotateGestureEnabled(true);
        chaseMode = false;
    }

    public void onClickEditKmz(View view) {
        toggleSubMenu(editKmzSubMenu);
    }
    /**
     * Picks the line colour and closes the picker, leaving the editor menu open.
     */
    public void onClickRed(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFDD0000;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickOrange(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFDD7000;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickYellow(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFFFDD00;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickAqua(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFF00CCCA;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickBlue(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFF0064E3;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickPurple(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFF83029E;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickWhite(View view) {
        StaticApp.getInstance().kmzEditor.currentColor = 0xFFFFFFFF;
        showSubMenus(editKmzSubMenu, null);
    }
    /**
     * Toggles the path-colour picker beneath the editor menu.
     */
    public void onClickDronePathColor(View view) {
        if (dronePathColorPickerSubSubMenu.getVisibility() == View.VISIBLE) {
            showSubMenus(editKmzSubMenu, null);
        } else {
            showSubMenus(editKmzSubMenu, dronePathColorPickerSubSubMenu);
        }
    }
    public void onClickDronePathNone(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0x00FFFFFF);

        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathRed(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFDD0000);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathOrange(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFDD7000);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathYellow(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFFFDD00);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathAqua(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFF00CCCA);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathBlue(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFF0064E3);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathPurple(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFF83029E);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickDronePathWhite(View view) {
        StaticApp.getInstance().kmzEditor.setDronePathColor(0xFFFFFFFF);
        showSubMenus(editKmzSubMenu, null);
    }
    /**
     * The first tap selects the line tool. Tapping it again while selected toggles its colour
     * picker.
     */
    public void onClickLineTool(View view) {
        // tool 1: line
        if (StaticApp.getInstance().kmzEditor.getCurrentTool() == 1) {
            if (toolColorPickerSubSubMenu.getVisibility() == View.VISIBLE) {
                showSubMenus(editKmzSubMenu, null);
            } else {
                showSubMenus(editKmzSubMenu, toolColorPickerSubSubMenu);
            }
        } else {
            StaticApp.getInstance().kmzEditor.selectTool(1);
            showSubMenus(editKmzSubMenu, null);
        }
    }
    /**
     * Same two-step behaviour for the marker tool and its marker picker.
     */
    public void onClickMarkerTool(View view) {
        // tool 3: marker
        if (StaticApp.getInstance().kmzEditor.getCurrentTool() == 3) {
            if (markerPickerSubSubMenu.getVisibility() == View.VISIBLE) {
                showSubMenus(editKmzSubMenu, null);
            } else {
                showSubMenus(editKmzSubMenu, markerPickerSubSubMenu);
            }
        } else {
            StaticApp.getInstance().kmzEditor.selectTool(3);
            showSubMenus(editKmzSubMenu, null);
        }
    }
    public void onClickMarkerFlagWhite(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 0;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerFire(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 1;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerSmoke(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 2;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerHeat(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 3;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickMarkerObstruction(View view) {
        StaticApp.getInstance().kmzEditor.currentMarker = 4;
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickEraserTool(View view) {
        // tool 2: eraser
        StaticApp.getInstance().kmzEditor.selectTool(2);
        showSubMenus(editKmzSubMenu, null);
    }
    public void onClickUndoEditKmz(View view) {
        app.kmzEditor.undoableActionStack.undo();
    }
    public void onClickRedoEditKmz(View view) {
        app.kmzEditor.undoableActionStack.redo();
    }
    /**
     * The open and save lists are mutually exclusive: showing one hides the other. render fills
     * whichever is visible.
     */
    public void onClickLoadEditKmz(View view) {
        if (editKmzsOpenFileList.getVisibility() == View.GONE) {
            editKmzsOpenFileList.setVisibility(View.VISIBLE);
        } else {
            editKmzsOpenFileList.setVisibility(View.GONE);
        }
        editKmzsSaveFileList.setVisibility(View.GONE);
    }
    public void onClickSaveEditKmz(View view) {
        if (editKmzsSaveFileList.getVisibility() == View.GONE) {
            editKmzsSaveFileList.setVisibility(View.VISIBLE);
        } else {
            editKmzsSaveFileList.setVisibility(View.GONE);
        }
        editKmzsOpenFileList.setVisibility(View.GONE);
    }
    public void onClickUndoTransect(View view) {
        app.transectRegion.undo();
    }
    public void onClickRedoTransect(View view) {
        app.transectRegion.redo();
    }
    public void onClickClearTransect(View view) {
        app.transectRegion.clear();
    }
    /**
     * The transect settings list toggles independently of the transect menu.
     */
    public void onClickTransectSettings(View view) {
        if (transectSettingsList.getVisibility() == View.VISIBLE) {
            transectSettingsList.setVisibility(View.GONE);
        } else {
            transectSettingsList.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Payload usage turns on both landing-gear retraction and the sprayer for the generated
     * waypoints. Other usages leave both off.
     */
    public void onClickTransectGenerateWaypoints(View view) {
        boolean retractLandingGear = app.preferences.getTransectPurpose() == 1;
        boolean enableSprayer = app.preferences.getTransectPurpose() == 1;
        app.waypointsManager.addTransects(app.transectRegion.polygon, app.transectRegion.transectPath, app.transectRegion.numTransectPathValues, retractLandingGear, enableSprayer);
    }
    public void onClickUndoWaypoints(View view) {
        app.waypointsManager.undo();
        waypointProfileView.notifyWaypointsChanged();
    }
    public void onClickRedoWaypoints(View view) {
        app.waypointsManager.redo();
        waypointProfileView.notifyWaypointsChanged();
    }
    public void onClickClearWaypoints(View view) {
        app.waypointsManager.clear();
        waypointProfileView.notifyWaypointsChanged();
    }
    /**
     * From the settings list, back returns to the side profile. From the profile, it returns to
     * the waypoint menu.
     */
    public void onClickWaypointsBack(View view) {
        if (waypointSettingsList.getVisibility() == View.VISIBLE) {
            waypointSettingsList.setVisibility(View.GONE);
            waypointProfileView.setVisibility(View.VISIBLE);
            map.drawAnnotations = false;
            waypointProfileView.invalidate();
        } else {
            showSubMenus(waypointSubMenu, null);
        }
    }
    /**
     * Opening the settings refreshes the descriptions that depend on preferences other code may
     * have changed.
     */
    public void onClickWaypointsSettings(View view) {
        if (waypointSettingsList.getVisibility() == View.VISIBLE) {
            waypointSettingsList.setVisibility(View.GONE);
            waypointProfileView.setVisibility(View.VISIBLE);
            map.drawAnnotations = false;
            waypointProfileView.invalidate();
        } else {
            waypointSettingsList.setVisibility(View.VISIBLE);
            waypointProfileView.setVisibility(View.GONE);
            map.drawAnnotations = true;
            updateCruiseSpeedPreference();
            updateDroppingPeriodPreference();
            updateDropSpacingPreference();
            updateTurnRadiusPreference();
            updateMaxNumWaypointsToUploadPreference();
            firstWaypointFlightPath.updateDescription();
        }
    }
    /**
     * Both cruise-speed rows show the same shared preference.
     */
    private void updateCruiseSpeedPreference() {
        transectCruiseSpeed.setDescription(app.unitFormatter.formatSpeed(app.preferences.getCruiseSpeedPreference()));
        cruiseSpeed.setDescription(app.unitFormatter.formatSpeed(app.preferences.getCruiseSpeedPreference()));
    }
    /**
     * The dropping period is stored in tenths: 24 shows as 2.4 s.
     */
    private void updateDroppingPeriodPreference() {
        droppingPeriod.setDescription(app.unitFormatter.formatSmallTime(app.preferences.getIgnisDroppingPeriodPreference() / 10.0));
    }
    private void updateDropSpacingPreference() {
        dropSpacingRow.setDescription(app.unitFormatter.formatDistance(app.preferences.getIgnis2DropSpacingPreference()));
    }
    private void updateTurnRadiusPreference() {
        turnRadius.setDescription(app.unitFormatter.formatDistance(app.preferences.getTurnRangePreference()));
    }
    private void updateMaxNumWaypointsToUploadPreference() {
        maxNumWaypointsToUpload.setDescription(app.preferences.maxNumWaypointsToUpload.get() + " waypoints");
    }
    public void onClickWaypointsSideView(View view) {
        waypointProfileView.notifyWaypointsChanged();
        showSubMenus(waypointSetupSubMenu, null);
    }
    /**
     * Unsafe missions are not uploaded. The side profile opens instead, centred on the point where
     * the unsafe altitude was found.
     */
    public void onClickStartWaypoints(View view) {
        if (app.mavlinkDrone != null) {
            if (app.waypointsManager.isWaypointMissionSafe()) {
                app.mavlinkDrone.startWaypoints(app.waypointsManager.getWaypointsToStartExecution(), (float)(app.preferences.getCruiseSpeedPreference()));
                showSubMenus(waypointSubMenu, null);
            } else {
                waypointProfileView.focusOn(
                        (float)(app.waypointsManager.unsafePointDistanceToFirstWaypointAtTimeOfComputation + app.waypointsManager.unsafePointDistanceAfterTheFirstWaypoint),
                        (float)app.waypointsManager.unsafePointAltitude,
                        StaticApp.getInstance().pixelsPerDp * 0.03f);
                waypointSettingsList.setVisibility(View.GONE);
                waypointProfileView.setVisibility(View.VISIBLE);
            }
        }
    }
    public void onClickStopWaypoints(View view) {
        if (app.mavlinkDrone != null) {
            app.mavlinkDrone.stopWaypoints();
        }
    }

    /**
     * The confirmation opens under the payload menu. A second tap closes it.
     */
    public void onClickEmergencyRelease(View view) {
        if (ignisEmergencyReleaseConfirmationMenu.getVisibility() == View.GONE) {
            showSubMenus(ignisSubMenu, ignisEmergencyReleaseConfirmationMenu);
        } else {
            showSubMenus(ignisSubMenu, null);
        }
        updateMapPadding();
    }
    /**
     * Closes the confirmation panel 500 ms after the user answered, then resets the timestamp.
     */
    private void checkIgnisEmergencyReleaseConfirmationMenu() {
        if (timeUserAnsweredIgnisEmergengencyReleaseConfirmation != 0 && System.currentTimeMillis() - timeUserAnsweredIgnisEmergengencyReleaseConfirmation > 500) {
            timeUserAnsweredIgnisEmergengencyReleaseConfirmation = 0;
            showSubMenus(ignisSubMenu, null);
        }
    }
    /**
     * The release command is sent immediately. The timestamp only schedules the panel to close.
     */
    public void onClickEmergencyReleaseConfirm(View view) {
        app.payload.ignisThroughDrone.emergencyRelease();
        timeUserAnsweredIgnisEmergengencyReleaseConfirmation = System.currentTimeMillis();
    }
    public void onClickEmergencyReleaseCancel(View view) {
        timeUserAnsweredIgnisEmergengencyReleaseConfirmation = System.currentTimeMillis();
    }
    public void onClickStartDropping(View view) {
        app.payload.ignisThroughDrone.dropGroup(10000, false);
    }
    public void onClickStopDropping(View view) {
        app.payload.ignisThroughDrone.stopDropping();
    }
    public void onClickArmIgnis(View view) {
        app.payload.ignisThroughDrone.arm();
    }
    public void onClickDisarmIgnis(View view) {
        app.payload.ignisThroughDrone.disarm();
    }
    /**
     * The slider is synced to the stored spacing, rounded, before its panel opens.
     */
    public void onClickDropSpacing(View view) {
        if (ignisDropSpacingMenu.getVisibility() == View.GONE) {
            ignisDropSpacingSeekBar.setProgress((int)Math.round(app.preferences.getIgnis2DropSpacingPreference()));
            showSubMenus(ignisSubMenu, ignisDropSpacingMenu);
        } else {
            showSubMenus(ignisSubMenu, null);
        }
    }
    /**
     * Opening the geofence panel also shows the markers and routes map taps to corner placement.
     */
    public void onClickGeofencing(View view) {
        if (ignisGeofencingMenu.getVisibility() == View.GONE) {
            showSubMenus(ignisSubMenu, ignisGeofencingMenu);
        } else {
            showSubMenus(ignisSubMenu, null);
        }
    }
    public void onClickUndoGeofencing(View view) {
        app.geofence.undo();
    }
    public void onClickRedoGeofencing(View view) {
        app.geofence.redo();
    }
    public void onClickClearGeofencing(View view) {
        app.geofence.clear();
    }

}
