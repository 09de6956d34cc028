/*
 * A horizontal row holding a RadioButton and, unless built in wide format, a ChannelDisplayView.
 * In wide format the radio button spans the full width and channelDisplayView is null. Otherwise
 * the radio button is 120 dp wide and is followed by the display, with its left text hidden and a
 * progress maximum of 1000. Touches anywhere on the row are passed to the radio button, so tapping
 * the display area acts like tapping the button.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.garleno.sharedlibrary.StaticApp;

public class ChannelRadioButton extends LinearLayout {
    public static final LinearLayout.LayoutParams radioButtonWideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Static and shared by every instance. AuxChannelRadioButtonRow switches buttons between this
     * and the wide params depending on whether a channel is shown.
     */
    public static final LinearLayout.LayoutParams radioButtonFixedWidthParams = new LinearLayout.LayoutParams((int) (120 * StaticApp.getInstance().pixelsPerDp), ViewGroup.LayoutParams.WRAP_CONTENT);
    public static final LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    public RadioButton radioButton;
    public ChannelDisplayView channelDisplayView;

    ChannelRadioButton(Context context, CompoundButton.OnCheckedChangeListener changeListener, boolean wideFormat){
        super(context);
        radioButton = new RadioButton(context);
        if (wideFormat){
            radioButton.setLayoutParams(radioButtonWideParams);
            // Callers must not touch channelDisplayView on a wide-format row, because it stays
            // null.
            channelDisplayView = null;
            addView(radioButton);
        } else {
            radioButton.setLayoutParams(radioButtonFixedWidthParams);
            channelDisplayView = new ChannelDisplayView(context);
            channelDisplayView.leftText.setVisibility(GONE);
            // A maximum of 1000 matches callers that set progress to raw minus 1000, so 1000 to
            // 2000 µs fills the bar from empty to full.
            channelDisplayView.progressBar.maxProgress = 1000;
            channelDisplayView.setLayoutParams(ChannelRadioButton.matchParams);
            addView(radioButton);
            addView(channelDisplayView);
        }
        this.setOrientation(HORIZONTAL);
        radioButton.setOnCheckedChangeListener(changeListener);
        // Touches anywhere on the row are forwarded to the radio button
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The radio button's own touch handling decides the outcome, and its return value
                // tells the framework whether the event was consumed.
                return radioButton.onTouchEvent(event);
            }
        });
    }

}
