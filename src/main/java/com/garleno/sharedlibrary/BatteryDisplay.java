/*
 * Builds one battery readout, a horizontal row with an icon and a percentage label, and appends it
 * to the parent layout given to the constructor. setBatteryPercentage then picks one of five icon
 * levels and rewrites the label, and remove takes the row out again. The constructor creates every
 * view the other two methods touch.
 */
package com.garleno.sharedlibrary;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BatteryDisplay {
    /**
     * These are shared by every instance. Zero width with weight 1 gives each row an equal share
     * of a horizontal parent's width, while the icon and label only wrap their content.
     */
    private static LinearLayout.LayoutParams expandingParams;
    private static LinearLayout.LayoutParams tightParams;
    static
    {
        expandingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        expandingParams.weight = 1;
        tightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private LinearLayout container, rowLayout;
    private int index = 0;
    private ImageView batteryIcon;
    private TextView batteryPercentage;

    public BatteryDisplay(Context context, LinearLayout parentLayout, int index) {
        this.index = index;

        container = parentLayout;

        rowLayout = new LinearLayout(context);
        rowLayout.setLayoutParams(expandingParams);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setBackgroundResource(R.drawable.transparent_button);
        rowLayout.setClickable(true);
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        rowLayout.setGravity(Gravity.CENTER);

        batteryIcon = new ImageView(context);
        batteryIcon.setLayoutParams(tightParams);
        batteryIcon.setImageResource(R.drawable.battery_0);
        // The icon pads its left side and the label its right side, with no padding between them,
        // so the pair sits together.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.drone_status_bar_small_padding);
        batteryIcon.setPadding(padding, padding, 0, padding);
        rowLayout.addView(batteryIcon);

        batteryPercentage = new TextView(context);
        batteryPercentage.setLayoutParams(tightParams);
        batteryPercentage.setTextColor(context.getResources().getColor(R.color.white));
        // getDimensionPixelSize already returns pixels, so the size is applied in px units and is
        // not scaled a second time.
        batteryPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));
        batteryPercentage.setText(context.getResources().getString(R.string.format_percentage, 0));
        batteryPercentage.setGravity(Gravity.CENTER);
        batteryPercentage.setPadding(0, padding, padding, padding);
        rowLayout.addView(batteryPercentage);

        parentLayout.addView(rowLayout);
    }

    /**
     * Each 25-point band splits in two. In its lower part (1-12, 25-37, 50-62, 75-87) a charging
     * battery shows one level higher than a discharging one. For example, 30 shows battery_1 when
     * discharging and battery_2 when charging, while 40 shows battery_2 either way.
     */
    public void setBatteryPercentage(Context context, int percentage, boolean isCharging) {
        if (percentage <= 0) {
            batteryIcon.setImageResource(R.drawable.battery_0);
        } else if (percentage <= 12) {
            if (isCharging) batteryIcon.setImageResource(R.drawable.battery_1);
            else batteryIcon.setImageResource(R.drawable.battery_0);
        } else if (percentage < 25) {
            batteryIcon.setImageResource(R.drawable.battery_1);
        } else if (percentage <= 37) {
            if (isCharging) batteryIcon.setImageResource(R.drawable.battery_2);
            else batteryIcon.setImageResource(R.drawable.battery_1);
        } else if (percentage < 50) {
            batteryIcon.setImageResource(R.drawable.battery_2);
        } else if (percentage <= 62) {
            if (isCharging) batteryIcon.setImageResource(R.drawable.battery_3);
            else batteryIcon.setImageResource(R.drawable.battery_2);
        } else if (percentage < 75) {
            batteryIcon.setImageResource(R.drawable.battery_3);
        } else if (percentage <= 87) {
            if (isCharging) batteryIcon.setImageResource(R.drawable.battery_4);
            else batteryIcon.setImageResource(R.drawable.battery_3);
        } else {
            batteryIcon.setImageResource(R.drawable.battery_4);
        }
        // The label prints the number as given, so values above 100 or below 0 appear unchanged.
        batteryPercentage.setText(context.getResources().getString(R.string.format_percentage, percentage));
    }

    /**
     * The fields still hold the icon and label afterwards, so a later setBatteryPercentage updates
     * views that are no longer attached to the parent.
     */
    public void remove() {
        container.removeView(rowLayout);
        rowLayout.removeAllViews();
    }
}
