/*
 * Checks that a pulse handler driven by a Robolectric proximity sensor turns one near reading,
 * held past its hold time, into start, hold and stop events. The flow is to register the sensor,
 * attach the adapter and recorder, start, then send near, sleep and send far.
 */
package io.snapback.sdk.gesture;

import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_HOLD_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_START_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_STOP_EVENT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.gesture.sequence.adapter.ProximitySensorAdapter;
import io.snapback.sdk.gesture.sequence.pulse.PulseGestureHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PulseGestureHandlerTest {

	@Test
	public void nearThenFarGivesStartHoldStop() throws Exception {
		Sensor proximity = TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		// Makes 0 read as near and 5 as far for the proximity adapter.
		shadowOf(proximity).setMaximumRange(5f);
		PulseGestureHandler handler = new PulseGestureHandler(TestSupport.context(), 500);
		handler.setSensorAdapters(new ProximitySensorAdapter(handler, TestSupport.context()));
		TestSupport.Recorder recorder = TestSupport.listen(handler);
		handler.start();

		TestSupport.send(proximity, 0f);
		// 700 ms is longer than the 500 given to the handler, so a hold event is expected before
		// the far reading.
		Thread.sleep(700);
		TestSupport.send(proximity, 5f);

		assertEquals(Arrays.asList(PULSE_START_EVENT_TYPE, PULSE_HOLD_EVENT_TYPE, PULSE_STOP_EVENT_TYPE),
				recorder.types(3));
		handler.stop();
	}
}
