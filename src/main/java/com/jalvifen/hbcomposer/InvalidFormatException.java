/*
 * Checked exception built from a message string alone, without cause.
 */
package com.jalvifen.hbcomposer;

public final class InvalidFormatException extends Exception {

    public InvalidFormatException(String message) {
        super(message);
    }
}
