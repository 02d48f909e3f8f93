package com.jalvifen.hbcomposer;

import java.io.File;

/**
 * A TIFF reader that selects the full resolution image among the sub-IFDs.
 */
public final class PrimaryTiffReader extends TiffFile {

	private PrimaryTiffReader(String filePath, String accessMode) {
		super(filePath, accessMode);
	}

	private PrimaryTiffReader(File file, String accessMode) {
		super(file, accessMode);
	}

	/**
	 * Finds a suitable IFD offset that has NewSubFileType = 0.
	 */
	@Override
	protected final int findValidIfd(int initialIfdOffset) {
		readTag(initialIfdOffset, RawImage.SUB_IFD);
		// Reads the two sub-IFD offsets that follow the SUB_IFD tag.
		final int ifd0 = readInt();
		final int ifd1 = readInt();
		final int nst0 = readTag(ifd0, RawImage.NEW_SUBFILE_TYPE);
		final int nst1 = readTag(ifd1, RawImage.NEW_SUBFILE_TYPE);
		// The first sub-IFD with NewSubFileType 0 wins. Returns -1 if neither matches.
		if (nst0 == 0 /*full res image*/) {
			return ifd0;
		} else if (nst1 == 0 /*full res image*/) {
			return ifd1;
		}
		return -1;
	}
}
