package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.support.sound.SoundEvent;
import io.snapback.sdk.support.sound.SoundUtil;
import io.snapback.sdk.support.sound.snap.SnapDetector;
import io.snapback.sdk.support.sound.snap.SnapEventListener;

/**
 * SnapSensorAdapter is responsible for detecting snaps through the microphone and then sending
 * sequence start and stop events to the {@link SequenceGestureHandler}.
 */

public class SnapSensorAdapter extends SequenceSensorAdapter implements SnapEventListener {

    // snap detector component
    private SnapDetector snapDetector;

    // context used to check microphone availability
    private Context context;

    /**
     * Instantiates a new SnapSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     */
    public SnapSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context) {
        super(gestureHandler);
        this.context = context;
    }

    @Override
    public boolean sensorIsAvailable() {
        // Availability depends only on the microphone, which is why the context is kept.
        return SoundUtil.micIsAvailable(context);
    }

    @Override
    public void start() {
        // A new detector is created on each start and dropped on stop, so stop must follow a
        // start.
        snapDetector = new SnapDetector();
        snapDetector.registerListener(this);
    }

    @Override
    public void stop() {
        snapDetector.unregisterListener(this);
        // The recognition threads are stopped before the reference is released.
        snapDetector.stopRecognitionThreads();
        snapDetector = null;
    }

    @Override
    public void onSnapEvent(SoundEvent snapEvent) {
        // determine if snap is detected or stopped
        if (snapEvent.type == SoundEvent.SoundEventType.SOUND_START_EVENT_TYPE) {
            // Only a sound start event opens a sequence. Any other sound event type closes it.
            sequenceStartDetected();
        } else {
            // any other event ends the sequence
            sequenceStopDetected();
        }
    }

    @Override
    public boolean isHoldEventSupported() {
        return false;
    }
}
