/*
 * Holds one steering value, scaled to [-1, 1] by SteeringWheel, together with the timestamp of the
 * inclination reading it came from; both fields are set only in the constructor.
 */
package io.snapback.sdk.support.motion.steering;

public class SteeringWheelEvent {
	private double value;
	private long timestamp;
	
	public SteeringWheelEvent(double value, long ts) {
		this.value = value;
		this.timestamp = ts;
	}
	
	public double getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName()).append(" [")
                .append("value=").append(value).append(", ")
                .append("ts=").append(this.timestamp)
                .append("]");
        return builder.toString();
	}
}
