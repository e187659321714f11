/*
 * Computes an in-place radix-2 complex FFT from precomputed twiddle tables. The constructor fixes
 * the size, which must be a power of two. fft() reorders the real array x and the imaginary array
 * y by bit reversal, then runs logSize butterfly stages over them.
 */
package io.snapback.sdk.support.sound;

public class FFT {

    // size of the FFT
    private int size;

    // number of bits
    private int logSize;

    // sine and cosine values
    private double[] cosTable, sinTable;

    public FFT(int n) {
        this.size = n;
        // This is floor(log2 n). The check below rejects n such as 12, where 1<<3 = 8 differs from
        // 12.
        this.logSize = (int)(Math.log(n)/Math.log(2));

        // check if n is a power of 2
        if (n != (1 << this.logSize)) {
            throw new RuntimeException("FFT length must be power of 2");
        }

        // pre-compute cosine and sine values
        cosTable = new double[n/2];
        sinTable = new double[n/2];


        for (int i = 0; i < n/2; i++) {
            // Twiddle i is e^(-2πj·i/n), the forward sign. Only half the table is kept because
            // butterfly indices stay below n/2.
            cosTable[i] = Math.cos(-2*Math.PI*i/n);
            sinTable[i] = Math.sin(-2*Math.PI*i/n);
        }

    }
    /**
     * Both arrays must hold size elements and are overwritten with the unscaled spectrum.
     */
    public void fft(float[] x, float[] y)
    {
        int a, b, i, j, k, n1, n2;

        double c, s, t1, t2;

        // Bit-reverse
        j = 0;
        n2 = size/2;
        // j tracks the bit-reversed value of i: its top bit is added and carries move downward.
        // Swapping only when i<j swaps each pair once.
        for (i = 1; i < size - 1; i++) {
            n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 = n1/2;
            }
            j = j + n1;

            if (i < j) {
                t1 = x[i];
                x[i] = x[j];
                x[j] = (float) t1;
                t1 = y[i];
                y[i] = y[j];
                y[j] = (float) t1;
            }
        }

        // FFT
        n1 = 0;
        n2 = 1;

        for (i = 0; i < logSize; i++) {
            n1 = n2;
            n2 = n2 + n2;
            k = 0;
            for (j = 0; j < n1; j++) {
                c = cosTable[k];
                s = sinTable[k];
                // The stride halves at each stage, so a stage with span n1 uses every
                // size/(2·n1)-th table entry.
                k = k + (1 << (logSize - i - 1));

                for (a = j; a < size; a = a + n2) {
                    b = a + n1;
                    t1 = c*x[b] - s*y[b];
                    t2 = s*x[b] + c*y[b];
                    x[b] = x[a] - (float) t1;
                    y[b] = y[a] - (float) t2;
                    x[a] = x[a] + (float) t1;
                    y[a] = y[a] + (float) t2;
                }
            }
        }
    }
}
