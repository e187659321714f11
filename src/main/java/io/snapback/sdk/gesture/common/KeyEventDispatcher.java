/*
 * Fans one key event out to KeyEventCallback adapters and reports whether any consumed it.
 * Dispatch follows registration order, and the copy-on-write set lets adapters be added or removed
 * while a dispatch runs. The mode chosen at construction governs all events except releases.
 */
package io.snapback.sdk.gesture.common;

import android.view.KeyEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class KeyEventDispatcher {

    public static enum DispatchType {

        DISPATCH_TO_ALL,
        DISPATCH_UNTIL_CONSUME
    }

    public static final DispatchType DEFAULT_NOTIFICATION_TYPE = DispatchType.DISPATCH_TO_ALL;
    private Set<KeyEventCallback> adapters;
    private DispatchType notificationType;

    public KeyEventDispatcher() {
        this(DEFAULT_NOTIFICATION_TYPE);
    }

    public KeyEventDispatcher(final DispatchType notificationType) {
        adapters = new CopyOnWriteArraySet<KeyEventCallback>();
        this.notificationType = notificationType;
    }

    public void addAdapters(final KeyEventCallback... adapters) {
        for (final KeyEventCallback adapter : adapters) {
            addAdapter(adapter);
        }
    }

    public void addAdapter(final KeyEventCallback adapter) {
        // Any non-null argument passes this check, so only null reaches the exception.
        if (adapter instanceof KeyEventCallback) {
            adapters.add(adapter);
        }
        else {
            throw new IllegalStateException("you are adding an adapter which doesn't implement the " + KeyEventCallback.class.getSimpleName() + " interface");
        }
    }

    public void removeAdapters(final KeyEventCallback... adapters) {
        for (final KeyEventCallback adapter : adapters) {
            removeAdapter(adapter);
        }
    }

    public void removeAdapter(final KeyEventCallback adapter) {
        adapters.remove(adapter);
    }

    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean retVal;
        // Releases ignore the mode: with DISPATCH_UNTIL_CONSUME and adapters A then B, a down
        // consumed by A never reaches B, but the up reaches both.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            retVal = dispatchToAll(event);
        }
        else {
            switch (notificationType) {
                case DISPATCH_TO_ALL:
                    retVal = dispatchToAll(event);
                    break;
                case DISPATCH_UNTIL_CONSUME:
                    for (final KeyEventCallback adapter : adapters) {
                        if (adapter.dispatchKeyEvent(event)) {
                            return true;
                        }
                    }
                // Reached by fall-through when no adapter consumed the event, giving false; an
                // empty set ends here too.
                default:
                    retVal = false;
                    break;
            }
        }
        return retVal;
    }

    private boolean dispatchToAll(final KeyEvent event) {
        boolean retVal = false;
        for (final KeyEventCallback adapter : adapters) {
            // The |= does not short-circuit, so every adapter runs even after one returns true.
            retVal |= adapter.dispatchKeyEvent(event);
        }
        return retVal;
    }
}
