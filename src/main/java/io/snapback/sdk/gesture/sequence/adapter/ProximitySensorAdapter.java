package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorEvent;
import io.snapback.sdk.sensor.SnapbackSensorEventListener;
import io.snapback.sdk.sensor.SnapbackSensorManager;

/**
 * ProximitySensorAdapter generates {@link SequenceSensorEvent} events for the {@link SequenceGestureHandler}
 * dependent on device's proximity to an object. Currently it reports a near event when
 * the distance between the sensor and object is less than the sensors max distance range.
 */

public class ProximitySensorAdapter extends SequenceSensorAdapter implements SnapbackSensorEventListener {

    // sensor delay variable
    private int sensorDelay;

    // the sensor manager
    private SnapbackSensorManager sensorManager;

    // the event proximity detection sensor
    private Sensor proximitySensor;

    // track the maximum distance range for this device
    private float maximumRange = -1f;

    // track the current proximity state
    private boolean isNear;

    /**
     * Instantiates a new ProximitySensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     */
    public ProximitySensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context) {
        // Delegates with the fastest sensor delay.
        this(gestureHandler, context, DEFAULT_SENSOR_DELAY_VALUE);
    }

    /**
     * Default sensor delay value for the {@link SensorManager}.
     */
    public static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_FASTEST;

    /**
     * Instantiates a new ProximitySensorAdapter.
     *
     * @param gestureHandler {@link SequenceGestureHandler} that will receive detected sequence start and stop events.
     * @param context Context used to create the component.
     * @param sensorDelay Delay between sensor updates. This should be one of SensorManager.(SENSOR_DELAY_NORMAL, SENSOR_DELAY_UI, SENSOR_DELAY_GAME or SENSOR_DELAY_FASTEST).
     */
    public ProximitySensorAdapter(SequenceGestureHandler<?, ?> gestureHandler, Context context, int sensorDelay) {
        super(gestureHandler);
        this.sensorDelay = sensorDelay;

        // get the sensor manager and the sensor
        sensorManager = SnapbackSensorManager.getLocalSensorManager(context);
        proximitySensor = sensorManager.getLocalSensor(Sensor.TYPE_PROXIMITY);
        // Without a proximity sensor, maximumRange stays -1 and sensorIsAvailable returns false.
        if (proximitySensor != null) {
            // update the maximum range variable
            maximumRange = proximitySensor.getMaximumRange();
        }
        isNear = false;
    }

    @Override
    public boolean sensorIsAvailable() {
        if (proximitySensor != null) {
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        // set proximity state to not near
        isNear = false;

        if (proximitySensor != null) {
            sensorManager.registerLocalListener(this, proximitySensor, sensorDelay);
        } else {
            // Callers should check sensorIsAvailable before start, because a missing sensor throws
            // here.
            throw new IllegalStateException("proximity sensor not found");
        }
    }

    @Override
    public void stop() {
        sensorManager.unregisterLocalListener(this, proximitySensor);
    }

    @Override
    public void onSensorEvent(SnapbackSensorEvent event) {
        // the first value is the measured distance
        if (event.getValues()[0] < maximumRange) {
            // Detected something nearby: a start is sent once, on the change from far to near.
            if (!isNear) {
                isNear = true;
                sequenceStartDetected();
            }
        } else {
            // Nothing is nearby
            if (isNear) {
                // we recently detected something was detected and now it is not
                isNear = false;
                sequenceStopDetected();
            }
        }
    }

    @Override
    public boolean isHoldEventSupported() {
        return true;
    }
}
