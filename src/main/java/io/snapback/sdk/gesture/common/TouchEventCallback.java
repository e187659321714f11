/*
 * Adapter side of TouchEventDispatcher; returning true marks the touch event as consumed.
 */
package io.snapback.sdk.gesture.common;

import android.view.MotionEvent;

public interface TouchEventCallback {

    public boolean dispatchTouchEvent(final MotionEvent event);
}
