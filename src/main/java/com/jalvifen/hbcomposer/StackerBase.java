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
 * Base class for various stacking algorithms.
 * Includes utility methods & main execution.
 */
public abstract class StackerBase implements ComposeTask {

  private ProgressListener listener = null;
  /**
   * Holds File objects. execute removes the first entry, which becomes the base of the output.
   */
  private ArrayList files = new ArrayList<String>();
  private String sourceFolder;
  private String extension;
  /**
   * Counts every matching file, including the base. The stackers divide by it.
   */
  protected int fileCount = 0;
  private ThreadPoolExecutor executor;
  private int threadCount;
  private int stackCount;
  private LccProcessor lccProcessor = null;

  /**
   * @param extension the 3FR or FFF file extension
   * @param sourceFolder source of the files to be stacked
   * @param stackCount
   * @param lccProcessor
   */
  public StackerBase(final String extension, final String sourceFolder, final int stackCount, LccProcessor lccProcessor) {
    super();

    // Because the queue is unbounded, the pool stays at its core size of twice the processor
    // count. The maximum of four times that is never reached while running.
    this.executor = new ThreadPoolExecutor(
      (Runtime.getRuntime().availableProcessors() << 1),
      (Runtime.getRuntime().availableProcessors() << 2),
      60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
      new ThreadPoolExecutor.CallerRunsPolicy());

    // This overridable method is called from the constructor, before any subclass fields are set.
    // For example, 8 processors and a multiplier of 4 give batches of 16 * 4 = 64 bytes, which is
    // 32 samples at 16 bits.
    int mult = this.getBucketSizeMultiplier();

    // number of bytes handled by each batch of submitted tasks
    this.threadCount = (Runtime.getRuntime().availableProcessors() << 1) * mult;

    this.stackCount = stackCount;

    this.lccProcessor = lccProcessor;

    // Runs last. It sets sourceFolder, extension and fileCount.
    this.loadFiles(extension, sourceFolder);
  }

  private String getSourceFolder() { return this.sourceFolder; }

  private String getExtension() { return this.extension; }

  private int getFileCount() { return this.fileCount; }

  private int getStackCount() { return this.stackCount; }

  /**
   * Population of lists of input files from supplied source folder.
   *
   * @param extension
   * @param sourceFolder
   */
  @SneakyThrows
  private void loadFiles(final String extension, final String sourceFolder) {
    this.sourceFolder = sourceFolder;
    this.extension = extension;

    final File directory = new File(sourceFolder);
    if (!directory.isDirectory()) throw new IOException("Invalid source folder: " + sourceFolder);
    if (!directory.exists()) throw new IOException("Source folder does not exist: " + sourceFolder);
    if (FileType.fromExtension(extension) == null) {
      throw new IOException("Invalid file extension: " + extension + ". Only 3FR and FFF files are supported.");
    }
    // listFiles gives null only when the directory cannot be read. An empty folder gives an empty
    // array and leaves the list empty.
    final File[] contentList = directory.listFiles();
    if (contentList == null) {
      throw new RuntimeException(
        String.format(
          "WARNING: No valid files of the specified type '%s' have been found in" +
          " the specified folder.%nExiting...%n%n",
          extension.toUpperCase()
        )
      );
    }
    else {
      // Name order decides which file becomes the base copy of the output.
      Arrays.sort(contentList, NameFileComparator.NAME_COMPARATOR);
    }

    // Choose between FFF and 3FR files
    for (File entry : contentList) {
      // The extension match ignores case. Names that fromString recognises, such as stacked labels
      // or names with "_HBC", are skipped so earlier results are not stacked again.
      if (entry.getName().toLowerCase().endsWith("." + extension.toLowerCase())
        && OutputType.fromString(entry.getName()) == null) files.add(entry);
    }

    this.fileCount = files.size();
  }

  /**
   * Copies the first input file to the output file and stacks all other input files onto it.
   */
  @Override
  @SneakyThrows
  public final void execute() {

    // Taken before the base file is removed, so the total counts it too.
    final int totalWorkUnitsSnapshot = files.size();

    if (listener != null) {

      listener.resetProgress();

      listener.resetFiles();

      // Set total number of work units
      listener.setFilesTotal(totalWorkUnitsSnapshot);

      listener.startFiles();
    }

    String minFileName = "";

    // Prepare destination file
    File dst;

    if (this.getExtension().equalsIgnoreCase(FileType.FILE_3FR.getExtension())) {
      // The output is named after the type label inside the source folder, for example "FA.3FR".
      // copyFile replaces an existing file of that name.
      dst = new File(String.format("%s" + File.separator + "%s", this.sourceFolder, this.getOutputType(FileType.FILE_3FR).getLabel()));
    } else {
      dst = new File(String.format("%s" + File.separator + "%s", this.sourceFolder, this.getOutputType(FileType.FILE_FFF).getLabel()));
    }

    ArrayList tiffImages = new ArrayList<MappedTiffFile>();

    // With no matching files, this throws IndexOutOfBoundsException before any output exists.
    minFileName = ((File) files.get(0)).getName();
    // After the removal, files holds only the images to stack onto the base.
    FileUtils.copyFile((File) files.remove(0), dst);

    // try-with-resources closes the output once stacking and the transform are done.
    try (var stackOutputFile = new MappedTiffFile(dst, "rw")) {
      if (this.lccProcessor != null) {
        stackOutputFile.setTransform(this.lccProcessor);
      }

      stackOutputFile.rewindPixels();

      if (listener != null) listener.advanceFiles(1);

      // Load the remaining input images in parallel
      files.parallelStream().forEach(fileToStack -> {
        MappedTiffFile inputFile;
        try {
          inputFile = new MappedTiffFile((File) fileToStack, "r");
          inputFile.rewindPixels();
          // Loads finish in any order, so tiffImages is not in name order. The image the weighted
          // stacker treats as last follows this order. The lock guards the shared ArrayList.
          synchronized (tiffImages) {
            tiffImages.add(inputFile);
          }
          if (listener != null) listener.advanceFiles(1);
        } catch (IOException ioEx) {
          // A lambda cannot throw the checked IOException, so it is wrapped.
          throw new RuntimeException(ioEx);
        }
      });

      if (listener != null) {
        listener.setFilesProgress(totalWorkUnitsSnapshot);

        listener.finishFiles();
      }

      // The +1 counts the base image held in the output.
      ProcessMode mode = this.chooseProcessMode(tiffImages.size() + 1);

      switch (mode) {
        case LINEAR:
          this.stackSingleThreaded(stackOutputFile, tiffImages);
          break;
        case MULTITHREADED:
          this.stackMultiThreaded(stackOutputFile, tiffImages);
          break;
        default:
          break;
      }
    } finally {
      // The inputs are closed once stacking is done or has failed.
      for (Object inputFile : tiffImages) {
        ((MappedTiffFile) inputFile).close();
      }
    }

    System.out.println();

    System.out.println("Done! Generated file: " + this.sourceFolder + File.separator + dst.getName());

    if (listener != null) listener.finishAll();

    // After shutdown the pool accepts no further tasks.
    shutdownExecutor();
  }

  private void stackMultiThreaded(MappedTiffFile stackOutputFile, ArrayList inputImages) {
    // scheduling/coordinating the incoming threads that will process the results
    List<Future<Void>> futures = new ArrayList<Future<Void>>();

    // bytes per sample
    final int STEP = stackOutputFile.getBitsPerSample() / Byte.SIZE;
    // One progress unit per million samples, by integer division. For example, 120,000,000 bytes
    // at 2 bytes per sample give 60 units. Fewer than a million samples give 0.
    final int PROGRESS_MAX = stackOutputFile.getStripByteCount() / (STEP * 1000000);
    if (listener != null) {

      listener.resetProgress();

      // Set the number of work units
      listener.setStackingTotal(PROGRESS_MAX);

      listener.startStacking();
    }

    // iteratively executing threads
    int offset;
    int currentFutureIndex;
    int futuresLen;
    // Each batch covers threadCount bytes, and all its tasks are joined before the next batch
    // starts. This bounds the queue at threadCount / STEP tasks.
    for (int offsetBookmark = offset = 0; offsetBookmark < stackOutputFile.getStripByteCount(); offsetBookmark += this.threadCount) {
      futures.clear();
      // The last batch can be shorter than threadCount.
      futuresLen = Math.min(this.threadCount, stackOutputFile.getStripByteCount() - offsetBookmark);
      offset = offsetBookmark;
      while (offset < offsetBookmark + futuresLen) {
        // The lambda needs an effectively final copy of the offset.
        final int OFFSET = offset;
        // submitting threads
        futures.add(
          this.executor.submit(
            () -> stackChunk(stackOutputFile, inputImages, OFFSET, STEP))
        );

        offset += STEP;
      }

      // joining threads
      try {
        for (currentFutureIndex = 0; currentFutureIndex < futures.size(); currentFutureIndex++) {
          futures.get(currentFutureIndex).get();
        }
      } catch (InterruptedException | ExecutionException e) {
        // Any task failure or interruption ends the whole stacking run.
        throw new RuntimeException("Multi-threading error: " + e.getMessage());
      }
    }

    // The transform runs once, after every sample has been stacked.
    stackOutputFile.applyTransformIfWritable();

    if (listener != null) {

      listener.setStackingProgress(PROGRESS_MAX);

      listener.finishStacking();
    }
  }

  private void stackSingleThreaded(MappedTiffFile stackOutputFile, ArrayList inputImages) {
    // bytes per sample
    final int STEP = stackOutputFile.getBitsPerSample() / Byte.SIZE;
    final int PROGRESS_MAX = stackOutputFile.getStripByteCount() / (STEP * 1000000);
    if (listener != null) {

      listener.resetProgress();

      // Set the number of work units
      listener.setStackingTotal(PROGRESS_MAX);

      listener.startStacking();
    }

    int outputOffset = 0;

    int currentProgress, lastFlushedProgress = 0;
    // Visits each sample in order. offsetBookmark and outputOffset advance together.
    for (int offsetBookmark = outputOffset = 0;
         offsetBookmark < stackOutputFile.getStripByteCount(); offsetBookmark += STEP) {
      stackBuckets(stackOutputFile, inputImages, outputOffset, this.stackCount);

      // Progress is reported only when a new million-sample boundary is crossed.
      if ((currentProgress = outputOffset / (STEP * 1000000)) > lastFlushedProgress) {
        if (listener != null) {
          listener.setStackingProgress(currentProgress);
        }
        lastFlushedProgress = currentProgress;
      }

      outputOffset += STEP;
    }

    stackOutputFile.applyTransformIfWritable();

    if (listener != null) {

      listener.setStackingProgress(PROGRESS_MAX);

      listener.finishStacking();
    }
  }

  private void shutdownExecutor() { this.executor.shutdown(); }

  /**
   * This serves as a single-compute-thread routine,
   * an atom stack work.
   *
   * @param outputMappedFile
   * @param inputImages
   * @param offset
   */
  protected abstract void stackBuckets(final ImageDataSource outputMappedFile, final List inputImages, final int offset, final int stackCount);

  /**
   * Abstract method: make sure the class extending this
   * overrides this with an appropriate return value.
   * @return
   */
  protected abstract int getBucketSizeMultiplier();

  /**
   * Abstract method: make sure the class extending this
   * overrides this with an appropriate return value.
   * Based on the number of input files (inputFilesCount)
   * it chooses and returns whether linear or multi-threaded
   * processing mode is best suited for work.
   *
   * @param inputFilesCount
   * @return
   */
  protected abstract ProcessMode chooseProcessMode(int inputFilesCount);

  @Override
  public final void setListener(HBComposer listener) {
    this.listener = listener;
  }

  // Stacks one bucket and reports progress whenever a progress unit boundary is reached
  private Void stackChunk(ImageDataSource stackOutputFile, List inputImages, int outputOffset, final int STEP) {
    stackBuckets(stackOutputFile, inputImages, outputOffset, this.stackCount);

    // Only the task whose offset falls exactly on a million-sample boundary reports progress.
    // Tasks run concurrently, so reports can arrive out of order.
    if ((outputOffset % (STEP * 1000000)) == 0) {
      final int currentProgress = outputOffset / (STEP * 1000000);

      if (listener != null) {
        listener.setStackingProgress(currentProgress);
      }
    }

    return null;
  }
}
