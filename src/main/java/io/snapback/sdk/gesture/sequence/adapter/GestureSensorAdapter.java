package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;
import android.os.Handler;

import io.snapback.sdk.gesture.common.GestureAdapterCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.gesture.GestureDetector;
import io.snapback.sdk.support.motion.gesture.GestureEvent;
import io.snapback.sdk.support.motion.gesture.GestureEventListener;
import io.snapback.sdk.support.motion.gesture.GestureRecorder;
import io.snapback.sdk.support.motion.gesture.GestureSignal;
import io.snapback.sdk.support.motion.gesture.GestureSignalSerializable;

/**
 * Sensor adapter for custom gesture event.
 */
public class GestureSensorAdapter extends SequenceSensorAdapter implements GestureAdapterCallback, GestureEventListener {

    /**
     * The recorder captures motion signals; the detector compares recorded signals with the base
     * gestures.
     */
    private GestureRecorder gestureRecorder;
    private GestureDetector gestureDetector;

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context) {
        // The null cast selects the GestureSignal varargs constructor with a null array, so no
        // base gestures are set here.
        this(handler, context, GestureDetector.DEFAULT_GESTURE_TOLERANCE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION, (GestureSignal) null);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param sensorLocation the sensor device location.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(handler, context, GestureDetector.DEFAULT_GESTURE_TOLERANCE, sensorLocation, (GestureSignal) null);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param baseGestures the base gestures to be set from serialization.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, GestureSignalSerializable... baseGestures) {
        // Delegates with no base gestures, then installs the serialized ones on the detector.
        this(handler, context, GestureDetector.DEFAULT_GESTURE_TOLERANCE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION, (GestureSignal) null);
        setBaseGesturesSerialized(baseGestures);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param sensorLocation the sensor device location.
     * @param baseGestures the base gestures to be set from serialization.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, SnapbackSensorManager.SensorLocation sensorLocation, GestureSignalSerializable... baseGestures) {
        this(handler, context, GestureDetector.DEFAULT_GESTURE_TOLERANCE, sensorLocation, (GestureSignal) null);
        setBaseGesturesSerialized(baseGestures);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param gestureTolerance the gesture recognition tolerance.
     * @param baseGestures the base gestures to be set from serialization.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, GestureDetector.GestureTolerance gestureTolerance, GestureSignalSerializable... baseGestures) {
        this(handler, context, gestureTolerance, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION, (GestureSignal) null);
        setBaseGesturesSerialized(baseGestures);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param gestureTolerance the gesture recognition tolerance.
     * @param sensorLocation the sensor device location.
     * @param baseGestures the base gestures to be set from serialization.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, GestureDetector.GestureTolerance gestureTolerance, SnapbackSensorManager.SensorLocation sensorLocation, GestureSignalSerializable... baseGestures) {
        this(handler, context, gestureTolerance, sensorLocation, (GestureSignal) null);
        setBaseGesturesSerialized(baseGestures);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, GestureSignal... baseGestures) {
        // Called with no gestures, the varargs array is empty rather than null, so setBaseGestures
        // still runs with zero gestures.
        this(handler, context, GestureDetector.DEFAULT_GESTURE_TOLERANCE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION, baseGestures);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param sensorLocation the sensor device location.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, SnapbackSensorManager.SensorLocation sensorLocation, GestureSignal... baseGestures) {
        this(handler, context, GestureDetector.DEFAULT_GESTURE_TOLERANCE, sensorLocation, baseGestures);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param gestureTolerance the gesture recognition tolerance.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, GestureDetector.GestureTolerance gestureTolerance, GestureSignal... baseGestures) {
        this(handler, context, gestureTolerance, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION, baseGestures);
    }

    /**
     * Creates a gesture sensor adapter for the gesture handler specified.
     *
     * @param handler the handler that will receive sequence signals from this adapter.
     * @param context the application context.
     * @param gestureTolerance the gesture recognition tolerance.
     * @param sensorLocation the sensor device location.
     * @param baseGestures the base gestures to compare recorded gestures with.
     */
    public GestureSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, GestureDetector.GestureTolerance gestureTolerance, SnapbackSensorManager.SensorLocation sensorLocation, GestureSignal... baseGestures) {
        super(handler);
        gestureRecorder = new GestureRecorder(context, sensorLocation);
        gestureDetector = new GestureDetector(gestureTolerance);
        // A null array skips the call; an empty array still reaches setBaseGestures.
        if (baseGestures != null) {
            gestureDetector.setBaseGestures(baseGestures);
        }
    }

    @Override
    public void onGesture(GestureEvent gestureEvent) {
        final GestureEvent.GestureEventType eventType = gestureEvent.getGestureEventType();
        // Only matches produce sequence events; other gesture event types are ignored.
        if (eventType.equals(GestureEvent.GestureEventType.GESTURE_MATCH)) {
            // base gesture has matched detected one
            // a gesture has been detected
            sequenceStartDetected();
            // A match is reported as an immediate start/stop pair, a sequence with no hold time,
            // which is why isHoldEventSupported returns false.
            sequenceStopDetected();
        }
    }

    /**
     * Availability depends only on the recorder's sensor.
     */
    @Override
    public boolean sensorIsAvailable() {
        // gesture detection is available if the recorder sensor is available
        return gestureRecorder.sensorIsAvailable();
    }

    /**
     * start() only begins listening. Recording happens between startRecordingGesture and
     * stopRecordingGesture.
     */
    @Override
    public void start() {
        // register listener
        gestureDetector.registerListener(this);
        // start listening so to allow user to record gestures
        gestureRecorder.startListening();
    }

    @Override
    public void stop() {
        // unregister listener
        gestureDetector.unregisterListener(this);
        // stop listening
        gestureRecorder.stopListening();
    }

    @Override
    public boolean isHoldEventSupported() {
        // gesture recognition does not support hold functionality:
        // only start...stop sequential couple is notified on a match
        return false;
    }

    /**
     * A call while already recording is ignored.
     */
    @Override
    public void startRecordingGesture() {
        // avoid multiple recording start
        if (gestureRecorder.isRecording()) {
            return;
        }
        // starts recording when sensors start listening
        startRecordingWhenListening();
    }

    // starts recording when sensors start listening
    // retries every second until the recorder is listening
    private void startRecordingWhenListening() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        if (gestureRecorder.isListening()) {
            gestureRecorder.startRecording();
        } else {
            // Keeps re-posting every 1000 ms for as long as the recorder is not listening, for
            // example when start() has not been called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRecordingWhenListening();
                }
            }, 1000);
        }
    }

    @Override
    public void stopRecordingGesture() {
        // avoid stopping when not recording
        if (!gestureRecorder.isRecording()) {
            // A call while not recording is ignored.
            return;
        }
        // extract gesture from recorder stops
        GestureSignal recordedGesture = gestureRecorder.stopRecording();
        // The comparison result arrives through onGesture; only a match emits the start/stop pair.
        gestureDetector.compareBaseGestureWith(recordedGesture);
    }

    /**
     * The base gesture and tolerance setters delegate straight to the detector and do not touch
     * the recorder.
     */
    @Override
    public void setBaseGesture(GestureSignal gesture) {
        gestureDetector.setBaseGesture(gesture);
    }

    @Override
    public void setBaseGestures(GestureSignal... gestures) {
        gestureDetector.setBaseGestures(gestures);
    }

    @Override
    public void setBaseGestureSerialized(GestureSignalSerializable gesture) {
        gestureDetector.setBaseGestureSerialized(gesture);
    }

    @Override
    public void setBaseGesturesSerialized(GestureSignalSerializable... gestures) {
        gestureDetector.setBaseGesturesSerialized(gestures);
    }

    @Override
    public void setGestureTolerance(GestureDetector.GestureTolerance tolerance) {
        gestureDetector.setGestureTolerance(tolerance);
    }
}
