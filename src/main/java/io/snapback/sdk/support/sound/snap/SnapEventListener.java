/*
 * Callback through which SnapDetector hands over a start and then a stop SoundEvent for each
 * detection.
 */
package io.snapback.sdk.support.sound.snap;

import io.snapback.sdk.support.sound.SoundEvent;

public interface SnapEventListener {
	
	public void onSnapEvent (SoundEvent e);
}
