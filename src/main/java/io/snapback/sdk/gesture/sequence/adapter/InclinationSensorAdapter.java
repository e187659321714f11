package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;

import io.snapback.sdk.gesture.common.InclinationAdapterCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.inclination.InclinationDetector;
import io.snapback.sdk.support.motion.inclination.InclinationEvent;
import io.snapback.sdk.support.motion.inclination.InclinationEventListener;

import java.util.Map;

/**
 * Sensor adapter used by inclination handler. The device inclination is checked against the configured inclination type.
 */
public class InclinationSensorAdapter extends SequenceSensorAdapter implements InclinationAdapterCallback, InclinationEventListener {

    private InclinationDetector inclinationDetector;
    private InclinationEvent.InclinationType inclinationType;

    private InclinationEvent.InclinationType lastInclinationType;
    private boolean inclinationActive;

    /**
     * Creates a new inclination sensor adapter for the gesture handler specified with default behaviour.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context         the application context.
     * @param inclinationType the device inclination type.
     */
    public InclinationSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, InclinationEvent.InclinationType inclinationType) {
        // Passes the detector's default sensor delay and the default sensor location.
        this(handler, context, inclinationType, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    public InclinationSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, InclinationEvent.InclinationType inclinationType, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(handler, context, inclinationType, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, sensorLocation);
    }

    /**
     * Creates a new inclination sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context         the application context.
     * @param inclinationType the device inclination type.
     * @param sensorDelay     the sensor delay from SensorManager.
     */
    public InclinationSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, InclinationEvent.InclinationType inclinationType, int sensorDelay) {
        this(handler, context, inclinationType, sensorDelay, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Creates a new inclination sensor adapter for the gesture handler specified.
     *
     * @param handler        the handler that will receive sequence signals from this adapter.
     * @param context        the application context.
     * @param inclinationType the device inclination type.
     * @param sensorDelay the sensor delay from SensorManager.
     * @param sensorLocation the sensor device location.
     */
    public InclinationSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, InclinationEvent.InclinationType inclinationType, int sensorDelay, SnapbackSensorManager.SensorLocation sensorLocation) {
        super(handler);
        // save the inclination type
        this.inclinationType = inclinationType;
        // Checked before the detector is built, so a null type fails before any sensor setup
        // happens.
        if (this.inclinationType == null) {
            throw new IllegalArgumentException("inclinationType cannot be null");
        }
        // create detector
        lastInclinationType = null;
        inclinationActive = false;
        inclinationDetector = new InclinationDetector(context, sensorDelay, sensorLocation);
        // notify unknown inclinations to correctly catch stop events
        inclinationDetector.notifyUnknownInclinations(true);
    }

    @Override
    public boolean sensorIsAvailable() {
        return inclinationDetector.sensorIsAvailable();
    }

    @Override
    public void start() {
        // Clearing the history means a device already in the target position when starting still
        // produces a start.
        lastInclinationType = null;
        inclinationActive = false;
        inclinationDetector.registerListener(this);
        inclinationDetector.resume();
    }

    @Override
    public void stop() {
        // Reverses start(): pauses, then unregisters.
        inclinationDetector.pause();
        inclinationDetector.unregisterListener(this);
    }

    /**
     * Called when new inclination readings available.
     *
     * @param inclinationEvent the inclinationEvent detected.
     */
    @Override
    public void onInclinationEvent(InclinationEvent inclinationEvent) {
        InclinationEvent.InclinationType currentInclinationType = inclinationEvent.getType();
        // detect start inclination event
        if (inclinationType.equals(currentInclinationType) && !currentInclinationType.equals(lastInclinationType)) {
            sequenceStartDetected();
            inclinationActive = true;
        }
        // detect stop inclination event
        else if (inclinationActive && (currentInclinationType == null || !inclinationType.equals(currentInclinationType))) {
            sequenceStopDetected();
            inclinationActive = false;
        }
        // update inclination history
        lastInclinationType = currentInclinationType;
    }

    @Override
    public void setInclinationTypeDegreeTolerance(double degreeTolerance) {
        // Tolerance is applied only to this adapter's configured inclination type.
        inclinationDetector.setInclinationTypeDegreeTolerance(inclinationType, degreeTolerance);
    }

    @Override
    public void setInclinationTypeDegreeTolerance(double degreeTolerance, double degreeHysteresis) {
        inclinationDetector.setInclinationTypeDegreeTolerance(inclinationType, degreeTolerance, degreeHysteresis);
    }

    @Override
    public void setCustomInclination(Map<InclinationEvent.AngleType, Double> angleReferences) {
        inclinationDetector.setCustomInclination(angleReferences);
    }

    @Override
    public boolean isHoldEventSupported() {
        // inclination sensor is able to detect sequence stopping
        // getting the device back to normal position.
        return true;
    }
}
