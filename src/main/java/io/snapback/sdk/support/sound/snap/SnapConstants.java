package io.snapback.sdk.support.sound.snap;

public interface SnapConstants {
	
	public final static int FS = 44100;

	public final static float THRES = 0.4f;
	
	// general buffer scheme
	public static final int BUFF_TIME_MS = 500;
	/**
	 * With FS = 44100 and 500 ms this is 22050 samples. The product 22050000 stays well inside int
	 * range.
	 */
	public static final int BUFF_SAMPLES_NUM = (FS * BUFF_TIME_MS) / 1000;		// number of samples per buffer, integer division rounds towards 0, no need to floor
	public static final int BUFF_NUM = 1;										// number of buffers
	
	// xrms parameters
	public static final float AT 					= 0.0001f;					// 0.1  ms
	/**
	 * AT and RT are in seconds. Xrms2 multiplies them by the sample rate to get its smoothing
	 * coefficients.
	 */
	public static final float RT 					= 0.05f;					// 50 ms
	public final static int SAMP_RANGE_SEARCH		= 100;						// min distance between two events

	// extract events
	public final static float TIME_LEFT_S 	= 0.002f; 	   	// snap seconds before detected time
	public final static float TIME_RIGHT_S 	= 0.02f;	   	// snap seconds after detected time
	
	// snap parameters
	public static final float DETECT_POW =  0.3f;				// detection power threshold
}
