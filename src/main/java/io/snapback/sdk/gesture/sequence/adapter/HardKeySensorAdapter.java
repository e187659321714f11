package io.snapback.sdk.gesture.sequence.adapter;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import io.snapback.sdk.gesture.common.KeyEventCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;

/**
 * Sensor adapter for device's hard key event.
 */
public class HardKeySensorAdapter extends SequenceSensorAdapter implements KeyEventCallback {

    // the key code we want to check for start/stop behaviour
    private int keyCode;
    // the last action performed on the button
    private int lastAction;

    /**
     * Creates a hard key sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param keyCode the low-level key code of the key event to be detected.
     */
    public HardKeySensorAdapter(SequenceGestureHandler<?, ?> handler, int keyCode) {
        super(handler);
        // An Android KeyEvent key code; events for any other code are never consumed.
        this.keyCode = keyCode;
        // starts with an UP simulated stop event
        lastAction = KeyEvent.ACTION_UP;
    }

    /**
     * Availability is whatever KeyCharacterMap reports for this key code on the device.
     */
    @Override
    public boolean sensorIsAvailable() {
        // check key availability with device
        return KeyCharacterMap.deviceHasKey(keyCode);
    }

    /**
     * Resetting to UP means the first DOWN after a start always counts as a change.
     */
    @Override
    public void start() {
        // reset previous action
        lastAction = KeyEvent.ACTION_UP;
    }

    @Override
    public void stop() {
        // empty block on purpose
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // check for key code
        if (event.getKeyCode() == keyCode) {
            // get action on key
            int action = event.getAction();
            // key changed status
            if (lastAction != action) {
                // Auto-repeat delivers more DOWN events with the same action, so only the first
                // DOWN starts a sequence.
                if (action == KeyEvent.ACTION_DOWN) {
                    sequenceStartDetected();
                } else if (action == KeyEvent.ACTION_UP) {
                    sequenceStopDetected();
                } else {
                    // Other actions pass through without updating lastAction.
                    return false;
                }
                // update last action
                lastAction = action;
                // Returning true consumes the event.
                return true;
            } else if (action == KeyEvent.ACTION_DOWN) {
                // key still pressed, eat event to avoid default behaviour
                return true;
            }
        }
        // default behaviour
        return false;
    }

    @Override
    public boolean isHoldEventSupported() {
        // detect also when button is released
        return true;
    }
}
