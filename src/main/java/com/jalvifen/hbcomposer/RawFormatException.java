/*
 * Checked exception holding only a message; because it extends Exception, code that throws it must
 * declare or catch it.
 */
package com.jalvifen.hbcomposer;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// FINAL CLASS: RawFormatException
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public final class RawFormatException extends Exception {

    /**
     * Hands the message to Exception, where getMessage returns it.
     */
    public RawFormatException(String message) {
        super(message); 
    }
    
}
