package com.jalvifen.hbcomposer;

public enum RawFileType {

    FILE_3FR("3FR"),
    FILE_FFF("FFF");

    private final String extension;

    RawFileType(String extension) {
        this.extension = extension;
    }

    public final String getExtension() {
        return extension;
    }

    public static RawFileType fromExtension(String extension) {
        for (RawFileType t : RawFileType.values()) {
            if (t.extension.equalsIgnoreCase(extension))
                return t;
        }
        return null;
    }

}
