/*
 * ViewPager subclass that adds no behaviour. Its two constructors forward to ViewPager, so it can
 * be built in code or inflated from XML with attributes.
 */
package com.garleno.sharedlibrary.backwards_compatibility;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class BackwardsCompatibilityViewPager extends ViewPager
{
    public BackwardsCompatibilityViewPager(Context context)
    {
        super(context);
    }

    public BackwardsCompatibilityViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
