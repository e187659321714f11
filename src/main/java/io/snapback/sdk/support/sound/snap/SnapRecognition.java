package io.snapback.sdk.support.sound.snap;

import io.snapback.sdk.support.sound.FFT;

import java.io.BufferedWriter;
import java.io.IOException;

public class SnapRecognition {
	
	/**
	 * Compute, for each event, the percentage of power in the frequency range of interest
	 * @param events, the table storing the event series, one for each row
	 * @param n_events, the number of events actually present in the table (avoid value garbage)
	 * @param Fs, sample rate
	 * @param logWriter, optional writer for debug output, may be null
	 * @return percent of power in the frequency range of interest
	 */
	public static float[] snapRecognition(final float[][] events, final int n_events, final int Fs, final BufferedWriter logWriter) {
		
		final int S = 511;																		// size of the window
		// Fs / S is integer division before widening. With Fs = 16000 this gives 31, not 31.31.
		final float Rf = Fs / S;																// resolution of the freq axis (integer division)
		
		// With Rf = 31, round(1500/31) = 48 and round(3000/31) = 97, each plus 1. So bins 49 to 97
		// are summed.
		final int pow_start = Math.round(1500f / Rf) + 1;								// boundaries of selected power interval
		final int pow_end = Math.round(3000f / Rf) + 1;
		
		// Ten entries, matching the limit on n_events. Entries at n_events and above stay 0.
		final float[] percent_pow = new float[10];
		float tot_pow=0, sel_pow=0;
		
		if (n_events > 10) {

			throw new IllegalArgumentException("too much events");
		
		} else if (n_events > 0) {
			
			for (int i=0; i<n_events; i++) {
				
				final float[] power = new float[512];
				final float[] fftinr = new float[512];
				final float[] ffttmp = new float[512];
				
				final FFT fft = new FFT(512);
				// Each event is zero-padded into 512 points. An event longer than 512 samples
				// makes arraycopy throw.
				System.arraycopy(events[i], 0, fftinr, 0, events[i].length);
				fft.fft(fftinr, ffttmp);
				
				for (int j=0; j<512; j++) {
					
					power[j] = fftinr[j]*fftinr[j] + ffttmp[j]*ffttmp[j];
				}
				
				writeArray(power, "FFT", logWriter);
				
				tot_pow = 0f;
				sel_pow = 0f;
				
				// The total counts only the first 256 bins, the non-mirrored half of a real
				// signal's spectrum.
				for (int j=0; j<256; j++) {				// total power
					
					tot_pow += power[j];
				}
				for (int j=pow_start; j<pow_end; j++) {		// selected power interval
					
					sel_pow += power[j];
				}
				
				// An all-zero event gives 0/0, which is NaN.
				percent_pow[i] = sel_pow/tot_pow;
			
				writeLine("tot_pow " + tot_pow + ", sel_pow " + sel_pow + ", percent_pow[" + i + "] " + percent_pow[i], logWriter);
			}
			
			return percent_pow;
		} else {

			return percent_pow;
		}
	}
	
	private static void writeLine(final String line, final BufferedWriter writer) {
		
		if (writer != null) {
			
			try {
				
				writer.write(line);
				writer.newLine();
				
			} catch(final IOException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	private static void writeArray(final float[] array, final String title, final BufferedWriter writer) {
		
		if (writer != null) {
			
			writeLine(title, writer);
			
			for (final float f : array) {

				writeLine(f + "", writer);
			}
		}
	}
}
