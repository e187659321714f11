package io.snapback.sdk.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Class for misc methods (helper and other)
 *
 */
public class Util {

	/**
	 * Listens to the light sensor on its own handler thread and blocks the caller until a reading
	 * arrives. Returns the highest value seen, or -1 when there is no light sensor or the caller is
	 * interrupted while it waits.
	 */
	public static float getCurrentLightSensorValue (Context context, final int samples) {

		SensorManager sensorManager = (SensorManager) context.getSystemService (Context.SENSOR_SERVICE);
		Sensor lightSensor = sensorManager.getDefaultSensor (Sensor.TYPE_LIGHT);
		if (lightSensor != null) {
			
			HandlerThread t = new HandlerThread ("getCurrentLightSensorValue");
			t.start();
			Handler h = new Handler (t.getLooper());
			LightSampler lightSampler = new LightSampler (samples);
		
			sensorManager.registerListener (lightSampler, lightSensor, SensorManager.SENSOR_DELAY_NORMAL, h);
			float lightValue = lightSampler.awaitMaxLight();                                                                           
			// Unregistering before quitting the thread keeps callbacks off a stopped looper.
			sensorManager.unregisterListener (lightSampler);                     
			t.quit();
			return lightValue;                                                        
		}
		
		return -1f;
	}
	
	private static final class LightSampler implements SensorEventListener {

		private float maxLight;
		private int sampleCount;
		private int maxSamples;

		public LightSampler (final int samples) {

			maxSamples = samples;
			sampleCount = 0;
		}

		public final void onAccuracyChanged (Sensor sensor, int accuracy) {}

		public final synchronized void onSensorChanged (SensorEvent event) {

			sampleCount++;
			
			// Readings past maxSamples are counted but do not change maxLight.
			if (sampleCount > maxSamples) return;
			
			maxLight = Math.max (maxLight, event.values[0]);
			notify();
		}

		// waits for a sensor reading and returns the highest value seen so far
		public final synchronized float awaitMaxLight() {

			// Once more than maxSamples readings are counted, this returns at once. Otherwise it
			// waits for the next notify.
			if (sampleCount <= maxSamples) {
				
				try {
					
					wait();
					
				} catch (InterruptedException e) {
					// The caller's interrupt is kept, and no reading is made up for it.
					Thread.currentThread().interrupt();
					return -1f;
				}
			}
			
			return maxLight;
		}
	}	
}
