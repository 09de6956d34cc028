/*
 * Records each OfflineMapDownload it starts so that a download can be found again by its creation
 * time.
 */
package com.garleno.sharedlibrary.offline_map_management;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;

public class OfflineMapDownloadManager
{
    private ArrayList<OfflineMapDownload> downloads = new ArrayList<>();

    OfflineMapDownload downloadNewRegion(LatLngBounds regionBounds, double minZoom, double maxZoom, int mapStyle)
    {
        OfflineMapDownload newDownload = new OfflineMapDownload(regionBounds, minZoom, maxZoom, mapStyle);
        downloads.add(newDownload);
        return newDownload;
    }

    OfflineMapDownload getDownload(long creationTime)
    {
        // Searches newest first, so when two downloads share a creation millisecond the later one
        // is returned; returns null when none match.
        for (int i = downloads.size()-1; i >= 0; --i) {
            OfflineMapDownload download = downloads.get(i);
            if (download.creationTime == creationTime) {
                return download;
            }
        }
        return null;
    }
}
