/*
 * AppCompatImageView subclass that adds no behaviour. Its three constructors forward unchanged to
 * the matching superclass constructors, so it can be created in code or inflated from layout XML,
 * with or without a default style attribute.
 */
package com.garleno.sharedlibrary.backwards_compatibility;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BackwardsCompatibilityImageView extends AppCompatImageView
{
    public BackwardsCompatibilityImageView(Context context)
    {
        super(context);
    }

    public BackwardsCompatibilityImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BackwardsCompatibilityImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
