/*
 * Maintains one active elevation map around a requested position and serves height, min/max,
 * description and drawing queries from it. requestElevationsAround builds a pending map with a
 * callback; when that callback fires, useNewElevationMap promotes the pending map to active and
 * clears the pending slot. Alongside this, the class queues background downloads of per-degree
 * SRTM BIL zip tiles, tracking them in a shared download list that it locks on. A static repeating
 * task lists the elevation directory into a snapshot list, which every "is this tile downloaded"
 * check reads. finishDownload removes successful entries and asks the current map to rescan for
 * files.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.garleno.sharedlibrary.AsyncTask;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.hud.CameraProjection;
import com.garleno.sharedlibrary.hud.PictureInPicturePosition;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MultipleDelayedEmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class ElevationMapManager extends MapAnnotation
{
    /**
     * NaN never compares equal to anything, itself included, so callers must test for it with
     * Double.isNaN rather than ==.
     */
    public static final double NO_DATA = Double.NaN;

    /**
     * Replaced as a whole by the check task and never changed after it is assigned, so readers
     * take the reference once and iterate without a lock. It starts empty, so every tile counts as
     * missing until the task has run once.
     */
    private static volatile ArrayList<String> existingElevationMapFiles = new ArrayList<>();
    /**
     * One static task shared by all managers; each constructor calls start on it.
     */
    private static AsyncTask checkElevationFilesTask = new AsyncTask(1000)
    {
        @Override
        protected void task()
        {
            // Get the list of existing elevation map files
            ArrayList<String> newExistingElevationMapFiles = new ArrayList<>();
            // A null result means the directory could not be opened, which leaves the new list
            // empty.
            DocFile elevationMapFilesDir = StaticApp.getInstance().openFileWithinGarleNoFolder(null, null, StaticApp.getStr(R.string.elevation_maps_directory), null, false);
            if (elevationMapFilesDir != null) {
                DocFile[] elevationMapFiles = elevationMapFilesDir.listFiles();
                for (int i = elevationMapFiles.length - 1; i >= 0; i--) {
                    DocFile docFile = elevationMapFiles[i];
                    String shortFilename = docFile.getName();
                    // Names ending in ").zip" are deleted instead of recorded, so they never count
                    // as downloaded tiles.
                    if (shortFilename.endsWith(").zip")) {
                        docFile.delete();
                    } else {
                        newExistingElevationMapFiles.add(shortFilename);
                    }
                }
            }
            // The list is published only after it is fully built, so elevationFileIsDownloaded
            // never sees a half-filled list.
            existingElevationMapFiles = newExistingElevationMapFiles;
        }
    };

    public boolean draw = false;

    /**
     * elevationMap is the map queries read, and newElevationMap is a map that is still being
     * prepared; while the pending one is set, new requests are ignored.
     */
    private ElevationMap elevationMap = null;
    private ElevationMap newElevationMap = null;
    /**
     * This callback is handed to every map built by requestElevationsAround, so completion of that
     * map's work promotes it.
     */
    private ElevationMapParsingCompleteCallback parsingCompleteCallback = new ElevationMapParsingCompleteCallback() {
        @Override
        void parsingComplete()
        {
            useNewElevationMap();
        }
    };

    /**
     * embed hands out this object's embedding, and useNewElevationMap passes each new active map
     * to it, so maps that were embedded earlier follow later swaps.
     */
    private MultipleDelayedEmbeddedMapAnnotationRemover mdemar;

    /**
     * Cached result of getDescription; useNewElevationMap resets it so that a stale text is not
     * shown for a new map.
     */
    private String description = null;
    /**
     * Guarded by synchronizing on the list itself. Entries stay while a download runs or after it
     * fails, which keeps the failure visible and allows a retry. Only successful downloads are
     * removed, in finishDownload.
     */
    private final ArrayList<ElevationMapDownload> downloads = new ArrayList<>();
    private ExecutorService executorService;

    /**
     * The executor is shared by download jobs and by every ElevationMap this manager creates.
     */
    public ElevationMapManager(ExecutorService executorService)
    {
        mdemar = new MultipleDelayedEmbeddedMapAnnotationRemover();
        this.executorService = executorService;
        checkElevationFilesTask.start();
    }

    /**
     * Synchronized with requestElevationsAround, so the swap and the clearing of the pending slot
     * happen together. Clearing the slot is what lets the next request start. If no map is
     * pending, the active map becomes null.
     */
    private synchronized void useNewElevationMap()
    {
        elevationMap = newElevationMap;
        mdemar.updateMapAnnotation(elevationMap);
        if (elevationMap != null) {
            description = elevationMap.getDescription();
        } else {
            description = null;
        }
        newElevationMap = null;
    }

    /**
     * Example: radius 5000 m builds a box reaching 7000 m from the centre in each direction. A
     * request is dropped while another map is pending, when the radius exceeds 20000 m, or when
     * the active map already contains the box for the requested radius.
     */
    public synchronized void requestElevationsAround(double latitude, double longitude, double radius)
    {
        if (newElevationMap != null) {
            return;
        }
        if (radius > 20000) {
            return;
        }
        // The extra 2000 m margin means small moves of the centre stay inside the loaded map, so a
        // new map is not built for each one.
        double optimalRadius = radius + 2000;
        // Converts metre offsets north/south and east/west of the centre into latitudes and
        // longitudes for the box edges.
        LatLngToMeters projection = new LatLngToMeters(latitude, longitude);
        double desiredN = projection.latitude(radius);
        double desiredS = projection.latitude(-radius);
        double desiredE = projection.longitude(radius);
        double desiredW = projection.longitude(-radius);
        if (elevationMap != null && elevationMap.contains(desiredN, desiredW, desiredS, desiredE)) {
            return;
        }
        if (newElevationMap != null && newElevationMap.contains(desiredN, desiredW, desiredS, desiredE)) {
            return;
        }
        double latitudeNorth = projection.latitude(optimalRadius);
        double latitudeSouth = projection.latitude(-optimalRadius);
        double longitudeEast = projection.longitude(optimalRadius);
        double longitudeWest = projection.longitude(-optimalRadius);
        Log.d("Elevation", "Getting elevations in a " + radius + " m radius around " + latitude + " " + longitude);
        newElevationMap = new ElevationMap(latitudeNorth, latitudeSouth, longitudeEast, longitudeWest, executorService, parsingCompleteCallback);
    }

    /**
     * Builds a separate map that is not stored and has no callback, so finishing it never replaces
     * the active map. Note the argument order: north, south, east, west.
     */
    public synchronized ElevationMap getElevationMap(double north, double south, double east, double west)
    {
        return new ElevationMap(north, south, east, west, executorService, null);
    }

    /**
     * Returns NaN (NO_DATA) until an active map exists.
     */
    public synchronized double getHeight(double latitude, double longitude)
    {
        if (elevationMap != null) {
            return elevationMap.getHeight(latitude, longitude);
        }
        return Double.NaN;
    }

    // Returns { min elevation, max elevation }
    public double[] getMinAndMaxElevation()
    {
        // The field is read once into a local so that a concurrent swap cannot turn it null
        // between the check and the call; this method is not synchronized.
        ElevationMap elevationMap = this.elevationMap;
        if (elevationMap != null) {
            return elevationMap.getMinAndMaxElevation();
        }
        // With no map this yields {0, 0}, unlike getMinAndMaxHeightAlongPath, which gives {NaN,
        // NaN}.
        return new double[2];
    }

    public double[] getMinAndMaxHeightAlongPath(double startLatitude, double startLongitude, double endLatitude, double endLongitude)
    {
        ElevationMap elevationMap = this.elevationMap;
        if (elevationMap != null) {
            return elevationMap.getMinAndMaxHeightAlongPath(startLatitude, startLongitude, endLatitude, endLongitude);
        }
        return new double[] { Double.NaN, Double.NaN };
    }

    public synchronized boolean hasData()
    {
        if (elevationMap != null) {
            return elevationMap.hasData();
        }
        return false;
    }

    /**
     * Prefers the cached text, then the active map's description (cached on success), and falls
     * back to the localized no-data string.
     */
    public synchronized String getDescription()
    {
        if (description != null) {
            return description;
        }
        if (elevationMap != null) {
            description = elevationMap.getDescription();
            if (description != null) {
                return description;
            }
        }
        return StaticApp.getStr(R.string.elevation_no_data);
    }

    /**
     * Lists the integer south-west corners of every 1°×1° tile that the box touches, with
     * arguments in the order north, east, south, west. Example: north 46.2, south 45.1, west 6.5,
     * east 7.3 gives floors 45..46 and 6..7, so 4 tiles.
     */
    static int[][] getSrtmElevationMapSwCornerLatLngs(double north, double east, double south, double west)
    {
        int minLat = (int) Math.round(Math.floor(south));
        int maxLat = (int) Math.round(Math.floor(north));
        // The following loops move maxLng into the range [minLng, minLng+359], so a box that
        // crosses the antimeridian still counts forward. Example: west 179.5, east -179.5 gives
        // 179 and -180, which becomes 180, so 2 columns.
        int minLng = (int) Math.round(Math.floor(west));
        int maxLng = (int) Math.round(Math.floor(east));
        while (minLng < maxLng) maxLng -= 360;
        while (minLng > maxLng) maxLng += 360;
        // If south lies above north, the row count is zero or negative, so count is at most zero
        // and the empty array is returned.
        int count = (maxLat - minLat + 1) * (maxLng - minLng + 1);
        if (count > 0) {
            int[][] result = new int[count][2];
            int index = 0;
            for (int lat = minLat; lat <= maxLat; lat++) {
                for (int lng = minLng; lng <= maxLng; lng++) {
                    // The following three steps wrap the longitude into [-180, 180). Example: 180
                    // drops to -540, rises to 180, then becomes -180; 7 ends as 7.
                    int lng2 = lng;
                    while (lng2 >= -180) lng2 -= 360;
                    while (lng2 < 180) lng2 += 360;
                    lng2 -= 360;
                    result[index][0] = lat;
                    result[index][1] = lng2;
                    index++;
                }
            }
            return result;
        }
        return new int[0][2];
    }

    /**
     * Pads latitude to at least two digits and longitude to three, with the hemisphere letter in
     * front. Example: (-5, -72) gives "s05_w072_1arc_v3_bil.zip", and (45, 7) gives
     * "n45_e007_1arc_v3_bil.zip". Zero counts as n and e.
     */
    static String getBilZipFileName(int latitude, int longitude)
    {
        StringBuilder sb = new StringBuilder();
        if (latitude < 0) {
            sb.append('s');
            latitude = -latitude;
            if (latitude < 10) {
                sb.append('0');
            }
            sb.append(latitude);
        } else {
            sb.append('n');
            if (latitude < 10) {
                sb.append('0');
            }
            sb.append(latitude);
        }
        sb.append('_');
        if (longitude < 0) {
            sb.append('w');
            longitude = -longitude;
            if (longitude < 100) {
                sb.append('0');
            }
            if (longitude < 10) {
                sb.append('0');
            }
            sb.append(longitude);
        } else {
            sb.append('e');
            if (longitude < 100) {
                sb.append('0');
            }
            if (longitude < 10) {
                sb.append('0');
            }
            sb.append(longitude);
        }
        sb.append("_1arc_v3_bil.zip");
        return sb.toString();
    }

    /**
     * Exact, case-sensitive match against the latest directory snapshot. Files that arrived after
     * the last task run are not seen yet.
     */
    static boolean elevationFileIsDownloaded(String filename)
    {
        ArrayList<String> currentExistingElevationMapFiles = existingElevationMapFiles;
        for (int i = 0; i < currentExistingElevationMapFiles.size(); i++) {
            if (currentExistingElevationMapFiles.get(i).equals(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same values are returned by ElevationMapCoverage.coverageType, and the comparisons below
     * depend on that.
     */
    public static final int NO_COVERAGE = 0;
    public static final int PARTIAL_COVERAGE = 1;
    public static final int FULL_COVERAGE = 2;
    /**
     * Per tile: NO_COVERAGE counts as missing, PARTIAL_COVERAGE counts as covered without a file
     * check, and FULL_COVERAGE counts as covered only if its zip is in the directory. Example: two
     * full tiles, one on disk, gives PARTIAL_COVERAGE. An empty tile list has nothing missing, so
     * it returns FULL_COVERAGE.
     */
    public int getElevationMapCoverage(double north, double east, double south, double west)
    {
        int[][] swCornerLatLngs = getSrtmElevationMapSwCornerLatLngs(north, east, south, west);
        int numNoCoverage = 0;
        int numCoverage = 0;
        for (int i = 0; i < swCornerLatLngs.length; i++) {
            int latitude = swCornerLatLngs[i][0];
            int longitude = swCornerLatLngs[i][1];
            int coverageType = ElevationMapCoverage.coverageType(latitude, longitude);
            if (coverageType == NO_COVERAGE) {
                numNoCoverage++;
            } else if (coverageType == PARTIAL_COVERAGE) {
                numCoverage++;
            } else {
                String filename = getBilZipFileName(latitude, longitude);
                if (elevationFileIsDownloaded(filename)) {
                    numCoverage++;
                } else {
                    numNoCoverage++;
                }
            }
            
        }
        if (numNoCoverage > 0) {
            if (numCoverage > 0) {
                return PARTIAL_COVERAGE;
            }
            return NO_COVERAGE;
        }
        return FULL_COVERAGE;
    }

    /**
     * A failed entry stays in the list so the progress report can show its message and
     * downloadElevationMap can retry it.
     */
    void finishDownload(ElevationMapDownload download)
    {
        if (download.getFailureMessage() == null) {
            synchronized (downloads) {
                downloads.remove(download);
            }
        }
        checkForNewFiles();
    }

    /**
     * Only the pending map is told when one exists, since it is the one about to become active;
     * otherwise the active map is told.
     */
    public void checkForNewFiles()
    {
        ElevationMap newElevationMap = this.newElevationMap;
        if (newElevationMap != null) {
            newElevationMap.checkForNewFiles();
            return;
        }
        ElevationMap elevationMap = this.elevationMap;
        if (elevationMap != null) {
            elevationMap.checkForNewFiles();
        }
    }

    /**
     * Everything runs under the list lock, so two callers cannot both add an entry for the same
     * file. A running entry makes this return; a failed entry is reset and reused; a file already
     * on disk removes any stale entry and queues nothing.
     */
    public void downloadElevationMap(String filename)
    {
        // Initiate download in the background
        synchronized (downloads) {
            ElevationMapDownload download = null;
            for (int i = 0; i < downloads.size(); i++) {
                if (downloads.get(i).filename.equals(filename)) {
                    if (downloads.get(i).getFailureMessage() != null) {
                        // Retry
                        download = downloads.get(i);
                        download.setFailureMessage(null);
                        download.setDownloadedBytes(0);
                        download.setTotalBytes(0);
                    } else {
                        return;
                    }
                }
            }
            
            if (elevationFileIsDownloaded(filename)) {
                if (download != null) {
                    downloads.remove(download);
                }
                return;
            }
            
            if (download == null) {
                download = new ElevationMapDownload(filename);
                downloads.add(download);
            }
            
            // Submitted while still holding the lock; the job works on the same entry object that
            // the progress report reads.
            executorService.submit(new DownloadElevationMapRunnable(download));
        }
    }

    /**
     * For each offline map region, queues a download of every FULL_COVERAGE tile inside its bounds
     * that is not yet on disk. The listing result arrives through the callback, not on return.
     */
    public void downloadElevationMapsForOfflineSatelliteMaps()
    {
        OfflineManager.getInstance(StaticApp.getContext()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                if (offlineRegions == null) {
                    return;
                }
                for (int k = 0; k < offlineRegions.length; k++) {
                    OfflineRegion offlineRegion = offlineRegions[k];
                    com.mapbox.mapboxsdk.geometry.LatLngBounds bounds = offlineRegion.getDefinition().getBounds();
                    int[][] swCornerLatLngs = getSrtmElevationMapSwCornerLatLngs(bounds.getLatNorth(), bounds.getLonEast(), bounds.getLatSouth(), bounds.getLonWest());
                    for (int i = 0; i < swCornerLatLngs.length; i++) {
                        int latitude = swCornerLatLngs[i][0];
                        int longitude = swCornerLatLngs[i][1];
                        int coverageType = ElevationMapCoverage.coverageType(latitude, longitude);
                        if (coverageType == FULL_COVERAGE) {
                            String filename = getBilZipFileName(latitude, longitude);
                            if (!elevationFileIsDownloaded(filename)) {
                                downloadElevationMap(filename);
                            }
                        }
                    }
                }
            }
            
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Combines download state over the FULL_COVERAGE tiles in the box. Bytes are summed only for
     * running entries with a known, consistent total. Failures, unknown totals and tiles with no
     * entry mark the result as indeterminate.
     */
    public ElevationMapDownloadStatus getElevationMapDownloadProgress(double north, double east, double south, double west)
    {
        ElevationMapDownloadStatus downloadStatus = new ElevationMapDownloadStatus();

        int[][] swCornerLatLngs = getSrtmElevationMapSwCornerLatLngs(north, east, south, west);
        String failureMessage = null;
        for (int i = 0; i < swCornerLatLngs.length; i++) {
            int latitude = swCornerLatLngs[i][0];
            int longitude = swCornerLatLngs[i][1];
            if (ElevationMapCoverage.coverageType(latitude, longitude) == FULL_COVERAGE) {
                String filename = getBilZipFileName(latitude, longitude);

                // Check if have entry in list of downloads
                boolean gotDownload = false;
                synchronized (downloads) {
                    for (int downloadI = 0; downloadI < downloads.size(); downloadI++) {
                        ElevationMapDownload download = downloads.get(downloadI);
                        if (download.filename.equals(filename)) {
                            gotDownload = true;

                            // Check for download failure message
                            String downloadFailureMessage = download.getFailureMessage();
                            if (downloadFailureMessage != null) {
                                if (download.getTotalBytes() == 0) {
                                    downloadStatus.indeterminate = true;
                                }
                                // When several tiles have failed, the last one checked provides
                                // the message.
                                failureMessage = downloadFailureMessage;
                                // Skips the progress handling for this failed entry and continues
                                // with the remaining entries.
                                continue;
                            }

                            // Download in progress
                            downloadStatus.downloading = true;
                            long totalBytes = download.getTotalBytes();
                            long downloadedBytes = download.getDownloadedBytes();
                            // A total of zero or less means the size is not yet known. Downloaded
                            // bytes above the total would produce a ratio over 100%.
                            if (totalBytes <= 0 || downloadedBytes > totalBytes) {
                                downloadStatus.indeterminate = true;
                            } else {
                                downloadStatus.totalBytes += totalBytes;
                                downloadStatus.downloadedBytes += downloadedBytes;
                            }
                        }
                    }
                }
                // A missing entry means either the tile finished and was removed, or it was never
                // requested; no byte count exists for either case.
                if (!gotDownload) {
                    // Does not have any entry in list of downloads
                    downloadStatus.indeterminate = true;
                }
            }
        }
        // A failure message always takes priority. The byte-count text is used only when something
        // is downloading, nothing has failed and every tile's size is known. If nothing is
        // downloading and nothing has failed, status is left unset.
        if (downloadStatus.downloading) {
            if (downloadStatus.indeterminate) {
                if (failureMessage != null) {
                    downloadStatus.status = StaticApp.getStr(R.string.format_elevation_download_failed, failureMessage);
                } else {
                    downloadStatus.status = StaticApp.getStr(R.string.downloading_elevation);
                }
            } else {
                if (failureMessage != null) {
                    downloadStatus.status = StaticApp.getStr(R.string.format_elevation_download_failed, failureMessage);
                } else {
                    downloadStatus.status = StaticApp.getStr(R.string.format_downloading_elevation_bytes,
                            StaticApp.getInstance().unitFormatter.formatBytes(downloadStatus.downloadedBytes),
                            StaticApp.getInstance().unitFormatter.formatBytes(downloadStatus.totalBytes));
                }
            }
        } else if (failureMessage != null) {
            downloadStatus.status = StaticApp.getStr(R.string.format_elevation_download_failed, failureMessage);
        }
        return downloadStatus;
    }
    
    /**
     * Delegating to mdemar keeps the embedding valid across map swaps, because it receives each
     * new active map.
     */
    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface map, double altitude)
    {
        return mdemar.embed(map, altitude);
    }
    
    @Override
    public com.garleno.sharedlibrary.maps.LatLngBounds getLatLngBounds()
    {
        // With no active map, empty bounds are returned.
        ElevationMap elevationMap = this.elevationMap;
        if (elevationMap != null) {
            return elevationMap.getLatLngBounds();
        }
        return new com.garleno.sharedlibrary.maps.LatLngBounds();
    }
    
    @Override
    public void draw(Canvas canvas, MapCanvasProjection canvasProjection)
    {
        // Local copy, as in the other unsynchronized readers; nothing is drawn until a map exists.
        ElevationMap elevationMap = this.elevationMap;
        if (elevationMap != null) {
            elevationMap.draw(canvas, canvasProjection);
        }
    }

    public void drawElevationOnVideoFeed(CameraProjection projection, LatLngToMeters latLngToMeters, Canvas mapOverlayCanvas, RectF viewRectForMapOverlayCanvas, RectF dstInPlaneCoords, Paint paint)
    {
        // Does nothing until an active map exists.
        ElevationMap elevationMap = this.elevationMap;
        if (elevationMap != null) {
            elevationMap.drawElevationOnVideoFeed(projection, latLngToMeters, mapOverlayCanvas, viewRectForMapOverlayCanvas, dstInPlaneCoords, paint);
        }
    }

    public void projectBitmapOntoTerrain(PictureInPicturePosition pipPos, CameraProjection inactiveProjection, CameraProjection activeProjection, LatLngToMeters latLngToMeters, Bitmap bitmap, ProjectedBitmapAnnotation projectedBitmapAnnotation, int planeWidth, int planeHeight, int bitmapResolutionX, int bitmapResolutionY, int originalIndex)
    {
        // Does nothing until an active map exists; the arguments are passed on unchanged.
        ElevationMap elevationMap = this.elevationMap;
        if (elevationMap != null) {
            elevationMap.projectBitmapOntoTerrain(pipPos, inactiveProjection, activeProjection, latLngToMeters, bitmap, projectedBitmapAnnotation, planeWidth, planeHeight, bitmapResolutionX, bitmapResolutionY, originalIndex);
        }
    }

}
