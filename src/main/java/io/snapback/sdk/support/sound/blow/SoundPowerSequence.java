package io.snapback.sdk.support.sound.blow;

import android.util.Log;

import io.snapback.sdk.support.sound.Filter;

import java.util.Arrays;

public class SoundPowerSequence implements BlowConfig, BlowConstants {
	private static final String LOG_TAG = SoundPowerSequence.class.getSimpleName();
	
	private float bitScale;
	private int samplingFreq;
	private int bufferLimit;
	
	private float[] samples;
	private float[] filteredSamples;
	private short[] shortBuffer;
	
	private int bufferPos = 0;
	private int[] machineState = { BLOW_OFF, 0, 0, 0 };
	
	private final Filter hpb;
	// One detector for the whole stream, so its counters carry over with machineState.
	private final SaturationDetector saturationDetector;
	
	/**
	 * At 16 kHz with 16-bit samples, bitScale is 2^-15 and audioBufferLength and bufferLimit are
	 * both 4800; 44100 Hz would give 13230.
	 */
	public SoundPowerSequence(int samplingFreq, int samplingBitNum) {
		this.bitScale = (float)Math.pow(2, -(samplingBitNum-1));
		int audioBufferLength = (int)(samplingFreq * AUDIO_BUFF_TIME_MS * 0.001);
		float[] filterOutput;
		
		// buffer length rounded down to an even number of samples
		bufferLimit = (int)Math.floor(audioBufferLength / 2) * 2;
		
		if(samplingFreq == 16000) { // here I don't loose any factor of 2.
			this.samplingFreq = samplingFreq;
			filterOutput = new float[audioBufferLength];
			hpb=null;

		} else if(samplingFreq == 44100) {
			this.samplingFreq = 22050;
			filterOutput = new float[audioBufferLength/2]; // 44100-->22050 here I loose a factor of 2!!!

			//将B和A系数分别写入变量
			float[] denominator = new float[36];

			float[] numerator_c = new float[36];

			numerator_c[0] = 0f;
			numerator_c[1] = 0.0016006528f;
			numerator_c[2] = 0.0013174535f;
			numerator_c[3] = -0.0018692175f;
			numerator_c[4] = -0.0043336134f;
			numerator_c[5] = 0f;
			numerator_c[6] = 0.00846239f;
			numerator_c[7] = 0.0070770504f;
			numerator_c[8] = -0.009402724f;
			numerator_c[9] = -0.019932922f;
			numerator_c[10] = 0f;
			numerator_c[11] = 0.033512264f;
			numerator_c[12] = 0.026943639f;
			numerator_c[13] = -0.03560724f;
			numerator_c[14] = -0.07875981f;
			numerator_c[15] = 0f;
			numerator_c[16] = 0.19813289f;
			numerator_c[17] = 0.3728592f;
			numerator_c[18] = 0.3728592f;
			numerator_c[19] = 0.19813289f;
			numerator_c[20] = 0f;
			numerator_c[21] = -0.07875981f;
			numerator_c[22] = -0.03560724f;
			numerator_c[23] = 0.026943639f;
			numerator_c[24] = 0.033512264f;
			numerator_c[25] = 0f;
			numerator_c[26] = -0.019932922f;
			numerator_c[27] = -0.009402724f;
			numerator_c[28] = 0.0070770504f;
			numerator_c[29] = 0.00846239f;
			numerator_c[30] = 0f;
			numerator_c[31] = -0.0043336134f;
			numerator_c[32] =  -0.0018692175f;
			numerator_c[33] = 0.0013174535f;
			numerator_c[34] = 0.0016006528f;
			numerator_c[35] = 0f;
			// The denominator is all zero, so this is a 36-tap FIR, the low-pass before decimation;
			// its taps are symmetric about indices 17 and 18.
			this.hpb = new Filter(denominator, numerator_c,36);

		} else {
			Log.e(LOG_TAG, "Input sampling frequency not supported");
			this.samplingFreq = 0;
			filterOutput = new float[0];
			this.hpb = null;
		}
		this.samples = new float[audioBufferLength];
		this.filteredSamples = filterOutput;
		this.shortBuffer = new short[audioBufferLength];
		this.saturationDetector = new SaturationDetector(this.samplingFreq);
	}

	/**
	 * audioInt must not be longer than samples; at 16 kHz, filteredSamples becomes the same array
	 * as samples, and at 44.1 kHz it holds every second low-passed sample.
	 */
	public int processAudioBlock (short[] audioInt) {
		int len = audioInt.length;

		/* First step is scaling audioInt in [-1 1] interval */
		for (int i = 0; i < len; i++){
			samples[i] = audioInt[i] * bitScale;
		}
		/* Second step is decimation, when needed */
		if (hpb != null){
			samples=hpb.filter(samples);
			for (int i = 0; i < len/2; i++){
				filteredSamples[i] = samples[i*2];
			}
			len = len/2;
		} else {
			filteredSamples = samples;
		}

		/* Power sequence computation */
		// Sliding windows
		int blowWinDim = Math.round(samplingFreq * 0.005f) + 1;
		float[] blowWin = new float[blowWinDim];
		Arrays.fill(blowWin, 1/(float)(blowWinDim));

		int silWinDim = Math.round(samplingFreq * 0.01f) + 1;
		float[] silWin = new float[silWinDim];
		Arrays.fill(silWin, 1/(float)(silWinDim));

		// Powers
		float[] pwrFiltered = new float[len];
		for (int i = 0; i < len; i++){
			pwrFiltered[i] = (float)(Math.pow(filteredSamples[i], 2));
		}

		float[] A1 = new float[blowWin.length];
		A1[0] = 1;
		// Filter never reads A1[0] and the other entries are zero, so these are plain FIR
		// averages. They are rebuilt for every block and start from zero state.
		Filter blowFiltered = new Filter(A1,blowWin,blowWin.length);

		float[] A2 = new float[silWin.length];
		A2[0] = 1;
		Filter silFiltered = new Filter(A2,silWin,silWin.length);

		float[] powSeqBlow = blowFiltered.filter(pwrFiltered);

		float[] powSeqSilence = silFiltered.filter(pwrFiltered);

		/* Third and last step is saturation counting, over two contiguous time intervals. */

		boolean blow = false;

		// The result is BLOW_ON if the machine is in state 3 at any sample of the block, otherwise
		// BLOW_OFF.
		for (int i = 0; i < len; i++)
		{
			machineState = saturationDetector.StateMachine(machineState,powSeqBlow[i],powSeqSilence[i], filteredSamples[i]);

			// state 3: blow detected by the saturation detector
			if(machineState[0] == 3)
			{
				blow = true;
			}

		}

		int state_out;
		if(blow){
			Log.i(LOG_TAG,"BLOW");
			state_out = BLOW_ON;
		}
		else {
			Log.i(LOG_TAG,"NO BLOW");
			state_out = BLOW_OFF;
		}
		return state_out;

	}

	/**
	 * Accumulates chunks until bufferLimit samples are held, then analyzes one block and carries
	 * the overflow into the next. For example, with limit 4800 and 1024-sample chunks, the fifth
	 * chunk fills 704, the block runs, and the remaining 320 start the next block. Each chunk must
	 * be at most bufferLimit long.
	 */
	public int processRaw(short[] byteReads){
		int res = BLOW_COLLECTION;
		int inLen = byteReads.length;

		// Because the test is strict, a chunk that exactly fills the buffer triggers analysis.
		if (this.bufferPos  + inLen < this.bufferLimit) {
			System.arraycopy(byteReads, 0, this.shortBuffer, this.bufferPos, inLen);
			this.bufferPos += inLen;
		} else {
			int dim1 = this.bufferLimit - this.bufferPos;
			System.arraycopy(byteReads, 0, this.shortBuffer, this.bufferPos, dim1);
			res = this.processAudioBlock(this.shortBuffer);

			this.bufferPos = inLen - dim1;
			System.arraycopy(byteReads, dim1, this.shortBuffer, 0, inLen - dim1);
		}
		return res;
	}
}
