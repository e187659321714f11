/*
 * Pairs a start or stop type with a timestamp. BlowDetector fills the timestamp with wall-clock
 * milliseconds.
 */
package io.snapback.sdk.support.sound;

public class SoundEvent {
	public static enum SoundEventType {
		SOUND_START_EVENT_TYPE, SOUND_STOP_EVENT_TYPE
	}
	
	public SoundEventType type;
	public long ts;
	
	public SoundEvent(SoundEventType type, long ts) {
		this.type = type;
		this.ts = ts;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + 
				" [type=" + type + ", ts=" + ts + "]";
	}
}
