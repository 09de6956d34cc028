/*
 * Decodes telemetry from a spraying platform and turns it into state, health checks and
 * user-facing text, and passes user commands on to a CommandPacket. Two status packet layouts and
 * two information packet layouts are read from a CircularByteBuffer. Each parser that succeeds
 * sets ignisType (1 or 2), and that value later chooses battery limits, the minimum dropping
 * period and which lines the status text shows. Status parsers stamp lastTimeReceivedStatus, which
 * drives isConnected(), and that in turn gates every status message. getStatusTempIndependent
 * picks one headline message by a fixed priority, while buildStatusString lists every fault flag
 * that is set. Subclasses supply the dropping-period policy through setDroppingPeriod.
 */
package com.garleno.sharedlibrary.payload.ignis;

import android.util.Log;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.MapAnnotation;

public abstract class Ignis extends MapAnnotation {
    /**
     * Command packet period as a plain number with no unit stated in this class.
     */
    public long commandPacketPeriod = 90;
    /**
     * Copied from commandPacketPeriod once, when the object is constructed, so later changes to
     * either field do not affect the other.
     */
    public long actualCommandPacketPeriod = commandPacketPeriod;
    
    /**
     * Disarm reason codes. They are compared with disarmReason when the app-disarmed fault is
     * turned into text, in both getStatusTempIndependent and buildStatusString. These are static
     * but not final, so any code can reassign them.
     */
    public static int DISARMED_BECAUSE_STOPPED_RECEIVING_STATUS = 1;
    public static int DISARMED_BECAUSE_INVALID_FLIGHT_MODE = 2;
    public static int DISARMED_BECAUSE_NO_GPS = 3;
    /**
     * Has no initializer, so it holds the int default 0, which differs from the three numbered
     * reasons above.
     */
    public static int DISARMED_BECAUSE_FLYING_OUTSIDE_GEOFENCE;
    
    
    // <editor-fold desc="Stopping reasons">
    
    // Normal stops
    public final static int DROPPER_STOP_NORMAL_BASE_ADDRESS                = 2;
    /**
     * Idle is 0 and running is 1, and the remaining normal codes run from 3 to 10 (base 2 plus 1
     * to 8). isNormalStop treats every code below 96 as normal, so unlisted codes in that range
     * count as normal too.
     */
    public final static int DROPPER_STOP_NORMAL_IDLE                        = 0;
    public final static int DROPPER_STOP_NORMAL_RUNNING                     = 1;
    public final static int DROPPER_STOP_NORMAL_CONSOLE                     = DROPPER_STOP_NORMAL_BASE_ADDRESS + 1;
    public final static int DROPPER_STOP_NORMAL_REACHED_TARGET              = DROPPER_STOP_NORMAL_BASE_ADDRESS + 2;
    public final static int DROPPER_STOP_NORMAL_DJI_COMMANDED               = DROPPER_STOP_NORMAL_BASE_ADDRESS + 3;
    public final static int DROPPER_STOP_NORMAL_DRONEVOLT_COMMANDED         = DROPPER_STOP_NORMAL_BASE_ADDRESS + 4;
    public final static int DROPPER_STOP_NORMAL_APP_DISARMED                = DROPPER_STOP_NORMAL_BASE_ADDRESS + 5;
    public final static int DROPPER_STOP_NORMAL_CONTROLLER_DISARMED         = DROPPER_STOP_NORMAL_BASE_ADDRESS + 6;
    public final static int DROPPER_STOP_NORMAL_APP_COMMANDED               = DROPPER_STOP_NORMAL_BASE_ADDRESS + 7;
    public final static int DROPPER_STOP_NORMAL_BUTTON_ON_IGNIS_COMMANDED   = DROPPER_STOP_NORMAL_BASE_ADDRESS + 8;

    // Abnormal stops
    public final static int DROPPER_STOP_ABNORMAL_BASE_ADDRESS                 = 96;
    /**
     * Abnormal codes run from 97 to 123 (base 96 plus 1 to 27). isAbnormalStop accepts the whole
     * half-open range 96 to 159, so an unlisted code such as 130 is still abnormal and shows the
     * unknown-abnormal text.
     */
    public final static int DROPPER_STOP_ABNORMAL_LOST_DRONE_PWM_GENERIC       = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 1;
    public final static int DROPPER_STOP_ABNORMAL_LOST_DRONE_DATA              = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 2;
    public final static int DROPPER_STOP_ABNORMAL_DRONE_MODE_WRONG             = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 3;
    public final static int DROPPER_STOP_ABNORMAL_DRONEVOLT_EMERG_RELEASE_NOT_HOMED			= DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 4;
    public final static int DROPPER_STOP_ABNORMAL_DRONEVOLT_DROP_SWITCH_NOT_HOMED			= DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 5;
    public final static int DROPPER_STOP_ABNORMAL_BATTERY_LOW                  = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 6;
    public final static int DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_GENERIC        = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 7;
    public final static int DROPPER_STOP_ABNORMAL_HATCH_TIMEOUT                = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 8;
    public final static int DROPPER_STOP_ABNORMAL_APP_DISARMED_TIMEOUT         = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 9;
    public final static int DROPPER_STOP_ABNORMAL_CONTROLLER_DISARMED_TIMEOUT  = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 10;
    public final static int DROPPER_STOP_ABNORMAL_DRONE_DISCONNECTED           = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 11;
    public final static int DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_PUNCTURE       = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 12;
    public final static int DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_FLUID_A        = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 13;
    public final static int DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_FLUID_B        = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 14;
    public final static int DROPPER_STOP_ABNORMAL_LOST_PWM_0                   = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 15;
    public final static int DROPPER_STOP_ABNORMAL_LOST_PWM_1                   = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 16;
    public final static int DROPPER_STOP_ABNORMAL_LOST_PWM_2                   = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 17;
    public final static int DROPPER_STOP_ABNORMAL_LOST_PWM_3                   = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 18;
    public final static int DROPPER_STOP_ABNORMAL_LOST_PWM_4                   = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 19;
    public final static int DROPPER_STOP_ABNORMAL_EMERGENCY_RELEASE_SWITCH_1_NOT_ARMED = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 20;
    public final static int DROPPER_STOP_ABNORMAL_EMERGENCY_RELEASE_SWITCH_2_NOT_ARMED = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 21;
    public final static int DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_WITH_ATMEL = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 22;
    public final static int DROPPER_STOP_ABNORMAL_MOSFET_OFF = DROPPER_STOP_ABNORMAL_BASE_ADDRESS + 23;
    public final static int DROPPER_STOP_ABNORMAL_HALL_A_FAR_CALIBRATION_ERROR = DROPPER_STOP_ABNORMAL_BASE_ADDRESS+ 24;
    public final static int DROPPER_STOP_ABNORMAL_HALL_A_NEAR_CALIBRATION_ERROR = DROPPER_STOP_ABNORMAL_BASE_ADDRESS+ 25;
    public final static int DROPPER_STOP_ABNORMAL_HALL_B_NEAR_CALIBRATION_ERROR = DROPPER_STOP_ABNORMAL_BASE_ADDRESS+ 26;
    public final static int DROPPER_STOP_ABNORMAL_HALL_B_FAR_CALIBRATION_ERROR = DROPPER_STOP_ABNORMAL_BASE_ADDRESS+ 27;

    // Critical errors
    public final static int DROPPER_STOP_HARD_ERROR_BASE_ADDRESS            = 160;
    /**
     * Hard error codes run from 161 to 166. isHardErrorStop treats any value of 160 or more as a
     * hard error, including values the firmware may send that have no constant here.
     */
    public final static int DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_GENERIC    = DROPPER_STOP_HARD_ERROR_BASE_ADDRESS + 1;
    public final static int DROPPER_STOP_HARD_ERROR_EMERGENCY_RELEASE       = DROPPER_STOP_HARD_ERROR_BASE_ADDRESS + 2;
    public final static int DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_PUNCTURE   = DROPPER_STOP_HARD_ERROR_BASE_ADDRESS + 3;
    public final static int DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_FLUID_A    = DROPPER_STOP_HARD_ERROR_BASE_ADDRESS + 4;
    public final static int DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_FLUID_B    = DROPPER_STOP_HARD_ERROR_BASE_ADDRESS + 5;
    public final static int DROPPER_STOP_HARD_ERROR_OVER_CURRENT_DURING_CALIBRATION = DROPPER_STOP_HARD_ERROR_BASE_ADDRESS + 6;
    // </editor-fold>
    
    public long lastTimeReceivedStatus = 0;
    public long lastTimeReceivedInfo = 0;
    /**
     * Holds the commanded state. The pass-through methods change it, and the status parsers reset
     * its injection amounts once the platform reports the commanded value.
     */
    public CommandPacket commandPacket = new CommandPacket();
    /**
     * Set once at construction to the wall-clock time in milliseconds. Nothing in this class
     * updates it afterwards.
     */
    public long timeDroppingStarted = System.currentTimeMillis();
    public int numCallsToParseAndProcessPacket = 0;
    public CircularByteBuffer dataCopy = new CircularByteBuffer();

    /**
     * Starts true, so a disconnection is treated as already notified until other code clears the
     * flag.
     */
    public boolean notifiedDisconnection = true;
    public long lastTimeCommandPacketSent = 0;
    /**
     * Defaults to the "stopped receiving status" reason. Whenever the app-disarmed fault is set,
     * this value picks which message text is shown.
     */
    public int disarmReason = DISARMED_BECAUSE_STOPPED_RECEIVING_STATUS;
    public int oldNumCallsToParseAndProcessPacket = 0;
    
    // This method returns true if the Ignis has sent its status recently
    public boolean isConnected() {
        // Uses an inclusive 3000 ms window. Example: a status stamped at 10000 still counts as
        // connected when checked at 13000 (3000 <= 3000), but not at 13001.
        return System.currentTimeMillis() - lastTimeReceivedStatus <= 3000;
    }
    
    /**
     * The sentinel -1 means no status has been parsed yet. The first packet then only records a
     * baseline and does not stamp a drop time.
     */
    int previousDropCount = -1;
    /**
     * A value of 0 means no drop has been seen yet, and buildStatusString leaves out the "time
     * since last drop" line while it stays 0.
     */
    long timeOfLastDrop = 0;
    /**
     * Starts at the 0xFFFF no-result code. An information packet overwrites it with the 16-bit
     * value at offset 13.
     */
    int onboardSdkActivationResult = ONBOARD_SDK_ACTIVATION_NO_RESULT;
    /**
     * Stays -1 until an information packet supplies the 32-bit count at offset 5.
     */
    long lifetimeInjections = -1;
    int droneProtocolVersionA = 0;
    int droneProtocolVersionB = 0;
    int droneProtocolVersionC = 0;
    int droneProtocolVersionD = 0;
    /**
     * These eight board strings are filled by parseIgnisInformationPacketType3 and blanked by
     * parseIgnisInformationPacketType6. The four processor strings below work the other way round.
     * All twelve stay empty until an information packet arrives.
     */
    String mainBoardFirmwareVersion = "";
    String mainBoardProgrammingDateTime = "";
    String punctureBoardFirmwareVersion = "";
    String punctureBoardProgrammingDateTime = "";
    String injectorABoardFirmwareVersion = "";
    String injectorABoardProgrammingDateTime = "";
    String injectorBBoardFirmwareVersion = "";
    String injectorBBoardProgrammingDateTime = "";
    String tiProcessorFirmwareVersion = "";
    String tiProcessorProgrammingDateTime = "";
    String atmelProcessorFirmwareVersion = "";
    String atmelProcessorProgrammingDateTime = "";
    /**
     * Activation result codes that buildStatusString maps to messages. 0 is success and 0xFFFF
     * means no result. Any value not listed here is shown with the generic unknown text and its
     * number.
     */
    public static final int ONBOARD_SDK_ACTIVATION_SUCCESS                         = 0;
    public static final int ONBOARD_SDK_ACTIVATON_INVALID_PARAMETERS               = 1;
    public static final int ONBOARD_SDK_ACTIVATON_CANNOT_RECOGNIZE_ENCRYPTED_PACKET= 2;
    public static final int ONBOARD_SDK_ACTIVATON_NEW_DEVICE_CONNECT_ASSISTANT     = 3;
    public static final int ONBOARD_SDK_ACTIVATON_NO_RESPONSE_FROM_ASSISTANT       = 4;
    public static final int ONBOARD_SDK_ACTIVATON_ASSISTANT_COULD_NOT_CONNECT_TO_INTERNET = 5;
    public static final int ONBOARD_SDK_ACTIVATON_REJECTED_BY_DJI_SERVER           = 6;
    public static final int ONBOARD_SDK_ACTIVATON_AUTHORIZATION_LEVEL_INSUFFICIENT = 7;
    public static final int ONBOARD_SDK_ACTIVATON_WRONG_SDK_VERSION                = 8;
    public static final int ONBOARD_SDK_ACTIVATION_NO_RESULT                       = 0xFFFF;
    /**
     * Every method that branches on ignisType tests only for 1 (or 1 and 2). Battery limits and
     * the minimum dropping period therefore treat 0 the same as 2.
     */
    public int ignisType = 0;   // 0 until a packet is parsed, then 1 or 2 depending on the packet format

    /**
     * Scratch builders reused by both information parsers to collect null-terminated strings. Type
     * 3 uses all eight and type 6 uses the first four. Each builder is cleared with setLength(0)
     * before use, and the text is copied out with toString() only after every string has parsed.
     */
    StringBuilder[] stringBuilders = new StringBuilder[8];
    { stringBuilders[0] = new StringBuilder(); stringBuilders[1] = new StringBuilder(); stringBuilders[2] = new StringBuilder(); stringBuilders[3] = new StringBuilder(); stringBuilders[4] = new StringBuilder(); stringBuilders[5] = new StringBuilder(); stringBuilders[6] = new StringBuilder(); stringBuilders[7] = new StringBuilder(); }
    /**
     * Parses the longer status layout and marks the platform as type 1. It returns false, with no
     * field changed, when the length byte at offset 1 is below 55. Otherwise it reads fixed
     * offsets 5 to 52, reads offsets 53 to 56 as explicit fault bytes only when the length is at
     * least 58, and falls back to fault values derived from status when the packet is shorter. It
     * stamps lastTimeReceivedStatus last.
     */
    public boolean parseIgnisStatusPacketType2(CircularByteBuffer data) {
        int length = data.getU8(1);
        if(length < 55) {
            return false;
        }

        // Payload contents
        int platformStatusFlags = data.getU8(5);
        // This is written straight into the shared field, and the move-timeout refinement below
        // may still replace it.
        stoppingReason = data.getU8(6);
        short dropCountA = data.getS16(7);
        short dropCountB = data.getS16(9);
        short injectionCountA = data.getS16(11);
        short injectionCountB = data.getS16(13);
        // The voltage arrives in tenths of a volt. Example: a byte of 124 gives 12.4 V.
        batteryVoltage = data.getU8(15) / 10.0;
        injectionAmountA = data.getU8(16);
        injectionAmountB = data.getU8(17);
        // When the reported amount equals the commanded amount, the command side is reset to -1.
        // Example: commanded 120 and reported 120 leads to setInjectionAmountA(-1). A later
        // mismatch does not restore the earlier value.
        if(injectionAmountA == commandPacket.getCommandedInjectionAmountA()) {
            commandPacket.setInjectionAmountA(-1);
        }
        if(injectionAmountB == commandPacket.getCommandedInjectionAmountB()) {
            commandPacket.setInjectionAmountB(-1);
        }
        int punctureStatus = data.getU8(18);
        int fluidAStatus = data.getU8(19);
        int fluidBStatus = data.getU8(20);
        punctureHz = data.getU8(21);
        fluidAHz = data.getU8(22);
        fluidBHz = data.getU8(23);
        int generalFaultFlags1 = data.getU8(24);
        int generalFaultFlags2 = data.getU8(25);
        int generalFaultFlags3 = data.getU8(26);
        int injectionStatusA = data.getU8(27);
        int injectionStatusB = data.getU8(28);
        int pTemperatureCelsius = data.getU8(29);
        int platformStatusFlags2 = data.getU8(30);
        byte platformStatusFlags3 = (byte)data.getU8(31);
        int platformStatusFlags4A = data.getU8(32);
        int platformStatusFlags4B = data.getU8(33);
        int platformErrorFlags1A = data.getU8(34);
        int platformErrorFlags1B = data.getU8(35);
        int platformErrorFlags1X = data.getU8(36);
        int platformErrorFlags1Y = data.getU8(37);
        int pAccelStuckFlags = data.getU8(38);
        int pConfigFlags = data.getU8(39);
        int pAccelAmountAXRaw = data.getS16(40);
        int pAccelAmountAYRaw = data.getS16(42);
        int pAccelAmountAZRaw = data.getS16(44);
        int pAccelAmountBXRaw = data.getS16(46);
        int pAccelAmountBYRaw = data.getS16(48);
        int pAccelAmountBZRaw = data.getS16(50);
        // This is a signed byte in the range -128 to 127. Example: 0xC8 gives -56. A reading of
        // exactly -128 cannot be told apart from the "unknown" sentinel that knowsTemperature
        // checks.
        temperature = data.getS8(52);

        // The total is the sum of both sides. getDropCountThisFlight and the drop-time check below
        // compare against this sum, not against either side alone.
        dropCount = dropCountA + dropCountB;
        // Example: a baseline of 40 at takeoff and a new report of 5 move the baseline to 5, so
        // the count for this flight reads 0 rather than a negative number.
        if (dropCount < dropCountAtTakeoff) { // Ignis dropping was reset, so update where we are
            dropCountAtTakeoff = dropCount;
        }

        // Record time that we know a drop occurred
        if (previousDropCount >= 0 && dropCount > previousDropCount) {
            timeOfLastDrop = System.currentTimeMillis();
        }
        previousDropCount = dropCount;

        injectionCount = injectionCountA + injectionCountB;
        // Any nonzero byte at offset 30 counts as dropping, not just one particular bit.
        isDropping = platformStatusFlags2 != 0;
        // Filling is true when either per-side flag byte equals the ASCII code of 'R' (82).
        isFilling = platformStatusFlags4A == 'R' || platformStatusFlags4B == 'R';

        // A generic move timeout (161) is narrowed using bit 0 of each fault byte, checked in the
        // order puncture, fluid A, fluid B, and the first set bit wins. Example: flags1 = 0x00 and
        // flags2 = 0x01 give 164, the fluid A timeout.
        if ( stoppingReason == DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_GENERIC ) {
            if ( (generalFaultFlags1 & 0x01) != 0 ) {
                stoppingReason = DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_PUNCTURE;
            } else if ( (generalFaultFlags2 & 0x01) != 0 ) {
                stoppingReason = DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_FLUID_A;
            } else if ( (generalFaultFlags3 & 0x01) != 0 ) {
                stoppingReason = DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_FLUID_B;
            }
            // If we get here, leave it as the error generic, so it notifies of a stop but we don't know where from
        }

        // These flags are only ever set by the type 5 parser. Clearing them here stops values from
        // a previous type 5 packet from lingering after the platform switches to this layout.
        faultOvervoltage                      = false;
        faultEmergencyReleaseOverCurrent      = false;
        faultIdleOverCurrent                  = false;
        faultIdleOverCurrentPuncture          = false;
        faultOverCurrentDuringCalibration     = false;
        faultHallBFarCalibrationError         = false;
        faultHallBNearCalibrationError        = false;
        faultHallANearCalibrationError        = false;
        faultHallAFarCalibrationError         = false;
        statusDidNotReachHallBFar             = false;
        statusDidNotReachHallBNear            = false;
        statusDidNotReachHallAFar             = false;
        statusDidNotReachHallANear            = false;
        faultMosfetOff                        = false;
        faultAbnormalCommunicationWithAtmel   = false;

        if (length >= 58) { // Longer packets carry explicit fault flags
            // Bit 7 of offset 53 reports whether the platform refuses to start dropping.
            unableToStartDropping                 = (data.getU8(53) & 0x80) != 0;
            // Offsets 54, 55 and 56 each pack eight flags, bit 7 first. Their meaning matches the
            // last three fault bytes in the type 5 layout.
            int errorFlags1 = data.getU8(54);
            faultEmergencyReleaseS2NotArmed       = (errorFlags1 & 0x20) != 0;
            faultEmergencyReleaseS1NotArmed       = (errorFlags1 & 0x10) != 0;
            faultEmergencyReleaseTriggered        = (errorFlags1 & 0x08) != 0;
            faultInjectorBMotorMoveTimeout        = (errorFlags1 & 0x04) != 0;
            faultInjectorAMotorMoveTimeout        = (errorFlags1 & 0x02) != 0;
            faultPunctureMotorMoveTimeout         = (errorFlags1 & 0x01) != 0;
            int errorFlags2 = data.getU8(55);
            faultDroneDisconnected                = (errorFlags2 & 0x80) != 0;
            faultWrongDroneMode                   = (errorFlags2 & 0x40) != 0;
            faultControllerDataTimeout            = (errorFlags2 & 0x20) != 0;
            faultPwm4Invalid                      = (errorFlags2 & 0x10) != 0;
            faultPwm3Invalid                      = (errorFlags2 & 0x08) != 0;
            faultPwm2Invalid                      = (errorFlags2 & 0x04) != 0;
            faultPwm1Invalid                      = (errorFlags2 & 0x02) != 0;
            faultPwm0Invalid                      = (errorFlags2 & 0x01) != 0;
            int errorFlags3 = data.getU8(56);
            faultInjectorBMotorBoardTimeout       = (errorFlags3 & 0x80) != 0;
            faultInjectorAMotorBoardTimeout       = (errorFlags3 & 0x40) != 0;
            faultPunctureMotorBoardTimeout        = (errorFlags3 & 0x20) != 0;
            faultAppTimeout                       = (errorFlags3 & 0x10) != 0;
            faultAppDisarmed                      = (errorFlags3 & 0x08) != 0;
            faultControlBarTimeout                = (errorFlags3 & 0x04) != 0;
            faultControlBarDisarmed               = (errorFlags3 & 0x02) != 0;
            faultLowBattery                       = (errorFlags3 & 0x01) != 0;
        } else { // Shorter packets - map status information to error messages as best as possible

            unableToStartDropping                 = false;
            faultEmergencyReleaseS2NotArmed       = false;
            faultEmergencyReleaseS1NotArmed       = false;
            // This is true only when the stop code is exactly 162, the emergency-release hard
            // error.
            faultEmergencyReleaseTriggered        = stoppingReason == DROPPER_STOP_HARD_ERROR_EMERGENCY_RELEASE;
            faultInjectorBMotorMoveTimeout        = false;
            faultInjectorAMotorMoveTimeout        = false;
            faultPunctureMotorMoveTimeout         = false;
            faultDroneDisconnected                = false;
            faultWrongDroneMode                   = false;
            faultControllerDataTimeout            = false;
            faultPwm4Invalid                      = false;
            faultPwm3Invalid                      = false;
            faultPwm2Invalid                      = false;
            faultPwm1Invalid                      = false;
            faultPwm0Invalid                      = false;
            faultInjectorBMotorBoardTimeout       = false;
            faultInjectorAMotorBoardTimeout       = false;
            faultPunctureMotorBoardTimeout        = false;
            faultAppTimeout                       = false;
            // A clear bit 1 (value 2) of the status byte means the app is disarmed, and a clear
            // bit 2 (value 4) below means the control bar is disarmed. Example: 0x06 sets neither
            // fault, while 0x04 sets only the app fault.
            faultAppDisarmed                      = (platformStatusFlags & 2) == 0;
            faultControlBarTimeout                = false;
            faultControlBarDisarmed               = (platformStatusFlags & 4) == 0;
            // A strict comparison against 11.0 V. Example: a byte of 109 gives 10.9 V and sets the
            // fault, while 110 gives 11.0 V and does not.
            faultLowBattery                       = batteryVoltage < 11.0;
            // This overrides the false set at the top of this branch. Example: with both sides
            // armed, stop code 161 alone makes dropping impossible, because 161 is at least 160.
            unableToStartDropping                 = faultAppDisarmed || faultControlBarDisarmed || stoppingReason >= DROPPER_STOP_HARD_ERROR_BASE_ADDRESS;
        }

        // The stamp comes after all fields are written, so isConnected() turns true only after a
        // full parse. An early false return leaves the previous stamp in place.
        lastTimeReceivedStatus = System.currentTimeMillis();

        // Tell preferences which ignis type
        ignisType = 1;
        // Depends on the StaticApp singleton and its preferences already existing when a packet
        // arrives.
        StaticApp.getInstance().preferences.setIgnisControlInterface(ignisType);
        return true;
    }

    /**
     * Parses the compact status layout and marks the platform as type 2. It needs a length byte of
     * at least 34 (8 + 26) and returns false otherwise, with no field changed. Unlike the type 2
     * parser, it sets every fault flag from explicit bit fields at offsets 27 to 31 and reports
     * one injection amount for both sides. It does not lower dropCountAtTakeoff itself;
     * getDropCountThisFlight does that when it is read.
     */
    public boolean parseIgnisStatusPacketType5(CircularByteBuffer data) {
        int length = data.getU8(1);
        if(length < 8+26) {
            return false;
        }

        // Payload contents
        stoppingReason = data.getU8(5);
        short dropCountA = data.getS16(6);
        short dropCountB = data.getS16(8);
        short injectionCountA = data.getS16(10);
        short injectionCountB = data.getS16(12);
        // Tenths of a volt again, for example 74 gives 7.4 V, which lies between this type's
        // limits of 6.8 and 8.4.
        batteryVoltage = data.getU8(14) / 10.0;
        // Both fields get the same byte, so the two commanded-amount checks below compare each
        // side against that single value.
        injectionAmountA = injectionAmountB = data.getU8(15);
        // A single injection amount is reported for both sides
        if(injectionAmountA == commandPacket.getCommandedInjectionAmountA()) {
            commandPacket.setInjectionAmountA(-1);
        }
        if(injectionAmountB == commandPacket.getCommandedInjectionAmountB()) {
            commandPacket.setInjectionAmountB(-1);
        }
        int platformStatusFlags = data.getU8(16);
        int tempA = data.getS16(17);
        int tempB = data.getS16(19);
        int tempC = data.getS8(21);
        int tempD = data.getS8(22);
        int tempE = data.getS8(23);
        // Of the five temperature readings at offsets 17 to 23, only the signed byte at offset 21
        // is kept as the platform temperature.
        temperature = tempC;

        // No baseline reset is done here. A drop count below dropCountAtTakeoff is corrected the
        // next time getDropCountThisFlight runs.
        dropCount = dropCountA + dropCountB;

        // Record time that we know a drop occurred
        if (previousDropCount >= 0 && dropCount > previousDropCount) {
            timeOfLastDrop = System.currentTimeMillis();
        }
        previousDropCount = dropCount;

        injectionCount = injectionCountA + injectionCountB;
        // In this layout, any nonzero byte at offset 16 means dropping. Filling is never reported,
        // so it is always false.
        isDropping = platformStatusFlags != 0;
        isFilling = false;

        // Bit 7 of offset 24, the same meaning as bit 7 of offset 53 in the type 2 layout.
        unableToStartDropping = (data.getU8(24) & 0x80) != 0;
        data.getU8(25);
        data.getU8(26);
        int generalFaultFlags1 = data.getU8(27);
        // Offset 27 carries six flags in its low six bits, from 0x20 (overvoltage) down to 0x01
        // (hall B far calibration). Bits 6 and 7 are ignored.
        faultOvervoltage                      = (generalFaultFlags1 & 0x20) != 0;
        faultEmergencyReleaseOverCurrent      = (generalFaultFlags1 & 0x10) != 0;
        faultIdleOverCurrent                  = (generalFaultFlags1 & 0x08) != 0;
        faultIdleOverCurrentPuncture          = (generalFaultFlags1 & 0x04) != 0;
        faultOverCurrentDuringCalibration     = (generalFaultFlags1 & 0x02) != 0;
        faultHallBFarCalibrationError         = (generalFaultFlags1 & 0x01) != 0;
        int generalFaultFlags2 = data.getU8(28);
        faultHallBNearCalibrationError        = (generalFaultFlags2 & 0x80) != 0;
        faultHallANearCalibrationError        = (generalFaultFlags2 & 0x40) != 0;
        faultHallAFarCalibrationError         = (generalFaultFlags2 & 0x20) != 0;
        statusDidNotReachHallBFar             = (generalFaultFlags2 & 0x10) != 0;
        statusDidNotReachHallBNear            = (generalFaultFlags2 & 0x08) != 0;
        statusDidNotReachHallAFar             = (generalFaultFlags2 & 0x04) != 0;
        statusDidNotReachHallANear            = (generalFaultFlags2 & 0x02) != 0;
        // The first of two sources for this flag. The |= at offset 29 depends on this plain
        // assignment running first, so that the packet fully decides the flag.
        faultEmergencyReleaseTriggered        = (generalFaultFlags2 & 0x01) != 0;
        int generalFaultFlags3 = data.getU8(29);
        faultMosfetOff                        = (generalFaultFlags3 & 0x80) != 0;
        faultAbnormalCommunicationWithAtmel   = (generalFaultFlags3 & 0x40) != 0;
        faultEmergencyReleaseS2NotArmed       = (generalFaultFlags3 & 0x20) != 0;
        faultEmergencyReleaseS1NotArmed       = (generalFaultFlags3 & 0x10) != 0;
        // Either bit 0 of offset 28 or bit 3 of offset 29 sets the flag. Example: 0x00 at offset
        // 28 and 0x08 at offset 29 still report an emergency release.
        faultEmergencyReleaseTriggered        |= (generalFaultFlags3 & 0x08) != 0;
        faultInjectorBMotorMoveTimeout        = (generalFaultFlags3 & 0x04) != 0;
        faultInjectorAMotorMoveTimeout        = (generalFaultFlags3 & 0x02) != 0;
        faultPunctureMotorMoveTimeout         = (generalFaultFlags3 & 0x01) != 0;
        int platformErrorFlags1X = data.getU8(30);
        // Offsets 30 and 31 use the same bit layout as offsets 55 and 56 in the long type 2
        // packet.
        faultDroneDisconnected                = (platformErrorFlags1X & 0x80) != 0;
        faultWrongDroneMode                   = (platformErrorFlags1X & 0x40) != 0;
        faultControllerDataTimeout            = (platformErrorFlags1X & 0x20) != 0;
        faultPwm4Invalid                      = (platformErrorFlags1X & 0x10) != 0;
        faultPwm3Invalid                      = (platformErrorFlags1X & 0x08) != 0;
        faultPwm2Invalid                      = (platformErrorFlags1X & 0x04) != 0;
        faultPwm1Invalid                      = (platformErrorFlags1X & 0x02) != 0;
        faultPwm0Invalid                      = (platformErrorFlags1X & 0x01) != 0;
        int platformErrorFlags1B = data.getU8(31);
        faultInjectorBMotorBoardTimeout       = (platformErrorFlags1B & 0x80) != 0;
        faultInjectorAMotorBoardTimeout       = (platformErrorFlags1B & 0x40) != 0;
        faultPunctureMotorBoardTimeout        = (platformErrorFlags1B & 0x20) != 0;
        faultAppTimeout                       = (platformErrorFlags1B & 0x10) != 0;
        faultAppDisarmed                      = (platformErrorFlags1B & 0x08) != 0;
        faultControlBarTimeout                = (platformErrorFlags1B & 0x04) != 0;
        faultControlBarDisarmed               = (platformErrorFlags1B & 0x02) != 0;
        faultLowBattery                       = (platformErrorFlags1B & 0x01) != 0;

        // The stamp is written after all fields, as in the type 2 parser.
        lastTimeReceivedStatus = System.currentTimeMillis();

        // Tell preferences which ignis type
        ignisType = 2;
        StaticApp.getInstance().preferences.setIgnisControlInterface(ignisType);
        return true;
    }

    /**
     * Returns 0 before any parser has succeeded, then whichever type the most recent successful
     * parse recorded.
     */
    public int getIgnisType() {
        return ignisType;
    }


    /**
     * Reads the eight board firmware and programming-date strings, the lifetime injection count,
     * the drone protocol version and the activation result, then marks the platform as type 1. It
     * needs a length of at least 25. It returns false if any string lacks a null terminator before
     * offset length - 2. Because the fields are only assigned after all eight strings have parsed,
     * a failed parse leaves the earlier strings in place.
     */
    public boolean parseIgnisInformationPacketType3(CircularByteBuffer data) {
        int length = data.getU8(1);
        if(length < 25) {
            return false;
        }

        // System ID strings, each terminated by a null character
        int index = 15;
        for(int n=0; n<8; n++) {
            stringBuilders[n].setLength(0);
            boolean foundTerminator = false;
            // The scan stops before the last two counted bytes. Example: with a length of 40,
            // offsets 15 to 37 are examined.
            for(; index < length - 2; index++) {
                char c = (char) data.get(index);
                if(c == '\0') {
                    // Skips past the terminator so the next string does not start with an empty
                    // match.
                    index++;
                    foundTerminator = true;
                    break;
                } else {
                    stringBuilders[n].append(c);
                }
            }
            // A missing terminator aborts the whole packet, even if earlier strings parsed
            // correctly.
            if(!foundTerminator) {
                return false;
            }
        }
        mainBoardFirmwareVersion = stringBuilders[0].toString();
        mainBoardProgrammingDateTime = stringBuilders[1].toString();
        punctureBoardFirmwareVersion = stringBuilders[2].toString();
        punctureBoardProgrammingDateTime = stringBuilders[3].toString();
        injectorABoardFirmwareVersion = stringBuilders[4].toString();
        injectorABoardProgrammingDateTime = stringBuilders[5].toString();
        injectorBBoardFirmwareVersion = stringBuilders[6].toString();
        injectorBBoardProgrammingDateTime = stringBuilders[7].toString();
        // The processor strings belong to the type 6 layout and are blanked, so values from an
        // earlier type 6 packet do not remain.
        tiProcessorFirmwareVersion = "";
        tiProcessorProgrammingDateTime = "";
        atmelProcessorFirmwareVersion = "";
        atmelProcessorProgrammingDateTime = "";

        // Lifetime injection count
        lifetimeInjections = data.getU32(5);

        // Drone protocol version
        int a = data.getU8(9);
        if(a == 0xFF) {
            droneProtocolVersionA = 0;
            droneProtocolVersionB = 0;
            droneProtocolVersionC = 0;
            droneProtocolVersionD = 0;
        } else {
            droneProtocolVersionA = data.getU8(9);
            droneProtocolVersionB = data.getU8(10);
            droneProtocolVersionC = data.getU8(11);
            droneProtocolVersionD = data.getU8(12);
        }


        // Onboard SDK activation result
        onboardSdkActivationResult = data.getU16(13);

        // This stamp is separate from lastTimeReceivedStatus, so information packets alone never
        // make isConnected() true.
        lastTimeReceivedInfo = System.currentTimeMillis();

        // Tell preferences which ignis type
        ignisType = 1;
        StaticApp.getInstance().preferences.setIgnisControlInterface(ignisType);
        return true;
    }

    /**
     * Same framing as the type 3 information packet, but with only four strings, which go to the
     * processor fields while the board fields are blanked. It marks the platform as type 2. Unlike
     * the other three parsers, it does not pass the type to preferences. A missing terminator
     * returns false and leaves every string field unchanged.
     */
    public boolean parseIgnisInformationPacketType6(CircularByteBuffer data) {
        int length = data.getU8(1);
        if(length < 25) {
            return false;
        }

        // System ID strings, each terminated by a null character
        int index = 15;
        for(int n=0; n<4; n++) {
            stringBuilders[n].setLength(0);
            boolean foundTerminator = false;
            for(; index < length - 2; index++) {
                char c = (char) data.get(index);
                if(c == '\0') {
                    index++;
                    foundTerminator = true;
                    break;
                } else {
                    stringBuilders[n].append(c);
                }
            }
            if(!foundTerminator) {
                return false;
            }
        }
        mainBoardFirmwareVersion = "";
        mainBoardProgrammingDateTime = "";
        punctureBoardFirmwareVersion = "";
        punctureBoardProgrammingDateTime = "";
        injectorABoardFirmwareVersion = "";
        injectorABoardProgrammingDateTime = "";
        injectorBBoardFirmwareVersion = "";
        injectorBBoardProgrammingDateTime = "";
        tiProcessorFirmwareVersion = stringBuilders[0].toString();
        tiProcessorProgrammingDateTime = stringBuilders[1].toString();
        atmelProcessorFirmwareVersion = stringBuilders[2].toString();
        atmelProcessorProgrammingDateTime = stringBuilders[3].toString();

        // Lifetime injection count
        lifetimeInjections = data.getU32(5);

        // Drone protocol version
        int a = data.getU8(9);
        if(a == 0xFF) {
            droneProtocolVersionA = 0;
            droneProtocolVersionB = 0;
            droneProtocolVersionC = 0;
            droneProtocolVersionD = 0;
        } else {
            droneProtocolVersionA = data.getU8(9);
            droneProtocolVersionB = data.getU8(10);
            droneProtocolVersionC = data.getU8(11);
            droneProtocolVersionD = data.getU8(12);
        }


        // Onboard SDK activation result
        onboardSdkActivationResult = data.getU16(13);

        lastTimeReceivedInfo = System.currentTimeMillis();

        ignisType = 2;
        return true;
    }



    /**
     * Set only by the status parsers. isFilling is always false after a type 5 packet.
     */
    public boolean isDropping;
    public boolean isFilling;
    /**
     * This is the sum of both sides' counts from the latest status packet.
     */
    public int dropCount       = 0;
    /**
     * Within this class it is only ever lowered, to follow a reset on the platform. Any raising at
     * takeoff must come from outside this class.
     */
    public int dropCountAtTakeoff = 0;
    public int injectionCount  = 0;
    double batteryVoltage = 0;
    /**
     * The starting value of 255 is at or above 254, which increaseInjectionAmount treats as "no
     * valid reading". Until a status packet arrives, the amount cannot be changed.
     */
    int injectionAmountA    = 255;
    int injectionAmountB    = 255;
    int punctureHz      = 0;
    int fluidAHz        = 0;
    int fluidBHz        = 0;
    /**
     * -128 is the "unknown" sentinel that knowsTemperature tests for.
     */
    int temperature = -128;


    public boolean isDropping() {
        return isDropping;
    }
    public boolean isFilling() {
        return isFilling;
    }
    public int getDropCount() {
        return dropCount;
    }
    /**
     * Returns the drops since the baseline, after first lowering the baseline if the platform's
     * count has fallen below it. Example: dropCount 57 with a baseline of 50 returns 7, while
     * dropCount 3 with a baseline of 50 resets the baseline to 3 and returns 0.
     */
    public int getDropCountThisFlight() {
        if (dropCount < dropCountAtTakeoff) { // Ignis dropping was reset, so update where we are
            dropCountAtTakeoff = dropCount;
        }
        return dropCount - dropCountAtTakeoff;
    }
    public double getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * Returns 12.6 V only for type 1. Type 2 and the unknown type 0 both get 8.4 V, and the
     * minimum below follows the same split (11.3 V or 6.8 V).
     */
    public double getMaxBatteryVoltage() {
        if (ignisType == 1) {
            return 12.6;
        } else {
            return 8.4;
        }
    }

    public double getMinBatteryVoltage() {
        if (ignisType == 1) {
            return 11.3;
        } else {
            return 6.8;
        }
    }

    /**
     * Builds a transmission from the current command state and logs it to the debug log as
     * space-separated two-digit hex values. Example: the bytes 0x0A and 0xFF log as "0A FF ".
     */
    public void testCommandPacket() {
        byte[] test = commandPacket.createTransmission();
        StringBuilder sb = new StringBuilder();
        for(int n=0; n<test.length; n++) {
            sb.append(String.format("%02X ", test[n]));
        }
        Log.d("Transmission", sb.toString());
    }


    // <editor-fold desc="Command pass-throughs">

    public boolean isArmed() {
        return commandPacket.isArmed();
    }
    public void arm() {
        commandPacket.arm();
    }
    public void disarm() {
        commandPacket.disarm();
    }
    /**
     * The period is set before the drop command, so the group command is issued after the subclass
     * has applied its period choice.
     */
    public void dropGroup(int groupAddress, boolean useFastInjectionPeriod) {
        setDroppingPeriod(useFastInjectionPeriod);
        commandPacket.dropGroup(groupAddress);
    }

    /**
     * Subclasses decide how the fast or normal period maps onto the command state.
     */
    public abstract void setDroppingPeriod(boolean useFastInjectionPeriod);

    /**
     * The minimum is 24 deciseconds (2.4 s) for type 1 and 5 deciseconds (0.5 s) for any other
     * type, including 0.
     */
    public int minDroppingPeriodValueDeciSeconds() {
        if (ignisType == 1) {
            return 24;
        } else {
            return 5;
        }
    }

    /**
     * Stops dropping through the command packet's stop-group command. Nothing local changes until
     * the next status packet reports the new state.
     */
    public void stopDropping() {
        commandPacket.stopDroppingGroup();
    }

    public void emergencyRelease() {
        commandPacket.emergencyRelease();
    }

    public void fillA() {
        commandPacket.fillA();
    }
    public void purgeA() {
        commandPacket.purgeA();
    }
    public void emptyA() {
        commandPacket.emptyA();

    }
    public void fillB() {
        commandPacket.fillB();
    }
    public void purgeB() {
        commandPacket.purgeB();
    }
    public void emptyB() {
        commandPacket.emptyB();
    }
    public void agitate() {
        commandPacket.agitate();
    }

    /**
     * The firmware getters return strings filled by the information parsers. Each one is empty
     * until a packet of the matching type has parsed.
     */
    public String getMainFirmwareVersion() {
        return mainBoardFirmwareVersion;
    }

    public String getMainProgDate() {
        return mainBoardProgrammingDateTime;
    }

    public String getPunctureFirmwareVersion() {
        return punctureBoardFirmwareVersion;
    }

    public String getPunctureProgDate() {
        return punctureBoardProgrammingDateTime;
    }

    public String getInjectionAFirmwareVersion() {
        return injectorABoardFirmwareVersion;
    }

    public String getInjectionAProgDate() {
        return injectorABoardProgrammingDateTime;
    }

    public String getInjectionBFirmwareVersion() {
        return injectorBBoardFirmwareVersion;
    }

    public String getInjectionBProgDate() {
        return injectorBBoardProgrammingDateTime;
    }


    public String getTiFirmwareVersion() {
        return tiProcessorFirmwareVersion;
    }
    public String getTiProgDate() {return tiProcessorProgrammingDateTime;}
    public String getAtmelFirmwareVersion() {
        return atmelProcessorFirmwareVersion;
    }
    public String getAtmelProgDate() {
        return atmelProcessorProgrammingDateTime;
    }





    // This method changes the injection amount for both sides by the given
    // amount, starting from the larger valid reported amount. The result is
    // bounded to 0-250. Nothing happens if neither side reports a valid amount.
    public void increaseInjectionAmount(int changeDeciSeconds) {
        // A value of 254 or above on a side means that side has no valid reading. Example: A = 255
        // and B = 254 leave the commanded amounts unchanged.
        if(injectionAmountA >= 254 && injectionAmountB >= 254) {
            return;
        }

        // Starts from the larger of the two values, which may be an invalid 255. The next block
        // replaces it with the valid side when only one side is valid.
        int largestInjectionAmount = (injectionAmountA > injectionAmountB)? injectionAmountA : injectionAmountB;

        // Ignore a side whose reported amount is 254 or above
        if(injectionAmountA >= 254) {
            largestInjectionAmount = injectionAmountB;
        } else if(injectionAmountB >= 254) {
            largestInjectionAmount = injectionAmountA;
        }

        // Increase or decrease the injection amount
        largestInjectionAmount += changeDeciSeconds;
        // Clamped to 0 to 250. Example: 30 with a change of -50 gives -20, which is clamped to 0,
        // and 245 with +10 is clamped to 250.
        if (largestInjectionAmount < 0) {
            largestInjectionAmount = 0;
        } else if (largestInjectionAmount > 250) {
            largestInjectionAmount = 250;
        }

        // Send the data out to the ignis
        commandPacket.setInjectionAmountA(largestInjectionAmount);
        commandPacket.setInjectionAmountB(largestInjectionAmount);
    }

    // This method returns true if the device inside the platform is at too high a temperature. It returns false if not
    public boolean isHighTemperature() {
        // The comparison is strict, so exactly 60 °C is not high. The -128 sentinel never counts
        // as high.
        return temperature > 60;
    }


    /**
     * Everything below 96 counts as normal, including idle (0) and running (1).
     */
    public boolean isNormalStop() {
        return stoppingReason < DROPPER_STOP_ABNORMAL_BASE_ADDRESS;
    }

    /**
     * The range is half-open, from 96 up to but not including 160.
     */
    public boolean isAbnormalStop() {
        return stoppingReason >= DROPPER_STOP_ABNORMAL_BASE_ADDRESS && stoppingReason < DROPPER_STOP_HARD_ERROR_BASE_ADDRESS;
    }

    public boolean isHardErrorStop() {
        return stoppingReason >= DROPPER_STOP_HARD_ERROR_BASE_ADDRESS;
    }

    /**
     * True when the last status is more than 3000 ms old, or when the latest packet says dropping
     * cannot start.
     */
    public boolean isConditionYellow() {
        return !isConnected() || unableToStartDropping;
    }

    /**
     * Uses the stored fields without checking isConnected(), so values from the last packet keep
     * the condition red after the link drops.
     */
    public boolean isConditionRed() {
        return faultEmergencyReleaseTriggered || faultPunctureMotorMoveTimeout || isHardErrorStop() || isHighTemperature();
    }

    // This method returns true if the ignis sent us a temperature reading
    public boolean knowsTemperature() {
        return temperature != -128;
    }

    // This method returns the temperature of the ignis in Celsius
    public int getTemperatureCelsius() {
        return temperature;
    }

    /**
     * The fault flags below are written only by the status parsers. Each packet sets every one of
     * them, using the explicit bit fields or the fallback mapping depending on the layout.
     */
    private boolean unableToStartDropping = false;

    private boolean faultOvervoltage;
    private boolean faultEmergencyReleaseOverCurrent;
    private boolean faultIdleOverCurrent;
    private boolean faultIdleOverCurrentPuncture;
    private boolean faultOverCurrentDuringCalibration;
    private boolean faultHallBFarCalibrationError;
    private boolean faultHallBNearCalibrationError;
    private boolean faultHallANearCalibrationError;
    private boolean faultHallAFarCalibrationError;
    private boolean statusDidNotReachHallBFar;
    private boolean statusDidNotReachHallBNear;
    private boolean statusDidNotReachHallAFar;
    private boolean statusDidNotReachHallANear;
    private boolean faultMosfetOff;
    private boolean faultAbnormalCommunicationWithAtmel;
    private boolean faultEmergencyReleaseS2NotArmed;
    private boolean faultEmergencyReleaseS1NotArmed;
    /**
     * Package-private, unlike its neighbours, so other classes in this package can read this flag
     * directly.
     */
    boolean faultEmergencyReleaseTriggered;
    private boolean faultInjectorBMotorMoveTimeout;
    private boolean faultInjectorAMotorMoveTimeout;
    private boolean faultPunctureMotorMoveTimeout;
    private boolean faultDroneDisconnected;
    private boolean faultWrongDroneMode;
    private boolean faultControllerDataTimeout;
    private boolean faultPwm4Invalid;
    private boolean faultPwm3Invalid;
    private boolean faultPwm2Invalid;
    private boolean faultPwm1Invalid;
    private boolean faultPwm0Invalid;
    private boolean faultInjectorBMotorBoardTimeout;
    private boolean faultInjectorAMotorBoardTimeout;
    private boolean faultPunctureMotorBoardTimeout;
    private boolean faultAppTimeout;
    private boolean faultAppDisarmed;
    private boolean faultControlBarTimeout;
    private boolean faultControlBarDisarmed;
    private boolean faultLowBattery;
    /**
     * Holds the raw stop code. For type 2 packets, the generic move timeout may have been narrowed
     * to a specific side before it is stored here.
     */
    public int stoppingReason = 0;

    /**
     * Produces a single headline message. Disconnected comes first, then dropping, then the first
     * set fault flag in a fixed priority order, then abnormal and hard-error stop codes, and
     * finally plain idle or filling. Stop codes are only looked at when no fault flag is set.
     */
    String getStatusTempIndependent() {
        // Determines the platform status and creates a user-friendly message
        if(isConnected()) {
            // While dropping, every fault flag is ignored, and only the filling state changes the
            // message.
            if(isDropping()) {
                if (isFilling()) {
                    return StaticApp.getStr(R.string.ignis_dropping_and_filling);
                } else {
                    return StaticApp.getStr(R.string.ignis_dropping);
                }
            } else {
                // Order decides precedence. Example: with both faultLowBattery and
                // faultControlBarDisarmed set, the control-bar message wins because it is checked
                // earlier.
                if (faultOvervoltage) {
                    return StaticApp.getStr(R.string.ignis_battery_high);
                } else if (faultIdleOverCurrentPuncture) {
                    return StaticApp.getStr(R.string.ignis_overcurrent_idle_puncture_error);
                } else if (faultEmergencyReleaseOverCurrent) {
                    return StaticApp.getStr(R.string.ignis_overcurrent_idle_emg_release_error);
                } else if (faultIdleOverCurrent) {
                    return StaticApp.getStr(R.string.ignis_overcurrent_idle_misc_error);
                } else if (faultOverCurrentDuringCalibration) {
                    return StaticApp.getStr(R.string.ignis_overcurrent_calibration_error);
                } else if (faultHallAFarCalibrationError) {
                    return StaticApp.getStr(R.string.ignis_hall_a_far_calibration_error);
                } else if (faultHallANearCalibrationError) {
                    return StaticApp.getStr(R.string.ignis_hall_a_near_calibration_error);
                } else if (faultHallBFarCalibrationError) {
                    return StaticApp.getStr(R.string.ignis_hall_b_far_calibration_error);
                } else if (faultHallBNearCalibrationError) {
                    return StaticApp.getStr(R.string.ignis_hall_b_near_calibration_error);
                } else if (faultEmergencyReleaseTriggered) {
                    return StaticApp.getStr(R.string.ignis_emergency_release_triggered);
                } else if (faultMosfetOff) {
                    return StaticApp.getStr(R.string.ignis_mosfet_off);
                } else if (faultInjectorBMotorMoveTimeout) {
                    return StaticApp.getStr(R.string.ignis_injection_b_motion_error);
                } else if (faultInjectorAMotorMoveTimeout) {
                    return StaticApp.getStr(R.string.ignis_injection_a_motion_error);
                } else if (faultPunctureMotorMoveTimeout) {
                    return StaticApp.getStr(R.string.ignis_puncture_motor_motion_error);
                } else if (faultAbnormalCommunicationWithAtmel) {
                    return StaticApp.getStr(R.string.ignis_abnormal_communication_with_atmel);
                } else if (faultEmergencyReleaseS2NotArmed) {
                    return StaticApp.getStr(R.string.ignis_emergency_release_s2_not_armed);
                } else if (faultEmergencyReleaseS1NotArmed) {
                    return StaticApp.getStr(R.string.ignis_emergency_release_s1_not_armed);
                } else if (faultControlBarDisarmed) {
                    return StaticApp.getStr(R.string.ignis_control_bar_disarmed);
                } else if (faultAppDisarmed) {
                    // Any reason that matches none of these codes falls through to the geofence
                    // text, the same as the geofence code 0.
                    if (disarmReason == DISARMED_BECAUSE_FLYING_OUTSIDE_GEOFENCE) {
                        return StaticApp.getStr(R.string.ignis_flying_outside_geofence);
                    } else if (disarmReason == DISARMED_BECAUSE_STOPPED_RECEIVING_STATUS) {
                        return StaticApp.getStr(R.string.ignis_app_lost_connection_to_ignis);
                    } else if (disarmReason == DISARMED_BECAUSE_INVALID_FLIGHT_MODE) {
                        return StaticApp.getStr(R.string.ignis_flight_mode);
                    } else if (disarmReason == DISARMED_BECAUSE_NO_GPS) {
                        // This is a fixed literal, not a string resource, so it is not localised.
                        return "NO GPS";
                    } else {
                        return StaticApp.getStr(R.string.ignis_flying_outside_geofence);
                    }
                } else if (faultWrongDroneMode) {
                    return StaticApp.getStr(R.string.ignis_wrong_drone_mode);
                } else if (faultControllerDataTimeout) {
                    return StaticApp.getStr(R.string.ignis_lost_drone_data);
                } else if (faultPwm2Invalid && faultPwm1Invalid && faultPwm0Invalid) {
                    return StaticApp.getStr(R.string.ignis_lost_drone_pwm);
                } else if (faultPwm2Invalid) {
                    return StaticApp.getStr(R.string.ignis_lost_drone_pwm_2);
                } else if (faultPwm1Invalid) {
                    return StaticApp.getStr(R.string.ignis_lost_drone_pwm_1);
                } else if (faultPwm0Invalid) {
                    return StaticApp.getStr(R.string.ignis_lost_drone_pwm_0);
                } else if (faultInjectorBMotorBoardTimeout && faultInjectorAMotorBoardTimeout && faultPunctureMotorBoardTimeout) {
                    return StaticApp.getStr(R.string.ignis_comms_timeout);
                } else if (faultInjectorBMotorBoardTimeout) {
                    return StaticApp.getStr(R.string.ignis_injection_b_comms_timeout);
                } else if (faultInjectorAMotorBoardTimeout) {
                    return StaticApp.getStr(R.string.ignis_injection_a_comms_timeout);
                } else if (faultPunctureMotorBoardTimeout) {
                    return StaticApp.getStr(R.string.ignis_puncture_comms_timeout);
                } else if (faultDroneDisconnected) {
                    return StaticApp.getStr(R.string.ignis_disconnected_from_drone);
                } else if (faultAppTimeout) {
                    return StaticApp.getStr(R.string.ignis_app_disarmed_timeout);
                } else if (faultControlBarTimeout) {
                    return StaticApp.getStr(R.string.ignis_control_bar_disarmed_timeout);
                } else if (faultLowBattery) {
                    return StaticApp.getStr(R.string.ignis_battery_low);
                } else if (isAbnormalStop()) {
                    String stoppingReasonText;
                    if (stoppingReason == DROPPER_STOP_ABNORMAL_LOST_DRONE_PWM_GENERIC) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_lost_drone_pwm);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_LOST_DRONE_DATA) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_lost_drone_data);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_DRONE_MODE_WRONG) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_wrong_drone_mode);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_BATTERY_LOW) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_battery_low);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_GENERIC) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_comms_timeout);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_HATCH_TIMEOUT) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_hatch_timeout);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_APP_DISARMED_TIMEOUT) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_app_disarmed_timeout);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_CONTROLLER_DISARMED_TIMEOUT) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_control_bar_disarmed_timeout);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_DRONE_DISCONNECTED) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_disconnected_from_drone);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_PUNCTURE) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_puncture_comms_timeout);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_FLUID_A) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_injection_a_comms_timeout);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_FLUID_B) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_injection_b_comms_timeout);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_LOST_PWM_0) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_lost_drone_pwm_0);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_LOST_PWM_1) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_lost_drone_pwm_1);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_LOST_PWM_2) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_lost_drone_pwm_2);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_LOST_PWM_3) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_lost_drone_pwm_3);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_LOST_PWM_4) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_lost_drone_pwm_4);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_EMERGENCY_RELEASE_SWITCH_1_NOT_ARMED) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_emergency_release_s1_not_armed);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_EMERGENCY_RELEASE_SWITCH_2_NOT_ARMED) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_emergency_release_s2_not_armed);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_COMMS_TIMEOUT_WITH_ATMEL) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_abnormal_communication_with_atmel);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_MOSFET_OFF) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_mosfet_off);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_HALL_A_FAR_CALIBRATION_ERROR) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_hall_a_far_calibration_error);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_HALL_A_NEAR_CALIBRATION_ERROR) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_hall_a_near_calibration_error);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_HALL_B_NEAR_CALIBRATION_ERROR) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_hall_b_near_calibration_error);
                    } else if (stoppingReason == DROPPER_STOP_ABNORMAL_HALL_B_FAR_CALIBRATION_ERROR) {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_hall_b_far_calibration_error);
                    } else {
                        stoppingReasonText = StaticApp.getStr(R.string.ignis_unknown_abnormal_stop);
                    }
                    if (isFilling()) {
                        return StaticApp.getStr(R.string.ignis_filling_with_stopping_reason, stoppingReasonText);
                    } else {
                        return StaticApp.getStr(R.string.ignis_idle_with_stopping_reason, stoppingReasonText);
                    }
                } else if (isHardErrorStop()) {
                    if (stoppingReason == DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_GENERIC) {
                        return StaticApp.getStr(R.string.ignis_move_timeout);
                    } else if (stoppingReason == DROPPER_STOP_HARD_ERROR_EMERGENCY_RELEASE) {
                        return StaticApp.getStr(R.string.ignis_emergency_release_triggered);
                    } else if (stoppingReason == DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_PUNCTURE) {
                        return StaticApp.getStr(R.string.ignis_puncture_motor_motion_error);
                    } else if (stoppingReason == DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_FLUID_A) {
                        return StaticApp.getStr(R.string.ignis_injection_a_motion_error);
                    } else if (stoppingReason == DROPPER_STOP_HARD_ERROR_MOVE_TIMEOUT_FLUID_B) {
                        return StaticApp.getStr(R.string.ignis_injection_b_motion_error);
                    } else if (stoppingReason == DROPPER_STOP_HARD_ERROR_OVER_CURRENT_DURING_CALIBRATION) {
                        return StaticApp.getStr(R.string.ignis_overcurrent_calibration_error);
                    } else {
                        return StaticApp.getStr(R.string.ignis_unknown_hard_stop);
                    }
                } else {
                    // Normal stops, including running and idle, end up here and show only the idle
                    // or filling state.
                    if (isFilling()) {
                        return StaticApp.getStr(R.string.ignis_filling);
                    } else {
                        return StaticApp.getStr(R.string.ignis_idle);
                    }
                }
            }
        } else {
            return StaticApp.getStr(R.string.ignis_app_lost_connection_to_ignis);
        }
    }

    /**
     * High temperature wraps the usual headline in a format string rather than replacing it, so
     * both pieces of information are shown.
     */
    public String getStatus() {
        if(isHighTemperature()) {
            // High temperature alert
            return StaticApp.getStr(R.string.ignis_format_status_high_temperature, getStatusTempIndependent());
        } else {
            return getStatusTempIndependent();
        }
    }

    /**
     * This is the exact negation of isConditionYellow.
     */
    public boolean canStartDropping() {
        return isConnected() && !unableToStartDropping;
    }

    /**
     * Rebuilds the full multi-line report into the caller's builder. It includes the headline,
     * counts, battery, injection amounts, temperature, versions and activation result, then one
     * line for each fault flag that is set. Unlike getStatus, it lists every fault, not just the
     * first.
     */
    public void buildStatusString(StringBuilder status) {
        StaticApp staticApp = StaticApp.getInstance();
        // Clearing first lets the caller reuse the same builder on each refresh.
        status.setLength(0);
        if(isConnected()) {
            status.append(getStatus());
			status.append("\n");
        } else {
            status.append(StaticApp.getStr(R.string.ignis_app_lost_connection_to_ignis));
            status.append("\n");
        }
        status.append(StaticApp.getStr(R.string.ignis_spheres_dropped, getDropCount()));
        status.append("\n");
        // The voltage is formatted as volts first, and that text is then inserted into the battery
        // line.
        status.append(StaticApp.getStr(R.string.ignis_battery_voltage_format, StaticApp.getStr(R.string.format_volts, getBatteryVoltage())));
        status.append("\n");
        if(getIgnisType() == 1) {
            // Amounts are divided by 100 for display. Example: 120 shows as 1.2. Type 1 shows both
            // sides and type 2 shows one, while type 0 prints no injection line.
            status.append(StaticApp.getStr(R.string.ignis_injection_amount_both_sides, (double)injectionAmountA / 100, (double)injectionAmountB / 100));
            status.append("\n");
        } else if(getIgnisType() == 2) {
            status.append(StaticApp.getStr(R.string.ignis_injection_amount, (double)injectionAmountA / 100));
            status.append("\n");
        }

        // Time since last drop
        if (timeOfLastDrop > 0) {
            // Elapsed milliseconds are turned into seconds. Example: a last drop 4500 ms ago is
            // formatted from 4.5.
            status.append(StaticApp.getStr(R.string.ignis_time_since_last_drop, staticApp.unitFormatter.formatTime((System.currentTimeMillis() - timeOfLastDrop) / 1000.0)));
            status.append("\n");
        }

        // Add a blank line
        status.append("\n");


        // Temperature
        if (knowsTemperature()) {
            // Readings are passed on in Celsius, and the unit formatter decides how they are
            // displayed. The -128 sentinel gives the unknown-temperature text instead.
            status.append(StaticApp.getStr(R.string.ignis_temperature, staticApp.unitFormatter.formatTemperature(getTemperatureCelsius())));
            status.append("\n");
        } else {
            status.append(StaticApp.getStr(R.string.ignis_temperature, staticApp.unitFormatter.formatUnknownTemperature()));
            status.append("\n");
        }
        // Heartbeat rates appear only for type 1, the only layout whose parser fills them.
        if(getIgnisType() == 1) {
            status.append(StaticApp.getStr(R.string.ignis_puncture_heartbeat_rate, punctureHz));
            status.append("\n");
            status.append(StaticApp.getStr(R.string.ignis_fluid_a_heartbeat_rate, fluidAHz));
            status.append("\n");
            status.append(StaticApp.getStr(R.string.ignis_fluid_b_heartbeat_rate, fluidBHz));
            status.append("\n");
        }
        // Parts that were absent (first byte 0xFF) show as four zeros.
        status.append(StaticApp.getStr(R.string.ignis_drone_protocol_version, droneProtocolVersionA, droneProtocolVersionB, droneProtocolVersionC, droneProtocolVersionD));
        status.append("\n");
        // Each outcome adds its text without a trailing newline. The single newline after this
        // block ends the activation section.
        if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATION_NO_RESULT) {
            status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_no_result));
        } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATION_SUCCESS) {
            status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_success));
        } else {
            status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_failed));
            // A failure adds its detail on a new line indented by three spaces, the same indent
            // used for the firmware lines.
            status.append("\n   ");
            if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_INVALID_PARAMETERS) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_invalid_param));
            } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_CANNOT_RECOGNIZE_ENCRYPTED_PACKET) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_encrypted_packet));
            } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_NEW_DEVICE_CONNECT_ASSISTANT) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_new_device));
            } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_NO_RESPONSE_FROM_ASSISTANT) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_no_response));
            } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_ASSISTANT_COULD_NOT_CONNECT_TO_INTERNET) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_no_internet));
            } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_REJECTED_BY_DJI_SERVER) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_rejected));
            } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_AUTHORIZATION_LEVEL_INSUFFICIENT) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_authorization));
            } else if(onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_WRONG_SDK_VERSION) {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_wrong_version));
            } else {
                status.append(StaticApp.getStr(R.string.ignis_onboard_sdk_unknown, onboardSdkActivationResult));
            }
        }
        status.append("\n");
        // Type 1 shows the four board firmware sections and type 2 shows the two processor
        // sections, while type 0 shows no firmware section.
        if(getIgnisType() == 1) {

            status.append(StaticApp.getStr(R.string.ignis_main_firmware));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_version, getMainFirmwareVersion()));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_programming_date, getMainProgDate()));
            status.append("\n");

            status.append(StaticApp.getStr(R.string.ignis_puncture_firmware));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_version, getPunctureFirmwareVersion()));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_programming_date, getPunctureProgDate()));
            status.append("\n");

            status.append(StaticApp.getStr(R.string.ignis_fluid_a_firmware));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_version, getInjectionAFirmwareVersion()));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_programming_date, getInjectionAProgDate()));
            status.append("\n");

            status.append(StaticApp.getStr(R.string.ignis_fluid_b_firmware));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_version, getInjectionBFirmwareVersion()));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_programming_date, getInjectionBProgDate()));
            status.append("\n");

        } else if(getIgnisType() == 2) {

            status.append(StaticApp.getStr(R.string.ignis_ti_firmware));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_version, getTiFirmwareVersion()));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_programming_date, getTiProgDate()));
            status.append("\n");
            status.append(StaticApp.getStr(R.string.ignis_atmel_firmware));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_version, getAtmelFirmwareVersion()));
            status.append("\n   ");
            status.append(StaticApp.getStr(R.string.ignis_firmware_programming_date, getAtmelProgDate()));
            status.append("\n");

        }
        // Every set flag adds its own line in this fixed order, independent of the priority used
        // for the headline. The headline's fault can therefore appear twice, once at the top and
        // once in this list.
        if(faultEmergencyReleaseOverCurrent) {
            status.append(StaticApp.getStr(R.string.ignis_overcurrent_idle_emg_release_error));
            status.append("\n");
        }
        if(faultIdleOverCurrent) {
            status.append(StaticApp.getStr(R.string.ignis_overcurrent_idle_misc_error));
            status.append("\n");
        }
        if(faultIdleOverCurrentPuncture) {
            status.append(StaticApp.getStr(R.string.ignis_overcurrent_idle_puncture_error));
            status.append("\n");
        }
        if(faultOverCurrentDuringCalibration) {
            status.append(StaticApp.getStr(R.string.ignis_overcurrent_calibration_error));
            status.append("\n");
        }
        if(faultHallBFarCalibrationError) {
            status.append(StaticApp.getStr(R.string.ignis_hall_b_far_calibration_error));
            status.append("\n");
        }
        if(faultHallBNearCalibrationError) {
            status.append(StaticApp.getStr(R.string.ignis_hall_b_near_calibration_error));
            status.append("\n");
        }
        if(faultHallANearCalibrationError) {
            status.append(StaticApp.getStr(R.string.ignis_hall_a_near_calibration_error));
            status.append("\n");
        }
        if(faultHallAFarCalibrationError) {
            status.append(StaticApp.getStr(R.string.ignis_hall_a_far_calibration_error));
            status.append("\n");
        }
        if(faultMosfetOff) {
            status.append(StaticApp.getStr(R.string.ignis_mosfet_off));
            status.append("\n");
        }
        if(faultAbnormalCommunicationWithAtmel) {
            status.append(StaticApp.getStr(R.string.ignis_abnormal_communication_with_atmel));
            status.append("\n");
        }
        if(faultEmergencyReleaseS2NotArmed) {
            status.append(StaticApp.getStr(R.string.ignis_emergency_release_s2_not_armed));
            status.append("\n");
        }
        if(faultEmergencyReleaseS1NotArmed) {
            status.append(StaticApp.getStr(R.string.ignis_emergency_release_s1_not_armed));
            status.append("\n");
        }
        if(faultEmergencyReleaseTriggered) {
            status.append(StaticApp.getStr(R.string.ignis_emergency_release_triggered));
            status.append("\n");
        }
        if(faultInjectorBMotorMoveTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_injection_b_motion_error));
            status.append("\n");
        }
        if(faultInjectorAMotorMoveTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_injection_a_motion_error));
            status.append("\n");
        }
        if(faultPunctureMotorMoveTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_puncture_motor_motion_error));
            status.append("\n");
        }
        if(faultDroneDisconnected) {
            status.append(StaticApp.getStr(R.string.ignis_disconnected_from_drone));
            status.append("\n");
        }
        if(faultWrongDroneMode) {
            status.append(StaticApp.getStr(R.string.ignis_wrong_drone_mode));
            status.append("\n");
        }
        if(faultControllerDataTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_lost_drone_data));
            status.append("\n");
        }
        if(faultPwm4Invalid) {
            status.append(StaticApp.getStr(R.string.ignis_lost_drone_pwm_4));
            status.append("\n");
        }
        if(faultPwm3Invalid) {
            status.append(StaticApp.getStr(R.string.ignis_lost_drone_pwm_3));
            status.append("\n");
        }
        if(faultPwm2Invalid) {
            status.append(StaticApp.getStr(R.string.ignis_lost_drone_pwm_2));
            status.append("\n");
        }
        if(faultPwm1Invalid) {
            status.append(StaticApp.getStr(R.string.ignis_lost_drone_pwm_1));
            status.append("\n");
        }
        if(faultPwm0Invalid) {
            status.append(StaticApp.getStr(R.string.ignis_lost_drone_pwm_0));
            status.append("\n");
        }
        if(faultInjectorBMotorBoardTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_injection_b_comms_timeout));
            status.append("\n");
        }
        if(faultInjectorAMotorBoardTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_injection_a_comms_timeout));
            status.append("\n");
        }
        if(faultPunctureMotorBoardTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_puncture_comms_timeout));
            status.append("\n");
        }
        if(faultAppTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_app_disarmed_timeout));
            status.append("\n");
        }
        // Uses the same reason-to-text mapping as getStatusTempIndependent, including the geofence
        // fallback for unmatched reasons.
        if(faultAppDisarmed) {
            if (disarmReason == DISARMED_BECAUSE_FLYING_OUTSIDE_GEOFENCE) {
                status.append(StaticApp.getStr(R.string.ignis_flying_outside_geofence));
            } else if (disarmReason == DISARMED_BECAUSE_STOPPED_RECEIVING_STATUS) {
                status.append(StaticApp.getStr(R.string.ignis_app_lost_connection_to_ignis));
            } else if (disarmReason == DISARMED_BECAUSE_INVALID_FLIGHT_MODE) {
                status.append(StaticApp.getStr(R.string.ignis_flight_mode));
            } else if (disarmReason == DISARMED_BECAUSE_NO_GPS) {
                status.append("NO GPS");
            } else {
                status.append(StaticApp.getStr(R.string.ignis_flying_outside_geofence));
            }
            status.append("\n");
        }
        if(faultControlBarTimeout) {
            status.append(StaticApp.getStr(R.string.ignis_control_bar_disarmed_timeout));
            status.append("\n");
        }
        if(faultControlBarDisarmed) {
            status.append(StaticApp.getStr(R.string.ignis_control_bar_disarmed));
            status.append("\n");
        }
        if(faultLowBattery) {
            status.append(StaticApp.getStr(R.string.ignis_battery_low));
            status.append("\n");
        }
        if(faultOvervoltage) {
            status.append(StaticApp.getStr(R.string.ignis_battery_high));
            status.append("\n");
        }
    }





    // </editor-fold>

}
