/*
 * Shared tuning values for the blow path: block length, saturation margin, power thresholds, clip
 * count and timing windows in seconds.
 */
package io.snapback.sdk.sound.blow;

public interface BlowConfig {
    public static final int AUDIO_BUFF_TIME_MS = 300;

    public static final float BLOW_MARGIN = 1e-3f;

    public static final float TIME_POW_THRESH = 0.02f;

    public static final float POW_THRESH_HIGH = 0.1f;
    public static final float POW_THRESH_LOW = 0.004f;
    public static final float N_SAT_THRES = 10;
    public static final float EVAL_TIME = 0.1f; // sec
}
