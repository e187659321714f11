/*
 * Pairs a watch sensor with one of its samples. It is serialized on the watch and read back on the
 * phone for posting on the bus.
 */
package io.snapback.sdk.sensor.wear.event;

import io.snapback.sdk.sensor.wear.data.SensorDataPoint;
import io.snapback.sdk.sensor.wear.data.WearSensor;

import java.io.Serializable;

/**
 * A sample of a Wear watch sensor, as the watch sends it and the bus carries it.
 */
public class WearSensorEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private WearSensor wearSensor;
	/**
	 * Carries the same SensorDataPoint type as WearTriggerEvent. Subscribers tell samples from
	 * triggers by event class.
	 */
	private SensorDataPoint sensorDataPoint;

	public WearSensorEvent(WearSensor wearSensor, SensorDataPoint sensorDataPoint) {
		this.wearSensor = wearSensor;
		this.sensorDataPoint = sensorDataPoint;
	}

	public WearSensor getWearSensor() {
		return wearSensor;
	}

	public SensorDataPoint getSensorDataPoint() {
		return sensorDataPoint;
	}
}
