package io.snapback.sdk.gesture.pulse;

import android.content.Context;
import android.util.Log;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;

import java.util.concurrent.TimeUnit;

/**
 * Turns one start/stop sequence into START, repeated HOLD and STOP events. The sequence ends only
 * on a stop, however long that takes.
 */
public class PulseGestureHandler extends SequenceGestureHandler<PulseGestureEvent, PulseGestureListener>{
	public static final long HOLD_EVENT_REPEAT_INTERVAL_MS = 500;
	private long holdEventRepeatIntervalMs;
	
	/**
	 * Creates a new instance of the PulseGestureHandler class. A repeated
	 * event is fired every HOLD_EVENT_REPEAT_INTERVAL_MS milliseconds.
	 */
	public PulseGestureHandler(Context context) {
		this(context, HOLD_EVENT_REPEAT_INTERVAL_MS);
	}
	
	/**
	 * Creates a new instance of the PulseGestureHandler class. A repeated event
	 * is fired every holdEventRepeatIntervalMs milliseconds
	 * 
	 * @param holdEventRepeatIntervalMs
	 *            the interval in which a repeated event is fired while the user
	 *            continues to perform the pulse gesture
	 */
	public PulseGestureHandler(Context context, long holdEventRepeatIntervalMs) {
		super(context);
		// The value is not validated here. It is passed straight to poll, so it sets how often
		// HOLD fires.
		this.holdEventRepeatIntervalMs = holdEventRepeatIntervalMs;
	}
	
	/**
	 * Gets the interval in which a repeated event is fired while the user continues to
	 * perform the pulse gesture
	 * 
	 * @return the interval in which a repeated event is fired while the user continues to
	 * perform the pulse gesture
	 */
	public long getHoldEventRepeatIntervalMs() {
		return holdEventRepeatIntervalMs;
	}
	
	private void onEvent(int type) {
		// The timestamp is the wall-clock time the event fires, not the time of the underlying
		// sample.
		notifyListeners(new PulseGestureEvent(this, type, System.currentTimeMillis()));
	}

	@Override
	protected void processSequence() throws InterruptedException {
		// a pulse is a sequence without a maximum duration for the gap
		
		processSequenceStart(0);
		
		Log.d("SnapbackSdk", "pulse start fired");
		onEvent(PulseGestureEvent.PULSE_START_EVENT_TYPE);
		
		Integer eventRes = null;
		while (eventRes == null) {
			// Each empty interval fires one HOLD. Example: with a 500 ms interval and a stop after
			// 1200 ms, the events are START, HOLD at about 500 and 1000 ms, then STOP.
			eventRes = eventQueue.poll(holdEventRepeatIntervalMs, TimeUnit.MILLISECONDS);
			
			if (eventRes == null) {
				Log.d("SnapbackSdk", "pulse hold fired");
				onEvent(PulseGestureEvent.PULSE_HOLD_EVENT_TYPE);
			}
		}
		// Throws IllegalStateException if the event that ended the wait is not a stop. In
		// that case STOP is never fired.
		processSequenceStop(eventRes);
		
		Log.d("SnapbackSdk", "pulse stop fired");
		onEvent(PulseGestureEvent.PULSE_STOP_EVENT_TYPE);
	}
	
	private boolean processSequenceStart(long timeout) throws InterruptedException, IllegalStateException {
		// used to wait the event queue for the given timeout or indefinitely
		// if timeout == 0. If the timeout is reached, return false. In the end
		// risultEvent should contain an SEQUENCE_START_EVENT event, otherwise
		// an exception is thrown. If the event is a SEQUENCE_START_EVENT, the
		// method returns true.
		
		Integer risultEvent = null;
		if(timeout == 0) {
			risultEvent = eventQueue.take();
		} else {
			risultEvent = eventQueue.poll(timeout, TimeUnit.MILLISECONDS);
		}
		
		if(risultEvent == null) {
			return false;
		} else {
			// SEQUENCE_START_EVENT is the only accepted sequence start. Any other event aborts the
			// sequence.
			if (risultEvent != SEQUENCE_START_EVENT) {
				throw new IllegalStateException(
						"processSequenceStart discarded a non SEQUENCE_START_EVENT event");
			} else {
				return true;
			}
		}
	}

	private boolean processSequenceStop(Integer eventRes) throws InterruptedException, IllegalStateException {
		// checks whether eventRes is an SEQUENCE_STOP_EVENT, as expected. If it is,
		// return true, otherwise throw an exception. If the given event is
		// null, return false
		
		if(eventRes == null) {
			return false;
		} else {
			// SEQUENCE_STOP_EVENT is the only accepted sequence stop.
			if (eventRes != SEQUENCE_STOP_EVENT) {
				throw new IllegalStateException(
						"processSequenceStop discarded a non SEQUENCE_STOP_EVENT event");
			} else {
				return true;
			}
		}
	}
}
