package com.jalvifen.hbcomposer;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * <p>A value may be added while later you can ask for the median value
 * known by now. Based on two {@code Queue} objects and thus implementing
 * the standard concept of "two heaps", one containing the higher half
 * in increasing order and the other containing the lower half in
 * decreasing order.</p>
 */
class MedianTracker {

  /**
   * Contains the upper half in increasing order like a standard
   * {@code PriorityQueue}
   */
  private final Queue<Character> upperHalf;

  /**
   * Contains the lower half in decreasing order by means of a {@code
   * PriorityQueue} created with a {@code Comparator} that reverts how
   * it works by default
   */
  private final Queue<Character> lowerHalf;

  /**
   * Creates a {@code MedianTracker}, i.e. the base structures, namely
   * two heaps.
   */
  public MedianTracker() {
    upperHalf = new PriorityQueue<Character>();
    lowerHalf = new PriorityQueue<Character>(Comparator.reverseOrder());
  }

  /**
   * Parses a new char value and updates the internal structures.
   *
   * @param c the new value to add
   */
  public void addValue(char c) {
    // Invariant: upperHalf holds as many values as lowerHalf or one more, and no lower value
    // exceeds any upper value. Routing c through lowerHalf first moves the largest lower value up.
    if (upperHalf.size() == lowerHalf.size()) {
      lowerHalf.offer(c);
      upperHalf.offer(lowerHalf.poll());
    } else {
      // upperHalf already has the extra value, so c goes through it and its smallest value moves
      // down, restoring equal sizes.
      upperHalf.offer(c);
      lowerHalf.offer(upperHalf.poll());
    }
  }

  /**
   * Returns the median so far. For an odd number of values this is the
   * middle value, kept at the top of the upper half. For an even number
   * of values the two values closest to the middle are summed and then
   * halved.
   *
   * @return the median so far
   */
  public char getMedian() {
    char median;
    if (upperHalf.size() > lowerHalf.size()) {
      median = upperHalf.peek();
    } else {
      // The sum is an int, so 65535 + 65535 cannot wrap; for example, 3 and 6 give 4, rounding
      // down. With no values added, peek returns null and unboxing throws NullPointerException.
      median = (char) ((upperHalf.peek()
              + lowerHalf.peek()) / 2);
    }
    return median;
  }

  /**
   * Empties the heaps.
   */
  @SuppressWarnings("unused")
  public void clear() {
    upperHalf.clear();
    lowerHalf.clear();
  }
}
