/*
 * Buffers 16-bit PCM reads into 300 ms blocks. For each block it scales samples to floats,
 * low-pass filters and halves the rate for 44.1 kHz input, takes short and long running power as
 * moving averages of the squared signal, and steps SaturationDetector over every sample. A block
 * reports BLOW_ON when any sample leaves the detector tracking, and BLOW_OFF otherwise; processRaw
 * returns BLOW_COLLECTION while a block is still filling.
 */
package io.snapback.sdk.sound.blow;

import android.util.Log;

import io.snapback.sdk.sound.Filter;

import java.util.Arrays;

public class SoundPowerSequence implements BlowConstants,BlowConfig {
    private static final String LOG_TAG = SoundPowerSequence.class.getSimpleName();

    private final float CONVERSION_SHIFT;
    private final int inputSamplesNum;
    private final int workingFrequency;
    private final Filter decimator;
    // One detector for the whole stream, so its counters carry over with currentState_evals.
    private final SaturationDetector blowDetect;

    /**
     * Layout is {state, timer, clip count, power count}; 1 is WAITING.
     */
    private int [] currentState_evals = new int[]{1,0,0,0}; // initialization of state machine
    private float[] audio;
    private float[] audioTmp;
    int audioBlockOffset = 0; //the position of an audio block inside the buffer
    short[] audioBuffer;

    public SoundPowerSequence(int samplingFreq, int samplingBitNum) {
        // For 16 bits this is 2^-15, which maps shorts into [-1, 1).
        CONVERSION_SHIFT = (float) Math.pow(2, -(samplingBitNum - 1));
        // At 16000 Hz this is 4800 samples; at 44100 Hz it is 13230, halved to 6615 working
        // samples.
        int inSamplesNum = (int)(samplingFreq * AUDIO_BUFF_TIME_MS * 1e-3);
        inputSamplesNum = (int)Math.floor(inSamplesNum/2)*2; //taking only even numbers for the sake of simplicity

        int workingSamplesNum = 0;
        if (samplingFreq == 44100){
            workingFrequency = 22050;
            workingSamplesNum = inSamplesNum/2;
            decimator = initFilter();
        } else if (samplingFreq == 16000){
            workingFrequency = samplingFreq;
            workingSamplesNum = inSamplesNum;

            decimator = null;
        }
        else {
            // Other rates only log an error, and workingFrequency 0 is passed to the detector.
            Log.e(LOG_TAG,"Input sampling frequency not supported");
            workingFrequency = 0;
            decimator = null;
        }
        audioTmp = new float[inSamplesNum];
        audio = new float[workingSamplesNum];
        audioBuffer = new short[inSamplesNum];
        blowDetect = new SaturationDetector(workingFrequency);
    }


    public int processAudioBlock(short [] audioInt) {
        int len = audioInt.length;

        for (int k = 0; k < len; k++) {
            audioTmp[k] = audioInt[k]*CONVERSION_SHIFT;
        }

        //decimation (if necessary)
        if (decimator != null){
            // The decimator's denominator is all zeros, so it acts as an FIR filter before every
            // other sample is kept.
            audioTmp = decimator.filter(audioTmp);

            // Decimate by 2
            for (int i=0; i < len/2; i++)
            {
                audio[i] = audioTmp[i*2];
            }
            len = len/2;

        } else{
            // Without decimation, audio becomes the same array as audioTmp, so the next block's
            // scaling writes straight into it.
            audio = audioTmp; //just assign the vector
        }

        //Calculation of filter parameters
        //Fast filter
        float running_pow_win_time_fast = (float) 0.005; // sec
        // At 16000 Hz the fast window is round(80) + 1 = 81 taps and the slow one is round(160) +
        // 1 = 161, each tap 1/window, giving running means of the squared samples.
        float running_pow_win_fast = Math.round(running_pow_win_time_fast*workingFrequency)+1;

        //Slow filter
        float running_pow_win_time_slow = (float) 0.01; // sec
        float running_pow_win_slow = Math.round(running_pow_win_time_slow*workingFrequency)+1;

        float[] bb_fast = new float[(int) running_pow_win_fast];
        Arrays.fill(bb_fast, 1.0f/running_pow_win_fast);
        float[] bb_slow = new float[(int) running_pow_win_slow];
        Arrays.fill(bb_slow, 1.0f/running_pow_win_slow); //moving averages; bb & aa vectors
        // are of the same size.

        float[] square_audio = new float [len];
        for(int k = 0; k < len; k++){
            square_audio[k] = (float) Math.pow(audio[k],2);
        }

        float a_fast[] = new float[bb_fast.length];
        a_fast[0] = 1;
        // With a[0] = 1 and the other denominator terms zero, the filters have no feedback. Both
        // are built fresh for each block, so their state starts at zero at every block start.
        Filter fastFilter = new Filter(a_fast, bb_fast,bb_fast.length);
        float a_slow[] = new float[bb_slow.length];
        a_slow[0] = 1;
        Filter slowFilter = new Filter(a_slow, bb_slow,bb_slow.length);

        float fast_filtered[] = new float[bb_fast.length];
        fast_filtered = fastFilter.filter(square_audio);

        float moving_pow_slow [] = new float[bb_slow.length];
        moving_pow_slow = slowFilter.filter(square_audio);

        // The detector's counters carry over with currentState_evals, so an evaluation open at a
        // block boundary goes on in the next block.
        int[] nextState = new int[4];

        boolean blow = false;
        for (int k = 0;k < len; k++) {
            nextState = blowDetect.StateMachine(currentState_evals, fast_filtered[k], moving_pow_slow[k], audio[k]);
            currentState_evals = nextState;

            // 3 is TRACKING in SaturationDetector.
            if (nextState[0]== 3) // tracking state of the detector
                blow = true;
        }

        int ret = BLOW_COLLECTION;
        if (blow){
            Log.i(LOG_TAG, "BLOW");
            ret = BLOW_ON;
        }else{
            Log.i(LOG_TAG,"NO BLOW");
            ret = BLOW_OFF;
        }
        return ret;
    }

    public int processRaw(short[] byteReads){
        int ret = 0;
        int len = byteReads.length;

        // The test is strictly less, so a read that exactly fills the block also triggers
        // processing. With 4800-sample blocks and 1024-sample reads, four reads reach 4096; the
        // fifth copies 704, processes the block and moves the remaining 320 to the buffer start.
        if (this.audioBlockOffset + len < this.inputSamplesNum) {
            System.arraycopy(byteReads, 0, this.audioBuffer, this.audioBlockOffset, len);
            this.audioBlockOffset += len;
        }else{

            int copyLen = this.inputSamplesNum - this.audioBlockOffset;
            System.arraycopy(byteReads, 0, this.audioBuffer, this.audioBlockOffset, copyLen);
            ret = this.processAudioBlock(this.audioBuffer);
            // A single read must not be longer than inputSamplesNum, or the leftover copy would
            // run past the buffer.
            this.audioBlockOffset = len - copyLen;
            System.arraycopy(byteReads,copyLen,this.audioBuffer,0,len-copyLen);
        }
        return ret;
    }

    /**
     * 36-tap filter with an all-zero denominator, built only for 44100 Hz input.
     */
    private Filter initFilter(){
        int order = 36;
        float[] denominator = new float[order];
        float[] numerator = {0.0f, 1.600652809938224e-03f, 1.317453489233604e-03f, -1.869217506960689e-03f, -4.333613336440619e-03f, 0.0f, 8.462390256273559e-03f, 7.077050309145692e-03f, -9.402723947892420e-03f, -1.993292151412652e-02f,0.0f, 3.351226323173304e-02f, 2.694363746889664e-02f,-3.560723885209675e-02f,-7.875980336244155e-02f, 0.0f, 1.981328573844981e-01f, 3.728591957665779e-01f, 3.728591957665779e-01f,1.981328573844981e-01f, 0.0f,-7.875980336244155e-02f, -3.560723885209675e-02f, 2.694363746889664e-02f,3.351226323173304e-02f, 0.0f,-1.993292151412652e-02f,  -9.402723947892420e-03f, 7.077050309145692e-03f, 8.462390256273559e-03f, 0.0f,-4.333613336440619e-03f,-1.869217506960689e-03f, 1.317453489233604e-03f, 1.600652809938224e-03f, 0.0f};
        return new Filter(denominator,numerator,order);
    }
}
