/*
 * Loads a CSV track of latitude/longitude rows into a map overlay and round-trips it through a
 * compact binary form. readCsv reads the whole file into one byte array and splits rows and
 * columns by index without building strings. It picks the coordinate and timestamp columns from
 * the header row by edit distance to fixed names, and parses values in place with parseDouble and
 * parseLong. Kept points go into vertices, with a parallel timestamps array; a 64×64 icon is then
 * drawn from mapPolyline and the overlay is added to the app's csv cache. toBytes and fromBytes
 * write and read the same big-endian layout, while drawing, embedding and bounds all delegate to
 * mapPolyline.
 */
package com.garleno.sharedlibrary.csv_overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MapPolyline;
import com.garleno.sharedlibrary.units.UnitFormatter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CsvOverlay extends MapAnnotation{
    public boolean draw;
    public MapPolyline mapPolyline;
    public Bitmap icon;
    public ArrayList<LatLng> vertices;
    /**
     * Parallel to vertices: timestamps[i] belongs to vertices.get(i). readCsv lets this array run
     * longer than vertices, starting at 300 entries and growing by 100, so only the first
     * vertices.size() entries are meaningful.
     */
    public long[] timestamps;
    String filename;
    long lastModifiedTime;
    private String lastModifiedTimeString;
    /**
     * Random hue in [0, 360) picked per overlay to colour its polyline. fromBytes replaces it with
     * the stored value, so a restored track keeps the same colour.
     */
    float hue;

    private static int hsvToArgb(float alpha, float hue, float saturation, float value) {
        // alpha is a 0–1 fraction scaled to 0–255; saturation and value are 0–1 fractions, as
        // Color.HSVToColor expects.
        return Color.HSVToColor((int)(alpha*255), new float[]{hue, saturation, value});
    }

    /**
     * The polyline width is 2 dp converted to pixels. The date string is formatted once, in the
     * default locale's short style, and never refreshed.
     */
    private CsvOverlay(String filename, long lastModifiedTime) {
        this.icon = null;
        this.vertices = new ArrayList<>();
        this.timestamps = new long[300];
        this.hue = (float)(Math.random()*360);
        this.mapPolyline = new MapPolyline(vertices);
        mapPolyline.setWidth(2*StaticApp.getInstance().pixelsPerDp);
        mapPolyline.setColor(hsvToArgb(1, hue, 0.9f, 0.9f));
        draw = false;
        this.filename = filename;
        this.lastModifiedTime = lastModifiedTime;
        Date lastModifiedTimeDate = new Date(this.lastModifiedTime);
        DateFormat localDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        lastModifiedTimeString = localDateFormat.format(lastModifiedTimeDate);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        mapPolyline.draw(canvas, mapCanvasProjection);
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double zIndex) {
        return mapPolyline.embed(mapInterface, zIndex);
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        return mapPolyline.getLatLngBounds();
    }

    /**
     * Upper bound on columns read per row. column_idxs holds two ints per column, and anything
     * after the 200th comma is ignored.
     */
    private static final int NUM_COLUMNS_DESIRED = 200;

    //parseError takes on 3 possible values: 0 (no error) and these two
    static final byte ERROR_INVALID_FORMAT = 1, ERROR_NO_NONWHITESPACE_CHARS = 2;

    //parses an optional "-" followed by digits and an optional "." with more digits. Leading whitespace is skipped and parsing stops at the first other character.
    //The error status is written to row[idx2].
    public static double parseDouble(byte[] row, int row_idx1, int row_idx2, int idx2) {
        // Reads row[row_idx1, row_idx2). The status byte is stored in the same array, so idx2 must
        // point at a byte the caller no longer needs. Examples: "  -12.5x" gives -12.5 with status
        // 0; "3." and "-" give INVALID_FORMAT; "   " or an empty range gives
        // NO_NONWHITESPACE_CHARS; "7 8" gives 7, because parsing stops at the space.
        row[idx2] = 0;
        boolean negative = false;
        for(int i=row_idx1; i<row_idx2; i++) {
            if((char)row[i]=='-' || '0'<=(char)row[i] && (char)row[i]<='9') {
                if(row[i]=='-') {
                    i++;
                    negative = true;
                }

                // The '-' must be followed directly by a digit, so "- 5" is invalid.
                if(i<row_idx2 && '0'<=(char)row[i] && (char)row[i]<='9') {
                    long val = (char)row[i]-'0';
                    i++;
                    for(;i<row_idx2;i++) {
                        if(('0'<=(char)row[i] && (char)row[i]<='9')) {
                            val = (val*10) + ((char)row[i]-'0');
                        }else if((char)row[i]=='.') {
                            i++;
                            if (i<row_idx2 && '0'<=(char)row[i] && (char)row[i]<='9') {
                                // Fraction digits build an integer with a matching power of ten:
                                // ".25" gives frac 25 and denomenator 100, adding 0.25.
                                long frac = (char)row[i]-'0';
                                long denomenator = 10;
                                i++;
                                for(;i<row_idx2;i++) {
                                    if(('0'<=(char)row[i] && (char)row[i]<='9')) {
                                        frac = (frac*10) + ((char)row[i]-'0');
                                        denomenator *= 10;
                                    }else {
                                        if(negative) return -(val + frac/(double)denomenator);
                                        else return val + frac/(double)denomenator;
                                    }
                                }

                                // Reached when the range ends inside the fraction digits.
                                if(negative) return -(val + frac/(double)denomenator);
                                else return val + frac/(double)denomenator;
                            }else{
                                row[idx2] = ERROR_INVALID_FORMAT;
                                return 0;
                            }
                        }else {
                            if(negative) return -val;
                            else return val;
                        }
                    }

                    if(negative)return -val;
                    else return val;
                }else{
                    row[idx2] = ERROR_INVALID_FORMAT;
                    return 0;
                }
            }else if(Character.isWhitespace((char)row[i])) {
                continue;
            }else{
                row[idx2] = ERROR_INVALID_FORMAT;
                return 0;
            }
        }

        row[idx2] = ERROR_NO_NONWHITESPACE_CHARS;
        return 0;
    }

    //parses an optional "-" followed by digits. Leading whitespace is skipped and parsing stops at the first other character.
    //The error status is written to row[idx2].
    public static long parseLong(byte[] row, int row_idx1, int row_idx2, int idx2) {
        // Uses the same scanning rules as parseDouble but reads no fraction: "12.5" returns 12
        // with status 0, because the '.' just ends the number.
        row[idx2] = 0;
        boolean negative = false;
        for(int i=row_idx1; i<row_idx2; i++) {
            if((char)row[i]=='-' || '0'<=(char)row[i] && (char)row[i]<='9') {
                if(row[i]=='-') {
                    i++;
                    negative = true;
                }
                if(i<row_idx2 && '0'<=(char)row[i] && (char)row[i]<='9') {
                    long val = (char)row[i]-'0';
                    i++;
                    for(;i<row_idx2;i++) {
                        if(('0'<=(char)row[i] && (char)row[i]<='9')) {
                            val = (val*10) + ((char)row[i]-'0');
                        }else{
                            if(negative) return -val;
                            else return val;
                        }
                    }
                    if(negative)return -val;
                    else return val;
                }else{
                    row[idx2] = ERROR_INVALID_FORMAT;
                    return 0;
                }

            }else if(Character.isWhitespace((char)row[i])) {
                continue;
            }else{
                row[idx2] = ERROR_INVALID_FORMAT;
                return 0;
            }
        }

        row[idx2] = ERROR_NO_NONWHITESPACE_CHARS;
        return 0;
    }

    /**
     * Levenshtein edit distance kept in one row. Before the inner loop, costs[j] holds the
     * distance from the first i-1 chars of s1 to the first j chars of s2. nw carries that row's
     * diagonal, and cj takes the cheapest of deletion, insertion and match or substitution.
     * Example: distance("latitude", "lat") = 5, which is five deletions.
     */
    public static int distance(String s1, String s2) {
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i < costs.length; i++) costs[i] = i;
        for (int i = 1; i <= s1.length(); i++) {
            costs[0] = i;
            int nw = i - 1;
            for (int j = 1; j <= s2.length(); j++) {
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), s1.charAt(i - 1) == s2.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j];
                costs[j] = cj;
            }
        }

        return costs[s2.length()];
    }

    public String getFileName() {
        return filename;
    }

    public long getLastModifiedTime() { return lastModifiedTime; }

    public String getLastModifiedTimeString() { return lastModifiedTimeString; }

    public static CsvOverlay readCsv(DocFile docfile, ProgressCallback progressCallback) {
        byte[] file;
        try{
            InputStream inputStream = StaticApp.openInputStream(docfile);
            long fileSize = docfile.length();
            // Files of 100,000,000 bytes or more are refused before allocation, because the whole
            // file is held in one byte array. Sizes of zero or less are refused as well.
            if(fileSize>=100_000_000) {
                progressCallback.onError("File is too large:" + UnitFormatter.formatBytes(fileSize) + ", should be less than " + UnitFormatter.formatBytes(100000000));
                return null;
            }else if(fileSize<=0) {
                progressCallback.onError("Error: strange filesize: " + UnitFormatter.formatBytes(fileSize));
                return null;
            }
            file = new byte[(int)docfile.length()];
            // Reads until the array is full; a stream that ends sooner is reported as a failure.
            long num_bytes_read = 0;
            int n;
            while (num_bytes_read < file.length && (n = inputStream.read(file, (int)num_bytes_read, file.length - (int)num_bytes_read)) > 0)
                num_bytes_read += n;
            if(num_bytes_read!=fileSize) {
                progressCallback.onError("Failed to read in file. Read in " + UnitFormatter.formatBytes(num_bytes_read) + ", but file is " + UnitFormatter.formatBytes(fileSize));
                return null;
            }
        }catch(Exception e) {
            // Any exception while opening or reading ends the load with null, before an overlay or
            // cache entry exists.
            progressCallback.onError(e.getMessage());
            return null;
        }

        CsvOverlay csvOverlay = new CsvOverlay(docfile.getName(), docfile.lastModified());

        // Index 0 belongs to the header row, which is fully read before the first parse call, so
        // later rows never read the overwritten byte.
        final int errorIdx = 0; //parseDouble and parseLong write their error status into file[errorIdx]
        int latColumnIdx = 500;   //latitude column number in column_idxs[] array (array of indices)
        int lngColumnIdx = 500; //longitude column number in column_idxs[] array
        // 500 means "no column": it exceeds any num_columns (at most 200), so every later "<
        // num_columns" test fails for it.
        int timestampColumnIdx = 500;

        int row_idx, row_idx1, row_idx2, row_num, num_columns;
        int[] column_idxs = new int[NUM_COLUMNS_DESIRED*2]; //stored in this format: {col1idx1, col1idx2, col2idx1, col2idx2, col3idx1, col3idx2, ...}. 0 <= idx1 <= idx2.
        boolean firstRow = true;
        String row_str;
        long timestamp = -1;
        // lastX and lastY hold the latitude and longitude of the last kept vertex, which the 1 m
        // movement test compares against. They start at 90 and 100000 before any vertex is kept.
        double lastX = 90;
        double lastY = 100000;
        // row_idx2 marks where the next row starts, so it also drives the next iteration.
        for(row_idx=0, row_num=1; row_idx<file.length; row_idx=row_idx2, row_num++) {
            progressCallback.onProgressUpdate("Processing file", row_idx, file.length);
            //row_idx1 becomes the end of the row's content, row_idx2 the start of the next row
            row_idx1 = row_idx;
            row_idx2 = row_idx;
            for(; row_idx1<file.length; row_idx1++) {
                // Accepts \r\n, a lone \r or a lone \n as the row end. For \r\n both bytes are
                // skipped, so no empty row appears between them.
                if(file[row_idx1]=='\r') {
                    row_idx2 = row_idx1+1;
                    if(row_idx2<file.length && file[row_idx2]=='\n') {
                        row_idx2++;
                    }
                    break;
                }else if(file[row_idx1]=='\n') {
                    row_idx2 = row_idx1+1;
                    break;
                }
            }
            // If the last row has no terminator, row_idx2 would still equal row_idx and the loop
            // would never advance. Setting it past the end makes this the final iteration.
            if(row_idx1>=file.length) row_idx2 = row_idx1+1;

            // Example: the row "a,b" starting at offset 10 gives column_idxs {10, 11, 12, 13} and
            // num_columns 2. Each end index is exclusive, being the comma or the row end.
            column_idxs[0] = row_idx;
            num_columns = 0;
            for(int i=row_idx; i<row_idx1; i++) {
                if(file[i]==',') {
                    column_idxs[num_columns*2 + 1] = i;
                    num_columns++;
                    // After the 200th comma no further column is opened, and the check below adds
                    // none, so text past that comma is dropped.
                    if(num_columns==NUM_COLUMNS_DESIRED) {
                        break;
                    }
                    column_idxs[num_columns*2] = i+1;
                }
            }
            if(num_columns<NUM_COLUMNS_DESIRED) {
                // The last column ends at the row end, so a blank row yields one empty column.
                column_idxs[num_columns*2 + 1] = row_idx1;
                num_columns++;
            }

            //now column_idxs array indices have been initialized

            if(firstRow) {
                //If it is the first row, decide which column holds latitude and which column holds longitude
                int latDist, lngDist, timestampDist;
                // The column with the lowest edit distance to each target name wins, and because
                // of the strict < the earliest column wins ties. Example: the header
                // "latitude,longitude" gives distance 0 for column 0 and column 1 respectively.
                int minLatDist = 999999, minLngDist = 999999, minTimestampDist = 999999;
                for(int c=0; c<num_columns; c++) {
                    row_str = new String(file, column_idxs[c*2], column_idxs[c*2+1]-column_idxs[c*2], StandardCharsets.UTF_8).toLowerCase();
                    latDist = distance("latitude", row_str);
                    if(latDist<minLatDist) {
                        minLatDist = latDist;
                        latColumnIdx = c;
                    }
                    lngDist = distance("longitude", row_str);
                    if(lngDist<minLngDist) {
                        minLngDist = lngDist;
                        lngColumnIdx = c;
                    }
                    timestampDist = distance("timestamp", row_str);
                    if(timestampDist<minTimestampDist) {
                        minTimestampDist = timestampDist;
                        timestampColumnIdx = c;
                    }
                }
                // A header always has at least one column, so latitude and longitude are always
                // assigned here. A one-column header gives both column 0 and fails the equality
                // test.
                if(lngColumnIdx==latColumnIdx || latColumnIdx>NUM_COLUMNS_DESIRED || lngColumnIdx>NUM_COLUMNS_DESIRED) {
                    progressCallback.onError("Couldn't identify the latitude and longitude columns. Please try naming your columns \"latitude\" and \"longitude\" in the first row");
                    return null;
                }
                // The timestamp search always lands on some column. In a file with only latitude
                // and longitude columns it hits one of them and is disabled here.
                if(timestampColumnIdx==latColumnIdx || timestampColumnIdx==lngColumnIdx) {
                    timestampColumnIdx=500;
                }
                firstRow = false;
            }else{
                //without a usable timestamp column, the previous timestamp plus one is used
                long rowTimestamp = timestamp+1;
                // timestamp starts at -1, so the first kept row without a readable value gets 0,
                // the next gets 1, and so on. It only advances on rows with a valid coordinate
                // pair.
                if(timestampColumnIdx<num_columns) {
                    long parsedTimestamp = parseLong(file, column_idxs[timestampColumnIdx*2], column_idxs[timestampColumnIdx*2+1], errorIdx);
                    if(file[errorIdx]==0) {
                        rowTimestamp = parsedTimestamp;
                    }
                }

                // A malformed coordinate aborts the whole load, while an empty or missing
                // coordinate cell only skips the row. Blank lines are therefore skipped, not
                // reported.
                boolean validCoordinatePair = true;
                double latitude;
                double longitude;
                if(latColumnIdx<num_columns) {
                    latitude = parseDouble(file, column_idxs[latColumnIdx*2], column_idxs[latColumnIdx*2+1], errorIdx);
                    if(file[errorIdx]==ERROR_INVALID_FORMAT) {
                        //invalid format
                        progressCallback.onError("Invalid latitude value at row " + row_num + " column " + (latColumnIdx+1) + ":" + new String(file, column_idxs[latColumnIdx*2], column_idxs[latColumnIdx*2+1]-column_idxs[latColumnIdx*2], StandardCharsets.UTF_8));
                        return null;
                    }else if(file[errorIdx]==ERROR_NO_NONWHITESPACE_CHARS) {
                        //empty column
                        validCoordinatePair = false;
                    }
                }else{
                    latitude = 0;
                    validCoordinatePair = false;
                }

                if(lngColumnIdx<num_columns) {
                    longitude = parseDouble(file, column_idxs[lngColumnIdx*2], column_idxs[lngColumnIdx*2+1], errorIdx);
                    if(file[errorIdx]==ERROR_INVALID_FORMAT) {
                        //invalid format
                        progressCallback.onError("Invalid longitude value at row " + row_num + " column " + (lngColumnIdx+1) + ":" + new String(file, column_idxs[lngColumnIdx*2], column_idxs[lngColumnIdx*2+1]-column_idxs[lngColumnIdx*2], StandardCharsets.UTF_8));
                        return null;
                    }else if(file[errorIdx]==ERROR_NO_NONWHITESPACE_CHARS) {
                        //empty column
                        validCoordinatePair = false;
                    }
                }else{
                    longitude = 0;
                    validCoordinatePair = false;
                }

                if(validCoordinatePair) {
                    // A point within 1 m of the last kept vertex is dropped, but its timestamp
                    // still becomes the base for the next row's fallback value.
                    if(LatLngToMeters.distanceBetween(latitude, longitude, lastX, lastY)>1) { //if it moved more than one meter.
                        csvOverlay.vertices.add(new LatLng(latitude, longitude));
                        // The array grows by 100 when full: the 301st vertex turns a 300-entry
                        // array into 400 entries, with the existing ones copied over.
                        if(csvOverlay.timestamps.length < csvOverlay.vertices.size()) {
                            long[] newArr = new long[csvOverlay.timestamps.length+100];
                            for(int i=0; i<csvOverlay.timestamps.length; i++) {
                                newArr[i] = csvOverlay.timestamps[i];
                            }
                            csvOverlay.timestamps = newArr;
                        }
                        csvOverlay.timestamps[csvOverlay.vertices.size()-1] = rowTimestamp;
                        lastX = latitude;
                    }else{
                        // Restoring longitude to lastY keeps lastY unchanged on the next line, so
                        // the reference point stays at the last kept vertex.
                        longitude = lastY;
                    }
                    lastY = longitude;
                    timestamp = rowTimestamp;
                }
            }
        }

        // The icon shows the whole track scaled into 64×64 pixels, using the bounding box of all
        // kept vertices.
        csvOverlay.icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(csvOverlay.icon);
        MapCanvasProjection mapCanvasProjection = new MapCanvasProjection(0,0,0,0,canvas.getWidth(),canvas.getHeight());

        double latMin, latMax, lngMin, lngMax;
        // Requires at least one kept vertex to seed the bounding box.
        latMin = latMax = csvOverlay.vertices.get(0).latitude;
        lngMin = lngMax = csvOverlay.vertices.get(0).longitude;

        for(int vertex_idx=1; vertex_idx<csvOverlay.vertices.size(); vertex_idx++) {
            LatLng vertex = csvOverlay.vertices.get(vertex_idx);
            if(vertex.latitude > latMax) latMax = vertex.latitude;
            if(vertex.latitude < latMin) latMin = vertex.latitude;
            if(vertex.longitude < lngMin) lngMin = vertex.longitude;
            if(vertex.longitude > lngMax) lngMax = vertex.longitude;
        }

        mapCanvasProjection.updateLatLngBounds(latMax, lngMax, latMin, lngMin);

        csvOverlay.mapPolyline.draw(canvas, mapCanvasProjection);
        StaticApp staticApp = StaticApp.getInstance();
        staticApp.csvCache.addCsvToCache(csvOverlay);
        progressCallback.onSuccess();
        return csvOverlay;
    }

    static CsvOverlay fromBytes(byte[] bytes) {
        // Reads fields in the exact order toBytes writes them. A buffer shorter than that layout
        // makes ByteBuffer throw BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte[] filenameBytes = new byte[buf.getInt()];
        buf.get(filenameBytes);
        String filename = new String(filenameBytes, StandardCharsets.UTF_8);
        long lastModifiedTime = buf.getLong();

        int numIconBytes = buf.getInt();
        // An icon length of 100000 or more is treated as corrupt data, and null is returned before
        // any overlay is built.
        if(numIconBytes>=100000) {
            //means something is wrong
            return null;
        }
        // The constructor picks a random hue and polyline colour; both are overwritten from the
        // buffer further down.
        CsvOverlay csvOverlay = new CsvOverlay(filename, lastModifiedTime);

        byte[] iconBytes = new byte[numIconBytes];
        buf.get(iconBytes);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inScaled = false; //do not let Android scale up the drawn pixels

        csvOverlay.icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, bitmapOptions);

        int numVertices = buf.getInt();
        // Sized exactly to the vertex count, unlike the padded array readCsv builds.
        csvOverlay.timestamps = new long[numVertices];
        for(int vertex_idx=0; vertex_idx<numVertices; vertex_idx++) {
            double latitude = buf.getDouble();
            double longitude = buf.getDouble();
            long timestamp = buf.getLong();
            csvOverlay.vertices.add(new LatLng(latitude, longitude));
            csvOverlay.timestamps[csvOverlay.vertices.size()-1] = timestamp;
        }

        csvOverlay.hue = buf.getFloat();
        csvOverlay.mapPolyline.setColor(hsvToArgb(1, csvOverlay.hue, 0.9f, 0.9f));

        return csvOverlay;
    }

    byte[] toBytes() {
        byte[] filenameBytes = filename.getBytes(StandardCharsets.UTF_8);
        //filename_length integer + filename bytes + lastModifiedTime long
        int numBytesSoFar = Integer.BYTES + filenameBytes.length + Long.BYTES;
        ByteArrayOutputStream iconBytesOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored.
        icon.compress(Bitmap.CompressFormat.PNG, 0, iconBytesOutputStream);
        byte[] iconBytes = iconBytesOutputStream.toByteArray();
        //now that we know the icon size, can calculate the final size of the filemetadata byte array
        //numBytesSoFar + iconBytes_length integer + actual iconBytes + vertices.size() integer + (latitude_double + longitude_double + timestamp_long = 24 bytes per vertex) + hue_float
        byte[] filemetadata = new byte[numBytesSoFar + Integer.BYTES + iconBytes.length + Integer.BYTES + (this.vertices.size()*24) + Float.BYTES];

        // Example: the filename "a.csv" (5 bytes), 1000 icon bytes and 10 vertices give 4+5+8 +
        // 4+1000 + 4+240 + 4 = 1269 bytes, which the puts below fill exactly.
        ByteBuffer buf = ByteBuffer.wrap(filemetadata).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(filenameBytes.length);
        buf.put(filenameBytes);
        buf.putLong(lastModifiedTime);
        buf.putInt(iconBytes.length);
        buf.put(iconBytes);
        buf.putInt(this.vertices.size());
        for(int vertex_idx=0; vertex_idx<this.vertices.size(); vertex_idx++) {
            LatLng v = this.vertices.get(vertex_idx);
            buf.putDouble(v.latitude);
            buf.putDouble(v.longitude);
            // Only the first vertices.size() timestamps are written, even when the array is
            // longer.
            buf.putLong(this.timestamps[vertex_idx]);
        }
        buf.putFloat(hue);

        return filemetadata;
    }
}
