/*
 * Checked exception that carries only a message string and no cause.
 */
package com.jalvifen.hbcomposer;

public final class ProcessingException extends Exception {
  public ProcessingException(String msg) {
    super(msg);
  }
}
