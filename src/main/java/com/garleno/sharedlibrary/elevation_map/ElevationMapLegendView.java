/*
 * Draws a vertical elevation legend: a thin range line for the whole graph span, a bordered color
 * column for the terrain range painted from the shared color scale, dashes with formatted
 * elevation labels, and icons for the home point, the drone's ground position and the drone's
 * altitude. setLegendInfo stores new values and, when any of them change, calls onDraw with a null
 * canvas, which only recomputes the wanted width (and may request a layout), then invalidates for
 * a real draw. onMeasure makes the same null-canvas call so currentDesiredWidth is fresh before it
 * picks a width. The rects, paints, label list and drawn flags are fields that every onDraw call
 * reuses.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.color_scale.ColorScale;
import com.garleno.sharedlibrary.units.MetricMpsFormatter;
import com.garleno.sharedlibrary.units.UnitFormatter;

import java.util.ArrayList;

public class ElevationMapLegendView extends View {
    /**
     * NaN means the value is unknown; an unknown elevation gets no dash, label or icon.
     */
    private double homeLatLngElevation = Double.NaN, referenceLatLngElevation = Double.NaN, droneLatLngElevation = Double.NaN, droneAltitudeOverReference = Double.NaN, lowestTerrainElevation = Double.NaN, highestTerrainElevation = Double.NaN;
    private boolean droneMotorsOn = false;
    /**
     * Only picks a propeller bitmap when the motors are on and the value is 3, 4 or 6; any other
     * count keeps the motors-off image.
     */
    private int droneNumProps = 4;

    /**
     * Geometry objects filled in again by each draw rather than allocated per call.
     */
    private Rect bounds = new Rect();
    private RectF colorBar = new RectF();
    private RectF dash = new RectF();
    private RectF elevationRangeBar = new RectF();
    private RectF colorLayer = new RectF();
    private RectF placeToPutIcon = new RectF();
    private Paint transparentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint colorLayerPaint;
    private ArrayList<Double> elevationsToLabel;
    /**
     * Per-label flag, indexed like elevationsToLabel, telling whether that label's text was drawn;
     * grown in onDraw when the list is longer than the array.
     */
    private boolean[] drawn;
    /**
     * Width in pixels that onMeasure reports unless the width spec is EXACTLY; 100 until the first
     * onDraw call changes it.
     */
    private int currentDesiredWidth;
    public float textSize;
    public int textColor;
    private Paint mainPaint;

    public ElevationMapLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        transparentPaint.setColor(Color.TRANSPARENT);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        colorLayerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        elevationsToLabel = new ArrayList<>();
        drawn = new boolean[10];
        currentDesiredWidth = 100;

        // A TextView built from the same attributes supplies the theme's text size and color, so
        // the labels match ordinary text.
        TextView textView = new TextView(context, attrs);
        textSize = textView.getTextSize();
        textColor = textView.getTextColors().getDefaultColor();
        mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainPaint.setColor(textColor);
        mainPaint.setTextSize(textSize);
        mainPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * NaN-aware inequality: two NaNs count as equal, while a NaN against a number counts as
     * changed; a plain != would treat NaN != NaN as true and request a redraw on every call.
     */
    private boolean notEquals(double a, double b) {
        return Double.isNaN(a) ? !Double.isNaN(b) : a != b;
    }

    public void setLegendInfo(double homeLatLngElevation, double referenceLatLngElevation, double droneLatLngElevation, double droneAltitudeOverReference, double lowestTerrainElevation, double highestTerrainElevation, boolean droneMotorsOn, int droneNumProps) {
        boolean needsRedraw = false;
        // The old field value is read before the assignment in the second argument runs, so each
        // line compares old with new while storing the new value; |= rather than || keeps every
        // assignment running even after a change is found.
        needsRedraw |= notEquals(this.homeLatLngElevation, this.homeLatLngElevation = homeLatLngElevation );
        needsRedraw |= notEquals(this.referenceLatLngElevation, this.referenceLatLngElevation = referenceLatLngElevation);
        needsRedraw |= notEquals(this.droneLatLngElevation, this.droneLatLngElevation = droneLatLngElevation);
        needsRedraw |= notEquals(this.droneAltitudeOverReference, this.droneAltitudeOverReference = droneAltitudeOverReference);
        needsRedraw |= notEquals(this.lowestTerrainElevation, this.lowestTerrainElevation = lowestTerrainElevation);
        needsRedraw |= notEquals(this.highestTerrainElevation, this.highestTerrainElevation = highestTerrainElevation);
        needsRedraw |= this.droneMotorsOn != (this.droneMotorsOn = droneMotorsOn);
        needsRedraw |= this.droneNumProps != (this.droneNumProps = droneNumProps );
        if (needsRedraw) {
            Log.d("ElevationMapLegend", "setLegendInfo needsRedraw");
            // The null canvas makes onDraw only recompute the wanted width; invalidate schedules
            // the actual draw.
            onDraw(null);
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) Log.d("ElevationMapLegend", "onDraw(null)");
        else Log.d("ElevationMapLegend", "onDraw( " + canvas.getWidth() + "x" + canvas.getHeight() + " )");
        // The sentinels make lowest greater than highest when the terrain range is unknown, so the
        // next check resets both to 0.
        double lowest = 1000000, highest = -1000000, altitude = Double.NaN, min, max;
        if (! Double.isNaN(lowestTerrainElevation) && ! Double.isNaN(highestTerrainElevation)) {
            lowest = lowestTerrainElevation;
            highest = highestTerrainElevation;
        }
        // Also catches a reversed range, e.g. lowest 50 and highest 30 both become 0.
        if (lowest > highest) {
            lowest = highest = 0;
        }
        elevationsToLabel.clear();
        double droneLatLngElevation = this.droneLatLngElevation;
        int iconWidth = 0;
        if (! Double.isNaN(referenceLatLngElevation)) {
            iconWidth = (int) StaticApp.getInstance().getResources().getDimension(R.dimen.elevation_legend_icon_width);
            // The drone's altitude is the reference elevation plus its height over it, and the
            // graph span is widened to include it; e.g. reference 100 and height 30 give 130, so
            // terrain 80..120 yields min 80 and max 130.
            elevationsToLabel.add(altitude = referenceLatLngElevation + droneAltitudeOverReference);
            min = altitude < lowest ? altitude : lowest;
            max = altitude > highest ? altitude : highest;
        }
        else {
            min = lowest;
            max = highest;
        }
        if (lowest <= highest) {
            elevationsToLabel.add(lowest);
            elevationsToLabel.add(highest);
        }
        if (! Double.isNaN(droneLatLngElevation)) {
            iconWidth = (int) StaticApp.getInstance().getResources().getDimension(R.dimen.elevation_legend_icon_width);
            elevationsToLabel.add(droneLatLngElevation);
        }
        double homeLatLngElevation = this.homeLatLngElevation;
        if (! Double.isNaN(homeLatLngElevation)) {
            iconWidth = (int) StaticApp.getInstance().getResources().getDimension(R.dimen.elevation_legend_icon_width);
            elevationsToLabel.add(homeLatLngElevation);
        }
        // the graph always spans at least 2 m, or about six feet
        double minimumTop;
        // The unit formatter decides which minimum applies; only max is raised, min stays, so a
        // flat span such as 80..80.5 m becomes 80..82.
        if (StaticApp.getInstance().unitFormatter instanceof MetricMpsFormatter) {
            minimumTop = min + 2;
            max = minimumTop > max ? minimumTop : max;
        }
        else {
            minimumTop = min + 1.828799941478402;
            max = minimumTop > max ? minimumTop : max;
        }
        int leftPadding = getPaddingLeft(), rightPadding = getPaddingRight(), topPadding = getPaddingTop(), bottomPadding = getPaddingBottom();
        int spaceBetweenLabelAndGraph = 5, textPadding = (int) textSize / 2;
        int iconSpace = iconWidth, maxLabelWidth = 0;
        int colorBarWidth = (int) StaticApp.getInstance().getResources().getDimension(R.dimen.elevation_legend_color_bar_width);
        int lineWidthAdjusted = (int) StaticApp.getInstance().getResources().getDimension(R.dimen.elevation_legend_line_half_width);
        int colorBarWidthAdjusted = colorBarWidth / 2;
        // Columns from left to right: padding, icon, gap, half bar, line, bar, line, half bar,
        // labels, gap, right padding; the label width is added once the labels are measured.
        int x = leftPadding + iconSpace;
        x += spaceBetweenLabelAndGraph;
        int graphBegin2 = x;
        x += colorBarWidthAdjusted;
        int colorColumnBegin = x;
        x += lineWidthAdjusted;
        int colorColumnEnd = x;
        x += colorBarWidth;
        int colorBarEnd = x;
        x += lineWidthAdjusted;
        int graphEnd2 = x;
        x += colorBarWidthAdjusted;
        int labelBegin = x;
        x += spaceBetweenLabelAndGraph;
        x += rightPadding;
        int desiredWidth = x;
        UnitFormatter unitFormatter = StaticApp.getInstance().unitFormatter;
        // The formatter picks a tick interval for the span; the loop adds ticks from its lower
        // bound up to max, skipping any at or below min.
        double demarcationDistance = unitFormatter.getGoodDemarcationDistance(max - min);
        UnitFormatter unitFormatter2 = StaticApp.getInstance().unitFormatter;
        for (double label = UnitFormatter.getMinimumDemarcationLowerBound(demarcationDistance, min, max); label <= max; label += demarcationDistance) {
            if (label > min) elevationsToLabel.add(label);
        }
        // Finds the widest formatted label so the view can ask for enough width.
        for (int j = 0; j < elevationsToLabel.size(); j++) {
            double elevation = elevationsToLabel.get(j);
            String str = StaticApp.getInstance().unitFormatter.formatDistance(elevation);
            mainPaint.getTextBounds(str, 0, str.length(), bounds);
            int w = bounds.width();
            if (w > maxLabelWidth) maxLabelWidth = w;
        }
        desiredWidth += maxLabelWidth; // express how much width we need
        int i = 0; // widen it to the next multiple of 20
        while (i <= desiredWidth) i += 20;
        int lastDesiredWidth = currentDesiredWidth;
        // Grows on any increase but shrinks only when the new width is at least 22 px smaller,
        // e.g. from 160 a need of 140 keeps 160 while 120 shrinks it, which avoids relayout for
        // small changes.
        if (i > lastDesiredWidth || i + 21 < lastDesiredWidth) {
            currentDesiredWidth = i;
            Log.d("ElevationMapLegend", "Now we want to be " + currentDesiredWidth + " px wide");
            requestLayout();
        }

        if (canvas == null) return; // used only for setting our desired width

        // Half a text height is kept free at the top and bottom so the end labels fit.
        int height = canvas.getHeight() - 2*textPadding;
        int graphHeight = height - bottomPadding - topPadding - lineWidthAdjusted*2;
        double ratioOfPixelsToMeters = 0;
        int heightOfColorColumn = 0;
        // Pixels per meter over the full min..max span; if the span is not positive the ratio
        // stays 0 and every elevation maps to the same row.
        if (max > min) {
            ratioOfPixelsToMeters = graphHeight / (max - min);
            if (highest > lowest) heightOfColorColumn = (int)(ratioOfPixelsToMeters * (highest - lowest));
        }
        // Pixel offset of the lowest terrain above the graph bottom; it is nonzero when the
        // drone's altitude lies below the terrain.
        int yOfNoElevationLatitude = (int)Math.round((lowest - min) * ratioOfPixelsToMeters);

        colorBar.left = colorColumnBegin;
        // The color bar covers the terrain range plus one line width of border above and below it.
        colorBar.top = canvas.getHeight() - yOfNoElevationLatitude - bottomPadding - textPadding - lineWidthAdjusted - heightOfColorColumn - lineWidthAdjusted;
        colorBar.right = graphEnd2;
        colorBar.bottom = canvas.getHeight() - yOfNoElevationLatitude - bottomPadding - textPadding;

        dash.left = graphBegin2;
        dash.top = 0;
        dash.right = labelBegin;
        dash.bottom = 0;
        // The height of "0" serves both to center labels vertically on their dash and as the
        // overlap threshold.
        mainPaint.getTextBounds("0", 0, 1, bounds);
        if (drawn.length < elevationsToLabel.size()) drawn = new boolean[elevationsToLabel.size()];
        for (int j = 0; j < elevationsToLabel.size(); j++) {
            double elevation = elevationsToLabel.get(j);
            // Measured up from the color bar's inner bottom relative to lowest; since that bottom
            // is already shifted by the lowest terrain's offset, this matches a mapping from min.
            double y = colorBar.bottom - lineWidthAdjusted - (elevation - lowest) * ratioOfPixelsToMeters;
            dash.top = (float) y - lineWidthAdjusted;
            dash.bottom = dash.top + lineWidthAdjusted * 2;
            canvas.drawRect(dash, mainPaint);
            // skip the label if it would overlap one already drawn
            boolean shouldDraw = true;
            // Only labels actually drawn block later ones, so list order sets priority: altitude,
            // lowest, highest, drone ground, home, then ticks.
            for (int k = 0; k < j; k++) if (drawn[k]) {
                double diff = Math.abs(colorBar.bottom - lineWidthAdjusted - (elevationsToLabel.get(k) - lowest) * ratioOfPixelsToMeters - y);
                if (diff < bounds.height()) shouldDraw = false;
            }
            if (shouldDraw) {
                canvas.drawText(StaticApp.getInstance().unitFormatter.formatDistance(elevation) , dash.right+spaceBetweenLabelAndGraph, (float)y+bounds.height()/2, mainPaint);
            }
            drawn[j] = shouldDraw;
        }

        // A thin vertical line spanning the whole graph height, centered in the column.
        elevationRangeBar.left = colorColumnBegin + colorBarWidthAdjusted;
        elevationRangeBar.top = canvas.getHeight() - bottomPadding - textPadding - lineWidthAdjusted - graphHeight - lineWidthAdjusted;
        elevationRangeBar.right = colorColumnEnd + colorBarWidthAdjusted + lineWidthAdjusted;
        elevationRangeBar.bottom = canvas.getHeight() - bottomPadding - textPadding;

        canvas.drawRect(elevationRangeBar, mainPaint);
        // The color bar is filled in the text color; the colored rows drawn next cover its middle
        // and leave a border.
        canvas.drawRect(colorBar, mainPaint);

        colorLayer.left = colorColumnEnd;
        colorLayer.top = 0;
        colorLayer.right = colorBarEnd;
        colorLayer.bottom = 0;
        ColorScale colorScale = StaticApp.getInstance().colorScale;
        // One-pixel rows from bottom to top, each colored by its fraction of the column, e.g. with
        // a height of 100 row 50 gets 0.5.
        for (int rise = 0; rise < heightOfColorColumn; rise++) {
            colorLayer.bottom = colorBar.bottom - lineWidthAdjusted - rise;
            colorLayer.top = colorLayer.bottom - 1;
            int color = colorScale.getColor(0xff, (float)rise / (float)heightOfColorColumn);
            colorLayerPaint.setColor(color);
            canvas.drawRect(colorLayer, colorLayerPaint);
        }

        // Icons are squares iconSpace wide at the left padding, centered on their elevation; later
        // icons are drawn over earlier ones.
        if (! Double.isNaN(homeLatLngElevation)) {
            placeToPutIcon.left = leftPadding;
            placeToPutIcon.right = placeToPutIcon.left + iconSpace;
            double y = colorBar.bottom - lineWidthAdjusted - (homeLatLngElevation - lowest) * ratioOfPixelsToMeters;
            placeToPutIcon.top = (float)y - iconSpace / 2;
            placeToPutIcon.bottom = placeToPutIcon.top + iconSpace;
            canvas.drawBitmap(StaticApp.getInstance().homePointImage, null, placeToPutIcon, null);
        }

        if (! Double.isNaN(droneLatLngElevation)) {
            placeToPutIcon.left = leftPadding;
            placeToPutIcon.right = placeToPutIcon.left + iconSpace;
            double y = colorBar.bottom - lineWidthAdjusted - (droneLatLngElevation - lowest) * ratioOfPixelsToMeters;
            placeToPutIcon.top = (float)y - iconSpace / 2;
            placeToPutIcon.bottom = placeToPutIcon.top + iconSpace;
            // The ground-position icon uses the shadow bitmaps, chosen by motor state and
            // propeller count.
            Bitmap droneBitmap = StaticApp.getInstance().droneImageShadowBitmap;
            if (droneMotorsOn) {
                if (droneNumProps == 3) droneBitmap = StaticApp.getInstance().droneImage3propsShadowBitmap;
                else if (droneNumProps == 4) droneBitmap = StaticApp.getInstance().droneImage4propsShadowBitmap;
                else if (droneNumProps == 6) droneBitmap = StaticApp.getInstance().droneImage6propsShadowBitmap;
            }
            canvas.drawBitmap(droneBitmap, null, placeToPutIcon, null);
        }

        // Set only when the reference elevation is known; this icon uses the non-shadow aircraft
        // images.
        if (! Double.isNaN(altitude)) {
            placeToPutIcon.left = leftPadding;
            placeToPutIcon.right = placeToPutIcon.left + iconSpace;
            double y = colorBar.bottom - lineWidthAdjusted - (altitude - lowest) * ratioOfPixelsToMeters;
            placeToPutIcon.top = (float)y - iconSpace / 2;
            placeToPutIcon.bottom = placeToPutIcon.top + iconSpace;
            Bitmap droneBitmap = StaticApp.getInstance().aircraftImageMotorsOff;
            if (droneMotorsOn) {
                if (droneNumProps == 3) droneBitmap = StaticApp.getInstance().droneImage3propsBitmap;
                else if (droneNumProps == 4) droneBitmap = StaticApp.getInstance().droneImage4propsBitmap;
                else if (droneNumProps == 6) droneBitmap = StaticApp.getInstance().droneImage6propsBitmap;
            }
            canvas.drawBitmap(droneBitmap, null, placeToPutIcon, null);
        }
    }

    /**
     * Width follows the spec when EXACTLY, is capped by it when AT_MOST and otherwise is
     * currentDesiredWidth; height is always the spec size, which may be 0 when unspecified.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredW, minimumH;
        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
        if (specModeW == MeasureSpec.EXACTLY) {
            Log.d("ElevationMapLegend", "onMeasure(must be " + specSizeW + " px wide)");
        }
        else if (specModeW == MeasureSpec.AT_MOST) {
            Log.d("ElevationMapLegend", "onMeasure(can't be wider than " + specSizeW + " px)");
        }
        else {
            Log.d("ElevationMapLegend", "onMeasure(be whatever width)");
        }

        // Refreshes currentDesiredWidth before it is used; this can call requestLayout during
        // measuring if the wanted width changed.
        onDraw(null);

        if (specModeW == MeasureSpec.EXACTLY) desiredW = specSizeW;
        else if (specModeW == MeasureSpec.AT_MOST) desiredW = Math.min(currentDesiredWidth, specSizeW);
        else desiredW = currentDesiredWidth;

        minimumH = specSizeH;
        setMeasuredDimension(desiredW, minimumH);
    }
}
