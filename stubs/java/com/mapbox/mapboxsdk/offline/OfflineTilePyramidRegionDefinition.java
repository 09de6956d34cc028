// Stand-in for the Mapbox Maps SDK for Android offline manager (the real one needs the native
// renderer): regions live in memory, and a download walks through the region's tile pyramid.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom, maxZoom;
    private final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    public LatLngBounds getBounds() { return bounds; }
    public double getMinZoom() { return minZoom; }
    public double getMaxZoom() { return maxZoom; }
    public String getStyleURL() { return styleURL; }
    public float getPixelRatio() { return pixelRatio; }

    /**
     * Web Mercator tiles covering the bounds at each whole zoom from minZoom to maxZoom.
     */
    long tileCount() {
        long count = 0;
        for (int z = (int) Math.floor(minZoom); z <= (int) Math.ceil(maxZoom); z++) {
            long x0 = tileX(bounds.getLonWest(), z), x1 = tileX(bounds.getLonEast(), z);
            long y0 = tileY(bounds.getLatNorth(), z), y1 = tileY(bounds.getLatSouth(), z);
            count += (Math.abs(x1 - x0) + 1) * (Math.abs(y1 - y0) + 1);
        }
        return count;
    }

    private static long tileX(double lon, int z) {
        return (long) Math.min((1L << z) - 1, Math.floor((lon + 180) / 360 * (1L << z)));
    }

    private static long tileY(double lat, int z) {
        double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return (long) Math.min((1L << z) - 1, Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1L << z)));
    }
}
