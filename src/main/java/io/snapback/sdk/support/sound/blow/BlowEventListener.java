/*
 * Receives blow start and stop events, called on the detector's handler thread.
 */
package io.snapback.sdk.support.sound.blow;

import io.snapback.sdk.support.sound.SoundEvent;

public interface BlowEventListener {
	void onBlowEvent(SoundEvent event);
}
