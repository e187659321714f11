/*
 * Callback that receives each ShakeEvent synchronously, on the thread delivering sensor events.
 */
package io.snapback.sdk.support.motion.shake;

public interface ShakeEventListener {
	void onShake(ShakeEvent e);
}
