/*
 * Drives a pulse handler through each input adapter: hard key, oriented key, media button,
 * proximity, ambient light and touch. It checks which inputs are consumed and which start, hold
 * and stop events follow. Most tests use the handler and recorder fields, with a 10000 ms hold
 * interval, so only start and stop are expected. A test that needs a hold builds its own handler.
 * TestSupport.start attaches and starts each adapter only after its sensor or key has been added.
 */
package io.snapback.sdk.gesture.sequence.adapter;

import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_HOLD_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_START_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_STOP_EVENT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.gesture.sequence.pulse.PulseGestureHandler;
import io.snapback.sdk.support.motion.inclination.InclinationEvent.InclinationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InputAdaptersTest {

	/**
	 * The events expected when no hold falls between start and stop.
	 */
	private static final List<Integer> START_STOP = Arrays.asList(PULSE_START_EVENT_TYPE, PULSE_STOP_EVENT_TYPE);

	private final Context context = TestSupport.context();
	/**
	 * JUnit builds a new test instance for each test method, so each test gets a fresh handler and
	 * recorder.
	 */
	private final PulseGestureHandler handler = new PulseGestureHandler(context, 10000);
	private final TestSupport.Recorder recorder = TestSupport.listen(handler);

	private static KeyEvent key(int action) {
		return new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP);
	}

	@Test
	public void hardKeyHeldGivesStartHoldStopAndIsConsumed() throws Exception {
		// A local handler with 500 ms, so the 700 ms press below produces a hold.
		PulseGestureHandler handler = new PulseGestureHandler(context, 500);
		TestSupport.Recorder recorder = TestSupport.listen(handler);
		HardKeySensorAdapter adapter = new HardKeySensorAdapter(handler, KeyEvent.KEYCODE_VOLUME_UP);
		// Before the key is added, the adapter reports its sensor unavailable.
		assertFalse(adapter.sensorIsAvailable());
		TestSupport.addKey(KeyEvent.KEYCODE_VOLUME_UP);
		TestSupport.start(handler, adapter);

		assertTrue(adapter.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		Thread.sleep(700);
		// A repeated down while the key is held is still consumed and starts no second sequence.
		assertTrue(adapter.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		assertTrue(adapter.dispatchKeyEvent(key(KeyEvent.ACTION_UP)));
		assertEquals(Arrays.asList(PULSE_START_EVENT_TYPE, PULSE_HOLD_EVENT_TYPE, PULSE_STOP_EVENT_TYPE),
				recorder.types(3));
		handler.stop();
	}

	@Test
	public void orientedKeyCountsOnlyInItsInclination() throws Exception {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		TestSupport.addKey(KeyEvent.KEYCODE_VOLUME_UP);
		OrientedKeySensorAdapter adapter = TestSupport.start(handler, new OrientedKeySensorAdapter(handler, context,
				KeyEvent.KEYCODE_VOLUME_UP, InclinationType.HORIZONTAL_FACE_UP));

		// A second adapter on another handler, started on its own, watching the same key and
		// inclination.
		OrientedKeySensorAdapter other = new OrientedKeySensorAdapter(new PulseGestureHandler(context, 10000), context,
				KeyEvent.KEYCODE_VOLUME_UP, InclinationType.HORIZONTAL_FACE_UP);
		other.start();

		// Gravity on the z axis puts the device flat and face up, the inclination both adapters
		// wait for.
		TestSupport.send(accelerometer, 0f, 0f, 9.81f);
		assertTrue(adapter.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		// A second down while held is consumed without a new start.
		assertTrue(adapter.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		// A key held on one adapter does not hold another's.
		assertTrue(other.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		other.stop();
		assertTrue(adapter.dispatchKeyEvent(key(KeyEvent.ACTION_UP)));
		// Two downs, an up and the other adapter's press still give one start and one stop on this
		// handler.
		assertEquals(START_STOP, recorder.types(2));

		// Gravity on the y axis leaves the device upright, so the key is no longer consumed.
		TestSupport.send(accelerometer, 0f, 9.81f, 0f);
		assertFalse(adapter.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN)));
		handler.stop();
	}

	@Test
	public void mediaButtonBroadcastsGiveStartAndStop() throws Exception {
		TestSupport.start(handler, new MediaButtonSensorAdapter(handler, context));
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
			// Runs the main looper, so the broadcast reaches the adapter's receiver before the
			// next one is sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(START_STOP, recorder.types(2));
		handler.stop();
	}

	@Test
	public void proximityNearTwiceThenFarGivesOneStartAndOneStop() throws Exception {
		Sensor proximity = TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		TestSupport.start(handler, new ProximitySensorAdapter(handler, context));
		for (int round = 0; round < 2; round++) {
			TestSupport.send(proximity, 0f);
			// 3 lies below the maximum of 5, so this reading adds no event to the sequence that 0
			// began. Only the reading of 5 stops it.
			TestSupport.send(proximity, 3f);
			TestSupport.send(proximity, 5f);
			assertEquals(START_STOP, recorder.types(2));
		}
		handler.stop();
	}

	@Test
	public void ambientLightDropAfterBaselineGivesStartAndReturnGivesStop() throws Exception {
		Sensor light = TestSupport.addSensor(Sensor.TYPE_LIGHT);
		TestSupport.start(handler, new AmbientLightSensorAdapter(handler, context));
		// Ten readings of 200 set the baseline. The drop to 100 starts a sequence, and the return
		// to 200 stops it.
		for (int i = 0; i < 10; i++) {
			TestSupport.send(light, 200f);
		}
		TestSupport.send(light, 100f);
		TestSupport.send(light, 200f);
		assertEquals(START_STOP, recorder.types(2));
		handler.stop();

		// Started in the dark: nothing is darker than the baseline.
		TestSupport.start(handler, new AmbientLightSensorAdapter(handler, context));
		// With a baseline of 0, no later reading can be darker, so no event follows.
		for (int i = 0; i < 12; i++) {
			TestSupport.send(light, 0f);
		}
		assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
		handler.stop();
	}

	@Test
	public void touchInTheViewOrItsZoneGivesStartAndLastUpGivesStop() throws Exception {
		View view = new View(context);
		view.layout(0, 0, 100, 100);
		// The normalized rectangle covers the right half of the view: x from 50 to 100 on this
		// 100-wide view.
		TouchSensorAdapter zone = TestSupport.start(handler, new TouchSensorAdapter(handler, view, new RectF(0.5f, 0f, 1f, 1f)));

		// x = 20 lies outside the zone, so the touch is not consumed.
		assertFalse(zone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0)));
		assertTrue(zone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 70, 50, 0)));
		assertTrue(zone.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 70, 50, 0)));
		assertEquals(START_STOP, recorder.types(2));
		handler.stop();

		TouchSensorAdapter whole = TestSupport.start(handler, new TouchSensorAdapter(handler, view));
		// A second adapter on the same view, feeding a handler this test does not record.
		TouchSensorAdapter other = new TouchSensorAdapter(new PulseGestureHandler(context, 10000), view);
		assertTrue(whole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0)));
		// A second down while touching is consumed without a new start.
		assertTrue(whole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0)));
		// A touch held on one adapter does not hold another's.
		assertTrue(other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0)));
		assertTrue(whole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 50, 0)));
		// A cancelled touch stops the sequence, and the next touch starts a new one.
		assertTrue(whole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0)));
		assertTrue(whole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 20, 50, 0)));
		assertTrue(whole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0)));
		assertTrue(whole.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 50, 0)));
		// Three downs that started sequences, each ended by an up or the cancel, give three start
		// and stop pairs.
		assertEquals(Arrays.asList(PULSE_START_EVENT_TYPE, PULSE_STOP_EVENT_TYPE, PULSE_START_EVENT_TYPE, PULSE_STOP_EVENT_TYPE,
				PULSE_START_EVENT_TYPE, PULSE_STOP_EVENT_TYPE), recorder.types(6));
		handler.stop();
	}

	@Test(expected = IllegalStateException.class)
	public void touchZoneThatIsNotNormalizedIsRefused() {
		// A right edge of 2 lies outside the 0 to 1 range, so the constructor throws.
		new TouchSensorAdapter(handler, new View(context), new RectF(0f, 0f, 2f, 1f));
	}
}
