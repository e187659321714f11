/*
 * Wraps a one-shot trigger firing, from either a local platform sensor or a watch, in one shape.
 * The manager drops the matched requests before passing it on, so a listener must request again to
 * get another firing.
 */
package io.snapback.sdk.sensor;

import android.annotation.TargetApi;
import android.hardware.TriggerEvent;
import android.os.Build;

import io.snapback.sdk.sensor.wear.event.WearTriggerEvent;

public class SnapbackTriggerEvent {

	private Object sensor;
	private Class<?> sensorClass;
	private long timestamp;
	private float[] values;
	private SnapbackSensorManager.SensorLocation sensorLocation;

	/**
	 * Only for API 18 and up, where TriggerEvent exists; the manager builds it only from the
	 * trigger listener it creates on those versions.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public SnapbackTriggerEvent(TriggerEvent sensorEvent) {
		this.sensor = sensorEvent.sensor;
		// Calling getClass here makes a null sensor fail at construction; the stored class lets
		// getSensor return the sensor as its own runtime type.
		this.sensorClass = sensor.getClass();
		this.timestamp = sensorEvent.timestamp;
		this.values = sensorEvent.values;
		this.sensorLocation = SnapbackSensorManager.SensorLocation.ANDROID_LOCAL;
	}

	public SnapbackTriggerEvent(WearTriggerEvent sensorEvent) {
		this.sensor = sensorEvent.getWearSensor();
		this.sensorClass = sensor.getClass();
		this.timestamp = sensorEvent.getTriggerDataPoint().getTimestamp();
		this.values = sensorEvent.getTriggerDataPoint().getValues();
		this.sensorLocation = SnapbackSensorManager.SensorLocation.ANDROID_WEAR;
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
