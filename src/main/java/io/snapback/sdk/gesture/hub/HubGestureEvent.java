/*
 * Wraps an event raised by one of the hub's child handlers so hub listeners receive it, with the
 * hub as source and the relay time as timestamp.
 */
package io.snapback.sdk.gesture.hub;

import io.snapback.sdk.gesture.common.BaseGestureEvent;
import io.snapback.sdk.gesture.common.BaseGestureHandler;

/**
 * Event produced by the hub, wrapping the event of one of its handlers.
 */
public class HubGestureEvent extends BaseGestureEvent {

    /**
     * The child handler's event, passed through unchanged.
     */
    private BaseGestureEvent innerEvent;

    //~--- constructors ---------------------------------------------------------
    public HubGestureEvent(BaseGestureHandler<?, ?> source, BaseGestureEvent innerEvent, long timestamp) {
        super(source, 0, timestamp);
        this.innerEvent = innerEvent;
    }

    //~--- methods --------------------------------------------------------------
    public BaseGestureEvent getInnerEvent() {
        return this.innerEvent;
    }

    @Override
    public String toString() {

        return "[" + super.toString() + ", " +
                "innerEvent=" + this.innerEvent +
                "]";
    }
}
