package com.jalvifen.hbcomposer;

/**
 * Custom exception for LCC
 */

public final class LccException extends Exception
{
  /**
   * Checked exception that carries only a message, with no cause.
   */
  public LccException(String msg)
  {
    super(msg);
  }
}
