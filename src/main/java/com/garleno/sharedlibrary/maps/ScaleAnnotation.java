/*
 * Draws a map scale bar near the bottom of the canvas. It measures the ground distance across a
 * horizontal span, takes a step length from UnitFormatter, and draws the longest whole number of
 * steps that fits, with a notch at each step and the total distance as a label above. Preallocated
 * buffers and paints are reused on every draw. getLatLngBounds returns a new default LatLngBounds.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garleno.sharedlibrary.CharArray;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.units.UnitFormatter;

public class ScaleAnnotation extends MapAnnotation {
    private float notchHeight;

    private double latlng[] = new double[2];
    /**
     * draw uses 8 floats for the bar and left notch, 4 for each interior notch and 4 for the right
     * notch, which is 4n + 8 for n steps, so this 80-float buffer holds up to 18 steps.
     */
    private float[] lines = new float[8*10];
    private char[] textBuffer = new char[100];
    private Rect textBounds = new Rect();
    private Paint textPaint = new Paint();
    /**
     * A black 2-pixel stroke version of textPaint at the same size, passed together with it to
     * CharArray.draw.
     */
    private Paint textBackgroundStrokePaint;

    /**
     * The black 5-pixel lineBackgroundPaint is drawn first and the white 3-pixel linePaint over
     * it, giving the bar a dark outline.
     */
    private Paint linePaint;
    private Paint lineBackgroundPaint;


    public ScaleAnnotation() {
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(StaticApp.getInstance().getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));


        textBackgroundStrokePaint = new Paint();
        textBackgroundStrokePaint.setColor(0xff000000);
        textBackgroundStrokePaint.setTextSize(StaticApp.getInstance().getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));
        textBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
        textBackgroundStrokePaint.setStrokeWidth(2);

        linePaint = new Paint();
        linePaint.setColor(0xffffffff);
        linePaint.setStrokeWidth(3);

        lineBackgroundPaint = new Paint();
        lineBackgroundPaint.setColor(0xff000000);
        lineBackgroundPaint.setStyle(Paint.Style.STROKE);
        lineBackgroundPaint.setStrokeWidth(5);
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection projection) {
        float notchRadius = 15;
        float aerialMapMarginBottom = 3;
        float aerialMapMarginLeft = 3;
        float aerialMapMarginRight = 3;
        float debugViewportMarginRight = 0.3f;


        // The bar sits notchRadius above the bottom margin, so the lower notch ends exactly at the
        // margin.
        float canvasBottomVerticalPosition = (canvas.getHeight() - projection.paddingBottom - aerialMapMarginBottom) - notchRadius;
        float canvasLeftHorizontalPosition = projection.paddingLeft + aerialMapMarginLeft;
        float canvasRightHorizontalPosition = (projection.paddingRight + aerialMapMarginRight + debugViewportMarginRight*canvas.getWidth());
        // With no padding and width 1000, the left margin is 3 and the right is 3 + 300 = 303, so
        // both become 303 and the span runs from x = 303 to x = 697.
        if(canvasRightHorizontalPosition > canvasLeftHorizontalPosition) { canvasLeftHorizontalPosition = canvasRightHorizontalPosition; } //Use the larger of the two margins on both sides
        canvasRightHorizontalPosition = canvas.getWidth() - canvasLeftHorizontalPosition;


        // Both span ends are converted at the same y, and their great-distance in meters becomes
        // the basis for the bar.
        projection.xyToLatLngNoRollaround(canvasLeftHorizontalPosition, canvasBottomVerticalPosition, latlng);
        double firstLat = latlng[0];
        double firstLon = latlng[1];

        projection.xyToLatLngNoRollaround(canvasRightHorizontalPosition, canvasBottomVerticalPosition, latlng);
        double secondLat = latlng[0];
        double secondLon = latlng[1];

        double physicalDistanceBetweenLatLngs = LatLngToMeters.distanceBetween(firstLat, firstLon, secondLat, secondLon);
        UnitFormatter unitFormatter = StaticApp.getInstance().unitFormatter;
        double goodDemarcationDistanceMeters = unitFormatter.getGoodDemarcationDistanceForScaleLegend(physicalDistanceBetweenLatLngs);

        double totalDistance = 0;
        int numNotchesNeeded = 0;
        // Counts steps until the total reaches the distance; e.g. 950 m with 200 m steps ends at
        // 5. The decrement gives 4, which is kept because it is even, so m = 800. A count of 7
        // after the decrement would drop to 6.
        while(totalDistance < physicalDistanceBetweenLatLngs) {
            totalDistance += goodDemarcationDistanceMeters;
            numNotchesNeeded++;
        }

        //Use the largest whole number of demarcations that fits, preferring an even count when there are more than 2
        numNotchesNeeded--;
        if((numNotchesNeeded > 2) && ((numNotchesNeeded & 1) != 0)) { numNotchesNeeded--; }
        double m = numNotchesNeeded*goodDemarcationDistanceMeters;


        // Scales the pixel span by m over the measured distance; with the 394-pixel span, 950 m
        // and m = 800, the bar is about 332 pixels long.
        float lineLength = (float)((canvasRightHorizontalPosition - canvasLeftHorizontalPosition)*m/physicalDistanceBetweenLatLngs);
        float centerOfCanvas = canvas.getWidth()/2.0f;
        float verticalPosition = canvasBottomVerticalPosition;
        float halfLineLength = lineLength/2.0f;

        // The bar is centred on the canvas, with the left notch reaching notchRadius above and
        // below it.
        lines[0] = centerOfCanvas - halfLineLength;
        lines[1] = verticalPosition;
        lines[2] = halfLineLength + centerOfCanvas;
        lines[3] = verticalPosition;
        lines[4] = lines[0];
        lines[5] = verticalPosition + notchRadius;
        lines[6] = lines[0];
        lines[7] = verticalPosition - notchRadius;
        int c = 8;
        for(int i = 1; i < numNotchesNeeded; ++i) {
            // Notch i sits at i times lineLength / numNotchesNeeded. Interior notches run only
            // from the bar down to notchRadius below it.
            lines[c] = lines[0] + (float)(i*lineLength*goodDemarcationDistanceMeters/m);
            lines[c + 1] = verticalPosition + notchRadius;
            lines[c + 2] = lines[c];
            lines[c + 3] = verticalPosition;
            c += 4;
        }
        // The right end gets a full notch above and below the bar, like the left end.
        lines[c] = lines[0] + lineLength;
        lines[c + 1] = verticalPosition + notchRadius;
        lines[c + 2] = lines[c];
        lines[c + 3] = verticalPosition - notchRadius;
        c += 4;

        // c counts floats, at 4 per segment, and the same segments are drawn twice so the white
        // lines sit on the black outline.
        canvas.drawLines(lines, 0, c, lineBackgroundPaint);
        canvas.drawLines(lines, 0, c, linePaint);


        int numChars;
        // The label shows the bar's total length m, placed at the canvas centre and 8 pixels above
        // the bar.
        numChars = unitFormatter.formatScaleDistance(m, textBuffer, 0);
        CharArray.draw(canvas, textBuffer, 0, numChars, centerOfCanvas, verticalPosition - 5 - 3, 8, textPaint, textBackgroundStrokePaint, textBounds);
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        return new LatLngBounds();
    }
}
