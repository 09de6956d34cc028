/*
 * Builds one fixed set of named flight-controller parameters for the drone, constructing every
 * Parameter with its name string and the shared all list. Single parameters are fields initialized
 * where they are declared. Indexed families are arrays filled in the constructor, with null left
 * in slots that get no parameter; these cover RC channel options, serial ports, per-port stream
 * rates and the two gimbal mounts. Field initializers run in textual order before the constructor
 * body, so all exists before any Parameter receives it, and Parameters are created in the order
 * written here. Other classes read these fields directly, as the low-battery setup activity does.
 */
package com.garleno.ignispixhawk.mavlink;

import java.util.ArrayList;

/**
 * Contains references to Arducopter parameters used by this app.
 */
public class ArducopterParameters {
    /**
     * This must stay declared above every field that passes it to a Parameter. Initializers run
     * top to bottom, so moving it lower would hand those constructors null.
     */
    public ArrayList<Parameter> all = new ArrayList<>();

    /**
     * Each field keeps one Parameter for the life of this object. The string is the exact name
     * given to the Parameter, so renaming the field is harmless, but changing the string changes
     * the name the Parameter is built with.
     */
    public Parameter lowBatteryMAH = new Parameter("BATT_LOW_MAH", all);
    public Parameter lowBatteryVoltage = new Parameter("BATT_LOW_VOLT", all);
    public Parameter lowBatteryPercent = new Parameter("BATT_LOW_PCT", all);
    public Parameter lowBatteryTimer = new Parameter("BATT_LOW_TIMER", all);
    /**
     * The four threshold parameters above are the ones the low-battery setup activity edits; that
     * activity does not touch this procedure parameter.
     */
    public Parameter lowBatteryProcedure = new Parameter("BATT_FS_LOW_ACT", all);
    public Parameter criticalBatteryMAH = new Parameter("BATT_CRT_MAH", all);
    public Parameter criticalBatteryVoltage = new Parameter("BATT_CRT_VOLT", all);
    public Parameter criticalBatteryPercentage = new Parameter("BATT_CRT_PCT", all);
    public Parameter criticalBatteryProcedure = new Parameter("BATT_FS_CRT_ACT", all);
    public Parameter ekfFailsafeProcedure = new Parameter("FS_EKF_ACTION", all);
    /**
     * The field and parameter names differ here: this field wraps FS_THR_ENABLE and the next one
     * wraps FS_THR_VALUE, so search by the string when tracing usage.
     */
    public Parameter lostLinkProcedure = new Parameter("FS_THR_ENABLE", all);
    public Parameter lostLinkThrottleValue = new Parameter("FS_THR_VALUE", all);
    /**
     * FS_OPTIONS is wrapped as a single Parameter; this class models no narrower piece of it.
     */
    public Parameter continueWaypointMissionOnLostLink = new Parameter("FS_OPTIONS", all);
    public Parameter rtlAlt = new Parameter("RTL_ALT", all);
    public Parameter rtlSpeed = new Parameter("RTL_SPEED", all);
    public Parameter rtlLoiterTime = new Parameter("RTL_LOIT_TIME", all);
    public Parameter rtlFinalAlt = new Parameter("RTL_ALT_FINAL", all);
    public Parameter rudderArming = new Parameter("ARMING_RUDDER", all);
    public Parameter armingChecks = new Parameter("ARMING_CHECK", all);
    public Parameter safetySwitchEnable = new Parameter("BRD_SAFETYENABLE", all);
    /**
     * Frame class and frame type are two separate Parameters, and nothing in this class ties their
     * values together.
     */
    public Parameter frameClass = new Parameter("FRAME_CLASS", all);
    public Parameter frameType = new Parameter("FRAME_TYPE", all);
    public Parameter rcMapRoll = new Parameter("RCMAP_ROLL", all);
    public Parameter rcMapPitch = new Parameter("RCMAP_PITCH", all);
    public Parameter rcMapThrottle = new Parameter("RCMAP_THROTTLE", all);
    public Parameter rcMapYaw = new Parameter("RCMAP_YAW", all);
    public Parameter wpNavSpeed = new Parameter("WPNAV_SPEED", all);

    /**
     * The array has 16 slots, and the index is the channel number minus one, so rcOption[4] wraps
     * RC5_OPTION. The slots stay null until the constructor body fills them.
     */
    public Parameter[] rcOption = new Parameter[16];
    /**
     * These are declared without initializers and assigned in the constructor, so they are created
     * after every initialized field above, not in declaration order.
     */
    public Parameter flightmodeChannel;
    /**
     * The field names carry input ranges, while the wrapped names are FLTMODE1 to FLTMODE6. The
     * pairing is positional: the first range goes with FLTMODE1, and so on.
     */
    public Parameter flightmode1000_1230;
    public Parameter flightmode1231_1360;
    public Parameter flightmode1361_1490;
    public Parameter flightmode1491_1620;
    public Parameter flightmode1621_1749;
    public Parameter flightmode1750_2000;

    // serial ports and telemetry stream rates
    public Parameter[] serialBauds;
    /**
     * The per-port arrays are indexed by the digit in the parameter name: index 3 holds
     * SERIAL3_BAUD and the SR3_ entries.
     */
    public Parameter[] serialProtocols;
    public Parameter[] serialOptions;
    public Parameter[] serialRtscts;
    public Parameter[] rawSensorStreamRate;
    /**
     * The nine stream-rate arrays share one layout. Port n's entry wraps the SRn_ name with the
     * matching suffix, and ports 7 and 8 are null in all nine.
     */
    public Parameter[] extendedStatuStreamRate;
    public Parameter[] channelStreamRate;
    public Parameter[] positionStreamRate;
    public Parameter[] extraData1StreamRate;
    public Parameter[] extraData2StreamRate;
    public Parameter[] extraData3StreamRate;
    public Parameter[] parameterStreamRate;
    public Parameter[] adsbStreamRate;

    // gimbal
    public Parameter[] mountType;
    /**
     * The gimbal arrays have two slots: index 0 wraps the MNT_ names and index 1 the MNT2_ names.
     */
    public Parameter[] rcChannelControlTilt;
    public Parameter[] rcChannelControlRoll;
    public Parameter[] rcChannelControlPan;
    
    public Parameter[] defaultGimbalMode;
    
    /**
     * Angle limits are separate min and max Parameters per axis and per mount, and nothing here
     * checks that min stays below max.
     */
    public Parameter[] gimbalMinTilt;
    public Parameter[] gimbalMaxTilt;
    public Parameter[] gimbalMinRoll;
    public Parameter[] gimbalMaxRoll;
    public Parameter[] gimbalMinPan;
    public Parameter[] gimbalMaxPan;

    /**
     * Constructs new ArducopterParameters class instance. Instantiates all parameters used in this app,
     * registering each with the <code>all</code> list.
     */
    public ArducopterParameters() {
        // Each index i wraps RC(i+1)_OPTION, so a loop over rcOption finds all 16 slots non-null
        // after construction.
        rcOption[0] = new Parameter("RC1_OPTION", all);
        rcOption[1] = new Parameter("RC2_OPTION", all);
        rcOption[2] = new Parameter("RC3_OPTION", all);
        rcOption[3] = new Parameter("RC4_OPTION", all);
        rcOption[4] = new Parameter("RC5_OPTION", all);
        rcOption[5] = new Parameter("RC6_OPTION", all);
        rcOption[6] = new Parameter("RC7_OPTION", all);
        rcOption[7] = new Parameter("RC8_OPTION", all);
        rcOption[8] = new Parameter("RC9_OPTION", all);
        rcOption[9] = new Parameter("RC10_OPTION", all);
        rcOption[10] = new Parameter("RC11_OPTION", all);
        rcOption[11] = new Parameter("RC12_OPTION", all);
        rcOption[12] = new Parameter("RC13_OPTION", all);
        rcOption[13] = new Parameter("RC14_OPTION", all);
        rcOption[14] = new Parameter("RC15_OPTION", all);
        rcOption[15] = new Parameter("RC16_OPTION", all);

        // The channel selector and the six mode slots are created after the RC options, so they
        // follow them in construction order.
        flightmodeChannel = new Parameter("FLTMODE_CH", all);
        flightmode1000_1230 = new Parameter("FLTMODE1", all);
        flightmode1231_1360 = new Parameter("FLTMODE2", all);
        flightmode1361_1490 = new Parameter("FLTMODE3", all);
        flightmode1491_1620 = new Parameter("FLTMODE4", all);
        flightmode1621_1749 = new Parameter("FLTMODE5", all);
        flightmode1750_2000 = new Parameter("FLTMODE6", all);

        // Initialize serial/telemetry parameter arrays
        serialBauds = new Parameter[9];
        // Every per-port array gets 9 slots, covering ports 0 through 8, and Java fills them with
        // null until they are assigned below.
        serialProtocols = new Parameter[9];
        serialOptions = new Parameter[9];
        serialRtscts = new Parameter[9];

        // The stream-rate arrays also get 9 slots, but only indices 0 through 6 are filled;
        // indices 7 and 8 are set to null below.
        rawSensorStreamRate = new Parameter[9];
        extendedStatuStreamRate = new Parameter[9];
        channelStreamRate = new Parameter[9];
        positionStreamRate = new Parameter[9];
        extraData1StreamRate = new Parameter[9];
        extraData2StreamRate = new Parameter[9];
        extraData3StreamRate = new Parameter[9];
        parameterStreamRate = new Parameter[9];
        adsbStreamRate = new Parameter[9];

        // SERIAL0
        serialBauds[0] = new Parameter("SERIAL0_BAUD", all);
        // Baud, protocol and options exist for every port from 0 through 8, so these three arrays
        // have no null slots.
        serialProtocols[0] = new Parameter("SERIAL0_PROTOCOL", all);
        serialOptions[0] = new Parameter("SERIAL0_OPTIONS", all);
        // Port 0 has no RTS/CTS parameter. Only ports 1 through 5 get one, and slots 0, 6, 7 and 8
        // hold null, so callers must null-check before reading serialRtscts.
        serialRtscts[0] = null;

        // Stream rates for port 0 use the SR0_ prefix, and the same nine suffixes repeat for ports
        // 1 through 6.
        rawSensorStreamRate[0] = new Parameter("SR0_RAW_SENS", all);
        extendedStatuStreamRate[0] = new Parameter("SR0_EXT_STAT", all);
        channelStreamRate[0] = new Parameter("SR0_RC_CHAN", all);
        positionStreamRate[0] = new Parameter("SR0_POSITION", all);
        extraData1StreamRate[0] = new Parameter("SR0_EXTRA1", all);
        extraData2StreamRate[0] = new Parameter("SR0_EXTRA2", all);
        extraData3StreamRate[0] = new Parameter("SR0_EXTRA3", all);
        parameterStreamRate[0] = new Parameter("SR0_PARAMS", all);
        adsbStreamRate[0] = new Parameter("SR0_ADSB", all);
        
        // SERIAL1
        serialBauds[1] = new Parameter("SERIAL1_BAUD", all);
        serialProtocols[1] = new Parameter("SERIAL1_PROTOCOL", all);
        serialOptions[1] = new Parameter("SERIAL1_OPTIONS", all);
        // The flow-control name uses the BRD_SERn_ prefix instead of SERIALn_, unlike the other
        // per-port entries.
        serialRtscts[1] = new Parameter("BRD_SER1_RTSCTS", all);

        rawSensorStreamRate[1] = new Parameter("SR1_RAW_SENS", all);
        extendedStatuStreamRate[1] = new Parameter("SR1_EXT_STAT", all);
        channelStreamRate[1] = new Parameter("SR1_RC_CHAN", all);
        positionStreamRate[1] = new Parameter("SR1_POSITION", all);
        extraData1StreamRate[1] = new Parameter("SR1_EXTRA1", all);
        extraData2StreamRate[1] = new Parameter("SR1_EXTRA2", all);
        extraData3StreamRate[1] = new Parameter("SR1_EXTRA3", all);
        parameterStreamRate[1] = new Parameter("SR1_PARAMS", all);
        adsbStreamRate[1] = new Parameter("SR1_ADSB", all);

        // SERIAL2
        serialBauds[2] = new Parameter("SERIAL2_BAUD", all);
        serialProtocols[2] = new Parameter("SERIAL2_PROTOCOL", all);
        serialOptions[2] = new Parameter("SERIAL2_OPTIONS", all);
        serialRtscts[2] = new Parameter("BRD_SER2_RTSCTS", all);

        rawSensorStreamRate[2] = new Parameter("SR2_RAW_SENS", all);
        extendedStatuStreamRate[2] = new Parameter("SR2_EXT_STAT", all);
        channelStreamRate[2] = new Parameter("SR2_RC_CHAN", all);
        positionStreamRate[2] = new Parameter("SR2_POSITION", all);
        extraData1StreamRate[2] = new Parameter("SR2_EXTRA1", all);
        extraData2StreamRate[2] = new Parameter("SR2_EXTRA2", all);
        extraData3StreamRate[2] = new Parameter("SR2_EXTRA3", all);
        parameterStreamRate[2] = new Parameter("SR2_PARAMS", all);
        adsbStreamRate[2] = new Parameter("SR2_ADSB", all);

        // SERIAL3
        serialBauds[3] = new Parameter("SERIAL3_BAUD", all);
        serialProtocols[3] = new Parameter("SERIAL3_PROTOCOL", all);
        serialOptions[3] = new Parameter("SERIAL3_OPTIONS", all);
        serialRtscts[3] = new Parameter("BRD_SER3_RTSCTS", all);

        rawSensorStreamRate[3] = new Parameter("SR3_RAW_SENS", all);
        extendedStatuStreamRate[3] = new Parameter("SR3_EXT_STAT", all);
        channelStreamRate[3] = new Parameter("SR3_RC_CHAN", all);
        positionStreamRate[3] = new Parameter("SR3_POSITION", all);
        extraData1StreamRate[3] = new Parameter("SR3_EXTRA1", all);
        extraData2StreamRate[3] = new Parameter("SR3_EXTRA2", all);
        extraData3StreamRate[3] = new Parameter("SR3_EXTRA3", all);
        parameterStreamRate[3] = new Parameter("SR3_PARAMS", all);
        adsbStreamRate[3] = new Parameter("SR3_ADSB", all);

        // SERIAL4
        serialBauds[4] = new Parameter("SERIAL4_BAUD", all);
        serialProtocols[4] = new Parameter("SERIAL4_PROTOCOL", all);
        serialOptions[4] = new Parameter("SERIAL4_OPTIONS", all);
        serialRtscts[4] = new Parameter("BRD_SER4_RTSCTS", all);

        rawSensorStreamRate[4] = new Parameter("SR4_RAW_SENS", all);
        extendedStatuStreamRate[4] = new Parameter("SR4_EXT_STAT", all);
        channelStreamRate[4] = new Parameter("SR4_RC_CHAN", all);
        positionStreamRate[4] = new Parameter("SR4_POSITION", all);
        extraData1StreamRate[4] = new Parameter("SR4_EXTRA1", all);
        extraData2StreamRate[4] = new Parameter("SR4_EXTRA2", all);
        extraData3StreamRate[4] = new Parameter("SR4_EXTRA3", all);
        parameterStreamRate[4] = new Parameter("SR4_PARAMS", all);
        adsbStreamRate[4] = new Parameter("SR4_ADSB", all);

        // SERIAL5
        serialBauds[5] = new Parameter("SERIAL5_BAUD", all);
        serialProtocols[5] = new Parameter("SERIAL5_PROTOCOL", all);
        serialOptions[5] = new Parameter("SERIAL5_OPTIONS", all);
        serialRtscts[5] = new Parameter("BRD_SER5_RTSCTS", all);

        rawSensorStreamRate[5] = new Parameter("SR5_RAW_SENS", all);
        extendedStatuStreamRate[5] = new Parameter("SR5_EXT_STAT", all);
        channelStreamRate[5] = new Parameter("SR5_RC_CHAN", all);
        positionStreamRate[5] = new Parameter("SR5_POSITION", all);
        extraData1StreamRate[5] = new Parameter("SR5_EXTRA1", all);
        extraData2StreamRate[5] = new Parameter("SR5_EXTRA2", all);
        extraData3StreamRate[5] = new Parameter("SR5_EXTRA3", all);
        parameterStreamRate[5] = new Parameter("SR5_PARAMS", all);
        adsbStreamRate[5] = new Parameter("SR5_ADSB", all);

        // SERIAL6
        serialBauds[6] = new Parameter("SERIAL6_BAUD", all);
        serialProtocols[6] = new Parameter("SERIAL6_PROTOCOL", all);
        serialOptions[6] = new Parameter("SERIAL6_OPTIONS", all);
        // Port 6 has baud, protocol, options and stream rates, but no RTS/CTS entry.
        serialRtscts[6] = null;

        rawSensorStreamRate[6] = new Parameter("SR6_RAW_SENS", all);
        extendedStatuStreamRate[6] = new Parameter("SR6_EXT_STAT", all);
        channelStreamRate[6] = new Parameter("SR6_RC_CHAN", all);
        positionStreamRate[6] = new Parameter("SR6_POSITION", all);
        extraData1StreamRate[6] = new Parameter("SR6_EXTRA1", all);
        extraData2StreamRate[6] = new Parameter("SR6_EXTRA2", all);
        extraData3StreamRate[6] = new Parameter("SR6_EXTRA3", all);
        parameterStreamRate[6] = new Parameter("SR6_PARAMS", all);
        adsbStreamRate[6] = new Parameter("SR6_ADSB", all);

        // SERIAL7
        serialBauds[7] = new Parameter("SERIAL7_BAUD", all);
        serialProtocols[7] = new Parameter("SERIAL7_PROTOCOL", all);
        serialOptions[7] = new Parameter("SERIAL7_OPTIONS", all);
        serialRtscts[7] = null;

        // Ports 7 and 8 get no stream-rate parameters. The explicit null has the same effect as
        // leaving the array default.
        rawSensorStreamRate[7] = null;
        extendedStatuStreamRate[7] = null;
        channelStreamRate[7] = null;
        positionStreamRate[7] = null;
        extraData1StreamRate[7] = null;
        extraData2StreamRate[7] = null;
        extraData3StreamRate[7] = null;
        parameterStreamRate[7] = null;
        adsbStreamRate[7] = null;

        // SERIAL8
        serialBauds[8] = new Parameter("SERIAL8_BAUD", all);
        serialProtocols[8] = new Parameter("SERIAL8_PROTOCOL", all);
        serialOptions[8] = new Parameter("SERIAL8_OPTIONS", all);
        serialRtscts[8] = null;

        rawSensorStreamRate[8] = null;
        extendedStatuStreamRate[8] = null;
        channelStreamRate[8] = null;
        positionStreamRate[8] = null;
        extraData1StreamRate[8] = null;
        extraData2StreamRate[8] = null;
        extraData3StreamRate[8] = null;
        parameterStreamRate[8] = null;
        adsbStreamRate[8] = null;
        
        // Initialize gimbal-related parameter arrays
        mountType = new Parameter[2];
        // Each gimbal array is created and filled in the same step, so none of them has null slots
        // after construction.
        mountType[0] = new Parameter("MNT_TYPE", all);
        mountType[1] = new Parameter("MNT2_TYPE", all);
        
        rcChannelControlTilt = new Parameter[2];
        rcChannelControlTilt[0] = new Parameter("MNT_RC_IN_TILT", all);
        rcChannelControlTilt[1] = new Parameter("MNT2_RC_IN_TILT", all);

        rcChannelControlRoll = new Parameter[2];
        rcChannelControlRoll[0] = new Parameter("MNT_RC_IN_ROLL", all);
        rcChannelControlRoll[1] = new Parameter("MNT2_RC_IN_ROLL", all);

        rcChannelControlPan = new Parameter[2];
        rcChannelControlPan[0] = new Parameter("MNT_RC_IN_PAN", all);
        rcChannelControlPan[1] = new Parameter("MNT2_RC_IN_PAN", all);
        
        defaultGimbalMode = new Parameter[2];
        defaultGimbalMode[0] = new Parameter("MNT_DEFLT_MODE", all);
        defaultGimbalMode[1] = new Parameter("MNT2_DEFLT_MODE", all);
        
        gimbalMinTilt = new Parameter[2];
        gimbalMinTilt[0] = new Parameter("MNT_ANGMIN_TIL", all);
        gimbalMinTilt[1] = new Parameter("MNT2_ANGMIN_TIL", all);
        
        gimbalMaxTilt = new Parameter[2];
        gimbalMaxTilt[0] = new Parameter("MNT_ANGMAX_TIL", all);
        gimbalMaxTilt[1] = new Parameter("MNT2_ANGMAX_TIL", all);
        
        gimbalMinRoll = new Parameter[2];
        gimbalMinRoll[0] = new Parameter("MNT_ANGMIN_ROL", all);
        gimbalMinRoll[1] = new Parameter("MNT2_ANGMIN_ROL", all);
        
        gimbalMaxRoll = new Parameter[2];
        gimbalMaxRoll[0] = new Parameter("MNT_ANGMAX_ROL", all);
        gimbalMaxRoll[1] = new Parameter("MNT2_ANGMAX_ROL", all);
        
        gimbalMinPan = new Parameter[2];
        gimbalMinPan[0] = new Parameter("MNT_ANGMIN_PAN", all);
        gimbalMinPan[1] = new Parameter("MNT2_ANGMIN_PAN", all);
        
        // This is the last assignment in the constructor, so the two MNT_ANGMAX_PAN entries are
        // the final Parameters created.
        gimbalMaxPan = new Parameter[2];
        gimbalMaxPan[0] = new Parameter("MNT_ANGMAX_PAN", all);
        gimbalMaxPan[1] = new Parameter("MNT2_ANGMAX_PAN", all);
    }
}
