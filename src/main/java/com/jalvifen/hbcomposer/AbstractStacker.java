/*
 * Scans a source folder for RAW files of one extension, copies the first one to an output file and
 * combines every pixel of all files into it, leaving the per-pixel rule to subclasses through
 * stackPixel. The constructor builds a thread pool and the batch size, then scans the folder.
 * process() opens the output read-write and the remaining inputs read-only, then processAllPixels
 * submits one stackPixel task per sample in batches and waits for each batch before starting the
 * next. process() removes the first file from the shared list and shuts the pool down, so it runs
 * once per instance.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.tongfei.progressbar.ProgressBar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

public abstract class AbstractStacker implements Aggregator {

	/**
	 * Input files sorted by name; process() removes the first entry, which becomes the output
	 * file.
	 */
	protected List<File> files = new ArrayList<>();
	protected String folder;
	protected String extension;
	/**
	 * Counted before process() removes the first file, so it includes the file copied to the
	 * output; stackers divide by it.
	 */
	protected int fileCount = 0;

	protected final ExecutorService executor;
    /**
     * Bytes of strip data handed to the pool per batch before waiting for them to finish.
     */
    protected final int batchSize;

	public AbstractStacker(String fileExtension, String sourceFolder) throws IOException {

        // With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only when
        // the queue is full, so the pool stays at twice the processor count and extra tasks wait
        // in the queue; the caller-runs policy only sees tasks rejected after shutdown.
        int numProcessors = Runtime.getRuntime().availableProcessors();

    	// Create a thread pool
        executor = new ThreadPoolExecutor(
        		numProcessors * 2,   // core pool size
        		numProcessors * 4, // max pool size
                60L,                 // keep-alive time
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), // unbounded queue
                new ThreadPoolExecutor.CallerRunsPolicy()  // rejection policy
            );
        	
        // getBucketMultiplier() runs here, before the subclass constructor body, so overrides must
        // not depend on subclass instance fields. Example: 8 processors and a multiplier of 1000
        // give 8 * 2 * 1000 = 16000 bytes per batch.
        batchSize = numProcessors * 2 * getBucketMultiplier();

        scanFolder(fileExtension, sourceFolder);
	}

	public String getFolder() {
		return folder;
	}

	public String getExtension() {
		return extension;
	}

	public int getFileCount() {
		return fileCount;
	}

	/**
	 * Records folder and extension, checks both, then keeps the name-sorted files whose name ends
	 * with the extension, ignoring case, and is not an output name; for example 'FA.3FR' from an
	 * earlier run ends in '.3fr' but is skipped.
	 */
	private void scanFolder(String inputExt, String sourceFolder) throws IOException {

		this.folder = sourceFolder;
		this.extension = inputExt;

		File srcFolder = new File(sourceFolder);

		if (!srcFolder.isDirectory()) {
			throw new IOException("Invalid source folder: " + sourceFolder);
		}
		if (!srcFolder.exists()) {
			throw new IOException("Source folder does not exist: " + sourceFolder);
		}
		// The extension must match one of InputFileType's values, ignoring case.
		if (InputFileType.fromExtension(inputExt) == null) {
			throw new IOException("Invalid file extension: " + inputExt + ". Only 3FR and FFF files are supported.");
		}

		File[] fileArray = srcFolder.listFiles();
		// listFiles() returns null when the path cannot be listed as a folder.
		if (fileArray == null) {
			throw new RuntimeException(String.format("WARNING: No valid files of the specified type '%s' have been found in the specified folder.%nExiting...%n%n", inputExt.toUpperCase()));
		}
 
		Arrays.sort(fileArray, NameFileComparator.NAME_COMPARATOR);
		for (File f: fileArray) {
			if (f.getName().toLowerCase().endsWith("."+inputExt.toLowerCase())
					&& OutputFileType.fromFileName(f.getName()) == null) { // exclude processed files
				this.files.add(f);
			}
		}
		this.fileCount = files.size();
	}

	@Override
	public void process() {

		File outputFile;
		// The output path depends only on the extension and the subclass, e.g. an average stacker
		// over 3FR writes '<folder>/FA.3FR'; FileUtils.copyFile overwrites an existing file there.
		if (extension.equalsIgnoreCase(InputFileType.FILE_3FR.getExtension())) { // 3FR
			outputFile = new File(String.format("%s" + File.separator + "%s", folder, selectOutputFormat(InputFileType.FILE_3FR).getFileName()));
		} else { // FFF
			outputFile = new File(String.format("%s" + File.separator + "%s", folder, selectOutputFormat(InputFileType.FILE_FFF).getFileName()));
		}
		// Read before the removal below; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		String firstFileName = files.get(0).getName();
		ProgressBar pb = new ProgressBar("Pre-processing RAW files", files.size()); // name, initial max

		try {
            // The first input becomes the starting content of the output, so stackPixel reads its
            // samples from target rather than from rasters.
            FileUtils.copyFile(files.remove(0), outputFile); // Keep the avg/med picture separated from input pictures
        	// Closing target at the end of this block writes the pixel changes back to the file.
        	try (MappedTiffFile target = new MappedTiffFile(outputFile, "rw")) {
        		target.rewindPixels();
	            pb.step(); // Step by 1
	            pb.setExtraMessage("File '" + firstFileName + "'"); // Set extra message to display at the end of the bar

		        // Synchronized because the parallel stream adds from several threads; the order of
		        // rasters is not tied to file name order.
		        List<TiffRaster> rasters = Collections.synchronizedList(new ArrayList<>());
		        files.parallelStream().forEach(f -> {
			        try {
			        	MappedTiffFile t = new MappedTiffFile(f, "r");
						t.rewindPixels();
			            rasters.add(t);
			            pb.step();
			            pb.setExtraMessage("File '" + f.getName() + "'"); // Set extra message to display at the end of the bar
					} catch (IOException e) {
						// The lambda cannot throw the checked exception, so it is wrapped; it
						// leaves forEach and reaches the outer catch.
						throw new RuntimeException(e);
					}
		        });
	            pb.setExtraMessage("");
	            pb.stepTo(pb.getMax());
	            pb.close();

                processAllPixels(target, rasters);
            }
        } catch (Throwable t) {
        	// Rethrows any failure unchanged, checked or not, without declaring it.
        	throw sneakyThrow(t);
        }

		System.out.println();
		System.out.println("Done! Generated file: " + folder+File.separator+outputFile.getName());
        // After shutdown the pool takes no new tasks, so this instance cannot process again.
        shutdownExecutor();
	}

	/**
	 * Walks the strip in batchSize-byte slices; within a slice it submits one task per sample
	 * offset, then blocks on every future before the next slice, so at most one batch is queued.
	 * Example: 16-bit samples give sampleInterval 2, so a 16000-byte batch yields 8000 tasks at
	 * offsets start, start + 2, and so on; the bar's maximum is the sample count.
	 */
	private void processAllPixels(TiffRaster target, List<TiffRaster> rasters) {

		List<Future<Void>> futures = new ArrayList<Future<Void>>();
		int sampleInterval = target.getBitsPerSample() / 8;
		ProgressBar pb = new ProgressBar("Calculating RAW " + getName(), target.getStripByteCount() / sampleInterval);
        for (int start = 0; start < target.getStripByteCount(); start += batchSize) {
            futures.clear();
            // The last batch is clipped to the strip length.
            int end = Math.min(start + batchSize, target.getStripByteCount());

            for (int i = start; i < end; i += sampleInterval) {
                int pix = i;
                futures.add(executor.submit(() -> {
		            stackPixel(target, rasters, pix);
		            // For 16-bit samples pix / 2 is the sample index; pix 5000000 shows 'MPixels
		            // 2' because 5000000 / 2000000 truncates to 2.
		            pb.stepTo(pix/2);
		            pb.setExtraMessage("MPixels " + (pix / (1000000 * sampleInterval)));
					return null;
                }));
            }

            try {
                for (Future<?> f : futures) {
                    f.get(); // wait for batch to complete
                }
            } catch (InterruptedException | ExecutionException e) {
				// A failed stackPixel surfaces here as ExecutionException; only its message is
				// kept.
				throw new RuntimeException("Multi-threading error: " + e.getMessage());
			}
        }

        pb.stepTo(pb.getMax());
        pb.close();
	}

    public void shutdownExecutor() {
    	executor.shutdown();
    }

    /**
     * Combines the sample at byte offset pix of every raster into target; pool threads call it
     * concurrently for different offsets.
     */
    protected abstract void stackPixel(TiffRaster target, List<TiffRaster> rasters, int pix);

    /**
     * Multiplies the batch size; called from the constructor.
     */
    protected abstract int getBucketMultiplier();

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to an unchecked T lets the original Throwable pass without a throws clause; the
		// return type only lets callers write 'throw sneakyThrow(t)'.
		throw (T) thrown;
	}
}
