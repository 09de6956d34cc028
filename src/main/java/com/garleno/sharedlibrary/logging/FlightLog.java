/*
 * Parses a comma-separated flight log into per-row arrays, splits the track into map path segments
 * by drone status, and exports the log as a GPX file of drop waypoints plus one track. The
 * constructor does all parsing in one pass. It first maps header labels to column indices, then
 * fills the arrays, collects drop locations, builds segments and computes the latitude and
 * longitude bounds. draw, embed and getLatLngBounds only read the segments and drop locations it
 * built. gpxFileBytes can later fill missing altitude arrays from an elevation map, then writes
 * the file in two passes: one counts bytes, the other writes them.
 */
package com.garleno.sharedlibrary.logging;

import android.graphics.Canvas;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.elevation_map.ElevationMap;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngAverager;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MultipleEmbeddedMapAnnotationRemover;

import java.util.ArrayList;

/**
 * Map annotation for one parsed flight log; every field below is filled by the constructor and is
 * then only read, except that gpxFileBytes may fill derived altitude arrays.
 */
public class FlightLog extends MapAnnotation
{
    /**
     * Header labels compared byte for byte against each header field; a header that differs in any
     * byte, including case or spacing, leaves the matching column index at -1 and its array keeps
     * the defaults set per row.
     */
    static byte[] timeColumnName = new byte []{(byte) 'U', (byte) 'n', (byte) 'i' , (byte) 'x' , (byte) ' ' , (byte) 'T' , (byte) 'i' , (byte) 'm' , (byte) 'e' , (byte) ' ' , (byte) '(' , (byte) 'm' , (byte) 's' , (byte) ')'};
    static byte[] latitudeColumnName = new byte []{(byte) 'L', (byte) 'a', (byte) 't' , (byte) 'i' , (byte) 't' , (byte) 'u' , (byte) 'd' , (byte) 'e'};
    static byte[] longitudeColumnName = new byte []{(byte) 'L', (byte) 'o', (byte) 'n' , (byte) 'g' , (byte) 'i' , (byte) 't' , (byte) 'u' , (byte) 'd', (byte) 'e'};
    static byte[] altitudeColumnName = new byte []{(byte) 'A', (byte) 'l' , (byte) 't' , (byte) 'i' , (byte) 't' , (byte) 'u' , (byte) 'd' , (byte) 'e',
                                                   (byte) ' ', (byte) '(' , (byte) 'm' , (byte) 'e' , (byte) 't' , (byte) 'e' , (byte) 'r' , (byte) 's',
                                                   (byte) ' ', (byte) 'a' , (byte) 'b' , (byte) 'o' , (byte) 'v' , (byte) 'e' , (byte) ' ',
                                                   (byte) 't', (byte) 'a' , (byte) 'k' , (byte) 'e' , (byte) 'o' , (byte) 'f' , (byte) 'f' , (byte) ' ' , (byte) 'p' , (byte) 'o' , (byte) 'i' , (byte) 'n' , (byte) 't', (byte) ')'};
    static byte[] altitudeAglColumnName = new byte []{(byte) 'A', (byte) 'l' , (byte) 't' , (byte) 'i' , (byte) 't' , (byte) 'u' , (byte) 'd' , (byte) 'e',
                                                      (byte) ' ', (byte) '(' , (byte) 'm' , (byte) 'e' , (byte) 't' , (byte) 'e' , (byte) 'r' , (byte) 's',
                                                      (byte) ' ', (byte) 'a' , (byte) 'b' , (byte) 'o' , (byte) 'v' , (byte) 'e' , (byte) ' ',
                                                      (byte) 'g', (byte) 'r' , (byte) 'o' , (byte) 'u' , (byte) 'n' , (byte) 'd' , (byte) ' ' , (byte) 'l' , (byte) 'e' , (byte) 'v' , (byte) 'e' , (byte) 'l', (byte) ')'};
    static byte[] altitudeMslElevationMapColumnName = new byte []{(byte) 'A', (byte) 'l' , (byte) 't' , (byte) 'i' , (byte) 't' , (byte) 'u' , (byte) 'd' , (byte) 'e',
                                                                  (byte) ' ', (byte) '(' , (byte) 'm' , (byte) 'e' , (byte) 't' , (byte) 'e' , (byte) 'r' , (byte) 's',
                                                                  (byte) ' ', (byte) 'a' , (byte) 'b' , (byte) 'o' , (byte) 'v' , (byte) 'e' , (byte) ' ',
                                                                  (byte) 'm', (byte) 'e' , (byte) 'a' , (byte) 'n' , (byte) ' ' , (byte) 's' , (byte) 'e' , (byte) 'a' , (byte) ' ' , (byte) 'l' , (byte) 'e' , (byte) 'v' , (byte) 'e', (byte) 'l',
                                                                  (byte) ' ' , (byte) '(' , (byte) 'c', (byte) 'o' , (byte) 'm' , (byte) 'p' , (byte) 'u' , (byte) 't' , (byte) 'e', (byte) 'd', (byte) ' ',
                                                                  (byte) 'f' , (byte) 'r' , (byte) 'o' , (byte) 'm' , (byte) ' ', (byte) 'e', (byte) 'l', (byte) 'e', (byte) 'v', (byte) 'a', (byte) 't', (byte) 'i' , (byte) 'o' , (byte) 'n' , (byte) ' ', (byte) 'm' , (byte) 'a' , (byte) 'p', (byte) ')', (byte) ')'};
    static byte[] altitudeMslInputtedTakeoffElevationColumnName = new byte []{(byte) 'A', (byte) 'l' , (byte) 't' , (byte) 'i' , (byte) 't' , (byte) 'u' , (byte) 'd' , (byte) 'e',
                                                                              (byte) ' ', (byte) '(' , (byte) 'm' , (byte) 'e' , (byte) 't' , (byte) 'e' , (byte) 'r' , (byte) 's',
                                                                              (byte) ' ', (byte) 'a' , (byte) 'b' , (byte) 'o' , (byte) 'v' , (byte) 'e' , (byte) ' ',
                                                                              (byte) 'm', (byte) 'e' , (byte) 'a' , (byte) 'n' , (byte) ' ' , (byte) 's' , (byte) 'e' , (byte) 'a' , (byte) ' ' , (byte) 'l' , (byte) 'e' , (byte) 'v' , (byte) 'e', (byte) 'l',
                                                                              (byte) ' ' , (byte) '(' , (byte) 'f', (byte) 'r' , (byte) 'o' , (byte) 'm' , (byte) ' ' ,
                                                                              (byte) 'i' , (byte) 'n' , (byte) 'p' , (byte) 'u' , (byte) 't' , (byte) 't' , (byte) 'e' , (byte) 'd', (byte) ' ',
                                                                              (byte) 't' , (byte) 'a' , (byte) 'k' , (byte) 'e' , (byte) 'o' , (byte) 'f' , (byte) 'f' , (byte) ' ' , (byte) 'e' , (byte) 'l', (byte) 'e', (byte) 'v', (byte) 'a', (byte) 't', (byte) 'i' , (byte) 'o' , (byte) 'n', (byte) ')', (byte) ')'};
    static byte[] altitudeMslAltimeterColumnName = new byte []{(byte) 'A', (byte) 'l' , (byte) 't' , (byte) 'i' , (byte) 't' , (byte) 'u' , (byte) 'd' , (byte) 'e',
                                                               (byte) ' ', (byte) '(' , (byte) 'm' , (byte) 'e' , (byte) 't' , (byte) 'e' , (byte) 'r' , (byte) 's',
                                                               (byte) ' ', (byte) 'a' , (byte) 'b' , (byte) 'o' , (byte) 'v' , (byte) 'e' , (byte) ' ',
                                                               (byte) 'm', (byte) 'e' , (byte) 'a' , (byte) 'n' , (byte) ' ' , (byte) 's' , (byte) 'e' , (byte) 'a' , (byte) ' ' , (byte) 'l' , (byte) 'e' , (byte) 'v' , (byte) 'e', (byte) 'l',
                                                               (byte) ' ' , (byte) '(' , (byte) 's', (byte) 'e' , (byte) 'n' , (byte) 's' , (byte) 'i' , (byte) 't' , (byte) 'i' , (byte) 'v' , (byte) 'e' , (byte) ' ', (byte) 'a' , (byte) 'l' , (byte) 't' , (byte) 'i' , (byte) 'm' , (byte) 'e' , (byte) 't' , (byte) 'e' , (byte) 'r' , (byte) ')', (byte) ')'};
    static byte[] altimeterSettingColumnName = new byte []{(byte) 'S', (byte) 'e' , (byte) 'n' , (byte) 's', (byte) 'i' , (byte) 't', (byte) 'i' , (byte) 'v' , (byte) 'e', (byte) ' ',
                                                           (byte) 'A', (byte) 'l' , (byte) 't' , (byte) 'i' , (byte) 'm' , (byte) 'e' , (byte) 't' , (byte) 'e' , (byte) 'r',
                                                           (byte) ' ', (byte) 's' , (byte) 'e' , (byte) 't' , (byte) 't' , (byte) 'i' , (byte) 'n' , (byte) 'g', (byte) ' ', (byte) '(', (byte) 'p', (byte) 'r' , (byte) 'e', (byte) 's' , (byte) 's' , (byte) 'u' , (byte) 'r' , (byte) 'e', (byte) ' ',
                                                           (byte) 'a', (byte) 't' , (byte) ' ', (byte) 'm', (byte) 'e' , (byte) 'a' , (byte) 'n' , (byte) ' ' , (byte) 's' , (byte) 'e' , (byte) 'a' , (byte) ' ' , (byte) 'l' , (byte) 'e' , (byte) 'v' , (byte) 'e', (byte) 'l',
                                                           (byte) ' ', (byte) 'i' , (byte) 'n' , (byte) ' ' , (byte) 'h', (byte) 'P'          , (byte)('a'),(byte) ')'};
    static byte[] ignisDropCountColumnName = new byte []{(byte)'I',(byte)'g',(byte)'n',(byte)'i',(byte)'s',(byte)' ',(byte)'D',(byte)'r',(byte)'o',(byte)'p',(byte)' ',(byte)'C',(byte)'o',(byte)'u',(byte)'n',(byte)'t'};
    static byte[] ignisStatusColumnName = new byte []{(byte)'I',(byte)'g',(byte)'n',(byte)'i',(byte)'s',(byte)' ',(byte)'S',(byte)'t',(byte)'a',(byte)'t',(byte)'u',(byte)'s'};
    /**
     * Values of the status column, matched exactly against each data field; any other text,
     * including a blank field, leaves that row's state at 0.
     */
    static byte[] ignisStatusDropping = new byte []{(byte)'D',(byte)'R',(byte)'O',(byte)'P',(byte)'P',(byte)'I',(byte)'N',(byte)'G'};
    static byte[] ignisStatusMoveTimeout = new byte[] {(byte)'M', (byte)'O',(byte)'V',(byte)'E',(byte)' ', (byte)'T',(byte)'I',(byte)'M',(byte)'E', (byte)'O',(byte)'U',(byte)'T'};
    static byte[] ignisStatusEmergencyReleaseTriggered = new byte[] {(byte)'E',(byte)'M',(byte)'E',(byte)'R',(byte)'G',(byte)'E',(byte)'N',(byte)'C',(byte)'Y',(byte)' ', (byte)'R',(byte)'E',(byte)'L',(byte)'E',(byte)'A',(byte)'S',(byte)'E',(byte)' ', (byte)'T',(byte)'R',(byte)'I',(byte)'G',(byte)'G',(byte)'E',(byte)'R',(byte)'E',(byte)'D'};
    static byte[] ignisStatusPunctureMotorMotionError = new byte[] {(byte)'P',(byte)'U',(byte)'N',(byte)'C',(byte)'T',(byte)'U',(byte)'R',(byte)'E',(byte)' ', (byte)'M',(byte)'O',(byte)'T',(byte)'O',(byte)'R',(byte)' ', (byte)'M',(byte)'O',(byte)'T',(byte)'I',(byte)'O',(byte)'N',(byte)' ', (byte)'E',(byte)'R',(byte)'R',(byte)'O',(byte)'R'};
    static byte[] ignisStatusInjectionAMotionError = new byte[] {(byte)'I',(byte)'N',(byte)'J',(byte)'E',(byte)'C',(byte)'T',(byte)'I',(byte)'O',(byte)'N',(byte)' ', (byte)'A',(byte)' ', (byte)'M',(byte)'O',(byte)'T',(byte)'I',(byte)'O',(byte)'N',(byte)' ', (byte)'E',(byte)'R',(byte)'R',(byte)'O',(byte)'R'};
    static byte[] ignisStatusInjectionBMotionError = new byte[] {(byte)'I',(byte)'N',(byte)'J',(byte)'E',(byte)'C',(byte)'T',(byte)'I',(byte)'O',(byte)'N',(byte)' ', (byte)'B',(byte)' ', (byte)'M',(byte)'O',(byte)'T',(byte)'I',(byte)'O',(byte)'N',(byte)' ', (byte)'E',(byte)'R',(byte)'R',(byte)'O',(byte)'R'};
    static byte[] ignisStatusUnknownHardError = new byte[] {(byte)'U',(byte)'N',(byte)'K',(byte)'N',(byte)'O',(byte)'W',(byte)'N',(byte)' ', (byte)'H',(byte)'A',(byte)'R',(byte)'D',(byte)' ', (byte)'E',(byte)'R',(byte)'R',(byte)'O',(byte)'R'};

    /**
     * Code of the last error status seen in any row (2, 4, 5, 6 or 8); a later error row
     * overwrites an earlier one, and 0 means none was seen.
     */
    int ignisError = 0;
    /**
     * Set once any row reports an emergency release and never cleared.
     */
    boolean ignisEmergencyReleaseTriggered = false;

    /**
     * Parallel arrays indexed by data row, all sized numDataRows; a NaN double or a 0 time marks a
     * value that the row didn't supply.
     */
    long[] times;
    double[] latitudes;
    double[] longitudes;
    double[] altitudes;
    double[] altitudesAgl;
    double[] altitudesMslInputtedTakeoffElevation;
    double[] altitudesMslAltimeter;
    double[] altitudesMslElevationMap;
    double[] altimeterSetting;
    double[] pitches;
    double[] rolls;
    double[] yaws;
    /**
     * Drop count per row, or -1 when the column is absent or the field is blank.
     */
    int[] dropCounts;
    /**
     * Ignis status code of each row: 0 nominal, 1 dropping, 2 move timeout, 3 emergency release triggered,
     * 4 puncture motor motion error, 5 injection A motion error, 6 injection B motion error, 8 unknown hard error
     */
    long[] states;
    /**
     * Start at the opposite extremes so the first valid latitude replaces both; with no valid
     * points north stays below south.
     */
    double northLatitude = -90;
    double southLatitude = 90;
    /**
     * Filled at the end of the constructor from offsets around the average longitude, so
     * eastLongitude can exceed 180 when the track crosses the antimeridian.
     */
    double eastLongitude;
    double westLongitude;

    /**
     * Column index of each known header, or -1 when the header is absent; colCt is never negative,
     * so -1 never matches a data field.
     */
    int timeColumn = -1;
    int latitudesColumn = -1;
    int longitudesColumn = -1;
    int altitudesColumn = -1;
    int altitudesAglColumn = -1;
    int altitudesMslElevationMapColumn = -1;
    int altitudesMslInputtedTakeoffElevationColumn = -1;
    int altitudesMslAltimeterColumn = -1;
    int altimeterSettingColumn = -1;
    int ignisStatusColumn = -1;
    int ignisDropCountColumn = -1;
    /**
     * First and last non-blank drop counts in row order, used only to derive numDrops.
     */
    int firstNonblankDropCount = -1;
    int lastNonblankDropCount = -1;
    /**
     * Every kept vertex regardless of state, with type 2; draw, embed and getLatLngBounds use only
     * pathSegments.
     */
    private FlightLogPathSegment completePath = new FlightLogPathSegment();
    /**
     * Runs of consecutive vertices sharing one state; neighbouring segments share their boundary
     * vertex so the drawn path has no gaps.
     */
    private ArrayList<FlightLogPathSegment> pathSegments = new ArrayList<>();
    int numDrops = 0;
    /**
     * One location per row with valid coordinates and a drop count above 0, so a count repeated on
     * several rows adds several markers.
     */
    ArrayList<LatLng> dropLocations = new ArrayList<>();

    /**
     * Parses the whole file from raw bytes without building strings; the first line must be the
     * header, and only lines ending in a newline are read, so text after the last newline is
     * ignored.
     */
    FlightLog(byte[] allBytes)
    {
        /**
         * Find the number of rows in the file so arrays of the correct size can be allocated before parsing,
         * rather than copying the arrays during parsing. The first line is the header.
         */
        int numLines = 0;
        for(int i=0; i<allBytes.length; i++)
            if(allBytes[i] == (byte) '\n')
                numLines++;
        // The header line holds no data, so an empty input or one with only a header gives
        // zero-length arrays and skips all later loops.
        int numDataRows = numLines-1;
        if(numDataRows < 0) numDataRows = 0;
        times = new long[numDataRows];
        latitudes = new double[numDataRows];
        longitudes = new double[numDataRows];
        altitudes = new double[numDataRows];
        altitudesAgl = new double[numDataRows];
        altitudesMslInputtedTakeoffElevation = new double[numDataRows];
        altitudesMslAltimeter = new double[numDataRows];
        altitudesMslElevationMap = new double[numDataRows];
        altimeterSetting = new double[numDataRows];
        pitches = new double[numDataRows];
        rolls = new double[numDataRows];
        yaws = new double[numDataRows];
        dropCounts = new int[numDataRows];
        states = new long[numDataRows];

        int fieldStart = 0;
        // One pass per line: rowCt 0 is the header and rowCt n fills array row n-1; i is shared
        // across passes so each line continues where the previous one stopped.
        for(int rowCt=0, colCt=0, i=0; rowCt < numLines; )
        {
            int row = rowCt-1;
            if(row >= 0)
            {
                // Reset this row's defaults before its fields are read, so a row lacking a column
                // keeps NaN, 0 or -1 rather than a value from elsewhere.
                times[row] = 0;
                latitudes[row] = Double.NaN;
                longitudes[row] = Double.NaN;
                altitudes[row] = Double.NaN;
                altitudesAgl[row] = Double.NaN;
                altitudesMslInputtedTakeoffElevation[row] = Double.NaN;
                altitudesMslElevationMap[row] = Double.NaN;
                altitudesMslAltimeter[row] = Double.NaN;
                altimeterSetting[row] = Double.NaN;
                pitches[row] = 0;
                rolls[row] = 0;
                yaws[row] = 0;
                states[row] = 0;
                dropCounts[row] = -1;
            }
            // Scans bytes up to the next comma or newline; each delimiter closes the field
            // [fieldStart, i) with index colCt.
            for(colCt=0,fieldStart=i; i < allBytes.length;i++)
            {
                if(allBytes[i] == '\n' || allBytes[i] == ',')
                {
                    // Header row: record the column index of each known label; unknown labels are
                    // skipped, and a label repeated later overwrites the earlier index.
                    if(rowCt == 0)
                    {
                        if(compareByteArray(timeColumnName, allBytes, fieldStart, i))
                        {
                            timeColumn = colCt;
                        }
                        else if(compareByteArray(latitudeColumnName, allBytes, fieldStart, i))
                        {
                            latitudesColumn = colCt;
                        }
                        else if(compareByteArray(longitudeColumnName, allBytes, fieldStart, i))
                        {
                            longitudesColumn = colCt;
                        }
                        else if(compareByteArray(altitudeColumnName, allBytes, fieldStart, i))
                        {
                            altitudesColumn = colCt;
                        }
                        else if(compareByteArray(altitudeAglColumnName, allBytes, fieldStart, i))
                        {
                            altitudesAglColumn = colCt;
                        }
                        else if(compareByteArray(altitudeMslElevationMapColumnName, allBytes, fieldStart, i))
                        {
                            altitudesMslElevationMapColumn = colCt;
                        }
                        else if(compareByteArray(altitudeMslInputtedTakeoffElevationColumnName, allBytes, fieldStart, i))
                        {
                            altitudesMslInputtedTakeoffElevationColumn = colCt;
                        }
                        else if(compareByteArray(altitudeMslAltimeterColumnName, allBytes, fieldStart, i))
                        {
                            altitudesMslAltimeterColumn = colCt;
                        }
                        else if(compareByteArray(altimeterSettingColumnName, allBytes, fieldStart, i))
                        {
                            altimeterSettingColumn = colCt;
                        }
                        else if(compareByteArray(ignisDropCountColumnName, allBytes, fieldStart, i))
                        {
                            ignisDropCountColumn = colCt;
                        }
                        else if(compareByteArray(ignisStatusColumnName, allBytes, fieldStart, i))
                        {
                            ignisStatusColumn = colCt;
                        }
                    }
                    else
                    {
                        // Data row: the field goes to the first array whose column index equals
                        // colCt, and fields of unmapped columns are dropped.
                        if(colCt == timeColumn)
                        {
                            times[row] = CharArray.parseLong(allBytes, fieldStart,i);
                        }
                        else if(colCt == latitudesColumn)
                        {
                            latitudes[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == longitudesColumn)
                        {
                            longitudes[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == altitudesColumn)
                        {
                            altitudes[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == altitudesAglColumn)
                        {
                            altitudesAgl[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == altitudesMslElevationMapColumn)
                        {
                            altitudesMslElevationMap[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == altitudesMslInputtedTakeoffElevationColumn)
                        {
                            altitudesMslInputtedTakeoffElevation[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == altitudesMslAltimeterColumn)
                        {
                            altitudesMslAltimeter[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == altimeterSettingColumn)
                        {
                            altimeterSetting[row] = CharArray.parseDouble(allBytes, fieldStart,i);
                        }
                        else if(colCt == ignisDropCountColumn)
                        {
                            // A blank drop-count field keeps the -1 default instead of being
                            // parsed, so blank rows don't count as drops or move first/last.
                            if(i-fieldStart > 0)
                            {
                                lastNonblankDropCount = dropCounts[row] = (int)CharArray.parseLong(allBytes, fieldStart,i);
                                if(firstNonblankDropCount == -1)
                                    firstNonblankDropCount = dropCounts[row];
                            }
                        }
                        else if(colCt == ignisStatusColumn)
                        {
                            if(compareByteArray(ignisStatusDropping,allBytes,fieldStart,i))
                            {
                                // states[row] was reset to 0 for this row and the status column is
                                // read once, so each OR here leaves exactly the listed code in the
                                // state.
                                states[row] |= 1;
                            }
                            else
                            {
                                if(compareByteArray(ignisStatusMoveTimeout,allBytes,fieldStart,i))
                                {
                                    ignisError = 2;
                                    states[row] |= 2;
                                }
                                else if(compareByteArray(ignisStatusEmergencyReleaseTriggered,allBytes,fieldStart,i))
                                {
                                    ignisEmergencyReleaseTriggered = true;
                                    states[row] |= 3;
                                }
                                else if(compareByteArray(ignisStatusPunctureMotorMotionError,allBytes,fieldStart,i))
                                {
                                    ignisError = 4;
                                    states[row] |= 4;
                                }
                                else if(compareByteArray(ignisStatusInjectionAMotionError,allBytes,fieldStart,i))
                                {
                                    ignisError = 5;
                                    states[row] |= 5;
                                }
                                else if(compareByteArray(ignisStatusInjectionBMotionError,allBytes,fieldStart,i))
                                {
                                    ignisError = 6;
                                    states[row] |= 6;
                                }
                                else if(compareByteArray(ignisStatusUnknownHardError,allBytes,fieldStart,i))
                                {
                                    ignisError = 8;
                                    states[row] |= 8;
                                }
                            }
                        }
                    }
                    // The newline closes the last field; moving i past it makes the next pass
                    // start on the first byte of the next line.
                    if(allBytes[i] == '\n')
                    {
                        i++;
                        break;
                    }
                    // Advance to the next column; the field begins after the comma, so an empty
                    // field has fieldStart == i.
                    if(allBytes[i] == ',')
                    {
                        colCt++;
                        fieldStart = i+1;
                    }
                }
            }
            // Checked after the whole line is read because coordinates and drop count may appear
            // in any column order.
            if(row >= 0 && !Double.isNaN(latitudes[row]) && !Double.isNaN(longitudes[row]) && dropCounts[row] > 0)
                dropLocations.add(new LatLng(latitudes[row],longitudes[row]));
            rowCt++;
        }

        // Counts drops from the span of counts, e.g. a first non-blank count of 3 and a last of 7
        // gives 5; it stays 0 when every drop-count field is blank.
        if(firstNonblankDropCount != -1)
            numDrops = lastNonblankDropCount - firstNonblankDropCount + 1;

        // Segment types: 0 for state 0, 1 for state 1, 3 for any other state, and 2 for the
        // complete path.
        completePath.type = 2;
        FlightLogPathSegment newSegment = new FlightLogPathSegment();
        pathSegments.add(newSegment);
        LatLngAverager averager = new LatLngAverager();
        double prevLat=0,prevLng=0;
        long prevState = -1;
        // The first segment takes its type from row 0's state, even when row 0 has no coordinates;
        // prevState stays -1 only for an empty log.
        if(states.length > 0)
        {
            prevState = states[0];
            if(prevState == 0)
                newSegment.type = 0;
            else if(prevState == 1)
                newSegment.type = 1;
            else
            {
                newSegment.type = 3;
            }
        }
        // Builds segments from rows with both coordinates; rows missing either are skipped
        // entirely, so a state change on such a row is picked up at the next valid row.
        for(int i=0; i<latitudes.length; i++)
        {
            double lat = latitudes[i];
            double lng = longitudes[i];
            long currState = states[i];
            if(!Double.isNaN(lat) && !Double.isNaN(lng))
            {
                if(lat > northLatitude) northLatitude = lat;
                if(lat < southLatitude) southLatitude = lat;
                // Longitudes go to the averager rather than to simple min/max so the bounds can be
                // measured around the average, which copes with tracks crossing the antimeridian.
                averager.addLongitude(lng);
                // A state change closes the current segment at this vertex and opens a new one
                // starting at the same vertex, so both segments meet there.
                if(currState != prevState)
                {
                    LatLng vertex = new LatLng(lat,lng);
                    newSegment.vertices.add(vertex);
                    newSegment.times.add(times[i]);
                    newSegment = new FlightLogPathSegment();
                    pathSegments.add(newSegment);
                    if(currState == 0)
                        newSegment.type = 0;
                    else if(currState == 1)
                        newSegment.type = 1;
                    else
                    {
                        newSegment.type = 3;
                    }
                    newSegment.vertices.add(vertex);
                    newSegment.times.add(times[i]);
                    // prevLat, prevLng and prevState change only when a vertex is kept, so the
                    // distance test below measures from the last kept vertex, not the last row.
                    prevLat = lat;
                    prevLng = lng;
                    prevState = currState;
                    completePath.vertices.add(vertex);
                    completePath.times.add(times[i]);
                }
                else
                {
                    // Within one state, points within 0.1 of the last kept vertex, as measured by
                    // distanceBetween, are dropped to thin out stationary samples; the first kept
                    // point is measured from the initial (0, 0) and so is normally kept.
                    double dist = LatLngToMeters.distanceBetween(prevLat,prevLng, lat,lng);
                    if(dist > 0.1)
                    {
                        LatLng vertex = new LatLng(lat, lng);
                        newSegment.vertices.add(vertex);
                        newSegment.times.add(times[i]);
                        prevLat = lat;
                        prevLng = lng;
                        prevState = currState;
                        completePath.vertices.add(vertex);
                        completePath.times.add(times[i]);
                    }
                }
            }
        }
        // Every segment gets the same reference longitude so they all unwrap longitudes the same
        // way.
        for(int i=0; i<pathSegments.size(); i++)
            pathSegments.get(i).referenceLongitude = averager.averageLongitude;
        // Start with the widest offsets reversed so the first valid longitude replaces both; with
        // no valid longitudes east ends at average-180 and west at average+180.
        double eastMostLngOffset = -180;
        double westMostLngOffset = 180;
        for(int i=0; i<longitudes.length; i++)
        {
            double lng = longitudes[i];
            if(!Double.isNaN(lng))
            {
                // Maps each longitude to an offset in (-180, 180] from the average. Example:
                // average 179, longitude -179 gives -358 % 360 = -358, then (-358 + 360) % 360 =
                // 2, so the point counts as 2 degrees east and eastLongitude becomes 181.
                double offset = (lng-averager.averageLongitude)%360;
                offset = (offset+360)%360; // the remainder operator in java can return negative values, so shift it into [0, 360)
                if(offset > 180) offset-=360;
                if(offset > eastMostLngOffset)
                    eastMostLngOffset = offset;
                if(offset < westMostLngOffset)
                    westMostLngOffset = offset;
            }
        }
        // Bounds stay in the unwrapped frame around the average, so east may pass 180 or west may
        // drop below -180.
        eastLongitude = averager.averageLongitude + eastMostLngOffset;
        westLongitude = averager.averageLongitude + westMostLngOffset;
    }
    /**
     * True only when the field [startIndex, stopIndex) has the same length and bytes as compareTo;
     * the length check comes first so the loop never reads past the field.
     */
    boolean compareByteArray(byte[] compareTo, byte[] compared, int startIndex, int stopIndex)
    {
        if(stopIndex-startIndex != compareTo.length)
            return false;
        for(int i=0;i<compareTo.length;i++)
            if(compareTo[i] != compared[i+startIndex])
                return false;
        return true;
    }

    /**
     * Draws each segment in list order, so later segments paint over earlier ones where they
     * overlap.
     */
    @Override
    public void draw(Canvas canvas, MapCanvasProjection projection)
    {
        for(int i=0; i<pathSegments.size(); i++)
            pathSegments.get(i).draw(canvas,projection);
    }

    /**
     * Embeds every segment and one marker group for the drop locations, collecting each returned
     * remover so the caller gets one object covering all of them.
     */
    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double alpha)
    {
        MultipleEmbeddedMapAnnotationRemover remover = new MultipleEmbeddedMapAnnotationRemover();
        for(int i=0; i<pathSegments.size(); i++)
            remover.subParts.add(pathSegments.get(i).embed(map,alpha));
        // Drop markers use alpha just above the segments' value; the remaining arguments are
        // passed straight to addEmbeddedMarkerGroup.
        remover.subParts.add(map.addEmbeddedMarkerGroup(StaticApp.getInstance().ignitionSphereImage,dropLocations,alpha+0.001, false, true, 0, true, 0.5f));
        return remover;
    }

    /**
     * Bounds cover the kept segment vertices only; rows thinned out by the 0.1 distance test or
     * lacking coordinates don't widen them.
     */
    @Override
    public LatLngBounds getLatLngBounds()
    {
        LatLngBounds estDroneBounds = new LatLngBounds();
        for(int i=0; i<pathSegments.size(); i++)
            estDroneBounds.updateWithLatLngs(pathSegments.get(i).vertices);
        return estDroneBounds;
    }

    /**
     * Fixed GPX text pieces; gpxFileBytes counts each of their lengths with a hard-coded number,
     * so editing any of these strings requires changing the matching number in the counting pass.
     */
    private static final String gpxPreamble = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
                                              "<gpx>\n" +
                                              "\t<metadata>\n" +
                                              "\t\t<link href=\"https://flightlogs.example\">\n" +
                                              "\t\t\t<text>Flight Log Tool</text>\n" +
                                              "\t\t</link> \n" +
                                              "\t</metadata>\n";
    private static final String gpxWptLat = "\t<wpt lat=\"";
    private static final String gpxWptLng = "\" lon=\"";
    private static final String gpxWptHeaderEnd = "\">\n";
    private static final String gpxWptEleStart = "\t\t<ele>";
    private static final String gpxWptEleEnd = "</ele>\n";
    private static final String gpxWptTimeStart = "\t\t<time>";
    private static final String gpxWptTimeEnd = "Z</time>\n";
    private static final String gpxWptNameStart = "\t\t<name>Drop ";
    private static final String gpxWptNameEnd = "</name>\n" + "\t</wpt>\n";
    private static final String gpxTrkNameStart = "\t<trk>\n" +
                                                  "\t\t<name>";
    private static final String gpxTrkNameEnd = "</name>\n" +
                                                "\t\t<trkseg>\n";
    private static final String gpxTrkptLat = "\t\t\t<trkpt lat=\"";
    private static final String gpxTrkptLng = "\" lon=\"";
    private static final String gpxTrkptHeaderEnd = "\">\n";
    private static final String gpxTrkptEleStart = "\t\t\t\t<ele>";
    private static final String gpxTrkptEleEnd = "</ele>\n";
    private static final String gpxTrkptTime = "\t\t\t\t<time>";
    private static final String gpxTrkptEnd = "Z</time>\n" +
                                              "\t\t\t</trkpt>\n";
    private static final String gpxEnd = "\t\t</trkseg> \n" +
                                         "\t</trk> \n" +
                                         "</gpx>\n";

    /**
     * Builds the GPX file from the log: it returns null after a toast when the chosen altitude
     * source can't be had, and otherwise returns a byte array sized ahead of time. The calling
     * thread may block while an elevation map loads.
     */
    public byte[] gpxFileBytes(byte[] outputFileName)
    {
        StaticApp app = StaticApp.getInstance();
        // The local altitudes shadows the field; this.altitudes below always means the altitude
        // above takeoff read from the log.
        double[] altitudes = this.altitudesAgl;
        // The altitude preference chooses the elevation source: 0 above ground, 1 above takeoff, 2
        // sea level from the elevation map, 3 sea level from the altimeter, and 4 sea level from
        // the inputted takeoff elevation.
        if(app.preferences.gpxAltitudePref.get() == 0)
        {
            altitudes = this.altitudesAgl;
            if(altitudesAglColumn < 0)
            {
                // No recorded AGL column: derive it from the altitude above takeoff and the ground elevation at each point.
                ElevationMap map = app.elevationMapManager.getElevationMap(northLatitude,southLatitude,eastLongitude,westLongitude);
                // Polls every millisecond until the map finishes parsing; an interrupt is
                // swallowed and the loop keeps waiting.
                while(map.parseFilesRunnableIsRunning)
                {
                    // Wait for the map to finish parsing files.
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(Exception e) {}
                }
                if(!map.hasAllData())
                {
                    StaticApp.toast("Unable to get elevation data. Try again later.");
                    return null;
                }
                // Above ground = above takeoff + takeoff ground height - ground height under the
                // point. Example: 50 m above a takeoff whose ground is 200 m, over ground at 180
                // m, gives 70 m.
                double takeoffElevationMsl = map.getHeight(latitudes[0],longitudes[0]);
                for(int i=0; i<latitudes.length; i++)
                {
                    double elevationMsl = map.getHeight(latitudes[i],longitudes[i]);
                    altitudesAgl[i] = this.altitudes[i]+takeoffElevationMsl-elevationMsl;
                }
                altitudesColumn = 10000000;
            }
        }
        else if(app.preferences.gpxAltitudePref.get() == 1)
        {
            altitudes = this.altitudes;
        }
        else if(app.preferences.gpxAltitudePref.get() == 2)
        {
            altitudes = this.altitudesMslElevationMap;
            if(altitudesMslElevationMapColumn < 0)
            {
                // Only the takeoff ground height is needed here, so the map is requested for the
                // single point of row 0.
                ElevationMap map = app.elevationMapManager.getElevationMap(latitudes[0],latitudes[0],longitudes[0], longitudes[0]);
                while(map.parseFilesRunnableIsRunning)
                {
                    // Wait for the map to finish parsing files.
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(Exception e) {}
                }
                if(!map.hasAllData())
                {
                    StaticApp.toast("Unable to get elevation data. Check your internet connection and try again.");
                    return null;
                }
                double takeoffElevationMsl = map.getHeight(latitudes[0],longitudes[0]);
                for(int i=0; i<latitudes.length; i++)
                {
                    // Sea-level altitude is the altitude above takeoff plus the takeoff ground
                    // height, e.g. 50 m above a 200 m takeoff gives 250 m.
                    altitudesMslElevationMap[i] = this.altitudes[i] + takeoffElevationMsl;
                }
                // Marks the column as present so a later call reuses these values instead of
                // querying the map again.
                altitudesMslElevationMapColumn = 10000000;
            }
        }
        else if(app.preferences.gpxAltitudePref.get() == 3)
        {
            // Options 3 and 4 have no fallback: they need the column to have been recorded in the
            // log itself.
            altitudes = this.altitudesMslAltimeter;
            if(altitudesMslAltimeterColumn < 0)
            {
                StaticApp.toast("This flight log is too old. It didn't record the sensitive altimeter reading.");
                return null;
            }
        }
        else if(app.preferences.gpxAltitudePref.get() == 4)
        {
            altitudes = this.altitudesMslInputtedTakeoffElevation;
            if(altitudesMslInputtedTakeoffElevationColumn < 0)
            {
                StaticApp.toast("This flight log is too old. It didn't record the altitude from the inputted takeoff elevation.");
                return null;
            }
        }
        else
        {
            StaticApp.toast("The app doesn't handle this gpx altitude format setting. This is a bug.");
            return null;
        }
        // Compute the length of the file in advance so the output array can be allocated once
        int numBytesInFile = 173; // gpxPreamble
        // Waypoints: rows with a nonzero time, both coordinates and a non-blank drop count; a
        // count of 0 still gets a waypoint.
        for(int i=0; i<times.length; i++)
        {
            long time = times[i];
            if(time == 0)
                continue;
            double lat = latitudes[i];
            double lng = longitudes[i];
            if(Double.isNaN(lat) || Double.isNaN(lng) || dropCounts[i] == -1)
                continue;
            numBytesInFile += 11; // "\t<wpt lat=\""
            // countDouble and formatDouble get the same precision, 5 digits for coordinates and 3
            // for elevation, so the counted and written lengths agree.
            numBytesInFile += CharArray.countDouble(lat,5);
            numBytesInFile += 7; // "\" lon=\""
            numBytesInFile += CharArray.countDouble(lng,5);
            numBytesInFile += 3; //"\">\n"
            double ele = altitudes[i];
            // Elevation is optional per point; a NaN value leaves out the whole ele element in
            // both passes.
            if(!Double.isNaN(ele))
            {
                numBytesInFile += 7; // "\t\t<ele>"
                numBytesInFile += CharArray.countDouble(ele,3);
                numBytesInFile += 7; // "</ele>\n"
            }
            numBytesInFile += 8; // "\t\t<time>"
            // The time is formatted in both passes; replacing one character with T later doesn't
            // change its length.
            String isoTime = FlightLogger.utc.format(time);
            numBytesInFile += isoTime.length();
            numBytesInFile += 9; // "Z</time>\n"
            numBytesInFile += 13; // "\t\t<name>Drop "
            numBytesInFile += CharArray.countInt(dropCounts[i],0);
            numBytesInFile += 16; // "</name>\n" + "\t</wpt>\n"
        }
        // The track name is the caller's file name bytes, copied as given.
        numBytesInFile += 15; // "\t<trk>\n" + "\t\t<name>"
        numBytesInFile += outputFileName.length;
        numBytesInFile += 19; // "</name>\n" + "\t\t<trkseg>\n"
        // Track points: every row with a nonzero time and both coordinates, with no distance
        // thinning, unlike the map segments.
        for(int i=0; i<times.length; i++)
        {
            long time = times[i];
            if(time == 0)
                continue;
            double lat = latitudes[i];
            double lng = longitudes[i];
            if(Double.isNaN(lat) || Double.isNaN(lng))
                continue;
            numBytesInFile += 15; // "\t\t\t<trkpt lat=\""
            numBytesInFile += CharArray.countDouble(lat,5);
            numBytesInFile += 7; // "\" lon=\""
            numBytesInFile += CharArray.countDouble(lng,5);
            numBytesInFile += 3; // "\">\n"
            double ele = altitudes[i];
            if(!Double.isNaN(ele))
            {
                numBytesInFile += 9; // "\t\t\t\t<ele>"
                numBytesInFile += CharArray.countDouble(ele,3);
                numBytesInFile += 7; // "</ele>\n"
            }
            numBytesInFile += 10; // "\t\t\t\t<time>"
            String isoTime = FlightLogger.utc.format(time);
            numBytesInFile += isoTime.length();
            numBytesInFile += 21; // "Z</time>\n" + "\t\t\t</trkpt>\n"
        }
        numBytesInFile += 29; // "\t\t</trkseg> \n" + "\t</trk> \n" + "</gpx>\n"
        // Allocated once at the counted size; if writing runs past it, an
        // ArrayIndexOutOfBoundsException is thrown.
        byte[] fileBytes = new byte[numBytesInFile];
        int fieldStart = 0;

        // Each format call writes at the given offset and returns the offset just past what it
        // wrote, which is chained through fieldStart.
        fieldStart = CharArray.formatString(gpxPreamble,fileBytes,fieldStart);
        for(int i=0; i<times.length; i++)
        {
            long time = times[i];
            if(time == 0)
                continue;
            double lat = latitudes[i];
            double lng = longitudes[i];
            if(Double.isNaN(lat) || Double.isNaN(lng))
                continue;
            // Same three skip tests as the waypoint counting loop, in a different order; keep them
            // matched.
            if(dropCounts[i] == -1)
                continue;
            fieldStart = CharArray.formatString(gpxWptLat,fileBytes,fieldStart);
            fieldStart = CharArray.formatDouble(lat,5,fileBytes,fieldStart);
            fieldStart = CharArray.formatString(gpxWptLng,fileBytes,fieldStart);
            fieldStart = CharArray.formatDouble(lng,5,fileBytes,fieldStart);
            fieldStart = CharArray.formatString(gpxWptHeaderEnd,fileBytes,fieldStart);
            double ele = altitudes[i];
            if(!Double.isNaN(ele))
            {
                fieldStart = CharArray.formatString(gpxWptEleStart,fileBytes,fieldStart);
                fieldStart = CharArray.formatDouble(ele, 3, fileBytes, fieldStart);
                fieldStart = CharArray.formatString(gpxWptEleEnd,fileBytes,fieldStart);
            }
            fieldStart = CharArray.formatString(gpxWptTimeStart,fileBytes,fieldStart);
            String isoTime = FlightLogger.utc.format(time);
            int timeStart = fieldStart;
            fieldStart = CharArray.formatString(isoTime, fileBytes, fieldStart);
            // GPX times use the ISO 8601 form with T between date and time and a trailing Z, which
            // the end string adds.
            fileBytes[timeStart + 10] = (byte)'T'; // overwrite the character at index 10 of the time with T
            fieldStart = CharArray.formatString(gpxWptTimeEnd,fileBytes,fieldStart);

            fieldStart = CharArray.formatString(gpxWptNameStart,fileBytes,fieldStart);
            fieldStart = CharArray.formatInt(dropCounts[i],0,fileBytes,fieldStart);
            fieldStart = CharArray.formatString(gpxWptNameEnd,fileBytes,fieldStart);
        }
        // The track section opens with its name and a single trkseg that holds all points.
        fieldStart = CharArray.formatString(gpxTrkNameStart,fileBytes,fieldStart);
        fieldStart = CharArray.formatString(outputFileName,fileBytes,fieldStart);
        fieldStart = CharArray.formatString(gpxTrkNameEnd,fileBytes,fieldStart);
        // Mirrors the second counting loop row for row, with the same skips and precisions.
        for(int i=0; i<times.length; i++)
        {
            long time = times[i];
            if(time == 0)
                continue;
            double lat = latitudes[i];
            double lng = longitudes[i];
            if(Double.isNaN(lat) || Double.isNaN(lng))
                continue;
            fieldStart = CharArray.formatString(gpxTrkptLat,fileBytes,fieldStart);
            fieldStart = CharArray.formatDouble(lat,5,fileBytes,fieldStart);
            fieldStart = CharArray.formatString(gpxTrkptLng,fileBytes,fieldStart);
            fieldStart = CharArray.formatDouble(lng,5,fileBytes,fieldStart);
            fieldStart = CharArray.formatString(gpxTrkptHeaderEnd,fileBytes,fieldStart);
            double ele = altitudes[i];
            if(!Double.isNaN(ele))
            {
                fieldStart = CharArray.formatString(gpxTrkptEleStart,fileBytes,fieldStart);
                fieldStart = CharArray.formatDouble(ele, 3, fileBytes, fieldStart);
                fieldStart = CharArray.formatString(gpxTrkptEleEnd,fileBytes,fieldStart);
            }
            fieldStart = CharArray.formatString(gpxTrkptTime,fileBytes,fieldStart);
            String isoTime = FlightLogger.utc.format(time);
            int timeStart = fieldStart;
            fieldStart = CharArray.formatString(isoTime, fileBytes, fieldStart);
            fileBytes[timeStart + 10] = (byte)'T'; // overwrite the character at index 10 of the time with T
            fieldStart = CharArray.formatString(gpxTrkptEnd,fileBytes,fieldStart);
        }
        fieldStart = CharArray.formatString(gpxEnd,fileBytes,fieldStart);
        // A mismatch only shows a toast; the array is still returned, with unwritten zero bytes at
        // the end if too many were counted.
        if(fieldStart != fileBytes.length)
            StaticApp.toast("Gpx file size is "+fieldStart+" but precomputed "+fileBytes.length);
        return fileBytes;
    }
}
