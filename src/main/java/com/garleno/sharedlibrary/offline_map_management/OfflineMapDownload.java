/*
 * Starts a Mapbox offline tile download for a bounding box, zoom range and map style as soon as it
 * is constructed, and keeps its progress in fields that views can show. The constructor builds a
 * tile-pyramid region definition and JSON metadata, then hands both to OfflineManager. The
 * creation callback activates the region and installs an observer that updates the counts, message
 * and progress bar. On completion the observer hides the bar and starts the elevation map
 * download. bindViews attaches views at any time and restores the current state into them.
 * endProgress records a final message unless the download already completed.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.preferences.MapStyleEncoder;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class OfflineMapDownload
{
    // We use the Mapbox offline map manager to perform the actual image downloads.
    // This class is used to represent a download of a set of satellite map images.

    long creationTime;
    /**
     * True until Mapbox reports a required resource count that is both precise and non-zero.
     */
    boolean indeterminate;
    /**
     * Cleared by endProgress on completion, error or tile-limit overrun; nothing here sets it back
     * to true.
     */
    boolean downloading;
    String message;
    long requiredResources;
    long completedResources;
    long completedTiles;
    LatLngBounds regionBounds;
    double minZoom;
    double maxZoom;
    int mapStyle;

    /**
     * Both views stay null until bindViews, and every update checks for null before touching them.
     */
    TextView messageView = null;
    ProgressBar downloadProgress = null;

    /**
     * Once true, endProgress returns at once, so a later error report cannot overwrite the
     * completion message.
     */
    boolean downloadComplete = false;

    OfflineMapDownload (LatLngBounds regionBounds, double minZoom, double maxZoom, int mapStyle)
    {
        // Serves as the lookup key in OfflineMapDownloadManager.getDownload and is also written
        // into the region metadata.
        creationTime = System.currentTimeMillis();
        indeterminate = true;
        downloading = true;
        message = StaticApp.getStr(R.string.downloading_images);
        requiredResources = 0;
        completedResources = 0;
        completedTiles = 0;

        this.regionBounds = regionBounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.mapStyle = mapStyle;

        OfflineTilePyramidRegionDefinition regionDefinition = new OfflineTilePyramidRegionDefinition(
                MapStyleEncoder.getMapboxMapStyle(mapStyle),
                regionBounds,
                minZoom,
                maxZoom,
                StaticApp.getInstance().getResources().getDisplayMetrics().density);

        // If building the JSON throws, the region is created with null metadata.
        byte[] regionMetadata = null;
        try {
            JSONObject metadata = new JSONObject();
            metadata.put(JSON_FIELD_CREATION_TIME, creationTime);
            metadata.put(JSON_FIELD_STYLE, mapStyle);
            String s = metadata.toString();
            regionMetadata = s.getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            //ignore.
        }

        // downloadCallback is a field initializer, and Java runs those before the constructor
        // body, so it is already set here.
        OfflineManager.getInstance(StaticApp.getContext()).createOfflineRegion(regionDefinition, regionMetadata, downloadCallback);
    }

    private OfflineManager.CreateOfflineRegionCallback downloadCallback = new OfflineManager.CreateOfflineRegionCallback() {
        @Override public void onCreate(OfflineRegion offlineRegion) {
            // Start the download and track its progress.
            offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
            offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                @Override public void onStatusChanged(OfflineRegionStatus status) {
                    requiredResources = status.getRequiredResourceCount();
                    completedResources = status.getCompletedResourceCount();
                    completedTiles = status.getCompletedTileCount();

                    // For example, a precise count of 0 still counts as indeterminate, which keeps
                    // the code from using 0 as the bar maximum.
                    indeterminate = !(status.isRequiredResourceCountPrecise() && requiredResources != 0);

                    // Completion is either Mapbox's own flag or precise counts that match, such as
                    // 500 of 500 resources.
                    if (status.isComplete() || ((!indeterminate) && requiredResources == completedResources)) {
                        // Download complete
                        endProgress(StaticApp.getStr(R.string.images_download_complete));
                        // Set after endProgress so that the completion message is written first;
                        // the flag then blocks any later message changes.
                        downloadComplete = true;

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        // Download elevation data after satellite images
                        StaticApp.getInstance().elevationMapManager.downloadElevationMapsForOfflineSatelliteMaps();
                    }
                    else {
                        if (indeterminate) {
                            message = StaticApp.getStr(R.string.downloading_images);
                            if (messageView != null) {
                                messageView.setText(message);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setIndeterminate(true);
                                // With no precise total, the bar spins, and its maximum and
                                // progress are reset to fixed values.
                                downloadProgress.setMax(1000);
                                downloadProgress.setProgress(0);
                            }
                        } else {
                            message = StaticApp.getStr(R.string.format_downloading_images_resources, status.getCompletedResourceCount(), status.getRequiredResourceCount(), status.getCompletedTileCount());
                            if (messageView != null) {
                                messageView.setText(message);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setIndeterminate(false);
                                // The counts are longs and are cast to int for the ProgressBar
                                // API.
                                downloadProgress.setMax((int) requiredResources);
                                downloadProgress.setProgress((int) completedResources);
                            }
                        }
                    }
                }
                @Override public void onError(OfflineRegionError error) {
                    endProgress(StaticApp.getStr(R.string.format_image_download_failed, error.getMessage()));
                }
                @Override public void mapboxTileCountLimitExceeded(long limit) {
                    endProgress(StaticApp.getStr(R.string.format_mapbox_tile_count_limit_exceeded, limit));
                }
            });
        }
        // Region creation failed, so no observer is installed and this message is final.
        @Override public void onError(String error) {
            endProgress(StaticApp.getStr(R.string.format_image_download_failed, error));
        }
    };

    /**
     * Either view may be null; the cached message and progress are applied to whichever is given.
     */
    void bindViews (TextView messageView, ProgressBar downloadProgress)
    {
        this.messageView = messageView;
        this.downloadProgress = downloadProgress;

        if (this.messageView != null) {
            this.messageView.setText(this.message);
        }

        if (this.downloadProgress != null) {
            // A completed download keeps the bar hidden; otherwise the bar is shown in
            // indeterminate or counted form to match the last status.
            this.downloadProgress.setVisibility(this.downloadComplete ? View.GONE : View.VISIBLE);
            if (this.downloadComplete) {
                // Completed downloads keep the bar hidden.
            } else if (this.indeterminate) {
                this.downloadProgress.setIndeterminate(true);
            } else {
                this.downloadProgress.setIndeterminate(false);
                this.downloadProgress.setMax((int)this.requiredResources);
                this.downloadProgress.setProgress((int)this.completedResources);
            }
        }
    }

    /**
     * Sets the final message but leaves the progress bar's visibility unchanged.
     */
    private void endProgress(final String message) {
        if (downloadComplete) {
            return;
        }
        this.downloading = false;
        this.indeterminate = false;
        this.message = message;
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    /**
     * These keys name the fields of the metadata JSON that is stored with each region.
     */
    static final String JSON_FIELD_CREATION_TIME = "FIELD_CREATION_TIME";
    static final String JSON_FIELD_REGION_NAME = "REGION_NAME";
    static final String JSON_FIELD_STYLE = "FIELD_STYLE";
}
