package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Picks the full-resolution image among the two sub-IFDs listed by IFD0's SubIFDs tag (330).
 */
public final class TiffIfdReader extends TiffFile {


    private TiffIfdReader(String filename, String mode)
            throws FileNotFoundException {
        super(filename, mode);
    }

    private TiffIfdReader(File file, String mode)
            throws FileNotFoundException {
        super(file, mode);
    }

    @Override
    protected final int findFullResolutionIfd(int firstIfdOffset) {

        // locate the SubIFDs list (tag 330) from IFD0
        int subifds_offset = findTag(firstIfdOffset, 330).offset;

        // read lowres and hires IFDs
        buffer.position(subifds_offset);
        // The two entries are read in order from the tag's position. The first is taken as the
        // low-resolution one.
        int lores_offset = readShort();
        int hires_offset = readShort();

        // the sub-IFD whose NewSubfileType (tag 254) is 0 holds the full-resolution image
        int lores_subfile_type = findTag(lores_offset, 254).offset;
        int hires_subfile_type = findTag(hires_offset, 254).offset;
        // The first sub-IFD whose tag-254 result is 0 wins. -1 means neither qualified.
        if (lores_subfile_type == 0) {
            return lores_offset;
        } else if (hires_subfile_type == 0) {
            return hires_offset;
        }
        return -1;
    }
}
