/*
 * Finds the indices of strict local peaks above a threshold, writes them into the caller's array
 * and returns how many were stored.
 */
package io.snapback.sdk.sound;

public class FindLocalMax {
    public static int findLocalMax(float [] raw, int range, float threshold, int [] maxValues)
    {
        int len = raw.length;
        int n_max_idx = 0;
        boolean discard;
        // Only an n with range samples on both sides is tested, and a kept peak must exceed the
        // range-1 neighbours on each side. Example: {0,1,5,2,0,0} with range 2 and threshold 1
        // tests only n=2 and records it.
        for (int n = range; n < len - range - 1; n++)
        {
            discard = false;
            if (raw[n] <= threshold)
            {
                discard = true;
            }
            else {
                for (int i = n+1; i < n+range; i++)
                {
                    if (!(raw[n] > raw[i]))
                    {
                        discard = true;
                        break;
                    }
                }

                if (!discard) {
                    for (int i = n-1; i > n-range; i--)
                    {
                        if (!(raw[n] > raw[i])) // not a maximum
                        {
                            discard = true;
                            break;
                        }
                    }
                }
            }

            if (!discard)
            {
                // Peaks past maxValues.length are dropped, so the return value never exceeds it.
                if (n_max_idx<maxValues.length) {
                    maxValues[n_max_idx] = n;
                    n_max_idx++;
                }
            }
        }
        return n_max_idx;
    }
}
