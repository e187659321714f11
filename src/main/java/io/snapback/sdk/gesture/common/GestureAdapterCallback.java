/*
 * Declares what a gesture adapter exposes: starting and stopping recording, supplying one or
 * several reference gestures as GestureSignal or GestureSignalSerializable, and setting the
 * detector tolerance.
 */
package io.snapback.sdk.gesture.common;

import io.snapback.sdk.support.motion.gesture.GestureDetector;
import io.snapback.sdk.support.motion.gesture.GestureSignal;
import io.snapback.sdk.support.motion.gesture.GestureSignalSerializable;

public interface GestureAdapterCallback {

    public void startRecordingGesture();

    public void setBaseGesture(final GestureSignal gesture);

    public void setBaseGestures(final GestureSignal... gesture);

    public void setBaseGestureSerialized(final GestureSignalSerializable gesture);

    public void setBaseGesturesSerialized(final GestureSignalSerializable... gesture);

    public void setGestureTolerance(GestureDetector.GestureTolerance tolerance);

    public void stopRecordingGesture();
}
