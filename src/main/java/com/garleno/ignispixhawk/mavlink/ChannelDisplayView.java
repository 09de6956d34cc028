/*
 * A horizontal strip made of a fixed-width left text, a weighted middle area and a fixed-width
 * right text. The middle area stacks a vertical bar, hidden at construction, under a thin progress
 * bar centred in it. All layout params are static objects shared by every instance and are set up
 * once in the static block. The child views are package-visible fields, so callers in this package
 * set text, progress and visibility on them directly.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleno.ignispixhawk.ImVerticalBar;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.ImProgressBar;
import com.garleno.sharedlibrary.StaticApp;

public class ChannelDisplayView extends LinearLayout {
    /**
     * 3.5 dp tall, worked out at class load from StaticApp's pixelsPerDp, so StaticApp must
     * already exist when this class is first used.
     */
    public static final RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (3.5 * StaticApp.getInstance().pixelsPerDp));
    public static final RelativeLayout.LayoutParams verticalBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public static final RelativeLayout.LayoutParams matchWidthParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * A width of 0 with weight 1 gives the middle area all the width left over after the two 90 dp
     * text columns.
     */
    public static LinearLayout.LayoutParams progressBarLayoutParams  = new LinearLayout.LayoutParams(0, (int) (10 * StaticApp.getInstance().pixelsPerDp));
    public static final LinearLayout.LayoutParams textParams  = new LinearLayout.LayoutParams((int) (90 * StaticApp.getInstance().pixelsPerDp), ViewGroup.LayoutParams.WRAP_CONTENT);
    TextView leftText;
    ImProgressBar progressBar;
    RelativeLayout progressBarLayout;
    ImVerticalBar verticalBar;
    TextView rightText;
    
    /**
     * Runs once at class load. Because the params objects are shared, these rules apply to every
     * instance.
     */
    static
    {
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBarLayoutParams.gravity = Gravity.CENTER;
        progressBarLayoutParams.weight = 1;
    }

    ChannelDisplayView(Context context) {
        super(context);
        setLayoutParams(ChannelDisplayView.matchWidthParams);
        setOrientation(LinearLayout.HORIZONTAL);
        // With pixelsPerDp of 2, padding is 10 px, and the sides facing the bar get 5 px; integer
        // division rounds an odd padding down.
        int padding = (int)( 5 * StaticApp.getInstance().pixelsPerDp);
        leftText = new TextView(context);
        leftText.setLayoutParams(ChannelDisplayView.textParams);
        leftText.setTextColor(0xffaaaaaa);
        float textSize = context.getResources().getDimensionPixelSize(R.dimen.minor_text_size);
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        leftText.setGravity(Gravity.CENTER);
        leftText.setPadding(padding, padding, padding/2, padding);
        addView(leftText);

        progressBarLayout = new RelativeLayout(context);
        progressBarLayout.setLayoutParams(progressBarLayoutParams);
        addView(progressBarLayout);

        verticalBar = new ImVerticalBar(context);
        verticalBar.setLayoutParams(verticalBarParams);
        // Hidden at construction; the progress bar is the only visible middle element unless a
        // caller shows this bar.
        verticalBar.setVisibility(GONE);
        progressBarLayout.addView(verticalBar);

        // Added after the vertical bar, so it is drawn above it inside the RelativeLayout.
        progressBar = new ImProgressBar(context);
        progressBar.setLayoutParams(progressBarParams);
        progressBarLayout.addView(progressBar);
        
        rightText = new TextView(context);
        rightText.setLayoutParams(ChannelDisplayView.textParams);
        rightText.setTextColor(0xffaaaaaa);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.minor_text_size));
        rightText.setGravity(Gravity.CENTER);
        rightText.setPadding(padding/2, padding, padding, padding);        
        addView(rightText);
    }
}
