package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;

import io.snapback.sdk.gesture.common.InclinationAdapterCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.inclination.InclinationDetector;
import io.snapback.sdk.support.motion.inclination.InclinationEvent;
import io.snapback.sdk.support.motion.inclination.InclinationEvent.InclinationType;
import io.snapback.sdk.support.motion.inclination.InclinationEventListener;

import java.util.Map;

/**
 * PositionSensorAdapter is responsible for detecting device inclinations and then sending
 * {@link SequenceSensorEvent} events to the {@link SequenceGestureHandler}.
 */

public class PositionSensorAdapter extends SequenceSensorAdapter implements
        InclinationAdapterCallback, InclinationEventListener {

    // inclination detector component
    private InclinationDetector inclinationDetector;
    
    // user's preferred detectable inclination
    private InclinationType inclinationType;

    // should the first received inclination event be used to send a start event
    private boolean notifyWhenStart;

    // track last recorded inclination type
    private InclinationType lastInclinationType;

    /**
     * Instantiates a new PositionSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param inclination User selected {@link InclinationType}.
     * @param notifyWhenStart Boolean to designate if this component should start throwing events as soon as it is resumed.
     */
    public PositionSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, InclinationType inclination, boolean notifyWhenStart) {
        // Delegates with the detector's default sensor delay and the default sensor location.
        this(gestureHandler, context, inclination, notifyWhenStart, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new PositionSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param inclination User selected {@link InclinationType}.
     * @param notifyWhenStart Boolean to designate if this component should start throwing events as soon as it is resumed.
     * @param sensorLocation the location of the inclination sensor in the SnapbackSensorManager
     */
    public PositionSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, InclinationType inclination, boolean notifyWhenStart, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(gestureHandler, context, inclination, notifyWhenStart, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, sensorLocation);
    }

    /**
     * Instantiates a new PositionSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param inclination User selected {@link InclinationType}.
     * @param notifyWhenStart Boolean to designate if this component should start throwing events as soon as it is resumed.
     * @param sensorManagerDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     */
    public PositionSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, InclinationType inclination, boolean notifyWhenStart, int sensorManagerDelay) {
        this(gestureHandler, context, inclination, notifyWhenStart, sensorManagerDelay, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    /**
     * Instantiates a new PositionSensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param inclination User selected {@link InclinationType}.
     * @param notifyWhenStart Boolean to designate if this component should start throwing events as soon as it is resumed.
     * @param sensorManagerDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     * @param sensorLocation the location of the inclination sensor in the SnapbackSensorManager
     */
    public PositionSensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, InclinationType inclination, boolean notifyWhenStart, int sensorManagerDelay, SnapbackSensorManager.SensorLocation sensorLocation) {
        super(gestureHandler);
        this.inclinationType = inclination;
        this.notifyWhenStart = notifyWhenStart;
        // A null inclination is rejected because onInclinationEvent calls equals on it for every
        // event.
        if (this.inclinationType == null) {
            throw new IllegalArgumentException("inclinationType cannot be null");
        }
        // if this component should immediately start sending events upon resume, set last inclination to null
        if (notifyWhenStart) {
            // With a null last type, the first matching event differs from it and fires at once.
            // When lastInclinationType is seeded with the target, the device must first leave the
            // target inclination before a sequence can fire.
            lastInclinationType = null;
        }
        else {
            lastInclinationType = inclinationType;
        }
        inclinationDetector = new InclinationDetector(context, sensorManagerDelay, sensorLocation);
        // Unknown inclinations are also delivered, so moving away from the target into an
        // unrecognised position still updates lastInclinationType and re-arms the match.
        inclinationDetector.notifyUnknownInclinations(true);
    }

    @Override
    public boolean sensorIsAvailable() {
        return inclinationDetector.sensorIsAvailable();
    }

    @Override
    public void start() {
        // if this component should immediately start sending events upon resume, set last inclination to null
        if (notifyWhenStart) {
            lastInclinationType = null;
        }
        else {
            lastInclinationType = inclinationType;
        }
        // The listener is registered before resuming so the first event after resume is not
        // missed.
        inclinationDetector.registerListener(this);
        inclinationDetector.resume();
    }

    @Override
    public void stop() {
        // The reverse of the order used in start.
        inclinationDetector.pause();
        inclinationDetector.unregisterListener(this);
    }

    @Override
    public void onInclinationEvent(InclinationEvent inclinationEvent) {
        InclinationType currentInclinationType = inclinationEvent.getType();

        // check if there is a match and update last inclination
        if (inclinationType.equals(currentInclinationType) && !currentInclinationType.equals(lastInclinationType)) {
            // Start and stop are sent back to back, making this a one-shot gesture with no hold.
            sequenceStartDetected();
            sequenceStopDetected();
        }
        // The type is recorded for every event, matching or not, so that leaving the target
        // re-arms it.
        lastInclinationType = currentInclinationType;
    }

    @Override
    public void setInclinationTypeDegreeTolerance(double degreeTolerance){
        inclinationDetector.setInclinationTypeDegreeTolerance(inclinationType, degreeTolerance);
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
        return false;
    }
}
