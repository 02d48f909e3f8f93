/*
 * Copies each matching file in the source folder to a sibling whose base name gains the _HBC
 * suffix, then opens the copy read-write and applies the one shared LccProcessor transform to it.
 * Each file becomes one task on a fixed pool of poolSize threads, one here, so the copies are
 * processed in submission order. execute waits on every future before it shuts the pool down and
 * reports completion.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Utility class used to apply one LCC profile to each file of a batch.
 */
public final class BatchSingleStacker extends BatchStacker {

  /**
   * Names containing this suffix are skipped by the BatchStacker file filter, so a rerun does not
   * pick up earlier outputs.
   */
  private static String outputSuffix = "_HBC";
  private static int poolSize = 1;

  /**
   * Prepare LccProcess,
   * Load files from supplied source folder,
   * and initialize pointers to output folder.
   *  @param folder
   * @param options
   */
  public BatchSingleStacker(final String extension, final String folder, final LccProcessor options, final String mode) {
    super(extension, folder, options, mode);
  }

  @Override
  public final OutputType getOutputType(FileType fileType) { return OutputType.BATCH_SINGLE_LCC; }

  @Override
  public final void execute() {
    final int fileCount = files.size();
    
    if (listener != null) {

      listener.resetProgress();

      listener.resetFiles();

      // Set total number of work units
      listener.setFilesTotal(fileCount);

      listener.startFiles();
    }

    final ExecutorService batchExecutor =
      Executors.newFixedThreadPool(poolSize);

    List<Future<Void>> workers = new ArrayList<>();

    // concurrent processing
    for (int i = 0; i < this.fileCount; i++) {
      // submitting threads
      final int fileIndex = i;
      workers.add(batchExecutor.submit(
        () -> {
          // For folder photos and shot1.3fr, this gives photos/shot1_HBC.3fr, and the original
          // extension keeps its case.
          final String dst = String.format(
            "%s" + File.separator + "%s.%s",
            folder, FilenameUtils.getBaseName(((File)files.get(fileIndex)).getName())
              + outputSuffix,
            FilenameUtils.getExtension(((File)files.get(fileIndex)).getName())
          );

          File output = new File(dst);
          try {
            FileUtils.copyFile(((File)files.get(fileIndex)), output);
          } catch (IOException ioException) {
            throw new RuntimeException(ioException);
          }

          try (var composedFile = new MappedTiffFile(output, "rw")) {
            // Apply the Transform
            composedFile.setTransform(options);
            composedFile.applyTransformIfWritable();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }

          if (listener != null) listener.advanceFiles(1);
          
          return null;
        })
      );
    }

    // Blocks the current thread until all launched tasks are complete
    try {
      for (Future<Void> currentWorker: workers)
        try {
          // A failed task surfaces here as an ExecutionException wrapped in RuntimeException;
          // later futures are not awaited, but finally still shuts the pool down.
          currentWorker.get();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    } finally {
      batchExecutor.shutdown();
    }

    if (listener != null) {
      // This sets the file progress to the full count once all tasks have finished.
      listener.setFilesProgress(fileCount);

      listener.finishFiles();

      listener.finishAll();
    }
  }
}
