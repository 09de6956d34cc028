/*
 * Connects a slider row to a parameter, mapping slider positions 0 to numSteps linearly onto the
 * float range from minValue to maxValue, in both directions.
 */
package com.garleno.ignispixhawk.mavlink;

import com.garleno.sharedlibrary.expandable_row_list.SliderRowCallbacks;

public class FloatParameterSliderRowCallbacks extends SliderRowCallbacks {
    Parameter parameter;
    float minValue;
    float maxValue;
    int numSteps;

    FloatParameterSliderRowCallbacks(Parameter parameter, float minValue, float maxValue, int numSteps) {
        this.parameter = parameter;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.numSteps = numSteps;
    }

    @Override
    public void onProgressChanged(int progress, int max) {
        // Blends the two bounds by position: with min 0, max 10 and 100 steps, progress 25 gives
        // (75*0 + 25*10)/100 = 2.5. numSteps is the divisor in place of max.
        parameter.setDesiredValueFloat(((numSteps - progress) * minValue + progress * maxValue) / numSteps);
    }

    @Override
    public int getCurrentMax() {
        return numSteps;
    }

    @Override
    public int getCurrentProgress() {
        float currentVal = parameter.getLastValueFloat((minValue + maxValue) / 2);
        // Inverse of the mapping above, with the midpoint of the range passed in, and truncated
        // toward zero: in that range 2.57 gives 25.7, shown as 25.
        return (int) ((currentVal - minValue) * numSteps / (maxValue - minValue));
    }
}
