package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * Utility class used to apply an LCC profile to batches of files.
 */
public class BatchStacker implements ComposeTask {

  /**
   * The output suffix must contain "_HBC" so that fromString excludes outputs from later runs.
   */
  private static String outputSuffix = "_HBC";
  /**
   * With one thread, the pairs are processed one at a time.
   */
  private static int poolSize = 1;

  ProgressListener listener;
  private String mode;
  private String extension;

  protected final String folder;
  protected ArrayList files;
  protected int fileCount;
  protected final LccProcessor options;

  /**
   * Prepare LccProcess,
   * Load files from supplied source folder,
   * and initialize pointers to output folder.
   *
   * @param folder
   * @param options
   */
  @SneakyThrows
  public BatchStacker(final String extension, final String folder, final LccProcessor options, final String mode) {
    super();

    // Holds File objects, despite the declared type.
    this.files = new ArrayList<String>();

    // Prepare Listener
    {
      this.listener = null;
    }

    // Prepare Lcc Options to be applied
    this.options = options;

    this.mode = mode;
    // Load files from supplied source folder
    this.extension = extension;
    this.folder = folder;
    // Check for the existence and validity of the source folder and prepare the files list
    final File directory = new File(this.folder);
    if (!directory.isDirectory()) throw new IOException("Invalid source folder: " + this.folder);
    if (!directory.exists()) throw new IOException("Source folder does not exist: " + this.folder);
    if (FileType.fromExtension(this.extension) == null) {
      throw new IOException("Invalid file extension: " + extension + ". Only 3FR and FFF files are supported.");
    }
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
      // Name order defines the pairs: files at 2i and 2i+1 belong together.
      Arrays.sort(contentList, NameFileComparator.NAME_COMPARATOR);
    }

    // Choose between FFF and 3FR files
    for (File entry : contentList) {
      // Names containing "_HBC" are skipped, so outputs of an earlier run are not paired again.
      if (entry.getName().toLowerCase().endsWith("." + extension.toLowerCase())
        && OutputType.fromString(entry.getName()) == null) files.add(entry);
    }

    this.fileCount = files.size();
  }

  @Override
  public final String getMode() { return this.mode; }

  @Override
  public OutputType getOutputType(FileType fileType) { return OutputType.BATCH_LCC; }

  @Override
  public final void setListener(HBComposer listener) {
    this.listener = listener;
  }

  @SneakyThrows
  private void loadFiles() {
    // Check for the existence and validity of the source folder and prepare the files list
    final File directory = new File(this.folder);
    if (!directory.isDirectory()) throw new IOException("Invalid source folder: " + this.folder);
    if (!directory.exists()) throw new IOException("Source folder does not exist: " + this.folder);
    if (FileType.fromExtension(this.extension) == null) {
      throw new IOException("Invalid file extension: " + this.extension + ". Only 3FR and FFF files are supported.");
    }
    final File[] contentList = directory.listFiles();
    if (contentList == null) {
      throw new RuntimeException(
        String.format(
          "WARNING: No valid files of the specified type '%s' have been found in" +
          " the specified folder.%nExiting...%n%n",
          this.extension.toUpperCase()
        )
      );
    }
    else {
      Arrays.sort(contentList, NameFileComparator.NAME_COMPARATOR);
    }

    // Choose between FFF and 3FR files
    for (File entry : contentList) {
      if (entry.getName().toLowerCase().endsWith("." + this.extension.toLowerCase())
        && OutputType.fromString(entry.getName()) == null) this.files.add(entry);
    }

    this.fileCount = files.size();
  }

  /**
   * Files are taken in pairs of image and LCC file; the LCC of each pair is applied
   * to a copy of its image.
   */
  @Override
  public void execute() {
    // With an odd count, the last file is left out. For example, 5 files give 5 / 2 = 2 pairs.
    final int fileCount = this.files.size();

    if (this.listener != null) {

      this.listener.resetProgress();

      this.listener.resetFiles();

      //Set total number of work units
      this.listener.setFilesTotal(fileCount / 2);

      this.listener.startFiles();
    }

    final ExecutorService batchExecutor =
      Executors.newFixedThreadPool(poolSize);

    List<Future<Void>> workers = new ArrayList<>();

    // concurrent processing
    for (int i = 0; i < this.fileCount / 2; i++) {
      // submitting threads
      final int pairIndex = i;
      workers.add(batchExecutor.submit(
        () -> {
          // Defining constants
          final int image = (this.mode.equalsIgnoreCase("image-lcc") ? (pairIndex << 1) :
            (pairIndex << 1) + 1);
          final int lcc = (this.mode.equalsIgnoreCase("image-lcc") ? (pairIndex << 1) + 1 :
            (pairIndex << 1));

          // The output sits next to the source as base name + "_HBC" + original extension. For
          // example, "IMG_0001.3FR" becomes "IMG_0001_HBC.3FR".
          final String dst = String.format(
            "%s" + File.separator + "%s.%s",
            this.folder, FilenameUtils.getBaseName(((File)this.files.get(image)).getName())
              + BatchStacker.outputSuffix,
            FilenameUtils.getExtension(((File)this.files.get(image)).getName())
          );

          File output = new File(dst);
          try {
            // Replaces an output left by an earlier run.
            FileUtils.copyFile(((File)this.files.get(image)), output);
          } catch (IOException ioException) {
            throw new RuntimeException(ioException);
          }

          try (var composedFile = new MappedTiffFile(output, "rw")) {
            // Each task gets its own copy of the options, so setting the LCC path leaves the
            // shared options unchanged.
            final LccProcessor options = new LccProcessor(this.options);

            // Set Options
            options.setPath((((File)this.files.get(lcc)).getAbsolutePath()));

            composedFile.setTransform(options);

            // Apply the Transform
            composedFile.applyTransformIfWritable();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }

          // Progress is counted per pair, matching the total of fileCount / 2.
          if (this.listener != null) this.listener.advanceFiles(1);

          return null;
        })
      );
    }

    // Blocks the current thread until all launched tasks are complete
    try {
      for (Future<Void> currentWorker: workers)
        try {
          currentWorker.get();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    } finally {
      batchExecutor.shutdown();
    }

    if (this.listener != null) {
      this.listener.setFilesProgress(fileCount / 2);

      this.listener.finishFiles();

      this.listener.finishAll();
    }
  }
}
