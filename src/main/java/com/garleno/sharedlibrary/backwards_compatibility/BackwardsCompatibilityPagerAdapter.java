/*
 * Abstract PagerAdapter subclass with only a no-argument constructor; subclasses must supply every
 * adapter method.
 */
package com.garleno.sharedlibrary.backwards_compatibility;

import androidx.viewpager.widget.PagerAdapter;

public abstract class BackwardsCompatibilityPagerAdapter extends PagerAdapter
{
    public BackwardsCompatibilityPagerAdapter()
    {
        super();
    }
}
