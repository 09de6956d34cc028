/*
 * Swaps Robolectric's SurfaceView holder for one whose getSurface returns a real Surface backed by
 * a SurfaceTexture. The same holder is returned by both getFakeSurfaceHolder and getHolder, so the
 * view and the tests see one object.
 */
package com.garleno.ignispixhawk;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Robolectric's SurfaceView, whose holder hands out a surface as a window's would. */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Override
    protected android.view.SurfaceHolder getHolder() {
        return holder;
    }
}
