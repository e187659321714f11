/*
 * Callback the sensor manager calls once for each fired trigger request.
 */
package io.snapback.sdk.sensor;

public interface SnapbackTriggerEventListener {

	public void onTriggerEvent(SnapbackTriggerEvent event);

}
