// Stand-in for the Mapbox Maps SDK for Android (its renderer needs Android-built native
// libraries): only the members this app calls, recording what the app hands to the map.
package com.mapbox.mapboxsdk.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Stands where the map tiles would be drawn (a plain view) and hands out its MapboxMap
 * asynchronously, on the main looper.
 */
public class SupportMapFragment extends Fragment {
    public MapboxMap mapboxMap;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(MapboxMapOptions options) {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mapboxMap == null) {
                    android.content.res.Resources resources = android.content.res.Resources.getSystem();
                    mapboxMap = new MapboxMap(resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().density);
                }
                callback.onMapReady(mapboxMap);
            }
        });
    }
}
