package io.snapback.sdk.support.motion.gesture;

/**
 * <p>
 * This interface is for gesture classifier event listener.
 * </p>
 * 
 *
 */
public interface GestureEventListener {
	/**
	 * This method is invoked to handle gesture event.
	 * 
	 * @param evt
	 */
	void onGesture(GestureEvent evt);
}
