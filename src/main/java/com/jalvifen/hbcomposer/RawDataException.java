/*
 * Checked exception holding only a message; because it extends Exception, code that throws it must
 * declare or catch it.
 */
package com.jalvifen.hbcomposer;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// FINAL CLASS: RawDataException
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public final class RawDataException extends Exception {
    
    /**
     * Hands the message to Exception, where getMessage returns it.
     */
    public RawDataException(String message) {
        super(message);
    }
    
}
