/*
 * Event a wave handler sends once it has sorted a wave by duration and gap, tagged with one type
 * code below.
 */
package io.snapback.sdk.gesture.sequence.wave;

import io.snapback.sdk.gesture.common.BaseGestureEvent;

public class WaveGestureEvent extends BaseGestureEvent {

	public static final int STEADY_WAVE_EVENT_TYPE = 0;
	/**
	 * Each repeat code follows its steady code once per interval until any queue event arrives.
	 */
	public static final int STEADY_REPEAT_WAVE_EVENT_TYPE = 1;
	public static final int SINGLE_WAVE_EVENT_TYPE = 2;
	public static final int SINGLE_STEADY_WAVE_EVENT_TYPE = 3;
	public static final int SINGLE_STEADY_REPEAT_WAVE_EVENT_TYPE = 4;
	public static final int DOUBLE_WAVE_EVENT_TYPE = 5;

	public WaveGestureEvent(WaveGestureHandler source, int eventType, long timestamp) {
		super(source, eventType, timestamp);
	}

}
