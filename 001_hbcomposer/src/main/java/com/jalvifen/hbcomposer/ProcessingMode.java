package com.jalvifen.hbcomposer;

/**
 * Supported processing modes
 */
public enum ProcessingMode {

    // average and median composition on 3FR and FFF files
    FA3FR("FA.3FR"), // average
    FM3FR("FM.3FR"), // median
    FAFFF("FA.FFF"), // average
    FMFFF("FM.FFF"), // median

    // lcc batch processing on 3FR files
    BATCH_LCC("batchLCC"), // lcc image-to-3fr batch
    BATCH_SINGLE_LCC("batchSingleLCC"); // lcc 3fr-to-3fr batch

    private final String label;

    private ProcessingMode(String value) {
        this.label = value;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Get enum from processing label.
     *
     * @param fileName Input/Output filename
     * @return Instance of ProcessingMode
     */
    public static ProcessingMode fromFileName(String fileName) {
        // Any name containing "_HBC" returns here. This is how batch scans skip their own outputs.
        if (fileName.contains("_HBC")) {
            return BATCH_SINGLE_LCC;
        }
        if (fileName.contains("_HBC")) {
            return BATCH_LCC;
        }
        // Otherwise the whole name must equal a label, ignoring case. "fa.3fr" matches;
        // "IMG_FA.3FR" does not.
        for (ProcessingMode m : values()) {
            if (m.label.equalsIgnoreCase(fileName)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Maps algorithm aliases to the 3FR modes only. An unknown name gives null.
     */
    private static ProcessingMode parseAlgorithm(String nameIn) {
        if (nameIn.equalsIgnoreCase("AVERAGE") || nameIn.equalsIgnoreCase(
                "AVG") || nameIn.equalsIgnoreCase("MEAN")) {
            return FA3FR;
        } else if (nameIn.equalsIgnoreCase("MEDIAN") || nameIn.equalsIgnoreCase(
                "MED")) {
            return FM3FR;
        } else {
            return null;
        }
    }
}
