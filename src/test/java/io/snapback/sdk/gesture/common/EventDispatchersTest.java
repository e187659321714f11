/*
 * Checks how key and touch dispatchers pass one event to their adapters. DISPATCH_TO_ALL reaches
 * every adapter, while DISPATCH_UNTIL_CONSUME stops at the first adapter that consumes it. Each
 * dispatcher gets two pulse handlers, each started with its own adapter and added in order, and
 * handler() records one Recorder per handler. starts() then reports, in adding order, which
 * handlers began a sequence, and stops them all.
 */
package io.snapback.sdk.gesture.common;

import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_START_EVENT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.gesture.sequence.adapter.HardKeySensorAdapter;
import io.snapback.sdk.gesture.sequence.adapter.TouchSensorAdapter;
import io.snapback.sdk.gesture.sequence.pulse.PulseGestureHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventDispatchersTest {

	private final Context context = TestSupport.context();
	/**
	 * Kept in step with recorders: entry i of each list belongs to the same handler.
	 */
	private final List<PulseGestureHandler> handlers = new ArrayList<PulseGestureHandler>();
	private final List<TestSupport.Recorder> recorders = new ArrayList<TestSupport.Recorder>();

	private PulseGestureHandler handler() {
		// A 10000 ms hold interval keeps a hold event out of the short test.
		PulseGestureHandler handler = new PulseGestureHandler(context, 10000);
		handlers.add(handler);
		recorders.add(TestSupport.listen(handler));
		return handler;
	}

	/** Which handlers started a sequence, after the dispatch and the stop of each. */
	private List<Integer> starts() throws InterruptedException {
		List<Integer> starts = new ArrayList<Integer>();
		for (TestSupport.Recorder recorder : recorders) {
			// A handler that received nothing costs the full 3 s wait of types before it counts as
			// 0.
			starts.add(recorder.types(1).equals(Collections.singletonList(PULSE_START_EVENT_TYPE)) ? 1 : 0);
		}
		for (PulseGestureHandler handler : handlers) {
			// Stopped after reading, so each handler's thread ends before the next test.
			handler.stop();
		}
		return starts;
	}

	private KeyEventDispatcher keyDispatcher(KeyEventDispatcher.DispatchType type) {
		// The device must report the key, or the hard key adapter would not be available.
		TestSupport.addKey(KeyEvent.KEYCODE_VOLUME_UP);
		KeyEventDispatcher dispatcher = new KeyEventDispatcher(type);
		for (int i = 0; i < 2; i++) {
			PulseGestureHandler handler = handler();
			HardKeySensorAdapter adapter = new HardKeySensorAdapter(handler, KeyEvent.KEYCODE_VOLUME_UP);
			handler.setSensorAdapters(adapter);
			handler.start();
			dispatcher.addAdapter(adapter);
		}
		return dispatcher;
	}

	private TouchEventDispatcher touchDispatcher(TouchEventDispatcher.DispatchType type) {
		View view = new View(context);
		// Lays the view out as 100 by 100 at the origin, so (50, 50) falls inside and (500, 500)
		// outside.
		view.layout(0, 0, 100, 100);
		TouchEventDispatcher dispatcher = new TouchEventDispatcher(type);
		for (int i = 0; i < 2; i++) {
			PulseGestureHandler handler = handler();
			TouchSensorAdapter adapter = new TouchSensorAdapter(handler, view);
			handler.setSensorAdapters(adapter);
			handler.start();
			dispatcher.addAdapter(adapter);
		}
		return dispatcher;
	}

	@Test
	public void keyDispatchToAllReachesEveryAdapter() throws Exception {
		KeyEventDispatcher dispatcher = keyDispatcher(KeyEventDispatcher.DispatchType.DISPATCH_TO_ALL);
		// No adapter watches key A, so nothing consumes it and the result is false.
		assertFalse(dispatcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(dispatcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Dispatching to all gives [1, 1], since both handlers start.
		assertEquals(Arrays.asList(1, 1), starts());
	}

	@Test
	public void keyDispatchUntilConsumeStopsAtTheFirstThatConsumes() throws Exception {
		KeyEventDispatcher dispatcher = keyDispatcher(KeyEventDispatcher.DispatchType.DISPATCH_UNTIL_CONSUME);
		assertFalse(dispatcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(dispatcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The first adapter consumes the key, so the second never sees it: [1, 0].
		assertEquals(Arrays.asList(1, 0), starts());
	}

	@Test
	public void touchDispatchToAllReachesEveryAdapter() throws Exception {
		TouchEventDispatcher dispatcher = touchDispatcher(TouchEventDispatcher.DispatchType.DISPATCH_TO_ALL);
		// A touch outside the view is consumed by no adapter.
		assertFalse(dispatcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0)));
		assertTrue(dispatcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
		assertEquals(Arrays.asList(1, 1), starts());
	}

	@Test
	public void touchDispatchUntilConsumeStopsAtTheFirstThatConsumes() throws Exception {
		TouchEventDispatcher dispatcher = touchDispatcher(TouchEventDispatcher.DispatchType.DISPATCH_UNTIL_CONSUME);
		assertFalse(dispatcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0)));
		assertTrue(dispatcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
		// As with keys, only the first adapter added receives the consumed touch.
		assertEquals(Arrays.asList(1, 0), starts());
	}
}
