/*
 * Decodes one battery status message from a CircularByteBuffer into public fields, reading
 * little-endian values at fixed byte offsets that start at 2. A single update call fills every
 * field, so readers see the newest message's values. Cell voltages come after the fixed header,
 * and the number of cells read decides where the capacity and error fields sit.
 */
package com.garleno.ignispixhawk.mavlink;

import com.garleno.sharedlibrary.CircularByteBuffer;

public class TattuBattery {
    /**
     * Set before any bytes are read, so it changes even if a later read throws and leaves fields
     * partly updated.
     */
    public long lastTimeReceivedStatus;

    public short manufacturerId;

    public short sku;
    public int voltageMilliVolts;
    public short currentCentiAmps;
    public short tempCelsius;
    public short percentRemaining;
    public short cycleLifeTime;
    public short healthStatus;

    public short cell0;
    public short cell1;
    public short cell2;
    public short cell3;
    public short cell4;
    public short cell5;
    public short cell6;
    public short cell7;
    public short cell8;
    public short cell9;
    public short cell10;
    public short cell11;
    public short cell12;
    public short cell13;

    public int standardCapacityMilliAmpHours;

    public int remainingCapacityMilliAmpHours;

    public int errorBits;

    /**
     * Not taken from the message: update always sets it to 12.
     */
    public int numCells;

    public void update(CircularByteBuffer buffer) {
        lastTimeReceivedStatus = System.currentTimeMillis();

        manufacturerId = buffer.getS16LE(2);
        sku = buffer.getS16LE(4);
        // Read unsigned into an int, so a reading such as 40000 mV stays positive instead of
        // wrapping to a negative short.
        voltageMilliVolts = buffer.getU16LE(6);
        currentCentiAmps = buffer.getS16LE(8);
        tempCelsius = buffer.getS16LE(10);
        percentRemaining = buffer.getS16LE(12);
        cycleLifeTime = buffer.getS16LE(14);
        healthStatus = buffer.getS16LE(16);

        // With 12, cells 0 to 11 are read from offsets 18 through 40, and cell12 and cell13 become
        // -1.
        numCells = 12;

        // Only the first numCells cell voltages are present in the buffer; the rest are set to -1
        int cellIndex = 18;
        // Each cell that is read moves cellIndex on by 2, so all later offsets depend on numCells.
        if (numCells > 0) {
            cell0 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell0 = -1;
        }

        if (numCells > 1) {
            cell1 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell1 = -1;
        }

        if (numCells > 2) {
            cell2 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell2 = -1;
        }

        if (numCells > 3) {
            cell3 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell3 = -1;
        }

        if (numCells > 4) {
            cell4 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell4 = -1;
        }

        if (numCells > 5) {
            cell5 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell5 = -1;
        }

        if (numCells > 6) {
            cell6 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell6 = -1;
        }

        if (numCells > 7) {
            cell7 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell7 = -1;
        }

        if (numCells > 8) {
            cell8 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell8 = -1;
        }

        if (numCells > 9) {
            cell9 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell9 = -1;
        }

        if (numCells > 10) {
            cell10 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell10 = -1;
        }

        if (numCells > 11) {
            cell11 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell11 = -1;
        }

        if (numCells > 12) {
            cell12 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell12 = -1;
        }

        if (numCells > 13) {
            cell13 = buffer.getS16LE(cellIndex);
            cellIndex += 2;
        } else {
            cell13 = -1;
        }

        // With numCells at 12, cellIndex is 18 + 12 × 2 = 42 here, and the remaining capacity
        // follows at 44.
        standardCapacityMilliAmpHours = buffer.getU16LE(cellIndex);
        cellIndex += 2;

        remainingCapacityMilliAmpHours = buffer.getU16LE(cellIndex);
        cellIndex += 2;

        // Read from offset 46 as 4 bytes, so with 12 cells update reads bytes up to offset 49.
        errorBits = buffer.getS32LE(cellIndex);
    }
}
