/*
 * Cuts fixed-length windows out of a recording around up to ten given sample indices. Each window
 * is clamped to the recording's bounds. The clamped and raw bounds of each window are logged to
 * the system log and, when a writer is given, to that writer.
 */
package io.snapback.sdk.support.sound;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;

public class ExtractEvents {

    private static final String LOG_TAG = ExtractEvents.class.getSimpleName();

    static public float[][] extractEvents(float[] total_recording, int[] main_idx,int n_indx, float time_left, float time_right, int Fs, final BufferedWriter dataWriter)
    {

        int sample_left, sample_right, events_length;
        float[][] event;
        // Each row spans both sides plus the centre sample. For example, Fs=16000, time_left=0.25
        // and time_right=0.5 give 12000+1 = 12001 samples.
        events_length = (int) Math.ceil(Fs * (time_left +  time_right)) + 1;
        // Ten rows are allocated whatever n_indx is, and rows beyond the events copied stay all
        // zero.
        event = new float[10][events_length];

        int maxEvents = 10;
        if (n_indx > maxEvents) {
            final IllegalArgumentException e = new IllegalArgumentException("too much indexes");
            Log.w(LOG_TAG, e);
            // only the first events are kept, the remaining ones are ignored
            n_indx = maxEvents;
        }

        // A negative count copies nothing, and the result is ten zero rows.
        if(n_indx >= 0) {
            for (int i = 0; i < n_indx; i++) {
                writeLine("nIndexes "+n_indx, dataWriter);
                // For example, index 2000 with time_left 0.25 at 16000 Hz gives -2000, which is
                // clamped to 0 below. Only samples 0 to 10000 are then copied, so the row's tail
                // stays zero.
                sample_left = (int) Math.floor(main_idx[i] - time_left * Fs);
                int sample_left_raw = sample_left;

                if (sample_left < 0) sample_left = 0;
                sample_right = (int) Math.ceil(main_idx[i] + time_right * Fs);
                int sample_right_raw = sample_right;
                if (sample_right > total_recording.length) sample_right = total_recording.length;
                // The clamped span is written from the row's start. main_idx must hold at least
                // n_indx entries.
                System.arraycopy(total_recording, sample_left, event[i], 0, sample_right - sample_left);

                final String outString = "sample_left "+ sample_left + "("+ sample_left_raw + "), sample_right " + sample_right + "("+ sample_right_raw + ")";
                writeLine(outString, dataWriter);
                Log.i("snapback", outString);
            }
        }
        return event;

    }

    /**
     * Without a writer this does nothing. Write errors are printed and swallowed, so extraction
     * goes on.
     */
    private static void writeLine(String line, BufferedWriter bufferedOutputStream) {
        if (bufferedOutputStream == null)return;
        try {
            bufferedOutputStream.write(line);
            bufferedOutputStream.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
