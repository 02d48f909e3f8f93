/*
 * Checked exception holding only a message; callers must declare or catch it.
 */
package com.jalvifen.hbcomposer;

public final class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
