/*
 * Paints a vertical fade of one colour, solid at the bottom edge and transparent at the top, with
 * a preferred height of HEIGHT pixels. The static layout parameters pin it full width to the
 * bottom of a RelativeLayout, and one static Paint serves every instance.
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

public class BottomUpGradientView extends View {

    public static final int HEIGHT = 50;
    public static final int COLOR = 0xff888800;
    public static RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    static {
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }
    /**
     * The gradient runs over fixed y values from HEIGHT to 0 with CLAMP, so in a view taller than
     * HEIGHT every row below y = HEIGHT is solid COLOR. Masking out the alpha keeps the same RGB
     * at the transparent end, so the fade passes through no other hue.
     */
    private static final Paint paint = new Paint();
    static {
        // fades from COLOR at the bottom to fully transparent at the top
        paint.setShader(new LinearGradient(0,HEIGHT, 0,0, COLOR, COLOR & 0x00ffffff, Shader.TileMode.CLAMP));
    }


    public BottomUpGradientView(Context context) {
        super(context);
    }

    public BottomUpGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomUpGradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BottomUpGradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width always takes the size from the spec, whatever its mode; only the height falls back
        // to HEIGHT.
        int widthMode = 0, heightMode = 0, widthSize = 0, heightSize = 0, desiredWidth = 0, desiredHeight = 0;

        widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        //Measure Width
        desiredWidth = widthSize;

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            desiredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            desiredHeight = Math.min(HEIGHT, heightSize);
        } else {
            //Be whatever you want
            desiredHeight = HEIGHT;
        }

        //MUST CALL THIS
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The whole canvas is filled, and the shader, not the rectangle, supplies the fade.
        float w = canvas.getWidth(), h = canvas.getHeight();
        canvas.drawRect(0,0, w,h, paint);
    }
}
