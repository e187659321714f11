/*
 * Value that ShakeDetector hands to listeners. It says whether a shake reading was accepted or a
 * shaking run has ended, with the wall-clock millisecond time assigned to it.
 */
package io.snapback.sdk.support.motion.shake;

/**
 * Event fired for a shaking gesture.
 *
 */
public class ShakeEvent {	
	/**
	 * Each run of SHAKE_DETECTED events is followed by exactly one SHAKING_STOP.
	 */
	public enum ShakeEventType {SHAKE_DETECTED, SHAKING_STOP}; 
	
	private ShakeEventType type;
	private long timestamp;
	
	public ShakeEvent(ShakeEventType type, long timestamp) {
		super();
		this.type = type;
		this.timestamp = timestamp;
	}
	
	public ShakeEventType getShakeEventType() {
		return type; 
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [type=" + type + ", ts=" + timestamp + "]";
	}
}
