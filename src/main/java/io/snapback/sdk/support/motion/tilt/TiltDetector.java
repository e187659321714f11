/*
 * Detects one chosen tilt gesture from accelerometer samples, read on the device or from a wear
 * device, and notifies listeners with a TiltEvent. resume registers the detector for samples,
 * retrying every second while a wear sensor is not yet found, and pause unregisters it. Each
 * sample then flows through onSensorEvent, which uses matchesDirection to compare an average of
 * the two newest readings with an average taken two samples earlier. A gesture starts after
 * detectionCount matching comparisons. In single mode it fires at once; in round-trip mode it
 * fires only after the same count of comparisons in the opposite direction, and each firing starts
 * a 300 ms cooldown.
 */
package io.snapback.sdk.support.motion.tilt;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import io.snapback.sdk.sensor.SnapbackSensorEvent;
import io.snapback.sdk.sensor.SnapbackSensorEventListener;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.sensor.SnapbackSensorManager.SensorLocation;
import io.snapback.sdk.sensor.SnapbackSensorManager.SensorState;
import io.snapback.sdk.sensor.wear.data.WearSensor;
import io.snapback.sdk.support.motion.gesture.GestureRecorder;
import io.snapback.sdk.support.motion.tilt.TiltEvent.TiltType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class TiltDetector implements SnapbackSensorEventListener {
	private static final String TAG = TiltDetector.class.getSimpleName();
	
	/**
	 * Defines the level of tilt motion that must be present to trigger a
	 * TiltEvent
	 */
	public static enum TiltSensitivity {
		/** Detect a large tilt motion */
		SLOW,
		/** Detect a moderate tilt motion */
		NORMAL,
		/** Detect a slight tilt motion */
		FAST
	}

	public static final TiltSensitivity DEFAULT_TILT_SENSITIVITY_VALUE = TiltSensitivity.NORMAL;
	
	public static enum TiltMode {
	    /**
	     * If this is specified, only detect a single tilt movement
	     */
	    SINGLE_TILT,
	    
	    /**
	     * If this is specified, detect a cycle of two tilt movements - moving in
	     * a direction and then moving back to the starting position
	     */
	    ROUND_TRIP_TILT
	}
	
	public static final TiltMode DEFAULT_TILT_MODE_VALUE = TiltMode.SINGLE_TILT;

	public static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_NORMAL;
	
	private SnapbackSensorManager sensorManager;
	private Sensor localSensor;
    private WearSensor wearSensor;
	private SensorLocation sensorLocation;

    /**
     * Static field: startCooldown on any instance sets it, and every instance reads it in
     * onSensorEvent.
     */
    private static boolean inCooldown = false;
    
    /**
     * paused starts true so that the first resume registers the detector; pause sets
     * pauseRequested to stop a pending wear retry from registering again.
     */
    private AtomicBoolean paused;
    private AtomicBoolean pauseRequested;

    private Set<TiltEventListener> listeners;
    private TiltType configuredTiltType;
    private TiltType tiltType;
    
    private TiltMode tiltMode;
    
    /**
     * resetCount is the number of samples a round-trip gesture may wait for its return before it
     * is dropped.
     */
    private int detectionCount, resetCount;
    /**
     * The accel, prev, prev2 and prev3 fields hold the last four samples per axis, newest first.
     * The avg fields average the newest two samples, and the olderAvg fields average the third and
     * fourth newest.
     */
    private double accelX, accelY, accelZ, prevAccelX, prevAccelY, prevAccelZ, prev2AccelX, prev2AccelY, prev2AccelZ,
            prev3AccelX, prev3AccelY, prev3AccelZ, avgX, avgY, avgZ, olderAvgX, olderAvgY, olderAvgZ,
            stepSize, reverseStepSize, tolerance;
    /**
     * The dir fields give the expected change per axis: 1 for a rise, -1 for a fall, and 0 for
     * staying inside the tolerance band. hitCount and missCount are shared by the start and return
     * phases.
     */
    private int dirX, dirY, dirZ, hitCount, missCount, reverseCount;
    private boolean matchX, matchY, matchZ, detected, gestureStarted, returnDetected;

    public TiltDetector(Context context, TiltType tiltType) {
        this(context, tiltType, DEFAULT_TILT_MODE_VALUE, DEFAULT_TILT_SENSITIVITY_VALUE,
                SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }
    
    public TiltDetector(Context context, TiltType tiltType, SensorLocation sensorLocation) {
        this(context, tiltType, DEFAULT_TILT_MODE_VALUE, DEFAULT_TILT_SENSITIVITY_VALUE, sensorLocation);
    }

    public TiltDetector(Context context, TiltType tiltType, TiltMode tiltMode) {
        this(context,tiltType, tiltMode, DEFAULT_TILT_SENSITIVITY_VALUE,
                SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }
    
    public TiltDetector(Context context, TiltType tiltType, TiltMode tiltMode, SensorLocation sensorLocation) {
        this(context, tiltType, tiltMode, DEFAULT_TILT_SENSITIVITY_VALUE, sensorLocation);
    }
    
    public TiltDetector(Context context, TiltType tiltType, TiltSensitivity sensitivity) {
        this(context, tiltType, DEFAULT_TILT_MODE_VALUE, sensitivity, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }
    
    public TiltDetector(Context context, TiltType tiltType, TiltSensitivity sensitivity, SensorLocation sensorLocation) {
        this(context, tiltType, DEFAULT_TILT_MODE_VALUE, sensitivity, sensorLocation);
    }
    
    public TiltDetector(Context context, TiltType tiltType, TiltMode tiltMode, TiltSensitivity sensitivity) {
        this(context, tiltType, tiltMode, sensitivity, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
    }
    
    public TiltDetector(Context context, TiltType tiltType, TiltMode tiltMode,
            TiltSensitivity sensitivity, SensorLocation sensorLocation) {
        this.configuredTiltType = tiltType;
        this.sensorLocation = sensorLocation;
        // A null location falls back to the default location.
        if (this.sensorLocation == null)
            this.sensorLocation = SnapbackSensorManager.DEFAULT_SENSOR_LOCATION;
        listeners = new CopyOnWriteArraySet<TiltEventListener>();
        this.tiltType = tiltType;
        paused = new AtomicBoolean(true);
        pauseRequested = new AtomicBoolean(false);
		// Only the local location looks up an accelerometer here; a wear sensor is looked up
		// later, in resume.
		if (this.sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			sensorManager = SnapbackSensorManager.getLocalSensorManager(context);
			localSensor = sensorManager.getLocalSensor(Sensor.TYPE_ACCELEROMETER);
		} else if (this.sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			sensorManager = SnapbackSensorManager.getWearSensorManager(context);
		}
		
		// Apart from resetCount and the dir fields, these starting values are overwritten by
		// setSensitivity at the end of the constructor.
		detectionCount = 3;
		resetCount = 7;
		accelX = 0;
		accelY = 0;
		accelZ = 0;

		prevAccelX = 0;
        prevAccelY = 0;
        prevAccelZ = 0;

        prev2AccelX = 0;
        prev2AccelY = 0;
        prev2AccelZ = 0;

        prev3AccelX = 0;
        prev3AccelY = 0;
        prev3AccelZ = 0;

        avgX = 0;
        avgY = 0;
        avgZ = 0;

        olderAvgX = 0;
        olderAvgY = 0;
        olderAvgZ = 0;

		stepSize = 1.5;
		reverseStepSize = 1.5;
		tolerance = 4.0;

		dirX = 0;
        dirY = 0;
        dirZ = 0;

        hitCount = 0;

        missCount = 0;

        reverseCount = 0;

        matchX = false;
        matchY = false;
        matchZ = false;

        detected = false;
        gestureStarted = false;
        returnDetected = false;

		// TILT_LEFT, for example, expects X to rise by a step, Y to fall by a step and Z to stay
		// in its band. Each _REVERSE type is the exact negation of its base type.
		switch (tiltType) {
		case TILT_LEFT:
			dirX = 1;
			dirY = -1;
			dirZ = 0;
			break;
		case TILT_RIGHT:
			dirX = -1;
			dirY = -1;
			dirZ = 0;
			break;
		case TILT_BACK:
			dirX = 0;
			dirY = -1;
			dirZ = 1;
			break;
		case TILT_FORWARD:
			dirX = 0;
			dirY = -1;
			dirZ = -1;
			break;
        case TILT_LEFT_REVERSE:
            dirX = -1;
            dirY = 1;
            dirZ = 0;
            break;
        case TILT_RIGHT_REVERSE:
            dirX = 1;
            dirY = 1;
            dirZ = 0;
            break;
        case TILT_BACK_REVERSE:
            dirX = 0;
            dirY = 1;
            dirZ = -1;
            break;
        case TILT_FORWARD_REVERSE:
            dirX = 0;
            dirY = 1;
            dirZ = 1;
            break;
        default:
			break;
		}

		// This must be set before setSensitivity is called, because setSensitivity reads tiltMode
		// to pick its table.
		this.tiltMode = tiltMode;
		setSensitivity(sensitivity);
	}

	/**
	 * A wear location reports true without checking, since the wear sensor is only requested in
	 * resume; a local location needs an accelerometer to have been found.
	 */
	public boolean sensorIsAvailable() {
		if (sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			return true;
		} else {
			if (localSensor != null) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public void resume() {
		// Cleared first so that a retry scheduled by an earlier call is allowed to proceed.
		pauseRequested.set(false);
		// If the detector is already registered, resume does nothing more.
		if (!isPaused())
			return;
		if (sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			sensorManager.registerLocalListener(this, localSensor, DEFAULT_SENSOR_DELAY_VALUE);
			paused.set(false);
		} else if (sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			SensorState sensorState;
			if (wearSensor == null) {
			    // The manager is asked only when no wear sensor is cached; a cached sensor goes
			    // straight to registering.
			    Pair<SensorState, WearSensor> response = sensorManager.getWearSensor(Sensor.TYPE_ACCELEROMETER);
			    // A null response or NOT_AVAILABLE leads to the RuntimeException below, and
			    // AVAILABLE caches the sensor. Any other state leaves the sensor uncached and ends
			    // in a retry.
			    if (response == null || response.first.equals(SensorState.NOT_AVAILABLE)) {
			        sensorState = SensorState.NOT_AVAILABLE;
			    } else {
			        if (response.first.equals(SensorState.AVAILABLE)) {
			            wearSensor = response.second;
			        }
			        sensorState = SensorState.UNKNOWN;
			    }
			} else {
			    sensorState = SensorState.AVAILABLE;
			}
			
			if (!sensorState.equals(SensorState.NOT_AVAILABLE)) {
				if (wearSensor != null) {
					sensorManager.registerWearListener(this, wearSensor, DEFAULT_SENSOR_DELAY_VALUE);
					paused.set(false);
					sensorState = SensorState.AVAILABLE;
				} else {
				    sensorState = SensorState.UNKNOWN;
				}
			}
			
			switch (sensorState) {
			case AVAILABLE:
			    break;
			case NOT_AVAILABLE:
			    throw new RuntimeException("Sensor is not available");
			// UNKNOWN schedules resume again after 1000 ms on the calling thread's Looper; the
			// retry does nothing if pause was called in between.
			case UNKNOWN:
			    // Retry later until the wear sensor is discovered or a pause is requested
			    Log.d(GestureRecorder.class.getSimpleName(), "Sensor not ready. Try again in 1.0 seconds...");
			    Handler h = new Handler();
			    h.postDelayed(new Runnable() {
			        public void run() {
			            if (pauseRequested.get()) {
			                return;
			            }
			            resume();
			        }
			    }, 1000L);
			    break;
			}
		}
	}

	public void pause() {
		// Set even when the detector is already paused, which cancels a pending wear retry that
		// has not yet registered.
		pauseRequested.set(true);
		if (isPaused()) {
			return;
		}
		if (sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			sensorManager.unregisterLocalListener(this, localSensor);
			paused.set(true);
		} else if (sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			if (wearSensor != null) {
				sensorManager.unregisterWearListener(this, wearSensor);
				paused.set(true);
			}
		}
	}
	
	public boolean isPaused() {
        return paused.get();
    }

	public void registerListener(TiltEventListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(TiltEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each listener gets its own TiltEvent, carrying the constructor's tilt type and the given
	 * time.
	 */
	private void notifyListeners(long ts) {
		for (TiltEventListener listener : listeners) {
			listener.onTilt(new TiltEvent(tiltType, ts));
		}
	}

	@Override
	public void onSensorEvent(SnapbackSensorEvent event) {
		// The history shifts on every sample, during cooldown or not, so the averages stay current
		// when detection resumes.
		prev3AccelX = prev2AccelX;
        prev3AccelY = prev2AccelY;
        prev3AccelZ = prev2AccelZ;

		prev2AccelX = prevAccelX;
        prev2AccelY = prevAccelY;
        prev2AccelZ = prevAccelZ;

		prevAccelX = accelX;
        prevAccelY = accelY;
        prevAccelZ = accelZ;

		accelX = event.getValues()[0];
        accelY = event.getValues()[1];
        accelZ = event.getValues()[2];

		avgX = (accelX + prevAccelX) / 2;
        avgY = (accelY + prevAccelY) / 2;
        avgZ = (accelZ + prevAccelZ) / 2;

		// For example, samples 1, 2, 3 and 4 in arrival order give an avg of 3.5 and an olderAvg
		// of 1.5 on the last sample. The history starts at zero, so the first three samples are
		// compared against zeros.
		olderAvgX = (prev3AccelX + prev2AccelX) / 2;
        olderAvgY = (prev3AccelY + prev2AccelY) / 2;
        olderAvgZ = (prev3AccelZ + prev2AccelZ) / 2;

        // During cooldown any started gesture is dropped, but hitCount and missCount are kept.
        if (inCooldown) {
            gestureStarted = false;
            returnDetected = false;
            detected = false;
        } else {
            detected = false;
            returnDetected = false;
    		// Hits need not be consecutive: the gesture starts once hitCount reaches
    		// detectionCount, and every fourth miss clears both counts. With detectionCount 3, the
    		// three hits must therefore come before misses reach four.
    		if (!gestureStarted) {
    			if (matchesDirection(dirX, dirY, dirZ)) {
    				hitCount++;
    			} else {
    				missCount++;
    			}
    			// missCount is not cleared here, so misses from this phase carry over into the
    			// return phase.
    			if (hitCount == detectionCount) {
    				hitCount = 0;
    				gestureStarted = true;
    				Log.d(TAG, configuredTiltType + " gesture detected");
    			}
    			if (missCount == 4) {
    				hitCount = 0;
    				missCount = 0;
    			}
    		}
    		// This also runs on the sample that just started the gesture, so a single-tilt gesture
    		// fires on that same sample.
    		if (gestureStarted) {
    			if (tiltMode.equals(TiltMode.ROUND_TRIP_TILT)) {
    			    Log.d(TAG, configuredTiltType + " gesture wrong!");
    				// The round trip looks for the negated directions and counts into the same
    				// hitCount and missCount as the start phase.
    				if (matchesDirection(-1 * dirX, -1 * dirY, -1 * dirZ)) {
    				    hitCount++;
    				} else {
    				    missCount++;
    				}
    				if (hitCount == detectionCount) {
    				    hitCount = 0;
    				    returnDetected = true;
    				}
    				if (missCount == 4) {
    				    hitCount = 0;
    				    missCount = 0;
    				}
    				
    				if (returnDetected) {
    				    startCooldown();
    					detected = true;
    					gestureStarted = false;
    					returnDetected = false;
    					reverseCount = 0;
    				} else {
    					// reverseCount counts samples without a completed return, and reaching
    					// resetCount (7) abandons the gesture. The sample that started the gesture
    					// counts as the first.
    					reverseCount++;
    				}
    				if (reverseCount == resetCount) {
    					reverseCount = 0;
    					gestureStarted = false;
    				}
    				
    			} else {
                    Log.d(TAG, configuredTiltType + " gesture right!");
    			    detected = true;
                    gestureStarted = false;
                    startCooldown();
    			}
    		}
        }

		// Listeners get wall-clock time from System.currentTimeMillis, not the sensor event's
		// time.
		if (detected) {
			notifyListeners(System.currentTimeMillis());
		}
	}

	/**
	 * Uses the current tiltMode, so it can be called after construction. Single-mode NORMAL needs
	 * 3 matching comparisons with steps of 1.0, while round-trip NORMAL needs 2 per phase;
	 * tolerance is 4.0 in every case. A null sensitivity throws NullPointerException from the
	 * switch.
	 */
	public void setSensitivity(TiltSensitivity sensitivity) {
	    if (tiltMode.equals(TiltMode.ROUND_TRIP_TILT)) {
    		switch (sensitivity) {
    		case SLOW:
                detectionCount = 3;
                stepSize = 1.0;
                reverseStepSize = 1.0;
                tolerance = 4.0;
    			break;
    		case NORMAL:
    			detectionCount = 2;
    			stepSize = 1.0;
    			reverseStepSize = 1.0;
    			tolerance = 4.0;
    			break;
    		case FAST:
                detectionCount = 2;
                stepSize = 0.5;
                reverseStepSize = 0.5;
                tolerance = 4.0;
    			break;
    		}
	    } else {
	        switch (sensitivity) {
            case SLOW:
                detectionCount = 4;
                stepSize = 1.0;
                reverseStepSize = 1.0;
                tolerance = 4.0;
                break;
            case NORMAL:
                detectionCount = 3;
                stepSize = 1.0;
                reverseStepSize = 1.0;
                tolerance = 4.0;
                break;
            case FAST:
                detectionCount = 2;
                stepSize = 1.0;
                reverseStepSize = 1.0;
                tolerance = 4.0;
                break;
            }
	    }
	}

	/**
	 * Compares which stepSize bucket each value falls into, so small rises inside one bucket do
	 * not count. With a step of 1.0, going from 2.9 to 3.2 counts (bucket 2 to 3), but going from
	 * 3.1 to 3.8 does not.
	 */
	private boolean isGreaterStep(double latest, double older) {
		if (Math.floor(latest / stepSize) > Math.floor(older / stepSize))
			return true;
		else
			return false;
	}

	/**
	 * Mirror of isGreaterStep using reverseStepSize. Math.floor rounds negatives down, so -0.2
	 * falls in bucket -1 and 0.2 falls in bucket 0.
	 */
	private boolean isLessStep(double latest, double older) {
		if (Math.floor(latest / reverseStepSize) < Math.floor(older / reverseStepSize))
			return true;
		else
			return false;
	}

	/**
	 * Compares bands of absolute value, so sign is ignored. With a tolerance of 4.0, 5.0 and -7.9
	 * share band 1, while 3.9 and 4.1 do not.
	 */
	private boolean isSameStep(double latest, double older) {
		if (Math.floor(Math.abs(latest / tolerance)) == Math.floor(Math.abs(older / tolerance))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * All three axes must match. The match fields are reset first, so a result from an earlier
	 * call cannot carry over.
	 */
	private boolean matchesDirection(int dirX, int dirY, int dirZ) {
		matchX = false;
		matchY = false;
		matchZ = false;

		switch (dirX) {
		case 0:
			matchX = isSameStep(this.avgX, this.olderAvgX);
			break;
		case 1:
			matchX = isGreaterStep(this.avgX, this.olderAvgX);
			break;
		case -1:
			matchX = isLessStep(this.avgX, this.olderAvgX);
			break;
		default:
			break;
		}

		switch (dirY) {
		case 0:
			matchY = isSameStep(this.avgY, this.olderAvgY);
			break;
		case 1:
			matchY = isGreaterStep(this.avgY, this.olderAvgY);
			break;
		case -1:
			matchY = isLessStep(this.avgY, this.olderAvgY);
			break;
		default:
			break;
		}

		switch (dirZ) {
		case 0:
			matchZ = isSameStep(this.avgZ, this.olderAvgZ);
			break;
		case 1:
			matchZ = isGreaterStep(this.avgZ, this.olderAvgZ);
			break;
		case -1:
			matchZ = isLessStep(this.avgZ, this.olderAvgZ);
			break;
		default:
			break;
		}

		if (matchX && matchY && matchZ)
			return true;
		else
			return false;
	}
	
	/**
	 * The Runnable is posted on the calling thread's Looper and clears the flag after 300 ms.
	 */
	private void startCooldown() {
	    inCooldown = true;
	    Handler h = new Handler();
	    h.postDelayed(new Runnable() {
            @Override
            public void run() {
                inCooldown = false;
            }
        }, 300L);
	}
}
