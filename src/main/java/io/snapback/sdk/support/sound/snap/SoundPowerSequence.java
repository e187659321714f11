package io.snapback.sdk.support.sound.snap;

import android.util.Log;

import io.snapback.sdk.support.sound.DetectEnergyThreshold;
import io.snapback.sdk.support.sound.ExtractEvents;
import io.snapback.sdk.support.sound.FindLocalMax;

import java.util.Arrays;

/**
 * Counts snap-like events in one block: energy threshold, envelope smoothing, peak search, then a
 * band-power share per event.
 */
public class SoundPowerSequence implements SnapConstants {
	
	private final String logTag = SoundPowerSequence.class.getSimpleName();
	
	private final int blockSize;
	private float[] samples;
	private float[] envelope;
	private int bufferFill = 0;
	private short[] shortBuffer;
	
	// scale factor mapping signed samples of the given bit size to floats in [-1, 1)
	private final float sampleScale;
	
	public SoundPowerSequence(int blockSamplesNum, int samplingBitNum) {
		
		// For 16 bits this is 2^-15, so -32768 maps to -1 and 32767 to just under 1.
		sampleScale = (float)Math.pow(2, -(samplingBitNum-1));
		blockSize = blockSamplesNum;
		samples = new float[blockSamplesNum];
		envelope = new float[blockSamplesNum/2];
		shortBuffer = new short[blockSamplesNum];
	}
	
	public int processAudioBlock(short[] audioInt) {
		
		// convert to float between +- 1, counting saturated and loud samples
		int saturation = 0, snap = 0, max = 0;
		// audioInt must not be longer than blockSize, or the write to samples goes out of bounds.
		// saturation, snap and max feed only the log line.
		for (int i=0; i<audioInt.length; i++) {

			if (audioInt[i] == Short.MAX_VALUE || audioInt[i] == Short.MIN_VALUE) {
				saturation++;
			}
			if (audioInt[i] > 27000 || audioInt[i] < -27000) {
				snap++;
			}
			max = Math.max(max, audioInt[i]);
			
			// scale to float
			samples[i] = audioInt[i] * sampleScale;
		}
		
		// envelope now aliases samples, so both names see the same data and the half-size array
		// from the constructor is dropped.
		envelope = samples;
		
		Log.i (logTag, "cycle, audioInt[0]: " + audioInt[0] + ", saturation: " + saturation + ", snap: " + snap + ", max: " + max);
		
		// Detection Energy Threshold
		float[] envelope_des = DetectEnergyThreshold.detectEnergyThreshold(envelope);
		
		// Low-pass filtering (xrms2)
		float[] envelope_lpf = Xrms2.xrms2(envelope_des, AT, RT, 16000);
		
		// Find local maxima
		final int n_samp_range_search = SAMP_RANGE_SEARCH;
		final float thres = THRES;
		// At most 10 events per block. snapRecognition throws above 10.
		final int n_events_max = 10;
		int n_events;
		
		int[] event_time = new int[n_events_max];
		
		n_events = FindLocalMax.findLocalMax(envelope_lpf, n_samp_range_search, thres, event_time);
		
		// Extract events
		final float time_left_s = TIME_LEFT_S;
		final float time_right_s = TIME_RIGHT_S;
		
		final float[][] events = ExtractEvents.extractEvents(envelope, event_time, n_events, time_left_s, time_right_s, 16000, null);
		
		// Compute power in frequency range - calculate percentage
		final float percentPower[] = SnapRecognition.snapRecognition(events, n_events, 16000, null);
		
		// Event detection
		int eventCount = 0;
		
		for (int i=0; i<n_events; i++) {

			Log.i (logTag, "power (" + i + "): " + percentPower[i]);

			//---------------------------------------------------------------------------------------------------
			// Decide based on power: detected (percentPower >= DETECT_POW)
			//---------------------------------------------------------------------------------------------------
			if (percentPower[i] >= DETECT_POW) {
				
				// Each event whose band share reaches DETECT_POW adds one to the returned count.
				eventCount++;
					
				Log.d (logTag, "### SNAP! " + i);
				
			}
		}
					
		
		return eventCount;
	}
	
	/**
	 * Gathers reads of any length into blockSize blocks. Every block completed by the call is
	 * processed.
	 */
	public int processRaw(short[] byteReads) {
		
		int eventCount = 0;
		final int length = byteReads.length;
		
		if (bufferFill + length < blockSize) {
			
			System.arraycopy(byteReads, 0, shortBuffer, bufferFill, length);
			bufferFill += length;
			return 0;
			
		} else {
			
			// fill the current block, process it and keep the remaining samples for the next block
			final int initialCopy = blockSize - bufferFill;
			System.arraycopy(byteReads, 0, shortBuffer, bufferFill, initialCopy);
			
			// The returned count covers every block completed in this call.
			eventCount += processAudioBlock(shortBuffer);
			bufferFill = 0;
			eventCount += processRaw(Arrays.copyOfRange(byteReads, initialCopy, length));
		}
		
		return eventCount;
	}
}
