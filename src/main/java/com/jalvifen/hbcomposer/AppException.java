package com.jalvifen.hbcomposer;

/**
 * A custom runtime exception thrown when a critical application error occurs.
 * This exception is unchecked (extends RuntimeException) and provides a clear
 * way to signal specific application-level failures.
 */
public final class AppException extends RuntimeException
{

	/**
	 * Constructs a new {@code AppException} with the specified detail message.
	 * The message provides specific information about the error.
	 *
	 * @param message the detail message describing the error.
	 */
	public AppException(String message)
	{
		// Unchecked, so it can leave methods without a throws clause; getMessage returns this
		// message.
		super(message);
	}
}
