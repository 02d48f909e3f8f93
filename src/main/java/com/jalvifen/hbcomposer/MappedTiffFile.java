/*
 * Memory-maps a TIFF-structured RAW file and exposes the samples of its raw image IFD as 16-bit
 * values, as HeapTiffFile does on the heap. mapFile maps the whole file read-only or read-write,
 * reads the byte order and IFD tags, and points pixels at the strip. For uncompressed data that is
 * a slice of the mapping, so writes land in the file; for compression 7 it is a decoded copy,
 * which read-only instances move into a mapped temporary file. close() runs flushChanges, which
 * forces the mapping or, for dirty decoded data, rewrites the IFD tags and appends the decoded
 * strip.
 */
package com.jalvifen.hbcomposer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedTiffFile extends RandomAccessFile implements TiffRaster {

	protected MappedByteBuffer mapped;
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
	protected boolean dirty = false;
	/**
	 * True when the strip was compression 7 and pixels holds decoded data; compression itself is
	 * then reported as 1.
	 */
	protected boolean compressedRaw = false;
	protected boolean readOnly = true;
	protected String path;
	/**
	 * Temporary file holding decoded samples for read-only instances; its handle is closed in
	 * flushChanges.
	 */
	protected File tempFile;
	protected RandomAccessFile tempFileAccess;

	public MappedTiffFile(String filePath, String accessMode) throws FileNotFoundException {
		super(filePath, accessMode);
		this.mapFile(accessMode);
		path = filePath;
	}

	public MappedTiffFile(File file, String accessMode) throws FileNotFoundException {
		super(file, accessMode);
		this.mapFile(accessMode);
		path = file.getPath();
	}

	/**
	 * Only 'rw', in any case, maps read-write; every other mode maps read-only. Checked failures
	 * from mapping or parsing are rethrown unchanged, so the constructors declare only
	 * FileNotFoundException.
	 */
	protected void mapFile(String access) {

    	assert this.getChannel() != null;

    	try {
    		if (access.equalsIgnoreCase("rw")) {
		        mapped = this.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, this.length());
		        readOnly = false;
    		} else {
    		        mapped = this.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, this.length());
		        readOnly = true;
    		}
	    	readByteOrder();
	        readIfd();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public int getStripOffset() {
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

	public int getCompression2() {
		return this.compression;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	/**
	 * Works through the mapping's position: a negative offset continues where the last read or
	 * write stopped.
	 */
	protected int readShortAt(int offset) {

		int result;
		byte[] data = new byte[2];
		if (offset >= 0) {
			mapped.position(offset);
		}
		mapped.get(data, 0, 2);

		if (littleEndian) {
			result = ((data[1] & 0xff) << 8) | (data[0] & 0xff);
		} else {
			result = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
		}
		return result;
	}

	protected void writeShortAt(int offset, int value) {

		byte[] data = new byte[2];

		data[0] = (byte) (littleEndian ? (value & 0xff) : (value >> 8) & 0xff);
		data[1] = (byte) (littleEndian ? (value >> 8) & 0xff : (value & 0xff));
		if (offset >= 0) {
			mapped.position(offset);
		}
		mapped.put(data, 0, 2);
	}

	protected int readIntAt(int offset) {
		byte[] data = new byte[4];
		if (offset >= 0) {
			mapped.position(offset);
		}
		mapped.get(data, 0, 4);

		int result;
		if (littleEndian) {
			result = ((data[3] & 0xff) << 24) | ((data[2] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[0] & 0xff);
		} else {
			result = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		}
		return result;
	}

	protected void writeIntAt(int offset, int value) {

		byte[] data = new byte[4];

		data[0] = (byte) (littleEndian ? value & 0xff : (value >> 24) & 0xff);
		data[1] = (byte) (littleEndian ? (value >> 8) & 0xff : (value >> 16) & 0xff);
		data[2] = (byte) (littleEndian ? (value >> 16) & 0xff : (value >> 8) & 0xff);
		data[3] = (byte) (littleEndian ? (value >> 24) & 0xff : value & 0xff);
		if (offset >= 0) {
			mapped.position(offset);
		}
		mapped.put(data, 0, 4);
	}

	protected int readNextShort() {
		return readShortAt(-1);
	}

	protected void writeNextShort(int value) {
		writeShortAt(-1, value);
	}

	protected int readNextInt() {
		return readIntAt(-1);
	}

	protected void writeNextInt(int value) {
		writeIntAt(-1, value);
	}

	/**
	 * Also sets the order of mapped itself; the slices taken in readIfd get their own order there.
	 */
	void readByteOrder() {
		int endianness = readShortAt(0x00000000);
		littleEndian = endianness == 0x4949; // II (Intel)
		mapped.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
	}

	protected void readIfd() throws IOException {

		firstIfdOffset = readIntAt(0x00000004);
		rawIfdOffset = findRawIfd(firstIfdOffset);

		width = findTag(rawIfdOffset, TAG_IMAGE_WIDTH).value;
		height = findTag(rawIfdOffset, TAG_IMAGE_LENGTH).value;
		stripOffset = findTag(rawIfdOffset, TAG_STRIP_OFFSETS).value;
		stripByteCount = findTag(rawIfdOffset, TAG_STRIP_BYTE_COUNTS).value;
		bitsPerSample = findTag(rawIfdOffset, TAG_BITS_PER_SAMPLE).value;
		compression = findTag(rawIfdOffset, TAG_COMPRESSION).value;

		// Keeps the strip inside the mapping; subtracting instead of adding means a large offset
		// plus count cannot overflow int. Example: capacity 1000, offset 900 and count 200 fail
		// because 200 > 100.
		if (stripOffset < 0 || stripByteCount < 0
				|| stripOffset > mapped.capacity()
				|| stripByteCount > mapped.capacity() - stripOffset) {
			throw new IOException("Invalid strip offset or byte count: " + stripOffset + ", " + stripByteCount);
		}

		// slice() starts at the current position, so pixel offsets count from the start of the
		// strip.
		mapped.position(stripOffset);
		if (compression == 1) {
			pixels = mapped.slice().order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		} else if (compression == 7) {
			compressedRaw = true;
			// Set to 1 in memory at once because pixels now holds uncompressed samples;
			// flushChanges writes this value into the tag.
			compression = 1;
			stripByteCount = height * width * (bitsPerSample / 8);
			pixels = decodeRaw(mapped.slice()).order(ByteOrder.LITTLE_ENDIAN);
			// Read-only instances copy the decoded bytes into a temp file deleted on JVM exit and
			// map it read-only, so pixels no longer refers to the heap array.
			if (isReadOnly()) {
				tempFile = File.createTempFile("decoded", ".raw");
				tempFile.deleteOnExit();
				tempFileAccess = new RandomAccessFile(tempFile, "rw");
				tempFileAccess.write(pixels.array());
		        pixels = tempFileAccess
	    				.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, pixels.capacity())
	    				.order(ByteOrder.LITTLE_ENDIAN);
			}
		}
		pixels.rewind();
	}

	protected ByteBuffer decodeRaw(ByteBuffer mapped) {
		byte[] decodedImage = new HasselbladJPEGDecoder().decodeRAWImage(mapped, stripByteCount);
		return ByteBuffer.wrap(decodedImage);
	}

	/**
	 * With one SubIFDs entry the value field is the sub-IFD offset itself; otherwise it points to
	 * an array of 4-byte offsets, read in turn until one whose NewSubfileType is 0. Example: count
	 * 3 reads offsets at value, value + 4 and value + 8; when none matches, the last one is
	 * returned.
	 */
	protected int findRawIfd(int firstIfdOffset) {

		int result = 0;
		Region topIfdSubIfdRefs = findTag(firstIfdOffset, TAG_SUB_IFDS);
		if (topIfdSubIfdRefs.count == 1) {
			result = topIfdSubIfdRefs.value;
		} else {
			for (int subIfdNum = 0; subIfdNum < topIfdSubIfdRefs.count; subIfdNum++) {
				result = readIntAt(topIfdSubIfdRefs.value + 4 * subIfdNum);
				if (findTag(result, TAG_NEW_SUBFILE_TYPE).value == 0x0000) {
					break;
				}
			}
		}
		assert result != 0x0000;
		return result;
	}

	/**
	 * Walks 12-byte entries of tag, type, count and value; after the tag, reads continue in order,
	 * the value being read as a short for type 3 and an int for type 4, else -1. Returns null when
	 * the tag is absent.
	 */
	protected Region findTag(int ifdOffset, int tagToSearchFor) {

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
	 * Overwrites type, count and value of the matching entry in the mapping; a type 3 value writes
	 * only two bytes. An absent tag changes nothing.
	 */
	protected void updateTag(int ifdOffset, Region newValues, int tagToSearchFor) {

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
		flushChanges();
		super.close();
	}

	/**
	 * Dirty decoded data is appended at the end of the file: the tags are set to compression 1,
	 * the decoded size and the old file length as offset, the mapping is forced so those header
	 * bytes reach the file, then the file is extended and the pixels written through
	 * RandomAccessFile. Uncompressed data already lives in the mapping, so forcing it is enough.
	 */
	protected void flushChanges() {
		try {
			if (compressedRaw) {
				if (dirty) {
					Region compression = findTag(rawIfdOffset, TAG_COMPRESSION);
					compression.value = this.compression;
					updateTag(rawIfdOffset, compression, TAG_COMPRESSION);
					Region byteCount = findTag(rawIfdOffset, TAG_STRIP_BYTE_COUNTS);
					byteCount.value = pixels.capacity();
					updateTag(rawIfdOffset, byteCount, TAG_STRIP_BYTE_COUNTS);
					Region strip = findTag(rawIfdOffset, TAG_STRIP_OFFSETS);
					strip.value = stripOffset = (int) this.length();
					updateTag(rawIfdOffset, strip, TAG_STRIP_OFFSETS);
	
					mapped.force();
					this.setLength(stripOffset + pixels.capacity());
					this.seek(stripOffset);
					pixels.rewind();
					this.write(pixels.array());
					dirty = false; // super.close() closes the channel, which calls close() once more
				} else if (isReadOnly() && (tempFileAccess != null)) {
					tempFileAccess.close();
				}
			} else { // raw file is not encoded: flush pending buffer changes to the mapped file
				mapped.force();		
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Swaps the two bytes of every 16-bit sample in place, e.g. 0x12 0x34 becomes 0x34 0x12; each
	 * pass reads a pair, resets to the mark and writes it back reversed, so the position advances
	 * by two.
	 */
	void swapByteOrder() {
		pixels.rewind();
		for (int i = 0; i < pixels.capacity(); i += 2) {
			pixels.mark();
			
			byte swap1 = pixels.get();
			byte swap2 = pixels.get();
			
			pixels.reset();
			pixels.put(swap2);
			pixels.put(swap1);			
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
		char result = offset >= 0 ? pixels.getChar(offset) : pixels.getChar();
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
			pixels.putChar(offset, value);
		} else {
			pixels.putChar(value);
		}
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

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
