/*
 * Exercises the standalone motion detectors (shake, rotation, tilt, inclination, steering wheel,
 * gesture matching, and the io.snapback.sdk.motion inclination detector) against Robolectric
 * sensors fed through TestSupport. Each test registers a listener that appends a short summary of
 * every event to the shared events list. It resumes or starts the detector, sends samples, pauses
 * or stops it, and compares events with the expected sequence. Tilt tests idle the main looper
 * after each pause. Gesture tests record GestureSignals with a listening GestureRecorder and hand
 * them to a GestureDetector.
 */
package io.snapback.sdk.support.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.motion.DegreeEvent;
import io.snapback.sdk.support.motion.gesture.GestureDetector;
import io.snapback.sdk.support.motion.gesture.GestureEvent;
import io.snapback.sdk.support.motion.gesture.GestureEventListener;
import io.snapback.sdk.support.motion.gesture.GestureRecorder;
import io.snapback.sdk.support.motion.gesture.GestureSignal;
import io.snapback.sdk.support.motion.gesture.GestureSignalSerializable;
import io.snapback.sdk.support.motion.inclination.InclinationDetector;
import io.snapback.sdk.support.motion.inclination.InclinationEvent;
import io.snapback.sdk.support.motion.inclination.InclinationEvent.InclinationType;
import io.snapback.sdk.support.motion.inclination.InclinationEventListener;
import io.snapback.sdk.support.motion.rotation.RotationDetector;
import io.snapback.sdk.support.motion.rotation.RotationEvent;
import io.snapback.sdk.support.motion.rotation.RotationEventListener;
import io.snapback.sdk.support.motion.shake.ShakeDetector;
import io.snapback.sdk.support.motion.shake.ShakeEvent;
import io.snapback.sdk.support.motion.shake.ShakeEventListener;
import io.snapback.sdk.support.motion.steering.SteeringWheel;
import io.snapback.sdk.support.motion.steering.SteeringWheelEvent;
import io.snapback.sdk.support.motion.steering.SteeringWheelListener;
import io.snapback.sdk.support.motion.tilt.TiltDetector;
import io.snapback.sdk.support.motion.tilt.TiltEvent;
import io.snapback.sdk.support.motion.tilt.TiltEvent.TiltType;
import io.snapback.sdk.support.motion.tilt.TiltEventListener;
import io.snapback.sdk.util.SerializationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectorsTest {

	private static final float G = 9.81f;

	private final Context context = TestSupport.context();
	/**
	 * What the listeners reported in the current test. It holds enums, strings, numbers or null
	 * depending on the detector, hence Object.
	 */
	private final List<Object> events = new ArrayList<Object>();

	@Test
	public void shakeDetectorReportsAShakeAndItsStop() throws Exception {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		ShakeDetector detector = new ShakeDetector(context);
		detector.registerListener(new ShakeEventListener() {
			@Override
			public void onShake(ShakeEvent event) {
				events.add(event.getShakeEventType());
			}
		});
		detector.resume();
		// A 3 G spike gives SHAKE_DETECTED. One resting sample comes right after it and another
		// after a real 300 ms pause, and together they are expected to yield a single
		// SHAKING_STOP.
		TestSupport.send(accelerometer, 3 * G, 0f, G);
		TestSupport.send(accelerometer, 0f, 0f, G);
		Thread.sleep(300);
		TestSupport.send(accelerometer, 0f, 0f, G);
		detector.pause();
		assertEquals(Arrays.asList(ShakeEvent.ShakeEventType.SHAKE_DETECTED, ShakeEvent.ShakeEventType.SHAKING_STOP), events);
	}

	@Test
	public void rotationDetectorReportsAxisAndDirectionOfABurst() {
		Sensor gyroscope = TestSupport.addSensor(Sensor.TYPE_GYROSCOPE);
		RotationDetector detector = new RotationDetector(context);
		detector.registerListener(new RotationEventListener() {
			@Override
			public void onRotationEvent(RotationEvent event) {
				events.add(event.getRotationAxis() + " " + event.getRotationType());
			}
		});
		detector.resume();
		// Each burst ends with a zero sample and is reported once with its axis and sign. The two
		// x samples form one burst, giving "X POSITIVE", and the negative y burst gives "Y
		// NEGATIVE".
		TestSupport.send(gyroscope, 3f, 0f, 0f);
		TestSupport.send(gyroscope, 4f, 0f, 0f);
		TestSupport.send(gyroscope, 0f, 0f, 0f);
		TestSupport.send(gyroscope, 0f, -3f, 0f);
		TestSupport.send(gyroscope, 0f, 0f, 0f);
		detector.pause();
		assertEquals(Arrays.<Object>asList("X POSITIVE", "Y NEGATIVE"), events);
	}

	private TiltDetector tiltDetector(Sensor accelerometer, TiltType type, TiltDetector.TiltMode mode) {
		TiltDetector detector = new TiltDetector(context, type, mode);
		detector.registerListener(new TiltEventListener() {
			@Override
			public void onTilt(TiltEvent event) {
				events.add(event.getType());
			}
		});
		detector.resume();
		// Four upright samples before returning, so every tilt starts from the same resting
		// position.
		for (int i = 0; i < 4; i++) {
			TestSupport.send(accelerometer, 0f, G, 0f);
		}
		return detector;
	}

	/** Sends (x, y, 0) samples, x and y taken in pairs. */
	private static void tilt(Sensor accelerometer, float... xy) {
		// Takes the values two at a time, so an odd count would index past the end of xy.
		for (int i = 0; i < xy.length; i += 2) {
			TestSupport.send(accelerometer, xy[i], xy[i + 1], 0f);
		}
	}

	@Test
	public void tiltDetectorTellsLeftFromRightAndWaitsForTheWayBack() {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		TiltDetector left = tiltDetector(accelerometer, TiltType.TILT_LEFT, TiltDetector.TiltMode.SINGLE_TILT);
		// Leans left by about 14, 34 and 56 degrees, enough for one TILT_LEFT in single mode.
		tilt(accelerometer, 2f, 8f, 4f, 6f, 6f, 4f);
		left.pause();
		// Idles the looper after the pause so anything the detector queued runs before the next
		// detector starts.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

		TiltDetector right = tiltDetector(accelerometer, TiltType.TILT_RIGHT, TiltDetector.TiltMode.SINGLE_TILT);
		// Mirror of the left lean with x negated, expected to give one TILT_RIGHT.
		tilt(accelerometer, -2f, 8f, -4f, 6f, -6f, 4f);
		right.pause();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.<Object>asList(TiltType.TILT_LEFT, TiltType.TILT_RIGHT), events);

		events.clear();
		TiltDetector roundTrip = tiltDetector(accelerometer, TiltType.TILT_LEFT, TiltDetector.TiltMode.ROUND_TRIP_TILT);
		tilt(accelerometer, 2f, 8f, 4f, 6f);
		// In round-trip mode, leaning out alone reports nothing.
		assertEquals(Collections.emptyList(), events);
		// Coming back through (2, 8) to upright completes the trip, and only then is TILT_LEFT
		// reported.
		tilt(accelerometer, 2f, 8f, 0f, G, 0f, G);
		roundTrip.pause();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.<Object>asList(TiltType.TILT_LEFT), events);
	}

	private InclinationDetector inclinationDetector() {
		InclinationDetector detector = new InclinationDetector(context);
		detector.registerListener(new InclinationEventListener() {
			@Override
			public void onInclinationEvent(InclinationEvent event) {
				events.add(event.getType());
			}
		});
		detector.resume();
		return detector;
	}

	@Test
	public void inclinationDetectorTellsTheSixPositionsAndUnknownOnes() {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		InclinationDetector detector = inclinationDetector();
		// With unknown positions reported, a sample matching none of the six types gives an event
		// whose type is null. That is the last, 45 degree sample.
		detector.notifyUnknownInclinations(true);
		// Gravity along +y, -y, +x, -x, +z and -z in turn maps to the six named positions in the
		// order the assertion lists them.
		TestSupport.send(accelerometer, 0f, G, 0f);
		TestSupport.send(accelerometer, 0f, -G, 0f);
		TestSupport.send(accelerometer, G, 0f, 0f);
		TestSupport.send(accelerometer, -G, 0f, 0f);
		TestSupport.send(accelerometer, 0f, 0f, G);
		TestSupport.send(accelerometer, 0f, 0f, -G);
		TestSupport.send(accelerometer, 0f, 6.9f, 6.9f);
		detector.pause();
		assertEquals(Arrays.<Object>asList(InclinationType.VERTICAL_UP, InclinationType.VERTICAL_DOWN,
				InclinationType.VERTICAL_LEFT_SIDE, InclinationType.VERTICAL_RIGHT_SIDE,
				InclinationType.HORIZONTAL_FACE_UP, InclinationType.HORIZONTAL_FACE_DOWN, null), events);
	}

	@Test
	public void inclinationDetectorKnowsACustomInclinationAndHoldsATypeALittlePastItsTolerance() {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		InclinationDetector detector = inclinationDetector();
		Map<InclinationEvent.AngleType, Double> custom = new EnumMap<InclinationEvent.AngleType, Double>(InclinationEvent.AngleType.class);
		custom.put(InclinationEvent.AngleType.ALPHA, 45.0);
		// The custom position is given only by an ALPHA of 45 degrees, which the 45 degree sample
		// below matches as CUSTOM.
		detector.setCustomInclination(custom);
		TestSupport.send(accelerometer, 0f, 6.9f, 6.9f);
		// Upright, then 18 degrees back: inside the 20 degree hold, outside the 15 degree entry.
		TestSupport.send(accelerometer, 0f, G, 0f);
		// Still reported as VERTICAL_UP, because the current type is held.
		TestSupport.send(accelerometer, 0f, 9.33f, 3.03f);
		TestSupport.send(accelerometer, 0f, 6.9f, 6.9f);
		// The same 18 degree sample, now arriving from CUSTOM, gives no event. It is too far from
		// 45 for the custom band and outside upright's entry band, so the hold applies only to the
		// type already current.
		TestSupport.send(accelerometer, 0f, 9.33f, 3.03f);
		// 344.5 + 15 ends just below 360: an alpha of 359.8 lies outside it.
		custom.put(InclinationEvent.AngleType.ALPHA, 344.5);
		detector.setCustomInclination(custom);
		// This almost flat sample misses the moved custom band and is reported as
		// HORIZONTAL_FACE_UP.
		TestSupport.send(accelerometer, 0f, -0.03f, G);
		detector.pause();
		assertEquals(Arrays.<Object>asList(InclinationType.CUSTOM, InclinationType.VERTICAL_UP,
				InclinationType.VERTICAL_UP, InclinationType.CUSTOM, InclinationType.HORIZONTAL_FACE_UP), events);
	}

	@Test
	public void steeringWheelTurnsLandscapeTiltsIntoSignedValues() {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		SteeringWheel wheel = new SteeringWheel(context);
		wheel.registerListener(new SteeringWheelListener() {
			@Override
			public void onSwerve(SteeringWheelEvent event) {
				// Rounded to two decimals so float noise in the value does not break the equality
				// check.
				events.add(Math.round(event.getValue() * 100) / 100.0);
			}
		});
		wheel.start();
		// Leaning right and left in landscape give 0.44 and -0.44, and level landscape gives 0.0.
		// The final portrait sample is expected to add no value.
		TestSupport.send(accelerometer, 9.19f, 3.44f, 0f);
		TestSupport.send(accelerometer, 9.25f, -3.27f, 0f);
		TestSupport.send(accelerometer, G, 0f, 0f);
		TestSupport.send(accelerometer, 0f, G, 0f);
		wheel.stop();
		assertEquals(Arrays.<Object>asList(0.44, -0.44, 0.0), events);
	}

	/**
	 * Wraps one recording: each x becomes a sample with y at 1 and z at G. With no values it
	 * returns a recording with no samples.
	 */
	private GestureSignal record(GestureRecorder recorder, Sensor accelerometer, float... xs) throws Exception {
		recorder.startRecording();
		for (float x : xs) {
			TestSupport.send(accelerometer, x, 1f, G);
		}
		Thread.sleep(5);
		return recorder.stopRecording();
	}

	@Test
	public void recordedGestureKeptAsSerializableMatchesOnlyASimilarMovement() throws Exception {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		GestureRecorder recorder = new GestureRecorder(context);
		recorder.startListening();
		GestureSignal base = record(recorder, accelerometer, 0f, 5f, 10f, 5f, 0f, -5f, -10f, -5f, 0f);
		base.setName("swing");
		// Saved under "swing" and read back, so the detector compares against the deserialized
		// form rather than the object just recorded.
		SerializationUtil.serialize(context, base.getGestureSignalToSerialize(), "swing");

		GestureDetector detector = new GestureDetector();
		detector.setBaseGestureSerialized((GestureSignalSerializable) SerializationUtil.deserialize(context, "swing"));
		detector.registerListener(new GestureEventListener() {
			@Override
			public void onGesture(GestureEvent event) {
				events.add(event.getGestureEventType() + " " + event.getName());
			}
		});
		// A swing close to the base in shape, with one extra sample, matches.
		detector.compareBaseGestureWith(record(recorder, accelerometer, 0f, 4f, 9f, 11f, 4f, 0f, -6f, -9f, -4f, 0f));
		// A constant x of 10 lacks the swing's shape and is reported as a mismatch under the base
		// gesture's name.
		detector.compareBaseGestureWith(record(recorder, accelerometer, 10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f, 10f));
		recorder.stopListening();
		assertEquals(Arrays.<Object>asList("GESTURE_MATCH swing", "GESTURE_MISMATCH swing"), events);
	}

	@Test
	public void gestureMatchingTakesAStillAxisAnEmptyRecordingAndAListeningRestart() throws Exception {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		GestureRecorder recorder = new GestureRecorder(context);
		recorder.startListening();
		recorder.startRecording();
		TestSupport.send(accelerometer, 7f, 1f, G);
		// A sample is recorded, then listening is stopped and restarted. The recording that
		// follows holds only its own five samples, as intSize shows.
		recorder.stopListening();
		recorder.startListening();
		GestureSignal still = record(recorder, accelerometer, 0f, 5f, 10f, 5f, 0f);
		assertEquals(5, still.intSize());
		// Setting y to 0 on every sample makes that axis constant, the still axis the test name
		// refers to.
		for (int i = 0; i < still.intSize(); i++) {
			still.setY(i, 0);
		}
		still.setName("still");
		// A copy rebuilt from the serializable form, which is expected to match its own base.
		GestureSignal again = new GestureSignal(still.getGestureSignalToSerialize());

		GestureDetector detector = new GestureDetector();
		detector.setBaseGesture(still);
		detector.registerListener(new GestureEventListener() {
			@Override
			public void onGesture(GestureEvent event) {
				events.add(event.getGestureEventType() + " " + event.getName());
			}
		});
		detector.compareBaseGestureWith(again);
		// An empty recording compared with the base is reported as a mismatch.
		detector.compareBaseGestureWith(record(recorder, accelerometer));
		recorder.stopListening();
		assertEquals(Arrays.<Object>asList("GESTURE_MATCH still", "GESTURE_MISMATCH still"), events);
	}

	@Test
	public void olderInclinationDetectorTellsFaceUpAndTheDegree() {
		Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = TestSupport.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		io.snapback.sdk.motion.InclinationDetector detector =
				new io.snapback.sdk.motion.InclinationDetector(context, false, false);
		detector.registerListener(new io.snapback.sdk.motion.InclinationEventListener() {
			@Override
			public void onInclinationEvent(io.snapback.sdk.motion.InclinationEvent event) {
				events.add(event.getType());
			}

			@Override
			public void onInclinationDegreeEvent(DegreeEvent event) {
				events.add(event.getDegree());
			}
		});
		detector.resume();
		// No degree, and no type, until an accelerometer sample has come.
		TestSupport.send(magnetic, 0f, 20f, -40f);
		TestSupport.send(accelerometer, 0f, 0f, G);
		// Between them, the face-up accelerometer sample and this second magnetic sample give
		// HORIZONTAL_FACE_UP, a degree of 0 and FACE_UP, in that order.
		TestSupport.send(magnetic, 0f, 20f, -40f);
		detector.pause();
		assertEquals(Arrays.<Object>asList(io.snapback.sdk.motion.InclinationEvent.InclinationType.HORIZONTAL_FACE_UP, 0,
				io.snapback.sdk.motion.InclinationEvent.InclinationType.FACE_UP), events);
		assertTrue(detector.isHorizontalFaceUp());
	}
}
