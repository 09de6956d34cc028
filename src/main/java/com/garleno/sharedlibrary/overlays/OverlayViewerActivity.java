/*
 * Shows one overlay on a map, received through the static annotation field, and lets taps on the
 * map toggle it on and off. displayOverlay records whether the annotation is embedded. onStart
 * embeds and onStop removes the annotation only while that flag is set, so embed and remove calls
 * stay paired across both tap toggles and stop/start cycles. render keeps the map updated.
 */
package com.garleno.sharedlibrary.overlays;

import android.os.Bundle;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.Map;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.OnClickListener;

public class OverlayViewerActivity extends PeriodicRenderingActivity {
    public static MapAnnotation annotation;

    StaticApp app;
    Map map;
    boolean displayOverlay = true;
    /**
     * Set after the first hide, so the hint toast appears once per activity instance.
     */
    boolean instructedUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, the annotation handed in by the caller is gone
        if (annotation == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_overlay_viewer);
        app = StaticApp.getInstance();
        map = findViewById(R.id.map);
        map.initialize(this, savedInstanceState, app.preferences.getMapStylePreference());
        map.setOnMapClickListener(new OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection mapCanvasProjection) {
                if (displayOverlay) {
                    displayOverlay = false;
                    map.remove(annotation);
                    if (!instructedUser) {
                        StaticApp.toast("Touch the map to toggle display of the overlay");
                        instructedUser = true;
                    }
                } else {
                    displayOverlay = true;
                    map.embed(annotation, 1.0);
                }
            }
        });
        // Runs only in onCreate, so after a stop and start the camera stays where the user left
        // it.
        map.moveCameraToBounds(annotation.getLatLngBounds());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The annotation is embedded on every start while the overlay is shown.
        if (displayOverlay) {
            map.embed(annotation, 1.0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (displayOverlay) {
            map.remove(annotation);
        }
    }

    @Override
    protected void render() {
        map.update();
    }
}
