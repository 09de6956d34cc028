/*
 * Lists the stored Mapbox offline regions as expandable rows, each with listeners to open the
 * region in a viewer, delete it or rename it, and refreshes each row's text and download progress
 * on every periodic render. The static offlineRegions array and the lists offlineRegionInfos and
 * offlineMapRows are matched by position and are only changed while holding the offlineMapRows
 * lock. Setting failedToGetOfflineMaps asks for a new listing: the next render() clears it and
 * calls listOfflineRegions. The listing callback then adds any missing rows, re-adds one row per
 * region and re-parses each region's JSON metadata. OfflineMapViewerActivity reads the static
 * array by the index passed in its intent.
 */
package com.garleno.sharedlibrary.offline_map_management;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.elevation_map.ElevationMapDownloadStatus;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.OfflineMapRow;
import com.garleno.sharedlibrary.units.LatLngFormatter;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public class OfflineMapManagerActivity extends PeriodicRenderingActivity {
    /**
     * Static so the viewer activity can look up a region by index; each successful listing
     * replaces the whole array.
     */
    public static OfflineRegion[] offlineRegions = new OfflineRegion[0];
    ExpandableRowListView list;
    OfflineManager offlineManager;
    /**
     * Works as a refresh request: it is set on resume, on a listing error, after a delete and
     * after a rename, and render() clears it before asking for a new listing.
     */
    boolean failedToGetOfflineMaps = false;
    /**
     * Reused projection, recentred on each region in reset() to measure that region's area.
     */
    private LatLngToMeters lltm = new LatLngToMeters(0, 0);
    /**
     * Both lists are filled by position alongside offlineRegions and never shrink, so they can be
     * longer than the current array; code indexing them checks the index against
     * offlineRegions.length first.
     */
    private final ArrayList<OfflineRegionInfo> offlineRegionInfos = new ArrayList<>();
    private final ArrayList<OfflineMapRow> offlineMapRows = new ArrayList<>();

    /**
     * Display-ready values for one region, all recomputed from the OfflineRegion by reset().
     */
    class OfflineRegionInfo {
        boolean deleting;
        String areaString;
        double area;
        double latNorth;
        double latSouth;
        double lngEast;
        double lngWest;
        String highOrStandardDefinition;
        String regionName;
        String mapStyle;
        int mapStyleCode;
        long creationTime;
        String defaultName;

        /**
         * Decodes the metadata bytes as UTF-8 JSON with the keys written by getNewMetadata, then
         * derives the style label, bounds, definition label, area and a coordinate-based default
         * name.
         */
        void reset(OfflineRegion offlineRegion) {
            String metadata = new String(offlineRegion.getMetadata(),StandardCharsets.UTF_8);
            regionName = null;
            mapStyleCode = -1;
            creationTime = 0;
            deleting = false;

            // Any JSON failure is swallowed, so a region with missing or malformed metadata still
            // shows, with a null name, style code -1 and creation time 0.
            try {
                JSONObject jsonObject = new JSONObject(metadata);
                if(jsonObject.has("REGION_NAME"))
                    regionName = jsonObject.getString("REGION_NAME");
                if(jsonObject.has("FIELD_STYLE"))
                    mapStyleCode = jsonObject.getInt("FIELD_STYLE");
                if(jsonObject.has("FIELD_CREATION_TIME"))
                    creationTime = jsonObject.getLong("FIELD_CREATION_TIME");
            }catch(Exception e) {}

            // Style codes match the values stored under FIELD_STYLE; -1 and any unlisted code show
            // as unknown.
            if(mapStyleCode == 2)
                mapStyle = StaticApp.getStr(R.string.mapbox_satellite);
            else if(mapStyleCode == 0)
                mapStyle = StaticApp.getStr(R.string.mapbox_satellite_streets);
            else if(mapStyleCode == 3)
                mapStyle = StaticApp.getStr(R.string.mapbox_streets);
            else if(mapStyleCode == 1)
                mapStyle = StaticApp.getStr(R.string.mapbox_outdoors);
            else
                mapStyle = StaticApp.getStr(R.string.unknown);

            OfflineRegionDefinition definition = offlineRegion.getDefinition();
            LatLngBounds bounds = definition.getBounds();
            latNorth = bounds.getLatNorth();
            latSouth = bounds.getLatSouth();
            lngEast = bounds.getLonEast();
            lngWest = bounds.getLonWest();

            // Starts as standard definition, and only a tile-pyramid definition can switch it to
            // high definition.
            highOrStandardDefinition = StaticApp.getStr(R.string.standard_definition);
            if(definition instanceof OfflineTilePyramidRegionDefinition) {
                double maxZoom = ((OfflineTilePyramidRegionDefinition) definition).getMaxZoom();
                // Width of one tile in degrees at the maximum zoom, 360 / 2^maxZoom: zoom 14 gives
                // about 0.022 degrees and zoom 16 about 0.0055. Multiplied by lngLength at the mid
                // latitude, the result is compared with 100 to pick the label.
                double overzoomedTileSize = 360f / Math.pow(2, maxZoom);
                if(LatLngToMeters.lngLength((latNorth+latSouth)/2.0)*overzoomedTileSize <= 100.0)
                    highOrStandardDefinition = StaticApp.getStr(R.string.high_definition);
            }

            double south = bounds.getLatSouth();
            double north = bounds.getLatNorth();
            double west = bounds.getLonWest();
            double east = bounds.getLonEast();
            double centerLat = (north+south)/2.0;
            double centerLng = (east+west)/2.0;

            // Recentring first makes x and y relative to this region's centre, so the product of
            // width and height is the rectangle's area in the projection's units, which formatArea
            // then formats.
            lltm.updateCenter(centerLat, centerLng);
            area = (lltm.x(east)-lltm.x(west))*(lltm.y(north)-lltm.y(south));

            // Shown as the row title and hint when the metadata has no REGION_NAME.
            defaultName = LatLngFormatter.formatLat(centerLat) + ", " + LatLngFormatter.formatLng(centerLng);
            areaString = StaticApp.getInstance().unitFormatter.formatArea(area);
        }
    }

    // Offline map settings object format
    // ---------
    // REGION_NAME - user name for offline region
    // FIELD_STYLE - map style
    // FIELD_CREATION_TIME - time that the region was created
    // ---------

    static byte[] getNewMetadata(String name,long creationTime,int style) {
        // Builds the JSON read by reset(), leaving out REGION_NAME when name is null; returns null
        // if building or encoding throws.
        byte[] newMetadata = null;
        String jsonString;

        try {
            JSONObject jsonObject = new JSONObject();
            if(name != null) {
                jsonObject.put("REGION_NAME",name);
            }
            // The creation time is also the key for offlineMapDownloadManager.getDownload, so it
            // must be kept unchanged across renames to keep a region matched to its download
            // progress.
            jsonObject.put("FIELD_CREATION_TIME", creationTime);
            jsonObject.put("FIELD_STYLE", style);
            jsonString = jsonObject.toString();
            newMetadata = jsonString.getBytes(StandardCharsets.UTF_8);
        }catch(Exception e) {}

        return newMetadata;
    }

    // List offline regions
    OfflineManager.ListOfflineRegionsCallback listOfflineRegionsCallback = new OfflineManager.ListOfflineRegionsCallback() {
        // Runs after listOfflineRegions finishes. A null result leaves the previous rows and array
        // untouched.
        @Override
        public void onList(OfflineRegion[] offlineRegionsLocal) {
            if(offlineRegionsLocal != null) {
                list.minimizeAllRows();
                synchronized (offlineMapRows) {
                    offlineRegions = offlineRegionsLocal;
                    // Rows are only created for positions beyond those already built and are
                    // reused after that. Each listener is therefore bound to a position, not a
                    // region, and acts on whichever region currently sits at that index.
                    for (int i = offlineMapRows.size(); i < offlineRegions.length; i++) {
                        offlineMapRows.add(list.addOfflineMapRow(
                            new View.OnClickListener() {
                                private int index;
                                // Stores the loop index in the anonymous listener, because the
                                // loop variable i cannot be captured directly.
                                View.OnClickListener initialize(int index) {
                                    this.index = index;
                                    return this;
                                }

                                @Override
                                public void onClick(View v) {
                                    LatLngBounds bounds = null;
                                    synchronized (offlineMapRows) {
                                        // The array may have shrunk since the row was built, for
                                        // example after a delete, so a stale index simply does
                                        // nothing.
                                        if(index < offlineRegions.length)
                                            bounds = offlineRegions[index].getDefinition().getBounds();
                                    }

                                    if(bounds != null) {
                                        Intent intent = new Intent(OfflineMapManagerActivity.this, OfflineMapViewerActivity.class);
                                        // The viewer looks the region up in offlineRegions by
                                        // region_index.
                                        intent.putExtra("region_index", index);
                                        intent.putExtra("lat_north", bounds.getLatNorth());
                                        intent.putExtra("lat_south", bounds.getLatSouth());
                                        intent.putExtra("lng_east", bounds.getLonEast());
                                        intent.putExtra("lng_west", bounds.getLonWest());
                                        startActivity(intent);
                                    }
                                }
                            }.initialize(i),new View.OnClickListener() {
                                private int index;
                                View.OnClickListener initialize(int index) {
                                    this.index = index;
                                    return this;
                                }

                                @Override
                                public void onClick(View v) {
                                    OfflineRegion offlineRegionToDelete = null;
                                    synchronized (offlineMapRows) {
                                        if(index < offlineRegions.length) {
                                            offlineRegionToDelete = offlineRegions[index];
                                            // Makes render() show the deleting state for this row
                                            // until a new listing rebuilds the info.
                                            offlineRegionInfos.get(index).deleting = true;
                                            offlineRegionToDelete.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                                                @Override
                                                public void onDelete() {
                                                    // A finished delete requests a new listing; the
                                                    // shorter array then leaves the last row out when
                                                    // rows are re-added.
                                                    failedToGetOfflineMaps = true;
                                                }

                                                @Override
                                                public void onError(String error) {

                                                }
                                            });
                                        }
                                    }
                                }
                            }.initialize(i),
                            new View.OnClickListener() {
                                private int index;
                                View.OnClickListener initialize(int index) {
                                    this.index = index;
                                    return this;
                                }

                                @Override
                                public void onClick(View v) {
                                    synchronized (offlineMapRows) {
                                        if(index < offlineRegions.length) {
                                            OfflineRegion offlineRegion = offlineRegions[index];
                                            OfflineRegionInfo offlineRegionInfo = offlineRegionInfos.get(index);
                                            OfflineMapRow offlineMapRow = offlineMapRows.get(index);

                                            // Empty text skips the rename, but the row's edits are
                                            // discarded and a new listing is requested in either
                                            // case.
                                            String newName = offlineMapRow.titleEditText.getText().toString();
                                            if(offlineRegion != null && newName.length() > 0) {
                                                // Keeps the stored creation time and style code so
                                                // that only the name changes.
                                                offlineRegion.updateMetadata(getNewMetadata(newName, offlineRegionInfo.creationTime, offlineRegionInfo.mapStyleCode), new OfflineRegion.OfflineRegionUpdateMetadataCallback() {
                                                    @Override
                                                    public void onUpdate(byte[] metadata) {
                                                        failedToGetOfflineMaps = true;
                                                    }

                                                    @Override
                                                    public void onError(String error) {
                                                        failedToGetOfflineMaps = true;
                                                    }
                                                });
                                            }

                                            offlineMapRow.cancelChanges();
                                            failedToGetOfflineMaps = true;
                                        }
                                    }
                                }
                            }.initialize(i)));
                        // Left empty here; the loop below fills every info through reset().
                        offlineRegionInfos.add(new OfflineRegionInfo());
                    }

                    // Detaching everything and re-adding only the first offlineRegions.length rows
                    // hides rows left over from a longer earlier listing.
                    list.removeAllRows();
                    for (int i = 0; i < offlineRegions.length; i++) {
                        list.readdRow(offlineMapRows.get(i));
                        offlineRegionInfos.get(i).reset(offlineRegions[i]);

                        // Downloads are matched by creation time; rows whose tile download has not
                        // finished are expanded so their progress is visible.
                        OfflineMapDownload download = StaticApp.getInstance().offlineMapDownloadManager.getDownload(offlineRegionInfos.get(i).creationTime);
                        if(download != null && !download.downloadComplete)
                            offlineMapRows.get(i).expand();
                    }
                }
            }
        }

        @Override
        public void onError(String error) {
            // Requests another attempt, so a failing listing is retried on the next render.
            failedToGetOfflineMaps = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_manager);

        // OfflineManager is used by render() to request the asynchronous region listing.
        offlineManager = OfflineManager.getInstance(this);
        list = findViewById(R.id.offline_map_list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forces a new listing each time the screen returns, so regions added from the bounds
        // screen or changed elsewhere appear.
        failedToGetOfflineMaps = true;
    }

    /**
     * Reused for every row description so each frame does not allocate a new builder.
     */
    private StringBuilder sb = new StringBuilder();
    @Override
    protected void render() {
        // Clearing the flag before the request stops a new request each frame while the
        // asynchronous callback is still pending.
        if(failedToGetOfflineMaps) {
            failedToGetOfflineMaps = false;
            offlineManager.listOfflineRegions(listOfflineRegionsCallback);
        }

        synchronized (offlineMapRows) {
            for (int i = 0; i < offlineRegions.length; i++) {
                // Skips any position that does not have an info object yet.
                if (i >= offlineRegionInfos.size())
                    continue;

                OfflineRegion offlineRegion = offlineRegions[i];
                final OfflineRegionInfo offlineRegionInfo = offlineRegionInfos.get(i);
                final OfflineMapRow row = offlineMapRows.get(i);

                if (offlineRegionInfo.regionName != null) {
                    row.setTitle(offlineRegionInfo.regionName);
                    row.titleEditText.setHint(offlineRegionInfo.regionName);
                } else {
                    row.setTitle(offlineRegionInfo.defaultName);
                    row.titleEditText.setHint(offlineRegionInfo.defaultName);
                }

                // Coverage 0, 1 and 2 map to none, partial and full elevation data; any other
                // value is shown as none.
                int coverage = StaticApp.getInstance().elevationMapManager.getElevationMapCoverage(offlineRegionInfo.latNorth, offlineRegionInfo.lngEast, offlineRegionInfo.latSouth, offlineRegionInfo.lngWest);
                String coverageString;
                if(coverage == 0)
                    coverageString = StaticApp.getStr(R.string.no_elevation_data);
                else if(coverage == 1)
                    coverageString = StaticApp.getStr(R.string.partial_elevation_data);
                else if(coverage == 2)
                    coverageString = StaticApp.getStr(R.string.full_elevation_data);
                else
                    coverageString = StaticApp.getStr(R.string.no_elevation_data);

                sb.setLength(0);
                // Produces text of the form "<area>, <definition> <style>, <coverage>".
                sb.append(offlineRegionInfo.areaString).append(", ").append(offlineRegionInfo.highOrStandardDefinition).append(" ").append(offlineRegionInfo.mapStyle).append(", ").append(coverageString);
                row.setDescription(sb.toString());

                OfflineMapDownload download = StaticApp.getInstance().offlineMapDownloadManager.getDownload(offlineRegionInfo.creationTime);
                // With no download for this creation time, both the tile progress bar and its text
                // are hidden.
                if (download == null) {
                    row.tileDownloadProgress.setVisibility(View.GONE);
                    row.tileDownloadDescription.setVisibility(View.GONE);
                } else {
                    row.tileDownloadDescription.setText(download.message);
                    if (download.downloadComplete) {
                        row.tileDownloadProgress.setVisibility(View.GONE);
                    } else {
                        if (download.indeterminate) {
                            row.tileDownloadProgress.setIndeterminate(true);
                        } else {
                            row.tileDownloadProgress.setIndeterminate(false);
                            // Uses the resource counts directly as the bar's maximum and progress,
                            // cast to int.
                            row.tileDownloadProgress.setMax((int) download.requiredResources);
                            row.tileDownloadProgress.setProgress((int) download.completedResources);
                        }
                        row.tileDownloadProgress.setVisibility(View.VISIBLE);
                    }
                    row.tileDownloadDescription.setVisibility(View.VISIBLE);
                }

                ElevationMapDownloadStatus elevationDownloadStatus = StaticApp.getInstance().elevationMapManager.getElevationMapDownloadProgress(offlineRegionInfo.latNorth, offlineRegionInfo.lngEast, offlineRegionInfo.latSouth, offlineRegionInfo.lngWest);
                if (elevationDownloadStatus.status != null) {
                    row.elevationDownloadDescription.setText(elevationDownloadStatus.status);
                    row.elevationDownloadDescription.setVisibility(View.VISIBLE);

                    if (elevationDownloadStatus.downloading) {
                        row.elevationDownloadProgress.setVisibility(View.VISIBLE);

                        if (elevationDownloadStatus.indeterminate)
                            row.elevationDownloadProgress.setIndeterminate(true);
                        else {
                            row.elevationDownloadProgress.setIndeterminate(false);
                            row.elevationDownloadProgress.setMax(1000);
                            // Scales progress to parts per thousand: 3,000,000 of 12,000,000 bytes
                            // gives 3,000,000 × 1000 / 12,000,000 = 250. Multiplying as a long
                            // before dividing keeps the fraction from truncating to 0.
                            row.elevationDownloadProgress.setProgress((int) ((elevationDownloadStatus.downloadedBytes * 1000L) / elevationDownloadStatus.totalBytes));
                        }
                    } else
                        row.elevationDownloadProgress.setVisibility(View.GONE);
                } else {
                    row.elevationDownloadDescription.setVisibility(View.GONE);
                    row.elevationDownloadProgress.setVisibility(View.GONE);
                }

                // The deleting flag is set by the delete listener; while it is set, the row's
                // buttons are replaced by an indeterminate progress bar.
                if (offlineRegionInfo.deleting) {
                    row.buttonRow.setVisibility(View.GONE);
                    row.deleteDescription.setText(StaticApp.getStr(R.string.deleting_offline_region));
                    row.deleteProgress.setIndeterminate(true);
                    row.deleteDescription.setVisibility(View.VISIBLE);
                    row.deleteProgress.setVisibility(View.VISIBLE);
                } else {
                    row.deleteDescription.setVisibility(View.GONE);
                    row.deleteProgress.setVisibility(View.GONE);
                    row.buttonRow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Opens the screen for choosing new region bounds; the new region appears through the listing
     * that onResume requests on return.
     */
    public void onClickNewOfflineRegion(View view) {
        startActivity(new Intent(OfflineMapManagerActivity.this,SpecifyRegionBoundsActivity.class));
    }
}
