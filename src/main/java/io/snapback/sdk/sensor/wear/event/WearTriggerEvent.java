/*
 * Pairs a watch sensor with one trigger data point. It is deserialized by the phone's Wear manager
 * and posted on the bus as it stands.
 */
package io.snapback.sdk.sensor.wear.event;

import io.snapback.sdk.sensor.wear.data.SensorDataPoint;
import io.snapback.sdk.sensor.wear.data.WearSensor;

import java.io.Serializable;

/**
 * A trigger of a Wear watch trigger sensor, as the watch sends it and the bus carries it.
 */
public class WearTriggerEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private WearSensor wearSensor;
	/**
	 * A trigger is stored as a SensorDataPoint, like a sample. Only the event class tells the two
	 * apart.
	 */
	private SensorDataPoint triggerDataPoint;

	public WearTriggerEvent(WearSensor wearSensor, SensorDataPoint triggerDataPoint) {
		this.wearSensor = wearSensor;
		this.triggerDataPoint = triggerDataPoint;
	}

	public WearSensor getWearSensor() {
		return wearSensor;
	}

	public SensorDataPoint getTriggerDataPoint() {
		return triggerDataPoint;
	}
}
