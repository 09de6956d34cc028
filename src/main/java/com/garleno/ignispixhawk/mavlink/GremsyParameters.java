/*
 * Groups named parameters, each built with a name, a number and the shared list all. It also
 * offers two checks of a version number X.Y.Z read from the last float values of the VERSION_X,
 * VERSION_Y and VERSION_Z parameters.
 */
package com.garleno.ignispixhawk.mavlink;

import java.util.ArrayList;

public class GremsyParameters {
    /**
     * Declared before the Parameter fields because Java runs field initializers in declaration
     * order. If it were moved below them, it would still be null when passed to their
     * constructors.
     */
    public ArrayList<Parameter> all = new ArrayList<>();

    public Parameter versionX = new Parameter("VERSION_X", 0, all);
    public Parameter versionY = new Parameter("VERSION_Y", 67, all);
    public Parameter versionZ = new Parameter("VERSION_Z", 68, all);

    public Parameter stiffnessPitch = new Parameter("PITCH_P", 2, all);
    public Parameter stiffnessRoll = new Parameter("ROLL_P", 5, all);
    public Parameter stiffnessYaw = new Parameter("YAW_P", 8, all);

    public Parameter holdStrengthPitch = new Parameter("PITCH_POWER", 11, all);
    public Parameter holdStrengthRoll = new Parameter("ROLL_POWER", 12, all);
    public Parameter holdStrengthYaw = new Parameter("YAW_POWER", 13, all);

    public Parameter outputFilter = new Parameter("YAW_I", 9, all);
    public Parameter gyroFilter = new Parameter("GYRO_LPF", 29, all);

    public Parameter gain = new Parameter("PITCH_I", 3, all);

    public Parameter speedFollowPitch = new Parameter("PITCH_FOLLOW", 14, all);
    public Parameter speedFollowYaw = new Parameter("YAW_FOLLOW", 16, all);

    public Parameter smoothFollowPitch = new Parameter("PITCH_FILTER", 17, all);
    public Parameter smoothFollowYaw = new Parameter("YAW_FILTER", 19, all);

    public Parameter windowFollowPitch = new Parameter("TILT_WINDOW", 57, all);
    public Parameter windowFollowYaw = new Parameter("PAN_WINDOW", 58, all);

    public Parameter speedControlPitch = new Parameter("RC_PITCH_SPEED", 60, all);
    public Parameter speedControlRoll = new Parameter("RC_ROLL_SPEED", 61, all);
    public Parameter speedControlYaw = new Parameter("RC_YAW_SPEED", 62, all);

    public Parameter smoothControlPitch = new Parameter("RC_PITCH_LPF", 36, all);
    public Parameter smoothControlRoll = new Parameter("RC_ROLL_LPF", 37, all);
    public Parameter smoothControlYaw = new Parameter("RC_YAW_LPF", 38, all);

    public Parameter joystickAxis = new Parameter("JOY_AXIS", 63, all);

    public Parameter heartbeatRate = new Parameter("HEARTBEAT_EMIT", 72, all);
    public Parameter statusRate = new Parameter("STATUS_RATE", 73, all);
    public Parameter encoderValueRate = new Parameter("ENC_CNT_RATE", 74, all);
    public Parameter encoderTypeRate = new Parameter("ENC_TYPE_SEND", 75, all);
    public Parameter orientationRate = new Parameter("ORIEN_RATE", 76, all);
    public Parameter rawImuRate = new Parameter("IMU_RATE", 77, all);

    public Parameter minPitch = new Parameter("TRAVEL_MIN_PIT", 30, all);
    public Parameter maxPitch = new Parameter("TRAVEL_MAX_PIT", 31, all);

    /**
     * Compares X.Y.Z against 7.5.8 part by part, moving to the next part only when the earlier
     * parts are equal: 7.5.7 and 6.9.9 give true, while 7.6.0 and 8.0.0 give false. The arguments
     * 7, 5 and 6 form 7.5.6, which gives true if those are the values returned.
     */
    public boolean isVersionLessThan758() {
        float verX = versionX.getLastValueFloat(7.0f);
        float verY = versionY.getLastValueFloat(5.0f);
        float verZ = versionZ.getLastValueFloat(6.0f);

        if (verX < 7.0f)
            return true;
        if (verX == 7.0f) {
            if (verY < 5.0f)
                return true;
            if (verY == 5.0f)
                if (verZ < 8.0f)
                    return true;
        }

        return false;
    }

    /**
     * Exact float equality against 7.7.1. The arguments are all 0, so if those are the values
     * returned, the result is false.
     */
    public boolean isVersionEqualTo771() {
        float verX = versionX.getLastValueFloat(0.0f);
        float verY = versionY.getLastValueFloat(0.0f);
        float verZ = versionZ.getLastValueFloat(0.0f);

        if (verX == 7.0f)
            if (verY == 7.0f)
                if (verZ == 1.0f)
                    return true;

        return false;
    }
}
