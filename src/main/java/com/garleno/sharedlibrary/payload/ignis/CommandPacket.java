/*
 * Accumulates command state (arm and verbose flags, a dropping period, two injection amounts, a
 * drop group size, and per-action counters with timestamps) and packs it into a 23-byte frame.
 * Setter and action methods only record values and the current time. createTransmission, called
 * repeatedly, first zeroes any action counter whose last call is older than commandResetTime, then
 * clamps each value to one byte and appends a two-byte checksum. A repeated action therefore shows
 * up as a nonzero, growing counter in every frame built within 5 seconds of its last call. An
 * injection amount is sent only while it was set in the last 5 seconds, and each frame advances
 * the sequence number.
 */
package com.garleno.sharedlibrary.payload.ignis;

import com.garleno.sharedlibrary.payload.GarleNoProtocol;

public class CommandPacket {
    /**
     * Sent as a single byte at offset 2 and incremented per frame, so on the wire it wraps from
     * 255 back to 0.
     */
    private int sequenceNumber = 0;
    private int packetType = 1;

    private boolean armIgnis = false;
    private boolean continuousDropping = false;
    private boolean verbose = true;
    /**
     * Stored as an offset above the minimum period given to setDroppingPeriod, not as an absolute
     * period; the initial -1 is encoded as 0.
     */
    private int droppingPeriod = -1;
    /**
     * -1 means no amount commanded, which is encoded as 0xFF.
     */
    private int injectionAmountA = -1;
    /**
     * An amount whose last set is older than commandResetTime is sent as 0xFF, even if a value is
     * still held.
     */
    private long lastTimeInjectionAmountAUpdated = 0;
    private int injectionAmountB = -1;
    private long lastTimeInjectionAmountBUpdated = 0;
    private int dropGroupSize = -1;
    private long lastClearErrorsCommandTime = 0;
    /**
     * The counters are bytes, so after 127 increments without a reset they wrap to -128 and go out
     * as 0x80.
     */
    private byte numClearErrorsCommands = 0;
    private long lastEmergencyReleaseCommandTime = 0;
    private byte numEmergencyReleaseCommands = 0;
    private long lastEmptyACommandTime = 0;
    private byte numEmptyACommands = 0;
    private long lastEmptyBCommandTime = 0;
    private byte numEmptyBCommands = 0;
    private long lastFillACommandTime = 0;
    private byte numFillACommands = 0;
    private long lastFillBCommandTime = 0;
    private byte numFillBCommands = 0;
    private long lastPurgeACommandTime = 0;
    private byte numPurgeACommands = 0;
    private long lastPurgeBCommandTime = 0;
    private byte numPurgeBCommands = 0;
    private long lastAgitateCommandTime = 0;
    private byte numAgitateHopperCommands = 0;
    private long lastDropGroupCommandTime = 0;
    private byte numDropGroupCommands = 0;
    private long lastStopDroppingGroupCommandTime = 0;
    private byte numStopDroppingGroupCommands = 0;
    private long commandResetTime = 5000; //milliseconds. If too much time has elapsed, reset counter.

    public boolean isArmed() {
        return armIgnis;
    }

    public void arm() {
        armIgnis = true;
    }

    public void disarm() {
        armIgnis = false;
    }

    public void setInjectionAmountA(int injectionAmountA) {
        this.injectionAmountA = injectionAmountA;
        lastTimeInjectionAmountAUpdated = System.currentTimeMillis();
    }

    public void setInjectionAmountB(int injectionAmountB) {
        this.injectionAmountB = injectionAmountB;
        lastTimeInjectionAmountBUpdated = System.currentTimeMillis();
    }

    public void requestInformationPackets() {
        verbose = true;
    }

    public void stopRequestingInformationPackets() {
        verbose = false;
    }

    public int getCommandedInjectionAmountA() {
        return injectionAmountA;
    }

    public int getCommandedInjectionAmountB() {
        return injectionAmountB;
    }

    /**
     * Like the other action methods, this only stamps the time and bumps a counter; nothing is
     * sent until createTransmission reads them.
     */
    public void clearErrors() {
        lastClearErrorsCommandTime = System.currentTimeMillis();
        numClearErrorsCommands++;
    }

    public void emergencyRelease() {
        lastEmergencyReleaseCommandTime = System.currentTimeMillis();
        numEmergencyReleaseCommands++;
    }

    public void emptyA() {
        lastEmptyACommandTime = System.currentTimeMillis();
        numEmptyACommands++;
    }

    public void emptyB() {
        lastEmptyBCommandTime = System.currentTimeMillis();
        numEmptyBCommands++;
    }

    public void fillA() {
        lastFillACommandTime = System.currentTimeMillis();
        numFillACommands++;
    }

    public void fillB() {
        lastFillBCommandTime = System.currentTimeMillis();
        numFillBCommands++;
    }

    public void purgeA() {
        lastPurgeACommandTime = System.currentTimeMillis();
        numPurgeACommands++;
    }

    public void purgeB() {
        lastPurgeBCommandTime = System.currentTimeMillis();
        numPurgeBCommands++;
    }

    public void agitate() {
        lastAgitateCommandTime = System.currentTimeMillis();
        numAgitateHopperCommands++;
    }

    /**
     * Stores period minus minPeriod, clamped to 0..maxPeriod-minPeriod. With min 24 and max 100,
     * period 30 gives 6, period 10 gives 0 and period 150 gives 76.
     */
    public void setDroppingPeriod(int minPeriod, int period, int maxPeriod) {
        if (period < minPeriod) {
            droppingPeriod = 0;
        }
        else if (period > maxPeriod) {
            droppingPeriod = maxPeriod - minPeriod;
        }
        else {
            droppingPeriod = period - minPeriod;
        }
    }

    public void dropGroup(int dropGroupSize) {
        // While disarmed, neither the size nor the counter changes, so the request never reaches a
        // frame.
        if (armIgnis) {
            // The size persists after its counter resets, so later frames keep carrying it at
            // offset 9.
            this.dropGroupSize = dropGroupSize;
            lastDropGroupCommandTime = System.currentTimeMillis();
            numDropGroupCommands++;
        }
    }

    /**
     * Unlike dropGroup, this is counted even while disarmed.
     */
    public void stopDroppingGroup() {
        lastStopDroppingGroupCommandTime = System.currentTimeMillis();
        numStopDroppingGroupCommands++;
    }

    //This returns the byte array of the command packet, ending with a Fletcher16 checksum.
    public byte[] createTransmission() {
        // One timestamp serves every staleness check, so all fields in the frame are judged
        // against the same instant.
        long currentTime = System.currentTimeMillis();

        //Check if it has been too long since each command was last given, in which case the command counter for that command is reset to 0.
        if (currentTime - lastClearErrorsCommandTime > commandResetTime) {
            numClearErrorsCommands = 0;
        }
        if (currentTime - lastEmergencyReleaseCommandTime > commandResetTime) {
            numEmergencyReleaseCommands = 0;
        }
        if (currentTime - lastEmptyACommandTime > commandResetTime) {
            numEmptyACommands = 0;
        }
        if (currentTime - lastEmptyBCommandTime > commandResetTime) {
            numEmptyBCommands = 0;
        }
        if (currentTime - lastFillACommandTime > commandResetTime) {
            numFillACommands = 0;
        }
        if (currentTime - lastFillBCommandTime > commandResetTime) {
            numFillBCommands = 0;
        }
        if (currentTime - lastPurgeACommandTime > commandResetTime) {
            numPurgeACommands = 0;
        }
        if (currentTime - lastPurgeBCommandTime > commandResetTime) {
            numPurgeBCommands = 0;
        }
        if (currentTime - lastAgitateCommandTime > commandResetTime) {
            numAgitateHopperCommands = 0;
        }
        if (currentTime - lastDropGroupCommandTime > commandResetTime) {
            numDropGroupCommands = 0;
        }
        if (currentTime - lastStopDroppingGroupCommandTime > commandResetTime) {
            numStopDroppingGroupCommands = 0;
        }

        //Building the command packet.
        byte[] commandPacketTransmission = new byte[23];
        commandPacketTransmission[0] = (byte) 0xDA;
        commandPacketTransmission[1] = (byte) commandPacketTransmission.length;
        commandPacketTransmission[2] = (byte) sequenceNumber;
        sequenceNumber++;
        commandPacketTransmission[3] = (byte) packetType;
        commandPacketTransmission[4] = 1;
        commandPacketTransmission[5] = 0;
        // Bit 0 is armed, bit 1 continuous dropping and bit 2 verbose; the field defaults give
        // 0b100.
        if (armIgnis) {
            commandPacketTransmission[5] = (byte) (commandPacketTransmission[5] | (1 << 0));
        }
        if (continuousDropping) {
            commandPacketTransmission[5] = (byte) (commandPacketTransmission[5] | (1 << 1));
        }
        if (verbose) {
            commandPacketTransmission[5] = (byte) (commandPacketTransmission[5] | (1 << 2));
        }
        // A droppingPeriod still at -1 (never set) goes out as 0.
        if (droppingPeriod > 254) {
            commandPacketTransmission[6] = (byte) 0xFE; //Clamped to 254.
        }
        else if (droppingPeriod < 0) {
            commandPacketTransmission[6] = (byte) 0;
        }
        else {
            commandPacketTransmission[6] = (byte) droppingPeriod;
        }
        // Staleness is tested first, so an in-range amount set more than commandResetTime ago
        // still sends 0xFF, and callers must set it again to keep it active. Example: 300 set 1 s
        // ago sends 0xFA; 120 set 6 s ago sends 0xFF.
        if (currentTime - lastTimeInjectionAmountAUpdated > commandResetTime) {
            commandPacketTransmission[7] = (byte) 0xFF; //0xFF is sent when the commanded injection amount is stale.
        }
        else if (injectionAmountA > 250) {
            commandPacketTransmission[7] = (byte) 0xFA; //250 is the maximum commandable injection amount.
        }
        else if (injectionAmountA < 0) {
            commandPacketTransmission[7] = (byte) 0xFF; //0xFF is sent when no injection amount is commanded.
        }
        else {
            commandPacketTransmission[7] = (byte) injectionAmountA;
        }
        // Same rules as amount A, using B's own update time.
        if (currentTime - lastTimeInjectionAmountBUpdated > commandResetTime) {
            commandPacketTransmission[8] = (byte) 0xFF; //0xFF is sent when the commanded injection amount is stale.
        }
        else if (injectionAmountB > 250) {
            commandPacketTransmission[8] = (byte) 0xFA; //250 is the maximum commandable injection amount.
        }
        else if (injectionAmountB < 0) {
            commandPacketTransmission[8] = (byte) 0xFF; //0xFF is sent when no injection amount is commanded.
        }
        else {
            commandPacketTransmission[8] = (byte) injectionAmountB;
        }
        // Sizes of 254 and above send 0xFE; the initial -1 sends 0.
        if (dropGroupSize >= 254) {
            commandPacketTransmission[9] = (byte) 0xFE; //Clamped to 254.
        }
        else if (dropGroupSize < 0) {
            commandPacketTransmission[9] = (byte) 0;
        }
        else {
            commandPacketTransmission[9] = (byte) dropGroupSize;
        }
        // These are read after the reset pass above, so a nonzero byte means the action was
        // requested within the last commandResetTime.
        commandPacketTransmission[10] = numClearErrorsCommands;
        commandPacketTransmission[11] = numEmergencyReleaseCommands;
        commandPacketTransmission[12] = numEmptyACommands;
        commandPacketTransmission[13] = numEmptyBCommands;
        commandPacketTransmission[14] = numFillACommands;
        commandPacketTransmission[15] = numFillBCommands;
        commandPacketTransmission[16] = numPurgeACommands;
        commandPacketTransmission[17] = numPurgeBCommands;
        commandPacketTransmission[18] = numAgitateHopperCommands;
        commandPacketTransmission[19] = numDropGroupCommands;
        commandPacketTransmission[20] = numStopDroppingGroupCommands;
        // The checksum covers bytes 0 through 20, everything before the checksum itself.
        int checksum = GarleNoProtocol.Fletcher16(commandPacketTransmission, 0, 21);
        // High byte first, then low byte.
        commandPacketTransmission[21] = (byte) (checksum >> 8);
        commandPacketTransmission[22] = (byte) checksum;

        return commandPacketTransmission;
    }
}
