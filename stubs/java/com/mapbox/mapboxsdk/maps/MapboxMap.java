// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Keeps the style, the latest camera and the UI settings. A 512 dp tile spans the world at zoom
 * 0, as in the real SDK, so the zoom that fits bounds follows from the view's width.
 */
public class MapboxMap {
    private final UiSettings uiSettings = new UiSettings();
    private final float widthDp;
    public Style style;
    public CameraPosition cameraPosition;
    public double minZoomPreference;

    MapboxMap(float widthDp) {
        this.widthDp = widthDp;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setStyle(String url, final Style.OnStyleLoaded onStyleLoaded) {
        style = new Style(url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onStyleLoaded.onStyleLoaded(style);
            }
        });
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, double bearing, double tilt) {
        double spanDegrees = bounds.getLonEast() - bounds.getLonWest();
        if (spanDegrees <= 0) spanDegrees += 360;
        double zoom = Math.log(Math.max(widthDp, 1) / 512.0 * 360.0 / spanDegrees) / Math.log(2);
        return new CameraPosition.Builder().zoom(zoom).bearing(bearing).tilt(tilt).build();
    }

    public void setMinZoomPreference(double zoom) { minZoomPreference = zoom; }

    public void setCameraPosition(CameraPosition cameraPosition) { this.cameraPosition = cameraPosition; }
}
