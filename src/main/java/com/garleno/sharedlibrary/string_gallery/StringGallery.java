/*
 * Shows a horizontal pager of strings in which each page is as wide as the view. A negative page
 * margin pulls neighbouring pages to itemWidthPx apart, so items beside the selected one stay
 * visible. setStrings installs the adapter and a page transformer that shrinks pages as they move
 * from the centre. onSizeChanged recomputes the margin whenever the width changes and restores the
 * adapter's selected position.
 */
package com.garleno.sharedlibrary.string_gallery;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityViewPager;

import java.util.ArrayList;

public class StringGallery extends BackwardsCompatibilityViewPager {
    StringGalleryAdapter adapter;
    /**
     * Distance between the starts of neighbouring pages in pixels; it stays 1, and width stays 0,
     * until setStrings and the first onSizeChanged run.
     */
    int itemWidthPx;
    int width;
    ViewPager.PageTransformer pageTransformer;

    public StringGallery(Context context) {
        super(context);
        itemWidthPx = 1;
        width = 0;
        pageTransformer = new ViewPager.PageTransformer() {
            private static final float MIN_SCALE = 0.3f;
            private static final float MIN_ALPHA = 1.0f;

            // Counts calls so that only the first adapter.views.size() calls are rescaled; nothing
            // shown resets it.
            private int callCounter = 0;

            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();
                int pageHeight = view.getHeight();
                if (callCounter<adapter.views.size()) { //the first adapter.views.size() calls get their position scaled by itemWidthPx/width
                    // Example: with itemWidthPx 200 and width 1000, position 1.0 becomes 0.2,
                    // giving scale 0.8 instead of 0.3.
                    position = position * itemWidthPx/width;
                    callCounter += 1;
                }
                if (position < -1) { // [-Infinity,-1)
                    view.setAlpha(MIN_ALPHA);
                    view.setScaleX(MIN_SCALE);
                    view.setScaleY(MIN_SCALE);
                } else if (position <= 1) { // [-1,1]
                    // Scale falls linearly from 1 at the centre to the 0.3 floor, which is reached
                    // once |position| is 0.7 or more.
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);
                    float alphaFraction = (scaleFactor-MIN_SCALE)/(1.0f-MIN_SCALE);
                    // With MIN_ALPHA at 1.0 the added term is zero, so alpha stays 1 at every
                    // position.
                    view.setAlpha(MIN_ALPHA + alphaFraction * (1.0f-MIN_ALPHA));
                } else { // (1,+Infinity]
                    view.setAlpha(MIN_ALPHA);
                    view.setScaleX(MIN_SCALE);
                    view.setScaleY(MIN_SCALE);
                }
            }
        };
    }

    public StringGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemWidthPx = 1;
        width = 0;
        // Same transformer as in the single-argument constructor; this constructor is the one used
        // when the view is inflated from XML.
        pageTransformer = new ViewPager.PageTransformer() {
            private static final float MIN_SCALE = 0.3f;
            private static final float MIN_ALPHA = 1.0f;

            private int callCounter = 0;

            public void transformPage(View view, float position) {
                int pageWidth = view.getWidth();
                int pageHeight = view.getHeight();
                if (callCounter<adapter.views.size()) { //the first adapter.views.size() calls get their position scaled by itemWidthPx/width
                    position = position * itemWidthPx/width;
                    callCounter += 1;
                }
                if (position < -1) { // [-Infinity,-1)
                    view.setAlpha(MIN_ALPHA);
                    view.setScaleX(MIN_SCALE);
                    view.setScaleY(MIN_SCALE);
                } else if (position <= 1) { // [-1,1]
                    float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);
                    float alphaFraction = (scaleFactor-MIN_SCALE)/(1.0f-MIN_SCALE);
                    view.setAlpha(MIN_ALPHA + alphaFraction * (1.0f-MIN_ALPHA));
                } else { // (1,+Infinity]
                    view.setAlpha(MIN_ALPHA);
                    view.setScaleX(MIN_SCALE);
                    view.setScaleY(MIN_SCALE);
                }
            }
        };
    }

    public void setStrings(Activity activity, ArrayList<String> strings, int itemWidthPx) {
        this.itemWidthPx = itemWidthPx;
        // Keeps up to 100 pages on each side of the current one instantiated, so they are not torn
        // down while scrolling.
        setOffscreenPageLimit(100);
        adapter = new StringGalleryAdapter(activity, strings);
        setAdapter(adapter);
        // transformPage reads adapter.views, so the adapter has to be set before the transformer
        // is installed.
        setPageTransformer(false, pageTransformer);
    }

    public void setCallback(StringGallerySelectionCallback callback)
    {
        // Requires setStrings to have run first, since the callback is stored on the adapter it
        // creates.
        adapter.callback = callback;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (width != w) {
            width = w;
            // Posted so that the margin and position change run after the current layout pass
            // rather than inside it; the adapter must already exist by then.
            this.post(new Runnable() {
                @Override
                public void run() {
                    //negative margin so neighbouring pages show beside the selected one
                    setPageMargin(itemWidthPx-width);
                    // Reapplies the adapter's last primary position without animation, so the
                    // selection stays in place after the margin changes.
                    setCurrentItem(adapter.selectedPosition, false);
                    requestLayout();
                }
            });
        }
    }
}
