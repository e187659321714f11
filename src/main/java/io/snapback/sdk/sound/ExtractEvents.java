/*
 * Cuts fixed-size windows out of a recording around up to ten event indices, one row per index.
 * Each window is clamped to the recording's bounds, and its bounds are logged to Logcat and, when
 * a writer is given, to a text stream.
 */
package io.snapback.sdk.sound;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;

public class ExtractEvents {
    private static final String LOG_TAG = ExtractEvents.class.getSimpleName();

    public static float[][] extractEvents (float [] total_recording, int [] main_idx ,
                                           int n_indx, float time_left, float time_right ,
                                           int Fs, BufferedWriter dataWriter)
    {
        int max_idx = 10;
        // Row width. For example, Fs 16000 with 0.25 s on each side gives ceil(8000) + 1 = 8001
        // samples; rows at or past n_indx stay all zero.
        int n_max_samples = (int) Math.ceil((time_left + time_right) * Fs) + 1;
        float [][] samples = new float [max_idx][n_max_samples];
        if (n_indx > max_idx) {
            Log.w(LOG_TAG, new IllegalArgumentException("too much indexes"));
            n_indx = max_idx;
        }
        if (n_indx >= 0) {
            for (int i = 0; i < n_indx; i++) {
                printlnLog("nIndexes " + n_indx, dataWriter);
                // Window start and exclusive end around the event. For example, index 100 with
                // 0.25 s at 16000 Hz gives -3900, clamped to 0, and 4100, so 4100 samples land at
                // the row start and the rest stays zero.
                int sample_left = (int) Math.floor(main_idx[i] - time_left * Fs);
                int sample_left_orig = sample_left;
                if (sample_left < 0) {
                    sample_left = 0;
                }
                int sample_right = (int) Math.ceil(main_idx[i] + time_right * Fs);
                int sample_right_orig = sample_right;
                if (sample_right > total_recording.length) {
                    sample_right = total_recording.length;
                }
                int extract_len = sample_right - sample_left;
                System.arraycopy(total_recording, sample_left, samples[i], 0, extract_len);
                String logMessage = "sample_left " + sample_left + "(" + sample_left_orig + "), "
                        + "sample_right " + sample_right + "(" + sample_right_orig + ")";
                printlnLog(logMessage, dataWriter);
                Log.i("snapback", logMessage);
            }
        }
        return samples;
    }

    /**
     * Writes one line only when a writer is given; an IOException is printed and swallowed so that
     * extraction goes on.
     */
    private static void printlnLog(String message, BufferedWriter dataWriter) {
        if (dataWriter != null) {
            try {
                dataWriter.write(message);
                dataWriter.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
