/*
 * Variant of HasselbladRawFile whose readSubIfdOffset reads two IFD offsets from the location
 * given by the SubIFDs entry. It returns the one whose NewSubfileType is 0, preferring the first
 * when both are. The base constructor calls this override while loading.
 */
package com.jalvifen.hbcomposer;

import java.io.File;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// FINAL CLASS: HasselbladSingleIfdRawFile extends HasselbladRawFile
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public final class HasselbladSingleIfdRawFile extends HasselbladRawFile {

    public HasselbladSingleIfdRawFile(String inputFilePath, String mode) {
        super(inputFilePath, mode);
    }

    public HasselbladSingleIfdRawFile(File file, String mode) {
        super(file, mode);
    }

    @Override
    protected final int readSubIfdOffset(int index) {
        // The SubIFDs value is used as a file offset to two 4-byte IFD offsets, read in file byte
        // order.
        seek(findTagValue(index, TAG_SUB_IFDS));
        int firstIfdEntryOffset = readNextInt();
        int secondIfdEntryOffset = readNextInt();
        
        // NewSubfileType 0 marks the full resolution image
        int subfileType = findTagValue(firstIfdEntryOffset, TAG_NEW_SUBFILE_TYPE);
        // findTagValue gives -1 for a missing NewSubfileType, so an IFD without one is never
        // chosen.
        int subfileType2 = findTagValue(secondIfdEntryOffset, TAG_NEW_SUBFILE_TYPE);
   
        if (subfileType == 0) return firstIfdEntryOffset;
        if (subfileType2 == 0) return secondIfdEntryOffset;
        
        return -1;
    }

}
