/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.jalvifen.hbcomposer;

public final class LccException extends Exception {
    // Costruttore di base
    public LccException(String message) {
        super(message);
    }
}
