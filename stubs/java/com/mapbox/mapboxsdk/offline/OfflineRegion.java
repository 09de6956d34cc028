// Stand-in for the Mapbox Maps SDK for Android offline manager (the real one needs the native
// renderer): regions live in memory, and a download walks through the region's tile pyramid.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    /**
     * Tiles "fetched" per progress step.
     */
    static final int TILES_PER_STEP = 50;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);
        void onError(OfflineRegionError error);
        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();
        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);
        void onError(String error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long id;
    private final OfflineRegionDefinition definition;
    private byte[] metadata;
    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;
    private long completedTiles = 0;
    private boolean deleted = false;

    public OfflineRegion(long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.id = id;
        this.definition = definition;
        this.metadata = metadata == null ? new byte[0] : metadata;
    }

    public long getID() { return id; }
    public OfflineRegionDefinition getDefinition() { return definition; }
    public byte[] getMetadata() { return metadata; }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /**
     * Active: progress reaches the observer step by step on the main looper until every tile of
     * the pyramid is complete.
     */
    public void setDownloadState(int state) {
        downloadState = state;
        if (state == STATE_ACTIVE) handler.post(step);
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (deleted || downloadState != STATE_ACTIVE) return;
            long required = definition instanceof OfflineTilePyramidRegionDefinition ? ((OfflineTilePyramidRegionDefinition) definition).tileCount() : 1;
            completedTiles = Math.min(required, completedTiles + TILES_PER_STEP);
            if (completedTiles >= required) downloadState = STATE_INACTIVE;
            if (observer != null) {
                // Sizes here are a fixed 1024 bytes per tile, and the resource count equals the
                // tile count. The real SDK reports actual bytes and also counts style, sprite and
                // glyph resources.
                observer.onStatusChanged(new OfflineRegionStatus(downloadState, completedTiles, completedTiles * 1024, completedTiles, completedTiles * 1024, required, true));
            }
            if (downloadState == STATE_ACTIVE) handler.postDelayed(this, 10);
        }
    };

    public void delete(final OfflineRegionDeleteCallback callback) {
        if (deleted) return;
        deleted = true;
        OfflineManager.regions.remove(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDelete();
            }
        });
    }

    public void updateMetadata(final byte[] newMetadata, final OfflineRegionUpdateMetadataCallback callback) {
        metadata = newMetadata;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onUpdate(newMetadata);
            }
        });
    }
}
