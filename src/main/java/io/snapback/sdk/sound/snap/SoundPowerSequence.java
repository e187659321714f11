package io.snapback.sdk.sound.snap;

import android.os.Build;
import android.util.Log;

import io.snapback.sdk.sound.DetectEnergyThreshold;
import io.snapback.sdk.sound.ExtractEvents;
import io.snapback.sdk.sound.FindLocalMax;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Turns 16-bit PCM blocks into a count of snap-like events per block.
 */
public class SoundPowerSequence implements SnapConstants{

    private final String LOG_TAG = SoundPowerSequence.class.getSimpleName();

    private final float SHIFT;
    private final int blockSamplesNum;

    private float[] audioTmp;
    private float[] audio;

    int audioBlockOffset = 0;
    short[] audioBlock;

    File dataDirectory;
    File soundBufferFile;

    File dataFile;
    BufferedWriter dataWriter;
    BufferedWriter soundWriter;

    public SoundPowerSequence(int blockSamplesNum, int samplingBitNum){
        // Scales samples into [-1, 1]. For 16 bits the factor is 2^-15, so -32768 becomes -1.0 and
        // 32767 becomes about 0.99997.
        this.SHIFT = (float) Math.pow(2,-(samplingBitNum-1));
        this.blockSamplesNum = blockSamplesNum;
        this.audioTmp = new float[blockSamplesNum];
        this.audio = new float[blockSamplesNum/2];
        this.audioBlock = new short[blockSamplesNum];
    }

    final static short BLOW_THRESHOLD = 27000;

    /**
     * audioInt must be no longer than blockSamplesNum, or audioTmp overflows. Returns how many
     * events in the block reach DETECT_POW.
     */
    public int processAudioBlock(short[] audioInt) {
        int L = audioInt.length;
        int saturationCounter = 0;
        int blowCounter = 0;
        int max = 0;

        for (int i = 0; i < L; i++) {
            if (audioInt[i] == Short.MAX_VALUE || audioInt[i] == Short.MIN_VALUE) {
                saturationCounter++;
            }
            if (audioInt[i] > BLOW_THRESHOLD || audioInt[i] < -BLOW_THRESHOLD) {
                blowCounter++;
            }
            // Only the positive peak is tracked. It starts at 0, so an all-negative block reports
            // 0.
            max = Math.max(max, audioInt[i]);
            audioTmp[i] = audioInt[i] * SHIFT;
        }
        // audio aliases audioTmp, so the next call overwrites it. Everything below finishes with
        // it before returning.
        audio = audioTmp;

        final int newFs = 16000;

        Log.i(LOG_TAG, "cycle" + ", audioInt[0]: " + audioInt[0] + ", saturation: " + saturationCounter + ", blow: "+blowCounter+", max: "+max);

        final float[] envelope_des = DetectEnergyThreshold.detectEnergyThreshold(audio);
        final float[] envelope_lpf = Xrms2.xrms2(envelope_des, AT, RT, newFs);

        // Holds up to 10 peaks, matching the 10-event limit in snapRecognition, which throws above
        // it.
        final int[] indexes = new int[10];

        final int n_peaks = FindLocalMax.findLocalMax(envelope_lpf, SAMP_RANGE_SEARCH, THRES, indexes);

        final float[][] samples = ExtractEvents.extractEvents(audio, indexes, n_peaks, TIME_LEFT_S, TIME_RIGHT_S, newFs, dataWriter);

        float[] percent_pow;

        percent_pow = SnapRecognition.snapRecognition(samples, n_peaks, newFs, dataWriter);

        // The debug dump runs only when a writer is set and at least one peak was found. It is
        // flushed so the file is complete before it is read.
        if (n_peaks > 0 && dataWriter != null) {


            Log.i(LOG_TAG, "DEBUG PRINTS NOW");
            printManufacturer();
            printAudioBlock(audioInt, "audioInt");
            printAudioBlock(audioTmp, "audioFloat");
            printAudioBlock(envelope_lpf, "xrms2");
            printAudioBlock(indexes, "indexes (n = "+n_peaks+")");
            flushLog();
            sendLogFile();
        }


        int cnt = 0;

        // Only the first n_peaks ratios are meaningful.
        for (int i = 0; i < n_peaks; i++){
            Log.i(LOG_TAG, "power (" + i + "): " + percent_pow[i]);
            if (percent_pow[i] >= DETECT_POW) {
                Log.d(LOG_TAG, "### SNAP! "+i);
                cnt++;
            }
        }

        return cnt;
    }

    private void printlnLog(String line) {
        if (dataWriter!=null){
            try {
                dataWriter.write(line);
                dataWriter.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void printManufacturer(){
        if (dataWriter!=null){
            printlnLog(Build.MANUFACTURER+", "+Build.MODEL);
        }
    }

    private void printAudioBlock(short[] array, String header){
        if (dataWriter!=null){
            printlnLog(header);
            for (short x:array){
                printlnLog(""+x);
            }

        }
    }

    private void printAudioBlock(float[] array, String header){
        if (dataWriter!=null){
            printlnLog(header);
            for (float x:array){
                printlnLog(""+x);
            }

        }
    }

    private void printAudioBlock(int[] array, String header){
        if (dataWriter!=null){
            printlnLog(header);
            for (int x:array){
                printlnLog(""+x);
            }

        }
    }


    private void flushLog(){
        if (dataWriter!=null){
            try {
                dataWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendLogFile(){
        try {
            String cmd = "nc 192.168.2.1 1234 < "+dataFile.getAbsolutePath();
            Log.d(LOG_TAG, cmd);
            new ProcessBuilder("nc", "192.168.2.1", "1234").redirectInput(dataFile).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers chunks of any size into blocks. Every block completed by the call is processed, and
     * their snap counts are summed, otherwise 0.
     */
    public int processRaw(short[] byteReads) {
        int ret = 0;
        int len = byteReads.length;
        // The strict comparison means a chunk that exactly fills the block triggers processing
        // right away.
        if (audioBlockOffset+len < blockSamplesNum){
            System.arraycopy(byteReads, 0, audioBlock, audioBlockOffset, len);
            audioBlockOffset += len;
        } else {
            int copyLen = blockSamplesNum - audioBlockOffset;

            System.arraycopy(byteReads, 0, audioBlock, audioBlockOffset, copyLen);
            ret = processAudioBlock(audioBlock);
            audioBlockOffset = 0;

            ret += processRaw(Arrays.copyOfRange(byteReads, copyLen, len));
        }

        return ret;
    }
}
