/*
 * Reads the raw image IFD of a TIFF-structured RAW file and loads its whole strip into a heap
 * ByteBuffer, decoding compression-7 data through the native decoder. The constructor reads the
 * byte order from the header, then readIfd finds the raw IFD through the SubIFDs tag, reads size
 * and strip tags with findTag and fills pixels. The pixel getters and setters work on that buffer
 * and mark it dirty; close() writes it back through flushChanges, in place for uncompressed data
 * or appended at the end of the file with updated tags for decoded data.
 */
package com.jalvifen.hbcomposer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeapTiffFile extends BufferedRandomAccessFile implements TiffRaster {

	/**
	 * Whole strip in memory; its byte order follows the file for uncompressed data and is
	 * little-endian for decoded data.
	 */
	protected ByteBuffer pixels;
	protected BufferedImage image;
	protected int rawIfdOffset = 0x00000000;
	protected int firstIfdOffset = 0x00000000;
	protected int stripOffset = 0x00000000;
	protected int stripByteCount = 0x00000000;
	protected int width = 0x00000000;
	protected int height = 0x00000000;
	protected int bitsPerSample = 0x00000000;
	protected int compression = 0x00000000;
	protected boolean littleEndian = true;
	/**
	 * Set by setPixel; close() only writes pixels back when true.
	 */
	protected boolean dirty = false;

	public HeapTiffFile(String filePath, String accessMode) throws IOException {
		super(filePath, accessMode);
    	readHeader(accessMode);
	}

	public HeapTiffFile(File file, String accessMode) throws IOException {
		super(file, accessMode);
    	readHeader(accessMode);
	}

	/**
	 * Byte order is read first because every later tag read depends on it.
	 */
	protected void readHeader(String access) throws IOException {
    	readByteOrder();
	    readIfd();
	}

	public long getStripOffset() {
		return stripOffset;
	}

	@Override
	public int getStripByteCount() {
		return stripByteCount;
	}

	@Override
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public boolean isLittleEndian() {
		return littleEndian;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getCompression() {
		return this.compression;
	}

	public int getCompression3() {
		return this.compression;
	}

	/**
	 * A negative offset reads at the current file position, so callers can read consecutive
	 * fields. Example: bytes 0x34 0x12 give 0x1234 when little-endian and 0x3412 otherwise.
	 */
	public int readShortAt(int offset) throws IOException {

		int result;
		byte[] data = new byte[2];
		if (offset >= 0) {
			seek(offset);
		}
		read(data, 0, 2);

		if (littleEndian) {
			result = ((data[1] & 0xff) << 8) | (data[0] & 0xff);
		} else {
			result = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
		}
		return result;
	}

	/**
	 * Splits value into two bytes in the file's byte order; only the low 16 bits are written.
	 */
	public void writeShortAt(int offset, int value) throws IOException {

		byte[] data = new byte[2];

		data[0] = (byte) (littleEndian ? (value & 0xff) : (value >> 8) & 0xff);
		data[1] = (byte) (littleEndian ? (value >> 8) & 0xff : (value & 0xff));
		if (offset >= 0) {
			seek(offset);
		}
		write(data, 0, 2);
	}

	/**
	 * Assembles four bytes in the file's byte order; a negative offset continues from the current
	 * position.
	 */
	public int readIntAt(int offset) throws IOException {
		byte[] data = new byte[4];
		if (offset >= 0) {
			seek(offset);
		}
		read(data, 0, 4);

		int result;
		if (littleEndian) {
			result = ((data[3] & 0xff) << 24) | ((data[2] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[0] & 0xff);
		} else {
			result = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		}
		return result;
	}

	public void writeIntAt(int offset, int value) throws IOException {

		byte[] data = new byte[4];

		data[0] = (byte) (littleEndian ? value & 0xff : (value >> 24) & 0xff);
		data[1] = (byte) (littleEndian ? (value >> 8) & 0xff : (value >> 16) & 0xff);
		data[2] = (byte) (littleEndian ? (value >> 16) & 0xff : (value >> 8) & 0xff);
		data[3] = (byte) (littleEndian ? (value >> 24) & 0xff : value & 0xff);
		if (offset >= 0) {
			seek(offset);
		}
		write(data, 0, 4);
	}

	public int readNextShort() throws IOException {
		return readShortAt(-1);
	}

	public void writeNextShort(int value) throws IOException {
		writeShortAt(-1, value);
	}

	public int readNextInt() throws IOException {
		return readIntAt(-1);
	}

	public void writeNextInt(int value) throws IOException {
		writeIntAt(-1, value);
	}

	/**
	 * A TIFF header starts with 'II' for little-endian or 'MM' for big-endian; each marker has two
	 * equal bytes, so it reads the same before littleEndian is known, and any value other than
	 * 0x4949 is taken as big-endian.
	 */
	void readByteOrder() throws IOException {
		int endianness = readShortAt(0x00000000);
		littleEndian = endianness == 0x4949; // II (Intel)
	}

	protected void readIfd() throws IOException {

		// Header bytes 4 to 7 hold the first IFD offset. All six tags below must exist in the raw
		// IFD, since findTag returns null for an absent one.
		firstIfdOffset = readIntAt(0x00000004);
		rawIfdOffset = findRawIfd(firstIfdOffset);

		width = findTag(rawIfdOffset, TAG_IMAGE_WIDTH).value;
		height = findTag(rawIfdOffset, TAG_IMAGE_LENGTH).value;
		stripOffset = findTag(rawIfdOffset, TAG_STRIP_OFFSETS).value;
		stripByteCount = findTag(rawIfdOffset, TAG_STRIP_BYTE_COUNTS).value;
		bitsPerSample = findTag(rawIfdOffset, TAG_BITS_PER_SAMPLE).value;
		compression = findTag(rawIfdOffset, TAG_COMPRESSION).value;

		if (stripOffset < 0 || stripByteCount < 0) {
			throw new IOException("Invalid strip offset or byte count: " + stripOffset + ", " + stripByteCount);
		}

		seek(stripOffset);

		byte[] data = new byte[stripByteCount];
		int total = 0;
		// read may return fewer bytes than asked, so it repeats; a negative result means the file
		// ended before the strip did.
		while (total < stripByteCount) {
			int n = read(data, total, stripByteCount - total);
			if (n < 0) {
				throw new IOException("Strip data exceeds file length: " + stripOffset + ", " + stripByteCount);
			}
			total += n;
		}

		// Only compression 1 and 7 are handled; 1 wraps the bytes as read.
		if (compression == 1) {
			pixels = ByteBuffer.wrap(data).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		} else if (compression == 7) {
			// Decoded data is uncompressed, so its size is recomputed: a 100 x 50 image at 16 bits
			// gives 100 * 50 * 2 = 10000 bytes.
			stripByteCount = height * width * (bitsPerSample / 8);
			pixels = decodeRaw(ByteBuffer.wrap(data)).order(ByteOrder.LITTLE_ENDIAN);
		}
		pixels.rewind();
	}

	protected ByteBuffer decodeRaw(ByteBuffer mapped) {
		byte[] decodedImage = new HasselbladJPEGDecoder().decodeRAWImage(mapped, stripByteCount);
		return ByteBuffer.wrap(decodedImage);
	}

	/**
	 * Returns the value field of the first IFD's SubIFDs entry, or -1 when the tag is absent.
	 */
	protected int findRawIfd(int firstIfdOffset) throws IOException {
		return findTagValue(firstIfdOffset, TAG_SUB_IFDS);
	}

	/**
	 * An IFD is a 2-byte entry count followed by 12-byte entries of tag (2), type (2), count (4)
	 * and value (4), so the value sits at entry offset + 8 and the scan steps by 12.
	 */
	protected int findTagValue(int ifdOffset, int tagToSearchFor) throws IOException {

		int result = -1;
		int currentOffset = ifdOffset;
		int tagCount = readShortAt(currentOffset);
		currentOffset += 2;
		for (int tagNum = 0; tagNum < tagCount; tagNum++) {
			int tagType = readShortAt(currentOffset);
			if (tagType == tagToSearchFor) {
				result = readIntAt(currentOffset + 8);
				return result;
			}
			currentOffset += 12;
		}
		return -1;
	}

	/**
	 * After the tag, the reads continue in order through type, count and value. The value is read
	 * as a short for type 3 (SHORT) and an int for type 4 (LONG); other types give -1. Returns
	 * null when the tag is absent.
	 */
	protected Region findTag(int ifdOffset, int tagToSearchFor) throws IOException {

		Region result = new Region();
		int currentOffset = ifdOffset;
		int tagCount = readShortAt(currentOffset);
		currentOffset += 2;
		for (int tagNum = 0; tagNum < tagCount; tagNum++) {
			int tagType = readShortAt(currentOffset);
			if (tagType == tagToSearchFor) {
				result.tag = tagToSearchFor;	// Tag type
				result.type = readNextShort();	// Value data type
				result.count = readNextInt();	// Value count
				result.value = result.type == 3 ? readNextShort() : result.type == 4 ? readNextInt() : -1;
				return result;
			}
			currentOffset += 12;
		}
		return null;
	}

	/**
	 * Rewrites type, count and value of an existing entry in place; for type 3 only two value
	 * bytes are written and the other two keep their old content. An absent tag leaves the file
	 * unchanged.
	 */
	protected void updateTag(int ifdOffset, Region newValues, int tagToSearchFor) throws IOException {

		int currentOffset = ifdOffset;
		int tagCount = readShortAt(currentOffset);
		currentOffset += 2;
		for (int tagNum = 0; tagNum < tagCount; tagNum++) {
			int tagType = readShortAt(currentOffset);
			if (tagType == tagToSearchFor) {
				writeNextShort(newValues.type);	// Value data type
				writeNextInt(newValues.count);	// Value count
				switch (newValues.type) {
					case 3: writeNextShort(newValues.value); break; // Short
					case 4: writeNextInt(newValues.value); break; // Long
					default: writeNextInt(-1);
				}
				return;
			}
			currentOffset += 12;
		}
	}

	@Override
	public void close() throws IOException {
		// Pixel changes are written before the underlying file closes.
		flushChanges();
		super.close();
	}

	/**
	 * Decoded data is stored uncompressed: the IFD gets compression 1 and the decoded size, the
	 * strip offset points at the current end of file and the bytes are appended there, while the
	 * old strip stays in the file. Uncompressed data is overwritten in place at stripOffset.
	 */
	protected void flushChanges() throws IOException {
		if (dirty && compression == 7) {
			compression = 1;
			{
				Region compression = findTag(rawIfdOffset, TAG_COMPRESSION);
				compression.value = this.compression;
				updateTag(rawIfdOffset, compression, TAG_COMPRESSION);
				Region byteCount = findTag(rawIfdOffset, TAG_STRIP_BYTE_COUNTS);
				byteCount.value = pixels.capacity();
				updateTag(rawIfdOffset, byteCount, TAG_STRIP_BYTE_COUNTS);
				Region strip = findTag(rawIfdOffset, TAG_STRIP_OFFSETS);
				// The length is taken before writing, so the new strip starts exactly at the old
				// end of file.
				strip.value = stripOffset = (int) length();
				updateTag(rawIfdOffset, strip, TAG_STRIP_OFFSETS);

				seek(stripOffset);
				pixels.rewind();
				write(pixels.array());
			}
		} else if (dirty) {
			seek(stripOffset);
			write(pixels.array());
		}
	}

	@Override
	public void rewindPixels() {
		pixels.rewind();		
	}

	@Override
	public char getPixel(int offset, boolean preserveOffset) {

		if (!preserveOffset) {
			pixels.mark();
		}
		if (offset >= 0) {
			pixels.position(offset);
		}
		char result = pixels.getChar();
		if (!preserveOffset) {
			pixels.reset();
		}
		return result;
	}

	@Override
	public void setPixel(int offset, char value, boolean preserveOffset) {
		if (!preserveOffset) {
			pixels.mark();
		}
		if (offset >= 0) {
			pixels.position(offset);
		}
		pixels.putChar(value);
		if (!preserveOffset) {
			pixels.reset();
		}
		dirty = true;
	}

	@Override
	public char readNextPixel(boolean preserveOffset) {
		return getPixel(-1, preserveOffset);
	}

	@Override
	public void writeNextPixel(char value, boolean preserveOffset) {
		setPixel(-1, value, preserveOffset);
	}
}
