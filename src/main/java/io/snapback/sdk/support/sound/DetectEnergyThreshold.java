package io.snapback.sdk.support.sound;

public class DetectEnergyThreshold {
    /**
     * Needs at least three samples; the edges copy their neighbours. For example, {1,2,3,4} gives
     * {2,2,3,3}.
     */
    public static float[] detectEnergyThreshold(float[] ff)
    {
        int ff_length = ff.length;
        float[] dff = new float[ff_length];

        for(int n=0; n<ff_length-2; n++){
            dff[n+1] = ff[n+1]*ff[n+1] - ff[n]*ff[n+1];
        }

        dff[0]=dff[1];
        dff[ff_length-1]=dff[ff_length-2];

        return dff;
    }
}
