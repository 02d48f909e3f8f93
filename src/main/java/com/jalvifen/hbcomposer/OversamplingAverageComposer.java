package com.jalvifen.hbcomposer;

import java.util.List;

/**
 * Averaging composer that combines images by computing the per-pixel mean.
 * The average composer combines a burst of images by averaging the pixel
 * values across all source files. It also performs oversampling to generate
 * intermediate virtual frames.
 *
 * @see AverageComposer
 * @see OversamplingMedianComposer
 */
public class OversamplingAverageComposer extends AbstractComposer {

	/**
	 * Constructs a new {@link OversamplingAverageComposer} instance with the specified parameters.
	 *
	 * @param masterFileType Type of the master file (3FR or FFF).
	 * @param filesPath Path to the directory containing the source images.
	 * @param oversamplingFactor Oversampling factor used to generate intermediate frames.
	 */
	public OversamplingAverageComposer(String masterFileType, String filesPath,
			int oversamplingFactor) {
		// Runs AbstractComposer's constructor, which lists the source files and calls
		// getBucketSizeMultiplier before this class is fully initialized.
		super(masterFileType, filesPath, oversamplingFactor);
	}

	/**
	 * Returns the short name of this composer algorithm.
	 *
	 * @return The string "average".
	 */
	@Override
	public final String getName() {
		return "average";
	}

	/**
	 * Determines the appropriate output file type based on the source file type.
	 *
	 * @param fileType Detected source file type.
	 * @return The output file type, either FA3FR or FAFFF.
	 */
	@Override
	public final OutputFileType getOutputType(FileType fileType) {
		// Any type other than FILE_3FR, null included, maps to the FFF output.
		return fileType == FileType.FILE_3FR ? OutputFileType.FA3FR : OutputFileType.FAFFF;
	}

	/**
	 * Processes a chunk of pixels by averaging values across multiple source images
	 * and generating optional virtual frames for oversampling.
	 *
	 * @param master The image being primed.
	 * @param secondaryFileReaders List of all secondary readers.
	 * @param offset Offset in {@code data} to start the processing.
	 * @param oversamplingFactor Oversampling factor used to generate intermediate frames.
	 */
	@Override
	protected final void processChunk(RawImage master,
			List<RawImage> secondaryFileReaders, int offset,
			int oversamplingFactor) {
		// The master sample is the first frame of the mean and the starting point for
		// interpolating towards the first secondary.
		char sample0 = master.getSample(offset, true);
		long sum = sample0;
		int count = 1;
		char prev = sample0;
		for (RawImage reader : secondaryFileReaders) {
			assert (master.getLength() == reader.getLength());
			assert (master.getWidth() == reader.getWidth());
			assert (master.getHeight() == reader.getHeight());
			final char sample = reader.getSample(offset, true);
			// Each secondary adds oversamplingFactor - 1 virtual frames, so a factor of 2 adds
			// one. Frames are interpolated between consecutive readers in list order.
			if (oversamplingFactor > 1) {
				for (int j = 0; j < oversamplingFactor - 1; j++) {
					float bias = (float) (j + 1) / oversamplingFactor;
					// Example with factor 4, prev 0 and sample 900: biases 0.25, 0.5 and 0.75 add
					// 225, 450 and 675. The cast truncates, and a weighted mean of two chars stays
					// within the char range.
					sum += (char) (sample * bias + prev * (1.0F - bias));
					count++;
				}
			}
			prev = sample;
			// sum is a long, so adding many 16-bit samples cannot overflow.
			sum += sample;
			count++;
		}
		// Integer division truncates. Continuing the example with master 0: sum 2250 over count 5
		// gives 450.
		master.setSample(offset, (char) (sum / count), true);
	}

	/**
	 * Returns the bucket size multiplier used to determine the number of elements processed
	 * per thread in multi-threaded execution.
	 *
	 * @return The configured multiplier for thread bucket size.
	 */
	@Override
	protected final int getBucketSizeMultiplier() {
		// Read on every call. A non-numeric setting makes parseInt throw NumberFormatException.
		return Integer.parseInt(SettingsStore.getProperty("average.bucket.size.multiplicator"));
	}

	/**
	 * Determines the processing mode based on the number of input images.
	 *
	 * @param fileCount Total number of input files, including the master file if present.
	 * @return Processing mode to use ({@link ProcessingMode#LINEAR} or {@link ProcessingMode#MULTITHREADED}).
	 */
	@Override
	protected final ProcessingMode getProcessingMode(int fileCount) {
		// The comparison is strict, so a file count equal to the threshold still runs linearly.
		// fileCount includes the master.
		if (fileCount > Integer.parseInt(SettingsStore.getProperty("average.process.linear.threshold")))
			return ProcessingMode.MULTITHREADED;
		else
			return ProcessingMode.LINEAR;
	}
}
