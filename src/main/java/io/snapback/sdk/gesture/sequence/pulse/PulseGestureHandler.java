package io.snapback.sdk.gesture.sequence.pulse;

import android.content.Context;
import android.util.Log;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;

import java.util.concurrent.TimeUnit;

/**
 * Turns a start/stop pair from the sequence queue into START, repeated HOLD and STOP events.
 */
public class PulseGestureHandler
extends SequenceGestureHandler<PulseGestureEvent, PulseGestureListener> {

	/**
	 * Example: a start at 0 ms and a stop at 1200 ms give START, HOLD near 500, HOLD near 1000,
	 * then STOP.
	 */
	public static final long HOLD_EVENT_REPEAT_INTERVAL_MS = 500;

	private long holdEventRepeatIntervalMs;

	public PulseGestureHandler(Context context) {
			this(context, HOLD_EVENT_REPEAT_INTERVAL_MS);
	}

	/**
	 * The interval is stored as given, with no range check; it is the poll timeout between HOLD
	 * events.
	 */
	public PulseGestureHandler(Context context, long holdEventRepeatIntervalMs) {
		super(context);
		this.holdEventRepeatIntervalMs = holdEventRepeatIntervalMs;
	}

	public long getHoldEventRepeatIntervalMs() {
		return holdEventRepeatIntervalMs;
	}

	private void dispatchEvent(int eventType) {
		notifyListeners(new PulseGestureEvent(this, eventType, System.currentTimeMillis()));
	}

	@Override
	protected void processSequence() throws InterruptedException {
		// Passing 0 makes the start wait block until an event arrives, so no timeout can skip the
		// start.
		Integer endEvent = processSequenceStart(0);
		// endEvent is whatever ended the hold phase. It is non-null because the hold loop exits
		// only when an event is received.
		processSequenceStop(endEvent);
	}

	/**
	 * Awaits the sequence start, fires the start event and repeats the hold event
	 * until the next event arrives.
	 * @param timeoutMs how long to wait for the start event, 0 to block
	 * @return the event that ended the hold phase
	 * @throws IllegalStateException thrown if the received event is not a sequence start.
	 */
	private Integer processSequenceStart(long timeoutMs)
	throws InterruptedException, IllegalStateException {
		Integer event = null;
		// Blocking await for sequence pulse
		if (timeoutMs == 0) {
			event = eventQueue.take();
		} else {
			event = eventQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		}

		// Pulse start and hold repeat logic
		// Check if the queue contains an expected event, or discard any non valid event found 
		if (event != null && event != SEQUENCE_START_EVENT) {
			// Anything other than a start here means the start and stop calls came out of order.
			// The event has already been taken off the queue when this throws.
			throw new IllegalStateException("processSequenceStart discarded a non "
					+"SEQUENCE_START_EVENT event: are you missing to call sequenceStartDetected() before "
					+"sequenceStopDetected() or are you calling two or more processSequenceStop() in a row?");
		}
		Log.d("SnapbackSdk", "pulse start fired");

		// START goes out before the hold loop, so listeners always see it before any HOLD.
		dispatchEvent(PulseGestureEvent.PULSE_START_EVENT_TYPE);

		Integer newEvent = null;
		// Each timed-out poll emits one HOLD. The first event that arrives, of any kind, ends the
		// loop and is handed to the stop step.
		while (newEvent == null) {
			// Poll for pulse, try again if timeout expires
			newEvent =
					eventQueue.poll(holdEventRepeatIntervalMs, TimeUnit.MILLISECONDS);

			// Repeat pulse hold when timeout expires
			if (newEvent == null) {
				// Pulse hold or repeat here
				Log.d("SnapbackSdk", "pulse hold fired");
				dispatchEvent(PulseGestureEvent.PULSE_HOLD_EVENT_TYPE);
			}
		}

		return newEvent;
	}

	private void processSequenceStop(Integer event)
	throws IllegalStateException {
		// Pulse stop logic here
		// Check if the event is the expected one, or discard any non valid event found 
		if (event != null && event != SEQUENCE_STOP_EVENT) {
			// Only a stop is accepted here. A second start means two starts were reported with
			// no stop between them.
			throw new IllegalStateException("processSequenceStop discarded a non "
					+"SEQUENCE_STOP_EVENT event: are you calling two or more sequenceStartDetected() in a row?");
		}
		Log.d("SnapbackSdk", "pulse stop fired");
		// STOP is dispatched only after the check passes. On a wrong event, listeners get START
		// and HOLDs but no STOP.
		dispatchEvent(PulseGestureEvent.PULSE_STOP_EVENT_TYPE);
	}

}
