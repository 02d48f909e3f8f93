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
        // 330 = SubIFDs tag
        int firstIfdOffset = findEntry(offset, 330).value;
        mappedBuffer.position(firstIfdOffset);
        int firstIfdEntryOffset = readNextInt();
        int secondIfdEntryOffset = readNextInt();
        
        // 254 = NewSubfileType tag, 0 marks the full resolution image
        TagEntry subfileTypeTag = findEntry(firstIfdEntryOffset, 254);
        int subfileType = subfileTypeTag.value;
        
        subfileTypeTag = findEntry(secondIfdEntryOffset, 254);
        int subfileType2 = subfileTypeTag.value;

        if (subfileType == 0) return firstIfdEntryOffset;
        if (subfileType2 == 0) return secondIfdEntryOffset;

        return -1;
    }

}
