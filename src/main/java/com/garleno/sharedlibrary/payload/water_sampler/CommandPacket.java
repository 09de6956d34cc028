/*
 * Builds the 10-byte command frame for the water sampler in one array that every call reuses.
 * collectSample and stopPump raise per-command counters and record when they were called.
 * createTransmission writes those counters, a wrapping sequence number and the verbose flag into
 * the frame, then a Fletcher-16 checksum. A counter drops to zero once 5000 ms pass with no new
 * call.
 */
package com.garleno.sharedlibrary.payload.water_sampler;

import com.garleno.sharedlibrary.payload.GarleNoProtocol;

public class CommandPacket {

    byte[] packet = new byte[10];
    public boolean verbose = false;
    private long lastCollectSampleCommandTime = 0;
    private byte numCollectSampleCommands = 0;
    private long lastStopPumpCommandTime = 0;
    private byte numStopPumpCommands = 0;
    private int sequenceNumber = 0;
    private long commandResetTime = 5000;

    public byte[] createTransmission() {
        packet[0] = (byte) 0xDA;
        packet[1] = (byte) packet.length;
        // The int keeps counting but only its low byte is sent, so the sequence goes 254, 255,
        // then 0.
        packet[2] = (byte) (sequenceNumber++);

        packet[3] = 0x01;
        packet[4] = (byte) 0xA1;

        long time = System.currentTimeMillis();

        // command counters fall back to zero once no new command has been given for a while
        if (time - lastCollectSampleCommandTime > commandResetTime) {
            numCollectSampleCommands = 0;
        }

        if (time - lastStopPumpCommandTime > commandResetTime) {
            numStopPumpCommands = 0;
        }

        if (verbose) {
            // Only the bit of value 4 changes; the other bits of byte 5 keep whatever the reused
            // array already held.
            packet[5] = (byte) (4 | packet[5]); // verbose flag
        } else {
            packet[5] = (byte) (~4 & packet[5]);
        }

        packet[6] = numCollectSampleCommands;
        packet[7] = numStopPumpCommands;

        // The checksum covers bytes 0 to 7; its high byte goes to byte 8 and its low byte to byte
        // 9.
        int checksum = GarleNoProtocol.Fletcher16(packet, 0, packet.length - 2);
        packet[packet.length - 2] = (byte) (checksum >> 8);
        packet[packet.length - 1] = (byte) (checksum);

        return packet;
    }

    public void collectSample() {
        lastCollectSampleCommandTime = System.currentTimeMillis();
        numCollectSampleCommands++;
    }

    public void stopPump() {
        lastStopPumpCommandTime = System.currentTimeMillis();
        numStopPumpCommands++;
    }
}
