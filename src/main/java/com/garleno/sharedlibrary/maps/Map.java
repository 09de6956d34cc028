/*
 * Hosts a map behind two transparent overlay layers and routes every touch itself instead of
 * letting the map handle it. The first child is a container that `MapboxInterface` fills with the
 * map. The second is a translucent GL surface whose renderer thread draws projected bitmaps. The
 * last is a canvas view that draws annotations every frame and receives all touches. Touches go
 * through `MapPointerHandler`, either to annotations or to `worldWindowKnob`. Camera state lives
 * in `projection`: the knob's window is copied into it and pushed to the map once ready.
 * `initialize` must run before any use that reaches the child views or the map.
 */
package com.garleno.sharedlibrary.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garleno.sharedlibrary.CopyrightActivity;
import com.garleno.sharedlibrary.KnobListener;
import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.RotatableWorldWindowKnob;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityActivity;
import com.garleno.sharedlibrary.preferences.MapStyleEncoder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wrapper around Mapbox to allow for code-based control of map touches and for drawing geometry over the map.
 * <p>
 * The view contains three layers:
 * Mapbox map
 * GL annotations view
 * Regular annotations view
 */

public class Map extends FrameLayout {

    private BackwardsCompatibilityActivity activity;

    /**
     * Created in initialize; apart from getMapboxMapZoomOffset, every call on it is guarded by
     * mapReady.
     */
    private MapInterface underlyingMap;
    private FrameLayout mapLayout;
    private GlAnnotationsView glAnnotationsView;
    private AnnotationsView annotationsView;

    /**
     * Fires once the map can accept commands. It replays the padding and camera that built up in
     * projection while loading, then embeds annotations that were queued by embed before the map
     * was ready.
     */
    private MapInterfaceCallbacks mapInterfaceCallbacks = new MapInterfaceCallbacks() {
        @Override
        public void onMapReady() {
            mapReady = true;
            // Uses projection's padding, which holds the UI padding when maximized and zeros when
            // minimized, so the map matches whichever state was set before it loaded.
            underlyingMap.setPaddingOnReadyMap(projection.paddingLeft, projection.paddingTop, projection.paddingRight, projection.paddingBottom);
            underlyingMap.setCameraPositionOnReadyMap(projection.centerLat(), projection.centerLng(), projection.zoom(), projection.angleFromUpToNorthClockwiseRadians());
            embeddedMapAnnotationLayers.tryToEmbed();
        }
    };

    /**
     * Fired from pointerUp only while maximized, when the knob reports the pointer as removed and
     * isClick accepts it.
     */
    private com.garleno.sharedlibrary.maps.OnClickListener mapClickListener = null;

    /**
     * Single source of camera and canvas geometry. The 1920 by 1080 size holds only until
     * AnnotationsView.onMeasure supplies the real size. The GL renderer thread also reads it in
     * onDrawFrame.
     */
    public MapCanvasProjection projection = new MapCanvasProjection(0, 0, 0, 0, 1920, 1080);

    /**
     * One params object is shared by all three children so each fills this view.
     */
    private RelativeLayout.LayoutParams expandingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    /**
     * When false, onDraw draws no canvas annotations at all, but the knob is still updated and the
     * camera still follows gestures.
     */
    public boolean drawAnnotations = true;

    /**
     * Every access locks on the list itself, because the GL renderer thread iterates it on its own
     * thread.
     */
    private ArrayList<ProjectedBitmapAnnotation> projectedBitmapAnnotations = new ArrayList<>();
    /**
     * Drawn after the whole list, with a depth argument one step past the last list entry.
     */
    public ProjectedBitmapAnnotation topProjectedBitmapAnnotation = null;

    /**
     * Last measured size of this view, taken from the measure spec. It is used to place the
     * minimized map in a corner and to pick the corner while dragging.
     */
    int thisWidth = 1920;
    int thisHeight = 1080;

    /**
     * Owns pan, zoom and rotate gesture state. onDraw copies its window into projection whenever
     * update reports a change, so the two must be kept in step.
     */
    private RotatableWorldWindowKnob worldWindowKnob = new RotatableWorldWindowKnob();

    /**
     * Called on a short tap while minimized, unless the tap was a drag that moved the map to
     * another corner.
     */
    public com.garleno.sharedlibrary.maps.OnClickListener onMapClickWhileMinimized = null;

    private MapPointerHandler pointerHandler = new MapPointerHandler();

    /**
     * Chooses between the two touch modes in MapPointerHandler and between padding and corner
     * translation for the UI padding.
     */
    public boolean maximized = true;

    /**
     * Kept even while minimized, so that maximize can hand them back to projection and the map.
     */
    private float leftUiPadding = 0;
    private float topUiPadding = 0;
    private float rightUiPadding = 0;
    private float bottomUiPadding = 0;

    /**
     * View scale while minimized; reset to 1 by maximize. With the pivot at 0,0 it also converts
     * touch points to parent coordinates.
     */
    private float scalar = 1;

    /**
     * Set only by the ready callback; until then embedded annotations are drawn on the canvas
     * instead.
     */
    private boolean mapReady = false;

    private CompassAnnotation compassAnnotation = new CompassAnnotation();
    private ScaleAnnotation scaleAnnotation = new ScaleAnnotation();
    /**
     * Draws the logo and an info icon in the bottom-left corner inside the UI padding; only the
     * icon reacts to taps.
     */
    private MapAnnotation mapboxLogo;

    /**
     * Canvas-only annotations, drawn every frame and offered touches.
     */
    private MapAnnotationLayers mapAnnotationLayers;
    /**
     * Annotations meant to live inside the map itself, drawn on the canvas only while the map is
     * not ready.
     */
    private EmbeddedMapAnnotationLayers embeddedMapAnnotationLayers;

    public void setOnMapClickListener(com.garleno.sharedlibrary.maps.OnClickListener onClickListener) {
        mapClickListener = onClickListener;
    }

    /**
     * Replaces the default compass action set in the constructors, which turns the map back to
     * north-up.
     */
    public void setOnCompassClickListener(com.garleno.sharedlibrary.maps.OnClickListener onClickListener) {
        compassAnnotation.onClickListener = onClickListener;
    }

    /**
     * The four constructors share one body. The compass default keeps centre and zoom but sets the
     * angle to 0. A zero pivot makes minimize shrink toward the top-left, which
     * updateMinimizedTranslation then offsets into a corner.
     */
    public Map(Context context) {
        super(context);
        compassAnnotation.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                moveCamera(Map.this.projection.centerLat(), Map.this.projection.centerLng(), Map.this.projection.zoom(), 0.0);
            }
        };
        mapboxLogo = new MapAnnotation() {
            @Override
            public void draw(Canvas canvas, MapCanvasProjection projection) {
                // canvas.getHeight() / 50 is integer division and is clamped below at 30. For
                // example, 1080 gives 21, which becomes 30, and 2000 gives 40.
                float logoHeight = canvas.getHeight() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                // Keeps the bitmap's aspect ratio. A 400 by 100 bitmap at height 30 gives a width
                // of 120.
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                // Continuing the example with no padding on a 1080-high canvas: margin 15,
                // logoLeft 15, logoBottom 1065, logoRight 135.
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = canvas.getHeight() - bottomUiPadding - margin;
                float logoRight = logoWidth + logoLeft;
                canvas.drawBitmap(StaticApp.getInstance().mapboxLogo, null, new RectF(logoLeft, logoBottom - logoHeight, logoRight, logoBottom), null);
                // The icon is 24 wide with radius 12. Its vertical centre is 1050, and it spans x
                // 147 to 171, so one radius of space follows the logo.
                float infoSize = logoHeight * 0.8f;
                float infoCenterY = logoBottom - margin;
                float infoRadius = infoSize / 2;
                float infoLeft = logoRight + infoRadius;
                canvas.drawBitmap(StaticApp.getInstance().mapboxInfo, null, new RectF(infoLeft, infoCenterY - infoRadius, infoSize + infoLeft, infoCenterY + infoRadius), null);

            }

            @Override
            public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
                // Recomputes the drawing geometry from projection.height() rather than a canvas,
                // because touch handling has no canvas.
                float logoHeight = (float) projection.height() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = (float) projection.height() - bottomUiPadding - margin;
                // The icon's centre x is logoRight + infoRadius + infoRadius, which is logoLeft +
                // logoWidth + infoSize. In the example that is 15 + 120 + 24 = 159, and a tap
                // counts only strictly inside radius 12 of it.
                float infoSize = logoHeight * 0.8f;
                float infoRadius = infoSize / 2;
                // Only the info icon next to the logo is clickable
                float dx = x - (logoLeft + logoWidth + infoSize);
                float dy = y - (logoBottom - margin);
                return dx * dx + dy * dy < infoRadius * infoRadius;

            }

            @Override
            public LatLngBounds getLatLngBounds() {
                // Empty bounds, so the logo adds no geographic extent.
                return new LatLngBounds();
            }

        };
        mapboxLogo.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                Intent myIntent = new Intent(activity, CopyrightActivity.class);
                activity.startActivity(myIntent);
            }
        };
        // Both layer sets are created here, before initialize, so add and embed can queue
        // annotations early.
        embeddedMapAnnotationLayers = new EmbeddedMapAnnotationLayers();
        mapAnnotationLayers = new MapAnnotationLayers();
        // Scaling in minimize is about the top-left corner, which the corner translations below
        // depend on.
        this.setPivotX(0);
        this.setPivotY(0);
    }

    /**
     * Same setup as the single-argument constructor.
     */
    public Map(Context context, AttributeSet attrs) {
        super(context, attrs);
        compassAnnotation.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                moveCamera(Map.this.projection.centerLat(), Map.this.projection.centerLng(), Map.this.projection.zoom(), 0.0);
            }
        };
        mapboxLogo = new MapAnnotation() {
            @Override
            public void draw(Canvas canvas, MapCanvasProjection projection) {
                float logoHeight = canvas.getHeight() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = canvas.getHeight() - bottomUiPadding - margin;
                float logoRight = logoWidth + logoLeft;
                canvas.drawBitmap(StaticApp.getInstance().mapboxLogo, null, new RectF(logoLeft, logoBottom - logoHeight, logoRight, logoBottom), null);
                float infoSize = logoHeight * 0.8f;
                float infoCenterY = logoBottom - margin;
                float infoRadius = infoSize / 2;
                float infoLeft = logoRight + infoRadius;
                canvas.drawBitmap(StaticApp.getInstance().mapboxInfo, null, new RectF(infoLeft, infoCenterY - infoRadius, infoSize + infoLeft, infoCenterY + infoRadius), null);

            }

            @Override
            public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
                float logoHeight = (float) projection.height() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = (float) projection.height() - bottomUiPadding - margin;
                float infoSize = logoHeight * 0.8f;
                float infoRadius = infoSize / 2;
                // Only the info icon next to the logo is clickable
                float dx = x - (logoLeft + logoWidth + infoSize);
                float dy = y - (logoBottom - margin);
                return dx * dx + dy * dy < infoRadius * infoRadius;

            }

            @Override
            public LatLngBounds getLatLngBounds() {
                return new LatLngBounds();
            }

        };
        mapboxLogo.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                Intent myIntent = new Intent(activity, CopyrightActivity.class);
                activity.startActivity(myIntent);
            }
        };
        embeddedMapAnnotationLayers = new EmbeddedMapAnnotationLayers();
        mapAnnotationLayers = new MapAnnotationLayers();
        this.setPivotX(0);
        this.setPivotY(0);
    }

    /**
     * Same setup as the single-argument constructor.
     */
    public Map(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        compassAnnotation.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                moveCamera(Map.this.projection.centerLat(), Map.this.projection.centerLng(), Map.this.projection.zoom(), 0.0);
            }
        };
        mapboxLogo = new MapAnnotation() {
            @Override
            public void draw(Canvas canvas, MapCanvasProjection projection) {
                float logoHeight = canvas.getHeight() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = canvas.getHeight() - bottomUiPadding - margin;
                float logoRight = logoWidth + logoLeft;
                canvas.drawBitmap(StaticApp.getInstance().mapboxLogo, null, new RectF(logoLeft, logoBottom - logoHeight, logoRight, logoBottom), null);
                float infoSize = logoHeight * 0.8f;
                float infoCenterY = logoBottom - margin;
                float infoRadius = infoSize / 2;
                float infoLeft = logoRight + infoRadius;
                canvas.drawBitmap(StaticApp.getInstance().mapboxInfo, null, new RectF(infoLeft, infoCenterY - infoRadius, infoSize + infoLeft, infoCenterY + infoRadius), null);

            }

            @Override
            public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
                float logoHeight = (float) projection.height() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = (float) projection.height() - bottomUiPadding - margin;
                float infoSize = logoHeight * 0.8f;
                float infoRadius = infoSize / 2;
                // Only the info icon next to the logo is clickable
                float dx = x - (logoLeft + logoWidth + infoSize);
                float dy = y - (logoBottom - margin);
                return dx * dx + dy * dy < infoRadius * infoRadius;

            }

            @Override
            public LatLngBounds getLatLngBounds() {
                return new LatLngBounds();
            }

        };
        mapboxLogo.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                Intent myIntent = new Intent(activity, CopyrightActivity.class);
                activity.startActivity(myIntent);
            }
        };
        embeddedMapAnnotationLayers = new EmbeddedMapAnnotationLayers();
        mapAnnotationLayers = new MapAnnotationLayers();
        this.setPivotX(0);
        this.setPivotY(0);
    }

    /**
     * Same setup as the single-argument constructor.
     */
    public Map(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        compassAnnotation.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                moveCamera(Map.this.projection.centerLat(), Map.this.projection.centerLng(), Map.this.projection.zoom(), 0.0);
            }
        };
        mapboxLogo = new MapAnnotation() {
            @Override
            public void draw(Canvas canvas, MapCanvasProjection projection) {
                float logoHeight = canvas.getHeight() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = canvas.getHeight() - bottomUiPadding - margin;
                float logoRight = logoWidth + logoLeft;
                canvas.drawBitmap(StaticApp.getInstance().mapboxLogo, null, new RectF(logoLeft, logoBottom - logoHeight, logoRight, logoBottom), null);
                float infoSize = logoHeight * 0.8f;
                float infoCenterY = logoBottom - margin;
                float infoRadius = infoSize / 2;
                float infoLeft = logoRight + infoRadius;
                canvas.drawBitmap(StaticApp.getInstance().mapboxInfo, null, new RectF(infoLeft, infoCenterY - infoRadius, infoSize + infoLeft, infoCenterY + infoRadius), null);

            }

            @Override
            public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
                float logoHeight = (float) projection.height() / 50;
                if (logoHeight < 30) {
                    logoHeight = 30;
                }
                float logoWidth = (float)StaticApp.getInstance().mapboxLogo.getWidth() / StaticApp.getInstance().mapboxLogo.getHeight() * logoHeight;
                float margin = logoHeight / 2;
                float logoLeft = leftUiPadding + margin;
                float logoBottom = (float) projection.height() - bottomUiPadding - margin;
                float infoSize = logoHeight * 0.8f;
                float infoRadius = infoSize / 2;
                // Only the info icon next to the logo is clickable
                float dx = x - (logoLeft + logoWidth + infoSize);
                float dy = y - (logoBottom - margin);
                return dx * dx + dy * dy < infoRadius * infoRadius;

            }

            @Override
            public LatLngBounds getLatLngBounds() {
                return new LatLngBounds();
            }

        };
        mapboxLogo.onClickListener = new com.garleno.sharedlibrary.maps.OnClickListener() {
            @Override
            public void onClick(float x, float y, MapCanvasProjection projection) {
                Intent myIntent = new Intent(activity, CopyrightActivity.class);
                activity.startActivity(myIntent);
            }
        };
        embeddedMapAnnotationLayers = new EmbeddedMapAnnotationLayers();
        mapAnnotationLayers = new MapAnnotationLayers();
        this.setPivotX(0);
        this.setPivotY(0);
    }

    /**
     * Builds the three children in stacking order: later addView calls draw above earlier ones, so
     * touches reach the canvas view first. It then creates the map, which reports readiness later
     * through mapInterfaceCallbacks.
     */
    public void initialize(BackwardsCompatibilityActivity activity, Bundle savedInstanceState, int mapStyle) {

        this.activity = activity;

        // A generated id lets MapboxInterface find the container it should fill.
        int mapLayoutId = View.generateViewId();

        mapLayout = new FrameLayout(activity);
        mapLayout.setId(mapLayoutId);
        mapLayout.setLayoutParams(expandingParams);
        addView(mapLayout);

        glAnnotationsView = new GlAnnotationsView(activity);
        glAnnotationsView.setLayoutParams(expandingParams);
        addView(glAnnotationsView);

        annotationsView = new AnnotationsView(activity);
        annotationsView.setLayoutParams(expandingParams);
        addView(annotationsView);

        // The stored style number is converted to a Mapbox style by MapStyleEncoder before the map
        // is created.
        underlyingMap = new MapboxInterface(mapInterfaceCallbacks, activity, savedInstanceState, mapLayoutId, MapStyleEncoder.getMapboxMapStyle(mapStyle));

    }


    /**
     * glFreeTexture is called before the list lock is taken. The add happens under the lock so the
     * renderer never iterates mid-change. Adding the same object twice stores it twice, and it is
     * then drawn twice.
     */
    public void addProjectedBitmapAnnotation(ProjectedBitmapAnnotation projectedBitmapAnnotation) {

        projectedBitmapAnnotation.glFreeTexture();
        synchronized (projectedBitmapAnnotations) {
            projectedBitmapAnnotations.add(projectedBitmapAnnotation);
        }

    }

    /**
     * ArrayList.remove drops only the first matching entry, and glFreeTexture runs after the lock
     * is released.
     */
    public void removeProjectedBitmapAnnotation(ProjectedBitmapAnnotation projectedBitmapAnnotation) {

        synchronized (projectedBitmapAnnotations) {
            projectedBitmapAnnotations.remove(projectedBitmapAnnotation);
        }
        projectedBitmapAnnotation.glFreeTexture();

    }

    /**
     * Records the spec sizes whatever the mode, so an unspecified spec can record its size,
     * possibly 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        thisWidth = widthSize;
        thisHeight = heightSize;

    }


    /**
     * Must be driven from outside. The held-pointer timeout in MapPointerHandler advances only
     * here, and the camera is re-sent to the ready map each time.
     */
    public void update() {
        pointerHandler.update();
        if (mapReady) {
            underlyingMap.setCameraPositionOnReadyMap(projection.centerLat(), projection.centerLng(), projection.zoom(), projection.angleFromUpToNorthClockwiseRadians());
        }
    }

    /**
     * While maximized the padding shifts the projection and map. While minimized it only moves the
     * small map away from the screen edges.
     */
    public void setUiPadding(float left, float top, float right, float bottom) {

        this.leftUiPadding = left;
        this.topUiPadding = top;
        this.rightUiPadding = right;
        this.bottomUiPadding = bottom;

        if (maximized) {
            projection.updateCanvasPadding(leftUiPadding, topUiPadding, rightUiPadding, bottomUiPadding);
            if (mapReady) {
                underlyingMap.setPaddingOnReadyMap(leftUiPadding, topUiPadding, rightUiPadding, bottomUiPadding);
            }
        } else {
            updateMinimizedTranslation();
        }

    }

    /**
     * Projection and map padding drop to zero because the UI padding is now applied as a
     * translation of the whole view.
     */
    public void minimize(float scalar) {

        maximized = false;

        this.scalar = scalar;
        this.setScaleX(scalar);
        this.setScaleY(scalar);
        updateMinimizedTranslation();

        projection.updateCanvasPadding(0, 0, 0, 0);
        if (mapReady) {
            underlyingMap.setPaddingOnReadyMap(0, 0, 0, 0);
        }

    }

    /**
     * Preference values select corners: 0 is bottom-right, 1 bottom-left, 2 top-left and 3
     * top-right; any other value leaves the translation untouched.
     */
    public void updateMinimizedTranslation() {

        if (!maximized) {

            int whichCorner = StaticApp.getInstance().preferences.minimapCornerPreference.get();

            if (whichCorner == 0) {
                // For example, width 1920, scalar 0.25 and right padding 40 give 0.75 × 1920 − 40
                // = 1400. The 480-wide map then ends at 1880, which is 40 from the right edge.
                setTranslationX((1 - scalar) * thisWidth - rightUiPadding);
                setTranslationY((1 - scalar) * thisHeight - bottomUiPadding);
            } else if (whichCorner == 1) {
                setTranslationX(leftUiPadding);
                setTranslationY((1 - scalar) * thisHeight - bottomUiPadding);
            } else if (whichCorner == 2) {
                setTranslationX(leftUiPadding);
                setTranslationY(topUiPadding);
            } else if (whichCorner == 3) {
                setTranslationX((1 - scalar) * thisWidth - rightUiPadding);
                setTranslationY(topUiPadding);
            }
        }

    }

    /**
     * Clears scale and translation and gives the stored UI padding back to projection and, when
     * ready, the map.
     */
    public void maximize() {

        maximized = true;

        scalar = 1;
        this.setScaleX(scalar);
        this.setScaleY(scalar);
        setTranslationX(0);
        setTranslationY(0);

        projection.updateCanvasPadding(leftUiPadding, topUiPadding, rightUiPadding, bottomUiPadding);
        if (mapReady) {
            underlyingMap.setPaddingOnReadyMap(leftUiPadding, topUiPadding, rightUiPadding, bottomUiPadding);
        }

    }

    /**
     * The projection is updated first and the knob is synced from it. Without this, the knob's
     * stale window would overwrite the new camera the next time onDraw sees a knob change.
     */
    public void moveCamera(double latitude, double longitude, double zoom, double angleFromUpToNorthClockwiseRadians) {

        projection.updateCameraPosition(latitude, longitude, zoom, angleFromUpToNorthClockwiseRadians);

        // The knob works in unit Mercator coordinates, so the centre is converted from latitude
        // and longitude.
        worldWindowKnob.setWindowPosition(MapCanvasProjection.unitMercatorX(projection.centerLng()),
                                          MapCanvasProjection.unitMercatorY(projection.centerLat()),
                                          projection.zoom(),
                                          projection.angleFromUpToNorthClockwiseRadians());

        if (mapReady) {
            underlyingMap.setCameraPositionOnReadyMap(projection.centerLat(), projection.centerLng(), projection.zoom(), projection.angleFromUpToNorthClockwiseRadians());
        }

    }

    public void moveCameraToBounds(double latNorth, double lngEast, double latSouth, double lngWest) {

        // projection derives centre, zoom and angle from the bounds; the knob and map are then
        // synced as in moveCamera.
        projection.updateLatLngBounds(latNorth, lngEast, latSouth, lngWest, 20);

        worldWindowKnob.setWindowPosition(MapCanvasProjection.unitMercatorX(projection.centerLng()),
                                          MapCanvasProjection.unitMercatorY(projection.centerLat()),
                                          projection.zoom(),
                                          projection.angleFromUpToNorthClockwiseRadians());

        if (mapReady) {
            underlyingMap.setCameraPositionOnReadyMap(projection.centerLat(), projection.centerLng(), projection.zoom(), projection.angleFromUpToNorthClockwiseRadians());
        }

    }

    public void moveCameraToBounds(LatLngBounds latLngBounds) {

        moveCameraToBounds(latLngBounds.latNorth, latLngBounds.lngEast, latLngBounds.latSouth, latLngBounds.lngWest);

    }

    /**
     * Canvas-only; rendering order is handled by MapAnnotationLayers.
     */
    public void add(MapAnnotation mapAnnotation, double renderingOrder) {

        mapAnnotationLayers.add(mapAnnotation, renderingOrder);

    }

    /**
     * When the map is ready the annotation is embedded at once and keeps its remover. Otherwise
     * the remover is null, the annotation is drawn on the canvas, and tryToEmbed embeds it when
     * the map becomes ready.
     */
    public void embed(MapAnnotation mapAnnotation, double renderingOrder) {

        EmbeddedMapAnnotationRemover embeddedMapAnnotationRemover = null;
        if (mapReady) {
            embeddedMapAnnotationRemover = mapAnnotation.embed(underlyingMap, renderingOrder);
        }
        embeddedMapAnnotationLayers.add(mapAnnotation, embeddedMapAnnotationRemover, renderingOrder);

    }

    /**
     * Removes from both sets, because a caller may have used add or embed.
     */
    public void remove(MapAnnotation mapAnnotation) {

        mapAnnotationLayers.remove(mapAnnotation);
        embeddedMapAnnotationLayers.remove(mapAnnotation);

    }

    public void setKnobListener(KnobListener knobListener) {

        worldWindowKnob.knobListener = knobListener;

    }

    /**
     * Only the knob's flag changes; pinch zoom is not named here.
     */
    public void setScrollAndRotateGestureEnabled(boolean enableGesture) {

        worldWindowKnob.disableRotationAndScrolling = !enableGesture;

    }

    public boolean hasEmbedded(MapAnnotation mapAnnotation) {

        return embeddedMapAnnotationLayers.hasEmbedded(mapAnnotation);

    }

    /**
     * Not guarded by mapReady, so it needs only initialize to have created underlyingMap.
     */
    public double getMapboxMapZoomOffset() {
        return underlyingMap.getMapboxZoomOffset();
    }

    //**********************************************************************************************

    private class AnnotationsView extends View {

        /**
         * Topmost child: it measures the projection, draws canvas annotations every frame and
         * receives every touch.
         */
        public AnnotationsView(Context context) {
            super(context);
        }

        /**
         * Its size becomes the projection's canvas size and the knob's window size, so
         * projection.height() in hit tests matches this view.
         */
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float width = View.MeasureSpec.getSize(widthMeasureSpec);
            float height = View.MeasureSpec.getSize(heightMeasureSpec);

            projection.updateCanvasWidth(width, height);
            worldWindowKnob.setWindowSize(width, height);

            setMeasuredDimension((int) width, (int) height);
        }

        @Override
        public void onDraw(Canvas canvas) {

            // update returns true when the knob's window changed. Only then is the projection
            // rebuilt from the knob's unit coordinates and pushed to the map, so gestures move the
            // camera.
            if (worldWindowKnob.update()) {

                projection.updateCameraPositionOnUnitProjection(worldWindowKnob.windowCenterWorldX(), worldWindowKnob.windowCenterWorldY(), worldWindowKnob.zoom(), worldWindowKnob.angleFromWindowUpToWorldUpClockwiseRadians());
                if (mapReady) {
                    underlyingMap.setCameraPositionOnReadyMap(projection.centerLat(), projection.centerLng(), projection.zoom(), projection.angleFromUpToNorthClockwiseRadians());
                }

            }

            if (drawAnnotations) {

                // Stands in for embedding until the map is ready; layers already given a remover
                // are skipped inside.
                if (!mapReady) {
                    embeddedMapAnnotationLayers.draw(canvas, projection);
                }

                // Draw order sets stacking: plain layers above embedded fallbacks, then compass,
                // scale and logo on top.
                mapAnnotationLayers.draw(canvas, projection);

                compassAnnotation.draw(canvas, projection);
                scaleAnnotation.draw(canvas, projection);

                mapboxLogo.draw(canvas, projection);
            }

            // Requests the next frame at once, so knob animation and drawing keep running with no
            // other trigger.
            invalidate(); // Ensures this draws continuously

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Every event goes to the pointer handler, and its result decides whether the view
            // keeps the gesture.
            return pointerHandler.handle(event);

        }
    }

    //**********************************************************************************************

    private class MapPointerHandler extends PointerHandler {

        /**
         * A pointer that landed on an annotation is held here until a second pointer arrives, 100
         * ms pass in update, or it lifts. At that point it goes either to the annotations or to
         * the knob.
         */
        PointerInfo pointerThatMayBeForTheAnnotations = null;
        /**
         * Snapshot of the camera at touch-down, so a delayed hand-off hit-tests against what the
         * user saw when touching.
         */
        MapCanvasProjection projectionForPointerThatMayBeForTheAnnotations = new MapCanvasProjection(0,0,0,0,1,1);
        /**
         * First pointer while minimized, used to drag the small map between corners.
         */
        PointerInfo pointerThatMayBeForMovingMap = null;
        /**
         * ORs together the results of the corner preference's set calls during one drag; pointerUp
         * treats true as a drag, not a tap.
         */
        boolean pointerWasForMovingMap = false;

        /**
         * While maximized, a pointer that lands on the compass, the logo or a layer annotation is held back,
         * but only when none is held already; every other pointer goes straight to the knob. While
         * minimized, the first pointer becomes the drag pointer.
         */
        @Override
        public void pointerDown(PointerInfo pointerInfo) {

            if (maximized) {

                if (pointerThatMayBeForTheAnnotations == null && (compassAnnotation.isInsideAnnotation(pointerInfo.x, pointerInfo.y, projection) || mapboxLogo.isInsideAnnotation(pointerInfo.x, pointerInfo.y, projection) || mapAnnotationLayers.isInsideAnnotation(pointerInfo.x, pointerInfo.y, projection))) {
                    pointerThatMayBeForTheAnnotations = pointerInfo;
                    // Copied rather than referenced, because projection keeps changing while the
                    // decision waits.
                    projectionForPointerThatMayBeForTheAnnotations.copy(projection);
                } else {
                    worldWindowKnob.addPointer(pointerInfo.id, pointerInfo.x, pointerInfo.y);
                }
            } else {

                // Later pointers while minimized are ignored for dragging.
                if (pointerThatMayBeForMovingMap == null) {
                    pointerThatMayBeForMovingMap = pointerInfo;
                    pointerWasForMovingMap = false;
                }

            }

        }

        @Override
        public void somePointersMoved(PointerInfos pointerInfos) {

            // Both receive every move; a pointer still held for the annotations has not been given
            // to the knob yet.
            mapAnnotationLayers.somePointersMoved(pointerInfos, projection);
            worldWindowKnob.somePointersMoved(pointerInfos);

            if (!maximized && pointerThatMayBeForMovingMap != null) {

                // With the pivot at 0,0, a view-local point maps to parent coordinates as point ×
                // scalar + translation. For example, 200 × 0.25 + 1400 gives 1450.
                float adjustedX = pointerThatMayBeForMovingMap.x * scalar + getTranslationX();
                float adjustedY = pointerThatMayBeForMovingMap.y * scalar + getTranslationY();

                // The quadrant holding the finger picks the corner, using the same indices as
                // updateMinimizedTranslation; 1450 against 1920 / 2 = 960 is the right half.
                if (adjustedX > thisWidth / 2) {
                    if (adjustedY > thisHeight / 2) {
                        pointerWasForMovingMap |= StaticApp.getInstance().preferences.minimapCornerPreference.set(0);
                    } else {
                        pointerWasForMovingMap |= StaticApp.getInstance().preferences.minimapCornerPreference.set(3);
                    }
                } else {
                    if (adjustedY > thisHeight / 2) {
                        pointerWasForMovingMap |= StaticApp.getInstance().preferences.minimapCornerPreference.set(1);
                    } else {
                        pointerWasForMovingMap |= StaticApp.getInstance().preferences.minimapCornerPreference.set(2);
                    }
                }

                // Applied on every move, so the small map jumps between corners as the finger
                // crosses the half lines.
                updateMinimizedTranslation();

            }

        }

        @Override
        public void pointerUp(PointerInfo pointerInfo) {

            boolean thisWasAPointerMovingMap = false;
            if (pointerThatMayBeForMovingMap == pointerInfo) {
                pointerThatMayBeForMovingMap = null;
                thisWasAPointerMovingMap = true;
            }

            if (!maximized) {

                // Check if it was a quick click that may have happened
                if ((!thisWasAPointerMovingMap || !pointerWasForMovingMap) && System.currentTimeMillis() - pointerInfo.timeDown < 200 && onMapClickWhileMinimized != null) {
                    onMapClickWhileMinimized.onClick(pointerInfo.x, pointerInfo.y, projection);
                }

                // Minimized pointers never reach annotations or the knob.
                return;
            }

            // A tap released within 100 ms is resolved now, so annotations see pointerDown before
            // the pointerUp below.
            if (pointerThatMayBeForTheAnnotations == pointerInfo) {
                passPointerThatMayBeForTheAnnotationsToTheAnnotations();
            }

            // All three get pointerUp whichever one took the pointer down.
            compassAnnotation.pointerUp(pointerInfo, projection);
            mapboxLogo.pointerUp(pointerInfo, projection);
            mapAnnotationLayers.pointerUp(pointerInfo, projection);

            // A map click needs both a true result from the knob's removePointer and isClick;
            // pointers taken by annotations never entered the knob.
            if (worldWindowKnob.removePointer(pointerInfo.id) && mapClickListener != null) {
                if (isClick(pointerInfo)) {
                    mapClickListener.onClick(pointerInfo.x, pointerInfo.y, projection);
                }
            }

        }

        /**
         * Priority is compass, then logo, then layers, each tested against the touch-down
         * snapshot. A pointer nobody takes goes to the knob, which is seeded at the touch-down
         * point so earlier movement is not lost.
         */
        private void passPointerThatMayBeForTheAnnotationsToTheAnnotations() {

            boolean pointerMayBeInsideCompassAnnotation = compassAnnotation.pointerDown(pointerThatMayBeForTheAnnotations, projectionForPointerThatMayBeForTheAnnotations);
            if (pointerMayBeInsideCompassAnnotation) {
                // Nothing to do because this will be handled by the annotation itself
            } else {
                boolean pointerMayBeInsideMapboxLogoAnnotation = mapboxLogo.pointerDown(pointerThatMayBeForTheAnnotations, projectionForPointerThatMayBeForTheAnnotations);
                if (pointerMayBeInsideMapboxLogoAnnotation) {
                    // Nothing to do because this will be handled by the annotation itself
                } else {
                    boolean wasConsumed = mapAnnotationLayers.pointerDown(pointerThatMayBeForTheAnnotations, projectionForPointerThatMayBeForTheAnnotations);
                    if (wasConsumed) {
                        // Moves made while the pointer was held are replayed, so a dragged
                        // annotation catches up with the finger.
                        if (pointerThatMayBeForTheAnnotations.firstX != pointerThatMayBeForTheAnnotations.x || pointerThatMayBeForTheAnnotations.firstY != pointerThatMayBeForTheAnnotations.y) {
                            mapAnnotationLayers.somePointersMoved(pointerInfos, projection);
                        }
                    } else {
                        worldWindowKnob.addPointer(pointerThatMayBeForTheAnnotations.id, pointerThatMayBeForTheAnnotations.firstX, pointerThatMayBeForTheAnnotations.firstY);
                        // Feeding current positions right after the first position lets the knob
                        // apply the movement already made.
                        worldWindowKnob.somePointersMoved(pointerInfos);
                    }
                }
            }

            // Cleared on every path, so a held pointer is resolved once.
            pointerThatMayBeForTheAnnotations = null;

        }

        public void update() {

            if (pointerThatMayBeForTheAnnotations != null) {
                // A second finger means a map gesture, so the held pointer joins the knob from its
                // first position without asking the annotations.
                if (pointerInfos.size() > 1) {
                    worldWindowKnob.addPointer(pointerThatMayBeForTheAnnotations.id, pointerThatMayBeForTheAnnotations.firstX, pointerThatMayBeForTheAnnotations.firstY);
                    pointerThatMayBeForTheAnnotations = null;
                } else if (System.currentTimeMillis() - pointerThatMayBeForTheAnnotations.timeDown > 100) {
                    passPointerThatMayBeForTheAnnotationsToTheAnnotations();
                }
            }

        }
    }

    //**********************************************************************************************

    private class EmbeddedMapAnnotationLayers extends MapAnnotation {

        /**
         * Kept in ascending rendering order by sorting after each add. Collections.sort is stable,
         * so equal orders keep insertion order.
         */
        public ArrayList<EmbeddedMapAnnotationLayer> embeddedMapAnnotationLayers = new ArrayList<>();

        public void add(MapAnnotation mapAnnotation, EmbeddedMapAnnotationRemover embeddedMapAnnotationRemover, double renderingOrder) {
            embeddedMapAnnotationLayers.add(new EmbeddedMapAnnotationLayer(mapAnnotation, embeddedMapAnnotationRemover, renderingOrder));
            Collections.sort(embeddedMapAnnotationLayers);
        }

        /**
         * Searches from the end and removes only one matching entry, undoing its embedding first
         * when a remover exists; duplicates added earlier remain.
         */
        public boolean remove(MapAnnotation mapAnnotation) {
            for (int iMapAnnotation = embeddedMapAnnotationLayers.size() - 1; iMapAnnotation >= 0; iMapAnnotation--) {
                EmbeddedMapAnnotationLayer embeddedMapAnnotationLayer = embeddedMapAnnotationLayers.get(iMapAnnotation);
                if (embeddedMapAnnotationLayer.mapAnnotation == mapAnnotation) {
                    if (embeddedMapAnnotationLayer.emar != null) {
                        embeddedMapAnnotationLayer.emar.remove();
                    }
                    embeddedMapAnnotationLayers.remove(iMapAnnotation);
                    return true;
                }
            }
            return false;
        }

        public boolean hasEmbedded(MapAnnotation mapAnnotation) {
            for (int iMapAnnotation = embeddedMapAnnotationLayers.size() - 1; iMapAnnotation >= 0; iMapAnnotation--) {
                EmbeddedMapAnnotationLayer embeddedMapAnnotationLayer = embeddedMapAnnotationLayers.get(iMapAnnotation);
                if (embeddedMapAnnotationLayer.mapAnnotation == mapAnnotation) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void draw(Canvas canvas, MapCanvasProjection projection) {
            for (int iMapAnnotation = 0; iMapAnnotation < embeddedMapAnnotationLayers.size(); iMapAnnotation++) {
                EmbeddedMapAnnotationLayer embeddedMapAnnotationLayer = embeddedMapAnnotationLayers.get(iMapAnnotation);
                embeddedMapAnnotationLayer.draw(canvas, projection);
            }
        }

        @Override
        public LatLngBounds getLatLngBounds() {
            // Unions the bounds of every stored annotation, embedded or not.
            LatLngBounds result = new LatLngBounds();
            for (int iMapAnnotation = 0; iMapAnnotation < embeddedMapAnnotationLayers.size(); iMapAnnotation++) {
                EmbeddedMapAnnotationLayer embeddedMapAnnotationLayer = embeddedMapAnnotationLayers.get(iMapAnnotation);
                result.updateWithLatLngBounds(embeddedMapAnnotationLayer.mapAnnotation.getLatLngBounds());
            }
            return result;
        }

        /**
         * Embeds every stored layer in ascending rendering order and stores its remover, after
         * which that layer stops drawing on the canvas.
         */
        public void tryToEmbed() {

            for (int iLayer = 0; iLayer < embeddedMapAnnotationLayers.size(); iLayer++) {
                EmbeddedMapAnnotationLayer embeddedMapAnnotationLayer = embeddedMapAnnotationLayers.get(iLayer);
                embeddedMapAnnotationLayer.emar = embeddedMapAnnotationLayer.mapAnnotation.embed(underlyingMap, embeddedMapAnnotationLayer.renderingOrder);
            }

        }

        private class EmbeddedMapAnnotationLayer implements Comparable<EmbeddedMapAnnotationLayer> {

            double renderingOrder;
            MapAnnotation mapAnnotation;
            /**
             * Once set, draw skips the layer and remove calls it.
             */
            EmbeddedMapAnnotationRemover emar; // null if the map wasn't ready when this layer was added

            EmbeddedMapAnnotationLayer(MapAnnotation mapAnnotation, EmbeddedMapAnnotationRemover embeddedMapAnnotationRemover, double renderingOrder) {
                this.mapAnnotation = mapAnnotation;
                this.emar = embeddedMapAnnotationRemover;
                this.renderingOrder = renderingOrder;
            }

            /**
             * Layers that already have a remover are skipped.
             */
            public void draw(Canvas canvas, MapCanvasProjection projection) {
                if (emar == null) {
                    mapAnnotation.draw(canvas, projection);
                }
            }

            @Override
            public int compareTo(EmbeddedMapAnnotationLayer that) {
                // Ascending by renderingOrder; NaN compares equal to everything because both tests
                // fail.
                if (this.renderingOrder < that.renderingOrder) {
                    return -1;
                } else if (this.renderingOrder > that.renderingOrder) {
                    return 1;
                } else {
                    return 0;
                }
            }

        }
    }

    //**********************************************************************************************

    private class GlAnnotationsView extends GLSurfaceView {

        /**
         * Its callbacks run on the GLSurfaceView render thread, not the UI thread.
         */
        private final GlAnnotationsViewRenderer renderer;

        public GlAnnotationsView(Context context) {
            super(context);

            // Create an OpenGL ES 2.X context
            setEGLContextClientVersion(2);

            // Transparent surface drawn above the map
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // The translucent format, the alpha channel in the config and the clear color's zero
            // alpha leave undrawn pixels transparent over the map.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);
            // For SurfaceView the later of these two calls sets the layer, so the media-overlay
            // layer applies: above other media surfaces but beneath the window's ordinary views.
            setZOrderMediaOverlay(true);

            // Set the Renderer for drawing on the GLSurfaceView
            renderer = new GlAnnotationsViewRenderer();
            // Rendering starts in continuous mode, so onDrawFrame repeats without requests.
            setRenderer(renderer);

        }

        //**************************************************************************************



        private class GlAnnotationsViewRenderer implements GLSurfaceView.Renderer {

            private int mProgram;

            /**
             * Filled during construction from whatever a single read returns, at most 10000 bytes.
             * On any exception, including read returning -1, it stays null.
             */
            String vertexShaderCode = null;
            {
                byte[] buffer = new byte[10000];
                // getContext refers to the enclosing GlAnnotationsView, whose constructor has
                // already run super when the renderer is built.
                InputStream inputStream = getContext().getResources().openRawResource(R.raw.test_vertex_shader);
                try {
                    int bytesread = inputStream.read(buffer);
                    vertexShaderCode = new String(buffer, 0, bytesread, StandardCharsets.UTF_8);
                    inputStream.close();
                } catch (Exception e) {
                }
            }

            String fragmentShaderCode = null;
            {
                byte[] buffer = new byte[10000];
                InputStream inputStream = getContext().getResources().openRawResource(R.raw.test_geometry_shader);
                try {
                    int bytesread = inputStream.read(buffer);
                    fragmentShaderCode = new String(buffer, 0, bytesread, StandardCharsets.UTF_8);
                    inputStream.close();
                } catch (Exception e) {
                }
            }

            /**
             * Runs when a GL context is created, so the program is rebuilt whenever the surface
             * gets a new context.
             */
            @Override
            public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

                // set the background frame color
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

                // Create a shader for a vertex
                int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
                GLES20.glShaderSource(vertexShader, vertexShaderCode);

                // Create a shader for a fragment
                int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
                GLES20.glShaderSource(fragmentShader, fragmentShaderCode);

                // Compile both shaders
                GLES20.glCompileShader(vertexShader);
                // Info logs are read right after each compile and after linking, and sent to the
                // debug log.
                String vshadMessage = GLES20.glGetShaderInfoLog(vertexShader);
                Log.d("Compiling Vert Shader ",vshadMessage);
                GLES20.glCompileShader(fragmentShader);
                String fshadMessage = GLES20.glGetShaderInfoLog(fragmentShader);
                Log.d("Compiling Frag Shader ",fshadMessage);

                // Create a shader program to draw with the shaders
                mProgram = GLES20.glCreateProgram();
                GLES20.glAttachShader(mProgram, vertexShader);
                GLES20.glAttachShader(mProgram, fragmentShader);
                GLES20.glLinkProgram(mProgram);
                String programMessage = GLES20.glGetProgramInfoLog(mProgram);
                Log.d("Compiling Program ",programMessage);

                // Use the program for drawing
                GLES20.glUseProgram(mProgram);

            }

            @Override
            public void onSurfaceChanged(GL10 gl10, int width, int height) {

                // The viewport covers the whole surface as sized by the system.
                GLES20.glViewport(0, 0, width, height);

            }

            @Override
            public void onDrawFrame(GL10 gl10) {

                // Clear the surface
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                // The lock is held for the whole frame, so UI-thread adds and removes wait until
                // drawing finishes.
                synchronized (projectedBitmapAnnotations) {
                for (int iProjectedBitmapAnnotation = 0; iProjectedBitmapAnnotation < projectedBitmapAnnotations.size(); iProjectedBitmapAnnotation++) {
                    ProjectedBitmapAnnotation projectedBitmapAnnotation = projectedBitmapAnnotations.get(iProjectedBitmapAnnotation);
                    // The third argument grows by 1/1000 per index, for example 0.000, 0.001 and
                    // 0.002 for three entries.
                    projectedBitmapAnnotation.glDraw(mProgram, projection, iProjectedBitmapAnnotation / 1000.0f);
                }

                if (topProjectedBitmapAnnotation != null) {
                    // With three list entries the top annotation gets 3 / 1000 = 0.003, one step
                    // past the last entry.
                    topProjectedBitmapAnnotation.glDraw(mProgram, projection, projectedBitmapAnnotations.size() / 1000.0f); // draw above other annotations
                }
                }

            }

        }
    }
}
