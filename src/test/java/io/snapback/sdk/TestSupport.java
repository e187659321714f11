/*
 * Helpers shared by the Robolectric tests. They register shadow sensors and keys, feed sensor
 * readings to registered listeners, and start handlers with a checked adapter. Recorder queues the
 * events a handler emits so a test can wait for them. Each test typically adds its sensor or key
 * first, then starts a handler, sends readings and reads types back from its Recorder.
 */
package io.snapback.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import io.snapback.sdk.gesture.common.BaseGestureEvent;
import io.snapback.sdk.gesture.common.BaseGestureHandler;
import io.snapback.sdk.gesture.common.BaseGestureHandlerListener;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Robolectric sensors and a listener that records what a gesture handler gives. */
public final class TestSupport {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		// Registers the sensor with the shadow SensorManager, so the SDK's lookups of that type
		// can find it.
		shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	public static void send(Sensor sensor, float... values) {
		// Delivers the reading to every listener registered on the shadow SensorManager, stamped
		// with the current nanoTime.
		shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
						.setTimestamp(System.nanoTime()).build());
	}

	/**
	 * Gives the device a key, as KeyCharacterMap.deviceHasKey asks for it: on an input device
	 * with the id -1 that stands for any device.
	 */
	public static void addKey(int keyCode) {
		InputManager inputManager = (InputManager) context().getSystemService(Context.INPUT_SERVICE);
		shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(-1).setName("keys").build());
		// Key codes are attached to the device with id -1 added just above.
		shadowOf(inputManager).addInputDeviceKeys(-1, new int[] {keyCode});
	}

	/** Starts the handler with the adapter, as an app does once the adapter is available. */
	public static <A extends SequenceSensorAdapter> A start(SequenceGestureHandler<?, ?> handler, A adapter) {
		// setSensorAdapters returns the adapter it picked. Any other result means this adapter
		// reported itself unavailable, so the test fails before starting.
		if (handler.setSensorAdapters(adapter) != adapter) {
			throw new AssertionError(adapter.getClass().getSimpleName() + " is not available");
		}
		handler.start();
		return adapter;
	}

	/** Records in order the events of a handler of the SDK, joined as the hub joins one. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Recorder listen(BaseGestureHandler<?, ?> handler) {
		Recorder recorder = new Recorder();
		((BaseGestureHandler) handler).register(recorder);
		return recorder;
	}

	public static class Recorder implements BaseGestureHandlerListener<BaseGestureEvent> {

		/**
		 * A blocking queue, so a test can wait for events that handler threads add later.
		 */
		public final BlockingQueue<BaseGestureEvent> events = new LinkedBlockingQueue<BaseGestureEvent>();

		@Override
		public void onEvent(BaseGestureEvent e) {
			events.add(e);
		}

		/** The types of the next n events, waiting up to 3 s for each; fewer if they do not come. */
		public List<Integer> types(int n) throws InterruptedException {
			List<Integer> types = new ArrayList<Integer>();
			for (int i = 0; i < n; i++) {
				// Returns null after 3 s. The loop then stops, so a short list shows which events
				// never came.
				BaseGestureEvent e = events.poll(3, TimeUnit.SECONDS);
				if (e == null) {
					break;
				}
				types.add(e.getType());
			}
			return types;
		}
	}
}
