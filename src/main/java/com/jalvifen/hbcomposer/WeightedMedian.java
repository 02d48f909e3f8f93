package com.jalvifen.hbcomposer;

/**
 * The {@code WeightedMedian} interface defines a contract for classes
 * capable of calculating and managing a weighted median over a dataset
 * of characters.
 */
public interface WeightedMedian
{
	/**
	 * Adds a value to the dataset with a specified weight.
	 *
	 * @param value  the character value to be added.
	 * @param weight the weight associated with the character value.
	 */
	void add(char value, double weight);

	/**
	 * Returns the calculated weighted median of all added characters.
	 *
	 * @return the weighted median character value.
	 */
	char median();

	/**
	 * Resets the internal dataset and counters to their initial state.
	 */
	void reset();
}
