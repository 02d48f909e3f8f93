package com.jalvifen.hbcomposer;

/**
 * Enum representing the processing mode for composition algorithms.
 * The processing mode determines whether the image processing
 * should be executed sequentially in a single thread or using
 * multiple threads.
 */
public enum ProcessingMode {
	/** Sequential processing using a single thread. */
    LINEAR,
    /** Parallel processing using multiple threads. */
    MULTITHREADED
}
