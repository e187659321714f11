/*
 * A serializable value holding one measurement's accuracy, timestamp and values. The constructor
 * stores the values array itself, and getValues returns that same array.
 */
package io.snapback.sdk.sensor.wear.data;

import java.io.Serializable;

/**
 * One sample or trigger measured on the Wear watch.
 */
public class SensorDataPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private int accuracy;
	private long timestamp;
	private float[] values;

	public SensorDataPoint(int accuracy, long timestamp, float[] values) {
		this.accuracy = accuracy;
		this.timestamp = timestamp;
		this.values = values;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public float[] getValues() {
		return values;
	}
}
