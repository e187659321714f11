package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorEvent;
import io.snapback.sdk.sensor.SnapbackSensorEventListener;
import io.snapback.sdk.sensor.SnapbackSensorManager;

import java.util.ArrayList;

/**
 * Sensor adapter for ambient light sensor event.
 */
public class AmbientLightSensorAdapter extends SequenceSensorAdapter implements SnapbackSensorEventListener {

    // lightSensor constants
    private static final int AVERAGE_VALUES_TO_INITIALIZE = 10;
    /**
     * Thresholds are tenths of the baseline average: a start below 60% and a stop at 90% or above.
     * The gap keeps small flicker from toggling the sequence.
     */
    private static final float START_PERCENTAGE = 6f;
    private static final float STOP_PERCENTAGE = 9f;
    // quick sequence with the fastest sensor delay
    public static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_FASTEST;

    // true if light sequence is started meaning it is darker
    private boolean sequenceActive;

    // lightSensor related
    private ArrayList<Float> recentLightValues;
    private SnapbackSensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * -1 means the baseline has not been measured yet. It is set once per instance and never
     * reset, so a restart keeps the old thresholds.
     */
    private float startThreshold;
    private float stopThreshold;

    private int sensorDelay;

    /**
     * Creates a new ambient light sensor adapter for the gesture handler specified with a sensor delay for default behaviour.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     */
    public AmbientLightSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context) {
        this(handler, context, DEFAULT_SENSOR_DELAY_VALUE);
    }

    /**
     * Creates a new ambient light sensor adapter for the gesture handler specified with a sensor delay.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param sensorDelay the sensor delay from SensorManager.
     */
    public AmbientLightSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, int sensorDelay) {
        super(handler);
        // initialize light sensor processing
        this.sensorDelay = sensorDelay;
        sensorManager = SnapbackSensorManager.getLocalSensorManager(context);
        lightSensor = sensorManager.getLocalSensor(Sensor.TYPE_LIGHT);
        recentLightValues = new ArrayList<Float>(AVERAGE_VALUES_TO_INITIALIZE);
        startThreshold = -1;
        sequenceActive = false;
    }

    @Override
    public boolean sensorIsAvailable() {
        // light detection is available if ambient light sensor is available
        return lightSensor != null;
    }

    @Override
    public void start() {
        // register listener
        if (lightSensor != null) {
            sensorManager.registerLocalListener(this, lightSensor, sensorDelay);
        } else {
            // setSensorAdapters only selects this adapter when lightSensor is non-null.
            throw new IllegalStateException("light sensor not found");
        }
    }

    @Override
    public void stop() {
        // unregister listener
        sensorManager.unregisterLocalListener(this, lightSensor);
    }

    /**
     * Called when the ambient light changes.
     *
     * @param sensorEvent the sensor event.
     */
    @Override
    public void onSensorEvent(SnapbackSensorEvent sensorEvent) {
        // retrieve light sensor value
        float lightValue = sensorEvent.getValues()[0];
        // adaptive threshold calculation start conditions
        if (startThreshold == -1) {
            // light detection, initialize target threshold
            recentLightValues.add(lightValue);
            // check for initialization condition
            if (recentLightValues.size() == AVERAGE_VALUES_TO_INITIALIZE) {
                // calculate average of last readings
                float lastValuesAverage = 0;
                // The first ten readings only build the baseline; no sequence event is emitted
                // until it is set.
                for (int n = 0; n < AVERAGE_VALUES_TO_INITIALIZE; n++) {
                    lastValuesAverage += recentLightValues.get(n);
                }
                // Example: ten readings averaging 200 give startThreshold 200 / 10 * 6 = 120 and
                // stopThreshold 180. A baseline of 0 makes both 0, and nothing is below it.
                lastValuesAverage /= AVERAGE_VALUES_TO_INITIALIZE;
                // set threshold values
                startThreshold = lastValuesAverage / 10 * START_PERCENTAGE;
                stopThreshold = lastValuesAverage / 10 * STOP_PERCENTAGE;
            }
        } else {
            // light detection, detect brightness changes
            if (sequenceActive) {
                // dark detected, detect light again
                if (lightValue >= stopThreshold) {
                    // light fully set back, sequence stopped
                    sequenceActive = false;
                    // A stop is only emitted while a sequence is active, so starts and stops
                    // alternate.
                    sequenceStopDetected();
                }
            } else {
                // light
                if (lightValue < startThreshold) {
                    // light dropped below threshold, sequence started
                    sequenceActive = true;
                    sequenceStartDetected();
                }
            }
        }
    }

    @Override
    public boolean isHoldEventSupported() {
        // light sensor is able to detect sequence stopping
        // getting brighter again.
        return true;
    }
}
