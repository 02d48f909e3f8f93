/*
 * Declares access to image data held in a ByteBuffer: width, height, strip byte count, bits per
 * sample, and reads and writes of 16-bit samples as char, with or without an explicit offset. The
 * constants are tag numbers from TIFF and its DNG extension. Extending AutoCloseable lets
 * implementations be used in try-with-resources.
 */
package com.jalvifen.hbcomposer;

import java.nio.ByteBuffer;

// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Interface
// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

@SuppressWarnings("SpellCheckingInspection")
public interface ImageAccess extends AutoCloseable
{
    int TAG_NEW_SUBFILE_TYPE_UNUSED = 0x00;
    int TAG_SUB_IFDS                = 0x14A;
    int TAG_NEW_SUBFILE_TYPE        = 0x00FE;
    int TAG_IMAGE_WIDTH             = 0x0100;
    int TAG_IMAGE_LENGTH            = 0x0101;
    int TAG_BITS_PER_SAMPLE         = 0x0102;
    int TAG_COMPRESSION             = 0x0103;
    int TAG_STRIP_OFFSETS           = 0x0111;
    int TAG_STRIP_BYTE_COUNTS       = 0x0117;
    int TAG_WHITE_LEVEL             = 0xC61D;
    int TAG_BLACK_LEVEL             = 0xC61A;
    int TAG_DEFAULT_CROP_ORIGIN     = 0xC61F;
    int TAG_DEFAULT_CROP_SIZE       = 0xC620;

    String HASSELBLAD_SIGNATURE = "This is a Hasselblad RAW file (3FR or FFF)!?!";

    int getWidth();
    int getHeight();
    int getStripByteCount();
    int getBitsPerSample();
    void rewindImage();
    ByteBuffer getImageBuffer();
    /**
     * char holds 0..65535, which fits one unsigned 16-bit sample. The flag keeps the buffer
     * position moved past the sample; without it the position is restored.
     */
    char getChar(int offset, boolean persistPosition);
    /**
     * Writes follow the same offset and position-flag rule as getChar.
     */
    void putChar(int offset, char v, boolean persistPosition);
    char getChar(boolean persistPosition);
    void putChar(char v, boolean persistPosition);
    Double applyProcessorIfWritable();
}
