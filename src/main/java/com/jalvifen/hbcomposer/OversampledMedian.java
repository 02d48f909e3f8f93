package com.jalvifen.hbcomposer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes an oversampled median of the pushed values.
 * <p>
 * The values, taken in the order they were pushed, are treated as samples
 * joined by straight lines; each segment is virtually oversampled and the
 * middle virtual sample is returned.
 * <p>
 * No actual resampling array is created; the middle sample is interpolated
 * directly between the two neighbouring values.
 */
public final class OversampledMedian
{
    private final int oversampling;
    /**
     * Holds boxed Doubles; push autoboxes each value.
     */
    private final ArrayList values;

    /**
     * Creates a new median calculator.
     *
     * @param oversampling degree of simulated oversampling (must be &gt; 1)
     */
    public OversampledMedian(int oversampling)
    {
        values = new ArrayList();
        if (oversampling < 2)
        {
            throw new IllegalArgumentException("Oversampling must be at least 2");
        }
        this.oversampling = oversampling;
    }

    /**
     * Adds a new value to the set.
     *
     * @param value numeric value to include in the median calculation
     */
    public final void push(double value)
    {
        values.add(value);
    }

    /**
     * Returns the middle sample of the virtually oversampled values.
     * <p>
     * For odd-length lists, the result is the middle value in push order.
     * For even-length lists, the result is interpolated between the two
     * central values.
     *
     * @return the oversampled median
     */
    public final double median()
    {
        int size;
        if ((size = values.size()) == 0)
        {
            throw new IllegalStateException("No values have been pushed.");
        }

        if (size == 1)
        {
            // A single value has no segment to interpolate.
            return (Double) values.get(0);
        }
        int pos;
        final int count;
        // Virtual sampling point
        count = size + (size - 1) * (oversampling - 1);
        pos = count / 2;

        if (oversampling == 1)
        {
            List snapshot; double median;
            Collections.sort(snapshot = new ArrayList(values));
            if (size %2 == 1)
            {
                median = (double) snapshot.get(size / 2);  // Odd situation
            }
            else
            {  // Even situation
                median = ((Double) snapshot.get(size / 2 - 1) +
                          (Double) snapshot.get(size / 2)) / 2.0;
            }
            return median;
        }
        // Interpolation coordinates
        int segment = pos / oversampling;
        int offset = pos % oversampling;
        // Keeps segment + 1 inside the list.
        if (segment >= size - 1)
        {
            segment = size - 2;
            offset = oversampling;
        }
        double a = (double) values.get(segment);
        double b = (double) values.get(segment + 1);
        // Offset k lies k / oversampling of the way from a to b.
        double fraction = (double) offset / oversampling;

        return a * (1.0 - fraction) + b * fraction;
    }

    private static void runDemo()
    {
        OversampledMedian l;
        (l = new OversampledMedian(4)).push(1);
        l.push(3);
        l.push(5);
        System.out.println("Oversampled median: " + l.median());
    }
}
