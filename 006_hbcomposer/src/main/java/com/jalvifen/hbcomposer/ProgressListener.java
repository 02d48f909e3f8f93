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
	void startPreProcess();

	/**
	 * Called when the actual processing phase starts.
	 */
	void startProcess();
	
	/**
	 * Resets the pre-process progress to its initial state.
	 */
	void resetPreProcessProgress();
	
	/**
	 * Resets the process progress to its initial state.
	 */
	void resetProcessProgress();
	
	/**
	 * Sets the maximum value for pre-process progress.
	 *
	 * @param max the maximum allowed value
	 */
	void setPreProcessProgressMax(int max);

	/**
	 * Sets the maximum value for process progress.
	 *
	 * @param max the maximum allowed value
	 */
	void setProcessProgressMax(int max);
	
	/**
	 * Sets the current pre-process progress value.
	 *
	 * @param value the current progress value
	 */
	void setPreProcessProgress(int value);
	
	/**
	 * Sets the current process progress value.
	 *
	 * @param value the current progress value
	 */
	void setProcessProgress(int value);
	

	/**
	 * Increases the pre-process progress by the specified delta.
	 *
	 * @param delta the amount to add to the current progress
	 */
	void addPreProcessProgress(int delta);

	/**
	 * Increases the process progress by the specified delta.
	 *
	 * @param delta the amount to add to the current progress
	 */
	void addProcessProgress(int delta);

	/**
	 * Called when the pre-processing phase is finished.
	 */
	void finishPreProcess();

	/**
	 * Called when the actual processing phase is finished.
	 */
	void finishProcess();

	/**
	 * Called when the entire operation is completed.
	 */
	void finished();
	
}
