/*
 * Turns gyroscope readings into per-axis rotation events. For each axis, samples whose absolute
 * speed exceeds the threshold are buffered. The next sample at or below the threshold ends the
 * burst, and the sign of the larger-magnitude extreme becomes the direction sent to every
 * registered listener. resume registers with the local or wear sensor manager chosen at
 * construction, and pause unregisters. The two share the paused and pauseRequested flags, so a
 * pending one-second wear retry is dropped once pause has been called.
 */
package io.snapback.sdk.support.motion.rotation;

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
import io.snapback.sdk.support.motion.rotation.RotationEvent.RotationAxis;
import io.snapback.sdk.support.motion.rotation.RotationEvent.RotationType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class RotationDetector implements SnapbackSensorEventListener {
	private SnapbackSensorManager sensorManager;
	private Sensor sensor;
	private WearSensor wearSensor;
	private SensorLocation sensorLocation;
	
	/**
	 * True while not registered for sensor events. It starts true so that the first resume
	 * performs the registration.
	 */
	private AtomicBoolean paused;
	/**
	 * Records the caller's latest intent. The delayed retry in resume reads it so that a pause
	 * issued while waiting for the wear sensor cancels the retry.
	 */
	private AtomicBoolean pauseRequested;
	
	/**
	 * Reused three-element buffer holding the x, y and z values of the current event.
	 */
	private float[] sensorValues;
	
	private Set<RotationEventListener> listeners;
	
	public static final float DEFAULT_ROTATION_SPEED_THRESHOLD = 2.5f;
	/**
	 * Must be strictly positive (checked in the constructor). It is compared with the absolute
	 * speed, so one value serves both directions.
	 */
	private float rotationSpeedThreshold;
	
	public static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_FASTEST;
	private int sensorDelay;
	
	/**
	 * Holds one buffer per axis with the speeds of the burst in progress. Each buffer is emptied
	 * when its burst ends and on every resume.
	 */
	private Map<RotationAxis, LinkedList<Float>> axisSpeeds;
	
	public RotationDetector(Context context){
		this(context, DEFAULT_SENSOR_DELAY_VALUE, DEFAULT_ROTATION_SPEED_THRESHOLD, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	public RotationDetector(Context context, SensorLocation sensorLocation){
		this(context, DEFAULT_SENSOR_DELAY_VALUE, DEFAULT_ROTATION_SPEED_THRESHOLD, sensorLocation);
	}
	
	public RotationDetector(Context context, int sensorDelay, float rotationSpeedThreshold){
		this(context,sensorDelay, rotationSpeedThreshold, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	/**
	 * A null location falls back to the default. A threshold of zero or less is rejected with
	 * IllegalArgumentException.
	 */
	public RotationDetector(Context context, int sensorDelay, float rotationSpeedThreshold, SensorLocation sensorLocation){
		this.sensorDelay = sensorDelay;
		this.rotationSpeedThreshold = rotationSpeedThreshold;
		this.sensorLocation = sensorLocation;
		if(this.sensorLocation == null)
			this.sensorLocation = SnapbackSensorManager.DEFAULT_SENSOR_LOCATION;
		
		if(rotationSpeedThreshold <= 0)
			throw new IllegalArgumentException("rotation speed threshold must be graten than zero");
		
		paused = new AtomicBoolean(true);
		pauseRequested = new AtomicBoolean(false);
		
		if(this.sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			sensorManager = SnapbackSensorManager.getLocalSensorManager(context);
			// The result is null when the device has no gyroscope, and sensorIsAvailable then
			// reports false.
			sensor = sensorManager.getLocalSensor(Sensor.TYPE_GYROSCOPE);
		} else if (this.sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			// No wear sensor is looked up here; resume fetches and caches it on first use.
			sensorManager = SnapbackSensorManager.getWearSensorManager(context);
		}
		
		sensorValues = new float[3];
		
		listeners = new CopyOnWriteArraySet<>();
		axisSpeeds = new HashMap<>();
		axisSpeeds.put(RotationAxis.X, new LinkedList<Float>());
		axisSpeeds.put(RotationAxis.Y, new LinkedList<Float>());
		axisSpeeds.put(RotationAxis.Z, new LinkedList<Float>());
	}
	
	/**
	 * Wear is reported as available without any check, because the wear sensor is only resolved in
	 * resume, which can still throw.
	 */
	public boolean sensorIsAvailable(){
		if(sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			return true;
		} else if (sensor != null)
			return true;
		return false;
	}
	
	public boolean isPaused() {
		return paused.get();
	}
	
	/**
	 * Called to resume listening for rotation gestures.
	 */
	public void resume(){
		// Cleared before the paused check, so calling resume withdraws an earlier pause request
		// even when already running.
		pauseRequested.set(false);
		if(!isPaused())
			return;
		
		if(sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			// Drops partial bursts left from before the pause so they are not merged with new
			// samples.
			axisSpeeds.get(RotationAxis.X).clear();
			axisSpeeds.get(RotationAxis.Y).clear();
			axisSpeeds.get(RotationAxis.Z).clear();

			sensorManager.registerLocalListener(this, sensor, sensorDelay);
			paused.set(false);
		} else if(sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			SensorState sensorState = null;

			// The lookup repeats on each resume until a sensor is obtained; after that the cached
			// one is reused.
			if(wearSensor == null) {
				Pair<SensorState, WearSensor> wearSensorData = sensorManager.getWearSensor(Sensor.TYPE_GYROSCOPE);

				// A null result or NOT_AVAILABLE is treated as final. Any other state besides
				// AVAILABLE leaves wearSensor null, which leads to UNKNOWN and a retry.
				if (wearSensorData == null || wearSensorData.first.equals(SensorState.NOT_AVAILABLE)) {
					sensorState = SensorState.NOT_AVAILABLE;
				} else if(wearSensorData.first.equals(SensorState.AVAILABLE))
					wearSensor = wearSensorData.second;
			}

			// a sensor already known to be missing is not registered
			if(sensorState == null) {
				if(wearSensor != null) {
					axisSpeeds.get(RotationAxis.X).clear();
					axisSpeeds.get(RotationAxis.Y).clear();
					axisSpeeds.get(RotationAxis.Z).clear();

					// Wear registration always uses DEFAULT_SENSOR_DELAY_VALUE, not the
					// sensorDelay given to the constructor.
					sensorManager.registerWearListener(this, wearSensor, DEFAULT_SENSOR_DELAY_VALUE);
					paused.set(false);
					sensorState = SensorState.AVAILABLE;
				} else{
					sensorState = SensorState.UNKNOWN;
				}
			}
			// AVAILABLE needs no action here, so it matches no case.
			switch (sensorState)
			{
				case UNKNOWN:
					Log.d(GestureRecorder.class.getSimpleName(), "Sensor not ready. Try again in 1.0 seconds...");
					// new Handler() binds to the calling thread's Looper, so on this path resume
					// must run on a thread that has one, such as the main thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Keeps retrying every second until the sensor is found or reported
							// missing, unless pause was called meanwhile.
							if (!pauseRequested.get())
								resume();
						}
					}, 1000L);
					break;
				case NOT_AVAILABLE:
					// On a retry this is thrown from the posted Runnable on the handler's thread,
					// not to the original caller of resume.
					throw new RuntimeException("Sensor is not available");
			}
		}
	}
	
	/**
	 * Called to pause listening for rotation gestures.
	 */
	public void pause(){
		// Set before the paused check, so a pending wear retry is cancelled even if registration
		// never happened.
		pauseRequested.set(true);
		if(isPaused())
			return;
		
		if(sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			sensorManager.unregisterLocalListener(this, sensor);
			paused.set(true);
		} else if (sensorLocation.equals(SensorLocation.ANDROID_WEAR) && wearSensor != null) {
			sensorManager.unregisterWearListener(this, wearSensor);
			paused.set(true);
		}
	}
	
	public void registerListener(RotationEventListener listener){
		listeners.add(listener);
	}
	
	public void unregisterListener(RotationEventListener listener){
		listeners.remove(listener);
	}
	
	@Override
	public void onSensorEvent(SnapbackSensorEvent event) {
		// Events carry the wall-clock arrival time rather than the sensor event's own timestamp.
		long ts = System.currentTimeMillis();
		// copy the event values into the reused buffer
		System.arraycopy(event.getValues(), 0, sensorValues, 0, 3);
		
		float xSpeed = sensorValues[0];
		float ySpeed = sensorValues[1];
		float zSpeed = sensorValues[2];
		
		// The axes are evaluated independently, so one sample can end bursts on several axes and
		// fire up to three events.
		detectRotation(RotationAxis.X, xSpeed, ts);
		detectRotation(RotationAxis.Y, ySpeed, ts);
		detectRotation(RotationAxis.Z, zSpeed, ts);
	}
	
	/**
	 * Example with threshold 2.5 and X samples 3.0, -4.0, 1.0. The first two are buffered, and 1.0
	 * ends the burst with max 3.0 and min -4.0. Since 4.0 > 3.0, a NEGATIVE event fires. A
	 * below-threshold sample with an empty buffer does nothing.
	 */
	private void detectRotation(RotationAxis rAxis, float axisValue, long ts){
		LinkedList<Float> speeds = axisSpeeds.get(rAxis);
		RotationType rType = null;
		if(Math.abs(axisValue) > rotationSpeedThreshold){
			speeds.add(axisValue);
			return;
		} else if (!speeds.isEmpty()){
			// Both start at zero, so a burst of only positive speeds leaves min at 0 and yields
			// POSITIVE.
			float max = 0.0f;
			float min = 0.0f;

			for (Float speed : speeds)
			{
				if (speed < 0f)
					min = Math.min(min, speed);
				else if (speed > 0f)
					max = Math.max(max, speed);
			}
			
			// When the magnitudes are equal, rType stays null: no event fires, but the buffer is
			// still cleared.
			if(Math.abs(min) > max)
				rType = RotationType.NEGATIVE;
			else if(Math.abs(min) < max)
				rType = RotationType.POSITIVE;
		}
		
		if(rType != null){
			// The timestamp is that of the sample that ended the burst, not the burst's start.
			RotationEvent re = new RotationEvent(rType, rAxis, ts);
			// The copy-on-write set lets listeners register or unregister during dispatch without
			// a ConcurrentModificationException.
			for (RotationEventListener listener : listeners) 
				listener.onRotationEvent(re);
		}
		
		// The ending sample itself is never stored, so the next burst starts empty.
		if(!speeds.isEmpty()){
			speeds.clear();
		}
	}
}
