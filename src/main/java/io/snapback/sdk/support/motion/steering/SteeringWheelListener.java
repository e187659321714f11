/*
 * Callback that SteeringWheel calls with each steering value it sends.
 */
package io.snapback.sdk.support.motion.steering;

public interface SteeringWheelListener {
	public void onSwerve(SteeringWheelEvent event);
}
