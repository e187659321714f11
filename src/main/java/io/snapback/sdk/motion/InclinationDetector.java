package io.snapback.sdk.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.snapback.sdk.motion.InclinationEvent.InclinationType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Classifies device orientation from accelerometer samples, and from a tilt angle when the
 * magnetic sensor is also used. Nothing is detected until resume(). Listeners are notified on
 * every sample that maps to a type, not only when the type changes.
 */
public class InclinationDetector implements SensorEventListener {
	private static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_NORMAL;
	private static final boolean DEFAULT_CUSTOM_EVENTS_VALUE = false;
	private static final boolean DEFAULT_JUST_ACCEL_SENSOR_VALUE = false;
	
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor magnetic;
	private Set<InclinationEventListener> inclinationListeners;
	private float[] accelerometerValues;
	private float[] magneticValues;
	private InclinationType currentInclinationType;
	private InclinationType currentGenericInclinationType;
	private InclinationType currentCustomInclinationType;
	private Integer currentInclinationDegree;
	private int delay;
	private boolean customEvents;
	private boolean justAccelSensor;
	private boolean inPause;
	
	/**
	 * Creates a new instance of the InclinationDetector class with a default
	 * for the acquisition period set to DEFAULT_SENSOR_DELAY_VALUE and without
	 * notifying custom events
	 * 
	 * @param context
	 *            the application context
	 */
	public InclinationDetector(Context context) {
		this(context, DEFAULT_SENSOR_DELAY_VALUE,
				DEFAULT_CUSTOM_EVENTS_VALUE, DEFAULT_JUST_ACCEL_SENSOR_VALUE);
	}
	
	/**
	 * Creates a new instance of the InclinationDetector class using the given
	 * delay value and without notifying custom events
	 * 
	 * @param context
	 *            the application context
	 * @param delay
	 *            the acquisition delay for the sensor
	 */
	public InclinationDetector(Context context, int delay) {
		this(context, delay,
				DEFAULT_CUSTOM_EVENTS_VALUE, DEFAULT_JUST_ACCEL_SENSOR_VALUE);
	}
	
	/**
	 * Creates a new instance of the InclinationDetector class with a default
	 * for the acquisition period set to DEFAULT_SENSOR_DELAY_VALUE
	 * 
	 * @param context
	 *            the application context
	 * @param customEvents
	 *            true if custom events should be notified, false otherwise
	 * @param justAccelSens
	 *            true if only the accelerometer sensor should be used, false
	 *            if the magnetic field sensor should be used as well
	 */
	public InclinationDetector(Context context, boolean customEvents, boolean justAccelSens) {
		this(context, DEFAULT_SENSOR_DELAY_VALUE,
				customEvents, justAccelSens);
	}
	
	/**
	 * Sensors are looked up once. getDefaultSensor returns null when the device lacks a sensor,
	 * which sensorsIsAvailable reports. With justAccelSens, magnetic and magneticValues stay null.
	 */
	private InclinationDetector(Context context, int delay, boolean customEvents, boolean justAccelSens) {
		this.delay = delay;
		this.customEvents = customEvents;
		this.justAccelSensor = justAccelSens;
		
		// Starts paused: no sensor is registered until resume().
		this.inPause = true;
		
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		accelerometerValues = new float[3];
		
		if(!justAccelSens) {
			magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			magneticValues = new float[3];
		}
		
		// Copy-on-write set: notification iterates a snapshot, so listeners may register or
		// unregister during a callback. Adding the same listener twice has no effect.
		inclinationListeners = new CopyOnWriteArraySet<InclinationEventListener>();
		
		currentInclinationType = null;
		currentGenericInclinationType = null;
		currentCustomInclinationType = null;
		currentInclinationDegree = null;
	}
	
	/**
	 * Check if the sensors to detect device's inclination are available
	 * 
	 * @return true if the sensors to detect device's inclination are available,
	 * false otherwise
	 */
	public boolean sensorsIsAvailable() {
		// The magnetic sensor is only required when degrees are computed.
		if(justAccelSensor) {
			if(accelerometer != null) {
				return true;
			} else {
				return false;
			}
		} else {
			if(accelerometer!=null && magnetic!=null) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Register an inclination change listener
	 * 
	 * @param listener
	 *            the inclination change listener
	 */
	public void registerListener(InclinationEventListener listener) {
		inclinationListeners.add(listener);
	}
	
	/**
	 * Unregister an inclination change listener
	 * 
	 * @param listener
	 *            the inclination change listener
	 */
	public void unregisterListener(InclinationEventListener listener) {
		inclinationListeners.remove(listener);
	}
	
	private void notifyToListeners(InclinationEvent inclinationEvent) {
		for (InclinationEventListener listener : inclinationListeners) {
			listener.onInclinationEvent(inclinationEvent);
		}
	}
	
	private void notifyDegreeToListeners(DegreeEvent degreeEvent) {
		for (InclinationEventListener listener : inclinationListeners) {
			listener.onInclinationDegreeEvent(degreeEvent);
		}
	}
	
	/**
	 * Resumes the detection of the inclination of the device
	 */
	public void resume() {
		// Both sensors share this listener and delay. The magnetic sensor is skipped when only the
		// accelerometer is used.
		sensorManager.registerListener(this, accelerometer, delay);
		
		if(!justAccelSensor) {
			sensorManager.registerListener(this, magnetic, delay);
		}
		
		inPause = false;
	}
	
	/**
	 * Pause the detection of the inclination of the device
	 */
	public void pause() {
		// Removes this listener from every sensor at once. Stored values and current types are
		// kept, so the getters still report the state from before pausing.
		sensorManager.unregisterListener(this);
		
		inPause = true;
	}
	
	/**
	 * Check if the inclination detector is paused
	 * 
	 * @return return true if the inclination detector is paused, false otherwise.
	 */
	public boolean isPaused() {
		return inPause;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// nothing to do
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] dst = null;
		if(event.sensor == accelerometer) {
			dst = accelerometerValues;
		} else if(!justAccelSensor) {
			if(event.sensor == magnetic) {
				dst = magneticValues;
			}
		}
		// Keeps the latest three-axis sample of each sensor, so the magnetic branch can combine it
		// with the last accelerometer sample.
		System.arraycopy(event.values, 0, dst, 0, 3);
		
		long now = System.currentTimeMillis();
		// Classic types use the accelerometer only. A sample that matches no type sets the current
		// type to null without notifying anyone.
		if (event.sensor == accelerometer) {
			float xAccel = getXAcceleration();
			float yAccel = getYAcceleration();
			float zAccel = getZAcceleration();
			
			currentInclinationType = getInclinationType(xAccel, yAccel, zAccel);
			
			if (currentInclinationType != null) {
				notifyToListeners(new InclinationEvent(currentInclinationType, now));
			}
			
			// A classic and a custom event can both fire for one sample. Example: (0, 0, 9.8)
			// gives HORIZONTAL_FACE_UP and CUSTOM_HORIZONTAL_FACE_UP.
			if(customEvents) {
				//notify additional events
				currentCustomInclinationType = getCustomInclinationType(xAccel, yAccel, zAccel);
				
				if(currentCustomInclinationType != null) {
					notifyToListeners(new InclinationEvent(currentCustomInclinationType, now));
				}
			}
		} else if (event.sensor == magnetic) {
			// the degree is computed from both accelerometer and magnetic values
			currentInclinationDegree = getInclinationDegree();
			// The degree and generic type are updated only on magnetic samples, using the
			// accelerometer values stored before this one.
			if(currentInclinationDegree != null) {
				notifyDegreeToListeners(new DegreeEvent(currentInclinationDegree, now));
			}
			
			currentGenericInclinationType = getGenericInclinationType(currentInclinationDegree);
			if(currentGenericInclinationType != null) {
				notifyToListeners(new InclinationEvent(currentGenericInclinationType, now));
			}
		}
	}
	
	/**
	 * Null when only the accelerometer is used, or when the rotation matrix cannot be computed.
	 */
	private Integer getInclinationDegree() {
		Integer result = null;
		if(!justAccelSensor) {
			float[] rotation = new float[9];
			float[] inclination = new float[9];
			// No degree while the matrix cannot be computed, e.g. before any accelerometer sample.
			if (SensorManager.getRotationMatrix(rotation, inclination,
					accelerometerValues, magneticValues)) {
				// rotation[8] is the cosine of the angle between the device z axis and the vertical,
				// so acos yields 0 to 180 degrees. Example: 0.5 gives 60.
				result = (int) Math.round(Math.toDegrees(Math.acos(rotation[8])));
			}
		}
		return result;
	}
	
	/**
	 * Gets the current inclination of the device in degrees (0 means
	 * parallel to the ground, 180 is exactly the opposite)
	 * 
	 * @return the current inclination of the device in degree
	 */
	public Integer getCurrentInclinationDegree() {
		return currentInclinationDegree;
	}
	
	/**
	 * Gets the x-value of the device's acceleration
	 * 
	 * @return the x-value of the device's acceleration
	 */
	private float getXAcceleration() {
		return accelerometerValues[0];
	}
	
	/**
	 * Gets the y-value of the device's acceleration
	 * 
	 * @return the y-value of the device's acceleration
	 */
	private float getYAcceleration() {
		return accelerometerValues[1];
	}
	
	/**
	 * Gets the z-value of the device's acceleration
	 * 
	 * @return the z-value of the device's acceleration
	 */
	private float getZAcceleration() {
		return accelerometerValues[2];
	}
	
	/**
	 * Thresholds are in m/s², compared against gravity of about 9.81. This band leans positive:
	 * from -0.5 inclusive to 4.5 exclusive.
	 */
	private boolean isCloseToZeroPositive(double val) {
		if(-0.5 <= val && val < 4.5) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Mirror of isCloseToZeroPositive: above -4.5, up to 0.5 inclusive.
	 */
	private boolean isCloseToZeroNegative(double val) {
		if(-4.5 < val && val <= 0.5) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Strictly below 3 in magnitude. A value between 3 and 7 matches neither zero nor G, so that
	 * axis fits no classic type.
	 */
	private boolean isCloseToZero(double val) {
		if(Math.abs(val) < 3) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Strictly above 7, roughly 70 percent of gravity.
	 */
	private boolean isCloseToGPositive(double val) {
		if(val > 7) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isCloseToGNegative(double val) {
		if(val < -7) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if the device's face is up and tilted horizontally (i.e. laying on
	 * a table on its back)
	 * 
	 * @return true if the device's face is up and tilted horizontally, false
	 *         otherwise
	 */
	public boolean isHorizontalFaceUp() {
		// Uses the last stored sample, even while paused.
		return isHorizontalFaceUp(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	private boolean isHorizontalFaceUp(float xAccel, float yAccel, float zAccel) {
		if(isCloseToZero(xAccel) && isCloseToZero(yAccel) &&
				isCloseToGPositive(zAccel)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if the device's face is up and tilted horizontally with the top
	 * side slightly lowered
	 * 
	 * @return true if the device's face is up and tilted horizontally with the
	 * top side slightly lowered, false otherwise
	 */
	public boolean isCustomHorizontalFaceUp() {
		return isCustomHorizontalFaceUp(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	/**
	 * Screen up with y between -4.5 and 0.5. A level device also matches, overlapping
	 * isHorizontalFaceUp.
	 */
	private boolean isCustomHorizontalFaceUp(float xAccel, float yAccel, float zAccel) {
		if(isCloseToZero(xAccel) && isCloseToZeroNegative(yAccel) &&
				isCloseToGPositive(zAccel)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if the device's face is down and tilted horizontally (i.e. laying
	 * on a table on its screen)
	 * 
	 * @return true if the device's face is down and tilted horizontally, false
	 *         otherwise
	 */
	public boolean isHorizontalFaceDown() {
	    return isHorizontalFaceDown(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	private boolean isHorizontalFaceDown(float xAccel, float yAccel, float zAccel) {
	    if(isCloseToZero(xAccel) && isCloseToZero(yAccel) &&
	            isCloseToGNegative(zAccel)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Checks if the device's face is down and tilted horizontally with the top
	 * side slightly raised
	 * 
	 * @return true if the device's face is down and tilted horizontally with the
	 * top side slightly raised, false otherwise
	 */
	public boolean isCustomHorizontalFaceDown() {
	    return isCustomHorizontalFaceDown(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	/**
	 * Screen down with y between -0.5 and 4.5. A level device also matches, overlapping
	 * isHorizontalFaceDown.
	 */
	private boolean isCustomHorizontalFaceDown(float xAccel, float yAccel, float zAccel) {
	    if(isCloseToZero(xAccel) && isCloseToZeroPositive(yAccel) &&
	            isCloseToGNegative(zAccel)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Checks if the device is tilted vertically
	 * 
	 * @return true if the device is tilted vertically, false otherwise
	 */
	public boolean isVerticalUp() {
		return isVerticalUp(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	private boolean isVerticalUp(float xAccel, float yAccel, float zAccel) {
		if(isCloseToZero(xAccel) && isCloseToGPositive(yAccel) &&
				isCloseToZero(zAccel)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if the device is upright and slightly tilted back with the
	 * screen facing up
	 * 
	 * @return true if the device is upright and slightly tilted back, false
	 * otherwise
	 */
	public boolean isCustomVerticalUp() {
		return isCustomVerticalUp(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	/**
	 * z in [-0.5, 4.5) lets the screen lean back slightly. Exactly upright also matches,
	 * overlapping isVerticalUp.
	 */
	private boolean isCustomVerticalUp(float xAccel, float yAccel, float zAccel) {
		if(isCloseToZero(xAccel) && isCloseToGPositive(yAccel) &&
				isCloseToZeroPositive(zAccel)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if the device is tilted upside down
	 * 
	 * @return true if the device is tilted upside down, false otherwise
	 */
	public boolean isVerticalDown() {
	    return isVerticalDown(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	private boolean isVerticalDown(float xAccel, float yAccel, float zAccel) {
	    if(isCloseToZero(xAccel) && isCloseToGNegative(yAccel) &&
	            isCloseToZero(zAccel)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Checks if the device is tilted left side down
	 * 
	 * @return true if the device is tilted left side down, false otherwise
	 */
	public boolean isVerticalLeftSide() {
	    return isVerticalLeftSide(getXAcceleration(), getYAcceleration(), getZAcceleration());
	}
	
	private boolean isVerticalLeftSide(float xAccel, float yAccel, float zAccel) {
        if(isCloseToGPositive(xAccel) && isCloseToZero(yAccel) &&
                isCloseToZero(zAccel)) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
     * Checks if the device is tilted right side down
     * 
     * @return true if the device is tilted right side down, false otherwise
     */
	public boolean isVerticalRightSide() {
        return isVerticalRightSide(getXAcceleration(), getYAcceleration(), getZAcceleration());
    }
	   
    private boolean isVerticalRightSide(float xAccel, float yAccel, float zAccel) {
        if(isCloseToGNegative(xAccel) && isCloseToZero(yAccel) &&
                isCloseToZero(zAccel)) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Each classic type needs one axis beyond ±7 and the other two within ±3. So at most one check
	 * matches, and the order does not change the result. Returns null when none matches.
	 */
	private InclinationType getInclinationType(float xAccel, float yAccel, float zAccel) {
		InclinationType currentInclinationType = null;
		if(isVerticalUp(xAccel, yAccel, zAccel)) {
			currentInclinationType = InclinationType.VERTICAL_UP;
		} else if(isVerticalDown(xAccel, yAccel, zAccel)) {
			currentInclinationType = InclinationType.VERTICAL_DOWN;
		} else if(isVerticalLeftSide(xAccel, yAccel, zAccel)) {
			currentInclinationType = InclinationType.VERTICAL_LEFT_SIDE;
		} else if(isVerticalRightSide(xAccel, yAccel, zAccel)) {
			currentInclinationType = InclinationType.VERTICAL_RIGHT_SIDE;
		} else if(isHorizontalFaceUp(xAccel, yAccel, zAccel)) {
			currentInclinationType = InclinationType.HORIZONTAL_FACE_UP;
		} else if(isHorizontalFaceDown(xAccel, yAccel, zAccel)) {
			currentInclinationType = InclinationType.HORIZONTAL_FACE_DOWN;
		}
		
		return currentInclinationType;
	}
	
	/**
	 * Degree bands: 0 to 45 is FACE_UP, 46 to 134 is VERTICAL, 135 and above is FACE_DOWN.
	 * Example: 60 gives VERTICAL.
	 */
	private InclinationType getGenericInclinationType(Integer inclinationDegree) {
		if(inclinationDegree == null) {
			return null;
		}
		
		InclinationType currentGenericInclinationType = null;
		
		int intVal = inclinationDegree.intValue();
		if(intVal < 46) {
			currentGenericInclinationType = InclinationType.FACE_UP;
		} else if(intVal > 45 && intVal < 135) {
			currentGenericInclinationType = InclinationType.VERTICAL;
		} else if(intVal > 134) {
			currentGenericInclinationType = InclinationType.FACE_DOWN;
		}
		
		return currentGenericInclinationType;
	}
	
	/**
	 * The three custom checks exclude each other through the y or z axis, so their order does not
	 * matter. Returns null when none matches.
	 */
	private InclinationType getCustomInclinationType(float xAccel, float yAccel, float zAccel) {
		InclinationType currentCustomInclinationType = null;
		if(isCustomVerticalUp(xAccel, yAccel, zAccel)) {
			currentCustomInclinationType = InclinationType.CUSTOM_VERTICAL_UP;
		} else if(isCustomHorizontalFaceUp(xAccel, yAccel, zAccel)) {
			currentCustomInclinationType = InclinationType.CUSTOM_HORIZONTAL_FACE_UP;
		} else if(isCustomHorizontalFaceDown(xAccel, yAccel, zAccel)) {
			currentCustomInclinationType = InclinationType.CUSTOM_HORIZONTAL_FACE_DOWN;
		}
		
		return currentCustomInclinationType;
	}
	
	/**
	 * Gets the device's current classic inclination type
	 * 
	 * @return the device's current classic inclination type
	 */
	public InclinationType getCurrentInclinationType() {
		// Null before the first sample and after any sample that matches no classic type.
		return currentInclinationType;
	}
	
	/**
	 * Gets the device's current generic inclination type
	 * 
	 * @return the device's current generic inclination type
	 */
	public InclinationType getCurrentGenericInclinationType() {
		// Updated only on magnetic samples. Stays null when only the accelerometer is used.
		return currentGenericInclinationType;
	}
	
	/**
	 * Gets the device's current custom inclination type
	 * 
	 * @return the device's current custom inclination type
	 */
	public InclinationType getCurrentCustomInclinationType() {
		// Stays null unless custom events were enabled.
		return currentCustomInclinationType;
	}
}
