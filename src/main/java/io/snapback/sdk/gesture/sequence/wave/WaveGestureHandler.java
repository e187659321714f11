package io.snapback.sdk.gesture.sequence.wave;

import android.content.Context;
import android.util.Log;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;

import java.util.concurrent.TimeUnit;

/**
 * Classifies start/stop events from the sequence queue into single, double and steady waves.
 */
public class WaveGestureHandler
extends SequenceGestureHandler<WaveGestureEvent, WaveGestureListener> {

	/**
	 * Example with the defaults: a start at 0 and a stop at 400 make a quick wave. A new start
	 * before 900, with its stop within 1000 ms of it, gives DOUBLE; no start by 900 gives SINGLE.
	 */
	public static final long DEFAULT_SINGLE_WAVE_MAX_DURATION_MS = 1000;
	public static final long DEFAULT_GAP_MAX_DURATION_MS = 500;
	public static final long DEFAULT_STEADY_EVENT_REPEAT_INTERVAL_MS = 1000;

	private long singleWaveMaxDurationMs;
	private long gapMaxDurationMs;
	private long steadyEventRepeatIntervalMs;

	public WaveGestureHandler(Context context) {
		this(context,
				DEFAULT_SINGLE_WAVE_MAX_DURATION_MS,
				DEFAULT_GAP_MAX_DURATION_MS,
				DEFAULT_STEADY_EVENT_REPEAT_INTERVAL_MS);
	}

	public WaveGestureHandler(Context context, long singleWaveMaxDurationMs,
			long gapMaxDurationMs, long steadyEventRepeatIntervalMs) {
		super(context);
		this.singleWaveMaxDurationMs = singleWaveMaxDurationMs;
		this.gapMaxDurationMs = gapMaxDurationMs;
		this.steadyEventRepeatIntervalMs = steadyEventRepeatIntervalMs;
		// singleWaveMaxDurationMs must be positive because 0 would make awaitStopEvent block with
		// no limit, so a steady wave could never be detected.
		if (singleWaveMaxDurationMs <= 0) {
			throw new IllegalArgumentException("singleWaveMaxDurationMs should be > 0");
		}
		// A gap of 0 is allowed and turns double-wave detection off: every quick wave is reported
		// as SINGLE at once.
		if (gapMaxDurationMs < 0) {
			throw new IllegalArgumentException("gapMaxDurationMs should be >= 0");
		}
		// An interval of 0 sends no repeats: the steady phase waits with no limit for its end.
		if (steadyEventRepeatIntervalMs < 0) {
			throw new IllegalArgumentException("steadyEventRepeatIntervalMs should be >= 0");
		}
	}

	public long getSingleWaveMaxDurationMs() {
		return singleWaveMaxDurationMs;
	}

	public long getGapMaxDurationMs() {
		return gapMaxDurationMs;
	}

	public long getSteadyEventRepeatIntervalMs() {
		return steadyEventRepeatIntervalMs;
	}

	private void dispatchEvent(int eventType) {
		notifyListeners(new WaveGestureEvent(this, eventType, System.currentTimeMillis()));
	}

	/**
	 * Blocks with no timeout until the first start, then times each step. A false result from
	 * awaitStopEvent means the wave was held past singleWaveMaxDurationMs and counts as steady.
	 */
	@Override
	protected void processSequence() throws InterruptedException {
		/*
		 * Await start waving
		 */
		awaitStartEvent(0);

		/*
		 * Await stop waving before timeout
		 */
		boolean isWaveStopDetected = awaitStopEvent(singleWaveMaxDurationMs);

		// The gap > 0 check below also keeps awaitStartEvent from receiving 0, which would block
		// instead of timing out.
		if (isWaveStopDetected) {

			/* 
			 * Wave
			 */

			if (gapMaxDurationMs > 0) {

				/*
				 * Await second wave, if enabled
				 */

				if (awaitStartEvent(gapMaxDurationMs)) {

					/*
					 * Await stop waving before timeout
					 */
					isWaveStopDetected = awaitStopEvent(singleWaveMaxDurationMs);
					if (isWaveStopDetected) {
						/*
						 * Double wave
						 */
						Log.d("SnapbackSdk", "double wave fired");
						dispatchEvent(WaveGestureEvent.DOUBLE_WAVE_EVENT_TYPE);

					} else {
						/*
						 * Single steady wave
						 */
						Log.d("SnapbackSdk", "single steady wave fired");
						dispatchEvent(WaveGestureEvent.SINGLE_STEADY_WAVE_EVENT_TYPE);

						Integer newEvent = null;
						boolean isSequenceEndDetected = false;
						// Same repeat loop as the steady branch: one repeat per timed-out poll.
						// The event that ends the loop is removed from the queue here and not
						// passed on.
						while (!isSequenceEndDetected) {
							/*
							 * Poll for wave end or newEvent, try again if timeout expires
							 */
							newEvent = steadyEventRepeatIntervalMs == 0 ? eventQueue.take()
									: eventQueue.poll(steadyEventRepeatIntervalMs, TimeUnit.MILLISECONDS);

							/*
							 * Repeat wave when timeout expires
							 */
							if (newEvent == null) {
								/*
								 * Wave repeat
								 */
								Log.d("SnapbackSdk", "single steady sequence repeat fired");
								dispatchEvent(WaveGestureEvent.SINGLE_STEADY_REPEAT_WAVE_EVENT_TYPE);
								continue;
							}

							// Any incoming event ends the steady phase
							isSequenceEndDetected = true;
						}
					}

				} else {

					/*
					 * Single wave
					 */
					Log.d("SnapbackSdk", "single wave fired");
					// SINGLE is known only once the gap expires with no new start, so it is
					// reported gapMaxDurationMs after the stop.
					dispatchEvent(WaveGestureEvent.SINGLE_WAVE_EVENT_TYPE);

				}

			} else {
				/*
				 * Single wave
				 */
				Log.d("SnapbackSdk", "single wave fired");
				dispatchEvent(WaveGestureEvent.SINGLE_WAVE_EVENT_TYPE);

			}

		} else {
			/* 
			 * Steady wave
			 */
			Log.d("SnapbackSdk", "steady wave fired");
			// STEADY is emitted once; the loop below then adds one STEADY_REPEAT per idle
			// interval.
			dispatchEvent(WaveGestureEvent.STEADY_WAVE_EVENT_TYPE);

			Integer newEvent = null;
			boolean isSequenceEndDetected = false;
			while (!isSequenceEndDetected) {
				/*
				 * Poll for wave end or newEvent, try again if timeout expires
				 */
				newEvent = steadyEventRepeatIntervalMs == 0 ? eventQueue.take()
						: eventQueue.poll(steadyEventRepeatIntervalMs, TimeUnit.MILLISECONDS);

				/*
				 * Repeat wave when timeout expires
				 */
				if (newEvent == null) {
					/*
					 * Wave repeat
					 */
					Log.d("SnapbackSdk", "steady wave repeat fired");
					dispatchEvent(WaveGestureEvent.STEADY_REPEAT_WAVE_EVENT_TYPE);
					continue;
				}

				// Any incoming event ends the steady phase
				isSequenceEndDetected = true;
			}

		}
	}

	/**
	 * Returns true for a start and false on timeout. A 0 timeout blocks on take and so never
	 * returns false. Any other value throws after it has been removed from the queue.
	 */
	private boolean awaitStartEvent(long timeoutMs)
	throws InterruptedException, IllegalStateException {
		Integer newEvent = null;
		if (timeoutMs == 0) {
			newEvent = eventQueue.take();
		} else {
			newEvent = eventQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		}
		if (newEvent == null) {
			return false;
		}
		if (newEvent == SEQUENCE_START_EVENT) {
			return true;
		} else {
			throw new IllegalStateException("processSequenceStart discarded a non "
					+"SEQUENCE_START_EVENT event: are you missing to call sequenceStartDetected() before "
					+"sequenceStopDetected() or are you calling two or more sequenceStopDetected() in a row?");
		}
	}

	/**
	 * Same contract as awaitStartEvent, but expecting a stop.
	 */
	private boolean awaitStopEvent(long timeoutMs)
			throws InterruptedException, IllegalStateException {
		Integer newEvent = null;
		if (timeoutMs == 0) {
			newEvent = eventQueue.take();
		} else {
			newEvent = eventQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
		}
		if (newEvent == null) {
			return false;
		}
		if (newEvent == SEQUENCE_STOP_EVENT) {
			return true;
		} else {
			throw new IllegalStateException("processSequenceStop discarded a non "
					+"SEQUENCE_STOP_EVENT event: are you calling two or more sequenceStartDetected() in a row?");
		}
	}

}
