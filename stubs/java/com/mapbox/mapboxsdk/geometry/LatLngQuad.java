// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.geometry;

public class LatLngQuad {
    public final LatLng topLeft, topRight, bottomRight, bottomLeft;

    public LatLngQuad(LatLng topLeft, LatLng topRight, LatLng bottomRight, LatLng bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }
}
