/*
 * Draws a thin vertical line whose horizontal position shows position as a fraction of maxPosition
 * across the view's width. Callers set the public fields directly. onMeasure stores the chosen
 * size in width and height, and onDraw reads those together with the fields on every frame,
 * redrawing continuously so field changes appear without an explicit invalidate.
 */
package com.garleno.ignispixhawk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garleno.sharedlibrary.StaticApp;

public class ImVerticalBar extends View
{
    // Size
    int width = 0;
    /**
     * Set by onMeasure and used by onDraw in place of getWidth and getHeight.
     */
    int height = 0;

    // Settings
    public int maxPosition = 1000;
    public int position = 500;
    public int barColor = Color.GRAY;

    private Paint barPaint = new Paint();

    /**
     * Read from the shared application at construction, giving 1 dp in pixels; the line is
     * centered on its position, so at full scale half of it falls past the right edge.
     */
    public float barWidth = 1*StaticApp.getInstance().pixelsPerDp;

    public ImVerticalBar(Context context) {
        super(context);
    }

    public ImVerticalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImVerticalBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImVerticalBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try to be whatever size is specified
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // All three width modes take the spec size, so the bar always fills the offered width.
        if(widthMode == MeasureSpec.EXACTLY)
        {
            width = widthSize;
        }
        else if(widthMode == MeasureSpec.AT_MOST)
        {
            width = widthSize;
        }
        else
        {
            width = widthSize;
        }
        if(heightMode == MeasureSpec.EXACTLY)
        {
            height = heightSize;
        }
        else if(heightMode == MeasureSpec.AT_MOST)
        {
            height = (int)(10 * StaticApp.getInstance().pixelsPerDp);
            if(height > heightSize)
            {
                height = heightSize;
            }
        }
        else
        {
            height = (int)(10 * StaticApp.getInstance().pixelsPerDp);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {

        barPaint.setColor(barColor);

        // Float division: 500 of 1000 on a 300 px view puts the line at x 150. A zero maxPosition
        // gives infinity, clamped to 1, or NaN when position is also 0, which fails the check
        // below and draws nothing.
        float percent = (float)position / maxPosition;
        if(percent > 1)
        {
            percent = 1;
        }

        // Zero or negative positions draw nothing.
        if(percent > 0)
        {
            float barX = percent * width;
            canvas.drawRect(barX - barWidth / 2, 0, barX + barWidth / 2, height, barPaint);
        }

        invalidate();
    }
}
