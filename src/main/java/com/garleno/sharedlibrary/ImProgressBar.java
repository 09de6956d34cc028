/*
 * Draws a thin horizontal bar: a filled share of the width in determinate mode, or a sweeping
 * segment in indeterminate mode. Callers set the public fields directly. onDraw reads them on
 * every frame and ends by calling invalidate, so the view redraws continuously and picks up
 * changes without a separate refresh. All four constructors set the same defaults, so a change to
 * one must be copied to the others.
 */
package com.garleno.sharedlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ImProgressBar extends View
{
    public static int DEFAULT_COMPLETE_COLOR = Color.rgb(0, 136, 136);

    public int maxProgress, progress;
    public boolean indeterminate;
    public int completeColor, indeterminateColor, incompleteColor;
    /**
     * Length of one indeterminate sweep. onDraw takes elapsed time modulo this, so a value of 0
     * throws ArithmeticException on the first draw.
     */
    public long periodMs;
    /**
     * Start of the current sweep, advanced by whole periods in onDraw so the animation phase stays
     * continuous across frames.
     */
    private long lastPeriodStart;
    private Paint barPaint;
    public ImProgressBar(Context context)
    {
        super(context);
        maxProgress = 100;
        progress = 0;
        indeterminate = false;
        completeColor = DEFAULT_COMPLETE_COLOR;
        indeterminateColor = Color.rgb(0, 68, 68);
        incompleteColor = Color.rgb(32, 32, 32);
        periodMs = 2000;
        lastPeriodStart = System.currentTimeMillis();
        barPaint = new Paint();
    }
    public ImProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        maxProgress = 100;
        progress = 0;
        indeterminate = false;
        completeColor = DEFAULT_COMPLETE_COLOR;
        indeterminateColor = Color.rgb(0, 68, 68);
        incompleteColor = Color.rgb(32, 32, 32);
        periodMs = 2000;
        lastPeriodStart = System.currentTimeMillis();
        barPaint = new Paint();
    }
    public ImProgressBar(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        maxProgress = 100;
        progress = 0;
        indeterminate = false;
        completeColor = DEFAULT_COMPLETE_COLOR;
        indeterminateColor = Color.rgb(0, 68, 68);
        incompleteColor = Color.rgb(32, 32, 32);
        periodMs = 2000;
        lastPeriodStart = System.currentTimeMillis();
        barPaint = new Paint();
    }
    public ImProgressBar(Context context, AttributeSet attrs, int defaultStyle, int defaultStyleResources)
    {
        super(context, attrs, defaultStyle, defaultStyleResources);
        maxProgress = 100;
        progress = 0;
        indeterminate = false;
        completeColor = DEFAULT_COMPLETE_COLOR;
        indeterminateColor = Color.rgb(0, 68, 68);
        incompleteColor = Color.rgb(32, 32, 32);
        periodMs = 2000;
        lastPeriodStart = System.currentTimeMillis();
        barPaint = new Paint();
    }

    /**
     * Width takes the full spec size in every mode, including UNSPECIFIED, where that size may be
     * 0. Height defaults to 3.5 dp, capped by any AT_MOST limit; at 3 pixels per dp that gives
     * (int) 10.5 = 10 pixels.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //Measure Width
        int desiredWidth = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY)
        {
            //Must be this size
            desiredWidth = widthSize;
        }
        else if (widthMode == MeasureSpec.AT_MOST)
        {
            //take all the room we are given
            desiredWidth = widthSize;
        }
        else if (widthMode == MeasureSpec.UNSPECIFIED)
        {
            //what we pick, we give them
            desiredWidth = widthSize;
        }

        //Measure Height
        int desiredHeight = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY)
        {
            //Must be this size
            desiredHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST)
        {
            //Can't be bigger than...
            desiredHeight = (int) (3.5f*StaticApp.getInstance().pixelsPerDp);
            if(desiredHeight > heightSize)
            {
                desiredHeight = heightSize;
            }
        }
        else if (heightMode == MeasureSpec.UNSPECIFIED)
        {
            desiredHeight = (int) (3.5f*StaticApp.getInstance().pixelsPerDp);
        }
        //Finally, set up our size
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        long currentTime = System.currentTimeMillis();
        // Phase within the current period: with a 2000 ms period and 4500 ms since the last start
        // this is 500, and the next line moves the start forward by 4000.
        long timeSinceLastPeriodStart = (currentTime - lastPeriodStart) % periodMs;
        lastPeriodStart = currentTime - timeSinceLastPeriodStart;

        if(indeterminate)
        {
            canvas.drawColor(indeterminateColor);

            double progress = (double)timeSinceLastPeriodStart/(double)periodMs;
            float startX, endX;
            barPaint.setColor(completeColor);
            // Both edges ease from 0 to 1 over a period. At phase 0.5 the left edge is 1 −
            // cos(π/4) ≈ 0.29 of the width and the right edge is sin(π/4) ≈ 0.71; at phase 0 the
            // segment has zero width.
            startX = 1.0f - (float)Math.cos(progress * Math.PI / 2.0);
            endX = (float)Math.sin(progress * Math.PI / 2.0);
            canvas.drawRect(startX*canvas.getWidth(), 0, endX*canvas.getWidth(), canvas.getHeight(), barPaint);
        }
        else
        {
            canvas.drawColor(incompleteColor);

            barPaint.setColor(completeColor);
            // With maxProgress 0, a progress of 0 gives NaN and nothing is filled, while a
            // positive progress gives infinity, clamped below to a full bar. Negative fractions
            // draw nothing.
            float progressFraction = (float)progress/(float)maxProgress; // Fraction between 0 and 1
            if(progressFraction > 1.0f) progressFraction = 1.0f;
            if(progressFraction > 0.0f)
            {
                canvas.drawRect(0, 0, progressFraction * canvas.getWidth(), canvas.getHeight(), barPaint);
            }
        }

        // Requesting a new frame from every draw keeps the sweep moving and shows field changes on
        // the next frame, but it also redraws while idle.
        invalidate();
    }
}
