package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.rotation.RotationDetector;
import io.snapback.sdk.support.motion.rotation.RotationEvent;
import io.snapback.sdk.support.motion.rotation.RotationEvent.RotationAxis;
import io.snapback.sdk.support.motion.rotation.RotationEvent.RotationType;
import io.snapback.sdk.support.motion.rotation.RotationEventListener;

/**
 * RotationSensorAdapter is responsible for detecting device rotations and then sending
 * {@link SequenceSensorEvent} events to the {@link SequenceGestureHandler}.
 */

public class RotationSensorAdapter extends SequenceSensorAdapter implements RotationEventListener {

    /**
     * The Default amount of time in milliseconds that should be seen as a single rotation.
     */
    public static final long DEFAULT_SLOP_TIME_MS = 750;

    /**
     * The RotationDetector component.
     */
    private RotationDetector rotationDetector;

    /**
     * The User selected {@link RotationAxis}.
     */
    private RotationAxis rotationAxis;

    /**
     * The User selected {@link RotationType}.
     */
    private RotationType rotationType;

    /**
     * The time in milliseconds during which repeated rotation events are ignored.
     */
    private long slopTimeMs;

    /**
     * The last time that an event was received and sent.
     */
    private long lastEventTime;

    /**
     * Instantiates a new RotationSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param rotationAxis User selected {@link RotationAxis}.
     * @param rotationType User selected {@link RotationType}.
     */
    public RotationSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, RotationAxis rotationAxis,
                                 RotationType rotationType) {
        // Delegates with the detector's default sensor delay and speed threshold, a 750 ms slop time
        // and the default location.
        this(gestureHandler, context, rotationAxis, rotationType, RotationDetector.DEFAULT_SENSOR_DELAY_VALUE, RotationDetector.DEFAULT_ROTATION_SPEED_THRESHOLD, DEFAULT_SLOP_TIME_MS, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new RotationSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param rotationAxis User selected {@link RotationAxis}.
     * @param rotationType User selected {@link RotationType}.
     * @param sensorLocation the location of the sensor in the SnapbackSensorManager to be used for rotation detection
     */
    public RotationSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, RotationAxis rotationAxis,
                                 RotationType rotationType, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(gestureHandler, context, rotationAxis, rotationType, RotationDetector.DEFAULT_SENSOR_DELAY_VALUE, RotationDetector.DEFAULT_ROTATION_SPEED_THRESHOLD, DEFAULT_SLOP_TIME_MS, sensorLocation);
    }

    /**
     * Instantiates a new RotationSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param rotationAxis User selected {@link RotationAxis}.
     * @param rotationType User selected {@link RotationType}.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     * @param rotationSpeedThreshold the speed that defines a rotation
     * @param rotationSlopTimeMs the time, in milliseconds, to ignore repeated rotation events
     */
    public RotationSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, RotationAxis rotationAxis,
                                 RotationType rotationType, int sensorDelay, float rotationSpeedThreshold, long rotationSlopTimeMs) {
        this(gestureHandler, context, rotationAxis, rotationType, sensorDelay, rotationSpeedThreshold, rotationSlopTimeMs, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new RotationSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param rotationAxis User selected {@link RotationAxis}.
     * @param rotationType User selected {@link RotationType}.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     * @param rotationSpeedThreshold the speed that defines a rotation
     * @param rotationSlopTimeMs the time, in milliseconds, to ignore repeated rotation events
     * @param sensorLocation the location of the sensor in the SnapbackSensorManager to be used for rotation detection
     */
    public RotationSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, RotationAxis rotationAxis,
                                 RotationType rotationType, int sensorDelay, float rotationSpeedThreshold, long rotationSlopTimeMs, SnapbackSensorManager.SensorLocation sensorLocation) {
        super(gestureHandler);
        this.rotationAxis = rotationAxis;
        this.rotationType = rotationType;
        this.slopTimeMs = rotationSlopTimeMs;
        this.lastEventTime = 0; // a valid timestamp will always be used, initializing to zero will ensure next event will be read
        rotationDetector = new RotationDetector(context, sensorDelay, rotationSpeedThreshold, sensorLocation);
    }

    @Override
    public void onRotationEvent(RotationEvent rotationEvent) {
        // Rotations on other axes are ignored entirely and leave lastEventTime untouched.
        if (rotationAxis.equals(rotationEvent.getRotationAxis())) {
            long eventTime = rotationEvent.getTimestamp();
            // A lastEventTime of 0 means nothing has been accepted yet. After that, an event must
            // come strictly more than slopTimeMs later. With a slop of 750 and the last accepted
            // event at 1000, an event at 1750 is dropped and one at 1751 is accepted.
            if (lastEventTime == 0 || lastEventTime + slopTimeMs < eventTime) {
                // A rotation of the wrong type on the right axis still resets lastEventTime, so a
                // matching rotation inside the next slop window is suppressed.
                if (rotationType.equals(rotationEvent.getRotationType())) {
                    // Start and stop are sent back to back, so each accepted rotation is one
                    // complete sequence.
                    sequenceStartDetected();
                    sequenceStopDetected();
                }
                lastEventTime = eventTime;
            }
        }
    }

    @Override
    public boolean sensorIsAvailable() {
        return rotationDetector.sensorIsAvailable();
    }


    @Override
    public void start() {
        // The listener is registered before resuming so early rotation events are not missed.
        rotationDetector.registerListener(this);
        rotationDetector.resume();
    }

    @Override
    public void stop() {
        // The reverse of the order used in start.
        rotationDetector.pause();
        rotationDetector.unregisterListener(this);
    }

    @Override
    public boolean isHoldEventSupported() {
        return false;
    }
}
