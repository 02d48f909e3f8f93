package com.jalvifen.hbcomposer;

import java.util.List;

/**
 * Implementation of the Weighted-Average stacking algorithm.
 */
public class WeightedAverageStacker extends StackerBase {

  /**
   * Reports the same mode string as AverageStacker.
   */
  @Override
  public final String getMode() { return "average"; }

  public WeightedAverageStacker(
    final String sourceExtension, final String sourcePath,
    final int stackSize, final LccProcessor lccOptions) {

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
   * The target image and the last input image are weighted (stackCount + 1) / 2,
   * the intermediate input images are weighted stackCount.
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
    final int stackCount) {

    // The count includes the output image. The two end images weigh (c+1)/2 each and the n-2
    // middle ones weigh c, so the sum is n + (n-1)(c-1). For example, n=4 and c=3 give 2+3+3+2 =
    // 10.
    int inputImagesCount = inputImages.size() + 1;
    int multCount = inputImagesCount + (inputImagesCount - 1) * (stackCount - 1);

    double targetImageWeight = (double) (stackCount + 1) / 2;
    double inputImageWeight  = stackCount;

    // The cast drops the fraction of the target term before summing. For example, 101 * 1.5 =
    // 151.5 becomes 151.
    double weightedAverage = (long)(outputFile.readSample(offset, true) * targetImageWeight);

    int  inputImageCounter = 0;
    for (Object o : inputImages) {
      ImageDataSource inputFile = (ImageDataSource) o;
      int currInputImgPixelVal = 0;
      assert outputFile.getStripByteCount() == inputFile.getStripByteCount();
      assert outputFile.getWidth() == inputFile.getWidth();
      assert outputFile.getHeight() == inputFile.getHeight();

      // Every input except the last gets the middle weight. With a single input, that input is the
      // last one and weighs (c+1)/2.
      if (inputImageCounter < inputImages.size() - 1) {
        currInputImgPixelVal = inputFile.readSample(offset, true);
        weightedAverage += currInputImgPixelVal * inputImageWeight;
      }
      else {
        currInputImgPixelVal = inputFile.readSample(offset, true);
        weightedAverage += currInputImgPixelVal * targetImageWeight;
      }

      inputImageCounter++;
    }

    weightedAverage /= multCount;
    // The char cast truncates toward zero and keeps the result within 16 bits.
    outputFile.writeSample(offset, (char) weightedAverage, true);
  }

  @Override
  protected final int getBucketSizeMultiplier() {

    return Integer.parseInt(AppSettings.getValue("average.bucket.size.multiplicator"));
  }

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
