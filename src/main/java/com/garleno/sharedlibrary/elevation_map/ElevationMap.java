/*
 * Loads elevation tiles covering a requested latitude/longitude rectangle on a background executor
 * and exposes them as one map annotation, a height lookup and a terrain mesh for projecting a
 * camera bitmap. The constructor normalises longitudes, asks ElevationMapManager for the
 * south-west corners of the tiles, then calls checkForNewFiles. That call releases a semaphore
 * permit and submits ParseFilesRunnable if it is not already running. Each pass of the runnable
 * clips every unparsed tile to the rectangle, appends the result to elevationMaps and posts a map
 * refresh. Afterwards it builds image overlays on a shared elevation range and posts the
 * completion callback. elevationMaps is guarded by its own monitor, and the running flag by the
 * runnable's monitor.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ZipFile;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.hud.PictureInPicturePosition;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MultipleDelayedEmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotationParameters;
import com.garleno.sharedlibrary.units.LatLngFormatter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

public class ElevationMap extends MapAnnotation {
    private static final String tag = "ElevationMap";

    /**
     * Background parser reused for every pass. It is submitted only while the parseFilesRunnable
     * monitor is held and the running flag is checked or kept set, so those paths never queue it
     * twice.
     */
    class ParseFilesRunnable implements Runnable {
        @Override
        public void run() {
            // Parses every tile not yet parsed, repeating as long as new files have been signalled.
            while (parsingToBeDone.tryAcquire()) {
                // A tile stays unparsed only when its per-tile file is missing, so a later sweep
                // retries it.
                for (int i = 0; i < swCornerLatLngsOfSrtmFiles.length; i++) {
                    if (parsed[i] == false) {
                        RectangularElevationMap partialMap = null;

                        int latitude = swCornerLatLngsOfSrtmFiles[i][0];
                        int longitude = swCornerLatLngsOfSrtmFiles[i][1];
                        // Coverage 0 selects the shared fallback file, 1 an all-zero ocean tile,
                        // and any other value a per-tile zip named from the corner.
                        int elevationCoverage = ElevationMapCoverage.coverageType(latitude, longitude);

                        if (elevationCoverage == 0) {
                            // No SRTM coverage: use the fallback data file
                            DocFile file = StaticApp.getInstance().openFileWithinGarleNoFolder(StaticApp.getStr(R.string.elevation_maps_directory), null, "NoSrtmCoverage.bil.zip", null, false);

                            if (file != null) {
                                Log.d(tag,"Loaded " + file.getName());
                                // The 0, 0 north-west corner is used only if the zip has no
                                // header; a header's ULXMAP and ULYMAP replace it.
                                partialMap = getPartialElevationMapFromZip(file, northLatitude, westLongitude, southLatitude, eastLongitude, 0, 0);
                                Log.d(tag,"Done loading from " + file.getName());
                            }

                            // Set even when the fallback file is absent, so that tile is neither
                            // retried nor downloaded.
                            parsed[i] = true;
                        }
                        else if (elevationCoverage == 1) {
                            // Ocean
                            partialMap = getPartialElevationMapOverOcean(northLatitude, westLongitude, southLatitude, eastLongitude, latitude + 1, longitude);
                            parsed[i] = true;
                        }
                        else {
                            String fileName = ElevationMapManager.getBilZipFileName(latitude, longitude);
                            DocFile file = StaticApp.getInstance().openFileWithinGarleNoFolder(StaticApp.getStr(R.string.elevation_maps_directory), null, fileName, null, false);

                            if (file != null) {
                                Log.d("Elevation", fileName + " exists");

                                // After the constructor's normalisation, east below west means the
                                // rectangle crosses ±180. One bound is shifted by 360 so west is
                                // less than east in the tile's own frame. Example: west 179.5,
                                // east -179.5. A tile at longitude -180 is clipped to
                                // -180.5..-179.5, and a tile at 179 to 179.5..180.5.
                                if (eastLongitude < westLongitude) {
                                    if (longitude < 0) {
                                        partialMap = getPartialElevationMapFromZip(file, northLatitude, westLongitude - 360, southLatitude, eastLongitude, latitude + 1, longitude);
                                    }
                                    else {
                                        partialMap = getPartialElevationMapFromZip(file, northLatitude, westLongitude, southLatitude, eastLongitude + 360, latitude + 1, longitude);
                                    }
                                }
                                else {
                                    partialMap = getPartialElevationMapFromZip(file, northLatitude, westLongitude, southLatitude, eastLongitude, latitude + 1, longitude);
                                }

                                // Marked parsed only when the file exists. Otherwise a download is
                                // requested and the tile waits for a later sweep, started by
                                // another checkForNewFiles call.
                                parsed[i] = true;
                            }
                            else {
                                Log.d("Elevation", fileName + " does not exist");
                                StaticApp.getInstance().elevationMapManager.downloadElevationMap(fileName);
                            }
                        }

                        // partialMap is null when the tile's data could not be read or does not
                        // overlap the rectangle, and then nothing is added or refreshed.
                        if (partialMap != null) {
                            synchronized (elevationMaps) {
                                elevationMaps.add(partialMap);
                            }

                            // The refresh is posted to StaticApp's handler. The generator
                            // re-embeds every sub-map present when it runs, so maps added since
                            // the last refresh appear together.
                            StaticApp.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mdemar.updateMapAnnotation(multipleAnnotationRemoverGenerator);
                                }
                            });
                        }
                    }
                }
            }

            // The overall minimum and maximum start from ±1000000 sentinels. Every sub-map then
            // gets its overlay built on the same range, so colours match across tiles. Maps from
            // earlier passes are rebuilt too, because a new tile can widen the range.
            synchronized (elevationMaps) {
                double minElevation = 1000000;
                double maxElevation = -1000000;

                for (int i = 0; i < elevationMaps.size(); i++) {
                    if (elevationMaps.get(i).highestElevation > maxElevation) {
                        maxElevation = elevationMaps.get(i).highestElevation;
                    }

                    if (elevationMaps.get(i).lowestElevation < minElevation) {
                        minElevation = elevationMaps.get(i).lowestElevation;
                    }
                }

                for (int i = 0; i < elevationMaps.size(); i++) {
                    elevationMaps.get(i).createImageOverlay(minElevation, maxElevation, executorService);
                }
            }

            // The callback is handed to the Runnable through initialize because the field is
            // nulled right after posting; reading the field inside run would find null. Nulling it
            // means later passes never call it again.
            if (parsingCompleteCallback != null) {
                StaticApp.getHandler().post(new Runnable() {
                    ElevationMapParsingCompleteCallback parsingCompleteCallback;

                    Runnable initialize(ElevationMapParsingCompleteCallback parsingCompleteCallback) {
                        this.parsingCompleteCallback = parsingCompleteCallback;
                        return this;
                    }

                    @Override
                    public void run() {
                        parsingCompleteCallback.parsingComplete();
                    }
                }.initialize(parsingCompleteCallback));
                parsingCompleteCallback = null;
            }

            // Checked under the same monitor that checkForNewFiles uses. A permit released after
            // the while loop ended is then either picked up by a resubmission or finds the flag
            // false and submits itself. Without the lock, a release between the check and clearing
            // the flag would be lost.
            synchronized (parseFilesRunnable) {
                if (parsingToBeDone.availablePermits() > 0) {
                    executorService.submit(parseFilesRunnable);
                }
                else {
                    parseFilesRunnableIsRunning = false;
                }
            }
        }

        /**
         * Unzips the file and keeps the last .bil or .hgt entry as data and the last .hdr entry as
         * header. It works out the rows and columns that cover the request, clamped to the file,
         * and decodes them into a new RectangularElevationMap. The map's bounds are snapped to
         * sample positions, and its minimum and maximum skip noData. It returns null when the zip
         * yields no entries, holds no data entry, or does not overlap the request.
         */
        private RectangularElevationMap getPartialElevationMapFromZip(DocFile zipFile, double requestedNorthLatitude, double requestedWestLongitude, double requestedSouthLatitude, double requestedEastLongitude, double predictedDataNorthLatitude, double predictedDataWestLongitude) {
            ArrayList<ZipFile> unzippedFiles = ZipFile.unzip(zipFile);

            if (unzippedFiles.isEmpty()) {
                Log.d(tag,"Didn't successfully parse any files from zip file");
            }
            else {
                Log.d(tag,"successfully unzipped file");

                ZipFile headerFile = null;
                ZipFile dataFile = null;

                for (int j = 0; j < unzippedFiles.size(); j++) {
                    String fileName = unzippedFiles.get(j).name;

                    if (fileName.endsWith(".bil")) {
                        dataFile = unzippedFiles.get(j);
                    }
                    else if (fileName.endsWith(".hdr")) {
                        headerFile = unzippedFiles.get(j);
                    }
                    else if (fileName.endsWith(".hgt")) {
                        dataFile = unzippedFiles.get(j);
                    }
                }

                if (dataFile != null) {
                    // Without a header, the grid is 3601 × 3601 two-byte samples in one band,
                    // using the predicted north-west corner passed in.
                    int numberOfRows = 3601;
                    int numberOfColumns = 3601;
                    int numberOfBands = 1;
                    final long dataTypeNumberOfBytes = 2;
                    int noData = -32767;
                    // 3601 samples span one degree, so each step is 1/3600 degree and the edge
                    // samples coincide with those of neighbouring tiles.
                    double xDim = 1.0 / (numberOfColumns - 1);
                    double yDim = 1.0 / (numberOfRows - 1);

                    if (headerFile != null) {
                        // Each header value is parsed from the text right after its keyword,
                        // searched from the start of the header bytes.
                        numberOfRows = (int) CharArray.parseLong(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "NROWS"), headerFile.bytes.length);
                        numberOfColumns = (int) CharArray.parseLong(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "NCOLS"), headerFile.bytes.length);
                        numberOfBands = (int) CharArray.parseLong(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "NBANDS"), headerFile.bytes.length);
                        predictedDataWestLongitude = CharArray.parseDouble(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "ULXMAP"), headerFile.bytes.length);
                        predictedDataNorthLatitude = CharArray.parseDouble(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "ULYMAP"), headerFile.bytes.length);
                        xDim = CharArray.parseDouble(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "XDIM"), headerFile.bytes.length);
                        yDim = CharArray.parseDouble(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "YDIM"), headerFile.bytes.length);
                        noData = (int) CharArray.parseLong(headerFile.bytes, CharArray.indexAfter(headerFile.bytes, 0, headerFile.bytes.length, "NODATA"), headerFile.bytes.length);
                    }

                    // With the defaults, a row is 3601 × 2 × 1 = 7202 bytes.
                    long numberOfBytesPerRow = numberOfColumns * dataTypeNumberOfBytes * numberOfBands;
                    // The edges are the first and last sample positions, not cell borders. With
                    // the defaults and north 46, the south edge is 46 − 3600/3600 = 45.
                    double southLatitudeEdge = predictedDataNorthLatitude - yDim * (numberOfRows - 1);
                    double eastLongitudeEdge = predictedDataWestLongitude + xDim * (numberOfColumns - 1);

                    Log.d("ElevationMap", "North Latitude Bound: " + requestedNorthLatitude + " \tSouth Latitude Bound: " + requestedSouthLatitude);
                    Log.d("ElevationMap", "West Longitude Bound: " + requestedWestLongitude + " \tEast Longitude Bound: " + requestedEastLongitude);
                    Log.d("ElevationMap", "Data North Latitude Bound: " + predictedDataNorthLatitude + " \tData  South Latitude Bound: " + southLatitudeEdge);
                    Log.d("ElevationMap", "Data West Longitude Bound: " + predictedDataWestLongitude + " \tData  East Longitude Bound: " + eastLongitudeEdge);

                    // Offsets are measured from the data's north-west sample. latitudeRange is
                    // negative (south minus north), so southward offsets divided by it give
                    // positive row numbers.
                    double latitudeFromTopOfDataFileToNorthLimitOfElevationMap = requestedNorthLatitude - predictedDataNorthLatitude;
                    double latitudeFromBottomOfDataFileToSouthLimitOfElevationMap = requestedSouthLatitude - predictedDataNorthLatitude;
                    double longitudeFromLeftOfDataFileToWestLimitOfElevationMap = requestedWestLongitude - predictedDataWestLongitude;
                    double longitudeFromRightOfDataFileToEastLimitOfElevationMap = requestedEastLongitude - predictedDataWestLongitude;
                    final double latitudeRange = southLatitudeEdge - predictedDataNorthLatitude;
                    final double longitudeRange = eastLongitudeEdge - predictedDataWestLongitude;
                    // floor on the first and ceil on the last index widen the window outward so it
                    // covers the whole request. Example: data north 46, range −1, request north
                    // 45.75 gives −0.25 × 3600 / −1 = row 900. A request south of 45.5 gives row
                    // 1800.
                    int firstRowOfMap = (int) Math.round(Math.floor(latitudeFromTopOfDataFileToNorthLimitOfElevationMap * (numberOfRows - 1) / (latitudeRange)));
                    if (firstRowOfMap < 0) {
                        firstRowOfMap = 0;
                    }
                    int lastRowOfMap = (int) Math.round(Math.ceil(latitudeFromBottomOfDataFileToSouthLimitOfElevationMap * (numberOfRows - 1) / (latitudeRange)));
                    if (lastRowOfMap > numberOfRows - 1) {
                        lastRowOfMap = numberOfRows - 1;
                    }
                    // Example: data west -122, range 1, request west -121.9 gives 0.1 × 3600 =
                    // column 360.
                    int firstColumnOfMap = (int) Math.round(Math.floor(longitudeFromLeftOfDataFileToWestLimitOfElevationMap * (numberOfColumns - 1) / longitudeRange));
                    if (firstColumnOfMap < 0) {
                        firstColumnOfMap = 0;
                    }
                    int lastColumnOfMap = (int) Math.round(Math.ceil(longitudeFromRightOfDataFileToEastLimitOfElevationMap * (numberOfColumns - 1) / longitudeRange));
                    if (lastColumnOfMap > numberOfColumns - 1) {
                        lastColumnOfMap = numberOfColumns - 1;
                    }

                    Log.d("ElevationMap", "firstRow: " + (firstRowOfMap) + " lastRow: " + lastRowOfMap);
                    Log.d("ElevationMap", "firstColumn: " + firstColumnOfMap + " lastColumn: " + lastColumnOfMap);

                    // A clamped window that is empty or inverted means the request lies outside
                    // this file's grid.
                    if (firstRowOfMap >= lastRowOfMap || firstColumnOfMap >= lastColumnOfMap) {
                        Log.d("ElevationMap", "According to the header, this bil file doesn't actually cover the area");
                    }
                    else {
                        RectangularElevationMap elevationMap = new RectangularElevationMap();

                        elevationMap.noData = noData;

                        // Bounds are the positions of the chosen edge samples. Row 900 gives 46 +
                        // 900 × −1 / 3600 = 45.75.
                        elevationMap.elevationsNorthLatitude = predictedDataNorthLatitude + (firstRowOfMap * latitudeRange / (numberOfRows - 1));
                        elevationMap.elevationsSouthLatitude = predictedDataNorthLatitude + (lastRowOfMap * latitudeRange / (numberOfRows - 1));
                        elevationMap.elevationsWestLongitude = predictedDataWestLongitude + (firstColumnOfMap * longitudeRange / (numberOfColumns - 1));
                        elevationMap.elevationsEastLongitude = predictedDataWestLongitude + (lastColumnOfMap * longitudeRange / (numberOfColumns - 1));

                        Log.d("ElevationMap", "Rows: " + firstRowOfMap + " (" + elevationMap.elevationsNorthLatitude + ") - " + lastRowOfMap + " (" + elevationMap.elevationsSouthLatitude + ") Columns: " + firstColumnOfMap + " (" + elevationMap.elevationsWestLongitude + ") - " + lastColumnOfMap + " (" + elevationMap.elevationsEastLongitude + ")");

                        // Both ends are inclusive: rows 900..1800 give 901 rows.
                        elevationMap.elevations = new double[lastRowOfMap - firstRowOfMap + 1][lastColumnOfMap - firstColumnOfMap + 1];
                        elevationMap.lowestElevation = 1000000;
                        elevationMap.highestElevation = -1000000;

                        // Byte offset of the window's top-left sample. Row 900, column 360 with
                        // the defaults gives 900 × 7202 + 360 × 2 = 6482520.
                        long firstByteOffset = firstRowOfMap * numberOfBytesPerRow + firstColumnOfMap * dataTypeNumberOfBytes;
                        // Offset of a sample's high byte: .bil samples are little-endian, .hgt big-endian
                        int highByte = dataFile.name.endsWith(".hgt") ? 0 : 1;
                        for (int i = 0; i < elevationMap.elevations.length; i++) {
                            for (int j = 0; j < elevationMap.elevations[i].length; j++) {
                                // The row stride stays the full file row, so each window row
                                // starts exactly one file row below the last.
                                long byteOffset = i * numberOfBytesPerRow + firstByteOffset + j * dataTypeNumberOfBytes;
                                // 16-bit signed sample
                                elevationMap.elevations[i][j] = (short)((dataFile.bytes[(int)(byteOffset+highByte)] << 8) | (short)((short)(dataFile.bytes[(int)(byteOffset+1-highByte)]) & (short) 0xff));

                                // noData samples stay in the grid but never move the minimum or
                                // maximum. An all-noData window keeps the ±1000000 sentinels,
                                // which then never win the overall comparisons.
                                if (elevationMap.elevations[i][j] != elevationMap.noData) {
                                    if (elevationMap.elevations[i][j] < elevationMap.lowestElevation) {
                                        elevationMap.lowestElevation = elevationMap.elevations[i][j];
                                    }

                                    if (elevationMap.elevations[i][j] > elevationMap.highestElevation) {
                                        elevationMap.highestElevation = elevationMap.elevations[i][j];
                                    }
                                }
                            }
                        }

                        return elevationMap;
                    }
                } else {
                    Log.d(tag,"zip file does not contain a .hgt or .bil file");
                }
            }

            return null;
        }


        /**
         * Builds a flat zero-elevation map covering the one-degree tile clipped to the request.
         * latitude is the tile's north edge. For a tile 46..45 and a request north of 45.8, the
         * north bound becomes 45.8. The 2 × 2 grid and the 0/0 extremes keep ocean tiles from
         * widening the shared range beyond zero.
         */
        private RectangularElevationMap getPartialElevationMapOverOcean(double requestedNorthLatitude, double requestedWestLongitude, double requestedSouthLatitude, double requestedEastLongitude, int latitude, int longitude) {
            RectangularElevationMap elevationMap = new RectangularElevationMap();

            elevationMap.noData = -32767;
            elevationMap.lowestElevation = 0;
            elevationMap.highestElevation = 0;

            elevationMap.elevationsNorthLatitude = latitude;
            elevationMap.elevationsSouthLatitude = latitude - 1;
            elevationMap.elevationsWestLongitude = longitude + 0;
            elevationMap.elevationsEastLongitude = longitude + 1;

            if (requestedNorthLatitude < elevationMap.elevationsNorthLatitude) {
                elevationMap.elevationsNorthLatitude = requestedNorthLatitude;
            }
            if (requestedSouthLatitude > elevationMap.elevationsSouthLatitude) {
                elevationMap.elevationsSouthLatitude = requestedSouthLatitude;
            }
            if (requestedEastLongitude < elevationMap.elevationsEastLongitude) {
                elevationMap.elevationsEastLongitude = requestedEastLongitude;
            }
            if (requestedWestLongitude > elevationMap.elevationsWestLongitude) {
                elevationMap.elevationsWestLongitude = requestedWestLongitude;
            }

            elevationMap.elevations = new double[2][2]; // Zero-filled placeholder grid

            return elevationMap;
        }
    }

    /**
     * Sub-maps in load order. The parse thread and the locked readers synchronize on this list
     * itself.
     */
    private final ArrayList<RectangularElevationMap> elevationMaps = new ArrayList<>();
    /**
     * Scratch storage passed into every sub-map height lookup made by getHeight.
     */
    private final ThreadLocalStorageForInterpolateElevationTriangularMesh heresWhereIHaveToStoreDataBecauseJavaWontLetMeUseTheStack = new ThreadLocalStorageForInterpolateElevationTriangularMesh();
    /**
     * Counts pending rescan requests. It starts at zero, and each checkForNewFiles call adds one.
     */
    private final Semaphore parsingToBeDone = new Semaphore(0);
    /**
     * True from submission until a pass ends with no permits left. It is read and written under
     * the parseFilesRunnable monitor.
     */
    public boolean parseFilesRunnableIsRunning = false;
    private ElevationMapParsingCompleteCallback parsingCompleteCallback = null;
    private final ParseFilesRunnable parseFilesRunnable = new ParseFilesRunnable();
    private ExecutorService executorService;

    private double northLatitude;
    private double southLatitude;
    private double eastLongitude;
    private double westLongitude;
    /**
     * One {latitude, longitude} south-west corner per tile. parsed runs parallel to it, one flag
     * per tile.
     */
    private int[][] swCornerLatLngsOfSrtmFiles;
    private boolean[] parsed;

    /**
     * Helper annotation posted to mdemar after each new sub-map. Its embed embeds every current
     * sub-map and returns one remover that removes all of them. It draws nothing itself and
     * reports no bounds.
     */
    private final MapAnnotation multipleAnnotationRemoverGenerator = new MapAnnotation() {
        @Override
        public EmbeddedMapAnnotationRemover embed(final MapInterface map, final double drawingLayer) {
            class MultipleMapAnnotationRemover extends EmbeddedMapAnnotationRemover {
                private ArrayList<EmbeddedMapAnnotationRemover> removers = new ArrayList<>();

                @Override
                public void remove() {
                    for (int i=0;i<removers.size();i++) {
                        removers.get(i).remove();
                    }
                }
            }

            MultipleMapAnnotationRemover amr = new MultipleMapAnnotationRemover();

            synchronized (elevationMaps) {
                for (int i = 0; i < elevationMaps.size(); i++) {
                    EmbeddedMapAnnotationRemover r = elevationMaps.get(i).embed(map, drawingLayer);

                    if (r != null) {
                        amr.removers.add(r);
                    }
                }
            }

            return amr;
        }

        @Override
        public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
            // Drawing is done by the embedded sub-maps.
        }

        @Override
        public LatLngBounds getLatLngBounds() {
            return null;
        }
    };
    /**
     * Target of both ElevationMap.embed and the parse thread's updateMapAnnotation calls.
     */
    private MultipleDelayedEmbeddedMapAnnotationRemover mdemar = new MultipleDelayedEmbeddedMapAnnotationRemover();

    /**
     * Each longitude is moved into −180..180 in steps of 360, so 190 becomes −170. The callback is
     * stored before checkForNewFiles, because the submitted runnable may start at once and read
     * it. parsed is sized to the tile list before any pass can index it.
     */
    ElevationMap(double northLatitude, double southLatitude, double eastLongitude, double westLongitude, ExecutorService executorService, ElevationMapParsingCompleteCallback parsingCompleteCallback) {
        while (westLongitude > 180) {
            westLongitude -= 360;
        }
        while (westLongitude < -180) {
            westLongitude += 360;
        }
        while (eastLongitude > 180) {
            eastLongitude -= 360;
        }
        while (eastLongitude < -180) {
            eastLongitude += 360;
        }

        this.northLatitude = northLatitude;
        this.southLatitude = southLatitude;
        this.eastLongitude = eastLongitude;
        this.westLongitude = westLongitude;
        this.executorService = executorService;

        swCornerLatLngsOfSrtmFiles = ElevationMapManager.getSrtmElevationMapSwCornerLatLngs(northLatitude, this.eastLongitude, southLatitude, this.westLongitude);
        parsed = new boolean[swCornerLatLngsOfSrtmFiles.length];

        this.parsingCompleteCallback = parsingCompleteCallback;

        checkForNewFiles(); // Starts up the parseFilesRunnable if necessary.
    }

    public void drawElevationOnVideoFeed(CameraProjection projection, LatLngToMeters ltm, Canvas videoCanvas, RectF actualCanvasPositionWithoutDigitalZoom, RectF videoCropWindow, Paint paint) {
        // Elevation at the converter's origin. Drawing is skipped when no sub-map has data there
        // (NaN).
        double avgHeightOnTakeOffGround = getHeight(ltm.latitude(0), ltm.longitude(0));
        if (!Double.isNaN(avgHeightOnTakeOffGround)) {
            for (int i = 0; i < elevationMaps.size(); i++) {
                elevationMaps.get(i).drawElevationOnVideoFeed(projection, ltm, avgHeightOnTakeOffGround, videoCanvas, actualCanvasPositionWithoutDigitalZoom, videoCropWindow, paint);
            }
        }
    }

    /**
     * Returns null until at least one sub-map is loaded. The distance shown is (width + height) /
     * 4 in metres around the centre; a rectangle 1000 m wide and 800 m tall gives 450.
     */
    public String getDescription() {
        if (hasData()) {
            double centerLat = (northLatitude + southLatitude) / 2;
            double centerLng = (eastLongitude + westLongitude) / 2;
            LatLngToMeters ltm = new LatLngToMeters(centerLat, centerLng);
            double elevationDataResolution = (ltm.x(eastLongitude) - ltm.x(westLongitude) + ltm.y(northLatitude) - ltm.y(southLatitude)) / 4;
            StaticApp staticApp = StaticApp.getInstance();
            return staticApp.getString(R.string.elevation_data_description, staticApp.unitFormatter.formatDistance(elevationDataResolution), LatLngFormatter.formatLat(centerLat), LatLngFormatter.formatLng(centerLng));
        }
        else {
            return null;
        }
    }

    /**
     * Both ranges are made increasing before comparing. The query's east is raised by 360 when it
     * wraps, and the query is shifted down until its west is below the stored east. The stored
     * west is also shifted below the stored east. Example: stored 170..−170 becomes −190..−170,
     * and query 175..178 becomes −185..−182, so it is contained.
     */
    public boolean contains(double northLatBound, double westLngBound, double southLatBound, double eastLngBound) {
        if (eastLngBound < westLngBound) {
            eastLngBound += 360;
        }
        while (westLngBound >= eastLongitude) {
            westLngBound -= 360;
            eastLngBound -= 360;
        }

        double wrappingOffsetWestLongitude = westLongitude;
        double wrappingOffsetEastLongitude = eastLongitude;

        while (wrappingOffsetWestLongitude >= wrappingOffsetEastLongitude) {
            wrappingOffsetWestLongitude -= 360;
        }

        if (northLatBound <= northLatitude && westLngBound >= wrappingOffsetWestLongitude && southLatBound >= southLatitude && eastLngBound <= wrappingOffsetEastLongitude) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A permit is released even when a pass is already running, so that pass sweeps the tiles once
     * more before stopping.
     */
    public void checkForNewFiles() {
        synchronized (parseFilesRunnable) {
            parsingToBeDone.release();
            if (!parseFilesRunnableIsRunning) {
                executorService.submit(parseFilesRunnable);
                parseFilesRunnableIsRunning = true;
            }
        }
    }

    /**
     * Returns the first sub-map's value that is not that map's own noData, in load order. Returns
     * NaN when none covers the point.
     */
    public double getHeight(double latitude, double longitude) {
        synchronized (elevationMaps) {
            for (int i=0;i<elevationMaps.size();i++) {
                double elevation = elevationMaps.get(i).getHeight(latitude, longitude, heresWhereIHaveToStoreDataBecauseJavaWontLetMeUseTheStack);
                if (elevation != elevationMaps.get(i).noData) {
                    return elevation;
                }
            }
            return Double.NaN;
        }
    }

    /**
     * Stays false while any tile is unparsed, for example while a per-tile file is missing, even
     * if every loaded overlay is ready.
     */
    public boolean mapOverlayCreated() {
        synchronized (elevationMaps) {
            for (int i = 0; i < parsed.length; i++) {
                if (!parsed[i]) {
                    return false;
                }
            }
            for (int i = 0; i < elevationMaps.size(); i++) {
                if (!elevationMaps.get(i).imageOverlayCreated()) {
                    return false;
                }
            }
            return true;
        }
    }

    boolean hasData() {
        synchronized (elevationMaps) {
            if (elevationMaps.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Reads only the per-tile flags, so fallback tiles whose file was missing still count as done.
     */
    public boolean hasAllData() {
        for (int i = 0; i < parsed.length; i++) {
            if (!parsed[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns {minimum, maximum} over the sub-maps. With no sub-maps the sentinels leave minimum
     * above maximum, and both collapse to 0.
     */
    public double[] getMinAndMaxElevation() {
        double[] max = new double[]{1000000, -1000000};

        synchronized (elevationMaps) {
            for (int i = 0; i < elevationMaps.size(); i++) {
                if (elevationMaps.get(i).highestElevation > max[1]) {
                    max[1] = elevationMaps.get(i).highestElevation;
                }

                if (elevationMaps.get(i).lowestElevation < max[0]) {
                    max[0] = elevationMaps.get(i).lowestElevation;
                }
            }
        }

        if (max[0] > max[1]) {
            max[0] = 0;
            max[1] = 0;
        }

        return max;
    }

    // Returns the min and max over all loaded maps; the path points are not used.
    double[] getMinAndMaxHeightAlongPath(double latitudeOfPoint1, double longitudeOfPoint1, double latitudeOfPoint2, double longitudeOfPoint2) {
        // Same scan, but an empty result is reported as NaN rather than 0.
        double[] max = new double[]{1000000, -1000000};

        synchronized (elevationMaps) {
            for (int i = 0; i < elevationMaps.size(); i++) {
                if (elevationMaps.get(i).lowestElevation < max[0]) {
                    max[0] = elevationMaps.get(i).lowestElevation;
                }
                if (elevationMaps.get(i).highestElevation > max[1]) {
                    max[1] = elevationMaps.get(i).highestElevation;
                }
            }
        }

        if (max[0] > max[1]) {
            max[0] = Double.NaN;
            max[1] = Double.NaN;
        }

        return max;
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double drawingLayer) {
        return mdemar.embed(map, drawingLayer);
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Uses the normalised longitudes, so east is below west when the area crosses ±180.
        return new LatLngBounds(northLatitude, eastLongitude, southLatitude, westLongitude);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        synchronized (elevationMaps) {
            // Iterates backwards, so earlier-loaded sub-maps are painted last, on top.
            for (int i = elevationMaps.size()-1; i >= 0; i--) {
                elevationMaps.get(i).draw(canvas, mapCanvasProjection);
            }
        }
    }

    /**
     * Scratch projections reused by every projectBitmapOntoTerrain call.
     */
    CameraProjection cameraProjection = new CameraProjection();
    CameraProjection cameraProjectionCopy = new CameraProjection();

    /**
     * Chooses the visual or thermal feed by picture-in-picture mode and takes a stable snapshot of
     * that camera's projection. Each sub-map appends terrain triangles to shared arrays, which are
     * then mapped to texture coordinates and passed to pbmp in one parameters object.
     */
    public void projectBitmapOntoTerrain(PictureInPicturePosition pipPosition, CameraProjection visualFeedCameraProjection, CameraProjection thermalFeedCameraProjection, LatLngToMeters ltm, Bitmap bmp, ProjectedBitmapAnnotation pbmp, int thermalColorScale, int isothermEnabled, int isothermLowerValue, int isothermMiddleValue, int isothermUpperValue) {
        RectF feedCanvasPosition, cropCanvasPosition;

        // The two visual-only modes project the visual feed; any other mode projects the thermal
        // feed.
        if (pipPosition.mode == PictureInPicturePosition.MODE_VISUAL_ONLY_CROP || pipPosition.mode == PictureInPicturePosition.MODE_VISUAL_ONLY_MARGIN) {
            feedCanvasPosition = pipPosition.visualFeedActualCanvasPositionWithoutDigitalZoom;
            cropCanvasPosition = pipPosition.visualFeedCropWindow;
            cameraProjection.copy(visualFeedCameraProjection);

            cameraProjectionCopy.copy(visualFeedCameraProjection);

            // Two copies made back to back can differ only if the source changed between them. The
            // loop repeats until both match, giving a snapshot that was stable across both reads.
            while (!cameraProjection.equals(cameraProjectionCopy)) {
                cameraProjection.copy(visualFeedCameraProjection);

                cameraProjectionCopy.copy(visualFeedCameraProjection);
            }
        }
        else {
            feedCanvasPosition = pipPosition.thermalFeedActualCanvasPositionWithoutDigitalZoom;
            cropCanvasPosition = pipPosition.thermalFeedCropWindow;
            cameraProjection.copy(thermalFeedCameraProjection);

            cameraProjectionCopy.copy(thermalFeedCameraProjection);

            while (!cameraProjection.equals(cameraProjectionCopy)) {
                cameraProjection.copy(thermalFeedCameraProjection);

                cameraProjectionCopy.copy(thermalFeedCameraProjection);
            }
        }

        double referenceLat = ltm.latitude(0);
        double referenceLng = ltm.longitude(0);
        double cameraLat = ltm.latitude(cameraProjection.cameraY);
        double cameraLng = ltm.longitude(cameraProjection.cameraX);
        // Ground elevation at the converter's origin, passed to every sub-map; it is NaN when no
        // sub-map covers that point.
        double entireTakeOffGroundElevation = getHeight(referenceLat, referenceLng);

        // Fixed-size output buffers. The index array has one slot beyond 3 × NUM_TRIANGLES.
        final int NUM_TRIANGLES = 10000;
        double[] triangleVertexLatLngs = new double[NUM_TRIANGLES];
        double[] triangleVertexXYZ = new double[15000];
        float[] triangleVertexUvCoordinates = new float[NUM_TRIANGLES];
        short[] triangleIndices = new short[3*NUM_TRIANGLES+1];
        short numVertices = 0;
        int numTriangleShorts = 0;

        synchronized (elevationMaps) {
            for (int i = 0; i < elevationMaps.size(); i++) {
                // Each call returns the new number of index shorts and leaves the running vertex
                // count in the slot just past the last index. The next sub-map therefore continues
                // from both counts.
                numTriangleShorts = elevationMaps.get(i).convertToTriangles(triangleVertexXYZ, triangleVertexLatLngs, triangleIndices, numVertices, numTriangleShorts, ltm, cameraLat, cameraLng, entireTakeOffGroundElevation);
                numVertices = triangleIndices[numTriangleShorts];
            }
        }

        // XYZ coordinates are counted as 3 × numVertices because each vertex is a triple. The UV
        // conversion returns a new index count and leaves the vertex count in the same trailing
        // slot.
        numTriangleShorts = cameraProjection.convertTrianglesToOpenGlUV(feedCanvasPosition, cropCanvasPosition, pipPosition.canvasWidth, pipPosition.canvasHeight, triangleVertexXYZ, 3 * numVertices, triangleVertexLatLngs, ltm, triangleIndices, numTriangleShorts, triangleVertexUvCoordinates);
        numVertices = triangleIndices[numTriangleShorts];

        ProjectedBitmapAnnotationParameters parameters = new ProjectedBitmapAnnotationParameters();
        parameters.triangleVertexLatLngs = triangleVertexLatLngs;
        parameters.triangleVertexXYZ = triangleVertexXYZ;
        parameters.triangleVertexUvCoordinates = triangleVertexUvCoordinates;
        parameters.triangles = triangleIndices;
        parameters.numTriangleShorts = numTriangleShorts;
        parameters.numVertices = numVertices;
        parameters.bmp = bmp;
        // Stamped with the wall-clock time of this projection.
        parameters.timestamp = System.currentTimeMillis();

        parameters.pictureInPictureMode = pipPosition.mode;

        // Matches the feed choice at the top: any mode other than the two visual-only ones
        // projected the thermal feed.
        if (pipPosition.mode != PictureInPicturePosition.MODE_VISUAL_ONLY_CROP && pipPosition.mode != PictureInPicturePosition.MODE_VISUAL_ONLY_MARGIN) {
            parameters.projectingThermalFeed = 1;
        }
        else {
            parameters.projectingThermalFeed = 0;
        }
        parameters.thermalPalette = thermalColorScale;
        parameters.isothermEnabled = isothermEnabled;
        parameters.isothermLowerValue = isothermLowerValue;
        parameters.isothermMiddleValue = isothermMiddleValue;
        parameters.isothermUpperValue = isothermUpperValue;
        parameters.referenceLat = ltm.latitude(0);
        parameters.referenceLng = ltm.longitude(0);
        parameters.cameraX = cameraProjection.cameraX;
        parameters.cameraY = cameraProjection.cameraY;
        parameters.cameraZ = cameraProjection.cameraZ;
        parameters.cameraQuaternionW = cameraProjection.cameraCenterOrientationFromNorth.w;
        parameters.cameraQuaternionX = cameraProjection.cameraCenterOrientationFromNorth.x;
        parameters.cameraQuaternionY = cameraProjection.cameraCenterOrientationFromNorth.y;
        parameters.cameraQuaternionZ = cameraProjection.cameraCenterOrientationFromNorth.z;
        parameters.cameraHorizontalFov = cameraProjection.horizontalFov;
        parameters.cameraVerticalFov = cameraProjection.verticalFov;

        parameters.canvasWidth = pipPosition.canvasWidth;
        parameters.canvasHeight = pipPosition.canvasHeight;

        parameters.feedCanvasLeftX = feedCanvasPosition.left;
        parameters.feedCanvasRightX = feedCanvasPosition.right;
        parameters.feedCanvasTopY = feedCanvasPosition.top;
        parameters.feedCanvasBottomY = feedCanvasPosition.bottom;

        parameters.cropCanvasLeftX = cropCanvasPosition.left;
        parameters.cropCanvasRightX = cropCanvasPosition.right;
        parameters.cropCanvasTopY = cropCanvasPosition.top;
        parameters.cropCanvasBottomY = cropCanvasPosition.bottom;

        // Hands the whole parameter set to the annotation in a single call.
        pbmp.set(parameters);
    }
}
