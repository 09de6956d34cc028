/*
 * Shows a camera feed as a fixed-aspect picture that is either maximized, centered inside
 * configurable padding, or minimized to 0.3 scale in a screen corner chosen by a stored
 * preference. A black background, a TextureView for the video and a transparent overlay are each
 * measured to the same letterboxed size. The whole group moves by scale and translation rather
 * than by layout. Surface events update shared size and surface fields before they are forwarded
 * to an optional outside listener. Overlay touches go to an inner pointer handler: taps toggle the
 * size or call a custom click listener, drags on the minimized view pick a corner, and one- or
 * two-finger holds on the maximized view set the joystick and zoom fields. While maximized, the
 * overlay redraws every frame with thermal metering marks, a pitch and heading sphere projected
 * through a CameraProjection, and the joystick circles.
 */
package com.garleno.sharedlibrary.hud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.geometry3d.Vec3;

/**
 * Fields are public so the host can wire in pipPosition, the projections, hudInfo and drone
 * directly. pipPosition must be set before the first surface callback and before the view is
 * maximized, because the listener and onDraw dereference it with no null check.
 */
public class CameraView extends FrameLayout {
    /**
     * Picture aspect ratio shared by the three children's onMeasure and by recalculatePosition.
     * Both parts are divisors there, so a zero value throws ArithmeticException at measure time.
     */
    int aspectRatioWidth = 16;
    int aspectRatioHeight = 9;
    public PictureInPicturePosition pipPosition = null;
    /**
     * Read only when pipPosition.drawThermalHud is set; its meteringMode picks spot or area marks.
     */
    public HudInfo hudInfo = null;
    /**
     * The overlay projects the sphere through visualCameraProjection unless
     * pipPosition.drawMainHudOnThermalInsteadOfVisual selects thermalCameraProjection.
     */
    public CameraProjection visualCameraProjection = null;
    public CameraProjection thermalCameraProjection = null;
    /**
     * Passed through only to the elevation overlay drawn when drawTron is set.
     */
    public LatLngToMeters lltm = null;
    /**
     * Supplies gimbal pitch and yaw to drawPitchSphere, so it must be set whenever the sphere can
     * be drawn.
     */
    public Drone drone = null;

    /**
     * Both stay -1 until onSurfaceTextureAvailable. They divide the click coordinates, so a click
     * before then gives negated fractions; for example, x 300 becomes -300.
     */
    public int surfaceTextureWidth = -1;
    public int surfaceTextureHeight = -1;
    private TextureView textureView;
    /**
     * Non-null only between the available and destroyed callbacks; setVisibility uses it to decide
     * whether the TextureView may change visibility.
     */
    public SurfaceTexture cameraViewSurfaceTexture = null;

    public boolean maximized = false;
    /**
     * Scale of the minimized view, applied about a top-left pivot, so a 1920 by 1080 picture
     * shrinks to 576 by 324 pixels. The pointer handler multiplies touch coordinates by the same
     * factor to find where the finger is on the parent.
     */
    public static final float scalar = 0.3f;

    private FrameLayout backgroundFrameLayout;
    private FeedOverlayView feedOverlayView;

    /**
     * Field initializers run before the constructors call initialize, so this listener already
     * exists when it is attached to the TextureView. Every callback copies the background's
     * visibility onto the TextureView, because setVisibility leaves the TextureView alone while no
     * surface exists. The first callback after a surface appears therefore catches it up. The
     * outside listener is called last, after the shared fields are current.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            cameraViewSurfaceTexture = surface;
            surfaceTextureWidth = width;
            surfaceTextureHeight = height;
            // Gives pipPosition the new canvas size before the outside listener sees the surface,
            // so the crop windows it computes match the texture.
            pipPosition.updateCanvasInfo(width, height);
            textureView.setVisibility(backgroundFrameLayout.getVisibility());
            if (userSurfaceTextureListener != null)
                userSurfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            cameraViewSurfaceTexture = surface;
            surfaceTextureWidth = width;
            surfaceTextureHeight = height;
            pipPosition.updateCanvasInfo(width, height);
            textureView.setVisibility(backgroundFrameLayout.getVisibility());
            if (userSurfaceTextureListener != null)
                userSurfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            cameraViewSurfaceTexture = null;
            textureView.setVisibility(backgroundFrameLayout.getVisibility());
            if (userSurfaceTextureListener != null)
                userSurfaceTextureListener.onSurfaceTextureDestroyed(surface);
            // Returning false leaves releasing the SurfaceTexture to the code holding it rather
            // than to TextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            cameraViewSurfaceTexture = surface;
            textureView.setVisibility(backgroundFrameLayout.getVisibility());
            if (userSurfaceTextureListener != null)
                userSurfaceTextureListener.onSurfaceTextureUpdated(surface);
        }
    };
    /**
     * Available size from the last onMeasure; recalculatePosition uses the 1920 by 1080 defaults
     * only until the first measure pass.
     */
    private int thisWidth = 1920;
    private int thisHeight = 1080;
    /**
     * Padding in pixels that both states respect: minimized corners sit inside it, and the
     * maximized picture is centered in the area it leaves.
     */
    float topPadding = 0;
    float leftPadding = 0;
    float rightPadding = 0;
    float bottomPadding = 0;

    /**
     * Optional; receives each surface event after the fields above are updated.
     */
    public TextureView.SurfaceTextureListener userSurfaceTextureListener = null;

    /**
     * Written by the pointer handler and read by the overlay. The deltas are the finger's offset
     * in pixels from where it touched down.
     */
    public boolean virtualJoystickActive = false;
    public float virtualJoystickDx = 0;
    public float virtualJoystickDy = 0;

    /**
     * zoomInitialDiameter is the distance between two fingers when the second one lands.
     * zoomDiameter follows that distance while both are held past the gesture delay on the
     * maximized view.
     */
    public boolean zoomCircleActive = false;
    public float zoomInitialDiameter = 0;
    public float zoomDiameter = 0;

    /**
     * When set, a tap calls it instead of toggling between maximized and minimized.
     */
    public com.garleno.sharedlibrary.hud.OnClickListener customOnClickListener = null;

    /**
     * Draws the sphere even without the joystick; an active joystick also turns it on.
     */
    public boolean drawPitchSphere = false;

    /**
     * Enables the elevation overlay drawn by StaticApp's elevationMapManager while maximized.
     */
    public boolean drawTron = false;

    /**
     * Each constructor defers to initialize, so the children and listeners are the same whichever
     * way the view is created.
     */
    public CameraView(Context context) {
        super(context);
        initialize(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Only a real change triggers layout. The three children are re-measured with the new ratio,
     * and this view's own onMeasure then reruns recalculatePosition on the next measure pass.
     */
    public void setAspectRatio(int aspectRatioWidth, int aspectRatioHeight) {
        if (aspectRatioWidth != this.aspectRatioWidth || aspectRatioHeight != this.aspectRatioHeight) {
            this.aspectRatioHeight = aspectRatioHeight;
            this.aspectRatioWidth = aspectRatioWidth;
            backgroundFrameLayout.requestLayout();
            textureView.requestLayout();
            feedOverlayView.requestLayout();
            requestLayout();
        }
    }

    /**
     * Adds the children in z order, background first and overlay last, so the overlay draws over
     * the video and is the child that gets touches first. All three share one LayoutParams
     * instance and identical measuring code, so they report the same size.
     */
    private void initialize(Context context) {
        backgroundFrameLayout = new FrameLayout(context) {
            // Fits the aspect ratio inside the offered size, letterboxing on whichever side is too
            // large. For 1000 by 400 at 16:9, the full-width height 1000*9/16 = 562 exceeds 400.
            // The height therefore becomes 400 and the width 400*16/9 = 711 after integer
            // division.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // set the dimensions
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                //  default desired dimensions
                int parentWidth = widthSize;
                int parentHeight = heightSize;

                //  check ratio
                int pictureHeight = parentWidth * aspectRatioHeight / aspectRatioWidth;
                // channelMode means the full-width picture is too tall, so height is the limiting
                // side.
                boolean channelMode = pictureHeight > parentHeight;
                int pictureWidth = parentWidth;
                if (channelMode) {
                    pictureHeight = parentHeight;
                    pictureWidth = parentHeight * aspectRatioWidth / aspectRatioHeight;
                }

                //  adopt parent size for a specific measure
                int width = widthMode == MeasureSpec.EXACTLY ? widthSize : pictureWidth;
                // An EXACTLY spec is obeyed as given even if it breaks the ratio; any other mode
                // gets the fitted picture size.
                int height = heightMode == MeasureSpec.EXACTLY ? heightSize : pictureHeight;
                setMeasuredDimension(width, height);
            }
        };
        // WRAP_CONTENT keeps these params from forcing an EXACTLY spec on the children, so their
        // onMeasure takes the fitted branch.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backgroundFrameLayout.setLayoutParams(layoutParams);
        // Black fills the picture area wherever the video has not drawn, including while the
        // TextureView is hidden.
        backgroundFrameLayout.setBackgroundColor(Color.BLACK);
        addView(backgroundFrameLayout);

        textureView = new TextureView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // set the dimensions
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                //  default desired dimensions
                int parentWidth = widthSize;
                int parentHeight = heightSize;

                //  check ratio
                int pictureHeight = parentWidth * aspectRatioHeight / aspectRatioWidth;
                boolean channelMode = pictureHeight > parentHeight;
                int pictureWidth = parentWidth;
                if (channelMode) {
                    pictureHeight = parentHeight;
                    pictureWidth = parentHeight * aspectRatioWidth / aspectRatioHeight;
                }

                //  adopt parent size for a specific measure
                int width = widthMode == MeasureSpec.EXACTLY ? widthSize : pictureWidth;
                int height = heightMode == MeasureSpec.EXACTLY ? heightSize : pictureHeight;
                setMeasuredDimension(width, height);
            }
        };
        textureView.setLayoutParams(layoutParams);
        // Attached before the view is added, so no surface event can arrive before the listener is
        // in place.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        addView(textureView);

        // The overlay uses the same fitted size, so its canvas coordinates line up with the video
        // pixels that the pointer handler and onDraw work in.
        feedOverlayView = new FeedOverlayView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // set the dimensions
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                //  default desired dimensions
                int parentWidth = widthSize;
                int parentHeight = heightSize;

                //  check ratio
                int pictureHeight = parentWidth * aspectRatioHeight / aspectRatioWidth;
                boolean channelMode = pictureHeight > parentHeight;
                int pictureWidth = parentWidth;
                if (channelMode) {
                    pictureHeight = parentHeight;
                    pictureWidth = parentHeight * aspectRatioWidth / aspectRatioHeight;
                }

                //  adopt parent size for a specific measure
                int width = widthMode == MeasureSpec.EXACTLY ? widthSize : pictureWidth;
                int height = heightMode == MeasureSpec.EXACTLY ? heightSize : pictureHeight;
                setMeasuredDimension(width, height);
            }
        };
        feedOverlayView.setLayoutParams(layoutParams);
        addView(feedOverlayView);

        // Starts minimized, which reads the corner preference from StaticApp right away.
        minimize();

        // Posted so the position is computed once more after construction returns, from the view's
        // message queue. Until a measure pass runs, thisWidth and thisHeight still hold their
        // defaults.
        post(new Runnable() {
            @Override
            public void run() {
                recalculatePosition();
            }
        });
    }

    /**
     * A top-left pivot makes scaling shrink toward the origin, so translationX and translationY
     * give the on-screen top-left of the scaled picture. The corner formulas in
     * recalculatePosition depend on that.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.setPivotX(0);
        this.setPivotY(0);
    }

    /**
     * Flips the state and repositions at once. The overlay invalidate in recalculatePosition
     * starts onDraw's self-repeating redraw.
     */
    public void maximize() {
        maximized = true;
        recalculatePosition();
    }

    /**
     * Returns to corner placement. The overlay stops drawing HUD content because onDraw acts only
     * while maximized.
     */
    public void minimize() {
        maximized = false;
        recalculatePosition();
    }

    /**
     * super.onMeasure sizes this container from the specs. The spec sizes are kept as the
     * available area, and the transform is recomputed on each pass, so size changes move the
     * picture immediately.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // remember the available size
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        thisWidth = widthSize;
        thisHeight = heightSize;
        recalculatePosition();
    }

    /**
     * Finds the fitted picture size the same way the children measure, then sets scale and
     * translation on the whole view.
     */
    private void recalculatePosition() {
        int pictureWidth = thisWidth;
        int pictureHeight = thisWidth * aspectRatioHeight / aspectRatioWidth;
        boolean channelMode = pictureHeight > thisHeight;
        if (channelMode) {
            pictureHeight = thisHeight;
            pictureWidth = thisHeight * aspectRatioWidth / aspectRatioHeight;
        }

        if (maximized) {
            setScaleY(1.0f);
            setScaleX(1.0f);
            //  top side
            float y = topPadding + (float)(thisHeight - bottomPadding);
            // topPadding plus (thisHeight - bottomPadding) is the sum of the padded area's top and
            // bottom edges, so half of it is that area's center. With thisHeight 1200, topPadding
            // 100, bottomPadding 0 and a 1080-high picture, this gives 1300/2 - 540 = 110.
            float translationY = y / 2.0f - (float) pictureHeight / 2.0f;
            // The clamps keep the picture on the view when padding pushes the center too far. A
            // translation of -30 becomes 0, and a picture that would end past thisHeight is pulled
            // up to end at it.
            if (translationY < 0)
                translationY = 0;
            else if (translationY + pictureHeight > thisHeight)
                translationY = thisHeight - pictureHeight;
            setTranslationY(translationY);
            //  left side
            float x = leftPadding + (float)(thisWidth - rightPadding);
            // Same centering and clamping horizontally, between leftPadding and thisWidth -
            // rightPadding.
            float translationX = x / 2.0f - (float) pictureWidth / 2.0f;
            if (translationX < 0)
                translationX = 0;
            else if (translationX + pictureWidth > thisWidth)
                translationX = thisWidth - pictureWidth;
            setTranslationX(translationX);
        }
        else {
            setScaleY(scalar);
            setScaleX(scalar);
            // Corner codes are 0 bottom-right, 1 bottom-left, 2 top-left and 3 top-right; any
            // other value leaves the previous translation in place. For a 1920 by 1080 view with
            // no padding, corner 0 gives 1920 - 576 = 1344 and 1080 - 324 = 756.
            int corner = StaticApp.getInstance().preferences.minimapCornerPreference.get();
            if (corner == 0) {
                setTranslationX(((float) thisWidth - ((float) pictureWidth * scalar)) - rightPadding);
                setTranslationY(((float) thisHeight - ((float) pictureHeight * scalar)) - bottomPadding);
            }
            else if (corner == 1) {
                setTranslationX(leftPadding);
                setTranslationY(((float) thisHeight - ((float) pictureHeight * scalar)) - bottomPadding);
            }
            else if (corner == 2) {
                setTranslationX(leftPadding);
                setTranslationY(topPadding);
            }
            else if (corner == 3) {
                setTranslationX(((float) thisWidth - ((float) pictureWidth * scalar)) - rightPadding);
                setTranslationY(topPadding);
            }
        }

        // Redraws the overlay so its HUD follows the new placement.
        feedOverlayView.invalidate();
    }

    /**
     * The padding is used in both states: for corners when minimized, for centering when
     * maximized, and by onDraw to crop heading labels.
     */
    public void setMinimizedPadding(float left, float top, float right, float bottom) {
        leftPadding = left;
        topPadding = top;
        rightPadding = right;
        bottomPadding = bottom;
        recalculatePosition();
    }

    /**
     * Only the children change visibility; this container's own visibility is left as is. The
     * TextureView is skipped while there is no surface, and the next surface callback copies the
     * background's visibility onto it.
     */
    @Override
    public void setVisibility(int visibility) {
        backgroundFrameLayout.setVisibility(visibility);
        feedOverlayView.setVisibility(visibility);
        if (cameraViewSurfaceTexture != null) {
            textureView.setVisibility(visibility);
        }
    }

    /**
     * Tracks at most two fingers, in slots 0 and 1, and separately remembers one candidate pointer
     * for dragging the minimized feed to another corner. Gestures are classified by comparing the
     * time since slot 0 touched down with gestureIdentificationDuration.
     */
    private class CustomPointerHandler extends PointerHandler {
        int pointer0Index = -1;
        float touchStartX0 = 0;
        float touchStartY0 = 0;
        long touchStartTime0 = 0;
        float currentX0 = 0;
        float currentY0 = 0;
        int pointer1Index = -1;
        float touchStartX1 = 0;
        float touchStartY1 = 0;
        long touchStartTime1 = 0;
        float currentX1 = 0;
        float currentY1 = 0;
        PointerInfo pointerThatMayBeForMovingFeed = null;
        boolean pointerWasForMovingFeed = false;
        int numTrackedFingers = 0;
        /**
         * In milliseconds. A touch released within it can be a click; while maximized, a hold
         * longer than it becomes the joystick with one finger or the zoom circle with two.
         */
        final long gestureIdentificationDuration = 200;

        @Override
        public void pointerDown(PointerInfo pointer) {
            // Only while minimized, and only when no candidate is held, does a pointer become the
            // feed-drag candidate; later pointers cannot replace it until it lifts.
            if (!maximized && pointerThatMayBeForMovingFeed == null) {
                pointerThatMayBeForMovingFeed = pointer;
                pointerWasForMovingFeed = false;
            }
            // A third finger reaches neither branch and is not tracked, though it can still become
            // the drag candidate.
            if (numTrackedFingers == 0) {
                pointer0Index = pointer.id;
                touchStartX0 = pointer.firstX;
                touchStartY0 = pointer.firstY;
                currentX0 = pointer.x;
                currentY0 = pointer.y;
                touchStartTime0 = pointer.timeDown;
                numTrackedFingers++;
            } else if (numTrackedFingers == 1) {
                pointer1Index = pointer.id;
                touchStartX1 = pointer.firstX;
                touchStartY1 = pointer.firstY;
                touchStartTime1 = pointer.timeDown;
                currentX1 = pointer.x;
                currentY1 = pointer.y;
                numTrackedFingers++;

                float dx = currentX0 - currentX1;
                float dy = currentY0 - currentY1;
                zoomInitialDiameter = (float)Math.sqrt((double)(dx * dx + dy * dy));
                zoomDiameter = zoomInitialDiameter;
            }
        }

        @Override
        public void somePointersMoved(PointerInfos pointerInfos) {
            //  Update the tracked finger positions
            {
                // Refreshes the slot positions by id from the handler's current pointer set before
                // any gesture math.
                if (numTrackedFingers == 1) {
                    PointerInfo pointer0 = pointerInfos.get(pointer0Index);
                    currentX0 = pointer0.x;
                    currentY0 = pointer0.y;
                } else if (numTrackedFingers == 2) {
                    PointerInfo pointer0 = pointerInfos.get(pointer0Index);
                    currentX0 = pointer0.x;
                    currentY0 = pointer0.y;
                    PointerInfo pointer1 = pointerInfos.get(pointer1Index);
                    currentX1 = pointer1.x;
                    currentY1 = pointer1.y;
                }
            }

            if (maximized) {
                long elapsedMillis = System.currentTimeMillis() - touchStartTime0;
                // Within the first 200 ms nothing is active, so a quick tap never shows the
                // joystick or zoom circle.
                if (elapsedMillis <= gestureIdentificationDuration) {
                    zoomCircleActive = false;
                    virtualJoystickActive = false;
                } else if (numTrackedFingers == 1) {
                    zoomCircleActive = false;
                    virtualJoystickActive = true;
                    // Joystick deflection is the finger's offset from its own touch-down point. A
                    // start of (500,300) and a current position of (560,280) give dx 60 and dy
                    // -20.
                    virtualJoystickDx = currentX0 - touchStartX0;
                    virtualJoystickDy = currentY0 - touchStartY0;
                } else if (numTrackedFingers == 2) {
                    zoomCircleActive = true;
                    virtualJoystickActive = false;
                    float dx = currentX1 - currentX0;
                    float dy = currentY1 - currentY0;
                    // Current distance between the two tracked fingers, computed as in
                    // pointerDown.
                    zoomDiameter = (float)Math.sqrt((double)(dx * dx + dy * dy));
                } else {
                    zoomCircleActive = false;
                    virtualJoystickActive = false;
                }
            } else {
                zoomCircleActive = false;
                virtualJoystickActive = false;
                if (pointerThatMayBeForMovingFeed != null) {
                    // Pointer coordinates are in the overlay's unscaled space, so multiplying by
                    // scalar and adding the view's translation gives the position on the parent.
                    // With the feed at bottom-right (translation 1344, 756), a touch at x 1600
                    // maps to 1600*0.3 + 1344 = 1824, right of the 960 midline.
                    float newLeftFloat = pointerThatMayBeForMovingFeed.x * scalar + getTranslationX();
                    float newTopFloat = pointerThatMayBeForMovingFeed.y * scalar + getTranslationY();
                    // The finger's quadrant picks the corner code. The value each set call returns
                    // is ORed into pointerWasForMovingFeed, and once it is true the release of
                    // this pointer is not treated as a tap.
                    if (newLeftFloat > thisWidth / 2.0f) {
                        if (newTopFloat > thisHeight / 2.0f) {
                            //  bottom-right
                            pointerWasForMovingFeed |= StaticApp.getInstance().preferences.minimapCornerPreference.set(0);
                        }
                        else {
                            //  Top-Right
                            pointerWasForMovingFeed |= StaticApp.getInstance().preferences.minimapCornerPreference.set(3);
                        }
                    } else {
                        if (newTopFloat > thisHeight / 2.0f) {
                            //  bottom-left
                            pointerWasForMovingFeed |= StaticApp.getInstance().preferences.minimapCornerPreference.set(1);
                        }
                        else {
                            //  Top-Left
                            pointerWasForMovingFeed |= StaticApp.getInstance().preferences.minimapCornerPreference.set(2);
                        }
                    }
                    // Moves the feed at once, so later move events are mapped with the new
                    // translation.
                    recalculatePosition();
                }
            }
        }

        @Override
        public void pointerUp(PointerInfo pointer) {
            boolean isMovingFeedPointer = false;
            // Compared by reference against the object stored in pointerDown.
            if (pointerThatMayBeForMovingFeed == pointer) {
                isMovingFeedPointer = true;
                pointerThatMayBeForMovingFeed = null;
            }
            boolean isTrackedPointer = false;
            if (pointer.id == pointer0Index) {
                isTrackedPointer = true;
                // When slot 0 lifts while two fingers are held, slot 1's data moves into slot 0,
                // so slot 0 always holds the finger that remains.
                if (numTrackedFingers == 2) {
                    pointer0Index = pointer1Index;
                    touchStartX0 = touchStartX1;
                    touchStartY0 = touchStartY1;
                    touchStartTime0 = touchStartTime1;
                    currentX0 = currentX1;
                    currentY0 = currentY1;
                }
                // Any tracked finger lifting ends both gestures, even if another finger stays
                // down.
                numTrackedFingers--;
                virtualJoystickActive = false;
                zoomCircleActive = false;
            } else if (pointer.id == pointer1Index) {
                isTrackedPointer = true;
                numTrackedFingers--;
                virtualJoystickActive = false;
                zoomCircleActive = false;
            }

            // Handle click
            if (numTrackedFingers == 0) {
                // A short touch counts as a click
                long elapsedMillis = System.currentTimeMillis() - touchStartTime0;
                // A click needs a tracked pointer and a duration within 200 ms from slot 0's
                // touch-down. It must also not be the feed-drag pointer after a set call returned
                // true. Because of the slot shift, the timing belongs to the finger that stayed
                // down longest. A 150 ms touch clicks; a 250 ms touch does not.
                if (isTrackedPointer && (!pointerWasForMovingFeed || !isMovingFeedPointer) && elapsedMillis <= gestureIdentificationDuration) {
                    if (customOnClickListener == null) {
                        if (maximized) {
                            minimize();
                        }
                        else {
                            maximize();
                        }
                    }
                    else {
                        // Passes raw overlay coordinates plus fractions of the surface size; x 960
                        // on a 1920-wide surface gives 0.5.
                        customOnClickListener.onClick(pointer.x, pointer.y, pointer.x / surfaceTextureWidth, pointer.y / surfaceTextureHeight);
                    }
                }
            }
        }
    }

    /**
     * Created by a field initializer, so it exists before the overlay can deliver touches to it.
     */
    private CustomPointerHandler pointerHandler = new CustomPointerHandler();

    /**
     * Draws the HUD over the video and forwards every touch to the pointer handler. All paints,
     * label tables and scratch rectangles are made in the constructor and reused, so onDraw
     * allocates none of them.
     */
    private class FeedOverlayView extends View {
        /**
         * Joystick circle radii are converted from dp to pixels through StaticApp's pixelsPerDp:
         * 40 dp for the base and 30 dp for the thumb.
         */
        private float virtualJoystickBaseRadius = StaticApp.getInstance().pixelsPerDp * 40.0f;
        private Paint virtualJoystickBaseFillPaint = new Paint();
        private Paint virtualJoystickBaseStrokePaint;
        private float virtualJoystickThumbRadius;
        private Paint virtualJoystickThumbFillPaint;
        private Paint virtualJoystickThumbStrokePaint;
        private Paint thermalHudOutline;
        private Paint mainHudOutline;
        private Paint attitudeSpherePaint;
        private Paint textPaint;
        private Paint textBackgroundStrokePaint;
        private Paint pitchLinePaint;
        private Paint pitchLineBackgroundPaint;
        private Rect textBounds;
        private char[] charArray;
        /**
         * Line buffer for drawPitchSphere, holding four floats per segment as canvas.drawLines
         * expects, so 5000 floats hold up to 1250 segments.
         */
        private float[] pitchSphereLines;
        private char[] yawMarkerCharacters;
        private short[] yawMarkerCharacterIndices;
        private Rect textBoundsRect;
        private RectF textBoundsRectF;
        private Vec3 drawPitchSphereWorkVector;
        private int[] pitchRingDegrees;
        private int[] pitchRingArcSweep;
        private char[] pitchMarkerCharacters;
        private short[] pitchMarkerCharacterIndices;
        /**
         * Area in which heading labels may appear, recomputed for each heading mark.
         */
        private final RectF headingsCropBox;

        /**
         * Formats into the shared charArray from index 0, so the text stays valid only until the
         * next format into that buffer.
         */
        private void drawInt(Canvas canvas, int number, int minimumDigits, float xText, float yText, int anchorCorner) {
            int textLength = CharArray.formatInt(number, minimumDigits, charArray, 0);
            CharArray.draw(canvas, charArray, 0, textLength, xText, yText, anchorCorner, textPaint, textBackgroundStrokePaint, textBounds);
        }

        /**
         * Same as drawInt, for a double with the given number of decimal places.
         */
        private void drawDouble(Canvas canvas, double number, int decimalPlaces, float xText, float yText, int anchorCorner) {
            int textLength = CharArray.formatDouble(number, decimalPlaces, charArray, 0);
            CharArray.draw(canvas, charArray, 0, textLength, xText, yText, anchorCorner, textPaint, textBackgroundStrokePaint, textBounds);
        }

        /**
         * Draws four short bars around the point with a gap in the middle, then the formatted
         * temperature near it. Each bar is painted first with the black stroke paint and then with
         * the white text paint, giving an outlined look. At 3 pixels per dp, the gap is 7.5 px and
         * each bar is 18 px long and 3.9 px thick.
         */
        private void drawTemperaturePoint(Canvas canvas, float centerX, float centerY, double temperature) {
            float pixelsPerDp = StaticApp.getInstance().pixelsPerDp;

            float gap = pixelsPerDp * 2.5f;
            float bracketLineLen = pixelsPerDp * 6.0f;
            float endLineCenterPadding = pixelsPerDp * 0.65f;
            //  right end line
            {
                // This bar spans from gap to gap plus bracketLineLen to the right of the center.
                float bracketCanvasRight = centerX + gap;
                float bracketCanvasLeft = bracketCanvasRight + bracketLineLen;
                canvas.drawRect(bracketCanvasRight, centerY - endLineCenterPadding, bracketCanvasLeft, centerY + endLineCenterPadding, textBackgroundStrokePaint);
                canvas.drawRect(bracketCanvasRight, centerY - endLineCenterPadding, bracketCanvasLeft, centerY + endLineCenterPadding, textPaint);
            }
            //  left end line
            {
                float bracketCanvasRight = centerX - gap;
                float bracketCanvasLeft = bracketCanvasRight - bracketLineLen;
                canvas.drawRect(bracketCanvasLeft, centerY - endLineCenterPadding, bracketCanvasRight, centerY + endLineCenterPadding, textBackgroundStrokePaint);
                canvas.drawRect(bracketCanvasLeft, centerY - endLineCenterPadding, bracketCanvasRight, centerY + endLineCenterPadding, textPaint);
            }
            //  top end line
            {
                float bracketCanvasBottom = centerY - gap;
                float bracketCanvasTop = bracketCanvasBottom - bracketLineLen;
                canvas.drawRect(centerX - endLineCenterPadding, bracketCanvasTop, centerX + endLineCenterPadding, bracketCanvasBottom, textBackgroundStrokePaint);
                canvas.drawRect(centerX - endLineCenterPadding, bracketCanvasTop, centerX + endLineCenterPadding, bracketCanvasBottom, textPaint);
            }
            //  bottom end line
            {
                float bracketCanvasTop = centerY + gap;
                float bracketCanvasBottom = bracketCanvasTop + bracketLineLen;
                canvas.drawRect(centerX - endLineCenterPadding, bracketCanvasTop, centerX + endLineCenterPadding, bracketCanvasBottom, textBackgroundStrokePaint);
                canvas.drawRect(centerX - endLineCenterPadding, bracketCanvasTop, centerX + endLineCenterPadding, bracketCanvasBottom, textPaint);
            }

            // The label sits diagonally off the point by the bar half-thickness plus 5 dp, which
            // is 16.95 px at 3 pixels per dp.
            float gapText = endLineCenterPadding + pixelsPerDp * 5.0f;
            int text = StaticApp.getInstance().unitFormatter.formatTemperatureCharArray(temperature, charArray, 0);
            // The label is first tried with anchor 3, below and to the right. Only a return other
            // than 3 causes a second draw, at the returned anchor, with the offset mirrored on
            // each flagged side.
            int whereWillTextGo = CharArray.drawUnlessItWillGoOffTheCanvas(canvas, charArray, 0, text, centerX + gapText, centerY + gapText, 3, textPaint, textBackgroundStrokePaint, textBounds);
            if (whereWillTextGo != 3) {
                //  flag 4 puts the text left of the point, flag 8 above it
                float dx = (whereWillTextGo & 4) > 0 ? -gapText : gapText;
                float dy = (whereWillTextGo & 8) > 0 ? -gapText : gapText;
                CharArray.draw(canvas, charArray, 0, text, centerX + dx, centerY + dy, whereWillTextGo, textPaint, textBackgroundStrokePaint, textBounds);
            }
        }

        //  Appends a horizontal arc around the camera at height z, leaving a gap where it crosses spottyDoNotDrawBox
        private int createArcXY(CameraProjection cameraProjection, RectF viewPort1, RectF viewPort2, RectF spottyDoNotDrawBox, double z, double radius, double startDegrees, double finishDegrees, int arcNumPoints, float[] accumulatorFloatArray, int accumulatorIndex) {
            // Splits the sweep into arcNumPoints chords at height z, projects each chord with
            // calculateLineSegment and appends the visible part as four floats. A start equal to
            // the finish, or a zero chord count, appends nothing and returns the index unchanged.
            if (startDegrees == finishDegrees) {
                return accumulatorIndex;
            }
            // The step is signed, so a finish below the start sweeps the other way; 0 to 360 over
            // 72 chords gives 5 degrees each.
            double intervalDegrees = (finishDegrees - startDegrees) / arcNumPoints;
            for (int arcSegment = 0; arcSegment < arcNumPoints; arcSegment++) {
                double startThisLineDeg = startDegrees + arcSegment * intervalDegrees;
                double startThisLineRad = startThisLineDeg * Math.PI / 180.0d;
                double startThisLineCos = Math.cos(startThisLineRad);
                double startThisLineSin = Math.sin(startThisLineRad);
                double x1 = startThisLineCos * radius + cameraProjection.cameraX;
                double y1 = startThisLineSin * radius + cameraProjection.cameraY;
                double endThisLineRad = (startThisLineDeg + intervalDegrees) * Math.PI / 180.0d;
                double endThisLineCos = Math.cos(endThisLineRad);
                double endThisLineSin = Math.sin(endThisLineRad);
                double x2 = endThisLineCos * radius + cameraProjection.cameraX;
                double y2 = endThisLineSin * radius + cameraProjection.cameraY;

                // A return past accumulatorIndex means part of the chord was visible and was
                // written at accumulatorIndex.
                int newAccIndex = cameraProjection.calculateLineSegment(viewPort1, viewPort2, x1, y1, z, x2, y2, z, accumulatorFloatArray, accumulatorIndex);
                if (spottyDoNotDrawBox != null && newAccIndex > accumulatorIndex) {
                    // The same chord clipped to the keep-out box is written just after it as
                    // scratch. When none of it falls inside the box, the chord stays as projected.
                    int newAccIndex2 = cameraProjection.calculateLineSegment(viewPort1, spottyDoNotDrawBox, x1, y1, z, x2, y2, z, accumulatorFloatArray, newAccIndex);
                    if (newAccIndex2 > newAccIndex) {
                        float segmentStartX = accumulatorFloatArray[accumulatorIndex + 0];
                        float segmentStartY = accumulatorFloatArray[accumulatorIndex + 1];
                        float segmentEndX = accumulatorFloatArray[accumulatorIndex + 2 + 0];
                        float segmentEndY = accumulatorFloatArray[accumulatorIndex + 2 + 1];
                        float dx = segmentEndX - segmentStartX;
                        float dy = segmentEndY - segmentStartY;
                        // Positions along the chord are measured as dot products with its
                        // direction, so 0 is the chord start and dr, the squared length, is its
                        // end. For a chord from (0,0) to (10,0), dr is 100, and a box part from
                        // (3,0) to (6,0) gives dtB 30 and dtA 60.
                        float dr = dx * dx + dy * dy;
                        float boxStartX = accumulatorFloatArray[newAccIndex + 0];
                        float boxStartY = accumulatorFloatArray[newAccIndex + 1];
                        float dtB = (boxStartX - segmentStartX) * dx + (boxStartY - segmentStartY) * dy;
                        float boxEndX = accumulatorFloatArray[newAccIndex + 2 + 0];
                        float boxEndY = accumulatorFloatArray[newAccIndex + 2 + 1];
                        float dtA = dx * (boxEndX - segmentStartX) + dy * (boxEndY - segmentStartY);
                        // Acts only when the box part overlaps the chord (dtA > 0 and dtB < dr). A
                        // box inside the chord splits it in two. A box at the start or end pulls
                        // that end back to the box edge. A box over the whole chord steps the
                        // index back 4, dropping the chord. The example above splits into
                        // (0,0)-(3,0) and (6,0)-(10,0).
                        if (!(dtA <= 0) && !(dr <= dtB)) {
                            if (0 < dtB) {
                                if (dtA < dr) {
                                    //  box lies inside the segment: split it in two
                                    accumulatorFloatArray[accumulatorIndex + 2 + 0] = boxStartX;
                                    // The second half overwrites the scratch box floats, ending
                                    // eight floats past accumulatorIndex.
                                    accumulatorFloatArray[accumulatorIndex + 2 + 1] = boxStartY;
                                    accumulatorFloatArray[accumulatorIndex + 4 + 0] = boxEndX;
                                    accumulatorFloatArray[accumulatorIndex + 4 + 1] = boxEndY;
                                    accumulatorFloatArray[accumulatorIndex + 4 + 2 + 0] = segmentEndX;
                                    accumulatorFloatArray[accumulatorIndex + 4 + 2 + 1] = segmentEndY;
                                    // Moves the index past the second half, so both pieces are
                                    // kept.
                                    newAccIndex += 4;
                                } else {
                                    //  box covers the end of the segment
                                    accumulatorFloatArray[accumulatorIndex + 2 + 0] = boxStartX;
                                    accumulatorFloatArray[accumulatorIndex + 2 + 1] = boxStartY;
                                }
                            } else if (dtA < dr) {
                                //  box covers the start of the segment
                                accumulatorFloatArray[accumulatorIndex + 0] = boxEndX;
                                accumulatorFloatArray[accumulatorIndex + 1] = boxEndY;
                            } else {
                                //  box covers the whole segment
                                newAccIndex = newAccIndex - 4;
                            }
                        }
                    }
                }
                // Scratch floats beyond the kept segments are left in place and overwritten by the
                // next chord.
                accumulatorIndex = newAccIndex;
            }
            return accumulatorIndex;
        }

        /**
         * Turns a latitude on a sphere of the given radius into a horizontal circle. At 20 degrees
         * pitch and radius 10, the circle has radius 9.40 and sits 3.42 above the camera.
         */
        private int createArc(CameraProjection cameraProjection, RectF viewport1, RectF viewport2, RectF spottyDoNotDrawBox, double radius, double pitchDegrees, double startYaw, double finishYaw, int arcNumPoints, float[] accumulatorFloatArray, int accumulatorFloatIndex) {
            double gimbalPitchRad = Math.PI * pitchDegrees / 180.0;
            double horizontalRadius = Math.cos(gimbalPitchRad) * radius;
            double z = Math.sin(gimbalPitchRad) * radius + cameraProjection.cameraZ;
            return createArcXY(cameraProjection, viewport1, viewport2, spottyDoNotDrawBox, z, horizontalRadius, startYaw, finishYaw, arcNumPoints, accumulatorFloatArray, accumulatorFloatIndex);
        }

        /**
         * Builds every sphere line into pitchSphereLines and draws them all at the end, while
         * labels are drawn immediately as they are placed. Yaw angles here run counterclockwise
         * from +x, where 0 is labelled E and 90 is labelled N.
         */
        private void drawPitchSphere(CameraProjection cameraProjection, Canvas canvas, RectF viewPort1, RectF viewPort2) {
            drawPitchSphereWorkVector.x = 0;
            drawPitchSphereWorkVector.y = 1;
            drawPitchSphereWorkVector.z = 0;
            cameraProjection.cameraCenterOrientationFromNorth.rotate(drawPitchSphereWorkVector);
            // Rotating the unit y vector gives the direction used as the camera's view axis. When
            // its horizontal part is under 0.1 both ways, too small for a stable atan2, the
            // rotated z vector supplies the heading instead.
            if (-0.1 < drawPitchSphereWorkVector.x && drawPitchSphereWorkVector.x < 0.1 && -0.1 < drawPitchSphereWorkVector.y && drawPitchSphereWorkVector.y < 0.1) {
                drawPitchSphereWorkVector.x = 0;
                drawPitchSphereWorkVector.y = 0;
                drawPitchSphereWorkVector.z = 1;
                cameraProjection.cameraCenterOrientationFromNorth.rotate(drawPitchSphereWorkVector);
            }
            double yawRad = Math.atan2(drawPitchSphereWorkVector.y, drawPitchSphereWorkVector.x);

            int accumulatorFloatIndex = 0;

            //  pitch marks
            for (int line = 0; line < pitchRingDegrees.length; line++) {
                // Each ring is a full circle of radius 10 at its pitch, labelled where it meets
                // the camera's heading.
                double pitchDegrees = pitchRingDegrees[line];
                double gimbalPitchRad = Math.PI * pitchDegrees / 180.0;
                double z1 = Math.sin(gimbalPitchRad) * 10.0 + cameraProjection.cameraZ;
                double horizontal = Math.cos(gimbalPitchRad) * 10.0;
                double x1 = Math.cos(yawRad) * horizontal + cameraProjection.cameraX;
                double y1 = cameraProjection.cameraY + horizontal * Math.sin(yawRad);
                RectF spotty = null;
                // calculatePoint writes the label position at the current index only as scratch;
                // createArc below starts at the same index and overwrites it.
                if (cameraProjection.calculatePoint(viewPort1, viewPort2, x1, y1, z1, pitchSphereLines, accumulatorFloatIndex) > accumulatorFloatIndex) {
                    float labelX = pitchSphereLines[accumulatorFloatIndex];
                    float labelY = pitchSphereLines[accumulatorFloatIndex + 1];
                    CharArray.drawUnlessItWillGoOffTheCanvas(canvas, pitchMarkerCharacters, pitchMarkerCharacterIndices[2 * line + 0], pitchMarkerCharacterIndices[2 * line + 1], labelX, labelY, 0, textPaint, textBackgroundStrokePaint, textBoundsRect);

                    //  keep the ring from crossing its label
                    spotty = textBoundsRectF;
                    // The keep-out box is square, using half the text width in both directions
                    // plus 5 dp, so the ring breaks around its label.
                    float halfTextWidth = textBoundsRect.width() / 2.0f;
                    spotty.left = labelX - halfTextWidth - StaticApp.getInstance().pixelsPerDp * 5.0f;
                    spotty.right = labelX + halfTextWidth + StaticApp.getInstance().pixelsPerDp * 5.0f;
                    spotty.top = labelY - halfTextWidth - StaticApp.getInstance().pixelsPerDp * 5.0f;
                    spotty.bottom = labelY + halfTextWidth + StaticApp.getInstance().pixelsPerDp * 5.0f;
                }

                // 72 chords of 5 degrees per ring.
                accumulatorFloatIndex = createArc(cameraProjection, viewPort1, viewPort2, spotty, 10.0, pitchDegrees, 0.0d, 360.0d, 72, pitchSphereLines, accumulatorFloatIndex);
            }

            //  Gimbal attitude indicator
            {
                // A NaN pitch falls back to level, and the pitch is clamped to ±85 degrees so the
                // arc keeps a nonzero horizontal radius.
                double gimbalPitch = drone.getGimbalPitch();
                if (Double.isNaN(gimbalPitch)) gimbalPitch = 0;
                if (gimbalPitch > 85) gimbalPitch = 85;
                if (gimbalPitch < -85) gimbalPitch = -85;
                // 90 minus the gimbal yaw maps yaw 0 to 90, the N label, and yaw 90 to 0, the E
                // label. The arc then sweeps by the gimbal yaw relative to the vehicle, in 20
                // chords at radius 5.
                double startYaw = 90.0d - drone.getGimbalYaw();
                double endYaw = startYaw + drone.getGimbalYawRelativeToVehicle();
                float pxDraw = StaticApp.getInstance().pixelsPerDp * 20.0f;
                float pyDraw = pxDraw;

                // The keep-out box is a 40 dp wide strip from the top of the canvas down to 20 dp
                // below the viewport center, so the arc is hidden where it crosses that strip.
                textBoundsRectF.bottom = viewPort2.top + (viewPort2.bottom - viewPort2.top)/2.0f + pyDraw;
                textBoundsRectF.top = 0;
                textBoundsRectF.left = viewPort2.left + (viewPort2.right - viewPort2.left)/2.0f - pxDraw;
                textBoundsRectF.right = viewPort2.left + (viewPort2.right - viewPort2.left)/2.0f + pxDraw;

                int arcStartIndex = accumulatorFloatIndex;
                accumulatorFloatIndex = createArc(cameraProjection, viewPort1, viewPort2, textBoundsRectF, 5.0, gimbalPitch, startYaw, endYaw, 20, pitchSphereLines, accumulatorFloatIndex);

                // The arrow and tick are added only if some of the arc was visible and at least
                // eight more floats fit.
                if (arcStartIndex != accumulatorFloatIndex && accumulatorFloatIndex + 8 < pitchSphereLines.length) {
                    //  arrow head at the start of the arc
                    float startThisLinePoint1X = pitchSphereLines[arcStartIndex];
                    float startThisLinePoint1Y = pitchSphereLines[arcStartIndex + 1];
                    float pxSign;
                    float pySign;

                    // The arrowhead's two strokes open toward +x when the relative yaw is
                    // positive, and toward -x otherwise. At 2 pixels per dp, they reach 40 px
                    // sideways and 20 px up and down.
                    if (drone.getGimbalYawRelativeToVehicle() > 0) pxSign = 1.0f;
                    else pxSign = -1.0f;
                    pySign = 1.0f;

                    pitchSphereLines[accumulatorFloatIndex] = startThisLinePoint1X;
                    pitchSphereLines[accumulatorFloatIndex + 1] = startThisLinePoint1Y;

                    pitchSphereLines[accumulatorFloatIndex + 2] = startThisLinePoint1X + pxSign * pxDraw;
                    pitchSphereLines[accumulatorFloatIndex + 3] = startThisLinePoint1Y + pySign * pyDraw / 2.0f;
                    pitchSphereLines[accumulatorFloatIndex + 4] = startThisLinePoint1X;
                    pitchSphereLines[accumulatorFloatIndex + 5] = startThisLinePoint1Y;
                    pitchSphereLines[accumulatorFloatIndex + 6] = startThisLinePoint1X + pxSign * pxDraw;
                    pitchSphereLines[accumulatorFloatIndex + 7] = startThisLinePoint1Y - pySign * pyDraw / 2.0f;

                    //  tick at the end of the arc, from the gimbal pitch to 2.5 degrees below and above it
                    double gimbalYawRelativeToProjection = endYaw * Math.PI / 180.0;
                    // The tick sits at the arc's end yaw at radius 5, the arc's own radius, so it
                    // meets the arc's end.
                    double yawCos = Math.cos(gimbalYawRelativeToProjection);
                    double yawSin = Math.sin(gimbalYawRelativeToProjection);

                    double gimbalPitchRad = gimbalPitch * Math.PI / 180.0;
                    double z1 = Math.sin(gimbalPitchRad) * 10.0 * 0.5 + cameraProjection.cameraZ;
                    double horizontal1 = Math.cos(gimbalPitchRad) * 10.0 * 0.5;
                    double x1 = horizontal1 * yawCos + cameraProjection.cameraX;
                    double y1 = horizontal1 * yawSin + cameraProjection.cameraY;

                    double lowerPitchRad = (gimbalPitch - 2.5) * Math.PI / 180.0;
                    double z2 = cameraProjection.cameraZ + Math.sin(lowerPitchRad) * 10.0 * 0.5;
                    double horizontal2 = Math.cos(lowerPitchRad) * 10.0 * 0.5;
                    double x2 = horizontal2 * yawCos + cameraProjection.cameraX;
                    double y2 = horizontal2 * yawSin + cameraProjection.cameraY;

                    double upperPitchRad = (gimbalPitch + 2.5) * Math.PI / 180.0;
                    double z3 = Math.sin(upperPitchRad) * 10.0 * 0.5 + cameraProjection.cameraZ;
                    double horizontal3 = Math.cos(upperPitchRad) * 10.0 * 0.5;
                    double x3 = yawCos * horizontal3 + cameraProjection.cameraX;
                    double y3 = horizontal3 * yawSin + cameraProjection.cameraY;

                    // Each half of the tick is clipped separately. If the first half is not
                    // visible, the second starts where the first would have, right after the
                    // arrowhead's eight floats.
                    int calculateNext = cameraProjection.calculateLineSegment(viewPort1, viewPort2, x1, y1, z1, x2, y2, z2, pitchSphereLines, accumulatorFloatIndex + 8);
                    accumulatorFloatIndex = cameraProjection.calculateLineSegment(viewPort1, viewPort2, x1, y1, z1, x3, y3, z3, pitchSphereLines, calculateNext);
                }
            }

            // The heading lines start one unit along the view axis from the camera and end at
            // camera height, at radius 10, two degrees past each heading. Only their projected end
            // point is used, as the label anchor.
            drawPitchSphereWorkVector.x = 0;
            drawPitchSphereWorkVector.y = 1;
            drawPitchSphereWorkVector.z = 0;
            cameraProjection.cameraCenterOrientationFromNorth.rotate(drawPitchSphereWorkVector);
            double lineStartX = drawPitchSphereWorkVector.x + cameraProjection.cameraX;
            double lineStartY = drawPitchSphereWorkVector.y + cameraProjection.cameraY;
            double lineStartZ = drawPitchSphereWorkVector.z + cameraProjection.cameraZ;
            double lineEndZ = cameraProjection.cameraZ;

            //  yaw marks
            int closestHeading = 45 * (int)(4.0 * (2.0 * Math.PI + yawRad) / Math.PI);
            for (int headingOffset = -45; headingOffset <= 90; headingOffset += 45) {
                int heading = closestHeading + headingOffset;
                double startThisLineRad = (heading + 2.0) * Math.PI / 180.0;
                double startThisLineCos = Math.cos(startThisLineRad);
                double startThisLineSin = Math.sin(startThisLineRad);
                double x1 = startThisLineCos * 10.0 + cameraProjection.cameraX;
                double y1 = startThisLineSin * 10.0 + cameraProjection.cameraY;

                // When maximized, the overlay may lie under the padding. The picture's offset
                // inside the padded area is recomputed as in recalculatePosition, so each padding
                // edge can be expressed in overlay coordinates.
                if (maximized) {
                    int contentWidth = thisWidth;
                    int contentHeight = aspectRatioHeight * thisWidth / aspectRatioWidth;
                    if (contentHeight > thisHeight) {
                        contentHeight = thisHeight;
                        contentWidth = aspectRatioWidth * thisHeight / aspectRatioHeight;
                    }
                    float contentTopPadding = (topPadding + thisHeight - bottomPadding) / 2.0f - contentHeight / 2.0f;
                    if (contentTopPadding < 0)
                        contentTopPadding = 0;
                    else if (contentTopPadding + contentHeight > thisHeight)
                        contentTopPadding = thisHeight - contentHeight;
                    float contentBottomPadding = thisHeight - (contentHeight + contentTopPadding);
                    float contentLeftPadding = (leftPadding + thisWidth - rightPadding) / 2.0f - contentWidth / 2.0f;
                    if (contentLeftPadding < 0)
                        contentLeftPadding = 0;
                    else if (contentLeftPadding + contentWidth > thisWidth)
                        contentLeftPadding = thisWidth - contentWidth;
                    float contentRightPadding = thisWidth - (contentWidth + contentLeftPadding);
                    // translationY is where the top padding ends in overlay coordinates. With
                    // thisHeight 1200, topPadding 200 and a 1080-high picture, the picture starts
                    // at 160, so the padding covers its first 40 pixels. A negative value means
                    // the padding does not reach the picture.
                    float translationY = topPadding - contentTopPadding;
                    float translationX = leftPadding - contentLeftPadding;
                    float xRight = rightPadding - contentRightPadding;
                    float yBottom = bottomPadding - contentBottomPadding;

                    // Each edge of the crop box takes whichever of the viewport edge and the
                    // padding edge lies further inside.
                    if (viewPort2.left < translationX)
                        headingsCropBox.left = translationX;
                    else
                        headingsCropBox.left = viewPort2.left;
                    if (viewPort2.top < translationY)
                        headingsCropBox.top = translationY;
                    else
                        headingsCropBox.top = viewPort2.top;
                    if (canvas.getHeight() - viewPort2.bottom < yBottom)
                        headingsCropBox.bottom = canvas.getHeight() - yBottom;
                    else
                        headingsCropBox.bottom = viewPort2.bottom;
                    if (canvas.getWidth() - viewPort2.right < xRight)
                        headingsCropBox.right = canvas.getWidth() - xRight;
                    else
                        headingsCropBox.right = viewPort2.right;
                } else {
                    // When minimized, the crop box is the viewport unchanged.
                    headingsCropBox.bottom = viewPort2.bottom;
                    headingsCropBox.left = viewPort2.left;
                    headingsCropBox.right = viewPort2.right;
                    headingsCropBox.top = viewPort2.top;
                }
                //  only the projected end point is used, for placing the label; the arc below overwrites the segment
                int bearingEndIndex = cameraProjection.calculateLineSegment(viewPort1, headingsCropBox, lineStartX, lineStartY, lineStartZ, x1, y1, lineEndZ, pitchSphereLines, accumulatorFloatIndex);

                // The projected end point sits in the second pair of the segment's four floats.
                float startThisLinePoint1X = pitchSphereLines[accumulatorFloatIndex + 2];
                float startThisLinePoint1Y = pitchSphereLines[accumulatorFloatIndex + 3];

                //  if the bearing point is horizontally within the crop box, label it
                RectF viewportOfThis = null;
                // A label is drawn only for a visible end point that lies strictly inside the crop
                // box horizontally, with 0.1 pixel of margin.
                if (bearingEndIndex > accumulatorFloatIndex && headingsCropBox.left + 0.1d < startThisLinePoint1X && startThisLinePoint1X < headingsCropBox.right - 0.1d) {
                    // There are two entries per 45 degrees, so heading 405 reads entries 18 and
                    // 19, the repeated NE.
                    int characterIndex = 2 * heading / 45;
                    // The label is tried centered, with anchor 0; any nonzero return triggers a
                    // second draw at that anchor.
                    int whereWillTextGo = CharArray.drawUnlessItWillGoOffTheCropbox(canvas, headingsCropBox, yawMarkerCharacters, yawMarkerCharacterIndices[characterIndex + 0], yawMarkerCharacterIndices[characterIndex + 1], startThisLinePoint1X, startThisLinePoint1Y, 0, textPaint, textBackgroundStrokePaint, textBoundsRect);
                    if (whereWillTextGo != 0) {
                        CharArray.draw(canvas, yawMarkerCharacters, yawMarkerCharacterIndices[characterIndex + 0], yawMarkerCharacterIndices[characterIndex + 1], startThisLinePoint1X, startThisLinePoint1Y, whereWillTextGo, textPaint, textBackgroundStrokePaint, textBoundsRect);
                    }

                    // A square keep-out box around the label, half its text width plus 5 dp each
                    // way, so the horizon arc breaks around it.
                    viewportOfThis = textBoundsRectF;
                    viewportOfThis.left = startThisLinePoint1X - textBoundsRect.width() / 2.0f - StaticApp.getInstance().pixelsPerDp * 5.0f;
                    viewportOfThis.right = startThisLinePoint1X + textBoundsRect.width() / 2.0f + StaticApp.getInstance().pixelsPerDp * 5.0f;
                    viewportOfThis.top = startThisLinePoint1Y - textBoundsRect.width() / 2.0f - StaticApp.getInstance().pixelsPerDp * 5.0f;
                    viewportOfThis.bottom = startThisLinePoint1Y + textBoundsRect.width() / 2.0f + StaticApp.getInstance().pixelsPerDp * 5.0f;
                }

                // A horizon arc at pitch 0 from 23 degrees before to 23 degrees after each
                // heading, in two 23-degree chords. Marks 45 degrees apart therefore overlap by 1
                // degree, and the four arcs join into one line.
                accumulatorFloatIndex = createArc(cameraProjection, viewPort1, viewPort2, viewportOfThis, 10.0, 0, heading - 23, heading + 23, 2, pitchSphereLines, accumulatorFloatIndex);
            }

            // Both passes draw the same lines: 4 px black under 2 px white leaves a dark edge on
            // each side of every line.
            canvas.drawLines(pitchSphereLines, 0, accumulatorFloatIndex, pitchLineBackgroundPaint);
            canvas.drawLines(pitchSphereLines, 0, accumulatorFloatIndex, pitchLinePaint);
        }

        /**
         * Builds the paints and the fixed label tables once.
         */
        public FeedOverlayView(Context context) {
            super(context);
            virtualJoystickBaseFillPaint.setColor(Color.argb(100, 0, 0, 0));
            virtualJoystickBaseFillPaint.setStyle(Paint.Style.FILL);
            virtualJoystickBaseStrokePaint = new Paint();
            virtualJoystickBaseStrokePaint.setColor(Color.argb(255, 127, 127, 127));
            virtualJoystickBaseStrokePaint.setStrokeWidth(1.0f);
            virtualJoystickBaseStrokePaint.setStyle(Paint.Style.STROKE);
            virtualJoystickThumbRadius = StaticApp.getInstance().pixelsPerDp * 30.0f;
            virtualJoystickThumbFillPaint = new Paint();
            virtualJoystickThumbFillPaint.setColor(Color.argb(100, 0, 0, 0));
            virtualJoystickThumbFillPaint.setStyle(Paint.Style.FILL);
            virtualJoystickThumbStrokePaint = new Paint();
            virtualJoystickThumbStrokePaint.setColor(Color.argb(255, 127, 127, 127));
            virtualJoystickThumbStrokePaint.setStrokeWidth(1.0f);
            virtualJoystickThumbStrokePaint.setStyle(Paint.Style.STROKE);

            thermalHudOutline = new Paint();
            thermalHudOutline.setColor(Color.RED);
            thermalHudOutline.setStyle(Paint.Style.STROKE);
            thermalHudOutline.setStrokeWidth(1.0f);
            mainHudOutline = new Paint();
            mainHudOutline.setColor(Color.GREEN);
            mainHudOutline.setStyle(Paint.Style.STROKE);
            mainHudOutline.setStrokeWidth(1.0f);

            // mainHudOutline also carries a text size because it is the paint handed to the
            // elevation drawing.
            mainHudOutline.setTextSize(StaticApp.getInstance().getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));

            attitudeSpherePaint = new Paint();
            attitudeSpherePaint.setColor(Color.GREEN);
            attitudeSpherePaint.setStyle(Paint.Style.STROKE);
            attitudeSpherePaint.setStrokeWidth(4.0f);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(StaticApp.getInstance().getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));
            textBackgroundStrokePaint = new Paint();
            textBackgroundStrokePaint.setColor(Color.BLACK);
            textBackgroundStrokePaint.setTextSize(StaticApp.getInstance().getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));
            textBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
            textBackgroundStrokePaint.setStrokeWidth(2.0f);

            pitchLinePaint = new Paint();
            pitchLinePaint.setColor(Color.WHITE);
            pitchLinePaint.setStrokeWidth(2.0f);
            pitchLineBackgroundPaint = new Paint();
            pitchLineBackgroundPaint.setColor(Color.BLACK);
            pitchLineBackgroundPaint.setStyle(Paint.Style.STROKE);
            pitchLineBackgroundPaint.setStrokeWidth(4.0f);

            textBounds = new Rect();

            // Scratch text buffer shared by drawInt, drawDouble and the temperature labels.
            charArray = new char[256];
            pitchSphereLines = new float[5000];
            // All eight compass labels are slices of these eight letters: NE is 0–1, SE 2–3, SW
            // 4–5 and NW 6–7, and the single letters are taken from inside those pairs.
            yawMarkerCharacters = new char[8];
            yawMarkerCharacters[0] = 'N';
            yawMarkerCharacters[1] = 'E';
            yawMarkerCharacters[2] = 'S';
            yawMarkerCharacters[3] = 'E';
            yawMarkerCharacters[4] = 'S';
            yawMarkerCharacters[5] = 'W';
            yawMarkerCharacters[6] = 'N';
            yawMarkerCharacters[7] = 'W';
            //  (start, length) into yawMarkerCharacters for every 45 degrees
            yawMarkerCharacterIndices = new short[32];
            //  E
            yawMarkerCharacterIndices[2 * 0 + 0] = 1;
            yawMarkerCharacterIndices[2 * 0 + 1] = 1;
            //  NE
            yawMarkerCharacterIndices[2 * 1 + 0] = 0;
            yawMarkerCharacterIndices[2 * 1 + 1] = 2;
            //  N
            yawMarkerCharacterIndices[2 * 2 + 0] = 0;
            yawMarkerCharacterIndices[2 * 2 + 1] = 1;
            //  NW
            yawMarkerCharacterIndices[2 * 3 + 0] = 6;
            yawMarkerCharacterIndices[2 * 3 + 1] = 2;
            //  W
            yawMarkerCharacterIndices[2 * 4 + 0] = 5;
            yawMarkerCharacterIndices[2 * 4 + 1] = 1;
            //  SW
            yawMarkerCharacterIndices[2 * 5 + 0] = 4;
            yawMarkerCharacterIndices[2 * 5 + 1] = 2;
            //  S
            yawMarkerCharacterIndices[2 * 6 + 0] = 4;
            yawMarkerCharacterIndices[2 * 6 + 1] = 1;
            //  SE
            yawMarkerCharacterIndices[2 * 7 + 0] = 2;
            yawMarkerCharacterIndices[2 * 7 + 1] = 2;
            //  the second turn repeats the first
            for (int index = 16; index < 32; index++) {
                // Headings in drawPitchSphere reach 630 degrees, index 28, so a second copy of the
                // 16 entries is needed.
                yawMarkerCharacterIndices[index] = yawMarkerCharacterIndices[index - 16];
            }
            textBoundsRect = new Rect();
            textBoundsRectF = new RectF();

            drawPitchSphereWorkVector = new Vec3();

            // Rings sit at ±20 to ±80 degrees; the horizon itself is drawn by the heading arcs.
            pitchRingDegrees = new int[8];
            pitchRingDegrees[0] = -80;
            pitchRingDegrees[1] = -60;
            pitchRingDegrees[2] = -40;
            pitchRingDegrees[3] = -20;
            pitchRingDegrees[4] = 20;
            pitchRingDegrees[5] = 40;
            pitchRingDegrees[6] = 60;
            pitchRingDegrees[7] = 80;
            pitchRingArcSweep = new int[8];
            pitchRingArcSweep[0] = 30;
            pitchRingArcSweep[1] = 12;
            pitchRingArcSweep[2] = 8;
            pitchRingArcSweep[3] = 6;
            pitchRingArcSweep[4] = 6;
            pitchRingArcSweep[5] = 8;
            pitchRingArcSweep[6] = 12;
            pitchRingArcSweep[7] = 30;
            pitchMarkerCharacters = new char[40];
            pitchMarkerCharacterIndices = new short[16];
            int pitchMarkerCharacterCurrentIndex = 0;
            for (int line = 0; line < pitchRingDegrees.length; line++) {
                // Each label is the number followed by a degree sign, stored back to back with its
                // start and length recorded. "-80°" takes indices 0 to 3, so the next label starts
                // at 4, and the eight labels use 28 of the 40 chars.
                int endIndex = CharArray.formatInt(pitchRingDegrees[line], 0, pitchMarkerCharacters, pitchMarkerCharacterCurrentIndex);
                pitchMarkerCharacters[endIndex] = '\u00b0';
                int nextIndex = endIndex + 1;
                pitchMarkerCharacterIndices[2 * line + 0] = (short)pitchMarkerCharacterCurrentIndex;
                pitchMarkerCharacterIndices[2 * line + 1] = (short)(nextIndex - pitchMarkerCharacterCurrentIndex);
                pitchMarkerCharacterCurrentIndex = nextIndex;
            }

            headingsCropBox = new RectF();
        }

        /**
         * Draws nothing while minimized. When maximized, it picks the feed the HUD follows, then
         * draws the elevation overlay, thermal marks, sphere and joystick in that order, later
         * ones on top. It calls invalidate at the end, so it redraws every frame until minimized.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float pixelsPerDp = StaticApp.getInstance().pixelsPerDp;

            if (maximized) {
                RectF originalViewport = pipPosition.visualFeedCropWindow;
                RectF originalCanvasPosition = pipPosition.visualFeedActualCanvasPositionWithoutDigitalZoom;
                CameraProjection cameraProjection = visualCameraProjection;
                // The thermal crop window, canvas position and projection replace the visual ones
                // when the main HUD is set to follow the thermal feed.
                if (pipPosition.drawMainHudOnThermalInsteadOfVisual) {
                    originalViewport = pipPosition.thermalFeedCropWindow;
                    originalCanvasPosition = pipPosition.thermalFeedActualCanvasPositionWithoutDigitalZoom;
                    cameraProjection = thermalCameraProjection;
                }

                // The elevation overlay gets the chosen projection and the feed's uncropped canvas
                // position, drawn with mainHudOutline.
                if (drawTron) {
                    StaticApp.getInstance().elevationMapManager.drawElevationOnVideoFeed(cameraProjection, lltm, canvas, originalCanvasPosition, originalViewport, mainHudOutline);
                }

                if (pipPosition.drawThermalHud) {
                    RectF viewport = pipPosition.thermalFeedCropWindow;
                    // Metering targets are fractions of the thermal feed's canvas rectangle: x 0.5
                    // on a 640-wide rectangle whose left edge is at 100 lands at 420.
                    if (hudInfo.meteringMode == 1) {
                        //  spot metering
                        drawTemperaturePoint(canvas, hudInfo.spotTemperatureTargetX * pipPosition.thermalFeedActualCanvasPosition.width() + pipPosition.thermalFeedActualCanvasPosition.left, hudInfo.spotTemperatureTargetY * pipPosition.thermalFeedActualCanvasPosition.height() + pipPosition.thermalFeedActualCanvasPosition.top, hudInfo.spotTemperature);
                    } else if (hudInfo.meteringMode == 2) {
                        //  area metering
                        float areaLeft = hudInfo.areaLeftBoundary * pipPosition.thermalFeedActualCanvasPosition.width() + pipPosition.thermalFeedActualCanvasPosition.left;
                        float areaRight = hudInfo.areaRightBoundary * pipPosition.thermalFeedActualCanvasPosition.width() + pipPosition.thermalFeedActualCanvasPosition.left;
                        float areaTop = hudInfo.areaTopBoundary * pipPosition.thermalFeedActualCanvasPosition.height() + pipPosition.thermalFeedActualCanvasPosition.top;
                        float areaBottom = hudInfo.areaBottomBoundary * pipPosition.thermalFeedActualCanvasPosition.height() + pipPosition.thermalFeedActualCanvasPosition.top;
                        // The area frame is skipped when it is inverted or empty, and when it
                        // spans the whole feed (0 to 1 both ways). The minimum and maximum points
                        // are drawn in every case.
                        if (!(areaLeft < areaRight && areaTop < areaBottom)) {
                        } else {
                            if (hudInfo.areaLeftBoundary == 0 && hudInfo.areaRightBoundary == 1 && hudInfo.areaTopBoundary == 0 && hudInfo.areaBottomBoundary == 1) {
                            } else {
                                canvas.drawRect(areaLeft, areaTop, areaRight, areaBottom, textBackgroundStrokePaint);
                            }
                        }
                        drawTemperaturePoint(canvas, hudInfo.minAreaTemperaturePointX * pipPosition.thermalFeedActualCanvasPosition.width() + pipPosition.thermalFeedActualCanvasPosition.left, hudInfo.minAreaTemperaturePointY * pipPosition.thermalFeedActualCanvasPosition.height() + pipPosition.thermalFeedActualCanvasPosition.top, hudInfo.minAreaTemperature);
                        drawTemperaturePoint(canvas, hudInfo.maxAreaTemperaturePointX * pipPosition.thermalFeedActualCanvasPosition.width() + pipPosition.thermalFeedActualCanvasPosition.left, hudInfo.maxAreaTemperaturePointY * pipPosition.thermalFeedActualCanvasPosition.height() + pipPosition.thermalFeedActualCanvasPosition.top, hudInfo.maxAreaTemperature);
                    }
                }

                // The sphere is drawn while the joystick is active even if drawPitchSphere is off.
                if (drawPitchSphere || virtualJoystickActive) {
                    drawPitchSphere(cameraProjection, canvas, originalCanvasPosition, originalViewport);
                }

                // The base circle is at the touch-down point and the thumb under the current
                // finger. Both come from slot 0 of the pointer handler, in overlay coordinates.
                if (virtualJoystickActive) {
                    canvas.drawCircle(pointerHandler.touchStartX0, pointerHandler.touchStartY0, virtualJoystickBaseRadius, virtualJoystickBaseFillPaint);
                    canvas.drawCircle(pointerHandler.touchStartX0, pointerHandler.touchStartY0, virtualJoystickBaseRadius, virtualJoystickBaseStrokePaint);
                    canvas.drawCircle(pointerHandler.currentX0, pointerHandler.currentY0, virtualJoystickThumbRadius, virtualJoystickThumbFillPaint);
                    canvas.drawCircle(pointerHandler.currentX0, pointerHandler.currentY0, virtualJoystickThumbRadius, virtualJoystickThumbStrokePaint);
                }

                //  render next frame
                invalidate();
            }
        }

        /**
         * Returns true for every event, so the overlay keeps receiving the rest of each gesture
         * and views below it do not get the touch.
         */
        @Override
        public boolean onTouchEvent(MotionEvent attemptingToMove) {
            pointerHandler.handle(attemptingToMove);
            return true;
        }
    }
}
