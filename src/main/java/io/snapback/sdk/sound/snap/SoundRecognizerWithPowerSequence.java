package io.snapback.sdk.sound.snap;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import io.snapback.sdk.sound.SoundEvent;
import io.snapback.sdk.sound.SoundEvent.SoundEventType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SoundRecognizerWithPowerSequence implements SnapConstants{
    public static final String TAG = SoundRecognizerWithPowerSequence.class.getSimpleName();

    SoundPowerSequence powerSequence;

    AudioRecord recorder = null;

    Thread recognizerThread = null;

    private Set<SnapEventListener> snapListeners;

    public SoundRecognizerWithPowerSequence() {
        // Blocks hold BUFF_SAMPLES_NUM (22050) 16-bit samples.
        powerSequence = new SoundPowerSequence(BUFF_SAMPLES_NUM, 16);

        // Audio record
        int recBufSize = AudioRecord.getMinBufferSize(FS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Four times the minimum buffer leaves headroom for reads to lag while a block is being
        // processed.
        recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, FS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize * 4);
        recorder.startRecording();

        // Loops until stopRecognitionThreads interrupts it or a read fails. It fills fromMic
        // across partial reads and analyses each full half-second block.
        recognizerThread = new Thread(){

            private short fromMic[] = new short[BUFF_SAMPLES_NUM];

            @Override
            public void run() {
                int startIndx = 0;
                int byteReads = 0;
                while(!isInterrupted()){
                    byteReads = recorder.read(fromMic, startIndx, BUFF_SAMPLES_NUM-startIndx);
                    // A negative error code means the recorder can give nothing more.
                    if (byteReads < 0) {
                        break;
                    }
                    if (startIndx+byteReads<BUFF_SAMPLES_NUM){
                        startIndx = startIndx+byteReads;
                        continue;
                    }else{
                        startIndx = 0;
                        int snap_count = powerSequence.processAudioBlock(fromMic);
                        // Only one start/stop pair is sent per block, however many snaps it held.
                        if (snap_count != 0) {
                            SoundEvent se_start = new SoundEvent(SoundEventType.SOUND_START_EVENT_TYPE, System.currentTimeMillis());
                            notifyListeners(se_start);

                            SoundEvent se_stop = new SoundEvent(SoundEventType.SOUND_STOP_EVENT_TYPE, System.currentTimeMillis());
                            notifyListeners(se_stop);
                        }
                    }
                }
            }
        };

        // Copy-on-write iteration sees a snapshot, so listeners can be added or removed while
        // events are being delivered. It is created before the thread starts, which reads it.
        snapListeners = new CopyOnWriteArraySet<>();

        recognizerThread.start();
    }

    /**
     * Ends the recognizer thread and releases the recorder.
     */
    public void stopRecognitionThreads(){
        recognizerThread.interrupt();
        recorder.stop();
        try {
            recognizerThread.join();
        } catch (InterruptedException ignored) {
        }
        recorder.release();
    }

    public void registerListener(SnapEventListener listener){
        snapListeners.add(listener);
    }

    public void unregisterListener(SnapEventListener listener){
        snapListeners.remove(listener);
    }

    private void notifyListeners(SoundEvent snapEvent){
        for (SnapEventListener listener : snapListeners){
            listener.onSnapEvent(snapEvent);
        }
    }

}
