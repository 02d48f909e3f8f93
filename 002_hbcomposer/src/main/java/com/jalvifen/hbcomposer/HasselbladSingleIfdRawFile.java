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
        // 330 = SubIFDs tag
        seek(findTagValue(index, 330));
        int firstIfdEntryOffset = readNextInt();
        int secondIfdEntryOffset = readNextInt();
        
        // 254 = NewSubfileType tag, 0 marks the full resolution image
        int subfileType = findTagValue(firstIfdEntryOffset, 254);
        int subfileType2 = findTagValue(secondIfdEntryOffset, 254);
   
        if (subfileType == 0) return firstIfdEntryOffset;
        if (subfileType2 == 0) return secondIfdEntryOffset;
        
        return -1;
    }

}
