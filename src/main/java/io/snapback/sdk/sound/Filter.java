/*
 * Applies a difference equation sample by sample. Its delay state is kept between calls, so
 * successive filter() calls continue one stream and a new instance starts from zero.
 */
package io.snapback.sdk.sound;

public class Filter {
    private float [] denominator;
    private float [] numerator;
    private int order;
    private float [] state;

    public Filter(float [] denominator, float [] numerator, int order) {
        this.denominator = denominator;
        this.numerator = numerator;
        this.order = order;
        this.state = new float [order];
        // initialize buffered filter status
    }

    // Transposed direct form: output from the current state, then the state is shifted and updated
    private float filterSample(float x_in)
    {
        int i;
        float y_out = numerator[0] * x_in + state[0];
        // The last state slot is never written and stays zero, so the chain spans all order
        // numerator taps; denominator[0] is not read and is taken as 1.
        for (i = 0; i < this.order-1; i++)
        {
            state[i] = numerator[i+1] * x_in + state[i+1] - denominator[i+1] * y_out;
        }

        return y_out;

    }

    public float [] filter(float [] x_in)
    {
        int N = x_in.length;
        float [] y_out = new float[N];
        for (int n = 0; n < N; n++) {
            y_out[n] = filterSample(x_in[n]);
        }

        return y_out;
    }

}
