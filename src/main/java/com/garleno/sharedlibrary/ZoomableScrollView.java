/*
 * Turns raw touches into either subclass interaction or panning and zooming. Every touch event
 * goes to a PointerHandler. At touch-down the pointer's pixel position is converted to world
 * coordinates through the knob and offered to the subclass. A pointer the subclass accepts is
 * recorded in pointersTakenBySubclass and keeps going to the subclass until it is released; any
 * other pointer is handed to the knob. Every event ends with invalidate, so the view redraws after
 * each change.
 */
package com.garleno.sharedlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view over a world that pans and zooms under the user's fingers through an
 * UnrotatableWorldWindowKnob. A touch goes first to the subclass, in world units; when the
 * subclass does not take it, it moves the knob.
 */
public abstract class ZoomableScrollView extends View {
    protected UnrotatableWorldWindowKnob worldWindowKnob = new UnrotatableWorldWindowKnob();
    /**
     * The view size in pixels, zero until the first layout reports a size.
     */
    protected int viewWidth = 0;
    protected int viewHeight = 0;

    /**
     * True when the subclass takes this pointer; its moves and release then go to the subclass.
     */
    public abstract boolean pointerDown(int pointerId, double worldX, double worldY, double worldUnitsPerPixel);

    public abstract void pointerMoved(int pointerId, double worldX, double worldY, double worldUnitsPerPixel);

    public abstract void pointerUp(int pointerId);

    /**
     * Which owner a pointer has is decided once at touch-down; this set is how its later moves and
     * its release find the same owner.
     */
    private final java.util.HashSet<Integer> pointersTakenBySubclass = new java.util.HashSet<>();

    private final PointerHandler pointerHandler = new PointerHandler() {
        @Override
        public void pointerDown(PointerInfo pointerInfo) {
            // The scale is passed so the subclass can turn pixel tolerances into world units, for
            // example a 20-pixel hit radius at 0.5 world units per pixel becomes 10 units.
            double unitsPerPixel = worldWindowKnob.worldUnitsPerWindowUnit();
            if (ZoomableScrollView.this.pointerDown(pointerInfo.id, worldWindowKnob.worldX(pointerInfo.x, pointerInfo.y), worldWindowKnob.worldY(pointerInfo.x, pointerInfo.y), unitsPerPixel)) {
                pointersTakenBySubclass.add(pointerInfo.id);
            } else {
                worldWindowKnob.addPointer(pointerInfo.id, pointerInfo.x, pointerInfo.y);
            }
            invalidate();
        }

        @Override
        public void somePointersMoved(PointerInfos pointerInfos) {
            double unitsPerPixel = worldWindowKnob.worldUnitsPerWindowUnit();
            for (int i = 0; i < pointerInfos.size(); i++) {
                PointerInfo pointerInfo = pointerInfos.getIndex(i);
                if (pointersTakenBySubclass.contains(pointerInfo.id)) {
                    ZoomableScrollView.this.pointerMoved(pointerInfo.id, worldWindowKnob.worldX(pointerInfo.x, pointerInfo.y), worldWindowKnob.worldY(pointerInfo.x, pointerInfo.y), unitsPerPixel);
                }
            }
            // The knob receives the whole batch only after the subclass has seen the moves of its
            // own pointers.
            worldWindowKnob.somePointersMoved(pointerInfos);
            invalidate();
        }

        @Override
        public void pointerUp(PointerInfo pointerInfo) {
            // remove returns true only when the id was present, so the ownership test and the
            // cleanup happen in one step.
            if (pointersTakenBySubclass.remove(pointerInfo.id)) {
                ZoomableScrollView.this.pointerUp(pointerInfo.id);
            } else {
                worldWindowKnob.removePointer(pointerInfo.id);
            }
            invalidate();
        }
    };

    public ZoomableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void zoomAllTheWayOut() {
        worldWindowKnob.zoomAllTheWayOut();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The knob needs the window size in pixels to map between window and world coordinates.
        worldWindowKnob.setWindowSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pointerHandler.handle(event);
    }
}
