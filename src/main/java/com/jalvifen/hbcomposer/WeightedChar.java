package com.jalvifen.hbcomposer;

/**
 * Represents a character value paired with an associated weight.
 * <p>
 * This class is used to store individual elements within the weighted heaps.
 * It implements the {@link Comparable} interface to allow natural ordering based
 * on the character value, which is essential for maintaining the heap property
 * in the {@link WeightedMedianTracker}.
 */
final class WeightedChar implements Comparable
{
	char value;
	double weight;

	WeightedChar(char value, double weight)
	{
		this.value = value;
		this.weight = weight;
	}

	/**
	 * Returns the comparison of this {@code WeightedChar} to another based on
	 * their character values.
	 *
	 * @param other the other WeightedChar to compare to.
	 * @return a negative integer, zero, or a positive integer as this char value
	 * is less than, equal to, or greater than the other WeightedChar.
	 */
	private int compareValue(WeightedChar other)
	{
		// Orders by value only, ignoring weight, so equal values with different weights compare as
		// 0 and their order within a heap is unspecified.
		return Character.compare(this.value, other.value);
	}

	/**
	 * Returns the comparison of the character values of this WeightedChar
	 * instance to a provided object.
	 * <p>
	 * This method is used by the {@code PriorityQueue} to order the elements.
	 *
	 * @param o the object to be compared.
	 * @return a negative integer, zero, or a positive integer as this
	 * WeightedChar character value is less than, equal to, or greater than the specified object's.
	 */
	@Override
	public final int compareTo(Object o)
	{
		// A non-WeightedChar argument throws ClassCastException; both heaps only ever hold
		// WeightedChar.
		return this.compareValue((WeightedChar)o);
	}
}
