package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.shake.ShakeDetector;
import io.snapback.sdk.support.motion.shake.ShakeEvent;
import io.snapback.sdk.support.motion.shake.ShakeEventListener;

/**
 * ShakeSensorAdapter is responsible for detecting device shakes and then sending
 * {@link SequenceSensorEvent} events to the {@link SequenceGestureHandler}.
 */


public class ShakeSensorAdapter extends SequenceSensorAdapter implements ShakeEventListener {

    // shake detector component
    private ShakeDetector shakeDetector;

    // logic variable to track is the device is still shaking
    private boolean shakeDetected = false;

    /**
     * Instantiates a new ShakeSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     */
    public ShakeSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context) {
        // Delegates with the detector's defaults and the default location.
        this(gestureHandler, context, ShakeDetector.DEFAULT_SENSOR_DELAY_VALUE, ShakeDetector.DEFAULT_SHAKE_THRESHOLD_GRAVITY, ShakeDetector.DEFAULT_SHAKE_SLOP_TIME_MS, ShakeDetector.DEFAULT_SHAKE_COUNT_RESET_TIME_MS, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new ShakeSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param sensorLocation the location of the shake sensor in the SnapbackSensorManager
     */
    public ShakeSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(gestureHandler, context, ShakeDetector.DEFAULT_SENSOR_DELAY_VALUE, ShakeDetector.DEFAULT_SHAKE_THRESHOLD_GRAVITY, ShakeDetector.DEFAULT_SHAKE_SLOP_TIME_MS, ShakeDetector.DEFAULT_SHAKE_COUNT_RESET_TIME_MS, sensorLocation);
    }

    /**
     * Instantiates a new ShakeSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     */
    public ShakeSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int sensorDelay) {
        // The same tuning defaults as the two-argument form, with a caller-chosen sensor delay.
        this(gestureHandler, context, sensorDelay, ShakeDetector.DEFAULT_SHAKE_THRESHOLD_GRAVITY, ShakeDetector.DEFAULT_SHAKE_SLOP_TIME_MS, ShakeDetector.DEFAULT_SHAKE_COUNT_RESET_TIME_MS, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new ShakeSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     * @param sensorLocation the location of the shake sensor in the SnapbackSensorManager
     */
    public ShakeSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int sensorDelay, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(gestureHandler, context, sensorDelay, ShakeDetector.DEFAULT_SHAKE_THRESHOLD_GRAVITY, ShakeDetector.DEFAULT_SHAKE_SLOP_TIME_MS, ShakeDetector.DEFAULT_SHAKE_COUNT_RESET_TIME_MS, sensorLocation);
    }

    /**
     * Instantiates a new ShakeSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     * @param shakeThresholdGravity the acceleration that corresponds to a single shake
     * @param shakeSlopTimeMs the time, in milliseconds, to ignore repeated shake events
     * @param shakeCountResetTimeMs the time, in milliseconds, before shake count is reset
     */
    public ShakeSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int sensorDelay,
                              float shakeThresholdGravity, int shakeSlopTimeMs, int shakeCountResetTimeMs) {
        this(gestureHandler, context, sensorDelay, shakeThresholdGravity, shakeSlopTimeMs, shakeCountResetTimeMs, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new ShakeSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     * @param shakeThresholdGravity the acceleration that corresponds to a single shake
     * @param shakeSlopTimeMs the time, in milliseconds, to ignore repeated shake events
     * @param shakeCountResetTimeMs the time, in milliseconds, before shake count is reset
     * @param sensorLocation the location of the shake sensor in the SnapbackSensorManager
     */
    public ShakeSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int sensorDelay,
                              float shakeThresholdGravity, int shakeSlopTimeMs, int shakeCountResetTimeMs, SnapbackSensorManager.SensorLocation sensorLocation) {
        super(gestureHandler);
        // All shake tuning is passed to the detector. This adapter only turns its events into
        // sequence start and stop.
        this.shakeDetector = new ShakeDetector(context, sensorDelay, shakeThresholdGravity, shakeSlopTimeMs, shakeCountResetTimeMs, sensorLocation);
    }

    @Override
    public void onShake(ShakeEvent shakeEvent) {
        ShakeEvent.ShakeEventType shakeEventType = shakeEvent.getShakeEventType();
        // SHAKE_DETECTED can arrive many times during one shake. Only the first one opens a
        // sequence.
        if (shakeEventType.equals(ShakeEvent.ShakeEventType.SHAKE_DETECTED)) {
            // check that a shake has not already been detected
            // this prevents multiple start events for one gesture
            if (!shakeDetected) {
                // set shake detected boolean
                shakeDetected = true;
                sequenceStartDetected();
            }
        } else {
            // detected shake event is finished
            sequenceStopDetected();
            // Any event other than SHAKE_DETECTED sends a stop, even when no start was sent. It
            // also clears the flag so the next shake opens a new sequence.
            shakeDetected = false;
        }
    }

    @Override
    public boolean sensorIsAvailable() {
        return shakeDetector.sensorIsAvailable();
    }

    @Override
    public void start() {
        // Clearing the flag means a shake that was still open at the last stop cannot block the
        // next start.
        shakeDetected = false;
        // The listener is registered before resuming, and stop undoes these steps in reverse
        // order.
        shakeDetector.registerListener(this);
        shakeDetector.resume();
    }

    @Override
    public void stop() {
        shakeDetector.unregisterListener(this);
        shakeDetector.pause();
    }

    @Override
    public boolean isHoldEventSupported() {
        // The sequence lasts from the first SHAKE_DETECTED until the shake ends.
        return true;
    }
}
