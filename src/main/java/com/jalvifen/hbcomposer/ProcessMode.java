/*
 * Names the stacking and LCC processing modes and maps labels, including file names, back to them.
 */
package com.jalvifen.hbcomposer;

/**
* Image stacking processing modes.
*/
public enum ProcessMode {
    FA3FR("FA.3FR"),
    FM3FR("FM.3FR"),
    FAFFF("FA.FFF"),
    FMFFF("FM.FFF"),
    BATCH_LCC("batchLCC"),
    BATCH_SINGLE_LCC("batchSingleLCC");

    private final String label;

    ProcessMode(final String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static ProcessMode fromLabel(final String label) {
        // Any label containing _HBC maps to BATCH_SINGLE_LCC, which is how the batch scans drop
        // earlier outputs; IMG1_HBC.3FR gives BATCH_SINGLE_LCC and IMG1.3FR gives null. A null
        // label throws NullPointerException.
        if (label.contains("_HBC")) return ProcessMode.BATCH_SINGLE_LCC;
        if (label.contains("_HBC")) return ProcessMode.BATCH_LCC;
        // Otherwise the label must match exactly apart from case, so fm.3fr returns FM3FR.
        for (ProcessMode m : ProcessMode.values()) if (m.label.equalsIgnoreCase(label)) return m;
        return null;
    }

    private static ProcessMode fromStatisticName(final String statistic){
        if (statistic.equalsIgnoreCase("AVERAGE") || statistic.equalsIgnoreCase("AVG") || statistic.equalsIgnoreCase("MEAN"))  return ProcessMode.FA3FR;
        if (statistic.equalsIgnoreCase("MEDIAN") || statistic.equalsIgnoreCase("MED")) return ProcessMode.FM3FR;
        return null;
    }
}
