/*
 * Records 16 kHz mono audio on a dedicated handler thread, feeds each read into SoundPowerSequence
 * and turns changes in its block result into start and stop events for listeners. The public
 * start, stop and terminate calls only queue messages, so all recorder access runs on the looper
 * thread in queue order. MSG_PROCESSING requeues itself after each read while recording is active,
 * which forms the capture loop; stopping the recorder ends that loop. A synchronized flag mirrors
 * the latest result so that other threads can poll it.
 */
package io.snapback.sdk.sound.blow;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import io.snapback.sdk.sound.SoundEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BlowDetector implements BlowConstants {
    public static final String LOG_TAG = BlowDetector.class.getSimpleName();
    // Message types
    private static final int MSG_START = 1;
    private static final int MSG_PROCESSING = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_TERMINATE = 4;
    // Thread that interacts with audio_hw and performs blow recognition
    private HandlerThread audioHandlerThread;
    // Handler for the blow recognition thread
    private Handler audioHandler;

    // Hardware audio recorder
    private AudioRecord recorder;

    /**
     * Gathers reads into 300 ms blocks and returns BLOW_COLLECTION until a block is complete.
     */
    private SoundPowerSequence powerSequence;
    // Audio buffer. All mic samples will be read to this array
    private short[] audioBuffer;
    // Information about blow event. Describes result of previous MSG_PROCESSING message
    private int lastBlowCounter = BLOW_OFF;
    // Result of the latest processing step
    private int blowCounter = 0;
    // Flag shows recognition result. True - blow event recognized, False - otherwise
    private boolean blowRecogn = false;
    /**
     * Copy-on-write set, so listeners can be added or removed from any thread while the handler
     * thread iterates; adding the same listener twice keeps one entry.
     */
    private Set<BlowEventListener> blowListeners;

    public BlowDetector() {
        // Start handler thread that performs blow recognition
        audioHandlerThread = new HandlerThread(getClass().getSimpleName());
        audioHandlerThread.start();
        audioHandler = new Handler(audioHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return BlowDetector.this.handleMessage(msg);
            }
        });

        // Initialize AudioRecord and buffer for audio recordings
        int samplingFrequency = 16000;
        // The 16000 Hz rate selects the SoundPowerSequence branch without decimation, and 16 is
        // the sample bit depth it scales by; the recorder is given four times the minimum buffer.
        int recBufSize = AudioRecord.getMinBufferSize(samplingFrequency,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, samplingFrequency,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize * 4);
        // 1024 shorts is 64 ms at 16 kHz, so about five reads fill one 4800-sample block.
        audioBuffer = new short[1024];
        Log.d(LOG_TAG, "recBufSize: " + recBufSize);
        powerSequence = new SoundPowerSequence(samplingFrequency, 16);

        blowListeners = new CopyOnWriteArraySet<>();
    }

    public void registerListener(BlowEventListener listener) {
        blowListeners.add(listener);
    }

    public void unregisterListener(BlowEventListener listener) {
        blowListeners.remove(listener);
    }

    /**
     * Runs on the handler thread, so listener callbacks execute there and hold up capture until
     * they return.
     */
    private void notifyListeners(SoundEvent blowEvent) {
        for (BlowEventListener listener : blowListeners) {
            listener.onBlowEvent(blowEvent);
        }
    }


    private boolean isAudioActive() {
        if (recorder == null) {
            return false;
        } else if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            return true;
        } else {
            return false;
        }
    }



    // Handles the detector messages. Describes the behaviour of the blow recognition algorithm
    private boolean handleMessage(Message msg) {
        SoundEvent be;
        switch (msg.what) {
            case MSG_START:
                if (!isAudioActive()) {
                    recorder.startRecording();
                }
                // falls through to start processing right away
            case MSG_PROCESSING:
                if (isAudioActive()) {
                    // A return of -1 queues MSG_STOP and returns without requeueing, which ends
                    // the loop; a count of zero or another negative value skips analysis but still
                    // requeues.
                    int nread = recorder.read(audioBuffer, 0, audioBuffer.length);
                    if (-1 == nread) {
                        sendMessage(MSG_STOP);
                        return true;
                    } else if (nread > 0) {
                        blowCounter = powerSequence.processRaw(audioBuffer);
                        // BLOW_COLLECTION means the block is still filling, so it changes neither
                        // the flag nor the events.
                        if (blowCounter != BLOW_COLLECTION) {

                            if (blowCounter == BLOW_ON) {
                                setBlowRecognValue(true);
                                // Events fire only on a change. lastBlowCounter starts at
                                // BLOW_OFF, so a first OFF result sends nothing and a run of ON
                                // blocks sends a single start event.
                                if (lastBlowCounter != blowCounter) {
                                    be = new SoundEvent(SoundEvent.SoundEventType.SOUND_START_EVENT_TYPE,
                                            System.currentTimeMillis());
                                    notifyListeners(be);
                                    lastBlowCounter = blowCounter;
                                }

                            } else {
                                setBlowRecognValue(false);
                                if (lastBlowCounter != blowCounter) {
                                    be = new SoundEvent(SoundEvent.SoundEventType.SOUND_STOP_EVENT_TYPE,
                                            System.currentTimeMillis());
                                    notifyListeners(be);
                                    lastBlowCounter = blowCounter;
                                }
                            }
                        }
                    }
                    // If a MSG_PROCESSING is pending when stop() queues MSG_STOP, it reads once
                    // more and requeues behind the stop. MSG_STOP then halts the recorder, and the
                    // next MSG_PROCESSING finds it inactive and does not requeue.
                    sendMessage(MSG_PROCESSING);
                }
                break;
            case MSG_STOP:
                if (isAudioActive()) {
                    recorder.stop();
                }
                break;
            // Releases the recorder and ends the handler thread; later messages are dropped.
            case MSG_TERMINATE:
                if (isAudioActive()) {
                    recorder.stop();
                }
                // Released whether or not it still records, e.g. after a stop.
                recorder.release();
                recorder = null;
                audioHandlerThread.quit();
                break;
        }

        return true;
    }

    /**
     * The flag is cleared on the caller's thread before the queued start is handled.
     */
    public void start() {
        setBlowRecognValue(false);
        sendMessage(MSG_START);
        Log.d("BLOW-DETECTOR","STARTING BLOW RECOGNITION...");
    }

    public void stop() {
        setBlowRecognValue(false);
        sendMessage(MSG_STOP);
        Log.d("BLOW-DETECTOR","STOPPING BLOW RECOGNITION...");
    }

    public void terminate() {
        setBlowRecognValue(false);
        sendMessage(MSG_TERMINATE);
        Log.d("BLOW-DETECTOR","TERMINATING BLOW RECOGNITION...");
    }

    @Deprecated
    private synchronized void setBlowRecognValue(boolean recognValue) {
        blowRecogn = recognValue;
    }

    // Check current blow recognition state
    @Deprecated
    public synchronized boolean getBlowRecognitionState() {
        return blowRecogn;
    }

    private void sendMessage(int m) {
        sendMessage(m, 0);
    }

    /**
     * A positive delay posts the message for later; otherwise it is queued at once.
     */
    private void sendMessage(int m, long delayMillis) {
        Message msg = audioHandler.obtainMessage(m);
        if (delayMillis > 0) {
            audioHandler.sendMessageDelayed(msg, delayMillis);
        } else {
            audioHandler.sendMessage(msg);
        }
    }
}
