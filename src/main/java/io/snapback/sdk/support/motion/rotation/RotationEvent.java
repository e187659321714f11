/*
 * Value that RotationDetector hands to listeners when a gyroscope burst ends. It carries the axis,
 * the direction of its dominant speed and the wall-clock millisecond time of the ending sample,
 * and has no setters.
 */
package io.snapback.sdk.support.motion.rotation;

/**
 * Event fired when a rotation is detected.
 * 
 */
public class RotationEvent {
	
	/**
	 * NEGATIVE means the largest negative speed in the burst outweighed the largest positive one;
	 * POSITIVE means the reverse.
	 */
	public enum RotationType {NEGATIVE, POSITIVE};
	public enum RotationAxis {X,Y,Z};
	
	private RotationType type;
	private RotationAxis axis;
	private long timestamp;
	
	public RotationEvent(RotationType type, RotationAxis axis, long timestamp) {
		super();
		this.type = type;
		this.axis = axis;
		this.timestamp = timestamp;
	}

	public RotationType getRotationType() {
		return type;
	}
	
	public RotationAxis getRotationAxis(){
		return axis;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + 
				" [rotationType=" + type +
				", rotationAxis=" + axis + 
				", ts=" + timestamp + "]";
	}
}
