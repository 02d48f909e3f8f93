package com.jalvifen.hbcomposer;

/**
 * Interface for receiving progress updates during processing.
 * 
 * Implementations of this interface can be used to monitor
 * different phases of the process, specifically
 * the pre-processing (file preparation) phase
 * and the actual processing (composition) phase.
 */
public interface ProgressListener {
	
	/**
	 * Called when the pre-processing phase starts.
	 */
	void startFileTimer();

	/**
	 * Called when the actual processing phase starts.
	 */
	void startMpxlTimer();
	
	/**
	 * Resets the pre-process progress to its initial state.
	 */
	void resetFileProgress();
	
	/**
	 * Resets the process progress to its initial state.
	 */
	void resetMpxlProgress();
	
	/**
	 * Sets the maximum value for pre-process progress.
	 *
	 * @param max the maximum allowed value
	 */
	void setFileTotal(int max);

	/**
	 * Sets the maximum value for process progress.
	 *
	 * @param max the maximum allowed value
	 */
	void setMpxlTotal(int max);
	
	/**
	 * Sets the current pre-process progress value.
	 *
	 * @param value the current progress value
	 */
	void setFileProgress(int value);
	
	/**
	 * Sets the current process progress value.
	 *
	 * @param value the current progress value
	 */
	void setMpxlProgress(int value);
	

	/**
	 * Increases the pre-process progress by the specified delta.
	 *
	 * @param delta the amount to add to the current progress
	 */
	void incrementFileProgress(int delta);

	/**
	 * Increases the process progress by the specified delta.
	 *
	 * @param delta the amount to add to the current progress
	 */
	void addMpxlProgress(int delta);

	/**
	 * Called when the pre-processing phase is finished.
	 */
	void stopFileTimer();

	/**
	 * Called when the actual processing phase is finished.
	 */
	void stopMpxlTimer();

	/**
	 * Called when the entire operation is completed.
	 */
	void showCompletion();
	
}
