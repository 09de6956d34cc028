/*
 * Draws a compass bitmap in the map's top-right corner whenever the map is rotated away from
 * north-up, and reports taps inside it. The constructor builds a fixed matrix that centers and
 * sizes the bitmap. Each draw copies that matrix into a second one, adds the current rotation and
 * moves the result into place. isInsideAnnotation tests against the same center and radius.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.garleno.sharedlibrary.StaticApp;

public class CompassAnnotation extends MapAnnotation {
    private Bitmap compassBmp;
    private float compassRadius;
    private Matrix compassTransformationMatrixA = new Matrix();
    private Matrix compassTransformationMatrixB;

    public CompassAnnotation() {
        float pixelsPerDp = StaticApp.getInstance().pixelsPerDp;

        compassBmp = StaticApp.getInstance().compassBitmap;
        // The compass is 45 dp across; at 2 pixels per dp that is 90 px, giving a radius of 45 px.
        float compassDiameter = 45 * pixelsPerDp;
        compassRadius = compassDiameter / 2;

        // Translating by half the bitmap size first puts its center at the origin, so the later
        // scale and rotation act about its center.
        compassTransformationMatrixA.postTranslate(-compassBmp.getWidth() / 2, -compassBmp.getHeight() / 2);
        compassTransformationMatrixA.postScale(compassDiameter / compassBmp.getWidth(), compassDiameter / compassBmp.getHeight());
        compassTransformationMatrixB = new Matrix();
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mapCanvasProjection) {
        if (mapCanvasProjection.angleFromUpToNorthClockwiseRadians() != 0) {
            //draw compass
            compassTransformationMatrixB.set(compassTransformationMatrixA);
            compassTransformationMatrixB.postRotate((float) (-mapCanvasProjection.angleFromUpToNorthClockwiseRadians() * 180.0 / Math.PI));
            compassTransformationMatrixB.postTranslate(canvas.getWidth() - compassRadius - mapCanvasProjection.paddingRight, compassRadius + mapCanvasProjection.paddingTop);
            canvas.drawBitmap(compassBmp, compassTransformationMatrixB, null);
        }
    }

    @Override
    public boolean isInsideAnnotation(float xInCanvasSpace, float yInCanvasSpace, MapCanvasProjection mapCanvasProjection) {
        if (mapCanvasProjection.angleFromUpToNorthClockwiseRadians() != 0) {
            // Uses the same center as draw, inset from the top-right corner by the padding plus
            // one radius; only a point strictly inside the circle counts as a hit.
            float compassCenterX = (float) (mapCanvasProjection.width() - mapCanvasProjection.paddingRight - compassRadius);
            float compassCenterY = mapCanvasProjection.paddingTop + compassRadius;
            float xDelta = xInCanvasSpace - compassCenterX;
            float yDelta = yInCanvasSpace - compassCenterY;
            return (xDelta*xDelta+yDelta*yDelta<compassRadius*compassRadius);
        }
        return false;
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Returns empty bounds at the reset values, which no bounds merge ever adopts, because the
        // compass has no geographic position.
        return new LatLngBounds();
    }

}
