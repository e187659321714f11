package io.snapback.sdk.support.sound.snap;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import io.snapback.sdk.support.sound.SoundEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Records mono 16-bit audio at FS on its own thread. Whenever a full block holds at least one
 * snap, listeners get a start event and then a stop event.
 */
public class SnapDetector implements SnapConstants {
	
	/// Static attributes 
	public static final String TAG 					= SnapDetector.class.getSimpleName();
	
	/// Helper objects
	SoundPowerSequence powerSequence = new SoundPowerSequence(BUFF_SAMPLES_NUM, 16);	
	
	/// Audio Recorder
	AudioRecord audioRecord = null;
	
	/// Thread for sound recognition
	private Thread recognitionThread = null;
	
	/// Listeners
    private Set<SnapEventListener> listeners;
	
	public SnapDetector() {
		
		int buffer_size = AudioRecord.getMinBufferSize(FS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The recorder buffer is four times the platform minimum.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, FS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4*buffer_size);
		audioRecord.startRecording();
		recognitionThread = new Thread() {
        	
			private short[] audioBuffer = new short[BUFF_SAMPLES_NUM];
			
			@Override
        	public final void run() {
        		
				int offset = 0;
				SoundEvent soundEvent;
				
				// The loop ends once stopRecognitionThreads interrupts the thread or a read fails.
				while (!isInterrupted()) {
					
					// read may return fewer samples than requested. offset keeps adding partial
					// reads until a whole BUFF_SAMPLES_NUM block is present, and only then is the
					// block processed.
					int r = audioRecord.read(audioBuffer, offset, BUFF_SAMPLES_NUM-offset);
					// A negative error code means the recorder can give nothing more.
					if (r < 0) {
						break;
					}
        		
					if (offset+r < BUFF_SAMPLES_NUM) {
						offset += r;
						continue;
					} else {
						
						offset = 0;
					}
					
					//----------------------------------------------------------
					// Sound Processing
					//----------------------------------------------------------
					if (powerSequence.processAudioBlock(audioBuffer) == 0) {
						continue;
					}
					
					// SOUND DETECTED --------------------------------------------------------------------------------------------------
					
					soundEvent = new SoundEvent (SoundEvent.SoundEventType.SOUND_START_EVENT_TYPE, System.currentTimeMillis());
				    // Alert listeners
			    	for (SnapEventListener listener : listeners) {
			    		listener.onSnapEvent(soundEvent);
			    	}
					
					// The start and stop events go out back to back, once per block, however many
					// snaps the block counted.
					soundEvent = new SoundEvent (SoundEvent.SoundEventType.SOUND_STOP_EVENT_TYPE, System.currentTimeMillis());
					for (SnapEventListener listener : listeners) {
			    		listener.onSnapEvent(soundEvent);
				    }
        		          
				}		
			}
		};
		
		// The copy-on-write set lets the recognition thread iterate while other threads register
		// or unregister. Registering the same listener twice has no effect. It is created before
		// the thread starts, which reads it.
		listeners = new CopyOnWriteArraySet <SnapEventListener>();        
		
		recognitionThread.start();
	}
	
	public void stopRecognitionThreads() {
		recognitionThread.interrupt();
    	this.audioRecord.stop();
		try {
			recognitionThread.join();
		} catch (InterruptedException ignored) {
		}
		this.audioRecord.release();
    }
	
	public void registerListener(SnapEventListener listener) {
		listeners.add(listener);
	}
	
	public void unregisterListener(SnapEventListener listener) {
		listeners.remove(listener);
	}
	
	
}
