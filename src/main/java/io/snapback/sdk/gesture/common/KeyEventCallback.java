/*
 * Adapter side of KeyEventDispatcher; returning true marks the key event as consumed.
 */
package io.snapback.sdk.gesture.common;

import android.view.KeyEvent;

public interface KeyEventCallback {

    public boolean dispatchKeyEvent(final KeyEvent event);
}
