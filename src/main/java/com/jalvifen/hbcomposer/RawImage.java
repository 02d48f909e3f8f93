package com.jalvifen.hbcomposer;

/**
 * AutoCloseable lets try-with-resources release a reader.
 */
public interface RawImage extends AutoCloseable {
	public static final int NONE = 0;
	/**
	 * TIFF tag IDs: SubIFDs, NewSubfileType, ImageWidth, ImageLength, BitsPerSample, Compression,
	 * StripOffsets and StripByteCounts.
	 */
	public static final int SUB_IFD = 330;
	public static final int NEW_SUBFILE_TYPE = 254;
	public static final int IMAGE_WIDTH = 256;
	public static final int IMAGE_LENGTH = 257;
	public static final int BITS_PER_SAMPLE = 258;
	public static final int COMPRESSION = 259;
	public static final int STRIP_OFFSETS = 273;
	public static final int STRIP_BYTE_COUNTS = 279;
	
	public void readHeaders();
	
	/**
	 * Reads an image sample at the specified offset index.    
	 *
	 * @param offset Offset of the sample to read.
	 * @param swap Byte handling flag passed by the composers.
	 * @return A char value containing the requested sample.
	 */
	public char getSample(int offset, boolean swap);
	
	/**
	 * Sets a processed image sample at the specified offset index.
	 *
	 * @param offset Offset of the sample to set.
	 * @param value The char value to set.
	 * @param swap Byte handling flag passed by the composers.
	 */
	public void setSample(int offset, char value, boolean swap);
	
	/**
	 * Returns the next sample value.
	 *
	 * @return A char value containing the next sample.
	 * @param swap Byte handling flag.
	 */
	public char nextSample(boolean swap);
	
	/**
	 * Appends a sample value.
	 *
	 * @param value The value to append.
	 * @param swap Byte handling flag.
	 */
	public void appendSample(char value, boolean swap);
	
	/**
	 * The upper bound for sample offsets in the composers' loops; composed images are asserted to
	 * share it.
	 */
	public int getLength();
	
	public int getRowStride();
	
	public int getWidth();
	
	public int getHeight();
}
