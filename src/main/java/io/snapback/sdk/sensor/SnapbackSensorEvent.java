/*
 * Wraps either a local platform sensor reading or a watch reading in one shape, so listeners of
 * the sensor manager handle both the same way. The location field records which constructor built
 * it.
 */
package io.snapback.sdk.sensor;

import android.hardware.SensorEvent;

import io.snapback.sdk.sensor.wear.event.WearSensorEvent;

public class SnapbackSensorEvent {

	private int accuracy;
	private Object sensor;
	/**
	 * Runtime class of the sensor, which getSensor casts back to. Because getClass is called on
	 * the sensor, each constructor needs a non-null sensor.
	 */
	private Class<?> sensorClass;
	private long timestamp;
	private float[] values;
	private SnapbackSensorManager.SensorLocation sensorLocation;

	public SnapbackSensorEvent(SensorEvent sensorEvent) {
		this.accuracy = sensorEvent.accuracy;
		this.sensor = sensorEvent.sensor;
		this.sensorClass = sensor.getClass();
		this.timestamp = sensorEvent.timestamp;
		// Only the reference is stored, so this array is the same object as the source event's.
		this.values = sensorEvent.values;
		this.sensorLocation = SnapbackSensorManager.SensorLocation.ANDROID_LOCAL;
	}

	public SnapbackSensorEvent(WearSensorEvent sensorEvent) {
		this.accuracy = sensorEvent.getSensorDataPoint().getAccuracy();
		this.sensor = sensorEvent.getWearSensor();
		this.sensorClass = sensor.getClass();
		this.timestamp = sensorEvent.getSensorDataPoint().getTimestamp();
		this.values = sensorEvent.getSensorDataPoint().getValues();
		this.sensorLocation = SnapbackSensorManager.SensorLocation.ANDROID_WEAR;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public Object getSensor() {
		return sensorClass.cast(sensor);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public float[] getValues() {
		return values;
	}

	public SnapbackSensorManager.SensorLocation getSensorLocation() {
		return sensorLocation;
	}

}
