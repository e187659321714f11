package io.snapback.sdk.support.sound;

/**
 * Transposed direct-form filter. The state persists between filter calls, so one instance carries
 * history across consecutive buffers.
 */
public class Filter {

    private float[] state, denominator, numerator;
    private int order;


    /**
     * Both coefficient arrays need at least order entries; denominator[0] is never read and is
     * treated as 1.
     */
    public Filter(float[] denominator, float[] numerator, int order){

        this.denominator = denominator;
        this.numerator = numerator;
        this.order = order;
        this.state = new float[order];

    }

    public float[] filter(float[] in){
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            float x = in[i];
            // the filter performs the following IIR filtering
            //   y(n) = b0*x(n) + b1*x(n-1) + b2*x(n-2) + b3*x(n-3)
            //                  - a1*y(n-1) - a2*y(n-2) - a3*y(n-3)
            // where
            //   a = denominator
            //   b = numerator (FIR part for feed-forward)
            // and the memory is updated and readjusted to make room for the
            // subsequent pass
            float y = this.numerator[0] * x + this.state[0];
            for (int j = 0; j < this.order - 1; j++) {
                // memory
                this.state[j] = this.numerator[j+1] * x + this.state[j+1]
                        - this.denominator[j+1] * y;
            }
            // output
            out[i] = y;
        }
        return out;
    }

}
