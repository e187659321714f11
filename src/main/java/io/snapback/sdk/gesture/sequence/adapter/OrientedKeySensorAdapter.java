package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import io.snapback.sdk.gesture.common.InclinationAdapterCallback;
import io.snapback.sdk.gesture.common.KeyEventCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.inclination.InclinationDetector;
import io.snapback.sdk.support.motion.inclination.InclinationEvent;
import io.snapback.sdk.support.motion.inclination.InclinationEvent.InclinationType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OrientedKeySensorAdapter is responsible for using inclination and key press/release events to generate
 * {@link SequenceSensorEvent} events for the {@link SequenceGestureHandler}.
 *
 * If you wish to use this gesture, you will need to make sure your calling activity also forwards the
 * encapsulated key events to the adapter by overriding {@link android.app.Activity#dispatchKeyEvent(KeyEvent)}
 * and passing the key events into the Adapter.dispatchKeyEvent(KeyEvent) method as follows.
 *<pre>
 *<code>@Override
 *   public boolean dispatchKeyEvent(KeyEvent keyEvent) {
 *       boolean keyEventHandled = orientedKeySensorAdapter.dispatchKeyEvent(keyEvent);
 *       if (keyEventHandled) {
 *           return true;
 *       }
 *
 *       keyEventHandled = super.dispatchKeyEvent(keyEvent);
 *       return keyEventHandled;
 *   }</code>
 *</pre>
 */

public class OrientedKeySensorAdapter extends SequenceSensorAdapter implements
        InclinationAdapterCallback, KeyEventCallback {

    // inclination detector component
    private InclinationDetector inclinationDetector;
    
    // user's preferred detectable inclination
    private InclinationType inclinationType;

    // user's KeyCode for the gesture
    private int keyCode;

    // track last recorded action
    private int lastAction;

    // track if current key is being held
    private AtomicBoolean keyHeld;
    
    /**
     * Instantiates a new OrientedKeySensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param keyCode the specific key code for which we are listening
     * @param inclination User selected {@link InclinationType}.
     */
    public OrientedKeySensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int keyCode, InclinationType inclination) {
        // Delegates with the detector's default sensor delay and the default sensor location.
        this(gestureHandler, context, keyCode, inclination, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new OrientedKeySensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param keyCode the specific key code for which we are listening
     * @param inclination User selected {@link InclinationType}.
     * @param sensorLocation the location of the sensor - {@link SnapbackSensorManager.SensorLocation}
     */
    public OrientedKeySensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int keyCode, InclinationType inclination, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(gestureHandler, context, keyCode, inclination, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, sensorLocation);
    }

    /**
     * Instantiates a new OrientedKeySensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param keyCode the specific key code for which we are listening
     * @param inclination User selected {@link InclinationType}.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     */
    public OrientedKeySensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int keyCode, InclinationType inclination, int sensorDelay) {
        this(gestureHandler, context, keyCode, inclination, sensorDelay, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new OrientedKeySensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param keyCode the specific key code for which we are listening
     * @param inclination User selected {@link InclinationType}.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     */
    public OrientedKeySensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int keyCode, InclinationType inclination, int sensorDelay, SnapbackSensorManager.SensorLocation sensorLocation) {
        super(gestureHandler);
        this.keyCode = keyCode;
        this.inclinationType = inclination;
        // A null inclination is rejected because dispatchKeyEvent calls equals on it for every
        // press of the key.
        if (inclination == null) {
            throw new IllegalArgumentException("inclinationType cannot be null");
        }
        this.inclinationDetector = new InclinationDetector(context, sensorDelay, sensorLocation);
        // Starting from ACTION_UP makes the first press differ from lastAction, so it can open a
        // sequence.
        lastAction = KeyEvent.ACTION_UP;
        // Each new instance clears the held flag, so the next press starts out as not held.
        this.keyHeld = new AtomicBoolean(false);
    }

    @Override
    public boolean sensorIsAvailable() {
        // Both are required: the inclination sensor must be available and the device must report a
        // key for keyCode.
        if (inclinationDetector.sensorIsAvailable() && KeyCharacterMap.deviceHasKey(keyCode)) {
            return true;
        }
        
        return false;
    }

    @Override
    public void start() {
        // Only the detector is resumed here. Key events arrive only if the activity forwards them
        // to dispatchKeyEvent.
        inclinationDetector.resume();
    }

    @Override
    public void stop() {
        inclinationDetector.pause();
    }

    /**
     * Returns true when the event was consumed, so the activity can skip super. Events for other
     * key codes always return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean keyEventHandled = false;
        if (event.getKeyCode() == keyCode) {
            int action = event.getAction();
            // A change from the recorded action is a real press or release. The same action again
            // is a repeat while the key is held down.
            if (lastAction != action) {
                if (action == KeyEvent.ACTION_DOWN) {
                    // key pressed while not held and the device is at the selected inclination
                    if (!keyHeld.get() && inclinationType.equals(inclinationDetector.getCurrentInclinationType())) {
                        sequenceStartDetected();
                        lastAction = action;
                        keyEventHandled = true;
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    // key released, end the sequence
                    sequenceStopDetected();
                    lastAction = action;
                    keyHeld.getAndSet(false);
                    keyEventHandled = true;
                }
            }
            else {
                // check if "holding"
                if (action == KeyEvent.ACTION_DOWN) {
                    keyHeld.getAndSet(true);
                    keyEventHandled = true;
                }
            }
        }

        return keyEventHandled;
    }

    @Override
    public void setInclinationTypeDegreeTolerance(double degreeTolerance){
        // The tolerance applies only to this adapter's inclination type.
        inclinationDetector.setInclinationTypeDegreeTolerance(inclinationType,degreeTolerance);
    }

    @Override
    public void setInclinationTypeDegreeTolerance(double degreeTolerance, double degreeHysteresis){
        inclinationDetector.setInclinationTypeDegreeTolerance(inclinationType, degreeTolerance, degreeHysteresis);
    }

    @Override
    public void setCustomInclination(Map<InclinationEvent.AngleType, Double> newInclination){
        inclinationDetector.setCustomInclination(newInclination);
    }

    @Override
    public boolean isHoldEventSupported() {
        // The sequence spans the key hold: start on press, stop on release.
        return true;
    }
}
