/*
 * An abstract callback that subclasses implement to handle a key press.
 */
package com.garleno.ignispixhawk.mavlink;

import android.view.KeyEvent;

public abstract class OnKeyDownListener {
    public abstract boolean onKeyDown(int keyCode, KeyEvent event);
}
