/*
 * Robolectric tests of the blow and snap sound detectors, their power sequences and energy
 * threshold, and the blow and snap adapters of a pulse gesture handler, run against both the
 * support.sound classes and the older sdk.sound ones on the same input. microphone installs a fake
 * audio source that plays a synthetic signal at real-time pace, and blow, burstThenTone and snap
 * build those signals. Listeners push event type names into the shared events queue, which
 * events() drains with a timeout. liveThreads and assertReleased check afterwards that detector
 * threads ended and recorders were released, and silenceMicrophone removes the fake source after
 * each test.
 */
package io.snapback.sdk.support.sound;

import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_START_EVENT_TYPE;
import static io.snapback.sdk.gesture.sequence.pulse.PulseGestureEvent.PULSE_STOP_EVENT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import io.snapback.sdk.TestSupport;
import io.snapback.sdk.gesture.sequence.adapter.BlowSensorAdapter;
import io.snapback.sdk.gesture.sequence.adapter.SnapSensorAdapter;
import io.snapback.sdk.gesture.sequence.pulse.PulseGestureHandler;
import io.snapback.sdk.support.sound.blow.BlowConstants;
import io.snapback.sdk.support.sound.blow.BlowDetector;
import io.snapback.sdk.support.sound.blow.BlowEventListener;
import io.snapback.sdk.support.sound.snap.SnapConstants;
import io.snapback.sdk.support.sound.snap.SnapDetector;
import io.snapback.sdk.support.sound.snap.SnapEventListener;
import io.snapback.sdk.support.sound.snap.SoundPowerSequence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * Samples per snap block; snap signals are placed relative to it, such as a burst 5000 samples
	 * into the second of three blocks.
	 */
	private static final int BLOCK = SnapConstants.BUFF_SAMPLES_NUM;

	private final Context context = TestSupport.context();
	/**
	 * Filled from detector threads by the listeners below and drained by events(); a blocking
	 * queue lets the test thread wait for entries with a timeout.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * Each recorder made from now on plays the signal, then silence, in real time: a read lasts as
	 * long as the samples it returns do at the recorder's sample rate. Gives the recorders read.
	 */
	private static Set<AudioRecord> microphone(final short[] signal) {
		// Keyed by identity, so each AudioRecord gets exactly one source with its own read
		// position, however often the provider is asked for it.
		final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
				Collections.synchronizedMap(new IdentityHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>());
		ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
			private int position;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					// Sleeps as long as the requested samples last, rounded down: 4410 samples at
					// 44100 Hz take 100 ms, so detectors receive audio at real speed.
					Thread.sleep(1000L * sizeInShorts / r.getSampleRate());
				} catch (InterruptedException e) {
					// Restores the interrupt flag so a detector thread being stopped still sees it
					// after this read returns.
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < sizeInShorts; i++, position++) {
					// Past the end of the signal every read gives zeros, so the recorder never
					// runs dry.
					audioData[offsetInShorts + i] = position < signal.length ? signal[position] : 0;
				}
				// Always reports a full read, so this source never gives a short or failing read.
				return sizeInShorts;
			}
		}));
		// A live view that starts empty and gains each recorder when its source is first
		// requested, which is why callers inspect it only after a detector has run.
		return sources.keySet();
	}

	private static void assertReleased(Set<AudioRecord> recorders) {
		// Guards against a vacuous pass when no recorder was ever made with this source.
		assertFalse(recorders.isEmpty());
		for (AudioRecord recorder : recorders) {
			// A released AudioRecord reports STATE_UNINITIALIZED, so every recorder the detector
			// opened must have been released.
			assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
		}
	}

	@After
	public void silenceMicrophone() {
		// Removes the fake source so a later test does not hear this test's signal.
		ShadowAudioRecord.clearSource();
	}

	/** 16 kHz: half a second of silence, a second of a 500 Hz tone of the given amplitude (clipped), silence. */
	private static short[] blow(double amplitude) {
		// 32000 samples are 2 s at 16 kHz; the tone fills samples 8000 to 23999, that is 0.5 s to
		// 1.5 s.
		short[] signal = new short[16000 * 2];
		for (int i = 8000; i < 24000; i++) {
			double value = amplitude * Short.MAX_VALUE * Math.sin(2 * Math.PI * 500 * i / 16000.0);
			// Clamps before the cast because narrowing an out-of-range value to short wraps around
			// instead of saturating; with amplitude 2.0 the tone is flattened at full scale, while
			// 0.95 never reaches the bounds.
			signal[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
		}
		return signal;
	}

	/** A clipped 500 Hz burst, then a loud unclipped 500 Hz tone; times in ms. */
	private static short[] burstThenTone(int rate, int length, double burstAt, double burstMs, double toneAt, double toneMs) {
		short[] signal = new short[length];
		for (int i = 0; i < length; i++) {
			// t is in ms; at 16000 Hz, sample 4700 falls at 293.75 ms.
			double t = 1000.0 * i / rate;
			// Amplitude 2.0 inside the burst window gives a clipped tone, 0.6 inside the tone
			// window a loud but unclipped one, and 0 elsewhere.
			double amplitude = t >= burstAt && t < burstAt + burstMs ? 2.0 : t >= toneAt && t < toneAt + toneMs ? 0.6 : 0;
			double value = amplitude * Short.MAX_VALUE * Math.sin(2 * Math.PI * 500 * t / 1000);
			signal[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
		}
		return signal;
	}

	/** 44.1 kHz: a decaying burst at the given frequency, starting at the given sample. */
	private static short[] snap(double frequency, int at, int length) {
		short[] signal = new short[length];
		for (int i = at; i < length; i++) {
			// Decays with a time constant of 100 samples, about 2.3 ms at 44.1 kHz, and starts at
			// 0.9 of full scale, so it never clips; samples before at stay zero.
			double t = i - at;
			signal[i] = (short) (0.9 * Short.MAX_VALUE * Math.exp(-t / 100) * Math.sin(2 * Math.PI * frequency * t / 44100));
		}
		return signal;
	}

	private final BlowEventListener blowListener = new BlowEventListener() {
		@Override
		public void onBlowEvent(SoundEvent event) {
			events.add(event.type.toString());
		}
	};

	private final SnapEventListener snapListener = new SnapEventListener() {
		@Override
		public void onSnapEvent(SoundEvent event) {
			events.add(event.type.toString());
		}
	};

	/**
	 * Stops at the first poll that times out, so a shorter list means events were missing, and an
	 * empty list shows none came; the whole call can wait up to n times the timeout.
	 */
	private List<String> events(int n, long timeoutMs) throws InterruptedException {
		List<String> taken = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			String event = events.poll(timeoutMs, TimeUnit.MILLISECONDS);
			if (event == null) {
				break;
			}
			taken.add(event);
		}
		return taken;
	}

	private static final List<String> START_STOP = Arrays.asList("SOUND_START_EVENT_TYPE", "SOUND_STOP_EVENT_TYPE");

	@Test
	public void blowDetectorHearsAClippedToneAndNotALoudOne() throws Exception {
		// The clipped tone of blow(2.0) must give a start, then a stop.
		microphone(blow(2.0));
		BlowDetector detector = new BlowDetector();
		detector.registerListener(blowListener);
		detector.start();
		assertEquals(START_STOP, events(2, 5000));
		detector.terminate();

		// Only this second microphone's recorders are collected, so assertReleased checks the
		// detector that was stopped and then terminated.
		Set<AudioRecord> recorders = microphone(blow(0.95));
		detector = new BlowDetector();
		detector.registerListener(blowListener);
		detector.start();
		// A loud but unclipped tone at 0.95 of full scale must give no event within 2 s.
		assertEquals(new ArrayList<String>(), events(1, 2000));
		detector.stop();
		detector.terminate();
		assertEquals(0, liveThreads(BLOW_THREAD));
		assertReleased(recorders);
	}

	@Test
	public void blowPowerSequencesDecimate44100AndCarryAnEvaluationAcrossBlocks() {
		// 44.1 kHz: the tone comes 55 ms after the burst, inside the 100 ms evaluation.
		short[] at44100 = burstThenTone(44100, 13230, 100, 5, 160, 40);
		// 13230 samples are one 300 ms block at 44100 Hz, with the burst at 100 to 105 ms and the
		// tone at 160 to 200 ms.
		assertEquals(BlowConstants.BLOW_ON, new io.snapback.sdk.support.sound.blow.SoundPowerSequence(44100, 16).processAudioBlock(at44100));
		assertEquals(BlowConstants.BLOW_ON, new io.snapback.sdk.sound.blow.SoundPowerSequence(44100, 16).processAudioBlock(at44100));

		// 16 kHz: the burst ends the first 300 ms block, and the tone follows in the next.
		short[] at16000 = burstThenTone(16000, 9600, 293.75, 6.25, 300, 50);
		// The split falls at sample 4800, 300 ms: the burst fills samples 4700 to 4799 and the
		// tone samples 4800 to 5599.
		short[] first = Arrays.copyOfRange(at16000, 0, 4800);
		short[] second = Arrays.copyOfRange(at16000, 4800, 9600);
		io.snapback.sdk.support.sound.blow.SoundPowerSequence current = new io.snapback.sdk.support.sound.blow.SoundPowerSequence(16000, 16);
		// The first block ends on a burst with no tone yet, so it gives no blow; the second must
		// complete the evaluation the burst began, so state has to carry across processRaw calls.
		assertEquals(BlowConstants.BLOW_OFF, current.processRaw(first));
		assertEquals(BlowConstants.BLOW_ON, current.processRaw(second));
		io.snapback.sdk.sound.blow.SoundPowerSequence older = new io.snapback.sdk.sound.blow.SoundPowerSequence(16000, 16);
		assertEquals(BlowConstants.BLOW_OFF, older.processRaw(first));
		assertEquals(BlowConstants.BLOW_ON, older.processRaw(second));
	}

	/** The threads that match and are still alive after waiting up to 5 s for each to end. */
	private static int liveThreads(Predicate<Thread> matches) throws InterruptedException {
		int count = 0;
		// Each matching live thread is joined for up to 5 s, so a thread that ends slowly gets
		// time before it counts as alive.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (matches.test(thread)) {
				thread.join(5000);
				count += thread.isAlive() ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * Matched by class-name prefix, so threads whose class is SnapDetector or is nested in it
	 * count.
	 */
	private static final Predicate<Thread> SNAP_THREAD = thread -> thread.getClass().getName().startsWith(SnapDetector.class.getName());
	/**
	 * Matched by thread name, which must equal BlowDetector's simple name.
	 */
	private static final Predicate<Thread> BLOW_THREAD = thread -> thread.getName().equals(BlowDetector.class.getSimpleName());

	@Test
	public void snapDetectorHearsABurstInItsBandAndItsThreadEndsOnStop() throws Exception {
		microphone(snap(7000, BLOCK + 5000, 3 * BLOCK));
		SnapDetector detector = new SnapDetector();
		detector.registerListener(snapListener);
		// No start call is made; events are expected after construction and registration alone.
		assertEquals(START_STOP, events(2, 5000));
		detector.stopRecognitionThreads();
		assertEquals(0, liveThreads(SNAP_THREAD));

		// A failing microphone ends the recognition threads by itself.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// Every read fails with ERROR_DEAD_OBJECT.
				return AudioRecord.ERROR_DEAD_OBJECT;
			}
		});
		detector = new SnapDetector();
		io.snapback.sdk.sound.snap.SoundRecognizerWithPowerSequence older = new io.snapback.sdk.sound.snap.SoundRecognizerWithPowerSequence();
		// Checked right after construction; liveThreads waits up to 5 s per thread, which gives
		// both detectors time to notice the failing reads and end.
		assertEquals(0, liveThreads(SNAP_THREAD.or(thread -> thread.getClass().getName().startsWith(older.getClass().getName()))));
		// Stopping threads that have already ended must not throw.
		detector.stopRecognitionThreads();
		older.stopRecognitionThreads();

		// A 1000 Hz burst lies outside the band, so no event may come within 2 s.
		microphone(snap(1000, BLOCK + 5000, 3 * BLOCK));
		detector = new SnapDetector();
		detector.registerListener(snapListener);
		assertEquals(new ArrayList<String>(), events(1, 2000));
		detector.stopRecognitionThreads();
	}

	@Test
	public void snapInTheSamplesLeftOverPastABlockIsFound() {
		short[] recording = snap(7000, BLOCK + 3000, 2 * BLOCK);
		short[] secondBlock = Arrays.copyOfRange(recording, BLOCK, 2 * BLOCK);
		// The second block alone holds the snap 3000 samples in and counts one, which sets the
		// expectation for the chunked reads below.
		assertEquals(1, new SoundPowerSequence(BLOCK, 16).processAudioBlock(secondBlock));

		SoundPowerSequence chunked = new SoundPowerSequence(BLOCK, 16);
		int snaps = 0;
		// The 10000-sample chunk boundaries are independent of block boundaries; a total of one
		// means leftover samples are kept for the next call and are neither lost nor counted
		// twice.
		for (int from = 0; from < recording.length; from += 10000) {
			snaps += chunked.processRaw(Arrays.copyOfRange(recording, from, Math.min(from + 10000, recording.length)));
		}
		assertEquals(1, snaps);

		// A read of several blocks at once.
		short[] longRead = snap(7000, BLOCK + 3000, 3 * BLOCK);
		// Both implementations must split one three-block read into blocks themselves and still
		// find exactly one snap.
		assertEquals(1, new SoundPowerSequence(BLOCK, 16).processRaw(longRead));
		assertEquals(1, new io.snapback.sdk.sound.snap.SoundPowerSequence(BLOCK, 16).processRaw(longRead));
	}

	@Test
	public void energyThresholdEdgesCopyTheirNeighbours() {
		// For the ramp 1, 2, 3, 4 the inner values stay 2 and 3, and each edge copies its
		// neighbour: the first becomes 2 and the last 3.
		float[] expected = {2f, 2f, 3f, 3f};
		assertTrue(Arrays.equals(expected, DetectEnergyThreshold.detectEnergyThreshold(new float[] {1f, 2f, 3f, 4f})));
		assertTrue(Arrays.equals(expected, io.snapback.sdk.sound.DetectEnergyThreshold.detectEnergyThreshold(new float[] {1f, 2f, 3f, 4f})));
	}

	@Test
	public void soundAdaptersDriveAHandlerOnlyWithAMicrophone() throws Exception {
		// Without FEATURE_MICROPHONE the adapter is unavailable, and setSensorAdapters gives null
		// even when given both adapters.
		PulseGestureHandler handler = new PulseGestureHandler(context, 10000);
		assertFalse(new BlowSensorAdapter(handler, context).sensorIsAvailable());
		assertNull(handler.setSensorAdapters(new BlowSensorAdapter(handler, context), new SnapSensorAdapter(handler, context)));

		// Declaring the microphone feature makes new adapters usable; the recorder then collects
		// the handler's pulse events.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		TestSupport.Recorder recorder = TestSupport.listen(handler);
		microphone(blow(2.0));
		assertTrue(handler.setSensorAdapters(new BlowSensorAdapter(handler, context)) != null);
		handler.start();
		// A blow heard through the adapter reaches the handler's listeners as a pulse start, then
		// a pulse stop, and handler.stop must end the blow thread.
		assertEquals(Arrays.asList(PULSE_START_EVENT_TYPE, PULSE_STOP_EVENT_TYPE), recorder.types(2));
		handler.stop();
		assertEquals(0, liveThreads(BLOW_THREAD));

		microphone(snap(7000, BLOCK + 5000, 3 * BLOCK));
		// The same handler, now with a snap adapter, gives the same pulse events for a snap.
		handler.setSensorAdapters(new SnapSensorAdapter(handler, context));
		handler.start();
		assertEquals(Arrays.asList(PULSE_START_EVENT_TYPE, PULSE_STOP_EVENT_TYPE), recorder.types(2));
		handler.stop();
	}

	@Test
	public void olderDetectorsHearTheSameBlowAndSnap() throws Exception {
		// The older blow detector, on the same clipped tone, must give the same events, end its
		// thread and release its recorders.
		Set<AudioRecord> olderRecorders = microphone(blow(2.0));
		io.snapback.sdk.sound.blow.BlowDetector blowDetector = new io.snapback.sdk.sound.blow.BlowDetector();
		blowDetector.registerListener(new io.snapback.sdk.sound.blow.BlowEventListener() {
			@Override
			public void onBlowEvent(io.snapback.sdk.sound.SoundEvent event) {
				events.add(event.type.toString());
			}
		});
		blowDetector.start();
		assertEquals(START_STOP, events(2, 5000));
		blowDetector.stop();
		blowDetector.terminate();
		assertEquals(0, liveThreads(BLOW_THREAD));
		assertReleased(olderRecorders);

		// Like SnapDetector, the older recognizer gives events without a start call.
		microphone(snap(7000, BLOCK + 5000, 3 * BLOCK));
		io.snapback.sdk.sound.snap.SoundRecognizerWithPowerSequence snapDetector =
				new io.snapback.sdk.sound.snap.SoundRecognizerWithPowerSequence();
		snapDetector.registerListener(new io.snapback.sdk.sound.snap.SnapEventListener() {
			@Override
			public void onSnapEvent(io.snapback.sdk.sound.SoundEvent event) {
				events.add(event.type.toString());
			}
		});
		assertEquals(START_STOP, events(2, 5000));
		snapDetector.stopRecognitionThreads();
	}
}
