// Stand-in for the Mapbox Maps SDK for Android offline manager (the real one needs the native
// renderer): regions live in memory, and a download walks through the region's tile pyramid.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class OfflineManager {
    private static OfflineManager instance;
    static final ArrayList<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);
        void onError(String error);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);
        void onError(String error);
    }

    /**
     * The context goes unused in this stub, while the real manager takes the application context
     * from it.
     */
    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) instance = new OfflineManager();
        return instance;
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, final CreateOfflineRegionCallback callback) {
        final OfflineRegion region = new OfflineRegion(nextId++, definition, metadata);
        regions.add(region);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCreate(region);
            }
        });
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        final OfflineRegion[] snapshot = regions.toArray(new OfflineRegion[0]);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onList(snapshot);
            }
        });
    }
}
