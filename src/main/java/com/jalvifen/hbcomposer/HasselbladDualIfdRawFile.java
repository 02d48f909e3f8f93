/*
 * Chooses the full-resolution image among two subIFDs for ImageFile. The SubIFDs entry gives a
 * location holding two IFD offsets. The first of these whose NewSubfileType is 0 is returned.
 * Reads go through ImageFile's findEntry and mappedBuffer.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileNotFoundException;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// FINAL CLASS: HasselbladDualIfdRawFile extends ImageFile
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public final class HasselbladDualIfdRawFile extends ImageFile {

    public HasselbladDualIfdRawFile(String path, String mode) throws FileNotFoundException {
        super(path, mode);
    }

    public HasselbladDualIfdRawFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    @Override
    protected final int readSubIfdOffset(int offset) {
        int firstIfdOffset = findEntry(offset, TAG_SUB_IFDS).value;
        // Moves the mapped buffer to the SubIFDs value before the two readNextInt calls that take
        // the consecutive offsets stored there.
        mappedBuffer.position(firstIfdOffset);
        int firstIfdEntryOffset = readNextInt();
        int secondIfdEntryOffset = readNextInt();
        
        // NewSubfileType 0 marks the full resolution image
        TagEntry subfileTypeTag = findEntry(firstIfdEntryOffset, TAG_NEW_SUBFILE_TYPE);
        int subfileType = subfileTypeTag.value;
        
        subfileTypeTag = findEntry(secondIfdEntryOffset, TAG_NEW_SUBFILE_TYPE);
        int subfileType2 = subfileTypeTag.value;

        // When both subIFDs have type 0, the first wins. -1 means neither holds the
        // full-resolution image.
        if (subfileType == 0) return firstIfdEntryOffset;
        if (subfileType2 == 0) return secondIfdEntryOffset;

        return -1;
    }

}
