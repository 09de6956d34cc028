/*
 * Collects screen line segments, clipped to the canvas, into one growable float array of four
 * values per line, and draws them with a single drawLines call. drawBorder draws the same segments
 * with a wider shared black paint. draw uses the current colour and then empties the list, so
 * drawBorder has to be called before draw in each frame. setColor changes the Paint only when the
 * colour actually differs.
 */
package com.garleno.sharedlibrary.kmz_editor;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.garleno.sharedlibrary.StaticApp;

public class LineList {
    /**
     * Holds x0, y0, x1, y1 for each line, so the starting 32 floats hold 8 lines, and the array
     * doubles whenever it is full.
     */
    private float[] linePoints = new float[16 * 2];
    public int numLines = 0;
    private final Paint linePaint;
    private long currentColor;
    /**
     * Static and built once by the first LineList, it is 1.5 px wider than linePaint so a black
     * edge of 0.75 px shows on each side of the coloured line.
     */
    private static Paint borderLinePaint = null;

    public LineList() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth((float)(StaticApp.getInstance().pixelsPerDp * 3.0f));

        if (borderLinePaint == null) {
            borderLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderLinePaint.setStrokeCap(Paint.Cap.ROUND);
            borderLinePaint.setStyle(Paint.Style.STROKE);
            borderLinePaint.setStrokeWidth((float) (StaticApp.getInstance().pixelsPerDp * 3.0f + 1.5f));
            borderLinePaint.setColor(0xff000000);
        }
        // Outside the int range, so the first setColor call always applies.
        currentColor = 0xfffffffffffL;
    }

    void setColor(int rgbaColor) {
        // The int is widened to long for the comparison, so the out-of-range start value never
        // matches.
        if (rgbaColor != currentColor) {
            currentColor = rgbaColor;
            linePaint.setColor(rgbaColor);
        }
    }

    // Clips the line to the canvas; returns 1 if the line was added, 0 otherwise.
    int addLine(float x0, float y0, float x1, float y1, int canvasWidth, int canvasHeight) {
        // Zero-length lines are dropped before any clipping.
        if (x0 == x1 && y0 == y1) {
            return 0;
        }

        // The line is clipped against x = 0, x = width, y = 0 and y = height in turn, and each
        // crossing endpoint is moved onto the edge by linear interpolation; for example, (-10, 0)
        // to (10, 20) becomes (0, 10) to (10, 20).
        if (0.0f <= x0 && 0.0f <= x1) {
            // nothing
        } else if (x0 < 0.0f && x1 < 0.0f) {
            return 0;
        } else if (x0 < 0.0f && 0.0f < x1) {
            y0 = y0 + (y1 - y0)*((0.0f - x0)/(x1 - x0));
            x0 = 0.0f;
        } else if (x1 < 0.0f && 0.0f < x0) {
            y1 = y0 + (y1 - y0)*((0.0f - x0)/(x1 - x0));
            x1 = 0.0f;
        }

        if (x0 <= canvasWidth && x1 <= canvasWidth) {
            // nothing
        } else if (canvasWidth < x0 && canvasWidth < x1) {
            return 0;
        } else if (x0 < canvasWidth && canvasWidth < x1) {
            y1 = y0 + (y1 - y0)*((canvasWidth - x0)/(x1 - x0));
            x1 = canvasWidth;
        } else if (x1 < canvasWidth && canvasWidth < x0) {
            y0 = y0 + (y1 - y0)*((canvasWidth - x0)/(x1 - x0));
            x0 = canvasWidth;
        }

        if (0.0f <= y0 && 0.0f <= y1) {
            // nothing
        } else if (y0 < 0.0f && y1 < 0.0f) {
            return 0;
        } else if (y0 < 0.0f && 0.0f < y1) {
            x0 = x0 + (x1 - x0)*((0.0f - y0)/(y1 - y0));
            y0 = 0.0f;
        } else if (y1 < 0.0f && 0.0f < y0) {
            x1 = x0 + (x1 - x0)*((0.0f - y0)/(y1 - y0));
            y1 = 0.0f;
        }

        if (y0 <= canvasHeight && y1 <= canvasHeight) {
            // nothing
        } else if (canvasHeight < y0 && canvasHeight < y1) {
            return 0;
        } else if (y0 < canvasHeight && canvasHeight < y1) {
            x1 = x0 + (x1 - x0) * ((canvasHeight - y0) / (y1 - y0));
            y1 = canvasHeight;
        } else if (y1 < canvasHeight && canvasHeight < y0) {
            x0 = x0 + (x1 - x0) * ((canvasHeight - y0) / (y1 - y0));
            y0 = canvasHeight;
        }

        // When the array is full it doubles in size, and the existing points are copied over
        // before the new line is appended.
        if (linePoints.length == numLines * 4) {
            float[] newLinePoints = new float[linePoints.length * 2];
            System.arraycopy(linePoints, 0, newLinePoints, 0, linePoints.length);
            linePoints = newLinePoints;
        }
        linePoints[numLines * 4] = x0;
        linePoints[numLines * 4 + 1] = y0;
        linePoints[numLines * 4 + 2] = x1;
        linePoints[numLines * 4 + 3] = y1;
        ++numLines;
        return 1;
    }

    void drawBorder(Canvas canvas) {
        if (numLines > 0) {
            canvas.drawLines(linePoints, 0, numLines * 4, borderLinePaint);
        }
    }

    void draw(Canvas canvas) {
        if (numLines > 0) {
            canvas.drawLines(linePoints, 0, numLines * 4, linePaint);
            // Resetting the count here empties the list for the next frame, so a drawBorder call
            // made after draw would draw nothing.
            numLines = 0;
        }
    }
}
