/*
 * Detects device inclination from accelerometer samples, taken from the local Android sensor or
 * from a wear sensor reached through SnapbackSensorManager. Each sample goes through onSensorEvent
 * to the inherited getInclination and is matched against this instance's copy of the reference
 * table. The result is kept as the current type and angles and sent to registered listeners. The
 * table is the shared state: setters, readers and the sensor callback all lock on it. On entering
 * a type, its tolerance is swapped for its hysteresis value and restored on leaving, so readings
 * near a window edge don't flap. The detector starts paused; resume starts delivery and pause
 * stops it.
 */
package io.snapback.sdk.support.motion.inclination;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import io.snapback.sdk.sensor.SnapbackSensorEvent;
import io.snapback.sdk.sensor.SnapbackSensorEventListener;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.sensor.wear.data.WearSensor;
import io.snapback.sdk.support.motion.gesture.GestureRecorder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class InclinationDetector extends InclinationCalculator implements SnapbackSensorEventListener {

    public static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_FASTEST;
    public static final double DEFAULT_DEGREE_TOLERANCE = 15.0;
    /**
     * Wider window applied to a matched type while it lasts: 15 + 5 = 20 degrees.
     */
    public static final double DEFAULT_DEGREE_HYSTERESYS= DEFAULT_DEGREE_TOLERANCE + 5.0;

    private SnapbackSensorManager sensorManager;
    private Sensor localSensor;
    private WearSensor wearSensor;
    /**
     * Copy-on-write set: notification iterates a snapshot, so listeners may register or unregister
     * from inside a callback, and adding the same listener twice has no effect.
     */
    private Set<InclinationEventListener> listeners;
    private SnapbackSensorManager.SensorLocation sensorLocation;
    private int sensorDelay;
    private float[] accelValues;
    /**
     * Starts true and only turns false once a sensor listener has actually been registered.
     */
    private AtomicBoolean paused;
    private boolean notifyUnknown;
    private InclinationEvent.InclinationType previousType;
    private InclinationEvent.InclinationType currentType;
    /**
     * Original tolerance and hysteresis of the type currently widened, kept to restore it when the
     * device leaves that type; both null when nothing is widened.
     */
    private Double previousTolerance;
    private Double previousHysteresis;
    private Map<InclinationEvent.AngleType, Double> currentAngles;
    private Pair<InclinationEvent.InclinationType, Map<InclinationEvent.AngleType, Double>> currentInclination;
    /**
     * Maps each type to its reference angles and a (tolerance, hysteresis) pair; a null value or
     * null angle map means the type is never matched. Also serves as the lock for all access.
     */
    private Map<InclinationEvent.InclinationType, Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>>> inclinations;
    private static final Map<InclinationEvent.InclinationType, Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>>> defaultInclinations;
    /**
     * Set by pause and cleared by resume; a pending wear retry checks it and gives up if pause was
     * called in the meantime.
     */
    private AtomicBoolean pauseRequested;

    static {
        // LinkedHashMap keeps insertion order, which is the order getInclination tries types in.
        defaultInclinations = new LinkedHashMap<>();

        // Custom
        defaultInclinations.put(InclinationEvent.InclinationType.CUSTOM, null);
        // Vertical up
        Map<InclinationEvent.AngleType, Double> angles;
        angles = new LinkedHashMap<>();
        // By the calculator's formulas, positive y with x and z near zero gives ALPHA = atan2(y,
        // 0) = 90 and GAMMA = atan2(y, 0) = 90.
        angles.put(InclinationEvent.AngleType.ALPHA, 90.0);
        angles.put(InclinationEvent.AngleType.GAMMA, 90.0);
        defaultInclinations.put(InclinationEvent.InclinationType.VERTICAL_UP, new Pair<>(angles, new Pair<>(DEFAULT_DEGREE_TOLERANCE, DEFAULT_DEGREE_HYSTERESYS)));

        // Vertical down
        angles = new LinkedHashMap<>();
        angles.put(InclinationEvent.AngleType.ALPHA, 270.0);
        angles.put(InclinationEvent.AngleType.GAMMA, 270.0);
        defaultInclinations.put(InclinationEvent.InclinationType.VERTICAL_DOWN, new Pair<>(angles, new Pair<>(DEFAULT_DEGREE_TOLERANCE, DEFAULT_DEGREE_HYSTERESYS)));
        // Horizontal face up
        angles = new LinkedHashMap<>();
        // The window for 0 with tolerance 15 is 345..15, which crosses zero and uses the
        // wrap-around test.
        angles.put(InclinationEvent.AngleType.ALPHA, 0.0);
        angles.put(InclinationEvent.AngleType.BETA, 0.0);
        defaultInclinations.put(InclinationEvent.InclinationType.HORIZONTAL_FACE_UP, new Pair<>(angles, new Pair<>(DEFAULT_DEGREE_TOLERANCE, DEFAULT_DEGREE_HYSTERESYS)));
        // Horizontal face down
        angles = new LinkedHashMap<>();
        angles.put(InclinationEvent.AngleType.ALPHA, 180.0);
        angles.put(InclinationEvent.AngleType.BETA, 180.0);
        defaultInclinations.put(InclinationEvent.InclinationType.HORIZONTAL_FACE_DOWN, new Pair<>(angles, new Pair<>(DEFAULT_DEGREE_TOLERANCE, DEFAULT_DEGREE_HYSTERESYS)));

        // Vertical left side
        angles = new LinkedHashMap<>();
        // Positive x with y and z near zero gives BETA = atan2(-x, 0) = -90, normalized to 270,
        // and GAMMA = atan2(0, x) = 0; the right-side entry below is the mirror with negative x.
        angles.put(InclinationEvent.AngleType.BETA, 270.0);
        angles.put(InclinationEvent.AngleType.GAMMA, 0.0);
        defaultInclinations.put(InclinationEvent.InclinationType.VERTICAL_LEFT_SIDE, new Pair<>(angles, new Pair<>(DEFAULT_DEGREE_TOLERANCE, DEFAULT_DEGREE_HYSTERESYS)));

        // Vertical right side
        angles = new LinkedHashMap<>();
        angles.put(InclinationEvent.AngleType.BETA, 90.0);
        angles.put(InclinationEvent.AngleType.GAMMA, 180.0);
        defaultInclinations.put(InclinationEvent.InclinationType.VERTICAL_RIGHT_SIDE, new Pair<>(angles, new Pair<>(DEFAULT_DEGREE_TOLERANCE, DEFAULT_DEGREE_HYSTERESYS)));

    }

    public InclinationDetector(Context context) {
        this(context, DEFAULT_SENSOR_DELAY_VALUE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    public InclinationDetector(Context context, int sensorDelay) {
        this(context, sensorDelay, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }

    public InclinationDetector(Context context, SnapbackSensorManager.SensorLocation sensorLocation) {
        this(context, DEFAULT_SENSOR_DELAY_VALUE, sensorLocation);
    }

    public InclinationDetector(Context context, int sensorDelay, SnapbackSensorManager.SensorLocation sensorLocation) {
        super();

        this.sensorDelay = sensorDelay;
        this.sensorLocation = sensorLocation;
        // A null location falls back to the default rather than failing later on equals.
        if (this.sensorLocation == null) {
            this.sensorLocation = SnapbackSensorManager.DEFAULT_SENSOR_LOCATION;
        }

        // Per-instance copy, so setters never touch the static defaults; entries are only ever
        // replaced with new Pairs, never changed in place, so the angle maps shared with the
        // defaults stay as they are.
        this.inclinations = new LinkedHashMap<>(defaultInclinations);
        this.paused = new AtomicBoolean(true);
        this.notifyUnknown = false;

        // Local setup fetches the accelerometer now; the wear sensor is looked up in resume, where
        // its state may still be unknown and lead to a retry.
        if (this.sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_LOCAL)) {
            this.sensorManager = SnapbackSensorManager.getLocalSensorManager(context);
            this.localSensor = this.sensorManager.getLocalSensor(Sensor.TYPE_ACCELEROMETER);
        }
        else if (this.sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
            this.sensorManager = SnapbackSensorManager.getWearSensorManager(context);
        }

        this.accelValues = new float[3];
        listeners = new CopyOnWriteArraySet<>();
        currentType = null;
        previousType = null;
        previousTolerance = null;
        previousHysteresis = null;
        currentAngles = null;
        currentInclination = null;
        pauseRequested = new AtomicBoolean(false);
    }

    /**
     * When true, samples matching no type are also sent to listeners, with a null type.
     */
    public void notifyUnknownInclinations(boolean value) {
        this.notifyUnknown = value;
    }

    /**
     * Hysteresis defaults to tolerance + 5, e.g. 10 gives a 15-degree held window.
     */
    public boolean setInclinationTypeDegreeTolerance(InclinationEvent.InclinationType type, double degreeTolerance) {
        return setInclinationTypeDegreeTolerance(type, degreeTolerance, degreeTolerance + 5.0);
    }

    public boolean setInclinationTypeDegreeTolerance(InclinationEvent.InclinationType type, double degreeTolerance, double degreeHysteresis) {
        // Rejects a null type, non-positive values and hysteresis smaller than tolerance, so the
        // held window is never narrower than the entry window.
        if (type == null || degreeTolerance <= 0.0 || degreeHysteresis <= 0.0 || degreeHysteresis < degreeTolerance) {
            return false;
        }

        synchronized(inclinations) {
            Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>> inclinationDegreePair = inclinations.get(type);
            // CUSTOM before setCustomInclination, or any type without reference angles, cannot
            // take a tolerance.
            if (inclinationDegreePair == null || inclinationDegreePair.first == null) {
                // inclinations[type] not found -> no reference degrees
                return false;
            }
            Map<InclinationEvent.AngleType, Double> referenceAngles = inclinationDegreePair.first;
            // Replace tolerance and hysteresis of the inclination
            Pair<Double, Double> degrees = new Pair<>(Double.valueOf(degreeTolerance), Double.valueOf(degreeHysteresis));
            // Builds a new Pair instead of changing the old one, which keeps the static defaults
            // shared with this copy untouched.
            inclinationDegreePair = new Pair<>(referenceAngles, degrees);
            inclinations.put(type, inclinationDegreePair);
        }

        return true;
    }

    /**
     * Stores the given map as CUSTOM's reference angles with the default 15/20 tolerance,
     * replacing any earlier custom angles; null or empty input is refused with false.
     */
    public boolean setCustomInclination(Map<InclinationEvent.AngleType, Double> customReferenceAngles) {
        if (customReferenceAngles == null || customReferenceAngles.isEmpty()) {
            return false;
        }

        synchronized (inclinations) {
            // Add custom inclination
            Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>> inclinationDegreePair = new Pair<>(customReferenceAngles, new Pair<>(Double.valueOf(DEFAULT_DEGREE_TOLERANCE), Double.valueOf(DEFAULT_DEGREE_HYSTERESYS)));
            inclinations.put(InclinationEvent.InclinationType.CUSTOM, inclinationDegreePair);
        }

        return true;
    }

    public Map<InclinationEvent.AngleType, Double> getDegreesForEvent(InclinationEvent.InclinationType inclinationType) {
        synchronized (inclinations) {
            // Returns a copy of the reference angles so callers cannot change the table, or null
            // for a type with no entry value, such as an unset CUSTOM.
            Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>> inclinationDegreePair = this.inclinations.get(inclinationType);
            if (inclinationDegreePair == null) {
                return null;
            }
            Map<InclinationEvent.AngleType, Double> angles = inclinationDegreePair.first;
            return new LinkedHashMap<>(angles); // clone map
        }
    }

    /**
     * Wear reports true without checking; the real lookup happens in resume, which throws when the
     * wear sensor is not available. Local reports whether an accelerometer was found at
     * construction.
     */
    public boolean sensorIsAvailable() {
        if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
            return true;
        }
        if (localSensor != null) {
            return true;
        }
        return false;
    }

    public void registerListener(InclinationEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InclinationEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls each listener synchronously, in turn, on the thread that called onSensorEvent.
     */
    private void notifyListeners(InclinationEvent inclinationEvent) {
        for (InclinationEventListener listener : listeners) {
            listener.onInclinationEvent(inclinationEvent);
        }
    }

    public void resume() {
        // Cleared before the early return, so a retry scheduled earlier keeps going after a later
        // resume.
        pauseRequested.set(false);
        if (!isPaused()) {
            return;
        }

        if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_LOCAL)) {
            sensorManager.registerLocalListener(this, this.localSensor, this.sensorDelay);
            paused.set(false);
            return;
        }

        if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
            SnapbackSensorManager.SensorState state = SnapbackSensorManager.SensorState.UNKNOWN;
            // Caches the wear sensor once found, so later resumes reuse it without another lookup.
            if (wearSensor == null) {
                Pair<SnapbackSensorManager.SensorState, WearSensor> sensor = sensorManager.getWearSensor(Sensor.TYPE_ACCELEROMETER);
                // A null lookup counts as NOT_AVAILABLE; any other state, or AVAILABLE with no
                // sensor, leaves state UNKNOWN and leads to a retry.
                if (sensor == null || sensor.first.equals(SnapbackSensorManager.SensorState.NOT_AVAILABLE)) {
                    state = SnapbackSensorManager.SensorState.NOT_AVAILABLE;
                }
                else if (sensor.first.equals(SnapbackSensorManager.SensorState.AVAILABLE)) {
                    wearSensor = sensor.second;
                }
            }
            if (wearSensor != null) {
                sensorManager.registerWearListener(this, this.wearSensor, DEFAULT_SENSOR_DELAY_VALUE);
                paused.set(false);
                state = SnapbackSensorManager.SensorState.AVAILABLE;
            }

            switch (state) {
                case UNKNOWN:
                    Log.d(GestureRecorder.class.getSimpleName(), "Sensor not ready. Try again in 1.0 seconds...");
                    // A Handler built without arguments binds to the calling thread's Looper, so
                    // resume needs a thread that has one; the retry runs there after 1000 ms
                    // unless pause was called first.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (!pauseRequested.get()) {
                                resume();
                            }
                        }
                    }, 1000L);
                    break;
                case NOT_AVAILABLE:
                    // Unchecked, so it propagates out of resume, or out of the delayed retry on
                    // the Handler's thread.
                    throw new RuntimeException("Sensor is not available");
                case AVAILABLE:
                    break;
                default:
                    break;
            }

        }
    }

    public void pause() {
        // Set before the early return so a pending wear retry is cancelled even when the detector
        // never started.
        pauseRequested.set(true);
        if (isPaused()) {
            return;
        }

        if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_LOCAL)) {
            sensorManager.unregisterLocalListener(this, localSensor);
            paused.set(true);

        } else if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
            if (wearSensor != null) {
                sensorManager.unregisterWearListener(this, wearSensor);
                paused.set(true);
            }
        }
    }

    public boolean isPaused() {
        return paused.get();
    }

    @Override
    public void onSensorEvent(SnapbackSensorEvent event) {
        // Requires at least three values; only x, y and z are read, into a reused buffer.
        System.arraycopy(event.getValues(), 0, accelValues, 0, 3);

        // Wall-clock milliseconds taken when the sample is processed.
        long now = System.currentTimeMillis();
        final float xAccel = accelValues[0];
        final float yAccel = accelValues[1];
        final float zAccel = accelValues[2];

        Pair<InclinationEvent.InclinationType, Map<InclinationEvent.AngleType, Double>> inclination;
        // Locked so a setter called from another thread cannot replace entries while
        // getInclination iterates the map.
        synchronized (inclinations) {
            inclination = getInclination(xAccel, yAccel, zAccel, inclinations);
        }

        // getInclination returns null only for a null or empty table; the current type and angles
        // keep their last values in that case.
        if (inclination == null) {
            currentInclination = null;
            return;
        }

        currentType = inclination.first;
        currentAngles = inclination.second;
        currentInclination = new Pair<>(currentType, currentAngles);

        if (currentType != null) {

            // Sent for every sample while a type holds, not only when the type changes.
            InclinationEvent inclinationEvent = new InclinationEvent(currentType, currentAngles, new float[]{xAccel, yAccel, zAccel}, now);
            notifyListeners(inclinationEvent);
            
            // Runs once per change of type. Example: VERTICAL_UP is entered with ALPHA and GAMMA
            // inside 75..105; its tolerance then becomes 20, so it holds until an angle leaves
            // 70..110, and leaving it restores 15/20.
            if (previousType != currentType) {

                // Restore previous inclination tolerance
                if (previousType != null && previousTolerance != null && previousHysteresis != null) {
                    setInclinationTypeDegreeTolerance(previousType, previousTolerance.doubleValue(), previousHysteresis.doubleValue());
                    previousTolerance = null;
                    previousHysteresis = null;
                }

                // Widen current inclination tolerance to its hysteresis while the inclination lasts
                Pair<Double, Double> currentToleranceAndHysteresis = getDegreeTolerances(currentType);
                if (currentToleranceAndHysteresis != null && currentToleranceAndHysteresis.first != null && currentToleranceAndHysteresis.second != null) {
                    if (currentToleranceAndHysteresis.first != currentToleranceAndHysteresis.second) {
                        previousTolerance = currentToleranceAndHysteresis.first;
                        previousHysteresis = currentToleranceAndHysteresis.second;
                        // Tolerance and hysteresis both become the hysteresis value, e.g. (15, 20)
                        // becomes (20, 20), while the saved originals wait for the restore.
                        setInclinationTypeDegreeTolerance(currentType, currentToleranceAndHysteresis.second.doubleValue(), currentToleranceAndHysteresis.second.doubleValue());
                    }
                }
            }

        } else {
            // notifying unknown inclination
            if (notifyUnknown) {
                InclinationEvent inclinationEvent = new InclinationEvent(null, currentAngles, new float[]{xAccel, yAccel, zAccel}, now);
                notifyListeners(inclinationEvent);
            }

            // Restore previous inclination tolerance
            if (previousType != null && previousTolerance != null && previousHysteresis != null) {
                setInclinationTypeDegreeTolerance(previousType, previousTolerance.doubleValue(), previousHysteresis.doubleValue());
                previousTolerance = null;
                previousHysteresis = null;
            }
        }

        // Updated after both branches so the next sample detects a change of type, including a
        // move to or from null.
        previousType = currentType;
    }

    /**
     * Returns (tolerance, hysteresis) for a type, or null when the type has no entry value.
     */
    private Pair<Double, Double> getDegreeTolerances(InclinationEvent.InclinationType type) {
        if (type == null) {
            return null;
        }

        synchronized (inclinations) {
            Pair<Map<InclinationEvent.AngleType, Double>, Pair<Double, Double>> currentInclinationPair = inclinations.get(type);
            if (currentInclinationPair == null) {
                return null;
            }
            return currentInclinationPair.second;
        }
    }

    public boolean isHorizontalFaceUp() {
        return isCurrentType(InclinationEvent.InclinationType.HORIZONTAL_FACE_UP);
    }

    public final boolean isHorizontalFaceDown() {
        return isCurrentType(InclinationEvent.InclinationType.HORIZONTAL_FACE_DOWN);
    }

    public boolean isVerticalUp() {
        return isCurrentType(InclinationEvent.InclinationType.VERTICAL_UP);
    }

    public boolean isVerticalDown() {
        return isCurrentType(InclinationEvent.InclinationType.VERTICAL_DOWN);
    }

    public boolean isVerticalLeftSide() {
        return isCurrentType(InclinationEvent.InclinationType.VERTICAL_LEFT_SIDE);
    }

    public boolean isVerticalRightSide() {
        return isCurrentType(InclinationEvent.InclinationType.VERTICAL_RIGHT_SIDE);
    }

    /**
     * Compares with the type from the latest sample; currentType is null before the first sample
     * or when no type matched, so then every check is false.
     */
    private boolean isCurrentType(InclinationEvent.InclinationType type) {
        if (type == null) {
            return false;
        }
        return type.equals(currentType);
    }

    public InclinationEvent.InclinationType getCurrentInclinationType() {
        return currentType;
    }

    public Map<InclinationEvent.AngleType, Double> getCurrentAnglesDegrees() {
        // Returns the map held by the detector itself; each new sample replaces it with a fresh
        // map, and the same map goes out in that sample's event.
        return currentAngles;
    }

    public Pair<InclinationEvent.InclinationType, Map<InclinationEvent.AngleType, Double>> getCurrentInclination() {
        // Null before the first sample and after a sample for which getInclination returned null.
        return currentInclination;
    }
}
