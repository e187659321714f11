package io.snapback.sdk.gesture.wave;

import android.content.Context;
import android.util.Log;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;

import java.util.concurrent.TimeUnit;

/**
 * Classifies start/stop sequences as steady, single, double or single steady waves. Each
 * processSequence call reports one outcome plus its repeats, unless a wrong queue code throws.
 */
public class WaveGestureHandler extends SequenceGestureHandler<WaveGestureEvent, WaveGestureListener>{
	public static final long DEFAULT_SINGLE_WAVE_MAX_DURATION_MS = 1000;
	public static final long DEFAULT_GAP_MAX_DURATION_MS = 500;
	public static final long DEFAULT_STEADY_EVENT_REPEAT_INTERVAL_MS = 1000;
	private long singleWaveMaxDurationMs, gapMaxDurationMs, steadyEventRepeatIntervalMs;
	
	/**
	 * Creates a new instance of the WaveGestureHandler class. A wave event
	 * sequence has a max duration of DEFAULT_SINGLE_WAVE_MAX_DURATION_MS
	 * milliseconds, two wave event sequences separated by a gap have a max
	 * duration of (2 * DEFAULT_SINGLE_WAVE_MAX_DURATION_MS
	 * +DEFAULT_GAP_MAX_DURATION_MS) milliseconds and a steady event sequence
	 * fires a repeated event every DEFAULT_STEADY_EVENT_REPEAT_INTERVAL_MS
	 * milliseconds.
	 */
	public WaveGestureHandler(Context context) {
		this(context, DEFAULT_SINGLE_WAVE_MAX_DURATION_MS, DEFAULT_GAP_MAX_DURATION_MS, 
				DEFAULT_STEADY_EVENT_REPEAT_INTERVAL_MS);
	}
	
	/**
	 * Creates a new instance of the WaveGestureHandler class. A wave event
	 * sequence has a max duration of singleWaveMaxDurationMs milliseconds, two wave
	 * event sequences separated by a gap have a max duration of (2 * singleWaveMaxDurationMs
	 * +gapMaxDurationMs) milliseconds a steady event is fired if the wave event
	 * sequence has a duration > singleWaveMaxDurationMs and a repeated steady event is
	 * fired every steadyEventRepeatIntervalMs milliseconds if the steady wave sequence
	 * continues.
	 * 
	 * @param singleWaveMaxDurationMs
	 *            the max duration of a wave event sequence
	 * @param gapMaxDurationMs
	 *            the max duration of a gap in a two waves event sequence
	 * @param steadyEventRepeatIntervalMs
	 *            the interval in which a repeated steady event is detected if the
	 *             steady sequence continues
	 */
	public WaveGestureHandler(Context context, long singleWaveMaxDurationMs, long gapMaxDurationMs, 
			long steadyEventRepeatIntervalMs) {
		super(context);
		this.singleWaveMaxDurationMs = singleWaveMaxDurationMs;
		this.gapMaxDurationMs = gapMaxDurationMs;
		this.steadyEventRepeatIntervalMs = steadyEventRepeatIntervalMs;
		
		// This must be positive because it is the poll timeout for every stop. A value of 0 would
		// make processSequenceStop wait indefinitely.
		if(singleWaveMaxDurationMs <= 0) {
			throw new IllegalArgumentException("singleWaveMaxDurationMs should be > 0");
		}
		// A gap of 0 is allowed. It disables double and single steady waves, so every short wave
		// is reported as single.
		if(gapMaxDurationMs < 0) {
			throw new IllegalArgumentException("gapMaxDurationMs should be >= 0");
		}
		// An interval of 0 sends no repeats: the steady phase waits with no limit for its end.
		if(steadyEventRepeatIntervalMs < 0) {
			throw new IllegalArgumentException("steadyEventRepeatIntervalMs should be >= 0");
		}
	}
	
	/**
	 * Gets the wave sequence max duration
	 * 
	 * @return the wave sequence max duration
	 */
	public long getSingleWaveMaxDurationMs() {
		return singleWaveMaxDurationMs;
	}
	
	/**
	 * Gets the gap max duration of a two waves gesture sequence
	 * 
	 * @return the gap max duration of two waves gesture sequence
	 */
	public long getGapMaxDurationMs() {
		return gapMaxDurationMs;
	}
	
	/**
	 * Gets the steady event repeat interval while the steady sequence continues
	 * 
	 * @return the steady event repeat interval while the steady sequence continues
	 */
	public long getSteadyEventRepeatIntervalMs() {
		return steadyEventRepeatIntervalMs;
	}
	
	private void onEvent(int type) {
		// The timestamp is the wall-clock time the event fires.
		notifyListeners(new WaveGestureEvent(this, type, System.currentTimeMillis()));
	}

	@Override
	protected void processSequence() throws InterruptedException {
		// A wave sequence can have these outcomes/events:
		//  - Steady wave if we receive a start sequence event and no stop sequence
		//    event is received before singleWaveMaxDurationMs; a repeat event
		//    is fired every steadyEventRepeatIntervalMs until the next event
		//    is finally received
		//  - Single wave if we receive one start sequence event and one
		//    stop sequence event before reaching singleWaveMaxDurationMs and
		//    no second start sequence event arrives within gapMaxDurationMs
		//  - Double wave if we receive two (start, stop) couples separated by
		//    a gap <= gapMaxDurationMs, each within singleWaveMaxDurationMs
		//  - Single steady wave if after the first wave and the gap the stop
		//    event of the second sequence is not received before
		//    singleWaveMaxDurationMs. Again a repeat event is fired every
		//    steadyEventRepeatIntervalMs until the next event is finally
		//    received
		
		// start the sequence and then wait for the max wave duration
		// the method processSequenceStart waits indefinitely if its time
		// parameter is 0
		processSequenceStart(0);

		// if the max duration expires and the stop is not received then
		// notify the steady wave, otherwise handle the gap related to a
		// two waves sequence
		if(!processSequenceStop(singleWaveMaxDurationMs)) {
			// since we got the start but not the stop before singleWaveMaxDurationMs
			// we are in the case of a steady gesture
			
			Log.d("SnapbackSdk", "steady wave fired");
			// Example with defaults: a start followed by no stop within 1000 ms gives STEADY, then
			// STEADY_REPEAT every 1000 ms.
			onEvent(WaveGestureEvent.STEADY_WAVE_EVENT_TYPE);
			
			// wait for the next event, repeating the steady event meanwhile
			Integer eventRes = null;
			while(eventRes == null) {
				// Any event ends the repeats. It is consumed here without being checked as a stop.
				eventRes = steadyEventRepeatIntervalMs == 0 ? eventQueue.take()
						: eventQueue.poll(steadyEventRepeatIntervalMs, TimeUnit.MILLISECONDS);
				
				if(eventRes == null) {
					Log.d("SnapbackSdk", "steady wave repeat fired");
					onEvent(WaveGestureEvent.STEADY_REPEAT_WAVE_EVENT_TYPE);
				}
			}
		} else {
			// Example with defaults: a 400 ms wave followed by a start within 500 ms leads into
			// this branch. A start arriving later stays in the queue, and this call reports a
			// single wave.
			if(gapMaxDurationMs > 0 && processSequenceStart(gapMaxDurationMs)) {
				// receive the second start sequence event and the second stop
				// sequence event: we are in the case of two waves
				
				// the gap is only checked when gapMaxDurationMs > 0 because
				// calling processSequenceStart with 0 means "wait indefinitely"
				if(processSequenceStop(singleWaveMaxDurationMs)) {
					Log.d("SnapbackSdk", "double wave fired");
					onEvent(WaveGestureEvent.DOUBLE_WAVE_EVENT_TYPE);
				} else {
					// single steady wave with a steady second wave
					Log.d("SnapbackSdk", "single steady wave fired");
					// Reached when the first wave completed but the second outlasts
					// singleWaveMaxDurationMs.
					onEvent(WaveGestureEvent.SINGLE_STEADY_WAVE_EVENT_TYPE);
					
					// wait for the next event, repeating the steady event meanwhile
					Integer eventRes = null;
					while(eventRes == null) {
						// As in the steady case, the event ending the repeats is consumed
						// unchecked.
						eventRes = steadyEventRepeatIntervalMs == 0 ? eventQueue.take()
								: eventQueue.poll(steadyEventRepeatIntervalMs, TimeUnit.MILLISECONDS);
						
						if(eventRes == null) {
							Log.d("SnapbackSdk", "single steady sequence repeat fired");
							onEvent(WaveGestureEvent.SINGLE_STEADY_REPEAT_WAVE_EVENT_TYPE);
						}
					}
				}
			} else {
				// no second wave within the gap: single wave
				Log.d("SnapbackSdk", "single wave fired");
				onEvent(WaveGestureEvent.SINGLE_WAVE_EVENT_TYPE);
			}
		}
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
			// SEQUENCE_START_EVENT is the only accepted start. Anything else aborts the whole
			// sequence with IllegalStateException.
			if (risultEvent != SEQUENCE_START_EVENT) {
				throw new IllegalStateException(
						"processSequenceStart discarded a non SEQUENCE_START_EVENT event");
			} else {
				return true;
			}
		}
	}

	private boolean processSequenceStop(long timeout) throws InterruptedException, IllegalStateException {
		// used to wait the event queue for the given timeout or indefinitely
		// if timeout == 0. If the timeout is reached, return false. In the end
		// risultEvent should contain an SEQUENCE_STOP_EVENT event, otherwise
		// an exception is thrown. If the event is a SEQUENCE_STOP_EVENT, the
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
			// SEQUENCE_STOP_EVENT is the only accepted stop.
			if (risultEvent != SEQUENCE_STOP_EVENT) {
				throw new IllegalStateException(
						"processSequenceStop discarded a non SEQUENCE_STOP_EVENT event");
			} else {
				return true;
			}
		}
	}
}
