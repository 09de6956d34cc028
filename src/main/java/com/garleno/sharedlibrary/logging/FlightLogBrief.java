/*
 * Summarises one flight log file for the browser list. The constructor takes the takeoff time from
 * the date parsed out of the filename. readInFlightLogAndGenerateBrief later reads and parses the
 * whole file. It replaces that time with the earliest nonzero logged time, fills description and
 * preview, and sets the flags the cache checks. compareTo sorts briefs newest first.
 */
package com.garleno.sharedlibrary.logging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FlightLogBrief implements Comparable<FlightLogBrief>
{
    /**
     * One static formatter, using the app configuration's locale, formats both the filename date
     * and the parsed takeoff time.
     */
    private static SimpleDateFormat niceLookingDateFormat = new SimpleDateFormat("yyyy MMMM d, hh:mm a", StaticApp.getContext().getResources().getConfiguration().locale);
    DocFile file;
    String filename;
    /**
     * Fixed after construction and used as the identity key, unlike takeoffTime, which parsing may
     * replace.
     */
    long takeoffTimeFromFilename;

    /**
     * Stays -1 until a parse finds rows, and becomes 0 when every logged time is zero.
     */
    long flightDuration = -1;
    long takeoffTime;
    String takeoffTimeString;
    String description = null;
    Bitmap preview = null;
    /**
     * Cleared and set again by each cache rescan to detect deleted files.
     */
    boolean found = true;
    long lastTimeParsingAttempted = 0;
    /**
     * Set only when parsing ends without an exception, including the no-rows case, so later cache
     * passes skip the file.
     */
    boolean succesfullyGeneratedBrief = false;

    FlightLogBrief(DocFile file, String filename, Date fileDate)
    {
        this.file = file;
        this.filename = filename;
        takeoffTimeFromFilename = fileDate.getTime();
        takeoffTime = takeoffTimeFromFilename;
        takeoffTimeString = niceLookingDateFormat.format(fileDate);
    }

    @Override
    public int compareTo(FlightLogBrief other)
    {
        // Descending order: a brief at 2000 against one at 1000 returns -1, so later takeoffs come
        // first.
        if (takeoffTime < other.takeoffTime)
            return 1;
        else if (takeoffTime > other.takeoffTime)
            return -1;
        else
            return 0;
    }

    public FlightLog readInFlightLogAndGenerateBrief()
    {
        // Stamped before any early return, so failed and in-progress attempts count too.
        lastTimeParsingAttempted = System.currentTimeMillis();

        // Skips the file the flight logger is writing. It returns null and leaves
        // succesfullyGeneratedBrief false, so a later pass tries again.
        if (StaticApp.getInstance().flightLogger.currentLogFileTakeoffTimeFromFilename == takeoffTimeFromFilename)
        {
            description = "In progress"; //The flight logger is currently writing to this file
            return null;
        }

        try
        {
            //Read file into byte array from disk
            InputStream inputStream = StaticApp.openInputStream(file);
            int fileLengthBytes = (int)file.length();
            byte[] fileBytes = new byte[fileLengthBytes];
            int numBytesRead = 0;
            int n;
            // read may return fewer bytes than asked for. The loop stops when the buffer is full
            // or read returns 0 or -1.
            while (numBytesRead < fileBytes.length && (n = inputStream.read(fileBytes, numBytesRead, fileBytes.length - numBytesRead)) > 0)
                numBytesRead += n;
            inputStream.close();
            // Reaching the end of the stream before the file length is read is reported in the
            // description and nothing is parsed.
            if (numBytesRead != fileBytes.length)
            {
                description =  "Error reading file: expected to read in " + fileLengthBytes + " bytes, but only read " + numBytesRead + " bytes";
                return null;
            }

            //Parse log
            FlightLog log = new FlightLog(fileBytes);
            if (log.times.length > 0)
            {
                // Zero times are ignored. Example: times {0, 5000, 9000} give start 5000, end 9000
                // and a duration of 4000 ms.
                long startTimeMS = Long.MAX_VALUE;
                long endTimeMS = Long.MIN_VALUE;
                for (int i = 0; i < log.times.length; i++)
                {
                    if (log.times[i] != 0)
                    {
                        if (log.times[i] > endTimeMS) endTimeMS = log.times[i];
                        if (log.times[i] < startTimeMS) startTimeMS = log.times[i];
                    }
                }

                // When every time is zero, end stays at MIN_VALUE. The duration becomes 0 and the
                // filename takeoff time is kept.
                if (endTimeMS != Long.MIN_VALUE)
                {
                    flightDuration = endTimeMS - startTimeMS;
                    takeoffTime = startTimeMS;
                    takeoffTimeString = niceLookingDateFormat.format(Long.valueOf(takeoffTime));
                }
                else
                    flightDuration = 0;
                // The duration is converted from milliseconds to seconds for formatTime.
                description = StaticApp.getInstance().unitFormatter.formatTime(flightDuration / 1000.0);

                // Each extra item is appended after spaces and a tab.
                if (log.numDrops != 0)
                {
                    description += "      \t" + log.numDrops + " ignition spheres";
                }

                if (log.ignisError != 0)
                {
                    if (log.ignisError == 2)
                    {
                        description += "      \t" + "Ignis Move Timeout";
                    }
                    else if (log.ignisError == 4)
                    {
                        description += "      \t" + "Ignis Puncture Error";
                    }
                    else if (log.ignisError == 5)
                    {
                        description += "      \t" + "Ignis Injection A Error";
                    }
                    else if (log.ignisError == 6)
                    {
                        description += "      \t" + "Ignis Injection B Error";
                    }
                    else
                    {
                        // Any nonzero code other than 2, 4, 5 or 6 gets this text.
                        description += "      \t" + "Ignis Unknown Hard Error";
                    }
                }

                if (log.ignisEmergencyReleaseTriggered)
                {
                    description += "      \t" + "Emergency Release Triggered";
                }

                //Draw thumbnail image
                int numXPixels = 256;
                int numYPixels = 256;
                double xPixelsPerDeg = numXPixels;
                double yPixelsPerDeg = numYPixels;
                // The bitmap is created once and redrawn on later parses.
                if (preview == null)
                    preview = Bitmap.createBitmap(numXPixels, numYPixels, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(preview);
                // The projection starts with zero bounds. updateLatLngBounds then fits it to the
                // log's extent before drawing.
                MapCanvasProjection projection = new MapCanvasProjection(0.0, 0.0, 0.0, 0.0, xPixelsPerDeg, yPixelsPerDeg);
                projection.updateLatLngBounds(log.getLatLngBounds());
                log.draw(canvas, projection);
            }
            else
            {
                description = "File does not contain any rows of data";
            }

            // Also reached for files with no rows, so they are not reread.
            succesfullyGeneratedBrief = true;
            return log;
        }
        catch (Exception e)
        {
            // Any failure goes into the description and the log, and the method returns null with
            // the success flag still false.
            description = "Error reading file: " + e.toString();
            Log.e("Flight Log", "Error reading file: " + e.toString(), e);
            return null;
        }
    }
}
