package com.garleno.ignispixhawk.mavlink;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.Surface;
import com.garleno.sharedlibrary.CameraSpecs;
import com.garleno.sharedlibrary.CircularBuffer;
import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.geometry3d.Quaternion;
import com.garleno.sharedlibrary.geometry3d.Vec3;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.hud.HudInfo;
import com.garleno.sharedlibrary.hud.PictureInPicturePosition;
import com.garleno.sharedlibrary.ip.CircularPacketBuffer;
import com.garleno.sharedlibrary.waypoints.Waypoint;

import java.util.ArrayList;

/**
 * Abstract base for a MAVLink-linked drone. It holds the link buffers, parameter sets, telemetry,
 * and the gimbal, camera, waypoint and compass calibration state on top of Drone.
 */
public abstract class MavlinkDrone extends Drone {
    public static final int GIMBAL_PROTOCOL_GREMSY = 0;
    public static final int GIMBAL_PROTOCOL_NEXTVISION = 1;
    public static final int GIMBAL_PROTOCOL_MAVLINK_V2 = 2;

    // <editor-fold defaultstate="collapsed" desc="Battery class">
    private class Battery {
        long lastTimeStatusReceived = 0;
        int sysId = 0;
        int componentId = 0;
        int batteryId = 0;
        int function = 0;
        double temp = 0.0;

        double totalVoltage = 0.0;
        double current = 0.0;

        /**
         * Starts at -1, the value MAVLink uses for "battery remaining unknown", so a battery that
         * never reports a percentage stays distinct from an empty one.
         */
        int energyPercentRemaining = -1;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Protocol, waypoint state and firmware constants">
    public static final int CAMERA_PROTOCOL_MAVLINK = 0;
    public static final int CAMERA_PROTOCOL_NEXTVISION = 1;

    // Waypoint states
    private static final int DESIRED_WP_STATE_NO_WP = 0;
    private static final int DESIRED_WP_STATE_UPLOADING = 1;
    private static final int DESIRED_WP_STATE_STARTING_MISSION = 2;
    private static final int DESIRED_WP_STATE_EXECUTING = 3;

    public static final int FIRMWARE_PX4 = 0;
    public static final int FIRMWARE_ARDUCOPTER = 1;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Camera specifications">
    static CameraSpecs sonyA7RCameraSpecsPhoto = CameraSpecs.fromHFov(70.0, 9504, 6336);
    static CameraSpecs sonyA7RCameraSpecsVideo = CameraSpecs.fromHFov(70.0, 1280, 720);

    static CameraSpecs wirisProVisualCameraSpecs = new CameraSpecs(65.12504362, 1920, 1080);
    static CameraSpecs wirisProThermalCameraSpecs = new CameraSpecs(40.27390863, 640, 512);
    static CameraSpecs dragoneye2VisualCameraSpecs = CameraSpecs.fromHFov(62.0 , 1280, 720);
    static CameraSpecs dragoneye2ThermalCameraSpecs = CameraSpecs.fromHFov(32.0, 640, 480);
    // </editor-fold>

    private static final String needsIdString = "PreArm: OpenDroneID: UA_TYPE required in BasicID";

    private int numGimbalOrientationMessagesReceivedInThisProfilingTime;

    public MavLinkProtocol mavLinkProtocol = new MavLinkProtocol();
    public CircularByteBuffer receivedByteBuffer = new CircularByteBuffer();
    /**
     * 280 bytes is the largest MAVLink v2 frame: 10 header, 255 payload, 2 checksum and 13
     * signature bytes.
     */
    public CircularPacketBuffer sendPacketBuffer = new CircularPacketBuffer(100, 280); // Approximate packet length

    private boolean previouslyFlyingAtSafeAltitude = false;
    private boolean previouslyFlyingWaypointMission = false;
    private ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
    int rssiDbm;

    public String connectionStatus = "No Mavlink connection selected";

    public int firmwareType = FIRMWARE_PX4;

    public ArducopterParameters arducopterParameters = new ArducopterParameters();
    public Px4Parameters px4Parameters = new Px4Parameters();
    public GremsyParameters gremsyParameters = new GremsyParameters();
    public AllParameters allDroneParameters = new AllParameters();
    public AllParameters allGimbalParameters = new AllParameters();
    public WirisProParameters wirisProParameters = new WirisProParameters();

    private MessagePeriodEstimator sysStatusPeriodEstimator = new MessagePeriodEstimator(500);
    private MessagePeriodEstimator globalPositionPeriodEstimator = new MessagePeriodEstimator(100);
    private MessagePeriodEstimator attitudeMessagePeriodEstimator = new MessagePeriodEstimator(100);
    private MessagePeriodEstimator rcChannelsMessagePeriodEstimator = new MessagePeriodEstimator(100);
    private MessagePeriodEstimator gpsRawIntMessagePeriodEstimator = new MessagePeriodEstimator(1000);

    private long lastTimeBeepedRTL = 0;
    private long lastTimeBeepedLowGps = 0;
    private long lastTimeHeartbeatSent = 0;
    private long lastTimeAnyPacketSent = 0;

    public long lastTimeReceivedGimbalOrientation = 0;
    private long gimbalOrientationProfilingStartTime = 0;
    public int numGimbalOrientationMessagesInLastProfilingTime = 0;
    public long lastGimbalOrientationProfilingTime = 1;
    public float gimbalRoll = 0, gimbalPitch = 0, gimbalYawRelativeToVehicle = 0, gimbalYawRelativeToNorth = 0;
    public boolean camera0ShootingIntervalPhoto = false;
    public boolean camera1ShootingIntervalPhoto = false;
    public long lastTimeCamera0InIntervalMode = 0;
    private int gimbalControlSequenceNumber = 0;

    private long lastTimeReceivedOpenDroneIdLocation = 0;
    public long lastDistanceSensorReading = 0;
    public int distanceSensor = 0;

    /**
     * -280 is below absolute zero (-273.15 °C), so it can never be a real reading and marks a
     * temperature not yet reported.
     */
    public float cameraTemperature = -280;

    private long lastTimeCamera0PhotoTaken = 0;
    private long lastTimeCamera1PhotoTaken = 0;

    public long lastTimeReceivedSDCardInfo = 0;
    public boolean hasSDCard = false;
    public float availableSDCardBytes = 0;
    public long lastTimeReceivedSSDInfo = 0;
    public boolean hasSDD = false;
    public float availableSSDBytes = 0;
    public long lastTimeReceivedUSBInfo = 0;
    public float availableUSBBytes = 0;

    public boolean testTransectPhotos = false;

    public TattuBattery tattuBattery0 = new TattuBattery();
    public TattuBattery tattuBattery1 = new TattuBattery();

    private long lastTimeReceivedGimbalManagerStatus = 0;
    private int primaryGimbalControlSysId = 0;
    private int primaryGimbalControlCompId = 0;
    private int secondaryGimbalControlSysId = 0;
    private int secondaryGimbalControlCompId = 0;

    public Quaternion debug_ReportedGimbalQuaternion = new Quaternion();
    private Quaternion gimbalv2orientation = new Quaternion();
    private Quaternion gimbalv2orientation2 = new Quaternion();
    public Vec3 gimbalv2forwardVector = new Vec3();
    public Vec3 gimbalv2upVector = new Vec3();
    public Vec3 gimbalv2rotationAxis = new Vec3();
    private Vec3 gimbalv2testVector1 = new Vec3();
    private Vec3 gimbalv2testVector2 = new Vec3();

    public MavlinkCommunicationsTracker outgoingCommunicationsTracker = new MavlinkCommunicationsTracker();

    public final CameraProjection camera0Projection = new CameraProjection();
    public final CameraProjection camera1Projection = new CameraProjection();
    public final LatLngToMeters cameraProjectionUpdateLltm = new LatLngToMeters(0, 0);
    private Quaternion updateCameraProjectionWorkQuaternion = new Quaternion();
    private Quaternion cameraFacingQuaternion = new Quaternion();
    private Vec3 ucpRollAxis = new Vec3();
    private Vec3 ucpPitchAxis = new Vec3();
    private Vec3 ucpDroneRollAxis = new Vec3();
    private Vec3 ucpDronePitchAxis = new Vec3();
    private double[] outputHorizontalAndVerticalFov = new double[2];
    private double cameraPitch = 0;
    private double cameraYaw = 0;
    private double cameraRoll = 0;
    private Vec3 ucpFront = new Vec3();
    private Vec3 ucpTop = new Vec3();
    private Quaternion ucpYaw = new Quaternion();
    private Quaternion ucpPitch = new Quaternion();

    public int trackingIndexOfFlightController = 0;

    /**
     * A MAVLink system id is one byte (0 to 255), so 257 matches no received system id until this
     * field is assigned.
     */
    public int systemIdOfFlightController = 257;
    /**
     * Component id 1 is the standard MAVLink autopilot component id.
     */
    public final int componentIdOfFlightController = 1;
    public int systemIdOfGimbal = 1;
    /**
     * 154 is the standard MAVLink gimbal component id.
     */
    public int componentIdOfGimbal = 154;
    public int gimbalProtocol = GIMBAL_PROTOCOL_GREMSY;

    public long lastTimeReceivedCameraMessage = 0;
    public long lastTimeReceivedMavlinkStandardCameraMessage = 0;
    private long lastTimeReceivedCameraInformation = 0;
    private long lastTimeRequestedCameraStatus = 0;
    private long lastTimeRequestedCameraSettings = 0;
    private long lastTimeRequestedCameraMessage = 0;
    private long lastTimeRequestedCameraStorageInfo = 0;
    private int lastTypeOfStorageInfoRequested = 0;
    private long lastTimeDoDigicamControlCommandSent = 0;
    private long lastTimeControlledNextVisionMessageRate = 0;
    private long lastTimeReceivedGroundCrossingMessage = 0;
    private long lastTimeReceivedLOSMessage = 0;
    private long lastTimeReceivedNonzeroCameraMessageSeqNum = 0;
    private long lastTimeReceivedZeroCameraMessageSeqNum = 0;
    private long lastTimeStartCaptureCommandSent = 0;

    private int nextvisionCameraType = 0;
    /**
     * horizontalFov is held in radians, and these two keep degrees. The 62° passed to fromHFov for
     * the visual camera comes back as 62 here.
     */
    private float nextvisionLastVisualHFov = (float)(dragoneye2VisualCameraSpecs.horizontalFov * 180 / Math.PI);
    private float nextvisionLastThermalHFov = (float)(dragoneye2ThermalCameraSpecs.horizontalFov * 180 / Math.PI);
    private long timeNextvisionCamera0StartedRecording = 0;
    private long timeNextvisionCamera1StartedRecording = 0;

    public int systemIdOfCamera = 1;
    /**
     * 100 is the standard MAVLink camera component id.
     */
    public int componentIdOfCamera = 100;
    public int cameraProtocol = CAMERA_PROTOCOL_MAVLINK;
    public String cameraVendorName = null;
    public String cameraModelName = null;
    public int reportedCameraMode = -1;
    public float reportedCameraZoomLevel = 0.0f;
    private float lastDesiredCameraZoomLevel = -1.0f;
    private int lastDoDigicamControlAckSysId = 1;
    private int lastDoDigicamControlAckCompId = 1;
    private long lastTimeReceivedDoDigicamControlAck = 0;

    public String flightSwVersion = null;

    /**
     * The MAVLink software version is an unsigned 32-bit value, so it is held in a long. -1 means
     * no version has been received yet.
     */
    private long flight_sw_version = -1;
    private int flight_sw_version_custom_1 = -1;
    private int flight_sw_version_custom_2 = -1;

    private long lastTimeTriedToSwitchModes = 0;
    private long lastTimeTriedToClearWaypoints = 0;

    private long lastTimeRequestedNumMissionItems = 0;
    private int numMissionItemsOnDrone = 9999;

    // RC Channels
    int[] rcChannelsRaw = new int[18];
    int numChannels = 0;
    boolean pitchYawChannelCurrentlyControlsYaw = false;

    boolean lastToggleAxisRecenterGimbalChannelValue = false;
    long lastTimeToggleAxisRecenterGimbalChannelTransitionedHigh = 0;

    StringBuilder statusStringBuilder = new StringBuilder();

    CircularByteBuffer updatePacketConstructionBuffer = new CircularByteBuffer();

    /**
     * Same 18-slot size as rcChannelsRaw, so a whole frame of channels can be copied here and
     * compared on the next update loop.
     */
    private int[] rcChannelsRawPreviousUpdateLoop = new int[18];
    private int numRcChannelsRawPreviousUpdateLoop = 0;

    long lastTimeReceivedRssi = 0;

    private long numUpdateLoops = 0;
    private long numUpdateLoopsTrackingPeriodStartTime = 0;
    private long numUpdateLoopsAtStartOfTrackingPeriod = 0;
    private long numUpdateLoopsPerSecondLastTrackingPeriod = 0;

    private int spoofAmcSequenceNumber = 0;

    private long lastTimeSentRemoteIdInfo = 0;
    private long lastTimeRequestedAutopilotInformation = 0;
    private String needsCalibrationString = "PreArm: Compass not calibrated";

    /**
     * A MAVLink STATUSTEXT text field is 50 characters long, and it is not null-terminated when
     * all 50 are used.
     */
    private char[] statusTextCharArray = new char[50];
    public String statusText = "No diagnostic messages";
    /**
     * Holds at most 1000 status messages.
     */
    public CircularBuffer<StatusMessage> allStatusMessages = new CircularBuffer<>(1000);
    private int altaQgcSeqNum = 0;

    private long lastTimeUserWantedToSeeAllParameters = 0;
    private long lastTimeUserWantedToSeeAllCameraParameters = 0;
    private long lastTimeUserWantedToSeeAllGimbalParameters = 0;

    private int throttle = 0;
    private long lastTimeReceivedDroneLatLng = 0;
    /**
     * NaN until a position arrives. Any comparison with NaN is false, so range checks on these
     * fail rather than passing on a zero position.
     */
    private double droneLat = Double.NaN;
    private double droneLng = Double.NaN;
    private double takeoffLat = Double.NaN;
    private double homeLat = Double.NaN;
    private double takeoffLng = Double.NaN;
    private double homeLng = Double.NaN;
    private double relativeAlt = 0;
    private double pressure = Double.NaN;
    private double pitch = 0;
    private double roll = 0;
    private double yaw = 0;
    private double velocityNorth = 0;
    private double velocityEast = 0;
    private double velocityDown = 0;
    public int systemState = 0;
    public int customMode = 0;
    public int px4MainMode = 0;
    public int px4SubMode = 0;
    public int landedState = 0;

    private long lastTimeReceivedMessageFromDrone = 0;

    private boolean hasCompassError = false;

    boolean droneNeedsId = true;
    private boolean booting = false;
    private boolean calibrating = false;
    private ArrayList<Battery> batteries = new ArrayList<>();

    /**
     * Index i names bit i of the MAVLink SYS_STATUS sensor bit masks, e.g. index 5 "GPS" is bit 5
     * (value 32). Reordering or inserting entries shifts every name onto the wrong bit.
     */
    String[] sensorErrors = {"Gyro", "Accelerometer", "Magnetometer", "Absolute Pressure Sensor", "Differential Pressure Sensor", "GPS",
            "Optical Flow Sensor", "Computer Vision Position Sensor", "Laser Based Position Sensor", "External Ground Truth (Vicon or Leica) Sensor",
            "Angular Rate Control Sensor", "Attitude Stabilization Sensor", "Yaw Position", "Z/Altitude Control", "X/Y Position Control",
            "Motor Outputs Control", "RC Receiver", "2nd Gyro", "2nd Accelerometer", "2nd Magnetometer", "Geofence", "AHRS Subsystem",
            "Terrain Subsystem", "Motors are reversed", "Logging", "Battery", "Proximity"};

    /**
     * The SYS_STATUS sensor masks are unsigned 32-bit, so they are kept in longs to avoid a
     * negative value when bit 31 is set.
     */
    long sensorsPresent = 0;
    long sensorsEnabled = 0;
    long sensorsHealthy = 0;

    /**
     * -1 centiamps is the MAVLink "current unknown" value. Scaled by 0.01 A per centiamp it gives
     * the -0.01 A below.
     */
    int systemBatteryCurrentCentiAmps = -1;
    float systemBatteryCurrent = -.01f;
    /**
     * 65535 (UINT16_MAX) is the MAVLink "voltage unknown" value. The float version starts negative
     * so it cannot be mistaken for a real voltage.
     */
    int systemBatteryVoltageMillivolts = 65535;
    public float systemBatteryVoltage = -.001f;
    public int systemBatteryEnergyPercentRemaining = -1;

    private int numProps = 4;
    private int numGpsSatellites = 0;
    private int gpsSignalStrength = 0;
    private int uplinkSignalStrengthPercent = 0;
    private int downlinkSignalStrengthPercent = 0;
    private StringBuilder currentDiagnosticsStringBuilder = new StringBuilder();


    private ArrayList<String> diagnosticsToLog = new ArrayList<>();

    private CircularByteBuffer dataForIgnis = new CircularByteBuffer();

    private int shootMode = 0;
    private long lastTimeUserRequestedSnapshot = 0;
    private int startPhotoSequenceNumber = 1;

    public float desiredCameraZoomLevel = -1.0f;


    // Gimbal Control loop variables
    long lastTimeGimbalControlLoopRan = 0;
    long lastTimeGimbalCommandSent = 0;
    float desiredGimbalPitch = 0;
    float desiredGimbalYaw = 0;
    float desiredGimbalPitchSpeed = 0;
    private float lastDesiredGimbalPitchSpeed = 0;
    float desiredGimbalYawSpeed = 0;
    long lastTimeGimbalWasMoving = 0;
    long lastTimeGimbalWasExplicitlyControlled = 0;
    long lastTimeGimbalWasSentNonzeroSpeed = 0;


    //--------------------------------------------------------------------
    // Waypoints
    //--------------------------------------------------------------------
    private double latOffset = 0;
    private double lngOffset = 0;

    private int numWaypointsReached = 0;
    private ArrayList<Waypoint> waypointsToUploadToDrone = new ArrayList<>();
    private boolean uploadSafePathToFirstWaypoint = true;
    private String startWaypointsStatus = "";
    private long startWaypointStatusTimeMillis = 0;
    private ArrayList<Waypoint> enqueuedWaypointMission = null;
    private float enqueuedWaypointMissionCruiseSpeed = 0.0f;
    long timeStartedStartingMission = 0;

    private int desiredWaypointsState = DESIRED_WP_STATE_NO_WP;



    //--------------------------------------------------------------------
    // Camera
    //--------------------------------------------------------------------
    private Surface primarySurface = null;
    private SurfaceTexture primarySurfaceTexture = null;


    //--------------------------------------------------------------------
    // Compass Calibration
    //--------------------------------------------------------------------
    public float[] compassCalibrationDirections = new float[24];

    /**
     * Last time compasses were seen being calibrated.
     */
    public long lastTimeCompassesBeingCalibrated = 0;

    /**
     * Bit vector of the compasses currently being calibrated.
     */
    public short compassesBeingCalibratedBitVector = 0;

    /**
     * A 10-byte sphere completion mask for each of 8 compasses, 8 × 10 = 80.
     */
    public byte[] compassCalibrationSphereCompletionBitmask = new byte[80];

    /**
     * One entry per compass, indexed by compass id 0 to 7, matching the 8 compasses above.
     */
    public short[] compassCalibrationStatus = new short[8];

    public short[] compassCalibrationPercent = new short[8];


    /**
     * Java runs every field initializer before this body. The camera projections, work vectors and
     * camera specs are therefore already allocated when the two update calls below run.
     */
    public MavlinkDrone() {
        pictureInPicturePosition = new PictureInPicturePosition();
        hudInfo = new HudInfo();
        updateCameraProjection();
        updatePictureInPicturePositionVideoFeedInfo();
    }

}
