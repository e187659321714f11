/*
 * Callback that receives each InclinationEvent the detector sends to its registered listeners.
 */
package io.snapback.sdk.support.motion.inclination;

public interface InclinationEventListener {
    void onInclinationEvent(InclinationEvent inclinationEvent);
}
