/*
 * Tests playback of the saved video source with a VideoView. onCreate creates the view and adds it
 * to the layout. The first render parses the stored source string as a URI and starts playback.
 */
package com.garleno.ignispixhawk.video_feed;

import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;

public class TestIPVideoActivity extends PeriodicRenderingActivity
{
    LinearLayout mainView;
    VideoView videoView;
    /**
     * Makes render set the URI and start playback only once, however often render runs.
     */
    boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_video);
        mainView = (LinearLayout) findViewById(R.id.main_view);

        videoView = new VideoView(this);

        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        videoView.setLayoutParams(lparams);
        mainView.addView(videoView);
    }

    @Override
    protected void render()
    {
        if (!initialized)
        {
            // The source is whatever the selection screen last stored, such as an RTSP URL from a
            // type 3 row.
            videoView.setVideoURI(Uri.parse(StaticApp.getInstance().preferences.getVideoSource()));
            videoView.start();
            initialized = true;
        }
    }
}
