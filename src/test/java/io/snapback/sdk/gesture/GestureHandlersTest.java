/*
 * Runs the sequence gesture handlers against a Robolectric proximity sensor, checking the event
 * types they emit. It also checks how the hub wraps and starts its inner handlers, the usage
 * tracking log lines, and that stop ends the handler's processor thread. Each test builds its
 * handler, sets a ProximitySensorAdapter, registers a Recorder and only then starts. It then sends
 * near and far readings, sometimes with sleeps that go past the handler's time arguments.
 * processorThreads counts live threads named SequenceProcessor, so tests can compare before and
 * after.
 */
package io.snapback.sdk.gesture;

import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_START_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.wave.WaveGestureEvent.DOUBLE_WAVE_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.wave.WaveGestureEvent.SINGLE_WAVE_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.wave.WaveGestureEvent.STEADY_REPEAT_WAVE_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.wave.WaveGestureEvent.STEADY_WAVE_EVENT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.gesture.common.BaseGestureEvent;
import io.snapback.sdk.gesture.hub.HubGestureEvent;
import io.snapback.sdk.gesture.hub.HubGestureHandler;
import io.snapback.sdk.gesture.pulse.PulseGestureEvent;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.adapter.ProximitySensorAdapter;
import io.snapback.sdk.gesture.sequence.pulse.PulseGestureHandler;
import io.snapback.sdk.gesture.sequence.pulse.PulseGestureListener;
import io.snapback.sdk.gesture.sequence.wave.WaveGestureHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GestureHandlersTest {

	private final Context context = TestSupport.context();
	private Sensor proximity;

	@Before
	public void addProximitySensor() {
		proximity = TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 5, these tests treat a reading of 0 as near and 5 as far.
		shadowOf(proximity).setMaximumRange(5f);
	}

	/**
	 * One wave is a near reading followed at once by a far one.
	 */
	private void wave() {
		TestSupport.send(proximity, 0f);
		TestSupport.send(proximity, 5f);
	}

	@Test
	public void waveHandlerTellsSingleDoubleAndSteadyWaves() throws Exception {
		WaveGestureHandler handler = new WaveGestureHandler(context, 300, 300, 200);
		handler.setSensorAdapters(new ProximitySensorAdapter(handler, context));
		TestSupport.Recorder recorder = TestSupport.listen(handler);
		handler.start();

		wave();
		// A lone wave followed by no other within the wait gives one single-wave event.
		assertEquals(Arrays.asList(SINGLE_WAVE_EVENT_TYPE), recorder.types(1));
		wave();
		// Two waves in quick succession give one double-wave event, not two singles.
		wave();
		assertEquals(Arrays.asList(DOUBLE_WAVE_EVENT_TYPE), recorder.types(1));
		TestSupport.send(proximity, 0f);
		// Holding near for 800 ms gives a steady wave, then a steady repeat. Only the first two
		// events are checked.
		Thread.sleep(800);
		TestSupport.send(proximity, 5f);
		assertEquals(Arrays.asList(STEADY_WAVE_EVENT_TYPE, STEADY_REPEAT_WAVE_EVENT_TYPE), recorder.types(2));
		handler.stop();
	}

	@Test
	public void steadyWaveWithNoRepeatIntervalSendsNoRepeats() throws Exception {
		// The handler from the sequence package and the one from the older package must behave the
		// same way.
		SequenceGestureHandler<?, ?>[] handlers = {new WaveGestureHandler(context, 200, 0, 0),
				new io.snapback.sdk.gesture.wave.WaveGestureHandler(context, 200, 0, 0)};
		for (SequenceGestureHandler<?, ?> handler : handlers) {
			TestSupport.Recorder recorder = TestSupport.listen(handler);
			TestSupport.start(handler, new ProximitySensorAdapter(handler, context));
			TestSupport.send(proximity, 0f);
			assertEquals(Arrays.asList(STEADY_WAVE_EVENT_TYPE), recorder.types(1));
			// After the steady wave, 300 ms pass with no further event, since no repeat interval
			// was given.
			assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
			// A far reading ends the sequence before stop.
			TestSupport.send(proximity, 5f);
			handler.stop();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void waveHandlerRefusesASingleWaveOfNoDuration() {
		// A zero first argument makes the constructor throw.
		new WaveGestureHandler(context, 0, 300, 200);
	}

	@Test
	public void olderHandlersGivePulsesAndWaves() throws Exception {
		io.snapback.sdk.gesture.pulse.PulseGestureHandler pulse =
				new io.snapback.sdk.gesture.pulse.PulseGestureHandler(context, 500);
		pulse.setSensorAdapters(new ProximitySensorAdapter(pulse, context));
		TestSupport.Recorder pulses = TestSupport.listen(pulse);
		pulse.start();
		TestSupport.send(proximity, 0f);
		// A hold of 700 ms, longer than the 500 given, must produce a hold event between start and
		// stop.
		Thread.sleep(700);
		TestSupport.send(proximity, 5f);
		assertEquals(Arrays.asList(PulseGestureEvent.PULSE_START_EVENT_TYPE, PulseGestureEvent.PULSE_HOLD_EVENT_TYPE,
				PulseGestureEvent.PULSE_STOP_EVENT_TYPE), pulses.types(3));
		pulse.stop();

		io.snapback.sdk.gesture.wave.WaveGestureHandler wave =
				new io.snapback.sdk.gesture.wave.WaveGestureHandler(context, 300, 300, 200);
		wave.setSensorAdapters(new ProximitySensorAdapter(wave, context));
		TestSupport.Recorder waves = TestSupport.listen(wave);
		wave.start();
		wave();
		assertEquals(Arrays.asList(io.snapback.sdk.gesture.wave.WaveGestureEvent.SINGLE_WAVE_EVENT_TYPE), waves.types(1));
		wave.stop();
	}

	@Test
	public void hubPassesOnTheEventsOfItsHandlersAndStartsAndStopsThem() throws Exception {
		// A hold interval of 10000 ms keeps a hold event from appearing during the test.
		PulseGestureHandler pulse = new PulseGestureHandler(context, 10000);
		pulse.setSensorAdapters(new ProximitySensorAdapter(pulse, context));
		// With 0 as the second argument, the steady wave is not repeated.
		WaveGestureHandler wave = new WaveGestureHandler(context, 300, 0, 200);
		wave.setSensorAdapters(new ProximitySensorAdapter(wave, context));
		HubGestureHandler hub = new HubGestureHandler(context);
		hub.addHandlers(pulse, wave);
		TestSupport.Recorder recorder = TestSupport.listen(hub);

		hub.start();
		// Starting the hub starts each added handler.
		assertTrue(pulse.isStarted() && wave.isStarted());
		wave();
		List<String> inner = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			// Every event reaches the recorder wrapped in a HubGestureEvent whose handler is the
			// hub. The inner event keeps its own handler.
			BaseGestureEvent event = recorder.events.poll(3, TimeUnit.SECONDS);
			assertSame(hub, event.getHandler());
			BaseGestureEvent innerEvent = ((HubGestureEvent) event).getInnerEvent();
			inner.add((innerEvent.getHandler() == pulse ? "pulse " : "wave ") + innerEvent.getType());
		}
		// Sorted, so the check does not depend on how the two handlers' events interleave.
		Collections.sort(inner);
		assertEquals("[pulse 0, pulse 2, wave 2]", inner.toString());
		hub.stop();
		assertFalse(pulse.isStarted() || wave.isStarted());
	}

	@Test
	public void usageTrackingSendsStartAndStopHitsUnlessOptedOut() {
		PulseGestureHandler handler = new PulseGestureHandler(context);
		handler.setSensorAdapters(new ProximitySensorAdapter(handler, context));
		// With tracking on, start and stop each log one hit under the Analytics tag.
		handler.setUsageTrackingOptOut(false);
		handler.start();
		handler.stop();
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).msg, hits.get(0).msg.contains("action=start, category=PulseGestureHandler"));
		assertTrue(hits.get(0).msg, hits.get(0).msg.contains("dimension3=ProximitySensorAdapter"));
		assertTrue(hits.get(1).msg, hits.get(1).msg.contains("action=stop"));

		// With the opt-out set, a second start and stop add no hit, so the count stays at 2.
		handler.setUsageTrackingOptOut(true);
		handler.start();
		handler.stop();
		handler.setUsageTrackingOptOut(false);
		assertEquals(2, ShadowLog.getLogsForTag("Analytics").size());
	}

	@Test
	public void stopRightAfterStartNeverHangs() throws Exception {
		final PulseGestureHandler handler = new PulseGestureHandler(context);
		handler.setSensorAdapters(new ProximitySensorAdapter(handler, context));
		// Runs 200 start and stop pairs on a daemon thread, so a hang shows as a thread still
		// alive after the join timeout. Being a daemon, it does not keep the JVM running.
		Thread app = new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 200; i++) {
					handler.start();
					handler.stop();
				}
			}
		};
		app.setDaemon(true);
		app.start();
		app.join(20000);
		assertFalse("stop() hung", app.isAlive());
	}

	@Test
	public void handlerStoppedFromItsListenerSendsNoHoldAndItsThreadEnds() throws Exception {
		final PulseGestureHandler handler = new PulseGestureHandler(context, 100);
		// Counted first, since threads left by other tests must not affect the comparison.
		int processors = processorThreads();
		TestSupport.Recorder recorder = TestSupport.listen(handler);
		handler.register(new PulseGestureListener() {
			@Override
			public void onEvent(io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent event) {
				// Stopping the handler from inside its own event callback is the case under test.
				handler.stop();
			}
		});
		TestSupport.start(handler, new ProximitySensorAdapter(handler, context));
		TestSupport.send(proximity, 0f);
		assertEquals(Collections.singletonList(PULSE_START_EVENT_TYPE), recorder.types(1));
		// With a 100 ms hold interval, a running handler would have sent a hold within these 500
		// ms.
		assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
		// The same count as before means the processor thread ended after the stop made inside the
		// callback.
		assertEquals(processors, processorThreads());
	}

	@Test
	public void startWithoutAdapterLeavesNoProcessorThread() {
		PulseGestureHandler handler = new PulseGestureHandler(context);
		int processors = processorThreads();
		try {
			handler.start();
			fail("started without an adapter");
		} catch (IllegalStateException expected) {
			// The message text is asserted exactly as the handler throws it.
			assertEquals("sensor adapter non set", expected.getMessage());
		}
		// A failed start must not leave a processor thread running.
		assertEquals(processors, processorThreads());
	}

	private static int processorThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SequenceProcessor") && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}
}
