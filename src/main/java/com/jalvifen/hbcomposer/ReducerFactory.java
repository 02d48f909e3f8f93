/*
 * Maps a case-insensitive function name to a new stacker for the given extension and folder:
 * "AVERAGE", "AVG" or "MEAN" builds an AverageStacker, "MEDIAN" or "MED" a MedianReducer.
 */
package com.jalvifen.hbcomposer;

import java.io.IOException;

/**
 * This can create an {@link Aggregator} instance given specific input
 * parameters.
 */
public class ReducerFactory {

  public static Aggregator createReducer(
          final String function,
          final String extension,
          final String folderName
  ) throws IOException {
    Aggregator reducer = null;
    // A null or unrecognised name leaves reducer null, so callers must check the result.
    if (function == null) {
    } else if (function.equalsIgnoreCase("AVERAGE")
            || function.equalsIgnoreCase("AVG")
            || function.equalsIgnoreCase("MEAN")) {
      reducer = new AverageStacker(extension, folderName);
    } else if (function.equalsIgnoreCase("MEDIAN")
            || function.equalsIgnoreCase("MED")) {
      reducer = new MedianReducer(extension, folderName);
    }
    return reducer;
  }
}
