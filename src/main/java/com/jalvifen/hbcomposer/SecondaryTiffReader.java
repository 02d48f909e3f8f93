package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A TIFF reader that selects the full resolution image among the sub-IFDs.
 */
public final class SecondaryTiffReader extends MappedTiffFile {

	private SecondaryTiffReader(String filePath, String accessMode) throws FileNotFoundException {
		super(filePath, accessMode);
	}

	private SecondaryTiffReader(File file, String accessMode) throws FileNotFoundException {
		super(file, accessMode);
	}

	/**
	 * Finds a suitable IFD offset that has NewSubFileType = 0.
	 */
	@Override
	protected final int findRawIfd(int initialIfdOffset) {
		final Region bounds = findTag(initialIfdOffset, RawImage.SUB_IFD);
		// value is the offset of the SUB_IFD value list. The two sub-IFD offsets are read from there,
		// one after the other.
		mapped.position(bounds.value); //offset of SUB_IFD 
		final int ifd0 = readNextInt();
		final int ifd1 = readNextInt();
		final int nst0 = findTag(ifd0, RawImage.NEW_SUBFILE_TYPE).value;
		final int nst1 = findTag(ifd1, RawImage.NEW_SUBFILE_TYPE).value;
		// The first sub-IFD with NewSubFileType 0 wins. Returns -1 if neither is full resolution.
		if (nst0 == 0 /*full res image*/) {
			return ifd0;
		} else if (nst1 == 0 /*full res image*/) {
			return ifd1;
		}
		return -1;
	}
}
