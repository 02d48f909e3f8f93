package com.jalvifen.hbcomposer;

/**
 * A rectangular region described by its four edges.
 */
public class Region {
  /**
   * No invariant is enforced, so left may exceed right and top may exceed bottom.
   */
  public int left;
  public int top;
  public int right;
  public int bottom;
}
