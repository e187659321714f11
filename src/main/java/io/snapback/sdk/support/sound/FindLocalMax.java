package io.snapback.sdk.support.sound;

public class FindLocalMax {

    /**
     * Stores in idx the positions above threshold that strictly exceed the window_size-1 samples
     * on each side; ties disqualify. Positions within window_size of either edge are never
     * reported, results beyond idx.length are dropped, and the return value is the count stored.
     */
    public static int findLocalMax(float[] input, int window_size, float threshold, int[] idx)
    {
        int i, k;
        int length = input.length;
        int counter = 0;
        boolean local_flag;
        for(i=window_size; i<length-window_size-1; i++){
            local_flag=false;
            if (input[i] <= threshold) {
                local_flag=true;
            }
            else {
                for(k=i+1; k<i+window_size; k++){
                    if(!(input[i] > input[k])){ // se qualche elemento da i a i+window è maggiore allora non posso essere un max locale
                        local_flag=true;
                        break;
                    }
                }
                if (!local_flag) {	// se i era più grande dei successivi controllo che sia piu grande dei precedenti
                    for (k = i - 1; k > (i - window_size); k--) {
                        if (!(input[i] > input[k])) {
                            local_flag = true;
                            break;
                        }
                    }
                }
            }
            if(!local_flag && counter < idx.length){
                idx[counter] = i;
                counter++;
            }
        }

        return counter;
    }
}
