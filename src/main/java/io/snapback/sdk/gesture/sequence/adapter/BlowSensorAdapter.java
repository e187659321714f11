package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.support.sound.SoundEvent;
import io.snapback.sdk.support.sound.SoundUtil;
import io.snapback.sdk.support.sound.blow.BlowDetector;
import io.snapback.sdk.support.sound.blow.BlowEventListener;

/**
 * Sensor adapter for blow sound event.
 */
public class BlowSensorAdapter extends SequenceSensorAdapter implements BlowEventListener {

    private BlowDetector blowDetector;
    private Context context;

    /**
     * Creates a new blow sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     */
    public BlowSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public boolean sensorIsAvailable() {
        // Availability only means a microphone is present; no detector exists until start().
        return SoundUtil.micIsAvailable(context);
    }

    @Override
    public void start() {
        // create a new detector with default configuration on each start
        blowDetector = new BlowDetector();
        // Registered before start(), so every event the running detector raises reaches this
        // adapter.
        blowDetector.registerListener(this);
        blowDetector.start();
    }

    @Override
    public void stop() {
        // Requires a prior start(); blowDetector is null before the first start and after each
        // stop.
        blowDetector.unregisterListener(this);
        // terminate the detector
        blowDetector.terminate();
        blowDetector = null;
    }

    /**
     * Called when blow events occur.
     *
     * @param blowEvent the blow event.
     */
    @Override
    public void onBlowEvent(SoundEvent blowEvent) {
        // detect both start and stop events
        if (blowEvent.type == SoundEvent.SoundEventType.SOUND_START_EVENT_TYPE) {
            // Any event type other than a start is treated as a stop.
            sequenceStartDetected();
        } else {
            sequenceStopDetected();
        }
    }

    @Override
    public boolean isHoldEventSupported() {
        // blow sensor is able to detect sequence stopping
        // getting even to normality again.
        return true;
    }
}
