// Stand-in for the Mapbox Maps SDK for Android offline manager (the real one needs the native
// renderer): regions live in memory, and a download walks through the region's tile pyramid.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();
}
