/*
 * Fixed output file names written into the source folder, two for each input type.
 */
package com.jalvifen.hbcomposer;

public enum OutputFileType {
    FA3FR("FA.3FR"),
    FM3FR("FM.3FR"),
    FAFFF("FA.FFF"),
    FMFFF("FM.FFF");

    public static OutputFileType[] getAll() {
        return values();
    }

    public static OutputFileType fromName(String name) {
        return valueOf(name);
    }

    private final String fileName;

    OutputFileType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Matches the whole file name ignoring case: 'fa.3fr' matches FA3FR, while 'IMG_FA.3FR' does
     * not. The folder scan uses a match to skip earlier outputs.
     */
    public static OutputFileType fromFileName(String fileName) {
        for (OutputFileType e : OutputFileType.getAll()) {
            if (e.getFileName().equalsIgnoreCase(fileName)) {
                return e;
            }
        }
        return null;
    }
}
