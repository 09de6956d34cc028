// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    public boolean allGesturesEnabled = true;
    public int[] compassMargins = new int[4], attributionMargins = new int[4], logoMargins = new int[4];

    public void setAllGesturesEnabled(boolean enabled) { allGesturesEnabled = enabled; }
    public void setCompassMargins(int l, int t, int r, int b) { compassMargins = new int[]{l, t, r, b}; }
    public void setAttributionMargins(int l, int t, int r, int b) { attributionMargins = new int[]{l, t, r, b}; }
    public void setLogoMargins(int l, int t, int r, int b) { logoMargins = new int[]{l, t, r, b}; }
}
