/*
 * Lists the accepted RAW input extensions, each constant carrying its extension text.
 */
package com.jalvifen.hbcomposer;

public enum InputFileType {
    FILE_3FR("3FR"),
    FILE_FFF("FFF");

    public static InputFileType[] getAll() {
        return values();
    }

    /**
     * valueOf expects a constant name such as FILE_3FR, not the extension, and throws
     * IllegalArgumentException otherwise.
     */
    public static InputFileType fromName(String name) {
        return valueOf(name);
    }

    private final String extension;

    InputFileType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Compares ignoring case, so '3fr' gives FILE_3FR; any other text, including null, gives null.
     */
    public static InputFileType fromExtension(String extension) {
        for (InputFileType e : InputFileType.getAll()) {
            if (e.getExtension().equalsIgnoreCase(extension)) {
                return e;
            }
        }
        return null;
    }
}
