package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;

import com.garleno.sharedlibrary.PointerHandler;

/**
 * Anything drawn over the map in canvas pixels. An annotation may also be embedded into the
 * underlying map. By default a press inside the annotation that is released as a click calls
 * onClickListener.
 */
public abstract class MapAnnotation {
    public OnClickListener onClickListener;
    public boolean interactible = false;
    private int pressedPointerId = -1;

    public abstract void draw(Canvas canvas, MapCanvasProjection projection);

    /**
     * Null for annotations without a geographic extent of their own.
     */
    public abstract LatLngBounds getLatLngBounds();

    public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
        return false;
    }

    /**
     * Null when the annotation cannot be embedded; it is then only drawn on the canvas.
     */
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double zIndex) {
        return null;
    }

    /**
     * True when the touch-down lies inside the annotation, which then follows the pointer.
     */
    public boolean pointerDown(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection) {
        if (isInsideAnnotation(pointerInfo.firstX, pointerInfo.firstY, projection)) {
            pressedPointerId = pointerInfo.id;
            return true;
        }
        return false;
    }

    public boolean somePointersMoved(PointerHandler.PointerInfos pointerInfos, MapCanvasProjection projection) {
        return false;
    }

    public boolean pointerUp(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection) {
        if (pointerInfo.id != pressedPointerId) {
            return false;
        }
        pressedPointerId = -1;
        if (onClickListener != null && PointerHandler.isClick(pointerInfo)) {
            onClickListener.onClick(pointerInfo.x, pointerInfo.y, projection);
        }
        return true;
    }
}
