package io.snapback.sdk.gesture.pulse;

import io.snapback.sdk.gesture.common.BaseGestureEvent;

/**
 * Event fired by PulseGestureHandler. Type values 0 to 2 overlap those of WaveGestureEvent, so a
 * type only has meaning together with the event class.
 */
public class PulseGestureEvent extends BaseGestureEvent {
	/**
	 * Constant used to identify the pulse start event
	 */
	public static final int PULSE_START_EVENT_TYPE = 0;
	/**
	 * Constant used to identify the pulse hold event
	 */
	public static final int PULSE_HOLD_EVENT_TYPE = 1;
	/**
	 * Constant used to identify the pulse stop event
	 */
	public static final int PULSE_STOP_EVENT_TYPE = 2;
	
	/**
	 * Creates a new instance of the PulseGestureEvent class.
	 * 
	 * @param origin
	 *            the origin of the event
	 * @param type
	 *            the type of the event
	 * @param ts
	 *            the timestamp of the event
	 */
	public PulseGestureEvent(PulseGestureHandler origin, int type, long ts) {
		super(origin, type, ts);
	}
}
