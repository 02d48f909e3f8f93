package com.jalvifen.hbcomposer;

/**
 * Enumeration of the supported output file types.
 * The extension returned is used to build the final file name.
 */
public enum OutputFileType {
	/** To be used when the secondary file composition mode is AVERAGE. */
	FA3FR("FA.3FR"),
	/** To be used when the secondary file composition mode is MEDIAN. */
	FM3FR("FM.3FR"),
	/** To be used when the secondary file composition mode is AVERAGE (for FFF source files). */
	FAFFF("FA.FFF"),
	/** To be used when the secondary file composition mode is MEDIAN (for FFF source files). */
	FMFFF("FM.FFF");

	/**
	 * Holds the full output file name, including the FA/FM prefix and the dot.
	 */
	private final String extension;

	OutputFileType(String extension) {
		this.extension = extension;
	}

	/**
	 * Returns the file extension associated with this output type.
	 *
	 * @return The file extension.
	 */
	public final String getExtension() {
		return extension;
	}

	/**
	 * Returns the OutputFileType corresponding to the given file extension,
	 * or {@code null} if no type matches.
	 *
	 * @param extension File extension to match.
	 * @return The corresponding OutputFileType, or null if none found.
	 */
	public static OutputFileType fromExtension(String extension) {
		for (OutputFileType type : OutputFileType.values()) {
			// Compares the whole string without regard to case, so callers pass complete file
			// names, not bare suffixes.
			if (type.extension.equalsIgnoreCase(extension)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Returns the OutputFileType associated with a convenience alias such
	 * as "AVERAGE"/"AVG"/"MEAN" or "MEDIAN"/"MED", or {@code null}
	 * if the alias does not match any known type.
	 *
	 * @param alias Alias representing the desired output type.
	 * @return The corresponding OutputFileType or null if invalid.
	 */
	public static OutputFileType fromAlias(String alias) {
		// Always returns the 3FR variant, whatever the source type. A null alias throws
		// NullPointerException.
		if (alias.equalsIgnoreCase("AVERAGE") || alias.equalsIgnoreCase("AVG") || alias.equalsIgnoreCase("MEAN"))
			return FA3FR;
		if (alias.equalsIgnoreCase("MEDIAN") || alias.equalsIgnoreCase("MED"))
			return FM3FR;
		return null;
	}
}
