package io.snapback.sdk.sound.blow;

import io.snapback.sdk.sound.SoundEvent;

/**
 * Describe functionality of the event listener that receives blow events
 */
public interface BlowEventListener {

    /**
     * Called when blow is detected
     */
    void onBlowEvent(SoundEvent be);
}
