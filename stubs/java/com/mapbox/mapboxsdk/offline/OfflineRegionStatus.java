// Stand-in for the Mapbox Maps SDK for Android offline manager (the real one needs the native
// renderer): regions live in memory, and a download walks through the region's tile pyramid.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final int downloadState;
    private final long completedResourceCount, completedResourceSize, completedTileCount, completedTileSize, requiredResourceCount;
    private final boolean requiredResourceCountIsPrecise;

    public OfflineRegionStatus(int downloadState, long completedResourceCount, long completedResourceSize, long completedTileCount, long completedTileSize, long requiredResourceCount, boolean requiredResourceCountIsPrecise) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.completedResourceSize = completedResourceSize;
        this.completedTileCount = completedTileCount;
        this.completedTileSize = completedTileSize;
        this.requiredResourceCount = requiredResourceCount;
        this.requiredResourceCountIsPrecise = requiredResourceCountIsPrecise;
    }

    public boolean isComplete() { return completedResourceCount >= requiredResourceCount; }
    public int getDownloadState() { return downloadState; }
    public long getCompletedResourceCount() { return completedResourceCount; }
    public long getCompletedTileCount() { return completedTileCount; }
    public long getRequiredResourceCount() { return requiredResourceCount; }
    public boolean isRequiredResourceCountPrecise() { return requiredResourceCountIsPrecise; }
}
