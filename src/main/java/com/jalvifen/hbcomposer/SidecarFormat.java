/*
 * Lists the sidecar file kinds, each with its file extension. Offers lookup by constant name, or
 * by extension ignoring case, giving null when no extension matches.
 */
package com.jalvifen.hbcomposer;

public enum SidecarFormat {
	PHOCUS ("3FR.phos"),
	LR ("xmp");
	
	private final String extension;
	
	public static SidecarFormat[] allFormats() {
		return values().clone();
	}
	
	private static SidecarFormat parseName(String name) {
		return valueOf(SidecarFormat.class, name);
	}
	
	private SidecarFormat(String extension) {
		this.extension = extension;
	}
	
	public final String getExtension() {
		return extension;
	}
	
	private static SidecarFormat findByExtension(String extension) {
		for (SidecarFormat format: allFormats()) {
			if (format.extension.equalsIgnoreCase(extension))
				return format;
		}
		return null;
	}
}
