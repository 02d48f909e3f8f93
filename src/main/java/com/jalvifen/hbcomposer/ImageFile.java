/*
 * Memory-maps a TIFF-structured raw file and exposes its main image as 16-bit samples.
 * Construction maps the whole file, takes the byte order from the header, then walks from the
 * first IFD to a SubIFD and reads the dimensions, strip location, crop and levels from its tags.
 * An uncompressed strip is shown as a slice of the mapping. A strip with compression 7 is decoded
 * into a heap buffer, which is copied to a temporary file when the file is read-only. Sample
 * writes set a dirty flag that close uses to decide whether to rewrite the header and append the
 * decoded data.
 */
package com.jalvifen.hbcomposer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class ImageFile extends RandomAccessFile implements ImageAccess {
	/**
	 * Covers the whole file from offset 0. Every header read and write moves its position, so the
	 * "next" helpers depend on where the previous call left it.
	 */
	protected MappedByteBuffer mappedBuffer;
	/**
	 * All three load paths set this to little-endian order, whatever the file's own byte order. It
	 * is a slice of the mapping, a heap buffer holding decoded bytes, or a read-only mapping of
	 * the temporary file.
	 */
	private ByteBuffer imageData;     
	private BufferedImage preview;
	private int subIfdOffset = 0;
	private int firstIfdOffset = 0;
	private int stripOffset = 0;
	private int stripByteCount = 0;
	private int width = 0;
	private int height = 0;
	private int cropX = 0;
	private int cropY = 0; 
	private int cropWidth = 0;
	private int cropHeight = 0;
	protected int whiteLevel = 0;
	protected int blackLevel = 0;
	private int bitsPerSample = 0;
	private int compression = 0;
	private boolean littleEndian = true;
	/**
	 * Set by every putChar and by the processor methods. When the strip was decoded, close writes
	 * it back to the file only if this is set.
	 */
	private boolean dirty = false;
	/**
	 * Set once a compression-7 strip has been decoded. close and flushChanges then update the
	 * header and write the strip, instead of only forcing the mapping.
	 */
	private boolean compressedData = false;
	private boolean readOnly = true; 	
	private String fileName;
	private File tempFile;
	private RandomAccessFile tempAccessFile;
	private LccCorrector processor = null;

	/**
	 * super must open the file first, because mapFile needs its channel and length.
	 */
	public ImageFile(String path, String mode) throws FileNotFoundException {
		super(path, mode);	
		mapFile(mode);
		this.fileName = path;
	}
	
	public ImageFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);	
		mapFile(mode);
		this.fileName = file.getPath();
	}
	
	private void mapFile(String mode) {		
		assert this.getChannel() != null;
		try {
			// Only mode "rw", in any case, gets a writable mapping. Every other mode, "rws" and
			// "rwd" included, is mapped read-only.
			if (mode.equalsIgnoreCase("rw")) {				
				this.mappedBuffer = getChannel().map(FileChannel.MapMode.READ_WRITE, 0, this.length());
				this.readOnly = false;
			}
			else {
				this.mappedBuffer = getChannel().map(FileChannel.MapMode.READ_ONLY, 0, this.length());
				this.readOnly = true;
			}		
			// The byte order must be set before loadImage, because every read helper assembles
			// bytes according to littleEndian.
			readByteOrder();		
			loadImage();
		}
		catch (Throwable t) {
			// Passes checked exceptions out of the constructor without declaring them.
			throw sneakyThrow(t);
		}
	}
	
	private int getStripOffset() {
		return stripOffset;
	}
	
	private LccCorrector getProcessor() {
		return this.processor;
	}
	
	public final void setProcessor(LccCorrector processor) {
		this.processor = processor;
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
	
	private boolean isReadOnly() {
		return this.readOnly;
	}
	
	public final int getCropX() {
		return this.cropX;
	}
	
	public final int getCropY() {
		return this.cropY;
	}
	
	public final int getCropWidth() {
		return this.cropWidth;
	}
	
	public final int getCropHeight() {
		return this.cropHeight;
	}
	
	private int readShort(int offset) {
		byte[] buffer = new byte[2];
		// A negative offset reads at the current position. For example, little-endian bytes 0x34
		// 0x12 give 0x1234.
		if (offset >= 0) mappedBuffer.position(offset);
		mappedBuffer.get(buffer, 0, 2);
		if (this.littleEndian)
			return ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);
		else
			return ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
	}
	
	private int readUnsignedByte(int position) {
		byte[] buffer = new byte[1];
		mappedBuffer.get(buffer, 0, 1);
		return buffer[0] & 0xff;
	}
	
	private int readNextByte() {
		byte[] buffer = new byte[1];
		this.mappedBuffer.get(buffer, 0, 1);
		return buffer[0] & 0xff;
	}
	
	private void writeByte(int offset, int data) {
		byte[] buffer = new byte[1];
		buffer[0] = (byte) data;
		if (offset >= 0) this.mappedBuffer.position(offset);
		this.mappedBuffer.put(buffer, 0, 1);
	}
	
	private void writeShort(int offset, int data) {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) ((this.littleEndian) ? (data & 0xff) : ((data >> 8) & 0xff));
		buffer[1] = (byte) ((this.littleEndian) ? ((data >> 8) & 0xff) : (data & 0xff));
		this.mappedBuffer.put(buffer, 0, 2);
	}
	
	private int readInt(int offset) {
		byte[] buffer = new byte[4];
		if (offset >= 0) this.mappedBuffer.position(offset);
		this.mappedBuffer.get(buffer, 0, 4);
		// Values of 2^31 and above come back negative, because the result is an int.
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
		this.mappedBuffer.put(buffer, 0, 4);		
	}
	
	private int readNextShort() {
		return readShort(-1);
	}
	
	/**
	 * Writes at the current position. writeEntry calls it right after reading a tag number, so it
	 * overwrites that entry's type field.
	 */
	private void writeNextShort(int data) {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) ((this.littleEndian) ? (data & 0xff) : ((data >> 8) & 0xff));
		buffer[1] = (byte) ((this.littleEndian) ? ((data >> 8) & 0xff) : (data & 0xff));		
		this.mappedBuffer.put(buffer, 0, 2);
	}
	
	protected final int readNextInt() {
		return readInt(-1);
	}

	private void writeNextInt(int data) {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) ((this.littleEndian) ? (data & 0xff) : ((data >>> 24)));
		buffer[1] = (byte) ((this.littleEndian) ? ((data >> 8) & 0xff) : ((data >> 16) & 0xff));
		buffer[2] = (byte) ((this.littleEndian) ? ((data >> 16) & 0xff) : ((data >> 8) & 0xff));
		buffer[3] = (byte) ((this.littleEndian) ? (data >>> 24) : (data & 0xff));
		this.mappedBuffer.put(buffer, 0, 4);		
	}

	private void readByteOrder() {
		// The TIFF marker 0x4949 means little-endian. Any other value is treated as big-endian.
		// The buffer order only affects its typed getters, because the helpers assemble bytes by
		// hand.
		this.littleEndian = (readShort(0) == 0x4949) ? true : false;
		this.mappedBuffer.order((this.littleEndian) ? 
				ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
	}

	private void loadImage() {
		try {
			// Offset 4 of the TIFF header holds the offset of the first IFD.
			this.firstIfdOffset = readInt(4);
			this.subIfdOffset = readSubIfdOffset(this.firstIfdOffset);
			this.width = findEntry(this.subIfdOffset, TAG_IMAGE_WIDTH).value;
			this.height = findEntry(this.subIfdOffset, TAG_IMAGE_LENGTH).value;
			this.stripOffset = findEntry(this.subIfdOffset, TAG_STRIP_OFFSETS).value;		
			this.stripByteCount = findEntry(this.subIfdOffset, TAG_STRIP_BYTE_COUNTS).value;
			this.bitsPerSample = findEntry(this.subIfdOffset, TAG_BITS_PER_SAMPLE).value;
			this.compression = findEntry(this.subIfdOffset, TAG_COMPRESSION).value;	
			TagEntry cropOrigin = findEntry(this.subIfdOffset, TAG_DEFAULT_CROP_ORIGIN); 	
			this.cropX = cropValue(cropOrigin, 0);
			this.cropY = cropValue(cropOrigin, 1);
			TagEntry cropSize = findEntry(this.subIfdOffset, TAG_DEFAULT_CROP_SIZE);
			this.cropWidth = cropValue(cropSize, 0);
			this.cropHeight = cropValue(cropSize, 1);		
			int cfaBlackLevelOffset = findEntry(this.subIfdOffset, TAG_BLACK_LEVEL).value;
			// The tag points to a RATIONAL, and integer division truncates it. For example, 4096/4
			// gives a black level of 1024.
			this.blackLevel = readInt(cfaBlackLevelOffset) / readInt(cfaBlackLevelOffset + 4);
			this.whiteLevel = findEntry(this.subIfdOffset, TAG_WHITE_LEVEL).value;			
			this.mappedBuffer.position(this.stripOffset);
			if (this.compression == 1) {
				// The limit is narrowed for a moment so that the slice covers exactly
				// stripByteCount bytes. It is then restored so that later header reads past the
				// strip still work.
				int orig = this.mappedBuffer.limit();				
				this.mappedBuffer.limit(this.stripOffset + this.stripByteCount);				
				this.imageData = this.mappedBuffer.slice().order(ByteOrder.LITTLE_ENDIAN);				
				this.mappedBuffer.limit(orig);				
			}
			else if (this.compression == 7) {
				this.compressedData = true;
				// Recorded as 1 so that close writes "uncompressed" into the header once the
				// decoded data has been appended.
				this.compression = 1;
				// This is the decoded size, which decodeRaw passes to the decoder. For example,
				// 100 by 50 pixels at 16 bits gives 10000 bytes.
				this.stripByteCount = this.width * this.height * (this.bitsPerSample / 8);
				// The strip is JPEG-compressed
				this.imageData = decodeRaw(this.mappedBuffer.slice()).order(ByteOrder.LITTLE_ENDIAN);
				// Create a temporary random access file to store the
				// uncompressed image data in the event the original file
				// has been opened in read only mode
				if (this.readOnly) {
					this.tempFile = File.createTempFile("decoded", ".raw");
					this.tempFile.deleteOnExit();
					this.tempAccessFile = new RandomAccessFile(this.tempFile, "rw");
					this.tempAccessFile.write(this.imageData.array());
					// The mapping is read-only, so any putChar on such a file throws
					// ReadOnlyBufferException.
					this.imageData = this.tempAccessFile
							.getChannel().map(FileChannel.MapMode.READ_ONLY,
									0, this.imageData.capacity()).
										order(ByteOrder.LITTLE_ENDIAN);
				}
			}
			// Sample reads start at the first sample.
			this.imageData.rewind();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	private void writeSecretKey() {
		// Works only in writable mode. 16 random bytes become 32 uppercase hex characters. The
		// whole string is written at the offset of the tag in the second lookup, and its last 16
		// characters at the offset of the tag 0xc65d. Each write's length is that tag's count.
		if (!this.readOnly) {
			TagEntry secretKeyTagEntry = findEntry(this.firstIfdOffset, 0xc65d);
			TagEntry privateTagEntry = findEntry(findEntry(this.firstIfdOffset, 0x8769).value, 0xa420);
			byte[] secretKeyArray = new byte[16];
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(secretKeyArray);
			StringBuilder sb = new StringBuilder(32);
			for (byte b : secretKeyArray) sb.append(String.format("%02X", b));
			String masterPassword = sb.toString();			
			String secretKey = masterPassword.substring(16);
			byte[] buffer = new byte[33];
			System.arraycopy(masterPassword.getBytes(StandardCharsets.US_ASCII), 0, buffer, 0, 32);
			// Overwrite old key
			this.mappedBuffer.position(privateTagEntry.value);
			this.mappedBuffer.put(buffer, 0, privateTagEntry.count);
			// Write the second half of the new key back to the file
			byte[] skArray = secretKey.getBytes(StandardCharsets.US_ASCII);
			this.mappedBuffer.position(secretKeyTagEntry.value);
			this.mappedBuffer.put(skArray, 0, secretKeyTagEntry.count);
			// Set dirty flag
			this.dirty = true;
		}
	}
	
	private ByteBuffer decodeRaw(ByteBuffer in) {	
		HasselbladJPEGDecoder decoder = new HasselbladJPEGDecoder();
		byte[] buffer = decoder.decodeRAWImage(in, this.stripByteCount);
		return ByteBuffer.wrap(buffer);
	}
	
	// Returns the first SubIFD whose NewSubfileType is 0
	protected int readSubIfdOffset(int offset) {
		int subIfdOffset = 0;
		TagEntry subIfdsEntry;
		// With a count of 1, the value is the SubIFD offset itself. Otherwise the value points to
		// an array of 4-byte offsets. For example, a count of 3 at 0x2000 reads 0x2000, 0x2004 and
		// 0x2008 and stops at the first with subfile type 0, or keeps the last one examined.
		if ((subIfdsEntry = findEntry(offset, TAG_SUB_IFDS)).count != 1) {
			for (int i = 0; i < subIfdsEntry.count; i++) {
			subIfdOffset = readInt(subIfdsEntry.value + 4 * i);
			if (findEntry(subIfdOffset, TAG_NEW_SUBFILE_TYPE).value == 0)
				break;
			}
		}
		else
			subIfdOffset = subIfdsEntry.value;
		assert(subIfdOffset != 0);
		return subIfdOffset;
	}

	@Override
	public final ByteBuffer getImageBuffer() {
		return imageData;
	}
	
	/**
	 * An IFD is a 2-byte entry count followed by 12-byte entries: tag (2), type (2), count (4),
	 * and value or offset (4). Returns null when the tag is absent.
	 */
	protected final TagEntry findEntry(int offset, int tag) {
		TagEntry entry = new TagEntry();
		int position = offset;
		int err = -1;
		int nEntries = readShort(position);
		position += 2;
		for (int i = 0; i < nEntries; i++) {
			if (readShort(position) == tag) {
				entry.tag = tag;
				// readShort left the position just past the tag, so the next reads give type,
				// count and value in turn.
				entry.type = readNextShort();
				entry.count = readNextInt();
				// Values of more than 4 bytes are stored at an offset
				if (entry.count > 4 || (entry.type == 3 && entry.count > 2)
						|| (entry.type == 4 && entry.count > 1) || entry.type == 5) {					
					entry.value = readNextInt();
				}
				else {
					if (entry.count > 0) {
						if (entry.type == 1)
							entry.value = readNextByte();
						else if (entry.type == 3)
							entry.value = readNextShort();
						else if (entry.type == 4 || entry.type == 5)
							entry.value = readNextInt();
						else
							entry.value = -1;
					}
					// Small inline values are unpacked into value to value4. For example, type 3
					// with a count of 2 gives two shorts, in value and value2.
					if (entry.count > 1)
						if (entry.type == 1)
							entry.value2 = readNextByte();
						else if (entry.type == 3)
							entry.value2 = readNextShort();
						else if (entry.type == 4 || entry.type == 5)
							entry.value2 = readNextInt();
						else
							entry.value2 = -1;
					if (entry.count > 2)
						if (entry.type == 1)
							entry.value3 = readNextByte();
						else if (entry.type == 3)
							entry.value3 = readNextShort();
						else if (entry.type == 4 || entry.type == 5)
							entry.value3 = readNextInt();
						else
							entry.value3 = -1;
					if (entry.count > 3)
						if (entry.type == 1)
							entry.value4 = readNextByte();
						else if (entry.type == 3)
							entry.value4 = readNextShort();
						else if (entry.type == 4 || entry.type == 5)
							entry.value4 = readNextInt();
						else
							entry.value4 = -1;
				}
				err = 0;
				break;
			}
			position += 12;
		}
		return (err == 0) ? entry : null;
	}
	
	// Returns value i (0 or 1) of a crop tag: two LONGs or RATIONALs are read at the tag's offset
	private int cropValue(TagEntry entry, int i) {
		// A count-2 LONG pair is 8 bytes, so findEntry kept an offset. Element i lies at offset +
		// 4i.
		if (entry.type == 4)
			return readInt(entry.value + 4 * i);
		// Each RATIONAL takes 8 bytes, and the result is truncated. For example, 6000/2 gives
		// 3000.
		if (entry.type == 5)
			return readInt(entry.value + 8 * i) / readInt(entry.value + 8 * i + 4);
		// SHORT pairs fit inline and were already unpacked.
		return (i == 0) ? entry.value : entry.value2;
	}
	
	/**
	 * Rewrites the type, count and value field of the first entry with that tag, in place. Type 3
	 * writes only 2 bytes of the value field, and types other than 3 and 4 write -1. Nothing is
	 * written if the tag is absent.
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
		// Key rewriting is the same as in writeSecretKey, and it also marks the file dirty.
		if (!this.readOnly) {
			// Replace the stored keys with random ones
			TagEntry secretKeyTagEntry = findEntry(this.firstIfdOffset, 0xc65d);
			TagEntry privateTagEntry = findEntry(findEntry(this.firstIfdOffset, 0x8769).value, 0xa420);
			byte[] secretKeyArray = new byte[16];
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(secretKeyArray);
			StringBuilder sb = new StringBuilder(32);
			for (byte b : secretKeyArray) sb.append(String.format("%02X", b));
			String masterPassword = sb.toString();			
			String secretKey = masterPassword.substring(16);
			byte[] buffer = new byte[33];
			System.arraycopy(masterPassword.getBytes(StandardCharsets.US_ASCII), 0, buffer, 0, 32);
			// Overwrite old key
			this.mappedBuffer.position(privateTagEntry.value);
			this.mappedBuffer.put(buffer, 0, privateTagEntry.count);
			// Write the second half of the new key back to the file
			byte[] skArray = secretKey.getBytes(StandardCharsets.US_ASCII);
			this.mappedBuffer.position(secretKeyTagEntry.value);
			this.mappedBuffer.put(skArray, 0, secretKeyTagEntry.count);
			// Set dirty flag
			this.dirty = true;
		}
		if (this.compressedData) {
			if (this.dirty) {
				try {
					// Update compression parameter in TIFF/EXIF header
					TagEntry compressionEntry = findEntry(this.subIfdOffset, TAG_COMPRESSION);
					compressionEntry.value = this.compression;
					writeEntry(this.subIfdOffset, compressionEntry, TAG_COMPRESSION);
					// Update strip byte count (uncompressed data size)
					TagEntry stripByteCountEntry = findEntry(this.subIfdOffset, TAG_STRIP_BYTE_COUNTS);
					// capacity is the decoded byte size, not the compressed size.
					stripByteCountEntry.value = this.imageData.capacity();
					writeEntry(this.subIfdOffset, stripByteCountEntry, TAG_STRIP_BYTE_COUNTS);
					// The uncompressed data goes at the end of the file, where it overwrites nothing
					this.stripOffset = (int) this.length();
					TagEntry stripOffsetEntry = findEntry(this.subIfdOffset, TAG_STRIP_OFFSETS);
					stripOffsetEntry.value = this.stripOffset;
					writeEntry(this.subIfdOffset, stripOffsetEntry, TAG_STRIP_OFFSETS);
					// Sync
					this.mappedBuffer.force();
					// Write the uncompressed data
					this.setLength(this.stripOffset + this.imageData.capacity());
					this.seek(this.stripOffset);
					this.imageData.rewind();
					// In writable mode imageData still wraps the decoded heap array, so array() is
					// available.
					this.write(this.imageData.array());
				}
				catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}
			else if (this.readOnly && this.tempAccessFile != null) {
				try {
					this.tempAccessFile.close();
				}
				catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}
		}
		else {
			// Uncompressed writes went straight into the mapping, so forcing it is enough.
			this.mappedBuffer.force();
		}
		try {
			// The file is closed last, after all writes through it are done.
			super.close();
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Replaces the samples with the processor's output and returns its auto gain. It returns null
	 * when no processor is set.
	 */
	private Double applyProcessor() {
		Double result = null;
		if (this.processor != null) {
			ByteBuffer output = this.processor.applyCorrection(this.imageData, this.whiteLevel, this.blackLevel);
			result = this.processor.getAutoGain();			
			this.imageData.rewind();
			// put copies from the output's current position into imageData from its start.
			this.imageData.put(output);
			this.dirty = true;
		}
		return result;
	}
	
	@Override
	public final Double applyProcessorIfWritable() {
		Double result = null;
		if (!this.readOnly) {
			if (this.processor != null) {
				ByteBuffer b = this.processor.applyCorrection(this.imageData, this.whiteLevel, this.blackLevel);
				result = this.processor.getAutoGain();	
				this.imageData.rewind();
				this.imageData.put(b);
				this.dirty = true;
			}
		}
		return result;
	}
	
	/**
	 * Like the write-back in close, but the strip stays at its current offset. The file length
	 * becomes stripOffset plus the decoded size.
	 */
	private void flushChanges() {
		if (this.compressedData) {
			if (dirty) {
				try {
					// Update compression parameter in TIFF/EXIF header
					TagEntry compressionEntry = findEntry(this.subIfdOffset, TAG_COMPRESSION);
					compressionEntry.value = this.compression;
					writeEntry(this.subIfdOffset, compressionEntry, TAG_COMPRESSION);
					// Update strip byte count (uncompressed data size)
					TagEntry stripByteCountEntry = findEntry(this.subIfdOffset, TAG_STRIP_BYTE_COUNTS);
					stripByteCountEntry.value = this.imageData.capacity();
					writeEntry(this.subIfdOffset, stripByteCountEntry, TAG_STRIP_BYTE_COUNTS);
					// Sync 
					this.mappedBuffer.force();
					// Write changes
					this.setLength(this.stripOffset + this.imageData.capacity());
					this.seek(this.stripOffset);
					this.imageData.rewind();
					this.write(this.imageData.array());
				}
				catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}
			else if (readOnly && this.tempAccessFile != null) {
				try {
					this.tempAccessFile.close();
				}
				catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}
		}
		else {
			this.mappedBuffer.force();
		}
	}
	
	private void swapBytePairs() {
		this.imageData.rewind();
		// Swaps the two bytes of each sample in place, so 0x12 0x34 becomes 0x34 0x12. mark and
		// reset return to the start of the pair before writing.
		for (int i = 0; i < this.imageData.capacity(); i += 2) {
			this.imageData.mark();
			byte b0 = this.imageData.get();
			byte b1 = this.imageData.get();
			this.imageData.reset();
			this.imageData.put(b1);
			this.imageData.put(b0);
		}
	}
	
	@Override
	public final void rewindImage() {
		this.imageData.rewind();
	}
	
	@Override
	public final char getChar(int index, boolean persistPosition) {
		// A non-negative index is an absolute byte offset and leaves the position alone. A
		// negative one reads at the current position, and mark/reset undo the move unless
		// persistPosition is set.
		if (index >= 0) {
			return this.imageData.getChar(index);
		}
		if (!persistPosition)
			this.imageData.mark();
		char value = this.imageData.getChar();
		if (!persistPosition)
			this.imageData.reset();
		return value;
	}	
	
	@Override
	public final void putChar(int index, char value, boolean persistPosition) {
		if (index >= 0) {
			this.imageData.putChar(index, value);
			// Every write marks the file dirty, even one that stores an unchanged value.
			this.dirty = true;
			return;
		}
		if (!persistPosition)
			this.imageData.mark();
		this.imageData.putChar(value);		
		if (!persistPosition)
			this.imageData.reset();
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

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
