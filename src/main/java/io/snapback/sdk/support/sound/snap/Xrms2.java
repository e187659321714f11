package io.snapback.sdk.support.sound.snap;

public class Xrms2 {

	/**
	 * Attack/release follower: rising input moves toward it by alfa, falling input by gamma. An
	 * empty array throws at envelope[0].
	 */
	public static float[] xrms2(final float[] envelope, final float attack_time, final float release_time, final int Fs) {
		
		final float x0 = Math.abs(envelope[0]);
		final int len_nsamples = envelope.length;	
		
		// Smooth envelope
		final float alfa = 1 - (float)Math.exp(-2.2 / (Fs * attack_time));
		// At Fs 16000, RT 0.05 gives gamma = 1 - e^-0.00275, about 0.0027. AT 0.0001 gives alfa =
		// 1 - e^-1.375, about 0.747.
		final float gamma = 1 - (float)Math.exp(-2.2 / (Fs * release_time));
	    
	    // Initialize
		float x = x0;						// output "accumulator" / temporary value
		final float[] xrms2 = new float[len_nsamples];	// smoothed output vector
	    
		xrms2[0] = x0;	// initial value from envelope
		
		// First order LPF: recurrence equation
		for (int i=1; i<len_nsamples; i++) {
			final float abs_e = Math.abs(envelope[i]);
			final float coeff = (abs_e > x ? alfa : gamma);
			x = (1-coeff)*x + coeff*abs_e;
			xrms2[i] = x;
		}
		
		return xrms2;
	}

	
}
