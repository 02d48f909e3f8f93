package com.jalvifen.hbcomposer;

/**
 * Unchecked exception carrying an error message.
 */
public final class ApplicationException extends RuntimeException
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Custom constructor calling the {@link RuntimeException} superclass with a specific message.
     *
     * @param message personalized error message.
     */
    public ApplicationException(String message) {
        // The exception is unchecked, so methods can throw it without declaring it. Only the
        // message is kept, with no cause attached.
        super(message);
    }
}
