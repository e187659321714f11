/*
 * A per-sample state machine that detects a blow as a burst of clipped samples backed by high
 * short-window power. It then waits for low long-window power before going off. StateMachine takes
 * and returns {state, countdown, saturated count, power count}, but its counters live in the
 * instance, so one detector must follow one stream in order.
 */
package io.snapback.sdk.support.sound.blow;

public class SaturationDetector implements BlowConfig, BlowConstants {
	/**
	 * This is the full scale of a sample scaled by 2^-15, that is 32767/32768. The threshold sits
	 * 0.1% below it.
	 */
	private final double maxLevel = 1 - Math.pow(2,-15);
	private final double saturationThreshold = maxLevel * (1.0 - BLOW_MARGIN);
	
	private int evalWindow;
	private int saturatedCount;
	private float timeWindow;
	private float minFastCount;
	private int fastCount;
	private int evalCountdown;
	
	public SaturationDetector(int workingFrequency) {
		// At 16000 Hz this gives evalWindow = 1600+1 = 1601 samples and timeWindow = minFastCount
		// = 320+1 = 321.
		evalWindow = Math.round(workingFrequency * EVAL_TIME) + 1;
		timeWindow = Math.round(workingFrequency * TIME_POW_THRESH) + 1;
		minFastCount = Math.round(timeWindow); // minimum number of samples above/below the power thresholds
	}

	
	public int[] StateMachine(int[] currentState_evals, float fast , float slow , float audio){
		int[] output = new int[4];
		switch(currentState_evals[0])
		{
			case BLOW_OFF: 
				// Only positive peaks arm detection here, while counting in BLOW_ON uses the
				// absolute value.
				if (audio > saturationThreshold){
					evalCountdown = evalWindow;		// reset of the evalCountdown timer
					saturatedCount=0;
					fastCount  = 0;
					output[0] = BLOW_ON;
					output[1] = evalCountdown;
					output[2] = saturatedCount;
					output[3] = fastCount;
				}
				else
				{
					output = currentState_evals;
				}
				break;
			
			case BLOW_ON: 
				evalCountdown--;
				//当|audio| > saturationThreshold时，saturatedCount++
				if (Math.abs(audio) > saturationThreshold) {
					saturatedCount++;
				} 
				if(fast >= POW_THRESH_HIGH){
					fastCount++;
				}
				// A blow needs more than 10 saturated samples and at least minFastCount high-power
				// samples before the countdown goes below zero.
				if (saturatedCount > N_SAT_THRES && evalCountdown >= 0 && fastCount >= minFastCount) {
					// blow detected
					output[0] = 3;
					output[1] = evalCountdown;
					output[2] = saturatedCount;
					output[3] = fastCount;
					fastCount=0;// fastCount now counts the samples in which slow power is below the low threshold
				} else if(evalCountdown <= 0) {
					output[0] = BLOW_OFF;
					output[1] = evalCountdown;
					output[2] = saturatedCount;
					output[3] = fastCount;
				}
				else {
					output = currentState_evals;
				}
				break;
			
			case 3: 
				if (slow <= POW_THRESH_LOW) {
					fastCount++;
				}
				// It goes off after more than minFastCount low-power samples, counted in total
				// rather than in a row.
				if (fastCount > minFastCount) {
					output[0] = BLOW_OFF;
					output[1] = evalCountdown;
					output[2] = saturatedCount; 
					output[3] = fastCount;	
				}
				else {
					output =  currentState_evals;
				}
				break;
		}
		return output;
	}

}
