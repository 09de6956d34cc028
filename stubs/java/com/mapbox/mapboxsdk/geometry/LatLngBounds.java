// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double latNorth, lonEast, latSouth, lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() { return latNorth; }
    public double getLatSouth() { return latSouth; }
    public double getLonEast() { return lonEast; }
    public double getLonWest() { return lonWest; }
}
