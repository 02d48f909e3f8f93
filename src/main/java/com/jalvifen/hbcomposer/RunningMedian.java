package com.jalvifen.hbcomposer;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Utility class to compute the running median of a stream of numbers.
 * Maintains two priority queues (min-heap and max-heap)
 * to efficiently compute the median in real time.
 */
final class RunningMedian implements WeightedSampleSet {
	/**
	 * minHeap holds the upper half and maxHeap the lower half. minHeap has equal size or one more.
	 */
	private final PriorityQueue<Character> minHeap;
	private final PriorityQueue<Character> maxHeap;

	public RunningMedian() {
		minHeap = new PriorityQueue<>();
		maxHeap = new PriorityQueue<>(Comparator.reverseOrder());
	}

	/**
	 * Adds a new number to the running median. Every number counts once, whatever its weight.
	 * 
	 * @param num the number to add
	 */
	@Override
	public void add(char num, double weight) {
		if (minHeap.size() == maxHeap.size()) {
			// Routing each value through the opposite heap keeps every lower value at or below
			// every upper value.
			maxHeap.offer(num);
			minHeap.offer(maxHeap.poll());
		} else {
			minHeap.offer(num);
			maxHeap.offer(minHeap.poll());
		}
	}

	/**
	 * Returns the current median value.
	 * 
	 * @return the median
	 */
	@Override
	public char median() {
		if (minHeap.size() > maxHeap.size()) {
			// With an odd count, the extra element in minHeap is the median.
			return minHeap.peek();
		}
		// Operands widen to int, so the sum cannot overflow. On an empty instance, peek returns
		// null and unboxing throws.
		return (char) ((minHeap.peek() + maxHeap.peek()) / 2);
	}

	/**
	 * Clears the current state of the running median.
	 */
	@Override
	public void clear() {
		minHeap.clear();
		maxHeap.clear();
	}

	@Override
	public boolean isEmpty() {
		return minHeap.isEmpty();
	}
}
