package com.jalvifen.hbcomposer;

import java.nio.ByteBuffer;

/**
 * Internal interface for managing a RAW file through memory-mapping.
 *
 * <p>This interface defines methods for accessing the image header (IFD tags)
 * and reading/writing the raw mosaic data buffer.</p>
 */
public interface RawFile extends AutoCloseable
{
    /** Special dummy value to indicate a parameter has no valid value. */
    int DEFAULT_VALUE = 0;

    /** TIFF tag: SubIFDs (pointer to sub-IFD directories) */
    int TAG_SUB_IFDS = 0x014A;

    /** DNG/TIFF tag: New Subfile Type */
    int TAG_NEW_SUBFILE_TYPE = 0x00FE;
    /** DNG/TIFF tag: Image Width */
    int TAG_IMAGE_WIDTH = 0x0100;
    /** DNG/TIFF tag: Image Length (Height) */
    int TAG_IMAGE_LENGTH = 0x0101;
    /** DNG/TIFF tag: Bits Per Sample */
    int TAG_BITS_PER_SAMPLE = 0x0102;
    /** DNG/TIFF tag: Compression */
    int TAG_COMPRESSION = 0x0103;
    /** DNG/TIFF tag: Strip Offsets in TIFF IFD (pointer to raw data buffer) */
    int TAG_STRIP_OFFSETS = 0x0111;
    /** DNG/TIFF tag: Strip Byte Counts in TIFF IFD (size of data) */
    int TAG_STRIP_BYTE_COUNTS = 0x0117;

    /** DNG tag: White Level. */
    int TAG_WHITE_LEVEL = 0xC61D;

    /** DNG tag: Black Level. */
    int TAG_BLACK_LEVEL = 0xC61A;

    /** DNG/TIFF tag: TAG_DEFAULT_CROP_ORIGIN. */
    int TAG_DEFAULT_CROP_ORIGIN = 0xC61F;

    /** DNG/TIFF tag: TAG_DEFAULT_CROP_SIZE. */
    int TAG_DEFAULT_CROP_SIZE = 0xC620;

    /** The expected file signature string used to verify the file type. */
    String FILE_SIGNATURE = "This is a Hasselblad RAW file (3FR or FFF)!?!";

    /**
     * Loads the file into memory-mapped mode and validates header.
     */
    void load();

    /**
     * Returns the underlying ByteBuffer of the memory-mapped file.
     *
     * @return The ByteBuffer mapped to the RAW file content.
     */
    ByteBuffer getBuffer();

    /**
     * Returns the image width in pixels.
     *
     * @return The image width from the TIFF tag.
     */
    int getWidth();

    /**
     * Returns the image height in pixels.
     *
     * @return The image height from the TIFF tag.
     */
    int getHeight();

    /**
     * Returns the byte count of the image data.
     *
     * @return The strip byte count read from the file.
     */
    int getStripByteCount();

    /**
     * Returns the bits per sample (e.g., 14, 16).
     *
     * @return -
     */
    int getBitsPerSample();

    /**
     * Reads a 16-bit value from a specific offset within the buffer.
     *
     * @param offset The byte offset to read from.
     * @param swap	 The endianess.
     * @return -
     */
    char readChar(int offset, boolean swap);

    /**
     * Writes a 16-bit value to a specific offset within the buffer.
     *
     * @param offset The byte offset to write to.
     * @param value	 The 16-bit integer value to write.
     * @param swap	 The endianess.
     */
    void writeChar(int offset, char value, boolean swap);

    /**
     * Reads a 16-bit value from the current buffer position.
     *
     * @param swap	 The endianess.
     * @return -
     */
    char readChar(boolean swap);

    /**
     * Writes a 16-bit value at the current buffer position.
     *
     * @param value	 The 16-bit integer value to write.
     * @param swap	 The endianess.
     */
    void writeChar(char value, boolean swap);

    /**
     * Forces any changes made to the buffer content to be written to the file on the disk.
     */
    void flush();
}
