/*
 * Checked exception whose only constructor takes a single message string.
 */
package com.jalvifen.hbcomposer;

public final class ProcessingException extends Exception {

    public ProcessingException(String msg) {
        super(msg);
    }
}
