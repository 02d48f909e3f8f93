package com.jalvifen.hbcomposer;

/**
 * Factory to instantiate the appropriate {@link Composer} implementation
 * based on the specified algorithm and oversampling factor.
 */
public final class ComposerFactory {
	
	/**
	 * Creates a {@link Composer} instance according to the provided algorithm.
	 *
	 * @param algorithm the name of the algorithm (e.g. "MEDIAN", "average")
	 * @param masterFileType file extension representing the input raw format
	 * @param filesPath path to the images to be processed
	 * @param oversamplingFactor oversampling factor used during processing
	 * @return an instance of {@link Composer} corresponding to the requested algorithm
	 * @throws IllegalArgumentException if the oversampling factor is less than 1
	 */
	public static Composer create(String algorithm, String masterFileType, String filesPath,
			int oversamplingFactor) {
		// A null or unknown algorithm returns null instead of throwing, so callers must check the
		// result.
		if (algorithm == null) {
			return null;
		}
		if (algorithm.equalsIgnoreCase("AVERAGE") || algorithm.equalsIgnoreCase("AVG")
				|| algorithm.equalsIgnoreCase("MEAN")) {
			// A factor of exactly 1 selects the plain composer. Values above 1 select the
			// oversampling variant, and values below 1 throw.
			if (oversamplingFactor == 1)
				return new AverageComposer(masterFileType, filesPath, 1);
			else if (oversamplingFactor > 1)
				return new OversamplingAverageComposer(masterFileType, filesPath, oversamplingFactor);
			else
				throw new IllegalArgumentException("Oversampling factor must be greater than or equal to 1");
		}
		if (algorithm.equalsIgnoreCase("MEDIAN") || algorithm.equalsIgnoreCase("MED")) {
			if (oversamplingFactor == 1)
				return new MedianComposer(masterFileType, filesPath, 1);
			else if (oversamplingFactor > 1)
				return new OversamplingMedianComposer(masterFileType, filesPath, oversamplingFactor);
			else
				throw new IllegalArgumentException("Oversampling factor must be greater than or equal to 1");
		}
		// An unknown name returns null even when the factor is invalid; the factor is checked only
		// for known algorithms.
		return null;
	}
}
