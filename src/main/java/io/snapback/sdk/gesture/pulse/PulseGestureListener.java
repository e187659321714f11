/*
 * Listener type for PulseGestureHandler's events, adding no methods to its base.
 */
package io.snapback.sdk.gesture.pulse;

import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;

public interface PulseGestureListener extends BaseGestureHandlerListener<PulseGestureEvent> {
	// nothing to do
}
