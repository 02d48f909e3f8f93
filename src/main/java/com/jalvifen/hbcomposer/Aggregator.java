package com.jalvifen.hbcomposer;

/**
 * This interface represents an object that has the capability of
 * reducing several input images into one.
 */
public interface Aggregator {
  /**
   * Returns the name of the operation, for example "median".
   *
   * @return the name of the operation
   */
  String getName();

  /**
   * Selects a default data format for the output file, based on the
   * data format of the first input file.
   *
   * @param inputType the type of the input file
   * @return the default output file type
   */
  OutputFileType selectOutputFormat(final InputFileType inputType);

  /**
   * Stacks the input files into the output file.
   */
  void process();
}
