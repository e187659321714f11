package io.snapback.sdk.sound.snap;

import io.snapback.sdk.sound.SoundEvent;

public interface SnapEventListener {
    /**
     * Called on the recognizer thread, once with a start event and once with a stop event for each
     * block that holds a snap.
     */
    public void onSnapEvent(SoundEvent event);
}
