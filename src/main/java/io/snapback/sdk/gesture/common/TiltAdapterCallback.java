/*
 * Lets a tilt adapter receive the TiltDetector sensitivity to apply.
 */
package io.snapback.sdk.gesture.common;

import io.snapback.sdk.support.motion.tilt.TiltDetector;

public interface TiltAdapterCallback {

    void setSensitivity(final TiltDetector.TiltSensitivity tiltSensitivity);
}
