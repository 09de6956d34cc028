/*
 * Builds a battery readout row, an icon and a label appended to a parent layout, that is driven by
 * a pack voltage. setBatteryVoltage turns the voltage into a percentage through
 * estimatePercentage. That method guesses the cell count from the empty voltage and compares both
 * voltages on the same per-cell charge curve. The icon level comes from that percentage, while the
 * label shows the voltage itself.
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

public class BatteryDisplayVoltage {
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
    private TextView batteryVoltage;

    public BatteryDisplayVoltage(Context context, LinearLayout parentLayout, int index) {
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
        int padding = context.getResources().getDimensionPixelSize(R.dimen.drone_status_bar_small_padding);
        batteryIcon.setPadding(padding, padding, 0, padding);
        rowLayout.addView(batteryIcon);

        batteryVoltage = new TextView(context);
        batteryVoltage.setLayoutParams(tightParams);
        batteryVoltage.setTextColor(context.getResources().getColor(R.color.white));
        batteryVoltage.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.drone_status_bar_text_height));
        // The placeholder is passed as a float, matching the float voltage that later goes to the
        // same format string.
        batteryVoltage.setText(context.getResources().getString(R.string.format_volts, 0f));
        batteryVoltage.setGravity(Gravity.CENTER);
        batteryVoltage.setPadding(0, padding, padding, padding);
        rowLayout.addView(batteryVoltage);

        parentLayout.addView(rowLayout);
    }

    /**
     * Maps a pack voltage to a cell count by upper limits. Above 25.4 V it jumps to 8, 10 and 12
     * cells and never gives 7, 9 or 11. For example, 11.1 V gives 3 and 22.2 V gives 6.
     */
    public static int estimateNumCells(float voltage) {
        int numCells;
        if (voltage <= 5.2) {
            numCells = 1;
        } else if (voltage <= 9.15) {
            numCells = 2;
        } else if (voltage <= 12.9) {
            numCells = 3;
        } else if (voltage <= 16.35) {
            numCells = 4;
        } else if (voltage <= 20) {
            numCells = 5;
        } else if (voltage <= 25.4) {
            numCells = 6;
        } else if (voltage <= 32.7) {
            numCells = 8;
        } else if (voltage <= 40) {
            numCells = 10;
        } else {
            numCells = 12;
        }
        return numCells;
    }

    public static double estimatedEnergyRemainingAtVoltage(float voltage, int numCells) {
        // x is the charge fraction per cell between 3.0 V and 4.2 V: for 3 cells, 9 V gives 0 and
        // 12.6 V gives 1. The next steps stretch it to -1..1 and pass it through a logistic curve
        // of slope 5, so 0 gives about 0.007, 0.5 gives 0.5 and 1 gives about 0.993. Voltages
        // outside the range are not clamped.
        float x = (voltage - 3*numCells) / (4.2f * numCells - 3*numCells);
        x = 2*x - 1;
        x *= -5;
        return 1 / (1 + Math.exp( x ));
    }

    /**
     * The cell count comes from voltageWhenEmpty, so both curve values use the same count. The
     * result is not clamped to 0..100.
     */
    public static int estimatePercentage(float voltage, float voltageWhenEmpty) {
        int numCells = estimateNumCells(voltageWhenEmpty);
        double x = estimatedEnergyRemainingAtVoltage(voltage, numCells);
        double y = estimatedEnergyRemainingAtVoltage(voltageWhenEmpty, numCells);
        // Rescales the curve so the empty voltage maps to 0. Worked case: an empty voltage of 10.5
        // V gives 3 cells and y of about 0.303. A voltage of 11.1 V gives x of about 0.697, so
        // (0.697 - 0.303) / 0.697 is about 0.565, which is returned as 56.
        x = (x - y) / (1 - y);
        x *= 100;
        // The cast truncates toward zero, so 56.9 becomes 56 and -0.9 becomes 0.
        return (int)x;
    }

    /**
     * The icon bands are the same as in the percentage display but use the estimated percentage.
     * The label shows the raw voltage, not the estimate.
     */
    public void setBatteryVoltage(Context context, float voltage, float voltageWhenEmpty, boolean isCharging) {
        int percentage = estimatePercentage(voltage, voltageWhenEmpty);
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
        batteryVoltage.setText(context.getResources().getString(R.string.format_volts, voltage));
    }

    public void remove() {
        container.removeView(rowLayout);
        rowLayout.removeAllViews();
    }
}
