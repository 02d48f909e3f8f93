/*
 * Counts 16-bit samples in a 65536-bucket histogram and derives their median from cumulative
 * counts, using one long per possible value whatever the sample count.
 */
package com.jalvifen.hbcomposer;

import java.util.Arrays;

public final class MedianHistogram {
    private final long[] counts = new long[65536];
    private long total = 0;

    public final void add(char sample){
        counts[sample]++;
        total++;
    }

    public final double median(){
        if(total == 0){
            throw new IllegalStateException("No data");
        }
        // An odd total gives the same rank twice; an even one averages the two middle ranks:
        // samples 10, 20, 30, 40 give ranks 1 and 2, so (20 + 30) / 2.0 = 25.0.
        long lowerRank = (total - 1) / 2;
        long upperRank = total / 2;
        return (indexAt(lowerRank) + indexAt(upperRank)) / 2.0;
    }
    /**
     * Returns the first value whose cumulative count exceeds rank, so rank 0 is the smallest
     * sample.
     */
    private int indexAt(long rank){
        long cumulative = 0;
        for(int i = 0; i < counts.length; i++){
            cumulative += counts[i];
            if(cumulative > rank){
                return i;
            }
        }
        throw new IllegalStateException("Median calculation failed");
    }
    private long getTotal(){
        return total;
    }
    private void clear(){
        Arrays.fill(counts, 0);
        total = 0;
    }
}
