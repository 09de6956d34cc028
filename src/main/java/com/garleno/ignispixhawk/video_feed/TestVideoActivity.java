/*
 * Creates a SurfaceView and, on the first render, hands its Surface to the application's native
 * video feed interface as the preview target. onCreate adds the view to the layout. render then
 * reads the holder's Surface once and shows a toast if there is none.
 */
package com.garleno.ignispixhawk.video_feed;

import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;

public class TestVideoActivity extends PeriodicRenderingActivity
{
    LinearLayout mainView;
    SurfaceView surfaceView;
    Surface surface;

    /**
     * Set after the first attempt whether or not a surface was found, so a null surface is not
     * retried on later renders.
     */
    boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_video);
        mainView = (LinearLayout) findViewById(R.id.main_view);

        surfaceView = new SurfaceView(this);

        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        surfaceView.setLayoutParams(lparams);
        mainView.addView(surfaceView);
    }

    @Override
    protected void render()
    {
        if (!initialized)
        {
            surface = surfaceView.getHolder().getSurface();
            // The native interface receives a surface only when one exists; otherwise the user
            // sees a toast.
            if (surface == null)
            {
                StaticApp.toast("Surface is null");
            } else
            {
                IgnisPixhawkApplication.getInstance().videoFeed.nativeInterface.setPreviewSurface(surface);
            }
            initialized = true;
        }
    }
}
