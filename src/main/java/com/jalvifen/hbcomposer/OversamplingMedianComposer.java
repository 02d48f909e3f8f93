package com.jalvifen.hbcomposer;

import java.util.List;

/**
 * Median-based composer that produces a final image by computing the
 * per-pixel median of all source frames.
 * This composer uses {@link RunningMedian} to maintain a running median
 * while iterating over the files.
 *
 * @see AverageComposer
 * @see MedianComposer
 */
public class OversamplingMedianComposer extends AbstractComposer {

	/**
	 * Constructs a new {@link OversamplingMedianComposer} instance with the specified parameters.
	 *
	 * @param masterFileType Type of the master file (3FR or FFF).
	 * @param filesPath Path to the directory containing the source images.
	 * @param oversamplingFactor Oversampling factor used to generate intermediate frames.
	 */
	public OversamplingMedianComposer(String masterFileType, String filesPath,
			int oversamplingFactor) {
		super(masterFileType, filesPath, oversamplingFactor);
	}

	/**
	 * Returns the short name of this composer algorithm.
	 *
	 * @return The string "median".
	 */
	@Override
	public final String getName() {
		// The same name as MedianComposer, so the name alone does not tell the two apart.
		return "median";
	}

	/**
	 * Determines the appropriate output file type based on the source file type.
	 *
	 * @param fileType Detected source file type.
	 * @return The output file type, either FM3FR or FMFFF.
	 */
	@Override
	public final OutputFileType getOutputType(FileType fileType) {
		return fileType == FileType.FILE_3FR ? OutputFileType.FM3FR : OutputFileType.FMFFF;
	}

	/**
	 * Processes a chunk of pixels by computing the median values across multiple source images
	 * and generating optional virtual frames for oversampling.
	 *
	 * @param master The image being primed.
	 * @param secondaryFileReaders List of all secondary readers.
	 * @param offset Offset in {@code data} to start the processing.
	 * @param oversamplingFactor Oversampling factor used to generate intermediate frames.
	 */
	@Override
	protected final void processChunk(final RawImage master,
			final List<RawImage> secondaryFileReaders, 
			int offset, 
			int oversamplingFactor) {
		RunningMedian rm = new RunningMedian();
		char sample0 = master.getSample(offset, true);
		rm.add(sample0);
		// Interpolation starts from the master sample, so the first secondary's virtual frames lie
		// between it and the master.
		char prev = sample0;
		for (RawImage reader : secondaryFileReaders) {
			assert (master.getLength() == reader.getLength());
			assert (master.getWidth() == reader.getWidth());
			assert (master.getHeight() == reader.getHeight());
			final char sample = reader.getSample(offset, true);
			if (oversamplingFactor > 1) {
				// Adds oversamplingFactor - 1 virtual frames per secondary, and a factor of 2 adds
				// one. Example: factor 4, prev 0, sample 900 adds 225, 450 and 675.
				for (int j=0; j<oversamplingFactor-1; j++) {
					float bias = (float) (j+1)/oversamplingFactor;
					rm.add((char)(sample*bias+prev*(1.0F-bias)));
				}
			}
			// Consecutive readers in list order define each interpolation pair.
			prev = sample;
			rm.add(sample);
		}
		// Continuing the example with master 0: the values 0, 225, 450, 675, 900 give the median
		// 450.
		master.setSample(offset, rm.getMedian(), true);
	}

	/**
	 * Returns the bucket size multiplier used to determine the number of elements processed
	 * per thread in multi-threaded execution.
	 *
	 * @return The configured multiplier for thread bucket size.
	 */
	@Override
	protected final int getBucketSizeMultiplier() {
		// Uses the same median.* settings as MedianComposer.
		return Integer.parseInt(SettingsStore.getProperty("median.bucket.size.multiplicator"));
	}

	/**
	 * Determines the processing mode based on the number of input images.
	 *
	 * @param fileCount Total number of input files, including the master file if present.
	 * @return Processing mode to use ({@link ProcessingMode#LINEAR} or {@link ProcessingMode#MULTITHREADED}).
	 */
	@Override
	protected final ProcessingMode getProcessingMode(int fileCount) {
		// The comparison is strict, and fileCount includes the master.
		if (fileCount > Integer.parseInt(SettingsStore.getProperty("median.process.linear.threshold")))
			return ProcessingMode.MULTITHREADED;
		else
			return ProcessingMode.LINEAR;
	}
}
