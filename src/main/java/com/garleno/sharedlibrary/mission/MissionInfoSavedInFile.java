/*
 * Reads and writes a mission stored as comma-separated text: waypoints, a transect region outline,
 * a geofence outline, a reference position, and flight, drop and transect settings.
 * initializeFromBytes splits a byte buffer into lines and fields. It maps the header row's columns
 * to settings by loose keyword matching through checkKeyChars. It then appends one vertex per
 * later row to the three lists, and takes the scalar settings from the first row after the header
 * only. toBytes works the other way: it first sums the exact byte count of the header and every
 * row, then allocates once and fills the buffer in the same order, with both directions asking
 * StaticApp whether payload columns are included.
 */
package com.garleno.sharedlibrary.mission;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.csv_overlay.CsvOverlay;
import com.garleno.sharedlibrary.maps.LatLng;

import java.util.ArrayList;

/**
 * The public fields are the in-memory mission. A NaN double or a -1 integer means the value was
 * never read. toBytes leaves out a NaN snap altitude, and leaves out the reference pair if either
 * coordinate is NaN, instead of writing them.
 */
public class MissionInfoSavedInFile
{
    /**
     * Filled in row order by initializeFromBytes. Row n of the toBytes output carries
     * missionWaypoints.get(n), so list order is file order.
     */
    public ArrayList<MissionWaypoint> missionWaypoints = new ArrayList<MissionWaypoint>();
    public ArrayList<LatLng> transectRegion = new ArrayList<LatLng>(); // Points outlining the area used for transects
    /**
     * Filled by initializeFromBytes only while StaticApp reports the payload enabled. toBytes
     * writes it whenever it is non-empty, so a file saved with the payload on and reloaded with it
     * off comes back without these vertices.
     */
    public ArrayList<LatLng> geofence = new ArrayList<LatLng>(); // Points outlining the geofence region
    /**
     * Stays NaN unless a reference column appears in the first data row. toBytes writes the pair
     * only when both coordinates are non-NaN and there is at least one waypoint.
     */
    public double referenceLatitude = Double.NaN; // Reference latitude
    public double referenceLongitude = Double.NaN; // Reference longitude
    /**
     * Set to 2 while the header is scanned if a time-between-photos column exists. Set to 1 by a
     * waypoint row whose ignite cell is non-zero, but only while still 0, so 2 is never lowered.
     * In toBytes, the value 2 alone adds the time column and lets a transect-only mission carry
     * the shared columns.
     */
    public int transectRegionUsage = 0; // 0=Unknown,1=Waypoints ignite segments,2=Transect for photography
    public double cruiseSpeed = Double.NaN; // Cruise speed (m/s)
    /**
     * NaN means absent: toBytes writes neither the title nor the value for a NaN snap altitude, so
     * the number of settings cells in row 0 varies with this field and the next.
     */
    public double snapAltitudeAgl = Double.NaN; // Snap altitude (m)
    public double snapAltitudeAtl = Double.NaN; // Snap altitude (m)
    /**
     * At most one of drop spacing and drop timing is written. getIgnisControlInterface() == 1
     * selects timing, and either is written only when the payload is enabled and some waypoint has
     * previousSegmentActivated.
     */
    public double dropSpacing = Double.NaN; // Drop spacing (m)
    public double dropTiming = Double.NaN; // Drop timing (s)
    public double curveRange = Double.NaN; // Curve range (m)
    /**
     * toBytes writes this and the next two options as one ASCII byte, value + 48, and counts one
     * byte each, so only the values 0 to 9 round-trip. The reader truncates the parsed double with
     * an int cast.
     */
    public int verticalFlightPathToFirstWaypoint = -1; // 0=Straight,1=Safe
    public int droneHeadingMode = -1; // 0=Towards next Waypoint,1=Controlled by RC
    public int waypointMissionLostLinkProcedure = -1; // 0=Continue mission,1=End mission immediately
    public double transectLineSpacing = Double.NaN; // Transect Line Spacing (m)
    public double transectZigZagHeading = Double.NaN; // Main heading of transect lines (degrees)
    public double transectOvershoot = Double.NaN; // Transect Line Overshoot (m)
    public double timeBetweenPhotos = Double.NaN; // Time between photos (s)

    /**
     * Case-insensitive subsequence search: ASCII upper-case letters in buffer[start, cap) are
     * folded to lower case and compared with key, which therefore has to be lower case. Key
     * letters must occur in order but may be separated by other characters. The score counts the
     * skipped characters plus everything after the last matched key letter. Example: "wplat" on
     * "Waypoint Latitude" skips a, y, o, i, n, t and the space (7), matches the t of "Lat" at
     * offset 11, then adds the 5 trailing characters of "itude", giving 12.
     */
    public static int checkKeyChars(String key, byte[] buffer, int start, int cap) // Try to find a string in the buffer. If found, return number of non-matching characters, otherwise return big number
    {
        int cnt = 0; // Count of number of non-matching characters
        int matchIndex = 0; // Index of next character in target string
        // No byte before start or at or past cap is read, so passing one field's bounds from the
        // fields array confines the search to that field.
        for (int i = start; i < cap; i++)
        {
            // Each byte is taken as one character, so only ASCII letters fold. Bytes above 127
            // become chars that never equal the ASCII keys used in this class.
            char c = (char) buffer[i]; // Get next character from buffer
            if (('A' <= c) && (c <= 'Z'))
                c = (char) ((c - 'A') + 'a');
            // A mismatch does not reset matchIndex, which makes this a subsequence match rather
            // than a substring match.
            if (c == key.charAt(matchIndex)) // Match found for next character
            {
                matchIndex++;
                if (matchIndex == key.length()) // Reached end of key word
                    return cnt + (cap - i - 1); // Placing end of key word also counts towards unmatched characters
            }
            else
                cnt++;
        }
        // Returned when the range runs out before every key letter has been seen, including an
        // empty range. Callers compare the result with 99999, so in practice only found versus not
        // found matters.
        return Integer.MAX_VALUE;
    }

    /**
     * Every title constant ends in a comma, so toBytes can join the selected ones and then
     * overwrite the final comma with a newline. Each must still contain its reader key's letters
     * in order. For example, this one must yield "wplat", "wplng" and "wpalt" for its three
     * columns, or a saved file will not load back.
     */
    private final String waypointVerticesHeader = "Waypoint Latitude,Waypoint Longitude,Waypoint Altitude (m above reference),";
    /**
     * Read back through the "igniteprevseg" key. Written only with the payload enabled, in the
     * header and as a 0 or 1 cell in each waypoint row.
     */
    private final String ignitePrevSegmentHeader = "Ignite Previous Segment,";
    private final String transectVerticesHeader = "Transect Region Latitude,Transect Region Longitude,";
    private final String geofenceVerticesHeader = "Geofence Region Latitude,Geofence Region Longitude,";
    private final String referenceHeader = "Reference Latitude,Reference Longitude,";
    private final String sharedHeader = "Cruise Speed (m/s),";
    private final String snapAltAglHeader = "Snap Altitude (m AGL),";
    /**
     * Read back through "snapaltref". Its letters do not contain "snapaltagl" in order (no g
     * follows "above"), which keeps the two snap altitude columns apart.
     */
    private final String snapAltAtlHeader = "Snap Altitude (m above reference),";
    private final String dropSpacingHeader = "Drop Spacing (m),";
    private final String dropTimingHeader = "Drop Timing (s),";
    /**
     * Four settings columns in a fixed order. The reader finds them by the keys "curverange",
     * "vertflightpath", "droneheading" and "lostlinkproc".
     */
    private final String waypointHeader = "Curve Range (m),"+
            "Vertical flight path to first waypoint (0 = Straight)(1 = Safe),"+
            "Drone Heading (0 = Towards next Waypoint)(1 = Controlled by RC),"+
            "Lost Link Procedure (0 = Continue mission)(1 = End mission immediately)"+
            ",";
    /**
     * Because matching is by subsequence, "Transect Line Spacing (m)" also contains the letters of
     * "transectlng" in order. It is taken as line spacing only because the transect longitude
     * column comes earlier in the header and claims that key first, so transectVerticesHeader must
     * stay ahead of this string.
     */
    private final String transectHeader = "Transect Line Spacing (m),Transect Zig-zag Heading (degrees clockwise from North),Transect Line Overshoot (m),";
    private final String timeBetweenPhotosHeader = "Time between photos (s),";

    /**
     * Appends to missionWaypoints, transectRegion and geofence without clearing them, so two calls
     * on one object concatenate both files' vertices. Scalar settings are overwritten only for
     * columns that are present. The first line is taken as the header whatever it holds, so a
     * buffer whose first line lacks, say, a waypoint altitude column yields no waypoints at all.
     */
    public void initializeFromBytes(byte[] buffer)
    {
        // Fields after the 200th on a line are not recorded, so a header column beyond that
        // position is never mapped.
        final int maxFields = 200; // If more than this, will discard all after this point.
        // Marks an unmapped column. It must stay above maxFields: every column test is index < i
        // and i never exceeds 200, so an unmapped 500 always fails the test.
        final int badValue = 500;
        boolean firstline = true;
        // Field n occupies buffer[fields[2n], fields[2n+1]), with the end index at its comma or at
        // the line end. The array is reused for every line, and only its first i pairs are
        // meaningful.
        int[] fields = new int[2*maxFields]; // Start/end points of fields
        int latIndex = badValue, lngIndex = badValue, altIndex = badValue;
        int igniteIndex = badValue;
        int transectLatIndex = badValue, transectLngIndex = badValue;
        int geofenceLatIndex = badValue, geofenceLngIndex = badValue;
        // True from the header line until the next line has been processed, so the scalar settings
        // come from that single row.
        boolean setReference = false;
        int refLatIndex = badValue, refLngIndex = badValue;
        int cruiseSpeedIndex = badValue, snapAglIndex = badValue, snapAtlIndex = badValue;
        int dropSpacingIndex = badValue, dropTimingIndex = badValue, curveRangeIndex = badValue, vertFlightIndex = badValue, droneHeadingIndex = badValue, lostLinkIndex = badValue;
        int transectLineSpacingIndex = badValue, transectHeadingIndex = badValue, transectOvershootIndex = badValue, timePhotoIndex = badValue;
        int lineStartIndexInArray = 0;
        while (lineStartIndexInArray < buffer.length)
        {
            int lineBeginIndexInArray = lineStartIndexInArray; // First character on this line
            // Get the endpoint of the line.
            int lineEndIndexInArray = lineStartIndexInArray;
            // Stops at CR (13), LF (10) or the buffer end. Neither terminator belongs to the line.
            while ((lineEndIndexInArray < buffer.length) && (buffer[lineEndIndexInArray] != 13) && (buffer[lineEndIndexInArray] != 10))
                lineEndIndexInArray++;
            lineStartIndexInArray = lineEndIndexInArray + 1; // First character on next line
            // Only a CR directly followed by LF counts as one break. Any other pair, such as LF
            // LF, yields an empty line in between, and if that is the second line it still uses up
            // the one-shot settings row.
            if ((lineEndIndexInArray+1 < buffer.length) && (buffer[lineEndIndexInArray] == 13) && (buffer[lineEndIndexInArray+1] == 10))
                lineStartIndexInArray++; // Skip \n on next iteration, because \r\n is a single new line character group
            if (lineEndIndexInArray >= buffer.length) // Reached end of the buffer
                lineStartIndexInArray = lineEndIndexInArray + 1; // Signal end of the buffer

            // Find the endpoints of the fields.
            int i = 0;
            fields[0] = lineBeginIndexInArray; // First field starts at the beginning of the line
            int charIndexInArray = lineBeginIndexInArray;
            // For the line "1.5,,2" this gives the pairs (0,3), (4,4) and (5,6) relative to the
            // line start, with i = 3. The empty middle field is kept as an empty range.
            while (charIndexInArray < lineEndIndexInArray)
            {
                if ((char) buffer[charIndexInArray] == ',') // Comma
                {
                    fields[2*i+1] = charIndexInArray;
                    i++;
                    // At the 200th comma the last pair is left open and i stays 200, so the step
                    // below adds no final field and the rest of the line is ignored.
                    if (i == maxFields) // Array is full
                        break;
                    fields[2*i] = charIndexInArray + 1;
                }
                charIndexInArray++;
            }
            if (i < maxFields)
            {
                fields[2*i+1] = lineEndIndexInArray; // Last field
                i++;
            }
            if (firstline) // This line sets the type of file we are reading
            {
                for (int n=0;n<i;n++) // Iterate over fields
                {
                    int begin = fields[2*n], end = fields[2*n+1];
                    // Each column is tried against the keys in this order and is given to the
                    // first key that is still unmapped and whose letters appear in it. A column
                    // matching nothing is ignored. A repeated column for a key that is already
                    // mapped falls through to the later keys.
                    if ((latIndex == badValue) && (checkKeyChars("wplat",buffer,begin,end) < 99999)) // Waypoint latitude
                        latIndex = n;
                    else if ((lngIndex == badValue) && (checkKeyChars("wplng",buffer,begin,end) < 99999)) // Waypoint longitude
                        lngIndex = n;
                    else if ((altIndex == badValue) && (checkKeyChars("wpalt",buffer,begin,end) < 99999)) // Waypoint altitude
                        altIndex = n;
                    else if ((igniteIndex == badValue) && checkKeyChars("igniteprevseg",buffer,begin,end) < 99999) // Ignite previous seqment
                        igniteIndex = n;
                    else if ((transectLatIndex == badValue) && (checkKeyChars("transectlat",buffer,begin,end) < 99999)) // Transect latitude
                        transectLatIndex = n;
                    else if ((transectLngIndex == badValue) && (checkKeyChars("transectlng",buffer,begin,end) < 99999)) // Transect longitude
                        transectLngIndex = n;
                    else if ((geofenceLatIndex == badValue) && (checkKeyChars("geofencelat",buffer,begin,end) < 99999)) // Geofence latitude
                        geofenceLatIndex = n;
                    else if ((geofenceLngIndex == badValue) && (checkKeyChars("geofencelng",buffer,begin,end) < 99999)) // Geofence longitude
                        geofenceLngIndex = n;
                    else if ((refLatIndex == badValue) && (checkKeyChars("reflat",buffer,begin,end) < 99999)) // Reference latitude
                        refLatIndex = n;
                    else if ((refLngIndex == badValue) && (checkKeyChars("reflng",buffer,begin,end) < 99999)) // Reference longitude
                        refLngIndex = n;
                    else if ((cruiseSpeedIndex == badValue) && (checkKeyChars("cruisespd",buffer,begin,end) < 99999)) // Cruise speed
                        cruiseSpeedIndex = n;
                    else if ((snapAglIndex == badValue) && (checkKeyChars("snapaltagl",buffer,begin,end) < 99999)) // Snap altitude
                        snapAglIndex = n;
                    else if ((snapAtlIndex == badValue) && (checkKeyChars("snapaltref",buffer,begin,end) < 99999)) // Snap altitude
                        snapAtlIndex = n;
                    else if ((dropSpacingIndex == badValue) && (checkKeyChars("dropspac",buffer,begin,end) < 99999)) // Drop spacing
                        dropSpacingIndex = n;
                    else if ((dropTimingIndex == badValue) && (checkKeyChars("droptim",buffer,begin,end) < 99999)) // Drop timing
                        dropTimingIndex = n;
                    else if ((curveRangeIndex == badValue) && (checkKeyChars("curverange",buffer,begin,end) < 99999)) // Curve Range
                        curveRangeIndex = n;
                    else if ((vertFlightIndex == badValue) && (checkKeyChars("vertflightpath",buffer,begin,end) < 99999)) // Vertical flight path to first waypoint
                        vertFlightIndex = n;
                    else if ((droneHeadingIndex == badValue) && (checkKeyChars("droneheading",buffer,begin,end) < 99999)) // Drone Heading
                        droneHeadingIndex = n;
                    else if ((lostLinkIndex == badValue) && (checkKeyChars("lostlinkproc",buffer,begin,end) < 99999)) // Lost Link Procedure
                        lostLinkIndex = n;
                    else if ((transectLineSpacingIndex == badValue) && (checkKeyChars("transectlinespac",buffer,begin,end) < 99999)) // Transect Line Spacing
                        transectLineSpacingIndex = n;
                    else if ((transectHeadingIndex == badValue) && (checkKeyChars("transectheading",buffer,begin,end) < 99999)) // Transect Main Heading
                        transectHeadingIndex = n;
                    else if ((transectOvershootIndex == badValue) && (checkKeyChars("transectovershoot",buffer,begin,end) < 99999)) // Transect Overshoot
                        transectOvershootIndex = n;
                    else if ((timePhotoIndex == badValue) && (checkKeyChars("timephoto",buffer,begin,end) < 99999)) // Time between photos
                    {
                        timePhotoIndex = n;
                        // Set while scanning the header, before any data row, so a later non-zero
                        // ignite cell cannot lower it to 1.
                        transectRegionUsage = 2; // Transect used for photography
                    }
                    else if ((timePhotoIndex == badValue) && (checkKeyChars("photoperiod",buffer,begin,end) < 99999)) // Time between photos
                    {
                        // A second header spelling for the same column. It is tried only when no
                        // earlier key has claimed the field and no time column has been mapped
                        // yet.
                        timePhotoIndex = n;
                        transectRegionUsage = 2; // Transect used for photography
                    }
                }
                firstline = false;
                // Arms the one-shot read of the reference and settings values for the next line.
                setReference = true;
            }
            else
            {
                // A row adds a waypoint only if it has enough fields to reach all three mapped
                // columns. A row with fewer fields, for example one that carries only trailing
                // geofence data, is skipped here without error.
                if ((latIndex < i) && (lngIndex < i) && (altIndex < i)) // Store waypoint
                {
                    int beginIndexInArray = fields[2 * latIndex];
                    int endIndexInArray = fields[2 * latIndex + 1];
                    double lat = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                    // Each value from CsvOverlay.parseDouble is used only if buffer[0] reads zero
                    // after the call. Later fields are not parsed once an earlier one is rejected,
                    // so a row with a rejected latitude adds no waypoint even when longitude and
                    // altitude are fine.
                    if (buffer[0] == 0)
                    {
                        beginIndexInArray = fields[2 * lngIndex];
                        endIndexInArray = fields[2 * lngIndex + 1];
                        double lng = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                        {
                            beginIndexInArray = fields[2 * altIndex];
                            endIndexInArray = fields[2 * altIndex + 1];
                            double alt = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                            if (buffer[0] == 0)
                            {
                                boolean ignite = false;
                                // The ignite column is optional. Without it, or when its value is
                                // rejected or equals 0, the waypoint is stored with ignite false.
                                if (igniteIndex < i)
                                {
                                    beginIndexInArray = fields[2 * igniteIndex];
                                    endIndexInArray = fields[2 * igniteIndex + 1];
                                    double igniteNum = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                                    if ((buffer[0] == 0) && (igniteNum != 0)) {
                                        ignite = true;
                                        // Only upgrades from unknown. A 2 set by a photo column in
                                        // the header is kept.
                                        if (transectRegionUsage == 0)
                                            transectRegionUsage = 1;
                                    }
                                }
                                missionWaypoints.add(new MissionWaypoint(lat, lng, alt,ignite)); // Add waypoint
                            }
                        }
                    }
                }

                // Transect and geofence vertices are read independently of waypoints, so one row
                // can add to all three lists and each list keeps its own length.
                if ((transectLatIndex < i) && (transectLngIndex < i)) // Store transect point
                {
                    int beginIndexInArray = fields[2 * transectLatIndex];
                    int endIndexInArray = fields[2 * transectLatIndex + 1];
                    double transectLat = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                    if (buffer[0] == 0)
                    {
                        beginIndexInArray = fields[2 * transectLngIndex];
                        endIndexInArray = fields[2 * transectLngIndex + 1];
                        double transectLng = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            transectRegion.add(new LatLng(transectLat, transectLng)); // Add transect area vertex
                    }
                }

                // The geofence columns were still mapped from the header. Skipping them here drops
                // only their vertices; the other cells on the row are read as usual.
                if (StaticApp.getInstance().isPayloadEnabled()) // Ignore geofence when the payload is not enabled.
                {
                    if ((geofenceLatIndex < i) && (geofenceLngIndex < i)) // Store geofence point
                    {
                        int beginIndexInArray = fields[2 * geofenceLatIndex];
                        int endIndexInArray = fields[2 * geofenceLatIndex + 1];
                        double geofenceLat = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                        {
                            beginIndexInArray = fields[2 * geofenceLngIndex];
                            endIndexInArray = fields[2 * geofenceLngIndex + 1];
                            double geofenceLng = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                            if (buffer[0] == 0)
                                geofence.add(new LatLng(geofenceLat, geofenceLng)); // Add geofence vertex
                        }
                    }
                }

                // Every setting below comes from this one row. A column filled only on later rows
                // is never read, and a missing or rejected cell leaves the field at its previous
                // value, NaN or -1 on a fresh object.
                if (setReference)
                {
                    if (refLatIndex < i) // Reference latitude
                    {
                        int beginIndexInArray = fields[2 * refLatIndex];
                        int endIndexInArray = fields[2 * refLatIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            referenceLatitude = result;
                    }
                    if (refLngIndex < i) // Reference longitude
                    {
                        int beginIndexInArray = fields[2 * refLngIndex];
                        int endIndexInArray = fields[2 * refLngIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            referenceLongitude = result;
                    }
                    if (cruiseSpeedIndex < i) // Cruise Speed
                    {
                        int beginIndexInArray = fields[2 * cruiseSpeedIndex];
                        int endIndexInArray = fields[2 * cruiseSpeedIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            cruiseSpeed = result;
                    }
                    if (snapAglIndex < i) // Snap Altitude (AGL)
                    {
                        int beginIndexInArray = fields[2 * snapAglIndex];
                        int endIndexInArray = fields[2 * snapAglIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            snapAltitudeAgl = result;
                    }
                    if (snapAtlIndex < i) // Snap Altitude (ATL)
                    {
                        int beginIndexInArray = fields[2 * snapAtlIndex];
                        int endIndexInArray = fields[2 * snapAtlIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            snapAltitudeAtl = result;
                    }
                    if (dropSpacingIndex < i) // Drop spacing
                    {
                        int beginIndexInArray = fields[2 * dropSpacingIndex];
                        int endIndexInArray = fields[2 * dropSpacingIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            dropSpacing = result;
                    }
                    if (dropTimingIndex < i) // Drop timing
                    {
                        int beginIndexInArray = fields[2 * dropTimingIndex];
                        int endIndexInArray = fields[2 * dropTimingIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            dropTiming = result;
                    }
                    if (curveRangeIndex < i) // Curve Range
                    {
                        int beginIndexInArray = fields[2 * curveRangeIndex];
                        int endIndexInArray = fields[2 * curveRangeIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            curveRange = result;
                    }
                    // The int cast truncates toward zero, so 1.7 becomes 1 and -0.5 becomes 0.
                    if (vertFlightIndex < i) // Vertical Flight Path
                    {
                        int beginIndexInArray = fields[2 * vertFlightIndex];
                        int endIndexInArray = fields[2 * vertFlightIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            verticalFlightPathToFirstWaypoint = (int) result;
                    }
                    if (droneHeadingIndex < i) // Drone Heading
                    {
                        int beginIndexInArray = fields[2 * droneHeadingIndex];
                        int endIndexInArray = fields[2 * droneHeadingIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            droneHeadingMode = (int) result;
                    }
                    if (lostLinkIndex < i) // Lost Link Procedure
                    {
                        int beginIndexInArray = fields[2 * lostLinkIndex];
                        int endIndexInArray = fields[2 * lostLinkIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            waypointMissionLostLinkProcedure = (int) result;
                    }
                    if (transectLineSpacingIndex < i) // Transect Line Spacing
                    {
                        int beginIndexInArray = fields[2 * transectLineSpacingIndex];
                        int endIndexInArray = fields[2 * transectLineSpacingIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            transectLineSpacing = result;
                    }
                    if (transectHeadingIndex < i) // Transect Main Heading
                    {
                        int beginIndexInArray = fields[2 * transectHeadingIndex];
                        int endIndexInArray = fields[2 * transectHeadingIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            transectZigZagHeading = result;
                    }
                    if (transectOvershootIndex < i) // Transect Overshoot
                    {
                        int beginIndexInArray = fields[2 * transectOvershootIndex];
                        int endIndexInArray = fields[2 * transectOvershootIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            transectOvershoot = result;
                    }
                    if (timePhotoIndex < i) // Time between photos
                    {
                        int beginIndexInArray = fields[2 * timePhotoIndex];
                        int endIndexInArray = fields[2 * timePhotoIndex + 1];
                        double result = CsvOverlay.parseDouble(buffer, beginIndexInArray, endIndexInArray,0);
                        if (buffer[0] == 0)
                            timeBetweenPhotos = result;
                    }

                    // Cleared whether or not any setting was found, so only the first line after
                    // the header is consulted.
                    setReference = false;
                }
            }
        }
    }

    /**
     * Produces the layout initializeFromBytes reads: a header line of the selected column titles,
     * then rows with waypoint, transect and geofence vertices side by side. Row 0 alone also
     * carries the reference and settings values. Capacity is summed first by mirroring every
     * write, so a column added to one pass needs the same condition and digit count in the other,
     * or the buffer overflows or ends with unused zero bytes.
     */
    public byte[] toBytes() // Stick Mission data into a byte array
    {
        int capacity = 0, position = 0;
        boolean ignite = false;
        // True if any waypoint has previousSegmentActivated. With the payload enabled, it decides
        // whether a drop column exists at all.
        for (int i=0;i<missionWaypoints.size();i++)
        {
            if (missionWaypoints.get(i).previousSegmentActivated)
            {
                ignite = true;
                break;
            }
        }
        // The title lengths are summed here under the same conditions as the formatString calls
        // after allocation. The final comma later becomes the newline, so no extra byte is added
        // for it.
        if (missionWaypoints.size() > 0)
        {
            capacity = waypointVerticesHeader.length();
            if (StaticApp.getInstance().isPayloadEnabled())
                capacity += ignitePrevSegmentHeader.length();
        }
        if (transectRegion.size() > 0)
            capacity += transectVerticesHeader.length();
        if (geofence.size() > 0)
            capacity += geofenceVerticesHeader.length();
        if ((missionWaypoints.size() > 0) && (!Double.isNaN(referenceLatitude) && !Double.isNaN(referenceLongitude)))
            capacity += referenceHeader.length();
        // Shared columns appear for any mission with waypoints. A transect-only mission gets them
        // only when it is a photography transect (usage 2); one with usage 0 or 1 writes no cruise
        // speed.
        if ((missionWaypoints.size() > 0) || (transectRegion.size() > 0 && (transectRegionUsage == 2)))
        {
            // Shared
            capacity += sharedHeader.length();
            if (!Double.isNaN(snapAltitudeAgl))
                capacity += snapAltAglHeader.length();
            if (!Double.isNaN(snapAltitudeAtl))
                capacity += snapAltAtlHeader.length();
        }
        if (missionWaypoints.size() > 0)
        {
            // Waypoint
            capacity += waypointHeader.length();
            if (StaticApp.getInstance().isPayloadEnabled())
            {
                if (ignite)
                {
                    if (StaticApp.getInstance().preferences.getIgnisControlInterface() == 1)
                        capacity += dropTimingHeader.length();
                    else
                        capacity += dropSpacingHeader.length();
                }
            }
        }
        if (transectRegion.size() > 0)
        {
            // Transect
            capacity += transectHeader.length();
            // Transect for Photography
            if (transectRegionUsage == 2)
                capacity += timeBetweenPhotosHeader.length();
        }
        // Example: 3 waypoints, 5 transect vertices and no geofence give 5 rows, with rows 3 and 4
        // padding the waypoint cells with empty cells.
        int i = Math.max(missionWaypoints.size(),1); // Will always write at least one row for the reference latitude and longitude, shared values, waypoint values, and transect values.
        if (transectRegion.size() > i)
            i = transectRegion.size();
        if (geofence.size() > i)
            i = geofence.size();
        for (int row=0;row<i;row++)
        {
            if (missionWaypoints.size() > 0)
            {
                if (row < missionWaypoints.size()) // Waypoint vertex
                {
                    MissionWaypoint waypoint = missionWaypoints.get(row);
                    capacity += CharArray.countDouble(waypoint.latitude, 6) + 1; // Waypoint latitude
                    capacity += CharArray.countDouble(waypoint.longitude, 6) + 1; // Waypoint longitude
                    capacity += CharArray.countDouble(waypoint.altitudeAboveReference, 2) + 1; // Waypoint altitude
                    // A payload row carries one 0 or 1 digit plus its comma, hence 2 bytes.
                    if (StaticApp.getInstance().isPayloadEnabled())
                        capacity += 2; // Ignite previous segment
                }
                else if ((row < transectRegion.size()) || (row < geofence.size()))
                {
                    // The three commas stand for empty waypoint cells. With the payload enabled, a
                    // fourth comma stands for the ignite cell.
                    capacity += 3; // 3 blank cells
                    if (StaticApp.getInstance().isPayloadEnabled())
                        capacity += 1; // Ignite previous segment
                }
            }
            // Transect cells are padded with two commas only when a geofence vertex still follows
            // on the row. Otherwise the row ends after the earlier cells.
            if (transectRegion.size() > 0) // Transect vertex
            {
                if (row < transectRegion.size())
                {
                    LatLng region = transectRegion.get(row);
                    capacity += CharArray.countDouble(region.latitude, 6) + 1; // Transect latitude
                    capacity += CharArray.countDouble(region.longitude, 6) + 1; // Transect longitude
                }
                else if (row < geofence.size())
                    capacity += 2; // 2 blank cells
            }
            if (geofence.size() > 0 && row < geofence.size()) // Geofence vertex
            {
                LatLng region = geofence.get(row);
                capacity += CharArray.countDouble(region.latitude, 6) + 1; // Geofence latitude
                capacity += CharArray.countDouble(region.longitude, 6) + 1; // Geofence longitude
            }
            // Row 0 appends the settings values after its vertex cells, in the same order as the
            // header titles, so each value lines up under its title.
            if (row==0) // First row of file
            {
                if ((missionWaypoints.size() > 0) && (!Double.isNaN(referenceLatitude) && !Double.isNaN(referenceLongitude)))
                {
                    capacity += CharArray.countDouble(referenceLatitude, 6) + 1; // Reference latitude
                    capacity += CharArray.countDouble(referenceLongitude, 6) + 1; // Reference longitude
                }
                if ((missionWaypoints.size() > 0) || (transectRegion.size() > 0 && (transectRegionUsage == 2)))
                {
                    // Shared
                    capacity += CharArray.countDouble(cruiseSpeed, 1) + 1; // Cruise speed
                    if (!Double.isNaN(snapAltitudeAgl))
                        capacity += CharArray.countDouble(snapAltitudeAgl, 2) + 1; // Snap altitude (AGL)
                    if (!Double.isNaN(snapAltitudeAtl))
                        capacity += CharArray.countDouble(snapAltitudeAtl, 2) + 1; // Snap altitude (ATL)
                }
                if (missionWaypoints.size() > 0)
                {
                    // Waypoint
                    capacity += CharArray.countDouble(curveRange, 1) + 1; // Curve Range
                    // One byte per option assumes each of the three values is a single digit,
                    // matching the single byte written for row 0 below.
                    capacity += 2; // Vertical Flight Path (1 character plus 1 comma)
                    capacity += 2; // Drone Heading (1 character plus 1 comma)
                    capacity += 2; // Lost Link Procedure (1 character plus 1 comma)
                    if (StaticApp.getInstance().isPayloadEnabled())
                    {
                        if (ignite)
                        {
                            if (StaticApp.getInstance().preferences.getIgnisControlInterface() == 1)
                                capacity += CharArray.countDouble(dropTiming, 1) + 1; // Drop timing
                            else
                                capacity += CharArray.countDouble(dropSpacing, 1) + 1; // Drop spacing
                        }
                    }
                }
                if (transectRegion.size() > 0)
                {
                    // Transect
                    capacity += CharArray.countDouble(transectLineSpacing, 2) + 1; // Transect Line Spacing
                    capacity += CharArray.countDouble(transectZigZagHeading, 2) + 1; // Main Heading
                    capacity += CharArray.countDouble(transectOvershoot, 2) + 1; // Overshoot
                    // Transect for Photography
                    if (transectRegionUsage == 2)
                        capacity += CharArray.countDouble(timeBetweenPhotos, 1) + 1; // Time between photos
                }
            }
        }

        // Sized exactly by the first pass. If a countDouble result differs from what formatDouble
        // writes for the same value and digit count, writes run past the end or leave trailing
        // zero bytes.
        byte[] buffer = new byte[capacity];
        if (missionWaypoints.size() > 0)
        {
            position = CharArray.formatString(waypointVerticesHeader,buffer,position);
            if (StaticApp.getInstance().isPayloadEnabled())
                position = CharArray.formatString(ignitePrevSegmentHeader,buffer,position);
        }
        if (transectRegion.size() > 0)
            position = CharArray.formatString(transectVerticesHeader,buffer,position);
        if (geofence.size() > 0)
            position = CharArray.formatString(geofenceVerticesHeader,buffer,position);
        if ((missionWaypoints.size() > 0) && (!Double.isNaN(referenceLatitude) && !Double.isNaN(referenceLongitude)))
            position = CharArray.formatString(referenceHeader,buffer,position);
        if ((missionWaypoints.size() > 0) || (transectRegion.size() > 0 && (transectRegionUsage == 2)))
        {
            position = CharArray.formatString(sharedHeader,buffer,position);
            if (!Double.isNaN(snapAltitudeAgl))
                position = CharArray.formatString(snapAltAglHeader,buffer,position);
            if (!Double.isNaN(snapAltitudeAtl))
                position = CharArray.formatString(snapAltAtlHeader,buffer,position);
        }
        if (missionWaypoints.size() > 0)
        {
            position = CharArray.formatString(waypointHeader,buffer,position);
            if (StaticApp.getInstance().isPayloadEnabled())
            {
                if (ignite)
                {
                    if (StaticApp.getInstance().preferences.getIgnisControlInterface() == 1)
                        position = CharArray.formatString(dropTimingHeader,buffer,position);
                    else
                        position = CharArray.formatString(dropSpacingHeader,buffer,position);
                }
            }
        }
        if (transectRegion.size() > 0)
        {
            position = CharArray.formatString(transectHeader,buffer,position);
            if (transectRegionUsage == 2)
                position = CharArray.formatString(timeBetweenPhotosHeader,buffer,position);
        }
        // Turns the header's trailing comma into LF (10). The guard avoids index -1 when no title
        // was selected, which happens only when all three lists are empty.
        if (position > 0)
            buffer[position-1] = 10; // New line character
        for (int row=0;row<i;row++)
        {
            if (missionWaypoints.size() > 0)
            {
                if (row < missionWaypoints.size()) // Waypoint vertex
                {
                    MissionWaypoint waypoint = missionWaypoints.get(row);
                    position = CharArray.formatDouble(waypoint.latitude, 6, buffer, position); // Waypoint latitude
                    // 44 is ASCII ',' and is written after every value, including the last on a
                    // row. That final comma is replaced by the newline at the end of the row.
                    buffer[position] = 44;
                    position++; // Comma
                    position = CharArray.formatDouble(waypoint.longitude, 6, buffer, position); // Waypoint longitude
                    buffer[position] = 44;
                    position++; // Comma
                    position = CharArray.formatDouble(waypoint.altitudeAboveReference, 2, buffer, position); // Waypoint altitude
                    buffer[position] = 44;
                    position++; // Comma
                    if (StaticApp.getInstance().isPayloadEnabled())
                    {
                        // 49 and 48 are ASCII '1' and '0', which initializeFromBytes reads back as
                        // a non-zero or zero ignite value.
                        if (waypoint.previousSegmentActivated)
                            buffer[position] = 49;
                        else
                            buffer[position] = 48;
                        position++;
                        buffer[position] = 44;
                        position++;
                    }
                }
                else if ((row < transectRegion.size()) || (row < geofence.size()))
                {
                    // Empty waypoint cells, plus an empty ignite cell with the payload enabled,
                    // keep the later cells aligned with their titles.
                    buffer[position] = 44;
                    position++;
                    buffer[position] = 44;
                    position++;
                    buffer[position] = 44;
                    position++;
                    if (StaticApp.getInstance().isPayloadEnabled())
                    {
                        buffer[position] = 44;
                        position++;
                    }
                }
            }
            if (transectRegion.size() > 0) // Transect vertex
            {
                if (row < transectRegion.size())
                {
                    LatLng region = transectRegion.get(row);
                    position = CharArray.formatDouble(region.latitude, 6, buffer, position); // Transect latitude
                    buffer[position] = 44;
                    position++; // Comma
                    position = CharArray.formatDouble(region.longitude, 6, buffer, position); // Transect longitude
                    buffer[position] = 44;
                    position++; // Comma
                }
                else if (row < geofence.size())
                {
                    // Empty transect cells, written only when geofence values still follow on this
                    // row so that those values stay in their column.
                    buffer[position] = 44;
                    position++;
                    buffer[position] = 44;
                    position++;
                }
            }
            if (geofence.size() > 0 && row < geofence.size()) // Geofence vertex
            {
                LatLng region = geofence.get(row);
                position = CharArray.formatDouble(region.latitude, 6, buffer, position); // Geofence latitude
                buffer[position] = 44;
                position++; // Comma
                position = CharArray.formatDouble(region.longitude, 6, buffer, position); // Geofence longitude
                buffer[position] = 44;
                position++; // Comma
            }
            if (row==0) // First row of file
            {
                // Written under the same condition as referenceHeader, so the pair is absent from
                // both the header and row 0 when either coordinate is NaN.
                if ((missionWaypoints.size() > 0) && (!Double.isNaN(referenceLatitude) && !Double.isNaN(referenceLongitude)))
                {
                    position = CharArray.formatDouble(referenceLatitude, 6, buffer, position); // Reference latitude
                    buffer[position] = 44;
                    position++; // Comma
                    position = CharArray.formatDouble(referenceLongitude, 6, buffer, position); // Reference longitude
                    buffer[position] = 44;
                    position++; // Comma
                }
                // Unlike the snap altitudes, cruiseSpeed is written even when NaN, so its cell
                // exists whenever the shared title does.
                if ((missionWaypoints.size() > 0) || (transectRegion.size() > 0 && (transectRegionUsage == 2)))
                {
                    // Shared
                    position = CharArray.formatDouble(cruiseSpeed, 1, buffer, position); // Cruise speed
                    buffer[position] = 44;
                    position++; // Comma
                    if (!Double.isNaN(snapAltitudeAgl))
                    {
                        position = CharArray.formatDouble(snapAltitudeAgl, 2, buffer, position); // Snap altitude (AGL)
                        buffer[position] = 44;
                        position++; // Comma
                    }
                    if (!Double.isNaN(snapAltitudeAtl))
                    {
                        position = CharArray.formatDouble(snapAltitudeAtl, 2, buffer, position); // Snap altitude (ATL)
                        buffer[position] = 44;
                        position++; // Comma
                    }
                }
                if (missionWaypoints.size() > 0)
                {
                    // Waypoint
                    position = CharArray.formatDouble(curveRange, 1, buffer, position); // Curve Range
                    buffer[position] = 44;
                    position++; // Comma
                    // Adding 48 turns a digit from 0 to 9 into its ASCII character. This one byte
                    // is the one the first pass counted, together with its comma, as 2.
                    buffer[position] = (byte) (verticalFlightPathToFirstWaypoint + 48);
                    position++; // Vertical flight path to first waypoint option
                    buffer[position] = 44;
                    position++; // Comma
                    buffer[position] = (byte) (droneHeadingMode + 48);
                    position++; // Drone Heading option
                    buffer[position] = 44;
                    position++; // Comma
                    buffer[position] = (byte) (waypointMissionLostLinkProcedure + 48);
                    position++; // Lost Link Procedure option
                    buffer[position] = 44;
                    position++; // Comma
                    if (StaticApp.getInstance().isPayloadEnabled())
                    {
                        if (ignite)
                        {
                            // The same getIgnisControlInterface() test as in the title and
                            // capacity passes: 1 writes drop timing and any other value writes
                            // drop spacing. Title and value match as long as the preference does
                            // not change during this call.
                            if (StaticApp.getInstance().preferences.getIgnisControlInterface() == 1)
                                position = CharArray.formatDouble(dropTiming, 1, buffer, position); // Drop timing
                            else
                                position = CharArray.formatDouble(dropSpacing, 1, buffer, position); // Drop spacing
                            buffer[position] = 44;
                            position++; // Comma
                        }
                    }
                }
                // The time-between-photos value is appended only for usage 2. On reload, its title
                // matches the "timephoto" key, which sets the usage back to 2.
                if (transectRegion.size() > 0)
                {
                    // Transect
                    position = CharArray.formatDouble(transectLineSpacing, 2, buffer, position); // Transect Line Spacing
                    buffer[position] = 44;
                    position++; // Comma
                    position = CharArray.formatDouble(transectZigZagHeading, 2, buffer, position); // Main Heading
                    buffer[position] = 44;
                    position++; // Comma
                    position = CharArray.formatDouble(transectOvershoot, 2, buffer, position); // Overshoot
                    buffer[position] = 44;
                    position++; // Comma
                    // Transect for Photography
                    if (transectRegionUsage == 2)
                    {
                        position = CharArray.formatDouble(timeBetweenPhotos, 1, buffer, position); // Time between photos
                        buffer[position] = 44;
                        position++; // Comma
                    }
                }
            }
            // Replaces the row's trailing comma with LF. With any list non-empty, each row writes
            // at least one value, so position-1 is that row's last comma. With all lists empty
            // nothing was written, and the guard skips the write.
            if (position > 0)
                buffer[position-1] = 10; // New line character
        }

        // An empty array when all three lists are empty, since no title or value is selected and
        // the capacity stays 0.
        return buffer;
    }
}
