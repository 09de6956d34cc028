// Stand-in for the Mapbox Maps SDK for Android offline manager (the real one needs the native
// renderer): regions live in memory, and a download walks through the region's tile pyramid.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {
    private final String reason, message;

    public OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() { return reason; }
    public String getMessage() { return message; }
}
