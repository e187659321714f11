/*
 * Fans one touch event out to TouchEventCallback adapters and reports whether any consumed it.
 * Adapters are called in registration order from a copy-on-write set, so registering or removing
 * one mid-dispatch is tolerated. The construction-time mode applies to every action except
 * ACTION_UP.
 */
package io.snapback.sdk.gesture.common;

import android.view.MotionEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TouchEventDispatcher {

    public static enum DispatchType {

        DISPATCH_TO_ALL,
        DISPATCH_UNTIL_CONSUME
    }

    public static final DispatchType DEFAULT_NOTIFICATION_TYPE = DispatchType.DISPATCH_TO_ALL;
    private Set<TouchEventCallback> adapters;
    private DispatchType notificationType;

    public TouchEventDispatcher() {
        this(DEFAULT_NOTIFICATION_TYPE);
    }

    public TouchEventDispatcher(final DispatchType notificationType) {
        adapters = new CopyOnWriteArraySet<TouchEventCallback>();
        this.notificationType = notificationType;
    }

    public void addAdapters(final TouchEventCallback... adapters) {
        for (final TouchEventCallback adapter : adapters) {
            addAdapter(adapter);
        }
    }

    public void addAdapter(final TouchEventCallback adapter) {
        // Every non-null argument passes, so null is the only value that reaches the exception.
        if (adapter instanceof TouchEventCallback) {
            adapters.add(adapter);
        }
        else {
            throw new IllegalStateException("you are adding an adapter which doesn't implement the " + TouchEventCallback.class.getSimpleName() + " interface");
        }
    }

    public void removeAdapters(final TouchEventCallback... adapters) {
        for (final TouchEventCallback adapter : adapters) {
            removeAdapter(adapter);
        }
    }

    public void removeAdapter(final TouchEventCallback adapter) {
        adapters.remove(adapter);
    }

    public boolean dispatchTouchEvent(final MotionEvent event) {
        boolean retVal;
        // An ACTION_UP goes to all adapters whatever the mode, so each sees the gesture end even
        // if an earlier adapter consumed the down.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            retVal = dispatchToAll(event);
        }
        else {
            switch (notificationType) {
                case DISPATCH_TO_ALL:
                    retVal = dispatchToAll(event);
                    break;
                case DISPATCH_UNTIL_CONSUME:
                    for (final TouchEventCallback adapter : adapters) {
                        if (adapter.dispatchTouchEvent(event)) {
                            return true;
                        }
                    }
                // Falls through here from DISPATCH_UNTIL_CONSUME when no adapter returned true, or
                // when the set is empty, yielding false.
                default:
                    retVal = false;
                    break;
            }
        }
        return retVal;
    }

    private boolean dispatchToAll(final MotionEvent event) {
        boolean retVal = false;
        for (final TouchEventCallback adapter : adapters) {
            // Each adapter is called even after one returns true; the result is true if any did
            // and false for an empty set.
            retVal |= adapter.dispatchTouchEvent(event);
        }
        return retVal;
    }
}
