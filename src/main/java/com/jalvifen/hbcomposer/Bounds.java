package com.jalvifen.hbcomposer;

/**
 * Simple data class representing a contiguous section of a file.
 */
public final class Bounds {
	
	/**
	 * SecondaryTiffReader.findRawIfd reads only value, of the Region that findTag returns.
	 */
	public int left;
	
	public int top;
	
	public int right;
	
	/** The data section offset. */
	public int bottom;
}
