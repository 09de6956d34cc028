/*
 * An image button that can hold focus, raise or hide the soft keyboard for itself, and pass clicks
 * and key presses to listeners kept in public fields. The click handler installed in initialize
 * reads onClickListener on every click, so callers can assign or replace that field at any time
 * without re-registering. onKeyDown defers to onKeyDownListener in the same way. The image can be
 * switched between a button drawable and a transparent one.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.backwards_compatibility.BackwardsCompatibilityImageView;

import java.lang.reflect.Method;

public class KeyboardOverlayButtonView extends BackwardsCompatibilityImageView
{
    public OnClickListener onClickListener = null;
    public OnKeyDownListener onKeyDownListener = null;

    public KeyboardOverlayButtonView(Context context) {
        super(context);
        initialize();
    }

    public KeyboardOverlayButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public KeyboardOverlayButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Shared by all three constructors. Focusable in touch mode lets the view hold focus, so key
     * events and the soft keyboard are directed to it.
     */
    private void initialize()
    {
        this.setButtonImage();
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (onClickListener != null)
                    onClickListener.onClick(v);
            }
        });
    }

    public void setTransparentImage()
    {
        this.setImageResource(R.drawable.workswell_transparent);
    }

    public void setButtonImage()
    {
        this.setImageResource(R.drawable.workswell_abc_button);
    }

    public void showKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Returns 0 whenever the hidden method is absent, blocked or throws. A result of 0 therefore
     * means either no visible keyboard or an unknown height.
     */
    public int getKeyboardHeight()
    {
        int height = 0;
        try {
            // Hidden API, so it is reached through reflection
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            Method method = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
            height = (Integer) method.invoke(inputMethodManager);
        } catch (Exception e) {
            height = 0;
        }
        return height;
    }

    /**
     * Without a listener this returns false, leaving the key unhandled so it can be dispatched
     * further. The superclass handler is never called.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (onKeyDownListener != null)
            return onKeyDownListener.onKeyDown(keyCode, event);

        return false;
    }
}
