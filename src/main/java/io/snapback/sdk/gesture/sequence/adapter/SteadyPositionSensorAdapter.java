/*
 * Turns inclination readings into an instant start-then-stop sequence once the device has held a
 * position for the monitoring period. For a specific target, each event's inclination type is
 * matched by name to a SteadyPositionType. Entering the target arms typeCheckTask on a main-looper
 * Handler, later events are logged in typeHistory, and leaving the target cancels the check. For
 * an ANY target, the gravity vector's magnitude in g decides whether each event is steady, and
 * stateCheckTask is armed the same way unless the position is an exception. steadyPending is
 * shared by both paths and marks an armed check; start() resets it with the histories and
 * registers with the detector, and stop() unregisters and removes armed checks.
 */
package io.snapback.sdk.gesture.sequence.adapter;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import io.snapback.sdk.gesture.common.SteadyPositionAdapterCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.support.motion.inclination.InclinationDetector;
import io.snapback.sdk.support.motion.inclination.InclinationEvent;
import io.snapback.sdk.support.motion.inclination.InclinationEventListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SensorAdapter that detects sequence gestures that monitor position-idle sequences.
 * When no position events are known by the adapter (for instance the first time the adapter
 * starts) no sequence gesture event is handled by default. This behavior can be
 * customized with {@link #SteadyPositionSensorAdapter(SequenceGestureHandler, Context, SteadyPositionType, boolean, SteadyPositionType...)}
 * or {@link #SteadyPositionSensorAdapter(SequenceGestureHandler, Context, SteadyPositionType, boolean, int, SteadyPositionType...)}
 * constructor methods.
 */
public class SteadyPositionSensorAdapter extends SequenceSensorAdapter implements SteadyPositionAdapterCallback, InclinationEventListener {

    /**
     * Default milliseconds that determine the period of time that a position state has to remain
     * in order to be considered steady (while the sequence gesture is performing).
     */
    public static final long DEFAULT_STEADY_MONITORING_PERIOD_MILLIS = 1000L;

    /**
     * The SteadyPositionType that determines the state for steady position to be detected.
     */
    public enum SteadyPositionType {
        /**
         * Constants are matched to InclinationEvent.InclinationType by name in both directions, so
         * a constant with no same-named inclination type is never produced from an event; ANY is
         * handled separately through gravity magnitude.
         */
        CUSTOM,
        VERTICAL_UP,
        VERTICAL_DOWN,
        VERTICAL_LEFT_SIDE,
        VERTICAL_RIGHT_SIDE,
        HORIZONTAL_FACE_UP,
        HORIZONTAL_FACE_DOWN,
        ANY
    }

    private InclinationDetector inclinationDetector;
    /**
     * Bound to the main looper, so both check tasks run on the main thread once their delay has
     * passed.
     */
    private Handler handler;

    private SteadyPositionType targetType;
    /**
     * Type of the previous event in specific-target mode; a check is armed only on a change into
     * targetType. It is null before the first event when notifyOnStart is set, so a device already
     * in position arms on the first event. Otherwise it is preset to targetType, so the position
     * must be left and re-entered.
     */
    private SteadyPositionType lastType;

    private final boolean notifyOnStart;

    /**
     * True from the moment a check is armed until it runs or is cancelled; while it is true, each
     * event is appended to the active history.
     */
    private AtomicBoolean steadyPending;

    /**
     * Delay passed to postDelayed when a check is armed; a change applies only to the next arming.
     */
    private long steadyMonitoringPeriodMillis;

    /**
     * Null when no exceptions array was passed; it is consulted only for an ANY target, where an
     * event whose type is in the set cancels any armed check.
     */
    private Set<SteadyPositionType> exceptionTypes;

    /**
     * Types seen after the arming event, in arrival order; the arming event itself is not added,
     * because steadyPending is still false when it is checked.
     */
    private LinkedList<SteadyPositionType> typeHistory;

    /**
     * With the default 1000 ms, arming at VERTICAL_UP and then receiving VERTICAL_UP twice gives a
     * start and a stop. If no event arrives within that second, the history is empty and nothing
     * is reported.
     */
    private Runnable typeCheckTask = new Runnable() {
        @Override
        public void run() {
            steadyPending.set(false);
            // An empty history never counts as steady
            boolean success = !typeHistory.isEmpty();
            for (SteadyPositionType type : typeHistory) {
                if (!type.equals(targetType)) {
                    success = false;
                    break;
                }
            }
            if (success) {
                sequenceStartDetected();
                sequenceStopDetected();
            }
            // Cleared whether or not the check succeeded, so the next arming starts with an empty
            // log.
            typeHistory.clear();
        }
    };

    /**
     * Steadiness results of ANY-mode readings that arrived after the arming reading, kept while a
     * check is armed.
     */
    private LinkedList<SteadyState> stateHistory;

    /**
     * Succeeds only if at least one later reading arrived and every one of them was STEADY.
     */
    private Runnable stateCheckTask = new Runnable() {
        @Override
        public void run() {
            steadyPending.set(false);
            // An empty history never counts as steady
            boolean success = !stateHistory.isEmpty();
            for (SteadyState state : stateHistory) {
                if (!state.equals(SteadyState.STEADY)) {
                    success = false;
                    break;
                }
            }
            if (success) {
                sequenceStartDetected();
                sequenceStopDetected();
            }
            stateHistory.clear();
        }
    };

    /**
     * Uses the detector's default delay and the default sensor location.
     */
    public SteadyPositionSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, SteadyPositionType steadyPositionType, boolean notifyWhenStart, SteadyPositionType... exceptionsTypes) {
        this(handler, context, steadyPositionType, notifyWhenStart, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION, exceptionsTypes);
    }

    /**
     * Uses the detector's default delay with the given sensor location.
     */
    public SteadyPositionSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, SteadyPositionType steadyPositionType, boolean notifyWhenStart, SnapbackSensorManager.SensorLocation sensorLocation, SteadyPositionType... exceptionsTypes) {
        this(handler, context, steadyPositionType, notifyWhenStart, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, sensorLocation, exceptionsTypes);
    }

    /**
     * Uses the given delay with the default sensor location.
     */
    public SteadyPositionSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, SteadyPositionType steadyPositionType, boolean notifyWhenStart, int delay, SteadyPositionType... exceptionsTypes) {
        this(handler, context, steadyPositionType, notifyWhenStart, delay, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION, exceptionsTypes);
    }

    /**
     * Every other constructor ends here, with the detector's default delay where none is given. Exceptions are
     * consulted only for an ANY target and may not contain ANY itself.
     */
    public SteadyPositionSensorAdapter(SequenceGestureHandler<?, ?> handler, Context context, SteadyPositionType steadyPositionType, boolean notifyWhenStart, int delay, SnapbackSensorManager.SensorLocation sensorLocation, SteadyPositionType... exceptionsTypes) {
        super(handler);
        targetType = steadyPositionType;
        notifyOnStart = notifyWhenStart;
        // Checked after super(handler), so a null type throws only once the base adapter has been
        // built.
        if (targetType == null) {
            throw new IllegalArgumentException("steadyPositionType cannot be null");
        }
        exceptionTypes = null;
        // A null varargs array leaves exceptionTypes null; an empty array gives an empty set, and
        // duplicates collapse.
        if (exceptionsTypes != null) {
            exceptionTypes = new HashSet<SteadyPositionType>();
            for (SteadyPositionType exceptType : exceptionsTypes) {
                if (exceptType.equals(SteadyPositionType.ANY)) {
                    throw new IllegalArgumentException("exceptions for type " + SteadyPositionType.ANY + " cannot contain " + SteadyPositionType.ANY);
                }
                exceptionTypes.add(exceptType);
            }
        }
        if (notifyWhenStart) {
            lastType = null;
        } else {
            lastType = targetType;
        }
        inclinationDetector = new InclinationDetector(context, delay, sensorLocation);
        // Readings outside every known inclination are still delivered, so in specific-target mode
        // they count as leaving the target and cancel an armed check.
        inclinationDetector.notifyUnknownInclinations(true);
        this.handler = new Handler(Looper.getMainLooper());
        steadyPending = new AtomicBoolean(false);
        typeHistory = new LinkedList<SteadyPositionType>();
        stateHistory = new LinkedList<SteadyState>();
        steadyMonitoringPeriodMillis = DEFAULT_STEADY_MONITORING_PERIOD_MILLIS;
    }

    @Override
    public boolean sensorIsAvailable() {
        return inclinationDetector.sensorIsAvailable();
    }

    @Override
    public void start() {
        // Re-seeds the same state as the constructor, so a restart behaves like a first start.
        steadyPending.set(false);
        typeHistory.clear();
        stateHistory.clear();
        if (notifyOnStart) {
            lastType = null;
        } else {
            lastType = targetType;
        }
        inclinationDetector.registerListener(this);
        inclinationDetector.resume();
    }

    @Override
    public void stop() {
        // steadyPending and both histories are left as they are here; start() resets them.
        inclinationDetector.pause();
        inclinationDetector.unregisterListener(this);
        // A check still pending would report after the stop.
        handler.removeCallbacks(typeCheckTask);
        handler.removeCallbacks(stateCheckTask);
    }

    /**
     * Set milliseconds that determine the period of time that a position state has to remain
     * in order to be considered steady (while the sequence gesture is performing).
     *
     * @param steadyMonitoringPeriodMillis A millisecond value greater than zero.
     */
    public void setSteadyMonitoringPeriodMillis(long steadyMonitoringPeriodMillis) {
        // Not validated; the value is used as it is by the next postDelayed.
        this.steadyMonitoringPeriodMillis = steadyMonitoringPeriodMillis;
    }

    @Override
    public void onInclinationEvent(InclinationEvent inclinationEvent) {
        // Maps the detector's type to the SteadyPositionType of the same name, leaving null when
        // the type is null or no constant has that name.
        InclinationEvent.InclinationType currentType = inclinationEvent.getType();
        SteadyPositionType currentSteadyPositionType = null;
        if (currentType != null) {
            for (SteadyPositionType type : SteadyPositionType.values()) {
                if (type.toString().equals(currentType.toString())) {
                    currentSteadyPositionType = type;
                    break;
                }
            }
        }
        if (targetType.equals(SteadyPositionType.ANY)) {
            // An excepted position is never treated as steady; it cancels an armed check and drops
            // the event before the magnitude test.
            if (exceptionTypes != null && exceptionTypes.contains(currentSteadyPositionType)) {
                if (steadyPending.get()) {
                    handler.removeCallbacks(stateCheckTask);
                    steadyPending.set(false);
                    stateHistory.clear();
                }
                return;
            }
            // Dividing the first three values by standard gravity gives g units, so the norm is
            // about 1 when gravity is the only acceleration. For example, (0, 0, 9.81) gives about
            // 1.0 and is steady, while (0, 6, 12) gives about 1.37 and is not.
            float[] gValues = inclinationEvent.getValues();
            double gX = gValues[0] / SensorManager.GRAVITY_EARTH;
            double gY = gValues[1] / SensorManager.GRAVITY_EARTH;
            double gZ = gValues[2] / SensorManager.GRAVITY_EARTH;

            float norm = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
            // classifyState takes a collection, so the single norm is wrapped in a one-element
            // list, which it uses without averaging.
            LinkedList<Float> values = new LinkedList<Float>();
            values.add(norm);

            SteadyState normalizedState = classifyState(values);
            // classifyState returns null only for a null or empty collection, which this list
            // never is.
            if (normalizedState == null) {
                return;
            }

            // Appended before the STEADY test; a non-steady reading then clears the log at once,
            // so a surviving log holds only steady readings.
            if (steadyPending.get()) {
                stateHistory.add(normalizedState);
            }

            if (!normalizedState.equals(SteadyState.STEADY)) {
                if (steadyPending.get()) {
                    handler.removeCallbacks(stateCheckTask);
                    steadyPending.set(false);
                    stateHistory.clear();
                }
                return;
            }

            // Arms only on the first steady reading; later steady readings leave the pending post
            // in place, so the period is measured from that first reading.
            if (!steadyPending.get()) {
                steadyPending.set(true);
                handler.postDelayed(stateCheckTask, steadyMonitoringPeriodMillis);
            }
        } else {

            // Logged before the comparison; a non-target event clears the log immediately after,
            // so a check that runs sees only target types.
            if (steadyPending.get()) {
                typeHistory.add(currentSteadyPositionType);
            }

            if (targetType.equals(currentSteadyPositionType)) {
                // Arms only on a change into the target, so repeated readings of the target type
                // do not post the task again.
                if (!(currentSteadyPositionType.equals(lastType))) {
                    // Now in TargetType
                    steadyPending.set(true);
                    handler.postDelayed(typeCheckTask, steadyMonitoringPeriodMillis);
                }
            } else {
                if (steadyPending.get()) {
                    handler.removeCallbacks(typeCheckTask);
                    steadyPending.set(false);
                    typeHistory.clear();
                }
            }

            // Updated on every specific-target event, null types included, so re-entering the
            // target after an unknown reading arms a new check.
            lastType = currentSteadyPositionType;
        }
    }

    /**
     * Reverse of the name match in onInclinationEvent; it returns null for a null argument or for
     * a name with no InclinationType, and the tolerance setters pass that result on.
     */
    private static InclinationEvent.InclinationType toInclinationType(SteadyPositionType steadyPositionType) {
        InclinationEvent.InclinationType exactType = null;
        if (steadyPositionType != null)
            for (InclinationEvent.InclinationType inclinationType : InclinationEvent.InclinationType.values()) {
                if (inclinationType.toString().equals(steadyPositionType.toString())) {
                    exactType = inclinationType;
                    break;
                }
            }
        return exactType;
    }


    @Override
    public void setSteadyPositionTypeDegreeTolerance(double toleranceDegrees) {
        // Tolerance applies only to the target's inclination type, so an ANY target, which is
        // judged by gravity magnitude, ignores the call.
        if (!targetType.equals(SteadyPositionType.ANY)) {
            inclinationDetector.setInclinationTypeDegreeTolerance(toInclinationType(targetType), toleranceDegrees);
        }
    }

    @Override
    public void setSteadyPositionTypeDegreeTolerance(double toleranceDegrees, double hysteresisDegrees) {
        if (!targetType.equals(SteadyPositionType.ANY)) {
            inclinationDetector.setInclinationTypeDegreeTolerance(toInclinationType(targetType), toleranceDegrees, hysteresisDegrees);
        }
    }

    @Override
    public void setCustomSteadyPosition(Map<InclinationEvent.AngleType, Double> degreeReferenceMap) {
        // Passed to the detector whatever the target is; the adapter reacts to it only through the
        // types the detector reports afterwards.
        inclinationDetector.setCustomInclination(degreeReferenceMap);
    }

    @Override
    public boolean isHoldEventSupported() {
        // Each detection fires start and stop back to back, so there is no held phase to report.
        return false;
    }

    private enum SteadyState {
        STEADY, UNKNOWN;
    }

    /**
     * Returns null for a null or empty collection; otherwise it averages the samples (a single
     * sample is used as it is) and returns STEADY when the mean is in the closed band 0.90 to
     * 1.10. For example, [0.95, 1.05] averages to 1.0 and is steady, while [1.2] is not.
     */
    private static SteadyState classifyState(Collection<Float> samples) {
        if (samples == null) {
            return null;
        }
        int n = samples.size();
        if (n == 0) {
            return null;
        }
        float sum = 0.0f;
        for (float value : samples) {
            sum += value;
        }
        if (n > 1) {
            sum /= n;
        }
        return (0.90f <= sum && sum <= 1.10f) ? SteadyState.STEADY : SteadyState.UNKNOWN;
    }

}
