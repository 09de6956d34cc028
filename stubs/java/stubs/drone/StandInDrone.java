// Stand-in for a real drone's flight controller (a device that cannot be had here). It speaks
// MAVLink over UDP or TCP on this machine, encoding and decoding with the dronefleet MAVLink
// library, flies a simple model of itself, acks the commands it is sent and applies them, keeps a
// parameter table, takes mission uploads, and records every message it receives.
// Run alone: java -cp <classpath> stubs.drone.StandInDrone [--firmware px4|ardupilot] [--tcp PORT]
package stubs.drone;

import io.dronefleet.mavlink.MavlinkConnection;
import io.dronefleet.mavlink.MavlinkMessage;
import io.dronefleet.mavlink.common.Attitude;
import io.dronefleet.mavlink.common.BatteryStatus;
import io.dronefleet.mavlink.common.CameraCaptureStatus;
import io.dronefleet.mavlink.common.CameraInformation;
import io.dronefleet.mavlink.common.CameraMode;
import io.dronefleet.mavlink.common.CameraSettings;
import io.dronefleet.mavlink.common.CommandAck;
import io.dronefleet.mavlink.common.CommandInt;
import io.dronefleet.mavlink.common.CommandLong;
import io.dronefleet.mavlink.common.ExtendedSysState;
import io.dronefleet.mavlink.common.GimbalDeviceSetAttitude;
import io.dronefleet.mavlink.common.MountOrientation;
import io.dronefleet.mavlink.common.GlobalPositionInt;
import io.dronefleet.mavlink.common.GpsFixType;
import io.dronefleet.mavlink.common.GpsRawInt;
import io.dronefleet.mavlink.common.HomePosition;
import io.dronefleet.mavlink.common.MavLandedState;
import io.dronefleet.mavlink.common.MavMissionResult;
import io.dronefleet.mavlink.common.MavParamType;
import io.dronefleet.mavlink.common.MissionAck;
import io.dronefleet.mavlink.common.MissionCount;
import io.dronefleet.mavlink.common.MissionRequestList;
import io.dronefleet.mavlink.common.MissionClearAll;
import io.dronefleet.mavlink.common.MissionItem;
import io.dronefleet.mavlink.common.MissionItemInt;
import io.dronefleet.mavlink.common.MissionRequestInt;
import io.dronefleet.mavlink.common.ParamAck;
import io.dronefleet.mavlink.common.ParamExtAck;
import io.dronefleet.mavlink.common.ParamExtRequestList;
import io.dronefleet.mavlink.common.ParamExtRequestRead;
import io.dronefleet.mavlink.common.ParamExtSet;
import io.dronefleet.mavlink.common.ParamExtValue;
import io.dronefleet.mavlink.common.MavParamExtType;
import io.dronefleet.mavlink.common.ParamRequestList;
import io.dronefleet.mavlink.common.ParamRequestRead;
import io.dronefleet.mavlink.common.ParamSet;
import io.dronefleet.mavlink.common.ParamValue;
import io.dronefleet.mavlink.common.AdsbVehicle;
import io.dronefleet.mavlink.common.EncapsulatedData;
import io.dronefleet.mavlink.common.Statustext;
import io.dronefleet.mavlink.common.MavSeverity;
import io.dronefleet.mavlink.common.RcChannels;
import io.dronefleet.mavlink.ardupilotmega.MagCalProgress;
import io.dronefleet.mavlink.common.MagCalStatus;
import io.dronefleet.mavlink.common.StorageInformation;
import io.dronefleet.mavlink.common.StorageStatus;
import io.dronefleet.mavlink.common.StorageType;
import io.dronefleet.mavlink.common.SysStatus;
import io.dronefleet.mavlink.common.V2Extension;
import io.dronefleet.mavlink.minimal.Heartbeat;
import io.dronefleet.mavlink.minimal.MavAutopilot;
import io.dronefleet.mavlink.minimal.MavModeFlag;
import io.dronefleet.mavlink.minimal.MavState;
import io.dronefleet.mavlink.minimal.MavType;
import io.dronefleet.mavlink.util.EnumValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInDrone implements AutoCloseable {
    public static final int ARDUPILOT = 1, PX4 = 0;
    // ArduCopter modes and PX4 main/sub modes the app switches between
    public static final int COPTER_AUTO = 3, COPTER_GUIDED = 4, COPTER_RTL = 6, COPTER_LAND = 9, COPTER_POSHOLD = 16;
    public static final int ACCEPTED = 0, DENIED = 2; // MAV_RESULT
    public static final int PX4_POSITION = 3, PX4_AUTO = 4, PX4_TAKEOFF = 2, PX4_MISSION = 4, PX4_RTL = 5, PX4_LAND = 6;

    public final int firmware;
    public final int systemId = 1, componentId = 1, gimbalComponentId = 154, cameraComponentId = 100, smartBatteryComponentId = 0xB4;

    // State, in degrees, metres, m/s and volts
    public double lat = 45.5, lng = -73.6, homeLat = 45.5, homeLng = -73.6, altitude = 0, targetAltitude = 0;
    public double vNorth, vEast, vDown, yawDegrees = 90;
    public double gimbalPitch = 0, gimbalYaw = 0, gimbalPitchRate = 0, gimbalYawRate = 0;
    /** The pilot's transmitter sticks and switches, in microseconds. */
    public final int[] rcChannels = {1500, 1500, 1000, 1500, 1100, 1500, 1500, 1500};
    /** Compass calibration progress in percent, -1 when not calibrating. */
    public int compassCalibration = -1;
    /** Aircraft the drone's ADS-B receiver hears: icao, latitude, longitude, altitude in metres. */
    public final List<double[]> traffic = Collections.synchronizedList(new ArrayList<>());
    private final List<String> statusTexts = Collections.synchronizedList(new ArrayList<>());
    public double voltage = 16.4;
    public int batteryPercent = 87, satellites = 14;
    public boolean armed = false;
    public int customMode = COPTER_POSHOLD, px4MainMode = PX4_POSITION, px4SubMode = 0;
    /** Parameter values as sent on the wire: integer parameters carry their int's bytes. */
    public final Map<String, Float> parameters = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The gimbal component's parameters, in its index order. */
    public final Map<String, Float> gimbalParameters = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, MavParamType> parameterTypes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The camera component, a dual visible and thermal camera: zoom, mode, capture and storage. */
    public static final String CAMERA_VENDOR = "WORKSWELL", CAMERA_MODEL = "WIRIS-Pro";
    public float cameraZoom = 1, photoInterval = 0;
    /** MAVLink camera mode (0 image, 1 video) and the display layout SET_CAMERA_MODE last gave. */
    public int cameraMode = 1, cameraDisplay = 0, imageCount = 0;
    public boolean recording = false, shootingPhotos = false;
    private long recordingSince = 0;
    public double storageFreeMiB = 28000;
    /**
     * With nextVision the camera is instead a NextVision gimbal camera: it reports itself in
     * V2_EXTENSION messages and takes DO_DIGICAM_CONTROL sub-commands for gimbal and zoom.
     */
    public boolean nextVision = false;
    /** The widest visible field of view in degrees; the NextVision zoom direction: 0 stop, 1 in, 2 out. */
    public static final float WIDEST_FIELD_OF_VIEW = 62;
    private int zoomDirection = 0;
    private long zoomDirectionSince = System.currentTimeMillis();
    /** The camera's extended parameters, all uint8: name to value. */
    public final Map<String, Integer> cameraParameters = Collections.synchronizedMap(new LinkedHashMap<>(Map.of("LAYOUT_MAIN", 0)));
    /** A payload on the drone's data relay (component 0x3D), or null. */
    public stubs.payload.StandInPayload payload;
    public final int payloadComponentId = 0x3D;
    public final List<MissionItemInt> mission = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean missionStarted = false;
    /** Every message received, in order. */
    public final List<MavlinkMessage<?>> received = Collections.synchronizedList(new ArrayList<>());

    private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    private final MavlinkConnection encoder = MavlinkConnection.create(new ByteArrayInputStream(new byte[0]), encoded);
    private volatile boolean running = true;
    private final List<Thread> threads = new ArrayList<>();
    private DatagramSocket udp;
    private InetSocketAddress udpPeer;
    private ServerSocket tcpServer;
    private volatile OutputStream streamOut;
    private int gcsSystem = 255, gcsComponent = 190;
    private int missionCount = 0;

    public StandInDrone(int firmware) {
        this.firmware = firmware;
        // The flight controller's and the gimbal's parameter tables, as they ship
        load(firmware == PX4 ? "px4.params" : "arducopter.params", parameters);
        load("gimbal.params", gimbalParameters);
    }

    private void load(String table, Map<String, Float> into) {
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(StandInDrone.class.getResourceAsStream(table)))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("#") || !line.contains(",")) continue;
                String[] fields = line.split(",");
                boolean integer = fields.length > 2 && fields[2].equals("INT32");
                into.put(fields[0], integer ? Float.intBitsToFloat(Integer.parseInt(fields[1])) : Float.parseFloat(fields[1]));
                parameterTypes.put(fields[0], integer ? MavParamType.MAV_PARAM_TYPE_INT32 : MavParamType.MAV_PARAM_TYPE_REAL32);
            }
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("no parameter table " + table, e);
        }
    }

    /**
     * MAVLink over UDP: listens on listenPort, sends to the app at appPort on this machine.
     */
    public StandInDrone udp(int listenPort, int appPort) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort));
        udpPeer = new InetSocketAddress(InetAddress.getLoopbackAddress(), appPort);
        thread(() -> {
            byte[] buffer = new byte[2048];
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(packet);
                } catch (IOException e) {
                    return;
                }
                if (appPort == 0) udpPeer = (InetSocketAddress) packet.getSocketAddress();
                readAll(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
            }
        });
        return this;
    }

    /**
     * MAVLink over TCP: serves one app connection at a time on port.
     */
    public StandInDrone tcp(int port) throws IOException {
        tcpServer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        thread(() -> {
            while (running) {
                try (Socket socket = tcpServer.accept()) {
                    streamOut = socket.getOutputStream();
                    readAll(socket.getInputStream());
                } catch (IOException e) {
                    if (!running) return;
                } finally {
                    streamOut = null;
                }
            }
        });
        return this;
    }

    /**
     * MAVLink over a byte stream pair, such as a serial port or a Bluetooth socket.
     */
    public StandInDrone stream(InputStream fromApp, OutputStream toApp) {
        streamOut = toApp;
        thread(() -> readAll(fromApp));
        return this;
    }

    /**
     * Starts flying and reporting: ten model steps a second, heartbeat once a second.
     */
    public StandInDrone start() {
        thread(() -> {
            for (int tick = 0; running; tick++) {
                step(0.1);
                try {
                    if (tick % 10 == 0) sendHeartbeat();
                    if (tick % 2 == 0) sendStatus();
                    Thread.sleep(100);
                } catch (Exception e) {
                    if (!running) return;
                }
            }
        });
        return this;
    }

    private void thread(Runnable body) {
        Thread thread = new Thread(body, "stand-in drone");
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private void readAll(InputStream in) {
        MavlinkConnection decoder = MavlinkConnection.create(in, OutputStream.nullOutputStream());
        try {
            for (MavlinkMessage<?> message = decoder.next(); message != null; message = decoder.next()) {
                received.add(message);
                try {
                    handle(message);
                } catch (IOException e) {
                    // the reply could not be sent; the app asks again
                }
            }
        } catch (IOException e) {
            // end of this datagram or connection
        }
    }

    public synchronized boolean isFlying() {
        return armed && altitude > 0.2;
    }

    private boolean inMode(int copterMode, int px4Sub) {
        return firmware == ARDUPILOT ? customMode == copterMode : px4MainMode == PX4_AUTO && px4SubMode == px4Sub;
    }

    /**
     * The flight model: climbs to the take-off height, flies missions and home at 5 m/s,
     * descends at 1.5 m/s when landing and disarms on the ground.
     */
    synchronized void step(double seconds) {
        gimbalPitch = Math.max(-90, Math.min(30, gimbalPitch + gimbalPitchRate * seconds));
        gimbalYaw += gimbalYawRate * seconds;
        vNorth = vEast = vDown = 0;
        if (!armed) return;
        double goalLat = lat, goalLng = lng;
        boolean descend = inMode(COPTER_LAND, PX4_LAND);
        if (inMode(COPTER_RTL, PX4_RTL)) {
            goalLat = homeLat;
            goalLng = homeLng;
            descend = distanceTo(homeLat, homeLng) < 1;
        } else if (missionStarted && inMode(COPTER_AUTO, PX4_MISSION) && !mission.isEmpty()) {
            // Only the last item's position is flown to, in a straight line, and no item's command
            // is acted on, whereas a real autopilot works through the items in order.
            MissionItemInt last = mission.get(mission.size() - 1);
            goalLat = last.x() / 1e7;
            goalLng = last.y() / 1e7;
            targetAltitude = Math.max(targetAltitude, last.z());
        }
        double distance = distanceTo(goalLat, goalLng);
        if (distance > 0.01) {
            double move = Math.min(distance, 5 * seconds) / distance;
            double dLat = (goalLat - lat) * move, dLng = (goalLng - lng) * move;
            vNorth = dLat * 111320 / seconds;
            vEast = dLng * 111320 * Math.cos(Math.toRadians(lat)) / seconds;
            lat += dLat;
            lng += dLng;
        }
        double goalAltitude = descend ? 0 : targetAltitude;
        double climb = Math.max(-1.5 * seconds, Math.min(2 * seconds, goalAltitude - altitude));
        vDown = -climb / seconds;
        altitude += climb;
        voltage = Math.max(13.2, voltage - 0.0005 * seconds);
        if (descend && altitude <= 0.01) {
            altitude = 0;
            armed = false;
            targetAltitude = 0;
        }
    }

    private double distanceTo(double toLat, double toLng) {
        double dy = (toLat - lat) * 111320, dx = (toLng - lng) * 111320 * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dx * dx + dy * dy);
    }

    synchronized void handle(MavlinkMessage<?> message) throws IOException {
        Object payload = message.getPayload();
        if (!(payload instanceof Heartbeat)) {
            gcsSystem = message.getOriginSystemId();
            gcsComponent = message.getOriginComponentId();
        }
        if (payload instanceof CommandLong && ((CommandLong) payload).targetComponent() == cameraComponentId) {
            CommandLong c = (CommandLong) payload;
            int result = cameraCommand(c.command().value(), c.param1(), c.param2(), c.param3(), Float.isNaN(c.param6()) ? c.param5() : c.param6());
            send(cameraComponentId, CommandAck.builder().command(c.command()).result(EnumValue.create(result)).targetSystem(gcsSystem).targetComponent(gcsComponent).build());
        } else if (payload instanceof CommandLong) {
            CommandLong c = (CommandLong) payload;
            int result = command(c.command().value(), c.param1(), c.param2(), c.param3(), c.param7());
            send(CommandAck.builder().command(c.command()).result(EnumValue.create(result)).targetSystem(gcsSystem).targetComponent(gcsComponent).build());
        } else if (payload instanceof CommandInt) {
            CommandInt c = (CommandInt) payload;
            int result = command(c.command().value(), c.param1(), c.param2(), c.param3(), c.z());
            send(CommandAck.builder().command(c.command()).result(EnumValue.create(result)).targetSystem(gcsSystem).targetComponent(gcsComponent).build());
        } else if (payload instanceof GimbalDeviceSetAttitude) {
            GimbalDeviceSetAttitude g = (GimbalDeviceSetAttitude) payload;
            gimbalPitchRate = Math.toDegrees(g.angularVelocityY());
            gimbalYawRate = Math.toDegrees(g.angularVelocityZ());
        } else if (payload instanceof ParamRequestList) {
            int component = ((ParamRequestList) payload).targetComponent() == gimbalComponentId ? gimbalComponentId : componentId;
            List<String> names;
            synchronized (table(component)) {
                names = new ArrayList<>(table(component).keySet());
            }
            for (String name : names) sendParameter(component, name);
        } else if (payload instanceof ParamRequestRead) {
            ParamRequestRead r = (ParamRequestRead) payload;
            int component = r.targetComponent() == gimbalComponentId ? gimbalComponentId : componentId;
            List<String> names = new ArrayList<>(table(component).keySet());
            String name = r.paramIndex() >= 0 && r.paramIndex() < names.size() ? names.get(r.paramIndex()) : r.paramId();
            if (table(component).containsKey(name)) sendParameter(component, name);
        } else if (payload instanceof ParamSet) {
            ParamSet s = (ParamSet) payload;
            int component = s.targetComponent() == gimbalComponentId ? gimbalComponentId : componentId;
            // A name not yet in the table is added as a new parameter and echoed back, whereas
            // ArduPilot and PX4 ignore PARAM_SET for a parameter they do not have.
            table(component).put(s.paramId(), s.paramValue());
            parameterTypes.put(s.paramId(), s.paramType().entry() != null ? s.paramType().entry() : MavParamType.MAV_PARAM_TYPE_REAL32);
            sendParameter(component, s.paramId());
        } else if (payload instanceof EncapsulatedData && this.payload != null) {
            // The relay carries the app's frame from the first byte, the sequence field included
            EncapsulatedData e = (EncapsulatedData) payload;
            byte[] bytes = new byte[2 + e.data().length];
            bytes[0] = (byte) e.seqnr();
            bytes[1] = (byte) (e.seqnr() >> 8);
            System.arraycopy(e.data(), 0, bytes, 2, e.data().length);
            this.payload.receive(bytes, 0, bytes.length);
        } else if (payload instanceof ParamExtRequestList) {
            for (String name : new ArrayList<>(cameraParameters.keySet())) sendCameraParameter(name);
        } else if (payload instanceof ParamExtRequestRead) {
            ParamExtRequestRead r = (ParamExtRequestRead) payload;
            List<String> names = new ArrayList<>(cameraParameters.keySet());
            String name = r.paramIndex() >= 0 && r.paramIndex() < names.size() ? names.get(r.paramIndex()) : r.paramId();
            if (cameraParameters.containsKey(name)) sendCameraParameter(name);
        } else if (payload instanceof ParamExtSet) {
            // The value field's first byte holds a uint8 value; the frame's trailing zeros are cut
            ParamExtSet s = (ParamExtSet) payload;
            byte[] raw = message.getRawBytes();
            int valueAt = 10 + 18;
            boolean known = cameraParameters.containsKey(s.paramId());
            if (known) cameraParameters.put(s.paramId(), valueAt < 10 + (raw[1] & 0xFF) ? raw[valueAt] & 0xFF : 0);
            send2(cameraComponentId, ParamExtAck.builder().paramId(s.paramId()).paramValue(s.paramValue()).paramType(MavParamExtType.MAV_PARAM_EXT_TYPE_UINT8)
                    .paramResult(known ? ParamAck.PARAM_ACK_ACCEPTED : ParamAck.PARAM_ACK_FAILED).build());
        } else if (payload instanceof MissionRequestList) {
            // Only the count is served: no branch answers the MISSION_REQUEST_INT that follows, so
            // a download gets no items, whereas a real autopilot sends each item on request.
            send(MissionCount.builder().targetSystem(gcsSystem).targetComponent(gcsComponent).count(mission.size()).build());
        } else if (payload instanceof MissionClearAll) {
            mission.clear();
            missionStarted = false;
            acceptMission();
        } else if (payload instanceof MissionCount) {
            missionCount = ((MissionCount) payload).count();
            mission.clear();
            missionStarted = false;
            if (missionCount > 0) requestMissionItem(0);
            else acceptMission();
        } else if (payload instanceof MissionItemInt || payload instanceof MissionItem) {
            MissionItemInt item = payload instanceof MissionItemInt ? (MissionItemInt) payload : toInt((MissionItem) payload);
            if (item.seq() == mission.size()) mission.add(item);
            if (mission.size() < missionCount) {
                requestMissionItem(mission.size());
            } else {
                acceptMission();
            }
        }
    }

    private static MissionItemInt toInt(MissionItem m) {
        return MissionItemInt.builder().seq(m.seq()).frame(m.frame()).command(m.command()).current(m.current()).autocontinue(m.autocontinue())
                .param1(m.param1()).param2(m.param2()).param3(m.param3()).param4(m.param4())
                .x((int) Math.round(m.x() * 1e7)).y((int) Math.round(m.y() * 1e7)).z(m.z()).build();
    }

    private void acceptMission() throws IOException {
        send(MissionAck.builder().targetSystem(gcsSystem).targetComponent(gcsComponent).type(MavMissionResult.MAV_MISSION_ACCEPTED).build());
    }

    private void requestMissionItem(int seq) throws IOException {
        send(MissionRequestInt.builder().targetSystem(gcsSystem).targetComponent(gcsComponent).seq(seq).build());
    }

    /**
     * Applies one command; returns its MAV_RESULT.
     */
    private int command(int command, float p1, float p2, float p3, float p7) {
        if (command == 400) {
            boolean arm = p1 == 1;
            if (!arm && isFlying() && p2 != 21196) return DENIED;
            // Arming is accepted in any state here, with no pre-arm checks, unlike ArduPilot and
            // PX4, which deny arming while a pre-arm check fails.
            armed = arm;
            if (arm) {
                homeLat = lat;
                homeLng = lng;
            } else {
                altitude = 0;
                targetAltitude = 0;
            }
            return ACCEPTED;
        }
        switch (command) {
            case 176: // MAV_CMD_DO_SET_MODE
                if (firmware == ARDUPILOT) {
                    // Any mode number is taken as given and the base-mode flags in param1 are
                    // ignored, whereas ArduCopter and PX4 deny an unknown mode or one whose
                    // requirements, such as a position fix, are not met.
                    customMode = (int) p2;
                } else {
                    px4MainMode = (int) p2;
                    px4SubMode = (int) p3;
                    if (px4MainMode == PX4_AUTO && px4SubMode == PX4_TAKEOFF) {
                        if (!armed) armed = true;
                        targetAltitude = 10;
                    }
                }
                if (inMode(COPTER_AUTO, PX4_MISSION)) missionStarted = !mission.isEmpty();
                return ACCEPTED;
            case 22: // MAV_CMD_NAV_TAKEOFF
                if (!armed) return DENIED;
                targetAltitude = p7 > 0 ? p7 : 10;
                return ACCEPTED;
            case 21: // MAV_CMD_NAV_LAND
                if (firmware == ARDUPILOT) customMode = COPTER_LAND;
                else { px4MainMode = PX4_AUTO; px4SubMode = PX4_LAND; }
                return ACCEPTED;
            case 20: // MAV_CMD_NAV_RETURN_TO_LAUNCH
                if (firmware == ARDUPILOT) customMode = COPTER_RTL;
                else { px4MainMode = PX4_AUTO; px4SubMode = PX4_RTL; }
                return ACCEPTED;
            case 205: // MAV_CMD_DO_MOUNT_CONTROL: pitch and yaw in degrees
                gimbalPitch = p1;
                gimbalYaw = p3;
                return ACCEPTED;
            case 241: // MAV_CMD_PREFLIGHT_CALIBRATION; PX4 reports its progress in status texts
                if (firmware == PX4 && p2 == 1) {
                    statusTexts.add("[cal] calibration started: 2 mag");
                    for (int pct = 25; pct <= 100; pct += 25) statusTexts.add("[cal] progress <" + pct + ">");
                    statusTexts.add("[cal] calibration done: mag");
                }
                return ACCEPTED;
            case 42424: // MAV_CMD_DO_START_MAG_CAL
                compassCalibration = 0;
                return ACCEPTED;
            case 42425: // MAV_CMD_DO_ACCEPT_MAG_CAL
            case 42426: // MAV_CMD_DO_CANCEL_MAG_CAL
                compassCalibration = -1;
                return ACCEPTED;
            case 300: // MAV_CMD_MISSION_START
                missionStarted = !mission.isEmpty();
                return missionStarted ? ACCEPTED : DENIED;
            case 203: // MAV_CMD_DO_DIGICAM_CONTROL: NextVision sub-commands in param1
                if (nextVision && p1 == 0) {
                    // gimbal: 5 gives the pitch from the horizon, 4 from the vehicle, plus 90
                    gimbalPitch = p2 == 4 ? p3 - 90 : p3;
                } else if (nextVision && p1 == 23) {
                    zoom();
                    zoomDirection = (int) p2;
                } else if (nextVision && p1 == 2) {
                    if (p2 == 1 && !recording) recordingSince = System.currentTimeMillis();
                    recording = p2 == 1;
                }
                return ACCEPTED;
            case 246: // MAV_CMD_PREFLIGHT_REBOOT_SHUTDOWN
                return armed ? DENIED : ACCEPTED;
            // Unknown command ids are accepted too, where ArduPilot and PX4 answer
            // MAV_RESULT_UNSUPPORTED.
            default:
                // gimbal, zoom, camera and calibration commands: taken as given
                return ACCEPTED;
        }
    }

    /**
     * Applies one command sent to the camera component, answering the requests it makes; returns
     * its MAV_RESULT.
     */
    private int cameraCommand(int command, float p1, float p2, float p3, float p56) throws IOException {
        long now = System.currentTimeMillis() % 100000000;
        switch (command) {
            case 521: // MAV_CMD_REQUEST_CAMERA_INFORMATION
                send2(cameraComponentId, CameraInformation.builder().timeBootMs(now).vendorName(CAMERA_VENDOR.getBytes()).modelName(CAMERA_MODEL.getBytes())
                        .focalLength(13).sensorSizeH(10.9f).sensorSizeV(8.7f).resolutionH(1280).resolutionV(1024).build());
                return ACCEPTED;
            case 522: // MAV_CMD_REQUEST_CAMERA_SETTINGS
                send2(cameraComponentId, CameraSettings.builder().timeBootMs(now).modeId(EnumValue.create(cameraMode)).zoomlevel(cameraZoom).focuslevel(Float.NaN).build());
                return ACCEPTED;
            case 525: // MAV_CMD_REQUEST_STORAGE_INFORMATION: one SD card, id 1
                send2(cameraComponentId, StorageInformation.builder().timeBootMs(now).storageId((int) p1).storageCount(1)
                        .status(p1 == 1 ? StorageStatus.STORAGE_STATUS_READY : StorageStatus.STORAGE_STATUS_NOT_SUPPORTED).type(p1 == 1 ? StorageType.STORAGE_TYPE_SD : StorageType.STORAGE_TYPE_UNKNOWN)
                        .totalCapacity(p1 == 1 ? 30000 : 0).usedCapacity(p1 == 1 ? (float) (30000 - storageFreeMiB) : 0).availableCapacity(p1 == 1 ? (float) storageFreeMiB : 0).build());
                return ACCEPTED;
            case 527: // MAV_CMD_REQUEST_CAMERA_CAPTURE_STATUS
                send2(cameraComponentId, CameraCaptureStatus.builder().timeBootMs(now).imageStatus(shootingPhotos ? (photoInterval > 0 ? 3 : 1) : 0).videoStatus(recording ? 1 : 0)
                        .imageInterval(photoInterval).recordingTimeMs(recording ? System.currentTimeMillis() - recordingSince : 0).availableCapacity((float) storageFreeMiB).imageCount(imageCount).build());
                return ACCEPTED;
            case 203: // MAV_CMD_DO_DIGICAM_CONTROL: the zoom level in param2
                if (!Float.isNaN(p2)) cameraZoom = Math.max(1, p2);
                return ACCEPTED;
            case 530: // MAV_CMD_SET_CAMERA_MODE: the display layout in param5 or param6
                if (!Float.isNaN(p2)) cameraMode = (int) p2;
                if (!Float.isNaN(p56)) cameraDisplay = (int) p56;
                return ACCEPTED;
            case 2000: // MAV_CMD_IMAGE_START_CAPTURE: interval in param2, count in param3
                shootingPhotos = true;
                photoInterval = p3 == 1 ? 0 : p2;
                imageCount++;
                storageFreeMiB -= 8;
                return ACCEPTED;
            case 2001: // MAV_CMD_IMAGE_STOP_CAPTURE
                shootingPhotos = false;
                photoInterval = 0;
                return ACCEPTED;
            case 2500: // MAV_CMD_VIDEO_START_CAPTURE
                if (!recording) recordingSince = System.currentTimeMillis();
                recording = true;
                return ACCEPTED;
            case 2501: // MAV_CMD_VIDEO_STOP_CAPTURE
                recording = false;
                return ACCEPTED;
            default:
                // menu keys and other camera controls: taken as given
                return ACCEPTED;
        }
    }

    /**
     * Brings the NextVision zoom up to now: it doubles each second while zooming in, halves while
     * zooming out, between 1x and 30x.
     */
    private synchronized void zoom() {
        long now = System.currentTimeMillis();
        double seconds = (now - zoomDirectionSince) / 1000.0;
        if (zoomDirection == 1) cameraZoom = (float) Math.min(30, cameraZoom * Math.pow(2, seconds));
        if (zoomDirection == 2) cameraZoom = (float) Math.max(1, cameraZoom / Math.pow(2, seconds));
        zoomDirectionSince = now;
    }

    /**
     * NextVision's own status record (type 0): its fields follow the message type, so the first
     * three land in the target fields of V2_EXTENSION.
     */
    private void sendNextVisionStatus() throws IOException {
        zoom();
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(252).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        data.putFloat(0, 0).putFloat(4, (float) gimbalPitch + 90).putFloat(8, WIDEST_FIELD_OF_VIEW / cameraZoom);
        data.put(13, (byte) (recording ? 1 : 0)).put(14, (byte) 0).put(42, (byte) 30).putFloat(51, 35);
        byte[] bytes = data.array();
        send2(cameraComponentId, V2Extension.builder().messageType(0).targetNetwork(bytes[0] & 0xFF).targetSystem(bytes[1] & 0xFF)
                .targetComponent(bytes[2] & 0xFF).payload(Arrays.copyOfRange(bytes, 3, 252)).build());
    }

    private void sendCameraParameter(String name) throws IOException {
        List<String> names = new ArrayList<>(cameraParameters.keySet());
        int value = cameraParameters.get(name);
        send2(cameraComponentId, ParamExtValue.builder().paramId(name).paramValue(value == 0 ? "" : String.valueOf((char) value))
                .paramType(MavParamExtType.MAV_PARAM_EXT_TYPE_UINT8).paramCount(names.size()).paramIndex(names.indexOf(name)).build());
    }

    private Map<String, Float> table(int component) {
        return component == gimbalComponentId ? gimbalParameters : parameters;
    }

    private void sendParameter(int component, String name) throws IOException {
        List<String> names = new ArrayList<>(table(component).keySet());
        send(component, ParamValue.builder().paramId(name).paramValue(table(component).get(name)).paramType(parameterTypes.getOrDefault(name, MavParamType.MAV_PARAM_TYPE_REAL32))
                .paramCount(names.size()).paramIndex(names.indexOf(name)).build());
    }

    private synchronized void sendHeartbeat() throws IOException {
        if (!nextVision) send(cameraComponentId, Heartbeat.builder().type(MavType.MAV_TYPE_CAMERA).autopilot(MavAutopilot.MAV_AUTOPILOT_INVALID)
                .systemStatus(MavState.MAV_STATE_ACTIVE).mavlinkVersion(3).build());
        long mode = firmware == ARDUPILOT ? customMode : ((long) px4MainMode << 16) | ((long) px4SubMode << 24);
        send(Heartbeat.builder().type(MavType.MAV_TYPE_QUADROTOR)
                .autopilot(firmware == ARDUPILOT ? MavAutopilot.MAV_AUTOPILOT_ARDUPILOTMEGA : MavAutopilot.MAV_AUTOPILOT_PX4)
                .baseMode(armed ? EnumValue.create(MavModeFlag.MAV_MODE_FLAG_CUSTOM_MODE_ENABLED, MavModeFlag.MAV_MODE_FLAG_SAFETY_ARMED) : EnumValue.of(MavModeFlag.MAV_MODE_FLAG_CUSTOM_MODE_ENABLED))
                .customMode(mode).systemStatus(armed ? MavState.MAV_STATE_ACTIVE : MavState.MAV_STATE_STANDBY).mavlinkVersion(3).build());
    }

    private synchronized void sendStatus() throws IOException {
        int latE7 = (int) Math.round(lat * 1e7), lngE7 = (int) Math.round(lng * 1e7);
        send(SysStatus.builder().voltageBattery((int) Math.round(voltage * 1000)).currentBattery(armed ? 1500 : 50).batteryRemaining(batteryPercent).build());
        send(GpsRawInt.builder().timeUsec(BigInteger.valueOf(System.nanoTime() / 1000)).fixType(GpsFixType.GPS_FIX_TYPE_3D_FIX)
                .lat(latE7).lon(lngE7).alt((int) (altitude * 1000)).eph(80).epv(120).satellitesVisible(satellites).build());
        send(GlobalPositionInt.builder().timeBootMs(System.currentTimeMillis() % 100000000).lat(latE7).lon(lngE7)
                .alt((int) ((altitude + 50) * 1000)).relativeAlt((int) (altitude * 1000))
                .vx((int) (vNorth * 100)).vy((int) (vEast * 100)).vz((int) (vDown * 100)).hdg((int) (yawDegrees * 100)).build());
        send(Attitude.builder().timeBootMs(System.currentTimeMillis() % 100000000).yaw((float) Math.toRadians(yawDegrees)).build());
        Integer[] cells = new Integer[10];
        Arrays.fill(cells, 65535);
        cells[0] = (int) Math.round(voltage * 1000);
        send(BatteryStatus.builder().id(0).temperature(2500).voltages(Arrays.asList(cells)).currentBattery(armed ? 1500 : 50)
                .batteryRemaining(batteryPercent).build());
        send(HomePosition.builder().latitude((int) Math.round(homeLat * 1e7)).longitude((int) Math.round(homeLng * 1e7)).altitude(50000).build());
        send(RcChannels.builder().timeBootMs(System.currentTimeMillis() % 100000000).chancount(rcChannels.length)
                .chan1Raw(rcChannels[0]).chan2Raw(rcChannels[1]).chan3Raw(rcChannels[2]).chan4Raw(rcChannels[3])
                .chan5Raw(rcChannels[4]).chan6Raw(rcChannels[5]).chan7Raw(rcChannels[6]).chan8Raw(rcChannels[7]).rssi(200).build());
        // The smart battery's own report: maker, SKU, mV, cA, degrees, %, cycles, health, 12 cells,
        // capacities in mAh and error bits, little-endian
        java.nio.ByteBuffer smart = java.nio.ByteBuffer.allocate(253).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        smart.putShort((short) 1).putShort((short) 22000).putShort((short) Math.round(voltage * 1000)).putShort((short) (armed ? 1500 : 50))
                .putShort((short) 25).putShort((short) batteryPercent).putShort((short) 12).putShort((short) 100);
        for (int cell = 0; cell < 12; cell++) smart.putShort((short) (cell < 4 ? Math.round(voltage * 250) : 0));
        smart.putShort((short) 22000).putShort((short) (22000 * batteryPercent / 100)).putInt(0);
        send(smartBatteryComponentId, EncapsulatedData.builder().seqnr(0).data(smart.array()).build());
        synchronized (traffic) {
            for (double[] aircraft : traffic) {
                send(AdsbVehicle.builder().icaoAddress((long) aircraft[0]).lat((int) Math.round(aircraft[1] * 1e7)).lon((int) Math.round(aircraft[2] * 1e7))
                        .altitude((int) (aircraft[3] * 1000)).heading(9000).horVelocity(5000).callsign("STANDIN").tslc(1).build());
            }
        }
        if (!statusTexts.isEmpty()) {
            send(Statustext.builder().severity(MavSeverity.MAV_SEVERITY_INFO).text(statusTexts.remove(0)).build());
        }
        if (compassCalibration >= 0) {
            // The sphere fills in as the drone is turned: one more tenth each report
            compassCalibration = Math.min(100, compassCalibration + 10);
            byte[] mask = new byte[10];
            for (int i = 0; i < compassCalibration * 80 / 100; i++) mask[i / 8] |= 1 << (i % 8);
            send(MagCalProgress.builder().compassId(0).calMask(1).calStatus(MagCalStatus.MAG_CAL_RUNNING_STEP_TWO)
                    .attempt(1).completionPct(compassCalibration).completionMask(mask).directionX(1).build());
            if (compassCalibration == 100) compassCalibration = -1;
        }
        if (!nextVision) send2(gimbalComponentId, MountOrientation.builder().timeBootMs(System.currentTimeMillis() % 100000000)
                .pitch((float) gimbalPitch).yaw((float) gimbalYaw).yawAbsolute((float) (gimbalYaw + yawDegrees)).build());
        if (nextVision) sendNextVisionStatus();
        if (payload != null) {
            byte[] frame = payload.status();
            send(payloadComponentId, EncapsulatedData.builder().seqnr((frame[0] & 0xFF) | (frame[1] & 0xFF) << 8)
                    .data(Arrays.copyOfRange(frame, 2, frame.length)).build());
        }
        send(ExtendedSysState.builder().landedState(isFlying() ? MavLandedState.MAV_LANDED_STATE_IN_AIR : MavLandedState.MAV_LANDED_STATE_ON_GROUND).build());
    }

    /**
     * MAVLink 1 framing, which carries every payload byte.
     */
    private void send(Object payload) throws IOException {
        send(componentId, payload);
    }

    private synchronized void send(int component, Object payload) throws IOException {
        encoded.reset();
        encoder.send1(systemId, component, payload);
        transmit(encoded.toByteArray());
    }

    /**
     * MAVLink 2 framing, for messages whose id does not fit MAVLink 1.
     */
    private synchronized void send2(int component, Object payload) throws IOException {
        encoded.reset();
        encoder.send2(systemId, component, payload);
        transmit(encoded.toByteArray());
    }

    private void transmit(byte[] bytes) throws IOException {
        if (udp != null && udpPeer != null) udp.send(new DatagramPacket(bytes, bytes.length, udpPeer));
        OutputStream out = streamOut;
        if (out != null) {
            try {
                out.write(bytes);
            } catch (IOException e) {
                streamOut = null;
            }
        }
    }

    /**
     * A parameter's value as a number, whatever its type.
     */
    public double value(String name) {
        Float raw = parameters.containsKey(name) ? parameters.get(name) : gimbalParameters.get(name);
        if (raw == null) return Double.NaN;
        return parameterTypes.get(name) == MavParamType.MAV_PARAM_TYPE_INT32 ? Float.floatToRawIntBits(raw) : raw;
    }

    /**
     * The received messages of one type, in order.
     */
    public <T> List<T> receivedOfType(Class<T> type) {
        List<T> found = new ArrayList<>();
        synchronized (received) {
            for (MavlinkMessage<?> m : received) if (type.isInstance(m.getPayload())) found.add(type.cast(m.getPayload()));
        }
        return found;
    }

    @Override
    public void close() {
        running = false;
        if (udp != null) udp.close();
        try {
            if (tcpServer != null) tcpServer.close();
        } catch (IOException ignored) {
        }
        for (Thread thread : threads) {
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Serves the app's default UDP link (listening on 14552, sending to 14557) until stopped.
     */
    public static void main(String[] args) throws Exception {
        int firmware = ARDUPILOT;
        int tcpPort = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--firmware")) firmware = args[++i].equals("px4") ? PX4 : ARDUPILOT;
            if (args[i].equals("--tcp")) tcpPort = Integer.parseInt(args[++i]);
        }
        StandInDrone drone = new StandInDrone(firmware).udp(14552, 14557);
        if (tcpPort > 0) drone.tcp(tcpPort);
        drone.start();
        System.out.println("stand-in drone running; Ctrl-C stops it");
        while (true) {
            Thread.sleep(5000);
            System.out.println("armed=" + drone.armed + " alt=" + String.format("%.1f", drone.altitude) + " received=" + drone.received.size());
        }
    }
}
