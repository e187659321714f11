package io.snapback.sdk.sound;

public class DetectEnergyThreshold {
    // The edge samples have no valid neighbours, so their values are copied from the adjacent ones.
    public static float[]  detectEnergyThreshold(float [] raw) {
        return prep(raw);
    }

    // do filtering
    private static float [] prep(float [] raw)
    {
        int N = raw.length;
        float [] y = new float [N];

        for (int n = 0; n < N-2; n++)
        {
            // Worked example: raw[n]=2 and raw[n+1]=3 give 9 - 6 = 3.
            float energy = raw[n+1] * raw[n+1] - raw[n] * raw[n+1];
            y[n+1] = energy; // Increased by one to account for out-of-range samples
        }
        // At least three samples are needed, or these indices fall outside the array.
        y[0] = y[1];
        y[N-1] = y[N-2];

        return y;
    }
}
