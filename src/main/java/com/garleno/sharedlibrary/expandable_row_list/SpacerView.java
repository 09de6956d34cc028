/*
 * A blank view whose height follows a target given to setHeight, which asks for a new layout when
 * the value changes. Its width is whatever size the parent offers.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SpacerView extends View {
    private int target_height=0;
    private int current_height=0;
    private int current_width=0;

    public SpacerView(Context context) {
        super(context);
    }

    public SpacerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpacerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpacerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width is always the spec's size, whatever its mode.
        int width_mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height_mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Use the target height unless the parent forces an exact height; never exceed an AT_MOST limit
        if(height_mode!=MeasureSpec.EXACTLY)
        {
            if(height_mode==MeasureSpec.AT_MOST)
            {
                // Under AT_MOST 300, a target of 120 measures 120, while a target of 500 keeps the
                // 300 limit. With UNSPECIFIED the target is used as it is.
                if(target_height<=height)
                {
                    height=target_height;
                }
            }
            else
            {
                height = target_height;
            }
        }
        setMeasuredDimension(width, height);
        current_height=height;
        current_width=width;
    }

    /**
     * Equal values are ignored, so repeating the same height requests no layout.
     */
    public void setHeight(int target)
    {
        if(target!=target_height)
        {
            target_height=target;
            requestLayout();
        }
    }
}
