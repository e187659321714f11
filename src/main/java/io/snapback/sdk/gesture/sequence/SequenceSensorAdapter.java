package io.snapback.sdk.gesture.sequence;

/**
 * Sensor adapter used by sequence gesture handler. A sensor adapter manages the start, the stop and the actual detection of a gesture.
 */
public abstract class SequenceSensorAdapter {

    /**
     * The same tag the handler uses for its own log output.
     */
    protected final String LOG_TAG = "SnapbackSdk";

    // the sequence receiver of sequence detection from the sensor
    protected SequenceGestureHandler<?, ?> handler;

    /**
     * Creates a new sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     */
    public SequenceSensorAdapter(SequenceGestureHandler<?, ?> handler) {
        // Each adapter forwards to one handler; it never starts or stops that handler itself.
        this.handler = handler;
    }

    /**
     * Checks whether the sensor(s) take in account by the adapter are available or not on the device.
     *
     * @return a constant indicating sensor availability.
     */
    public abstract boolean sensorIsAvailable();

    /**
     * Starts the adapter. The sensor associated to the adapter is activated.
     */
    public abstract void start();

    /**
     * Stops the adapter. Any sensor registration is removed.
     */
    public abstract void stop();

    /**
     * Checks whether this sensor tracks the period of time between start and stop events.
     *
     * @return constant indicating whether the hold event is supported or not.
     */
    public abstract boolean isHoldEventSupported();

    /**
     * Call this to notify the handler of a sequence start.
     */
    protected void sequenceStartDetected() {
        // Forwards to the handler, which only offers to a blocking queue, so calling from a sensor
        // callback thread never blocks.
        handler.sequenceStartDetected();
    }

    /**
     * Call this to notify the handler of a sequence end.
     */
    protected void sequenceStopDetected() {
        // Counterpart of sequenceStartDetected, with the same non-blocking enqueue.
        handler.sequenceStopDetected();
    }
}
