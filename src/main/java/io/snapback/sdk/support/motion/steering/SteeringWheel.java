/*
 * Converts the gamma angle of inclination readings into steering values and pushes them to
 * registered listeners as SteeringWheelEvents. start registers this wheel with its
 * InclinationDetector and resumes it, after which each reading arrives in onInclinationEvent; stop
 * pauses the detector and unregisters the wheel. Gamma is floored to a whole degree and a repeat
 * of the last whole degree is ignored. Only angles within the configured amplitude of 0 or 180
 * degrees yield a value, which is then scaled by that amplitude.
 */
package io.snapback.sdk.support.motion.steering;

import android.content.Context;

import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.sensor.SnapbackSensorManager.SensorLocation;
import io.snapback.sdk.support.motion.inclination.InclinationDetector;
import io.snapback.sdk.support.motion.inclination.InclinationEvent;
import io.snapback.sdk.support.motion.inclination.InclinationEvent.AngleType;
import io.snapback.sdk.support.motion.inclination.InclinationEventListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SteeringWheel implements InclinationEventListener {
	public static final int DEFAULT_MAX_STEERING_AMPLITUDE = 45;
	
	private InclinationDetector inclinationDetector;
	/**
	 * The four limits are the window edges in degrees on a 0-360 scale, fixed at construction from
	 * the amplitude; with 45 they are 315, 45, 135 and 225.
	 */
	private int maxSteeringAmplitude, leftLimit, rightLimit, reverseLowLimit, reverseHighLimit;
	/**
	 * Last floored gamma that was processed; it stays null until the first reading that has a
	 * gamma, so that reading is always handled.
	 */
	private Double lastGamma;
	
	private Set<SteeringWheelListener> listeners;

	public SteeringWheel(Context context) {
		this(context, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, DEFAULT_MAX_STEERING_AMPLITUDE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	public SteeringWheel(Context context, SensorLocation sensorLocation) {
		this(context, InclinationDetector.DEFAULT_SENSOR_DELAY_VALUE, DEFAULT_MAX_STEERING_AMPLITUDE, sensorLocation);
	}

	public SteeringWheel(Context context, int delay) {
		this(context, delay, DEFAULT_MAX_STEERING_AMPLITUDE, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	public SteeringWheel(Context context, int delay, SensorLocation sensorLocation) {
		this(context, delay, DEFAULT_MAX_STEERING_AMPLITUDE, sensorLocation);
	}
	
	public SteeringWheel(Context context, int delay, int maxSteeringAmplitude) {
		this(context, delay, maxSteeringAmplitude, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	public SteeringWheel(Context context, int delay, int maxSteeringAmplitude, SensorLocation sensorLocation) {
		// Amplitudes outside (0, 90] are refused with an IllegalStateException before any field or
		// detector is set up.
		if (maxSteeringAmplitude <= 0 || maxSteeringAmplitude > 90) {
			throw new IllegalStateException("steeringAmplitude must be in (0, 90]");
		}
		this.maxSteeringAmplitude = maxSteeringAmplitude;
		this.leftLimit = 0 - this.maxSteeringAmplitude + 360;
		this.rightLimit = 0 + this.maxSteeringAmplitude;
		this.reverseLowLimit = 180 - this.maxSteeringAmplitude;
		this.reverseHighLimit = 180 + this.maxSteeringAmplitude;
		// A copy-on-write set lets listeners register or unregister while an event is being
		// delivered, and it ignores a listener that is added twice.
		listeners = new CopyOnWriteArraySet<SteeringWheelListener>();
		lastGamma = null;
		inclinationDetector = new InclinationDetector(context, delay, sensorLocation);
		inclinationDetector.notifyUnknownInclinations(true);
	}

	public boolean sensorIsAvailable() {
		return inclinationDetector.sensorIsAvailable();
	}
	
	/**
	 * Registers before resuming, so the wheel is already listening by the time the detector
	 * resumes.
	 */
	public void start() {
		inclinationDetector.registerListener(this);
		inclinationDetector.resume();
	}

	/**
	 * Runs in the reverse order of start: the detector is paused before this wheel is removed from
	 * it.
	 */
	public void stop() {
		inclinationDetector.pause();
		inclinationDetector.unregisterListener(this);
	}
	
	public void registerListener(SteeringWheelListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(SteeringWheelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onInclinationEvent(InclinationEvent event) {
	    long ts = event.getTimestamp();
	    Map<AngleType,Double> angles = event.getAngles();
	    Double gamma = angles.get(AngleType.GAMMA);
	    Double value = null;
	    // Readings without a gamma angle are ignored entirely and leave lastGamma unchanged.
	    if(gamma != null) {        
	        // Bucket incoming InclinationEvents into whole number events
	        gamma = Math.floor(gamma);
	        // Only a change of whole degree is processed. For example, readings of 30.2 and then
	        // 30.9 both floor to 30, so the second one sends nothing.
	        if(lastGamma == null || lastGamma.doubleValue() != gamma) {
	            // Exactly 0 or 180 degrees is the centre position and sends a value of 0.0.
	            if (gamma == 0 || gamma == 180) {
                    value = 0.0;
                } else { 
                    // The checks run in order, and a later match overwrites an earlier one.
                    // Overlaps only arise at amplitude 90, where 90 degrees ends at -1 and 270
                    // degrees ends at 1. With amplitude 45, 330 gives -30 and so -0.667, 30 gives
                    // 0.667, 150 gives -0.667 and 200 gives 0.444; 100 matches no window and sends
                    // nothing.
                    if (gamma < 360 && gamma >= leftLimit) {
                        value = gamma - 360;
                    }
                    if (gamma > 0 && gamma <= rightLimit) {
                        value = gamma;
                    }
                    if (gamma < 180 && gamma >= reverseLowLimit) {
                        value = gamma - 180;
                    }
                    if (gamma > 180 && gamma <= reverseHighLimit) {
                        value = gamma - 180;
                    }
                    if(value != null && value != 0) {
                        // Dividing by the amplitude scales values into [-1, 1]; at amplitude 45, a
                        // gamma of 45 gives exactly 1.
                        value = value / maxSteeringAmplitude;
                    }
                    if(value != null && value == 0) {
                        // Set to null so an event isn't sent
                        value = null;
                    }
                }
                // Send an event to each registered listener
                if (value != null) {
                    SteeringWheelEvent swEvent = new SteeringWheelEvent(value, ts);
                    for (SteeringWheelListener listener : listeners) {
                        listener.onSwerve(swEvent);
                    }
                }
            }
            // Recorded even when no event was sent, so an out-of-window angle also counts as the
            // last degree seen.
            lastGamma = gamma;
        }
	}

	
}
