package io.snapback.sdk.gesture.sequence.wave;

import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;

/**
 * Listener for WaveGestureEvent values sent by WaveGestureHandler.
 */
public interface WaveGestureListener extends BaseGestureHandlerListener<WaveGestureEvent> {

}
