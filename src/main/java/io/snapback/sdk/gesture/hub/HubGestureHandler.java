/*
 * Merges several gesture handlers into one stream: the hub registers itself as a listener on each
 * added handler and re-emits every event it receives as a HubGestureEvent to its own listeners.
 * start and stop cascade to the handlers held at that moment; a handler added or removed later is
 * not started or stopped by the hub, so the caller must do that.
 */
package io.snapback.sdk.gesture.hub;

import android.content.Context;

import io.snapback.sdk.gesture.common.BaseGestureEvent;
import io.snapback.sdk.gesture.common.BaseGestureHandler;
import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Gestures hub.
 */
public class HubGestureHandler extends BaseGestureHandler<HubGestureEvent, HubGestureListener> implements
        BaseGestureHandlerListener<BaseGestureEvent> {

    /**
     * Handlers
     */
    private Set<BaseGestureHandler<?, ?>> handlers;

    /**
     * Started
     */
    private boolean started;

    //~--- constructors ---------------------------------------------------------
    public HubGestureHandler(Context context) {
        super(context);
        this.handlers = new CopyOnWriteArraySet<BaseGestureHandler<?, ?>>();
        this.started = false;
    }

    //~--- methods --------------------------------------------------------------
    public void addHandlers(BaseGestureHandler<?, ?>... handlers) {
        for (BaseGestureHandler<?, ?> handler : handlers) {
            // addHandler registers the hub on the handler through a raw cast, since the hub
            // listens to BaseGestureEvent rather than the handler's own listener type; an
            // already-held handler is not duplicated in the set.
            addHandler(handler);
        }
    }

    public void removeHandlers(BaseGestureHandler<?, ?>... handlers) {
        for (BaseGestureHandler<?, ?> handler : handlers) {
            removeHandler(handler);
        }
    }

    //~--- methods --------------------------------------------------------------
    @Override
    public void onEvent(BaseGestureEvent evt) {
        // The timestamp is taken now, at relay time, so it can differ from the inner event's own.
        notifyListeners(new HubGestureEvent(this, evt, System.currentTimeMillis()));
    }

    @Override
    public void start() {
        // Sends the hub's own start hit before each child sends its own.
        super.start();
        for (BaseGestureHandler<?, ?> handler : handlers) {
            handler.start();
        }
        // Set after the loop, so if a child's start throws the flag stays false.
        this.started = true;
    }

    @Override
    public void stop() {
        super.stop();
        for (BaseGestureHandler<?, ?> handler : handlers) {
            handler.stop();
        }
        this.started = false;
    }

    //~--- get methods ----------------------------------------------------------
    public boolean isStarted() {

        return this.started;
    }

    //~--- methods --------------------------------------------------------------
    public <E extends BaseGestureEvent, L extends BaseGestureHandlerListener<E>> void addHandler(
            final BaseGestureHandler<E, L> handler) {

        //	register this as a listener
        ((BaseGestureHandler) handler).register(this);
        //	add handler
        this.handlers.add(handler);
    }

    //~--- methods --------------------------------------------------------------
    public <E extends BaseGestureEvent, L extends BaseGestureHandlerListener<E>> void removeHandler(
            final BaseGestureHandler<E, L> handler) {

        //	unregister this as a listener
        ((BaseGestureHandler) handler).unregister(this);
        //	remove handler
        this.handlers.remove(handler);
    }
}
