// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.util.AttributeSet;

public class MapboxMapOptions {
    public boolean compassEnabled = true;
    public double minZoomPreference = 0;

    public static MapboxMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return new MapboxMapOptions();
    }

    public MapboxMapOptions compassEnabled(boolean enabled) { compassEnabled = enabled; return this; }
    public MapboxMapOptions minZoomPreference(double zoom) { minZoomPreference = zoom; return this; }
}
