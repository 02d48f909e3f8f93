/*
 * Chooses which sub-IFD of a TIFF-based .lcc file holds the raw image, overriding findRawIfd from
 * MappedTiffFile. It reads two offsets from the main IFD's SubIFDs entry and returns the first
 * whose NewSubfileType is 0, or -1 if neither matches.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Class for .lcc files, which are .tiff files with sub-IFDs.
 * 
 */

public final class LccFileCompact extends MappedTiffFile
{
  private LccFileCompact(String lccPath, String mode)
    throws FileNotFoundException
  {
    super(lccPath, mode);
  }
  
  private LccFileCompact(File lccFile, String mode)
    throws FileNotFoundException
  {
    super(lccFile, mode);
  }

  @Override
  protected final int findRawIfd(int ifdOffset)
  {
    int valueOffset = findTag(ifdOffset, TAG_SUB_IFDS).value;
    mapped.position(valueOffset);
    // Only the first two SubIFDs entries are read; any further entries are never checked.
    int subIfdOffset1 = readNextInt();
    int subIfdOffset2 = readNextInt();
    int newSubfileType1 = findTag(subIfdOffset1, TAG_NEW_SUBFILE_TYPE).value;
    int newSubfileType2 = findTag(subIfdOffset2, TAG_NEW_SUBFILE_TYPE).value;
    if (newSubfileType1 == 0)
    {
      return subIfdOffset1;
    }
    else if (newSubfileType2 == 0)
    {
      return subIfdOffset2;
    }
    return -1; // no sub-IFD with NewSubfileType 0
  }
}
