/*
 * Keeps a record of Ignis payload drops and runs the control cycle that arms or disarms the
 * payload and sends its command packets. Drop positions are recorded when the reported drop count
 * rises. They are held in the drops list, saved to a binary file in the app files directory and
 * drawn on the map as sprites. The constructor loads that file, rewrites it without expired
 * entries and reopens it for appending, and each new drop is then appended as one entry.
 * preParseControl saves state before a status is parsed, and postParseControl compares against it
 * to raise notifications, choose arm or disarm, set the dropping period and send the command
 * packet.
 */
package com.garleno.sharedlibrary.payload.ignis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.ExternalFlags;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class IgnisThroughDrone extends Ignis {
    /**
     * One recorded drop: the time in epoch milliseconds, the map position and whether it counted
     * as an injection. Entries loaded from the file are always marked injected, because the file
     * does not store that flag.
     */
    class DropInfo {
        long time = 0;
        LatLng position = null;
        boolean injected = true;

        void setPosition(LatLng latLng) {
            position = latLng;
        }
    }

    private Matrix transformationMatrix1 = new Matrix();
    private Matrix transformationMatrix2 = new Matrix();
    /**
     * Scratch buffer of x,y screen pairs filled by draw. It starts with room for 4000 drops and
     * grows when the list outgrows it.
     */
    float[] xyLocationsToDraw = new float[4000*2];
    int[] indicesOfLocationsToDraw = new int[4000];
    /**
     * Shared by draw, getLatLngBounds, the file writers and the status update, so every DropInfo
     * in it must have a non-null position.
     */
    ArrayList<DropInfo> drops = new ArrayList<>();

    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    
    /**
     * Append stream for new drop entries. It is null if opening failed, and clearDrops sets it to
     * null before reopening it; appendToDropFile silently skips writing while it is null.
     */
    FileOutputStream dropLocationFileOutputStream = null;
    /**
     * The huge starting value means the first status always has a lower dropCount and becomes the
     * baseline, so drops counted before this object existed are not recorded.
     */
    public int numRecordedDrops = 100000000;
    public int numRecordedInjections = 100000000;
    /**
     * Zero means no automatic emergency release is scheduled; a negative value neither schedules
     * nor triggers one.
     */
    public long autoEmergencyReleaseAfter = 0;

    /**
     * Reads 8 bytes at offset as a big-endian long, the byte order the drop file uses for every
     * field.
     */
    long parseLong(byte[] data, int offset) {
        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getLong(offset);
    }
    double parseDouble(byte[] data, int offset) {
        return Double.longBitsToDouble(parseLong(data, offset));
    }
    void writeLong(long l, byte[] data, int offset) {
        ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).putLong(offset, l);
    }
    void writeDouble(double d, byte[] data, int offset) {
        writeLong(Double.doubleToRawLongBits(d), data, offset);
    }
    /**
     * Masks with 255 so a byte such as 0xF0 reads as 240 rather than -16.
     */
    int readUint8(byte[] data, int offset) {
        return (((int)data[offset]) & 255);
    }
    /**
     * Big-endian: bytes {0x01, 0x02} give 1*256 + 2 = 258.
     */
    int readUint16(byte[] data, int offset) {
        return ((((int)data[offset]) & 255) << 8) + (((int)data[offset+1]) & 255);
    }
    /**
     * Formats each byte as two uppercase hex digits followed by a space, so {0x1A, 0x05} gives "1A
     * 05 ".
     */
    String byteArrayToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        char[] map = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        for (int i = 0; i < data.length; ++i) {
            sb.append(map[(data[i] >> 4) & 15]);
            sb.append(map[data[i] & 15]);
            sb.append(' ');
        }
        return sb.toString();
    }

    File dropLocationFile = new File(StaticApp.getInstance().getFilesDir(), "ignitions.bin");
    
    /**
     * The order matters: the whole file must be rewritten, dropping expired entries, before the
     * append stream is opened, or new entries would land after stale ones.
     */
    public IgnisThroughDrone() {
        loadDropFile();
        saveWholeDropFile();
        openDropFileForAppending();
        arm();
    }
    
    @Override
    public void draw(Canvas canvas, MapCanvasProjection projection) {
        //find drops that are in view, record their indices
        if (xyLocationsToDraw.length < 2*drops.size()) {
            // Grows to twice the needed size, so repeated small growth in the drop count does not
            // reallocate every frame.
            xyLocationsToDraw = new float[2*2*drops.size()];
            indicesOfLocationsToDraw = new int[2*drops.size()];
        }

        float scaleFactor = StaticApp.getInstance().pixelsPerDp*0.5f;

        Bitmap b = StaticApp.getInstance().ignitionSphereImage;

        // Half the scaled sprite size on each side, so a drop just off screen whose sprite still
        // overlaps the canvas is kept.
        float thresholdForAcceptance_x = b.getWidth()*scaleFactor/2, thresholdForAcceptance_y = b.getHeight()*scaleFactor/2;

        float minX = -thresholdForAcceptance_x, maxX = canvas.getWidth()+thresholdForAcceptance_x, minY = -thresholdForAcceptance_y, maxY = canvas.getHeight()+thresholdForAcceptance_y;

        int numLocationsToDraw = 0;
        for (int i = 0; i < drops.size(); i++) {
            LatLng l = drops.get(i).position;
            // The projection writes x,y into the next free slot. A drop that fails the bounds test
            // leaves numLocationsToDraw unchanged, so the next drop overwrites that slot.
            projection.latLngToXY(l.latitude, l.longitude, l.longitude, xyLocationsToDraw, 2*numLocationsToDraw);
            if (minY <= xyLocationsToDraw[2*numLocationsToDraw+1] && xyLocationsToDraw[2*numLocationsToDraw+1] <= maxY && minX <= xyLocationsToDraw[2*numLocationsToDraw] && xyLocationsToDraw[2*numLocationsToDraw] <= maxX) {
                indicesOfLocationsToDraw[numLocationsToDraw] = i;
                numLocationsToDraw++;
            }
        }

        //scale and center transformation matrix
        transformationMatrix1.reset();
        // Centers the bitmap on the origin before scaling, so the later translate puts the
        // sprite's center on the drop position.
        transformationMatrix1.postTranslate(-b.getWidth()/2, -b.getHeight()/2); //center
        transformationMatrix1.postScale(scaleFactor, scaleFactor);

        //decimate number of locations to draw so that only like-indexed locations are drawn
        int decFactor = (numLocationsToDraw+399)/400;
        // decFactor becomes ceil(n/400) rounded up to a power of two, which keeps the drawn count
        // near 400 or below. For n=1000: (1399)/400=3, 3-1=2, the OR steps give 3, plus 1 gives 4,
        // so only every fourth drop is drawn. n=0 or n up to 400 gives 1.
        if (decFactor == 0) {
            decFactor = 1;
        } else {
            decFactor -= 1;
            decFactor |= decFactor >> 1;
            decFactor |= decFactor >> 2;
            decFactor |= decFactor >> 4;
            decFactor |= decFactor >> 8;
            decFactor |= decFactor >> 16;
            decFactor += 1;
        }

        //draw each location
        for (int j = 0; j < numLocationsToDraw; j++) {
            // Tests the drop's index in the drops list, not its position among the visible drops,
            // so the same drops stay selected while the map pans.
            if (indicesOfLocationsToDraw[j] % decFactor != 0) {
                continue;
            }
            transformationMatrix2.set(transformationMatrix1);
            transformationMatrix2.postTranslate(xyLocationsToDraw[2*j], xyLocationsToDraw[2*j+1]);
            canvas.drawBitmap(b, transformationMatrix2, null);
        }
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // With no drops this returns the LatLngBounds exactly as its no-argument constructor
        // leaves it.
        LatLngBounds bounds = new LatLngBounds();
        for (int i = 0; i < drops.size(); i++) {
            bounds.updateWithLatLng(drops.get(i).position);
        }
        return bounds;
    }

    @Override
    public void setDroppingPeriod(boolean forceCommand) {
        if (ignisType == 1) {
            // Type 1 sends 24 as the first argument and the preferred period, or 0 when forced;
            // the other types always send 0 as the first argument.
            commandPacket.setDroppingPeriod(24, forceCommand ? 0 : StaticApp.getInstance().preferences.getIgnisDroppingPeriodPreference(), StaticApp.getInstance().preferences.getIgnisMaxDroppingPeriodPreference());
        } else {
            // postParseControl calls this before it sets wasFlying, so on the first flying cycle
            // the ground branch still runs and the spacing-based period applies from the next
            // cycle.
            if (!wasFlying) {
                commandPacket.setDroppingPeriod(0, 0, StaticApp.getInstance().preferences.getIgnisMaxDroppingPeriodPreference());
            } else {
                double spacing = StaticApp.getInstance().preferences.getIgnis2DropSpacingPreference();
                if (spacing > 0) {
                    // without horizontal movement the period is as long as possible
                    int period_int = Integer.MAX_VALUE;
                    if (lastKnownHorizontalVelocity > 0) {
                        // Worked example: spacing 5 and velocity 2 give 5/2*10 = 25. A very low
                        // velocity can exceed the int range, so the result is clamped to
                        // Integer.MAX_VALUE.
                        double period = spacing/lastKnownHorizontalVelocity*10;
                        period_int = (period > 2147483647.0) ? (Integer.MAX_VALUE) : ((int) period);
                    }
                    commandPacket.setDroppingPeriod(0, period_int, StaticApp.getInstance().preferences.getIgnisMaxDroppingPeriodPreference());
                } else {
                    commandPacket.setDroppingPeriod(0, 0, StaticApp.getInstance().preferences.getIgnisMaxDroppingPeriodPreference());
                }
            }
        }
    }

    /**
     * File layout is a 2-byte header followed by 24-byte entries: a big-endian long time in
     * milliseconds, then latitude and longitude as doubles. A short read ends the loop, so a
     * truncated final entry is ignored; a missing file leaves drops empty.
     */
    void loadDropFile() {
        try {
            BufferedInputStream dropLocationFileInputStream = new BufferedInputStream(new FileInputStream(dropLocationFile));
            try {
                byte[] header = new byte[2];
                if (dropLocationFileInputStream.read(header) == header.length) {
                    byte[] dropEntry = new byte[8+8+8];
                    int bytesRead = 0;
                    while ((bytesRead = dropLocationFileInputStream.read(dropEntry)) == dropEntry.length) {
                        long time = parseLong(dropEntry, 0);
                        // The persistence preference is in days, and 86400000 is the number of
                        // milliseconds in a day.
                        if (System.currentTimeMillis()-time < StaticApp.getInstance().preferences.getDropLocationPersistencePreference()*86400000) {
                            DropInfo i = new DropInfo();
                            i.time = time;
                            i.setPosition(new LatLng(parseDouble(dropEntry, 8), parseDouble(dropEntry, 16)));
                            i.injected = true;
                            drops.add(i);
                        }
                    }
                }
                dropLocationFileInputStream.close();
            } catch (IOException e1) {
                try { dropLocationFileInputStream.close(); } catch (IOException e3) {}
                return;
            }
        } catch (FileNotFoundException e2) {
            return;
        }
    }

    void saveWholeDropFile() {
        try {
            byte[] header = new byte[2];
            // Truncates the file and writes a zero header plus every entry in drops. Any I/O
            // failure leaves the file partly written and is ignored.
            FileOutputStream dropLocationFileOutputStream = new FileOutputStream(dropLocationFile, false);
            try {
                header[0] = 0;
                header[1] = 0;
                dropLocationFileOutputStream.write(header);
                byte[] dropEntry = new byte[8+8+8];
                for (int i = 0; i < drops.size(); i++) {
                    DropInfo I = drops.get(i);
                    writeLong(I.time, dropEntry, 0);
                    writeDouble(I.position.latitude, dropEntry, 8);
                    writeDouble(I.position.longitude, dropEntry, 16);
                    dropLocationFileOutputStream.write(dropEntry);
                }
                dropLocationFileOutputStream.close();
            } catch (IOException e1) {
                try { dropLocationFileOutputStream.close(); } catch (IOException e3) {}
                return;
            }
        } catch (FileNotFoundException e2) {
            return;
        }
    }

    void openDropFileForAppending() {
        try {
            dropLocationFileOutputStream = new FileOutputStream(dropLocationFile, true);
        } catch (FileNotFoundException e2) {
        }
    }

    void appendToDropFile(DropInfo info) {
        if (dropLocationFileOutputStream == null) {
            return;
        }
        if (info.position == null) {
            return;
        }
        try {
            byte[] dropEntry = new byte[8+8+8];
            writeLong(info.time, dropEntry, 0);
            writeDouble(info.position.latitude, dropEntry, 8);
            writeDouble(info.position.longitude, dropEntry, 16);
            dropLocationFileOutputStream.write(dropEntry);
            // Flushes after each entry so a drop is on disk even if the app stops without closing
            // the stream.
            dropLocationFileOutputStream.flush();
        } catch (IOException e1) {
        }
    }

    /**
     * Closes the append stream before the truncating rewrite, then reopens it, so later appends go
     * after the new empty header.
     */
    public void clearDrops() {
        if (dropLocationFileOutputStream != null) {
            try {
                dropLocationFileOutputStream.close();
            } catch (Exception e) {}
            dropLocationFileOutputStream = null;
        }
        drops.clear();
        saveWholeDropFile();
        openDropFileForAppending();
    }

    public void updateDropCountAfterSuccesfullyParsingStatus(Drone drone, boolean statusArrivedLate) {
        // Callers pass the dropping state from before this status, so timeDroppingStarted is set
        // to now by the first status that shows the payload dropping.
        if (!statusArrivedLate && isDropping) {
            timeDroppingStarted = System.currentTimeMillis();
        }
        // A drop count below the recorded one, such as on the first status, becomes the new
        // baseline without adding drops.
        if (dropCount < numRecordedDrops) {
            numRecordedDrops = dropCount;
            numRecordedInjections = injectionCount;
        } else if (dropCount != numRecordedDrops) {
            // A jump of more than 3 drops is taken as the new baseline rather than recorded, so no
            // drops are added at one stale position.
            if (dropCount > numRecordedDrops+3) {
                numRecordedDrops = dropCount;
                numRecordedInjections = injectionCount;
            } else {
                // Adds one drop per count step at the drone's current position. Example: recorded
                // 10, dropCount 12, recorded injections 5, injectionCount 6 gives two drops, the
                // first injected and the second not. With a NaN position the count still advances
                // but no drop is stored.
                while (numRecordedDrops < dropCount) {
                    StaticApp.getInstance().flightLogger.noteState(drone, true, null);
                    double lat = drone.getDroneLatitude(), lon = drone.getDroneLongitude();
                    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                        DropInfo info = new DropInfo();
                        info.time = lastTimeReceivedStatus;
                        info.setPosition(new LatLng(lat, lon));
                        if (numRecordedInjections < injectionCount) {
                            info.injected = true;
                            numRecordedInjections++;
                        } else {
                            info.injected = false;
                        }
                        drops.add(info);
                        appendToDropFile(info);
                    }
                    numRecordedDrops++;
                }
            }
        }
    }

    public int getNumNotifications() {
        return numNotifications;
    }

    int numNotifications = 0;

    public void preParseControl(Drone drone) {
        // The flag is cleared before clearing, so the request runs once.
        if (ExternalFlags.check("clear_drop_locations")) {
            ExternalFlags.clear("clear_drop_locations");
            clearDrops();
        }

        // Saves the values from before the status is parsed; postParseControl fires a notification
        // only on a false-to-true change against these.
        wasEmgReleased = faultEmergencyReleaseTriggered;
        wasDropping = isDropping();
        wasHighTemperature = isHighTemperature();
    }

    private boolean wasFlying = false;
    private double lastKnownHorizontalVelocity = 0;
    private boolean wasEmgReleased = false;
    private boolean wasDropping;
    private boolean wasHighTemperature;

    public void postParseControl(Drone drone) {
        if (drone != null) {
            double droneLatitude = drone.getDroneLatitude();
            double droneLongitude = drone.getDroneLongitude();

            // Checks run in priority order and the first failing one sets disarmReason. The
            // payload is armed only when connected and either on the ground or flying inside the
            // geofence, in a normal mode, with GPS strength above 0 and a position report no older
            // than 5000 ms.
            if (!isConnected()) {
                commandPacket.disarm();
                disarmReason = DISARMED_BECAUSE_STOPPED_RECEIVING_STATUS;
            } else if (drone.isFlying()) {
                if (
                        (Double.isNaN(droneLatitude) || Double.isNaN(droneLongitude)) ||
                        !StaticApp.getInstance().geofence.encloses(droneLatitude, droneLongitude)
                ) {
                    commandPacket.disarm();
                    disarmReason = DISARMED_BECAUSE_FLYING_OUTSIDE_GEOFENCE;
                } else if (
                        drone.isGoingHome() ||
                        drone.isAutoLanding() ||
                        drone.isAbnormalMode()
                ) {
                    commandPacket.disarm();
                    disarmReason = DISARMED_BECAUSE_INVALID_FLIGHT_MODE;
                } else {
                    if (drone.getGpsSignalStrength() == 0 || System.currentTimeMillis()-drone.getLastDroneLatLngReportTime() > 5000) {
                        commandPacket.disarm();
                        disarmReason = DISARMED_BECAUSE_NO_GPS;
                    } else {
                        commandPacket.arm();
                    }
                }
            } else {
                commandPacket.arm();
            }

            // A NaN velocity component counts as 0, so a missing reading gives a lower speed
            // rather than a NaN period.
            double velocityEast = drone.getVelocityEast();
            if (Double.isNaN(velocityEast)) {
                velocityEast = 0;
            }
            double velocityNorth = drone.getVelocityNorth();
            if (Double.isNaN(velocityNorth)) {
                velocityNorth = 0;
            }
            lastKnownHorizontalVelocity = Math.sqrt(velocityEast*velocityEast+velocityNorth*velocityNorth);

            if (drone.isFlying()) {
                commandPacket.stopRequestingInformationPackets();
                if (ignisType >= 2) {
                    setDroppingPeriod(false);
                }
                // Records dropCountAtTakeoff only on the ground-to-flying change.
                if (!wasFlying) {
                    dropCountAtTakeoff = dropCount;
                }
                wasFlying = true;
            } else {
                commandPacket.requestInformationPackets();
                if (ignisType >= 2) {
                    setDroppingPeriod(true);
                }
                wasFlying = false;
            }
        }

        int numNotificationsAtStart = numNotifications;
        if (!isConnected()) {
            // Counts a disconnection once and re-counts it only after a connected cycle has reset
            // the flag.
            if (!notifiedDisconnection) {
                numNotifications++;
                notifiedDisconnection = true;
            }
        } else {
            notifiedDisconnection = false;
        }
        if (!isDropping() && wasDropping && (
                isAbnormalStop() ||
                isHardErrorStop() ||
                stoppingReason == 7 ||
                stoppingReason == 8)) {
            numNotifications++;
        }
        if (isHighTemperature() && !wasHighTemperature) {
            numNotifications++;
        }
        if (faultEmergencyReleaseTriggered && !wasEmgReleased) {
            numNotifications++;
        }

        // The first status with this stopping reason schedules a release 5000 ms later. Once that
        // time passes, the release is sent on each cycle until faultEmergencyReleaseTriggered is
        // set, but only while the last status is under 1000 ms old. Any other reason cancels the
        // schedule.
        if (stoppingReason == 163) {
            if (autoEmergencyReleaseAfter == 0) {
                autoEmergencyReleaseAfter = System.currentTimeMillis()+5000;
            } else if (autoEmergencyReleaseAfter >= 0 && System.currentTimeMillis() > autoEmergencyReleaseAfter && !faultEmergencyReleaseTriggered && System.currentTimeMillis()-lastTimeReceivedStatus < 1000) {
                commandPacket.emergencyRelease();
            }
        } else if (autoEmergencyReleaseAfter != 0) {
            autoEmergencyReleaseAfter = 0;
        }

        // One tone per call, however many notifications were added during it.
        if (numNotifications > numNotificationsAtStart) {
            toneG.startTone(93, 750);
        }

        long curTime = System.currentTimeMillis();
        // Limits transmissions to at most one per commandPacketPeriod. If drone is null, no packet
        // is sent and the arming logic above is skipped.
        if (drone != null && curTime - lastTimeCommandPacketSent > commandPacketPeriod) {
            actualCommandPacketPeriod = curTime - lastTimeCommandPacketSent; //this is not the actual period -- an estimate of it would be a moving average (for a fixed n) of actualCommandPacketPeriod for every transmission
            drone.sendDataToIgnis(commandPacket.createTransmission());
            lastTimeCommandPacketSent = curTime;
        }
    }

}
