/*
 * Callback the sensor manager calls with each reading from a sensor it registered.
 */
package io.snapback.sdk.sensor;

public interface SnapbackSensorEventListener {

	public void onSensorEvent(SnapbackSensorEvent event);

}
