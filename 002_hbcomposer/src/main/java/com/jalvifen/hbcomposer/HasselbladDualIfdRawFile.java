package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileNotFoundException;

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// FINAL CLASS: HasselbladDualIfdRawFile extends ImageFile
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
public final class HasselbladDualIfdRawFile extends ImageFile {

    private HasselbladDualIfdRawFile(String path, String mode) throws FileNotFoundException {
        super(path, mode);
    }

    private HasselbladDualIfdRawFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    @Override
    protected final int findImageIndex(int offset) {
        // 330 = SubIFDs tag
        int firstIfdOffset = readIfdEntry(offset, 330).bottom;
        buffer.position(firstIfdOffset);
        int firstIfdEntryOffset = readNextInt();
        int secondIfdEntryOffset = readNextInt();
        
        // 254 = NewSubfileType tag, 0 marks the full resolution image
        CropBounds subfileTypeTag = readIfdEntry(firstIfdEntryOffset, 254);
        int subfileType = subfileTypeTag.bottom;
        
        subfileTypeTag = readIfdEntry(secondIfdEntryOffset, 254);
        int subfileType2 = subfileTypeTag.bottom;

        if (subfileType == 0) return firstIfdEntryOffset;
        if (subfileType2 == 0) return secondIfdEntryOffset;

        return -1;
    }

}
