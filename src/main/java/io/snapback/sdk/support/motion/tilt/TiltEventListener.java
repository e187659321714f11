/*
 * Callback that TiltDetector calls once per detection, passing each listener its own TiltEvent.
 */
package io.snapback.sdk.support.motion.tilt;

public interface TiltEventListener {
	public void onTilt(TiltEvent event);
}
