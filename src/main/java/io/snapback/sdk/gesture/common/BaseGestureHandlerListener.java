package io.snapback.sdk.gesture.common;

/**
 * Listener for gesture events.
 *
 * @param <E> type of the received events
 */
public interface BaseGestureHandlerListener<E extends BaseGestureEvent> {

    /**
     * On gesture event.
     */
    public void onEvent(E evt);
}
