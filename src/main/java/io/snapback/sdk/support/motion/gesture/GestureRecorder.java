package io.snapback.sdk.support.motion.gesture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import io.snapback.sdk.sensor.SnapbackSensorEvent;
import io.snapback.sdk.sensor.SnapbackSensorEventListener;
import io.snapback.sdk.sensor.SnapbackSensorManager;
import io.snapback.sdk.sensor.SnapbackSensorManager.SensorState;
import io.snapback.sdk.sensor.wear.data.WearSensor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Main class to record a gesture given to the snapback sensor manager
 * {@link SnapbackSensorManager}. It registers itself to the local sensor or
 * to the wear sensor running on wear companion. It listen to sensor changes.
 * </p>
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class GestureRecorder implements SnapbackSensorEventListener {

	/**
	 * this is u delay provided to the sensor listener registered to the local
	 * sensor. This value could be changed if necessary.
	 */
	public static final int DEFAULT_SENSOR_DELAY_VALUE = SensorManager.SENSOR_DELAY_GAME;

	private SnapbackSensorManager sensorManager;

	/**
	 * local resources
	 */
	private Sensor localSensor;

	/**
	 * wearable resources
	 */
	private WearSensor wearSensor;

	private SnapbackSensorManager.SensorLocation sensorLocation;

	// stopListening sets this and startListening clears it. The delayed wear retry checks it, so a
	// stop cancels a retry that is still pending.
	private AtomicBoolean stopRequested;

	// record related variables
	private GestureSignal recordedSignal;
	// Both flags are atomic because onSensorEvent and the delayed retry in startListening read
	// them.
	private AtomicBoolean recording;
	private AtomicBoolean listening;
	private long recordingStartMillis;
	private long recordingStopMillis;

	/**
	 * Uses
	 * {@link GestureRecorder#GestureRecorder(Context, io.snapback.sdk.sensor.SnapbackSensorManager.SensorLocation)}
	 * with {@link SnapbackSensorManager#DEFAULT_SENSOR_LOCATION}.
	 *
	 * @param context
	 */
	public GestureRecorder(Context context) {
		this(context, SnapbackSensorManager.DEFAULT_SENSOR_LOCATION);
	}

	/**
	 * Used to create a recorder that gets data from sensors in the requested
	 * 'sensorLocation' so if it is 'ANDROID_LOCAL' then it gets a local sensor,
	 * otherwise if 'ANDROID_WEAR' then it gets a sensor from the wear device
	 * with companion app installed that is currently connected.
	 * 
	 * @param context
	 * @param sensorLocation
	 *            where I want to request the sensor
	 */
	public GestureRecorder(Context context, SnapbackSensorManager.SensorLocation sensorLocation) {
		// A null location falls back to the default. Only ANDROID_LOCAL looks up an accelerometer
		// here; a null result is what sensorIsAvailable reports. The wear sensor is fetched in
		// startListening.
		this.sensorLocation = sensorLocation;
		if (this.sensorLocation == null)
			this.sensorLocation = SnapbackSensorManager.DEFAULT_SENSOR_LOCATION;

		if (this.sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_LOCAL)) {
			sensorManager = SnapbackSensorManager.getLocalSensorManager(context);
			localSensor = sensorManager.getLocalSensor(Sensor.TYPE_ACCELEROMETER);
		} else if (this.sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
			sensorManager = SnapbackSensorManager.getWearSensorManager(context);
		}

		recording = new AtomicBoolean(false);
		listening = new AtomicBoolean(false);
		stopRequested = new AtomicBoolean(false);
		recordingStartMillis = -1L;
		recordingStopMillis = -1L;
	}
	
	public boolean sensorIsAvailable() {
		// Wear always reports true, because its sensor is known only after startListening has
		// obtained it.
		if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
			// unable to tell if the sensor is available, 
			// an available sensor needs much time to be requested (time need to connect to wear)
			return true;
		}
		if (localSensor != null)
			return true;
		return false;
	}

	/**
	 * Method to start gesture recording.
	 */
	public void startRecording() {
		// Starts only while listening and not already recording, so a second call keeps the
		// current samples. The new signal is assigned before the flag is set, so onSensorEvent
		// never adds to a stale signal.
		if (isListening() && !isRecording()) {
			this.recordedSignal = new GestureSignal();
			this.recordingStartMillis = System.currentTimeMillis();
			recording.set(true);
		}
	}

	/**
	 * Method to stop gesture recording.
	 * 
	 * @return the gesture recorded between startRecording() and
	 *         stopRecording().
	 */
	public GestureSignal stopRecording() {
		if (isListening() && isRecording()) {
			// The flag is cleared first so no samples arrive after the stop time. Duration stays
			// -1 when start and stop fall in the same millisecond. If stopListening ran during a
			// recording, that recording has ended and this method returns null.
			recording.set(false);
			this.recordingStopMillis = System.currentTimeMillis();
			if (recordingStartMillis != -1 && recordingStopMillis != -1 && recordingStopMillis > recordingStartMillis)
				recordedSignal.setDurationMillis(recordingStopMillis - recordingStartMillis);
			recordingStartMillis = -1L;
			recordingStopMillis = -1L;
			
			return recordedSignal;
		}
		return null;
	}

	/**
	 * Method exposing recording status
	 * 
	 * @return true if the recorder has started the recording of gesture
	 */
	public boolean isRecording() {
		return recording.get();
	}
	
	public boolean isListening() {
		return listening.get();
	}

	/**
	 * Method to start listening to sensors changes.
	 */
	public void startListening() {
		// Cleared first, so a start that follows a stop lets the delayed wear retry run again.
		this.stopRequested.set(false);
		if (isListening())
			return;
		if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_LOCAL)) {
			sensorManager.registerLocalListener(this, localSensor, DEFAULT_SENSOR_DELAY_VALUE);
			listening.set(true);
		} else if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
			// get the sensor...
			SensorState sensorState = SensorState.UNKNOWN;
			if (wearSensor == null) {
				// The sensor is looked up once and then cached. A state other than AVAILABLE or
				// NOT_AVAILABLE leaves sensorState UNKNOWN, which schedules a retry.
				Pair<SensorState, WearSensor> resources = sensorManager.getWearSensor(Sensor.TYPE_ACCELEROMETER);
				if (resources == null)
					// is not available and will never be...
					sensorState = SensorState.NOT_AVAILABLE;
				else {
					if (resources.first.equals(SensorState.NOT_AVAILABLE))
						// wear sensor is on not available state
						sensorState = SensorState.NOT_AVAILABLE;
					else if (resources.first.equals(SensorState.AVAILABLE))
						wearSensor = resources.second;
				}
			}
			// ...and register sensor listener
			if (wearSensor != null) {
				sensorManager.registerWearListener(this, wearSensor, DEFAULT_SENSOR_DELAY_VALUE);
				this.listening.set(true);
				// set the sensor resource
				sensorState = SensorState.AVAILABLE;
			}
			// finish
			switch (sensorState) {
			case NOT_AVAILABLE: {
				// This is thrown to the caller, or from inside the retry runnable when the retry
				// runs later.
				throw new RuntimeException("Sensor is not available");
			}
			case UNKNOWN: {
				final int delay = 1000;
				Log.d(GestureRecorder.class.getSimpleName(), "Sensor not ready. Try again in " + (double) delay / 1000 + " seconds...");
				// new Handler() binds to the calling thread's Looper, so startListening needs a
				// thread that has one. Retries repeat every second until the sensor appears or
				// stopListening is called.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!stopRequested.get())
							startListening();
					}
				}, delay);
				break;
			}
			case AVAILABLE:
			default:
				break;
			}
		}
	}
	
	/**
	 * Stop to listening to sensors changes.
	 */
	public void stopListening() {
		// Set even when not listening, so it also cancels a pending wear retry.
		this.stopRequested.set(true);
		if (!isListening())
			return;
		// A recording open now ends with it, so the next startRecording begins a new signal.
		recording.set(false);
		if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_LOCAL)) {
			sensorManager.unregisterLocalListener(this, localSensor);
			listening.set(false);
		} else if (sensorLocation.equals(SnapbackSensorManager.SensorLocation.ANDROID_WEAR)) {
			if (wearSensor != null) {
				sensorManager.unregisterWearListener(this, wearSensor);
				listening.set(false);
			}
		}
	}

	@Override
	public void onSensorEvent(SnapbackSensorEvent event) {
		// Only the first three values are kept, as x, y and z, so each event must carry at least
		// three.
		if (recording.get()) {
			recordedSignal.add(event.getValues()[0], event.getValues()[1], event.getValues()[2]);
		}
	}

}
