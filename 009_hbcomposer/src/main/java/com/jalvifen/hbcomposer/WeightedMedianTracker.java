package com.jalvifen.hbcomposer;

import java.util.Collections;
import java.util.PriorityQueue;

/**
 * Class that finds the weighted median using a dual-heap approach to keep track of the total weights
 * on either side of the matching value. It is used to efficiently calculate the weighted median
 * when processing large amounts of data.
 *
 * <p>The algorithm maintains two priority queues:
 * <ul>
 *   <li><b>upperHeap</b> (max-heap): stores values less than or equal to the median.</li>
 *   <li><b>lowerHeap</b> (min-heap): stores values greater than the median.</li>
 * </ul>
 * These heaps ensure the weight balance between both sides and allow the median character
 * to be approximated dynamically as values are added.</p>
 *
 * <p>In the sample {a, b, a, c} with equal weights (1.0):</p>
 * <pre>
 * After a: upper=[a:1], lower=[],   median='a'
 * After b: upper=[a:1], lower=[b:1], median between 'a' and 'b' (‘a’)
 * After a: upper=[a,a], lower=[b],   median='a'
 * After c: upper=[a,a], lower=[b,c], median between 'a' and 'b' (‘a’)
 * </pre>
 *
 * @see WeightedMedian
 * @see WeightedChar
 */
public final class WeightedMedianTracker implements WeightedMedian
{
    /**
     * Max-heap for storing values less than or equal to the median.
     */
	private final PriorityQueue upperHeap;

	/**
	 * Min-heap for storing values greater than the median.
	 */
	private final PriorityQueue lowerHeap;

	/**
	 * The names cross: lowerWeight totals upperHeap (the smaller values) and upperWeight totals
	 * lowerHeap (the larger values).
	 */
	private double totalWeight = 0;
	private double lowerWeight = 0;
	private double upperWeight = 0;

	/**
	 * Create a new WeightedMedianTracker.
	 * The upper heap is a max-heap (stores smaller values) and the lower heap is a min-heap
	 * (stores larger values). Their "weight" balance is maintained so they mimic an order statistic tree.
	 */
	public WeightedMedianTracker()
	{
		upperHeap = new PriorityQueue(Collections.reverseOrder());
		lowerHeap = new PriorityQueue();
	}

	/**
	 * Adds a value (as a {@link WeightedChar}) to this tracker.
	 * The value is placed in the upper or lower heap depending on its character.
	 *
	 * These two heaps simulate an order statistic tree, maintaining the approximate median.
	 *
	 * @param value the character value to be added.
	 * @param weight the weight assigned to this element (e.g., histogram frequency).
	 */
	@Override
	public final void add(char value, double weight)
	{
		// Zero and negative weights are dropped and do not count toward the empty check in median.
		if (weight <= 0) return;
		WeightedChar wc = new WeightedChar(value, weight);

		// A value equal to upperHeap's top goes to the smaller side; an empty tracker always
		// starts there.
		if (upperHeap.isEmpty() || value <= ((WeightedChar) upperHeap.peek()).value)
		{
			upperHeap.offer(wc);
			lowerWeight += weight;
		}
		else
		{
			lowerHeap.offer(wc);
			upperWeight += weight;
		}

		totalWeight += weight;
		rebalance(); // Always keep balance correct
	}

	/**
	 * Rebalances the two heaps so that the difference in weights
	 * between upper and lower heaps is always within one element's weight.
	 * The algorithm keeps both heaps balanced by moving elements between them
	 * using a max heap upperHeap and a min heap lowerHeap.
	 * This effectively results in an order statistic tree, which is used for the weighted median approximation.
	 */
	private void rebalance()
	{
		// Moves the largest small-side value across while the small side would still weigh at
		// least as much as the large side without it. A lone 'a' of weight 1 moves here (1 - 1 >=
		// 0) and returns in the next loop.
		while (!upperHeap.isEmpty() && lowerWeight - ((WeightedChar) upperHeap.peek()).weight >= upperWeight)
		{
			WeightedChar wc = (WeightedChar)upperHeap.poll();
			lowerWeight -= wc.weight;
			lowerHeap.offer(wc);
			upperWeight += wc.weight;
		}
		// Moves the smallest large-side value back while the large side is heavier; afterwards the
		// small side weighs at least as much as the large side.
		while (!lowerHeap.isEmpty() && upperWeight > lowerWeight)
		{
			WeightedChar wc = (WeightedChar)lowerHeap.poll();
			upperWeight -= wc.weight;
			upperHeap.offer(wc);
			lowerWeight += wc.weight;
		}
	}

	/**
	 * Compute the weighted median from the two heaps.
	 * If the upper heap holds more weight its top is the median, otherwise
	 * the tops of both heaps are averaged.
	 *
	 * @return the median char value.
	 * @throws IllegalStateException if no elements were added.
	 */
	@Override
	public final char median()
	{
		// totalWeight is used only here, to detect that nothing was added.
		if (totalWeight == 0)
		{
			throw new IllegalStateException("No values added");
		}
		// A heavier small side gives its top as the median; equal sides average both tops with
		// integer division, e.g. 'a' (97) and 'b' (98) give 97.
		if (lowerWeight > upperWeight)
		{
			return (char)((WeightedChar) upperHeap.peek()).value;
		}
		// Two chars sum to at most 131070, so half of it always fits in a char.
		return (char)((((WeightedChar) upperHeap.peek()).value + ((WeightedChar) lowerHeap.peek()).value)/2);
	}

	/**
	 * Clears the internal structures and resets all weight counters.
	 */
	@Override
	public final void reset()
	{
		upperHeap.clear();
		lowerHeap.clear();
		totalWeight = 0;
		lowerWeight = 0;
		upperWeight = 0;
	}
}
