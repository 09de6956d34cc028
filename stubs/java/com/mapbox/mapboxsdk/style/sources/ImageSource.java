// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.style.sources;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.geometry.LatLngQuad;

public class ImageSource extends Source {
    public final LatLngQuad quad;
    public final Bitmap bitmap;

    public ImageSource(String id, LatLngQuad quad, Bitmap bitmap) {
        super(id);
        this.quad = quad;
        this.bitmap = bitmap;
    }
}
