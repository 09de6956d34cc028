/*
 * Runs the ground-station side of a MAVLink link. update() is called repeatedly: it drains
 * receivedByteBuffer through mavLinkProtocol.parsePacket and files each packet, by message id,
 * into cached fields for attitude, position, batteries, camera, gimbal, missions and parameters.
 * The same call then sends the periodic traffic: heartbeats, parameter sync, message-rate
 * requests, mission upload and exit steps, camera polling, remote-ID messages and gimbal commands.
 * Every outgoing payload is built in the shared updatePacketConstructionBuffer and wrapped by
 * sendMavlinkPacketCustom, which adds header and CRC and queues the frame for the drone link or
 * the camera IP interface. The Drone getters read the cached fields, while user actions either
 * send a COMMAND_LONG at once or set desired-state fields that the next update() acts on.
 */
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

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.UserLocator;
import com.garleno.sharedlibrary.adsb.TrackedAircraft;
import com.garleno.sharedlibrary.geometry2d.LineSegmentFunctions;
import com.garleno.sharedlibrary.waypoints.WaypointInfo;
import android.app.Activity;
public abstract class MavlinkDrone extends Drone {
    /**
     * Values stored in gimbalProtocol. update() sets 0 on MOUNT_ORIENTATION, 1 on the camera
     * messages that select cameraProtocol 1, and 2 on GIMBAL_DEVICE_ATTITUDE_STATUS. The field
     * therefore follows whichever kind of gimbal message arrived last, and the gimbal command code
     * branches on it.
     */
    public static final int GIMBAL_PROTOCOL_GREMSY = 0;
    public static final int GIMBAL_PROTOCOL_NEXTVISION = 1;
    public static final int GIMBAL_PROTOCOL_MAVLINK_V2 = 2;

    // <editor-fold defaultstate="collapsed" desc="Battery class">
    private class Battery {
        /**
         * One entry per BATTERY_STATUS source, keyed by sender system id, component id and battery
         * id. An entry is created on the first report and nothing here removes it, so
         * getNumBatteries counts every battery seen since this object was built.
         */
        long lastTimeStatusReceived = 0;
        int sysId = 0;
        int componentId = 0;
        int batteryId = 0;
        int function = 0;
        /**
         * Degrees Celsius, or -300 when the report carries Short.MAX_VALUE as its temperature,
         * which marks it as unknown.
         */
        double temp = 0.0;

        /**
         * Sum of every valid cell voltage in volts. Cells reported as 65535 are left out of the
         * sum.
         */
        double totalVoltage = 0.0;
        /**
         * Amps converted from the centiamp field, with the sign as the drone reports it.
         * getBatteryCurrentDraw flips the sign and scales to milliamps.
         */
        double current = 0.0;

        /**
         * -1 only until the first report. After that it holds the raw unsigned byte from the
         * packet.
         */
        int energyPercentRemaining = -1;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Protocol, waypoint state and firmware constants">
    public static final int CAMERA_PROTOCOL_MAVLINK = 0;
    /**
     * Values of cameraProtocol. A HEARTBEAT whose type is MAV_TYPE_CAMERA sets 0. Any packet with
     * id 248, or one with id 131 from system 255 component 190, sets 1.
     */
    public static final int CAMERA_PROTOCOL_NEXTVISION = 1;

    // Waypoint states
    private static final int DESIRED_WP_STATE_NO_WP = 0;
    /**
     * Steps of desiredWaypointsState, written as literals in the code. 0 to 1 when startWaypoints
     * sends MISSION_COUNT. 1 to 2 on an accepted MISSION_ACK. 2 to 3 once the heartbeat shows
     * mission mode. Back to 0 on upload failure, timeout, leaving mission mode, all waypoints
     * reached, or stopWaypoints.
     */
    private static final int DESIRED_WP_STATE_UPLOADING = 1;
    private static final int DESIRED_WP_STATE_STARTING_MISSION = 2;
    private static final int DESIRED_WP_STATE_EXECUTING = 3;

    /**
     * Values of firmwareType. Each flight-controller heartbeat reassigns it: 0 when the px4
     * main-mode byte is non-zero, 1 otherwise.
     */
    public static final int FIRMWARE_PX4 = 0;
    public static final int FIRMWARE_ARDUCOPTER = 1;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Camera specifications">
    static CameraSpecs sonyA7RCameraSpecsPhoto = CameraSpecs.fromHFov(70.0, 9504, 6336);
    /**
     * getCameraSpecs and updatePictureInPicturePositionVideoFeedInfo choose between the photo and
     * video entries from the current camera mode.
     */
    static CameraSpecs sonyA7RCameraSpecsVideo = CameraSpecs.fromHFov(70.0, 1280, 720);

    /**
     * Returned by getCameraSpecs for cameraProtocol 0 when the model is not the rate-controlled
     * one. updatePictureInPicturePositionVideoFeedInfo uses their pixel sizes for the default
     * layout.
     */
    static CameraSpecs wirisProVisualCameraSpecs = new CameraSpecs(65.12504362, 1920, 1080);
    static CameraSpecs wirisProThermalCameraSpecs = new CameraSpecs(40.27390863, 640, 512);
    /**
     * Used for cameraProtocol 1. The visual horizontalFov is also the 1x reference that
     * getCameraOpticalZoom compares the last reported field of view against, and both entries seed
     * the nextvisionLast*HFov fields.
     */
    static CameraSpecs dragoneye2VisualCameraSpecs = CameraSpecs.fromHFov(62.0 , 1280, 720);
    static CameraSpecs dragoneye2ThermalCameraSpecs = CameraSpecs.fromHFov(32.0, 640, 480);
    // </editor-fold>

    private static final String needsIdString = "PreArm: OpenDroneID: UA_TYPE required in BasicID";

    /**
     * Counts gimbal orientation messages since gimbalOrientationProfilingStartTime. The local
     * gimbal pass copies it into numGimbalOrientationMessagesInLastProfilingTime about once a
     * second and resets it.
     */
    private int numGimbalOrientationMessagesReceivedInThisProfilingTime;

    /**
     * Parser and sequence source. parsePacket fills messageId, payload, systemId, componentId and
     * the packet bytes for the current packet. sendMavlinkPacket takes nextPacketSequenceNum and
     * advances it.
     */
    public MavLinkProtocol mavLinkProtocol = new MavLinkProtocol();
    /**
     * update() removes totalPacketLength bytes after handling each packet, so the next parse
     * starts at the following packet.
     */
    public CircularByteBuffer receivedByteBuffer = new CircularByteBuffer(); //Holds bytes that have been received but not yet parsed by mavLinkProtocol.
    /**
     * Every frame for the drone link ends up here complete with header and CRC, from
     * sendMavlinkPacketCustom and from sendBatteryStatusMessage.
     */
    public CircularPacketBuffer sendPacketBuffer = new CircularPacketBuffer(100, 280); // Approximate packet length
    /**
     * Edge detector for the low-altitude tone. It is set while flying above the low-altitude
     * preference. The tone plays only on the step from true to false while still flying, so a
     * drone that starts low never beeps.
     */
    private boolean previouslyFlyingAtSafeAltitude = false;
    /**
     * Holds the previous loop's isFollowingWaypoints(). When that value drops to false while the
     * waypoint manager still has waypoints, update() appends the drone's current position as a
     * waypoint.
     */
    private boolean previouslyFlyingWaypointMission = false;
    /**
     * One alarm-stream tone generator shared by every beep: mode changes, low GPS, low altitude,
     * return home and nearby aircraft.
     */
    private ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
    /**
     * Set from RADIO_STATUS of system 42 as the negated local rssi byte, for example byte 80 gives
     * -80 dBm.
     */
    int rssiDbm; //negative value

    public String connectionStatus = "No Mavlink connection selected";
    // 0: PX4 (uses px4MainMode / px4SubMode), 1: ArduPilot (uses customMode)
    /**
     * Camera information
     */
    public int firmwareType = FIRMWARE_PX4; //0 for PX4, 1 for ArduCopter

    /**
     * Known parameter lists for each firmware, the gimbal and the camera are kept in sync by
     * update() through sendPacketsIfNecessary. The two AllParameters tables collect every
     * PARAM_VALUE by index so the "show all" scans can find gaps.
     */
    public ArducopterParameters arducopterParameters = new ArducopterParameters();
    public Px4Parameters px4Parameters = new Px4Parameters();
    public GremsyParameters gremsyParameters = new GremsyParameters();
    public AllParameters allDroneParameters = new AllParameters();
    public AllParameters allGimbalParameters = new AllParameters();
    public WirisProParameters wirisProParameters = new WirisProParameters();

    /**
     * One estimator per telemetry stream. When needsRateRequest reports true, update() calls
     * requestMessagesAtRate with the stream's id and the estimator's rateToRequestMs. The
     * constructor arguments differ by stream: 500 for SYS_STATUS, 100 for position, attitude and
     * RC channels, and 1000 for GPS.
     */
    private MessagePeriodEstimator sysStatusPeriodEstimator = new MessagePeriodEstimator(500);
    private MessagePeriodEstimator globalPositionPeriodEstimator = new MessagePeriodEstimator(100);
    private MessagePeriodEstimator attitudeMessagePeriodEstimator = new MessagePeriodEstimator(100);
    private MessagePeriodEstimator rcChannelsMessagePeriodEstimator = new MessagePeriodEstimator(100);
    private MessagePeriodEstimator gpsRawIntMessagePeriodEstimator = new MessagePeriodEstimator(1000);

    /**
     * Tone rate limits. The return-home or landing beep repeats at most once a second, and the
     * low-GPS beep at most once every 5 s.
     */
    private long lastTimeBeepedRTL = 0;
    private long lastTimeBeepedLowGps = 0;
    /**
     * Heartbeat timing. A heartbeat goes out when a second has passed since the last one, or 500
     * ms since any packet was sent.
     */
    private long lastTimeHeartbeatSent = 0;
    private long lastTimeAnyPacketSent = 0;

    /**
     * Drives the 5 s gate in the gimbal pass. When no orientation has arrived for 5 s, no gimbal
     * commands are sent.
     */
    public long lastTimeReceivedGimbalOrientation = 0;
    private long gimbalOrientationProfilingStartTime = 0;
    public int numGimbalOrientationMessagesInLastProfilingTime = 0;
    /**
     * Length in ms of the last completed profiling window. Together with
     * numGimbalOrientationMessagesInLastProfilingTime it gives a message rate.
     */
    public long lastGimbalOrientationProfilingTime = 1;
    /**
     * Gimbal angles in degrees. Pitch is negative when looking down, matching the -90..5 clamp in
     * update(). Yaw is kept both relative to the vehicle and relative to north; whichever one a
     * message does not supply is derived by adding or subtracting the drone yaw.
     */
    public float gimbalRoll = 0, gimbalPitch = 0, gimbalYawRelativeToVehicle = 0, gimbalYawRelativeToNorth = 0;
    /**
     * Interval flags latch on when a photo is seen more than 2 s after the last manual snapshot,
     * or when capture status reports interval mode. They clear only after the interval preference
     * plus 2 s passes with no photo.
     */
    public boolean camera0ShootingIntervalPhoto = false;
    public boolean camera1ShootingIntervalPhoto = false;
    public long lastTimeCamera0InIntervalMode = 0;
    /**
     * Used only when a packet is sent under the primary controller's ids, so it counts separately
     * from mavLinkProtocol.nextPacketSequenceNum.
     */
    private int gimbalControlSequenceNumber = 0; //sequence number of gimbal control packets sent on behalf of the primary gimbal controller

    private long lastTimeReceivedOpenDroneIdLocation = 0; //Used to pick the target component of the remote id messages we send
    public long lastDistanceSensorReading = 0;
    public int distanceSensor = 0; //Distance reported by the distance sensor, in cm.

    /**
     * -280 means no reading has arrived. The cameraProtocol 1 orientation message is the only
     * source here.
     */
    public float cameraTemperature = -280; //In Celsius

    /**
     * Stamped from photo flags, capture status or type-5 camera messages.
     * getLastTimeCameraTookPhoto and the interval-flag timeouts read these.
     */
    private long lastTimeCamera0PhotoTaken = 0;
    private long lastTimeCamera1PhotoTaken = 0;

    /**
     * Storage state. Camera message type 6 sets the SD values and clears hasSDD.
     * STORAGE_INFORMATION sets hasSDD and routes the available space by storage type. Sizes are
     * stored in bytes, converted from MiB by multiplying by 1024*1024.
     */
    public long lastTimeReceivedSDCardInfo = 0;
    public boolean hasSDCard = false;
    public float availableSDCardBytes = 0;
    public long lastTimeReceivedSSDInfo = 0;
    public boolean hasSDD = false;
    public float availableSSDBytes = 0;
    public long lastTimeReceivedUSBInfo = 0;
    public float availableUSBBytes = 0;

    /**
     * When true, update() acts as if the transect region were both upcoming and reached. Photos
     * are requested and the gimbal is pointed down even without a region.
     */
    public boolean testTransectPhotos = false;

    /**
     * Fed by id 131 packets from system 1 with the two component ids that update() checks for
     * battery 0 and battery 1.
     */
    public TattuBattery tattuBattery0 = new TattuBattery();
    public TattuBattery tattuBattery1 = new TattuBattery();

    /**
     * Filled from GIMBAL_MANAGER_STATUS. When this station is not the primary controller, the
     * primary ids become the source ids of manual-control packets, which makes those packets
     * appear to come from the primary controller.
     */
    private long lastTimeReceivedGimbalManagerStatus = 0;
    private int primaryGimbalControlSysId = 0;
    private int primaryGimbalControlCompId = 0;
    private int secondaryGimbalControlSysId = 0;
    private int secondaryGimbalControlCompId = 0;

    /**
     * The quaternion exactly as received, before normalization, kept for display.
     */
    public Quaternion debug_ReportedGimbalQuaternion = new Quaternion();
    /**
     * Scratch objects reused by every GIMBAL_DEVICE_ATTITUDE_STATUS, so they hold the intermediate
     * vectors of the last message. The public vectors expose the forward, up and rotation-axis
     * results.
     */
    private Quaternion gimbalv2orientation = new Quaternion();
    private Quaternion gimbalv2orientation2 = new Quaternion();
    public Vec3 gimbalv2forwardVector = new Vec3();
    public Vec3 gimbalv2upVector = new Vec3();
    public Vec3 gimbalv2rotationAxis = new Vec3();
    private Vec3 gimbalv2testVector1 = new Vec3();
    private Vec3 gimbalv2testVector2 = new Vec3();

    /**
     * Records each outgoing drone-link packet's source ids, sequence number, command and target.
     * update() refreshes its rate figures every loop.
     */
    public MavlinkCommunicationsTracker outgoingCommunicationsTracker = new MavlinkCommunicationsTracker();
    //Projection of the first camera and of the second camera
    public final CameraProjection camera0Projection = new CameraProjection();
    /**
     * Both projections share one orientation and position and differ only in field of view.
     * updateCameraProjection refreshes them whenever position, attitude-bearing camera or gimbal
     * messages, or camera settings arrive.
     */
    public final CameraProjection camera1Projection = new CameraProjection();
    /**
     * Local metric frame centered on home, or on 0,0 when home is unknown. The drone x and y
     * passed to the projections are this frame's x of longitude and y of latitude.
     */
    public final LatLngToMeters cameraProjectionUpdateLltm = new LatLngToMeters(0, 0);
    /**
     * Scratch state for updateCameraProjection. The ucp* axes are rotated in place as each
     * rotation is applied, so their values depend on the order of the steps.
     */
    private Quaternion updateCameraProjectionWorkQuaternion = new Quaternion();
    private Quaternion cameraFacingQuaternion = new Quaternion();
    private Vec3 ucpRollAxis = new Vec3();
    private Vec3 ucpPitchAxis = new Vec3();
    private Vec3 ucpDroneRollAxis = new Vec3();
    private Vec3 ucpDronePitchAxis = new Vec3();
    private double[] outputHorizontalAndVerticalFov = new double[2];
    /**
     * Camera orientation in radians, derived at the end of updateCameraProjection. The gimbal
     * getters return these only for cameraProtocol 1.
     */
    private double cameraPitch = 0;
    private double cameraYaw = 0;
    private double cameraRoll = 0;
    private Vec3 ucpFront = new Vec3();
    private Vec3 ucpTop = new Vec3();
    private Quaternion ucpYaw = new Quaternion();
    private Quaternion ucpPitch = new Quaternion();

    /**
     * Tracker index of the current flight controller, captured from mavLinkProtocol's
     * communicationsTracker on each of its heartbeats.
     */
    public int trackingIndexOfFlightController = 0;

    /**
     * Heartbeats with component 1 are accepted as the flight controller only from a system id not
     * above this value, so once a controller is adopted, higher-numbered systems are ignored.
     * update() also syncs parameters only while this is 255 or less.
     */
    public int systemIdOfFlightController = 257; //Initialized above 255 so any flight controller will have a lower ID.
    public final int componentIdOfFlightController = 1;
    /**
     * Defaults until a gimbal message arrives. MOUNT_ORIENTATION, GIMBAL_DEVICE_ATTITUDE_STATUS
     * and cameraProtocol 1 messages overwrite them with the sender's ids.
     */
    public int systemIdOfGimbal = 1;
    public int componentIdOfGimbal = 154;
    public int gimbalProtocol = GIMBAL_PROTOCOL_GREMSY; //0 for MavLink mount, 1 for NextVision, 2 for MavLink gimbal v2

    /**
     * hasCamera and update()'s camera polling both require a camera message within 5 s. The second
     * stamp is set only by standard camera heartbeats.
     */
    public long lastTimeReceivedCameraMessage = 0;
    public long lastTimeReceivedMavlinkStandardCameraMessage = 0;
    private long lastTimeReceivedCameraInformation = 0;
    /**
     * Request throttles for the cameraProtocol 0 camera: capture status every 400 ms, settings
     * every 600 ms, storage every 240 ms and the message timer every second.
     */
    private long lastTimeRequestedCameraStatus = 0;
    private long lastTimeRequestedCameraSettings = 0;
    private long lastTimeRequestedCameraMessage = 0;
    private long lastTimeRequestedCameraStorageInfo = 0;
    /**
     * Storage id requested last. update() counts it down from 3 to 0 and then wraps, so four
     * requests in a row cover ids 3, 2, 1 and 0.
     */
    private int lastTypeOfStorageInfoRequested = 0;
    private long lastTimeDoDigicamControlCommandSent = 0;
    /**
     * Throttles the once-per-second group of cameraProtocol 1 configuration commands in update().
     */
    private long lastTimeControlledNextVisionMessageRate = 0;
    /**
     * Stamped by camera message types 2 and 1. update() repeats the commands tied to those message
     * types only while they have arrived within 2 s.
     */
    private long lastTimeReceivedGroundCrossingMessage = 0;
    private long lastTimeReceivedLOSMessage = 0;
    /**
     * Stamps split by packet sequence number. If only zero sequence numbers were seen in the last
     * 2 s, update() sends the camera a configuration command.
     */
    private long lastTimeReceivedNonzeroCameraMessageSeqNum = 0;
    private long lastTimeReceivedZeroCameraMessageSeqNum = 0;
    /**
     * Throttles interval-capture start and stop commands for transect photos, so the camera gets
     * at most one per second.
     */
    private long lastTimeStartCaptureCommandSent = 0;

    /**
     * Camera type byte from orientation messages. getCameraNameOrNullIfUnknown maps it to a
     * display name.
     */
    private int nextvisionCameraType = 0;
    /**
     * Last horizontal field of view in degrees for each sensor, seeded from the specs' radians.
     * The zoom getters divide the specs' half-angle tangent by this one's.
     */
    private float nextvisionLastVisualHFov = (float)(dragoneye2VisualCameraSpecs.horizontalFov * 180 / Math.PI);
    private float nextvisionLastThermalHFov = (float)(dragoneye2ThermalCameraSpecs.horizontalFov * 180 / Math.PI);
    private long timeNextvisionCamera0StartedRecording = 0;
    private long timeNextvisionCamera1StartedRecording = 0;

    /**
     * Defaults until a camera heartbeat or cameraProtocol 1 message supplies the sender's ids.
     * CAMERA_* messages from any other ids are ignored.
     */
    public int systemIdOfCamera = 1;
    public int componentIdOfCamera = 100;
    public int cameraProtocol = CAMERA_PROTOCOL_MAVLINK;
    public String cameraVendorName = null;
    public String cameraModelName = null; //Can be null
    /**
     * The cameraProtocol 1 orientation message sets it to one minus a byte. CAMERA_SETTINGS sets
     * it directly.
     */
    public int reportedCameraMode = -1; //0 for photo mode, 1 for video mode
    /**
     * Zoom as CAMERA_SETTINGS reports it. 0 means no report, and the zoom getters then fall back
     * to 1.
     */
    public float reportedCameraZoomLevel = 0.0f;
    /**
     * The desiredCameraZoomLevel seen on the previous cameraProtocol 1 gimbal command. The
     * direction sent is 1 when the desired level rose, 2 when it fell and 0 when unchanged.
     */
    private float lastDesiredCameraZoomLevel = -1.0f;
    /**
     * Ids and time of the last COMMAND_ACK for command 203. update() compares these ids with the
     * camera's ids to decide whether to resend the id settings.
     */
    private int lastDoDigicamControlAckSysId = 1;
    private int lastDoDigicamControlAckCompId = 1;
    private long lastTimeReceivedDoDigicamControlAck = 0;
    /**
     * System status information
     */
    public String flightSwVersion = null;

    /**
     * Raw version word from AUTOPILOT_VERSION. -1 makes the first report differ, so the string is
     * always built then.
     */
    private long flight_sw_version = -1;
    private int flight_sw_version_custom_1 = -1;
    private int flight_sw_version_custom_2 = -1;

    /**
     * Mode-switch throttle shared by mission start, mission exit and the manual mode commands.
     * Automatic retries wait 500 ms after any of these.
     */
    private long lastTimeTriedToSwitchModes = 0;
    private long lastTimeTriedToClearWaypoints = 0;

    /**
     * 9999 means not yet known. Because it is non-zero, until MISSION_COUNT arrives update() keeps
     * sending clear requests, and startWaypoints only enqueues its mission.
     */
    private long lastTimeRequestedNumMissionItems = 0;
    private int numMissionItemsOnDrone = 9999;

    // RC Channels
    int[] rcChannelsRaw = new int[18];
    /**
     * Channel count from the last RC_CHANNELS. Every channel preference is checked against it, so
     * channels beyond the reported count are not used.
     */
    int numChannels = 0;
    /**
     * Toggled by a short press on the axis/recenter channel. It selects whether the wheel channel
     * drives pitch or yaw, or zoom for cameraProtocol 1.
     */
    boolean pitchYawChannelCurrentlyControlsYaw = false;

    /**
     * Hysteresis state of the axis/recenter switch and when it last went high. A release within 1
     * s switches the axis; holding more than 1.5 s recenters the gimbal.
     */
    boolean lastToggleAxisRecenterGimbalChannelValue = false;
    long lastTimeToggleAxisRecenterGimbalChannelTransitionedHigh = 0;

    /**
     * Cleared and rebuilt by every update() starting with the video feed status text.
     */
    StringBuilder statusStringBuilder = new StringBuilder();
    /**
     * Shared scratch buffer for every outgoing payload here. Builders append fields in wire order
     * and then call a send method, which inserts the header in place and empties the buffer. A
     * payload left unsent would become the front of the next packet.
     */
    CircularByteBuffer updatePacketConstructionBuffer = new CircularByteBuffer();

    /**
     * Copy of the channels from the end of the previous loop. Comparing against it detects rises
     * above 1500 for the photo, record and IR-toggle channels.
     */
    private int[] rcChannelsRawPreviousUpdateLoop = new int[18];
    private int numRcChannelsRawPreviousUpdateLoop = 0;

    /**
     * Stamped with rssiDbm from the system 42 radio status.
     */
    long lastTimeReceivedRssi = 0;

    /**
     * Loop-rate measurement. Once more than a second has passed, loops per second = loops in the
     * period * 1000 / elapsed ms; for example, 250 loops in 1250 ms gives 200.
     */
    private long numUpdateLoops = 0;
    private long numUpdateLoopsTrackingPeriodStartTime = 0;
    private long numUpdateLoopsAtStartOfTrackingPeriod = 0;
    private long numUpdateLoopsPerSecondLastTrackingPeriod = 0;

    /**
     * Sequence counter for remote-ID messages sent with source ids 255/190, kept apart from the
     * main counter so those packets form their own stream.
     */
    private int spoofAmcSequenceNumber = 0;

    /**
     * Remote-ID messages go out whenever more than 333 ms have passed, about three times a second.
     */
    private long lastTimeSentRemoteIdInfo = 0;
    /**
     * Autopilot capabilities are requested every 2 s until flightSwVersion is known, then every 5
     * s.
     */
    private long lastTimeRequestedAutopilotInformation = 0;
    /**
     * Prefix compared against each STATUSTEXT to set hasCompassError.
     */
    private String needsCalibrationString = "PreArm: Compass not calibrated";

    /**
     * Reused for every STATUSTEXT. Copying stops at the first zero byte or at 50 characters.
     */
    private char[] statusTextCharArray = new char[50];
    public String statusText = "No diagnostic messages";
    /**
     * The last 1000 status texts with their sender ids. overallStatus appends the newest one if it
     * is under 5 s old.
     */
    public CircularBuffer<StatusMessage> allStatusMessages = new CircularBuffer<>(1000);
    // Sends PARAM_SET with source system id 173 and its own sequence number
    private int altaQgcSeqNum = 0;

    /**
     * Set by the requestAllUnknown*Parameters methods. For one second afterwards, update()
     * requests up to five missing parameters per loop.
     */
    private long lastTimeUserWantedToSeeAllParameters = 0;
    private long lastTimeUserWantedToSeeAllCameraParameters = 0;
    private long lastTimeUserWantedToSeeAllGimbalParameters = 0;

    /**
     * Raw throttle field from VFR_HUD.
     */
    private int throttle = 0;
    private long lastTimeReceivedDroneLatLng = 0;
    /**
     * NaN until GLOBAL_POSITION_INT gives a non-zero position. A reported 0,0 is turned back into
     * NaN.
     */
    private double droneLat = Double.NaN;
    private double droneLng = Double.NaN;
    /**
     * The takeoff values are latched from the drone position when isFlying turns true. The home
     * values come from HOME_POSITION. getHomeLatitude prefers home, then takeoff, then the current
     * position.
     */
    private double takeoffLat = Double.NaN;
    private double homeLat = Double.NaN;
    private double takeoffLng = Double.NaN;
    private double homeLng = Double.NaN;
    /**
     * Meters relative to home, from the millimeter field of GLOBAL_POSITION_INT.
     */
    private double relativeAlt = 0;
    /**
     * Set from SCALED_PRESSURE on firmware 1 (except system 42) and from HIGHRES_IMU divided by
     * 100. getSensitiveAltitude divides it by the ground pressure, so that argument must be in the
     * same units. NaN until one arrives.
     */
    private double pressure = Double.NaN;
    /**
     * Attitude in degrees, converted from the radians in ATTITUDE.
     */
    private double pitch = 0;
    private double roll = 0;
    private double yaw = 0;
    /**
     * Velocities in m/s from the cm/s fields of GLOBAL_POSITION_INT.
     */
    private double velocityNorth = 0;
    private double velocityEast = 0;
    private double velocityDown = 0;
    /**
     * Heartbeat fields of the flight controller. firmwareType decides whether
     * px4MainMode/px4SubMode or customMode is the meaningful mode.
     */
    public int systemState = 0;
    public int customMode = 0;
    public int px4MainMode = 0;
    public int px4SubMode = 0;
    /**
     * From EXTENDED_SYS_STATE. isFlying uses it only for firmware 0, where values of 2 and above
     * count as in the air.
     */
    public int landedState = 0;
    /**
     * Stamped by attitude, GPS, position and flight-controller heartbeats. isConnected requires a
     * stamp within the last second.
     */
    private long lastTimeReceivedMessageFromDrone = 0;

    private boolean hasCompassError = false;

    /**
     * Starts true, so a Basic ID goes out on the first remote-ID cycle if the id-type preference
     * is non-zero. The pre-arm text that demands an ID sets it again.
     */
    boolean droneNeedsId = true;
    private boolean booting = false;
    private boolean calibrating = false;
    /**
     * Battery information
     */
    private ArrayList<Battery> batteries = new ArrayList<>();

    /**
     * Entry i names bit i of the SYS_STATUS sensor bitmasks. overallStatus and
     * getCurrentDiagnostics report a sensor when it is present and enabled but not healthy.
     */
    String[] sensorErrors = {"Gyro", "Accelerometer", "Magnetometer", "Absolute Pressure Sensor", "Differential Pressure Sensor", "GPS",
            "Optical Flow Sensor", "Computer Vision Position Sensor", "Laser Based Position Sensor", "External Ground Truth (Vicon or Leica) Sensor",
            "Angular Rate Control Sensor", "Attitude Stabilization Sensor", "Yaw Position", "Z/Altitude Control", "X/Y Position Control",
            "Motor Outputs Control", "RC Receiver", "2nd Gyro", "2nd Accelerometer", "2nd Magnetometer", "Geofence", "AHRS Subsystem",
            "Terrain Subsystem", "Motors are reversed", "Logging", "Battery", "Proximity"};

    long sensorsPresent = 0;
    long sensorsEnabled = 0;
    long sensorsHealthy = 0;

    /**
     * SYS_STATUS battery values. -0.01 A also results from a reported -1 centiamps, and
     * getBatteryCurrentDraw treats that value as "no current sensor". The voltage reads as
     * negative until the first report.
     */
    int systemBatteryCurrentCentiAmps = -1;
    float systemBatteryCurrent = -.01f;
    int systemBatteryVoltageMillivolts = 65535;
    public float systemBatteryVoltage = -.001f;
    public int systemBatteryEnergyPercentRemaining = -1;
    /**
     * Other drone health information
     */
    private int numProps = 4;
    /**
     * From GPS_RAW_INT: the satellites-visible byte and a 0-5 strength score.
     */
    private int numGpsSatellites = 0;
    private int gpsSignalStrength = 0;
    /**
     * Link quality 0-100 derived from RADIO_STATUS.
     */
    private int uplinkSignalStrengthPercent = 0;
    private int downlinkSignalStrengthPercent = 0;
    private StringBuilder currentDiagnosticsStringBuilder = new StringBuilder();


    /**
     * Status texts since the last getCurrentDiagnostics call, which drains the list.
     */
    private ArrayList<String> diagnosticsToLog = new ArrayList<>();

    /**
     * Payload bytes of id 131 packets from system 1 component 0x3D, appended for getDataForIgnis
     * readers.
     */
    private CircularByteBuffer dataForIgnis = new CircularByteBuffer();
    /**
     * 0 video and 1 photo, for cameras that getCameraMode does not ask for their actual mode.
     */
    private int shootMode = 0;
    private long lastTimeUserRequestedSnapshot = 0;
    /**
     * Sent as param4 of capture commands for the rate-controlled camera model and incremented
     * after each one, starting at 1.
     */
    private int startPhotoSequenceNumber = 1;

    /**
     * -1 means no zoom request is pending. setCameraZoom or the wheel sets it, and CAMERA_SETTINGS
     * clears it when the reported level matches.
     */
    public float desiredCameraZoomLevel = -1.0f;


    // Gimbal Control loop variables
    long lastTimeGimbalControlLoopRan = 0;
    /**
     * The desired pitch and yaw are absolute angle targets in degrees. The desired speeds come
     * from rotateGimbal0Speed in degrees per second and are added to the wheel speed on every
     * pass.
     */
    long lastTimeGimbalCommandSent = 0;
    float desiredGimbalPitch = 0;
    float desiredGimbalYaw = 0;
    float desiredGimbalPitchSpeed = 0;
    private float lastDesiredGimbalPitchSpeed = 0;
    float desiredGimbalYawSpeed = 0;
    /**
     * Stamped whenever the loop commands motion. After 1 s without explicit control, an upcoming
     * transect region takes over and points the camera down.
     */
    long lastTimeGimbalWasMoving = 0;
    long lastTimeGimbalWasExplicitlyControlled = 0;
    long lastTimeGimbalWasSentNonzeroSpeed = 0;


    //--------------------------------------------------------------------
    // Waypoints
    //--------------------------------------------------------------------
    private double latOffset = 0;
    /**
     * Correction added to reported coordinates so the reported home matches a known home. Mission
     * items have it subtracted again, so the drone receives coordinates in its own frame.
     */
    private double lngOffset = 0;

    /**
     * Mission items passed, minus the preamble items. Reset to 0 whenever the drone is not in
     * mission mode.
     */
    private int numWaypointsReached = 0;
    /**
     * The mission being uploaded or flown. Mission request handlers index into it, and it is
     * cleared once the drone reports zero items.
     */
    private ArrayList<Waypoint> waypointsToUploadToDrone = new ArrayList<>();
    /**
     * When true, one extra item is uploaded as a path from the current position to the first
     * waypoint, which moves every real waypoint one item later.
     */
    private boolean uploadSafePathToFirstWaypoint = true;
    /**
     * User-facing status text. isWaypointMissionStarting treats it as current for 5 s after its
     * timestamp.
     */
    private String startWaypointsStatus = "";
    private long startWaypointStatusTimeMillis = 0;
    /**
     * A mission requested while another was active. update() starts it once the drone reports zero
     * items and is not in mission mode.
     */
    private ArrayList<Waypoint> enqueuedWaypointMission = null;
    private float enqueuedWaypointMissionCruiseSpeed = 0.0f;
    /**
     * Time state 2 began. Mode-switch attempts start after 500 ms and the start is abandoned after
     * 5 s.
     */
    long timeStartedStartingMission = 0;

    private int desiredWaypointsState = DESIRED_WP_STATE_NO_WP;



    //--------------------------------------------------------------------
    // Camera
    //--------------------------------------------------------------------
    private Surface primarySurface = null;
    /**
     * The Surface wrapping this texture is replaced and released when a different texture arrives.
     */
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
     * Ten bytes per compass for up to eight compasses, copied from the completion mask of
     * MAG_CAL_PROGRESS.
     */
    public byte[] compassCalibrationSphereCompletionBitmask = new byte[80];

    /**
     * Status and percent for compass index 0-7. They are cleared when 5 s pass without a progress
     * message.
     */
    public short[] compassCalibrationStatus = new short[8];

    public short[] compassCalibrationPercent = new short[8];


    /**
     * pictureInPicturePosition must exist before updatePictureInPicturePositionVideoFeedInfo
     * writes to it. The first projection runs with NaN positions, which updateCameraProjection
     * maps to the origin.
     */
    public MavlinkDrone() {
        pictureInPicturePosition = new PictureInPicturePosition();
        hudInfo = new HudInfo();
        updateCameraProjection();
        updatePictureInPicturePositionVideoFeedInfo();
    }


    /**
     * Sends the payload under this station's own ids with the shared sequence counter, then
     * advances the counter by one. Every regular drone-link packet draws from this counter.
     */
    private void sendMavlinkPacket(CircularByteBuffer buffer, int messageId, boolean useMavlink2){
        sendMavlinkPacketCustom(buffer, messageId, mavLinkProtocol.nextPacketSequenceNum, mavLinkProtocol.thisSystemId,
                mavLinkProtocol.thisComponentId, useMavlink2, false);
        mavLinkProtocol.nextPacketSequenceNum++;
    }

    /**
     * Same as sendMavlinkPacket, except that sendToCamera true routes the frame to the camera IP
     * interface. Both routes draw from the same sequence counter.
     */
    private void sendMavlinkPacketMaybeToCamera(CircularByteBuffer buffer, int messageId, boolean useMavlink2, boolean sendToCamera){
        sendMavlinkPacketCustom(buffer, messageId, mavLinkProtocol.nextPacketSequenceNum, mavLinkProtocol.thisSystemId,
                mavLinkProtocol.thisComponentId, useMavlink2, sendToCamera);
        mavLinkProtocol.nextPacketSequenceNum++;
    }

    //buffer holds only the payload; header and trailer are added here before the packet is queued
    private void sendMavlinkPacketCustom(CircularByteBuffer buffer, int messageId, int sequenceNumber, int systemId, int componentId,
            boolean useMavlink2, boolean sendToCamera){
        // Command and target ids are read from the payload only for the trackers. COMMAND_INT/LONG
        // (75/76) have the command at byte 28 and targets at 30-31. COMMAND_ACK (77) has the
        // command at 0. PARAM_REQUEST_READ and PARAM_EXT_REQUEST_READ (20/320) have targets at
        // 2-3, PARAM_SET (23) at 4-5 and PARAM_EXT_SET (323) at 0-1. Every other id records zeros.
        int command;
        int targetSystem;
        int targetComponent;
        if(messageId != 75 && messageId != 76){
            if(messageId != 77){
                if(messageId != 20 && messageId != 320){
                    if(messageId == 23){
                        targetSystem = buffer.getU8(4);
                        targetComponent = buffer.getU8(5);
                        command = 0;
                    }
                    else if(messageId != 323){
                        command = 0;
                        targetSystem = 0;
                        targetComponent = 0;
                    }
                    else{
                        targetSystem = buffer.getU8(0);
                        targetComponent = buffer.getU8(1);
                        command = 0;
                    }
                }
                else{
                    targetSystem = buffer.getU8(2);
                    targetComponent = buffer.getU8(3);
                    command = 0;
                }
            }
            else{
                command = buffer.getU16LE(0);
                targetSystem = 0;
                targetComponent = 0;
            }
        }
        else{
            command = buffer.getU16LE(28);
            targetSystem = buffer.getU8(30);
            targetComponent = buffer.getU8(31);
        }
        int payloadSize = buffer.size();
        // The payload is shifted right inside rawBuffer, copying from the end so no byte is
        // overwritten before it moves. This requires the payload to start at index 0. Example: a
        // 33-byte COMMAND_LONG sent as MAVLink 1 moves to bytes 6..38, the 6-byte header fills
        // 0..5 and the size becomes 39 before the trailer.
        if(useMavlink2){
            //make room for the 10 byte header
            for(int i = payloadSize - 1; i >= 0; i--){
                buffer.rawBuffer[i + 10] = buffer.rawBuffer[i];
            }
            // Resetting size and addLocation makes addPacketHeader write at index 0. Afterwards
            // both are set past header plus payload, so the trailer lands after the payload.
            buffer.size = 0;
            buffer.addLocation = 0;
            MavLinkProtocol.addPacketHeader2(messageId, payloadSize, sequenceNumber, systemId, componentId, buffer);
            buffer.addLocation = buffer.size = 10 + payloadSize;
        }
        else{
            //make room for the 6 byte header
            for(int i = payloadSize - 1; i >= 0; i--){
                buffer.rawBuffer[i + 6] = buffer.rawBuffer[i];
            }
            buffer.size = 0;
            buffer.addLocation = 0;
            MavLinkProtocol.addPacketHeader(messageId, payloadSize, sequenceNumber, systemId, componentId, buffer);
            buffer.addLocation = buffer.size = 6 + payloadSize;
        }
        // The trailer's checksum starts at index 0 and mixes in the per-message extra byte, so the
        // messageId given here must match the payload layout or the receiver rejects the frame.
        MavLinkProtocol.addPacketTrailer(MavLinkProtocol.crcExtraForMessageId(messageId), buffer, 0);
        // Camera-bound frames go to the camera interface's own tracker and queue. All other frames
        // go to this drone's tracker and sendPacketBuffer.
        if(sendToCamera){
            IgnisPixhawkApplication.getInstance().cameraIpInterface.outgoingCommunicationsTracker
                    .updateSequenceNumberTracker(systemId, componentId, sequenceNumber, messageId, command, targetSystem, targetComponent, buffer.size());
            IgnisPixhawkApplication.getInstance().cameraIpInterface.packetsToSend
                    .add(buffer.rawBuffer, 0, buffer.size());
        }
        else{
            outgoingCommunicationsTracker.updateSequenceNumberTracker(systemId, componentId, sequenceNumber, messageId, command, targetSystem, targetComponent, buffer.size());
            sendPacketBuffer.add(buffer.rawBuffer, 0, buffer.size());
        }
        // Emptying the buffer here is what lets every builder start appending from an empty
        // buffer.
        buffer.removeAllBytes();
        // Feeds the heartbeat rule: any packet sent within 500 ms postpones the extra heartbeat.
        lastTimeAnyPacketSent = System.currentTimeMillis();
    }


    /**
     * Builds one orientation quaternion for the camera from gimbal angles and, for cameraProtocol
     * 1, the drone's pitch and roll. It places the camera at the drone's position in a frame
     * centered on home and pushes it, with zoom-adjusted fields of view, to both projections.
     * Finally it extracts yaw, pitch and roll back out of the quaternion. NaN inputs are treated
     * as zero or as the origin, so it can run before any telemetry arrives.
     */
    public void updateCameraProjection(){
        double homeLat = getHomeLatitude();
        double homeLon = getHomeLongitude();
        // getHomeLatitude falls back to takeoff and then to the drone position, so this is NaN
        // only when no position has arrived at all.
        if(!Double.isNaN(homeLat) && !Double.isNaN(homeLon)) {
            cameraProjectionUpdateLltm.updateCenter(homeLat, homeLon);
        }
        else{
            cameraProjectionUpdateLltm.updateCenter(0, 0);
        }

        double dronePositionX;
        double dronePositionY;

        double droneLat = getDroneLatitude();
        double droneLon = getDroneLongitude();
        // Without a position, the drone sits at the frame origin.
        if(!Double.isNaN(droneLat) && !Double.isNaN(droneLon)){
            dronePositionX = cameraProjectionUpdateLltm.x(getDroneLongitude());
            dronePositionY = cameraProjectionUpdateLltm.y(getDroneLatitude());
        }
        else{
            dronePositionX = 0;
            dronePositionY = 0;
        }

        double dronePositionZ = getAltitudeAboveReferenceLocation();
        if(Double.isNaN(dronePositionZ)){
            dronePositionZ = 0;
        }


        // Start from the world axes: x is the pitch axis and y, north, is the roll axis. Each
        // rotation below is also applied to these axes, so later rotations turn about the camera's
        // already rotated axes.
        ucpPitchAxis.assign(1,0,0);
        ucpRollAxis.assign(0,1,0);
        cameraFacingQuaternion.reset();


        //Gimbal yaw
        double gimbalYawBeforeDroneYaw;
        // Yaw is about -z, so positive degrees turn clockwise from north seen from above. Example:
        // a gimbal 30 degrees off a vehicle yawed 90 degrees gives 120 degrees, east-southeast.
        float cameraYawFromNorthRelativeToDroneYaw = gimbalYawRelativeToVehicle;
        if(!Double.isNaN(yaw)){
            cameraYawFromNorthRelativeToDroneYaw += yaw;
        }
        // Only the north-relative value is checked for NaN; the angle used is the vehicle-relative
        // value plus drone yaw.
        if(!Float.isNaN(gimbalYawRelativeToNorth)){
            gimbalYawBeforeDroneYaw = cameraYawFromNorthRelativeToDroneYaw * Math.PI / 180.0;
            updateCameraProjectionWorkQuaternion.initialize(0,0,-1, gimbalYawBeforeDroneYaw);
        }
        else{
            updateCameraProjectionWorkQuaternion.initialize(0,0,-1, 0);
        }
        // Carry the pitch and roll axes through the yaw, so the following rotations turn about the
        // yawed axes.
        updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
        updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
        cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);



        // For cameraProtocol 1, drone pitch and roll are applied first and then gimbal roll before
        // gimbal pitch. For other protocols the drone attitude is left out, and gimbal pitch comes
        // before gimbal roll.
        if(cameraProtocol == 1){
            //Adjust for drone pitch/roll
            ucpDronePitchAxis.assign(ucpPitchAxis);
            // Separate copies let the drone roll use the pitched roll axis, while ucpRollAxis and
            // ucpPitchAxis keep accumulating every rotation for the gimbal steps.
            ucpDroneRollAxis.assign(ucpRollAxis);

            // Drone pitch turns about the yawed pitch axis, and the three rotate calls carry the
            // remaining axes with it.
            if(!Double.isNaN(pitch)){
                updateCameraProjectionWorkQuaternion.initialize(ucpDronePitchAxis.x, ucpDronePitchAxis.y, ucpDronePitchAxis.z, pitch * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpDronePitchAxis.x, ucpDronePitchAxis.y, ucpDronePitchAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpDroneRollAxis);
            updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
            updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);

            if(!Double.isNaN(roll)){
                updateCameraProjectionWorkQuaternion.initialize(ucpDroneRollAxis.x, ucpDroneRollAxis.y, ucpDroneRollAxis.z, roll * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpDroneRollAxis.x, ucpDroneRollAxis.y, ucpDroneRollAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
            updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);


            //Adjust for gimbal roll
            if(!Float.isNaN(gimbalRoll)){
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, gimbalRoll * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpPitchAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);


            //Adjust for gimbal pitch
            if(!Float.isNaN(gimbalPitch)){
                // This pitch rotation stays in the work quaternion and is composed after the
                // branch, at the same point where the other branch composes its roll step.
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, gimbalPitch * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, 0);
            }
        }
        else{
            //Adjust for gimbal pitch
            if(!Float.isNaN(gimbalPitch)){
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, gimbalPitch * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpPitchAxis.x, ucpPitchAxis.y, ucpPitchAxis.z, 0);
            }
            updateCameraProjectionWorkQuaternion.rotate(ucpRollAxis);
            cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);

            //Adjust for gimbal roll
            if(!Float.isNaN(gimbalRoll)){
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, gimbalRoll * Math.PI / 180.0);
            }
            else{
                updateCameraProjectionWorkQuaternion.initialize(ucpRollAxis.x, ucpRollAxis.y, ucpRollAxis.z, 0);
            }
        }


        // Composes whichever rotation each branch left last: gimbal pitch for cameraProtocol 1,
        // gimbal roll otherwise.
        cameraFacingQuaternion.updateWithRotationAfterwardBy(updateCameraProjectionWorkQuaternion);


        //get FOV
        CameraSpecs camera0Specs = getCameraSpecs(0);
        CameraSpecs camera1Specs = getCameraSpecs(1);

        //Adjust FOV for optical zoom (apply the same zoom to all directions)
        double camera0ZoomFactor = getCameraOpticalZoom(0);
        double camera1ZoomFactor = getCameraOpticalZoom(1);
        // Zoom divides the tangent of the half angle, not the angle itself. Example: a 70 degree
        // horizontal field at 2x becomes 2*atan(tan 35 / 2) = 2*atan(0.350), about 38.6 degrees
        // rather than 35.
        double camera0FovTanX = Math.tan(camera0Specs.horizontalFov/2.0)/camera0ZoomFactor;
        double camera0FovTanY = Math.tan(camera0Specs.verticalFov/2.0)/camera0ZoomFactor;
        double camera1FovTanX = Math.tan(camera1Specs.horizontalFov/2.0)/camera1ZoomFactor;
        double camera1FovTanY = Math.tan(camera1Specs.verticalFov/2.0)/camera1ZoomFactor;

        // Vertical field of view is passed before horizontal.
        camera0Projection.updateCameraParameters(cameraFacingQuaternion,
                dronePositionX,dronePositionY,dronePositionZ,
                Math.atan(camera0FovTanY)*2, Math.atan(camera0FovTanX)*2);
        camera1Projection.updateCameraParameters(cameraFacingQuaternion,
                dronePositionX,dronePositionY,dronePositionZ,
                Math.atan(camera1FovTanY)*2, Math.atan(camera1FovTanX)*2);




        //Compute camera yaw/pitch/roll relative to neutral yaw (north)
        ucpFront.x = 0;
        ucpFront.y = 1; //forward camera starts out pointing north with pitch of 0
        ucpFront.z = 0;  //and roll of 0
        ucpTop.x = 0;
        ucpTop.y = 0;
        ucpTop.z = 1;
        // Decompose the orientation: yaw is the heading of the rotated forward vector, and pitch
        // is its elevation above the horizontal.
        cameraFacingQuaternion.rotate(ucpFront);
        // x and y are exactly zero only when looking straight up or down. Then the rotated top
        // vector gives the heading, and pitch is plus or minus 90 degrees from the sign of z.
        if(ucpFront.x == 0 && ucpFront.y == 0) {//looking straight up or down (yaw unknown)
            //yaw taken from the top vector, roll = 0
            cameraFacingQuaternion.rotate(ucpTop);
            cameraYaw = Math.atan2(ucpTop.x,ucpTop.y);
            cameraRoll = 0;
            cameraPitch = ucpFront.z*Math.PI/2;
        }
        else{
            cameraYaw = Math.atan2(ucpFront.x,ucpFront.y);//0 up (north)
            // Pitch is 90 degrees minus the angle to world up. Example: forward z of -0.5 gives
            // acos(-0.5) = 120 degrees, so pitch is -30 degrees.
            cameraPitch = Math.PI/2 - Math.acos(ucpFront.dot(ucpTop));
            //undo yaw and pitch, leaving only roll
            ucpYaw.initialize(0,0,1,-cameraYaw);
            ucpPitch.initialize(1,0,0,cameraPitch);
            ucpYaw.updateWithRotationAfterwardBy(ucpPitch);
            ucpYaw.reverse();
            ucpYaw.updateWithRotationAfterwardBy(cameraFacingQuaternion);
            // With yaw and pitch removed, the remaining rotation can only tilt the top vector
            // within the x-z plane, so atan2(x, z) is the roll, 0 when upright.
            ucpYaw.rotate(ucpTop);
            cameraRoll = Math.atan2(ucpTop.x,ucpTop.z);
        }
    }

    /**
     * Tells the picture-in-picture layout which display mode is active, plus both feeds' sizes and
     * digital zooms. The choice depends on camera protocol, vendor name and, in the default
     * branch, the camera's layoutMain parameter. It is called whenever camera mode, camera
     * information, settings or that parameter change.
     */
    private void updatePictureInPicturePositionVideoFeedInfo() {
        float camera0DigitalZoom = getCameraDigitalZoom(0);
        float camera1DigitalZoom = getCameraDigitalZoom(1);
        // For cameraProtocol 1 only the mode number follows reportedCameraMode; the feed sizes are
        // fixed.
        if(cameraProtocol == 1) {
            if(reportedCameraMode == 0) {
                pictureInPicturePosition.updateFeedInfo(3, dragoneye2VisualCameraSpecs.pixelsWide, dragoneye2VisualCameraSpecs.pixelsHigh, camera0DigitalZoom, false, dragoneye2ThermalCameraSpecs.pixelsWide, dragoneye2ThermalCameraSpecs.pixelsHigh, camera1DigitalZoom);
            }
            else{
                pictureInPicturePosition.updateFeedInfo(0, dragoneye2VisualCameraSpecs.pixelsWide, dragoneye2VisualCameraSpecs.pixelsHigh, camera0DigitalZoom, false, dragoneye2ThermalCameraSpecs.pixelsWide, dragoneye2ThermalCameraSpecs.pixelsHigh, camera1DigitalZoom);
            }
        }
        else if(cameraVendorName != null && cameraVendorName.equals("Sony")){
            if(getCameraMode(0) == CameraMode.SHOOT_PHOTO){
                pictureInPicturePosition.updateFeedInfo(0, sonyA7RCameraSpecsPhoto.pixelsWide, sonyA7RCameraSpecsPhoto.pixelsHigh, 1.0f, false, sonyA7RCameraSpecsPhoto.pixelsWide, sonyA7RCameraSpecsPhoto.pixelsHigh, 1.0f);
            }
            else{
                pictureInPicturePosition.updateFeedInfo(0, sonyA7RCameraSpecsVideo.pixelsWide, sonyA7RCameraSpecsVideo.pixelsHigh, 1.0f, false, sonyA7RCameraSpecsVideo.pixelsWide, sonyA7RCameraSpecsVideo.pixelsHigh, 1.0f);
            }
        }
        else{//Assume is Wiris Pro
            // layoutMain as last read. Each known value selects one layout number for
            // reportedCameraMode 0 and another otherwise; for example, value 1 gives 18 in mode 0
            // and 17 in any other mode. Unknown values give 0.
            long cameraOutputType = wirisProParameters.layoutMain.getLastValueS64();

            int pipDisplayMode;

            if(cameraOutputType == 0){
                pipDisplayMode = reportedCameraMode == 0 ? 16 : 15;
            }
            else if(cameraOutputType == 1) {
                pipDisplayMode = reportedCameraMode == 0 ? 18 : 17;
            }
            else if(cameraOutputType == 2) {
                pipDisplayMode = reportedCameraMode == 0 ? 19 : 0;
            }
            else if(cameraOutputType == 3){
                pipDisplayMode = 0;
            }
            else{//unrecognized value
                pipDisplayMode = 0;
            }

            pictureInPicturePosition.updateFeedInfo(pipDisplayMode,wirisProVisualCameraSpecs.pixelsWide, wirisProVisualCameraSpecs.pixelsHigh, camera0DigitalZoom, false, wirisProThermalCameraSpecs.pixelsWide, wirisProThermalCameraSpecs.pixelsHigh, camera1DigitalZoom);
        }
    }

    /**
     * One pass of the ground-station loop, meant to be called repeatedly. It handles every
     * complete packet waiting in receivedByteBuffer. Unless isHerelinkApp, it then sends
     * heartbeats, parameter traffic, mission steps, RC-switch actions, rate requests, transect
     * camera control and remote-ID messages. Next it runs the gimbal loop when no tablet listener
     * is active, and finally it handles beeps, parameter scans and the nearby-aircraft warning.
     * Throttles compare against sysTime taken at the start.
     */
    public void update() {
        IgnisPixhawkApplication ignisApp = IgnisPixhawkApplication.getInstance();

        long sysTime = System.currentTimeMillis();
        // About once a second, computes loops per second over the finished period, before counting
        // this loop.
        if (sysTime - numUpdateLoopsTrackingPeriodStartTime > 1000) {
            numUpdateLoopsPerSecondLastTrackingPeriod = (numUpdateLoops - numUpdateLoopsAtStartOfTrackingPeriod) * 1000 / (sysTime - numUpdateLoopsTrackingPeriodStartTime);
            numUpdateLoopsTrackingPeriodStartTime = sysTime;
            numUpdateLoopsAtStartOfTrackingPeriod = numUpdateLoops;
        }
        numUpdateLoops++;

        updatePacketConstructionBuffer.removeAllBytes(); //Any Mavlink packets will be constructed in this buffer.
        StringBuilder myStringBuilder = statusStringBuilder;
        myStringBuilder.setLength(0);
        myStringBuilder.append(IgnisPixhawkApplication.getInstance().videoFeed.update());
        myStringBuilder.append('\n');

        // Keeps the firmware's waypoint speed parameter equal to the cruise speed preference,
        // converted from m/s to cm/s; for example, 5 m/s becomes 500.
        if (firmwareType == 1) {
            arducopterParameters.wpNavSpeed.setDesiredValueFloat((float) (ignisApp.preferences.getCruiseSpeedPreference() * 100.0)); //Keep WPNAV_SPEED (cm/s) up to date.
        }

        // The loop runs while parsePacket returns a non-negative value. Each branch reads
        // mavLinkProtocol.payload by byte offset, and the packet's bytes are removed at the bottom
        // of the loop.
        while (mavLinkProtocol.parsePacket(receivedByteBuffer) >= 0) {
            // Every received packet is also handed to the video feed's native interface, tagged
            // 221.
            ignisApp.videoFeed.nativeInterface.shareBytes(mavLinkProtocol.completePacket, 0, mavLinkProtocol.totalPacketLength, 221);
            int systemId = mavLinkProtocol.systemId;

            // RADIO_STATUS. System 42 reports rssi in dBm. Other senders use a 0-254 byte scale
            // where 255 means unknown.
            if (mavLinkProtocol.messageId == 109 /*RADIO_STATUS*/) {
                int rxerrors = mavLinkProtocol.payload.getU16(0);
                int fixed = mavLinkProtocol.payload.getU16(2);
                int rssi = mavLinkProtocol.payload.getU8(4);  //local signal strength. 255 means unknown
                int remrssi = mavLinkProtocol.payload.getU8(5);  //remote signal strength
                int txbuf = mavLinkProtocol.payload.getU8(6);
                int noise = mavLinkProtocol.payload.getU8(7);
                int remnoise = mavLinkProtocol.payload.getU8(8);
                if (systemId == 42) { //System id 42 reports the rssi in dBm
                    rssiDbm = -rssi;
                    lastTimeReceivedRssi = System.currentTimeMillis();
                    // Maps -110..-67 dBm linearly onto 0..100, a 43 dB span. Example: -88 dBm
                    // gives (110-88)*100/43 = 51 after integer division.
                    if (rssiDbm >= -67) {
                        uplinkSignalStrengthPercent = 100;
                    } else if (rssiDbm >= -110) {
                        uplinkSignalStrengthPercent = (110 + rssiDbm) * 100 / 43;
                    } else {
                        uplinkSignalStrengthPercent = 0;
                    }
                } else {
                    if (remrssi == 255) {
                        uplinkSignalStrengthPercent = 0;
                    } else {
                        // Example: remrssi 127 gives 127*100/254 = 50.
                        uplinkSignalStrengthPercent = remrssi * 100 / 254;
                    }
                    if (rssi == 255) {
                        downlinkSignalStrengthPercent = 0;
                    } else {
                        downlinkSignalStrengthPercent = rssi * 100 / 254;
                    }
                }
            } else if (mavLinkProtocol.messageId == 30 /*ATTITUDE*/) {
                // ATTITUDE carries radians after a 4-byte boot time. All three angles are stored
                // in degrees.
                float rollrad = mavLinkProtocol.payload.getFloatLE(4);
                float pitchrad = mavLinkProtocol.payload.getFloatLE(8);
                yaw = mavLinkProtocol.payload.getFloatLE(12) * 180.0 / Math.PI;
                pitch = pitchrad * 180.0 / Math.PI;
                roll = rollrad * 180.0 / Math.PI;
                lastTimeReceivedMessageFromDrone = System.currentTimeMillis();
                attitudeMessagePeriodEstimator.receivedMessage();
            } else if (mavLinkProtocol.messageId == 178 || mavLinkProtocol.messageId == 182 || mavLinkProtocol.messageId == 36 /*SERVO_OUTPUT_RAW*/
                    || mavLinkProtocol.messageId == 35 /*RC_CHANNELS_RAW*/ || mavLinkProtocol.messageId == 116 /*SCALED_IMU2*/ || mavLinkProtocol.messageId == 152 /*MEMINFO*/
                    || mavLinkProtocol.messageId == 62) {
                //Ignored
            } else if (mavLinkProtocol.messageId == 42 /*MISSION_CURRENT*/) {
                // Mission progress: current item minus preamble items, plus one, gives the number
                // of our waypoints reached. Example: firmware 0 with the safe path has 4 preamble
                // items, so current item 6 gives 6-4+1 = 3.
                int seq = mavLinkProtocol.payload.getU16LE(0);
                if (isFollowingWaypoints()) {
                    int preTakeoffExtraWaypointsCnt;
                    if (firmwareType == 0) {
                        preTakeoffExtraWaypointsCnt = 3;
                    } else {
                        preTakeoffExtraWaypointsCnt = 2;
                    }
                    if (uploadSafePathToFirstWaypoint) {
                        preTakeoffExtraWaypointsCnt++;
                    }
                    numWaypointsReached = seq - preTakeoffExtraWaypointsCnt + 1;
                    int cnt = 0;
                    // notifyReached is called for every reached waypoint on each message. An index
                    // past the end of the list stops the loop through the caught exception.
                    try {
                        for (cnt = 0; cnt < numWaypointsReached; cnt++) {
                            waypointsToUploadToDrone.get(cnt).notifyReached();
                        }
                    } catch (Exception e) {
                    }
                    // State 0 makes the mission-exit logic below switch the drone back to position
                    // mode.
                    if (numWaypointsReached >= waypointsToUploadToDrone.size()) {
                        desiredWaypointsState = 0; //All waypoints reached
                    }
                } else {
                    numWaypointsReached = 0;
                }
            } else if (mavLinkProtocol.messageId == 44 /*MISSION_COUNT*/) {
                // MISSION_COUNT is the drone's answer to MISSION_REQUEST_LIST. Only the count is
                // kept, and the exchange is closed at once with a MISSION_ACK of result 0.
                numMissionItemsOnDrone = mavLinkProtocol.payload.getU16LE(0);
                if (!ignisApp.isHerelinkApp) {
                    updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                    updatePacketConstructionBuffer.addInt8(1);
                    updatePacketConstructionBuffer.addInt8(0);
                    sendMavlinkPacket(updatePacketConstructionBuffer, 47 /*MISSION_ACK*/, false); //MAV_MISSION_ACCEPTED
                }
                // Zero items on the drone with no mission wanted means the tracked waypoints are
                // finished; they are told so and dropped.
                if (numMissionItemsOnDrone == 0 && desiredWaypointsState == 0) {
                    for (int i = 0; i < waypointsToUploadToDrone.size(); i++) {
                        waypointsToUploadToDrone.get(i).notifyNotStarting();
                        waypointsToUploadToDrone.get(i).notifyNotExecuting();
                    }
                    waypointsToUploadToDrone.clear();
                }
            } else if (mavLinkProtocol.messageId == 74 /*VFR_HUD*/) {
                throttle = mavLinkProtocol.payload.getU16LE(18);
            } else if (mavLinkProtocol.messageId == 24 /*GPS_RAW_INT*/) {
                // GPS score: no fix gives 0 and a 2D fix gives 1. A 3D or better fix is scored by
                // horizontal accuracy: under 70 cm 5, under 90 cm 4, under 2 m 3, otherwise 2.
                // Example: fix type 3 with 85 cm accuracy scores 4.
                int horizontalAccuracyCm = mavLinkProtocol.payload.getU16LE(20);
                int previousGpsSignalStrength = gpsSignalStrength;
                int fixType = mavLinkProtocol.payload.getU8(28);
                if (fixType <= 1) {
                    gpsSignalStrength = 0;
                } else if (fixType == 2) {
                    gpsSignalStrength = 1; //A 2D fix
                } else if (horizontalAccuracyCm < 70) {
                    gpsSignalStrength = 5;
                } else if (horizontalAccuracyCm < 90) {
                    gpsSignalStrength = 4;
                } else if (horizontalAccuracyCm < 200) {
                    gpsSignalStrength = 3;
                } else {
                    gpsSignalStrength = 2;
                }
                // Beeps only when the score falls from 3 or more to 2 or less, and at most every 5
                // s.
                if (previousGpsSignalStrength > 2 && gpsSignalStrength <= 2 && sysTime - lastTimeBeepedLowGps > 5000) {
                    lastTimeBeepedLowGps = sysTime;
                    toneG.startTone(20, 2000);
                }
                numGpsSatellites = mavLinkProtocol.payload.getU8(29);
                gpsRawIntMessagePeriodEstimator.receivedMessage();
                lastTimeReceivedMessageFromDrone = System.currentTimeMillis();
            } else if (mavLinkProtocol.messageId == 193 || mavLinkProtocol.messageId == 241 /*VIBRATION*/) {
            } else if (mavLinkProtocol.messageId == 33 /*GLOBAL_POSITION_INT*/) {
                // Positions come as degrees times 1e7. Exactly 0,0 is taken as no fix and stored
                // as NaN.
                int droneLatE7 = mavLinkProtocol.payload.getS32LE(4);
                int droneLngE7 = mavLinkProtocol.payload.getS32LE(8);
                if (droneLatE7 == 0 && droneLngE7 == 0) {
                    droneLat = Double.NaN;
                    droneLng = Double.NaN;
                } else {
                    droneLat = droneLatE7 / 1e7;
                    droneLng = droneLngE7 / 1e7;
                }
                relativeAlt = mavLinkProtocol.payload.getS32LE(16) / 1000.0;
                mavLinkProtocol.payload.getS32LE(12);
                velocityNorth = mavLinkProtocol.payload.getS16LE(20) / 100.0;
                velocityEast = mavLinkProtocol.payload.getS16LE(22) / 100.0;
                velocityDown = mavLinkProtocol.payload.getS16LE(24) / 100.0;
                globalPositionPeriodEstimator.receivedMessage();
                lastTimeReceivedMessageFromDrone = System.currentTimeMillis();
                lastTimeReceivedDroneLatLng = System.currentTimeMillis();
                // Position changes move the camera, so the projection is rebuilt on each position
                // message.
                updateCameraProjection();
            } else if (mavLinkProtocol.messageId == 163 /*AHRS*/ || mavLinkProtocol.messageId == 165 /*HWSTATUS*/) {
            } else if (mavLinkProtocol.messageId == 0 /*HEARTBEAT*/) {
                // HEARTBEAT. A MAV_TYPE_CAMERA sender becomes the camera and switches
                // cameraProtocol to 0. Component 1 with a system id not above the current
                // controller's is handled as the flight controller.
                int type = mavLinkProtocol.payload.getU8(4);
                if (type == 30) { //MAV_TYPE_CAMERA
                    if (systemIdOfCamera != mavLinkProtocol.systemId || componentIdOfCamera != mavLinkProtocol.componentId) {
                        systemIdOfCamera = mavLinkProtocol.systemId;
                        componentIdOfCamera = mavLinkProtocol.componentId;
                    }
                    cameraProtocol = 0;
                    lastTimeReceivedCameraMessage = sysTime;
                    lastTimeReceivedMavlinkStandardCameraMessage = sysTime;
                } else if (mavLinkProtocol.componentId == 1 && mavLinkProtocol.systemId <= systemIdOfFlightController) {
                    // The mode category is computed from the old fields before they are
                    // overwritten and again afterwards. A tone plays only when a known previous
                    // category changes.
                    boolean wasFlying = isFlying();
                    //0: critical state, 1: position mode, 2: auto mode, 3: altitude mode, -1: other
                    int previousBestD;
                    if (systemState == 5 || systemState == 6 || systemState == 8) { //MAV_STATE_CRITICAL, MAV_STATE_EMERGENCY, MAV_STATE_FLIGHT_TERMINATION
                        previousBestD = 0;
                    } else if ((firmwareType == 0 && px4MainMode == 3) || (firmwareType == 1 && customMode == 16)) {
                        previousBestD = 1;
                    } else if ((firmwareType == 0 && px4MainMode == 4) || (firmwareType == 1 && customMode == 3)) {
                        previousBestD = 2;
                    } else if ((firmwareType == 0 && px4MainMode == 2) || (firmwareType == 1 && customMode == 2)) {
                        previousBestD = 3;
                    } else {
                        previousBestD = -1;
                    }
                    // Propeller count from the vehicle type. Other types keep the previous count.
                    if (type == 2) { //quadrotor
                        numProps = 4;
                    } else if (type == 13) { //hexarotor
                        numProps = 6;
                    } else if (type == 14) { //octorotor
                        numProps = 8;
                    } else if (type == 15) { //tricopter
                        numProps = 3;
                    } else if (type == 29) { //dodecarotor
                        numProps = 12;
                    }
                    systemState = mavLinkProtocol.payload.getU8(7);
                    customMode = (int) mavLinkProtocol.payload.getU32LE(0);
                    px4MainMode = mavLinkProtocol.payload.getU8(2);
                    px4SubMode = mavLinkProtocol.payload.getU8(3);
                    // Firmware is inferred on every heartbeat from the px4 main-mode byte, byte 2
                    // of custom_mode.
                    if (px4MainMode > 0) {
                        firmwareType = 0;
                    } else {
                        firmwareType = 1;
                    }
                    // The takeoff position is latched on the step from not flying to flying, using
                    // the last reported position.
                    if (!wasFlying && isFlying()) {
                        takeoffLat = droneLat;
                        takeoffLng = droneLng;
                    }
                    int nowBestD = -1;
                    if (systemState == 5 || systemState == 6 || systemState == 8) {
                        nowBestD = 0;
                    } else if ((firmwareType == 0 && px4MainMode == 3) || (firmwareType == 1 && customMode == 16)) {
                        nowBestD = 1;
                    } else if ((firmwareType == 0 && px4MainMode == 4) || (firmwareType == 1 && customMode == 3)) {
                        nowBestD = 2;
                    } else if ((firmwareType == 0 && px4MainMode == 2) || (firmwareType == 1 && customMode == 2)) {
                        nowBestD = 3;
                    }
                    if (nowBestD != previousBestD && previousBestD != -1) {
                        if (nowBestD == 0) {
                            toneG.startTone(92, 2000);
                        } else if (nowBestD == 1) {
                            toneG.startTone(28, 1000);
                        } else if (nowBestD == 2) {
                            toneG.startTone(25, 1000);
                        } else if (nowBestD == 3) {
                            toneG.startTone(27, 1000);
                        }
                    }
                    // Adopting this sender's id keeps or lowers the acceptance threshold, so the
                    // lowest-numbered controller ends up winning.
                    this.systemIdOfFlightController = mavLinkProtocol.systemId;
                    trackingIndexOfFlightController = mavLinkProtocol.communicationsTracker.trackingIndex;
                    lastTimeReceivedMessageFromDrone = System.currentTimeMillis();
                }
            } else if (mavLinkProtocol.messageId == 124 || mavLinkProtocol.messageId == 2 /*SYSTEM_TIME*/) {
            } else if (mavLinkProtocol.messageId == 147 /*BATTERY_STATUS*/) {
                // BATTERY_STATUS is stored per battery identity, with 65535 cells skipped in the
                // sum. Example: cells of 4100, 4050 and 4000 mV with the rest 65535 give 12.15 V.
                int currentConsumed = mavLinkProtocol.payload.getS32LE(0);
                int energyConsumed = mavLinkProtocol.payload.getS32LE(4);
                int temperature = mavLinkProtocol.payload.getS16LE(8);
                int voltage1 = mavLinkProtocol.payload.getU16LE(10);
                int voltage2 = mavLinkProtocol.payload.getU16LE(12);
                int voltage3 = mavLinkProtocol.payload.getU16LE(14);
                int voltage4 = mavLinkProtocol.payload.getU16LE(16);
                int voltage5 = mavLinkProtocol.payload.getU16LE(18);
                int voltage6 = mavLinkProtocol.payload.getU16LE(20);
                int voltage7 = mavLinkProtocol.payload.getU16LE(22);
                int voltage8 = mavLinkProtocol.payload.getU16LE(24);
                int voltage9 = mavLinkProtocol.payload.getU16LE(26);
                int voltage10 = mavLinkProtocol.payload.getU16LE(28);
                int current = mavLinkProtocol.payload.getS16LE(30);
                int id = mavLinkProtocol.payload.getU8(32);
                int function = mavLinkProtocol.payload.getU8(33);
                int mavtype = mavLinkProtocol.payload.getU8(34);
                int energyPercentRemaining = mavLinkProtocol.payload.getU8(35);
                // Linear search by sender and battery id. A first report appends a new entry.
                Battery myBattery = null;
                for (int i = 0; i < batteries.size(); i++) {
                    if (batteries.get(i).sysId == mavLinkProtocol.systemId && batteries.get(i).componentId == mavLinkProtocol.componentId
                            && batteries.get(i).batteryId == id) {
                        myBattery = batteries.get(i);
                        break;
                    }
                }
                if (myBattery == null) { //This must be a new battery. Create an object for it.
                    myBattery = new Battery();
                    myBattery.sysId = mavLinkProtocol.systemId;
                    myBattery.componentId = mavLinkProtocol.componentId;
                    myBattery.batteryId = id;
                    batteries.add(myBattery);
                }
                myBattery.lastTimeStatusReceived = sysTime;
                if (temperature == Short.MAX_VALUE) {
                    myBattery.temp = -300;
                } else {
                    myBattery.temp = temperature / 100.0;
                }
                int totalVoltageInMillivolts = 0;
                if (voltage1 != 65535) {
                    totalVoltageInMillivolts += voltage1;
                }
                if (voltage2 != 65535) {
                    totalVoltageInMillivolts += voltage2;
                }
                if (voltage3 != 65535) {
                    totalVoltageInMillivolts += voltage3;
                }
                if (voltage4 != 65535) {
                    totalVoltageInMillivolts += voltage4;
                }
                if (voltage5 != 65535) {
                    totalVoltageInMillivolts += voltage5;
                }
                if (voltage6 != 65535) {
                    totalVoltageInMillivolts += voltage6;
                }
                if (voltage7 != 65535) {
                    totalVoltageInMillivolts += voltage7;
                }
                if (voltage8 != 65535) {
                    totalVoltageInMillivolts += voltage8;
                }
                if (voltage9 != 65535) {
                    totalVoltageInMillivolts += voltage9;
                }
                if (voltage10 != 65535) {
                    totalVoltageInMillivolts += voltage10;
                }
                myBattery.totalVoltage = totalVoltageInMillivolts / 1000.0;
                myBattery.current = current / 100.0;
                myBattery.function = function;
                myBattery.energyPercentRemaining = energyPercentRemaining;
            } else if (mavLinkProtocol.messageId == 1 /*SYS_STATUS*/) {
                // Only the current flight controller's SYS_STATUS is used, so other components
                // cannot overwrite battery and sensor health.
                if (mavLinkProtocol.systemId == systemIdOfFlightController && mavLinkProtocol.componentId == 1) {
                    sensorsPresent = mavLinkProtocol.payload.getU32LE(0);
                    sensorsEnabled = mavLinkProtocol.payload.getU32LE(4);
                    sensorsHealthy = mavLinkProtocol.payload.getU32LE(8);
                    systemBatteryVoltageMillivolts = mavLinkProtocol.payload.getU16LE(14);
                    systemBatteryCurrentCentiAmps = mavLinkProtocol.payload.getS16LE(16);
                    int common_dropRateComm = mavLinkProtocol.payload.getU16LE(18);
                    // Read as a signed byte, so -1 (unknown) stays -1.
                    systemBatteryEnergyPercentRemaining = mavLinkProtocol.payload.getS8(30);
                    systemBatteryVoltage = systemBatteryVoltageMillivolts / 1000.0f;
                    systemBatteryCurrent = ((float) systemBatteryCurrentCentiAmps) / 100.0f;
                    sysStatusPeriodEstimator.receivedMessage();
                }
            } else if (mavLinkProtocol.messageId == 125 /*POWER_STATUS*/) {
            } else if (mavLinkProtocol.messageId == 65 /*RC_CHANNELS*/) {
                // RC_CHANNELS: 18 pulse widths in microseconds after the 4-byte boot time,
                // followed by the channel count.
                rcChannelsMessagePeriodEstimator.receivedMessage();
                rcChannelsRaw[0] = mavLinkProtocol.payload.getU16LE(4);
                rcChannelsRaw[1] = mavLinkProtocol.payload.getU16LE(6);
                rcChannelsRaw[2] = mavLinkProtocol.payload.getU16LE(8);
                rcChannelsRaw[3] = mavLinkProtocol.payload.getU16LE(10);
                rcChannelsRaw[4] = mavLinkProtocol.payload.getU16LE(12);
                rcChannelsRaw[5] = mavLinkProtocol.payload.getU16LE(14);
                rcChannelsRaw[6] = mavLinkProtocol.payload.getU16LE(16);
                rcChannelsRaw[7] = mavLinkProtocol.payload.getU16LE(18);
                rcChannelsRaw[8] = mavLinkProtocol.payload.getU16LE(20);
                rcChannelsRaw[9] = mavLinkProtocol.payload.getU16LE(22);
                rcChannelsRaw[10] = mavLinkProtocol.payload.getU16LE(24);
                rcChannelsRaw[11] = mavLinkProtocol.payload.getU16LE(26);
                rcChannelsRaw[12] = mavLinkProtocol.payload.getU16LE(28);
                rcChannelsRaw[13] = mavLinkProtocol.payload.getU16LE(30);
                rcChannelsRaw[14] = mavLinkProtocol.payload.getU16LE(32);
                rcChannelsRaw[15] = mavLinkProtocol.payload.getU16LE(34);
                rcChannelsRaw[16] = mavLinkProtocol.payload.getU16LE(36);
                rcChannelsRaw[17] = mavLinkProtocol.payload.getU16LE(38);
                int rcChanCnt = mavLinkProtocol.payload.getU8(40);
                numChannels = rcChanCnt;
            } else if (mavLinkProtocol.messageId == 27 /*RAW_IMU*/ || mavLinkProtocol.messageId == 129 /*SCALED_IMU3*/) {
            } else if (mavLinkProtocol.messageId == 29 /*SCALED_PRESSURE*/) {
                if (firmwareType == 1 && mavLinkProtocol.systemId != 42) { //system id 42 is the rssi reporter
                    pressure = mavLinkProtocol.payload.getFloatLE(4);
                }
            } else if (mavLinkProtocol.messageId == 137 /*SCALED_PRESSURE2*/ || mavLinkProtocol.messageId == 136 /*TERRAIN_REPORT*/ || mavLinkProtocol.messageId == 111 /*TIMESYNC*/) {
            } else if (mavLinkProtocol.messageId == 253 /*STATUSTEXT*/) {
                // STATUSTEXT copies up to 50 characters, stopping at the first zero byte, and then
                // checks two known prefixes. The compass text sets hasCompassError, and any other
                // text clears it. The ID text sets droneNeedsId but never clears it.
                int severity = mavLinkProtocol.payload.getU8(0);
                int length;
                for (length = 0; length < 50; length++) {
                    statusTextCharArray[length] = (char) mavLinkProtocol.payload.getU8(length + 1);
                    if (statusTextCharArray[length] == 0) break;
                }
                boolean myHasCompassError = true;
                for (int i = 0; i < needsCalibrationString.length(); i++) {
                    if (statusTextCharArray[i] != needsCalibrationString.charAt(i)) {
                        myHasCompassError = false;
                        break;
                    }
                }
                hasCompassError = myHasCompassError;
                boolean myDroneNeedsId = true;
                String target = "PreArm: OpenDroneID: UA_TYPE required in BasicID";
                for (int i = 0; i < target.length(); i++) {
                    if (statusTextCharArray[i] != target.charAt(i)) {
                        myDroneNeedsId = false;
                        break;
                    }
                }
                if (myDroneNeedsId) {
                    droneNeedsId = true;
                }
                // Each text becomes the latest status, is stored with its sender and is queued for
                // the next diagnostics read.
                statusText = new String(statusTextCharArray, 0, length);
                allStatusMessages.add(new StatusMessage(statusText, mavLinkProtocol.systemId, mavLinkProtocol.componentId));
                diagnosticsToLog.add(statusText);
            } else if (mavLinkProtocol.messageId == 22 /*PARAM_VALUE*/) {
                // PARAM_VALUE. Values from the current flight controller, component 1, are matched
                // against the firmware's known list and then stored in the all-parameters table.
                // Values from the gimbal's component go to the gimbal lists. Anything else is
                // ignored.
                if (!(mavLinkProtocol.systemId == systemIdOfFlightController && mavLinkProtocol.componentId == 1)) {
                    if (mavLinkProtocol.componentId == componentIdOfGimbal) {
                        Parameter gimbalParam = null;
                        for (int i = 0; i < gremsyParameters.all.size(); i++) {
                            Parameter possible = gremsyParameters.all.get(i);
                            // The first list entry whose receivedParameterValue accepts the
                            // payload is kept. That entry, or null, is handed to the table
                            // together with the payload.
                            if (possible.receivedParameterValue(mavLinkProtocol.payload)) {
                                gimbalParam = possible;
                                break;
                            }
                        }
                        allGimbalParameters.receivedParameterValue(mavLinkProtocol.payload, gimbalParam);
                    }
                } else {
                    Parameter parameter = null;
                    if (firmwareType == 0) {
                        for (int i = 0; i < px4Parameters.all.size(); i++) {
                            Parameter possible = px4Parameters.all.get(i);
                            if (possible.receivedParameterValue(mavLinkProtocol.payload)) {
                                parameter = possible;
                                break;
                            }
                        }
                    } else if (firmwareType == 1) {
                        for (int i = 0; i < arducopterParameters.all.size(); i++) {
                            Parameter possible = arducopterParameters.all.get(i);
                            if (possible.receivedParameterValue(mavLinkProtocol.payload)) {
                                parameter = possible;
                                break;
                            }
                        }
                    }
                    allDroneParameters.receivedParameterValue(mavLinkProtocol.payload, parameter);
                }
            } else if (mavLinkProtocol.messageId == 322 /*PARAM_EXT_VALUE*/) {
                // PARAM_EXT_VALUE from the camera: the first matching entry takes the value, and a
                // change to layoutMain refreshes the picture-in-picture layout.
                if (mavLinkProtocol.systemId == systemIdOfCamera && mavLinkProtocol.componentId == componentIdOfCamera) {
                    boolean paramFound = false;
                    for (int i = 0; i < wirisProParameters.all.size() && !paramFound; i++) {
                        ParameterExt possible = wirisProParameters.all.get(i);
                        paramFound = possible.receivedParameterValue(mavLinkProtocol.payload);
                        if (paramFound) {
                            if (possible == wirisProParameters.layoutMain) {
                                updatePictureInPicturePositionVideoFeedInfo();
                            }
                        }
                    }
                }
            } else if (mavLinkProtocol.messageId == 150) {
            } else if (mavLinkProtocol.messageId == 242 /*HOME_POSITION*/) {
                // HOME_POSITION in degrees times 1e7, with 0,0 treated as unknown. getHomeLatitude
                // then falls back to the takeoff position.
                int homeLatE7 = mavLinkProtocol.payload.getS32LE(0);
                int homeLngE7 = mavLinkProtocol.payload.getS32LE(4);
                if (homeLatE7 == 0 && homeLngE7 == 0) {
                    homeLat = Double.NaN;
                    homeLng = Double.NaN;
                } else {
                    homeLat = homeLatE7 / 1e7;
                    homeLng = homeLngE7 / 1e7;
                }
            } else if (mavLinkProtocol.messageId == 77 /*COMMAND_ACK*/) {
                // COMMAND_ACK. Acks for 202-204 from system 1 component 1 are dropped, and acks
                // for 203 from anyone else record their sender. Periodically sent commands are
                // ignored. A failed mode switch during mission start becomes the mission status,
                // and any other non-zero result is shown as a toast.
                int commandReceived = mavLinkProtocol.payload.getU16LE(0);
                int resultCode = mavLinkProtocol.payload.getU8(2); //MAV_RESULT
                if (mavLinkProtocol.systemId == 1 && mavLinkProtocol.componentId == 1 && (commandReceived == 202 || commandReceived == 203 || commandReceived == 204)) {
                    //Nothing to do with these acks
                } else if (commandReceived == 203) { /*MAV_CMD_DO_DIGICAM_CONTROL*/
                    lastDoDigicamControlAckSysId = mavLinkProtocol.systemId;
                    lastDoDigicamControlAckCompId = mavLinkProtocol.componentId;
                    lastTimeReceivedDoDigicamControlAck = sysTime;
                } else if (commandReceived == 204 || commandReceived == 205 || commandReceived == 1000
                        || commandReceived == 511 || commandReceived == 512 || commandReceived == 520 || commandReceived == 521 || commandReceived == 522 || commandReceived == 525 || commandReceived == 527 || commandReceived == 530
                        || commandReceived == 2000 || commandReceived == 2001 || commandReceived == 2500 || commandReceived == 2501 || commandReceived == 2504
                        || commandReceived == 31012) {
                    //Acks for commands sent periodically, no need to report them
                } else if (commandReceived == 176 /*MAV_CMD_DO_SET_MODE*/ && desiredWaypointsState == 2) {
                    // Result 0 leaves the status unchanged; the heartbeat showing mission mode is
                    // what advances the state.
                    if (resultCode != 0) {
                        startWaypointStatusTimeMillis = sysTime;
                        if (resultCode == 1) {
                            startWaypointsStatus = "Failed to switch to Mission mode (Temporarily Rejected)";
                        } else if (resultCode == 2) {
                            startWaypointsStatus = "Failed to switch to Mission mode (Invalid Parameters)";
                        } else if (resultCode == 3) {
                            startWaypointsStatus = "Failed to switch to Mission mode (Command not supported)";
                        } else if (resultCode == 4) {
                            startWaypointsStatus = "Failed to switch to Mission mode (Execution failed)";
                        } else if (resultCode == 5) {
                            startWaypointsStatus = "Failed to switch to Mission mode (Result in progress)";
                        } else {
                            startWaypointsStatus = "Failed to switch to Mission mode (Unrecognized error " + resultCode + ")";
                        }
                    }
                } else if (resultCode != 0) {
                    if (resultCode == 1) {
                        StaticApp.toast("Command " + commandReceived + " resulted in code 1 (Temporarily Rejected) from " + mavLinkProtocol.systemId + ":" + mavLinkProtocol.componentId);
                    } else if (resultCode == 2) {
                        StaticApp.toast("Command " + commandReceived + " resulted in code 2 (Invalid Parameters) from " + mavLinkProtocol.systemId + ":" + mavLinkProtocol.componentId);
                    } else if (resultCode == 3) {
                        StaticApp.toast("Command " + commandReceived + " resulted in code 3 (Command not Supported) from " + mavLinkProtocol.systemId + ":" + mavLinkProtocol.componentId);
                    } else if (resultCode == 4) {
                        StaticApp.toast("Command " + commandReceived + " resulted in code 4 (Execution Failed) from " + mavLinkProtocol.systemId + ":" + mavLinkProtocol.componentId);
                    } else if (resultCode == 5) {
                        StaticApp.toast("Command " + commandReceived + " resulted in code 5 (Result in Progress) from " + mavLinkProtocol.systemId + ":" + mavLinkProtocol.componentId);
                    } else {
                        StaticApp.toast("Command " + commandReceived + " resulted in code " + resultCode + " from " + mavLinkProtocol.systemId + ":" + mavLinkProtocol.componentId);
                    }
                }
            } else if (mavLinkProtocol.messageId == 148 /*AUTOPILOT_VERSION*/) {
                // AUTOPILOT_VERSION. The word packs major, minor and patch in the top three bytes
                // and the release type in the low byte, and the string is rebuilt only when the
                // word changes. Example: 0x040302FF gives "4.3.2 Official".
                long flightSwVersionNumberFromDrone = mavLinkProtocol.payload.getU32LE(16);
                if (flightSwVersionNumberFromDrone != flight_sw_version) {
                    flight_sw_version = flightSwVersionNumberFromDrone;
                    StringBuilder sb = new StringBuilder();
                    int type = (int) (flight_sw_version & 0xFF);
                    int major = (int) (flight_sw_version >> 24 & 0xFF);
                    int minor = (int) (flight_sw_version >> 16 & 0xFF);
                    int patch = (int) (flight_sw_version >> 8 & 0xFF);
                    sb.append(major);
                    sb.append('.');
                    sb.append(minor);
                    sb.append('.');
                    sb.append(patch);
                    if (type == 0) {
                        sb.append(" Dev");
                    } else if (type == 64) {
                        sb.append(" Alpha");
                    } else if (type == 128) {
                        sb.append(" Beta");
                    } else if (type == 192) {
                        sb.append(" RC");
                    } else if (type == 255) {
                        sb.append(" Official");
                    }
                    flightSwVersion = sb.toString();
                }
            } else if (mavLinkProtocol.messageId == 191 /*MAG_CAL_PROGRESS*/) {
                if (sysTime - lastTimeCompassesBeingCalibrated > 5000) { //reset calibration progress if no progress received for five seconds
                    for (int i = 0; i < 8; i++) {
                        compassCalibrationStatus[i] = 0;
                        compassCalibrationPercent[i] = 0;
                        compassCalibrationSphereCompletionBitmask[i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[1 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[2 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[3 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[4 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[5 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[6 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[7 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[8 + i * 10] = 0;
                        compassCalibrationSphereCompletionBitmask[9 + i * 10] = 0;
                    }
                }
                lastTimeCompassesBeingCalibrated = sysTime;
                // compass_id and the calibrating mask follow the three direction floats. Only ids
                // 0-7 fit the arrays, and other ids refresh only the mask and timestamp. Example:
                // compass 2 writes directions 6..8 and mask bytes 20..29.
                int compassId = mavLinkProtocol.payload.getU8(12);
                compassesBeingCalibratedBitVector = (short) mavLinkProtocol.payload.getU8(13);
                if (compassId < 8) {
                    compassCalibrationDirections[compassId * 3] = mavLinkProtocol.payload.getFloatLE(0);
                    compassCalibrationDirections[1 + compassId * 3] = mavLinkProtocol.payload.getFloatLE(4);
                    compassCalibrationDirections[2 + compassId * 3] = mavLinkProtocol.payload.getFloatLE(8);

                    int calStatus = mavLinkProtocol.payload.getU8(14);
                    int completionPct = mavLinkProtocol.payload.getU8(16);
                    compassCalibrationStatus[compassId] = (short) calStatus;
                    compassCalibrationPercent[compassId] = (short) completionPct;
                    compassCalibrationSphereCompletionBitmask[0 + compassId * 10] = mavLinkProtocol.payload.get(17);
                    compassCalibrationSphereCompletionBitmask[1 + compassId * 10] = mavLinkProtocol.payload.get(18);
                    compassCalibrationSphereCompletionBitmask[2 + compassId * 10] = mavLinkProtocol.payload.get(19);
                    compassCalibrationSphereCompletionBitmask[3 + compassId * 10] = mavLinkProtocol.payload.get(20);
                    compassCalibrationSphereCompletionBitmask[4 + compassId * 10] = mavLinkProtocol.payload.get(21);
                    compassCalibrationSphereCompletionBitmask[5 + compassId * 10] = mavLinkProtocol.payload.get(22);
                    compassCalibrationSphereCompletionBitmask[6 + compassId * 10] = mavLinkProtocol.payload.get(23);
                    compassCalibrationSphereCompletionBitmask[7 + compassId * 10] = mavLinkProtocol.payload.get(24);
                    compassCalibrationSphereCompletionBitmask[8 + compassId * 10] = mavLinkProtocol.payload.get(25);
                    compassCalibrationSphereCompletionBitmask[9 + compassId * 10] = mavLinkProtocol.payload.get(26);
                }
            } else if (mavLinkProtocol.messageId == 248 || mavLinkProtocol.messageId == 131 && mavLinkProtocol.systemId == 255 && mavLinkProtocol.componentId == 190) { //NextVision camera messages
                // && binds tighter than ||, so the sender check applies only to id 131 while any
                // id 248 packet qualifies. The sender becomes both camera and gimbal under
                // protocol 1. The first two payload bytes give a message type, so type-0 fields
                // are read at their offsets plus 2.
                systemIdOfCamera = mavLinkProtocol.systemId;
                componentIdOfCamera = mavLinkProtocol.componentId;
                systemIdOfGimbal = mavLinkProtocol.systemId;
                componentIdOfGimbal = mavLinkProtocol.componentId;
                cameraProtocol = 1;
                gimbalProtocol = 1;
                lastTimeReceivedCameraMessage = System.currentTimeMillis();
                int msgType = mavLinkProtocol.payload.getU16LE(0);
                // Feeds the check in update() that sends a configuration command to a camera
                // sending only zero sequence numbers.
                if (mavLinkProtocol.sequenceNumber != 0) {
                    lastTimeReceivedNonzeroCameraMessageSeqNum = System.currentTimeMillis();
                } else {
                    lastTimeReceivedZeroCameraMessageSeqNum = System.currentTimeMillis();
                }
                if (msgType == 0) {
                    lastTimeReceivedGimbalOrientation = System.currentTimeMillis();
                    // This message carries no gimbal yaw, so the gimbal is taken to face the
                    // drone's heading. The reported pitch is offset by 90 degrees from the
                    // convention used here; for example, 45 becomes -45.
                    gimbalYawRelativeToVehicle = 0;
                    gimbalYawRelativeToNorth = (float) yaw;
                    gimbalRoll = mavLinkProtocol.payload.getFloatLE(0 + 2);
                    gimbalPitch = mavLinkProtocol.payload.getFloatLE(4 + 2) - 90;
                    // reportedCameraMode is one minus the byte, so a byte of 1 gives mode 0, which
                    // the next lines treat as the IR sensor.
                    reportedCameraMode = 1 - mavLinkProtocol.payload.getU8(14 + 2);
                    if (reportedCameraMode == 0) { //IR
                        nextvisionLastThermalHFov = mavLinkProtocol.payload.getFloatLE(8 /*Hfov*/ + 2);
                    } else if (reportedCameraMode == 1) { //VIS
                        nextvisionLastVisualHFov = mavLinkProtocol.payload.getFloatLE(8 /*Hfov*/ + 2);
                    }
                    cameraTemperature = mavLinkProtocol.payload.getFloatLE(51 + 2);
                    // The low nibble is camera 0 and the high nibble camera 1, and each counts
                    // only when it equals exactly 1. Example: 0x10 means camera 0 idle and camera
                    // 1 recording.
                    int recordingBits = mavLinkProtocol.payload.getU8(13 + 2);
                    camera0Recording = ((recordingBits & 0xF) == 1);
                    camera1Recording = (((recordingBits >> 4) & 0xF) == 1);
                    int photoBits = mavLinkProtocol.payload.getU8(26 + 2);
                    camera0ShootingPhoto = ((photoBits & 0xF) == 1);
                    camera1ShootingPhoto = (((photoBits >> 4) & 0xF) == 1);
                    if (camera0ShootingPhoto || camera1ShootingPhoto) {
                        lastTimeCamera0PhotoTaken = System.currentTimeMillis();
                    }
                    // A photo more than 2 s after the last manual snapshot counts as interval
                    // shooting. The flag clears once no photo has been seen for the interval
                    // preference plus 2 s; with a 3 s interval that is 5 s.
                    if (camera0ShootingPhoto) {
                        if (System.currentTimeMillis() - lastTimeUserRequestedSnapshot > 2000) {
                            camera0ShootingIntervalPhoto = true;
                        }
                    } else {
                        if (System.currentTimeMillis() - lastTimeCamera0PhotoTaken > StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference() * 1000.0 + 2000.0) { //2 seconds after a photo should have been taken
                            camera0ShootingIntervalPhoto = false;
                        }
                    }
                    if (camera1ShootingPhoto) {
                        if (System.currentTimeMillis() - lastTimeUserRequestedSnapshot > 2000) {
                            camera1ShootingIntervalPhoto = true;
                        }
                    } else {
                        if (System.currentTimeMillis() - lastTimeCamera1PhotoTaken > StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference() * 1000.0 + 2000.0) { //2 seconds after a photo should have been taken
                            camera1ShootingIntervalPhoto = false;
                        }
                    }
                    nextvisionCameraType = mavLinkProtocol.payload.getU8(44);
                    float locationLatitude = mavLinkProtocol.payload.getFloatLE(45);
                    float locationLongitude = mavLinkProtocol.payload.getFloatLE(49);
                    // Sensor, field-of-view and mode changes affect both the layout and the
                    // projection, so both are refreshed.
                    updatePictureInPicturePositionVideoFeedInfo();
                    updateCameraProjection();
                } else if (msgType == 1) {
                    lastTimeReceivedLOSMessage = System.currentTimeMillis();
                } else if (msgType == 2) {
                    lastTimeReceivedGroundCrossingMessage = System.currentTimeMillis();
                } else if (msgType == 5) {
                    // Type 5 notes a captured file. A zero at byte 50 stamps camera 0 and anything
                    // else stamps camera 1, and the file path is logged with the drone state.
                    if (mavLinkProtocol.payload.getU16(50) == 0) {
                        lastTimeCamera0PhotoTaken = System.currentTimeMillis();
                    } else {
                        lastTimeCamera1PhotoTaken = System.currentTimeMillis();
                    }
                    String filePath = mavLinkProtocol.payload.getUtf8String(2, 48);
                    StaticApp.getInstance().flightLogger.noteState(this, false, filePath);
                } else if (msgType == 6) {
                    // Type 6 reports SD card presence and available space in MiB, stored here in
                    // bytes.
                    lastTimeReceivedSDCardInfo = System.currentTimeMillis();
                    hasSDCard = (mavLinkProtocol.payload.getU8(2) != 0);
                    hasSDD = false;
                    float myAvRatio = mavLinkProtocol.payload.getFloatLE(3);
                    float myAvMb = mavLinkProtocol.payload.getFloatLE(7);
                    availableSDCardBytes = myAvMb * 1024.0f * 1024.0f;
                }
            } else if (mavLinkProtocol.messageId == 131) {
                // Id 131 packets from system 1: one component's payload is forwarded to
                // dataForIgnis, up to the truncated payload length, and two others feed the
                // battery objects.
                if (mavLinkProtocol.systemId == 1 && mavLinkProtocol.componentId == 0x3D) {
                    for (int i = 0; i < mavLinkProtocol.truncatedPayloadLength; i++) {
                        dataForIgnis.add(mavLinkProtocol.payload.get(i));
                    }
                } else if (mavLinkProtocol.systemId == 1 && mavLinkProtocol.componentId == 0xB4) { //Battery 0
                    tattuBattery0.update(mavLinkProtocol.payload);
                } else if (mavLinkProtocol.systemId == 1 && mavLinkProtocol.componentId == 0xB5) { //Battery 1
                    tattuBattery1.update(mavLinkProtocol.payload);
                }
            } else if (mavLinkProtocol.messageId == 51 /*MISSION_REQUEST_INT*/ || mavLinkProtocol.messageId == 40 /*MISSION_REQUEST*/) {
                // MISSION_REQUEST(_INT): the drone asks for item seq. It is answered only while a
                // mission is held for upload. On firmware 0, item 0 is a speed change; every other
                // item is a waypoint built from its neighbors A (seq-1), B (seq) and C (seq+1).
                int seq = mavLinkProtocol.payload.getU16LE(0);
                if (!ignisApp.isHerelinkApp && waypointsToUploadToDrone.size() > 0) {
                    if (seq != 0 || firmwareType != 0) {
                        int waypointSeq;
                        if (firmwareType == 0) {
                            waypointSeq = seq - 1; //first mission item on PX4 is the speed item
                        } else {
                            waypointSeq = seq;
                        }
                        double waypointLatA = 0, waypointLngA = 0, waypointLatB = 0, waypointLngB = 0, waypointLatC = 0, waypointLngC = 0;
                        double waypointAltB = 0;
                        // Item positions: with the safe path, waypointSeq 0 and 1 are the path to
                        // the first waypoint and waypoint k is at k+2; without it, waypoint k is
                        // at k+1. Indices past the end clamp to the last waypoint and negative
                        // ones to the first.
                        for (int relOff = -1; relOff <= 1; relOff++) {
                            int prevSeq = waypointSeq + relOff;
                            double wlatitude;
                            double wlongitude;
                            double waltitude;
                            if (uploadSafePathToFirstWaypoint) {
                                // If the drone is already higher than the first waypoint, the path
                                // holds the current height over that waypoint. Otherwise it starts
                                // at the drone's position at the waypoint's altitude.
                                if (prevSeq <= 1) { //safe path from the current drone position to the first waypoint
                                    double currentRelativeAlt = relativeAlt;
                                    waltitude = waypointsToUploadToDrone.get(0).altitude;
                                    if (currentRelativeAlt > waltitude) {
                                        wlatitude = waypointsToUploadToDrone.get(0).position.latitude;
                                        wlongitude = waypointsToUploadToDrone.get(0).position.longitude;
                                        waltitude = currentRelativeAlt;
                                    } else {
                                        wlatitude = getDroneLatitude();
                                        wlongitude = getDroneLongitude();
                                    }
                                } else {
                                    prevSeq -= 2;  //mission item 2 is the first actual waypoint
                                    if (prevSeq >= waypointsToUploadToDrone.size()) {
                                        prevSeq = waypointsToUploadToDrone.size() - 1;
                                    }
                                    Waypoint waypoint = waypointsToUploadToDrone.get(prevSeq);
                                    wlatitude = waypoint.position.latitude;
                                    wlongitude = waypoint.position.longitude;
                                    waltitude = waypoint.altitude;
                                }
                            } else {
                                int waypointIndex = prevSeq - 1;
                                if (waypointIndex >= waypointsToUploadToDrone.size()) {
                                    waypointIndex = waypointsToUploadToDrone.size() - 1;
                                } else if (waypointIndex < 0) {
                                    waypointIndex = 0;
                                }
                                Waypoint waypoint = waypointsToUploadToDrone.get(waypointIndex);
                                wlatitude = waypoint.position.latitude;
                                wlongitude = waypoint.position.longitude;
                                waltitude = waypoint.altitude;
                            }
                            if (relOff == -1) {
                                waypointLatA = wlatitude;
                                waypointLngA = wlongitude;
                            } else if (relOff == 0) {
                                waypointAltB = waltitude;
                                waypointLatB = wlatitude;
                                waypointLngB = wlongitude;
                            } else if (relOff == 1) {
                                waypointLatC = wlatitude;
                                waypointLngC = wlongitude;
                            }
                        }
                        // Vectors to the neighbors in meters, on a flat approximation around B.
                        double latScale = LatLngToMeters.latLength(waypointLatB);
                        double lngScale = LatLngToMeters.lngLength(waypointLatB);
                        //Vectors from waypoint B to waypoints A and C, in meters
                        double xBA = (waypointLngA - waypointLngB) * lngScale;
                        double yBA = (waypointLatA - waypointLatB) * latScale;
                        double xBC = (waypointLngC - waypointLngB) * lngScale;
                        double yBC = (waypointLatC - waypointLatB) * latScale;
                        double lengthBA = Math.sqrt(xBA * xBA + yBA * yBA);
                        double lengthBC = Math.sqrt(xBC * xBC + yBC * yBC);
                        // The turn radius comes from the preference, capped at half of each
                        // adjacent leg. Example: a 20 m preference with legs of 30 and 100 m gives
                        // 15 m.
                        double turnRadius = ignisApp.preferences.getTurnRangePreference();
                        if (turnRadius > lengthBA / 2.0) {
                            turnRadius = lengthBA / 2.0;
                        }
                        if (turnRadius > lengthBC / 2.0) {
                            turnRadius = lengthBC / 2.0;
                        }
                        float turnRadiusFloat = (float) turnRadius;
                        float accParameter;
                        if (turnRadiusFloat <= 1) { //acceptance radius can't be less than 1 m
                            accParameter = 1;
                        } else {
                            accParameter = turnRadiusFloat;
                        }
                        // dotFactor is the cosine of the angle at A between AB and AC. The pass
                        // radius is further limited to half of AB times the sine of that angle,
                        // and is 0 when A, B and C are collinear.
                        double xAB = -xBA;
                        double yAB = -yBA;
                        double xAC = xAB + xBC;
                        double yAC = yAB + yBC;
                        double lengthAC = Math.sqrt(xAC * xAC + yAC * yAC);
                        double dotFactor = xAB / lengthBA * (xAC / lengthAC) + yAB / lengthBA * (yAC / lengthAC);
                        float radiusSigned; //signed pass radius
                        if (dotFactor < 1 && dotFactor > -1) { //not collinear
                            double turnRadiusMaybe = lengthBA * 0.5 * Math.sqrt(1 - dotFactor * dotFactor);
                            if (turnRadius > turnRadiusMaybe) {
                                radiusSigned = (float) turnRadiusMaybe;
                            } else {
                                radiusSigned = turnRadiusFloat;
                            }
                        } else {
                            radiusSigned = 0;
                        }
                        // The sign of AB cross BC picks the side. A left turn (positive cross)
                        // gives a negative pass radius, a right turn a positive one, and straight
                        // ahead gives zero.
                        double cross = xAB * yBC - yAB * xBC;
                        if (cross > 0) {
                            radiusSigned = -radiusSigned;
                        } else if (!(cross < 0)) {
                            radiusSigned = 0;
                        }
                        // The correction offsets are removed, so the drone receives coordinates in
                        // its own frame.
                        double waypointMetersOffsetLatitude = waypointLatB - latOffset;
                        double waypointMetersOffsetLongitude = waypointLngB - lngOffset;
                        int preTakeoffExtraWaypointsCnt;
                        if (firmwareType == 0) {
                            preTakeoffExtraWaypointsCnt = 3;
                        } else {
                            preTakeoffExtraWaypointsCnt = 2;
                        }
                        if (uploadSafePathToFirstWaypoint) {
                            preTakeoffExtraWaypointsCnt++;
                        }
                        // Progress over all items including the preamble. Example: item 5 of 6
                        // waypoints plus 4 preamble items shows 50%.
                        startWaypointsStatus = "Uploading " + seq * 100 / (waypointsToUploadToDrone.size() + preTakeoffExtraWaypointsCnt) + "%";
                        startWaypointStatusTimeMillis = System.currentTimeMillis();
                        // MISSION_REQUEST_INT is answered with integer degrees times 1e7 and a
                        // plain request with float degrees. Fields are in wire order: params,
                        // position, altitude, seq, command, target ids, frame, current,
                        // autocontinue.
                        if (mavLinkProtocol.messageId == 51) {
                            updatePacketConstructionBuffer.addFloatLE(0.0f); //hold time (in seconds)
                            updatePacketConstructionBuffer.addFloatLE(accParameter /*acceptance radius*/);
                            updatePacketConstructionBuffer.addFloatLE(radiusSigned /*pass radius*/);
                            updatePacketConstructionBuffer.addFloatLE(Float.NaN /*yaw*/);
                            updatePacketConstructionBuffer.addInt32LE((int) (waypointMetersOffsetLatitude * 1e7));
                            updatePacketConstructionBuffer.addInt32LE((int) (waypointMetersOffsetLongitude * 1e7));
                            updatePacketConstructionBuffer.addFloatLE((float) waypointAltB /*altitude*/);
                            updatePacketConstructionBuffer.addInt16LE(seq); /* mission seq */
                            updatePacketConstructionBuffer.addInt16LE(16); /*MAV_CMD_NAV_WAYPOINT*/
                            updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                            updatePacketConstructionBuffer.addInt8(1);
                            updatePacketConstructionBuffer.addInt8(3); //MAV_FRAME_GLOBAL_RELATIVE_ALT
                            updatePacketConstructionBuffer.addInt8(0); /*current*/
                            updatePacketConstructionBuffer.addInt8(1); /*autocontinue*/
                            sendMavlinkPacket(updatePacketConstructionBuffer, 73 /*MISSION_ITEM_INT*/, false);
                        } else {
                            updatePacketConstructionBuffer.addFloatLE(0.0f); //hold time (in seconds)
                            updatePacketConstructionBuffer.addFloatLE(accParameter /*acceptance radius*/);
                            updatePacketConstructionBuffer.addFloatLE(radiusSigned /*pass radius*/);
                            updatePacketConstructionBuffer.addFloatLE(Float.NaN /*yaw*/);
                            updatePacketConstructionBuffer.addFloatLE((float) waypointMetersOffsetLatitude);
                            updatePacketConstructionBuffer.addFloatLE((float) waypointMetersOffsetLongitude);
                            updatePacketConstructionBuffer.addFloatLE((float) waypointAltB /*altitude*/);
                            updatePacketConstructionBuffer.addInt16LE(seq); /* mission seq */
                            updatePacketConstructionBuffer.addInt16LE(16); /*MAV_CMD_NAV_WAYPOINT*/
                            updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                            updatePacketConstructionBuffer.addInt8(1);
                            updatePacketConstructionBuffer.addInt8(3); //MAV_FRAME_GLOBAL_RELATIVE_ALT
                            updatePacketConstructionBuffer.addInt8(0); /*current*/
                            updatePacketConstructionBuffer.addInt8(1); /*autocontinue*/
                            sendMavlinkPacket(updatePacketConstructionBuffer, 39 /*MISSION_ITEM*/, false);
                        }
                    } else { //first PX4 mission item sets the speed
                        if (mavLinkProtocol.messageId == 51) {
                            // Speed item: param2 carries the cruise speed preference in m/s. It is
                            // answered in whichever item format the request used.
                            updatePacketConstructionBuffer.addFloatLE(1); //speed type
                            updatePacketConstructionBuffer.addFloatLE((float) ignisApp.preferences.getCruiseSpeedPreference());
                            updatePacketConstructionBuffer.addFloatLE(-1);
                            updatePacketConstructionBuffer.addFloatLE(0);
                            updatePacketConstructionBuffer.addInt32LE(0);
                            updatePacketConstructionBuffer.addInt32LE(0);
                            updatePacketConstructionBuffer.addFloatLE(0);
                            updatePacketConstructionBuffer.addInt16LE(seq); /* mission seq */
                            updatePacketConstructionBuffer.addInt16LE(178); /*MAV_CMD_DO_CHANGE_SPEED*/
                            updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                            updatePacketConstructionBuffer.addInt8(1);
                            updatePacketConstructionBuffer.addInt8(2); //MAV_FRAME_MISSION
                            updatePacketConstructionBuffer.addInt8(0); /*current*/
                            updatePacketConstructionBuffer.addInt8(1); /*autocontinue*/
                            sendMavlinkPacket(updatePacketConstructionBuffer, 73 /*MISSION_ITEM_INT*/, false);
                        } else {
                            updatePacketConstructionBuffer.addFloatLE(1); //speed type
                            updatePacketConstructionBuffer.addFloatLE((float) ignisApp.preferences.getCruiseSpeedPreference());
                            updatePacketConstructionBuffer.addFloatLE(-1);
                            updatePacketConstructionBuffer.addFloatLE(0);
                            updatePacketConstructionBuffer.addFloatLE(0);
                            updatePacketConstructionBuffer.addFloatLE(0);
                            updatePacketConstructionBuffer.addFloatLE(0);
                            updatePacketConstructionBuffer.addInt16LE(seq); /* mission seq */
                            updatePacketConstructionBuffer.addInt16LE(178); /*MAV_CMD_DO_CHANGE_SPEED*/
                            updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                            updatePacketConstructionBuffer.addInt8(1);
                            updatePacketConstructionBuffer.addInt8(2); //MAV_FRAME_MISSION
                            updatePacketConstructionBuffer.addInt8(0); /*current*/
                            updatePacketConstructionBuffer.addInt8(1); /*autocontinue*/
                            sendMavlinkPacket(updatePacketConstructionBuffer, 39 /*MISSION_ITEM*/, false);
                        }
                    }
                }
            } else if (mavLinkProtocol.messageId == 47 /*MISSION_ACK*/) {
                // A MISSION_ACK addressed to this station during upload. Result 0 records the item
                // count, resets progress and moves to state 2 to switch modes. Any error result
                // becomes a status message and abandons the upload.
                int targetSystemId = mavLinkProtocol.payload.getU8(0);
                int targetComponentId = mavLinkProtocol.payload.getU8(1);
                int missionMavResult = mavLinkProtocol.payload.getU8(2);  //See MAV_MISSION_RESULT for results
                if (targetSystemId == mavLinkProtocol.thisSystemId && targetComponentId == mavLinkProtocol.thisComponentId) {
                    if (desiredWaypointsState == 1) {
                        if (missionMavResult == 0) {
                            int preTakeoffExtraWaypointsCnt;
                            if (firmwareType == 0) {
                                preTakeoffExtraWaypointsCnt = 3;
                            } else {
                                preTakeoffExtraWaypointsCnt = 2;
                            }
                            if (uploadSafePathToFirstWaypoint) {
                                preTakeoffExtraWaypointsCnt++;
                            }
                            numMissionItemsOnDrone = waypointsToUploadToDrone.size() + preTakeoffExtraWaypointsCnt;
                            startWaypointsStatus = "Upload Successful";
                            numWaypointsReached = 0;
                            desiredWaypointsState = 2;
                            timeStartedStartingMission = System.currentTimeMillis();
                            startWaypointStatusTimeMillis = System.currentTimeMillis();
                        } else {
                            if (missionMavResult == 1) {
                                startWaypointsStatus = "Upload Failed (Generic Error / Not accepting mission commands at all right now)";
                            } else if (missionMavResult == 2) {
                                startWaypointsStatus = "Upload Failed (Coordinate Frame is not supported)";
                            } else if (missionMavResult == 3) {
                                startWaypointsStatus = "Upload Failed (Command is not supported)";
                            } else if (missionMavResult == 4) {
                                startWaypointsStatus = "Upload Failed (Mission items exceed storage space)";
                            } else if (missionMavResult == 5) {
                                startWaypointsStatus = "Upload Failed (One of the parameters has an invalid value)";
                            } else if (missionMavResult == 6) {
                                startWaypointsStatus = "Upload Failed (Hold Time has an invalid value)";
                            } else if (missionMavResult == 7) {
                                startWaypointsStatus = "Upload Failed (Accept Radius has an invalid value)";
                            } else if (missionMavResult == 8) {
                                startWaypointsStatus = "Upload Failed (Pass Radius has an invalid value)";
                            } else if (missionMavResult == 9) {
                                startWaypointsStatus = "Upload Failed (Yaw Angle has an invalid value)";
                            } else if (missionMavResult == 10) {
                                startWaypointsStatus = "Upload Failed (Latitude has an invalid value)";
                            } else if (missionMavResult == 11) {
                                startWaypointsStatus = "Upload Failed (Longitude has an invalid value)";
                            } else if (missionMavResult == 12) {
                                startWaypointsStatus = "Upload Failed (Altitude has an invalid value)";
                            } else if (missionMavResult == 13) {
                                startWaypointsStatus = "Upload Failed (Mission item received out of sequence)";
                            } else if (missionMavResult == 14) {
                                startWaypointsStatus = "Upload Failed (Denied)";
                            } else if (missionMavResult == 15) {
                                startWaypointsStatus = "Upload Failed (Cancelled)";
                            } else {
                                startWaypointsStatus = "Upload Failed (Unrecognized MAV_MISSION_RESULT value " + missionMavResult + ") ";
                            }
                            for (int i = 0; i < waypointsToUploadToDrone.size(); i++) {
                                waypointsToUploadToDrone.get(i).notifyNotStarting();
                            }
                            waypointsToUploadToDrone.clear();
                            desiredWaypointsState = 0;
                            startWaypointStatusTimeMillis = System.currentTimeMillis();
                        }
                    }
                }
            } else if (mavLinkProtocol.messageId == 259 /*CAMERA_INFORMATION*/) {
                // CAMERA_INFORMATION from the tracked camera. Only the vendor and model names are
                // kept; they select specs, feed sizes and zoom handling elsewhere.
                if (mavLinkProtocol.systemId == systemIdOfCamera && mavLinkProtocol.componentId == componentIdOfCamera) {
                    long timeBootMs = mavLinkProtocol.payload.getU32LE(0);
                    long firmwareVersion = mavLinkProtocol.payload.getU32LE(4);
                    float focalLengthInMillimeters = mavLinkProtocol.payload.getFloatLE(8);
                    float sensorSizeHorizontal = mavLinkProtocol.payload.getFloatLE(12);
                    float sensorSizeVertical = mavLinkProtocol.payload.getFloatLE(16);
                    long captureFlags = mavLinkProtocol.payload.getU32LE(20);
                    int resolutionHorizontal = mavLinkProtocol.payload.getU16LE(24);
                    int resolutionVertical = mavLinkProtocol.payload.getU16LE(26);
                    int camDefinitionVersion = mavLinkProtocol.payload.getU16LE(28);
                    // Names are fixed 32-byte fields at offsets 30 and 62.
                    cameraVendorName = mavLinkProtocol.payload.getUtf8String(30, 32);
                    cameraModelName = mavLinkProtocol.payload.getUtf8String(62, 32);
                    int lensId = mavLinkProtocol.payload.getU8(94);
                    updatePictureInPicturePositionVideoFeedInfo();
                }
            } else if (mavLinkProtocol.messageId == 260 /*CAMERA_SETTINGS*/) {
                // CAMERA_SETTINGS gives mode and zoom. A pending zoom request clears once the
                // reported zoom equals the level the desired one maps to.
                if (mavLinkProtocol.systemId == systemIdOfCamera && mavLinkProtocol.componentId == componentIdOfCamera) {
                    long timeBootMs = mavLinkProtocol.payload.getU32LE(0);
                    reportedCameraMode = mavLinkProtocol.payload.getU8(4);
                    reportedCameraZoomLevel = mavLinkProtocol.payload.getFloatLE(5);
                    if (desiredCameraZoomLevel >= 0 && reportedCameraZoomLevel == convertDesiredZoomLevelToReportedZoomLevel(desiredCameraZoomLevel)) {
                        desiredCameraZoomLevel = -1;
                    }
                    float reportedCameraFocusLevel = mavLinkProtocol.payload.getFloatLE(9);
                    updatePictureInPicturePositionVideoFeedInfo();
                    updateCameraProjection();
                }
            } else if (mavLinkProtocol.messageId == 262 /*CAMERA_CAPTURE_STATUS*/) {
                // CAMERA_CAPTURE_STATUS describes a single camera, so camera 1 state is forced
                // off.
                if (mavLinkProtocol.systemId == systemIdOfCamera && mavLinkProtocol.componentId == componentIdOfCamera) {
                    long timeBootMs = mavLinkProtocol.payload.getU32LE(0);
                    float photoIntervalSeconds = mavLinkProtocol.payload.getFloatLE(4);
                    camera0RecordingTime = (int) (mavLinkProtocol.payload.getU32LE(8) / 1000);
                    camera1RecordingTime = 0;
                    float availableStorageMbytes = mavLinkProtocol.payload.getFloatLE(12);
                    int imageStatus = mavLinkProtocol.payload.getU8(16); /*0 for idle, 1 for taking photo, 2 for interval set but idle, 3 for interval set and capturing*/
                    camera0ShootingPhoto = (imageStatus == 1 || imageStatus == 2 || imageStatus == 3);
                    // Example: with a 3 s interval preference, the interval flag stays set until 5
                    // s pass without an interval status.
                    if (imageStatus == 2 || imageStatus == 3) {
                        camera0ShootingIntervalPhoto = true;
                        lastTimeCamera0InIntervalMode = System.currentTimeMillis();
                    } else {
                        if (System.currentTimeMillis() - lastTimeCamera0InIntervalMode > StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference() * 1000.0 + 2000.0) { //2 seconds after a photo should have been taken
                            camera0ShootingIntervalPhoto = false;
                        }
                    }
                    camera1ShootingPhoto = false;
                    camera1ShootingIntervalPhoto = false;
                    int videoStatus = mavLinkProtocol.payload.getU8(17); /*0 for idle, 1 for capture in progress*/
                    camera0Recording = (videoStatus == 1);
                    camera1Recording = false;
                    int imageCount = mavLinkProtocol.payload.getS32LE(18);
                    if (imageStatus == 1 || imageStatus == 3) {
                        lastTimeCamera0PhotoTaken = System.currentTimeMillis();
                    }
                }
            } else if (mavLinkProtocol.messageId == 263 /*CAMERA_IMAGE_CAPTURED*/) {
                if (mavLinkProtocol.systemId == systemIdOfCamera && mavLinkProtocol.componentId == componentIdOfCamera) {
                    // CAMERA_IMAGE_CAPTURED: the file URL sits at offset 50, up to 205 bytes, and
                    // is logged with the drone state.
                    String fileUrl = mavLinkProtocol.payload.getUtf8String(50, 205);
                    StaticApp.getInstance().flightLogger.noteState(this, false, fileUrl);
                }
            } else if (mavLinkProtocol.messageId == 261 /*STORAGE_INFORMATION*/) {
                if (mavLinkProtocol.systemId == systemIdOfCamera && mavLinkProtocol.componentId == componentIdOfCamera) {
                    // STORAGE_INFORMATION: sizes in MiB are converted to bytes. The storage type
                    // picks which counters update; other types only set hasSDD.
                    float totalBytes = mavLinkProtocol.payload.getFloatLE(4) * 1024.0f * 1024.0f;
                    float availableBytes = mavLinkProtocol.payload.getFloatLE(12) * 1024.0f * 1024.0f;
                    int storageId = mavLinkProtocol.payload.getU8(24);
                    int storageCount = mavLinkProtocol.payload.getU8(25);
                    int storageStatus = mavLinkProtocol.payload.getU8(26);
                    int storageType = mavLinkProtocol.payload.getU8(27);
                    hasSDD = true;
                    if (storageType == 2 || storageType == 3) { //SD or microSD card
                        hasSDCard = (totalBytes != 0);
                        availableSDCardBytes = availableBytes;
                        lastTimeReceivedSDCardInfo = sysTime;
                    } else if (storageType == 7) {
                        availableSSDBytes = availableBytes;
                        lastTimeReceivedSSDInfo = sysTime;
                    } else if (storageType == 1) { //USB stick
                        availableUSBBytes = availableBytes;
                        lastTimeReceivedUSBInfo = sysTime;
                    }
                }
            } else if (mavLinkProtocol.messageId == 269 /*VIDEO_STREAM_INFORMATION*/) {
                // These fields are read and discarded. The stream name and URI are copied into
                // local arrays, the URI stopping at its first zero byte.
                mavLinkProtocol.payload.getFloatLE(0);
                mavLinkProtocol.payload.getU32LE(4);
                mavLinkProtocol.payload.getU16LE(8);
                mavLinkProtocol.payload.getU16LE(10);
                mavLinkProtocol.payload.getU16LE(12);
                mavLinkProtocol.payload.getU16LE(14);
                mavLinkProtocol.payload.getU16LE(16);
                mavLinkProtocol.payload.getU8(18);
                mavLinkProtocol.payload.getU8(19);
                mavLinkProtocol.payload.getU8(20);
                char[] streamName = new char[32];
                for (int i = 21; i < 53; i++) {
                    streamName[i - 21] = (char) mavLinkProtocol.payload.getS8(i);
                }
                char[] streamUri = new char[160];
                int uriLength = 0;
                for (int i = 53; i < 213; i++) {
                    char c = (char) mavLinkProtocol.payload.getS8(i);
                    streamUri[i - 21 - 32] = c;
                    if (c == '\0') {
                        break;
                    }
                    uriLength++;
                }
                String.copyValueOf(streamUri, 0, uriLength);
            } else if (mavLinkProtocol.messageId == 265 /*MOUNT_ORIENTATION*/) {
                // MOUNT_ORIENTATION switches to gimbal protocol 0 and adopts the sender as the
                // gimbal.
                systemIdOfGimbal = mavLinkProtocol.systemId;
                componentIdOfGimbal = mavLinkProtocol.componentId;
                gimbalProtocol = 0;
                lastTimeReceivedGimbalOrientation = sysTime;
                float reversal = 1.0f;
                if (gremsyParameters.isVersionLessThan758()) {
                    reversal = -1.0f; //Older gimbal versions report pitch with the opposite sign
                }
                gimbalRoll = mavLinkProtocol.payload.getFloatLE(4);
                gimbalPitch = mavLinkProtocol.payload.getFloatLE(8) * reversal;
                gimbalYawRelativeToVehicle = mavLinkProtocol.payload.getFloatLE(12);
                gimbalYawRelativeToNorth = mavLinkProtocol.payload.getFloatLE(16);
                numGimbalOrientationMessagesReceivedInThisProfilingTime++;
                updateCameraProjection();
            } else if (mavLinkProtocol.messageId == 281 /*GIMBAL_MANAGER_STATUS*/) {
                mavLinkProtocol.payload.getU32LE(0);
                mavLinkProtocol.payload.getU32LE(4);
                mavLinkProtocol.payload.getU8(8);
                lastTimeReceivedGimbalManagerStatus = System.currentTimeMillis();
                primaryGimbalControlSysId = mavLinkProtocol.payload.getU8(9);
                primaryGimbalControlCompId = mavLinkProtocol.payload.getU8(10);
                secondaryGimbalControlSysId = mavLinkProtocol.payload.getU8(11);
                secondaryGimbalControlCompId = mavLinkProtocol.payload.getU8(12);
            } else if (mavLinkProtocol.messageId == 285 /*GIMBAL_DEVICE_ATTITUDE_STATUS*/) {
                // GIMBAL_DEVICE_ATTITUDE_STATUS: a quaternion (w, x, y, z) in a forward-right-down
                // frame, decomposed below into pitch, roll and yaw in degrees.
                systemIdOfGimbal = mavLinkProtocol.systemId;
                componentIdOfGimbal = mavLinkProtocol.componentId;
                gimbalProtocol = 2;
                gimbalv2orientation.w = mavLinkProtocol.payload.getFloatLE(4);
                gimbalv2orientation.x = mavLinkProtocol.payload.getFloatLE(8);
                gimbalv2orientation.y = mavLinkProtocol.payload.getFloatLE(12);
                gimbalv2orientation.z = mavLinkProtocol.payload.getFloatLE(16);
                debug_ReportedGimbalQuaternion.w = gimbalv2orientation.w;
                debug_ReportedGimbalQuaternion.x = gimbalv2orientation.x;
                debug_ReportedGimbalQuaternion.y = gimbalv2orientation.y;
                debug_ReportedGimbalQuaternion.z = gimbalv2orientation.z;
                gimbalv2orientation.normalize(); //The reported quaternion may not be normalized
                gimbalv2forwardVector.x = 1;
                gimbalv2forwardVector.y = 0;
                gimbalv2forwardVector.z = 0;
                gimbalv2orientation.rotate(gimbalv2forwardVector); //This vector now indicates where the gimbal is pointed. The x axis is forward, the y axis is right, and z is down.
                double gimbalPitchRadians, gimbalYawAngleRadians;
                gimbalv2upVector.x = 0;
                gimbalv2upVector.y = 0;
                gimbalv2upVector.z = -1;
                // Forward crossed with straight up gives a horizontal axis perpendicular to the
                // view, used as the pitch axis.
                gimbalv2rotationAxis.assignCross(gimbalv2forwardVector, gimbalv2upVector);
                gimbalv2rotationAxis.normalize();
                gimbalv2orientation.rotate(gimbalv2upVector);
                if (gimbalv2forwardVector.z > 0.99 || gimbalv2forwardVector.z < -0.99) { //looking straight down or up, there isn't a real roll
                    gimbalRoll = 0;
                    // Heading comes from where the top of the camera points, since the forward
                    // vector has no horizontal part.
                    gimbalYawAngleRadians = Math.atan2(gimbalv2upVector.y, gimbalv2upVector.x);
                    if (gimbalv2forwardVector.z > 0.0) { //pointed down
                        gimbalPitchRadians = -Math.acos(-gimbalv2upVector.z);
                    } else {
                        gimbalPitchRadians = Math.acos(-gimbalv2upVector.z);
                    }
                } else {
                    // Pitch is the elevation of forward, with a minus sign because z points down.
                    // Rotating both vectors back by it about the horizontal axis levels the
                    // camera, leaving only roll in the up vector.
                    gimbalPitchRadians = -Math.asin(gimbalv2forwardVector.z);
                    gimbalv2orientation2.initialize(gimbalv2rotationAxis.x, gimbalv2rotationAxis.y, gimbalv2rotationAxis.z, -gimbalPitchRadians);
                    gimbalv2orientation2.rotate(gimbalv2upVector);
                    gimbalv2orientation2.rotate(gimbalv2forwardVector);
                    if (gimbalv2upVector.z > 0) { //Up vector can't point downwards.
                        // If leveling left the camera upside down, another half turn with pitch
                        // taken as 180 degrees minus it reaches the same attitude the right way
                        // up.
                        gimbalv2orientation2.initialize(gimbalv2rotationAxis.x, gimbalv2rotationAxis.y, gimbalv2rotationAxis.z, Math.PI);
                        gimbalv2orientation2.rotate(gimbalv2upVector);
                        gimbalv2orientation2.rotate(gimbalv2forwardVector);
                        gimbalPitchRadians = Math.PI - gimbalPitchRadians;
                    }
                    // Roll is the tilt of the leveled up vector toward the horizontal axis.
                    gimbalRoll = (float) (Math.atan2(gimbalv2upVector.dot(gimbalv2rotationAxis), -gimbalv2upVector.z) * 180.0 / Math.PI);
                    gimbalYawAngleRadians = Math.atan2(gimbalv2forwardVector.y, gimbalv2forwardVector.x);
                }
                // Keeps pitch within -180..180 after the flip; for example, 200 degrees becomes
                // -160.
                if (gimbalPitchRadians > Math.PI) {
                    gimbalPitchRadians -= 2.0 * Math.PI;
                }
                gimbalPitch = (float) (gimbalPitchRadians * 180.0 / Math.PI);
                int gimbalDeviceFlags = mavLinkProtocol.payload.getU16LE(36);
                if ((gimbalDeviceFlags & 0x10) != 0) { //GIMBAL_DEVICE_FLAGS_YAW_LOCK: yaw is relative to north
                    gimbalYawRelativeToNorth = (float) (gimbalYawAngleRadians * 180.0 / Math.PI);
                    gimbalYawRelativeToVehicle = gimbalYawRelativeToNorth - (float) yaw;
                } else {
                    gimbalYawRelativeToVehicle = (float) (gimbalYawAngleRadians * 180.0 / Math.PI);
                    gimbalYawRelativeToNorth = gimbalYawRelativeToVehicle + (float) yaw;
                }
                // Only the upper wrap is applied; for example, 190 degrees becomes -170.
                if (gimbalYawRelativeToVehicle > 180) {
                    gimbalYawRelativeToVehicle -= 360;
                }
                lastTimeReceivedGimbalOrientation = System.currentTimeMillis();
                numGimbalOrientationMessagesReceivedInThisProfilingTime++;
                updateCameraProjection();
            } else if (mavLinkProtocol.messageId == 4 /*PING*/) {
            } else if (mavLinkProtocol.messageId == 141 /*ALTITUDE*/) {
                float altitudeLocal = mavLinkProtocol.payload.getFloatLE(8);
            } else if (mavLinkProtocol.messageId == 83 || mavLinkProtocol.messageId == 32) {
            } else if (mavLinkProtocol.messageId == 245 /*EXTENDED_SYS_STATE*/) {
                // EXTENDED_SYS_STATE: the landed state feeds isFlying on firmware 0, so the
                // takeoff latch is checked here as well.
                int vtol = mavLinkProtocol.payload.getU8(0);
                boolean wasFlying = isFlying();
                landedState = mavLinkProtocol.payload.getU8(1);
                if (!wasFlying && isFlying()) {
                    takeoffLat = droneLat;
                    takeoffLng = droneLng;
                }
            } else if (mavLinkProtocol.messageId == 230 || mavLinkProtocol.messageId == 85) {
            } else if (mavLinkProtocol.messageId == 246 /*ADSB_VEHICLE*/) {
                // ADSB_VEHICLE: position, altitude (mm to m), heading and speed go to the overlay.
                // The report time is backdated by the seconds since the vehicle was last heard;
                // for example, 3 s gives now minus 3000 ms.
                int icao = mavLinkProtocol.payload.getS32LE(0);
                int latE7 = mavLinkProtocol.payload.getS32LE(4);
                int lngE7 = mavLinkProtocol.payload.getS32LE(8);
                double lat;
                double lng;
                if (latE7 == 0 && lngE7 == 0) {
                    lat = Double.NaN;
                    lng = Double.NaN;
                } else {
                    lng = lngE7 / 1e7;
                    lat = latE7 / 1e7;
                }
                double altitudeMeters = mavLinkProtocol.payload.getS32LE(12) / 1000.0;
                double headingDeg = mavLinkProtocol.payload.getU16LE(16) / 100.0;
                double horizontalSpeed = mavLinkProtocol.payload.getS16LE(18) / 100.0;
                mavLinkProtocol.payload.getS16LE(20);
                mavLinkProtocol.payload.getU16LE(22);
                mavLinkProtocol.payload.getU16LE(24);
                mavLinkProtocol.payload.getU8(26);
                mavLinkProtocol.payload.getU8(27);
                mavLinkProtocol.payload.getU8(28);
                mavLinkProtocol.payload.getU8(29);
                mavLinkProtocol.payload.getU8(30);
                mavLinkProtocol.payload.getU8(31);
                mavLinkProtocol.payload.getU8(32);
                mavLinkProtocol.payload.getU8(33);
                mavLinkProtocol.payload.getU8(34);
                mavLinkProtocol.payload.getU8(35);
                mavLinkProtocol.payload.getU8(36);
                int secondsSinceLastCommunication = mavLinkProtocol.payload.getU8(37);
                long reportTime = System.currentTimeMillis() - secondsSinceLastCommunication * 1000;
                ignisApp.adsbOverlay.receivedAdsbReport(icao, lat, lng, altitudeMeters, headingDeg, horizontalSpeed, reportTime);
            } else if (mavLinkProtocol.messageId == 105 /*HIGHRES_IMU*/) {
                pressure = mavLinkProtocol.payload.getFloatLE(44) / 100.0f;
            } else if (mavLinkProtocol.messageId == 132 /*DISTANCE_SENSOR*/) {
                lastDistanceSensorReading = System.currentTimeMillis();
                distanceSensor = mavLinkProtocol.payload.getU16LE(8);  //in centimeters
            } else if (mavLinkProtocol.messageId == 12901 || mavLinkProtocol.messageId == 12902) {
                // These OpenDroneID messages show that a remote-ID component exists. After the
                // first one, remote-ID messages target component 51 instead of 1.
                lastTimeReceivedOpenDroneIdLocation = System.currentTimeMillis();
            }

            // Drop exactly the parsed packet's bytes, so the next parse sees the following packet.
            receivedByteBuffer.removeFirstBytes(mavLinkProtocol.totalPacketLength);
        }

        mavLinkProtocol.communicationsTracker.updatePacketReceptionRate();

        // Heartbeat rule: skipped entirely while isHerelinkApp and the drone was heard within 5 s.
        // Otherwise it is sent when 1 s has passed since the last heartbeat or 500 ms since any
        // packet.
        if (!(ignisApp.isHerelinkApp && sysTime - lastTimeReceivedMessageFromDrone <= 5000) && (sysTime - lastTimeHeartbeatSent > 1000 || sysTime - lastTimeAnyPacketSent > 500)) {
            lastTimeHeartbeatSent = sysTime;
            // HEARTBEAT payload in wire order: custom_mode, type, autopilot, base_mode,
            // system_status, version.
            updatePacketConstructionBuffer.addInt32LE(0); //custom_mode
            updatePacketConstructionBuffer.addInt8(6); //MAV_TYPE_GCS
            updatePacketConstructionBuffer.addInt8(8); //MAV_AUTOPILOT_INVALID
            updatePacketConstructionBuffer.addInt8(0xC0); //base_mode
            updatePacketConstructionBuffer.addInt8(4);  //MAV_STATE_ACTIVE
            updatePacketConstructionBuffer.addInt8(3);  //mavlink_version
            sendMavlinkPacket(updatePacketConstructionBuffer, 0 /*HEARTBEAT*/, false);
        }

        boolean photoRegionUpcoming = false;
        if (!ignisApp.isHerelinkApp) {
            // Parameter sync runs only once a flight controller has been adopted, since the id
            // starts at 257. Each parameter decides from sysTime whether to send a set or a
            // request.
            if (systemIdOfFlightController <= 255) {
                if (firmwareType == 0) {
                    for (int i = 0; i < px4Parameters.all.size(); i++) {
                        px4Parameters.all.get(i).sendPacketsIfNecessary(this, systemIdOfFlightController, 1, sysTime);
                    }
                } else if (firmwareType == 1) {
                    for (int i = 0; i < arducopterParameters.all.size(); i++) {
                        arducopterParameters.all.get(i).sendPacketsIfNecessary(this, systemIdOfFlightController, 1, sysTime);
                    }
                }
                for (int i = 0; i < allDroneParameters.numParametersById; i++) {
                    Parameter myParameter = allDroneParameters.parametersById[i];
                    if (myParameter != null) {
                        myParameter.sendPacketsIfNecessary(this, systemIdOfFlightController, 1, sysTime);
                    }
                }
                // Gimbal table entries are addressed to the flight controller's system but the
                // gimbal's component.
                for (int i = 0; i < allGimbalParameters.numParametersById; i++) {
                    Parameter myParameter = allGimbalParameters.parametersById[i];
                    if (myParameter != null) {
                        myParameter.sendPacketsIfNecessary(this, systemIdOfFlightController, componentIdOfGimbal, sysTime);
                    }
                }
            }
            if (gimbalProtocol == 0) {
                for (int i = 0; i < gremsyParameters.all.size(); i++) {
                    gremsyParameters.all.get(i).sendPacketsIfNecessary(this, systemIdOfGimbal, componentIdOfGimbal, sysTime);
                }
            }
            if (cameraProtocol == 0) {
                // layoutMain is invalidated on every loop, before the camera's parameter pass.
                wirisProParameters.layoutMain.invalidate();
                wirisProParameters.layoutMain.getLastValueS64();
                for (int i = 0; i < wirisProParameters.all.size(); i++) {
                    ParameterExt param = wirisProParameters.all.get(i);
                    if (param != null) {
                        param.sendPacketsIfNecessary(this, systemIdOfCamera, componentIdOfCamera, sysTime);
                    }
                }
            }

            // Low-altitude check: height above ground is relative altitude plus home ground
            // elevation minus ground elevation under the drone. Example: 40 m relative, home
            // ground 100 m and ground below 130 m gives 10 m. With a 15 m preference that is low,
            // and a tone plays if the drone had been above it while flying.
            if (Double.isNaN(getHomeLatitude()) || Double.isNaN(getHomeLongitude()) || Double.isNaN(getDroneLatitude()) || Double.isNaN(getDroneLongitude()) || Double.isNaN(getAltitudeAboveReferenceLocation())) {
                previouslyFlyingAtSafeAltitude = false;
            } else {
                double homeGroundHeight = StaticApp.getInstance().elevationMapManager.getHeight(getHomeLatitude(), getHomeLongitude());
                double droneGroundHeight = StaticApp.getInstance().elevationMapManager.getHeight(getDroneLatitude(), getDroneLongitude());
                int lowAltitudeM = StaticApp.getInstance().preferences.getLowAltitudePreference();
                if (getAltitudeAboveReferenceLocation() + homeGroundHeight - droneGroundHeight > lowAltitudeM && isFlying()) {
                    previouslyFlyingAtSafeAltitude = true;
                } else {
                    if (isFlying() && previouslyFlyingAtSafeAltitude) {
                        toneG.startTone(36, 2000);
                    }
                    previouslyFlyingAtSafeAltitude = false;
                }
            }

            // An upload whose status has not changed for 3 s is abandoned. State 2 retries mission
            // mode every 500 ms, starting 500 ms in, and gives up after 5 s. State 3 ends when the
            // drone leaves mission mode.
            if (desiredWaypointsState == 1 && sysTime - startWaypointStatusTimeMillis > 3 * 1000) {
                desiredWaypointsState = 0; //upload timed out
            }
            if (desiredWaypointsState == 2) {
                if (sysTime - timeStartedStartingMission > 5 * 1000) { //switching to mission mode timed out
                    desiredWaypointsState = 0;
                } else if (!isFollowingWaypoints()) {
                    if (sysTime - lastTimeTriedToSwitchModes > 500 && sysTime - timeStartedStartingMission > 500) {
                        setModeWaypoints();
                        lastTimeTriedToSwitchModes = sysTime;
                    }
                } else {
                    startWaypointsStatus = "Starting Mission";
                    startWaypointStatusTimeMillis = sysTime;
                    desiredWaypointsState = 3;
                }
            }
            if (desiredWaypointsState == 3) {
                if (!isFollowingWaypoints()) {
                    desiredWaypointsState = 0;
                } else {
                    // notifyExecuting is repeated on every loop while the mission runs.
                    for (int i = 0; i < waypointsToUploadToDrone.size(); i++) {
                        waypointsToUploadToDrone.get(i).notifyExecuting();
                    }
                }
            }
            if (desiredWaypointsState == 0) { //we want to exit the mission
                // Leave mission mode by switching to position mode, at most every 500 ms.
                if (isFollowingWaypoints()) {
                    if (sysTime - lastTimeTriedToSwitchModes > 500) {
                        setModePosition();
                        lastTimeTriedToSwitchModes = sysTime;
                    }
                }
                // The item count is polled every 3 s, or every 500 ms while items remain on the
                // drone.
                long requestPeriod = 3000;
                if (desiredWaypointsState == 0 && numMissionItemsOnDrone != 0) {
                    requestPeriod = 500;
                }
                if (sysTime - lastTimeRequestedNumMissionItems > requestPeriod) {
                    updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                    updatePacketConstructionBuffer.addInt8(1);
                    updatePacketConstructionBuffer.addInt8(0);
                    sendMavlinkPacket(updatePacketConstructionBuffer, 43 /*MISSION_REQUEST_LIST*/, false);
                    lastTimeRequestedNumMissionItems = sysTime;
                }
                // While items remain, every second this sends a cancelling MISSION_ACK, a
                // MISSION_COUNT of zero and MISSION_CLEAR_ALL. Each send empties the construction
                // buffer, so the three payloads are built one after another.
                if (numMissionItemsOnDrone != 0 && sysTime - lastTimeTriedToClearWaypoints > 1000) {
                    updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                    updatePacketConstructionBuffer.addInt8(1);
                    updatePacketConstructionBuffer.addInt8(15); /*MAV_MISSION_OPERATION_CANCELLED*/
                    sendMavlinkPacket(updatePacketConstructionBuffer, 47 /*MISSION_ACK*/, false);
                    updatePacketConstructionBuffer.addInt16LE(0);
                    updatePacketConstructionBuffer.add((byte) systemIdOfFlightController);
                    updatePacketConstructionBuffer.add((byte) 1);
                    sendMavlinkPacket(updatePacketConstructionBuffer, 44 /*MISSION_COUNT*/, false);
                    updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                    updatePacketConstructionBuffer.addInt8(1);
                    updatePacketConstructionBuffer.addInt8(-1); /*MAV_MISSION_TYPE_ALL*/
                    sendMavlinkPacket(updatePacketConstructionBuffer, 45 /*MISSION_CLEAR_ALL*/, false);
                    lastTimeTriedToClearWaypoints = sysTime;
                }
                // Once the drone reports zero items, waypoints are released and an enqueued
                // mission may start.
                if (numMissionItemsOnDrone == 0) {
                    ArrayList<Waypoint> uploadedWaypoints = waypointsToUploadToDrone;
                    if (uploadedWaypoints != null) {
                        for (int i = 0; i < uploadedWaypoints.size(); i++) {
                            try {
                                uploadedWaypoints.get(i).notifyNotExecuting();
                                uploadedWaypoints.get(i).notifyNotStarting();
                            } catch (Exception e) {
                            }
                        }
                        uploadedWaypoints.clear();
                    }
                    if (!isFollowingWaypoints()) {
                        ArrayList<Waypoint> enqueuedMission = enqueuedWaypointMission;
                        if (enqueuedMission != null) { //Start the enqueued mission if it exists.
                            // startWaypoints clears enqueuedWaypointMission when it proceeds, and
                            // enqueues the same list again if it is still blocked.
                            startWaypoints(enqueuedMission, enqueuedWaypointMissionCruiseSpeed);
                        }
                    }
                }
            }

            // When a mission ends while the manager still holds waypoints, the drone's position is
            // appended as a waypoint.
            if (!isFollowingWaypoints() && previouslyFlyingWaypointMission && StaticApp.getInstance().waypointsManager.waypoints.size() > 0) {
                StaticApp.getInstance().waypointsManager.addWaypoint(getDroneLatitude(), getDroneLongitude(), getAltitudeAboveReferenceLocation(), 0);
            }
            previouslyFlyingWaypointMission = isFollowingWaypoints();

            // RC switch actions fire when the pulse rises above 1500 compared with the previous
            // loop. Both the current and the previous channel counts must cover the channel.
            int shiftIrChannel = ignisApp.preferences.toggleVisibleIrChannelPref.get();
            if (shiftIrChannel >= 0 && shiftIrChannel < numChannels && shiftIrChannel < numRcChannelsRawPreviousUpdateLoop) {
                int prevOutput = (rcChannelsRawPreviousUpdateLoop[shiftIrChannel] > 1500) ? 1 : 0;
                int newOutput = (rcChannelsRaw[shiftIrChannel] > 1500) ? 1 : 0;
                if (prevOutput == 0 && newOutput != 0) {
                    if (reportedCameraMode == 0) {
                        setCameraThermalDisplayModeVisible(0);
                    } else {
                        setCameraThermalDisplayModeIr(0);
                    }
                }
            }
            int shootPhotoChannel = ignisApp.preferences.shootPhotoChannelPref.get();
            if (shootPhotoChannel >= 0 && shootPhotoChannel < numChannels && shootPhotoChannel < numRcChannelsRawPreviousUpdateLoop) {
                int prevShootPhotoOutput = (rcChannelsRawPreviousUpdateLoop[shootPhotoChannel] > 1500) ? 1 : 0;
                int newShootPhotoOutput = (rcChannelsRaw[shootPhotoChannel] > 1500) ? 1 : 0;
                if (prevShootPhotoOutput == 0 && newShootPhotoOutput != 0) {
                    startPhotoCamera(0);
                }
            }
            int startRecordChannel = ignisApp.preferences.recordVideoChannelPref.get();
            if (startRecordChannel >= 0 && startRecordChannel < numChannels && startRecordChannel < numRcChannelsRawPreviousUpdateLoop) {
                int prevStartRecordOutput = (rcChannelsRawPreviousUpdateLoop[startRecordChannel] > 1500) ? 1 : 0;
                int newStartRecordOutput = (rcChannelsRaw[startRecordChannel] > 1500) ? 1 : 0;
                if (prevStartRecordOutput == 0 && newStartRecordOutput != 0) {
                    if (camera0Recording) {
                        stopRecordingCamera(0);
                    } else {
                        startRecordingCamera(0);
                    }
                }
            }

            numRcChannelsRawPreviousUpdateLoop = numChannels; //keep a copy of the current rc channels for the next loop
            rcChannelsRawPreviousUpdateLoop[0] = rcChannelsRaw[0];
            rcChannelsRawPreviousUpdateLoop[1] = rcChannelsRaw[1];
            rcChannelsRawPreviousUpdateLoop[2] = rcChannelsRaw[2];
            rcChannelsRawPreviousUpdateLoop[3] = rcChannelsRaw[3];
            rcChannelsRawPreviousUpdateLoop[4] = rcChannelsRaw[4];
            rcChannelsRawPreviousUpdateLoop[5] = rcChannelsRaw[5];
            rcChannelsRawPreviousUpdateLoop[6] = rcChannelsRaw[6];
            rcChannelsRawPreviousUpdateLoop[7] = rcChannelsRaw[7];
            rcChannelsRawPreviousUpdateLoop[8] = rcChannelsRaw[8];
            rcChannelsRawPreviousUpdateLoop[9] = rcChannelsRaw[9];
            rcChannelsRawPreviousUpdateLoop[10] = rcChannelsRaw[10];
            rcChannelsRawPreviousUpdateLoop[11] = rcChannelsRaw[11];
            rcChannelsRawPreviousUpdateLoop[12] = rcChannelsRaw[12];
            rcChannelsRawPreviousUpdateLoop[13] = rcChannelsRaw[13];
            rcChannelsRawPreviousUpdateLoop[14] = rcChannelsRaw[14];
            rcChannelsRawPreviousUpdateLoop[15] = rcChannelsRaw[15];
            rcChannelsRawPreviousUpdateLoop[16] = rcChannelsRaw[16];
            rcChannelsRawPreviousUpdateLoop[17] = rcChannelsRaw[17];

            if (!isFollowingWaypoints()) {
                numWaypointsReached = 0;
            }

            // Capabilities request (command 520) every 2 s until a version string exists, then
            // every 5 s.
            if (sysTime - lastTimeRequestedAutopilotInformation > 2000 && (flightSwVersion == null || (sysTime - lastTimeRequestedAutopilotInformation > 5000))) {
                lastTimeRequestedAutopilotInformation = sysTime;
                this.sendCommandLong(520, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfFlightController, 1, 0, false); /*MAV_CMD_REQUEST_AUTOPILOT_CAPABILITIES*/
            }

            // Each estimator that asks for it triggers a message-interval request to the flight
            // controller for its stream.
            if (sysStatusPeriodEstimator.needsRateRequest()) {
                requestMessagesAtRate(1 /*SYS_STATUS*/, sysStatusPeriodEstimator.rateToRequestMs());
            }
            if (rcChannelsMessagePeriodEstimator.needsRateRequest()) {
                requestMessagesAtRate(65 /*RC_CHANNELS*/, rcChannelsMessagePeriodEstimator.rateToRequestMs());
            }
            if (globalPositionPeriodEstimator.needsRateRequest()) {
                requestMessagesAtRate(33 /*GLOBAL_POSITION_INT*/, globalPositionPeriodEstimator.rateToRequestMs());
            }
            if (attitudeMessagePeriodEstimator.needsRateRequest()) {
                requestMessagesAtRate(30 /*ATTITUDE*/, attitudeMessagePeriodEstimator.rateToRequestMs());
            }
            if (gpsRawIntMessagePeriodEstimator.needsRateRequest()) {
                requestMessagesAtRate(24 /*GPS_RAW_INT*/, gpsRawIntMessagePeriodEstimator.rateToRequestMs());
            }

            //Transect: decide whether the transect region is upcoming on the mission, and whether photos should be shot now
            boolean regionUpcoming = false;
            // Transect decision, only with a polygon of 3+ vertices, purpose 2 and a running
            // mission. Reached means the drone is inside the region or within 1 m of its border.
            // Upcoming means a remaining executing leg crosses the region or ends within 1 m of
            // it. Legs are walked from the drone through the executing waypoints in order.
            boolean regionReached = false;
            if (ignisApp.transectRegion.polygon.size() >= 3 && ignisApp.preferences.getTransectPurpose() == 2 && isFollowingWaypoints()) {
                double droneLongitude = getDroneLongitude();
                double droneLatitude = getDroneLatitude();
                if (!Double.isNaN(droneLongitude) && !Double.isNaN(droneLatitude)) {
                    double droneX = ignisApp.transectRegion.regionLltm.x(droneLongitude);
                    double droneY = ignisApp.transectRegion.regionLltm.y(droneLatitude);
                    if (LineSegmentFunctions.regionEnclosesPoint(droneX, droneY, ignisApp.transectRegion.region, ignisApp.transectRegion.regionNumVertices) || LineSegmentFunctions.distanceSquaredBetweenPointAndRegionBoundary(droneX, droneY, ignisApp.transectRegion.region, ignisApp.transectRegion.regionNumVertices) < 1.0) { //Tolerate a meter of slop
                        regionUpcoming = true;
                        regionReached = true;
                    } else {
                        double currentX = droneX;
                        double currentY = droneY;
                        for (int i = 0; i < ignisApp.waypointsManager.waypoints.size(); i++) {
                            WaypointInfo waypoint = ignisApp.waypointsManager.waypoints.get(i);
                            if (!waypoint.executing) {
                                break; //all further waypoints are not executing
                            }
                            double nextX = ignisApp.transectRegion.regionLltm.x(waypoint.position);
                            double nextY = ignisApp.transectRegion.regionLltm.y(waypoint.position);
                            if (LineSegmentFunctions.intersectLineSegmentAndRegion(currentX, currentY, nextX, nextY, ignisApp.transectRegion.region, ignisApp.transectRegion.regionNumVertices, null, 0) > 0 || LineSegmentFunctions.distanceSquaredBetweenPointAndRegionBoundary(nextX, nextY, ignisApp.transectRegion.region, ignisApp.transectRegion.regionNumVertices) < 1.0) {
                                regionReached = i == 0; //the segment the drone is currently flying reaches the region
                                regionUpcoming = true;
                                break;
                            }
                            currentX = nextX;
                            currentY = nextY;
                        }
                    }
                }
            }
            boolean shouldShootPhotos;
            // The test flag forces both decisions on.
            if (testTransectPhotos) {
                photoRegionUpcoming = true;
                shouldShootPhotos = true;
            } else {
                photoRegionUpcoming = regionUpcoming;
                shouldShootPhotos = regionReached;
            }
            // Camera handling runs only while a camera message has arrived within 5 s.
            if (sysTime - lastTimeReceivedCameraMessage < 5000) {
                if (cameraProtocol == 0) { /*mavlink. Request camera information if we don't have it, capture status, settings and storage information*/
                    // Camera information is requested along with the status until a vendor name is
                    // known.
                    if (sysTime - lastTimeRequestedCameraStatus > 400) {
                        if (cameraVendorName == null) {
                            sendCommandLong(521, 1, 0, 0, 0, 0, 0, 0, systemIdOfCamera, componentIdOfCamera, 0, false); /*MAV_CMD_REQUEST_CAMERA_INFORMATION*/
                        }
                        sendCommandLong(527, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); /*MAV_CMD_REQUEST_CAMERA_CAPTURE_STATUS*/
                        lastTimeRequestedCameraStatus = sysTime;
                    }
                    if (sysTime - lastTimeRequestedCameraSettings > 600) {
                        sendCommandLong(522, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); /*MAV_CMD_REQUEST_CAMERA_SETTINGS*/
                        lastTimeRequestedCameraSettings = sysTime;
                    }
                    if (sysTime - lastTimeRequestedCameraStorageInfo > 240) {
                        // Example: starting from 0, the ids requested are 3, 2, 1, 0, 3 and so on,
                        // one every 240 ms.
                        if (lastTypeOfStorageInfoRequested != 0) {
                            lastTypeOfStorageInfoRequested--;
                        } else {
                            lastTypeOfStorageInfoRequested = 3;
                        }
                        sendCommandLong(525, lastTypeOfStorageInfoRequested, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); /*MAV_CMD_REQUEST_STORAGE_INFORMATION*/
                        lastTimeRequestedCameraStorageInfo = sysTime;
                    }
                    // For a vendor name beginning with the tested prefix, a pending zoom is resent
                    // as command 203 every 200 ms until the reported zoom matches.
                    if (cameraVendorName != null && cameraVendorName.regionMatches(0, "WORKSWELL", 0, "WORKSWELL".length())) {
                        if (sysTime - lastTimeRequestedCameraMessage > 1000) {
                            lastTimeRequestedCameraMessage = sysTime;
                        }
                        if (sysTime - lastTimeDoDigicamControlCommandSent > 200) {
                            if (desiredCameraZoomLevel >= 0 && reportedCameraZoomLevel != convertDesiredZoomLevelToReportedZoomLevel(desiredCameraZoomLevel)) {
                                sendCommandLong(203, Float.NaN, desiredCameraZoomLevel, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
                                lastTimeDoDigicamControlCommandSent = sysTime;
                            }
                        }
                    }
                }
                if (cameraProtocol == 1) { /*NextVision*/
                    // cameraProtocol 1 configuration, at most once per second. Command 203
                    // requests go out for message types 1 and 2 while they keep arriving, and for
                    // SD info when none came for 2 s. Camera id setup commands follow when only
                    // zero sequence numbers or foreign acks are seen.
                    if (sysTime - lastTimeControlledNextVisionMessageRate > 1000) {
                        if (sysTime - lastTimeReceivedLOSMessage < 2000) {
                            sendCommandLong(203, 12, 1, 0, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                        }
                        if (sysTime - lastTimeReceivedGroundCrossingMessage < 2000) {
                            sendCommandLong(203, 12, 2, 0, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                        }
                        if (sysTime - lastTimeReceivedSDCardInfo > 2000) {
                            sendCommandLong(203, 12, 6 /*SD card info message*/, 1 /*rate (Hertz)*/, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                        }
                        if (sysTime - lastTimeReceivedZeroCameraMessageSeqNum < 2000 && sysTime - lastTimeReceivedNonzeroCameraMessageSeqNum > 2000) {
                            sendCommandLong(203, 31, 0, 32, 1, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                        }
                        if (sysTime - lastTimeReceivedDoDigicamControlAck < 2000 && (lastDoDigicamControlAckSysId != systemIdOfCamera || lastDoDigicamControlAckCompId != componentIdOfCamera)) { /*Acks come from another id than the camera's: set the camera's system and component ids*/
                            sendCommandLong(203, 31, 0, 30, systemIdOfCamera, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                            sendCommandLong(203, 31, 0, 31, componentIdOfCamera, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                        }
                        lastTimeControlledNextVisionMessageRate = sysTime;
                    }
                }
                // When the region is reached and interval shooting is not yet seen, start interval
                // capture. Protocol 0 first switches to photo mode; protocol 1 sends no more often
                // than one interval plus 1 s. Otherwise, once no region is upcoming, stop capture
                // every second until the interval flags clear.
                if (shouldShootPhotos && !camera0ShootingIntervalPhoto) {
                    if (sysTime - lastTimeStartCaptureCommandSent > 1000) {
                        if (cameraProtocol == 0) {  /*mavlink*/
                            if (getCameraMode(0) != Drone.CameraMode.SHOOT_PHOTO) {
                                setCameraModePhoto(0); /*need to be in photo mode*/
                            } else {
                                sendCommandLong(2000 /*MAV_CMD_IMAGE_START_CAPTURE*/, 0, (float) StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference() /*Time between photos in seconds*/, 0, 0, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
                                lastTimeStartCaptureCommandSent = sysTime;
                            }
                        } else if (cameraProtocol == 1 && sysTime - lastTimeStartCaptureCommandSent > (StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference() + 1.0) * 1000.0) { /*NextVision*/
                            sendCommandLong(203, 28 /*start interval*/, 1000.0f * (float) StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference(), -1, 0, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                            lastTimeStartCaptureCommandSent = sysTime;
                        }
                    }
                } else if (!photoRegionUpcoming && (camera0ShootingIntervalPhoto || camera1ShootingIntervalPhoto) && sysTime - lastTimeStartCaptureCommandSent > 1000) { //keep sending the stop until interval shooting ends
                    stopPhotoCamera(0);
                    lastTimeStartCaptureCommandSent = sysTime;
                }
            }
            // Remote ID: every 333 ms an OPEN_DRONE_ID_SYSTEM with the operator location, and a
            // Basic ID when one is needed. Both go out as MAVLink 2 with source ids 255/190 and
            // their own sequence counter.
            if (System.currentTimeMillis() - lastTimeSentRemoteIdInfo > 333) {
                int targetComponent;
                if (lastTimeReceivedOpenDroneIdLocation > 0) {
                    targetComponent = 51;
                } else {
                    targetComponent = 1;
                }
                int operatorLocationType;
                // Operator location: the phone's fix if under 30 s old; otherwise home while
                // flying, or the drone position while connected and on the ground. With none of
                // these, the payload stays empty and no SYSTEM message is sent.
                if (UserLocator.isRunning() && System.currentTimeMillis() - UserLocator.lastTimeGotUserLocation < 30000 && UserLocator.lastTimeGotUserLocation != 0) {
                    updatePacketConstructionBuffer.addInt32LE((int) (UserLocator.userLocation.getLatitude() * 1e7));
                    updatePacketConstructionBuffer.addInt32LE((int) (UserLocator.userLocation.getLongitude() * 1e7));
                    operatorLocationType = 1; //live GNSS
                } else {
                    if (isFlying()) {
                        if (!Double.isNaN(homeLat)) {
                            updatePacketConstructionBuffer.addInt32LE((int) (getHomeLatitude() * 1e7));
                            updatePacketConstructionBuffer.addInt32LE((int) (getHomeLongitude() * 1e7));
                        }
                    } else if (isConnected() && !Double.isNaN(droneLat)) {
                        updatePacketConstructionBuffer.addInt32LE((int) (getDroneLatitude() * 1e7));
                        updatePacketConstructionBuffer.addInt32LE((int) (getDroneLongitude() * 1e7));
                    }
                    operatorLocationType = 0; //takeoff
                }
                // A non-zero size means a location was written, so the rest of the message follows
                // it.
                if (updatePacketConstructionBuffer.size != 0) {
                    updatePacketConstructionBuffer.addFloatLE(-1000); //area ceiling
                    updatePacketConstructionBuffer.addFloatLE(-1000); //area floor
                    updatePacketConstructionBuffer.addFloatLE(-1000); //operator altitude
                    updatePacketConstructionBuffer.addInt32LE(System.currentTimeMillis() / 1000L - 1546300800L); /*Seconds since January 01 2019 00:00:00 UTC*/
                    updatePacketConstructionBuffer.addInt16LE(1); //area count
                    updatePacketConstructionBuffer.addInt16LE(0); //area radius
                    updatePacketConstructionBuffer.addInt8(1); //target system
                    updatePacketConstructionBuffer.addInt8(targetComponent);
                    updatePacketConstructionBuffer.addInt32(0); //id_or_mac
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt8(operatorLocationType);
                    updatePacketConstructionBuffer.addInt8(2);
                    updatePacketConstructionBuffer.addInt8(0);
                    updatePacketConstructionBuffer.addInt8(0);
                    sendMavlinkPacketCustom(updatePacketConstructionBuffer, 12904 /*OPEN_DRONE_ID_SYSTEM*/, spoofAmcSequenceNumber, 255, 190, true, false);
                    spoofAmcSequenceNumber++;
                }
                // Makes the Basic ID start from an empty buffer whichever branch ran above.
                updatePacketConstructionBuffer.removeAllBytes();
                // Sent once per need: droneNeedsId is cleared after sending and set again by the
                // matching pre-arm text.
                if (droneNeedsId && StaticApp.instance.preferences.remoteIdType.get() != 0) {
                    updatePacketConstructionBuffer.addInt8(1); //target system
                    updatePacketConstructionBuffer.addInt8(targetComponent);
                    updatePacketConstructionBuffer.addInt32(0); //id_or_mac
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt32(0);
                    updatePacketConstructionBuffer.addInt8(StaticApp.instance.preferences.remoteIdType.get()); //id type
                    updatePacketConstructionBuffer.addInt8(2); //ua type
                    updatePacketConstructionBuffer.addInt32LE(StaticApp.instance.preferences.remoteId0.get()); //uas id
                    updatePacketConstructionBuffer.addInt32LE(StaticApp.instance.preferences.remoteId1.get());
                    updatePacketConstructionBuffer.addInt32LE(StaticApp.instance.preferences.remoteId2.get());
                    updatePacketConstructionBuffer.addInt32LE(StaticApp.instance.preferences.remoteId3.get());
                    updatePacketConstructionBuffer.addInt32LE(StaticApp.instance.preferences.remoteId4.get());
                    sendMavlinkPacketCustom(updatePacketConstructionBuffer, 12900 /*OPEN_DRONE_ID_BASIC_ID*/, spoofAmcSequenceNumber, 255, 190, true, false);
                    spoofAmcSequenceNumber++;
                    droneNeedsId = false;
                }
            }
        }


        /*Determine if we are connected to a Herelink tablet. If so, gimbal control is left to it.*/
        int herelinkTabletConnections = 0;

        // With isHerelinkApp this object is a MavlinkDroneUdp. Listeners heard within 2.1 s count
        // as connected tablets, and any such tablet stops the local gimbal loop.
        if (ignisApp.isHerelinkApp) {
            MavlinkDroneUdp myDrone = (MavlinkDroneUdp) this;
            for (int i = 0; i < myDrone.listeners.length; i++) {
                MavlinkUdpListener possible = myDrone.listeners[i];
                if (possible.address != null && sysTime - possible.lastTimeWeHeardFromThisListener < 2100) {
                    herelinkTabletConnections++;
                }
            }
        }
        boolean localConnection = herelinkTabletConnections > 0 ? false : true;

        if (localConnection) {
            // Profiling window of just over a second for the orientation message count.
            if (sysTime - gimbalOrientationProfilingStartTime > 1000) {
                lastGimbalOrientationProfilingTime = sysTime - gimbalOrientationProfilingStartTime;
                numGimbalOrientationMessagesInLastProfilingTime = numGimbalOrientationMessagesReceivedInThisProfilingTime;
                numGimbalOrientationMessagesReceivedInThisProfilingTime = 0;
                gimbalOrientationProfilingStartTime = sysTime;
            }

            // Measured from the previous local pass, so passes skipped while a tablet was
            // connected fall into the next interval.
            float secondsSinceLastGimbalBatchUpdate = (sysTime - lastTimeGimbalControlLoopRan) / 1000.0f;
            lastTimeGimbalControlLoopRan = sysTime;

            boolean recenterGimbalViaWheel = false;
            float thisLoopGimbalYawSpeed = 0;
            float thisLoopGimbalPitchSpeed = 0;
            // RC gimbal input is used only while RC_CHANNELS arrived within 2 s. Channel
            // preferences are 1-based, hence the -1.
            if (sysTime - rcChannelsMessagePeriodEstimator.mostRecentTimeReceivedMessage < 2000) {
                int axisRecenterChannel = ignisApp.preferences.toggleAxisRecenterGimbalChannelPref.get() - 1;
                if (axisRecenterChannel >= 0 && axisRecenterChannel < numChannels) {
                    int axisRecenterPulse = rcChannelsRaw[axisRecenterChannel];
                    boolean newToggleAxisRecenterValue;
                    // Hysteresis: above 1700 is on, below 1300 is off, and anything in between
                    // keeps the last state.
                    if (axisRecenterPulse > 1700) {
                        newToggleAxisRecenterValue = true;
                    } else if (axisRecenterPulse < 1300) {
                        newToggleAxisRecenterValue = false;
                    } else {
                        newToggleAxisRecenterValue = lastToggleAxisRecenterGimbalChannelValue;
                    }
                    if (newToggleAxisRecenterValue && !lastToggleAxisRecenterGimbalChannelValue) {
                        lastTimeToggleAxisRecenterGimbalChannelTransitionedHigh = sysTime;
                    } else if (!newToggleAxisRecenterValue && lastToggleAxisRecenterGimbalChannelValue
                            && sysTime - lastTimeToggleAxisRecenterGimbalChannelTransitionedHigh < 1000) { //a short press switches the axis the wheel controls
                        pitchYawChannelCurrentlyControlsYaw = !pitchYawChannelCurrentlyControlsYaw;
                        if (pitchYawChannelCurrentlyControlsYaw) {
                            if (cameraProtocol == 1) {
                                StaticApp.toast("Wheel controls zoom");
                            } else {
                                StaticApp.toast("Wheel controls yaw");
                            }
                        } else {
                            StaticApp.toast("Wheel controls pitch");
                        }
                    }
                    recenterGimbalViaWheel = (newToggleAxisRecenterValue && sysTime - lastTimeToggleAxisRecenterGimbalChannelTransitionedHigh > 1500); //a long press recenters the gimbal
                    lastToggleAxisRecenterGimbalChannelValue = newToggleAxisRecenterValue;
                }

                int pitchYawChannel = ignisApp.preferences.pitchYawGimbalChannelPref.get() - 1;
                if (pitchYawChannel >= 0 && pitchYawChannel < numChannels) {
                    int latestPulse = rcChannelsRaw[pitchYawChannel];
                    // Wheel mapping with a dead band from 1480 to 1520: speed is the pulse
                    // distance beyond the band times the max speed over 480, negated. Example: max
                    // 60 and a pulse of 1880 give -(360*60/480) = -45 degrees per second.
                    float wheelSpeedMultiplierDegreesPerSec = -(float) ignisApp.preferences.pitchYawGimbalChannelMaxSpeedPref.get() / 480;
                    float wheelSpeed;
                    if (latestPulse > 1520) {
                        wheelSpeed = (latestPulse - 1520) * wheelSpeedMultiplierDegreesPerSec;
                    } else if (latestPulse >= 1480) {
                        wheelSpeed = 0; //dead zone
                    } else {
                        wheelSpeed = (latestPulse - 1480) * wheelSpeedMultiplierDegreesPerSec;
                    }
                    if (!pitchYawChannelCurrentlyControlsYaw) {
                        thisLoopGimbalPitchSpeed = wheelSpeed;
                    } else {
                        if (cameraProtocol == 1) { //NextVision: the wheel changes the camera zoom
                            // In zoom mode the wheel changes desiredCameraZoomLevel by 0.05 times
                            // its speed per second and does not move the gimbal.
                            desiredCameraZoomLevel += wheelSpeed * 0.05f * secondsSinceLastGimbalBatchUpdate;
                            wheelSpeed = 0;
                        }
                        thisLoopGimbalYawSpeed = wheelSpeed;
                    }
                }
            }

            float gimbalYawSpeed;
            float gimbalPitchSpeed;
            boolean sendGimbalAngleCommand;
            boolean sendGimbalRateCommand = false;
            // Recentering sends an angle command to yaw 0 and pitch 0 and zeroes any speed.
            if (recenterGimbalViaWheel) {
                desiredGimbalYaw = 0;
                desiredGimbalPitch = 0;
                lastTimeGimbalWasMoving = sysTime;
                lastTimeGimbalWasExplicitlyControlled = sysTime;
                gimbalYawSpeed = 0;
                gimbalPitchSpeed = 0;
                sendGimbalAngleCommand = true;
            } else {
                gimbalYawSpeed = thisLoopGimbalYawSpeed + desiredGimbalYawSpeed;
                gimbalPitchSpeed = thisLoopGimbalPitchSpeed + desiredGimbalPitchSpeed;
                // With no commanded speed, angle commands stop. The exception is cameraProtocol 1
                // after a non-zero pitch speed: it sends one more target, 0.1 of that speed ahead
                // of the current total pitch, unless it is already near straight down.
                if (gimbalYawSpeed == 0 && gimbalPitchSpeed == 0) {
                    if (cameraProtocol != 1 || lastDesiredGimbalPitchSpeed == 0.0f || desiredGimbalPitch < -88.0f && pitch + gimbalPitch < -85.0) {
                        sendGimbalAngleCommand = false;
                    } else { //NextVision: keep moving a little after the pitch speed became zero
                        lastTimeGimbalWasMoving = sysTime;
                        lastTimeGimbalWasExplicitlyControlled = sysTime;
                        desiredGimbalPitch = (float) (pitch + gimbalPitch + lastDesiredGimbalPitchSpeed * 0.1f);
                        sendGimbalAngleCommand = true;
                    }
                } else {
                    lastTimeGimbalWasMoving = sysTime;
                    lastTimeGimbalWasExplicitlyControlled = sysTime;
                    // cameraProtocol 1 gets an absolute pitch 1.25 times the speed ahead of the
                    // current total pitch. Others integrate speed over the elapsed time into the
                    // targets; for example, 20 degrees per second for 0.05 s adds 1 degree.
                    if (cameraProtocol == 1) {
                        desiredGimbalPitch = (float) (pitch + gimbalPitch + 1.25f * gimbalPitchSpeed);
                    } else {
                        desiredGimbalYaw += gimbalYawSpeed * secondsSinceLastGimbalBatchUpdate;
                        desiredGimbalPitch += gimbalPitchSpeed * secondsSinceLastGimbalBatchUpdate;
                    }
                    sendGimbalAngleCommand = true;
                }
                if (cameraProtocol == 0 && cameraModelName != null && cameraModelName.equals("\u03b17R IV")) { //This camera's gimbal is controlled by rate, pitch only
                    desiredGimbalYaw = 0;
                    // The target is the clamped current pitch plus one pass of motion, and a rate
                    // command replaces the angle command.
                    float myGimbalPitch = gimbalPitch;
                    if (myGimbalPitch < -90) {
                        myGimbalPitch = -90;
                    } else if (myGimbalPitch > 5) {
                        myGimbalPitch = 5;
                    }
                    desiredGimbalPitch = secondsSinceLastGimbalBatchUpdate * gimbalPitchSpeed + myGimbalPitch;
                    sendGimbalAngleCommand = false;
                    sendGimbalRateCommand = true;
                }
            }
            lastDesiredGimbalPitchSpeed = gimbalPitchSpeed;
            if (sysTime - lastTimeGimbalWasExplicitlyControlled > 1000 && photoRegionUpcoming) { //point the camera down for transect photos
                desiredGimbalPitch = -90;
                desiredGimbalYaw = 0;
                sendGimbalAngleCommand = true;
                sendGimbalRateCommand = false;
            }
            // Clamp yaw to plus or minus 179.9 and pitch to -90..5. Reaching a limit zeroes the
            // speeds and forces an angle command, plus a zero-speed rate command for the
            // rate-controlled model.
            boolean rateControlledGimbalModel = cameraModelName != null && cameraModelName.equals("\u03b17R IV");
            if (sendGimbalAngleCommand || rateControlledGimbalModel) { //keep the desired orientation in range
                if (desiredGimbalYaw < -179.9f) {
                    desiredGimbalYaw = -179.9f;
                    sendGimbalRateCommand = rateControlledGimbalModel;
                    gimbalYawSpeed = 0;
                    gimbalPitchSpeed = 0;
                    sendGimbalAngleCommand = true;
                } else if (desiredGimbalYaw > 179.9f) {
                    desiredGimbalYaw = 179.9f;
                    sendGimbalRateCommand = rateControlledGimbalModel;
                    gimbalYawSpeed = 0;
                    gimbalPitchSpeed = 0;
                    sendGimbalAngleCommand = true;
                }
                if (desiredGimbalPitch <= -90.0f) {
                    desiredGimbalPitch = -90;
                    sendGimbalRateCommand = rateControlledGimbalModel;
                    gimbalYawSpeed = 0;
                    gimbalPitchSpeed = 0;
                    sendGimbalAngleCommand = true;
                } else if (desiredGimbalPitch >= 5.0f) {
                    desiredGimbalPitch = 5.0f;
                    sendGimbalRateCommand = rateControlledGimbalModel;
                    gimbalYawSpeed = 0;
                    gimbalPitchSpeed = 0;
                    sendGimbalAngleCommand = true;
                }
            }
            // cameraProtocol 1 is steered by an angle command on every pass.
            if (cameraProtocol == 1) {
                sendGimbalAngleCommand = true;
                sendGimbalRateCommand = false;
            }

            // With no orientation for 5 s, no gimbal command is sent. If isVersionEqualTo771, the
            // orientation-rate parameter is instead asked to take the negative of its last value.
            if (sysTime - lastTimeReceivedGimbalOrientation >= 5000) {
                if (gremsyParameters.isVersionEqualTo771()) {
                    float degreesPerSecondImuValue = gremsyParameters.orientationRate.getLastValueFloat(Float.NaN);
                    if (!Float.isNaN(degreesPerSecondImuValue)) {
                        gremsyParameters.orientationRate.setDesiredValueFloat(-degreesPerSecondImuValue);
                    }
                }
            } else if (sysTime - lastTimeGimbalCommandSent > 50) { //Send gimbal updates at up to 20 Hz
                // Rate commands are sent only on firmware 0 once the control-method parameter
                // reads other than -2. Method -1 sends GIMBAL_DEVICE_SET_ATTITUDE straight to the
                // gimbal, with a NaN quaternion and rates in rad/s. Method 4 sends
                // GIMBAL_MANAGER_SET_MANUAL_CONTROL with rates scaled to plus or minus 1 at 50
                // degrees per second, provided the manager was heard within 60 s.
                if (sendGimbalRateCommand && firmwareType == 0 && px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-2) != -2) {
                    if (px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-2) == -1) {
                        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
                        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
                        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
                        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
                        updatePacketConstructionBuffer.addFloatLE(0);
                        updatePacketConstructionBuffer.addFloatLE((float) (gimbalPitchSpeed * Math.PI / 180.0)); //pitch rate
                        updatePacketConstructionBuffer.addFloatLE((float) (gimbalYawSpeed * Math.PI / 180.0)); //yaw rate
                        updatePacketConstructionBuffer.addInt16LE(44); //flags
                        updatePacketConstructionBuffer.addInt8(systemIdOfGimbal);
                        updatePacketConstructionBuffer.addInt8(componentIdOfGimbal);
                        sendMavlinkPacket(updatePacketConstructionBuffer, 284 /*GIMBAL_DEVICE_SET_ATTITUDE*/, true);
                    } else if (px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-2) == 4 && System.currentTimeMillis() - lastTimeReceivedGimbalManagerStatus < 60000) {
                        updatePacketConstructionBuffer.addInt32LE(12); //flags
                        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
                        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
                        // Example: 20 degrees per second gives 0.4, and 80 clamps to 1.
                        float pitchRate = gimbalPitchSpeed / 50.0f;
                        if (pitchRate > 1.0f) {
                            pitchRate = 1.0f;
                        } else if (pitchRate < -1.0f) {
                            pitchRate = -1.0f;
                        }
                        float yawRate = gimbalYawSpeed / 50.0f;
                        if (yawRate > 1.0f) {
                            yawRate = 1.0f;
                        } else if (yawRate < -1.0f) {
                            yawRate = -1.0f;
                        }
                        updatePacketConstructionBuffer.addFloatLE(pitchRate);
                        updatePacketConstructionBuffer.addFloatLE(yawRate);
                        updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
                        updatePacketConstructionBuffer.addInt8(1);
                        updatePacketConstructionBuffer.addInt8(0);
                        if (primaryGimbalControlSysId != mavLinkProtocol.thisSystemId || primaryGimbalControlCompId != mavLinkProtocol.thisComponentId) { //send as the gimbal's primary controller
                            sendMavlinkPacketCustom(updatePacketConstructionBuffer, 288 /*GIMBAL_MANAGER_SET_MANUAL_CONTROL*/, gimbalControlSequenceNumber, primaryGimbalControlSysId, primaryGimbalControlCompId, true, false);
                            gimbalControlSequenceNumber++;
                        } else {
                            sendMavlinkPacket(updatePacketConstructionBuffer, 288 /*GIMBAL_MANAGER_SET_MANUAL_CONTROL*/, true);
                        }
                    }
                }
                if (sendGimbalAngleCommand) {
                    // cameraProtocol 1 angle command. A target above the drone's pitch is sent as
                    // desired plus 90 minus drone pitch, with negated roll, under sub-command 4.
                    // Otherwise it is sent as the desired pitch with the drone yaw under
                    // sub-command 5. A zoom-direction command follows each one.
                    if (cameraProtocol == 1) { //NextVision
                        float myDesiredGimbalPitch = desiredGimbalPitch;
                        double myPitch = pitch;
                        if (myDesiredGimbalPitch > myPitch) {
                            float correctedRoll = -(float) roll;
                            sendCommandLong(203, 0, 4, myDesiredGimbalPitch + 90.0f - (float) myPitch, correctedRoll, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                        } else {
                            sendCommandLong(203, 0, 5, myDesiredGimbalPitch, (float) yaw, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                        }
                        float controlZoomDirection;
                        if (desiredCameraZoomLevel > lastDesiredCameraZoomLevel) {
                            controlZoomDirection = 1;
                        } else if (desiredCameraZoomLevel < lastDesiredCameraZoomLevel) {
                            controlZoomDirection = 2;
                        } else {
                            controlZoomDirection = 0;
                        }
                        lastDesiredCameraZoomLevel = desiredCameraZoomLevel;
                        sendCommandLong(203, 23 /*zoom control*/, controlZoomDirection, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, ignisApp.cameraIpInterface.sendCameraAndGimbalControlThroughThis);
                    } else {
                        // Other cameras: DO_MOUNT_CONTROL goes straight to the gimbal when
                        // firmware 0's method is -1 or firmware 1's default gimbal mode reads -1,
                        // with signs flipped for gimbals below version 7.58. Otherwise it goes
                        // through the flight controller, scaled by 100 on firmware 1.
                        if (firmwareType == 0 && px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-2) == -1
                                || firmwareType == 1 && arducopterParameters.defaultGimbalMode[0].getLastValueFloat(-1.0f) == -1.0f) { //control the gimbal directly
                            float commandedPitch = desiredGimbalPitch;
                            float commandedYaw = desiredGimbalYaw;
                            if (gremsyParameters.isVersionLessThan758()) {
                                commandedPitch = -desiredGimbalPitch;
                                commandedYaw = -desiredGimbalYaw;
                            }
                            sendCommandLong(205 /*MAV_CMD_DO_MOUNT_CONTROL*/, commandedPitch, 0, commandedYaw, 0, 0, 1, 2, systemIdOfGimbal, componentIdOfGimbal, 0, false);
                        } else if (firmwareType == 0) {
                            if (px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == 3) {
                                sendCommandLong(205 /*MAV_CMD_DO_MOUNT_CONTROL*/, desiredGimbalPitch, 0, desiredGimbalYaw, 0, 0, 0, 2, systemIdOfFlightController, 1, 0, false);
                            } else if (px4Parameters.pilotToFcGimbalControlMethod.getLastValueS32(-1) == 4) {
                                sendCommandLong(205 /*MAV_CMD_DO_MOUNT_CONTROL*/, desiredGimbalPitch, 0, desiredGimbalYaw, 0, 0, 0, 2, systemIdOfFlightController, 1, 0, false);
                            }
                        } else {
                            sendCommandLong(205 /*MAV_CMD_DO_MOUNT_CONTROL*/, 100 * desiredGimbalPitch, 0, 100 * desiredGimbalYaw, 0, 0, 0, 2, systemIdOfFlightController, 1, 0, false);
                        }
                    }
                }
                // The 50 ms throttle is stamped even when nothing was sent on this pass.
                lastTimeGimbalCommandSent = sysTime;
            }
        }

        if (sysTime - lastTimeBeepedRTL > 1000 && isConnected() && (isGoingHome() || isAutoLanding())) { /*Beep while returning to launch or auto landing*/
            toneG.startTone(25, 400);
            lastTimeBeepedRTL = sysTime;
        }

        if (sysTime - lastTimeUserWantedToSeeAllParameters < 1000) { //request up to 5 missing parameters per loop
            for (int i = 0; i < 5; i++) {
                int requestParamId = -1;
                // Scans forward from the last requested index, wrapping around, for the first
                // index with no value yet; with 10 ids and last 8 it checks 9, 0, 1 and so on. A
                // full or empty table ends the requests.
                for (int j = 1; j <= allDroneParameters.numParametersById; j++) {
                    int candidateRequestParamId = (allDroneParameters.lastParameterByIdRequested + j) % allDroneParameters.numParametersById;
                    if (allDroneParameters.parametersById[candidateRequestParamId] == null) {
                        requestParamId = candidateRequestParamId;
                        break;
                    }
                }
                if (requestParamId < 0) {
                    break;
                }
                sendRequestParameterPacketByIndex(requestParamId, systemIdOfFlightController, 1);
                allDroneParameters.lastParameterByIdRequested = requestParamId;
            }
        }

        if (sysTime - lastTimeUserWantedToSeeAllGimbalParameters < 1000) { //request up to 5 missing gimbal parameters per loop
            for (int i = 0; i < 5; i++) {
                int requestParamId = -1;
                for (int j = 1; j <= allGimbalParameters.numParametersById; j++) {
                    int candidateRequestParamId = (allGimbalParameters.lastParameterByIdRequested + j) % allGimbalParameters.numParametersById;
                    if (allGimbalParameters.parametersById[candidateRequestParamId] == null) {
                        requestParamId = candidateRequestParamId;
                        break;
                    }
                }
                if (requestParamId < 0) {
                    break;
                }
                // Gimbal parameter requests go to the gimbal's own system and component.
                sendRequestParameterPacketByIndex(requestParamId, systemIdOfGimbal, componentIdOfGimbal);
                allGimbalParameters.lastParameterByIdRequested = requestParamId;
            }
        }

        outgoingCommunicationsTracker.updatePacketReceptionRate();

        if (firmwareType == 1) {
            arducopterParameters.flightmode1000_1230.getLastValueFloat(-1);
            arducopterParameters.flightmode1231_1360.getLastValueFloat(-1);
            arducopterParameters.flightmode1361_1490.getLastValueFloat(-1);
            arducopterParameters.flightmode1491_1620.getLastValueFloat(-1);
            arducopterParameters.flightmode1621_1749.getLastValueFloat(-1);
            arducopterParameters.flightmode1750_2000.getLastValueFloat(-1);
        }

        // The raw position is passed, without the correction offsets.
        StaticApp.getInstance().kmzEditor.noteDroneLocation(droneLat, droneLng);

        //Warn about tracked aircraft that come close to the drone.
        boolean shouldBeep = false;
        // Proximity warning: an aircraft closer than the warning radius and lower than the warning
        // altitude is marked warned, so it triggers once. One tone covers every aircraft newly
        // flagged in this loop.
        for (int a = ignisApp.adsbOverlay.aircrafts.size() - 1; a >= 0; a--) {
            TrackedAircraft aircraft = ignisApp.adsbOverlay.aircrafts.get(a);
            if (aircraft.warned) continue;
            if (!Double.isNaN(droneLat) && !Double.isNaN(droneLng) && LatLngToMeters.distanceBetween(droneLat, droneLng, aircraft.latitude, aircraft.longitude) < StaticApp.getInstance().preferences.adsbWarningRadius.get() && aircraft.altitude < StaticApp.getInstance().preferences.adsbWarningAlt.get()) {
                aircraft.warned = true;
                shouldBeep = true;
            }
        }
        if (shouldBeep) {
            toneG.startTone(91, 2000);
        }
    }

    /**
     * Builds a complete BATTERY_STATUS frame in place, with header, 36-byte payload and trailer,
     * using the caller's sequence plus one. It bypasses sendMavlinkPacketCustom, so the outgoing
     * tracker does not record it. Current, energy, temperature and all cells but the first are
     * sent as unknown markers.
     */
    public void sendBatteryStatusMessage(int batteryRemaining, int voltageMillivolts, int sequence){
        // BATTERY_STATUS (message id 147), sent with system id 1 and component id 180
        int packetStartInBuffer = MavLinkProtocol.addPacketHeader(147, 36, sequence + 1, 1, 180, updatePacketConstructionBuffer);
        updatePacketConstructionBuffer.addInt32LE(-1L); //current_consumed 32 bits
        updatePacketConstructionBuffer.addInt32LE(-1L); //energy_consumed 32 bits
        updatePacketConstructionBuffer.addInt16LE(Short.MAX_VALUE); //temperature 16 bits | Cdegrees
        updatePacketConstructionBuffer.addInt16LE(voltageMillivolts); //voltages[0] 16 bits | UNIT mVolts
        updatePacketConstructionBuffer.addInt16LE(0xFFFF); //voltages[1], invalid if UINT16_MAX
        updatePacketConstructionBuffer.addInt16LE(0xFFFF);
        updatePacketConstructionBuffer.addInt16LE(0xFFFF);
        updatePacketConstructionBuffer.addInt16LE(0xFFFF);
        updatePacketConstructionBuffer.addInt16LE(0xFFFF);
        updatePacketConstructionBuffer.addInt16LE(0xFFFF);
        updatePacketConstructionBuffer.addInt16LE(0xFFFF);
        updatePacketConstructionBuffer.addInt16LE(0xFFFF);
        updatePacketConstructionBuffer.addInt16LE(0xFFFF); //voltages[9]
        updatePacketConstructionBuffer.addInt16LE(-1); //current_battery 16 bits | -1: not measured
        updatePacketConstructionBuffer.addInt8(0); //id
        updatePacketConstructionBuffer.addInt8(1); //battery_function
        updatePacketConstructionBuffer.addInt8(1); //type
        updatePacketConstructionBuffer.addInt8(batteryRemaining); //battery_remaining | in percentage (0-100)
        // The checksum is computed from packetStartInBuffer, the header position returned above.
        MavLinkProtocol.addPacketTrailer(MavLinkProtocol.crcExtraForMessageId(147), updatePacketConstructionBuffer, packetStartInBuffer);
        sendPacketBuffer.add(updatePacketConstructionBuffer.rawBuffer, 0, updatePacketConstructionBuffer.size());
        updatePacketConstructionBuffer.removeAllBytes();
    }

    /**
     * Builds a COMMAND_INT payload in wire order: params, integer x/y, altitude, command, targets,
     * frame, current, autocontinue. ignoreRouterProtocolHandler true sends it to the camera IP
     * interface instead of sendPacketBuffer.
     */
    public void sendCommandInt(int command, float param1, float param2, float param3, float param4, int xCoordinate, int yCoordinate, float altitude, int destinationSystem, int destinationComponent, int frame, int isCurrent, int autocontinue, boolean ignoreRouterProtocolHandler) {
        // message id=75
        updatePacketConstructionBuffer.addFloatLE(param1);
        updatePacketConstructionBuffer.addFloatLE(param2);
        updatePacketConstructionBuffer.addFloatLE(param3);
        updatePacketConstructionBuffer.addFloatLE(param4);
        updatePacketConstructionBuffer.addInt32LE(xCoordinate);
        updatePacketConstructionBuffer.addInt32LE(yCoordinate);
        updatePacketConstructionBuffer.addFloatLE(altitude);
        updatePacketConstructionBuffer.addInt16LE(command);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        updatePacketConstructionBuffer.addInt8(frame);
        updatePacketConstructionBuffer.addInt8(isCurrent);
        updatePacketConstructionBuffer.addInt8(autocontinue);
        sendMavlinkPacketMaybeToCamera(updatePacketConstructionBuffer, 75, false, ignoreRouterProtocolHandler);
    }

    /**
     * COMMAND_LONG with seven float params, command, targets and confirmation, sent as MAVLink 1.
     * The last argument routes it to the camera IP interface. Callers pass NaN for unused params.
     */
    public void sendCommandLong(int command, float param1, float param2, float param3, float param4, float param5, float param6, float param7, int destinationSystem, int destinationComponent, int confirmation, boolean ignoreRouterProtocolHandler) {
        // Message ID 76
        updatePacketConstructionBuffer.addFloatLE(param1);
        updatePacketConstructionBuffer.addFloatLE(param2);
        updatePacketConstructionBuffer.addFloatLE(param3);
        updatePacketConstructionBuffer.addFloatLE(param4);
        updatePacketConstructionBuffer.addFloatLE(param5);
        updatePacketConstructionBuffer.addFloatLE(param6);
        updatePacketConstructionBuffer.addFloatLE(param7);
        updatePacketConstructionBuffer.addInt16LE(command);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        updatePacketConstructionBuffer.addInt8(confirmation);
        sendMavlinkPacketMaybeToCamera(updatePacketConstructionBuffer, 76, false, ignoreRouterProtocolHandler);
    }

    /**
     * Same payload as sendCommandLong, but sent with a MAVLink 2 header.
     */
    public void sendCommandLongV2(int command, float param1, float param2, float param3, float param4, float param5, float param6, float param7, int destinationSystem, int destinationComponent, int confirmation, boolean ignoreRouterProtocolHandler) {
        // Message ID 76
        updatePacketConstructionBuffer.addFloatLE(param1);
        updatePacketConstructionBuffer.addFloatLE(param2);
        updatePacketConstructionBuffer.addFloatLE(param3);
        updatePacketConstructionBuffer.addFloatLE(param4);
        updatePacketConstructionBuffer.addFloatLE(param5);
        updatePacketConstructionBuffer.addFloatLE(param6);
        updatePacketConstructionBuffer.addFloatLE(param7);
        updatePacketConstructionBuffer.addInt16LE(command);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        updatePacketConstructionBuffer.addInt8(confirmation);
        sendMavlinkPacketMaybeToCamera(updatePacketConstructionBuffer, 76, true, ignoreRouterProtocolHandler);
    }

    /**
     * COMMAND_LONG with command 2218 whose param1 slot holds raw bytes: the key code in the first
     * byte and three zeros, not a float value.
     */
    public void sendWorkswellKeystrokeCommand(int key, int destinationSystem, int destinationComponent) {
        // Message ID 76
        updatePacketConstructionBuffer.addInt8(key);
        updatePacketConstructionBuffer.addInt8(0);
        updatePacketConstructionBuffer.addInt8(0);
        updatePacketConstructionBuffer.addInt8(0);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addInt16LE(2218);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        updatePacketConstructionBuffer.addInt8(0);
        sendMavlinkPacket(updatePacketConstructionBuffer, 76, false);
    }

    /**
     * Asks the flight controller to send messageId every msTimeBetweenMessages ms. param2 is in
     * microseconds, so 100 ms becomes 100000.
     */
    public void requestMessagesAtRate(int messageId, long msTimeBetweenMessages){
        sendCommandLong(511, messageId, 1000L * msTimeBetweenMessages, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 0.0F, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * COMMAND_LONG with command 31012 carrying only param1, always sent on the drone link.
     */
    public void sendWorkswellMenuActionCommand(float param1, int destinationSystem, int destinationComponent) {
        // Message ID 76
        updatePacketConstructionBuffer.addFloatLE(param1);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addFloatLE(Float.NaN);
        updatePacketConstructionBuffer.addInt16LE(31012);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        updatePacketConstructionBuffer.addInt8(0);
        sendMavlinkPacket(updatePacketConstructionBuffer, 76, false);
    }

    /**
     * Command 512 with param1 259, the CAMERA_INFORMATION id, addressed to the flight controller
     * rather than to the camera ids.
     */
    public void requestCameraInfo(){
        sendCommandLong(512, 259, 0, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * Same request for message 269, addressed to the camera's ids.
     */
    public void requestVideoStreamInfo(){
        sendCommandLong(512, 269, 0, 0, 0, 0, 0, 0, systemIdOfCamera, componentIdOfCamera, 0, false);
    }

    public void startArducopterCompassCalibration(){ //MAVLINK directed compass calibration
        sendCommandLong(42424, 0, 0, 1, 2, 1, Float.NaN, Float.NaN, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * Each calibration starter sends command 241 to the flight controller with one non-zero
     * parameter that selects the calibration. stopCalibration sends all zeros.
     */
    public void startPreflightGyroTempCalibration(){
        sendCommandLong(241, 3, 0, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightGyroCalibration(){
        sendCommandLong(241, 1, 0, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightMagnetometerCalibration(){
        sendCommandLong(241, 0, 1, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void stopCalibration() {
        sendCommandLong(241, 0, 0, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightGroundPressureCalibration(){
        sendCommandLong(241, 0, 0, 1, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightRemoteControlRadioCalibration(){
        sendCommandLong(241, 0, 0, 0, 1, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightRemoteControlTrimCalibration(){
        sendCommandLong(241, 0, 0, 0, 2, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightAccelerometerCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 1, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightAccelerometerBoardLevelCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 2, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightAccelerometerTemperatureCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 3, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightAccelerometerSimpleCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 4, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightCompassMotorInterferenceCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 0, 1, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightAirspeedCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 0, 2, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightEscCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 0, 0, 1, systemIdOfFlightController, 1, 0, false);
    }

    public void startPreflightBarometerTemperatureCalibration(){
        sendCommandLong(241, 0, 0, 0, 0, 0, 0, 3, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * Command 176 with param1 1 and the mode number in param2.
     */
    private void setModeArducopter(int mode) {
        sendCommandLong(176, 1, mode, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * Main mode in param2 and sub mode in param3.
     */
    private void setModePx4(int mainMode, int subMode) {
        sendCommandLong(176, 1, mainMode, subMode, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * Firmware 0 gets main mode 3. Firmware 1 gets mode 5 only when one of the six flight-mode
     * switch parameters already holds it, otherwise 16. Unread parameters read as -1 and never
     * match.
     */
    private void setModePosition() {
        if (firmwareType == 0) {
            setModePx4(3, 0);
        } else if (firmwareType == 1) {
            // Use mode 5 if any flight mode switch position is set to it, otherwise mode 16
            boolean containsLoiter = false;
            if (arducopterParameters.flightmode1000_1230.getLastValueFloat(-1.0F) == 5.0F) {
                containsLoiter = true;
            } else if (arducopterParameters.flightmode1231_1360.getLastValueFloat(-1.0F) == 5.0F) {
                containsLoiter = true;
            } else if (arducopterParameters.flightmode1361_1490.getLastValueFloat(-1.0F) == 5.0F) {
                containsLoiter = true;
            } else if (arducopterParameters.flightmode1491_1620.getLastValueFloat(-1.0F) == 5.0F) {
                containsLoiter = true;
            } else if (arducopterParameters.flightmode1621_1749.getLastValueFloat(-1.0F) == 5.0F) {
                containsLoiter = true;
            } else if (arducopterParameters.flightmode1750_2000.getLastValueFloat(-1.0F) == 5.0F) {
                containsLoiter = true;
            }
            if (containsLoiter == false) {
                setModeArducopter(16);
            } else {
                setModeArducopter(5);
            }
        }
    }

    /**
     * These are the same values isFollowingWaypoints tests for, so a successful switch moves the
     * mission state machine to state 3.
     */
    private void setModeWaypoints() {
        if (firmwareType == 0) {
            setModePx4(4, 4);
        } else if (firmwareType == 1) {

            setModeArducopter(3);
        }
    }

    /**
     * These values are among those isGoingHome tests for.
     */
    private void setModeRtl() {
        if (firmwareType == 0) {
            setModePx4(4, 5);
        } else if (firmwareType == 1) {
            setModeArducopter(6);
        }
    }

    /**
     * PARAM_SET payload: tempBuf carries the value bytes first, then targets, the name padded with
     * zeros or cut to 16 characters, and the type. A 16-character name has no terminator.
     */
    void sendSetParameterPacket(String paramName, int destinationSystem, int destinationComponent, byte[] tempBuf, byte valueType) {
        updatePacketConstructionBuffer.add(tempBuf);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i;
        for (i = 0; (i < paramName.length()) && (i < 16); i++) {
            updatePacketConstructionBuffer.addInt8(paramName.charAt(i));
        }
        while (i < 16) {
            updatePacketConstructionBuffer.addInt8(0);
            i++;
        }
        updatePacketConstructionBuffer.add(valueType); //param_type uint8_t
        sendMavlinkPacket(updatePacketConstructionBuffer, 23, false); //PARAM_SET
    }

    /**
     * PARAM_EXT_SET: targets, 16-byte name, then a 128-byte value field whose start tempBuf fills.
     * The zero padding starts at byte 8, so tempBuf must be 8 bytes long.
     */
    void sendSetParameterExtPacket(String paramName, int destinationSystem, int destinationComponent, byte[] tempBuf, byte valueType) {
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i;
        for (i = 0; (i < paramName.length()) && (i < 16); i++) {
            updatePacketConstructionBuffer.addInt8(paramName.charAt(i));
        }
        while (i < 16) {
            updatePacketConstructionBuffer.addInt8(0);
            i++;
        }
        updatePacketConstructionBuffer.add(tempBuf); //param_value char[128]
        for (i = 8; i < 128; i++) {
            updatePacketConstructionBuffer.addInt8(0);
        }
        updatePacketConstructionBuffer.add(valueType); //param_type uint8_t
        sendMavlinkPacket(updatePacketConstructionBuffer, 323, true); //PARAM_EXT_SET
    }
    /**
     * Differs from sendSetParameterPacket only in the source ids and its private sequence counter.
     */
    void sendSetParameterPacketAsAltaQGC(String paramName, int destinationSystem, int destinationComponent, byte[] tempBuf, byte valueType) {
        updatePacketConstructionBuffer.add(tempBuf);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i;
        for (i = 0; (i < paramName.length()) && (i < 16); i++) {
            updatePacketConstructionBuffer.addInt8(paramName.charAt(i));
        }
        while (i < 16) {
            updatePacketConstructionBuffer.addInt8(0);
            i++;
        }
        updatePacketConstructionBuffer.add(valueType); //param_type uint8_t
        sendMavlinkPacketCustom(updatePacketConstructionBuffer, 23, altaQgcSeqNum, 173, 0, false, false); //PARAM_SET
        altaQgcSeqNum++;
    }

    void sendRequestParameterPacketByName(String paramName, int destinationSystem, int destinationComponent) {
        updatePacketConstructionBuffer.addInt16LE(-1); //param_index (int16_t) (-1 = by name)
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i;
        for (i = 0; (i < paramName.length()) && (i < 16); i++) {
            updatePacketConstructionBuffer.addInt8(paramName.charAt(i));
        }
        while (i < 16) {
            updatePacketConstructionBuffer.addInt8(0);
            i++;
        }
        sendMavlinkPacket(updatePacketConstructionBuffer, 20, false); //PARAM_REQUEST_READ
    }

    /**
     * Request by index with an empty name, used by the scans for missing parameters.
     */
    void sendRequestParameterPacketByIndex(int paramIndex, int destinationSystem, int destinationComponent) {
        updatePacketConstructionBuffer.addInt16LE(paramIndex); //param_index (int16_t) (-1 = by name)
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        for (int i = 0; i < 16; i++) {
            updatePacketConstructionBuffer.addInt8(0);
        }
        sendMavlinkPacket(updatePacketConstructionBuffer, 20, false); //PARAM_REQUEST_READ
    }

    void sendRequestParameterPacketByIndexAndName(String paramName, int paramIndex, int destinationSystem, int destinationComponent) {
        updatePacketConstructionBuffer.addInt16LE(paramIndex); //param_index (int16_t) (-1 = by name)
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i = 0;
        while ((i < paramName.length()) && (i < 16)) {
            updatePacketConstructionBuffer.addInt8(paramName.charAt(i));
            i++;
        }
        while (i < 16) {
            updatePacketConstructionBuffer.addInt8(0);
            i++;
        }
        sendMavlinkPacket(updatePacketConstructionBuffer, 20, false); //PARAM_REQUEST_READ
    }

    /**
     * Extended-parameter read by name, sent with a MAVLink 2 header.
     */
    void sendRequestParameterExtPacketByName(String paramName, int destinationSystem, int destinationComponent) {
        updatePacketConstructionBuffer.addInt16LE(-1); //param_index (int16_t) (-1 = by name)
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i = 0;
        while ((i < paramName.length()) && (i < 16)) {
            updatePacketConstructionBuffer.addInt8(paramName.charAt(i));
            i++;
        }
        while (i < 16) {
            updatePacketConstructionBuffer.addInt8(0);
            i++;
        }
        sendMavlinkPacket(updatePacketConstructionBuffer, 320, true); //PARAM_EXT_REQUEST_READ
    }

    void sendRequestParameterExtPacketByIndex(int paramIndex, int destinationSystem, int destinationComponent) {
        updatePacketConstructionBuffer.addInt16LE(paramIndex); //param_index (int16_t) (-1 = by name)
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        for (int i = 0; i < 16; i++) {
            updatePacketConstructionBuffer.addInt8(0);
        }
        sendMavlinkPacket(updatePacketConstructionBuffer, 320, true); //PARAM_EXT_REQUEST_READ
    }

    void sendRequestParameterExtPacketByIndexAndName(int paramIndex, String paramName, int destinationSystem, int destinationComponent) {
        updatePacketConstructionBuffer.addInt16LE(paramIndex); //param_index (int16_t) (-1 = by name)
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i = 0;
        while ((i < paramName.length()) && (i < 16)) {
            updatePacketConstructionBuffer.addInt8(paramName.charAt(i));
            i++;
        }
        while (i < 16) {
            updatePacketConstructionBuffer.addInt8(0);
            i++;
        }
        sendMavlinkPacket(updatePacketConstructionBuffer, 320, true); //PARAM_EXT_REQUEST_READ
    }
    /**
     * These only stamp the time; update() performs the drone and gimbal requests during the
     * following second.
     */
    public void requestAllUnknownParameters(){
        lastTimeUserWantedToSeeAllParameters = System.currentTimeMillis();
    }
    public void requestAllUnknownCameraParameters(){
        lastTimeUserWantedToSeeAllCameraParameters = System.currentTimeMillis();
    }
    public void requestAllUnknownGimbalParameters(){
        lastTimeUserWantedToSeeAllGimbalParameters = System.currentTimeMillis();
    }
    @Override
    public long getLastDroneLatLngReportTime(){
        return lastTimeReceivedDroneLatLng;
    }

    /**
     * Reported latitude plus the correction offset. NaN stays NaN.
     */
    @Override
    public double getDroneLatitude(){
        return droneLat + latOffset;
    }

    @Override
    public double getDroneLongitude(){
        return droneLng + lngOffset;
    }
    /**
     * Falls back from home to takeoff to the current position, each plus the offset, so it is NaN
     * only when no position is known.
     */
    @Override
    public double getHomeLatitude(){
        if(Double.isNaN(homeLat)){
            if(Double.isNaN(takeoffLat)) {
                return droneLat + latOffset;
            }
            return takeoffLat + latOffset;
        }
        return homeLat +latOffset;
    }

    @Override
    public double getHomeLongitude(){
        if(Double.isNaN(homeLng)){
            if(Double.isNaN(takeoffLng)) {
                return droneLng + lngOffset;
            }
            return takeoffLng + lngOffset;
        }
        return homeLng + lngOffset;
    }

    @Override
    public double getReferenceLatitude(){
        return getHomeLatitude();
    }

    @Override
    public double getReferenceLongitude(){
        return getHomeLongitude();
    }

    @Override
    public double getAltitudeAboveReferenceLocation(){
        return relativeAlt;
    }

    /**
     * pressure and groundPressure must be in the same units; equal pressures give 0 m.
     */
    @Override
    public double getSensitiveAltitude(double groundPressure){
        // Height above the ground pressure level by the standard-atmosphere barometric formula
        return (Math.pow(pressure / groundPressure, 0.19025513213218925) - 1.0) * 288.15 / -0.0065;
    }

    @Override
    public double getPitch(){
        return pitch;
    }

    @Override
    public double getRoll(){
        return roll;
    }

    @Override
    public double getYaw(){
        return yaw;
    }

    /**
     * For cameraProtocol 1 this returns the world-frame angle from updateCameraProjection, in
     * radians. Other protocols return the reported gimbal angle in degrees.
     */
    @Override
    public double getGimbalPitch() {
        if (cameraProtocol == 1) {
            return cameraPitch;
        }
        return gimbalPitch;
    }

    @Override
    public double getGimbalRoll() {
        if (cameraProtocol == 1) {
            return cameraRoll;
        }
        return gimbalRoll;
    }

    /**
     * Other protocols: vehicle-relative yaw plus drone yaw when the drone yaw is known.
     */
    @Override
    public double getGimbalYaw() {
        if (cameraProtocol == 1) {
            return cameraYaw;
        }
        float gimbalYaw = gimbalYawRelativeToVehicle;
        if (!Double.isNaN(yaw)) {
            gimbalYaw += yaw;
        }
        return gimbalYaw;
    }

    @Override
    public double getGimbalYawRelativeToVehicle() {
        return gimbalYawRelativeToVehicle;
    }

    @Override
    public double getVelocityNorth() {
        return velocityNorth;
    }

    @Override
    public double getVelocityEast() {
        return velocityEast;
    }

    @Override
    public double getVelocityDown() {
        return velocityDown;
    }

    /**
     * Flight mode text plus either the single failed sensor's name or a count of failures, then
     * the latest status text in quotes if it is under 5 s old. Example: two failures give "ACTIVE
     * - LOITER (2 Errors)".
     */
    @Override
    public String overallStatus() {
        int sensorHealthErrors = 0;
        int singleFailedSensor = 0;
        // A sensor counts as failed when it is present and enabled but not healthy
        for (int sensorIndex = 0; sensorIndex < sensorErrors.length; sensorIndex++) {
            if ((sensorsPresent & (1 << sensorIndex)) != 0 && (sensorsEnabled & (1 << sensorIndex)) != 0 && (sensorsHealthy & (1 << sensorIndex)) == 0) {
                sensorHealthErrors++;
                singleFailedSensor = sensorIndex;
            }
        }
        String status;
        if (sensorHealthErrors == 0) {
            status = flightModeString();
        } else if (sensorHealthErrors == 1) {
            status = flightModeString() + " (" + sensorErrors[singleFailedSensor] + " Error)";
        } else {
            status = flightModeString() + " (" + sensorHealthErrors + " Errors)";
        }
        if (allStatusMessages.size() > 0) {
            StatusMessage lastReceivedStatus = allStatusMessages.get(allStatusMessages.size() - 1);
            if (System.currentTimeMillis() - lastReceivedStatus.timeReceived < 5000) {
                status += " \"" + lastReceivedStatus.message + "\"";
            }
        }
        return status;
    }

    /**
     * State first, then mode. States 3 to 6 combine with the firmware's mode fields, while other
     * states have fixed texts. Unrecognized modes give an UNKNOWN variant.
     */
    public String flightModeString() {
        if (!isConnected()) {
            return "DISCONNECTED";
        }
        if (systemState == 0) {
            return "UNKNOWN STATE";
        } else if (systemState == 1) {
            return "BOOTING";
        } else if (systemState == 2) {
            return "CALIBRATING";
        } else if (systemState == 3) {
            if (firmwareType == 0) {
                if (px4MainMode == 1) {
                    return "STANDBY - MANUAL";
                } else if (px4MainMode == 2) {
                    return "STANDBY - ALTCTL";
                } else if (px4MainMode == 3) {
                    if (px4SubMode == 0) {
                        return "STANDBY - POSCTL";
                    } else if (px4SubMode == 1) {
                        return "STANDBY - POSCTL - ORBIT";
                    } else {
                        return "STANDBY - POSCTL - UNKNOWN MODE";
                    }
                } else if (px4MainMode == 4) {
                    if (px4SubMode == 1) {
                        return "STANDBY - AUTO - READY";
                    } else if (px4SubMode == 2) {
                        return "STANDBY - AUTO - TAKEOFF";
                    } else if (px4SubMode == 3) {
                        return "STANDBY - AUTO - LOITER";
                    } else if (px4SubMode == 4) {
                        return "STANDBY - AUTO - MISSION";
                    } else if (px4SubMode == 5) {
                        return "STANDBY - AUTO - RTL";
                    } else if (px4SubMode == 6) {
                        return "STANDBY - AUTO - LAND";
                    } else if (px4SubMode == 8) {
                        return "STANDBY - AUTO - FOLLOW TARGET";
                    } else if (px4SubMode == 9) {
                        return "STANDBY - AUTO - PRECISION LAND";
                    } else {
                        return "STANDBY - AUTO - UNKNOWN MODE";
                    }
                } else if (px4MainMode == 5) {
                    return "STANDBY - ACRO";
                } else if (px4MainMode == 6) {
                    return "STANDBY - OFFBOARD";
                } else if (px4MainMode == 7) {
                    return "STANDBY - STABILIZED";
                } else if (px4MainMode == 8) {
                    return "STANDBY - RATTITUDE";
                } else if (px4MainMode == 10) {
                    return "STANDBY - PENDING";
                } else {
                    return "STANDBY - UNKNOWN";
                }
            } else if (firmwareType == 1) {
                if (customMode == 0) {
                    return "STANDBY - STABILIZE";
                } else if (customMode == 1) {
                    return "STANDBY - ACRO";
                } else if (customMode == 2) {
                    return "STANDBY - ALT HOLD";
                } else if (customMode == 3) {
                    return "STANDBY - AUTO";
                } else if (customMode == 4) {
                    return "STANDBY - GUIDED";
                } else if (customMode == 5) {
                    return "STANDBY - LOITER";
                } else if (customMode == 6) {
                    return "STANDBY - RTL";
                } else if (customMode == 7) {
                    return "STANDBY - CIRCLE";
                } else if (customMode == 9) {
                    return "STANDBY - LAND";
                } else if (customMode == 11) {
                    return "STANDBY - DRIFT";
                } else if (customMode == 13) {
                    return "STANDBY - SPORT";
                } else if (customMode == 14) {
                    return "STANDBY - FLIP";
                } else if (customMode == 15) {
                    return "STANDBY - AUTOTUNE";
                } else if (customMode == 16) {
                    return "STANDBY - POSHOLD";
                } else if (customMode == 17) {
                    return "STANDBY - BRAKE";
                } else if (customMode == 18) {
                    return "STANDBY - THROW";
                } else if (customMode == 19) {
                    return "STANDBY - AVOID ADSB";
                } else if (customMode == 20) {
                    return "STANDBY - GUIDED NO GPS";
                } else if (customMode == 21) {
                    return "STANDBY - SMART RTL";
                } else if (customMode == 22) {
                    return "STANDBY - FLOW HOLD";
                } else if (customMode == 23) {
                    return "STANDBY - FOLLOW";
                } else if (customMode == 24) {
                    return "STANDBY - ZIGZAG";
                } else if (customMode == 25) {
                    return "STANDBY - SYSTEMID";
                } else if (customMode == 26) {
                    return "STANDBY - AUTOROTATE";
                } else if (customMode == 27) {
                    return "STANDBY - AUTO RTL";
                } else {
                    return "STANDBY - UNKNOWN MODE";
                }
            } else {
                return "STANDBY";
            }
        } else if (systemState == 4) {
            if (firmwareType == 0) {
                if (px4MainMode == 1) {
                    return "ACTIVE - MANUAL";
                } else if (px4MainMode == 2) {
                    return "ACTIVE - ALTCTL";
                } else if (px4MainMode == 3) {
                    if (px4SubMode == 0) {
                        return "ACTIVE - POSCTL";
                    } else if (px4SubMode == 1) {
                        return "ACTIVE - POSCTL - ORBIT";
                    } else {
                        return "ACTIVE - POSCTL - UNKNOWN MODE";
                    }
                } else if (px4MainMode == 4) {
                    if (px4SubMode == 1) {
                        return "ACTIVE - AUTO - READY";
                    } else if (px4SubMode == 2) {
                        return "ACTIVE - AUTO - TAKEOFF";
                    } else if (px4SubMode == 3) {
                        return "ACTIVE - AUTO - LOITER";
                    } else if (px4SubMode == 4) {
                        return "ACTIVE - AUTO - MISSION";
                    } else if (px4SubMode == 5) {
                        return "ACTIVE - AUTO - RTL";
                    } else if (px4SubMode == 6) {
                        return "ACTIVE - AUTO - LAND";
                    } else if (px4SubMode == 8) {
                        return "ACTIVE - AUTO - FOLLOW TARGET";
                    } else if (px4SubMode == 9) {
                        return "ACTIVE - AUTO - PRECISION LAND";
                    } else {
                        return "ACTIVE - AUTO - UNKNOWN MODE";
                    }
                } else if (px4MainMode == 5) {
                    return "ACTIVE - ACRO";
                } else if (px4MainMode == 6) {
                    return "ACTIVE - OFFBOARD";
                } else if (px4MainMode == 7) {
                    return "ACTIVE - STABILIZED";
                } else if (px4MainMode == 8) {
                    return "ACTIVE - RATTITUDE";
                } else {
                    return "ACTIVE - UNKNOWN MODE";
                }
            } else if (firmwareType == 1) {
                if (customMode == 0) {
                    return "ACTIVE - STABILIZE";
                } else if (customMode == 1) {
                    return "ACTIVE - ACRO";
                } else if (customMode == 2) {
                    return "ACTIVE - ALT HOLD";
                } else if (customMode == 3) {
                    return "ACTIVE - AUTO";
                } else if (customMode == 4) {
                    return "ACTIVE - GUIDED";
                } else if (customMode == 5) {
                    return "ACTIVE - LOITER";
                } else if (customMode == 6) {
                    return "ACTIVE - RTL";
                } else if (customMode == 7) {
                    return "ACTIVE - CIRCLE";
                } else if (customMode == 9) {
                    return "ACTIVE - LAND";
                } else if (customMode == 11) {
                    return "ACTIVE - DRIFT";
                } else if (customMode == 13) {
                    return "ACTIVE - SPORT";
                } else if (customMode == 14) {
                    return "ACTIVE - FLIP";
                } else if (customMode == 15) {
                    return "ACTIVE - AUTOTUNE";
                } else if (customMode == 16) {
                    return "ACTIVE - POSHOLD";
                } else if (customMode == 17) {
                    return "ACTIVE - BRAKE";
                } else if (customMode == 18) {
                    return "ACTIVE - THROW";
                } else if (customMode == 19) {
                    return "ACTIVE - AVOID ADSB";
                } else if (customMode == 20) {
                    return "ACTIVE - GUIDED NO GPS";
                } else if (customMode == 21) {
                    return "ACTIVE - SMART RTL";
                } else if (customMode == 22) {
                    return "ACTIVE - FLOW HOLD";
                } else if (customMode == 23) {
                    return "ACTIVE - FOLLOW";
                } else if (customMode == 24) {
                    return "ACTIVE - ZIGZAG";
                } else if (customMode == 25) {
                    return "ACTIVE - SYSTEMID";
                } else if (customMode == 26) {
                    return "ACTIVE - AUTOROTATE";
                } else if (customMode == 27) {
                    return "ACTIVE - AUTO RTL";
                } else {
                    return "ACTIVE - UNKNOWN MODE";
                }
            } else {
                return "ACTIVE";
            }
        } else if (systemState == 5) {
            if (firmwareType == 0) {
                if (px4MainMode == 1) {
                    return "CRITICAL - MANUAL";
                } else if (px4MainMode == 2) {
                    return "CRITICAL - ALTCTL";
                } else if (px4MainMode == 3) {
                    if (px4SubMode == 0) {
                        return "CRITICAL - POSCTL";
                    } else if (px4SubMode == 1) {
                        return "CRITICAL - POSCTL - ORBIT";
                    } else {
                        return "CRITICAL - POSCTL - UNKNOWN MODE";
                    }
                } else if (px4MainMode == 4) {
                    if (px4SubMode == 1) {
                        return "CRITICAL - AUTO - READY";
                    } else if (px4SubMode == 2) {
                        return "CRITICAL - AUTO - TAKEOFF";
                    } else if (px4SubMode == 3) {
                        return "CRITICAL - AUTO - LOITER";
                    } else if (px4SubMode == 4) {
                        return "CRITICAL - AUTO - MISSION";
                    } else if (px4SubMode == 5) {
                        return "CRITICAL - AUTO - RTL";
                    } else if (px4SubMode == 6) {
                        return "CRITICAL - AUTO - LAND";
                    } else if (px4SubMode == 8) {
                        return "CRITICAL - AUTO - FOLLOW TARGET";
                    } else if (px4SubMode == 9) {
                        return "CRITICAL - AUTO - PRECISION LAND";
                    } else {
                        return "CRITICAL - AUTO - UNKNOWN MODE";
                    }
                } else if (px4MainMode == 5) {
                    return "CRITICAL - ACRO";
                } else if (px4MainMode == 6) {
                    return "CRITICAL - OFFBOARD";
                } else if (px4MainMode == 7) {
                    return "CRITICAL - STABILIZED";
                } else if (px4MainMode == 8) {
                    return "CRITICAL - RATTITUDE";
                } else {
                    return "CRITICAL - UNKNOWN MODE";
                }
            } else if (firmwareType == 1) {
                if (customMode == 0) {
                    return "CRITICAL - STABILIZE";
                } else if (customMode == 1) {
                    return "CRITICAL - ACRO";
                } else if (customMode == 2) {
                    return "CRITICAL - ALT HOLD";
                } else if (customMode == 3) {
                    return "CRITICAL - AUTO";
                } else if (customMode == 4) {
                    return "CRITICAL - GUIDED";
                } else if (customMode == 5) {
                    return "CRITICAL - LOITER";
                } else if (customMode == 6) {
                    return "CRITICAL - RTL";
                } else if (customMode == 7) {
                    return "CRITICAL - CIRCLE";
                } else if (customMode == 9) {
                    return "CRITICAL - LAND";
                } else if (customMode == 11) {
                    return "CRITICAL - DRIFT";
                } else if (customMode == 13) {
                    return "CRITICAL - SPORT";
                } else if (customMode == 14) {
                    return "CRITICAL - FLIP";
                } else if (customMode == 15) {
                    return "CRITICAL - AUTOTUNE";
                } else if (customMode == 16) {
                    return "CRITICAL - POSHOLD";
                } else if (customMode == 17) {
                    return "CRITICAL - BRAKE";
                } else if (customMode == 18) {
                    return "CRITICAL - THROW";
                } else if (customMode == 19) {
                    return "CRITICAL - AVOID ADSB";
                } else if (customMode == 20) {
                    return "CRITICAL - GUIDED NO GPS";
                } else if (customMode == 21) {
                    return "CRITICAL - SMART RTL";
                } else if (customMode == 22) {
                    return "CRITICAL - FLOW HOLD";
                } else if (customMode == 23) {
                    return "CRITICAL - FOLLOW";
                } else if (customMode == 24) {
                    return "CRITICAL - ZIGZAG";
                } else if (customMode == 25) {
                    return "CRITICAL - SYSTEMID";
                } else if (customMode == 26) {
                    return "CRITICAL - AUTOROTATE";
                } else if (customMode == 27) {
                    return "CRITICAL - AUTO RTL";
                } else {
                    return "CRITICAL - UNKNOWN MODE";
                }
            } else {
                return "CRITICAL";
            }
        } else if (systemState == 6) {
            if (firmwareType == 0) {
                if (px4MainMode == 1) {
                    return "EMERGENCY - MANUAL";
                } else if (px4MainMode == 2) {
                    return "EMERGENCY - ALTCTL";
                } else if (px4MainMode == 3) {
                    if (px4SubMode == 0) {
                        return "EMERGENCY - POSCTL";
                    } else if (px4SubMode == 1) {
                        return "EMERGENCY - POSCTL - ORBIT";
                    } else {
                        return "EMERGENCY - POSCTL - UNKNOWN";
                    }
                } else if (px4MainMode == 4) {
                    if (px4SubMode == 1) {
                        return "EMERGENCY - AUTO - READY";
                    } else if (px4SubMode == 2) {
                        return "EMERGENCY - AUTO - TAKEOFF";
                    } else if (px4SubMode == 3) {
                        return "EMERGENCY - AUTO - LOITER";
                    } else if (px4SubMode == 4) {
                        return "EMERGENCY - AUTO - MISSION";
                    } else if (px4SubMode == 5) {
                        return "EMERGENCY - AUTO - RTL";
                    } else if (px4SubMode == 6) {
                        return "EMERGENCY - AUTO - LAND";
                    } else if (px4SubMode == 8) {
                        return "EMERGENCY - AUTO - FOLLOW TARGET";
                    } else if (px4SubMode == 9) {
                        return "EMERGENCY - AUTO - PRECISION LAND";
                    } else {
                        return "EMERGENCY - AUTO - UNKNOWN";
                    }
                } else if (px4MainMode == 5) {
                    return "EMERGENCY - ACRO";
                } else if (px4MainMode == 6) {
                    return "EMERGENCY - OFFBOARD";
                } else if (px4MainMode == 7) {
                    return "EMERGENCY - STABILIZED";
                } else if (px4MainMode == 8) {
                    return "EMERGENCY - RATTITUDE";
                } else {
                    return "EMERGENCY - UNKNOWN";
                }
            } else if (firmwareType == 1) {
                if (customMode == 0) {
                    return "EMERGENCY - STABILIZE";
                } else if (customMode == 1) {
                    return "EMERGENCY - ACRO";
                } else if (customMode == 2) {
                    return "EMERGENCY - ALT HOLD";
                } else if (customMode == 3) {
                    return "EMERGENCY - AUTO";
                } else if (customMode == 4) {
                    return "EMERGENCY - GUIDED";
                } else if (customMode == 5) {
                    return "EMERGENCY - LOITER";
                } else if (customMode == 6) {
                    return "EMERGENCY - RTL";
                } else if (customMode == 7) {
                    return "EMERGENCY - CIRCLE";
                } else if (customMode == 9) {
                    return "EMERGENCY - LAND";
                } else if (customMode == 11) {
                    return "EMERGENCY - DRIFT";
                } else if (customMode == 13) {
                    return "EMERGENCY - SPORT";
                } else if (customMode == 14) {
                    return "EMERGENCY - FLIP";
                } else if (customMode == 15) {
                    return "EMERGENCY - AUTOTUNE";
                } else if (customMode == 16) {
                    return "EMERGENCY - POSHOLD";
                } else if (customMode == 17) {
                    return "EMERGENCY - BRAKE";
                } else if (customMode == 18) {
                    return "EMERGENCY - THROW";
                } else if (customMode == 19) {
                    return "EMERGENCY - AVOID ADSB";
                } else if (customMode == 20) {
                    return "EMERGENCY - GUIDED NO GPS";
                } else if (customMode == 21) {
                    return "EMERGENCY - SMART RTL";
                } else if (customMode == 22) {
                    return "EMERGENCY - FLOW HOLD";
                } else if (customMode == 23) {
                    return "EMERGENCY - FOLLOW";
                } else if (customMode == 24) {
                    return "EMERGENCY - ZIGZAG";
                } else if (customMode == 25) {
                    return "EMERGENCY - SYSTEMID";
                } else if (customMode == 26) {
                    return "EMERGENCY - AUTOROTATE";
                } else if (customMode == 27) {
                    return "EMERGENCY - AUTO RTL";
                } else {
                    return "EMERGENCY - UNKNOWN MODE";
                }
            } else {
                return "EMERGENCY";
            }
        } else if (systemState == 7) {
            return "POWERING OFF";
        } else if (systemState == 8) {
            return "TERMINATING FLIGHT";
        } else {
            return "UNKNOWN STATE";
        }
    }

    /**
     * True only if a telemetry message that stamps the drone time was handled within the last
     * second.
     */
    @Override
    public boolean isConnected() {
        return (System.currentTimeMillis() - lastTimeReceivedMessageFromDrone) < 1000;
    }

    @Override
    public boolean hasCompassError() {
        return hasCompassError;
    }

    public boolean isBooting() {
        return booting;
    }

    public boolean isCalibrating() {
        return calibrating;
    }

    /**
     * Active, critical and emergency states count as motors on.
     */
    @Override
    public boolean isMotorsOn() {
        return systemState == 4 || systemState == 5 || systemState == 6;
    }

    /**
     * Covers firmware 1 in standby, a state isMotorsOn excludes.
     */
    public boolean maybeMotorsOn() {
        return (firmwareType == 1 && systemState == 3);
    }

    /**
     * Firmware 1 modes 6 and 21 both count as going home.
     */
    @Override
    public boolean isGoingHome() {
        return isMotorsOn() && ((firmwareType == 0 && px4MainMode == 4 && px4SubMode == 5) || (firmwareType == 1 && (customMode == 6 || customMode == 21)));
    }
    
    /**
     * Firmware 0 sub-modes 6 and 9 and firmware 1 mode 9 count, and only with motors on.
     */
    @Override
    public boolean isAutoLanding() {
        if (isMotorsOn()) {
            if (firmwareType == 0 && px4MainMode == 4 && (px4SubMode == 6 || px4SubMode == 9)) {    
                return true;
            } else if (firmwareType == 1 && customMode == 9) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isAbnormalMode() {
        return (systemState != 3 && systemState != 4);
    }

    /**
     * Any status set within 5 s counts, including failure messages.
     */
    @Override
    public boolean isWaypointMissionStarting() {
        return System.currentTimeMillis() - startWaypointStatusTimeMillis < 5000;
    }

    @Override
    public boolean isFollowingWaypoints() {
        if (isMotorsOn()) {
            if ((firmwareType == 0 && px4MainMode == 4 && px4SubMode == 4)
                    || (firmwareType == 1 && customMode == 3)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }  

    /**
     * Firmware 0 needs landed state 2 or higher. Firmware 1 counts any motors-on state, so arming
     * on the ground reads as flying.
     */
    @Override
    public boolean isFlying() {
        if (isMotorsOn()) {
            if ((firmwareType == 0 && landedState >= 2)
                    || (firmwareType == 1 && (systemState == 4 || systemState == 5 || systemState == 6))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isCrashing() {
        if (systemState == 5 || systemState == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Battery and health status
     */
    @Override
    public int getNumBatteries() {
        // Reports one battery when none has been seen, so the getters below fall back to
        // SYS_STATUS values.
        if (batteries.size() == 0) {
            return 1;
        } else {
            return batteries.size();
        }
    }

    @Override
    public int getNumPropellers() {
        return numProps;
    }

    /**
     * With per-battery reports the index must be below getNumBatteries. Without them, the
     * SYS_STATUS value is returned for any index.
     */
    @Override
    public int getBatteryEnergyPercentRemaining(int battery) {
        if (batteries.size() == 0) {
            return systemBatteryEnergyPercentRemaining;
        } else {
            return batteries.get(battery).energyPercentRemaining; //From 0 to 100
        }
    }

    @Override
    public double getBatteryTemperature(int battery) {
        if (batteries.size() == 0) {
            return -300; //Unknown
        } else {
            return batteries.get(battery).temp; //Degrees Celsius
        }
    }

    /**
     * Returns the SYS_STATUS pack voltage in millivolts for any index.
     */
    @Override
    public double getBatteryVoltage(int battery) {
        return (1000 * systemBatteryVoltage);
    }

    /**
     * The sign is flipped and the value scaled to milliamps; for example, a reported -2.5 A
     * becomes 2500.
     */
    @Override
    public double getBatteryCurrentDraw(int battery) {
        if (batteries.size() == 0) {
            if (systemBatteryCurrent == -0.01f) {
                return 0; //No current sensor
            } else {
                return -1000.0f * systemBatteryCurrent; //Positive values is in, so have to flip polarity
            }
        } else {
            return -1000.0 * batteries.get(battery).current; //Positive values is in, so have to flip polarity
        }
    }
    
    @Override
    public double getBatteryFullChargeEnergy(int battery) {
        if (batteries.size() == 0) {
        }
        return 0;
    }

    @Override
    public int getMinimumBatteryPercent() {
        return systemBatteryEnergyPercentRemaining;
    }
    
    public float getMinimumBatteryVoltage() {
        return (1000*systemBatteryVoltage); //Volts to millivolts
    }

    @Override
    public int getNumGpsSatellites() {
        return numGpsSatellites;
    }

    @Override
    public int getGpsSignalStrength() {
        return gpsSignalStrength;
    }

    @Override
    public int getUplinkSignalStrengthPercent() {
        return uplinkSignalStrengthPercent;
    }

    @Override
    public int getDownlinkSignalStrengthPercent() {
        return downlinkSignalStrengthPercent;
    }

    /**
     * Human-friendly status strings
     */
    @Override
    public String getFlightControllerFirmwareVersion() {
        return flightSwVersion;
    }

    @Override
    public String getFlightControllerSpecificMode() {
        return flightModeString();
    }
    
    /**
     * Joins current sensor failures and every status text since the last call with "; ", then
     * empties the text queue. Returns null when there is nothing to report.
     */
    @Override
    public String getCurrentDiagnostics() {
        currentDiagnosticsStringBuilder.setLength(0);
        for (int i=0; i<sensorErrors.length; i++) {
            if ((sensorsPresent & (1 << i)) != 0 && (sensorsEnabled & (1 << i)) != 0 && (sensorsHealthy & (1 << i)) == 0) {
                if (currentDiagnosticsStringBuilder.length() > 0) {currentDiagnosticsStringBuilder.append("; ");}
                currentDiagnosticsStringBuilder.append(sensorErrors[i]).append(" Error");
            }
        }
        for (int i=0; i<diagnosticsToLog.size(); i++) {
            if (currentDiagnosticsStringBuilder.length() > 0) {currentDiagnosticsStringBuilder.append("; ");}
            currentDiagnosticsStringBuilder.append(diagnosticsToLog.get(i));
        }
        diagnosticsToLog.clear();
        if (currentDiagnosticsStringBuilder.length() > 0) {
            return currentDiagnosticsStringBuilder.toString();
        } else {
            return null;
        }
    }

    @Override
    public CircularByteBuffer getDataForIgnis() {
        return dataForIgnis;
    }

    /**
     * Sends the bytes as the payload of an id 131 packet on the drone link.
     */
    @Override
    public void sendDataToIgnis(byte[] message) {
        updatePacketConstructionBuffer.add(message);
        sendMavlinkPacket(updatePacketConstructionBuffer, 131, false);
    }

    /**
     * Video and camera information
     */
    @Override
    public int getFeedWidth(int camera) {
        // Model names with the dual-sensor prefixes get fixed per-sensor sizes, swapped by
        // reportedCameraMode. Any other or unknown model uses the native video format's size.
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();

        if (cameraModelName == null) {
            return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
            if (reportedCameraMode == 1) {
                if (camera == 0) {
                    return 900;
                } else {
                    return 380;
                }
            } else {
                if (camera == 0) {
                    return 380;
                } else {
                    return 900;
                }
            }
        } else {
            return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        }
    }

    @Override
    public int getFeedHeight(int camera) {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();

        if (cameraModelName == null) {
            return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
            if (reportedCameraMode == 1) {
                if (camera == 0) {
                    return 720;
                } else {
                    return 304;
                }
            } else {
                if (camera == 0) {
                    return 304;
                } else {
                    return 720;
                }
            }
        } else {
            return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
        }
    }

    @Override
    public int getRecordedVideoWidth(int camera) {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
        // Known cameras use the specs tables, and the rate-controlled model a fixed 1920x1080.
        // Other models use the native video format.
        if (cameraProtocol == 1) {
            return (camera == 0) ? dragoneye2VisualCameraSpecs.pixelsWide : dragoneye2ThermalCameraSpecs.pixelsWide;
        } else {
            if (cameraModelName == null) {
                return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                return (camera == 0) ? wirisProVisualCameraSpecs.pixelsWide : wirisProThermalCameraSpecs.pixelsWide;
            } else if (cameraModelName.equals("α7R IV")) {
                return 1920;
            } else {
                return app.videoFeed.nativeInterface.getWidthOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            }
        }
    }

    @Override
    public int getRecordedVideoHeight(int camera) {
        IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
        if (cameraProtocol == 1) {
            return (camera == 0) ? dragoneye2VisualCameraSpecs.pixelsHigh : dragoneye2ThermalCameraSpecs.pixelsHigh;
        } else {
            if (cameraModelName == null) {
                return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            } else if (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                return (camera == 0) ? wirisProVisualCameraSpecs.pixelsHigh : wirisProThermalCameraSpecs.pixelsHigh;
            } else if (cameraModelName.equals("α7R IV")) {
                return 1080;
            } else {
                return app.videoFeed.nativeInterface.getHeightOfFormat(app.videoFeed.nativeInterface.getSelectedFormat());
            }
        }
    }

    /**
     * Camera 1 exists only for cameraProtocol 1 or the dual-sensor model prefixes, and both
     * cameras need a camera message within 5 s.
     */
    @Override
    public boolean hasCamera(int camera) {
        if (camera == 0) {
            return ((System.currentTimeMillis() - lastTimeReceivedCameraMessage) < 5000) ? true : false;
        } else if (camera == 1) {
            return (((System.currentTimeMillis() - lastTimeReceivedCameraMessage) < 5000) && (cameraProtocol == 1 || (cameraModelName != null && (cameraModelName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraModelName.regionMatches(0, "WIRIS-Enterprise", 0, 16))))) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * For protocol 0, the rate-controlled model returns its photo or video specs for any index.
     * Any other model is treated as dual-sensor by index.
     */
    @Override
    public CameraSpecs getCameraSpecs(int camera) {
        if (cameraProtocol == 0) {
            if (cameraModelName != null && cameraModelName.equals("α7R IV")) {
                return (getCameraMode(0) == Drone.CameraMode.SHOOT_PHOTO) ? sonyA7RCameraSpecsPhoto : sonyA7RCameraSpecsVideo;
            } else if (camera == 0) {
                return wirisProVisualCameraSpecs;
            } else if (camera == 1) {
                return wirisProThermalCameraSpecs;
            } else {
                return CameraSpecs.default_CameraSpecs;
            }
        } else if (cameraProtocol == 1) {
            if (camera == 0) {
                return dragoneye2VisualCameraSpecs;
            } else if (camera == 1) {
                return dragoneye2ThermalCameraSpecs;
            } else {
                return CameraSpecs.default_CameraSpecs;
            }
        } else {
            return CameraSpecs.default_CameraSpecs;
        }
    }

    public String getCameraVendorNameOrNullIfUnknown() {
        if (cameraProtocol == 1) {
            return "NextVision";
        } else {
            return cameraVendorName;
        }
    }

    /**
     * cameraProtocol 1 maps the type byte to a name; other protocols use the model name.
     * Dual-sensor names get " Visible" or " Thermal" by index, while the single-sensor model has
     * no camera 1 name.
     */
    @Override
    public String getCameraNameOrNullIfUnknown(int camera) {
        String cameraName;
        if (cameraProtocol == 1) {
            if (nextvisionCameraType == 20) {
                cameraName = "Colibri HD Rev.B";
            } else if (nextvisionCameraType == 21) {
                cameraName = "Colibri-2";
            } else if (nextvisionCameraType == 23) {
                cameraName = "NightHawk-2";
            } else if (nextvisionCameraType == 25) {
                cameraName = "NightHawk-1 HD";
            } else if (nextvisionCameraType == 26) {
                cameraName = "Colibri HD";
            } else if (nextvisionCameraType == 27) {
                cameraName = "Colibri-2 (EXT)";
            } else if (nextvisionCameraType == 30) {
                cameraName = "DragonEye Day/IR";
            } else if (nextvisionCameraType == 31) {
                cameraName = "DragonEye Day x20";
            } else if (nextvisionCameraType == 128) {
                cameraName = "Colibri (SD Out) Back Comp";
            } else if (nextvisionCameraType == 133) {
                cameraName = "NightHawk-1 SD (EXT)";
            } else {
                cameraName = "Unknown Nextvision Camera (assuming Colibri-2)";
            }
        } else {
            cameraName = cameraModelName;
        }
        if (cameraName == null) {
            return null;
        } else if (cameraName.equals("α7R IV")) {
            return (camera == 0) ? cameraName : null;
        } else {
            return (camera == 0) ? ((cameraName + " Visible")) : ((cameraName + " Thermal"));
        }
    }

    /**
     * Only a protocol 0 camera with the matching vendor name reports its real mode. For every
     * other camera the mode is the local shootMode that the setters change.
     */
    @Override
    public CameraMode getCameraMode(int camera) {
        if (cameraProtocol == 0 && cameraVendorName != null && cameraVendorName.equals("Sony")) {
            if (reportedCameraMode == 0) {
                return Drone.CameraMode.SHOOT_PHOTO;
            } else if (reportedCameraMode == 1) {
                return Drone.CameraMode.RECORD_VIDEO;
            } else {
                return Drone.CameraMode.UNKNOWN;
            }
        } else {
            if (shootMode == 0) {
                return CameraMode.RECORD_VIDEO;
            } else  {
                return CameraMode.SHOOT_PHOTO;
            }
        }
    }

    /**
     * Stops photo capture first. Then it either asks the camera to switch modes (command 530,
     * param2 1) or just records video mode locally.
     */
    @Override
    public void setCameraModeRecord(int camera) {
        stopPhotoCamera(camera); //Turn off photo/interval photo mode
        if (cameraProtocol == 0 && cameraVendorName != null && cameraVendorName.equals("Sony")) {
            sendCommandLong(530, 0.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else {
            shootMode = 0;
        }
    }

    @Override
    public void setCameraModePhoto(int camera) {
        stopRecordingCamera(camera); //Turn off video/timelapse mode
        if (cameraProtocol == 0 && cameraVendorName != null && cameraVendorName.equals("Sony")) {
            sendCommandLong(530, 0.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else {
            shootMode = 1;
        }
    }

    /**
     * cameraProtocol 1 sends the start to both sensors (param3 0 and 1). Other cameras get command
     * 2500.
     */
    @Override
    public void startRecordingCamera(int camera) {
        if (cameraProtocol == 1) {
            sendCommandLong(203, 2.0f, 1.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 2.0f, 1.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            sendCommandLong(2500, 6.0f, 10.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_VIDEO_START_CAPTURE
        }
    }

    @Override
    public void stopRecordingCamera(int camera) {
        if (cameraProtocol == 1) {
            sendCommandLong(203, 2.0f, 0.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 2.0f, 0.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            sendCommandLong(2501, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);  //MAV_CMD_VIDEO_STOP_CAPTURE
        }
    }

    /**
     * The manual snapshot time is stamped first, so photos seen within 2 s are not mistaken for
     * interval shooting.
     */
    @Override
    public void startPhotoCamera(int camera) {
        lastTimeUserRequestedSnapshot = System.currentTimeMillis();
        if (cameraProtocol == 1) {
            sendCommandLong(203, 1.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 1.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            String cameraModelName = this.cameraModelName;
            if (cameraModelName != null && cameraModelName.equals("α7R IV")) {
                // The rate-controlled model receives an increasing sequence number in param4;
                // other models get 0.
                sendCommandLong(2000, 0.0f, (float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference(), 1.0f, startPhotoSequenceNumber, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_IMAGE_START_CAPTURE
                startPhotoSequenceNumber++;
            } else {
                sendCommandLong(2000, 0.0f, (float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference(), 1.0f, 0, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_IMAGE_START_CAPTURE
            }
        }
    }

    public void doNUC() {
        if (cameraProtocol == 1) {
            sendCommandLong(203, 11, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        }
    }

    /**
     * cameraProtocol 1 sends the stop to both sensors with the interval in ms. Other cameras get
     * command 2001.
     */
    @Override
    public void stopPhotoCamera(int camera) {
        if (cameraProtocol == 1) {
            sendCommandLong(203, 28, ((float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference())*1000.0f, 0.0f, 0.0f, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
            sendCommandLong(203, 28, ((float)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference())*1000.0f, 0.0f, 1.0f, Float.NaN, Float.NaN, Float.NaN, 1, 0, 0, IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        } else {
            sendCommandLong(2001, 0.0f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false); //MAV_CMD_IMAGE_STOP_CAPTURE
        }
    }

    /**
     * While shooting, returns the camera's own last photo time. Otherwise the caller's manual
     * trigger time is returned unchanged.
     */
    @Override
    public long getLastTimeCameraTookPhoto(int camera, long lastTimeManuallyTriggeredCamera) {
        if (camera0ShootingPhoto || camera0ShootingIntervalPhoto) {
            return lastTimeCamera0PhotoTaken;
        } else {
            return lastTimeManuallyTriggeredCamera;
        }
    }

    @Override
    public int getCameraIntervalPhotoPeriod(int camera) {
        return (int)StaticApp.getInstance().preferences.getTimeBetweenPhotosPreference();  
    }


    @Override
    public String getCameraShootModeString(int cameraIndex) {
        if (cameraIndex == 0) {
            if (camera0ShootingIntervalPhoto) {
                return "Interval";
            } else {
                return "Single";
            }
        } else if (cameraIndex == 1) {
            if (camera1ShootingIntervalPhoto) {
                return "Interval";
            } else {
                return "Single";
            }
        } else {
            return "Single";
        }
    }

    /**
     * Protocol 0 invalidates the camera parameters so they are read again, then sends command 530
     * with param2 1 and param6 2. Protocol 1 sends its display command with 0.
     */
    @Override
    public void setCameraThermalDisplayModeVisible(int cameraIndex) {
        if (cameraProtocol == 0) {
            int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
            wirisProParameters.invalidateAll();
            // MAV_CMD_SET_CAMERA_MODE
            sendCommandLong(530, Float.NaN, 1f, Float.NaN, Float.NaN, Float.NaN, 2f, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else if (cameraProtocol == 1) {
            sendCommandLong(203, 3,
                    0,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    1,
                    0,
                    0,
                    IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        }
    }

    /**
     * Same as the visible setter, with param2 0 and param6 1 for protocol 0, or 1 for protocol 1.
     */
    @Override
    public void setCameraThermalDisplayModeIr(int cameraIndex) {
        if (cameraProtocol == 0) {
            int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
            wirisProParameters.invalidateAll();
            // MAV_CMD_SET_CAMERA_MODE
            sendCommandLong(530, Float.NaN, 0f, Float.NaN, Float.NaN, Float.NaN, 1f, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
        } else if (cameraProtocol == 1) {
            sendCommandLong(203, 3,
                    1f,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    Float.NaN,
                    1,
                    0,
                    0,
                    IgnisPixhawkApplication.getInstance().cameraIpInterface.sendCameraAndGimbalControlThroughThis);
        }
    }

    /**
     * Invalidates the camera parameters and sends the same command as
     * setCameraThermalDisplayModeMsx, whatever the camera protocol.
     */
    @Override
    public void setCameraThermalDisplayModePip(int cameraIndex) {
        wirisProParameters.invalidateAll();
        // Find out what the old camera display mode was
        int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
        sendCommandLong(530, Float.NaN, 1f, Float.NaN, Float.NaN, 4f, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
    }

    @Override
    public void setCameraThermalDisplayModeMsx(int cameraIndex) {
        wirisProParameters.invalidateAll();
        // Find out what the old camera display mode was
        int oldCameraDisplayMode = (int)wirisProParameters.layoutMain.getLastValueS64();
        sendCommandLong(530, Float.NaN, 1f, Float.NaN, Float.NaN, 4f, Float.NaN, Float.NaN, systemIdOfCamera, componentIdOfCamera, 0, false);
    }

    /**
     * Total zoom is digital zoom times optical zoom.
     */
    @Override
    public float getCameraZoom(int cameraIndex) {
        return getCameraDigitalZoom(cameraIndex) * getCameraOpticalZoom(cameraIndex);
    }

    /**
     * For cameraProtocol 1, visual zoom beyond 20x optical counts as digital; for example, a 30x
     * field-of-view ratio gives 1.5. The thermal sensor's digital zoom compares its reported field
     * of view with the fixed widest one.
     */
    @Override
    public float getCameraDigitalZoom(int cameraIndex) {
        if (cameraProtocol == 1) {
            if (cameraIndex == 0) {
                float opticalZoom = (float)(Math.tan(dragoneye2VisualCameraSpecs.horizontalFov / 2.0) / Math.tan((nextvisionLastVisualHFov * Math.PI / 180.0) / 2.0));
                if (opticalZoom > 20f) {
                    return opticalZoom / 20f;
                } else {
                    return 1f;
                }
            } else {
                // Half of the thermal camera's widest horizontal field of view, in radians
                return (float)(Math.tan(0.4092797095926703) / Math.tan((nextvisionLastThermalHFov * Math.PI / 180.0) / 2.0));
            }
        } else {
            if (cameraIndex == 0) {
                return 1f;
            } else if (cameraIndex == 1) {
                String cameraTypeName = cameraModelName;
                if (reportedCameraZoomLevel != 0f && cameraTypeName != null) {
                    if (cameraTypeName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraTypeName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                        return reportedCameraZoomLevel;
                    } else {
                        return 1f;
                    }
                } else {
                    return 1f;
                }
            } else {
                return 1f;
            }
        }
    }

    /**
     * Optical zoom is a ratio of half-angle tangents. With the 62 degree visual spec and a
     * reported 31 degrees, tan 31 / tan 15.5 is about 0.601/0.277, or 2.17x, capped at 20. Other
     * protocols use the reported zoom only for the dual-sensor model prefixes.
     */
    @Override
    public float getCameraOpticalZoom(int cameraIndex) {
        if (cameraProtocol == 1) {
            if (cameraIndex == 0) {
                float opticalZoom = (float)(Math.tan(dragoneye2VisualCameraSpecs.horizontalFov / 2.0) / Math.tan((nextvisionLastVisualHFov * Math.PI / 180.0) / 2.0));
                if (opticalZoom > 20f) {
                    return 20f;
                } else {
                    return opticalZoom;
                }
            } else {
                return 1f;
            }
        } else {
            if (cameraIndex == 0) {
                String cameraTypeName = cameraModelName;
                if (reportedCameraZoomLevel != 0f && cameraTypeName != null) {
                    if (cameraTypeName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraTypeName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                        return reportedCameraZoomLevel;
                    } else {
                        return 1f;
                    }
                } else {
                    return 1f;
                }
            } else {
                return 1f;
            }
        }
    }

    /**
     * Maps a requested zoom to the value CAMERA_SETTINGS is compared against. Mode 0 uses slightly
     * offset values and other modes whole steps; for example, 2.2 gives 1.999 in mode 0 and 2.0
     * otherwise. Unknown models give 0.
     */
    private float convertDesiredZoomLevelToReportedZoomLevel(float desiredZoomLevel) {
        String cameraTypeName = cameraModelName;
        if (cameraTypeName == null) {
            return 0f;
        } else {
            if (cameraTypeName.regionMatches(0, "WIRIS-Pro", 0, 9) || cameraTypeName.regionMatches(0, "WIRIS-Enterprise", 0, 16)) {
                if (reportedCameraMode == 0) {
                    if (desiredZoomLevel <= 1.1) {
                        return 0.999f;
                    } else if (desiredZoomLevel <= 1.4) {
                        return 1.2020075f;
                    } else if (desiredZoomLevel <= 1.8) {
                        return 1.599f;
                    } else if (desiredZoomLevel <= 2.5) {
                        return 1.999f;
                    } else if (desiredZoomLevel <= 3.5) {
                        return 3.017868f;
                    } else if (desiredZoomLevel <= 4.5) {
                        return 3.999f;
                    } else if (desiredZoomLevel <= 5.5) {
                        return 4.999f;
                    } else if (desiredZoomLevel <= 7.0) {
                        return 6.1528463f;
                    } else if (desiredZoomLevel <= 9.0) {
                        return 7.999f;
                    } else {
                        return 9.999f;
                    }
                } else {
                    if (desiredZoomLevel <= 1.1) {
                        return 1.0f;
                    } else if (desiredZoomLevel <= 1.4) {
                        return 1.2f;
                    } else if (desiredZoomLevel <= 1.8) {
                        return 1.6f;
                    } else if (desiredZoomLevel <= 2.5) {
                        return 2.0f;
                    } else if (desiredZoomLevel <= 3.5) {
                        return 3.0f;
                    } else if (desiredZoomLevel <= 4.5) {
                        return 4.0f;
                    } else if (desiredZoomLevel <= 5.5) {
                        return 5.0f;
                    } else if (desiredZoomLevel <= 7.0) {
                        return 6.0f;
                    } else if (desiredZoomLevel <= 9.0) {
                        return 8.0f;
                    } else {
                        return 10.0f;
                    }
                }
            } else {
                return 0f;
            }
        }
    }

    /**
     * Protocol 0 zooms below 1 are raised to 1. update() sends the request and clears it once the
     * camera reports the level.
     */
    @Override
    public void setCameraZoom(int cameraIndex, float cameraZoom) {
        if (cameraProtocol == 0 && cameraZoom < 1f) {
            cameraZoom = 1f;
        }
        desiredCameraZoomLevel = cameraZoom;
    }

    /**
     * Speeds persist until replaced. The gimbal loop adds them to the wheel input on every pass.
     */
    @Override
    public void rotateGimbal0Speed(float pitchSpeed, float yawSpeed) {
        desiredGimbalPitchSpeed = pitchSpeed;
        desiredGimbalYawSpeed = yawSpeed;
    }

    @Override
    public long getLastTimeGimbalWasMoving() {
        return lastTimeGimbalWasMoving;
    }

    /**
     * Offset = actual home minus perceived home, where perceived is home, else takeoff, else the
     * current position. Example: perceived 45.0000 against actual 45.0001 gives +0.0001 degrees,
     * added to every reported latitude.
     */
    @Override
    public void calculateLatitudeLongitudeCorrectionFromActualHomePosition(double actualHomeLatitude, double actualHomeLongitude) {
        double perceivedHomeLatitude;
        if (!Double.isNaN(homeLat)) {
            perceivedHomeLatitude = homeLat;
        } else if (!Double.isNaN(takeoffLat)) {
            perceivedHomeLatitude = takeoffLat;
        } else {
            perceivedHomeLatitude = droneLat;
        }
        this.latOffset = actualHomeLatitude - perceivedHomeLatitude;

        double perceivedHomeLongitude;
        if (!Double.isNaN(homeLng)) {
            perceivedHomeLongitude = homeLng;
        } else if (!Double.isNaN(takeoffLng)) {
            perceivedHomeLongitude = takeoffLng;
        } else {
            perceivedHomeLongitude = droneLng;
        }
        this.lngOffset = actualHomeLongitude - perceivedHomeLongitude;
    }

    @Override
    public void zeroOutGpsCorrection() {
        latOffset = 0.0;
        lngOffset = 0.0;
    }

    public void rebootFlightController() {
        // MAV_CMD_PREFLIGHT_REBOOT_SHUTDOWN
        sendCommandLong(246, 1, 0, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void armMotors() {
        // MAV_CMD_COMPONENT_ARM_DISARM
        sendCommandLong(400, 1f, 0f, 0f, 0f, 0f, 0f, 0f, systemIdOfFlightController, 1, 0, false);
    }

    public void disarmMotors() {
        sendCommandLong(400, 0f, 0f, 0f, 0f, 0f, 0f, 0f, systemIdOfFlightController, 1, 0, false);
    }

    public void emergencyDisarmMotors() {
        // 21196 forces the disarm
        sendCommandLong(400, 0f, 21196f, 0f, 0f, 0f, 0f, 0f, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * Requires motors on. Firmware 0 switches to the auto takeoff sub-mode; firmware 1 only shows
     * a toast.
     */
    @Override
    public void startAutoTakeoff() {
        if (isMotorsOn()) {
            if (firmwareType == 0) {
                setModePx4(4, 2);
            } else if (firmwareType == 1) {
                StaticApp.toast("Auto Takeoff is not supported with Arducopter firmware");
            }
            lastTimeTriedToSwitchModes = System.currentTimeMillis();
        }
    }

    @Override
    public void startAutoLand() {
        if (isMotorsOn()) {
            if (firmwareType == 0) {
                setModePx4(4, 6);
            } else if (firmwareType == 1) {
                StaticApp.toast("Auto Land is not supported with Arducopter firmware");
            }
            lastTimeTriedToSwitchModes = System.currentTimeMillis();
        }
    }

    public void startRtl() {
        if (isMotorsOn()) {
            setModeRtl();
            lastTimeTriedToSwitchModes = System.currentTimeMillis();
        }
    }

    @Override
    public void stopAutoLandAndAutoTakeoff() {
        setModePosition();
        lastTimeTriedToSwitchModes = System.currentTimeMillis();
    }

    @Override
    public int getNumWaypointsReached() {
        return numWaypointsReached;
    }


    /**
     * Starts a mission upload. If anything mission-related is active, or the drone still holds
     * items, it only asks for the current mission to end and enqueues this list for update() to
     * retry. Otherwise it requires a flying drone, sends a cancelling MISSION_ACK and then
     * MISSION_COUNT, and enters state 1. The drone then requests the items one at a time, and
     * update() answers each request.
     */
    @Override
    public void startWaypoints(ArrayList<Waypoint> waypoints, float approachSpeed) {

        if (desiredWaypointsState != 0 ||
            isFollowingWaypoints() ||
            numMissionItemsOnDrone != 0) {
            // Cancel current waypoints
            startWaypointsStatus = "Stopping current mission";
            startWaypointStatusTimeMillis = System.currentTimeMillis();
            desiredWaypointsState = 0;
            enqueuedWaypointMission = waypoints;
            return;
        }

        enqueuedWaypointMission = null;

        if (waypoints == null || waypoints.size() == 0) {
            startWaypointsStatus = "Nothing to upload";
            startWaypointStatusTimeMillis = System.currentTimeMillis();
            return;
        }

        if (isFlying()) {
            waypointsToUploadToDrone = waypoints;
        } else {
            startWaypointsStatus = "Drone must be flying";
            startWaypointStatusTimeMillis = System.currentTimeMillis();
            return;
        }

        // Notify waypoints that they are about to start
        for (int i = 0; i < waypointsToUploadToDrone.size(); i++) {
            waypointsToUploadToDrone.get(i).notifyStarting();
        }

        updatePacketConstructionBuffer.addInt8(systemIdOfFlightController);
        updatePacketConstructionBuffer.addInt8(1);
        updatePacketConstructionBuffer.addInt8(15);
        sendMavlinkPacket(updatePacketConstructionBuffer, 47, false);

        startWaypointsStatus = "Initiating Upload";
        startWaypointStatusTimeMillis = System.currentTimeMillis();
        // A preference value of 0 selects the safe path to the first waypoint.
        uploadSafePathToFirstWaypoint = StaticApp.getInstance().preferences.getGotoFirstWaypointModePreference() == 0;

        // Announce the number of mission items to upload (MISSION_COUNT)
        int numMissionItemsInMission = waypointsToUploadToDrone.size();
        // Preamble items: 2, plus 1 on firmware 0 for the speed item, plus 1 for the safe path.
        // This count must match the one used in the request and progress handlers. Example: 6
        // waypoints on firmware 0 with the safe path give 10 items.
        int numSafetyWaypoints = 2;
        if (firmwareType == 0) {
            numSafetyWaypoints += 1;
        }
        if (uploadSafePathToFirstWaypoint) {
            numSafetyWaypoints++;
        }
        numMissionItemsInMission += numSafetyWaypoints;
        updatePacketConstructionBuffer.addInt16LE(numMissionItemsInMission);
        updatePacketConstructionBuffer.add((byte)systemIdOfFlightController);
        updatePacketConstructionBuffer.add((byte)1);
        sendMavlinkPacket(updatePacketConstructionBuffer, 44, false);
        desiredWaypointsState = 1;

    }

    @Override
    public void stopWaypoints() {
        desiredWaypointsState = 0;
    }

    @Override
    public String getStartWaypointsStatus() {
        return startWaypointsStatus;
    }

    @Override
    public long getStartWaypointsStatusTimeMillis() {
        return startWaypointStatusTimeMillis;
    }

    @Override
    public boolean hasPrimaryVideo() {
        long timeSinceLastPrimaryVideoFrame = System.currentTimeMillis() - IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.lastTimeReceivedFrame();
        return timeSinceLastPrimaryVideoFrame < 1000L;
    }

    @Override
    public boolean hasSecondaryVideo() {
        return false;
    }

    /**
     * A new Surface is created only for a new texture. The previous one is released after the
     * native side has switched to the new one.
     */
    @Override
    public void initializePrimaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        if (surfaceTexture != primarySurfaceTexture) {
            Surface oldSurface = primarySurface;
            primarySurface = new Surface(surfaceTexture);
            primarySurfaceTexture = surfaceTexture;
            IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.setPreviewSurface(primarySurface);
            if (oldSurface != null) {
                oldSurface.release();
            }
        }
    }

    @Override
    public void initializeSecondaryVideoDisplay(Activity activity, SurfaceTexture surfaceTexture, int width, int height) {
        ;
    }

    /**
     * Detaches the preview from the native side before releasing the surface.
     */
    @Override
    public void removePrimaryVideoDisplay() {
        Surface oldSurface = primarySurface;
        primarySurfaceTexture = null;
        primarySurface = null;
        IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.setPreviewSurface(null);
        if (oldSurface != null) {
            oldSurface.release();
        }
    }

    @Override
    public void removeSecondaryVideoDisplay() {

        IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.setPreviewSurface(null);
    }

    @Override
    public void requestPrimaryVideoBitmap() {

    }

    @Override
    public void requestSecondaryVideoBitmap() {

    }

    @Override
    public boolean getCameraIsThermalCamera(int cameraIndex) {
        return false;
    }

    @Override
    public void setCameraFocusPoint(int cameraIndex, float x, float y) {
        ;
    }

    @Override
    public boolean getCameraAutoExposureLock(int cameraIndex) {
        return false;
    }

    @Override
    public void setCameraAutoExposureLock(int cameraIndex, boolean lockExposure) {
        ;
    }

    public void disconnect() {
        ;
    }

    @Override
    public String getModelName() {
        return "Mavlink Drone";
    }

    @Override
    public String getModelNameLocalized() {
        return "Mavlink Drone";
    }

    @Override
    public String getRemoteControllerName() {
        return "";
    }

    @Override
    public String getDroneName() {
        return "";
    }

    @Override
    public String getFlightControllerSerialNumber() {
        return "";
    }

    @Override
    public String getRemoteControllerSerialNumber() {
        return "";
    }

    @Override
    public String getRemoteControllerFirmwareVersion() {
        return "";
    }

    @Override
    public boolean isImuPreheating() {
        return false;
    }

    @Override
    public boolean isWaypointMissionFailed() {
        return false;
    }

}
