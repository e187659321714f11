/*
 * Turns accelerometer readings into shake start and stop notifications. Each sample's acceleration
 * magnitude, in units of g, is compared with a threshold above 1 g. A reading above it fires
 * SHAKE_DETECTED unless it falls within the slop time of the previous accepted one. Once no
 * reading has been accepted for the reset time, a single SHAKING_STOP follows, but only when a
 * later sample arrives, since the check runs inside onSensorEvent. Registration follows the same
 * resume and pause pattern as rotation detection, including the one-second wear sensor retry.
 */
package io.snapback.sdk.support.motion.shake;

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

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShakeDetector implements SnapbackSensorEventListener {
	private SnapbackSensorManager sensorManager;
	private Sensor sensor;
	private WearSensor wearSensor;
	private SensorLocation sensorLocation;
	
	private AtomicBoolean paused;
	private AtomicBoolean pauseRequested;
	private Set<ShakeEventListener> listeners;
	
	/**
	 * Used for local registration unless overridden; wear registration always uses this value.
	 */
	public static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_UI;
	/**
	 * The magnitude includes gravity, so a device at rest reads about 1 g. That is why every
	 * threshold and the constructor check require more than 1.
	 */
	public static final float SHAKE_THRESHOLD_GRAVITY_SOFT = 2.0f;
	public static final float SHAKE_THRESHOLD_GRAVITY_NORMAL = 2.5f;
	public static final float SHAKE_THRESHOLD_GRAVITY_HARD = 3.0f;
	
	public static final float DEFAULT_SHAKE_THRESHOLD_GRAVITY = SHAKE_THRESHOLD_GRAVITY_NORMAL;
	/**
	 * Minimum milliseconds between two SHAKE_DETECTED events. Readings inside this window are
	 * dropped entirely.
	 */
	public static final int DEFAULT_SHAKE_SLOP_TIME_MS = 100;
	/**
	 * Milliseconds without an accepted shake after which SHAKING_STOP is sent.
	 */
	public static final int DEFAULT_SHAKE_COUNT_RESET_TIME_MS = 250;
	
	private float shakeThresholdGravity;
	private int shakeSlopTimeMs;
	private int shakeCountResetTimeMs;
	private int sensorDelay;
	
	/**
	 * A value of zero lets the first above-threshold reading pass the slop check.
	 */
	private long lastShakeTime;
	/**
	 * Ensures that exactly one SHAKING_STOP follows each run of SHAKE_DETECTED events.
	 */
	private boolean shaking; 
	
	public ShakeDetector(Context context){
		this(context, DEFAULT_SENSOR_DELAY_VALUE, DEFAULT_SHAKE_THRESHOLD_GRAVITY, DEFAULT_SHAKE_SLOP_TIME_MS, DEFAULT_SHAKE_COUNT_RESET_TIME_MS, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	public ShakeDetector(Context context, SensorLocation sensorLocation){
		this(context, DEFAULT_SENSOR_DELAY_VALUE, DEFAULT_SHAKE_THRESHOLD_GRAVITY, DEFAULT_SHAKE_SLOP_TIME_MS, DEFAULT_SHAKE_COUNT_RESET_TIME_MS, sensorLocation);
	}
	
	public ShakeDetector(Context context, int sensorDelay){
		this(context,sensorDelay, DEFAULT_SHAKE_THRESHOLD_GRAVITY, DEFAULT_SHAKE_SLOP_TIME_MS, DEFAULT_SHAKE_COUNT_RESET_TIME_MS, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	public ShakeDetector(Context context, int sensorDelay, SensorLocation sensorLocation){
		this(context,sensorDelay, DEFAULT_SHAKE_THRESHOLD_GRAVITY, DEFAULT_SHAKE_SLOP_TIME_MS, DEFAULT_SHAKE_COUNT_RESET_TIME_MS, sensorLocation);
	}
	
	public ShakeDetector(Context context, int sensorDelay, float shakeThresholdGravity, int shakeSlopTimeMs, int shakeCountResetTimeMs){
		this(context,sensorDelay, shakeThresholdGravity, shakeSlopTimeMs, shakeCountResetTimeMs, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}
	
	/**
	 * All three checks run before any field is set. The threshold must exceed 1, the slop must be
	 * zero or more, and the reset time must exceed the slop.
	 */
	public ShakeDetector(Context context, int sensorDelay, float shakeThresholdGravity, int shakeSlopTimeMs, int shakeCountResetTimeMs, SensorLocation sensorLocation){
		if(shakeThresholdGravity <= 1)
			throw new IllegalStateException("shake threshold gravity must be greater than 1 g (one earth gravity unit)");
		
		if(shakeSlopTimeMs < 0)
			throw new IllegalStateException("shake slop time must be greater than 0");
		
		if(shakeCountResetTimeMs <= shakeSlopTimeMs)
			throw new IllegalStateException("shake count reset time must be greater than shake slop time");
		
		this.sensorDelay = sensorDelay;
		this.shakeThresholdGravity = shakeThresholdGravity;
		this.shakeSlopTimeMs = shakeSlopTimeMs;
		this.shakeCountResetTimeMs = shakeCountResetTimeMs;
		this.sensorLocation = sensorLocation;
		if(this.sensorLocation == null)
			this.sensorLocation = SnapbackSensorManager.DEFAULT_SENSOR_LOCATION;
		
		paused = new AtomicBoolean(true);
		if(this.sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			sensorManager = SnapbackSensorManager.getLocalSensorManager(context);
			// The result is null when the device has no accelerometer, and sensorIsAvailable then
			// reports false.
			sensor = sensorManager.getLocalSensor(Sensor.TYPE_ACCELEROMETER);
		} else if (this.sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			sensorManager = SnapbackSensorManager.getWearSensorManager(context);
		}
		
		listeners = new CopyOnWriteArraySet<>();
		lastShakeTime = 0;
		shaking = false;

		pauseRequested = new AtomicBoolean(false);
	}
	
	public boolean sensorIsAvailable(){
		if(sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			return true;
		} else if (sensor != null)
			return true;
		return false;
	}
	
	/**
	 * Called to resume listening for shake gestures.
	 */
	public void resume(){
		// Cleared before the paused check, so calling resume withdraws an earlier pause request
		// even when already running.
		pauseRequested.set(false);
		if(!isPaused())
			return;
		
		if(sensorLocation.equals(SensorLocation.ANDROID_LOCAL)) {
			sensorManager.registerLocalListener(this, sensor, sensorDelay);
			paused.set(false);
		} else if(sensorLocation.equals(SensorLocation.ANDROID_WEAR)) {
			SensorState sensorState = null;

			if(wearSensor == null) {
				Pair<SensorState, WearSensor> wearSensorData = sensorManager.getWearSensor(Sensor.TYPE_ACCELEROMETER);

				if (wearSensorData == null || wearSensorData.first.equals(SensorState.NOT_AVAILABLE)) {
					sensorState = SensorState.NOT_AVAILABLE;
				} else if(wearSensorData.first.equals(SensorState.AVAILABLE))
					wearSensor = wearSensorData.second;
			}

			// a sensor already known to be missing is not registered
			if(sensorState == null) {
				if(wearSensor != null) {
					// The constructor's sensorDelay is ignored for wear registration.
					sensorManager.registerWearListener(this, wearSensor, DEFAULT_SENSOR_DELAY_VALUE);
					paused.set(false);
					sensorState = SensorState.AVAILABLE;
				} else{
					sensorState = SensorState.UNKNOWN;
				}
			}
			switch (sensorState)
			{
				case UNKNOWN:
					Log.d(GestureRecorder.class.getSimpleName(), "Sensor not ready. Try again in 1.0 seconds...");
					// Requires a Looper on the calling thread, as with any Handler built without
					// one.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (!pauseRequested.get())
								resume();
						}
					}, 1000L);
					break;
				case NOT_AVAILABLE:
					// On a retry this is thrown from the posted Runnable rather than to the
					// original caller.
					throw new RuntimeException("Sensor is not available");
			}
		}
	}
	
	/**
	 * Called to pause listening for shake gestures.
	 */
	public void pause(){
		// Set first so that a pending wear retry is cancelled even while still unregistered.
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
	
	public boolean isPaused() {
		return paused.get();
	}

	@Override
	public void onSensorEvent(SnapbackSensorEvent e) {
		// With no listeners, samples are ignored entirely, so the shaking state and lastShakeTime
		// do not advance.
		if(listeners == null || listeners.isEmpty())
			return;
		
		float x = e.getValues()[0];
		float y = e.getValues()[1];
		float z = e.getValues()[2];
		
		// Dividing by standard gravity converts m/s² to g. For example, (20, 10, 9.81) gives about
		// (2.04, 1.02, 1.00) and a magnitude of about 2.49. That passes the soft threshold of 2.0
		// but not the normal one of 2.5.
		double xG = x / SensorManager.GRAVITY_EARTH;
		double yG = y / SensorManager.GRAVITY_EARTH;
		double zG = z / SensorManager.GRAVITY_EARTH;
		float accelG = (float) Math.sqrt(xG * xG + yG * yG + zG * zG);
		long ts = System.currentTimeMillis();
		
		if(accelG > shakeThresholdGravity){
			// With a slop of 100 and a last shake at 1000, a reading at 1050 is dropped, while one
			// at 1100 is accepted because 1100 > 1100 is false.
			if(lastShakeTime + shakeSlopTimeMs > ts)
				return;
			shaking = true;
			notifyListeners(new ShakeEvent(ShakeEvent.ShakeEventType.SHAKE_DETECTED, ts));
			lastShakeTime = ts;
		}
		
		// With a reset time of 250 and a last shake at 1000, the stop fires on the first sample
		// with a time after 1250. A shake accepted in this same call has just set lastShakeTime to
		// ts, so the check fails.
		if(shaking && lastShakeTime + shakeCountResetTimeMs < ts){
			shaking = false;
			// The time is read again here, so it can differ slightly from ts.
			notifyListeners(new ShakeEvent(ShakeEvent.ShakeEventType.SHAKING_STOP, System.currentTimeMillis()));
		}
	}
	
	/**
	 * Listeners run synchronously on the sensor-event thread; the copy-on-write set allows changes
	 * to the set during iteration.
	 */
	private void notifyListeners(ShakeEvent e){
		for (ShakeEventListener listener : listeners) 
			listener.onShake(e);
	}
	
	public void registerListener(ShakeEventListener listener){
		listeners.add(listener);
	}
	
	public void unregisterListener(ShakeEventListener listener){
		listeners.remove(listener);
	}
}
