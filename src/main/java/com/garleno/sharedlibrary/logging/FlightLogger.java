/*
 * Writes throttled CSV flight logs, one row of drone, payload and app state per written call, into
 * a file named after its takeoff time with an in-progress extension that becomes plain .csv when
 * the file is closed. The constructor scans the flight-log folder, renames older in-progress files
 * as finished, and resumes the newest one if it was modified within the last two minutes,
 * re-detecting its optional columns from its header. setLoggingState opens or closes files,
 * startNewLogFile writes the header and sets the optional-column flags, and noteState appends rows
 * whose column order must match that header. The writer chain, current file, lastLogTime and
 * column flags are instance state shared by all of these methods.
 */
package com.garleno.sharedlibrary.logging;

import android.media.MediaScannerConnection;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.payload.ignis.Ignis;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * No row is written until a writer is open, either through the resume done by the constructor or
 * through setLoggingState(drone, true); noteState silently does nothing while out is null.
 */
public class FlightLogger {
    /**
     * Minimum gap in ms between throttled rows. With calls every 50 ms starting at t=0, rows are
     * written at 0, 100, 200 and so on, because the call at 50 sees only 50 ms elapsed.
     */
    private static final long loggingPeriod = 90L;
    /**
     * Two minutes in ms; a longer gap since the last row makes setLoggingState start a new file,
     * and a file older than this at startup is finished rather than resumed.
     */
    private static final long timeBreakBetweenLogs = 120000L;
    /**
     * The constructor strips this prefix from a file name and parses the rest with sdf to recover
     * the takeoff time.
     */
    static final String prefix = "flight_log_";

    private static final char delimiter = ',';
    private static final char newline = '\n';
    private static final String inProgressLogFileExtension = ".in_progress.csv";
    private static final String finishedLogFileExtension = ".csv";

    /**
     * Used both to build new file names and to parse them back. parse(String) reads only from the
     * start of the text, so the in-progress extension left after the timestamp does not stop the
     * parse.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    /**
     * Formats in the device's default time zone for the local-time column.
     */
    public static final SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Same pattern as local, but switched to UTC in the static block below before any row is
     * formatted.
     */
    public static final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Null means no file is open; setLoggingState uses this to decide whether a new file must be
     * started.
     */
    private DocFile currentLogFile = null;
    private String currentLogFileName = null;
    /**
     * Takeoff time in ms, parsed from the file name on resume or equal to the creation time for a
     * new file; reset to 0 when the file is closed.
     */
    public long currentLogFileTakeoffTimeFromFilename = 0;
    /**
     * Time of the last written row, or of opening the file. It drives both the 90 ms throttle in
     * noteState and the two-minute gap check in setLoggingState.
     */
    private long lastLogTime = 0;
    private OutputStream fos = null; //FileOutputStream below the PrintWriter
    private OutputStreamWriter outputStreamWriter = null; //Non-buffering writer needed to feed to the buffered one below
    private BufferedWriter bufferedWriter = null; //Buffering writer needed below the PrintWriter
    private PrintWriter out = null; //Allows this class to write to the underlying file
    /**
     * Set once the header of a brand-new file is written and cleared after the first row, so only
     * that row carries the drone and app identification columns. A resumed file leaves it false.
     */
    private boolean fileIsNew = false;

    //Optional data columns
    boolean loggingCamera0Fov = false;
    boolean loggingCamera1Fov = false;
    boolean loggingCustomCameraFov = false;
    boolean loggingWaterSampler = false;
    boolean loggingRangeFinders = false;
    /**
     * Scratch array reused for every camera field-of-view lookup; its two entries are read as
     * radians.
     */
    private double[] outputHorizontalAndVerticalFov = new double[2];

    /**
     * Static, so every constructor call rebuilds both header parts. Row columns in noteState
     * follow the same order: this part, then the optional columns, then part 2.
     */
    private static String headerCommonFields1;
    private static String headerCommonFields2;

    /**
     * Holds the start of a resumed file so its header line can be searched for optional column
     * names.
     */
    private byte[] checkFirstLineBuffer;

    public FlightLogger() {
        StaticApp staticApp = StaticApp.getInstance();

        // The zone name is taken with the daylight flag as of construction, so the header shows
        // the name in effect when the logger was created.
        String localTimezoneName = local.getTimeZone().getDisplayName(local.getTimeZone().inDaylightTime(new Date()), TimeZone.LONG);

        //Header
        headerCommonFields1 =
                "Unix Time (ms)"+delimiter+
                        "UTC"+delimiter+
                        "Local Time ("+localTimezoneName+")"+delimiter+
                        "Latitude"+delimiter+
                        "Longitude"+delimiter+
                        "Home Latitude"+delimiter+
                        "Home Longitude"+delimiter+
                        "Altitude (meters above takeoff point)"+delimiter+
                        "Altitude (meters above ground level)"+delimiter+
                        "Altitude (meters above mean sea level (computed from elevation map))"+delimiter+
                        "Altitude (meters above mean sea level (from inputted takeoff elevation))"+delimiter+
                        "Altitude (meters above mean sea level (sensitive altimeter))"+delimiter+
                        "Sensitive Altimeter setting (pressure at mean sea level in hPa)"+delimiter+
                        "Pitch (degrees up)"+delimiter+
                        "Roll (degrees right)"+delimiter+
                        "Yaw (degrees clockwise from north)"+delimiter+
                        "Velocity North (m/s)"+delimiter+
                        "Velocity East (m/s)"+delimiter+
                        "Velocity Down (m/s)"+delimiter+
                        "Gimbal Pitch (degrees above horizon)"+delimiter+
                        "Gimbal Roll (degrees right)"+delimiter+
                        "Gimbal Yaw (degrees clockwise from north)"+delimiter+
                        "Going Home"+delimiter+
                        "Following Waypoints"+delimiter+
                        "Flying along active segment of waypoint mission"+delimiter+
                        "Recording Video"+delimiter+
                        "Video Timestamp (s)"+delimiter+ //Time within currently-recording video file
                        "Photo Info"+delimiter+
                        "Battery 1 Energy Remaining (%)"+delimiter+
                        "Battery 1 Temperature (C)"+delimiter+
                        "Battery 1 Voltage (mV)"+delimiter+
                        "Battery 1 Current (mA)"+delimiter+
                        "Battery 1 Full Charge Energy (mAh)"+delimiter+
                        "Battery 2 Energy Remaining (%)"+delimiter+
                        "Battery 2 Temperature (C)"+delimiter+
                        "Battery 2 Voltage (mV)"+delimiter+
                        "Battery 2 Current (mA)"+delimiter+
                        "Battery 2 Full Charge Energy (mAh)"+delimiter+
                        "Battery 3 Energy Remaining (%)"+delimiter+
                        "Battery 3 Temperature (C)"+delimiter+
                        "Battery 3 Voltage (mV)"+delimiter+
                        "Battery 3 Current (mA)"+delimiter+
                        "Battery 3 Full Charge Energy (mAh)"+delimiter+
                        "Battery 4 Energy Remaining (%)"+delimiter+
                        "Battery 4 Temperature (C)"+delimiter+
                        "Battery 4 Voltage (mV)"+delimiter+
                        "Battery 4 Current (mA)"+delimiter+
                        "Battery 4 Full Charge Energy (mAh)"+delimiter+
                        "Battery 5 Energy Remaining (%)"+delimiter+
                        "Battery 5 Temperature (C)"+delimiter+
                        "Battery 5 Voltage (mV)"+delimiter+
                        "Battery 5 Current (mA)"+delimiter+
                        "Battery 5 Full Charge Energy (mAh)"+delimiter+
                        "Battery 6 Energy Remaining (%)"+delimiter+
                        "Battery 6 Temperature (C)"+delimiter+
                        "Battery 6 Voltage (mV)"+delimiter+
                        "Battery 6 Current (mA)"+delimiter+
                        "Battery 6 Full Charge Energy (mAh)"+delimiter+
                        "Number of GPS Satellites"+delimiter+
                        "GPS Signal Strength (0-5)"+delimiter+
                        "Uplink Signal Strength (%)"+delimiter+
                        "Downlink Signal Strength (%)"+delimiter+
                        "Flight Controller Mode"+delimiter+
                        "Diagnostics"+delimiter;
        // Ignis columns come right after Diagnostics; noteState writes them in the same place when
        // the payload is enabled.
        if (staticApp.isPayloadEnabled()) {
            headerCommonFields1 +=
                    "Ignis Status"+delimiter+
                            "Ignis Temperature (C)"+delimiter+
                            "Ignis Battery Voltage (V)"+delimiter+
                            "Ignis Drop Count"+delimiter;
        }
        // Ends with the newline that finishes the header; the matching values appear only in a new
        // file's first row.
        headerCommonFields2 =
                "Drone Name"+delimiter+
                        "Drone Model Enum Name"+delimiter+
                        "Drone Model Display Name"+delimiter+
                        "Flight Controller Serial Number"+delimiter+
                        "Flight Controller Firmware Version"+delimiter+
                        "Remote Controller Name"+delimiter+
                        "Remote Controller Serial Number"+delimiter+
                        "Remote Controller Firmware Version"+delimiter+
                        "App Name"+delimiter+
                        "App Package Name"+delimiter+
                        "App Version"+newline;
        // Room for both fixed header parts plus 300 bytes for optional column names, so a normal
        // header line fits in one read.
        checkFirstLineBuffer = new byte[headerCommonFields1.length()+headerCommonFields2.length()+300]; //Should be plenty

        //Finish/close possibly-unfinished flight log files from previous runs of the app
        DocFile latestLogFile = null;
        // Recovery pass: keeps the most recently modified in-progress file as a resume candidate
        // and renames every other in-progress file to .csv.
        long latestLogFileLastModifiedTimeMs = 0;
        // With no folder available, no recovery or resume takes place and the logger starts with
        // no open file.
        DocFile subFolder = StaticApp.getInstance().getGarleNoSubFolder(StaticApp.getStr(R.string.flight_logs_directory));
        if (subFolder != null) {
            DocFile[] existingLogFiles = subFolder.listFiles();
            String latestLogFilename = null;
            // Example: files listed as A (modified 1000), B (3000), C (2000). A becomes the
            // candidate, B replaces it and A is renamed, then C is older than B and is renamed. B
            // is left as the candidate.
            for (int i = 0; i < existingLogFiles.length; i++) {
                String name = existingLogFiles[i].getName();
                if (name != null && name.startsWith(prefix) && name.endsWith(inProgressLogFileExtension)) {
                    long lastModifiedTimeMs = existingLogFiles[i].lastModified();
                    // Strictly greater, so a file whose time ties the current candidate, or whose
                    // last-modified is 0, goes to the rename branch.
                    if (lastModifiedTimeMs > latestLogFileLastModifiedTimeMs) {
                        if (latestLogFile != null) { //The previous newest file is now older, so rename it as unfinished-but-done
                            // Swaps the in-progress extension for .csv, e.g.
                            // "flight_log_X.in_progress.csv" becomes "flight_log_X.csv".
                            latestLogFile.renameTo(latestLogFilename.substring(0, latestLogFilename.length()-inProgressLogFileExtension.length())+finishedLogFileExtension);
                            // Asks the media scanner to index the file's path so the new name
                            // shows up.
                            MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{latestLogFile.getUri().getPath()}, null, null);
                        }
                        latestLogFileLastModifiedTimeMs = lastModifiedTimeMs;
                        latestLogFile = existingLogFiles[i];
                        latestLogFilename = name;
                    } else{
                        //We have encountered an unfinished flight log from a previous run of the app, and since the current log file is
                        // more recently modified, we rename this unfinished file
                        String newName = name.substring(0, name.length()-inProgressLogFileExtension.length())+finishedLogFileExtension;
                        // Renamed as finished since a newer in-progress file exists.
                        existingLogFiles[i].renameTo(newName);

                        //Update Android's media database to discover the change in file name
                        MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{existingLogFiles[i].getUri().getPath()}, null, null);
                    }
                }
            }
            // Non-null here whenever latestLogFile is non-null, since both are set together.
            String filename = latestLogFilename;
            if (latestLogFile != null) { //Found the most recently modified in-progress flight log file, now extending it with new info
                long timeSinceLastModified = System.currentTimeMillis()-latestLogFileLastModifiedTimeMs;
                // Example: a file last written 60 s ago is resumed; one written 130 s ago is
                // finished instead.
                if (timeSinceLastModified < timeBreakBetweenLogs) { //Must not be much time since the log was last updated in order to extend an existing log file from a previous run of the app
                    try {
                        // If the name does not parse, the whole resume is skipped and the file
                        // keeps its in-progress name with no writer opened.
                        long takeoffTime = sdf.parse(filename.substring(prefix.length())).getTime();

                        //Check which optional data columns are present
                        loggingCamera0Fov = false;
                        loggingCamera1Fov = false;
                        loggingCustomCameraFov = false;
                        loggingWaterSampler = false;
                        loggingRangeFinders = false;
                        try {
                            InputStream inputStream = StaticApp.openInputStream(latestLogFile);
                            // A single read. If the header line is longer than what was read, no
                            // newline is found and every optional flag stays false.
                            int bytesRead = inputStream.read(checkFirstLineBuffer, 0, checkFirstLineBuffer.length);
                            if (bytesRead > 0) {
                                int firstLineEnd = CharArray.indexOf(checkFirstLineBuffer, 0, bytesRead, "\n");
                                if (firstLineEnd >= 0) {
                                    // The custom-camera columns are written after the camera 0 and
                                    // 1 columns, so cutting the search off at this point still
                                    // covers those.
                                    int customCameraStringStart = CharArray.indexOf(checkFirstLineBuffer, 0, firstLineEnd, "Horizontal FOV Custom Camera");
                                    if (customCameraStringStart >= 0) {
                                        loggingCustomCameraFov = true;
                                        firstLineEnd = customCameraStringStart; //Exclude this from the remaining search since the string "Horizontal FOV" can be matched inside this one
                                    }
                                    // The first match means camera 0 columns exist; a second match
                                    // later in the line means camera 1 columns exist.
                                    int firstCameraStringStart = CharArray.indexOf(checkFirstLineBuffer, 0, firstLineEnd, "Horizontal FOV");
                                    if (firstCameraStringStart >= 0) {
                                        loggingCamera0Fov = true;
                                        int secondCameraStringStart = CharArray.indexOf(checkFirstLineBuffer, firstCameraStringStart+"Horizontal FOV".length(), firstLineEnd, "Horizontal FOV");
                                        if (secondCameraStringStart >= 0) {
                                            loggingCamera1Fov = true;
                                        }
                                    }
                                    // Matches the water sampler status column name.
                                    int waterSamplerStart = CharArray.indexOf(checkFirstLineBuffer, 0, firstLineEnd, "Water Sampler");
                                    if (waterSamplerStart >= 0) {
                                        loggingWaterSampler = true;
                                    }
                                    // This text is contained in all three rangefinder column
                                    // names, so one match covers the group.
                                    int rangefinderStart = CharArray.indexOf(checkFirstLineBuffer, 0, firstLineEnd, "Rangefinder (cm)");
                                    if (rangefinderStart >= 0) {
                                        loggingRangeFinders = true;
                                    }
                                }
                            }
                            // Reached only when reading succeeds; on an IOException the flags
                            // found so far are kept and the resume still goes ahead.
                            inputStream.close();
                        } catch (IOException ex) {
                            ;
                        }

                        // Opens in append mode, so the existing header and rows are kept and
                        // fileIsNew stays false.
                        openFileForLogging(latestLogFile, filename, takeoffTime);
                        // Replaces the "now" set by openFileForLogging with the file's
                        // last-modified time, so the gap check in setLoggingState measures from
                        // the last real row. Example: written 60 s before startup; enabling
                        // logging 70 s later gives a 130 s gap and starts a new file.
                        lastLogTime = latestLogFileLastModifiedTimeMs;
                        if (out != null) {
                            // A crash may have left a half-written row; this newline makes new
                            // rows start on their own line.
                            out.write("\n"); //Make sure this is on a fresh line in the event of this instance of the app previously crashing
                            out.flush();
                        }
                    } catch (ParseException ex) {
                        ;
                    }
                } else { //Missed our opportunity to easily resume the previous log file, so close it
                    // Too old to resume, so it is finished under its .csv name.
                    String newName = filename.substring(0, filename.length() - inProgressLogFileExtension.length()) + finishedLogFileExtension;
                    latestLogFile.renameTo(newName);

                    //Update Android's media database to discover the change in file name
                    MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{latestLogFile.getUri().getPath()}, null, null);
                }
            }
        }
    }

    /**
     * Creates a file named after the current time, writes its header and sets the optional-column
     * flags to match the columns written.
     */
    private void startNewLogFile(Drone drone) {
        lastLogTime = System.currentTimeMillis();
        Date now = new Date(lastLogTime);
        String filename = prefix+sdf.format(now)+inProgressLogFileExtension;
        // For a new file, takeoff time is the time the file was created.
        long takeoffTime = lastLogTime;

        // If opening the stream fails, openFileForLogging closes again and out stays null, so no
        // header is written.
        DocFile logFile = StaticApp.getInstance().openFileWithinGarleNoFolder(StaticApp.getStr(R.string.flight_logs_directory), null, filename, "text/csv", true);
        openFileForLogging(logFile, filename, takeoffTime);

        //Reset which optional data columns are present
        loggingCamera0Fov = false;
        loggingCamera1Fov = false;
        loggingCustomCameraFov = false;
        loggingWaterSampler = false;
        loggingRangeFinders = false;

        //Write header
        if (out != null) {
            out.write(headerCommonFields1);

            //Optional columns based on drone, payload, and other relevant hardware connected. We write the header once here to maintain consistent columns and allow the app to
            //resume in-progress log file columns across restarts of the app.
            if (System.currentTimeMillis()-StaticApp.getInstance().payload.lastTimeRecivedRangefinder < 10000) {
                out.write("Bottom Rangefinder (cm)"+delimiter+"Front Rangefinder (cm)"+delimiter+"Camera Rangefinder (cm)"+delimiter);
                loggingRangeFinders = true;
            }
            // Water sampler columns are added when payloadType equals 3.
            if (StaticApp.getInstance().payload.payloadType == 3) {
                out.write("Water Sampler Status"+delimiter+
                        "Water Temperature (C)"+delimiter+
                        "Water Pressure (hPa)"+delimiter+
                        "Raw Conductivity Sensor Reading"+delimiter+
                        "Raw Temperature Sensor Reading"+delimiter+
                        "Raw Pressure Sensor Reading"+delimiter);
                loggingWaterSampler = true;
            }
            // Uses the camera's name in the column titles when it is known, otherwise "Camera 0".
            // The resume check only looks for the "Horizontal FOV" prefix, so either form is
            // recognized.
            if (drone.hasCamera(0)) {
                String name0 = drone.getCameraNameOrNullIfUnknown(0);
                if (name0 != null) {
                    out.write("Horizontal FOV " + name0 + " (degrees)"+delimiter+"Vertical FOV " + name0 + " (degrees)"+delimiter);
                } else {
                    out.write("Horizontal FOV Camera 0 (degrees)"+delimiter+"Vertical FOV Camera 0 (degrees)"+delimiter);
                }
                loggingCamera0Fov = true;
            }
            if (drone.hasCamera(1)) {
                String name1 = drone.getCameraNameOrNullIfUnknown(1);
                if (name1 != null) {
                    out.write("Horizontal FOV " + name1 + " (degrees)"+delimiter+"Vertical FOV " + name1 + " (degrees)"+delimiter);
                } else {
                    out.write("Horizontal FOV Camera 1 (degrees)"+delimiter+"Vertical FOV Camera 1 (degrees)"+delimiter);
                }
                loggingCamera1Fov = true;
            }
            // A mapping camera-parameter preference of -1 selects the custom camera columns.
            if (StaticApp.getInstance().preferences.getCameraParametersSetForMapping() == -1) {
                out.write("Horizontal FOV Custom Camera (degrees)"+delimiter+"Vertical FOV Custom Camera (degrees)"+delimiter);
                loggingCustomCameraFov = true;
            }
            // Writing part 2 last puts the identification titles after all optional columns,
            // matching where noteState appends them.
            out.write(headerCommonFields2);
            out.flush();
            // Makes the next row carry the identification columns.
            fileIsNew = true;
        }
    }

    /**
     * Closes the writer chain from the outside in, so buffered text is flushed before the
     * underlying stream closes. Nulling out makes noteState stop writing.
     */
    private void closeLoggingFile() {
        if (out != null) {
            out.close();
            out = null;
        }
        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
            } catch (IOException ex) {
                ;
            }
            bufferedWriter = null;
        }
        if (outputStreamWriter != null) {
            try {
                outputStreamWriter.close();
            } catch (IOException ex) {
                ;
            }
            outputStreamWriter = null;
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException ex) {
                ;
            }
            fos = null;
        }

        // Only an open file is renamed and has its state cleared; lastLogTime is reset to 0 only
        // in this case.
        if (currentLogFile != null) {
            //Rename to indicate log is complete
            String newName = currentLogFileName.substring(0, currentLogFileName.length()-inProgressLogFileExtension.length())+finishedLogFileExtension;
            // Marks the file finished, e.g. ".in_progress.csv" becomes ".csv".
            currentLogFile.renameTo(newName);

            //Update Android's media database to discover the change in file name
            MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{currentLogFile.getUri().getPath()}, null, null);

            currentLogFile = null;
            currentLogFileName = null;
            currentLogFileTakeoffTimeFromFilename = 0;
            lastLogTime = 0;
        }
        // Cleared in every case, so a closed logger never writes identification columns into a
        // later file unless a new header sets it again.
        fileIsNew = false;
    }

    /**
     * Closes and finishes any current file before switching, so only one file is ever open at a
     * time.
     */
    private void openFileForLogging(DocFile file, String filename, long takeoffTime) {
        closeLoggingFile();

        currentLogFile = file;
        currentLogFileName = filename;
        currentLogFileTakeoffTimeFromFilename = takeoffTime;
        // Starts the gap and throttle timers at the opening time; the constructor's resume
        // overrides this.
        lastLogTime = System.currentTimeMillis();
        try {
            // Append mode is what lets a resumed file keep its earlier content.
            fos = StaticApp.openOutputStreamAppend(currentLogFile);
            outputStreamWriter = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            out = new PrintWriter(bufferedWriter);
        } catch (IOException ex) {
            // A failed open finishes and forgets the file just set, so the next enabling call
            // tries a brand-new file.
            closeLoggingFile();
        }
    }

    /**
     * Safe to call repeatedly while enabled: it only opens a file when none is open or when the
     * last row is too old.
     */
    public void setLoggingState(Drone drone, boolean enabled) {
        if (!enabled) {
            closeLoggingFile();
        } else {
            //Check if there has been a 'long' gap between the last log and thus that we should start a new log file
            if (currentLogFile != null && System.currentTimeMillis()-lastLogTime > timeBreakBetweenLogs) {
                closeLoggingFile();
            }
            if (currentLogFile == null) { //If this is our first log for a newly-opened/resumed log file
                startNewLogFile(drone);
            }
        }
    }

    /**
     * Throttled row with no photo name and no Ignis drop count.
     */
    public void noteState(Drone drone) {
        noteState(drone, false, null);
    }
    /**
     * alwaysLog or a photo name forces a row regardless of the throttle; only alwaysLog fills the
     * Ignis drop count.
     */
    public void noteState(Drone drone, boolean alwaysLog, String photoName) {
        if (out != null) {
            long currentTime = System.currentTimeMillis();
            // Example: a row at 1000 ms, then a plain call at 1050 is skipped, but a call at 1050
            // with a photo name is written.
            if (alwaysLog || photoName != null || currentTime-lastLogTime >= loggingPeriod) { //Throttle the speed of the log
                lastLogTime = currentTime;

                // Read from the app's payload rather than from the drone passed in.
                Ignis ignis = StaticApp.getInstance().payload.ignis; //Reference to payload, not drone
                StringBuilder output = new StringBuilder();

                // Each row begins with epoch ms, then the same instant formatted in UTC and in
                // local time.
                output.append(currentTime);
                output.append(delimiter);
                output.append(utc.format(new Date(currentTime)));
                output.append(delimiter);
                output.append(local.format(new Date(currentTime)));
                output.append(delimiter);
                double droneLatitude = drone.getDroneLatitude();
                // Only NaN fails a self-comparison, so an unknown value leaves an empty field
                // while the delimiter is still written to keep columns aligned.
                if (droneLatitude == droneLatitude) {
                    output.append(droneLatitude);
                }
                output.append(delimiter);
                double droneLongitude = drone.getDroneLongitude();
                if (droneLongitude == droneLongitude) {
                    output.append(droneLongitude);
                }
                output.append(delimiter);
                double homeLatitude = drone.getHomeLatitude();
                if (homeLatitude == homeLatitude) {
                    output.append(homeLatitude);
                }
                output.append(delimiter);
                double homeLongitude = drone.getHomeLongitude();
                if (homeLongitude == homeLongitude) {
                    output.append(homeLongitude);
                }
                output.append(delimiter);
                double altitudeAboveTakeoffPoint = drone.getAltitudeAboveReferenceLocation();
                if (altitudeAboveTakeoffPoint == altitudeAboveTakeoffPoint) {
                    output.append(altitudeAboveTakeoffPoint);
                }
                output.append(delimiter);
                // Needs all five inputs to be known. Example: 50 m above takeoff, home ground 200
                // m MSL, ground under the drone 230 m MSL gives 50 + 200 - 230 = 20 m above
                // ground.
                if (homeLatitude == homeLatitude && homeLongitude == homeLongitude && droneLatitude == droneLatitude && droneLongitude == droneLongitude && altitudeAboveTakeoffPoint == altitudeAboveTakeoffPoint) {
                    double homeAltitudeAboveMSL = StaticApp.getInstance().elevationMapManager.getHeight(homeLatitude, homeLongitude);
                    double droneAltitudeAboveMSL = StaticApp.getInstance().elevationMapManager.getHeight(droneLatitude, droneLongitude);
                    // If the elevation map returns NaN for either point, the field is left empty.
                    if (homeAltitudeAboveMSL == homeAltitudeAboveMSL && droneAltitudeAboveMSL == droneAltitudeAboveMSL) {
                        output.append(altitudeAboveTakeoffPoint + homeAltitudeAboveMSL - droneAltitudeAboveMSL); //drone height AGL = takeoff MSL + drone height above takeoff point - drone MSL (interpolated from DEM)
                    }
                }
                output.append(delimiter);
                // Example: 50 m above takeoff with home ground at 200 m MSL from the elevation map
                // gives 250 m MSL.
                if (homeLatitude == homeLatitude && homeLongitude == homeLongitude && altitudeAboveTakeoffPoint == altitudeAboveTakeoffPoint) {
                    double homeAltitudeAboveMSL = StaticApp.getInstance().elevationMapManager.getHeight(homeLatitude, homeLongitude);
                    if (homeAltitudeAboveMSL == homeAltitudeAboveMSL) {
                        output.append(altitudeAboveTakeoffPoint + homeAltitudeAboveMSL); //drone MSL = takeoff MSL (interpolated from DEM) + drone height above takeoff point
                    }
                }
                output.append(delimiter);
                if (altitudeAboveTakeoffPoint == altitudeAboveTakeoffPoint) {
                    // Example: 50 m above takeoff with a takeoff elevation preference of 100 gives
                    // 150 m MSL.
                    output.append(altitudeAboveTakeoffPoint + StaticApp.getInstance().preferences.takeoffElevationPreference.get()); //drone MSL = manually-inputted takeoff MSL + drone height above takeoff point
                }
                output.append(delimiter);
                // Written without a NaN check, so whatever the drone returns is written as-is.
                output.append(drone.getSensitiveAltitude(StaticApp.getInstance().preferences.getAltimeterSettingPreference())); //sensitive altimeter MSL
                output.append(delimiter);
                output.append(StaticApp.getInstance().preferences.getAltimeterSettingPreference()); //altimeter setting
                output.append(delimiter);
                double droneRotationX = drone.getPitch();
                if (droneRotationX == droneRotationX) {
                    output.append(droneRotationX);
                }
                output.append(delimiter);
                double droneRotationY = drone.getRoll();
                if (droneRotationY == droneRotationY) {
                    output.append(droneRotationY);
                }
                output.append(delimiter);
                double droneRotationZ = drone.getYaw();
                if (droneRotationZ == droneRotationZ) {
                    output.append(droneRotationZ);
                }
                output.append(delimiter);
                double velocityX = drone.getVelocityNorth();
                if (velocityX == velocityX) {
                    output.append(velocityX);
                }
                output.append(delimiter);
                double velocityY = drone.getVelocityEast();
                if (velocityY == velocityY) {
                    output.append(velocityY);
                }
                output.append(delimiter);
                double velocityZ = drone.getVelocityDown();
                if (velocityZ == velocityZ) {
                    output.append(velocityZ);
                }
                output.append(delimiter);
                double gimbalX = drone.getGimbalPitch();
                if (gimbalX == gimbalX) {
                    output.append(gimbalX);
                }
                output.append(delimiter);
                double gimbalY = drone.getGimbalRoll();
                if (gimbalY == gimbalY) {
                    output.append(gimbalY);
                }
                output.append(delimiter);
                double gimbalZ = drone.getGimbalYaw();
                if (gimbalZ == gimbalZ) {
                    output.append(gimbalZ);
                }
                output.append(delimiter);
                if (drone.isGoingHome()) {
                    output.append('1');
                } else {
                    output.append('0');
                }
                output.append(delimiter);
                if (drone.isFollowingWaypoints()) {
                    output.append('1');
                } else {
                    output.append('0');
                }
                output.append(delimiter);
                // 1 only when the drone follows waypoints and the waypoint manager reports
                // activation; otherwise 0.
                if (drone.isFollowingWaypoints() && StaticApp.getInstance().waypointsManager.isUasActivated()) {
                    output.append('1');
                } else {
                    output.append('0');
                }
                output.append(delimiter);
                if (drone.camera0Recording) {
                    output.append('1');
                } else {
                    output.append('0');
                }
                output.append(delimiter);
                // The video timestamp field is empty unless camera 0 is recording.
                if (drone.camera0Recording) {
                    output.append(drone.camera0RecordingTime);
                }
                output.append(delimiter);
                // Left empty for rows not tied to a photo.
                if (photoName != null) {
                    output.append(photoName);
                }
                output.append(delimiter);
                // Always writes six battery slots of five fields each, 30 columns in all. With 2
                // batteries, slots 2 to 5 each get five empty fields.
                for (int batteryIndex = 0; batteryIndex < 6; batteryIndex++) {
                    if (batteryIndex < drone.getNumBatteries()) {
                        output.append(drone.getBatteryEnergyPercentRemaining(batteryIndex));
                        output.append(delimiter);
                        output.append(drone.getBatteryTemperature(batteryIndex));
                        output.append(delimiter);
                        output.append(drone.getBatteryVoltage(batteryIndex));
                        output.append(delimiter);
                        output.append(drone.getBatteryCurrentDraw(batteryIndex));
                        output.append(delimiter);
                        output.append(drone.getBatteryFullChargeEnergy(batteryIndex));
                        output.append(delimiter);
                    } else {
                        // Five delimiters close five empty fields, matching the five values and
                        // delimiters of a present battery.
                        output.append(",,,,,");
                    }
                }

                output.append(drone.getNumGpsSatellites());
                output.append(delimiter);
                output.append(drone.getGpsSignalStrength());
                output.append(delimiter);
                output.append(drone.getUplinkSignalStrengthPercent());
                output.append(delimiter);
                output.append(drone.getDownlinkSignalStrengthPercent());
                output.append(delimiter);
                output.append(drone.getFlightControllerSpecificMode());
                // Diagnostics is the last common field and gets no trailing delimiter here; each
                // later section starts with its own delimiter.
                output.append(delimiter);

                //Write diagnostics as a single CSV field: delimiters become ';' and newlines become spaces
                String diagnostics = drone.getCurrentDiagnostics();
                if (diagnostics != null) {
                    // Example: the text a "b has one quote, an odd count, so a closing quote is
                    // added after it.
                    int quoteCount = 0; //Counts quotes so an unterminated quote can be closed at the end
                    for (int i = 0; i < diagnostics.length(); i++) {
                        char next = diagnostics.charAt(i);
                        // Delimiters and newlines inside the text are replaced so they cannot
                        // split the row into extra fields or lines.
                        if (next == delimiter) {
                            output.append(';');
                        } else if (next == newline) {
                            output.append(' ');
                        } else {
                            if (next == '"') {
                                quoteCount += 1;
                            }
                            output.append(next);
                        }
                    }
                    if ((quoteCount&0x1) == 1) { //If odd number of quotes, add another at the end to close the quoted diagnostics
                        output.append('"');
                    }
                }

                // Must match the header's Ignis columns, which were added under the same payload
                // condition when the header was built.
                if (StaticApp.getInstance().isPayloadEnabled()) {
                    output.append(delimiter);
                    output.append(ignis.getStatus());
                    output.append(delimiter);
                    output.append(ignis.getTemperatureCelsius());
                    output.append(delimiter);
                    output.append(ignis.getBatteryVoltage());
                    output.append(delimiter);
                    // The drop count is written only on forced rows; other rows leave this last
                    // Ignis field empty.
                    if (alwaysLog) {
                        output.append(ignis.getDropCount());
                    }
                }

                // Driven by the flags fixed when the file's header was written or read, not by the
                // current hardware, so rows keep the file's column set.
                if (loggingRangeFinders) {
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.downwardRangefinder);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.forwardRangefinder);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.cameraRangefinder);
                }

                if (loggingWaterSampler) {
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.waterSampler.getStatus());
                    output.append(delimiter);
                    // Converts tenths of a degree to degrees, e.g. 215 becomes 21.5.
                    output.append(((double)StaticApp.getInstance().payload.waterSampler.pressureTempTenthsC)/10);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.waterSampler.pressureMillibar);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.waterSampler.rawWaterConductivity);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.waterSampler.rawTemperature);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().payload.waterSampler.rawPressure);
                }

                //Optional camera field of view columns
                if (loggingCamera0Fov) {
                    output.append(delimiter);
                    // The shared scratch array is passed to the lookup and then read as radians; a
                    // value of PI/2 is written as 90 degrees.
                    drone.getCameraSpecs(0).getCroppedImageFov(drone.getRecordedVideoWidth(0), drone.getRecordedVideoHeight(0), drone.getCameraOpticalZoom(0), outputHorizontalAndVerticalFov);
                    output.append(outputHorizontalAndVerticalFov[0] * 180 / Math.PI);
                    output.append(delimiter);
                    output.append(outputHorizontalAndVerticalFov[1] * 180 / Math.PI);
                }
                if (loggingCamera1Fov) {
                    output.append(delimiter);
                    drone.getCameraSpecs(1).getCroppedImageFov(drone.getRecordedVideoWidth(1), drone.getRecordedVideoHeight(1), drone.getCameraOpticalZoom(1), outputHorizontalAndVerticalFov);
                    output.append(outputHorizontalAndVerticalFov[0] * 180 / Math.PI);
                    output.append(delimiter);
                    output.append(outputHorizontalAndVerticalFov[1] * 180 / Math.PI);
                }
                if (loggingCustomCameraFov) {
                    output.append(delimiter);
                    // The custom field-of-view preferences are converted from radians to degrees
                    // the same way.
                    output.append(StaticApp.getInstance().preferences.getCustomCameraHorizontalFovForMapping() * 180 / Math.PI);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().preferences.getCustomCameraVerticalFovForMapping() * 180 / Math.PI);
                }

                //Drone and app identification is written only on the first row of a new log file
                if (fileIsNew) {
                    output.append(delimiter);
                    String droneName = drone.getDroneName();
                    // An unknown drone name leaves the field empty.
                    if (droneName != null) {
                        output.append(droneName);
                    }
                    output.append(delimiter);
                    output.append(drone.getModelName());
                    output.append(delimiter);
                    output.append(drone.getModelNameLocalized());
                    output.append(delimiter);
                    output.append(drone.getFlightControllerSerialNumber());
                    output.append(delimiter);
                    output.append(drone.getFlightControllerFirmwareVersion());
                    output.append(delimiter);
                    output.append(drone.getRemoteControllerName());
                    output.append(delimiter);
                    output.append(drone.getRemoteControllerSerialNumber());
                    output.append(delimiter);
                    output.append(drone.getRemoteControllerFirmwareVersion());
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().appName);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().packageName);
                    output.append(delimiter);
                    output.append(StaticApp.getInstance().version);
                    fileIsNew = false;
                }

                // Flushing after every row puts it in the file right away, so a crash loses at
                // most the row being built.
                output.append(newline);
                out.print(output.toString());
                out.flush();
            }
        }
    }
}
