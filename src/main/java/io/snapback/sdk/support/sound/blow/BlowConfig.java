package io.snapback.sdk.support.sound.blow;

public interface BlowConfig {
	// AUDIO
	int AUDIO_BUFF_TIME_MS = 300;
	
	// STATE MACHINE PARAMETER	
	float BLOW_MARGIN = 0.001f; // margin around signal maximum to check saturation.
	
	float TIME_POW_THRESH = 0.02f; // time [s] to determine if the signal is 0
	
	/**
	 * Power thresholds apply to averaged squared samples scaled to [-1, 1].
	 */
	float POW_THRESH_HIGH = 0.1f; // high threshold for power of signal
	
	float POW_THRESH_LOW = 0.004f; // low threshold for power of signal
	
	float N_SAT_THRES = 10f; // maximum number of samples in saturation tolerable
	
	float EVAL_TIME = 0.1f; // look for higher power for this amount of time after a saturation is detected

}
