package com.jalvifen.hbcomposer;

import java.io.File;

/**
 * Class for lcc files, which are tiff files with sub-IFDs.
 * 
 */

public final class LccFileStream extends BufferedTiffFile
{
  private LccFileStream(String lccPath, String mode)
  {
    super(lccPath, mode);
  }
  
  private LccFileStream(File lccFile, String mode)
  {
    super(lccFile, mode);
  }

  /**
   * Returns the first of the two offsets that tag 0x14A points at whose tag 0xFE value is 0, or -1
   * if neither has it.
   */
  @Override
  protected final int findSubIfdOffset(int ifdOffset)
  {
    seek(findTagValue(ifdOffset, 0x14A));
    int subIfdOff1 = readNextInt();
    int subIfdOff2 = readNextInt();
    boolean isMain1 = findTagValue(subIfdOff1, 0xFE) == 0;
    boolean isMain2 = findTagValue(subIfdOff2, 0xFE) == 0;
    return isMain1 ? subIfdOff1 : isMain2 ? subIfdOff2 : -1;
  }
}
