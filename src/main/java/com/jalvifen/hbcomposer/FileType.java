/*
 * Maps a raw file extension to one of two types. fromExtension ignores case, so "fff" gives
 * FILE_FFF, and it returns null for any other text.
 */
package com.jalvifen.hbcomposer;

public enum FileType {

    FILE_3FR("3FR"),
    FILE_FFF("FFF");

    private final String extension;

    FileType(String extension) {
        this.extension = extension;
    }

    public final String getExtension() {
        return extension;
    }

    public static FileType fromExtension(String extension) {
        for (FileType t : FileType.values()) {
            if (t.extension.equalsIgnoreCase(extension))
                return t;
        }
        return null;
    }

}
