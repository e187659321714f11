package io.snapback.sdk.sound.snap;

public interface SnapConstants {

    /////////////////////////////////////////////////////////////////////////
    // Snap detection constants
    /////////////////////////////////////////////////////////////////////////
    final int FS = 44100;
    final float THRES = 0.4f;
    final int BUFF_TIME_MS = 500;

    /**
     * 44100 * 500 / 1000 = 22050 samples per block, half a second of audio. The product 22,050,000
     * still fits in an int.
     */
    final int BUFF_SAMPLES_NUM = (FS*BUFF_TIME_MS)/1000;
    final int BUFF_NUM = 1;

    /////////////////////////////////////////////////////////////////////////
    // Constants expressed in time
    /////////////////////////////////////////////////////////////////////////
    final float AT = 0.0001f;
    final float RT = 0.05f;
    final int SAMP_RANGE_SEARCH = 100;
    /**
     * The event window spans from 2 ms before to 20 ms after each detected peak, in seconds.
     */
    final float TIME_LEFT_S = 2.0f/1000.0f;
    final float TIME_RIGHT_S = 20.0f/1000.0f;
    final float DETECT_POW = 0.3f;
}
