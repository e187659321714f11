package io.snapback.sdk.gesture.hub;

import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;

/**
 * Listener for HUB gesture events.
 */
public interface HubGestureListener extends BaseGestureHandlerListener<HubGestureEvent> {
}
