/*
 * Gathers the flight-controller parameters the app works with into one object whose public fields
 * each hold a Parameter built from a PX4 parameter name and the shared list all. Single settings
 * sit in plain fields grouped by topic, while settings that repeat per aux input, serial port,
 * MAVLink instance or battery sit in arrays whose index picks the instance. Every field is set by
 * a field initializer, and Java runs these top to bottom when the object is constructed, so
 * declaration order matters wherever one initializer reads another field.
 */
package com.garleno.ignispixhawk.mavlink;

import java.util.ArrayList;

public class Px4Parameters {
    /**
     * Handed to every Parameter below; it must stay the first field because initializers run in
     * textual order, and any Parameter built above it would be given null instead of this list.
     */
    public ArrayList<Parameter> all = new ArrayList<Parameter>();

    public Parameter altaEnableAnyGCS = new Parameter("CBRK_PARAMBLOCK", all);
    {
        altaEnableAnyGCS.setAsAltaQGC = true;
    }

    /**
     * The string passed to each Parameter is the name on the flight controller, while the field
     * name is the app's own label for it; the string is plain text, so the compiler does not catch
     * a misspelling.
     */
    public Parameter allowArmingWithoutGPS = new Parameter("COM_ARM_WO_GPS", all);


    // BATTERY SAFETY PARAMS

    public Parameter lowBatteryPercent = new Parameter("BAT_LOW_THR", all);
    /**
     * Low, critical and emergency thresholds are three independent parameters; nothing in this
     * class ties their values together or keeps them in order.
     */
    public Parameter criticalBatteryPercent = new Parameter("BAT_CRIT_THR", all);
    public Parameter emergencyBatteryPercent = new Parameter("BAT_EMERGEN_THR", all);

    public Parameter criticalBatteryProcedure = new Parameter("COM_LOW_BAT_ACT", all);

    // COMM LOSS SAFETY PARAMS

    public Parameter lostRCProcedure = new Parameter("NAV_RCL_ACT", all);
    public Parameter lostRCTimeout = new Parameter("COM_RC_LOSS_T", all);
    public Parameter rcInputMode = new Parameter("COM_RC_IN_MODE", all);
    public Parameter lostDatalinkProcedure = new Parameter("NAV_DLL_ACT", all);
    public Parameter trafficAvoidanceProcedure = new Parameter("NAV_TRAFF_AVOID", all);
    public Parameter lostDatalinkTimeout = new Parameter("COM_DL_LOSS_T", all);

    // GEOFENCE PARAMS

    public Parameter maxFlightRadiusOrAltitudeBreachProcedure = new Parameter("GF_ACTION", all);
    /**
     * Both limits below share the one breach procedure field declared just above.
     */
    public Parameter maxFlightRadius = new Parameter("GF_MAX_HOR_DIST", all);
    public Parameter maxFlightAltitude = new Parameter("GF_MAX_VER_DIST", all);

    // RTL PARAMS

    public Parameter rtlMode = new Parameter("RTL_TYPE", all);
    public Parameter minimumRtlAltitude = new Parameter("RTL_RETURN_ALT", all);
    public Parameter minimumRtlAscentRadius = new Parameter("RTL_MIN_DIST", all);
    public Parameter minimumRtlAscentCone = new Parameter("RTL_CONE_ANG", all);
    public Parameter rtlLoiterAltitude = new Parameter("RTL_DESCEND_ALT", all);
    public Parameter rtlLoiterTime = new Parameter("RTL_LAND_DELAY", all);

    // FLIGHT PARAMS

    public Parameter maxAutoSpeed = new Parameter("MPC_XY_CRUISE", all);

    // WAYPOINT RC OVERRIDE PARAMS

    public Parameter stickDisablesWpMission = new Parameter("COM_RC_OVERRIDE", all);

    public Parameter stickDisableWpMissionDeflection = new Parameter("COM_RC_STICK_OV", all);

    // MAX TILT PARAMS

    public Parameter maxTiltManualOrAltitude = new Parameter("MPC_MAN_TILT_MAX", all);
    public Parameter maxTiltAutoOrPosition = new Parameter("MPC_TILTMAX_AIR", all);

    // MAX VELOCITY

    public Parameter maxDescentVelocity = new Parameter("MPC_Z_VEL_MAX_DN", all);

    // WAYPOINT PARAMS

    public Parameter yawStickExponent = new Parameter("MPC_YAW_EXPO", all);
    public Parameter wpYawMode = new Parameter("MPC_YAW_MODE", all);

    // GIMBAL PARAMS

    public Parameter stabilizeGimbal = new Parameter("MNT_DO_STAB", all);

    public Parameter gimbalSysId = new Parameter("MNT_MAV_SYSID", all);
    public Parameter gimbalComponentId = new Parameter("MNT_MAV_COMPID", all);

    public Parameter pilotToFcGimbalControlMethod = new Parameter("MNT_MODE_IN", all);
    public Parameter fcToGimbalControlMethod = new Parameter("MNT_MODE_OUT", all);

    public Parameter gimbalPitchAuxChannel = new Parameter("MNT_MAN_PITCH", all);
    public Parameter gimbalRollAuxChannel = new Parameter("MNT_MAN_ROLL", all);
    public Parameter gimbalYawAuxChannel = new Parameter("MNT_MAN_YAW", all);

    // RC CHANNELS

    public Parameter failsafeChannel = new Parameter("RC_MAP_FAILSAFE", all);
    /**
     * Channel-mapping fields use RC_MAP_ names except rssiChannel; threshold fields exist only for
     * the arm, flight mode, kill and return switches, each declared right after its channel field.
     */
    public Parameter param1Channel = new Parameter("RC_MAP_PARAM1", all);
    public Parameter param2Channel = new Parameter("RC_MAP_PARAM2", all);
    public Parameter param3Channel = new Parameter("RC_MAP_PARAM3", all);
    public Parameter pitchChannel = new Parameter("RC_MAP_PITCH", all);
    public Parameter rollChannel = new Parameter("RC_MAP_ROLL", all);
    public Parameter yawChannel = new Parameter("RC_MAP_YAW", all);
    public Parameter throttleChannel = new Parameter("RC_MAP_THROTTLE", all);
    public Parameter rssiChannel = new Parameter("RC_RSSI_PWM_CHAN", all);

    public Parameter acroSwitchChannel = new Parameter("RC_MAP_ACRO_SW", all);

    public Parameter armSwitchChannel = new Parameter("RC_MAP_ARM_SW", all);
    public Parameter armSwitchChannelThreshold = new Parameter("RC_ARMSWITCH_TH", all);

    public Parameter flapsChannel = new Parameter("RC_MAP_FLAPS", all);

    public Parameter flightmodeChannel = new Parameter("RC_MAP_FLTMODE", all);
    public Parameter flightmodeChannelThreshold = new Parameter("RC_FLTMODE_TH", all);
    /**
     * The numbers in these six field names split 1000 to 2000 into adjacent ranges with no gaps:
     * five ranges 160 wide and a last one 200 wide, so COM_FLTMODE1 has the lowest range and
     * COM_FLTMODE6 the highest.
     */
    public Parameter flightmode1000_1160 = new Parameter("COM_FLTMODE1", all);
    public Parameter flightmode1160_1320 = new Parameter("COM_FLTMODE2", all);
    public Parameter flightmode1320_1480 = new Parameter("COM_FLTMODE3", all);
    public Parameter flightmode1480_1640 = new Parameter("COM_FLTMODE4", all);
    public Parameter flightmode1640_1800 = new Parameter("COM_FLTMODE5", all);
    public Parameter flightmode1800_2000 = new Parameter("COM_FLTMODE6", all);

    public Parameter landinggearChannel = new Parameter("RC_MAP_GEAR_SW", all);
    
    public Parameter killswitchChannel = new Parameter("RC_MAP_KILL_SW", all);
    public Parameter killswitchChannelThreshold = new Parameter("RC_KILLSWITCH_TH", all);
    
    public Parameter loiterChannel = new Parameter("RC_MAP_LOITER_SW", all);
    public Parameter manualChannel = new Parameter("RC_MAP_MAN_SW", all);
    public Parameter modeChannel = new Parameter("RC_MAP_MODE_SW", all);
    public Parameter offboardChannel = new Parameter("RC_MAP_OFFB_SW", all);
    
    
    public Parameter positionControlChannel = new Parameter("RC_MAP_POSCTL_SW", all);
    public Parameter rattitudeChannel = new Parameter("RC_MAP_RATT_SW", all);
    
    
    public Parameter returnChannel = new Parameter("RC_MAP_RETURN_SW", all);
    public Parameter returnChannelThreshold = new Parameter("RC_RETURN_TH", all);
    
    public Parameter stabilizeChannel = new Parameter("RC_MAP_STAB_SW", all);
    public Parameter vtolTransitionChannel = new Parameter("RC_MAP_TRANS_SW", all);

    // MISSION CONSTRAINTS

    public Parameter maxDistanceBetweenWaypoints = new Parameter("MIS_DIST_WPS", all);
    public Parameter maxDistanceToFirstWaypoint = new Parameter("MIS_DIST_1WP", all);
    public Parameter sdLogMode = new Parameter("SDLOG_MODE", all);

    // CHANNEL COMMANDS
    public Parameter[] auxRcChannels = {
            new Parameter("RC_MAP_AUX1", all),
            new Parameter("RC_MAP_AUX2", all),
            new Parameter("RC_MAP_AUX3", all),
            new Parameter("RC_MAP_AUX4", all),
            new Parameter("RC_MAP_AUX5", all),
            new Parameter("RC_MAP_AUX6", all)
    };

    // SERIAL PORTS

    public Parameter[] serialBauds = {
            new Parameter("SER_URT6_BAUD", all),
            new Parameter("SER_TEL1_BAUD", all),
            new Parameter("SER_TEL2_BAUD", all),
            new Parameter("SER_TEL3_BAUD", all),
            new Parameter("SER_TEL4_BAUD", all),
            new Parameter("SER_GPS1_BAUD", all),
            new Parameter("SER_GPS2_BAUD", all),
            new Parameter("SER_GPS3_BAUD", all),
            new Parameter("SER_RC_BAUD", all),
            new Parameter("SER_WIFI_BAUD", all),
            new Parameter("SER_EXT2_BAUD", all)
    };


    // MAVLINK CHANNELS

    public Parameter[] mavlinkConfigs = {
            new Parameter("MAV_0_CONFIG", all),
            new Parameter("MAV_1_CONFIG", all),
            new Parameter("MAV_2_CONFIG", all)
    };

    /**
     * Each MAVLink array has three slots and index i always holds the MAV_i name, so one index
     * picks the same MAVLink instance across mavlinkConfigs and the four arrays from here on;
     * element order in every array is the order its Parameters are constructed.
     */
    public Parameter[] mavlinkMessageForwarding = {
            new Parameter("MAV_0_FORWARD", all),
            new Parameter("MAV_1_FORWARD", all),
            new Parameter("MAV_2_FORWARD", all)
    };

    public Parameter[] mavlinkMode = {
            new Parameter("MAV_0_MODE", all),
            new Parameter("MAV_1_MODE", all),
            new Parameter("MAV_2_MODE", all)
    };

    public Parameter[] mavlinkRadioThrottling = {
            new Parameter("MAV_0_RADIO_CTL", all),
            new Parameter("MAV_1_RADIO_CTL", all),
            new Parameter("MAV_2_RADIO_CTL", all)
    };

    public Parameter[] mavlinkMaxSendingRate = {
            new Parameter("MAV_0_RATE", all),
            new Parameter("MAV_1_RATE", all),
            new Parameter("MAV_2_RATE", all)
    };

    // BATTERY PARAMETERS

    public Parameter[] batteryAmpsPerVolt = {
            new Parameter("BAT_A_PER_V", all),
            new Parameter("BAT1_A_PER_V", all),
            new Parameter("BAT2_A_PER_V", all)
    };

    /**
     * Battery arrays share one layout: slot 0 holds the unnumbered BAT_ name, slot 1 the BAT1_
     * name and slot 2 the BAT2_ name, so one index selects the same battery across
     * batteryAmpsPerVolt and every array below.
     */
    public Parameter[] batteryCapacity = {
            new Parameter("BAT_CAPACITY", all),
            new Parameter("BAT1_CAPACITY", all),
            new Parameter("BAT2_CAPACITY", all)
    };

    /**
     * Slot 0 here is also slot 0 of batteryVoltageMonitorChannel, so this array must be declared
     * before that one.
     */
    public Parameter[] batteryCurrentMonitorChannel = {
            new Parameter("BAT_ADC_CHANNEL", all),
            new Parameter("BAT1_I_CHANNEL", all),
            new Parameter("BAT2_I_CHANNEL", all)
    };

    public Parameter[] batteryNCells = {
            new Parameter("BAT_N_CELLS", all),
            new Parameter("BAT1_N_CELLS", all),
            new Parameter("BAT2_N_CELLS", all)
    };

    public Parameter[] batteryInternalResistance = {
            new Parameter("BAT_R_INTERNAL", all),
            new Parameter("BAT1_R_INTERNAL", all),
            new Parameter("BAT2_R_INTERNAL", all)
    };

    public Parameter[] batterySource = {
                new Parameter("BAT_SOURCE", all),
                new Parameter("BAT1_SOURCE", all),
                new Parameter("BAT2_SOURCE", all)
    };

    /**
     * Slot 0 is the same Parameter object as batteryCurrentMonitorChannel[0], not a new one, so
     * BAT_ADC_CHANNEL is constructed only once and a change made through either array shows in
     * both; slots 1 and 2 are separate objects. Declaring this array above
     * batteryCurrentMonitorChannel would read a null array and throw.
     */
    public Parameter[] batteryVoltageMonitorChannel = {
            batteryCurrentMonitorChannel[0],
            new Parameter("BAT1_V_CHANNEL", all),
            new Parameter("BAT2_V_CHANNEL", all)
    };

    public Parameter[] batteryFullyCharged5CLoadCellVoltage = {
            new Parameter("BAT_V_CHARGED", all),
            new Parameter("BAT1_V_CHARGED", all),
            new Parameter("BAT2_V_CHARGED", all)
    };

    public Parameter[] batteryVoltageDivider = {
            new Parameter("BAT_V_DIV", all),
            new Parameter("BAT1_V_DIV", all),
            new Parameter("BAT2_V_DIV", all)
    };

    public Parameter[] batteryVoltage5CLoadEmpty = {
            new Parameter("BAT_V_EMPTY", all),
            new Parameter("BAT1_V_EMPTY", all),
            new Parameter("BAT2_V_EMPTY", all)
    };

    public Parameter[] batteryVoltageLoadDrop = {
            new Parameter("BAT_V_LOAD_DROP", all),
            new Parameter("BAT1_V_LOAD_DROP", all),
            new Parameter("BAT2_V_LOAD_DROP", all)
    };

    // LED COLORS

    public Parameter frontRightColor = new Parameter("BOOM1_COLOR", all);
    /**
     * Going by the field names, boom numbers run around the frame: 1 front right, 2 back right, 3
     * back left, 4 front left.
     */
    public Parameter backRightColor = new Parameter("BOOM2_COLOR", all);
    public Parameter backLeftColor = new Parameter("BOOM3_COLOR", all);
    public Parameter frontLeftColor = new Parameter("BOOM4_COLOR", all);
}
