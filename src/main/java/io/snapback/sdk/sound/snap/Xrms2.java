package io.snapback.sdk.sound.snap;

public class Xrms2 {

    /**
     * Peak envelope follower: it rises with the attack coefficient and decays with the release
     * coefficient. Input must be non-empty.
     */
    public static float[] xrms2(float[] input, final float attack_time, final float release_time, final int Fs){

        float local_peak  = Math.abs(input[0]);
        final int len = input.length;

        final float tau_at = attack_time;
        final float tau_rt = release_time;

        // At Fs 16000, attack 0.0001 s gives at = 1 - e^-1.375 ≈ 0.75. Release 0.05 s gives rt ≈
        // 0.0027.
        final float at = 1.0f - (float) Math.exp(-2.2/(Fs*tau_at));
        final float rt = 1.0f - (float) Math.exp(-2.2/(Fs*tau_rt));

        float[] out = new float[input.length];
        out[0] = local_peak;
        for (int i = 1; i < len; i++){

            if (Math.abs(input[i])>local_peak){
                local_peak = at*Math.abs(input[i]) + (1-at)*local_peak;
            } else {
                local_peak = rt*Math.abs(input[i]) + (1-rt)*local_peak;
            }

            out[i]=local_peak;
        }

        return out;
    }
}
