package io.snapback.sdk.gesture.wave;

import io.snapback.sdk.gesture.common.BaseGestureEvent;

/**
 * Event fired by WaveGestureHandler. Types 0 to 5 overlap PulseGestureEvent values. The two REPEAT
 * types follow their steady event and keep repeating until the sequence ends.
 */
public class WaveGestureEvent extends BaseGestureEvent {
	/**
	 * Constant used to identify the steady wave event
	 */
	public static final int STEADY_WAVE_EVENT_TYPE = 0;
	/**
	 * Constant used to identify the steady repeat wave event
	 */
	public static final int STEADY_REPEAT_WAVE_EVENT_TYPE = 1;
	/**
	 * Constant used to identify the single wave event
	 */
	public static final int SINGLE_WAVE_EVENT_TYPE = 2;
	/**
	 * Constant used to identify the single steady wave event
	 */
	public static final int SINGLE_STEADY_WAVE_EVENT_TYPE = 3;
	/**
	 * Constant used to identify the single steady repeat wave event
	 */
	public static final int SINGLE_STEADY_REPEAT_WAVE_EVENT_TYPE = 4;
	/**
	 * Constant used to identify the double wave event
	 */
	public static final int DOUBLE_WAVE_EVENT_TYPE = 5;
	
	/**
	 * Creates a new instance of the WaveGestureEvent class.
	 * 
	 * @param origin
	 *            the origin of the gesture
	 * @param type
	 *            the type of the event
	 * @param ts
	 *            the timestamp of the event
	 */
	public WaveGestureEvent(WaveGestureHandler origin, int type, long ts) {
		super(origin, type, ts);
	}
}
