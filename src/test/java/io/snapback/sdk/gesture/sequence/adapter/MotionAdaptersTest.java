/*
 * Drives each motion sensor adapter through a PulseGestureHandler by pushing accelerometer or
 * gyroscope samples with TestSupport, then checks which pulse event types the handler reports.
 * Each test starts the shared handler with one adapter, sends samples, reads the recorded types,
 * and stops the handler before it ends. Timed behaviour is moved forward either with real sleeps
 * or by idling the Robolectric main looper.
 */
package io.snapback.sdk.gesture.sequence.adapter;

import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_START_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_STOP_EVENT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.Sensor;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.gesture.sequence.adapter.SteadyPositionSensorAdapter.SteadyPositionType;
import io.snapback.sdk.gesture.sequence.pulse.PulseGestureHandler;
import io.snapback.sdk.support.motion.gesture.GestureRecorder;
import io.snapback.sdk.support.motion.gesture.GestureSignal;
import io.snapback.sdk.support.motion.inclination.InclinationEvent.InclinationType;
import io.snapback.sdk.support.motion.rotation.RotationEvent.RotationAxis;
import io.snapback.sdk.support.motion.rotation.RotationEvent.RotationType;
import io.snapback.sdk.support.motion.tilt.TiltEvent.TiltType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MotionAdaptersTest {

	/**
	 * Standard gravity in m/s², used to build samples of a device resting along one axis.
	 */
	private static final float G = 9.81f;
	/**
	 * Expected order when a gesture gives a full pulse: start first, then stop.
	 */
	private static final List<Integer> START_STOP = Arrays.asList(PULSE_START_EVENT_TYPE, PULSE_STOP_EVENT_TYPE);

	private final Context context = TestSupport.context();
	private final Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
	/**
	 * One handler is shared by every adapter started in a test, and each test stops it before
	 * returning.
	 */
	private final PulseGestureHandler handler = new PulseGestureHandler(context, 10000);
	/**
	 * Collects what the handler reports; types(n) is read only after the samples that should cause
	 * those events have been sent.
	 */
	private final TestSupport.Recorder recorder = TestSupport.listen(handler);

	@Test
	public void shakeStartsAndItsEndStops() throws Exception {
		TestSupport.start(handler, new ShakeSensorAdapter(handler, context));
		// A 3 G reading on x starts the shake. The real 300 ms sleep puts the resting sample after
		// it far enough in time to end the shake.
		TestSupport.send(accelerometer, 3 * G, 0f, G);
		Thread.sleep(300);
		TestSupport.send(accelerometer, 0f, 0f, G);
		assertEquals(START_STOP, recorder.types(2));
		handler.stop();
	}

	@Test
	public void rotationCountsOnlyOnItsAxisAndDirection() throws Exception {
		Sensor gyroscope = TestSupport.addSensor(Sensor.TYPE_GYROSCOPE);
		TestSupport.start(handler, new RotationSensorAdapter(handler, context, RotationAxis.Y, RotationType.NEGATIVE));
		// The adapter is set for negative Y, so this positive x burst should give nothing. Only
		// the negative Y burst and its return to zero give the start and stop.
		TestSupport.send(gyroscope, 4f, 0f, 0f);
		TestSupport.send(gyroscope, 0f, 0f, 0f);
		TestSupport.send(gyroscope, 0f, -4f, 0f);
		TestSupport.send(gyroscope, 0f, 0f, 0f);
		assertEquals(START_STOP, recorder.types(2));
		// Nothing follows the pair, which shows the x burst produced no event.
		assertEquals(Collections.emptyList(), recorder.types(1));
		handler.stop();
	}

	@Test
	public void tiltGivesAStartAndStop() throws Exception {
		TestSupport.start(handler, new TiltSensorAdapter(handler, context, TiltType.TILT_LEFT));
		// Four upright samples come first. Then x grows while y shrinks, leaning the device left
		// by about 14, 34 and 56 degrees (atan of 2/8, 4/6 and 6/4).
		for (float[] sample : new float[][] {{0f, G}, {0f, G}, {0f, G}, {0f, G}, {2f, 8f}, {4f, 6f}, {6f, 4f}}) {
			TestSupport.send(accelerometer, sample[0], sample[1], 0f);
		}
		assertEquals(START_STOP, recorder.types(2));
		handler.stop();
		// Moves the main looper 300 ms past the stop, so anything the tilt adapter queued with a
		// delay runs within this test.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	@Test
	public void inclinationStartsEnteringThePositionAndStopsLeavingIt() throws Exception {
		TestSupport.start(handler, new InclinationSensorAdapter(handler, context, InclinationType.HORIZONTAL_FACE_UP));
		// The device starts upright and then lies face up. The start is expected once face up is
		// reached, with no stop yet.
		TestSupport.send(accelerometer, 0f, G, 0f);
		TestSupport.send(accelerometer, 0f, 0f, G);
		TestSupport.send(accelerometer, 0f, 0f, G);
		assertEquals(Collections.singletonList(PULSE_START_EVENT_TYPE), recorder.types(1));
		// Half of gravity's lean on y and half on z is about a 45 degree tilt (total about 9.76).
		// That leaves face up and gives the stop.
		TestSupport.send(accelerometer, 0f, 6.9f, 6.9f);
		assertEquals(Collections.singletonList(PULSE_STOP_EVENT_TYPE), recorder.types(1));
		handler.stop();
	}

	@Test
	public void positionGivesAStartAndStopOnEnteringIt() throws Exception {
		TestSupport.start(handler, new PositionSensorAdapter(handler, context, InclinationType.VERTICAL_UP, true));
		// With the flag set to true, entering the upright position gives start and stop together.
		// The repeated upright sample adds nothing.
		TestSupport.send(accelerometer, 0f, G, 0f);
		TestSupport.send(accelerometer, 0f, G, 0f);
		assertEquals(START_STOP, recorder.types(2));
		assertEquals(Collections.emptyList(), recorder.types(1));
		handler.stop();
	}

	@Test
	public void steadyPositionGivesAStartAndStopWhenHeldForItsTime() throws Exception {
		TestSupport.start(handler, new SteadyPositionSensorAdapter(handler, context, SteadyPositionType.HORIZONTAL_FACE_UP, true));
		TestSupport.send(accelerometer, 0f, 0f, G);
		TestSupport.send(accelerometer, 0f, 0.1f, G);
		// Face up with a slight wobble. Two 500 ms looper idles keep the position long enough for
		// the adapter's timer to give start then stop.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		TestSupport.send(accelerometer, 0.1f, 0f, G);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(START_STOP, recorder.types(2));
		handler.stop();
	}

	@Test
	public void steadyPositionStoppedDuringItsWindowReportsNothingAfterwards() throws Exception {
		SteadyPositionSensorAdapter faceUp = TestSupport.start(handler,
				new SteadyPositionSensorAdapter(handler, context, SteadyPositionType.HORIZONTAL_FACE_UP, true));
		TestSupport.send(accelerometer, 0f, 0f, G);
		TestSupport.send(accelerometer, 0f, 0.1f, G);
		// Stopping the adapter inside its window must drop the pending result. A 1.5 s idle
		// followed by a 500 ms poll finds no event.
		faceUp.stop();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
		handler.stop();

		// The samples of a window cut short by the stop do not count in the next one.
		SteadyPositionSensorAdapter any = TestSupport.start(handler,
				new SteadyPositionSensorAdapter(handler, context, SteadyPositionType.ANY, true));
		TestSupport.send(accelerometer, 0f, 0f, G);
		TestSupport.send(accelerometer, 0f, 0.1f, G);
		any.stop();
		any.start();
		// This is the only sample in the restarted window, and a 1.5 s idle still finds no event.
		TestSupport.send(accelerometer, 0f, 0f, G);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertNull(recorder.events.poll(500, TimeUnit.MILLISECONDS));
		handler.stop();
	}

	/**
	 * Sends one accelerometer sample per x value, with y fixed at 1 and z at G, so only x carries
	 * the movement.
	 */
	private void move(float... xs) {
		for (float x : xs) {
			TestSupport.send(accelerometer, x, 1f, G);
		}
	}

	@Test
	public void recordedGestureGivesAStartAndStopWhenTheMovementMatches() throws Exception {
		// Records a reference swing of x from 0 up to 10, down to -10 and back. Its serializable
		// form then becomes the adapter's base gesture.
		GestureRecorder gestureRecorder = new GestureRecorder(context);
		gestureRecorder.startListening();
		gestureRecorder.startRecording();
		move(0f, 5f, 10f, 5f, 0f, -5f, -10f, -5f, 0f);
		GestureSignal swing = gestureRecorder.stopRecording();
		gestureRecorder.stopListening();
		swing.setName("swing");

		GestureSensorAdapter adapter = TestSupport.start(handler, new GestureSensorAdapter(handler, context, swing.getGestureSignalToSerialize()));
		adapter.startRecordingGesture();
		// A similar but not identical swing, sent between startRecordingGesture and
		// stopRecordingGesture, is expected to match and give the start and stop.
		move(0f, 4f, 9f, 11f, 4f, 0f, -6f, -9f, -4f, 0f);
		adapter.stopRecordingGesture();
		assertEquals(START_STOP, recorder.types(2));
		handler.stop();
	}
}
