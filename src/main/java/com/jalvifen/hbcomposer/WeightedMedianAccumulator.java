/*
 * Collects up to 512 char samples with positive weights in two parallel arrays and returns their
 * weighted median. median sorts the stored pairs in place by value, then walks the cumulative
 * weight until it passes half the total; an exact half takes the average of two neighbours. clear
 * only resets the count, so the arrays are reused.
 */
package com.jalvifen.hbcomposer;

// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Class
// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

public final class WeightedMedianAccumulator implements WeightedSampleSet
{
    /**
     * Once full, further add calls are ignored without an error.
     */
    private static final int SAMPLE_CAPACITY = 512;

    private final char[] values = new char[SAMPLE_CAPACITY];
    private final double[] weights = new double[SAMPLE_CAPACITY];
    private int size = 0;

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Interface methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void add(char value, double weight) {
        // Zero, negative and NaN weights fail the test and are dropped.
        if (weight > 0.0D && size < SAMPLE_CAPACITY) {
            values[size] = value;
            weights[size] = weight;
            size++;
        }
    }

    @Override
    public final char median() {
        if (size == 0) {
            throw new IllegalStateException("No values added");
        }
        // Insertion sort by value, moving the weights along
        for (int i = 1; i < size; i++) {
            char keyVal = values[i];
            double keyW  = weights[i];
            int j = i - 1;
            while (j >= 0 && Character.compare(values[j], keyVal) > 0) {
                values[j + 1]  = values[j];
                weights[j + 1] = weights[j];
                j--;
            }
            values[j + 1]  = keyVal;
            weights[j + 1] = keyW;
        }
        double totalWeight = 0.0D;
        for (int i = 0; i < size; i++) totalWeight += weights[i];
        double cumulative = 0.0D;
        for (int i = 0; i < size; i++) {
            cumulative += weights[i];
            // Example: values 10, 20, 30 with weights 1, 1, 2 give a total of 4. At 20 the
            // cumulative weight is 2, and 2*2 equals 4, so the result is (20+30)/2 = 25. Integer
            // division floors odd sums.
            if (cumulative * 2.0D > totalWeight) return values[i];
            if (cumulative * 2.0D == totalWeight && i + 1 < size) {
                return (char) ((values[i] + values[i + 1]) / 2);
            }
        }
        // Reached only when the weight sum overflows to infinity.
        return values[size - 1];
    }

    @Override
    public final void clear() {
        size = 0;
    }

    @Override
    public final boolean isEmpty() {
        return size == 0;
    }
}
