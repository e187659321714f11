/*
 * Per-sample state machine. It moves from waiting to evaluating when the signal nears full scale,
 * and on to tracking when enough clipped and high-power samples arrive inside a time window. After
 * enough low-power samples it returns to waiting. Its counters live in fields, so one instance
 * must see the whole sample stream in order; the returned array mirrors the state, timer, clip
 * count and power count.
 */
package io.snapback.sdk.sound.blow;

public class SaturationDetector implements BlowConstants,BlowConfig {
    private final double margin = BLOW_MARGIN;
    private final int nBits =16;
    private final double maxAmp = 1.0 - Math.pow(2, -(nBits - 1));

    /**
     * (1 - 0.001) * (1 - 2^-15), about 0.99897.
     */
    private final double sat_thres = (1 - margin) * maxAmp;
    private final float time_pow_thresh = TIME_POW_THRESH;
    private final float pow_thresh_high = POW_THRESH_HIGH;
    private final float pow_thresh_low = POW_THRESH_LOW;
    private final float n_sat_thres = N_SAT_THRES;
    private final float eval_time = EVAL_TIME;

    private int eval_time_samples ;
    private int eval_counter ;
    private float n_pow_thres ;
    private float n_pow_thres_samples ;
    private int eval_pow ;
    private int eval_timer ;

    private static final int WAITING = 1;
    private static final int EVALUATING = 2;
    private static final int TRACKING = 3;

    /*Constructor: */
    public SaturationDetector(int workingFrequency){

        // At 16000 Hz, eval_time_samples = round(1600) + 1 = 1601 and n_pow_thres = round(320) + 1
        // = 321.
        eval_time_samples = Math.round(eval_time * workingFrequency) + 1;
        n_pow_thres_samples = Math.round(time_pow_thresh * workingFrequency) + 1;
        n_pow_thres = Math.round(n_pow_thres_samples);
    }

    /*FSM: */
    public int[] StateMachine(int[] currentState_evals, float fast_filter,float slow_filter, float audio_now){
        int nextState[]= new int[4];

        switch (currentState_evals[0]) {
            case WAITING:
                if (audio_now > sat_thres) {
                    eval_timer = eval_time_samples;
                    eval_counter = 0;
                    eval_pow = 0;

                    nextState[0] = EVALUATING;
                    nextState[1] = eval_timer;
                    nextState[2] = eval_counter;
                    nextState[3] = eval_pow;
                } else {
                    // An unchanged state returns the caller's own array, not a copy.
                    nextState = currentState_evals;
                }
                break;

            case EVALUATING:
                eval_timer--;

                if (Math.abs(audio_now) > sat_thres) {
                    eval_counter++;
                }

                if (fast_filter >= pow_thresh_high) {
                    eval_pow++;
                }

                // Tracking needs more than 10 samples above sat_thres in magnitude and at least
                // n_pow_thres samples with fast power of 0.1 or more before the timer runs out; at
                // 16 kHz that is 321 such samples within 1601.
                if (eval_counter > n_sat_thres && eval_timer >= 0 && eval_pow >= n_pow_thres)
                {
                    nextState[0] = TRACKING;
                    nextState[1] = eval_timer;
                    nextState[2] = eval_counter;
                    nextState[3] = eval_pow;

                    // Reset so that tracking can reuse eval_pow to count low-power samples.
                    eval_pow = 0;

                } else if (eval_timer <= 0) {
                    nextState[0] = WAITING;
                    nextState[1] = eval_timer;
                    nextState[2] = eval_counter;
                    nextState[3] = eval_pow;
                } else {
                    nextState = currentState_evals;
                }
                break;

            case TRACKING:
                if (slow_filter <= pow_thresh_low) {
                    eval_pow++;
                }

                // The count is cumulative, not consecutive: at 16 kHz the 322nd sample with slow
                // power at or below 0.004 returns the machine to waiting.
                if (eval_pow > n_pow_thres) {
                    nextState[0] = WAITING;
                    nextState[1] = eval_timer;
                    nextState[2] = eval_counter;
                    nextState[3] = eval_pow;

                } else {
                    nextState = currentState_evals;
                }
                break;
        }

        return nextState;
    }//end FSM
}
