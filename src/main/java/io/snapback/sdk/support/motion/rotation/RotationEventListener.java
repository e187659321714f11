/*
 * Callback that receives each RotationEvent synchronously, on the thread delivering sensor events.
 */
package io.snapback.sdk.support.motion.rotation;

public interface RotationEventListener {
	void onRotationEvent(RotationEvent event);
}
