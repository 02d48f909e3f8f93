package com.jalvifen.hbcomposer;

public enum OutputType {
  FA3FR("FA.3FR"),
  FM3FR("FM.3FR"),
  FAFFF("FA.FFF"),
  FMFFF("FM.FFF"),
  BATCH_LCC("batchLCC"),
  BATCH_SINGLE_LCC("batchSingleLCC");

  final private String label;

  private OutputType(String s) {
    label = s;
  }

  public final String getLabel() {
    return label;
  }

  /**
   * Looks for an output format keyword in a standard resulting stacked-file name.
   *
   * @param str the input filename to extract the output type from
   * @return the corresponding OutputType enum, or null if not found
   */
  public static OutputType fromString(String str) {
    // Any name containing "_HBC" (case-sensitive) counts as an output, so the stackers skip it.
    if (str.contains("_HBC")) return OutputType.BATCH_SINGLE_LCC;
    if (str.contains("_HBC")) return OutputType.BATCH_LCC;

    for(OutputType oc: values()) {
      // Whole-name, case-insensitive match: "fa.3fr" matches, but "IMG_FA.3FR" does not.
      if (oc.label.equalsIgnoreCase(str)) return oc;
    }

    return null;
  }

  /**
   * Maps stacking method aliases to an output type.
   * @param str
   * @return
   */
  private static OutputType fromAlias(String str) {
    // Alias matching ignores case. Both alias groups map to 3FR output types.
    if (str.equalsIgnoreCase("AVERAGE") || str.equalsIgnoreCase("AVG") || str.equalsIgnoreCase("MEAN")) return OutputType.FA3FR;
    if (str.equalsIgnoreCase("MEDIAN") || str.equalsIgnoreCase("MED")) return OutputType.FM3FR;

    return null;
  }
}
