package com.garleno.ignispixhawk.mavlink;

import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.ip.CircularPacketBuffer;

public abstract class MavlinkDrone extends Drone {
    public int firmwareType = 0;
    public ArducopterParameters arducopterParameters = new ArducopterParameters();
    public int systemIdOfFlightController = 257;
    public int systemIdOfCamera;
    public int componentIdOfCamera;
    public MavLinkProtocol mavLinkProtocol = new MavLinkProtocol();
    public CircularPacketBuffer sendPacketBuffer = new CircularPacketBuffer(100, 280);
    /**
     * This class never assigns it, so it must be set before any send method runs. Every sender
     * builds its packet in this one buffer, so packets must be built one at a time; interleaved
     * builds would mix their bytes.
     */
    CircularByteBuffer updatePacketConstructionBuffer;
    private double droneLat, droneLng, takeoffLat, takeoffLng, homeLat, homeLng, relativeAlt;
    private double pressure;
    private double latOffset, lngOffset;
    private double pitch, roll, yaw;

    public void sendBatteryStatusMessage(int batteryRemaining, int voltageMillivolts, int sequence){
        // BATTERY_STATUS (message id 147), sent with system id 1 and component id 180
        int packetStartInBuffer = MavLinkProtocol.addPacketHeader(147, 36, sequence + 1, 1, 180, updatePacketConstructionBuffer);
        // Fields go out in MAVLink wire order, largest types first, and reordering these calls
        // corrupts the payload. -1 in the two 32-bit counters marks the value as not provided.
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
        MavLinkProtocol.addPacketTrailer(MavLinkProtocol.crcExtraForMessageId(147), updatePacketConstructionBuffer, packetStartInBuffer);
        // The copy starts at index 0, so the buffer must be empty when this method begins, or
        // leftover bytes are sent ahead of the header. Clearing afterwards keeps these bytes out
        // of the next packet.
        sendPacketBuffer.add(updatePacketConstructionBuffer.rawBuffer, 0, updatePacketConstructionBuffer.size());
        updatePacketConstructionBuffer.removeAllBytes();
    }

    public void sendCommandInt(int command, float param1, float param2, float param3, float param4, int xCoordinate, int yCoordinate, float altitude, int destinationSystem, int destinationComponent, int frame, int isCurrent, int autocontinue, boolean ignoreRouterProtocolHandler) {
        // message id=75
        updatePacketConstructionBuffer.addFloatLE(param1);
        updatePacketConstructionBuffer.addFloatLE(param2);
        updatePacketConstructionBuffer.addFloatLE(param3);
        updatePacketConstructionBuffer.addFloatLE(param4);
        // For global frames MAVLink carries latitude and longitude as degrees * 1e7, so 47.5
        // degrees is sent as 475000000.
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
     * Identical to sendCommandLong except that true is passed as the third argument of
     * sendMavlinkPacketMaybeToCamera.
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

    public void requestMessagesAtRate(int messageId, long msTimeBetweenMessages){
        // The interval is sent in microseconds, so 200 ms becomes 200000. Message id and interval
        // both travel as floats, which hold integers exactly only up to 16777216, so intervals
        // above about 16777 ms get rounded.
        sendCommandLong(511, messageId, 1000L * msTimeBetweenMessages, Float.NaN, Float.NaN, Float.NaN, Float.NaN, 0.0F, systemIdOfFlightController, 1, 0, false);
    }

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
     * Camera information is requested through the flight controller, while requestVideoStreamInfo
     * addresses the camera's own system and component ids.
     */
    public void requestCameraInfo(){
        sendCommandLong(512, 259, 0, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    public void requestVideoStreamInfo(){
        sendCommandLong(512, 269, 0, 0, 0, 0, 0, 0, systemIdOfCamera, componentIdOfCamera, 0, false);
    }

    public void startArducopterCompassCalibration(){ //MAVLINK directed compass calibration
        sendCommandLong(42424, 0, 0, 1, 2, 1, Float.NaN, Float.NaN, systemIdOfFlightController, 1, 0, false);
    }

    /**
     * Each calibration starter here sets exactly one of the seven params nonzero, and its value
     * picks the sensor and variant. stopCalibration sends all seven as zero.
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
     * param1 = 1 flags that param2 (and param3 on the PX4 path) hold a custom, firmware-specific
     * mode number.
     */
    private void setModeArducopter(int mode) {
        sendCommandLong(176, 1, mode, 0, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    private void setModePx4(int mainMode, int subMode) {
        sendCommandLong(176, 1, mainMode, subMode, 0, 0, 0, 0, systemIdOfFlightController, 1, 0, false);
    }

    private void setModePosition() {
        // firmwareType 0 takes the PX4 path and 1 the ArduCopter path; any other value sends
        // nothing. setModeWaypoints and setModeRtl follow the same rule.
        if (firmwareType == 0) {
            setModePx4(3, 0);
        } else if (firmwareType == 1) {
            // Use mode 5 if any flight mode switch position is set to it, otherwise mode 16
            boolean containsLoiter = false;
            // With the -1 default, a slot that yields no value never equals 5. If no slot yields
            // 5, mode 16 is sent.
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

    private void setModeWaypoints() {
        if (firmwareType == 0) {
            setModePx4(4, 4);
        } else if (firmwareType == 1) {

            setModeArducopter(3);
        }
    }

    private void setModeRtl() {
        if (firmwareType == 0) {
            setModePx4(4, 5);
        } else if (firmwareType == 1) {
            setModeArducopter(6);
        }
    }

    void sendSetParameterPacket(String paramName, int destinationSystem, int destinationComponent, byte[] tempBuf, byte valueType) {
        // tempBuf is written first as the 4-byte float param_value, matching PARAM_SET wire order.
        // It must be exactly 4 bytes or every later field shifts.
        updatePacketConstructionBuffer.add(tempBuf);
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        int i;
        // Names longer than 16 characters are cut to 16, a name of exactly 16 gets no terminating
        // zero, and an empty name sends 16 zero bytes. Each char is written through addInt8, one
        // byte per character.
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
        // Padding starts at 8, so tempBuf must be exactly 8 bytes to fill the 128-byte
        // param_value; any other length shifts param_type. The payload totals 1 + 1 + 16 + 128 + 1
        // = 147 bytes.
        updatePacketConstructionBuffer.add(tempBuf); //param_value char[128]
        for (i = 8; i < 128; i++) {
            updatePacketConstructionBuffer.addInt8(0);
        }
        updatePacketConstructionBuffer.add(valueType); //param_type uint8_t
        sendMavlinkPacket(updatePacketConstructionBuffer, 323, true); //PARAM_EXT_SET
    }

    // Sends PARAM_SET with source system id 173 and its own sequence number
    private int altaQgcSeqNum = 0;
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
        // The counter is used before it is incremented, so the first packet carries 0.
        sendMavlinkPacketCustom(updatePacketConstructionBuffer, 23, altaQgcSeqNum, 173, 0, false, false); //PARAM_SET
        altaQgcSeqNum++;
    }

    void sendRequestParameterPacketByName(String paramName, int destinationSystem, int destinationComponent) {
        // With index -1 the receiver looks the parameter up by the name that follows.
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

    void sendRequestParameterPacketByIndex(int paramIndex, int destinationSystem, int destinationComponent) {
        updatePacketConstructionBuffer.addInt16LE(paramIndex); //param_index (int16_t) (-1 = by name)
        updatePacketConstructionBuffer.addInt8(destinationSystem);
        updatePacketConstructionBuffer.addInt8(destinationComponent);
        // The name goes out as 16 zero bytes, so only the index identifies the parameter.
        for (int i = 0; i < 16; i++) {
            updatePacketConstructionBuffer.addInt8(0);
        }
        sendMavlinkPacket(updatePacketConstructionBuffer, 20, false); //PARAM_REQUEST_READ
    }

    void sendRequestParameterPacketByIndexAndName(String paramName, int paramIndex, int destinationSystem, int destinationComponent) {
        // Any index other than -1 makes the receiver use the index and ignore the name.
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

    private long lastTimeUserWantedToSeeAllParameters;
    private long lastTimeUserWantedToSeeAllCameraParameters;
    private long lastTimeUserWantedToSeeAllGimbalParameters;
    public void requestAllUnknownParameters(){
        // This only records the request time; nothing is sent from here.
        lastTimeUserWantedToSeeAllParameters = System.currentTimeMillis();
    }
    public void requestAllUnknownCameraParameters(){
        lastTimeUserWantedToSeeAllCameraParameters = System.currentTimeMillis();
    }
    public void requestAllUnknownGimbalParameters(){
        lastTimeUserWantedToSeeAllGimbalParameters = System.currentTimeMillis();
    }

    private long lastTimeReceivedDroneLatLng = 0;
    @Override
    public long getLastDroneLatLngReportTime(){
        return lastTimeReceivedDroneLatLng;
    }

    @Override
    public double getDroneLatitude(){
        return droneLat + latOffset;
    }

    @Override
    public double getDroneLongitude(){
        return droneLng + lngOffset;
    }
    @Override
    public double getHomeLatitude(){
        // Falls back from home to takeoff to the current drone position. Latitude and longitude
        // fall back independently. latOffset is added in every case, so all reported positions
        // shift together.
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
     * Only the ratio of pressure to groundPressure is used, so both just need the same unit. Equal
     * pressures give 0 m. A ratio of 0.988 gives (0.99771 - 1) * 288.15 / -0.0065 ≈ 102 m above
     * the ground level. A groundPressure of zero gives an infinite or NaN result.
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
}
