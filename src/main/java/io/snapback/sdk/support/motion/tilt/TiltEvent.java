/*
 * Record of one detected tilt: the TiltType the detector was built for and the wall-clock time of
 * detection, both set only in the constructor. TiltType lists four directions plus a reverse
 * counterpart for each.
 */
package io.snapback.sdk.support.motion.tilt;

public class TiltEvent {
	public enum TiltType { TILT_LEFT, TILT_RIGHT, TILT_BACK, TILT_FORWARD, TILT_LEFT_REVERSE, TILT_RIGHT_REVERSE, TILT_BACK_REVERSE, TILT_FORWARD_REVERSE}
	private TiltType type;
	private long timestamp;
	
	public TiltEvent(TiltType type, long ts) {
		this.type = type;
		this.timestamp = ts;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TiltEvent").append(" [")
		.append("type=").append(type).append(", ")
		.append("ts=").append(timestamp)
		.append("]");
		return builder.toString();
	}

	public TiltType getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
}
