/*
 * Listener type for WaveGestureHandler's events, adding no methods to its base.
 */
package io.snapback.sdk.gesture.wave;

import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;

public interface WaveGestureListener extends BaseGestureHandlerListener<WaveGestureEvent> {
	// nothing to do
}
