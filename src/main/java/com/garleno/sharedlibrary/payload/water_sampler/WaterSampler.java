/*
 * Holds the latest telemetry from the water sampler and the command state sent back to it. The two
 * parse methods decode received frames from a CircularByteBuffer into the fields and record when
 * each arrived. isConnected, getStatus, isFull, isInTheWater and buildStatusString read those
 * fields to report state. The two maybeSend methods share one send timestamp, so across both paths
 * a CommandPacket frame goes out only after more than commandPacketPeriod ms since the previous
 * one.
 */
package com.garleno.sharedlibrary.payload.water_sampler;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.bluetooth.BluetoothConnectionManager;

public class WaterSampler {

    // Data in the packet Ignis sends to the ground station
    public CommandPacket commandPacket = new CommandPacket();
    /**
     * Starts at 1023, so before any status packet buildStatusString shows suction conductance as
     * 100 - 1023*100/1023 = 0%.
     */
    public int rawWaterConductivity = 1023; //16-bit unsigned
    public int rawThermistorA; // 16-bit unsigned
    public int rawThermistorB; // 16-bit unsigned
    public int waterTempHundredthsC; // 32-bit signed
    public int pressureMillibar;  // 32-bit signed
    public int pressureTempTenthsC; // 32-bit signed
    public int batteryVoltageTenthsV; // 8-bit unsigned
    /**
     * Starts at 4095, which likewise shows 0% overfill conductance before the first status packet.
     */
    public int overfillConductivitySensor = 4095;  //16-bit unsigned
    public int rawPressure; // 16-bit unsigned
    public int rawTemperature; // 16-bit unsigned
    public int statusBits; // 32-bit
    public long lastMessageTimeReceivedFromRemoteBoardMs; // 32-bit unsigned
    public long lastMessageTimeSentFromRemoteBoardMs; // 32-bit unsigned

    /**
     * Zero until the first status packet arrives, so isConnected stays false until then because
     * the gap from zero is far above 3000 ms.
     */
    long lastTimeReceivedStatus = 0;

    /**
     * Scratch builders for the nul-terminated strings of the information packet, all allocated
     * once in the constructor and refilled on each parse.
     */
    StringBuilder[] stringBuilders = new StringBuilder[8];


    /**
     * Stays at ONBOARD_SDK_ACTIVATION_NO_RESULT until an information packet sets it.
     */
    int onboardSdkActivationResult = ONBOARD_SDK_ACTIVATION_NO_RESULT; // 16-bit unsigned
    /**
     * Stays at -1 until the first information packet sets it.
     */
    long lifetimeInjections = -1; // 32-bit unsigned
    int droneProtocolVersionA = 0; // 8-bit unsigned
    int droneProtocolVersionB = 0; // 8-bit unsigned
    int droneProtocolVersionC = 0; // 8-bit unsigned
    int droneProtocolVersionD = 0; // 8-bit unsigned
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
    long lastTimeReceivedInfo = 0;

    public long lastTimeCommandPacketSent = 0;
    /**
     * Minimum gap in ms between command frames; a frame is sent only when strictly more than this
     * has passed.
     */
    public long commandPacketPeriod = 90;
    /**
     * Measured gap between the last two sends, updated just before each send.
     */
    public long actualCommandPacketPeriod = commandPacketPeriod;

    public WaterSampler() {
        stringBuilders[0] = new StringBuilder();
        stringBuilders[1] = new StringBuilder();
        stringBuilders[2] = new StringBuilder();
        stringBuilders[3] = new StringBuilder();
        stringBuilders[4] = new StringBuilder();
        stringBuilders[5] = new StringBuilder();
        stringBuilders[6] = new StringBuilder();
        stringBuilders[7] = new StringBuilder();
    }

    public double getBatteryVoltage() {
        // Converts tenths to volts, so a stored 84 gives 8.4.
        return batteryVoltageTenthsV / 10.0;
    }

    public boolean isConnected() {
        // Connected means a status packet was parsed within the last 3000 ms, with exactly 3000
        // still counting.
        return ((System.currentTimeMillis() - lastTimeReceivedStatus) <= 3000);
    }

    /**
     * Reads the status frame at fixed offsets starting at byte 5, with the length byte at offset
     * 1. If that length is under 10, it returns false and leaves every field unchanged. Otherwise
     * it stores every value, stamps lastTimeReceivedStatus and returns true.
     */
    public boolean parseWaterSamplerStatusPacketTypeA0(CircularByteBuffer buffer) {
        int packetLength = buffer.getU8(1);
        if (packetLength < 10) return false;
        lastMessageTimeReceivedFromRemoteBoardMs = buffer.getU32(5);
        lastMessageTimeSentFromRemoteBoardMs = buffer.getU32(9);
        rawWaterConductivity = buffer.getU16(13);
        rawThermistorA = buffer.getU16(15);
        rawThermistorB = buffer.getU16(17);
        waterTempHundredthsC = buffer.getS32(19);
        pressureMillibar = buffer.getS32(23);
        pressureTempTenthsC = buffer.getS32(27);
        batteryVoltageTenthsV =  buffer.getU8(31);
        overfillConductivitySensor = buffer.getU16(32);
        rawPressure = buffer.getU16(34);
        rawTemperature = buffer.getU16(36);
        statusBits = buffer.getS32(38);
        StaticApp.getInstance().preferences.setIgnisControlInterface(3);
        lastTimeReceivedStatus = System.currentTimeMillis();
        return true;
    }

    /**
     * Decodes the information frame: four nul-terminated strings from offset 15, then counters and
     * versions at offsets 5 to 14. Frames shorter than 25 bytes are rejected. Frames whose strings
     * do not all end before the two checksum bytes are also rejected. On rejection no field
     * changes, although the scratch builders may still hold partial text.
     */
    public boolean parseWaterSamplerInformationPacketType6(CircularByteBuffer buffer) {
        int packetLength = buffer.getU8(1);
        if (packetLength < 15 + 8 + 2) return false;
        int index = 15;
        for (int i = 0; i < 4; i++) {
            stringBuilders[i].setLength(0);
            boolean foundNul = false;
            // With packetLength 25, index runs from 15 to 22, which leaves 8 bytes for all four
            // strings and their nuls.
            while (index < packetLength - 2) { // 2 is length of checksum
                char c = (char) buffer.get(index++);
                if (c == 0) {
                    foundNul = true;
                    break;
                }
                stringBuilders[i].append(c);
            }
            if (!foundNul) return false; // string is missing its terminating nul
        }

        // The per-board strings are cleared on every accepted packet; only the two processor pairs
        // are filled from this packet.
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

        lifetimeInjections = buffer.getU32(5);
        // A first version byte of 255 sets all four parts to 0 instead of keeping older values.
        if (buffer.getU8(9) == 255) { // no drone protocol version is known
            droneProtocolVersionA = 0;
            droneProtocolVersionB = 0;
            droneProtocolVersionC = 0;
            droneProtocolVersionD = 0;
        } else {
            droneProtocolVersionA = buffer.getU8(9);
            droneProtocolVersionB = buffer.getU8(10);
            droneProtocolVersionC = buffer.getU8(11);
            droneProtocolVersionD = buffer.getU8(12);
        }
        // A raw value of 0xFFFF reads back as ONBOARD_SDK_ACTIVATION_NO_RESULT.
        onboardSdkActivationResult = buffer.getU16(13);
        lastTimeReceivedInfo = System.currentTimeMillis();
        return true;
    }

    /**
     * Codes for onboardSdkActivationResult; buildStatusString maps each code to a message and any
     * other value to the unknown-code text.
     */
    public static final int ONBOARD_SDK_ACTIVATION_SUCCESS = 0;
    public static final int ONBOARD_SDK_ACTIVATON_INVALID_PARAMETERS = 1;
    public static final int ONBOARD_SDK_ACTIVATON_CANNOT_RECOGNIZE_ENCRYPTED_PACKET = 2;
    public static final int ONBOARD_SDK_ACTIVATON_NEW_DEVICE_CONNECT_ASSISTANT = 3;
    public static final int ONBOARD_SDK_ACTIVATON_NO_RESPONSE_FROM_ASSISTANT = 4;
    public static final int ONBOARD_SDK_ACTIVATON_ASSISTANT_COULD_NOT_CONNECT_TO_INTERNET = 5;
    public static final int ONBOARD_SDK_ACTIVATON_REJECTED_BY_DJI_SERVER = 6;
    public static final int ONBOARD_SDK_ACTIVATON_AUTHORIZATION_LEVEL_INSUFFICIENT = 7;
    public static final int ONBOARD_SDK_ACTIVATON_WRONG_SDK_VERSION = 8;
    public static final int ONBOARD_SDK_ACTIVATION_NO_RESULT = 0xFFFF; // no activation result received yet

    public void maybeSendCommandPacketOverBluetooth(BluetoothConnectionManager bluetoothConnectionManager) {
        // Over Bluetooth the verbose flag is always set; through the drone it is set only while
        // the drone is not flying.
        commandPacket.verbose = true;
        long time = System.currentTimeMillis();
        // With the 90 ms period, a call 90 ms after the last send waits and a call at 91 ms sends.
        // On the first send lastTimeCommandPacketSent is 0, so actualCommandPacketPeriod holds the
        // whole current epoch time.
        if (time - lastTimeCommandPacketSent > commandPacketPeriod) {
            actualCommandPacketPeriod = time - lastTimeCommandPacketSent;
            byte[] packet = commandPacket.createTransmission();
            bluetoothConnectionManager.sendBytes(packet);
            // Set after sending, and shared with maybeSendCommandPacketThroughDrone, so both paths
            // follow one schedule.
            lastTimeCommandPacketSent = time;
        }
    }

    public void maybeSendCommandPacketThroughDrone(Drone drone) {
        commandPacket.verbose = !drone.isFlying();
        long time = System.currentTimeMillis();
        if (time - lastTimeCommandPacketSent > commandPacketPeriod) {
            actualCommandPacketPeriod = time - lastTimeCommandPacketSent;
            byte[] packet = commandPacket.createTransmission();
            drone.sendDataToIgnis(packet);
            lastTimeCommandPacketSent = time;
        }
    }

    /**
     * Fixed bounds in volts, on the same scale as getBatteryVoltage.
     */
    public double getMaxBatteryVoltage() {
        return 8.4;
    }

    public double getMinBatteryVoltage() {
        return 6.8;
    }

    /**
     * Checks status bits in priority order: pumping 0x01, remote sensor error 0x04, full 0x02,
     * prematurely stopped 0x10, otherwise empty. For example, statusBits 0x06 (full plus sensor
     * error) reports REMOTE SENSOR ERROR. With no status packet in the last 3000 ms, the bits are
     * ignored.
     */
    public String getStatus() {
        String status;
        if (isConnected()) {
            if ((statusBits & 0x01) != 0) {
                status = "PUMPING";
            } else if ((statusBits & 0x04) != 0) { // remote sensor error is reported before full/empty
                status = "REMOTE SENSOR ERROR";
            } else if (isFull()) {
                status = "FULL";
            } else if ((statusBits & 0x10) != 0) { // if we prematurely stopped
                status = "PREMATURELY STOPPED";
            } else {
                status = "EMPTY";
            }
        } else {
            status = "NO CONNECTION TO WATER SAMPLER";
        }
        return status;
    }

    public boolean isFull() {
        return (statusBits & 0x02) != 0;
    }

    public boolean isInTheWater() {
        // Example: 0x0C has the in-water bit but also the sensor-error bit, so this returns false.
        return (statusBits & 0x08) != 0 && (statusBits & 0x04) == 0; // in the water and the remote sensor is working
    }

    // fills the caller's StringBuilder to avoid allocations
    public void buildStatusString(StringBuilder stringBuilder) {
        StaticApp app = StaticApp.getInstance();
        // Clears whatever the caller's builder held before.
        stringBuilder.setLength(0);
        stringBuilder.append(getStatus());
        stringBuilder.append("\n");
        stringBuilder.append(StaticApp.getStr(R.string.ignis_battery_voltage_format, StaticApp.getStr(R.string.format_volts, getBatteryVoltage())));
        stringBuilder.append("\n");
        // Uses integer math against a 1023 full scale: a raw 512 gives 100 - 51200/1023 = 100 - 50
        // = 50%.
        stringBuilder.append("Suction conductance: ").append(100 - (rawWaterConductivity * 100 / 1023)).append("%\n");
        // Same method against a 4095 full scale: a raw 2048 gives 100 - 204800/4095 = 100 - 50 =
        // 50%.
        stringBuilder.append("Overfill conductance: ").append(100 - (overfillConductivitySensor * 100 / 4095)).append("%\n");
        stringBuilder.append("raw water resistance: ").append(rawWaterConductivity).append("\n");
        stringBuilder.append("overfill resistance: ").append(overfillConductivitySensor).append("\n");
        stringBuilder.append("rawThermistorA: ").append(rawThermistorA).append("\n");
        stringBuilder.append("rawThermistorB: ").append(rawThermistorB).append("\n");
        // Fixed-point values are scaled to degrees before formatting: 2150 hundredths and 215
        // tenths both give 21.5.
        stringBuilder.append("water temp: ").append(app.unitFormatter.formatTemperature(waterTempHundredthsC / 100.0)).append("\n");
        stringBuilder.append("pressure sensor temp: ").append(app.unitFormatter.formatTemperature(pressureTempTenthsC / 10.0)).append("\n");
        stringBuilder.append("pressure: ").append(app.unitFormatter.formatPressure((pressureMillibar))).append("\n");
        // The altitude below divides the measured pressure by this same preference value.
        stringBuilder.append("sensitive altimeter (").append(app.unitFormatter.formatPressure(app.preferences.getAltimeterSettingPreference())).append("): ");
        // barometric altitude relative to the altimeter setting
        double altitude = 288.15 * (Math.pow(pressureMillibar / app.preferences.getAltimeterSettingPreference(), 0.19025513213218925) - 1) / -0.0065;
        stringBuilder.append(app.unitFormatter.formatDistance(altitude)).append("\n");
        stringBuilder.append("raw pressure: ").append(rawPressure).append("\n");
        stringBuilder.append("raw temp: ").append(rawTemperature).append("\n");
        // Printed in binary without leading zeros, so 0x0A shows as 1010; the lines after it name
        // each set bit.
        stringBuilder.append("status bits: ").append(Integer.toBinaryString(statusBits)).append("\n");
        if ((statusBits & 0x01) != 0) stringBuilder.append("Pumping\n");
        if ((statusBits & 0x02) != 0) stringBuilder.append("Full\n");
        if ((statusBits & 0x04) != 0) stringBuilder.append("Remote sensor not working properly (disconnected/invalid)\n");
        if ((statusBits & 0x08) != 0) stringBuilder.append("Sampler is in the water\n");
        if ((statusBits & 0x10) != 0) stringBuilder.append("Prematurely stopped\n");

        stringBuilder.append("\n");
        stringBuilder.append(StaticApp.getStr(R.string.ignis_drone_protocol_version, droneProtocolVersionA, droneProtocolVersionB, droneProtocolVersionC, droneProtocolVersionD)).append("\n");
        // Tests the no-result value and success before the failure codes; any value not listed
        // falls through to the unknown message with its number.
        if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATION_NO_RESULT) {
            stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_no_result));
        } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATION_SUCCESS) {
            stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_success));
        } else {
            stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_failed));
            stringBuilder.append("\n   ");
            if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_INVALID_PARAMETERS) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_invalid_param));
            } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_CANNOT_RECOGNIZE_ENCRYPTED_PACKET) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_encrypted_packet));
            } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_NEW_DEVICE_CONNECT_ASSISTANT) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_new_device));
            } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_NO_RESPONSE_FROM_ASSISTANT) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_no_response));
            } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_ASSISTANT_COULD_NOT_CONNECT_TO_INTERNET) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_no_internet));
            } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_REJECTED_BY_DJI_SERVER) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_rejected));
            } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_AUTHORIZATION_LEVEL_INSUFFICIENT) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_authorization));
            } else if (onboardSdkActivationResult == ONBOARD_SDK_ACTIVATON_WRONG_SDK_VERSION) {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_wrong_version));
            } else {
                stringBuilder.append(StaticApp.getStr(R.string.ignis_onboard_sdk_unknown, onboardSdkActivationResult));
            }
        }
        stringBuilder.append("\n");
    }
}
