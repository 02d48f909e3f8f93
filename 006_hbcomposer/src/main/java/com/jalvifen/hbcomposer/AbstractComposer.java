package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * Abstract base class for all image composers.
 * 
 * Provides common functionality for loading source files, managing
 * thread pools and processing image data according to a specific
 * algorithm (average, median, or their oversampling variants).
 * This class implements {@link Composer}.
 */
public abstract class AbstractComposer  implements Composer {
	/**
	 * Holds the source files in name order. process() removes the first entry, which becomes the
	 * master.
	 */
	private ArrayList<File> files = new ArrayList<>();
	private String sourceFolder;
	private String extension;
	protected int fileCount = 0;
	private ProgressListener progressListener = null;
	private ThreadPoolExecutor executor;
	private int batchSize;
	private int oversamplingFactor;

	/**
	 * Constructs an {@code AbstractComposer} with the specified parameters.
	 *
	 * @param masterFileType Extension of the master file type (currently "3FR" or "FFF").
	 * @param filesPath Path to the directory containing the source files.
	 * @param oversamplingFactor Oversampling/interpolation factor
	 */
	public AbstractComposer(String masterFileType, String filesPath,
			int oversamplingFactor) {
		super();
		
		final int numThreads = Runtime.getRuntime().availableProcessors();
		// The core size is twice the processor count, e.g. 16 threads on 8 cores. Because the
		// queue is unbounded, the pool never grows past core size. CallerRunsPolicy only applies
		// after shutdown, and then it discards the task.
		this.executor = new ThreadPoolExecutor(
				numThreads<<1,
				(numThreads<<1)*2,
				60L,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
		// This is called from the constructor, so subclass overrides must not depend on subclass
		// fields. Example: 8 cores with multiplier 4 gives a batch size of 64.
		this.batchSize = (numThreads<<1)*getBucketSizeMultiplier();
		this.oversamplingFactor = oversamplingFactor;
		// Files are listed at construction, so files added to the folder later are not picked up.
		loadFiles(masterFileType, filesPath);
	}
	
	
	/**
	 * Returns the folder that contains the source files.
	 *
	 * @return The source folder.
	 */
	private String getSourceFolder() {
		return sourceFolder;
	}

	/**
	 * Returns the file extension of the source files.
	 *
	 * @return The file extension.
	 */
	private String getExtension() {
		return extension;
	}

	/**
	 * Returns the number of source files found during initialization.
	 *
	 * @return The number of source files.
	 */
	private int getFileCount() {
		return fileCount;
	}

	/**
	 * Returns the oversampling factor used during composition.
	 *
	 * @return The oversampling factor.
	 */
	private int getOversamplingFactor() {
		return oversamplingFactor;
	}
	
	/**
	 * Loads all valid source files matching the specified extension
	 * from the given directory and stores them for processing.
	 *
	 * @param extension Extension of the source files.
	 * @param folder Path to the directory containing the source files.
	 * @throws IOException If the folder is invalid, does not exist, or the extension is not supported.
	 * @throws RuntimeException If the folder content cannot be listed.
	 */
	@SneakyThrows
	private void loadFiles(String extension, String folder) {
		this.sourceFolder = folder;
		this.extension = extension;
		File folderFile = new File(folder);
		if (!folderFile.isDirectory())
			throw new IOException("Invalid source folder: " + folder);
		if (!folderFile.exists())
			throw new IOException("Source folder does not exist: " + folder);
		// An unsupported extension fails here as an IOException, which SneakyThrows rethrows
		// undeclared.
		if (FileType.fromExtension(extension) == null)
			throw new IOException(
					"Invalid file extension: " + extension + ". Only 3FR and FFF files are supported.");
		/*
		 * Load all full res FFF/3FR image files.
		 */
		File[] sortedFiles = folderFile.listFiles();
		// listFiles returns null when the folder cannot be read.
		if (sortedFiles == null)
			throw new RuntimeException(String.format("WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n",extension.toUpperCase()));
		// Name order decides the master: it is the first matching file.
		Arrays.sort(sortedFiles, NameFileComparator.NAME_COMPARATOR);
		for (File file: sortedFiles) {
			final String filename = file.getName();
			final String fileExtension = "."+extension.toLowerCase();
			// The suffix match ignores case, so .3fr and .3FR both count.
			if (filename.toLowerCase().endsWith(fileExtension)) {
				// The whole file name is compared, so only a file named exactly like an output
				// (e.g. FA.3FR, a previous result) is skipped.
				if (OutputFileType.fromExtension(file.getName()) == null)
					files.add(file);
			}
		}
		this.fileCount = files.size();
	}
	
	/**
	 * Performs the image composition by combining all loaded source files
	 * according to the selected algorithm (average or median).
	 * 
	 * The method loads the master file and optional secondary files,
	 * processes pixels in chunks, and updates progress via the
	 * registered {@link ProgressListener}.
	 */
	@Override
	@SneakyThrows
	public final void process() {
		// size includes the master. It is the pre-process maximum, one unit per file.
		final int size = files.size();
		if (progressListener != null) {
			progressListener.resetProcessProgress();
			progressListener.resetPreProcessProgress();
			progressListener.setPreProcessProgressMax(size);
			progressListener.startPreProcess();
		}
		/*
		 * Create primary file.
		 */
		File primaryFile;
		// The output goes into the source folder under the bare output extension, e.g. FA.3FR. Any
		// extension other than 3FR gets the FFF name.
		if (extension.equalsIgnoreCase(FileType.FILE_3FR.getExtension()))
			primaryFile = new File(String.format("%s" + File.separator + "%s",
					sourceFolder, getOutputType(FileType.FILE_3FR).getExtension()));
		else
			primaryFile = new File(String.format("%s" + File.separator + "%s",
					sourceFolder, getOutputType(FileType.FILE_FFF).getExtension()));
		// At least one matching file is required, otherwise remove(0) throws. Only the copy is
		// opened read-write, so the source files are left unchanged. Removing the master keeps it
		// out of the secondary readers.
		FileUtils.copyFile(files.remove(0), primaryFile);
		//1- READ FILES: CREATE READERS
		final List<RawImage> secondaryReaders = new ArrayList<>();
		try (MappedTiffFile primaryReader = new MappedTiffFile(primaryFile, "rw")) {
			primaryReader.readHeaders();
			if (progressListener != null) {
				progressListener.addPreProcessProgress(1);
			}
			// Readers are added in completion order, not name order, so the order of
			// secondaryReaders can differ between runs.
			files.parallelStream().forEach((file) -> {
				try {
					final MappedTiffFile reader = new MappedTiffFile(file, "r");
					reader.readHeaders();
					// Readers are created in parallel; the shared list must be guarded.
					synchronized (secondaryReaders) {
						secondaryReaders.add(reader);
					}
					if (progressListener != null) {
						progressListener.addPreProcessProgress(1);
					}
				} catch (IOException e) {
					// A lambda cannot throw IOException. Wrapping it makes any failed header read
					// abort the whole stream.
					throw new RuntimeException(e);
				}
			});
			if (progressListener != null) {
				// Sets the maximum directly, however the parallel increments interleaved.
				progressListener.setPreProcessProgress(size);
				progressListener.finishPreProcess();
			}
			//2- HERE WE PROCESS THE FILES
			ProcessingMode pMode = getProcessingMode(secondaryReaders.size()+1);
			switch (pMode) {
			case MULTITHREADED:
				// The cast holds because secondaryReaders is created as an ArrayList.
				processMultiThreaded(primaryReader, (ArrayList<RawImage>) secondaryReaders);
				break;
			case LINEAR:
				processLinear(primaryReader, (ArrayList<RawImage>) secondaryReaders);
				break;
			default:
				break;
			}
		} finally {
			// Also after a failed run, so no pool thread outlives it. Once shut down, the pool
			// takes no new tasks, so each instance composes once.
			shutdownExecutor();
		}
		System.out.println();
		System.out.println("Done! Generated file: " + this.sourceFolder + File.separator
				+ primaryFile.getName());
		if (progressListener != null) {
			progressListener.finished();
		}
	}
	
	/**
	 * Processes the image data using multiple threads.
	 * The image is divided into chunks and processed in parallel.
	 * The algorithm applied depends on the concrete implementation.
	 * 
	 * @param primaryImage The master image to process.
	 * @param secondaryFileReaders List of secondary readers.
	 */
	private void processMultiThreaded(MappedTiffFile primaryImage, ArrayList<RawImage> secondaryFileReaders) {
		final List<Future<?>> futures = new ArrayList<>();
		final int bytesPerPixel = 1;
		final int charsPerStep = bytesPerPixel * 8;
		final int rowStride = primaryImage.getRowStride();
		final int step = rowStride / charsPerStep;
		final int fileSize = primaryImage.getLength();
		// There is one progress unit per step * 1,000,000 offsets. For example, length 400,000,000
		// with step 2 gives 200. Smaller images give a maximum of 0.
		final int progressFactor = fileSize / (step * 1_000_000);
		if (progressListener != null) {
			progressListener.resetProcessProgress();
			progressListener.setProcessProgressMax(progressFactor);
			progressListener.startProcess();
		}
		// Each batch is joined before the next one is submitted, so the queue holds at most one
		// batch.
		for (int batchStart = 0; batchStart < fileSize; batchStart += batchSize) {
			futures.clear();
			int batchEnd = Math.min(batchStart + batchSize, fileSize);
			for (int offset = batchStart; offset < batchEnd; offset += step) {
				final int start = offset;
				Future<?> future = executor.submit(() -> {
					try {
						processChunk(primaryImage, secondaryFileReaders, start, oversamplingFactor);
						// Only the task at an exact multiple reports progress. It runs on a pool
						// thread, so the listener may be called concurrently and out of order.
						if (start%(step * 1_000_000) == 0) {
							int currProgress = start / (step * 1_000_000);
							if (progressListener != null) {
								progressListener.setProcessProgress(currProgress);
							}
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
				futures.add(future);
			}
			for (Future<?> f : futures) {
				try {
					f.get();
				} catch (InterruptedException | ExecutionException e) {
					// Only the message is kept; the cause and its stack trace are dropped.
					throw new RuntimeException("Multi-threading error: " + e.getMessage());
				}
			}
		}
		if (progressListener != null) {
			// Set after all batches finish, because the per-task updates may stop below the
			// maximum.
			progressListener.setProcessProgress(progressFactor);
			progressListener.finishProcess();
		}
	}

	/**
	 * Processes the image data sequentially without multi-threading.
	 *
	 * @param primaryImage The master image to process.
	 * @param secondaryFileReaders List of secondary image readers.
	 */
	private void processLinear(MappedTiffFile primaryImage, ArrayList<RawImage> secondaryFileReaders) {
		final int bytesPerPixel = 1;
		final int charsPerStep = bytesPerPixel * 8;
		final int rowStride = primaryImage.getRowStride();
		final int step = rowStride / charsPerStep;
		final int fileSize = primaryImage.getLength();
		final int progressFactor = fileSize / (step * 1_000_000);
		if (progressListener != null) {
			progressListener.resetProcessProgress();
			progressListener.setProcessProgressMax(progressFactor);
			progressListener.startProcess();
		}
		int lastProgress = 0;
		for (int offset = 0; offset < fileSize; offset += step) {
			try {
				processChunk(primaryImage, secondaryFileReaders, offset, oversamplingFactor);
				int currProgress = offset / (step * 1_000_000);
				// Reports only when the bucket number grows, so the listener gets at most
				// progressFactor updates.
				if (currProgress > lastProgress) {
					if (progressListener != null) {
						progressListener.setProcessProgress(currProgress);
					}
					lastProgress = currProgress;
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		if (progressListener != null) {
			progressListener.setProcessProgress(progressFactor);
			progressListener.finishProcess();
		}
	}

	private void shutdownExecutor() {
		// Does not wait for termination. After a successful run every submitted task has already
		// been joined by this point.
		executor.shutdown();
	}

	// =========================================================================
	// Abstract methods for subclasses
	// =========================================================================
	
	/**
	 * Processes a single chunk of image data.
	 * Implementations define the actual combination algorithm
	 * (e.g. averaging, median calculation).
	 *
	 * @param primaryImage The primary image being processed.
	 * @param secondaryFileReaders List of secondary readers.
	 * @param offset Starting offset of the chunk.
	 * @param oversampling Oversampling factor.
	 */
	protected abstract void processChunk(
			RawImage primaryImage,
			List<RawImage> secondaryFileReaders,
			int offset,
			int oversampling) throws IOException;

	/**
	 * Returns the bucket size multiplier used for multi-threaded processing.
	 * The effective batch size is computed as:
	 * {@code (numThreads << 1) * getBucketSizeMultiplier()}.
	 *
	 * @return The bucket size multiplier.
	 */
	protected abstract int getBucketSizeMultiplier();

	/**
	 * Returns the processing mode to use based on the number of input files.
	 *
	 * @param fileCount Total number of files to process.
	 * @return The processing mode (single-threaded or multi-threaded).
	 */
	protected abstract ProcessingMode getProcessingMode(int fileCount);

	// =========================================================================
		
	/**
	 * Sets the progress listener for this composer.
	 * The listener is notified during the composition process.
	 *
	 * @param progressListener The progress listener implementation.
	 */
	@Override
	public final void setProgressListener(HBComposer progressListener) {
		this.progressListener = progressListener;
	}
}
