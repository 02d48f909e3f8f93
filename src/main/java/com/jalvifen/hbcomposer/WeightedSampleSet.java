/*
 * Contract for collecting char samples with double weights and reading their weighted median.
 * WeightedMedianAccumulator implements it, where clear resets the count for reuse.
 */
package com.jalvifen.hbcomposer;

// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Interface
// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

public interface WeightedSampleSet
{
    void add(char value, double weight);
    char median();
    boolean isEmpty();
    void clear();
}
