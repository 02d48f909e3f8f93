package com.jalvifen.hbcomposer;

import java.util.List;

/**
 * Plain average stacking algorithm.
 */
public class AverageStacker extends StackerBase {

  @Override
  public final String getMode() { return "average"; }

  public AverageStacker(String sourceExtension, String sourcePath, int stackSize, LccProcessor lccOptions) {
    super(sourceExtension, sourcePath, stackSize, lccOptions);
  }

  @Override
  public final OutputType getOutputType(FileType fileType) {
    if (fileType == FileType.FILE_3FR) {
      return OutputType.FA3FR;
    } else {
      return OutputType.FAFFF;
    }
  }

  /**
   * Can be invoked in a loop (linear) or Concurrently (multi-threaded)
   *
   * @param outputFile the image where the stacked bucket will be saved
   * @param inputImages List of input images
   * @param offset position of current bucket
   */
  @Override
  protected final void stackBuckets(
    final ImageDataSource outputFile,
    final List inputImages,
    final int offset,
    final int cslot
  ) {

    // The output already holds a copy of the first input's sample, so that sample is the first
    // term of the sum.
    long stackedBucketSum = outputFile.readSample(offset, true);

    for (Object o : inputImages) {

      ImageDataSource inputImage = (ImageDataSource) o;

      assert outputFile.getStripByteCount() == inputImage.getStripByteCount();
      assert outputFile.getWidth() == inputImage.getWidth();
      assert outputFile.getHeight() == inputImage.getHeight();

      final int inputBucket0 = inputImage.readSample(offset, true);

      stackedBucketSum += inputBucket0;
    }

    // fileCount includes the first file, which is not in inputImages. For example, samples 100,
    // 110 and 120 give 330 / 3 = 110. Integer division truncates the result.
    char weigthedAverage = (char) (stackedBucketSum / fileCount);

    outputFile.writeSample(offset, weigthedAverage, true);
  }

  /**
   * Read from the settings on every call. A missing or non-numeric value makes parseInt throw.
   */
  @Override
  protected final int getBucketSizeMultiplier() {

    return Integer.parseInt(AppSettings.getValue("average.bucket.size.multiplicator"));
  }

  /**
   * The count includes the output image. Only counts above the threshold use threads; equal counts
   * stay linear.
   */
  @Override
  protected final ProcessMode chooseProcessMode(int inputFilesCount) {
    ProcessMode chosenProcessMode;
    // should we use linear or multi-threaded processing option?
    if (inputFilesCount > Integer.parseInt(AppSettings.getValue("average.process.linear.threshold")))
      chosenProcessMode = ProcessMode.MULTITHREADED;
    else
      chosenProcessMode = ProcessMode.LINEAR;
    return chosenProcessMode;
  }
}
