package com.jalvifen.hbcomposer;

import java.util.List;

/**
 * Median-based composer that produces a final image by computing the
 * per-pixel median of all source frames.
 * This composer uses {@link RunningMedian} to maintain a running median
 * while iterating over the files.
 *
 * @see AverageComposer
 * @see OversamplingMedianComposer
 */
public class MedianComposer extends AbstractComposer {
	
	/**
	 * Constructs a new {@link MedianComposer} instance with the specified parameters.
	 *
	 * @param masterFileType Type of the master file (3FR or FFF).
	 * @param filesPath Path to the directory containing the source images.
	 * @param oversamplingFactor Oversampling factor.
	 */
	public MedianComposer(String masterFileType, String filesPath,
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
		// OversamplingMedianComposer returns the same name.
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
	 * Processes a chunk of pixels by computing the median values across multiple source images.
	 *
	 * @param master The image being primed.
	 * @param secondaryFileReaders List of all secondary readers.
	 * @param offset Offset in {@code data} to start the processing.
	 * @param oversamplingFactor Oversampling factor (not used by this composer).
	 */
	@Override
	protected final void processChunk(final RawImage master,
			final List<RawImage> secondaryFileReaders, 
			int offset, 
			int oversamplingFactor) {
		// A fresh instance per offset keeps tasks on different offsets independent.
		RunningMedian rm = new RunningMedian();
		// The master sample always goes in first, so the median never runs on an empty set.
		rm.add( master.getSample(offset, true) );
		for (RawImage reader : secondaryFileReaders) {
			assert (master.getLength() == reader.getLength());
			assert (master.getWidth() == reader.getWidth());
			assert (master.getHeight() == reader.getHeight());
			final char sample = reader.getSample(offset, true);
			// oversamplingFactor is ignored here; only real frames take part in the median.
			rm.add(sample);
		}
		// With an even count, the two middle values are averaged and truncated, e.g. 100 and 101
		// give 100.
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
		// Shares the median.* settings with OversamplingMedianComposer. A non-numeric value throws
		// NumberFormatException.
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
		// The comparison is strict: a count equal to the threshold stays linear.
		if (fileCount > Integer.parseInt(SettingsStore.getProperty("median.process.linear.threshold")))
			return ProcessingMode.MULTITHREADED;
		else
			return ProcessingMode.LINEAR;
	}
}
