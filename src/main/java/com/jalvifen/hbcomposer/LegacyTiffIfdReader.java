package com.jalvifen.hbcomposer;

import java.io.File;

/**
 * Same sub-IFD selection as TiffIfdReader, built on the findTagValue lookup.
 */
public final class LegacyTiffIfdReader extends LegacyTiffFile {


    private LegacyTiffIfdReader(String filename, String mode) {
        super(filename, mode);
    }

    private LegacyTiffIfdReader(File file, String mode) {
        super(file, mode);
    }

    @Override
    protected final int findFullResolutionIfd(int firstIfdOffset) {

        // look up the SubIFDs tag (330) in IFD0
        // The return value is dropped. The two readShort calls depend on the read position this
        // lookup leaves behind.
        findTagValue(firstIfdOffset, 330);

        // read lowres and hires IFDs
        int lores_offset = readShort();
        int hires_offset = readShort();

        // the sub-IFD whose NewSubfileType (tag 254) is 0 holds the full-resolution image
        int lores_subfile_type = findTagValue(lores_offset, 254);
        int hires_subfile_type = findTagValue(hires_offset, 254);
        // The first sub-IFD whose tag-254 value is 0 wins. -1 means neither qualified.
        if (lores_subfile_type == 0) {
            return lores_offset;
        } else if (hires_subfile_type == 0) {
            return hires_offset;
        }

        return -1;
    }
}
