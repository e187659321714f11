package io.snapback.sdk.sound.snap;

import io.snapback.sdk.support.sound.FFT;

import java.io.BufferedWriter;
import java.io.IOException;

public class SnapRecognition {

    public static float[] snapRecognition(float[][] events, int n_events, int Fs, BufferedWriter dataWriter){
        final int frq_sx = 1500;
        final int frq_dx = 3000;
        final int len_fft = 512;

        // Fs / (len_fft - 1) is integer division before the float conversion. With Fs 16000: 16000
        // / 511 = 31, so sx_bin = round(48.39) + 1 = 49 and dx_bin = round(96.77) + 1 = 98.
        final float freq_step = Fs/ (len_fft-1);
        final int sx_bin = Math.round(frq_sx/freq_step)+1;
        final int dx_bin = Math.round(frq_dx/freq_step)+1;
        float[] ff;
        final int max_events = 10;
        float tot_pow;
        float sel_pow;
        float[] percent_pow = new float[max_events];

        // percent_pow has room for only 10 events, so callers must keep n_events at 10 or fewer.
        if (n_events > max_events) {
            throw new IllegalArgumentException("too much events");
        }

        if ( n_events >= 1 ) {

            for (int i = 0; i < n_events; i++) {
                ff = new float[len_fft];
                float[] ffReal = new float[len_fft];
                float[] ffImg = new float[len_fft];
                final FFT fft = new FFT(len_fft);
                // Each event is zero-padded to 512 samples. An event longer than 512 samples
                // throws ArrayIndexOutOfBoundsException.
                System.arraycopy(events[i], 0, ffReal, 0, events[i].length);
                fft.fft(ffReal, ffImg);
                for (int j = 0; j < len_fft; j++) {
                    // Power spectrum |X|^2 per bin.
                    ff[j] = ffReal[j] * ffReal[j] + ffImg[j] * ffImg[j];
                }

                printAudioBlock(ff, "FFT", dataWriter);

                final int len_fft_2 = len_fft / 2;
                tot_pow = 0;
                sel_pow = 0;
                // The spectrum of real input is symmetric, so total power sums only the bins below
                // half the FFT length.
                for (int j = 0; j < len_fft_2; j++) {
                    tot_pow = tot_pow + ff[j];
                }
                for (int j = sx_bin; j < dx_bin; j++) {
                    sel_pow = sel_pow + ff[j];
                }
                // This is the share of power in the 1.5 to 3 kHz band. A silent event gives 0/0 =
                // NaN, which never passes a >= threshold test.
                percent_pow[i]=sel_pow / tot_pow;
                printlnLog("tot_pow " + tot_pow+", sel_pow "+sel_pow + ", percent_pow[" + i + "] " + percent_pow[i], dataWriter);
            }
        }
        // Slots from n_events up stay 0, so callers should read only the first n_events entries.
        return percent_pow;
    }

    private static void printlnLog(String line, BufferedWriter dataWriter) {
        if (dataWriter!=null){
            try {
                dataWriter.write(line);
                dataWriter.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private static void printAudioBlock(float[] array, String header, BufferedWriter dataWriter){
        if (dataWriter!=null){
            printlnLog(header, dataWriter);
            for (float x:array){
                printlnLog(""+x, dataWriter);
            }

        }
    }


}
