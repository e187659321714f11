/*
 * Tests SnapbackSensorManager on local sensors and on a watch connected through Wearable test
 * hooks. Local trigger sensors go through TriggerPlatform, a shadow of the platform sensor
 * manager. It only remembers the listener last requested, so tests can fire it by hand.
 * connectWatch registers a fake node whose listener logs every message path it receives in toWatch
 * and answers a sensor list request. sendFromWatch Java-serializes an object and delivers it as a
 * message from that node. The @After hook disconnects the node so the next test starts without a
 * watch.
 */
package io.snapback.sdk.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.util.Pair;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.sensor.SnapbackSensorManager.SensorLocation;
import io.snapback.sdk.sensor.SnapbackSensorManager.SensorState;
import io.snapback.sdk.sensor.wear.WearSensorManager;
import io.snapback.sdk.sensor.wear.data.SensorDataPoint;
import io.snapback.sdk.sensor.wear.data.WearSensor;
import io.snapback.sdk.sensor.wear.event.WearSensorEvent;
import io.snapback.sdk.sensor.wear.event.WearTriggerEvent;
import io.snapback.sdk.support.motion.shake.ShakeDetector;
import io.snapback.sdk.support.motion.shake.ShakeEvent;
import io.snapback.sdk.support.motion.shake.ShakeEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SnapbackSensorManagerTest.TriggerPlatform.class)
public class SnapbackSensorManagerTest {

	/** Plays the platform's one-shot trigger sensors, which Robolectric lacks. */
	@Implements(className = "android.hardware.SystemSensorManager")
	public static class TriggerPlatform extends ShadowSensorManager {
		/**
		 * One static slot holding the listener last requested, cleared on cancel. It is shared by
		 * every manager instance and is not reset between tests.
		 */
		static TriggerEventListener requested;

		@Implementation
		protected boolean requestTriggerSensorImpl(TriggerEventListener listener, Sensor sensor) {
			// Returning true makes the manager treat the request as armed.
			requested = listener;
			return true;
		}

		@Implementation
		protected boolean cancelTriggerSensorImpl(TriggerEventListener listener, Sensor sensor, boolean disable) {
			requested = null;
			return true;
		}
	}

	private final SnapbackSensorManager local = SnapbackSensorManager.getLocalSensorManager(TestSupport.context());
	private final SnapbackSensorManager wear = SnapbackSensorManager.getWearSensorManager(TestSupport.context());
	/**
	 * Message paths the watch has received, in arrival order, so tests can assert exactly what the
	 * phone sent.
	 */
	private final List<String> toWatch = new ArrayList<String>();
	private Node watch;

	/** A watch that answers the list request with the given sensors and keeps what the phone asks. */
	private Node connectWatch(final WearSensor... sensors) {
		// Kept in a field so sendFromWatch sends from this node and the @After hook can disconnect
		// it.
		watch = Wearable.connectWatch("Test Watch", new MessageClient.OnMessageReceivedListener() {
			@Override
			public void onMessageReceived(MessageEvent messageEvent) {
				toWatch.add(messageEvent.getPath());
				if (messageEvent.getPath().equals(WearSensorManager.PATH_SENSOR_LIST)) {
					// A list request is answered with the sensors given to connectWatch, sent as
					// an ArrayList body.
					sendFromWatch(WearSensorManager.PATH_SENSOR_LIST, new ArrayList<WearSensor>(Arrays.asList(sensors)));
				}
			}
		});
		return watch;
	}

	private void sendFromWatch(String path, Serializable body) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The stream is closed before toByteArray so that buffered object data is written out
			// into bytes.
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(body);
			out.close();
			Wearable.sendFromWatch(watch, path, bytes.toByteArray());
		} catch (IOException e) {
			// An IOException here fails the test as an AssertionError instead of needing a throws
			// clause.
			throw new AssertionError(e);
		}
	}

	@After
	public void disconnectWatch() {
		if (watch != null) {
			Wearable.disconnectWatch(watch);
		}
	}

	/**
	 * Listens to both plain and trigger events and stores each event's values array in arrival
	 * order. The number stored is how many deliveries reached it.
	 */
	private static class Counter implements SnapbackSensorEventListener, SnapbackTriggerEventListener {
		final List<float[]> values = new ArrayList<float[]>();
		/** Runs after each trigger, from its callback. */
		Runnable then;

		@Override
		public void onSensorEvent(SnapbackSensorEvent event) {
			values.add(event.getValues());
		}

		@Override
		public void onTriggerEvent(SnapbackTriggerEvent event) {
			values.add(event.getValues());
			if (then != null) {
				then.run();
			}
		}
	}

	@Test
	public void localListenersShareASensorAndTriggersFireOnce() {
		Sensor light = TestSupport.addSensor(Sensor.TYPE_LIGHT);
		Sensor motion = TestSupport.addSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		// getLocalSensorList is expected to list the added sensors in the order they were added.
		assertEquals(Arrays.asList(light, motion), local.getLocalSensorList());

		Counter first = new Counter();
		Counter second = new Counter();
		// Two listeners share one light sensor. After the first is removed the second still
		// receives, so the first holds 1 value and the second holds 2.
		local.registerLocalListener(first, light, SensorManager.SENSOR_DELAY_NORMAL);
		local.registerLocalListener(second, light, SensorManager.SENSOR_DELAY_NORMAL);
		TestSupport.send(light, 10f);
		local.unregisterLocalListener(first, light);
		TestSupport.send(light, 20f);
		assertEquals(1, first.values.size());
		assertEquals(2, second.values.size());
		local.unregisterLocalListener(second, light);

		Counter trigger = new Counter();
		local.requestLocalTriggerSensor(trigger, motion);
		TriggerEvent event = trigger(motion);
		// The captured platform listener is called twice with one event, yet only one value is
		// expected, because a trigger request is used up by its first delivery.
		TriggerPlatform.requested.onTrigger(event);
		TriggerPlatform.requested.onTrigger(event);
		assertEquals(1, trigger.values.size());
	}

	private static TriggerEvent trigger(Sensor sensor) {
		// TriggerEvent has no public constructor, so reflection calls the int-taking one. Its
		// sensor field is then set so the manager can tell which sensor fired.
		TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class, ClassParameter.from(int.class, 1));
		ReflectionHelpers.setField(event, "sensor", sensor);
		return event;
	}

	/** Fires the requested trigger as the platform does: the one-shot request ends before the callback. */
	private static void fire(Sensor sensor) {
		TriggerEventListener listener = TriggerPlatform.requested;
		// Clearing the slot before the callback means a request made inside the callback becomes
		// the new armed listener rather than being wiped afterwards.
		TriggerPlatform.requested = null;
		listener.onTrigger(trigger(sensor));
	}

	@Test
	public void triggersRearmFromTheCallbackAndStayWhileAnotherListenerWaits() {
		final Sensor motion = TestSupport.addSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		final Counter rearming = new Counter();
		// The callback requests the trigger again, so the second fire reaches the same counter and
		// it ends with 2 values.
		rearming.then = () -> local.requestLocalTriggerSensor(rearming, motion);
		local.requestLocalTriggerSensor(rearming, motion);
		fire(motion);
		fire(motion);
		assertEquals(2, rearming.values.size());
		local.cancelLocalTriggerSensor(rearming, motion);
		Counter cancelled = new Counter();
		Counter waiting = new Counter();
		local.requestLocalTriggerSensor(cancelled, motion);
		local.requestLocalTriggerSensor(waiting, motion);
		// Cancelling one of two waiting listeners must keep the sensor armed. The next fire
		// reaches only the one still waiting, giving counts 0 and 1.
		local.cancelLocalTriggerSensor(cancelled, motion);
		fire(motion);
		assertEquals(Arrays.asList(0, 1), Arrays.asList(cancelled.values.size(), waiting.values.size()));

		final WearSensor wearMotion = new WearSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "significant motion", true);
		connectWatch(wearMotion);
		WearTriggerEvent event = new WearTriggerEvent(wearMotion, new SensorDataPoint(0, 1L, new float[] {1f}));
		final Counter wearRearming = new Counter();
		wearRearming.then = () -> wear.requestWearTriggerSensor(wearRearming, wearMotion);
		wear.requestWearTriggerSensor(wearRearming, wearMotion);
		// Same rearm check on the watch: each trigger event sent from the watch reaches the
		// counter once, because its callback requests again.
		sendFromWatch(WearSensorManager.PATH_EVENT, event);
		sendFromWatch(WearSensorManager.PATH_EVENT, event);
		assertEquals(2, wearRearming.values.size());
		wear.cancelWearTriggerSensor(wearRearming, wearMotion);
		Counter wearCancelled = new Counter();
		Counter wearWaiting = new Counter();
		wear.requestWearTriggerSensor(wearCancelled, wearMotion);
		wear.requestWearTriggerSensor(wearWaiting, wearMotion);
		// Cleared so the check below sees only messages caused by this cancel. None are expected
		// while another listener still waits on the watch sensor.
		toWatch.clear();
		wear.cancelWearTriggerSensor(wearCancelled, wearMotion);
		assertEquals(Collections.emptyList(), toWatch);
		sendFromWatch(WearSensorManager.PATH_EVENT, event);
		assertEquals(Arrays.asList(0, 1), Arrays.asList(wearCancelled.values.size(), wearWaiting.values.size()));
	}

	@Test
	public void shakeDetectorRunsOnTheWatchSensors() {
		final List<ShakeEvent.ShakeEventType> shakes = new ArrayList<ShakeEvent.ShakeEventType>();
		ShakeDetector detector = new ShakeDetector(TestSupport.context(), SensorLocation.ANDROID_WEAR);
		detector.registerListener(new ShakeEventListener() {
			@Override
			public void onShake(ShakeEvent event) {
				shakes.add(event.getShakeEventType());
			}
		});
		detector.resume();
		// No watch is connected yet, so resume leaves the detector paused.
		assertTrue(detector.isPaused());

		WearSensor accelerometer = new WearSensor(Sensor.TYPE_ACCELEROMETER, "accelerometer", false);
		connectWatch(accelerometer);
		// Once the watch connects and the looper runs for a second, the sensor list exchange is
		// expected to finish and the detector to leave its paused state.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(detector.isPaused());
		// An x reading of 30 (about 3 G) from the watch accelerometer is expected to give exactly
		// one SHAKE_DETECTED.
		sendFromWatch(WearSensorManager.PATH_EVENT,
				new WearSensorEvent(accelerometer, new SensorDataPoint(3, 1L, new float[] {30f, 0f, 9.81f})));
		assertEquals(Collections.singletonList(ShakeEvent.ShakeEventType.SHAKE_DETECTED), shakes);

		detector.pause();
		// The whole exchange seen by the watch: the list request, a sensor start from the resumed
		// detector, and a stop from pause.
		assertEquals(Arrays.asList(WearSensorManager.PATH_SENSOR_LIST, WearSensorManager.PATH_START_SENSOR,
				WearSensorManager.PATH_STOP_SENSOR), toWatch);
	}

	@Test
	public void detectorFailsWhenTheWatchHasNoSuchSensor() {
		connectWatch(new WearSensor(Sensor.TYPE_GYROSCOPE, "gyroscope", false));
		try {
			new ShakeDetector(TestSupport.context(), SensorLocation.ANDROID_WEAR).resume();
			// Reached only if resume did not throw, which fails the test.
			throw new AssertionError("resumed without an accelerometer");
		} catch (RuntimeException expected) {
			assertEquals("Sensor is not available", expected.getMessage());
		}
	}

	@Test
	public void wearManagerListsTheWatchAndFiresItsTriggerOnce() {
		WearSensor motion = new WearSensor(Sensor.TYPE_SIGNIFICANT_MOTION, "significant motion", true);
		Node node = connectWatch(motion);
		// The pair carries an availability state in first and the watch's sensors in second.
		Pair<SensorState, List<WearSensor>> list = wear.getWearSensorList();
		assertEquals(SensorState.AVAILABLE, list.first);
		assertEquals(Collections.singletonList(motion), list.second);
		assertEquals("Test Watch", wear.getWearDeviceName());
		assertEquals(Collections.singletonList(node), wear.getConnectedWearNodes());
		assertTrue(wear.isWearSensorManagerReady());

		Counter trigger = new Counter();
		wear.requestWearTriggerSensor(trigger, motion);
		WearTriggerEvent event = new WearTriggerEvent(motion, new SensorDataPoint(0, 1L, new float[] {1f}));
		sendFromWatch(WearSensorManager.PATH_EVENT, event);
		// A second identical event after a one-shot request is ignored. The request itself is
		// expected to have reached the watch as a start-trigger message.
		sendFromWatch(WearSensorManager.PATH_EVENT, event);
		assertEquals(1, trigger.values.size());
		assertTrue(toWatch.contains(WearSensorManager.PATH_START_TRIGGER));
	}
}
