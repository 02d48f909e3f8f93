/*
 * Maps an algorithm name, matched case-insensitively against a few aliases, and an oversampling
 * factor to a ComposeTask implementation, passing the extension, source folder and shared
 * LccProcessor through. Averaging and median names pick one class for factor 1 and another for
 * larger factors, and throw IllegalArgumentException below 1. The two LCC names ignore the factor
 * and also receive the algorithm string itself. Null or unknown names yield null, so callers must
 * check the result.
 */
package com.jalvifen.hbcomposer;

/**
 * Factory class to create ComposeTask instances.
 *
 */

public final class FilterFactory
{
	/**
	 * Creates a new ComposeTask instance.
   * 
	 * @return The newly created ComposeTask instance or null if a not supported
   *   algorithm is requested
   * @throws IllegalArgumentException if a supported algorithm but an invalid
   *   oversampling factor is provided
	 */
  public static ComposeTask create(String algorithm,
                                   String extension,
                                   String sourceFolder,
                                   int oversampling,
                                   LccProcessor processor)
  {
    // Returning early here keeps the equalsIgnoreCase calls below from running on null.
    if (algorithm == null)
    {
      return null;
    }

    if (algorithm.equalsIgnoreCase("AVERAGE") ||
        algorithm.equalsIgnoreCase("AVG") ||
        algorithm.equalsIgnoreCase("MEAN"))
    {
      // Zero or negative factors fall through to the exception, so "mean" with oversampling 0
      // throws instead of returning null.
      if (oversampling == 1)
      {
        return new AverageStacker(extension, sourceFolder,
                                  oversampling, processor);
      }
      else if (oversampling > 1)
      {
        return new WeightedAverageStacker(extension, sourceFolder,
                                          oversampling, processor);
      }
      else
      {
        throw new IllegalArgumentException(
                                         "Oversampling factor must be greater " +
                                         "than or equal to 1");
      }
    }
    if (algorithm.equalsIgnoreCase("MEDIAN") ||
        algorithm.equalsIgnoreCase("MED"))
    {
      if (oversampling == 1)
      {
        return new MedianAverageStack(extension, sourceFolder,
                                      oversampling, processor);
      }
      else if (oversampling > 1)
      {
        return new MedianHistogramStack(extension, sourceFolder,
                                        oversampling, processor);
      }
      else
      {
        throw new IllegalArgumentException("Oversampling factor must be " +
                                         "greater than or equal to 1");
      }
    }
    // No oversampling check is made here, and the name is passed on as given, in its original
    // case.
    if (algorithm.equalsIgnoreCase("LCC-IMAGE") ||
        algorithm.equalsIgnoreCase("IMAGE-LCC"))
    {
      return new BatchStacker(extension, sourceFolder, processor,
                              algorithm);
    }
    if (algorithm.equalsIgnoreCase("SINGLE-LCC"))
    {
      return new BatchSingleStacker(extension, sourceFolder,
                                    processor, algorithm);
    }
    // An unmatched name yields null rather than an exception.
    return null;
  }
}
