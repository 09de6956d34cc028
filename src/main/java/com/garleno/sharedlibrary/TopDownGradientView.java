/*
 * A view that fills its top HEIGHT pixels with a vertical gradient from a shared static Paint.
 * onMeasure takes the full offered width and picks a height from the measure spec, and onDraw
 * paints the whole canvas with the gradient.
 */
package com.garleno.sharedlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class TopDownGradientView extends View {
    public static final int COLOR = 0xFF888800;
    public static final int HEIGHT = 50;
    /**
     * Shared by all users: matches the parent's width and pins the view to the top of a
     * RelativeLayout parent.
     */
    public static RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    static {
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    }
    /**
     * Static, so every instance draws with the same gradient; CLAMP repeats the end color below
     * HEIGHT.
     */
    private static final Paint paint = new Paint();
    static {
        // Fades from opaque COLOR at the top to the same color fully transparent at HEIGHT
        paint.setShader(new LinearGradient(0, 0, 0, HEIGHT, COLOR, 0x888800, Shader.TileMode.CLAMP));
    }

    public TopDownGradientView(Context context) {
        super(context);
    }
    public TopDownGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TopDownGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public TopDownGradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int desiredHeight = HEIGHT;
        // EXACTLY uses the given height, AT_MOST uses the smaller of that limit and HEIGHT, and
        // any other mode uses HEIGHT; for example, AT_MOST 30 gives 30, while AT_MOST 100 gives
        // 50.
        setMeasuredDimension(widthSize, (heightMode==MeasureSpec.EXACTLY)?heightSize:((heightMode==MeasureSpec.AT_MOST)?((desiredHeight>heightSize)?heightSize:desiredHeight):desiredHeight));
    }
    @Override public void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }
}
