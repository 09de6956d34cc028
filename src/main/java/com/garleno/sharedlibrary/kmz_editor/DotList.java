/*
 * Collects on-screen dots for one frame and draws them in passes: a black border pass, per-color
 * passes, then a final pass for dots no color pass drew, which also empties the list. drawBorder
 * resets the drawn flags and drawUndrawn resets the count, so a frame runs drawBorder, then any
 * drawDotsOfColor calls, then drawUndrawn.
 */
package com.garleno.sharedlibrary.kmz_editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class DotList {
    /*
    Stores list of dots to be drawn. Colors dots array is so that we can draw dots of one color together, instead of one at a time which
    results in a lot of swaps in the color state of the paint, which can be a bottleneck.
     */

    int numDots = 0;
    float[] xyRadii = new float[6]; //x0,y0,r0,x1,y1,r1,...
    int[] colors = new int[2];
    boolean[] drawnDots = new boolean[2];
    private Paint dotPaint = new Paint();

    public DotList() {
        this.dotPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Dots outside [0, width] by [0, height] are dropped. When full, capacity doubles; e.g. from 2
     * dots to 4, with xyRadii growing from 6 to 12 floats.
     */
    void addDot(float x, float y, int color, float radius, int windowWidth, int windowHeight) {
        if (0 <= x && x <= windowWidth && 0 <= y && y <= windowHeight) {
            if (this.numDots == this.colors.length) {
                int[] newColors = new int[this.colors.length * 2];
                float[] newDotsParams = new float[this.xyRadii.length * 2];
                for (int i = 0; i < this.numDots; i++) {
                    newColors[i] = this.colors[i];
                    newDotsParams[i * 3] = this.xyRadii[i * 3];
                    newDotsParams[i * 3 + 1] = this.xyRadii[i * 3 + 1];
                    newDotsParams[i * 3 + 2] = this.xyRadii[i * 3 + 2];
                }
                this.colors = newColors;
                this.xyRadii = newDotsParams;
                // The flags are recreated without copying, since drawBorder resets every flag it
                // uses before a frame's color passes.
                this.drawnDots = new boolean[newColors.length];
            }
            this.xyRadii[numDots * 3] = x;
            this.xyRadii[numDots * 3 + 1] = y;
            this.xyRadii[numDots * 3 + 2] = radius;
            this.colors[numDots] = color;
            this.numDots++;
        }
    }

    void drawBorder(Canvas canvas) {
        dotPaint.setColor(Color.BLACK);
        for (int i = 0; i < numDots; i++) {
            // The border is a black circle 1.5 larger in radius, drawn before the colored dot so
            // the dot covers all but its rim.
            canvas.drawCircle(xyRadii[i * 3], xyRadii[i * 3 + 1], xyRadii[i * 3 + 2] + 1.5f, dotPaint);
            drawnDots[i] = false;
        }
    }

    void drawDotsOfColor(Canvas canvas, int color) {
        dotPaint.setColor(color);
        for (int i = 0; i < numDots; i++) {
            if (this.colors[i] == color) {
                canvas.drawCircle(xyRadii[i * 3], xyRadii[i * 3 + 1], xyRadii[i * 3 + 2], dotPaint);
                drawnDots[i] = true;
            }
        }
    }

    void drawUndrawn(Canvas canvas) {
        for (int i = 0; i < numDots; i++) {
            if (!drawnDots[i]) {
                dotPaint.setColor(this.colors[i]);
                canvas.drawCircle(xyRadii[i * 3], xyRadii[i * 3 + 1], xyRadii[i * 3 + 2], dotPaint);
            }
        }
        // Clearing the count empties the list for the next frame while the arrays keep their
        // capacity.
        this.numDots = 0;
    }
}
