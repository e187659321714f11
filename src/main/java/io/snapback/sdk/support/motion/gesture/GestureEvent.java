package io.snapback.sdk.support.motion.gesture;

/**
 * <p>
 * Messaging abstraction used by {@link GestureEventListener} to pass gesture
 * classification info during the recognition activity issued by
 * {@link GestureDetector}.
 * </p>
 *
 */
public class GestureEvent {

	/**
	 * Use this enum to define available gesture event type.
	 *
	 */
	public static enum GestureEventType {
		GESTURE_MATCH, GESTURE_MISMATCH
	}

	private GestureEventType gestureEventType;
	private String name;
	private long durationMillis;
	private double similarity;
	private long timestamp;

	/**
	 * The name is that of the closest base gesture, even for a mismatch. durationMillis is -1 when
	 * no duration was set. The timestamp is epoch milliseconds, taken before matching began.
	 */
	public GestureEvent(GestureEventType gestureEventType, String name, long durationMillis, double similarity, long ts) {
		super();
		this.gestureEventType = gestureEventType;
		this.name = name;
		this.durationMillis = durationMillis;
		this.similarity = similarity;
		this.timestamp = ts;
	}

	public GestureEventType getGestureEventType() {
		return gestureEventType;
	}

	public String getName() {
		return name;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	/**
	 * This is 1 - cost / (2 * path length), so it drops below zero when the average step distance
	 * exceeds 2.
	 */
	public double getSimilarity() {
		return similarity;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GestureEvent [gestureEventType=");
		builder.append(gestureEventType);
		builder.append(", name=");
		builder.append(name);
		builder.append(", durationMillis=");
		builder.append(durationMillis);
		builder.append(", similarity=");
		builder.append(similarity);
		builder.append(", ts=");
		builder.append(timestamp);
		builder.append("]");
		return builder.toString();
	}

}
