/*
 * Opens a TIFF-structured image file, reads its byte order from the header, follows the first
 * IFD's sub-IFD pointer to get dimensions, strip location, bit depth and compression, and loads
 * that strip into a ByteBuffer. Compression 1 strips are wrapped as stored in file byte order,
 * while compression 7 strips go through HasselbladJPEGDecoder and come back little-endian. Callers
 * read and write 16-bit chars through getChar and putChar, and any write marks the file dirty so
 * that close writes the buffer back. The constructors run init, where readByteOrder must come
 * first because every readShort and readInt depends on littleEndian.
 */
package com.jalvifen.hbcomposer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HasselbladStreamFile extends BufferedRandomFile implements ImageAccess {
	
	/**
	 * Holds the strip's pixel bytes, and its position is the cursor for the relative getChar and
	 * putChar calls.
	 */
	private ByteBuffer imageBuffer;     
	private BufferedImage preview;
	private int subIfdOffset = 0;
	private int firstIfdOffset = 0;
	private int stripOffset = 0;
	private int stripByteCount = 0;
	private int width = 0;
	private int height = 0;
	private int bitsPerSample = 0;
	private int compression = 0;
	private boolean littleEndian = true;
	/**
	 * Set by every putChar; close writes the buffer back only when this is true.
	 */
	private boolean dirty = false;
	private long fileLength = 0;

	public HasselbladStreamFile(String path, String mode) {
		super(path, mode);	
		// The length is taken before init because loadImage checks the strip against it.
		this.fileLength = new File(path).length();
		init();
	}
	
	public HasselbladStreamFile(File file, String mode) {
		super(file, mode);	
		this.fileLength = file.length();
		init();
	}
	
	private void init() {
		readByteOrder();		
		loadImage();
	}
	
	private long getStripOffset() {
		return stripOffset;
	}
	
	@Override
	public final int getStripByteCount() {
		return stripByteCount;
	}
	
	private boolean isLittleEndian() {
		return littleEndian;
	}
	
	@Override
	public final int getWidth() {
		return width;
	}
	
	@Override
	public final int getHeight() {
		return height;
	}
	
	@Override
	public final int getBitsPerSample() {
		return bitsPerSample;
	}
	
	private int getCompression() {
		return compression;
	}
	
	/**
	 * A negative offset reads at the current file position. For example, bytes 0x34 0x12 give
	 * 0x1234 when little-endian and 0x3412 otherwise.
	 */
	private int readShort(int offset) {
		byte[] buffer = new byte[2];
		if (offset >= 0) this.seek(offset);
		readInto(buffer, 0, 2);
		if (this.littleEndian)
			return ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);
		else
			return ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
	}
	
	private void writeShort(int offset, int data) {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) ((this.littleEndian) ? (data & 0xff) : ((data >> 8) & 0xff));
		buffer[1] = (byte) ((this.littleEndian) ? ((data >> 8) & 0xff) : (data & 0xff));
		this.write(buffer, 0, 2);
	}
	
	/**
	 * Uses the same offset rule as readShort; little-endian bytes 0x78 0x56 0x34 0x12 give
	 * 0x12345678.
	 */
	private int readInt(int offset) {
		byte[] buffer = new byte[4];
		if (offset >= 0) this.seek(offset);
		readInto(buffer, 0, 4);
		if (this.littleEndian)
			return ((buffer[3] & 0xff) << 24) | ((buffer[2] & 0xff) << 16) |
					((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);
		else
			return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) |
				((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);		
	}
	
	private void writeInt(int offset, int data) {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) ((this.littleEndian) ? (data & 0xff) : ((data >>> 24)));
		buffer[1] = (byte) ((this.littleEndian) ? ((data >> 8) & 0xff) : ((data >> 16) & 0xff));
		buffer[2] = (byte) ((this.littleEndian) ? ((data >> 16) & 0xff) : ((data >> 8) & 0xff));
		buffer[3] = (byte) ((this.littleEndian) ? (data >>> 24) : (data & 0xff));
		this.write(buffer, 0, 4);		
	}
	
	private int readNextShort() {
		return readShort(-1);
	}
	
	/**
	 * Writes at the current file position, so writeEntry relies on the preceding readShort having
	 * left the pointer just past the tag.
	 */
	private void writeNextShort(int data) {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) ((this.littleEndian) ? (data & 0xff) : ((data >> 8) & 0xff));
		buffer[1] = (byte) ((this.littleEndian) ? ((data >> 8) & 0xff) : (data & 0xff));		
		this.write(buffer, 0, 2);
	}
	
	public final int readNextInt() {
		return readInt(-1);
	}

	/**
	 * Byte order mirrors readInt, so a value written here reads back unchanged.
	 */
	private void writeNextInt(int data) {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) ((this.littleEndian) ? (data & 0xff) : ((data >>> 24)));
		buffer[1] = (byte) ((this.littleEndian) ? ((data >> 8) & 0xff) : ((data >> 16) & 0xff));
		buffer[2] = (byte) ((this.littleEndian) ? ((data >> 16) & 0xff) : ((data >> 8) & 0xff));
		buffer[3] = (byte) ((this.littleEndian) ? (data >>> 24) : (data & 0xff));
		this.write(buffer, 0, 4);		
	}

	private void readByteOrder() {
		// 0x4949 is the "II" marker; any other value is treated as big-endian.
		this.littleEndian = (readShort(0) == 0x4949) ? true : false;
	}

	private void loadImage() {
		// Header bytes 4 to 7 hold the offset of the first IFD.
		this.firstIfdOffset = readInt(4);
		this.subIfdOffset = findSubIfd(this.firstIfdOffset);
		this.width = findEntry(this.subIfdOffset, TAG_IMAGE_WIDTH).value;
		this.height = findEntry(this.subIfdOffset, TAG_IMAGE_LENGTH).value;
		this.stripOffset = findEntry(this.subIfdOffset, TAG_STRIP_OFFSETS).value;		
		this.stripByteCount = findEntry(this.subIfdOffset, TAG_STRIP_BYTE_COUNTS).value;
		this.bitsPerSample = findEntry(this.subIfdOffset, TAG_BITS_PER_SAMPLE).value;
		this.compression = findEntry(this.subIfdOffset, TAG_COMPRESSION).value;	
		// The sum is done in long so a large offset plus count cannot wrap around; for example,
		// 2,000,000,000 + 500,000,000 would overflow an int.
		if (this.stripOffset < 0 || this.stripByteCount < 0
				|| (long) this.stripOffset + this.stripByteCount > this.fileLength) {
			throw new IllegalArgumentException("Strip extends beyond end of file");
		}
		this.seek(this.stripOffset);
		byte[] buffer = new byte[this.stripByteCount];
		this.readInto(buffer);
		if (this.compression == 1) {					
			this.imageBuffer = ByteBuffer.wrap(buffer).order((this.littleEndian) ?
					ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);				
		} else if (this.compression == 7) {
			// This must be set before decodeRaw, which sizes its output from it; for example, 100
			// × 50 pixels at 16 bits gives 10,000 bytes.
			this.stripByteCount = this.height * this.width * (this.bitsPerSample / 8);
			this.imageBuffer = decodeRaw(ByteBuffer.wrap(buffer)).order(ByteOrder.LITTLE_ENDIAN);			
		}
		// Rewinding lets relative reads start at the first pixel.
		this.imageBuffer.rewind();
	}
	
	private ByteBuffer decodeRaw(ByteBuffer in) {	
		HasselbladJPEGDecoder decoder = new HasselbladJPEGDecoder();
		byte[] buffer = decoder.decodeRAWImage(in, this.stripByteCount);
		return ByteBuffer.wrap(buffer);
	}
	
	protected int findSubIfd(int ifdOffset) {
		return findTagValue(ifdOffset, TAG_SUB_IFDS);
	}

	@Override
	public final ByteBuffer getImageBuffer() {
		return imageBuffer;
	}
	
	/**
	 * An IFD is a 2-byte entry count followed by 12-byte entries laid out as tag (2), type (2),
	 * count (4) and value (4). The method returns the 4-byte field at +8 of the matching entry, or
	 * -1 if the tag is absent.
	 */
	protected final int findTagValue(int ifdOffset, int tag) {
		int position = ifdOffset;
		int nEntries = readShort(position);
		position += 2;
		for (int i = 0; i < nEntries; i++) {
			if (readShort(position) == tag) {
				return readInt(position + 8);
			}
			position += 12;
		}
		return -1;
	}
	
	/**
	 * After readShort reads the tag, the file pointer sits at the type field, so the next reads
	 * fetch type, count and value in order. A type 3 value is read as 2 bytes and a type 4 value
	 * as 4 bytes; any other type gives -1. The method returns null when the tag is not found.
	 */
	private TagEntry findEntry(int offset, int tag) {
		TagEntry entry = new TagEntry();
		int position = offset;
		int err = -1;
		int nEntries = readShort(position);
		position += 2;
		for (int i = 0; i < nEntries; i++) {
			if (readShort(position) == tag) {
				entry.tag = tag;
				entry.type = readNextShort();
				entry.count = readNextInt();
				entry.value = (entry.type == 3) ?
					readNextShort() : ((entry.type == 4) ? readNextInt() : -1);
				err = 0;
				break;
			}
			position += 12;
		}
		return (err == 0) ? entry : null;
	}
	
	/**
	 * Overwrites the matching entry's type, count and value in place. A type 3 value writes only 2
	 * bytes, so the rest of the 4-byte value field keeps its old contents.
	 */
	private void writeEntry(int offset, TagEntry entry, int tag) {
		int position = offset;
		int nEntries = readShort(position);
		position += 2;
		for (int i = 0; i < nEntries; i++) {
			if (readShort(position) == tag) {
				writeNextShort(entry.type);
				writeNextInt(entry.count);
				switch (entry.type) {
					case 3: {
						writeNextShort(entry.value);
						break;
					}
					
					case 4: {
						writeNextInt(entry.value);
						break;
					}
					
					default: {
						writeNextInt(-1);
						break;
					}
				}
				break;
			}
			position += 12;
		}  
	}

	@Override
	public void close() {
		// Decoded data is larger than the compressed strip it came from. The tags are therefore
		// switched to compression 1 with the decoded byte count before the data is appended.
		if (this.dirty && this.compression == 7) {
			this.compression = 1;
			TagEntry compressionEntry = findEntry(this.subIfdOffset, TAG_COMPRESSION);
			compressionEntry.value = 1;
			writeEntry(this.subIfdOffset, compressionEntry, TAG_COMPRESSION);
			TagEntry stripByteCountEntry = findEntry(this.subIfdOffset, TAG_STRIP_BYTE_COUNTS);
			// The capacity is the decoded size that was computed in loadImage.
			stripByteCountEntry.value = this.imageBuffer.capacity();
			writeEntry(this.subIfdOffset, stripByteCountEntry, TAG_STRIP_BYTE_COUNTS);
			// The decoded data goes at the end of the file, where it overwrites nothing
			this.stripOffset = (int) this.fileLength;
			TagEntry stripOffsetEntry = findEntry(this.subIfdOffset, TAG_STRIP_OFFSETS);
			stripOffsetEntry.value = this.stripOffset;
			writeEntry(this.subIfdOffset, stripOffsetEntry, TAG_STRIP_OFFSETS);
			this.seek(this.stripOffset);
			this.imageBuffer.rewind();
			this.write(this.imageBuffer.array());					
		} else if (this.dirty) {
			this.seek(this.stripOffset);
			this.imageBuffer.rewind();
			this.write(this.imageBuffer.array());
		}
		// The parent close runs only after every pending write, so the writes still have an open
		// file.
		super.close();
	}

	@Override
	public final Double applyProcessorIfWritable() {
		return null;
	}
	
	private void flushChanges() {
		if (this.dirty && this.compression == 7) {
			this.compression = 1;
			TagEntry compressionEntry = findEntry(this.subIfdOffset, TAG_COMPRESSION);
			compressionEntry.value = 1;
			writeEntry(this.subIfdOffset, compressionEntry, TAG_COMPRESSION);
			TagEntry stripByteCountEntry = findEntry(this.subIfdOffset, TAG_STRIP_BYTE_COUNTS);
			stripByteCountEntry.value = this.imageBuffer.capacity();
			writeEntry(this.subIfdOffset, stripByteCountEntry, TAG_STRIP_BYTE_COUNTS);
			this.seek(this.stripOffset);
			this.imageBuffer.rewind();
			this.write(this.imageBuffer.array());					
		}
	}
	
	@Override
	public final void rewindImage() {
		this.imageBuffer.rewind();
	}
	
	/**
	 * A non-negative index is an absolute byte index and leaves the position alone. A negative
	 * index reads at the position and advances it by 2 only when persistPosition is true;
	 * otherwise mark and reset restore it, which replaces any earlier mark.
	 */
	@Override
	public final char getChar(int index, boolean persistPosition) {
		if (index >= 0) {
			return this.imageBuffer.getChar(index);
		}
		if (!persistPosition)
			this.imageBuffer.mark();
		char value = this.imageBuffer.getChar();
		if (!persistPosition)
			this.imageBuffer.reset();
		return value;
	}	
	
	@Override
	public final void putChar(int index, char value, boolean persistPosition) {
		if (index >= 0) {
			this.imageBuffer.putChar(index, value);
			this.dirty = true;
			return;
		}
		if (!persistPosition)
			this.imageBuffer.mark();
		this.imageBuffer.putChar(value);		
		if (!persistPosition)
			this.imageBuffer.reset();
		this.dirty = true;
	}
	
	@Override
	public final char getChar(boolean persistPosition) {
		return getChar(-1, persistPosition);
	}

	@Override
	public final void putChar(char value, boolean persistPosition) {
		putChar(-1, value, persistPosition);		
	}
}
