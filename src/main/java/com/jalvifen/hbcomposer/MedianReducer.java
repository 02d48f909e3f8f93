package com.jalvifen.hbcomposer;

import java.io.IOException;
import java.util.List;

/**
 * This class implements the median stacking of several images.
 */
public class MedianReducer extends AbstractStacker {
  /**
   * Prepares the stacking engine given the input files with the
   * extension 'extension' contained in the directory 'folderName'.
   *
   * @param extension the extension of the input files to be stacked
   * @param folderName the name of the directory where the input files
   *        are searched and the output file is written
   * @throws IOException if I/O has failed
   */
  public MedianReducer(final String extension,
                       final String folderName) throws IOException
  {
    super(extension, folderName);
  }

  /* (non-Javadoc)
   * @see Aggregator#getName()
   */
  @Override
  public String getName() {
    return "median";
  }

  /* (non-Javadoc)
   * @see AbstractStacker#selectOutputFormat(InputFileType)
   */
  @Override
  public OutputFileType selectOutputFormat(InputFileType fileType) {
    // 3FR input keeps FM3FR output; every other input type, null included, gets FMFFF.
    return fileType == InputFileType.FILE_3FR
            ? OutputFileType.FM3FR : OutputFileType.FMFFF;
  }

  /* (non-Javadoc)
   * @see AbstractStacker#stackPixel(TiffRaster, java.util.List, int)
   */
  @Override
  protected void stackPixel(
          TiffRaster output,
          List<TiffRaster> list,
          int index
  ) {
    // A fresh tracker is used for each pixel, so values from one index never leak into the median
    // of another.
    MedianTracker tracker = new MedianTracker();
    // The output's current sample counts as one input, so the median covers the output plus every
    // raster in the list.
    tracker.addValue(output.getPixel(index, true));
    for (TiffRaster tiff : list) {
      // These checks run only with assertions enabled. The same index addresses the same pixel
      // only when every raster shares depth and size.
      assert (output.getBitsPerSample() == tiff.getBitsPerSample());
      assert (output.getWidth() == tiff.getWidth());
      assert (output.getHeight() == tiff.getHeight());
      tracker.addValue(tiff.getPixel(index, true));
    }
    char median = tracker.getMedian();
    output.setPixel(index, median, true);
  }

  /* (non-Javadoc)
   * @see AbstractStacker#getBucketMultiplier()
   */
  @Override
  protected int getBucketMultiplier() {
    // The property is read on each call. A value that is not a decimal integer makes
    // Integer.parseInt throw NumberFormatException.
    return Integer.parseInt(AppProperties.getProperty(
            "median.bucket.size.multiplicator"));
  }
}
