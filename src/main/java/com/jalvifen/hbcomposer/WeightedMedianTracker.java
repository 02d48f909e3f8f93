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
 *   <li><b>lowerHeap</b> (max-heap): stores values less than or equal to the median.</li>
 *   <li><b>upperHeap</b> (min-heap): stores values greater than the median.</li>
 * </ul>
 * These heaps ensure the weight balance between both sides and allow the median character
 * to be approximated dynamically as values are added.</p>
 *
 * <p>In the sample {a, b, a, c} with equal weights (1.0):</p>
 * <pre>
 * After a: lower=[a:1], upper=[],   median='a'
 * After b: lower=[a:1], upper=[b:1], median between 'a' and 'b' (‘a’)
 * After a: lower=[a,a], upper=[b],   median='a'
 * After c: lower=[a,a], upper=[b,c], median between 'a' and 'b' (‘a’)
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
	private final PriorityQueue lowerHeap;

	/**
	 * Min-heap for storing values greater than the median.
	 */
	private final PriorityQueue upperHeap;

	/**
	 * lowerWeight totals lowerHeap (the smaller values) and upperWeight totals upperHeap (the larger
	 * values).
	 */
	private double totalWeight = 0;
	private double lowerWeight = 0;
	private double upperWeight = 0;

	/**
	 * Create a new WeightedMedianTracker.
	 * The lower heap is a max-heap (stores smaller values) and the upper heap is a min-heap
	 * (stores larger values). Their "weight" balance is maintained so they mimic an order statistic tree.
	 */
	public WeightedMedianTracker()
	{
		lowerHeap = new PriorityQueue(Collections.reverseOrder());
		upperHeap = new PriorityQueue();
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

		// A value equal to lowerHeap's top goes to the smaller side; an empty tracker always
		// starts there.
		if (lowerHeap.isEmpty() || value <= ((WeightedChar) lowerHeap.peek()).value)
		{
			lowerHeap.offer(wc);
			lowerWeight += weight;
		}
		else
		{
			upperHeap.offer(wc);
			upperWeight += weight;
		}

		totalWeight += weight;
		rebalance(); // Always keep balance correct
	}

	/**
	 * Rebalances the two heaps so that the difference in weights
	 * between upper and lower heaps is always within one element's weight.
	 * The algorithm keeps both heaps balanced by moving elements between them
	 * using a max heap lowerHeap and a min heap upperHeap.
	 * This effectively results in an order statistic tree, which is used for the weighted median approximation.
	 */
	private void rebalance()
	{
		// Moves the largest small-side value across while the small side would still weigh at
		// least as much as the large side without it. A lone 'a' of weight 1 moves here (1 - 1 >=
		// 0) and returns in the next loop.
		while (!lowerHeap.isEmpty() && lowerWeight - ((WeightedChar) lowerHeap.peek()).weight >= upperWeight)
		{
			WeightedChar wc = (WeightedChar)lowerHeap.poll();
			lowerWeight -= wc.weight;
			upperHeap.offer(wc);
			upperWeight += wc.weight;
		}
		// Moves the smallest large-side value back while the large side is heavier; afterwards the
		// small side weighs at least as much as the large side.
		while (!upperHeap.isEmpty() && upperWeight > lowerWeight)
		{
			WeightedChar wc = (WeightedChar)upperHeap.poll();
			upperWeight -= wc.weight;
			lowerHeap.offer(wc);
			lowerWeight += wc.weight;
		}
	}

	/**
	 * Compute the weighted median from the two heaps.
	 * If the lower heap holds more weight its top is the median, otherwise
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
			return ((WeightedChar) lowerHeap.peek()).value;
		}
		// Two chars sum to at most 131070, so half of it always fits in a char.
		return (char)((((WeightedChar) lowerHeap.peek()).value + ((WeightedChar) upperHeap.peek()).value)/2);
	}

	/**
	 * Clears the internal structures and resets all weight counters.
	 */
	@Override
	public final void reset()
	{
		lowerHeap.clear();
		upperHeap.clear();
		totalWeight = 0;
		lowerWeight = 0;
		upperWeight = 0;
	}
}
