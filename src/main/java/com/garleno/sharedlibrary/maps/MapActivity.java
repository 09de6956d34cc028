/*
 * Base for map screens. A subclass supplies a layout that contains a Map view with id map.
 * onCreate loads that layout, initializes the map with the saved state and the preferred style,
 * forwards map clicks to onMapClick and reads the system bar sizes from the platform's dimension
 * resources. onPostCreate runs onStatusBarRevealed once and then follows system UI visibility
 * changes, calling the revealed or hidden hook each time.
 */
package com.garleno.sharedlibrary.maps;

import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

/**
 * A screen built around the map view R.id.map of its layout. Map clicks go to onMapClick; the
 * status and navigation bar sizes are known before the bar hooks run, which happens once the
 * subclass's onCreate has finished and whenever the system bars are shown or hidden.
 */
public abstract class MapActivity extends PeriodicRenderingActivity {
    protected Map map;
    /**
     * Both bar heights are in pixels and stay zero on a platform that does not define the
     * dimension.
     */
    protected int statusBarHeight = 0;
    protected int navigationBarHeight = 0;
    protected boolean rightNavigationBar = false;

    protected abstract int getLayoutId();

    protected void onStatusBarRevealed() {
    }

    protected void onStatusBarHidden() {
    }

    protected void onMapClick(float x, float y, MapCanvasProjection projection) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        map = findViewById(R.id.map);
        map.initialize(this, savedInstanceState, StaticApp.getInstance().preferences.getMapStylePreference());
        map.setOnMapClickListener(new OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                onMapClick(x, y, projection);
            }
        });
        statusBarHeight = systemDimension("status_bar_height");
        navigationBarHeight = systemDimension("navigation_bar_height");
        // Only ROTATION_90 counts as having the navigation bar on the right; every other rotation
        // leaves this false.
        rightNavigationBar = getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called once here, so screens can lay out for a visible status bar before any visibility
        // change arrives.
        onStatusBarRevealed();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The fullscreen flag being clear means the status bar is showing.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    onStatusBarRevealed();
                } else {
                    onStatusBarHidden();
                }
            }
        });
    }

    private int systemDimension(String name) {
        int id = getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such resource, which gives a size of
        // zero.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }
}
