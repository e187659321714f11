/*
 * Event a pulse handler sends: one start, then a hold after each repeat interval with no queue
 * event, then one stop.
 */
package io.snapback.sdk.gesture.sequence.pulse;

import io.snapback.sdk.gesture.common.BaseGestureEvent;

public class PulseGestureEvent extends BaseGestureEvent {

	public static final int PULSE_START_EVENT_TYPE = 0;
	public static final int PULSE_HOLD_EVENT_TYPE = 1;
	public static final int PULSE_STOP_EVENT_TYPE = 2;

	public PulseGestureEvent(PulseGestureHandler source, int eventType, long timestamp) {
		super(source, eventType, timestamp);
	}

}
