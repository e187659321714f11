/*
 * Callback type for pulse events; it adds nothing to the base listener.
 */
package io.snapback.sdk.gesture.sequence.pulse;

import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;

public interface PulseGestureListener extends BaseGestureHandlerListener<PulseGestureEvent> {

}
