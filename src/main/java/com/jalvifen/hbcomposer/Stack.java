package com.jalvifen.hbcomposer;

import java.util.Properties;

/**
 * Interface representing a composer algorithm.
 *
 * Implementations describe the name of the algorithm and the
 * corresponding output file type.
 */
public interface Stack {

	/**
	 * Returns the short identifier of the composer.
	 *
	 * @return the id of the algorithm
	 */
	String getName();

	/**
	 * Returns the {@link ProcessMode} corresponding to the given
	 * source file type.
	 *
	 * @param fileType type of the source files
	 * @return the corresponding ProcessMode
	 */
	ProcessMode getProcessMode(FileType fileType);
	
	/**
	 * Takes an HBComposer, which AbstractComposer stores as a ProgressListener. Null disables
	 * reporting.
	 */
	public void bindTo(HBComposer progressListener);
	
	/**
	 * Runs to completion on the calling thread. Lombok's SneakyThrows lets checked exceptions
	 * escape undeclared.
	 */
	public Properties process();
}
