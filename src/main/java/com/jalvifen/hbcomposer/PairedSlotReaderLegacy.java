package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;

/**
 * An instance of this class reads TIFF files whose raw image is one of
 * the two sub-IFDs of the first IFD.
 */
public class PairedSlotReaderLegacy extends HeapTiffFile {
  /**
   * Creates a {@code PairedSlotReaderLegacy} given the pathname.
   *
   * @param pathname a pathname string
   * @param mode the access mode
   * @throws IOException if the file can't be opened or read
   */
  public PairedSlotReaderLegacy(String pathname, String mode)
          throws IOException
  {
    super(pathname, mode);
  }

  /**
   * Creates a {@code PairedSlotReaderLegacy} given the file.
   *
   * @param file an abstract pathname
   * @param mode the access mode
   * @throws IOException if the file can't be opened or read
   */
  public PairedSlotReaderLegacy(File file, String mode)
          throws IOException
  {
    super(file, mode);
  }

  @Override
  protected int findRawIfd(int ifdOffset) throws IOException {
    // Find the SUBIFD offset in the first IFD and read it.
    findTagValue(ifdOffset, TAG_SUB_IFDS);
    // Both reads rely on findTagValue leaving the read position at the SubIFDs value list.
    // Reordering these calls would read the wrong offsets.
    int rawIfd0 = readNextInt();
    int rawIfd1 = readNextInt();
    int type0 = findTagValue(rawIfd0, TAG_NEW_SUBFILE_TYPE);
    int type1 = findTagValue(rawIfd1, TAG_NEW_SUBFILE_TYPE);
    // The first sub-IFD whose NewSubfileType is 0 wins; -1 means neither of the two qualifies.
    return type0 == 0 ? rawIfd0 : (type1 == 0 ? rawIfd1 : -1);
  }
}
