/*
 * Simulates a flight controller for the MAVLink drone model, driven by a USB game controller
 * instead of real hardware. Each update() call reads at most one controller packet into stick and
 * button values and steps a simple velocity-and-yaw model with an arm/disarm toggle. It then
 * drains and discards the packets queued for the drone. Last, it writes heartbeat, system status,
 * position, home position and attitude frames, each on its own period, into receivedByteBuffer
 * through sendFlightControllerPacket. Stick values, arm state and last-send times persist in
 * fields between calls, so update() is meant to be called repeatedly, and each call ends by
 * rebuilding the connection status text.
 */
package com.garleno.ignispixhawk.mavlink;

import android.hardware.usb.UsbDevice;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.sharedlibrary.CircularByteBuffer;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.ip.CircularPacketBufferPacket;
import com.garleno.sharedlibrary.usb.UsbConnectionManagerRequestTransfer;

public class MavlinkDroneSimulator extends MavlinkDrone {
    // To manage USB device
    public UsbConnectionManagerRequestTransfer usbControllerConnectionManager = new UsbConnectionManagerRequestTransfer();

    // To control rate at which fake MavLink drone messages are sent
    private long lastTimeSentHeartbeatMessage = 0;
    /**
     * Periods are in milliseconds and compared with a strict greater-than against the time since
     * the last send; because every last-send time starts at 0, the first update sends every
     * message at once.
     */
    private long heartBeatPeriod = 1000;

    private long lastTimeSentHomePositionMessage = 0;
    private long homePositionPeriod = 1000;

    private long lastTimeSentStatusMessage = 0;
    private long statusPeriod = 500;

    private long lastTimeSentPositionMessage = 0;
    private long positionPeriod = 100;

    private long lastTimeSentAttitudeMessage = 0;
    private long attitudePeriod = 100;

    // Misc
    CircularByteBuffer bufferForParsing = new CircularByteBuffer();
    /**
     * Parses the packets the app queues for the drone and writes the headers of simulated frames;
     * the constructor sets the ids it puts in those headers.
     */
    MavLinkProtocol flightControllerMavlink = new MavLinkProtocol();
    /**
     * Holds the fields of one outgoing message; sendFlightControllerPacket consumes and empties
     * it, so each message section must add all of its fields before calling that method.
     */
    CircularByteBuffer simulatorPacketPayload = new CircularByteBuffer();

    // Simulator values
    long systemBootTime = System.currentTimeMillis();
    double batteryVoltage = 16; // volts
    double batteryCurrent = 0.001; // amps
    double windVelocityX = 0;
    double windVelocityY = 0;
    double windVelocityZ = 0;
    /**
     * Position in meters: droneY feeds the latitude conversion, droneX the longitude conversion,
     * and droneZ the altitude in the position message.
     */
    double droneX = 0;
    double droneY = 0;
    double droneZ = 0;
    double velocityX = 0;
    double velocityY = 0;
    double velocityZ = 0;
    /**
     * Yaw as a math angle in radians; the reported heading is PI/2 minus this, so the starting
     * value of PI/2 reports heading 0.
     */
    double mathYaw = Math.PI/2;
    double mathYawVelocity = 0;
    private int flyingState = 0; // 0 = disarmed, 1 = armed
    /**
     * Turns the local droneX/droneY offsets into latitude and longitude around the reference given
     * to its constructor.
     */
    LatLngToMeters droneCoordinateSystem = new LatLngToMeters(40, -90);

    public MavlinkDroneSimulator() {
        // System and component ids of the simulated flight controller
        this.flightControllerMavlink.thisSystemId = 1;
        this.flightControllerMavlink.thisComponentId = 1;
    }

    /**
     * Only closes the USB controller link; the simulated state and any frames already queued stay
     * as they are.
     */
    @Override
    public void disconnect() {
        this.usbControllerConnectionManager.disconnect();
    }

    /**
     * Releases the USB controller when the object is collected, after the superclass finalizer has
     * run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        this.disconnect();
    }

    /**
     * Wraps the bytes in simulatorPacketPayload in a MAVLink frame appended to receivedByteBuffer,
     * the buffer MavlinkDroneTcp binds to its socket's incoming bytes, so simulated messages
     * arrive where real drone bytes would. The header takes the payload length before the payload
     * is copied in, and the trailer's CRC, seeded with the message's CRC extra, covers the bytes
     * from packetStartPosition onward.
     */
    void sendFlightControllerPacket(int messageId) {
        // Add header
        int packetStartPosition = this.receivedByteBuffer.size();
        this.flightControllerMavlink.addPacketHeader(messageId,this.simulatorPacketPayload.size(),this.receivedByteBuffer);

        // Add packet fields
        this.receivedByteBuffer.add(this.simulatorPacketPayload); // put packet fields into response

        // Delete packet fields from packetFields
        this.simulatorPacketPayload.removeAllBytes();

        // Append crc
        MavLinkProtocol.addPacketTrailer(MavLinkProtocol.crcExtraForMessageId(messageId), this.receivedByteBuffer, packetStartPosition);
    }

    /**
     * Time of the previous update in milliseconds; 0 means update has not run yet.
     */
    private long lastTime = 0;
    /**
     * Controller values from the last packet; they are reused when no packet arrives, so the
     * sticks keep their last position.
     */
    private int previousArmDisarmButtonState = 0;
    private double previousThrottleInputValue = 0;
    private double previousYawInputValue = 0;
    private double previousRollInputValue = 0;
    private double previousPitchInputValue = 0;
    /**
     * True only on a rising edge: the masked bit is set now and was clear before. For mask 0x20,
     * going from 0x00 to 0x20 gives true, while 0x20 to 0x20 gives false.
     */
    private boolean wasButtonPressed(int currentState, int previousState, int bitMask) {
        return (currentState & bitMask) != 0 && (previousState & bitMask) == 0;
    }

    @Override
    public void update() {
        super.update();

        IgnisPixhawkApplication.getInstance();

        // Calculate time step
        long currentTime = System.currentTimeMillis();
        // On the first call lastTime is set to now, giving a time step of 0, so no motion is
        // integrated. The step is in seconds, e.g. 100 ms between calls gives 0.1.
        if (lastTime == 0) {
            lastTime = currentTime;
        }
        double timeStep = (double)(currentTime-lastTime)/1000;
        lastTime = currentTime;


        // Get controller packets and update drone state
        int currentArmDisarmButtonState = previousArmDisarmButtonState;
        double currentThrottleInputValue = previousThrottleInputValue;
        double currentYawInputValue = previousYawInputValue;
        double currentPitchInputValue = previousPitchInputValue;
        double currentRollInputValue = previousRollInputValue;
        // Only one controller packet is taken per update; any others stay queued for later calls.
        CircularPacketBufferPacket packet = this.usbControllerConnectionManager.receivedPackets.removeFirst();
        if (packet != null) {
            // Incoming controller packet
            int packetAxisValue0 = packet.payload[1] & 0xFF;
            int packetAxisValue1 = packet.payload[2] & 0xFF;
            int packetAxisValue2 = packet.payload[3] & 0xFF;
            int packetAxisValue3 = packet.payload[4] & 0xFF;
            int packetButtonValues0 = packet.payload[5] & 0xF0;
            int packetButtonValues1 = packet.payload[5] & 0xFF;
            int packetButtonValues2 = packet.payload[6] & 0xFF;
            int packetAxisValue4 = packet.payload[8] & 0xFF;
            int packetAxisValue5 = packet.payload[9] & 0xFF;

            // Throttle
            currentThrottleInputValue = (128-packetAxisValue1)/128.0;

            // Pitch
            currentPitchInputValue = (128-packetAxisValue3)/128.0;

            // Yaw
            currentYawInputValue = (packetAxisValue0-128)/128.0;

            // Roll
            currentRollInputValue = (packetAxisValue2-128)/128.0;

            // X button
            currentArmDisarmButtonState = packetButtonValues0 & 0x20; // this is X
        }

        // Arm button
        if (currentArmDisarmButtonState != previousArmDisarmButtonState
            && previousArmDisarmButtonState == 0) {
            // Toggles between disarmed and armed on a press (0 to 0x20), not on a release or a
            // hold. Zeroing lastTimeSentHeartbeatMessage makes a heartbeat with the new state go
            // out in this same update.
            if (flyingState == 0) {
                flyingState = 1;
                lastTimeSentHeartbeatMessage = 0;
            } else if (flyingState == 1) {
                flyingState = 0;
                lastTimeSentHeartbeatMessage = 0;
            }
        }

        // Drone dynamics
        double rollRads = 0;
        double pitchRads = 0;
        if (flyingState >= 1) {
            // Get drone velocity as seen by drone
            double forwardVelocity = velocityZ;
            // rightVelocity is the component of (velocityX, velocityY) along (cos mathYaw, sin
            // mathYaw), and forwardRightVelocity is the component along (sin mathYaw, -cos
            // mathYaw). The two directions are perpendicular, so each later velocity update
            // changes only its own component.
            double rightVelocity = Math.cos(mathYaw)*velocityX+Math.sin(mathYaw)*velocityY;
            double forwardRightVelocity = Math.sin(mathYaw)*velocityX-Math.cos(mathYaw)*velocityY;
            double angularVelocity = mathYawVelocity;

            // PIDish controller
            double desiredForwardVelocity = currentThrottleInputValue*3;
            double desiredRightVelocity = currentPitchInputValue*15;
            double desiredForwardRightVelocity = currentRollInputValue*15;
            double desiredAngularVelocity = -currentYawInputValue*Math.PI;

            // Each output is limited so that it never corrects more than the whole error within one time step
            double forwardError = desiredForwardVelocity-forwardVelocity;
            // With a P of 5, the limit only engages when the time step exceeds 0.2 s, because only
            // then is 5*error greater than error/timeStep. For example, error 1 at timeStep 0.5
            // gives a P output of 5, cut to 2, so the velocity lands exactly on the target. At
            // timeStep 0 the division gives infinity or NaN, both comparisons fail, and the output
            // is multiplied by zero anyway.
            double forwardErrorDerivative = forwardError/timeStep;
            double forwardP = 5;
            double forwardOutput = forwardP*forwardError;
            if ((forwardOutput > forwardErrorDerivative && forwardErrorDerivative > 0)
                    || (forwardOutput < forwardErrorDerivative && forwardErrorDerivative < 0)) {
                forwardOutput = forwardErrorDerivative;
            }
            // Caps the change at 5 per second. For example, error 2 at timeStep 0.05 gives a P
            // output of 10, clamped to 5, which adds 0.25.
            if (forwardOutput > 5) {
                forwardOutput = 5;
            } else if (forwardOutput < -5) {
                forwardOutput = -5;
            }
            velocityZ += forwardOutput*timeStep;

            double rightError = desiredRightVelocity-rightVelocity;
            double rightErrorDerivative = rightError/timeStep;
            double rightP = 5;
            double rightOutput = rightP*rightError;
            if ((rightOutput > rightErrorDerivative && rightErrorDerivative > 0)
                    || (rightOutput < rightErrorDerivative && rightErrorDerivative < 0)) {
                rightOutput = rightErrorDerivative;
            }
            if (rightOutput > 5) {
                rightOutput = 5;
            } else if (rightOutput < -5) {
                rightOutput = -5;
            }
            // Tilt reported for this acceleration: an output of 5 gives atan(0.5), about 0.46 rad,
            // the largest possible.
            pitchRads = Math.atan(rightOutput*0.1);
            velocityX += rightOutput*Math.cos(mathYaw)*timeStep;
            velocityY += rightOutput*Math.sin(mathYaw)*timeStep;

            double forwardRightError = desiredForwardRightVelocity-forwardRightVelocity;
            double forwardRightErrorDerivative = forwardRightError/timeStep;
            double forwardRightP = 5;
            double forwardRightOutput = forwardRightP*forwardRightError;
            if ((forwardRightOutput > forwardRightErrorDerivative && forwardRightErrorDerivative > 0)
                    || (forwardRightOutput < forwardRightErrorDerivative && forwardRightErrorDerivative < 0)) {
                forwardRightOutput = forwardRightErrorDerivative;
            }
            if (forwardRightOutput > 5) {
                forwardRightOutput = 5;
            } else if (forwardRightOutput < -5) {
                forwardRightOutput = -5;
            }
            // Same mapping as the pitch above, applied to the output along the second horizontal
            // direction.
            rollRads = Math.atan(forwardRightOutput*0.1);
            velocityX += forwardRightOutput*Math.sin(mathYaw)*timeStep;
            velocityY += forwardRightOutput*(-Math.cos(mathYaw))*timeStep;

            double angularError = desiredAngularVelocity-angularVelocity;
            double angularErrorDerivative = angularError/timeStep;
            double angularP = 5;
            double angularOutput = angularP*angularError;
            if ((angularOutput > angularErrorDerivative && angularErrorDerivative > 0)
                    || (angularOutput < angularErrorDerivative && angularErrorDerivative < 0)) {
                angularOutput = angularErrorDerivative;
            }
            // Yaw acceleration is clamped more tightly, to 2 radians per second per second.
            if (angularOutput > 2) {
                angularOutput = 2;
            } else if (angularOutput < -2) {
                angularOutput = -2;
            }

            mathYawVelocity += angularOutput*timeStep;
        }
        // Wind effect
        double secondsToLoseSpeedFromWind = 100;
        // Each update removes 1/100 of the gap between velocity and wind, whatever the time step,
        // so how fast speed decays depends on how often update runs. The yaw rate decays toward 0
        // the same way.
        velocityX += (velocityX-windVelocityX)*(-1/secondsToLoseSpeedFromWind);
        velocityY += (velocityY-windVelocityY)*(-1/secondsToLoseSpeedFromWind);
        velocityZ += (velocityZ-windVelocityZ)*(-1/secondsToLoseSpeedFromWind);
        mathYawVelocity += -1/secondsToLoseSpeedFromWind*mathYawVelocity;

        // Move drone
        droneX += velocityX*timeStep;
        droneY += velocityY*timeStep;
        droneZ += velocityZ*timeStep;
        // mathYaw is not wrapped; the position message wraps the heading it derives from it, while
        // the attitude message sends it unwrapped.
        mathYaw += mathYawVelocity*timeStep;


        // Store values for next loop
        previousArmDisarmButtonState = currentArmDisarmButtonState;
        previousThrottleInputValue = currentThrottleInputValue;
        previousPitchInputValue = currentPitchInputValue;
        previousRollInputValue = currentRollInputValue;
        previousYawInputValue = currentYawInputValue;


        // Deal with mavlink drone message
        // Receive messages
        CircularPacketBufferPacket mavlinkUdpPacket = this.sendPacketBuffer.removeFirst();
        while (mavlinkUdpPacket != null) {
            // Add packet bytes to buffer
            this.bufferForParsing.add(mavlinkUdpPacket.payload,mavlinkUdpPacket.numBytes);

            // Parse incoming GCS packets and discard them
            while (this.flightControllerMavlink.parsePacket(this.bufferForParsing) >= 0) {
                int messageId = this.flightControllerMavlink.messageId;

                // Remove packet from buffer
                this.bufferForParsing.removeFirstBytes(this.flightControllerMavlink.totalPacketLength);
            }

            // Get next packet
            mavlinkUdpPacket = this.sendPacketBuffer.removeFirst();
        }

        // Send heartbeat message
        if (currentTime-this.lastTimeSentHeartbeatMessage > this.heartBeatPeriod) {
            this.lastTimeSentHeartbeatMessage = currentTime;

            // Nine payload bytes; only the eighth changes, carrying 3 while disarmed and 4 while
            // armed. The frame goes out with message id 0.
            this.simulatorPacketPayload.addInt8(0);
            this.simulatorPacketPayload.addInt8(0);
            this.simulatorPacketPayload.addInt8(3);
            this.simulatorPacketPayload.addInt8(0);
            this.simulatorPacketPayload.addInt8(2);
            this.simulatorPacketPayload.addInt8(0);

            this.simulatorPacketPayload.addInt8(0);
            if (flyingState == 0) {
                // disarmed
                this.simulatorPacketPayload.addInt8(3);
            } else {
                // armed
                this.simulatorPacketPayload.addInt8(4);
            }
            this.simulatorPacketPayload.addInt8(0);

            this.sendFlightControllerPacket(0);
        }

        // Send sys status message
        if (currentTime-this.lastTimeSentStatusMessage > this.statusPeriod) {
            this.lastTimeSentStatusMessage = currentTime;

            // Status frame with message id 1.
            this.simulatorPacketPayload.addInt32LE(0);
            this.simulatorPacketPayload.addInt32LE(0); // uint32_t present_enabled_health;
            this.simulatorPacketPayload.addInt32LE(0); // uint32_t health;
            this.simulatorPacketPayload.addInt16LE(0); // uint16_t errors;
            // Voltage is sent in millivolts, so 16 V gives 16000. The current is scaled by 100, so
            // 0.001 A gives 0.1, which truncates to 0.
            this.simulatorPacketPayload.addInt16LE((int)(batteryVoltage*1000)); // uint16_t voltage_battery;
            this.simulatorPacketPayload.addInt16LE((int)(batteryCurrent*100)); // int16_t current_battery;

            this.simulatorPacketPayload.addInt16LE(0); // uint16_t drop_rate_comm;
            this.simulatorPacketPayload.addInt16LE(0); // uint16_t errors_comm;
            this.simulatorPacketPayload.addInt16LE(0); // uint16_t errors_count1;
            this.simulatorPacketPayload.addInt16LE(0); // uint16_t errors_count2;
            this.simulatorPacketPayload.addInt16LE(0); // uint16_t errors_count3;
            this.simulatorPacketPayload.addInt16LE(0); // uint16_t errors_count4;
            this.simulatorPacketPayload.addInt8(100); // int8_t battery remaining percentage

            this.sendFlightControllerPacket(1);
        }

        // Send position message
        if (currentTime-this.lastTimeSentPositionMessage > this.positionPeriod) {
            this.lastTimeSentPositionMessage = currentTime;

            // Milliseconds since systemBootTime, which is set when the object is created. This
            // position frame uses message id 33.
            this.simulatorPacketPayload.addInt32LE(currentTime-systemBootTime); // time
            // Latitude and longitude are scaled by 1e7 and altitude by 1e3, so 40 degrees becomes
            // 400000000 and a droneZ of 2.5 becomes 2500.
            this.simulatorPacketPayload.addInt32LE((int)(1e7*droneCoordinateSystem.latitude(droneY)));
            this.simulatorPacketPayload.addInt32LE((int)(1e7*droneCoordinateSystem.longitude(droneX)));
            this.simulatorPacketPayload.addInt32LE((int)(1e3*droneZ));
            this.simulatorPacketPayload.addInt32LE((int)(1e3*droneZ)); // height relative to home
            // Velocities are scaled by 100 and sent in the order velocityY, velocityX, velocityZ,
            // with velocityZ negated, so an upward velocityZ of 1 is sent as -100.
            this.simulatorPacketPayload.addInt16LE((int)(100*velocityY));
            this.simulatorPacketPayload.addInt16LE((int)(100*velocityX));
            this.simulatorPacketPayload.addInt16LE(-(int)(100*velocityZ));
            // Heading in hundredths of a degree, wrapped to 0..35999. A mathYaw of PI/2 gives 0, a
            // mathYaw of 0 gives 9000, and a mathYaw of PI gives -9000, which wraps to 27000.
            int heading = (int)(100*180*(Math.PI/2-mathYaw)/Math.PI);
            while (heading < 0) {
                heading += 360*100;
            }
            while (heading >= 360*100) {
                heading -= 360*100;
            }
            this.simulatorPacketPayload.addInt16LE(heading);

            this.sendFlightControllerPacket(33);
        }

        // Send home position message
        if (currentTime-this.lastTimeSentHomePositionMessage > this.homePositionPeriod) {
            this.lastTimeSentHomePositionMessage = currentTime;

            // Home is the local origin (0,0) at altitude 0. Its time field is in microseconds:
            // boot-relative milliseconds times 1000. The frame uses message id 242.
            this.simulatorPacketPayload.addInt32LE((int)(1e7*droneCoordinateSystem.latitude(0)));
            this.simulatorPacketPayload.addInt32LE((int)(1e7*droneCoordinateSystem.longitude(0)));
            this.simulatorPacketPayload.addInt32LE(0);
            this.simulatorPacketPayload.addFloatLE(0); // x
            this.simulatorPacketPayload.addFloatLE(0); // y
            this.simulatorPacketPayload.addFloatLE(0); // z
            this.simulatorPacketPayload.addFloatLE(1); // quaternion 0
            this.simulatorPacketPayload.addFloatLE(0); // quaternion 1
            this.simulatorPacketPayload.addFloatLE(0); // quaternion 2
            this.simulatorPacketPayload.addFloatLE(0); // quaternion 3
            this.simulatorPacketPayload.addFloatLE(0); // approach x
            this.simulatorPacketPayload.addFloatLE(0); // approach y
            this.simulatorPacketPayload.addFloatLE(-1); // approach z
            this.simulatorPacketPayload.addInt64LE((currentTime-systemBootTime)*1000); // time

            this.sendFlightControllerPacket(242);
        }

        // Send attitude message
        if (currentTime-this.lastTimeSentAttitudeMessage > this.attitudePeriod) {
            this.lastTimeSentAttitudeMessage = currentTime;

            // Attitude frame with message id 30. Its angles are floats in radians, and roll and
            // pitch speeds are always sent as 0.
            this.simulatorPacketPayload.addInt32LE(currentTime-systemBootTime); // time
            this.simulatorPacketPayload.addFloatLE((float)rollRads); // roll
            // Pitch is sent negated, and yaw is sent as PI/2 minus mathYaw. The yaw rate is
            // negated to match, since a rising mathYaw lowers the heading.
            this.simulatorPacketPayload.addFloatLE((float)-pitchRads); // pitch
            this.simulatorPacketPayload.addFloatLE((float)(Math.PI/2-mathYaw)); // heading
            this.simulatorPacketPayload.addFloatLE(0); // roll speed
            this.simulatorPacketPayload.addFloatLE(0); // pitch speed
            this.simulatorPacketPayload.addFloatLE((float)(-mathYawVelocity)); // heading speed

            this.sendFlightControllerPacket(30);
        }

        // Set connection status
        UsbDevice usbDevice = this.usbControllerConnectionManager.usbDevice;
        String deviceStatusName = null;
        if (usbDevice != null) {
            String manufacturerName = usbDevice.getManufacturerName();
            String productName = usbDevice.getProductName();
            if (productName == null) {
                if (manufacturerName == null) {
                    productName = "unknown USB device";
                } else {
                    productName = manufacturerName+" device";
                }
            } else if (manufacturerName != null) {
                productName = manufacturerName+" "+productName;
            }
            deviceStatusName = productName;
        }
        // connectionError 0 means connected, 1 means permission is missing and 2 means the claim
        // failed; any other value is reported as unknown.
        if (usbDevice == null) {
            this.statusStringBuilder.append("No connected USB controller\n");
        } else if (this.usbControllerConnectionManager.connectionError == 0) {
            this.statusStringBuilder.append("Connected to controller ("+deviceStatusName+")\n");
        } else if (this.usbControllerConnectionManager.connectionError == 1) {
            this.statusStringBuilder.append("Couldn't connect to "+deviceStatusName+" (The app needs permission to access this device)\n");
        } else if (this.usbControllerConnectionManager.connectionError == 2) {
            this.statusStringBuilder.append("Couldn't connect to "+deviceStatusName+" (Couldn't claim the device. Is another app using it?)\n");
        } else {
            this.statusStringBuilder.append("Couldn't connect to "+deviceStatusName+" (Unknown error)\n");
        }

        this.statusStringBuilder.append("Simulator running");

        // The status always ends with "Simulator running", and connectionStatus is replaced by the
        // builder's full text.
        this.connectionStatus = this.statusStringBuilder.toString();
    }
}
