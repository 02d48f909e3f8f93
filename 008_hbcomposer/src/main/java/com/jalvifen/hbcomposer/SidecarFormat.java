/*
 * Names the sidecar file kinds with their extensions and finds a kind by extension ignoring case,
 * returning null when none matches.
 */
package com.jalvifen.hbcomposer;

public enum SidecarFormat {
    PHOCUS("3FR.phos"),
    LR("xmp");

    public static SidecarFormat[] getAll() {
        // A clone is returned, so callers cannot alter the shared array of constants.
        return SidecarFormat.class.getEnumConstants().clone();
    }
    private static SidecarFormat fromName(String name) {
        return Enum.valueOf(SidecarFormat.class, name);
    }

    private final String extension;
    SidecarFormat(String extension){
        this.extension = extension;
    }
    public final String getExtension(){
        return extension;
    }
    private static SidecarFormat findByExtension(String extension){
        for(SidecarFormat sidecar : getAll()){
            // The whole extension is compared, so matching PHOCUS needs the input "3FR.phos", not
            // "phos".
            if(sidecar.extension.equalsIgnoreCase(extension)){
                return sidecar;
            }
        }
        return null;
    }
}
