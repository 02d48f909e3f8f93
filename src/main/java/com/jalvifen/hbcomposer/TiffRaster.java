package com.jalvifen.hbcomposer;

/**
 * <p>This is the interface with methods to read and write samples
 * within a TIFF file in an abstract manner, whether file IO or
 * memory-mapping was used.</p>
 */
public interface TiffRaster extends AutoCloseable {

  int ZERO = 0;
  /**
   * These are tag numbers from the TIFF specification and its SubIFDs extension. They must match
   * the numbers stored in the file exactly.
   */
  int TAG_SUB_IFDS = 330;
  int TAG_NEW_SUBFILE_TYPE = 254;
  int TAG_IMAGE_WIDTH = 256;
  int TAG_IMAGE_LENGTH = 257;
  int TAG_BITS_PER_SAMPLE = 258;
  int TAG_COMPRESSION = 259;
  int TAG_STRIP_OFFSETS = 273;
  int TAG_STRIP_BYTE_COUNTS = 279;

  int getWidth();

  int getHeight();

  int getStripByteCount();

  int getBitsPerSample();

  int getCompression();

  void rewindPixels();

  char getPixel(int index, boolean preserveOffset);

  void setPixel(int index, char c, boolean preserveOffset);

  char readNextPixel(boolean preserveOffset);

  void writeNextPixel(char c, boolean preserveOffset);
}
