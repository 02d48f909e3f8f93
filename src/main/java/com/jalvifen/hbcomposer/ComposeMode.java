package com.jalvifen.hbcomposer;

/**
 * Average and median labels double as output file names in the source folder. The batch labels are
 * not file names.
 */
public enum ComposeMode {
    FA3FR("FA.3FR"),
    FM3FR("FM.3FR"),

    FAFFF("FA.FFF"),
    FMFFF("FM.FFF"),

    BATCH_LCC("batchLCC"),
    BATCH_SINGLE_LCC("batchSingleLCC");


    private final String label;

    ComposeMode(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Converts a string label into the corresponding {@link ComposeMode} enum constant.
     * Labels containing {@code _HBC} are treated as batch output files.
     *
     * @param label The string label to convert (case-insensitive).
     * @return The matching {@link ComposeMode}, or {@code null} if no match is found.
     */
    public static ComposeMode fromLabel(String label) {
        // This is a case-sensitive substring test and runs before the exact-name loop, so any name
        // containing "_HBC" maps to BATCH_SINGLE_LCC.
        if (label.contains("_HBC")) {
            return BATCH_SINGLE_LCC;
        }
        if (label.contains("_HBC")) {
            return BATCH_LCC;
        }
        // Matches only a whole name, ignoring case: "fm.3fr" matches, "x_FM.3FR" does not.
        for (ComposeMode v : ComposeMode.values()) {
            if (v.label.equalsIgnoreCase(label)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Tries to map common aliases for composition modes.
     *
     * @param alias The alias string (e.g. "avg", "med").
     * @return The corresponding {@link ComposeMode}, or {@code null} if no match is found.
     */
    private static ComposeMode fromAlias(String alias) {
        // Aliases resolve only to the 3FR variants.
        if (alias.equalsIgnoreCase("AVERAGE") || alias.equalsIgnoreCase("AVG") || alias.equalsIgnoreCase("MEAN")) {
            return FA3FR;
        }
        if (alias.equalsIgnoreCase("MEDIAN") || alias.equalsIgnoreCase("MED")) {
            return FM3FR;
        }
        return null;
    }

}
