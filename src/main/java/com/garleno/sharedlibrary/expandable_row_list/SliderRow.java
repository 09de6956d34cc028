/*
 * An expandable row whose contents hold a SeekBar tied to a SliderRowCallbacks object. Each expand
 * reloads the range and position from the callbacks and only then attaches the change listener,
 * and minimize detaches it. Progress changes therefore reach onProgressChanged only while the row
 * is open and after loading is done.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.widget.SeekBar;

public class SliderRow extends Row
{
    public SliderRowCallbacks callbacks;
    private SeekBar slider;

    SliderRow(Context context, ExpandableRowListView list, String title_text, SliderRowCallbacks in_callbacks)
    {
        super(context,list,Row.EXPANDABLE,title_text);
        callbacks = in_callbacks;
        slider = new SeekBar(context);
        slider.setLayoutParams(expandWide);
        slider.setMax(100);
        contents.addView(slider);
    }

    /**
     * Reports the new progress together with the current maximum, whether the user or code made
     * the change.
     */
    private SeekBar.OnSeekBarChangeListener change_listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(callbacks!=null)
            {
                callbacks.onProgressChanged(progress,slider.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void minimize()
    {
        super.minimize();
        slider.setOnSeekBarChangeListener(null);
    }

    @Override
    public void expand()
    {
        // A negative max, from the callbacks or the -1 default when they are null, empties the
        // range to 0..0. Otherwise progress is clamped into 0..max, so max 50 with progress 70
        // gives 50.
        int max=-1;
        int progress=-1;
        if(callbacks!=null)
        {
            max = callbacks.getCurrentMax();
            progress = callbacks.getCurrentProgress();
        }
        // Detaching the listener first keeps the resets below from being reported to the
        // callbacks.
        slider.setOnSeekBarChangeListener(null);
        slider.setProgress(0);
        if(max>=0)
        {
            slider.setMax(max);
            if(progress<=0)
            {
                slider.setProgress(0);
            }
            else if(progress>=max)
            {
                slider.setProgress(max);
            }
            else
            {
                slider.setProgress(progress);
            }
        }
        else
        {
            slider.setMax(0);
            slider.setProgress(0);
        }
        slider.setOnSeekBarChangeListener(change_listener);
        super.expand();
    }
}
