package com.garleno.ignispixhawk.mavlink;
import com.garleno.sharedlibrary.CircularBuffer;
import com.garleno.sharedlibrary.Drone;

/**
 * Holds the vehicle state of a MAVLink-connected drone and turns it into the status text and flags
 * that the shared Drone type asks for. firmwareType decides which of the mode fields is read.
 */
public abstract class MavlinkDrone extends Drone {
    // 0: PX4 (uses px4MainMode / px4SubMode), 1: ArduPilot (uses customMode)
    public int firmwareType = 0;
    /**
     * These gimbal angles are used only when cameraProtocol is not 1. The yaw among them is
     * relative to the vehicle, not absolute.
     */
    public float gimbalRoll = 0;
    public float gimbalPitch = 0;
    public float gimbalYawRelativeToVehicle = 0;
    private double cameraPitch = 0;
    private double cameraYaw = 0;
    private double cameraRoll = 0;
    /**
     * Selects where the gimbal getters read their angles: 1 means the camera fields, and anything
     * else means the gimbal fields.
     */
    public int cameraProtocol;
    public CircularBuffer<StatusMessage> allStatusMessages;
    /**
     * This is the vehicle heading that getGimbalYaw adds to the relative gimbal yaw. It may be NaN
     * when no heading is known.
     */
    private double yaw;
    private double velocityNorth;
    private double velocityEast;
    private double velocityDown;
    /**
     * This is the status code that flightModeString turns into text. Values 4 to 6 count as motors
     * on.
     */
    public int systemState;
    public int customMode;
    public int px4MainMode;
    public int px4SubMode;
    /**
     * This is the wall-clock time in ms of the last message, and isConnected compares it against
     * the current time.
     */
    private long lastTimeReceivedMessageFromDrone;
    private boolean hasCompassError;
    private boolean booting;
    private boolean calibrating;
    String[] sensorErrors;
    /**
     * Bit n of each of these masks pairs with sensorErrors[n], as read by overallStatus.
     */
    long sensorsPresent;
    long sensorsEnabled;
    long sensorsHealthy;

    @Override
    public double getGimbalPitch() {
        // Protocol 1 reads the private camera angles. Any other value reads the public gimbal
        // fields.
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

    @Override
    public double getGimbalYaw() {
        if (cameraProtocol == 1) {
            return cameraYaw;
        }
        // Absolute yaw is the vehicle yaw plus the gimbal yaw relative to it. With yaw 350 and
        // relative 20 the result is 370, because the sum is not wrapped into 0-360. The sum is
        // kept as a float, so the double yaw loses precision here.
        float gimbalYaw = gimbalYawRelativeToVehicle;
        // A NaN vehicle yaw means no heading is known. In that case the relative angle alone is
        // returned, so the result is never NaN from this source.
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

    @Override
    public String overallStatus() {
        // sensorErrors and allStatusMessages must be set before this runs, or the loop or the size
        // check throws. The number of mask bits examined equals sensorErrors.length.
        int sensorHealthErrors = 0;
        int singleFailedSensor = 0;
        // A sensor counts as failed when it is present and enabled but not healthy
        for (int sensorIndex = 0; sensorIndex < sensorErrors.length; sensorIndex++) {
            // Bit n of the three masks pairs with sensorErrors[n]. With present 0b111, enabled
            // 0b011 and healthy 0b001, index 1 counts as failed and index 2 is skipped because it
            // is not enabled.
            if ((sensorsPresent & (1 << sensorIndex)) != 0 && (sensorsEnabled & (1 << sensorIndex)) != 0 && (sensorsHealthy & (1 << sensorIndex)) == 0) {
                sensorHealthErrors++;
                // Keeps the last failed index seen. It is read only when exactly one sensor
                // failed, so with several failures its value is never shown.
                singleFailedSensor = sensorIndex;
            }
        }
        String status;
        if (sensorHealthErrors == 0) {
            status = flightModeString();
        } else if (sensorHealthErrors == 1) {
            status = flightModeString() + " (" + sensorErrors[singleFailedSensor] + " Error)";
        } else {
            // With more than one failure only the count is shown, for example "MODE (3 Errors)".
            status = flightModeString() + " (" + sensorHealthErrors + " Errors)";
        }
        if (allStatusMessages.size() > 0) {
            // The entry at size() - 1 is taken as the most recent status message.
            StatusMessage lastReceivedStatus = allStatusMessages.get(allStatusMessages.size() - 1);
            // The message is appended only while it is under 5000 ms old. timeReceived must come
            // from the same System.currentTimeMillis clock for this age to mean anything.
            if (System.currentTimeMillis() - lastReceivedStatus.timeReceived < 5000) {
                status += " \"" + lastReceivedStatus.message + "\"";
            }
        }
        return status;
    }

    /**
     * Builds a label from systemState. For states 3 to 6 it adds the mode fields chosen by
     * firmwareType. Values outside 0 to 8 read UNKNOWN STATE, just as 0 does.
     */
    public String flightModeString() {
        // Disconnection takes precedence over every systemState, so a stale state left from the
        // last message is never shown.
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
            // The STANDBY, ACTIVE, CRITICAL and EMERGENCY branches repeat the same mode tables. A
            // mode added to one must be added to all four to be named in every state.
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
                    // PX4 AUTO sub modes 0 and 7 have no name and fall through to the unknown
                    // label.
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
                    // Main mode 10 is named only in the STANDBY branch. In the other states it
                    // reads as unknown.
                    return "STANDBY - PENDING";
                } else {
                    return "STANDBY - UNKNOWN";
                }
            } else if (firmwareType == 1) {
                // ArduPilot custom modes 8, 10 and 12 have no name and fall through to the unknown
                // label.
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
                // A firmwareType other than 0 or 1 shows only the state word, with no mode.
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

    @Override
    public boolean isConnected() {
        // lastTimeReceivedMessageFromDrone starts at 0, so the drone reads as disconnected until
        // the first message arrives. It reads as disconnected again once 1000 ms pass without one.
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

    @Override
    public boolean isMotorsOn() {
        // States 4, 5 and 6 are the ones labelled ACTIVE, CRITICAL and EMERGENCY in
        // flightModeString.
        return systemState == 4 || systemState == 5 || systemState == 6;
    }

    public boolean maybeMotorsOn() {
        // This is never true at the same time as isMotorsOn, since it covers only state 3
        // (STANDBY) and only for firmwareType 1.
        return (firmwareType == 1 && systemState == 3);
    }

    @Override
    public boolean isGoingHome() {
        // Going home requires the motors to be on. PX4 counts only AUTO with sub mode 5 (RTL), and
        // ArduPilot counts custom modes 6 (RTL) and 21 (SMART RTL). Custom mode 27 (AUTO RTL) is
        // not counted.
        return isMotorsOn() && ((firmwareType == 0 && px4MainMode == 4 && px4SubMode == 5) || (firmwareType == 1 && (customMode == 6 || customMode == 21)));
    }

}
