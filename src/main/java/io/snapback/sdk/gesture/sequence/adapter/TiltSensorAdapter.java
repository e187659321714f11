/*
 * Fires an instant start-then-stop sequence for each TiltDetector event whose type equals the
 * configured tilt type. The constructors fill any omitted mode, sensitivity or sensor location
 * with the detector's defaults, and all of them end in the six-argument one, which builds the
 * detector. start() registers this adapter as the detector's listener and then resumes the
 * detector; stop() pauses the detector and then unregisters.
 */
package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;

import io.snapback.sdk.gesture.common.TiltAdapterCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.tilt.TiltDetector;
import io.snapback.sdk.support.motion.tilt.TiltEvent;
import io.snapback.sdk.support.motion.tilt.TiltEventListener;

/**
 * SensorAdapter which detects sequence gestures that monitor specific
 * {@link TiltEvent.TiltType}s.
 * A new sequence is started and stopped each time a tilt event of the given type happens.
 */
public class TiltSensorAdapter extends SequenceSensorAdapter implements TiltAdapterCallback, TiltEventListener {

    private TiltDetector tiltDetector;

    /**
     * Fixed at construction and never null; events of any other type are ignored.
     */
    private TiltEvent.TiltType tiltType;

    /**
     * Default tilt mode, sensitivity and sensor location. Each shorter constructor below takes the
     * same path, filling only what it omits.
     */
    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType) {
        this(sequenceGestureHandler, context, tiltType, TiltDetector.DEFAULT_TILT_MODE_VALUE, TiltDetector.DEFAULT_TILT_SENSITIVITY_VALUE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(sequenceGestureHandler, context, tiltType, TiltDetector.DEFAULT_TILT_MODE_VALUE, TiltDetector.DEFAULT_TILT_SENSITIVITY_VALUE, sensorLocation);
    }

    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType, TiltDetector.TiltMode tiltMode) {
        this(sequenceGestureHandler, context, tiltType, tiltMode, TiltDetector.DEFAULT_TILT_SENSITIVITY_VALUE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType, TiltDetector.TiltMode tiltMode, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(sequenceGestureHandler, context, tiltType, tiltMode, TiltDetector.DEFAULT_TILT_SENSITIVITY_VALUE, sensorLocation);
    }

    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType, TiltDetector.TiltSensitivity tiltSensitivity) {
        this(sequenceGestureHandler, context, tiltType, TiltDetector.DEFAULT_TILT_MODE_VALUE, tiltSensitivity, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType, TiltDetector.TiltSensitivity tiltSensitivity, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(sequenceGestureHandler, context, tiltType, TiltDetector.DEFAULT_TILT_MODE_VALUE, tiltSensitivity, sensorLocation);
    }

    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType, TiltDetector.TiltMode tiltMode, TiltDetector.TiltSensitivity tiltSensitivity) {
        this(sequenceGestureHandler, context, tiltType, tiltMode, tiltSensitivity, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    public TiltSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, Context context, TiltEvent.TiltType tiltType, TiltDetector.TiltMode tiltMode, TiltDetector.TiltSensitivity tiltSensitivity, SnapbackSensorManager.SensorLocation sensorLocation) {
        // The null check follows super, so a null tilt type throws only once the base adapter has
        // been built with the handler.
        super(sequenceGestureHandler);
        this.tiltType = tiltType;
        if (this.tiltType == null) {
            throw new IllegalArgumentException("tiltType cannot be null");
        }
        // The mode is set only here; later changes reach the detector only through setSensitivity.
        tiltDetector = new TiltDetector(context, tiltType, tiltMode, tiltSensitivity, sensorLocation);
    }

    @Override
    public void onTilt(TiltEvent event) {
        TiltEvent.TiltType currentTilt = event.getType();
        // Compared with equals, so only an exact type match starts anything; a tilt of any other
        // type is dropped.
        if (currentTilt.equals(tiltType)) {
            // Start and stop are sent back to back, giving a zero-length sequence for each tilt,
            // which is why hold events are unsupported.
            sequenceStartDetected();
            sequenceStopDetected();
        }
    }

    @Override
    public boolean sensorIsAvailable() {
        return tiltDetector.sensorIsAvailable();
    }

    @Override
    public void start() {
        tiltDetector.registerListener(this);
        tiltDetector.resume();
    }

    @Override
    public void stop() {
        // Pausing comes before unregistering, the reverse of the order in start().
        tiltDetector.pause();
        tiltDetector.unregisterListener(this);
    }

    @Override
    public boolean isHoldEventSupported() {
        return false;
    }

    /**
     * Changes the detector's sensitivity at runtime; the tilt type and mode stay as constructed.
     */
    @Override
    public void setSensitivity(TiltDetector.TiltSensitivity tiltSensitivity) {
        tiltDetector.setSensitivity(tiltSensitivity);
    }

}
