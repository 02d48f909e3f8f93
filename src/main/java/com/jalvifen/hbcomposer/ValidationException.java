/*
 * Checked exception holding only a message; it has no cause or other fields.
 */
package com.jalvifen.hbcomposer;

public final class ValidationException extends Exception {
  public ValidationException(String msg) {
    super(msg);
  }
}
