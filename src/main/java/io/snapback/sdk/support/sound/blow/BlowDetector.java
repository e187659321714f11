/*
 * Records 16 kHz mono 16-bit audio and turns it into blow start and stop events for the registered
 * listeners. All audio work runs on one private handler thread. start, stop and terminate only
 * post codes 1, 3 and 4. Code 2 reads one buffer, feeds it to SoundPowerSequence and reposts
 * itself, so reading loops until recording stops. Listeners are told only when the block result
 * changes between BLOW_ON and BLOW_OFF, and BLOW_COLLECTION results are ignored.
 */
package io.snapback.sdk.support.sound.blow;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import io.snapback.sdk.support.sound.SoundEvent;
import io.snapback.sdk.support.sound.SoundEvent.SoundEventType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BlowDetector implements BlowConstants {
	public static final String LOG_TAG = BlowDetector.class.getSimpleName();
	
	private AudioRecord audioRecord;
	private SoundPowerSequence powerSequence;
	
	private HandlerThread handlerThread;
	private Handler handler;
	
	private short[] audioBuffer;

	private Set<BlowEventListener> listeners;
	private int currentState;
	/**
	 * prevState starts at BLOW_OFF, so the first BLOW_ON block fires a start event but a first
	 * BLOW_OFF block fires nothing.
	 */
	private int prevState;
	
	public BlowDetector() {
		prevState = BLOW_OFF;
		currentState = BLOW_COLLECTION;

		handlerThread = new HandlerThread(this.getClass().getSimpleName());
		handlerThread.start();
		
		this.handler = new Handler(handlerThread.getLooper(), new Handler.Callback(){
			@Override
			public boolean handleMessage(Message message) {
				switch(message.what){
				// There is no break, so after starting it falls through to case 2 and the first
				// read happens in this same message.
				case 1:
					if (!isRecording()) {
						audioRecord.startRecording();
					}
				
				case 2:
					if (isRecording()) {
						// This is a blocking read of up to 1024 samples, done on the handler
						// thread.
						int audioBytesRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);
						if(AudioRecord.ERROR == audioBytesRead) {
							// A read error posts a stop instead of another read, which ends the
							// loop.
							sendMessage(3);
						} else {
							if (audioBytesRead > 0) {
								// processRaw returns BLOW_COLLECTION until a full 300 ms block is
								// buffered, then BLOW_ON or BLOW_OFF for that block.
								currentState = powerSequence.processRaw(audioBuffer);
								
								// start blow event
								if (currentState == BLOW_COLLECTION) {
									// do nothing
								} else if (currentState == BLOW_ON) {
									if (prevState != currentState) {
										SoundEvent startSoundEvent = 
												new SoundEvent(SoundEventType.SOUND_START_EVENT_TYPE, System.currentTimeMillis());
										
										notifyListeners(startSoundEvent);
										prevState = currentState;
									}
								} else {
									// stop blow event
									if (prevState != currentState) {
										SoundEvent stopSoundEvent = 
												new SoundEvent(SoundEventType.SOUND_STOP_EVENT_TYPE, System.currentTimeMillis());
										
										notifyListeners(stopSoundEvent);
										prevState = currentState;
									}
								}
							}

							// Reposting instead of looping in place lets a queued stop or
							// terminate run between reads.
							sendMessage(2);
						}
					}
					break;
					
				// After stopping, isRecording is false, so a pending code 2 message does nothing
				// and the read loop ends.
				case 3:
					if (isRecording()) {
						audioRecord.stop();
					}
					break;
					
				case 4:
					if (isRecording()) {
						audioRecord.stop();
					}
					// Released whether or not it still records, e.g. after a stop.
					audioRecord.release();
					audioRecord = null; // release refernce for GC
					// Once the looper quits, later commands posted to this handler are not
					// handled.
					handlerThread.quit();
					break;
				}
				return true;
			}
		});
		
		int bytesPerFrame = 2;
		int samplingSampleRate = 16000;
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int recBufSize = AudioRecord.getMinBufferSize(samplingSampleRate, channelConfig, audioFormat);
		
        audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.VOICE_RECOGNITION,
				samplingSampleRate, // 16 KHz
				channelConfig, // 1 channel
				audioFormat, // 16 bit
				recBufSize * 4
        );
		
		// 1024 samples last 64 ms at 16 kHz. SoundPowerSequence gathers these reads into
		// 4800-sample blocks.
		audioBuffer = new short[1024];
		
        Log.d(LOG_TAG, "recBufSize: " + recBufSize);
		// At 16000 Hz no decimation filter is used, and 16 bits give a sample scale of 2^-15.
		powerSequence = new SoundPowerSequence(samplingSampleRate, bytesPerFrame * 8);
		
		// The copy-on-write set lets listeners change from other threads while the handler thread
		// iterates over it, and it ignores duplicate registrations.
		listeners = new CopyOnWriteArraySet<>();
	}
	
	public void registerListener(BlowEventListener listener) {
		this.listeners.add(listener);
	}
	
	public void unregisterListener(BlowEventListener listener) {
		this.listeners.remove(listener);
	}
	
	private void notifyListeners(SoundEvent event) {
		for (BlowEventListener l : listeners) {
			l.onBlowEvent(event);
		}
	}
	
	private boolean isRecording() {
		// audioRecord is null after terminate, so commands that arrive later skip all recorder
		// calls.
		if (audioRecord == null) {
			return false;
		}
		
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			return true;
		}
		
		return false;
	}
	
	// commands
	////////////////////////////////////////////////////////////
	
	public void start() {
		sendMessage(1);
		Log.d("BLOW-DETECTOR", "STARTING BLOW RECOGNITION...");
	}
	
	public void stop() {
		sendMessage(3);
		Log.d("BLOW-DETECTOR", "STOPPING BLOW RECOGNITION...");
	}
	
	public void terminate() {
		sendMessage(4);
		Log.d("BLOW-DETECTOR", "TERMINATING BLOW RECOGNITION...");
	}
	
	// handler
	////////////////////////////////////////////////////////////
	
	private void sendMessage(int messageType){
		long delay = 0L;
		Message message = this.handler.obtainMessage(messageType);
		
		if(delay > 0L) {
			handler.sendMessageDelayed(message, delay);
		} else {
			handler.sendMessage(message);
		}
	}
}
