package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * An instance of this class reads TIFF files whose raw image is one of
 * the two sub-IFDs of the first IFD.
 */
public class PairedSlotReader extends MappedTiffFile {
  /**
   * Creates a {@code PairedSlotReader} given the pathname.
   *
   * @param pathname a pathname string
   * @param mode the access mode
   * @throws FileNotFoundException if the file does not exist or can't be read
   */
  public PairedSlotReader(String pathname, String mode)
      throws FileNotFoundException {
    super(pathname, mode);
  }

  /**
   * Creates a {@code PairedSlotReader} given the file.
   *
   * @param file an abstract pathname
   * @param mode the access mode
   * @throws FileNotFoundException if the file does not exist or can't be read
   */
  public PairedSlotReader(File file, String mode)
          throws FileNotFoundException {
    super(file, mode);
  }

  @Override
  protected int findRawIfd(int ifdOffset) {
    // Find the SUBIFD offset in the first IFD and read it.
    int offset = findTag(ifdOffset, TAG_SUB_IFDS).value;
    // The value field of the SubIFDs entry is used as the offset of its value list, so the next
    // two reads return the two sub-IFD offsets in file order.
    mapped.position(offset);
    int rawIfd0 = readNextInt();
    int rawIfd1 = readNextInt();
    int type0 = findTag(rawIfd0, TAG_NEW_SUBFILE_TYPE).value;
    int type1 = findTag(rawIfd1, TAG_NEW_SUBFILE_TYPE).value;
    // NewSubfileType 0 marks a full-resolution image. The first sub-IFD with type 0 wins, and -1
    // means neither qualifies.
    return type0 == 0 ? rawIfd0 : (type1 == 0 ? rawIfd1 : -1);
  }
}
